/*
 * Adds remote video, an offline temporary password entry and doorbell-call popups through the Tuya
 * SDK to the detail screen of a lock that has the FEATURE_TUYA_WBRU bit. On create it matches the
 * lock's address against RunStatus.userInfo.tuyaHjjdDevBeans to get a Tuya device id and home id,
 * loads the home, then fetches the photo rotation angle if it is unknown and checks whether a
 * recent video request should open TuyaCameraPanelActivity. A device listener, registered in
 * onStart and removed in onStop, opens the same panel when data point 63 arrives with the value
 * 00000101. The static isDoorbellCall flag blocks a second panel until the screen is started or
 * resumed again. MyHandler carries background results back to the handler's thread to dismiss the
 * waiting dialog.
 */
package com.common.activity.tuyawbru;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.common.R;
import com.common.activity.DeviceGwNetworkModeActivity;
import com.common.activity.TuyaCloudMediasActivity;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.activity.tuyatemppsd.TuyaTempPsdActivity;
import com.common.bean.UserDevice;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TuyaWbruDeviceDetailActivity extends DeviceDetailActivity {
    private String TAG = TuyaWbruDeviceDetailActivity.class.getSimpleName();
    private RelativeLayout remoteVideoRl = null;
    private View remoteVideoView = null;
    private TextView remoteVideoTv = null;
    /**
     * Created in initData and set to null in onDestroy; the SDK callbacks test it for null to tell
     * whether the activity is still alive before acting.
     */
    private TuyaWbruDeviceDetailActivity.MyHandler myHandler = null;
    private static final int MSG_TUYA_DEVICE_INIT_OK = 1;
    private static final int MSG_TUYA_DEVICE_INIT_ERROR = 2;
    /**
     * Filled by initTuya from the bean whose sn matches the lock address; it stays null when the
     * lock has no Tuya binding, which disables the remote video and offline password items.
     */
    private String tuyaDeviceId = null;
    /**
     * Zero means no matching bean was found; a positive value is what marks the lock as having a
     * network in the distribution network tip.
     */
    private long tuyaHomeId = 0;
    private ITuyaDevice tuyaDevice;
    /**
     * -1 means the rotation angle is not known yet; the value is passed on to TuyaCameraActivity.
     */
    private int tuyaAngle = -1;
    private boolean hasNet = false;
    /**
     * Static, so it is shared by every instance of this screen; startDoorbellCall sets it, and
     * onStart, onResume, onStop and onDestroy clear it.
     */
    private static boolean isDoorbellCall = false;

    private boolean isStartByPush = false;
    /**
     * The three timestamps come from the cloud in milliseconds and are compared with
     * System.currentTimeMillis(); each keeps its last value when the response lacks that key.
     */
    private long videoRequestRealtime = 0;
    private long enforceLockUp = 0;
    private long remoteNoDpKey = 0;
    private static final String KEY_LOCK_POS = "lock_pos";
    private static final String KEY_GW_POS = "gw_pos";
    private static final String KEY_START_BY_PUSH = "check_doorbell";

    /**
     * lockPos and gwPos are indexes into RunStatus.userInfo.devices as read through getUserDevice;
     * the boolean is stored under KEY_START_BY_PUSH.
     */
    public static void startThisActivity(Activity activity, int lockPos, int gwPos, boolean isCheckNbIot) {
        Intent intent = new Intent(activity, TuyaWbruDeviceDetailActivity.class);
        intent.putExtra(KEY_LOCK_POS, lockPos);
        intent.putExtra(KEY_GW_POS, gwPos);
        intent.putExtra(KEY_START_BY_PUSH, isCheckNbIot);
        activity.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.i(TAG, "----onSaveInstanceState");
        // onCreate restores the angle, but initAngleIfneed later overwrites it with the value from
        // the matching bean once the home detail has loaded.
        outState.putInt("tuyaAngle", tuyaAngle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks without the WBRU feature bit are closed at once, before any view or Tuya setup
        // runs.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) {
            MyLog.e(TAG, "RunStatus.currentLock.getFeature() error");
            finish();
            return;
        }
        if (savedInstanceState != null) {
            tuyaAngle = savedInstanceState.getInt("tuyaAngle");
        }
        // The handler must exist before initTuya, because the async callbacks that initTuya starts
        // only proceed while myHandler is non-null.
        initData();
        initView();
        // The lock's address is used as the serial number when searching the Tuya bindings.
        initTuya(getUserDevice(lockPos).getAddr());
    }

    private void initData() {
        isStartByPush = getIntent().getBooleanExtra(KEY_START_BY_PUSH, false);
        myHandler = new TuyaWbruDeviceDetailActivity.MyHandler(this);
    }

    private void initView() {
        remoteVideoRl = findViewById(R.id.rl_tuya_video);
        remoteVideoView = findViewById(R.id.view_tuya_video);
        remoteVideoTv = findViewById(R.id.tv_faraway);

        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            remoteVideoRl.setVisibility(View.VISIBLE);
        } else {
            remoteVideoRl.setVisibility(View.GONE);
        }
        remoteVideoRl.setOnClickListener(this);
        showOfflinePsd(true);
    }

    @Override
    protected void updateLockView() {
        super.updateLockView();
        updateRemoteVideoItem();
        updateOfflinePsdItem();
    }

    /**
     * The user counts as admin when the logged-in user id equals the master user id of the lock at
     * lockPos.
     */
    private boolean isAdmin() {
        return RunStatus.userInfo.devices.get(lockPos).getMasterUserId() == RunStatus.userInfo.id;
    }

    /**
     * Asks the Tuya cloud for the last upload times of this device; it needs tuyaDeviceId to be
     * set and is called only after the home detail loads.
     */
    private void checkDoorbellCall() {
        Map<String, Object> map = new HashMap<>();
        map.put("devId", tuyaDeviceId);
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.dp.upload.time.get", "1.0",
                map, String.class, new ITuyaDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {

                        MyLog.w(TAG, "tuya.m.device.lock.dp.upload.time.get=" + result);
                        // A null handler means the activity was destroyed while the request was in
                        // flight, so the result is dropped.
                        if (myHandler != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result);
                                if (jsonObject.has("videoRequestRealtime")) {
                                    videoRequestRealtime = jsonObject.getLong("videoRequestRealtime");
                                    MyLog.i(TAG, "videoRequestRealtime=" + videoRequestRealtime);

                                }
                                if (jsonObject.has("remoteNoDpKey")) {
                                    remoteNoDpKey = jsonObject.getLong("remoteNoDpKey");
                                    MyLog.i(TAG, "remoteNoDpKey=" + remoteNoDpKey);
                                }
                                if (jsonObject.has("enforceLockUp")) {
                                    enforceLockUp = jsonObject.getLong("enforceLockUp");
                                    MyLog.i(TAG, "enforceLockUp=" + enforceLockUp);
                                }
                                // The elapsed time is measured in whole seconds, for example a
                                // request 45000 ms ago gives 45 and continues, while 61000 ms
                                // gives 61 and stops; if videoRequestRealtime is still 0, the
                                // elapsed time is huge and nothing happens.
                                if ((System.currentTimeMillis() - videoRequestRealtime) / 1000 > 60) {
                                    return;
                                }
                                // If either the remoteNoDpKey or enforceLockUp timestamp is newer
                                // than the video request, the request counts as superseded and no
                                // popup is shown.
                                if (remoteNoDpKey > videoRequestRealtime) {
                                    return;
                                }
                                if (enforceLockUp > videoRequestRealtime) {
                                    return;
                                }
                                // Only a recent, unsuperseded request reaches the cloud data point
                                // check.
                                checkIfCloudDevDpsHas63();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "tuya.m.device.lock.dp.upload.time.get===errorCode:" + errorCode + "===errorMessage:" + errorMessage);
                    }
                });
    }

    /**
     * Reads the cloud copy of the device and opens the panel only when data point 63 holds
     * 00000101, which the code expects to be a String.
     */
    private void checkIfCloudDevDpsHas63() {
        TuyaHomeSdk.getDataInstance().queryDev(tuyaDeviceId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                MyLog.i(TAG, "qureCloudDev result=" + result.toString());
                if (myHandler != null) {
                    Map<String, Object> map = result.getDps();
                    if (map.containsKey("63")) {
                        String value = (String) map.get("63");
                        if (value.equals("00000101")) {
                            // Example: a request made 20 s ago gives elapsedTime 20 and time63 40,
                            // the countdown passed to the panel; at 60 s elapsed time63 is 0 and
                            // nothing launches.
                            int elapsedTime = (int) (System.currentTimeMillis() - videoRequestRealtime) / 1000;
                            int time63 = 60 - elapsedTime;
                            MyLog.i(TAG, "需要弹窗，倒计时时间：" + time63);
                            if (time63 <= 60 && time63 > 0 && !isDoorbellCall) {
                                startDoorbellCall(time63);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                MyLog.e(TAG, "qureCloudDev errorCode:" + errorCode + "==errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * With a Tuya binding, the custom tip and button handlers are cleared so updateTip uses its
     * default. Without one, a tip is installed that leads to network distribution. It runs on
     * every onResume, so a binding made on another screen takes effect when the user returns.
     */
    private void customUpdateTip() {
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            setOnIKnowBtnClick(null);
            setOnCustomUpdateTip(null);
        } else {
            setOnCustomUpdateTip(new OnCustomUpdateTip() {
                @Override
                public void customUpdateTip() {
                    tipRl.setVisibility(View.VISIBLE);

                    tipTv.setText(getString(R.string.network_go_to));
                    int tipTvColor;
                    // Both branches resolve the same color resource; the API 23 split only picks
                    // the lookup method.
                    if (Build.VERSION.SDK_INT < 23) {
                        tipTvColor = ResourcesCompat.getColor(TuyaWbruDeviceDetailActivity.this.getResources(), R.color.tab_text_color_selector, null);
                    } else {
                        tipTvColor = ContextCompat.getColor(TuyaWbruDeviceDetailActivity.this, R.color.tab_text_color_selector);
                    }
                    tipTv.setTextColor(tipTvColor);
                    knowBtn.setText(getString(R.string.distribution_network));
                    setOnIKnowBtnClick(new OnIKnowBtnClick() {
                        @Override
                        public void iKnowBtnClick() {
                            // Only the lock's admin, with Bluetooth ready to send data, may open
                            // network mode; the gateway id is passed only when gwPos is 0 or more,
                            // otherwise null.
                            if (isAdmin()) {
                                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                                    String gwId = null;
                                    if (gwPos >= 0) {
                                        gwId = getUserDevice(gwPos).getAddr();
                                    }
                                    if (tuyaHomeId > 0) {
                                        hasNet = true;
                                    } else {
                                        hasNet = false;
                                    }
                                    DeviceGwNetworkModeActivity.startThisActivity(TuyaWbruDeviceDetailActivity.this, RunStatus.currentLock, gwId, hasNet, false);
                                } else {
                                    showToast(TuyaWbruDeviceDetailActivity.this, R.string.connect_bt_first_tip);
                                }
                            } else {
                                showToast(TuyaWbruDeviceDetailActivity.this, R.string.cannot_set_wifi);
                            }

                        }
                    });
                }
            });
        }
        updateTip();
    }


    /**
     * Besides swapping the icon and text color, this disables the row so clicks on rl_tuya_video
     * are not delivered while it is unavailable.
     */
    private void setRemoteVideoEnable(boolean isEnable) {
        if (isEnable) {
            remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record);
            remoteVideoTv.setTextColor(getResources().getColor(R.color.black));
        } else {
            remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record_dis);
            remoteVideoTv.setTextColor(getResources().getColor(R.color.dis_text_color));
        }
        remoteVideoRl.setEnabled(isEnable);
    }

    /**
     * The offline password entry needs only a Tuya device id, not a connection.
     */
    private void updateOfflinePsdItem() {
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            setOfflinePsdClickEnable(true);
        } else {
            setOfflinePsdClickEnable(false);
        }
    }

    /**
     * Remote video needs a Tuya device id plus either a ready Bluetooth link or an online lock.
     */
    private void updateRemoteVideoItem() {
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
            if (isNotConnectBtAndNoGwOnline()) {
                setRemoteVideoEnable(false);
            } else {
                setRemoteVideoEnable(true);
            }
        } else {
            setRemoteVideoEnable(false);
        }

    }

    /**
     * Linear search by serial number; it returns 0 for a null serial, a null list or no match, and
     * onStart treats any nonzero value as a newly available binding.
     */
    private long getTuyaHomeid(String lockSn) {
        for (int i = 0; lockSn != null && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (lockSn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    /**
     * The tuyaDevice == null guard keeps repeated calls from onStart from creating a second device
     * instance. The waiting dialog cannot be cancelled, and a failed home load shows the error
     * text and finishes the screen.
     */
    private void initTuya(String lockSn) {
        for (int i = 0; lockSn != null && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (lockSn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                tuyaDeviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                tuyaHomeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                break;
            }
        }
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0 && tuyaDevice == null) {
            showWaitingDialogCannotCancel();
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
            TuyaHomeSdk.newHomeInstance(tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    // The angle lookup starts before the doorbell check; both are async and report
                    // back independently.
                    dismissWaitingDialog();
                    initAngleIfneed();
                    checkDoorbellCall();
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    dismissWaitingDialog();
                    showToast(TuyaWbruDeviceDetailActivity.this, errorMsg);
                    finish();
                }
            });
        }
    }

    /**
     * Launches only when the IPC SDK returns a camera instance and no panel has been opened since
     * the last reset of isDoorbellCall.
     */
    private void startRemoveReqCamera(int time63) {
        if ((TuyaIPCSdk.getCameraInstance() != null) && !isDoorbellCall) {
            startDoorbellCall(time63);
        }
    }

    /**
     * The flag is set before the launch, so later checks in checkIfCloudDevDpsHas63 and
     * startRemoveReqCamera skip a second panel.
     */
    private void startDoorbellCall(int time63) {
        isDoorbellCall = true;
        Intent intent = new Intent(TuyaWbruDeviceDetailActivity.this, TuyaCameraPanelActivity.class);
        intent.putExtra("intent_devId", tuyaDeviceId);
        intent.putExtra("dp63Time", time63);
        startActivity(intent);
    }

    /**
     * Wraps one value as a JSON object, for example value abc becomes {"63":"abc"}; tuyaDevice
     * must already be created by initTuya.
     */
    private void setTuyaPublish63Dp(String dpValue) {
        String dps = "{\"63\":\"" + dpValue + "\"}";
        tuyaDevice.publishDps(dps, new IResultCallback() {

            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, dps + "发送失败");
            }

            @Override
            public void onSuccess() {
                MyLog.i(TAG, dps + "发送成功");
            }
        });
    }


    /**
     * True only when both paths fail: Bluetooth is not ready to send data and the lock's online
     * flag is not 1.
     */
    private boolean isNotConnectBtAndNoGwOnline() {
        if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA && getUserDevice(lockPos).getIsOnline() != 1) {
            return true;
        }
        return false;
    }

    /**
     * When the bean's angle is -1, it asks the video lock manager for the rotation angle, posts it
     * to the server together with the serial and home id, refreshes the extra info, and then
     * reports through the handler so the waiting dialog closes.
     */
    private void initAngleIfneed() {
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(getUserDevice(lockPos).getAddr())) {
                tuyaAngle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
                String sn = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                String tuyaDevId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                // Copied into locals so the async callback and the worker thread can use them
                // after the loop moves on.
                long tuyaHomeIdTmp = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                if (tuyaAngle == -1) {
                    showWaitingDialogCannotCancel();
                    TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getDevicePhotoRotateAngel(new ITuyaResultCallback<com.alibaba.fastjson.JSONObject>() {
                        @Override
                        public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                            MyLog.i(TAG, "getDevicePhotoRotateAngel==" + result.toString());
                            if (result.containsKey("angle")) {
                                Integer angle = result.getInteger("angle");
                                tuyaAngle = angle;
                                if (myHandler != null) {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("type", "tuya");
                                    params.put("device", sn);
                                    params.put("tuya_home_id", "" + tuyaHomeIdTmp);
                                    params.put("tuya_rotation_angle", "" + tuyaAngle);

                                    // The upload and refresh run on a new thread; the result
                                    // returns through MyHandler, which was created in onCreate and
                                    // so delivers on the thread that created it.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            String ret = HttpsUtils.sendPostResquest(TuyaWbruDeviceDetailActivity.this, "/iot/extra_info_set", params, "UTF-8");
                                            HttpsUtils.updateExtraInfo(TuyaWbruDeviceDetailActivity.this);
                                            MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + ret);
                                            // INIT_OK is sent whatever the server returned, so the
                                            // dialog closes even when the upload failed.
                                            mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
                                        }
                                    }.start();

                                }
                            } else {
                                MyLog.e(TAG, "获取视频旋转角度失败，没有旋转角度字段");
                                if (myHandler != null) {
                                    mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
                                }
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            MyLog.e(TAG, "获取视频旋转角度失败，错误码：" + errorCode);
                            if (myHandler != null) {
                                mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
                            }
                        }
                    });
                    // The loop stops after the first bean that needs a fetch, so only one request
                    // and one dialog are started.
                    break;
                }

            }
        }

    }

    /**
     * No bounds check: pos must be a valid index into RunStatus.userInfo.devices.
     */
    private UserDevice getUserDevice(int pos) {
        return RunStatus.userInfo.devices.get(pos);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the lock had no binding when the screen was created but one exists now, it is set up
        // here and both items are refreshed.
        isDoorbellCall = false;
        if (tuyaDeviceId == null || tuyaDeviceId.length() <= 0) {
            if (getTuyaHomeid(getUserDevice(lockPos).getAddr()) != 0) {
                initTuya(getUserDevice(lockPos).getAddr());
                updateRemoteVideoItem();
                updateOfflinePsdItem();
            }
        }
        // Registration on each start is paired with unRegisterDevListener in onStop, so updates
        // only arrive while the screen is visible.
        if (tuyaDevice != null)
            tuyaDevice.registerDevListener(iDevListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on each resume so the tip reflects the current binding.
        customUpdateTip();
        isDoorbellCall = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        isDoorbellCall = false;
        if (tuyaDevice != null)
            tuyaDevice.unRegisterDevListener();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed and the handler set to null, so callbacks that arrive later
        // see null and do nothing.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (tuyaDevice != null) {
            // Releases the SDK device instance created in initTuya.
            tuyaDevice.onDestroy();
        }
        isDoorbellCall = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_meida) {
            TuyaCloudMediasActivity.startThisActivity(this, tuyaDeviceId);
        } else if (v.getId() == R.id.rl_tuya_video) {
            // The online flag comes from the lock entry, and the token comes from the gateway
            // entry when gwPos is 0 or more, otherwise null; the angle passed on may still be -1.
            if (Utils.IsHaveInternet(this)) {
                boolean isOnlice = false;
                if (getUserDevice(lockPos).getIsOnline() == 1) {
                    isOnlice = true;
                }
                String token = null;
                if (gwPos >= 0) {
                    token = getUserDevice(gwPos).getToken();
                }

                TuyaCameraActivity.startThisActivity(this, tuyaDeviceId, isOnlice, token, RunStatus.currentLock, false, tuyaAngle);
            } else {
                showToast(this, getString(R.string.net_unavailable));
            }
        } else if (v.getId() == R.id.iv_unlock) {
            // Unlock clicks are ignored on this screen
        } else if (v.getId() == R.id.rl_offline_psd) {
            // Opens the temporary password screen only when a Tuya device id exists.
            if (tuyaDeviceId != null)
                TuyaTempPsdActivity.startThisActivity(TuyaWbruDeviceDetailActivity.this, tuyaDeviceId);
        } else {
            super.onClick(v);
        }
    }

    /**
     * These wrappers drop messages once onDestroy has nulled the handler.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null)
            myHandler.sendMessage(message);
    }

    private void mySendEmptyMessage(int message) {
        if (myHandler != null)
            myHandler.sendEmptyMessage(message);
    }

    /**
     * Static, with only a weak reference, so queued messages do not keep a finished activity in
     * memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TuyaWbruDeviceDetailActivity> activityRef = null;

        public MyHandler(TuyaWbruDeviceDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity has been collected are ignored.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TUYA_DEVICE_INIT_OK:
                    activityRef.get().dismissWaitingDialog();
                    break;

                case MSG_TUYA_DEVICE_INIT_ERROR:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.init_fail));
                    break;
            }
        }
    }

    /**
     * Only events for this screen's device are handled, and only payloads with exactly one key.
     * For example {"63":"00000101"} opens the panel with a full 60 s countdown, a lone key 50
     * calls unlockSucNotifyIfMqttReq, and {"63":"00000101","50":true} matches neither.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            MyLog.i(TAG, "onDpUpdate------devId=" + devId + "------dpStr=" + dpStr);
            if (devId.equals(tuyaDeviceId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    if (jsonObject.length() == 1 && jsonObject.has("63")) {
                        String value63 = jsonObject.getString("63");
                        MyLog.i(TAG, "TUYA_WBRU=" + value63);
                        if (value63.equals("00000101")) {
                            startRemoveReqCamera(60);
                        } else if (value63.equals("00640101")) {

                        }
                    }
                    if (jsonObject.length() == 1 && jsonObject.has("50")) {
                        unlockSucNotifyIfMqttReq();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Status and network changes are only logged; the items are not refreshed here.
        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String s, boolean result) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + s + ",status=" + result);
        }

        @Override
        public void onDevInfoUpdate(String s) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + s);
        }

        @Override
        public void onRemoved(String s) {

        }
    };

}
