/*
 * Shows a live video feed from a lock's camera over the Tuya P2P camera SDK, and lets the user
 * change clarity, mute, talk, take snapshots, record and unlock remotely. Each time it becomes
 * visible it wakes the lock, by an MQTT request through the gateway when that gateway is online,
 * or otherwise by a Bluetooth command. For locks with the WBRU feature, a single-key update of dp
 * 63 starts the P2P connect. A successful connect starts the preview, and a successful preview
 * enables the controls and starts a 60-second viewing countdown. SDK callbacks, Timer tasks and
 * MQTT or Bluetooth replies all post to one weak-referenced Handler, which changes views and state
 * flags on the main thread. Several timers (relaunch, overall timeout, unlock timeout, unlock
 * cooldown) each end in a retry or an exit.
 */
package com.common.activity.tuyawbru;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.LockDevice;
import com.common.bean.TuyaMediaBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.tuya.utils.Constants;
import com.common.utils.AnimationsContainer;
import com.common.utils.DialogUtils;
import com.common.utils.MessageUtil;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.camera.middleware.widget.AbsVideoViewCallback;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 涂鸦摄像机画面
 */
public class TuyaCameraActivity extends BlueBaseActivity implements View.OnClickListener {
    private static final String TAG = "TuyaCameraActivity";
    /**
     * Private message codes handled by Myhandler. They share one switch with the 20xx result codes
     * that SDK callbacks post through MessageUtil.getMessage, so their values must stay distinct
     * from those.
     */
    private static final int MSG_LOCK_VIDEO_UPDATE = 10;//连不上锁视频画面，
    private static final int MSG_LOCK_VIDEO_FAIL = 9;
    private static final int MSG_UNLOCK_SUC = 6;
    private static final int MSG_UNLOCK_FAIL = 5;
    private static final int MSG_EXIT = 2;
    private static final int MSG_MQTT_SEND_REQUEST_TIME = 13;  //重新发送MQTT请求
    private static final int MSG_MQTT_TIMEOUT = 4;  //发送MQTT超时
    private static final int MSG_TUYA_RETRY_UNLOCK = 11;//涂鸦远程开锁失败需要重试
    private static final int MSG_UNLOCK_TIME = 12;
    private static final int MSG_PREVIEW_SUC = 1;
    private static final int MSG_EXIT_SUC = 7;
    private static final int MSG_UPDATE_TIEM = 3;
    private static final int MSG_UPDATE_BRUSH_TIEM = 8;
    private static final int MSG_LOCK_DORMANT_MANY = 14;
    private static final int MSG_LAUNCH_SUC = 15;//拉起视频超时，重新唤醒
    private ImageView waitView;
    private static final int SPACE_TIME = 4;
    /**
     * Frame animation shown on waitView while the stream is being set up. initView creates it only
     * on its first call, and the same instance is reused after every layout reload.
     */
    private AnimationsContainer.FramesSequenceAnimation animation = null;
    private AnimationsContainer.FramesSequenceAnimation unlockAnimation = null;
    /**
     * Created in initData and left null when TuyaIPCSdk returns no camera instance. The lifecycle
     * methods check it for null before use.
     */
    private ITuyaSmartCameraP2P mCameraP2P;
    private TuyaCameraView mVideoView;
    private Button videotapeBtn, photographBtn, voiceBtn, speakBtn, highQuallityBtn, standardQualityBtn, qualityBtn, backBtn;
    private Button clearBtn, okBtn, timeTpicBtn;
    private TextView speakTv, voiceTv, picTv, videoTv, tpicTimeStartTv;
    private RelativeLayout speakRl, voiceRl, picRl, videoRl, tipsRl, mantleRl, tpicRl, tpicDormancyRl,tpicTimeRl;
    private LinearLayout ll1, ll3;
    /**
     * Toggle for the quality menu ll3. When true the menu is hidden and the next quality click
     * shows it; when false the next click hides it.
     */
    private boolean iFlag = true;
    /**
     * Clarity level passed to startPreview and setVideoClarity. The click handlers set 4 for high
     * and 2 for standard, and a successful setVideoClarity overwrites it with the value the SDK
     * returns.
     */
    private int videoClarity = 4;
    /**
     * Current mute flag. muteClick requests the opposite value and stores whatever the SDK reports
     * back; handleMute picks the icon from it.
     */
    private int previewMute = 1;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    /**
     * Set only when startPreview succeeds. It is cleared by three preview failures in a row, by a
     * session timeout, or when onPause stops the preview. initView uses it to decide whether the
     * controls are enabled.
     */
    private boolean isPlay = false;
    /**
     * Start time of the current recording. It is written into the media record when recordClick
     * stops the recording successfully.
     */
    private long tuyaVideoFileTs = 0;
    /**
     * Non-null while a remote unlock is pending. It fires MSG_UNLOCK_FAIL after 20 s, and a dp 50
     * update that arrives while it is set counts as unlock success.
     */
    private Timer tuyaUnlockTimer = null;
    /**
     * isTakeingPic and isTakeingVideo record which action asked for storage permission, so
     * requestPermissionsOk can carry that action on afterwards.
     */
    private boolean isTakeingPic = false;
    private boolean isTakeingVideo = false;
    /**
     * Length in seconds of the viewing countdown that startCountdown runs. The retry paths reset
     * it to 60.
     */
    private long mSecond = 60;// 剩余时间
    /**
     * Tick counter for the stay-or-exit prompt. It starts at 10 for the first prompt, the OK
     * button sets it to 6 for the final phase, and reaching 0 in the first phase exits.
     */
    private int mCountTime = 10;// 剩余时间
    /**
     * Set when the user presses OK on the dormancy prompt. It switches startCountdown from the
     * 30-second prompt phase to the final 5-second phase.
     */
    private boolean timeBle = false;
    /**
     * Preview failures in a row. preview retries immediately until this reaches 3.
     */
    private int countPreview = 0;
    private int errorCode1 = 0;
    /**
     * Manual reconnect attempts made through the tips panel. Once it is 3 or more, a failed
     * preview shows the dormant-many dialog and no longer retries.
     */
    private int countConnect = 0;
    private CountDownTimer countDownTimer;
    private MyCountDownTimer mc = null;
    /**
     * Length in seconds of the waiting countdown started by animationStart. 61 gives 61000 ms in
     * 1000 ms ticks.
     */
    private int countDown = 61;//连接视频倒计时时间
    /**
     * Time of the last record tap or record result. Record taps within 4000 ms of it are ignored.
     */
    private long lastOptTimestamps = 0;
    /**
     * Time of the last unlock attempt or success. checkCanUnlock rejects long-presses within 8000
     * ms of it.
     */
    private long lastOptTimestampsUnlock = 0;
    /**
     * Failed remoteLock sends since the last success. unlock retries once, then reports failure.
     */
    private int retryCount = 0;
    /**
     * Started after a successful unlock. After 8000 ms it posts MSG_UNLOCK_TIME to restore the
     * lock icon.
     */
    protected Timer unlockRestTimer;

    /**
     * Created in onCreate only for locks with the WBRU feature. It listens for dp updates and
     * publishes dp 63.
     */
    private ITuyaDevice tuyaDevice;
    private ImageView lockImg;
    private String tuyaDeviceId;
    private String gwToken;//网关token
    private LockDevice lockDevice;//锁设备对象
    /**
     * Makes sure the viewing countdown starts only once per successful preview. A stream failure
     * clears it so the next preview starts a fresh countdown.
     */
    private boolean downTimerBl = false;
    /**
     * True when the lock itself ended the session. MSG_EXIT then shows the dormant dialog instead
     * of finishing quietly; onStop clears it.
     */
    private boolean exitBl = false;
    private Dialog dialog = null;
    /**
     * Overall 60-second timeout armed by getOvertime. MSG_UPDATE_TIEM cancels it, and if it fires
     * the activity exits through MSG_MQTT_TIMEOUT.
     */
    private Timer overtime;//操作超时  tuya 网络
    /**
     * Set once the user long-presses to unlock. Afterwards a session closed by the device does not
     * trigger the exit dialog.
     */
    private boolean unlockBl = false;
    /**
     * Rotation in degrees applied to the video view. getRotation maps it to the index passed to
     * snapshot and recording.
     */
    private int angle;
    /**
     * True after dp 63 reported one of the two ready values, false after the session-end value.
     * Exit publishes dp 63 only while it is true.
     */
    private boolean dpBoolen = false;

    /**
     * Packs the extras for this screen. The keys read back in onCreate are tuya_dev_id, gwToken,
     * device and angle, so they must match there.
     */
    public static void startThisActivity(Activity activity, String tuyaDeviceId, boolean isOnline, String gwToken, LockDevice lockDevice, boolean isTuyaAwack, int angle) {
        Intent intent = new Intent(activity, TuyaCameraActivity.class);
        intent.putExtra("tuya_dev_id", tuyaDeviceId);
        intent.putExtra("isOnline", isOnline);
        intent.putExtra("gwToken", gwToken);
        intent.putExtra("device", lockDevice);
        intent.putExtra("isTuyaAwack", isTuyaAwack);
        intent.putExtra("angle", angle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_camera);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tuyaDeviceId = getIntent().getStringExtra("tuya_dev_id");
        gwToken = getIntent().getStringExtra("gwToken");
        lockDevice = getIntent().getParcelableExtra("device");
        angle = getIntent().getIntExtra("angle", 0);
        setNeedShowDisConnectToast(false);
        initView();
        // The handler is created here, before any SDK or timer callback can post. mySendMessage
        // silently drops messages while it is null.
        myhandler = new Myhandler(this);
        initData();

        // Only WBRU locks get a device listener, because their dp 63 updates are what start the
        // P2P connect. The 60-second overall timeout starts here, and each MQTT wake request
        // restarts it.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
            tuyaDevice.registerDevListener(iDevListener);
            getOvertime(60L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends the wake request on every onStart, so the lock is woken again each time the screen
        // returns to the foreground.
        lockMqttOrBtAwaken();
    }

    private void lockMqttOrBtAwaken() {
        // Arms a 30-second relaunch timer that calls this method again, so waking repeats every 30
        // s until a connect result or a failure stops the timer.
        startLaunchViewTime();
        //涂鸦远程视频：1：mqtt 2：低功耗蓝牙
        if (isGwOnLine(lockDevice.getDeviceAddr())) {
            MyLog.e(TAG, "TUYA_WBRU mqtt唤醒");
            // A positive return from sendMqttRequest is treated as not sent. The request is then
            // resent after 2000 ms through MSG_MQTT_SEND_REQUEST_TIME, which calls mqttActivate
            // only.
            int lenTuya = mqttActivate();
            if (lenTuya > 0) {
                if (myhandler != null) {
                    myhandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2000);
                }
            } else {
                MyLog.i(TAG, "MqttManager 发送成功!");
            }
        } else {
            // Bluetooth wake is sent only when the link is ready for data. Otherwise nothing is
            // sent and only the 30-second relaunch timer tries again.
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                MyLog.e(TAG, "TUYA_WBRU startTuyaVideoMode");
                startTuyaVideoMode();
            }
        }
    }

    /**
     * 网关是否在线
     */
    private boolean isGwOnLine(String gwSn) {
        // Linear scan of the user's devices for a matching address with online flag 1. An empty
        // list gives false, and gwSn must not be null because equals is called on it.
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (gwSn.equals(RunStatus.userInfo.devices.get(i).getAddr()) && RunStatus.userInfo.devices.get(i).getIsOnline() == 1) {
                return true;
            }
        }
        return false;
    }

    private void preview() {
        // The callbacks post to the handler rather than touching views. Success resets
        // countPreview and sets isPlay before MSG_PREVIEW_SUC is handled.
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(TAG, "start preview onSuccess");
                countPreview = 0;
                isPlay = true;
                mySendEmptyMessage(MSG_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                // After three or more manual retries, a failure shows the dormant-many dialog
                // instead of retrying.
                if (countConnect >= 3) {
                    MyLog.e(TAG, "显示退出弹窗 countConnect = " + countConnect);
                    mySendEmptyMessage(MSG_LOCK_DORMANT_MANY);
                } else {
                    ++countPreview;
                    // Up to three failures in a row: the first and second call preview again at
                    // once, and the third posts MSG_LOCK_VIDEO_UPDATE to show the retry panel.
                    if (countPreview >= 3) {
                        isPlay = false;
                        MyLog.e(TAG, "tuya preview ==> onFailure==>连接视频流失败");
                        mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    } else {
                        MyLog.e(TAG, "tuya preview ==> 尝试重新连接视频流==> 次数：" + countPreview);
                        preview();
                    }
                }
            }
        });
    }

    /**
     * 创建 P2P 相机对象
     */
    private void initData() {
        // Builds the P2P object for the device id from the intent. Connecting happens later, in
        // setConnectTuya.
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> cameraInstance.createCameraP2P(tuyaDeviceId) ==> tuyaDeviceId= " + tuyaDeviceId);
            mCameraP2P = cameraInstance.createCameraP2P(tuyaDeviceId);
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> cameraInstance.createCameraP2P(tuyaDeviceId) ==> mCameraP2P= " + mCameraP2P);
        }
    }

    /**
     * 屏幕方向改变时重新加载布局
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // screenLandPort returns 0 when width is at least height, so the orientation is locked to
        // whatever the reloaded configuration currently is.
        if (screenLandPort(this) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        // Reloading the layout replaces every view, so initView must run again to rebind fields
        // and listeners and to restore the enabled state from isPlay and isRecording.
        setContentView(R.layout.activity_tuya_camera);
        initView();
    }

    /**
     * Binds all views and listeners. It is called from onCreate, after a configuration change and
     * after the ll1 orientation toggle, so anything set here must hold up when repeated.
     */
    public void initView() {
        highQuallityBtn = findViewById(R.id.btn_high);
        standardQualityBtn = findViewById(R.id.btn_standard);
        qualityBtn = findViewById(R.id.btn_video_quality);
        speakBtn = findViewById(R.id.btn_speak);
        voiceBtn = findViewById(R.id.voice_btn);
        photographBtn = findViewById(R.id.btn_pic);
        videotapeBtn = findViewById(R.id.btn_video);
        lockImg = findViewById(R.id.imgview_unlock);
        ll1 = findViewById(R.id.ll_1);
        ll3 = findViewById(R.id.ll_3);
        mVideoView = findViewById(R.id.camera_video_view);
        waitView = findViewById(R.id.view_wait);
        backBtn = findViewById(R.id.btn_back);
        videoRl = findViewById(R.id.rl_video);
        picRl = findViewById(R.id.rl_pic);
        voiceRl = findViewById(R.id.rl_voice);
        speakRl = findViewById(R.id.rl_speak);
        videoTv = findViewById(R.id.tv_video);
        picTv = findViewById(R.id.tv_pic);
        voiceTv = findViewById(R.id.tv_voice);
        speakTv = findViewById(R.id.tv_speak);
        tpicRl = findViewById(R.id.rl_tpic);
        tpicDormancyRl = findViewById(R.id.rl_tpic_dormancy);
        clearBtn = findViewById(R.id.btn_clear);
        okBtn = findViewById(R.id.btn_ok);
        tpicTimeRl = findViewById(R.id.rl_tpic_time);
        timeTpicBtn = findViewById(R.id.btn_time_tpic);
        tipsRl = findViewById(R.id.rl_tips);
        mantleRl = findViewById(R.id.rl_mantle);
        tpicTimeStartTv = findViewById(R.id.tv_tpic_time_start);
        backBtn.setOnClickListener(this);
        highQuallityBtn.setOnClickListener(this);
        standardQualityBtn.setOnClickListener(this);
        qualityBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        tipsRl.setOnClickListener(this);
        speakRl.setOnClickListener(this);
        voiceRl.setOnClickListener(this);
        picRl.setOnClickListener(this);
        videoRl.setOnClickListener(this);
        ll1.setOnClickListener(this);
        ll3.setOnClickListener(this);
        // The quality menu starts hidden after every reload.
        ll3.setVisibility(View.GONE);
        if (unlockAnimation == null) {
            unlockAnimation = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).createProgressDialogAnim(lockImg);
        }
        lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));

        // Long-press on the lock image starts a remote unlock. Returning false when inside the
        // 8-second cooldown leaves the long-press unconsumed.
        lockImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!checkCanUnlock()) return false;
                unlockBl = true;
                unlockAnimationStart("unlock()");
                unlock();
                return true;
            }
        });
        if (animation == null) {
            animation = AnimationsContainer.getInstance(R.array.ic_video_wait_anim, 10).createProgressDialogAnim(waitView);
        }
        // When the SDK's render view is created, it is handed to the P2P object so decoded frames
        // draw into it.
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object o) {
                super.onCreated(o);
                if (mCameraP2P != null) {
                    mCameraP2P.generateCameraView(o);
                }
            }
        });
        mVideoView.createVideoView(tuyaDeviceId);
        mVideoView.setRotateAngle(angle);
        // Restores the control state across reloads. While a recording is running, talk and mute
        // stay disabled.
        if (isPlay) {
            enableBtns();
            if (isRecording) {
                upButtnView(false);
            }
        } else {
            disableBtns();
        }
    }

    private void animationStart(String log) {
        // animationStop cancels the countdown and clears mc, so every call restarts the animation
        // and a fresh 61-second waiting countdown.
        animationStop("animationStart");
        if (!animation.isRunning()) {
            animation.start();
            MyLog.e(TAG, "启动远程连接视频动画！log = " + log);
        }
        if (mc == null) {
            countDown = 61;//连接视频倒计时时间
            mc = new MyCountDownTimer(countDown * 1000, 1000);
            mc.start();
            MyLog.e(TAG, "连接视频倒计时开启！log = " + log);
        }
    }

    /**
     * Stops the waiting animation and cancels the waiting countdown. Both checks allow it to be
     * called when nothing is running.
     */
    private void animationStop(String log) {
        if (animation != null && animation.isRunning()) {
            animation.stop();
            MyLog.e(TAG, "停止远程连接视频动画 log = " + log);
        }
        if (mc != null) {
            mc.cancel();
            mc = null;
            MyLog.e(TAG, "连接视频倒计时结束！log = " + log);
        }
    }

    /**
     * 授权成功
     */
    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        // The picture flag is cleared before snapshotClick runs, while the video flag is cleared
        // after recordClick. Either way, each grant resumes only the pending action.
        if (isTakeingPic) {
            isTakeingPic = false;
            snapShotClick();
        } else if (isTakeingVideo) {
            recordClick();
            isTakeingVideo = false;
        }
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        isTakeingPic = false;
        isTakeingVideo = false;
        MyLog.i(TAG, "用户没有授权权限给APP");
    }

    private int mqttActivate() {
        // Each send restarts the 60-second overall timeout, so the timeout counts from the most
        // recent wake request.
        getOvertime(60L);
        return MqttManager.getInstance().sendMqttRequest(gwToken, "/request/action", MqttUtils.getContentTakeRemoteVideo(lockDevice.getDeviceAddr()));
    }

    private void startTuyaVideoMode() {
        // listBytes and sendMessage belong to the Bluetooth base activity. The lock's reply comes
        // back through handlerBackMsg.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentRequestTuyaVideoMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    private Myhandler myhandler;
    private Timer launchViewTime;

    /**
     * Replaces any pending relaunch timer. The task runs on the Timer thread, so it only clears
     * the field and posts MSG_LAUNCH_SUC.
     */
    private void startLaunchViewTime() {
        stopLaunchViewTime();
        launchViewTime = new Timer();
        launchViewTime.schedule(new TimerTask() {
            @Override
            public void run() {
                launchViewTime = null;
                mySendEmptyMessage(MSG_LAUNCH_SUC);
            }
        }, 30 * 1000);
    }

    private void stopLaunchViewTime() {
        if (launchViewTime != null) {
            launchViewTime.cancel();
            launchViewTime = null;
        }
    }

    /**
     * Handles every message on the main thread. It holds the activity through a WeakReference so
     * queued messages do not keep a finished activity alive.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraActivity> activityRef = null;

        public Myhandler(TuyaCameraActivity activity) {
            activityRef = new WeakReference<TuyaCameraActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the message if the activity has been collected. Each case calls
            // activityRef.get() again rather than caching it.
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case 2033://P2P 连接结果
                    activityRef.get().handleConnect(msg);
                    break;
                case MSG_PREVIEW_SUC://  预览成功
                    // The stream is up, so a queued MQTT resend is cancelled and MSG_UPDATE_TIEM
                    // cancels the overall timeout.
                    if (hasMessages(MSG_MQTT_SEND_REQUEST_TIME)) removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().tipsRl.setVisibility(View.GONE);
                    activityRef.get().mantleRl.setVisibility(View.GONE);
                    activityRef.get().animationStop("MSG_PREVIEW_SUC");
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    activityRef.get().waitView.setVisibility(View.GONE);
                    activityRef.get().enableBtns();
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        // WBRU locks get the value 03000000 on dp 63 once preview succeeds.
                        activityRef.get().setTuyaPublishDps("03000000");
                        // downTimerBl guarantees a single viewing countdown even if several
                        // preview successes arrive.
                        if (!activityRef.get().downTimerBl) {
                            activityRef.get().downTimerBl = true;
                            sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                            MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                        }
                    }
                    break;
                // No connection within 30 s of the last wake, so the timer is cleared and the lock
                // is woken again.
                case MSG_LAUNCH_SUC://主动拉起TUYA视频超时
                    activityRef.get().stopLaunchViewTime();
                    activityRef.get().lockMqttOrBtAwaken();
                    break;
                case MSG_MQTT_SEND_REQUEST_TIME://MQTT发送超时
                    activityRef.get().mqttActivate();
                    break;
                case 2054://清晰度切换结果
                    activityRef.get().handleClarity(msg);
                    break;
                case 2024://静音切换结果
                    activityRef.get().handleMute(msg);
                    break;
                case 2022://开始对讲结果
                    activityRef.get().handleStartTalk(msg);
                    break;
                case 2023://停止对讲结果
                    activityRef.get().handleStopTalk(msg);
                    break;
                case 2017://拍照结果
                    activityRef.get().handlesnapshot(msg);
                    break;
                case 2018://录像启动失败
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording_fail));
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_VIDEO_RECORD_FAIL==> 失败");
                    break;
                case 2019://录像开始
                    activityRef.get().videotapeBtn.setBackground(activityRef.get().getDrawable(R.drawable.videotape_yes_bg));
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording));
                    activityRef.get().upButtnView(false);
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    break;
                case 2020://录像结束
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().handleVideoRecordOver(msg);
                    break;
                case MSG_LOCK_VIDEO_FAIL://蓝牙请求视频失败
                    // Bluetooth wake was refused. The relaunch and overall timers are stopped
                    // before Exit so neither fires again.
                    activityRef.get().stopLaunchViewTime();
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_FAIL");
                    activityRef.get().waitView.setVisibility(View.GONE);
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.tips_connect_video));
                    activityRef.get().Exit();
                    break;
                // Second remoteLock attempt, posted 1000 ms after the first error. unlock also
                // restarts the 20-second timeout.
                case MSG_TUYA_RETRY_UNLOCK:
                    activityRef.get().unlock();
                    break;
                case MSG_UNLOCK_FAIL://TUYA开锁失败
                    activityRef.get().unlockAnimationStop("MSG_UNLOCK_FAIL");
                    // The error text is present only when the SDK's onError gave up. A failure
                    // from the 20-second timer carries no bundle and shows the overtime message
                    // instead.
                    String error = msg.getData().getString("error");
                    if (error != null) {
                        activityRef.get().showToast(activityRef.get(), error);
                    } else {
                        activityRef.get().showToast(activityRef.get(), R.string.unlock_overtime);
                    }
                    activityRef.get().updateUnlockIv(false);
                    MyLog.e(TAG, "tuya免密远程开锁失败 == MSG_UNLOCK_FAIL");
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        activityRef.get().setTuyaPublishDps("0101");
                    }
                    break;
                case MSG_UNLOCK_SUC:
                    activityRef.get().unlockAnimationStop("MSG_UNLOCK_SUC");
                    activityRef.get().showToast(activityRef.get(), R.string.unlock_suc);
                    // Starts the 8-second cooldown, after which MSG_UNLOCK_TIME puts the idle lock
                    // icon back.
                    activityRef.get().unlockStatusReset();
                    activityRef.get().updateUnlockIv(true);
                    MyLog.e(TAG, "tuya免密远程开锁成功 == MSG_UNLOCK_SUC");
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        activityRef.get().setTuyaPublishDps("0101");
                    }
                    break;
                case MSG_UNLOCK_TIME:
                    activityRef.get().unlockAnimationStop("MSG_UNLOCK_TIME");
                    activityRef.get().updateUnlockIv(false);
                    break;
                case MSG_EXIT_SUC:
                    activityRef.get().stopLaunchViewTime();
                    // Keeps the low byte of arg1 and shows an error toast only for code 5. For
                    // example, mqttUpdate's device_noexist sends arg1 5, which shows ErrorCode's
                    // text, while the clear button and the countdown send 0, which exits without a
                    // toast.
                    activityRef.get().errorCode1 = msg.arg1 & 0xFF;
                    if (activityRef.get().errorCode1 == 5 || msg.arg1 == 5) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    }
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().Exit();
                    break;
                case MSG_EXIT:
                    // The dormant dialog appears only when the lock closed the session and no
                    // unlock was attempted. onStop clears exitBl first, so leaving the screen just
                    // finishes.
                    if (activityRef.get().exitBl && !activityRef.get().unlockBl) {
                        MyLog.i(TAG, "MSG_EXIT 显示退出弹窗");
                        activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant));
                    } else {
                        MyLog.e(TAG, "T31视频窗口被中断");
                        activityRef.get().finish();
                    }
                    break;
                case MSG_LOCK_VIDEO_UPDATE://  视频流连接失败
                    activityRef.get().waitView.setVisibility(View.GONE);
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    activityRef.get().tipsRl.setVisibility(View.VISIBLE);
                    // Resets the countdown state so the next successful preview starts a full 60
                    // seconds with fresh prompts. The controls stay disabled under the mantle
                    // until the user retries through the tips panel.
                    if (activityRef.get().mSecond > 0) {
                        activityRef.get().downTimerBl = false;
                        activityRef.get().cancelCountdown();
                        activityRef.get().tpicRl.setVisibility(View.GONE);
                        activityRef.get().tpicDormancyRl.setVisibility(View.GONE);
                        activityRef.get().tpicTimeRl.setVisibility(View.GONE);
                        activityRef.get().mSecond = 60;
                        activityRef.get().mCountTime = 10;

                        activityRef.get().mantleRl.setVisibility(View.VISIBLE);
                        activityRef.get().disableBtns();
                    }
                    break;
                case MSG_UPDATE_TIEM:
                    // Cancels the overall timeout and nulls it so the handleConnect check does not
                    // post again.
                    if (activityRef.get().overtime != null) {
                        activityRef.get().overtime.cancel();
                        activityRef.get().overtime = null;
                        MyLog.e(TAG, "getOvertime==>结束==> overtime = " + activityRef.get().overtime);
                    }
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    activityRef.get().startCountdown();
                    break;
                // Overall timeout, or an MQTT disconnect, shows a toast and exits.
                case MSG_MQTT_TIMEOUT:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.tips_connect_video_time));
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_MQTT_TIMEOUT ==> 失败");
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activityRef.get().Exit();
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant_many));
                    break;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MyLog.e(TAG, "远程视频动画启动 ==>onResume ==> mCameraP2P= " + mCameraP2P);
        // Re-registers the listener and rebinds the render view on every resume, since onPause
        // removes them. The connect call itself comes later, from a dp update or a tips retry.
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            MyLog.e(TAG, "远程视频动画启动 ==>mCameraP2P.isConnecting() = " + mCameraP2P.isConnecting());
            // Only when no connection is in progress: start the waiting animation and countdown,
            // and send a wireless wake to low-power devices.
            if (!mCameraP2P.isConnecting()) {
                animationStart("onResume");
                ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                if (cameraInstance != null && cameraInstance.isLowPowerDevice(tuyaDeviceId)) {
                    ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell();
                    if (doorbell != null) {
                        doorbell.wirelessWake(tuyaDeviceId);
                    }
                }
            }
        }
    }

    /**
     * Posts 2033 with arg1 0 on success or 1 on failure. handleConnect calls this method again
     * after each failure, so retries go on until a connect succeeds or something else ends the
     * activity.
     */
    private void setConnectTuya() {
        mCameraP2P.connect(tuyaDeviceId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                mySendMessage(MessageUtil.getMessage(2033, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2033, 1));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While Constants.isPermission is true the stream is left running through the pause;
        // speakClick clears that flag. Otherwise talk, preview, the listener and the connection
        // are all torn down.
        if (!Constants.isPermission) {
            mVideoView.onPause();
            if (mCameraP2P != null) {
                if (isSpeaking) {
                    mCameraP2P.stopAudioTalk(null);
                }
                if (isPlay) {
                    mCameraP2P.stopPreview(new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {

                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {

                        }
                    });
                    isPlay = false;
                }
                mCameraP2P.removeOnP2PCameraListener();
                mCameraP2P.disconnect(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {

                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {

                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops the relaunch timer and the MQTT resend. With exitBl cleared,
        // MSG_EXIT then finishes the activity.
        stopLaunchViewTime();
        if (myhandler != null) myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        exitBl = false;
        mySendEmptyMessage(MSG_EXIT);
    }

    /*
     *      判断当前屏幕应该是横屏还是竖屏
     *      如果宽小于高，则为竖屏，否则为横屏
     */
    public static int screenLandPort(Activity activity) {
        // Compares the default display's width and height. For example 1080x1920 gives 1
        // (portrait) and 1920x1080 gives 0.
        Display display;
        int width, height;
        display = activity.getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        return width < height ? 1 : 0;
    }

    private void enableBtns() {
        highQuallityBtn.setEnabled(true);
        standardQualityBtn.setEnabled(true);
        qualityBtn.setVisibility(View.VISIBLE);
        speakRl.setEnabled(true);
        speakBtn.setEnabled(true);
        // The inner buttons are made non-clickable so taps fall through to the parent
        // RelativeLayouts, which hold the click listeners.
        speakBtn.setClickable(false);
        speakTv.setTextColor(getResources().getColor(R.color.white));
        voiceRl.setEnabled(true);
        voiceBtn.setEnabled(true);
        voiceBtn.setClickable(false);
        voiceTv.setTextColor(getResources().getColor(R.color.white));
        picRl.setEnabled(true);
        photographBtn.setEnabled(true);
        photographBtn.setClickable(false);
        picTv.setTextColor(getResources().getColor(R.color.white));
        videoRl.setEnabled(true);
        videotapeBtn.setEnabled(true);
        videotapeBtn.setClickable(false);
        videoTv.setTextColor(getResources().getColor(R.color.white));
        lockImg.setEnabled(true);
    }

    /**
     * Greys out every control and hides the quality button. It is used until a preview succeeds
     * and after a stream failure.
     */
    private void disableBtns() {
        highQuallityBtn.setEnabled(false);
        standardQualityBtn.setEnabled(false);
        qualityBtn.setVisibility(View.GONE);
        speakRl.setEnabled(false);
        speakBtn.setEnabled(false);
        speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        voiceRl.setEnabled(false);
        voiceBtn.setEnabled(false);
        voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        picRl.setEnabled(false);
        photographBtn.setEnabled(false);
        picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        videoRl.setEnabled(false);
        videotapeBtn.setEnabled(false);
        videoTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        lockImg.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The user chose to keep watching. mCountTime 6 and timeBle switch startCountdown to
            // the final phase, which shows 5 down to 0 in the last five seconds.
            case R.id.btn_ok://重新计时
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
                break;
            case R.id.btn_high:
                highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                ll3.setVisibility(View.GONE);
                // Requests high clarity. videoClarity is set at once here and overwritten again by
                // the SDK's reply.
                videoClarity = 4;
                qualityBtn.setText(R.string.video_high);
                setVideoClarity(videoClarity);
                break;
            case R.id.btn_standard:
                highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                ll3.setVisibility(View.GONE);
                videoClarity = 2;
                qualityBtn.setText(R.string.video_normal);
                setVideoClarity(videoClarity);
                break;
            case R.id.btn_video_quality:
                // Highlights whichever option matches videoClarity before opening the menu.
                if (iFlag) {
                    if (videoClarity == 4) {
                        highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                        standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                    } else {
                        highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                        standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                    }
                    ll3.setVisibility(View.VISIBLE);
                    iFlag = false;
                } else {
                    ll3.setVisibility(View.GONE);
                    iFlag = true;
                }
                break;
            case R.id.btn_back:
                // WBRU locks get 0101 on dp 63 before the screen closes.
                if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                    setTuyaPublishDps("0101");
                    MyLog.i(TAG, "点击返回按钮退出");
                }
                finish();
                break;
            case R.id.rl_pic:
                isTakeingPic = true;
                // Storage permission comes first; requestPermissionsOk then takes the snapshot.
                requestPermissions(permissionsStorage);
                break;
            case R.id.rl_video:
                long currentTimeMillis = System.currentTimeMillis();
                // Debounce: with the last record action at 7000 ms, a tap at 10000 ms is 3000 ms
                // later and is ignored.
                if (currentTimeMillis - lastOptTimestamps < 4000) {
                    return;
                }
                lastOptTimestamps = currentTimeMillis;
                isTakeingVideo = true;
                requestPermissions(permissionsStorage);
                break;
            case R.id.rl_voice:
                muteClick();
                break;
            case R.id.rl_speak:
                speakClick();
                break;
            // The prompt's decline button exits right away through MSG_EXIT_SUC.
            case R.id.btn_clear:
                mySendEmptyMessage(MSG_EXIT_SUC);
                break;
            case R.id.ll_1:
                // Flips to the other orientation and rebinds the views straight away.
                if (screenLandPort(this) == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                initView();
                break;
            // Manual retry after a stream failure. It restores the waiting UI, resets the preview
            // and countdown counters and reconnects directly; countConnect feeds preview's
            // three-retry limit.
            case R.id.rl_tips:
                tipsRl.setVisibility(View.GONE);
                mantleRl.setVisibility(View.GONE);
                waitView.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("视频连接失败，请重试");
                countPreview = 0;
                mSecond = 60;
                mCountTime = 10;
                countConnect++;
                setConnectTuya();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            setTuyaPublishDps("0101");
            MyLog.i(TAG, "onBackPressed调用退出");
        }
        super.onBackPressed();
    }

    /**
     * myhandler is null after onDestroy, so callbacks that arrive late are dropped.
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgId) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(msgId);
        }
    }

    @Override
    protected void onDestroy() {
        MyLog.i(TAG, "---onDestroy---");
        // Stops all timers and the P2P session. Exit also calls finish, which has no further
        // effect here because the activity is already being destroyed.
        stopLaunchViewTime();
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        Exit();
        cancelCountdown();
        if (myhandler != null) {
            myhandler.removeCallbacksAndMessages(null);
            myhandler = null;
        }
        if (overtime != null) overtime.cancel();
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
            tuyaUnlockTimer = null;
        }
        // tuyaDevice exists only for WBRU locks, so the listener is removed under the same feature
        // check.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            tuyaDevice.unRegisterDevListener();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }
        animationStop("onDestroy");
        unlockAnimationStop("onDestroy");
        if (unlockRestTimer != null) unlockRestTimer.cancel();
        countConnect = 0;
        super.onDestroy();
    }

    private void handleConnect(Message msg) {
        // On success the overall timeout and relaunch timer are stopped and preview starts. On
        // failure the connect is retried at once.
        if (msg.arg1 == 0) {
            if (overtime != null) mySendEmptyMessage(MSG_UPDATE_TIEM);
            MyLog.w(TAG, "连接 P2P 通道成功" + msg);
            stopLaunchViewTime();
            preview();
        } else {
            setConnectTuya();
        }
    }

    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            // previewMute holds the value the SDK reported, and the icon and toast follow it: 1
            // shows the off icon, anything else the on icon.
            if (previewMute == 1) {
                voiceBtn.setBackground(getDrawable(R.drawable.voice_off_bg));
                showToast(this, getString(R.string.voice_fail));
            } else {
                voiceBtn.setBackground(getDrawable(R.drawable.voice_on_bg));
                showToast(this, getString(R.string.voice_suc));
            }
        } else {
            showToast(this, getString(R.string.voice_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void muteClick() {
        // Requests the opposite of the current mute value. The success path parses data with
        // Integer.valueOf, so it expects a decimal integer string.
        int flag = previewMute == 1 ? 0 : 1;
        mCameraP2P.setMute(flag, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                previewMute = Integer.valueOf(data);
                mySendMessage(MessageUtil.getMessage(2024, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2024, 1));
            }
        });
    }

    private void speakClick() {
        // Three paths: stop an active talk, start one when record permission is held, or ask for
        // RECORD_AUDIO with request code 11. Both stop outcomes clear isSpeaking.
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 1));
                }
            });
        } else if (Constants.hasRecordPermission()) {
            // Cleared before talking so onPause tears the stream down normally.
            Constants.isPermission = false;
            mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = true;
                    mySendMessage(MessageUtil.getMessage(2022, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2022, 1));
                }
            });
        } else {
            Constants.requestPermission(this, "android.permission.RECORD_AUDIO", 11, getString(R.string.open_recording));
        }
    }

    private void recordClick() {
        if (!isRecording) {
            // Files go under the storage dir in TuyaMedia/<device id>/. The folder is created when
            // missing.
            String videoFolder = Utils.getStorageDir() + "/TuyaMedia/" + tuyaDeviceId + "/";
            File file = new File(videoFolder);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The timestamp is taken before the start call and saved with the file when recording
            // stops.
            tuyaVideoFileTs = System.currentTimeMillis();
            mCameraP2P.startRecordLocalMp4(videoFolder, this, getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isRecording = true;
                    mySendEmptyMessage(2019);
                    Log.i(TAG, "record :" + data);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    mySendEmptyMessage(2018);
                }
            });
        } else {
            // On success the path returned by the SDK is stored as a media record of type 1. Both
            // outcomes clear isRecording so the next tap starts a new recording.
            mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isRecording = false;
                    TuyaMediaBean b = new TuyaMediaBean();
                    b.type = 1;
                    b.tuyaDevId = tuyaDeviceId;
                    b.path = data;
                    b.ts = tuyaVideoFileTs;
                    DBUtils.addTuyaMedia(TuyaCameraActivity.this, b);
                    mySendMessage(MessageUtil.getMessage(2020, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    mySendMessage(MessageUtil.getMessage(2020, 1));
                }
            });
        }
    }

    private int getRotation() {
        int rotation = 0;
        // 90 maps to 1, 180 to 2 and 270 to 3. Every other angle, including 0, gives 0.
        switch (angle) {
            case 90:
                rotation = 1;
                break;
            case 180:
                rotation = 2;
                break;
            case 270:
                rotation = 3;
                break;
        }
        return rotation;
    }

    /**
     * true enables talk and mute, false disables them. Recording uses false so talk and mute
     * cannot change during a capture.
     */
    private void upButtnView(boolean flag) {
        if (flag) {
            speakRl.setEnabled(true);
            speakBtn.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(R.color.white));
            voiceRl.setEnabled(true);
            voiceBtn.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(R.color.white));
        } else {
            speakRl.setEnabled(false);
            speakBtn.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            voiceRl.setEnabled(false);
            voiceBtn.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    private void handlesnapshot(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    private void handleVideoRecordOver(Message msg) {
        if (msg.arg1 == 0) {
            // Both outcomes restore the idle record icon and re-enable talk and mute; only the
            // toast differs.
            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));
            upButtnView(true);
        }
    }

    private void snapShotClick() {
        String path = Utils.getStorageDir() + "/TuyaMedia/" + tuyaDeviceId + "/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The capture time is made final so the callback can store it in the media record, which
        // is type 0.
        final long currentTs = System.currentTimeMillis();
        mCameraP2P.snapshot(path, this, ICameraP2P.PLAYMODE.LIVE, getRotation(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                TuyaMediaBean b = new TuyaMediaBean();
                b.type = 0;
                b.tuyaDevId = tuyaDeviceId;
                b.path = data;
                b.ts = currentTs;
                DBUtils.addTuyaMedia(TuyaCameraActivity.this, b);
                mySendMessage(MessageUtil.getMessage(2017, 0));
                Log.i(TAG, "snapshot :" + data);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2017, 1));
                MyLog.d(TAG, "拍照操作结果：sessionId=" + sessionId + "\trequestId=" + requestId + "\terrCode=" + errCode);
            }
        });
    }

    private void startCountdown() {
        cancelCountdown();
        // Ticks every second over mSecond*1000 = 60000 ms. second is the whole seconds left, found
        // by integer division.
        countDownTimer = new CountDownTimer(mSecond * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                // First phase, from 30 s left: each tick lowers mCountTime from 10. With ticks at
                // 30, 29 and onward, it reaches 0 at 21 s and exits unless OK was pressed.
                if (second <= 30 && !timeBle) {
                    mCountTime--;
                    // The prompt is shown on either value, since integer division of a slightly
                    // late first tick can give 29 instead of 30.
                    if (second == 30 || second == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    String strTime = getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")";
                    clearBtn.setText(strTime);
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "WBRU视频连接剩余30秒时提示10秒是否继续查看倒计时：" + second + " mCountTime = " + mCountTime + getString(R.string.second));
                } else if (second <= 5 && timeBle) {
                    mCountTime--;
                    if (second == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }
                    String strTime1 = mCountTime + getString(R.string.second);
                    timeTpicBtn.setText(strTime1);
                    MyLog.e(TAG, "WBRU视频连接剩余5秒强制结束：" + second + " mCountTime = " + mCountTime + getString(R.string.second));
                }
                MyLog.e(TAG, "WBRU视频连接倒计时：" + second);


            }

            // Viewing time used up, so the activity exits through MSG_EXIT_SUC.
            public void onFinish() {
                MyLog.e(TAG, "T31视频连接倒计时结束！！！");
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        }.start();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void unlockAnimationStart(String des) {
        // A running animation is not restarted, so repeated long-presses do not reset the frames.
        if (!unlockAnimation.isRunning()) {
            unlockAnimation.start();
            MyLog.i(TAG, "开锁动画启动" + " ---- " + des);
        }
    }

    private void unlockAnimationStop(String des) {
        if (unlockAnimation != null && unlockAnimation.isRunning()) {
            unlockAnimation.stop();
            MyLog.i(TAG, "开锁动画停止" + " ---- " + des);
        }
    }

    private void setVideoClarity(int level) {
        // Asks the SDK for the new level. On success videoClarity takes the parsed reply, which
        // must be an integer string.
        mCameraP2P.setVideoClarity(level, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                videoClarity = Integer.valueOf(data);
                mySendMessage(MessageUtil.getMessage(2054, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2054, 1));
            }
        });
    }

    private void handleClarity(Message msg) {
        if (msg.arg1 == 0) {
            MyLog.i(TAG, "视频质量切换成功");
        } else {
            MyLog.e(TAG, "视频质量切换失败");
        }
    }

    private void handleStartTalk(Message msg) {
        if (msg.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_on_bg));
            showToast(this, getString(R.string.microphone_suc));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStartTalk ==> 失败");
        }
    }

    private void handleStopTalk(Message msg) {
        if (msg.arg1 == 0) {
            speakBtn.setBackground(getDrawable(R.drawable.speak_off_bg));
            showToast(this, getString(R.string.microphone_fail));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void Exit() {
        // Shared teardown used by timeouts, failures and onDestroy. It drops the screen-on flag,
        // disconnects and destroys the P2P object, and stops the waiting animation.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraP2P != null) {
            mCameraP2P.disconnect(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {

                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {

                }
            });
            mCameraP2P.destroyP2P();
        }
        animationStop("Exit");
        MyLog.e(TAG, "tuya操作超时 == MSG_MQTT_TIMEOUT");
        // dp 63 gets 0101 only for WBRU locks that reported ready during this session.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 && dpBoolen) {
            setTuyaPublishDps("0101");
            MyLog.i(TAG, "视频结束退出");
        }
        finish();
    }

    private void exitDialog(String content) {
        // Only one dialog is ever shown. A later call while it exists does nothing.
        if (dialog != null) return;
        if (dialog == null) {
            // The dialog cannot be dismissed by back or an outside touch. Its only button
            // publishes 0101 for WBRU locks and then finishes.
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), content, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
                        setTuyaPublishDps("0101");
                    }
                    MyLog.i(TAG, "弹出窗退出");
                    finish();
                }
            });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
        }
    }

    /**
     * Waiting countdown started by animationStart. If preview has not succeeded before it ends,
     * the activity finishes; MSG_PREVIEW_SUC cancels it through animationStop.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            String tipStr;
            // The remainder of the milliseconds modulo 3 picks one of three tip strings. For
            // example 59987 leaves 2, so it shows tipc_time_2 with (59).
            long second = millisUntilFinished % 3;
            if (second == 0) {
                tipStr = getString(R.string.tipc_time_1);
            } else if (second == 2) {
                tipStr = getString(R.string.tipc_time_2);
            } else {
                tipStr = getString(R.string.tipc_time_3);
            }
            tpicTimeStartTv.setText(tipStr + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            finish();
        }
    }

    /**
     * Reacts to dp payloads that carry exactly one key. dp 63 drives connect and session end, and
     * dp 50 confirms a pending unlock.
     */
    private IDevListener iDevListener = new IDevListener() {

        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------tuyaDeviceId=" + devId + ",dpStr=" + dpStr);
            if (devId.equals(devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    if (jsonObject.length() == 1 && jsonObject.has("63")) {
                        String statusStr = jsonObject.getString("63");
                        MyLog.e(TAG, "TUYA_WBRU=" + statusStr);
                        // Either of these two values means the lock is ready, so dpBoolen is set
                        // and the P2P connect starts.
                        if (statusStr.equals("00000101") || statusStr.equals("00640101")) {
                            dpBoolen = true;
                            setConnectTuya();
                        } else if (statusStr.equals("01000101") && (mCameraP2P.isConnecting() || isPlay)) {
                            MyLog.e(TAG, "tuya statusStr.equals(01000101) ==> MSG_EXIT_SUC");
                            exitBl = true;
                            dpBoolen = false;
                            mySendEmptyMessage(MSG_EXIT);
                        }
                    }

                    // A dp 50 update counts as unlock success only while the 20-second unlock
                    // timer is pending. Cancelling the timer stops it from reporting failure
                    // afterwards.
                    if (jsonObject.length() == 1 && jsonObject.has("50")) {
                        if (tuyaUnlockTimer != null) {
                            tuyaUnlockTimer.cancel();
                            tuyaUnlockTimer = null;
                            MyLog.e(TAG, "tuya免密远程开锁成功");
                            mySendEmptyMessage(MSG_UNLOCK_SUC);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------tuyaDeviceId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onNetworkStatusChanged------tuyaDeviceId=" + devId + ",status=" + online);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------tuyaDeviceId=" + devId);
        }

        @Override
        public void onRemoved(String devId) {

        }

    };

    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            // Copies the whole buffer, by capacity, into an array and sends it back to the device
            // as talk audio.
            if (mCameraP2P != null) {
                int length = pcm.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength " + length + " sampleRate " + sampleRate);
                byte[] pcmData = new byte[length];
                pcm.get(pcmData, 0, length);
                mCameraP2P.sendAudioTalkData(pcmData, length);
            }
        }

        @Override
        public void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus) {
            super.onSessionStatusChanged(camera, sessionId, sessionStatus);
            MyLog.i(TAG, "camera = " + camera + " sessionId = " + sessionId + " sessionStatus = " + sessionStatus);
            // The code treats -12 as the device closing the session, which exits unless an unlock
            // was attempted. -13 and -3 are treated as a timeout, which shows the retry panel.
            if (sessionStatus == -12) {
                MyLog.e(TAG, "P2P连接被设备关闭");
                if (!unlockBl) {
                    exitBl = true;
                    mySendEmptyMessage(MSG_EXIT);
                }
            } else if (sessionStatus == -13 || sessionStatus == -3) {
                isPlay = false;
                MyLog.e(TAG, "P2P连接超时");
                mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
            }
        }
    };

    private void unlock() {
        // Any earlier timer is replaced. If no dp 50 confirmation arrives within 20000 ms,
        // MSG_UNLOCK_FAIL is posted.
        if (tuyaUnlockTimer != null) tuyaUnlockTimer.cancel();
        tuyaUnlockTimer = new Timer();
        tuyaUnlockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_UNLOCK_FAIL);
                tuyaUnlockTimer = null;
            }
        }, 20000);

        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDeviceId)
                .remoteLock(true, true, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "tuya开锁命令发送失败");
                // The first error schedules one retry after 1000 ms. The second cancels the timer,
                // resets the counter and reports the SDK's error text.
                if (retryCount < 1) {
                    if (myhandler != null) {
                        ++retryCount;
                        myhandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                    }
                } else {
                    retryCount = 0;
                    if (tuyaUnlockTimer != null) {
                        tuyaUnlockTimer.cancel();
                        tuyaUnlockTimer = null;
                    }
                    if (myhandler != null) {
                        Message msg = new Message();
                        msg.what = MSG_UNLOCK_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", error);
                        msg.setData(bundle);
                        mySendMessage(msg);
                    }
                }
            }

            @Override
            public void onSuccess() {
                retryCount = 0;
                MyLog.i(TAG, "tuya开锁命令发送成功");
            }
        });
    }

    private void getOvertime(long second) {
        // Replaces any running timeout. For example 60 gives 60000 ms, after which
        // MSG_MQTT_TIMEOUT shows a toast and exits.
        if (overtime != null) {
            overtime.cancel();
            overtime = null;
        }
        overtime = new Timer();
        overtime.schedule(new TimerTask() {
            @Override
            public void run() {
                overtime = null;
                mySendEmptyMessage(MSG_MQTT_TIMEOUT);
                MyLog.e(TAG, "tuya 超时 getOvertime==> MSG_MQTT_TIMEOUT");
            }
        }, second * 1000L);
        MyLog.e(TAG, "getOvertime==>开始==> overtime ==> " + overtime);
    }

    @Override
    public void mqttDisconnect() {
        MyLog.e(TAG, "tuya 超时 mqttDisconnect==> MSG_MQTT_TIMEOUT");
        mySendEmptyMessage(MSG_MQTT_TIMEOUT);
    }

    @Override
    public void mqttRequestTimeout(String requestTopic) {
        MyLog.i(TAG, "mqttRequestTimeout:topic=" + requestTopic);
    }

    @Override
    public void mqttUpdate(String topic, String result) {
        MyLog.w(TAG, "mqttUpdate==>jsonString:" + result);
        super.mqttUpdate(topic, result);
        if (topic == null) return;
        // Only ble_msg replies for the current lock's address are acted on. Any such reply stops
        // the MQTT resend. A JSONException from a missing field is caught and logged.
        if (topic.contains("/respons/action")) {//请求被拒绝
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("type")) {
                    String type = json.getString("type");
                    String status = json.getString("status");
                    String sn = json.getString("sn");
                    if ("ble_msg".equals(type)) {
                        if (myhandler != null) myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                        if (sn.equals(RunStatus.currentLock.getDeviceAddr())) {
                            // Each of the three refusal statuses exits; device_noexist passes code
                            // 5 so MSG_EXIT_SUC shows its error text.
                            if ("connect_failure".equals(status)) {
                                showToast(getApplicationContext(), getString(R.string.fail_connect));
                                mySendEmptyMessage(MSG_EXIT_SUC);
                            } else if ("device_busy".equals(status)) {
                                showToast(getApplicationContext(), getString(R.string.device_fail_connect));
                                mySendEmptyMessage(MSG_EXIT_SUC);
                            } else if ("device_noexist".equals(status)) {
                                Message msg = new Message();
                                msg.what = MSG_EXIT_SUC;
                                msg.arg1 = 5;
                                mySendMessage(msg);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void setTuyaPublishDps(String value) {
        // Builds a one-key JSON for dp 63; for example 0101 gives {"63":"0101"}. tuyaDevice exists
        // only for WBRU locks, and every caller checks that feature first.
        String dps = "{" + "\"63\"" + ":" + "\"" + value + "\"}";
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

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        // Reacts only to the reply to the WBRU video-mode request. A non-zero first data byte
        // means the lock refused, which exits through MSG_LOCK_VIDEO_FAIL.
        if (ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO == dataType) {
            MyLog.e(TAG, "handlerBackMsg ==>dataType==> " + (int) data[0]);
            if (data[0] != 0) {
                MyLog.e(TAG, "tuya 蓝牙请求远程视频败 handlerBackMsg==> MSG_MQTT_TIMEOUT");
                mySendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
            }
        }
    }

    private boolean checkCanUnlock() {
        long currentTimeMillis = System.currentTimeMillis();
        // An 8000 ms cooldown. With the last attempt at 1000 ms, a press at 5000 ms is rejected,
        // while one at 9500 ms passes and becomes the new stamp.
        if (currentTimeMillis - lastOptTimestampsUnlock < 8000) {
            return false;
        }
        lastOptTimestampsUnlock = currentTimeMillis;
        return true;
    }

    private void unlockStatusReset() {
        // Stamping now blocks new unlock presses for 8 s, and the timer restores the lock icon
        // after the same delay.
        lastOptTimestampsUnlock = System.currentTimeMillis();
        unlockRestTimer = new Timer();
        unlockRestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                unlockRestTimer = null;
                mySendEmptyMessage(MSG_UNLOCK_TIME);
            }
        }, 8000);
    }

    private void updateUnlockIv(boolean isUnlock) {
        // true shows the unlocked frame; false puts back the idle lock background used before an
        // unlock.
        if (isUnlock) {
            lockImg.setImageDrawable(getDrawable(R.mipmap.unlock_anim_0));
        } else {
            lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        }
    }
}
