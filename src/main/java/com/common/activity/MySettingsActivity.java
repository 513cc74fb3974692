/*
 * Settings screen that shows the app version, links to the privacy and permission pages, logs the
 * user out, and runs an in-app update flow. Update results and download progress arrive through
 * listener callbacks on CheckUpdate and SingleThreadBreakpointDownloader, which only post
 * messages. MyHandler handles those messages and calls back into updatesView and needUpdate, so
 * the check-updates row and the update dialog change on the handler's thread. The row's state
 * comes from the isUpdate flag plus the shared RunStatus.versionInfo. onDestroy clears the
 * handler, so callbacks that arrive later are dropped.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.application.MainApplication;
import com.common.bean.VersionInfo;
import com.common.config.RunStatus;
import com.common.service.DownloadService;
import com.common.utils.CheckUpdate;
import com.common.utils.DialogUtils;
import com.common.utils.MarketTools;
import com.common.utils.MyLog;
import com.common.utils.SingleThreadBreakpointDownloader;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 设置界面
 */

public class MySettingsActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = MySettingsActivity.class.getSimpleName();
    private Button backBtn = null;
    private TextView settingsTv = null;
    private RelativeLayout privacyRl = null;
    private RelativeLayout permissionsRl = null;
    private Button logoutBtn = null;
    private RelativeLayout checkupdatesRl = null;
    private TextView checkupdatesTv = null;
    private View updatesView = null;
    private CheckUpdate checkUpdate = null;
    /**
     * True while a download is reporting progress. Only MyHandler sets and clears it, and
     * updatesView checks it before anything else.
     */
    private boolean isUpdate = false;
    private static final int MSG_UPDATE_PROGRESS = 1; //更新UI
    private static final int MSG_ON_DOWN_SUC = 2; //app更新包下载成功
    private static final int MAG_NEED_UPDATE_SHOW = 3; //APP需要更新时，页面变化
    /**
     * Created in dataUpdate after the download listener is registered. It is null before that and
     * after onDestroy, which is why every send goes through the null-checked mySend helpers.
     */
    private MyHandler myHandler = null;

    private SingleThreadBreakpointDownloader build = null;
    private VersionInfo versions;
    /**
     * Last flag received from onUpdateApp. It is kept here because the message carries only the
     * download path, and MyHandler reads this field when it shows the dialog.
     */
    private boolean isUpdateMain = false;

    /**
     * The single update dialog. needUpdate dismisses any previous one before replacing it, and
     * onDestroy dismisses it if it is still showing.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_settings);
        // initView must run first because it binds checkupdatesTv and the other views that
        // updatesView and the handler touch.
        initView();
        dataUpdate();
    }

    //实例化单线程下载和版本更新
    private void dataUpdate() {
        //版本更新下载工具类实例化
        build = new SingleThreadBreakpointDownloader.Builder(this).build();
        // The listener only forwards events as messages, so MyHandler redraws the row instead of
        // the downloader's callback doing it.
        build.setMonitorListener(new SingleThreadBreakpointDownloader.DownListener() {
            @Override
            public void onDownListener(long fileSize, long downLength) {
                MyLog.e(TAG, "onDownListener---");
                // Sent once per progress callback. MyHandler removes queued duplicates after
                // handling one, so a burst of progress events redraws the row about once.
                mySendEmptyMessage(MSG_UPDATE_PROGRESS);
                super.onDownListener(fileSize, downLength);
            }

            @Override
            public void onDownSuccess(File file) {
                //下载成功
                mySendEmptyMessage(MSG_ON_DOWN_SUC);
                super.onDownSuccess(file);
            }

            @Override
            public void onDownloaded(File file) {
                // A file that was already downloaded is treated like a fresh success, so isUpdate
                // goes back to false.
                mySendEmptyMessage(MSG_ON_DOWN_SUC);
                super.onDownloaded(file);
            }
        });
        // Built with no Looper argument, the handler binds to the thread running onCreate, the
        // main thread. Downloader callbacks that fire before this line find myHandler null and are
        // dropped.
        myHandler = new MyHandler(this);
        //版本更新和下载监听
        versions = new VersionInfo();
        checkUpdate = new CheckUpdate.Builder(MySettingsActivity.this).versions(versions).monitorUpdateApplication(new CheckUpdate.UpdateAppListener() {
            @Override
            public void onUpdateApp(String downPath, boolean isUpdateMain) {
                // Stored on the activity before sending, since MyHandler reads this field rather
                // than the message when it calls needUpdate.
                MySettingsActivity.this.isUpdateMain = isUpdateMain;
                Message message = new Message();
                message.what = MAG_NEED_UPDATE_SHOW;
                message.obj = downPath;
                mySendMessage(message);
                super.onUpdateApp(downPath, isUpdateMain);
            }
        }).build();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        privacyRl = findViewById(R.id.rl_privacy_2);
        settingsTv = findViewById(R.id.tv_settings);
        permissionsRl = findViewById(R.id.rl_permissions);
        logoutBtn = findViewById(R.id.btn_logout);
        checkupdatesRl = findViewById(R.id.rl_check_updates);
        checkupdatesTv = findViewById(R.id.tv_check_updates);
        updatesView = findViewById(R.id.view_updates);
        // Prefixes the version string with a lowercase v, e.g. 1.2.3 becomes v1.2.3.
        settingsTv.setText("v" + Utils.getVersion(this));

        privacyRl.setOnClickListener(this);
        permissionsRl.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        checkupdatesRl.setOnClickListener(this);

        MyLog.e(TAG, "是否发现新版本：" + RunStatus.versionInfo.getIsVersion());
        // Sets the initial row state. isUpdate is still false here, so the result depends only on
        // RunStatus.versionInfo.
        updatesView();
    }

    /**
     * Picks one of three row states. While downloading (isUpdate true) it shows the in-progress
     * text. Otherwise a known new version shows the badge view, and a missing one shows the
     * latest-version text. Only the new-version state makes the row clickable.
     */
    private void updatesView() {
        if (isUpdate) {
            checkupdatesTv.setText(getString(R.string.apply_truly_updated_version));
            updatesView.setVisibility(View.GONE);
            checkupdatesRl.setClickable(false);
        } else {
            if (RunStatus.versionInfo.getIsVersion()) {
                checkupdatesTv.setText(getString(R.string.apply_discovering_new_version));
                updatesView.setVisibility(View.VISIBLE);
                checkupdatesRl.setClickable(true);
            } else {
                checkupdatesTv.setText(getString(R.string.apply_latest_version));
                updatesView.setVisibility(View.GONE);
                checkupdatesRl.setClickable(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (build != null) {
            build = null;
        }

        if (checkUpdate != null) {
            checkUpdate.setRemoveMessages();
            checkUpdate = null;
        }

        if (myHandler != null) {
            // A null token removes every pending message and callback, so no queued update can
            // call into the activity after it is destroyed.
            myHandler.removeCallbacksAndMessages(null);
            // Nulling the field makes later downloader or update callbacks fall through the checks
            // in mySendMessage and mySendEmptyMessage.
            myHandler = null;
        }
        // Dismissing here keeps a dialog that is still showing from outliving the activity whose
        // window it uses.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_privacy_2:
                startActivity(new Intent(MySettingsActivity.this, PrivacyPolicyActivity.class));
                break;
            case R.id.rl_permissions:
                startActivity(new Intent(MySettingsActivity.this, PermissionsActivity.class));
                break;
            case R.id.btn_logout:
                // Logout is asynchronous, and one of the two callbacks below decides what happens
                // to this screen.
                TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
                    @Override
                    public void onSuccess() {
                        //APP登出
                        MainApplication.getInstance().logout(false);
                        //退出此页面
                        finish();
                    }

                    @Override
                    public void onError(String code, String error) {
                        MyLog.e(TAG, "TuyaHomeSdk.getUserInstance().logout error:" + error);
                        showToast(MySettingsActivity.this, error);
                        // On failure the app-level logout still runs, with true instead of false,
                        // but this screen is not finished.
                        MainApplication.getInstance().logout(true);
                    }
                });
                break;
            case R.id.rl_check_updates:
                // A known installation path opens the download screen with that file. Otherwise a
                // fresh check starts, and its answer comes back through onUpdateApp and
                // MAG_NEED_UPDATE_SHOW.
                if (RunStatus.versionInfo.getInstallationPath() != null) {
                    // If no top activity is recorded, the tap does nothing.
                    if (MainApplication.getInstance().getTopActivity() != null) {
                        Intent intent = new Intent(MySettingsActivity.this, DownloadActivity.class);
                        intent.putExtra("file", RunStatus.versionInfo.getInstallationPath());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    checkUpdate.checkForUpdates();
                }
                break;
        }
    }

    /**
     * 需要更新
     *
     * @param url
     * @param isUpdate
     */
    private void needUpdate(final String url, final boolean isUpdate) {
        // Only one dialog is kept: the previous one is dismissed before the field is overwritten.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The title appends RunStatus.versionInfo's version to the update text. isUpdate is passed
        // to the dialog builder unchanged.
        dialog = DialogUtils.get4ButtonDialog(this, getString(R.string.apply_updates) + " " + RunStatus.versionInfo.getVersion(),
                getString(R.string.apply_please_update), null, getString(R.string.cancel),
                getString(R.string.apply_download_now), isUpdate, new DialogUtils.DialogCheckBoxClickListener() {
                    @Override
                    public void onClick(boolean isCheck) {
                        // Stores the checkbox state as the update do-not-prompt preference.
                        SpUtils.setUpdateBoxIsNotPrompted(MySettingsActivity.this, isCheck);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Cancelling marks that a new version exists, so the next updatesView call
                        // shows the clickable new-version state.
                        RunStatus.versionInfo.setIsVersion(true);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        //先进行判断是否有安装未知来源应用的权限
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                || getApplicationContext().getPackageManager().canRequestPackageInstalls()) {
                            MyLog.i(TAG, "开始下载apk");
                            // The app store is tried first. DownloadService is started with the
                            // url only when startMarket returns false.
                            if (!MarketTools.getTools().startMarket(MySettingsActivity.this)) { // 启动应用商店
                                Intent intent = new Intent();
                                intent.putExtra("url", url);
                                intent.setClass(MySettingsActivity.this, DownloadService.class);
                                startService(intent);
                            }
                        } else {
                            //跳转到设置页面让用户手动打开
                            startInstallPermissionSettingActivity();
                        }
                    }
                });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        // Set after show, so neither the back key nor a touch outside closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    //跳转到设置-允许安装未知来源-页面
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:com.common.hjjd");
        //注意这个是8.0新API
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 1);
    }

    /**
     * Posting is skipped while myHandler is null, which is before dataUpdate creates it and after
     * onDestroy.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    //handler
    private static class MyHandler extends Handler {
        private WeakReference<MySettingsActivity> activityRef = null;

        public MyHandler(MySettingsActivity applicationPage) {
            activityRef = new WeakReference<MySettingsActivity>(applicationPage);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS: //下载中，更新界面
                    activityRef.get().isUpdate = true;
                    activityRef.get().updatesView();
                    // Drops further progress messages already queued, since each would only repeat
                    // the same redraw.
                    removeMessages(MSG_UPDATE_PROGRESS);
                    break;
                case MSG_ON_DOWN_SUC: //下载成功
                    activityRef.get().isUpdate = false;
                    activityRef.get().updatesView();
                    // Removes repeated success messages, because both onDownSuccess and
                    // onDownloaded send this code.
                    removeMessages(MSG_ON_DOWN_SUC);
                    break;
                case MAG_NEED_UPDATE_SHOW:
                    MyLog.e(activityRef.get().TAG, "app更新的url = " + msg.obj);
                    // A null download path means there is nothing to offer, so no dialog is shown.
                    if (msg.obj != null) { //APP更新安装包下载路径
                        activityRef.get().needUpdate((String) msg.obj, activityRef.get().isUpdateMain);
                    }
                    break;
            }
        }
    }

}
