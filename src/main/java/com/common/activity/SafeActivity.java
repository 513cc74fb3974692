/*
 * Runs the security-settings screen, with switches for data sharing, fingerprint and gesture
 * password plus rows for changing the password and the gesture and for account deletion. initView
 * wires views and listeners once. updateView re-syncs the switches from RunStatus.userInfo and
 * SpUtils on every onStart and after each returned activity result. A sharing toggle posts to
 * /iot/share_in on a background thread, and the outcome comes back to the main thread through
 * MyHandler, which holds the screen only weakly and is nulled in onDestroy so late replies are
 * dropped. Fingerprint decisions rest on the 0/1/2 device state from getJudgeFingerBear.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.common.R;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.common.utils.utilsfinger.FingerManager;
import com.common.utils.utilsfinger.PhoneInfoCheck;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//安全设置
public class SafeActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SafeActivity.class.getSimpleName();

    /**
     * Codes posted from the share worker thread to MyHandler; the FAIL message carries the error
     * code in arg1.
     */
    private static final int MSG_GET_SWITCH_CONTROL_SHARE_SUC = 1;
    private static final int MSG_GET_SWITCH_CONTROL_SHARE_FAIL = 2;

    /**
     * Set in initView and nulled in onDestroy; mySendMessage and mySendEmptyMessage check for
     * null, so a reply arriving after destroy is silently discarded.
     */
    private MyHandler myHandler = null;
    private Button backBtn = null;
    private RelativeLayout psdRl = null;
    private RelativeLayout UserDt = null;//账号注销
    private RelativeLayout modifyFingerRl = null;
    private RelativeLayout modifyGestureRl = null;
    private Switch controlShareSh;//用户数据分享开关
    private Switch controlFingerSh;//指纹开关
    private Switch controlGestureSh = null;//手势密码开关
    private View modifyGestureView = null;

    /**
     * Sharing state the user asked for, saved before the request starts; the worker reads it to
     * build the request and the handler copies it into RunStatus on success.
     */
    private boolean shareShControlBl = false;
    /**
     * The single "fingerprint not enabled" dialog; each new one dismisses any showing predecessor,
     * and onDestroy dismisses it so it cannot outlive the window.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs when returning from GestureEditActivity or ModifyPsdActivity, so the
        // switches always reflect the latest stored preferences.
        updateView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        psdRl = (RelativeLayout) findViewById(R.id.rl_modify_psd);
        UserDt = (RelativeLayout) findViewById(R.id.rl_User_Destroy);
        modifyGestureRl = (RelativeLayout) findViewById(R.id.rl_modify_gesture);
        modifyFingerRl = (RelativeLayout) findViewById(R.id.rl_modify_finger);
        controlShareSh = (Switch) findViewById(R.id.switch_control_share);
        controlFingerSh = (Switch) findViewById(R.id.switch_control_finger);
        controlGestureSh = (Switch) findViewById(R.id.switch_control_gesture);
        modifyGestureView = findViewById(R.id.view_modify_gesture);

        backBtn.setOnClickListener(this);
        psdRl.setOnClickListener(this);
        UserDt.setOnClickListener(this);
        modifyGestureRl.setOnClickListener(this);

        // Created on the main thread, so the worker's messages are handled there and may touch
        // views.
        myHandler = new MyHandler(this);

        // Listeners are attached before onStart calls updateView; since they ignore changes not
        // caused by a press, updateView's setChecked calls never start requests.
        getSwichCCheckedChange();
        // Only a stored "allow" preference triggers the re-check; if the device now reports state
        // 1, the user is asked again instead of silently keeping fingerprint on.
        if (SpUtils.getAllowFinger(this)) {//如果指纹是已经设置成开就监听是否开启指纹
            getMonitorChange();
        }
    }

    private void updateView() {
        // This only ever turns the switch on; when allowshare is false, the switch keeps whatever
        // state it already has.
        if (RunStatus.userInfo.allowshare) {
            controlShareSh.setChecked(true);
        }
        // State 0 covers API levels below M and every support result not matched in
        // getJudgeFingerBear, so the whole fingerprint row is hidden.
        if (getJudgeFingerBear() == 0) {
            modifyFingerRl.setVisibility(View.GONE);
        } else {
            if (SpUtils.getAllowFinger(this)) {
                controlFingerSh.setChecked(true);
            }
        }

        // The gesture preference drives the switch plus the visibility of the modify row and its
        // separator view together.
        if (SpUtils.getAllowGesture(this)) {
            controlGestureSh.setChecked(true);
            modifyGestureRl.setVisibility(View.VISIBLE);
            modifyGestureView.setVisibility(View.VISIBLE);
        } else {
            controlGestureSh.setChecked(false);
            modifyGestureRl.setVisibility(View.GONE);
            modifyGestureView.setVisibility(View.GONE);
        }
    }

    /**
     * 根据手机指纹状态更新指纹开关
     */
    private void getFingerCheckedChange() {
        // State 1 forces the switch off and stores false; any other state, including 0, stores
        // true and turns the switch on.
        if (getJudgeFingerBear() == 1) {
            controlFingerSh.setChecked(false);
            SpUtils.setAllowFinger(SafeActivity.this, false);
        } else {
            controlFingerSh.setChecked(true);
            SpUtils.setAllowFinger(SafeActivity.this, true);
        }
    }

    /**
     * 如果指纹是已经设置成开就监听是否开启指纹
     */
    private void getMonitorChange() {
        // Same dialog as in the fingerprint switch listener: Cancel stores false, OK stores true
        // and calls startFingerprint on PhoneInfoCheck with the device brand.
        if (getJudgeFingerBear() == 1) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
                    getString(R.string.finger_not_open), getString(R.string.cancel),
                    getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            controlFingerSh.setChecked(false);
                            SpUtils.setAllowFinger(SafeActivity.this, false);
                        }
                    }, new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            String brand = android.os.Build.BRAND;
                            controlFingerSh.setChecked(true);
                            SpUtils.setAllowFinger(SafeActivity.this, true);
                            PhoneInfoCheck.getInstance(SafeActivity.this, brand).startFingerprint();
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // States 0 and 2 just keep the preference set to true.
            SpUtils.setAllowFinger(this, true);
        }
    }

    /**
     * 判断用户手机是否支持指纹
     */
    private int getJudgeFingerBear() {
        // Starts at 0 so API levels below M, and FingerManager results other than the three
        // listed, both return 0.
        int isFingerJudge = 0;
        //1:没有指纹 2：支持指纹 0:最低版本不能调用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For example, SUPPORT_WITHOUT_DATA gives 1, which callers treat as "needs the user to
            // enable fingerprint", while SUPPORT gives 2.
            switch (FingerManager.checkSupport(this)) {
                case SUPPORT_WITHOUT_KEYGUARD:
                case SUPPORT_WITHOUT_DATA:
                    isFingerJudge = 1;
                    break;
                case SUPPORT:
                    isFingerJudge = 2;
                    break;
                default:
                    break;
            }
        }
        return isFingerJudge;
    }

    /**
     * 给分享、指纹、手势开关设置监听
     */
    private void getSwichCCheckedChange() {
        //用户数据分享开关监听
        controlShareSh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isPressed filter keeps setChecked calls made by code, such as updateView,
                // the offline revert and the failure handler, from re-entering this logic.
                if (!buttonView.isPressed()) {//只处理用户点击引起的变化
                    return;
                }
                if (Utils.IsHaveInternet(SafeActivity.this)) {
                    // Saved before getControlShare starts the thread, because the worker and the
                    // handler both read this field later.
                    shareShControlBl = isChecked;
                    getControlShare();
                } else {
                    // With no network the switch is put back to the last state confirmed by the
                    // server, as held in RunStatus.
                    if (RunStatus.userInfo.allowshare) {//设为打开，当前还是打开
                        controlShareSh.setChecked(true);
                    } else {
                        controlShareSh.setChecked(false);
                    }
                    showToast(SafeActivity.this, getString(R.string.net_unavailable));
                }
            }
        });

        //指纹开关监听
        controlFingerSh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //只处理用户点击引起的变化
                if (!buttonView.isPressed()) {
                    return;
                }
                // Turning fingerprint off needs no device check and is stored at once.
                if (!isChecked) {
                    SpUtils.setAllowFinger(SafeActivity.this, false);
                    return;
                }
                //判断手机是否支持指纹
                int isFingerJudge = getJudgeFingerBear();
                // State 1 means fingerprint hardware is reported but not ready (no keyguard or no
                // enrolled data), so the user is asked before it is enabled.
                if (isFingerJudge == 1) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = DialogUtils.get2ButtonDialog(SafeActivity.this, getString(R.string.tip),
                            getString(R.string.finger_not_open), getString(R.string.cancel),
                            getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                                @Override
                                public void onClick() {
                                    controlFingerSh.setChecked(false);
                                    SpUtils.setAllowFinger(SafeActivity.this, false);
                                }
                            }, new DialogUtils.DialogButtonClickListener() {
                                @Override
                                public void onClick() {
                                    String brand = android.os.Build.BRAND;
                                    controlFingerSh.setChecked(true);
                                    SpUtils.setAllowFinger(SafeActivity.this, true);
                                    PhoneInfoCheck.getInstance(SafeActivity.this, brand).startFingerprint();

                                }
                            });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                } else {
                    // States 0 and 2 both store true without any dialog.
                    SpUtils.setAllowFinger(SafeActivity.this, true);
                }
            }
        });
        controlGestureSh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                // The "gesture" extra is 0 when enabling and 2 when disabling; the modify row
                // sends 1; all three use request code 1000.
                if (isChecked) {
                    setJumpIntent(SafeActivity.this, GestureEditActivity.class, "gesture", 0);
                } else {
                    setJumpIntent(SafeActivity.this, GestureEditActivity.class, "gesture", 2);
                }
            }
        });
    }

    /**
     * 设置用户数据分享开关
     */
    private void getControlShare() {
        // The waiting dialog is dismissed only by MyHandler or onDestroy; every path through the
        // thread below posts exactly one SUC or FAIL message, so the dialog always gets closed.
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                // Sent as the string "true" or "false".
                params.put("allow", String.valueOf(shareShControlBl));
                String res = HttpsUtils.sendPostResquest(SafeActivity.this, "/iot/share_in", params, "UTF-8");
                if (res != null && res.length() > 0) {
                    try {
                        JSONObject jsonRoot = new JSONObject(res);
                        if (jsonRoot.has("status")) {
                            // Only an exact "success" status counts as success; any other value
                            // goes to the failure path.
                            if ("success".contentEquals(jsonRoot.getString("status"))) {
                                mySendEmptyMessage(MSG_GET_SWITCH_CONTROL_SHARE_SUC);
                                if (shareShControlBl) {
                                    MyLog.i(TAG, "用户分享设置成功：res=" + res);
                                } else {
                                    MyLog.i(TAG, "用户取消分享设置成功：res=" + res);
                                }
                            } else {
                                if (jsonRoot.has("code")) {
                                    // The code arrives as a string; a non-numeric value throws
                                    // NumberFormatException, which the catch below turns into -2.
                                    int code = Integer.valueOf(jsonRoot.getString("code"));

                                    Message msg = new Message();
                                    msg.what = MSG_GET_SWITCH_CONTROL_SHARE_FAIL;
                                    msg.arg1 = code;
                                    mySendMessage(msg);
                                    MyLog.i(TAG, "用户分享设置失败：res=" + res);
                                } else {
                                    Message msg = new Message();
                                    msg.what = MSG_GET_SWITCH_CONTROL_SHARE_FAIL;
                                    // -2 is the code used whenever the response gives no usable
                                    // numeric code; ErrorCode.getHttpErrorString turns it into the
                                    // toast text.
                                    msg.arg1 = -2;
                                    mySendMessage(msg);
                                }
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_GET_SWITCH_CONTROL_SHARE_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();

                        Message msg = new Message();
                        msg.what = MSG_GET_SWITCH_CONTROL_SHARE_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                        MyLog.i(TAG, "用户分享设置失败：res=" + res);
                    }
                } else {
                    // A null or empty response, for example when the request itself fails, also
                    // reports -2.
                    Message msg = new Message();
                    msg.what = MSG_GET_SWITCH_CONTROL_SHARE_FAIL;
                    msg.arg1 = -2;
                    mySendMessage(msg);
                    MyLog.i(TAG, "用户分享设置失败：res=" + res);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_User_Destroy:
                startActivity(new Intent(this, UserDestroyActivity.class));
                break;
            case R.id.rl_modify_gesture:
                setJumpIntent(SafeActivity.this, GestureEditActivity.class, "gesture", 1);
                break;
            case R.id.rl_modify_psd:
                startActivity(new Intent(this, ModifyPsdActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Every gesture jump uses request code 1000, which onActivityResult checks for.
     */
    private void setJumpIntent(Context context, Class<?> cls, String gestureIntentKey, int status) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(gestureIntentKey, status);
        startActivityForResult(intent, 1000);//加一个返回值
    }

    /**
     * 返回结果 使用设置滑动开关
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches call updateView, so the switches refresh whatever the request or result
        // code; only other results are also passed to super.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            updateView();
        } else {
            updateView();
            super.onActivityResult(requestCode, resultCode, data);
        }

        // While the fingerprint preference is on, getFingerCheckedChange re-evaluates the device
        // after any returned activity, whether or not the code is 2000.
        if (SpUtils.getAllowFinger(SafeActivity.this)) {
            if (requestCode == 2000 && resultCode == RESULT_OK) {
                getFingerCheckedChange();
            } else {
                getFingerCheckedChange();
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void mySendMessage(Message msg) {
        // The field is copied into a local first because the worker thread calls this while
        // onDestroy may null the field on the main thread; the local cannot change between the
        // check and the send.
        MyHandler handler = myHandler;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        MyHandler handler = myHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        if (myHandler != null) {
            // Pending share results are dropped so they cannot touch views after destroy.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<SafeActivity> activityRef = null;

        public MyHandler(SafeActivity activity) {
            this.activityRef = new WeakReference<SafeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_SWITCH_CONTROL_SHARE_SUC:
                    activityRef.get().dismissWaitingDialog();
                    // Success commits the requested state to the global user info; the switch
                    // already shows it because the user set it.
                    RunStatus.userInfo.allowshare = activityRef.get().shareShControlBl;
                    break;

                case MSG_GET_SWITCH_CONTROL_SHARE_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    // On any failure the switch is set off, whichever state was requested.
                    activityRef.get().controlShareSh.setChecked(false);
                    break;

                default:
                    break;
            }
        }
    }
}
