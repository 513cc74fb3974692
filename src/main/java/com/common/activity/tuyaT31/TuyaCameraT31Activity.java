/*
 * Shows a live video session from a lock's camera through the Tuya camera SDK, after waking the
 * device, and lets the user talk, mute, take photos, record clips, switch clarity and unlock
 * remotely. The wake request goes through an MQTT gateway when the lock's gateway is listed as
 * online, and otherwise through a Bluetooth command. A P2P connect then starts at once, on a dp
 * update, or when the user taps retry, and a successful connect leads to preview. SDK callbacks
 * and timers run off the main thread, so they only post numbered messages to Myhandler, which
 * holds the activity weakly and makes every UI change. Timers bound the session: a 60-second
 * connect timeout, a 61-second waiting count, a 300-second viewing count with a 10-second prompt,
 * and 20-second and 8-second unlock timers.
 */
package com.common.activity.tuyaT31;

import android.Manifest;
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
import com.common.tuya.utils.CameraDoorbellManager;
import com.common.tuya.utils.Constants;
import com.common.utils.AnimationsContainer;
import com.common.utils.DialogUtils;
import com.common.utils.MessageUtil;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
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
 * @package com.common.activity.tuyaT31
 * @description T31摄像机
 */
public class TuyaCameraT31Activity extends BlueBaseActivity implements View.OnClickListener {
    private static final String TAG = TuyaCameraT31Activity.class.getSimpleName();
    private Button backBtn, qualityBtn, highQuallityBtn, standardQualityBtn, speakBtn,
            voiceBtn, photographBtn, videotapeBtn;
    private RelativeLayout tipsRl, speakRl, picRl, videoRl, tpicRl, tpicDormancyRl, tpicTimeRl
            , mantleRl, voiceRl;
    private LinearLayout ll1, ll3;
    private Button clearBtn, okBtn, timeTpicBtn;
    private TextView videoTv, picTv, voiceTv, speakTv;
    /**
     * Codes 1 to 15 are private to this screen. The result codes 2017 to 2054 in the handler are
     * posted by SDK callbacks, with arg1 set to 0 for success and 1 for failure.
     */
    private static final int MSG_PREVIEW_SUC = 1;
    private static final int MSG_EXIT = 2;
    private static final int MSG_UPDATE_TIEM = 3;
    private static final int MSG_MQTT_TIMEOUT = 4;
    private static final int MSG_UNLOCK_FAIL = 5;
    private static final int MSG_UNLOCK_SUC = 6;
    private static final int MSG_EXIT_SUC = 7;
    private static final int MSG_UPDATE_BRUSH_TIEM = 8;
    private static final int MSG_LOCK_VIDEO_FAIL = 9;
    private static final int MSG_LOCK_VIDEO_UPDATE = 10;
    private static final int MSG_TUYA_RETRY_UNLOCK = 11;
    private static final int MSG_UNLOCK_TIME = 12;
    private static final int MSG_EXIT_DIALOG = 13;
    private static final int MSG_MQTT_SEND_REQUEST_TIME = 14;
    private static final int MSG_LOCK_DORMANT_MANY = 15;
    private static final int SPACE_TIME = 4;

    /**
     * Created in onCreate and set to null in onDestroy. mySendMessage and mySendEmptyMessage check
     * it, so a callback that arrives after destruction posts nothing.
     */
    private Myhandler myhandler;
    /**
     * Toggles the clarity menu. While it is true, ll3 is hidden and the next tap on the quality
     * button opens the menu and sets it to false.
     */
    private boolean iFlag = true;
    private ImageView waitView, lockImg;
    private AnimationsContainer.FramesSequenceAnimation animation = null, unlockAnimation = null;
    private TextView tpicTimeStartTv = null;
    private TuyaCameraView mVideoView;
    private Boolean isOnline;
    private String tuyaDeviceId;    //设备ID
    private ITuyaSmartCameraP2P mCameraP2P;

    /**
     * Value passed to startPreview. onClick sets it to 4 for high and 2 for standard, and a
     * successful setVideoClarity replaces it with the value the SDK reports.
     */
    private int videoClarity = 4;
    private final ITuyaIPCDoorBellManager mDoorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();
    /**
     * 1 means muted. muteClick asks for the opposite value and stores whatever the SDK returns,
     * and handleMute picks the icon from the stored value.
     */
    private int previewMute = 1;   //default preview muted
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    /**
     * True only between preview success and a preview failure, a session timeout or onPause. It
     * decides whether initView enables the controls, whether onPause stops preview, and whether a
     * dp "149" false ends the session.
     */
    private boolean isPlay = false;
    /**
     * Set when recording starts and saved with the clip once recording stops, so the stored time
     * is the start of the clip.
     */
    private long tuyaVideoFileTs = 0;   //涂鸦视频录制时间戳
    private LockDevice lockDevice;
    private String gwToken;
    /**
     * Rotation in degrees given by the caller. It is applied to the view directly and mapped to an
     * index by getRotation for snapshots and recordings.
     */
    private int angle = 0;
    /**
     * Armed by unlock for 20 seconds. It is cleared by a dp update with the single key "10", by a
     * second failed send, or by its own expiry, which reports failure.
     */
    private Timer tuyaUnlockTimer = null;
    /**
     * Set just before requestPermissions so that requestPermissionsOk knows which action to
     * resume. Both flags are cleared if permission is refused.
     */
    private boolean isTakeingPic = false, isTakeingVideo = false;    //判断用户请求读写权限是拍照还是录像
    /**
     * Length of the viewing countdown: 300 gives 300 × 1000 = 300,000 ms. Retry and
     * MSG_LOCK_VIDEO_UPDATE reset it to 300, and no shown code assigns any other value.
     */
    private long mSecond = 300;   //TPIC获取蓝牙广播等待时间：5分钟
    /**
     * Counts down once per tick in the last 30 seconds of viewing, and a value of 0 or less exits.
     * Tapping OK sets it to 6 for the final 5-second stretch.
     */
    private int mCountTime = 10;  //TPIC获取蓝牙广播倒计时10秒等待
    /**
     * Set by the OK button. It switches startCountdown from the 10-second prompt branch to the
     * last-5-seconds branch.
     */
    private boolean timeBle = false;   //TPIC蓝牙广播唤醒状态
    private CountDownTimer countDownTimer;
    /**
     * Connect timeout started by getOvertime. MSG_UPDATE_TIEM cancels it and sets it to null.
     */
    private Timer overtime;
    /**
     * Grows by one on each retry tap. Once it reaches 3, preview failures show the exit dialog
     * instead of retrying.
     */
    private int countConnect = 0;   //点击重试连接的次数，达到3次则显示退出弹窗
    /**
     * Counts consecutive startPreview failures. preview retries itself until this reaches 3, and a
     * success resets it to 0.
     */
    private int countPreview = 0;   //连接视频流失败次数，达到3次则显示重试提示
    private Boolean isTuyaAwack;    //涂鸦设备是否被唤醒;default: false
    /**
     * Low byte of arg1 from the last MSG_EXIT_SUC.
     */
    private int errorCode1 = 0;     //退出错误代码：0; 排除深度休眠问题；
    /**
     * The 61-second waiting countdown. It is non-null only while it runs; animationStop cancels it
     * and sets it to null.
     */
    private MyCountDownTimer mc = null;
    private int countDown = 61;

    /**
     * Timestamp of the last record tap or record result. Record taps within 4000 ms of it are
     * ignored.
     */
    private long lastOptTimestamps = 0;//视频操作、录音时间戳
    /**
     * Time of the last accepted unlock press or unlock success. checkCanUnlock blocks new presses
     * for 8000 ms after it.
     */
    private long lastOptTimestampsUnlock = 0;//视频开锁后，倒计时时间戳
    private ITuyaDevice tuyaDevice;
    /**
     * unlock retries a failed send once; this counts that retry and is reset to 0 on a successful
     * send and on final failure.
     */
    private int retryCount = 0;
    /**
     * Ensures the first successful preview starts the viewing countdown only once.
     * MSG_LOCK_VIDEO_UPDATE clears it so the next success after a retry starts a fresh count.
     */
    private boolean downTimerBl = false;  //在连接视频流成功后只启动一次更新倒计时
    /**
     * Holds the single exit dialog. exitDialog does nothing while it is set, and only onDestroy
     * clears it.
     */
    private Dialog dialog = null;    //锁休眠的退出交互弹窗，无人接听

    /**
     * 启动Activity
     *
     * @param activity
     * @param isTuyaAwack 涂鸦设备被唤醒 default: false
     */
    public static void startThisActivity(Activity activity, String tuyaDevId,
                                         boolean isOnline, String gwToken, LockDevice lockDevice,
                                         boolean isTuyaAwack, int angle) {
        // Builds an explicit intent that carries every launch parameter. The extra keys must match
        // those onCreate reads, where missing booleans default to false and a missing angle
        // defaults to 0; the device is read back with getParcelableExtra.
        MyLog.i(TAG, "tuyaDeviceId = " + tuyaDevId + " isOnline = " + isOnline + " gwToken = " + gwToken + " lockDevice = " + lockDevice + " isTuyaAwack = " + isTuyaAwack + " angle = " + angle);
        Intent intent = new Intent(activity, TuyaCameraT31Activity.class);
        intent.putExtra("tuya_dev_id", tuyaDevId);
        intent.putExtra("isOnline", isOnline);
        intent.putExtra("gwToken", gwToken);
        intent.putExtra("device", lockDevice);
        intent.putExtra("isTuyaAwack", isTuyaAwack);
        intent.putExtra("angle", angle);
        activity.startActivity(intent);
    }

    /**
     * Main-thread dispatcher that makes all UI changes for the SDK callbacks and timers. It keeps
     * only a WeakReference to the activity, so messages still queued or delayed do not keep a
     * finished activity alive, and they are dropped once it is gone.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraT31Activity> wf = null;

        public Myhandler(TuyaCameraT31Activity tuya) {
            wf = new WeakReference<>(tuya);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null) // The activity is dead
            {
                return;
            }
            switch (msg.what) {
                // Preview is running: hide the waiting overlays, enable the controls, cancel the
                // connect timeout and drop the pending MQTT resend.
                case MSG_PREVIEW_SUC: {
                    wf.get().animationStop("MSG_PREVIEW_SUC");
                    wf.get().mantleRl.setVisibility(View.GONE);
                    wf.get().tipsRl.setVisibility(View.GONE);
                    wf.get().tpicTimeStartTv.setVisibility(View.GONE);
                    wf.get().waitView.setVisibility(View.GONE);
                    wf.get().enableBtns();
                    //取消连接超时计时
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    removeMessages(MSG_MQTT_SEND_REQUEST_TIME);

                    //全程仅需启动一次倒计时
                    if (!wf.get().downTimerBl) {
                        wf.get().downTimerBl = true;
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    break;
                }
                // Results forwarded from SDK callbacks. Most go to a handle method that reads
                // arg1; 2018 and 2019 carry no arg1 and are handled inline.
                case 2017: {
                    wf.get().handlesnapshot(msg);
                    break;
                }
                case 2018: {
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording_fail));
                    // Stamping the failure time restarts the 4-second throttle that onClick
                    // applies to the record button.
                    wf.get().lastOptTimestamps = System.currentTimeMillis();
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_VIDEO_RECORD_FAIL==> 失败");
                    break;
                }
                case 2019: {
                    wf.get().videotapeBtn.setBackground(wf.get().getDrawable(R.drawable.videotape_yes_bg));
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording));
                    // Talk and mute stay disabled while recording; handleVideoRecordOver turns
                    // them back on whatever the result.
                    wf.get().upButtnView(false);
                    wf.get().lastOptTimestamps = System.currentTimeMillis();
                    break;
                }
                case 2020: {
                    wf.get().handleVideoRecordOver(msg);
                    break;
                }
                case 2022: {
                    wf.get().handleStartTalk(msg);
                    break;
                }
                case 2023: {
                    wf.get().handleStopTalk(msg);
                    break;
                }
                case 2024: {
                    wf.get().handleMute(msg);
                    break;
                }
                case 2033: {
                    wf.get().handleConnect(msg);
                    break;
                }
                case 2054: {
                    wf.get().handleClarity(msg);
                    break;
                }
                case MSG_EXIT: {
                    //Activity在后台
                    MyLog.e(TAG, "Activity在后台");
                    // Only finish is called here. The P2P teardown for this path comes from
                    // onDestroy, which calls Exit.
                    wf.get().finish();
                    break;
                }
                case MSG_UPDATE_TIEM: {
                    // If the timer already fired, its task has set overtime to null and nothing is
                    // done here. Otherwise it is cancelled and dropped so a later getOvertime
                    // starts fresh.
                    if (wf.get().overtime != null) {
                        wf.get().overtime.cancel();
                        wf.get().overtime = null;
                        MyLog.e(TAG, "getOvertime==>结束==> overtime = " + wf.get().overtime);
                    }
                    break;
                }
                // Posted when the 60-second connect timer fires or when MQTT disconnects.
                case MSG_MQTT_TIMEOUT: {
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.tips_connect_video_time));
                    MyLog.e(TAG, "tuya 蓝牙请求远程 MSG_MQTT_TIMEOUT ==> 失败");
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().Exit("MSG_MQTT_TIMEOUT");
                    break;
                }
                case MSG_UNLOCK_FAIL: {
                    wf.get().unlockAnimationStop("MSG_UNLOCK_FAIL");
                    // An error string is present only when unlock gives up after its retry. The
                    // 20-second timer posts this message without data, so the timeout text is
                    // shown instead.
                    String error = msg.getData().getString("error");
                    if (error != null) {
                        wf.get().showToast(wf.get(), error);
                    } else {
                        wf.get().showToast(wf.get(), R.string.unlock_overtime);
                    }
                    MyLog.e(TAG, "tuya免密远程开锁失败 == MSG_UNLOCK_FAIL");
                    wf.get().updateUnlockIv(false);
                    break;
                }
                case MSG_UNLOCK_SUC: {
                    wf.get().unlockAnimationStop("MSG_UNLOCK_SUC");
                    wf.get().showToast(wf.get(), R.string.unlock_suc);
                    MyLog.e(TAG, "tuya免密远程开锁成功 == MSG_UNLOCK_SUC");
                    wf.get().unlockStatusReset();
                    wf.get().updateUnlockIv(true);
                    break;
                }
                case MSG_EXIT_SUC: {
                    // errorCode1 keeps only the low 8 bits of arg1. A toast is shown for 5, which
                    // mqttUpdate sends when the gateway reports device_noexist; the countdown and
                    // button exits post arg1 0 and close without a toast.
                    wf.get().errorCode1 = msg.arg1 & 0xFF;

                    if (wf.get().errorCode1 == 5 || msg.arg1 == 5) {
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    }
                    MyLog.e(TAG, "MSG_EXIT_SUC == errorCode1 = " + wf.get().errorCode1);
                    //移除更新
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().Exit("MSG_EXIT_SUC");

                    break;
                }
                // Runs once per session on the first preview success, after downTimerBl has been
                // set.
                case MSG_UPDATE_BRUSH_TIEM: {
                    wf.get().startCountdown();
                    break;
                }
                case MSG_LOCK_VIDEO_FAIL: {
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().waitView.setVisibility(View.GONE);
                    wf.get().tpicTimeStartTv.setVisibility(View.GONE);
                    wf.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.tips_connect_video));
                    MyLog.e(TAG, "MSG_LOCK_VIDEO_FAIL == " + wf.get().getString(R.string.tips_connect_video));
                    wf.get().Exit("MSG_LOCK_VIDEO_FAIL");
                    break;
                }
                // Connecting or preview has given up: stop the waiting animation and show the
                // tap-to-retry tip.
                case MSG_LOCK_VIDEO_UPDATE: {
                    wf.get().waitView.setVisibility(View.GONE);
                    wf.get().tpicTimeStartTv.setVisibility(View.GONE);
                    wf.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    wf.get().tipsRl.setVisibility(View.VISIBLE);

                    // mSecond is only ever set to 300, so this branch runs every time. It hides
                    // the prompts, restores the countdown values, covers the video and disables
                    // the controls until the next preview success.
                    if (wf.get().mSecond > 0) {
                        //恢复默认状态
                        wf.get().downTimerBl = false;
                        wf.get().cancelCountdown();
                        wf.get().tpicRl.setVisibility(View.GONE);
                        wf.get().tpicDormancyRl.setVisibility(View.GONE);
                        wf.get().tpicTimeRl.setVisibility(View.GONE);
                        wf.get().mSecond = 300;
                        wf.get().mCountTime = 10;

                        wf.get().mantleRl.setVisibility(View.VISIBLE);
                        wf.get().disableBtns();
                    }
                    break;
                }
                // Posted 1 second after the first failed unlock send. It calls unlock again, which
                // rearms the 20-second timeout.
                case MSG_TUYA_RETRY_UNLOCK: {
                    wf.get().unlock();
                    break;
                }
                // Posted 8 seconds after an unlock success to put back the locked icon.
                case MSG_UNLOCK_TIME: {
                    wf.get().unlockAnimationStop("MSG_UNLOCK_FAIL");
                    wf.get().updateUnlockIv(false);
                    break;
                }
                case MSG_EXIT_DIALOG: {
                    wf.get().exitDialog(wf.get().getString(R.string.lock_dormant));
                    break;
                }
                // A single resend of the wake request, scheduled by mqttActivate 2 seconds after a
                // send that returned a positive id. It is removed on a ble_msg reply, on preview
                // success and in onStop.
                case MSG_MQTT_SEND_REQUEST_TIME: {
                    if (wf.get().gwToken != null && wf.get().lockDevice.getDeviceAddr() != null) {
                        MqttManager.getInstance().sendMqttRequest(wf.get().gwToken,
                                "/request/action",
                                MqttUtils.getContentTakeRemoteVideo(wf.get().lockDevice.getDeviceAddr()));
                    }
                    break;
                }
                // Shown when preview fails after three retry taps, with different text from the
                // session-closed dialog.
                case MSG_LOCK_DORMANT_MANY: {
                    wf.get().exitDialog(wf.get().getString(R.string.lock_dormant_many));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The null check lets SDK and timer threads post after onDestroy has cleared myhandler without
     * a crash; those messages are dropped.
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msg) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(msg);
        }
    }

    /**
     * Only one viewing countdown runs at a time because any previous one is cancelled first. It
     * ticks every second for mSecond seconds, and onFinish posts MSG_EXIT_SUC.
     */
    private void startCountdown() {
        cancelCountdown();

        countDownTimer = new CountDownTimer(mSecond * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example with mSecond at 300: at second 30 mCountTime drops from 10 to 9 and the
                // prompt appears. By about second 21 it reaches 0 and MSG_EXIT_SUC is posted,
                // unless OK was tapped first.
                long second = millisUntilFinished / 1000;
                if (second <= 30 && !timeBle) {
                    mCountTime--;

                    // Testing both 30 and 29 still shows the prompt if the tick for 30 is skipped,
                    // since CountDownTimer tick times can drift.
                    if (second == 30 || second == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }

                    String no = TuyaCameraT31Activity.this.getString(R.string.no);
                    String second1 = TuyaCameraT31Activity.this.getString(R.string.second);
                    String data = no + "(" + mCountTime + second1 + ")";
                    clearBtn.setText(data);
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "T31视频连接剩余30秒时提示10秒是否继续查看倒计时：" + second + " mCountTime = " + mCountTime + TuyaCameraT31Activity.this.getString(R.string.second));
                } else if (second <= 5 && timeBle) {   //休眠时蓝牙唤醒，固定数值：5秒
                    mCountTime--;
                    if (second == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }
                    String data1 = mCountTime + TuyaCameraT31Activity.this.getString(R.string.second);
                    timeTpicBtn.setText(data1);
                    MyLog.e(TAG, "T31视频连接剩余5秒强制结束：" + second + " mCountTime = " + mCountTime + TuyaCameraT31Activity.this.getString(R.string.second));
                }
                MyLog.e(TAG, "T31视频连接倒计时：" + second);
            }

            @Override
            public void onFinish() {
                MyLog.e(TAG, "T31视频连接倒计时结束！！！");
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        };
        countDownTimer.start();
    }

    /**
     * The finished or cancelled timer object is kept, and startCountdown replaces it with a new
     * one.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Affects only talk and mute; the photo, record, clarity and lock controls stay as they are.
     */
    private void upButtnView(boolean b) {
        if (b) {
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

    private void recordStatue(boolean b) {
    }

    /**
     * arg1 is 0 only when startAudioTalk succeeded, and the speaking icon changes only in that
     * case.
     */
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

    /**
     * previewMute has already been updated from the SDK reply when this runs, so a value of 1
     * shows the muted icon.
     */
    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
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

    private void handlesnapshot(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.photograph_suc));
        } else {
            showToast(this, getString(R.string.photograph_fail));
        }
    }

    /**
     * isRecording was already cleared in the callback, so both outcomes restore the record icon
     * and re-enable talk and mute. The timestamp restarts the 4-second record throttle.
     */
    private void handleVideoRecordOver(Message msg) {
        lastOptTimestamps = System.currentTimeMillis();
        if (msg.arg1 == 0) {
            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            videotapeBtn.setBackground(getDrawable(R.drawable.videotape_bg));
            upButtnView(true);
        }
    }

    /**
     * A successful connect cancels any running timeout and starts preview. A failed connect
     * reconnects at once, and this loop ends only when connect succeeds or the activity exits.
     */
    private void handleConnect(Message msg) {
        if (msg.arg1 == 0) {
            //连接成功，取消连接超时计时
            if (overtime != null) {
                mySendEmptyMessage(MSG_UPDATE_TIEM);
            }
            MyLog.w(TAG, "连接 P2P 通道成功" + msg);
            preview();
        } else {
            setConnectTuya();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_camera);
        // The screen stays on for the session; Exit and onDestroy clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extras must be read before initView, which passes tuyaDeviceId and angle to the
        // video view.
        tuyaDeviceId = getIntent().getStringExtra("tuya_dev_id");
        isOnline = getIntent().getBooleanExtra("isOnline", false);
        gwToken = getIntent().getStringExtra("gwToken");
        lockDevice = getIntent().getParcelableExtra("device");
        isTuyaAwack = getIntent().getBooleanExtra("isTuyaAwack", false);
        angle = getIntent().getIntExtra("angle", 0);

        setNeedShowDisConnectToast(false);

        initView();
        // From here on, posts from callbacks reach the handler; before this line, mySendMessage
        // drops them.
        myhandler = new Myhandler(this);
        // mCameraP2P is created after initView, so the view callback may still find it null.
        // onResume binds the view again once it exists.
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends the wake request through the gateway if it is listed as online. Otherwise it uses
        // Bluetooth, and only when the link is ready to send; with neither, no wake request is
        // sent here.
        if (isGwOnLine(lockDevice.getDeviceAddr())) {
            MyLog.e(TAG, "TUYA_T31 mqtt唤醒");
            mqttActivate();
        } else {
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                MyLog.e(TAG, "TUYA_T31 startTuyaVideoMode");
                startTuyaVideoMode();
            }
        }

        if (isTuyaAwack) {
            //涂鸦设备已被唤醒时直接连接
            setConnectTuya();
        }

        //涂鸦s9设备
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0
        ) {
            // For locks with the FEATURE_TUYA_T31 bit, a device listener watches dp updates for
            // wake and unlock results. Calling getOvertime here restarts any timeout that
            // mqttActivate just started, counting 60 seconds from this point.
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
            tuyaDevice.registerDevListener(iDevListener);
            getOvertime(60);
        }
    }

    /**
     * A linear search of the user's device list. A matching address counts only when getIsOnline
     * is 1; no match or an empty list returns false, and deviceAddr must not be null.
     */
    private boolean isGwOnLine(String deviceAddr) {
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (deviceAddr.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                //网关在线时由MQTT网关唤醒
                if (RunStatus.userInfo.devices.get(i).getIsOnline() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each failure retries preview recursively. Example with countConnect 0: two failures retry,
     * and the third sets isPlay to false and shows the retry tip. Once three retry taps have been
     * made, any failure shows the exit dialog instead.
     */
    private void preview() {
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(TAG, "start preview onSuccess");
                // A success resets the failure count, so the limit of three applies to consecutive
                // failures only.
                countPreview = 0;
                isPlay = true;
                mySendEmptyMessage(MSG_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                if (countConnect >= 3) {
                    MyLog.e(TAG, "显示退出弹窗 countConnect = " + countConnect);
                    mySendEmptyMessage(MSG_LOCK_DORMANT_MANY);
                } else {
                    countPreview++;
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
     * 创建P2P实例
     */
    private void initData() {
        // If the SDK gives no camera instance, mCameraP2P stays null. setConnectTuya then shows an
        // error and finishes, and onResume skips its setup.
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            mCameraP2P = cameraInstance.createCameraP2P(tuyaDeviceId);
            MyLog.e(TAG, "远程视频动画启动 ==>initData ==> tuyaDeviceId= " + tuyaDeviceId + " tuyaDeviceIdmCameraP2P= " + mCameraP2P);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A result of 0 means landscape. The layout is rebuilt and the current orientation is
        // locked to the matching user orientation; initView re-applies the control state from
        // isPlay and isRecording.
        if (screenLandPort(this) == 0) {
            setContentView(R.layout.activity_tuya_camera);
            initView();
            //将屏幕方向反向旋转
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setContentView(R.layout.activity_tuya_camera);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            initView();
        }

    }

    /**
     * Can run several times, from onConfigurationChanged and the orientation toggle, so it finds
     * every view again, rebinds the listeners and recreates the video view. The two animations are
     * created only once.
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
        //TPICBLE begin
        tpicRl = findViewById(R.id.rl_tpic);
        tpicDormancyRl = findViewById(R.id.rl_tpic_dormancy);
        clearBtn = findViewById(R.id.btn_clear);
        okBtn = findViewById(R.id.btn_ok);

        tpicTimeRl = findViewById(R.id.rl_tpic_time);
        timeTpicBtn = findViewById(R.id.btn_time_tpic);
        tipsRl = findViewById(R.id.rl_tips);
        mantleRl = findViewById(R.id.rl_mantle);
        tpicTimeStartTv = findViewById(R.id.tv_tpic_time_start);
        setclick();
        //未连接视频流时默认不可点击
        if (isPlay) {
            enableBtns();
            if (isRecording) {
                upButtnView(false);
            }
        } else {
            disableBtns();
        }
    }

    private void setclick() {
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
        // The clarity menu starts hidden on every rebuild.
        ll3.setVisibility(View.GONE);

        if (unlockAnimation == null) {
            unlockAnimation = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).createProgressDialogAnim(lockImg);
        }

        lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        //长按开锁
        lockImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // checkCanUnlock rejects presses within 8 seconds of the last accepted press or
                // unlock success. Returning false leaves the long press unconsumed.
                if (!checkCanUnlock()) return false;
                unlockAnimationStart("unlock()");
                unlock();
                return true;
            }
        });

        if (animation == null) {
            animation = AnimationsContainer.getInstance(R.array.ic_video_wait_anim, 10).createProgressDialogAnim(waitView);
        }

        // Once the SDK has created its render view, it is bound to the P2P instance if that
        // instance already exists.
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object o) {
                super.onCreated(o);
                if (null != mCameraP2P) {
                    mCameraP2P.generateCameraView(o);
                }
            }
        });
        mVideoView.createVideoView(tuyaDeviceId);
        /**
         * 视频旋转角度
         */
        MyLog.i(TAG, "视频旋转角度 = " + angle);
        // Uses the raw degree value; recordings and snapshots use getRotation's index instead.
        mVideoView.setRotateAngle(angle);
    }

    /**
     * Continues the action that asked for storage permission; at most one of the two flags is
     * acted on per grant.
     */
    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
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

    /**
     * Starts the 60-second timeout and sends the wake request for this lock's address. A positive
     * message id schedules one resend after 2 seconds; zero or a negative id only logs.
     */
    private void mqttActivate() {
        getOvertime(60);

        int mqttmesid = MqttManager.getInstance().sendMqttRequest(gwToken,
                "/request/action",
                MqttUtils.getContentTakeRemoteVideo(lockDevice.getDeviceAddr()));
        if (mqttmesid > 0) {
            if (myhandler != null) {
                myhandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2000);
            }
        } else {
            MyLog.i(TAG, "MqttManager 发送成功!");
        }
    }

    /**
     * Builds the video-mode request from the lock's user IMEI into the inherited listBytes buffer
     * and passes it to the inherited sendMessage. The reply of this type is checked in
     * handlerBackMsg.
     */
    private void startTuyaVideoMode() {
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                .contentRequestTuyaVideoMode(lockDevice.getUserIMEI()));
        sendMessage();
    }

    /**
     * Replaces any running timeout. Example: getOvertime(60) fires after 60,000 ms on the timer
     * thread, clears overtime and posts MSG_MQTT_TIMEOUT, which shows a toast and exits.
     */
    private void getOvertime(long TIME) {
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
        }, TIME * 1000);
        MyLog.e(TAG, "getOvertime==>开始==> overtime ==> " + overtime);
    }

    /**
     * Shows the dialog at most once per activity. It cannot be cancelled, so tapping OK, which
     * calls finish, is the only way to close it.
     */
    private void exitDialog(String text) {
        if (dialog != null) {
            return;
        }

        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), text, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });

            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                }
            }
        }
    }

    /**
     * The running check keeps a second long press from restarting an animation that is already
     * playing.
     */
    private void unlockAnimationStart(String log) {
        if (unlockAnimation != null && !unlockAnimation.isRunning()) {
            unlockAnimation.start();
            MyLog.i(TAG, "开锁动画启动 ---- " + log);
        }
    }

    private void unlockAnimationStop(String log) {
        if (unlockAnimation != null && unlockAnimation.isRunning()) {
            unlockAnimation.stop();
            MyLog.i(TAG, "开锁动画停止 ---- " + log);
        }
    }

    /**
     * Called from the exit messages, onBackPressed and onDestroy, so an exit started by a message
     * runs it again when onDestroy follows. Disconnect results are ignored, and destroyP2P is
     * called straight after disconnect is requested.
     */
    private void Exit(String from) {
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

        animationStop(from);
        finish();
    }

    /**
     * The inner buttons are enabled but made non-clickable so taps reach their parent layouts,
     * whose ids onClick handles.
     */
    private void enableBtns() {
        highQuallityBtn.setEnabled(true);
        standardQualityBtn.setEnabled(true);
        qualityBtn.setVisibility(View.VISIBLE);

        speakRl.setEnabled(true);
        speakBtn.setEnabled(true);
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
     * The quality button is hidden rather than disabled, so the clarity menu cannot be opened
     * before preview.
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
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_video_quality:
                if (iFlag) {
                    // When the menu opens, the current clarity is highlighted: 4 highlights high
                    // and any other value highlights standard.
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
            case R.id.btn_high:
                highQuallityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_selecte));
                standardQualityBtn.setBackgroundColor(getResources().getColor(R.color.video_quality_item_bg));
                ll3.setVisibility(View.GONE);
                videoClarity = 4;
                qualityBtn.setText(R.string.video_high);
                // The button label and highlight change before the SDK answers, and a failed
                // switch only logs.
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
            case R.id.ll_1:
                // Switches between portrait and landscape based on the current display shape, then
                // rebuilds the views.
                if (screenLandPort(this) == 0) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
                initView();
                break;
            case R.id.rl_speak:
                speakClick();
                break;
            case R.id.rl_voice:
                muteClick();
                break;
            case R.id.rl_pic:
                // The photo is taken only after storage permission is granted, in
                // requestPermissionsOk.
                isTakeingPic = true;
                requestPermissions(permissionsStorage);
                break;
            case R.id.rl_video:
                long halTs = System.currentTimeMillis();
                // Example: after a record action at 7,500 ms, a tap at 10,000 ms is dropped
                // because 2,500 is less than 4,000.
                if ((halTs - lastOptTimestamps) < 4000) {
                    return;
                }
                lastOptTimestamps = halTs;
                isTakeingVideo = true;
                requestPermissions(permissionsStorage);
                break;
            case R.id.btn_clear:
                mySendEmptyMessage(MSG_EXIT_SUC);
                break;
            case R.id.btn_ok:
                // Keeps watching: mCountTime at 6 and timeBle set stop the 10-second prompt from
                // exiting and move the countdown to its last-5-seconds branch.
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
                break;
            case R.id.rl_tips:
                // Retry resets the per-attempt counters, restarts the waiting animation with a new
                // 61-second count, and reconnects.
                tipsRl.setVisibility(View.GONE);
                mantleRl.setVisibility(View.GONE);
                waitView.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("视频连接失败，点击重试");
                countPreview = 0;
                mSecond = 300;
                mCountTime = 10;
                countConnect++;
                setConnectTuya();
                break;
            default:
                break;
        }
    }


    /**
     * Returns 1 when the default display is narrower than it is tall and 0 otherwise, so a square
     * display counts as landscape.
     */
    public static int screenLandPort(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        if (width < height) {
            return 1;//为竖屏
        }
        return 0; //横屏

    }

    private void animationStart(String log) {
        // animationStop also cancels mc and sets it to null, so the check below always passes and
        // each call starts a new 61-second count.
        animationStop("animationStart");
        if (animation != null) {
            if (!animation.isRunning()) {
                animation.start();

                MyLog.e(TAG, "启动远程连接视频动画！" + "log = " + log);
            }
        }

        if (mc == null) {
            countDown = 61;
            mc = new MyCountDownTimer(countDown * 1000, 1000);
            mc.start();

            MyLog.e(TAG, "连接视频倒计时开启！" + "log = " + log);
        }
    }

    /**
     * Stops both the waiting animation and its 61-second count. Without this, the count's onFinish
     * would still call finish after a successful preview.
     */
    private void animationStop(String log) {
        if (animation != null) {
            if (animation.isRunning()) {
                animation.stop();

                MyLog.e(TAG, "停止远程连接视频动画 log = " + log);
            }
        }

        if (mc != null) {
            mc.cancel();
            mc = null;

            MyLog.e(TAG, "连接视频倒计时结束！" + "log = " + log);
        }
    }

    @Override
    public void onBackPressed() {
        // Exit already calls finish, and super.onBackPressed then runs the default back handling.
        Exit("onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i(TAG, "onStop");

        if (myhandler != null) {
            // The pending resend is removed first so that no wake request is sent after the screen
            // leaves the foreground.
            myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
        }
        //程序进入后台时退出
        mySendEmptyMessage(MSG_EXIT);
    }

    /**
     * Each resume registers the session listener and binds the render view. If no connection is in
     * progress, it starts the waiting animation and, for low-power devices, sends a wireless wake;
     * the connect itself is started elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyLog.e(TAG, "远程视频动画启动 ==>onResume ==> mCameraP2P= " + mCameraP2P);
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            MyLog.e(TAG, "远程视频动画启动 ==>mCameraP2P.isConnecting() = " + mCameraP2P.isConnecting());
            if (!mCameraP2P.isConnecting()) {
                animationStart("onResume");
                ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                if (cameraInstance != null && cameraInstance.isLowPowerDevice(tuyaDeviceId)) {
                    ITuyaIPCDoorbell doorbellInstance = TuyaIPCSdk.getDoorbell();
                    if (doorbellInstance != null) {
                        doorbellInstance.wirelessWake(tuyaDeviceId);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.i(TAG, "onPause");
        // Skipped entirely while Constants.isPermission is true. Otherwise talk and preview are
        // stopped, the listener is removed and the session is disconnected.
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
                    // With isPlay false, a later initView disables the controls.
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

    /**
     * Exit runs first. Timers and handler messages are then removed so nothing posts into the
     * destroyed activity, and listeners, animations and the dialog are released before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        MyLog.i(TAG, "onDestroy");
        Exit("onDestroy");

        cancelCountdown();
        if (myhandler != null) {
            // Removes every pending message, including delayed resends and unlock retries, before
            // the handler is dropped.
            myhandler.removeCallbacksAndMessages(null);
            myhandler = null;
        }

        if (overtime != null) {
            overtime.cancel();
        }

        //取消倒计时
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
            tuyaUnlockTimer = null;
        }

        //s9离线检测
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
            tuyaDevice.unRegisterDevListener();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }
        if (animation != null) {
            animation.stop();
            animation = null;

            MyLog.e(TAG, "停止远程连接视频动画 log = onDestroy");
        }

        if (mc != null) {
            mc.cancel();
            MyLog.e(TAG, "连接视频倒计时结束！" + "log = onDestroy");
        }

        //注销设备监听
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }
        //重置接收状态
        CameraDoorbellManager.getInstance().resetReceiveStatus();
        if (unlockAnimation != null) {
            if (unlockAnimation.isRunning()) {
                unlockAnimation.stop();
                unlockAnimation = null;
                MyLog.i(TAG, "开锁动画停止");
            }
        }
        if (unlockRestTimer != null) {
            unlockRestTimer.cancel();
            unlockRestTimer = null;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }

        // Resets the retry count so the three-tap limit applies per session.
        countConnect = 0;

        super.onDestroy();
    }

    /**
     * Reacts only to single-key dp payloads. Key "149" true starts a P2P connect; false ends the
     * session if a connect or preview is active. Key "10" while an unlock is pending counts as
     * unlock success; a payload with both keys matches neither check.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------tuyaDeviceId=" + devId + ",dpStr=" + dpStr);
            //{"149":true}
            if (devId.equals(devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    if (jsonObject.length() == 1 && jsonObject.has("149")) {
                        if (jsonObject.getBoolean("149")) {
                            setConnectTuya();
                        } else {
                            if (mCameraP2P.isConnecting()
                                    || isPlay) {
                                MyLog.e(TAG, "tuya jsonObject.getBoolean(149) ==> MSG_LOCK_VIDEO_FAIL");
                                mySendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
                            }
                        }
                    }

                    MyLog.e(TAG, "tuyaS9免密远程开锁 ==> jsonObject.has(10)= " + jsonObject.has("10"));
                    // The pending-timer check makes a "10" update count only while an unlock is
                    // waiting; cancelling the timer also stops the 20-second failure report.
                    if (jsonObject.length() == 1 && jsonObject.has("10") && tuyaUnlockTimer != null) {
                        tuyaUnlockTimer.cancel();
                        tuyaUnlockTimer = null;
                        MyLog.e(TAG, "tuya免密远程开锁成功");
                        mySendEmptyMessage(MSG_UNLOCK_SUC);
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
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------tuyaDeviceId=" + devId + ",status=" + status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------tuyaDeviceId=" + devId);
        }

        @Override
        public void onRemoved(String devId) {

        }
    };

    /**
     * The result arrives on an SDK callback and is forwarded as message 2033, with arg1 0 or 1, to
     * handleConnect on the main thread.
     */
    private void setConnectTuya() {
        if (mCameraP2P != null) {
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
        } else {
            //P2P实例不存在时提示并退出
            showToast(this, ErrorCode.getAppErrorString(this, 2561));
            finish();
        }
    }

    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            if (null != mCameraP2P) {
                int len = pcm.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength " + len + " sampleRate " + sampleRate);
                byte[] data = new byte[len];
                pcm.get(data, 0, data.length);
                mCameraP2P.sendAudioTalkData(data, data.length);
            }
        }

        @Override
        public void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus) {
            super.onSessionStatusChanged(camera, sessionId, sessionStatus);
            MyLog.i(TAG, "camera = " + camera + " sessionId = " + sessionId + " sessionStatus = " + sessionStatus);
            // Only these three negative statuses are acted on; every other status is only logged.
            // -3 and -13 lead to the retry tip, and -12 leads to the exit dialog.
            switch (sessionStatus) {
                case -3://连接超时
                case -13: {
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
                }
                case -12: {
                    //设备已经关闭
                    MyLog.e(TAG, "P2P连接被设备关闭");
                    mySendEmptyMessage(MSG_EXIT_DIALOG);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Toggles on isRecording: it starts an MP4 in the per-device TuyaMedia folder or stops it. A
     * stopped clip is stored as type 1 with the start timestamp and the path the SDK returns.
     */
    private void recordClick() {
        if (!isRecording) {
            String path = Utils.getStorageDir() + "/TuyaMedia/" + tuyaDeviceId + "/";
            File file = new File(path);
            // Creates the per-device folder on first use so the SDK can write into it.
            if (!file.exists()) {
                file.mkdirs();
            }
            tuyaVideoFileTs = System.currentTimeMillis();
            mCameraP2P.startRecordLocalMp4(path, this, getRotation(), new OperationDelegateCallBack() {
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
            mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String path) {
                    isRecording = false;
                    TuyaMediaBean media = new TuyaMediaBean();
                    media.type = 1;
                    media.tuyaDevId = tuyaDeviceId;
                    media.path = path;
                    media.ts = tuyaVideoFileTs;
                    DBUtils.addTuyaMedia(TuyaCameraT31Activity.this, media);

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

    /**
     * Saves a live frame to the same per-device folder and stores it as type 0. The timestamp is
     * taken before the request, not when the SDK replies.
     */
    private void snapShotClick() {
        String path = Utils.getStorageDir() + "/TuyaMedia/" + tuyaDeviceId + "/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
            long currentTs = System.currentTimeMillis();
            mCameraP2P.snapshot(path, this, ICameraP2P.PLAYMODE.LIVE, getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String path) {
                    TuyaMediaBean media = new TuyaMediaBean();
                    media.type = 0;
                    media.tuyaDevId = tuyaDeviceId;
                    media.path = path;
                    media.ts = currentTs;
                    DBUtils.addTuyaMedia(TuyaCameraT31Activity.this, media);
                    mySendMessage(MessageUtil.getMessage(2017, 0));
                    Log.i(TAG, "snapshot :" + path);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    mySendMessage(MessageUtil.getMessage(2017, 1));
                    MyLog.d(TAG, "拍照操作结果：sessionId=" + sessionId + "\trequestId=" + requestId + "\terrCode=" + errCode);
                }
            });
    }

    /**
     * Maps the rotation in degrees to the quarter-turn index passed to the SDK; any other angle,
     * such as 45, falls through to 0.
     */
    private int getRotation() {
        int angle = 0;
        switch (this.angle) {
            case 0:
                angle = 0;//不旋转
                break;
            case 90:
                angle = 1;//往右旋转90°
                break;
            case 180:
                angle = 2;//往右旋转180°
                break;
            case 270:
                angle = 3;//往右旋转270°
                break;
        }
        return angle;
    }

    /**
     * Requests the opposite of the current state. On success the reply's data string is parsed as
     * the new previewMute before handleMute runs.
     */
    private void muteClick() {
        int mute = previewMute == 1 ? 0 : 1;
        mCameraP2P.setMute(mute, new OperationDelegateCallBack() {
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

    /**
     * Stopping clears isSpeaking even when the SDK reports failure. Starting needs record-audio
     * permission; without it, requestPermission is called with request code 11 and no talk is
     * started.
     */
    private void speakClick() {
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 0));
                    MyLog.e(TAG, "关闭麦克风成功 " + "sessionId = " + sessionId + " requestId = " + requestId + " data = " + data );
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(2023, 1));
                    MyLog.e(TAG, "关闭麦克风失败 " + "sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode );
                }
            });
        } else {
            if (Constants.hasRecordPermission()) {
                Constants.isPermission = false;
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isSpeaking = true;
                        mySendMessage(MessageUtil.getMessage(2022, 0));
                        MyLog.e(TAG, "打开麦克风成功 " + "sessionId = " + sessionId + " requestId = " + requestId + " data = " + data );
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isSpeaking = false;
                        mySendMessage(MessageUtil.getMessage(2022, 1));
                        MyLog.e(TAG, "打开麦克风失败 " + "sessionId = " + sessionId + " requestId = " + requestId + " errCode = " + errCode );
                    }
                });
            } else {
                Constants.requestPermission(this, Manifest.permission.RECORD_AUDIO, 11, getString(R.string.open_recording));
            }
        }


    }

    /*
    * 设置清晰度 4：highdefinition 2：common definition，
	 */
    private void setVideoClarity(int clarity) {
        // On success the clarity the SDK reports is stored and 2054 is posted; handleClarity only
        // logs the outcome.
        mCameraP2P.setVideoClarity(videoClarity, new OperationDelegateCallBack() {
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

    /**
     * Arms a 20-second timeout and then sends remoteLock(true, true). A successful send only
     * resets retryCount; the unlock itself is confirmed later by a "10" dp update.
     */
    private void unlock() {
        if (tuyaUnlockTimer != null) {
            tuyaUnlockTimer.cancel();
        }

        tuyaUnlockTimer = new Timer();
        //20秒超时
        tuyaUnlockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_UNLOCK_FAIL);
                tuyaUnlockTimer = null;
            }
        }, 20 * 1000);

        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDeviceId).remoteLock(true, true, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "tuya开锁命令发送失败 code = " + code + " error = " + error);
                // The first error schedules one retry after 1 second. The second error cancels the
                // timeout and posts MSG_UNLOCK_FAIL with the SDK's error text.
                if (retryCount < 1) {
                    if (myhandler != null) {
                        retryCount++;
                        myhandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                    }
                } else {
                    retryCount = 0;

                    if (tuyaUnlockTimer != null) {
                        //取消定时
                        tuyaUnlockTimer.cancel();
                        tuyaUnlockTimer = null;
                    }

                    if (myhandler != null) {
                        Message message = new Message();
                        message.what = MSG_UNLOCK_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", error);
                        message.setData(bundle);

                        mySendMessage(message);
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

    /**
     * A lost MQTT connection is treated like the connect timeout, showing a toast and exiting.
     */
    @Override
    public void mqttDisconnect() {
        MyLog.e(TAG, "tuya 超时 mqttDisconnect==> MSG_MQTT_TIMEOUT");
        mySendEmptyMessage(MSG_MQTT_TIMEOUT);
    }

    @Override
    public void mqttRequestTimeout(String topic) {
        MyLog.i(TAG, "mqttRequestTimeout:topic=" + topic);
    }

    /**
     * Acts on replies on topics containing /respons/action with type ble_msg. Any such reply
     * cancels the resend, and only replies whose sn matches the current lock go further.
     * connect_failure and device_busy show a toast and exit with arg1 0; device_noexist exits with
     * arg1 5.
     */
    @Override
    public void mqttUpdate(String topic, String message) {
        MyLog.w(TAG, "mqttUpdate==>jsonString:" + message);
        super.mqttUpdate(topic, message);
        if (topic == null) {
            return;
        }
        if (topic.contains("/respons/action")) {
            try {
                JSONObject result = new JSONObject(message);
                if (result.has("type")) {
                    String type = result.getString("type");
                    // getString throws JSONException if status or sn is missing, and the catch
                    // below logs it.
                    String value = result.getString("status");
                    String sn = result.getString("sn");
                    if ("ble_msg".equals(type)) {
                        if (myhandler != null) {
                            myhandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
                        }
                        //仅处理当前锁的回执
                        if (sn.equals(RunStatus.currentLock.getDeviceAddr())) {
                            if ("connect_failure".equals(value)) {
                                showToast(getApplicationContext(), getString(R.string.fail_connect));
                                mySendEmptyMessage(MSG_EXIT_SUC);
                            } else if ("device_busy".equals(value)) {
                                showToast(getApplicationContext(), getString(R.string.device_fail_connect));
                                mySendEmptyMessage(MSG_EXIT_SUC);
                            } else if ("device_noexist".equals(value)) {
                                //设备不存在，提示后退出
                                Message message1 = new Message();
                                message1.what = MSG_EXIT_SUC;
                                message1.arg1 = 5;
                                mySendMessage(message1);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 处理蓝牙返回的数据.
    @Override
    public void handlerBackMsg() {
        // Only replies of the video-mode type are examined. A non-zero first byte in the inherited
        // data buffer ends the session through MSG_LOCK_VIDEO_FAIL; zero leaves the flow to the
        // P2P connect.
        super.handlerBackMsg();
        byte bleDataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO == bleDataType) {
            MyLog.e(TAG, "handlerBackMsg ==>dataType==> " + data[0]);
            /**
             * 如果涂鸦远程连接失败,则退出视频
             */
            if (data[0] != 0) {
                MyLog.e(TAG, "tuya 蓝牙请求远程视频败 handlerBackMsg==> MSG_MQTT_TIMEOUT");
                mySendEmptyMessage(MSG_LOCK_VIDEO_FAIL);
            }
        }
    }

    /**
     * Example: a press accepted at 20,000 ms; a press at 26,000 gives a difference of 6,000 and is
     * rejected. A press at 28,000 gives 8,000, passes, and becomes the new reference time.
     */
    private boolean checkCanUnlock() {
        long halTs = System.currentTimeMillis();
        long diff = halTs - lastOptTimestampsUnlock;
        //8秒判断
        if (diff < 8000) {
            return false;
        }
        lastOptTimestampsUnlock = halTs;
        return true;
    }

    /**
     * Started on unlock success and cancelled in onDestroy; the task sets it to null when it
     * fires.
     */
    protected Timer unlockRestTimer;

    /**
     * Stamps the success time so checkCanUnlock blocks presses for 8 seconds. After the same 8
     * seconds, MSG_UNLOCK_TIME puts back the locked icon.
     */
    private void unlockStatusReset() {
        lastOptTimestampsUnlock = System.currentTimeMillis();

        unlockRestTimer = new Timer();
        unlockRestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                unlockRestTimer = null;
                mySendEmptyMessage(MSG_UNLOCK_TIME);
            }
        }, 8 * 1000);
    }

    /**
     * Shows the first unlock-animation frame for an open lock and the normal lock drawable
     * otherwise.
     */
    private void updateUnlockIv(boolean b) {
        if (b) {
            lockImg.setImageDrawable(getDrawable(R.mipmap.unlock_anim_0));
        } else {
            lockImg.setImageDrawable(getDrawable(R.drawable.tuya_lock_bg));
        }
    }

    /**
     * Non-static inner class that drives the 61-second waiting text. onFinish calls finish without
     * Exit, so the P2P teardown then happens in onDestroy.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            String start;

            // l is in milliseconds, so the remainder picks one of three texts by milliseconds. For
            // example, 59,997 gives 0 and the first text, and 59,998 gives 1 and the third.
            long tick = l % 3;

            if (tick == 0) {
                start = getString(R.string.tipc_time_1);
            } else if (tick == 2) {
                start = getString(R.string.tipc_time_2);
            } else {
                start = getString(R.string.tipc_time_3);
            }

            // Shows whole seconds left; for example, 59,997 ms shows as 59.
            tpicTimeStartTv.setText(start + "(" + l / 1000 + ")");
        }

        @Override
        public void onFinish() {
            MyLog.i(TAG, "未接通挂断");
            finish();
        }
    }
}
