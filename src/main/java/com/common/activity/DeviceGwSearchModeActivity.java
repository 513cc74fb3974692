/*
 * Runs the gateway or smart-lock network pairing screen in one of three modes, chosen by the
 * "hotspotWifi" extra: hotspot (AP), EZ, or QR code. In EZ mode, or after the retry button in AP
 * mode, an activation token is fetched for the current home and a Tuya activator is started. A
 * successful activation stores the device id, and five seconds later MyHadler looks the device up
 * in the home, renames it, reads its photo rotation angle, and may add shared accounts as family
 * members. It then uploads the ids to the server, notifies shared users over MQTT and returns to
 * the main screen. Worker threads and SDK callbacks share the activity's fields and report back
 * only through MyHadler messages; every failure path ends in the same timeout dialog.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.bean.LockDevice;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.AnimationsContainer;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关配网 三个方式，二维码 和 热点热点，蓝牙
 */
public class DeviceGwSearchModeActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "DeviceGwSearchModeActivity";

    /**
     * Message codes for MyHadler; each value is only a distinct key for the switch in
     * handleMessage, and any code without a case there falls to default.
     */
    private static final int MSG_DEV_REGIST_FAIL = 1;
    private static final int MSG_DEV_REGIST_SUC = 2;
    private static final int MSG_DEV_BIND_SUC = 3;
    private static final int MSG_UPDATE_TIEM = 4;
    private static final int MSG_NOTIFICATION_TIEM = 5;
    private static final int MSG_TUYA_DEVICE_CONFIG_SUC = 23;
    private static final int MSG_TUYA_DEVICE_CONFIG_FAIL = 24;
    private static final int MSG_UPLOAD_ADDITIONAL = 25;
    private static final int MSG_SUC_AND_FINISH = 26;

    /**
     * Compared with the hotspotWifi extra and also passed to setNetwork, where any value other
     * than 0 or REQ_CODE_EZ selects the TY_AP activator model.
     */
    private static final int REQ_CODE_AP = 1000; // 热点配网

    private static final int REQ_CODE_EZ = 1001; // EZ 配网

    private static final int REQ_CODE_QR = 1002; // 二维码配网

    /**
     * Views bound in initView; findRl (search animation and countdown) and hotspotLt (hotspot
     * instructions) are shown alternately, never together.
     */
    private Button backBtn = null;
    private Button okBtn = null;
    private ImageView searchBicImage = null;
    private RelativeLayout findRl = null;
    private LinearLayout hotspotLt = null;
    private ImageView hotspotNameImage = null;
    private Button determineBtn = null;
    private TextView timeTv = null;
    private TextView tipTv = null;

    /**
     * Created once in initView, before any start or stop call; stopAnimation in onDestroy
     * dereferences it without a null check.
     */
    private AnimationsContainer.FramesSequenceAnimation animation; //头部设备扫描动画
    /**
     * Created in onCreate before initView, because initView already posts countdown and bind
     * messages through it.
     */
    private MyHadler myHadler = null;
    /**
     * Pairing mode from the intent; the default 0 matches none of the three request codes, so
     * initView only shows the search view and starts the countdown.
     */
    private int hotspotWifi;
    /**
     * Countdown state for MSG_UPDATE_TIEM: starting at 1 and 60, the first tick shows "01:59" and
     * the timeout fires after roughly two minutes of one-second ticks.
     */
    private long mMin = 1;
    private long mSecond = 60;
    /**
     * Counts rebind attempts after MSG_DEV_REGIST_FAIL; the countdown timeout sets it to 10 so
     * later registration failures go straight to the dialog.
     */
    private int retryCount = 0;
    /**
     * True until onClickSetting runs; only the first press of the ok button fetches an AP token,
     * and later presses just reopen Wi-Fi settings.
     */
    private boolean onClickbool = true;

    private boolean gwTuyaDeviceNo = false;   //判断是否默认tuya 账户
    private boolean gwDeviceis = false;  //判断网关是否被分享
    /**
     * Both lists receive the same accounts from getIsGwOrLockShare; the addMember callbacks shrink
     * deviceUser to find the last one, while shareUsers stays whole for notifyShareUers.
     */
    private ArrayList<String> deviceUser = null;  //存储网关的 分享用户 列表
    private ArrayList<String> shareUsers = null;   //存储单纯 网关的 分享用户 列表
    private ITuyaCameraDevActivator mTuyaActivatorQR;
    private String mTokerQR = null;
    /**
     * Set from the activation result in setTuyaBen, or from the intent when networkBlNo is set;
     * read by the bind step and the final upload.
     */
    private String tuyaDevId = null;
    /**
     * Zero means no home is known yet; the bind step in MyHadler requires a value above zero and
     * otherwise counts a registration failure.
     */
    private long tuyaHomeId = 0;
    private boolean blTuyaFamily = false;
    /**
     * Stays -1 until getTuyaRotateAngel succeeds; it is uploaded as a string in
     * MSG_UPLOAD_ADDITIONAL.
     */
    private int tuyaAngle = -1;

    private String strSsid = null;
    private String strPassword = null;
    private LockDevice lockDevice;
    /**
     * Gateway serial; when non-empty, the share list is fetched for it instead of the lock, and
     * the upload step posts a second record for it.
     */
    private String gw = null;
    private boolean networkBl = false;
    private boolean networkBlNo = false;  // 需要重新扫描二维码标记
    /**
     * AP token saved by setNetworkAP and reused by each retry press, which starts a new AP
     * activator with it.
     */
    private String mToken;
    /**
     * Holds only the latest activator; the retry button and onDestroy call onDestroy on it before
     * it is replaced or dropped.
     */
    private ITuyaActivator mTuyaActivator;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.e(TAG, "---onCreate");
        setContentView(R.layout.activity_gw_search_mode);

        // All extras are read before initView, which branches on hotspotWifi, networkBl,
        // networkBlNo and gw.
        hotspotWifi = getIntent().getIntExtra("hotspotWifi", 0);
        strSsid = getIntent().getStringExtra("strSsid");
        strPassword = getIntent().getStringExtra("strPassword");
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        mTokerQR = getIntent().getStringExtra("mTokerQR");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        networkBlNo = getIntent().getBooleanExtra("networkBlNo", false);
        // In the rescan case the device was activated earlier, so its id comes from the intent and
        // the home is the current one, and no activator runs.
        if (networkBlNo) {
            tuyaDevId = getIntent().getStringExtra("tuYaDeviceId");
            tuyaHomeId = RunStatus.currentHomeId;

        }
        myHadler = new MyHadler(DeviceGwSearchModeActivity.this);
        initView();
    }

    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "---onDestroy");
        stopAnimation();
        if (myHadler != null) {
            // Drops pending countdown ticks and delayed bind or retry messages, which would
            // otherwise keep firing against a finished activity until its weak reference is
            // cleared.
            myHadler.removeCallbacksAndMessages(null);
        }

        // Stops a running activator so its listener no longer posts results for this screen.
        if (mTuyaActivator != null) {
            mTuyaActivator.onDestroy();
        }
        // Nulling the lists lets the member callbacks and notifyShareUers see a closed screen; the
        // share-list thread keeps its own references to them.
        if (deviceUser != null) {
            deviceUser.clear();
            deviceUser = null;
        }
        if (shareUsers != null) {
            shareUsers.clear();
            shareUsers = null;
        }

        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        super.onDestroy();
    }

    /**
     * These lifecycle overrides only log and call through; no pairing state changes in them.
     */
    @Override
    protected void onStart() {
        MyLog.e(TAG, "---onStart");

        super.onStart();
    }

    @Override
    protected void onStop() {
        MyLog.e(TAG, "---onStop");

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MyLog.e(TAG, "---onRestart");

    }

    @Override
    protected void onPause() {
        MyLog.e(TAG, "---onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MyLog.e(TAG, "---onResume");
        super.onResume();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        searchBicImage = (ImageView) findViewById(R.id.image_search_bic);
        hotspotNameImage = (ImageView) findViewById(R.id.image_hotspot_name);
        findRl = (RelativeLayout) findViewById(R.id.rl_find);
        hotspotLt = (LinearLayout) findViewById(R.id.lt_hotspot);
        determineBtn = (Button) findViewById(R.id.btn_determine);
        timeTv = (TextView) findViewById(R.id.tv_time);
        tipTv = (TextView) findViewById(R.id.tv_search_tic);
        // Sets the default tip text; MSG_DEV_BIND_SUC later replaces it with the data-update text.
        tipTv.setText(R.string.config_network);

        okBtn.setText(getString(R.string.wifi_hotspot_connect_tips_3));
        // The retry button stays hidden until the ok button is pressed once in hotspot mode.
        determineBtn.setVisibility(View.GONE);

        if (animation == null) {
            animation = AnimationsContainer.getInstance(R.array.gw_search, 10).createProgressDialogAnim(searchBicImage);
        }

        // Hotspot mode shows only the instructions; the animation, countdown and activator start
        // later, from the retry button.
        if (hotspotWifi == REQ_CODE_AP) {
            findRl.setVisibility(View.GONE);
            hotspotLt.setVisibility(View.VISIBLE);
            setImageHotspotWH(hotspotNameImage);
        } else {
            findRl.setVisibility(View.VISIBLE);
            hotspotLt.setVisibility(View.GONE);
            setImageSearchWH(searchBicImage);
            startAnimation();
            // Starts the countdown for EZ, QR and any other non-AP mode; its timeout is the
            // fallback failure path when no other message ends the flow.
            mySendEmptyMessage(MSG_UPDATE_TIEM);
            MyLog.i(TAG, "hotspotWifi = " + hotspotWifi);

            if (hotspotWifi == REQ_CODE_EZ) {
                long homeId = RunStatus.currentHomeId;
                // The token is requested for the current home id; the activator needs it, so
                // activation can only start inside this callback.
                TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
                    @Override
                    public void onSuccess(String token) {
                        // Left after onDestroy, the activator would start with nothing to stop it.
                        if (isDestroyed()) {
                            return;
                        }
                        setNetwork(token, REQ_CODE_EZ);
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        // A token failure goes through MSG_TUYA_DEVICE_CONFIG_FAIL, which forwards
                        // to the timeout dialog.
                        Log.e(TAG, "errorCode=" + errorCode + "\t\terrorMsg=" + errorMsg + "\t\thomeId = " + homeId);
                        mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                    }
                });

            } else if (hotspotWifi == REQ_CODE_QR) {
                // A rescanned QR device skips activation and goes straight to the bind step after
                // 5 s; otherwise QR mode only runs the countdown here.
                if (networkBlNo) {  // 二维码扫描数据上传
                    if (myHadler != null) {
                        myHadler.sendEmptyMessageDelayed(MSG_DEV_BIND_SUC, 5000);
                    }
                }
            }
        }

        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        determineBtn.setOnClickListener(this);

        // The lists must exist before getIsGwOrLockShare, which captures these instances for its
        // thread.
        deviceUser = new ArrayList<>();
        shareUsers = new ArrayList<>();
        // Bluetooth pairing reads lockDevice's address, so the "device" extra must be present in
        // this mode.
        if (networkBl) {  //蓝牙配网获取 网关地址
            gw = getGwAddress(lockDevice.getDeviceAddr());
        }

        // The share list is requested for the gateway when its serial is known, otherwise for the
        // lock's own address.
        if (gw != null && gw.length() > 0) {  // 网关存在
            getIsGwOrLockShare(gw);
        } else {  // 单个的智能门锁
            getIsGwOrLockShare(lockDevice.getDeviceAddr());
        }

    }

    /**
     * 蓝牙配网获取 网关地址
     *
     * @param newDevice
     * @return
     */
    private String getGwAddress(String newDevice) {
        // Linear scan of the signed-in user's devices; the first one whose address equals
        // newDevice gives its bound gateway serial, and no match returns null, so initView falls
        // back to the lock address.
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (newDevice.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                MyLog.i(TAG, "获取到网关地址：" + RunStatus.userInfo.devices.get(i).getAddr());
                return RunStatus.userInfo.devices.get(i).getBoundGwSn();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back simply finishes; onDestroy then stops the activator, animation and pending
            // messages.
            case R.id.btn_back:
                finish();
                break;
            // Retry in hotspot mode: switches from the instructions to the search view and starts
            // an AP activator with the token saved by setNetworkAP.
            case R.id.btn_determine:  // 重试按钮
                findRl.setVisibility(View.VISIBLE);
                hotspotLt.setVisibility(View.GONE);
                setImageSearchWH(searchBicImage);
                startAnimation();
                // A retry restarts the countdown and the activator; it does not add another of each.
                if (myHadler != null) {
                    // Removing pending ticks and resetting to 1 and 60 restarts the countdown;
                    // without it each retry would add another one-second tick chain.
                    myHadler.removeMessages(MSG_UPDATE_TIEM);
                }
                mMin = 1;
                mSecond = 60;
                if (mTuyaActivator != null) {
                    // The previous activator is destroyed first, because setNetwork overwrites
                    // mTuyaActivator and would lose the only reference to it.
                    mTuyaActivator.onDestroy();
                }
                mySendEmptyMessage(MSG_UPDATE_TIEM);
                setNetwork(mToken, REQ_CODE_AP);
                break;
            // Each press relabels the button as reconnect and reveals retry; the first press also
            // fetches a token, later ones only reopen Wi-Fi settings.
            case R.id.btn_ok:
                okBtn.setText(getString(R.string.wifi_Reconnect));
                determineBtn.setVisibility(View.VISIBLE);
                if (onClickbool) {
                    setNetworkAP();
                } else {
                    onClickSetting();
                }
                break;
        }

    }

    /**
     * 启动指定的Activity
     *
     * @param cls
     * @param bundle
     */
    private void setIntentStart(Class<?> cls, boolean bundle, String bundleName) {
        // Starts cls with a single boolean extra named bundleName; the parameter called bundle is
        // that boolean value, not a Bundle.
        Intent intent = new Intent(this, cls);
        intent.putExtra(bundleName, bundle);
        startActivity(intent);
    }

    /**
     * Called from the activator's success callback; records the new device id and the current
     * home, which the bind step and the upload read later.
     */
    private void setTuyaBen(DeviceBean bean) {
        tuyaDevId = bean.getDevId();
        tuyaHomeId = RunStatus.currentHomeId;
        MyLog.i(TAG, "\t\ttuyaDevId-->" + tuyaDevId
                + "\t\ttuyaDemoDevBean.tuyaHomeId-->" + tuyaHomeId
                + "\t\ttuyaDemoDevBean.sn-->" + RunStatus.currentLock.getDeviceAddr());

        if (myHadler != null) { //传输成功 之后，延迟5s 提交第三方信息
            myHadler.sendEmptyMessageDelayed(MSG_DEV_BIND_SUC, 5000);
        }

    }

    /**
     * Builds one activator with the intent's SSID and password and the given token; the listener
     * sends errors to the timeout dialog and passes success to setTuyaBen.
     */
    private void setNetwork(String token, int Network) {
        ActivatorBuilder builder = new ActivatorBuilder()
                .setSsid(strSsid)
                .setContext(DeviceGwSearchModeActivity.this)
                .setPassword(strPassword)
                .setTimeOut(100)
                .setToken(token)
                .setListener(new ITuyaSmartActivatorListener() {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        Log.i(TAG, "Activate errorCode -->" + errorCode + " error-->" + errorMsg);
                        mySendEmptyMessage(MSG_NOTIFICATION_TIEM);
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        Log.i(TAG, "Activate success");
                        setTuyaBen(devResp);
                    }

                    @Override
                    public void onStep(String step, Object data) {
                        Log.i(TAG, step + " --> " + data);
                    }
                });

        // Network 0 or REQ_CODE_EZ uses the TY_EZ model with a multi activator; every other value,
        // REQ_CODE_AP in the retry button, uses TY_AP with a single activator.
        if (Network == 0 || Network == REQ_CODE_EZ) {
            builder.setActivatorModel(ActivatorModelEnum.TY_EZ);
            mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newMultiActivator(builder);
        } else {
            builder.setActivatorModel(ActivatorModelEnum.TY_AP);
            mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newActivator(builder);
        }
        // Starting immediately means the caller must already hold a valid token and must have
        // destroyed any earlier activator.
        mTuyaActivator.start();
    }

    /**
     * First half of hotspot pairing: stores a fresh token for the current home and then opens
     * Wi-Fi settings so the user can join the device hotspot; the retry button then starts the AP
     * activator with that token.
     */
    private void setNetworkAP() {
        final long homeId = RunStatus.currentHomeId;
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String token) {
                mToken = token;
                onClickSetting();
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                Log.e(TAG, "errorCode=" + errorCode + "\t\terrorMsg=" + errorMsg + "\t\thomeId = " + homeId);
                // Token failure shows the timeout dialog directly, with no retry.
                mySendEmptyMessage(MSG_NOTIFICATION_TIEM);
            }
        });

    }

    /**
     * Sizes the search image as a square: both the width and the half-height are clamped to the
     * smaller of the two, then two sevenths are taken off; a 1080 x 2340 screen gives 1080 - 154 *
     * 2 = 772 px.
     */
    private void setImageSearchWH(ImageView imageView) {
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int x = outSize.x; //获取屏幕宽度。
        int y = outSize.y / 2; //屏幕高度的一半。

        // Together these two checks leave x and y equal to min(screen width, half screen height).
        if (x >= y) {
            x = y;
        }
        if (x < y) {
            y = x;
        }
        int width = x - y / 7 * 2;

        // The cast requires the image's parent to be a RelativeLayout; another parent type would
        // throw ClassCastException.
        RelativeLayout.LayoutParams Param = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        Param.width = width;
        Param.height = width;
        imageView.setLayoutParams(Param);
    }

    /**
     * Hotspot image size: height is a quarter of the screen height, taken before clamping, and
     * width is the clamped size minus two eighths; a 1080 x 2340 screen gives 810 x 585 px.
     */
    private void setImageHotspotWH(ImageView imageView) {
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int x = outSize.x; //获取屏幕宽度。
        int y = outSize.y / 2; //屏幕高度的一半。
        int height = y / 2;

        if (x >= y) {
            x = y;
        }
        if (x < y) {
            y = x;
        }
        int width = x - y / 8 * 2;
        RelativeLayout.LayoutParams Param = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        Param.width = width;
        Param.height = height;
        imageView.setLayoutParams(Param);
    }

    /**
     * 开始播放帧动画
     */
    @SuppressWarnings("deprecation")
    private void startAnimation() {
        // The isRunning check keeps a second start, such as a retry, from restarting the frame
        // sequence.
        if (!animation.isRunning()) {
            animation.start();
        }
    }

    /**
     * 停止播放动画
     */

    private void stopAnimation() {
        if (animation.isRunning()) {
            animation.stop();
        }
    }

    /**
     * 名    称：onClickSetting
     * 功    能：打开系统设置
     * 参    数：无
     * 返 回 值：无
     */
    private void onClickSetting() {
        // Clearing the flag first makes later ok presses skip the token request and come straight
        // here.
        onClickbool = false;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // resolveActivity avoids ActivityNotFoundException on devices with no Wi-Fi settings
        // screen.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (intent2.resolveActivity(getPackageManager()) != null) {
                startActivity(intent2);
            }
        }
    }

    /**
     * Zero-pads to two digits for the countdown text: 5 gives "05", 12 gives "12".
     */
    private String getTv(long time) {
        return time >= 10 ? time + "" : "0" + time;
    }

    /**
     * Final success step, reached through MSG_SUC_AND_FINISH on the handler's thread after the
     * upload: clears the Bluetooth helper, opens the main screen, shows a toast and closes this
     * screen.
     */
    private void sucAndFinish() {
        BluetoothLeClass.getInstance().clear();
        MainFragmentActivity.startThisActivity(DeviceGwSearchModeActivity.this, null, false, false, false);
        showToast(DeviceGwSearchModeActivity.this, getString(R.string.network_suc));
        finish();
    }

    /**
     * 名    称：notifyShareUers
     * 功    能：推送分享信息给已分享的账号
     * 参    数：无
     * 返 回 值：无
     */
    private void notifyShareUers() {
        // Sends one MQTT update notice per shared account, carrying the lock address; the null
        // test in the loop condition covers lists cleared by onDestroy. It runs on the upload
        // thread.
        for (int i = 0; shareUsers != null && i < shareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUpdateData(shareUsers.get(i)),
                    MqttUtils.getContentAppUpdateData(lockDevice.getDeviceAddr()));
        }
    }

    /**
     * 功    能：获取当前门锁或者网关，已经被谁分享。
     * 参    数：无
     * 返 回 值：无
     */
    private void getIsGwOrLockShare(final String address) {
        // The thread fills the lists it started with, since onDestroy may null the fields meanwhile.
        final ArrayList<String> users = deviceUser;
        // Posts the address to /iot/share_userlist; only a "success" status with a non-empty
        // userlist sets gwDeviceis and appends every account to both lists, while an empty
        // response changes nothing and a JSON error is only logged.
        final ArrayList<String> shares = shareUsers;
        new Thread() {
            public void run() {
                super.run();
                HashMap<String, String> params_share_users_list = new HashMap<String, String>();
                params_share_users_list.put("device", address);
                String resulr_share_users_list = HttpsUtils.sendPostResquest(DeviceGwSearchModeActivity.this,
                        "/iot/share_userlist", params_share_users_list, "UTF-8");
                MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + resulr_share_users_list);

                try {
                    if (resulr_share_users_list != null && resulr_share_users_list.length() > 0) {
                        JSONObject json_new_share_users_list = new JSONObject(resulr_share_users_list);

                        if ("success".equals(json_new_share_users_list.getString("status"))) {
                            JSONArray arrayUser = json_new_share_users_list.getJSONArray("userlist");
                            if (arrayUser != null && arrayUser.length() > 0) {
                                gwDeviceis = true;
                                for (int i = 0; i < arrayUser.length(); i++) {
                                    MyLog.i(TAG, "PATH_SHARE_USER_LIST--> " + arrayUser.getString(i));
                                    users.add(arrayUser.getString(i));
                                    shares.add(arrayUser.getString(i));
                                }

                            } else {
                                gwDeviceis = false;
                            }

                        } else {
                            gwDeviceis = false;
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * 名    称：getTuyaAccByRubyAcc
     * 功    能：获取tuya用户账号信息
     * 参    数：
     * user  存储网关的分享用户账号
     * homeId tuya 设备网关homeID
     * 返 回 值：无
     */
    private void getTuyaAccByRubyAcc(final String user, final long homeId, final int subscript) {
        // Maps one shared account to its Tuya account through /iot/extra_info_get, then adds that
        // account to homeId as an auto-accepting admin member; any missing, non-success or
        // unparsable response posts MSG_TUYA_DEVICE_CONFIG_FAIL.
        new Thread() {
            public void run() {
                super.run();
                HashMap<String, String> params_ep_extra_info_get = new HashMap<>();
                params_ep_extra_info_get.put("type", "tuya");
                params_ep_extra_info_get.put("user", user);
                String result = HttpsUtils.sendPostResquest(DeviceGwSearchModeActivity.this,
                        "/iot/extra_info_get", params_ep_extra_info_get, "UTF-8");

                MyLog.i(TAG, "PATH_EXTRA_INFO_GET 请求结果:" + result);
                try {
                    if (result != null && result.length() > 0) {
                        JSONObject resultJson = new JSONObject(result);
                        if (resultJson.has("status")) {
                            if ("success".equals(resultJson.getString("status"))) {
                                String tyauser = resultJson.getString("tuya_user");
                                MemberWrapperBean.Builder builder = new MemberWrapperBean.Builder();
                                builder.setAccount(tyauser);
                                builder.setAdmin(true);
                                builder.setAutoAccept(true);
                                builder.setCountryCode("86"); //注册的国家代号
                                builder.setHomeId(homeId);
                                builder.setRole(1);
                                builder.setNickName("demoUsers");
                                MemberWrapperBean memberBean = builder.build();
                                TuyaHomeSdk.getMemberInstance().addMember(memberBean, new ITuyaDataCallback<MemberBean>() {
                                    @Override
                                    public void onSuccess(MemberBean result) {
                                        MyLog.i(TAG, "TuyaHomeSdk.getMemberInstance().addMember 请求结果: result.getHomeId= " + result.getHomeId());
                                        // deviceUser works as a countdown of pending members: with
                                        // three accounts, the first two callbacks shrink it 3 to 2
                                        // to 1, and the third sees size 1 and triggers the upload.
                                        if (deviceUser == null || deviceUser.size() <= 1) { //最后一个用户才提交
                                            if (myHadler != null) {
                                                mySendEmptyMessage(MSG_UPLOAD_ADDITIONAL);
                                            }
                                        } else {
                                            deviceUser.remove(user);  // by account: callbacks may finish in any order
                                            blTuyaFamily = true;
                                        }
                                    }

                                    @Override
                                    public void onError(String errorCode, String errorMessage) {
                                        MyLog.i(TAG, "TuyaHomeSdk.getMemberInstance().addMember 请求失败结果: errorCode= " + errorCode + " errorMessage " + errorMessage);
                                        if (errorCode.equals("USER_IS_IN_FAMILY_GROUP")) {
                                            // A member who is already in the family counts as added,
                                            // as on success: the last one sends the upload; a null
                                            // list returns early.
                                            if (deviceUser == null || deviceUser.size() > 1) {
                                                if (deviceUser != null) {
                                                    deviceUser.remove(user);
                                                }
                                                return;
                                            }
                                            if (myHadler != null) {
                                                mySendEmptyMessage(MSG_UPLOAD_ADDITIONAL);
                                            }
                                        } else {
                                            // Any other member error ends pairing through the
                                            // failure dialog.
                                            if (myHadler != null) {
                                                mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                                            }
                                        }

                                    }
                                });
                                // Returning here keeps the failure message below from firing once
                                // the member request is under way; its callbacks decide the
                                // outcome.
                                return;
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
            }
        }.start();
    }

    /**
     * Dismisses the Tuya home with the given id on a new thread; success and failure are only
     * logged.
     */
    private void deleteTuyaFamily(final long HomeId) {
        new Thread() {
            public void run() {
                super.run();
                TuyaHomeSdk.newHomeInstance(HomeId).dismissHome(new IResultCallback() {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        MyLog.e(TAG, "tuya删除家庭失败");
                    }

                    @Override
                    public void onSuccess() {
                        MyLog.i(TAG, "tuya 删除家庭成功");
                    }
                });
            }
        }.start();
    }

    /**
     * Static handler holding only a weak reference, so queued delayed messages do not keep the
     * activity alive. Built on the main thread in onCreate, it takes that thread's looper, so
     * messages sent from worker threads and SDK callbacks are handled where view updates are
     * allowed.
     */
    private static class MyHadler extends Handler {
        WeakReference<DeviceGwSearchModeActivity> wf = null;

        public MyHadler(DeviceGwSearchModeActivity f) {
            wf = new WeakReference<DeviceGwSearchModeActivity>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A collected activity means the screen is gone; the message is ignored.
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DEV_REGIST_FAIL:
                    // Allows ten rebinds (retryCount 0 through 9), each MSG_DEV_BIND_SUC 2 s
                    // later; after that, or once the countdown has set 10, the dialog is shown.
                    if (wf.get().retryCount < 10) {
                        MyLog.i(TAG, "注册失败重试中，正在尝试:" + wf.get().retryCount);
                        wf.get().retryCount++;
                        sendEmptyMessageDelayed(MSG_DEV_BIND_SUC, 2000);
                    } else {
                        MyLog.i(TAG, "配网失败:");
                        sendEmptyMessage(MSG_NOTIFICATION_TIEM);
                    }
                    break;
                // Bind step on a worker thread, only for locks with either Tuya feature bit:
                // checks the device is in the home, renames it to the lock's name, then reads the
                // rotation angle. Home-query, rename or zero-home failures feed the retry above.
                case MSG_DEV_BIND_SUC:  //涂鸦的图片旋转
                    wf.get().tipTv.setText(wf.get().getString(R.string.update_data));
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            if ((wf.get().lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0
                                    || (wf.get().lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {  //涂鸦直接注册跳转

                                // Copied to a final local so the SDK callbacks compare against the
                                // id as it was when the step began.
                                final String tuyaDevIdFinal = wf.get().tuyaDevId;
                                MyLog.i(TAG, "tuyaDevId = " + wf.get().tuyaDevId + " tuyaHomeId = " + wf.get().tuyaHomeId);
                                if (wf.get().tuyaHomeId > 0) {
                                    TuyaHomeSdk.newHomeInstance(wf.get().tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
                                        @Override
                                        public void onSuccess(HomeBean homeBean) {
                                            MyLog.i(TAG, "查询家庭信息成功 getHomeId = " + homeBean.getHomeId()
                                                    + " getName = " + homeBean.getName()
                                                    + " homeBean.getDeviceList().size() = " + homeBean.getDeviceList().size());

                                            // When no device in the home matches, no message is
                                            // posted from here, and the countdown decides the
                                            // outcome.
                                            for (DeviceBean bean : homeBean.getDeviceList()) {
                                                MyLog.i(TAG, "tuyaDevIdFinal = " + tuyaDevIdFinal + " devId = " + bean.getDevId());
                                                if (bean.getDevId().equals(tuyaDevIdFinal)) {
                                                    TuyaHomeSdk.newDeviceInstance(tuyaDevIdFinal).renameDevice(wf.get().lockDevice.getDeviceName(), new IResultCallback() {
                                                        @Override
                                                        public void onError(String errorCode, String errorMsg) {
                                                            MyLog.e(TAG, "TUYA 设备重命名失败, error=" + errorMsg);
                                                            sendEmptyMessage(MSG_DEV_REGIST_FAIL);
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            wf.get().getTuyaRotateAngel(homeBean.getHomeId(), tuyaDevIdFinal);
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(String errorCode, String errorMsg) {
                                            MyLog.e(TAG, "TUYA 查询家庭信息失败, errorCode=" + errorCode + "\terrorMsg=" + errorMsg);
                                            sendEmptyMessage(MSG_DEV_REGIST_FAIL);
                                        }
                                    });
                                } else {
                                    sendEmptyMessage(MSG_DEV_REGIST_FAIL);
                                }
                            }
                        }
                    }.start();
                    break;
                // One tick per second: decrements seconds and redraws as "mm:ss". At zero seconds,
                // a remaining minute is borrowed and the next tick is sent at once. Zero minutes
                // means time is up.
                case MSG_UPDATE_TIEM:
                    wf.get().mSecond--;
                    if (wf.get().mSecond > 0) {
                        String strTime = wf.get().getTv(wf.get().mMin) + ":" + wf.get().getTv(wf.get().mSecond);
                        wf.get().timeTv.setText(strTime);
                        sendEmptyMessageDelayed(MSG_UPDATE_TIEM, 1000);
                    } else {
                        if (wf.get().mMin > 0) {
                            wf.get().mMin--;
                            wf.get().mSecond = 60;
                            sendEmptyMessage(MSG_UPDATE_TIEM);
                        } else {   //设备绑定失败
                            // Timeout: stops the animation, blocks further rebinds by setting
                            // retryCount to 10, and shows the failure dialog.
                            wf.get().stopAnimation();
                            wf.get().retryCount = 10;
                            sendEmptyMessage(MSG_NOTIFICATION_TIEM);
                            MyLog.i(TAG, "设备绑定失败:");
                        }
                    }
                    break;
                case MSG_NOTIFICATION_TIEM: //设备绑定不成功提示框
                    wf.get().distrNtworkTimeoutDialog();
                    break;
                case MSG_TUYA_DEVICE_CONFIG_FAIL:
                    sendEmptyMessage(MSG_NOTIFICATION_TIEM);
                    break;
                // Upload on a worker thread. It posts the lock address, Tuya device id, home id
                // and rotation angle to /iot/extra_info_set, then a second record for the gateway
                // with the home id. It then refreshes the user's device list, sends an MQTT
                // heartbeat, notifies shared users and finally posts MSG_SUC_AND_FINISH.
                case MSG_UPLOAD_ADDITIONAL:
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            HashMap<String, String> params_update_ep_extra_info_set = new HashMap<String, String>();
                            params_update_ep_extra_info_set.put("type", "tuya");
                            params_update_ep_extra_info_set.put("device", wf.get().lockDevice.getDeviceAddr());
                            params_update_ep_extra_info_set.put("tuya_device", wf.get().tuyaDevId);

                            MyLog.i("tuyaDevId", TAG + "\t\tbean.sn"
                                    + wf.get().lockDevice.getDeviceAddr()
                                    + "\t\ttuyaDevId-->" + wf.get().tuyaDevId
                                    + "\t\ttuyaHomeId = " + wf.get().tuyaHomeId
                            );

                            params_update_ep_extra_info_set.put("tuya_home_id", wf.get().tuyaHomeId + "");
                            params_update_ep_extra_info_set.put("tuya_rotation_angle", wf.get().tuyaAngle + "");
                            String resultevt = HttpsUtils.sendPostResquest(wf.get(),
                                    "/iot/extra_info_set", params_update_ep_extra_info_set, "UTF-8");
                            MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + resultevt);

                            // The gateway record is sent only when a gateway serial is known; a
                            // plain lock gets just the first record.
                            if (wf.get().gw != null && wf.get().gw.length() > 0) {  //网关不是默认的门锁Mac
                                params_update_ep_extra_info_set.clear();
                                params_update_ep_extra_info_set.put("type", "tuya");
                                params_update_ep_extra_info_set.put("device", wf.get().gw);
                                MyLog.i(TAG, "device = gw = " + wf.get().gw);
                                params_update_ep_extra_info_set.put("tuya_home_id", wf.get().tuyaHomeId + "");
                                resultevt = HttpsUtils.sendPostResquest(wf.get(), "/iot/extra_info_set", params_update_ep_extra_info_set, "UTF-8");
                                MyLog.i(TAG, "PATH_EXTRA_INFO_SET 带网关 结果：" + resultevt);
                            }

                            HttpsUtils.updateRunStatusUserInfoDevices(wf.get());

                            MqttManager.getInstance().getHeart();
                            wf.get().notifyShareUers();  //分享

                            sendEmptyMessage(MSG_SUC_AND_FINISH);
                        }
                    }.start();
                    break;
                case MSG_SUC_AND_FINISH:
                    wf.get().sucAndFinish();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * These wrappers post only while the handler exists, so callers in callbacks need no null
     * check of their own.
     */
    private void mySendMessage(Message message) {
        if (myHadler != null) {
            myHadler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int message) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(message);
        }
    }

    /**
     * Failure dialog shared by every error path: any dialog already showing is replaced, and the
     * new one cannot be cancelled by back or outside touch, so its single button, which finishes
     * the activity, is the only way out.
     */
    private void distrNtworkTimeoutDialog() { // 配网失败 提示
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        dialog = DialogUtils.get1ButtonDialog(DeviceGwSearchModeActivity.this,
                getString(R.string.set_wifi_fail),
                getString(R.string.distr_ntwork_timeout_dialog),
                getString(R.string.ok),
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    /**
     * Last Tuya step of binding: reads the device's photo rotation angle through the video lock
     * manager. On error it posts MSG_DEV_REGIST_FAIL, so the whole bind step is retried.
     */
    private void getTuyaRotateAngel(final long homeId, final String tuyaDevIdFinal) {
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevIdFinal).getDevicePhotoRotateAngel(new ITuyaResultCallback<com.alibaba.fastjson.JSONObject>() {
            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                MyLog.i(TAG, "getDevicePhotoRotateAngel==" + result.toString());
                tuyaAngle = result.getInteger("angle");
                MyLog.i(TAG, "tuyaDemoDevBean.angle=" + tuyaAngle);
                MyLog.e(TAG, "判断设备是否被分享= gwDeviceis " + gwDeviceis + " gwTuyaDeviceNo = " + gwTuyaDeviceNo);
                // Only a shared device flagged by gwTuyaDeviceNo adds each shared account to the
                // home before uploading; in every other case the upload starts right away.
                if (gwDeviceis && gwTuyaDeviceNo) {
                    for (int i = 0; deviceUser != null && i < deviceUser.size(); i++) {
                        MyLog.i(TAG, "获取被分享账号对应的tuya账号 user == " + deviceUser.get(i) + " homeId = " + homeId);
                        // Starts one lookup thread per account; the member callbacks shrink
                        // deviceUser, and the last to finish triggers the upload.
                        getTuyaAccByRubyAcc(deviceUser.get(i), homeId, i);
                    }
                } else {
                    if (myHadler != null) {
                        mySendEmptyMessage(MSG_UPLOAD_ADDITIONAL);
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.e(TAG, "getDevicePhotoRotateAngel errorCode==" + errorCode + ",errorMessage=" + errorMessage);
                if (myHadler != null) {
                    mySendEmptyMessage(MSG_DEV_REGIST_FAIL);
                }
            }
        });
    }

}
