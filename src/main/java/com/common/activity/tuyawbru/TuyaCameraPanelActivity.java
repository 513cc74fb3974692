/*
 * Runs a video panel for a Tuya lock or doorbell: the activity opens with a countdown that
 * finishes it unless the user asks for video, ignores the call or slides the unlock bar. Asking
 * for video starts a connection animation and a 60-second timer, connects the P2P channel, then
 * starts preview with retries, falling back to a tap-to-retry overlay. SDK callbacks, timers and
 * the seek bar post message codes to Myhandler, which runs the UI work and the exit, retry and
 * unlock logic on the thread that created it in onCreate. After preview succeeds, a viewing
 * countdown prompts the user near its end and forces exit when it runs out. Unlocking sends a
 * remote lock command guarded by a 20-second timer, and a device report on dp 50 ends the
 * activity; most exit paths publish a dp 63 value to the device first.
 */
package com.common.activity.tuyawbru;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.bean.TuyaMediaBean;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.tuya.utils.Constants;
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
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TuyaCameraPanelActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TuyaCameraPanelActivity";
    /**
     * Posting goes through mySendMessage and mySendEmptyMessage, which drop the message once
     * onDestroy has set this to null, so SDK callbacks arriving after destruction do nothing.
     */
    private Myhandler mHandler;

    /**
     * Codes below 0x10 drive the connection, countdown, unlock and exit flow; the 20xx codes
     * report media operations, where the callbacks post 0 for success and 1 for failure and the
     * handle methods test arg1 == 0.
     */
    private static final int MSG_VIDEO_PREVIEW_SUC = 0x1;//视频直连成功
    private static final int MSG_EXIT = 0x2;
    private static final int MSG_VIDEO_PREVIEW_LOCK = 0x3;
    private static final int MSG_VIDEO_PREVIEW_LOCK_FAIL = 0x4;
    private static final int MSG_EXIT_SUC = 0x7;//强制退出
    private static final int MSG_UPDATE_BRUSH_TIEM = 0x8;
    private static final int MSG_LOCK_VIDEO_UPDATE = 0xa;
    private static final int MSG_UNLOCK_FAIL = 0xb;
    private static final int MSG_TUYA_RETRY_UNLOCK = 0xc;//tuya开锁重试
    private static final int MSG_LOCK_DORMANT_MANY = 0xd;

    private static final int MSG_CAPTURE = 2017;
    private static final int MSG_RECORD_FAIL = 2018;
    private static final int MSG_RECORD_SUC = 2019;
    private static final int MSG_RECORD_STOP = 2020;
    private static final int MSG_TALK_BACK_START = 2022;
    private static final int MSG_TALK_BACK_STOP = 2023;
    private static final int MSG_MUTE_SET_CALLBACK = 2024;
    private static final int MSG_CONNECT = 2033;
    private static final int MSG_CLARITY_SET_CALLBACK = 2054;

    private String devId;

    private TuyaCameraView mVideoView;
    private ImageView imgBackgrounVideo, imgVideo;
    private ImageView imgLeft, imgRight;

    private Button backBtn;
    private RelativeLayout rrVideotape, rrVoice, rrPhotograph, rrMute;
    private RelativeLayout tipsRl, mantleRl,videoRl;
    private RelativeLayout tpicRl, tpicDormancyRl;
    private RelativeLayout tpicTimeRl;
    private RelativeLayout ignoreRl;//忽略按钮
    private Button clearBtn, okBtn;
    private Button btnYesGoVideo;//立即查看按钮
    private TextView videoTv, picTv, voiceTv, speakTv;
    private ImageView imgVideotape, imgVoiceIntercom, imgMute, photographImg;
    private Button hdBtn, normalBtn;

    private SeekBar seekBarLock;//开锁进度条
    /**
     * Last progress value the seek bar listener accepted; a new value more than 10 away from it is
     * treated as a jump and the thumb is snapped back to 51.
     */
    private int numSeekBarLock;

    private TextView tpicTimeStartTv;
    private Button timeTpicBtn;
    private TextView tvIgore, tvTime;
    private GridLayout gl1;
    private LinearLayout qualityLl;


    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private ITuyaSmartCameraP2P mCameraP2P;
    private boolean isPlay = false;
    private boolean isMute = false;
    /**
     * Mute state as last returned in setMute's success data; muteClick requests the opposite value
     * and handleMute picks the icon from it, 1 giving the off icon.
     */
    private int previewMute = 1;
    /**
     * Clarity passed to startPreview; the standard and high buttons request 2 and 4, and a
     * successful setVideoClarity stores the value the SDK returns.
     */
    private int videoClarity = 4;
    /**
     * Seconds for MyCountDownTimer, read from the "dp63Time" extra with 60 as default;
     * animationStart later overwrites it with 60 for the connection timer.
     */
    private int countDown = 60;
    /**
     * Start time of the current recording, saved with the file entry when recording stops.
     */
    private long tuyaVideoFileTs = 0;
    private Timer tuyaLockTimer = null;//tuya开锁之后，超时时间计时器


    private CountDownTimer countDownTimer;
    private MyCountDownTimer mc;
    private VideoConnectionCountDownTimer mcVideoConnection;
    /**
     * Length in seconds of the viewing countdown started by startCountdown; reset to 60 on each
     * retry.
     */
    private long mSecond = 60;  //视频连接倒计时
    /**
     * Ticks left in the current prompt: 10 for the continue-watching prompt, set to 6 when the
     * user presses OK so the first decrement shows 5.
     */
    private int mCountTime = 10;  //视频连接失败，提示倒计时

    /**
     * False during the continue-watching prompt stage, true after OK, which switches
     * startCountdown's onTick to the final 5-second stage.
     */
    private boolean timeBle = false;//是否到达30秒或者35秒提示阶段
    /**
     * One-shot latch: the seek bar can post at most one lock or lock-fail message for the life of
     * the activity.
     */
    private boolean progressble = true;

    /**
     * Minimum gap in seconds between accepted record taps.
     */
    private static final int SPACE_TIME = 4;
    private long lastOptTimestamps;
    /**
     * Consecutive preview failures in the current attempt; the third sends the retry overlay. Only
     * a tap on the retry overlay resets it.
     */
    private int countPreview = 0;
    /**
     * Rotation in degrees from the user's device list; stays -1 when devId is not found, which
     * getRotation maps to 0.
     */
    private int angle = -1;

    private AnimationDrawable animationDrawableLeft;
    private AnimationDrawable animationDrawableRight;
    private AnimationDrawable animationDrawable;
    /**
     * Failed unlock commands so far; one failure schedules one retry, the second reports failure.
     */
    private int retryCount = 0;//开锁重试次数
    /**
     * True while a viewing countdown is running, so repeated preview successes do not start a
     * second one; cleared when the retry overlay is shown.
     */
    private boolean downTimerBl = false;//判断视频连接失败倒计时是否已经开始
    /**
     * True when an exit is caused by the device (dp 63 report or session status -12), making
     * MSG_EXIT show a dialog instead of finishing at once.
     */
    private boolean exitBl = false;
    private Dialog dialog = null;
    /**
     * Manual retries taken from the retry overlay; once it reaches 3, the next preview failure
     * shows the exit dialog instead of retrying. Reset when preview succeeds.
     */
    private int countConnect = 0;
    /**
     * Set when the slide-to-unlock fires; it stops device-side session closes from showing the
     * exit dialog.
     */
    private boolean unlockBl = false;
    /**
     * Set when the user asks for video; after that, the back button and onStop leave through
     * MSG_EXIT so the device gets a dp 63 publish.
     */
    private boolean isYesGoVideo = false;
    private boolean isDoorbell = false;
    private ITuyaDevice iTuyaDevice;
    /**
     * Created in onCreate only when the current lock has the WBRU feature bit; setTuyaPublishDps
     * and onDestroy use it.
     */
    private ITuyaDevice tuyaDevice;


    /**
     * Receives data-point reports; only reports for this devId whose JSON has exactly one key are
     * acted on.
     */
    private IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------" + "devId=" + devId + ",dpStr=" + dpStr);
            if (devId.equals(TuyaCameraPanelActivity.this.devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);

                    // A lone dp 63 value equal to startAfterFailureState marks a device-side exit
                    // and posts MSG_EXIT; the deviceState value and any other value are only
                    // logged.
                    if (jsonObject.length() == 1 && jsonObject.has("63")) {
                        String dp63 = jsonObject.getString("63");
                        MyLog.e(TAG, "TUYA_WBRU=" + dp63);
                        String deviceState = "00000101";
                        String startAfterFailureState = "01000101";
                        if (!dp63.equals(deviceState)) {
                            if (dp63.equals(startAfterFailureState)) {
                                exitBl = true;
                                mySendEmptyMessage(MSG_EXIT);
                            }
                        }

                    }
                    // A lone dp 50 report is taken as confirmation of the unlock: it cancels the
                    // 20-second unlock timeout, closes the waiting dialog, shows success, stops
                    // the panel timer so it cannot fire later, and finishes.
                    if (jsonObject.length() == 1 && jsonObject.has("50")) {
                        MyLog.e(TAG, "tuya开锁jsonObject.has(50)=" + jsonObject.getString("50"));
                        if (tuyaLockTimer != null) {
                            tuyaLockTimer.cancel();
                            tuyaLockTimer = null;
                        }
                        MyLog.e(TAG, "tuya开锁成功dismissWaitingDialog");
                        dismissWaitingDialog();
                        showToast(TuyaCameraPanelActivity.this, R.string.unlock_suc);
                        mc.cancel();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------" + "devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onNetworkStatusChanged------" + "devId=" + devId + ",status=" + online);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------" + "devId=" + devId);
        }

        @Override
        public void onRemoved(String devId) {

        }
    };

    /**
     * Both helpers hand work from SDK and timer threads to Myhandler; with a null handler the
     * message is silently lost.
     */
    private void mySendMessage(Message msg) {
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Starts the viewing countdown of mSecond seconds. Example with 60: ticks above 30 only log;
     * at 30 and below with timeBle false, each tick counts mCountTime down from 10, shows the
     * prompt and writes "No(9s)" and so on on clearBtn, and at 0 (about 20 s left) posts
     * MSG_EXIT_SUC. If OK was pressed, ticks do nothing until 5 s remain, then count 5, 4, …;
     * onFinish forces the exit either way.
     */
    private void startCountdown() {
        // Cancels any earlier timer so a restart never leaves two running.
        cancelCountdown();
        countDownTimer = new CountDownTimer(1000 * mSecond, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String textTvc = null;
                if (millisUntilFinished / 1000 <= 30 && !timeBle) {
                    mCountTime--;
                    // Checking both 30 and 29 also shows the prompt when a tick's remaining time
                    // truncates to 29.
                    if (millisUntilFinished / 1000 == 30 || millisUntilFinished / 1000 == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    textTvc = getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")";
                    clearBtn.setText(textTvc);
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "WBRU视频连接剩余30秒时提示10秒是否继续查看倒计时：" + millisUntilFinished / 1000 + " mCountTime = " + mCountTime + getString(R.string.second));
                } else if (millisUntilFinished / 1000 <= 5 && timeBle) {
                    mCountTime--;
                    if (millisUntilFinished / 1000 == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }
                    timeTpicBtn.setText(mCountTime + "" + getString(R.string.second));
                    MyLog.e(TAG, "WBRU视频连接剩余5秒强制结束：" + millisUntilFinished / 1000 + " mCountTime = " + mCountTime + getString(R.string.second));
                }
                MyLog.e(TAG, "WBRU视频连接倒计时：" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                MyLog.e(TAG, "WBRU视频连接倒计时结束！！！");
                mySendEmptyMessage(MSG_EXIT_SUC);
            }

        }.start();
    }

    /**
     * Only cancels; the field keeps the old timer, which is harmless because cancel is idempotent.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Shows a modal one-button dialog; while the field is non-null no second dialog opens. It
     * cannot be dismissed by touch or by the default back handling, so it closes through OK
     * (publish dp 63 "0101" and finish) or through onBackPressed, which also clears the field.
     */
    private void exitDialog(String title) {
        if (dialog != null) {//锁连接弹窗已经显示时，不再显示
            return;
        }
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), title, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                @Override
                public void onClick() {
                    setTuyaPublishDps("0101");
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
     * Wraps the value as a one-key JSON object on dp 63, e.g. "0101" becomes {"63":"0101"}. The
     * result is only logged, and callers finish right after without waiting for it.
     */
    private void setTuyaPublishDps(String str) {
        final String dps = "{\"63\":\"" + str + "\"}";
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
     * Toggles only talk and mute; setBtnsEnabled also covers photo and video.
     */
    private void upButtnView(boolean Bl) {
        // Disabled controls also get the tuya_video_not_ready text colour so their state is
        // visible.
        if (Bl) {
            rrVoice.setEnabled(true);
            imgVoiceIntercom.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrMute.setEnabled(true);
            imgMute.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
        } else {
            rrVoice.setEnabled(false);
            imgVoiceIntercom.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrMute.setEnabled(false);
            imgMute.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    /**
     * Used in pairs: the retry overlay turns all four controls off, and a successful preview turns
     * them back on.
     */
    private void setBtnsEnabled(boolean enabled) {
        if (enabled) {
            rrVoice.setEnabled(true);
            imgVoiceIntercom.setEnabled(true);
            speakTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrMute.setEnabled(true);
            imgMute.setEnabled(true);
            voiceTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrPhotograph.setEnabled(true);
            photographImg.setEnabled(true);
            picTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
            rrVideotape.setEnabled(true);
            imgVideotape.setEnabled(true);
            videoTv.setTextColor(getResources().getColor(R.color.tx_register_hint_focus));
        } else {
            rrVoice.setEnabled(false);
            imgVoiceIntercom.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrMute.setEnabled(false);
            imgMute.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrPhotograph.setEnabled(false);
            photographImg.setEnabled(false);
            picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            rrVideotape.setEnabled(false);
            imgVideotape.setEnabled(false);
            videoTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    /**
     * Shows a non-cancelable waiting dialog, arms a 20-second timeout that posts MSG_UNLOCK_FAIL
     * without error text, then sends the remote lock command. A successful send only clears the
     * retry count; the operation ends on a dp 50 report, on the timeout, or on the second send
     * error.
     */
    private void unlock(boolean locked) {
        showWaitingDialogCannotCancel();
        // The timeout being replaced is cancelled so a retry does not leave the first one running.
        if (tuyaLockTimer != null) {
            tuyaLockTimer.cancel();
        }
        // The task cancels its own Timer through this local, which stays correct even after the
        // field is replaced.
        final Timer timer = new Timer();
        tuyaLockTimer = timer;
        tuyaLockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (null != mHandler) {
                    mySendEmptyMessage(MSG_UNLOCK_FAIL);
                }
            }
        }, 20000);

        // The second argument carries the caller's flag: true from the right-slide path and from
        // retries, false from the left-slide path.
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(devId)
                .remoteLock(true, locked, new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        MyLog.e(TAG, "tuya开锁命令发送失败");
                        // First failure: schedules one retry 1 s later through
                        // MSG_TUYA_RETRY_UNLOCK, which calls unlock(true) again and re-arms the
                        // timeout.
                        if (retryCount < 1) {
                            if (null != mHandler) {
                                retryCount++;
                                mHandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                            }
                        } else {
                            // Second failure: resets the count, drops the timeout and posts the
                            // SDK's error text in the message data for the handler to show.
                            retryCount = 0;
                            if (tuyaLockTimer != null) {
                                tuyaLockTimer.cancel();
                                tuyaLockTimer = null;
                            }
                            if (null != mHandler) {
                                Message message = new Message();
                                message.what = MSG_UNLOCK_FAIL;
                                Bundle data = new Bundle();
                                data.putString("error", error);
                                message.setData(data);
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
     * isSpeaking is already false in both cases; only success swaps the intercom icon back to off.
     */
    private void handleStopTalk(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.microphone_fail));
            imgVoiceIntercom.setBackgroundResource(R.drawable.speak_off_bg_tow);
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * isSpeaking was set before this is posted; only success changes the intercom icon.
     */
    private void handleStartTalk(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.microphone_suc));
            imgVoiceIntercom.setBackgroundResource(R.drawable.speak_on_bg_tow);
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * Both outcomes restore the idle record icon, so the icon does not stay in the recording state
     * after a failed stop.
     */
    private void handleVideoRecordOver(Message msg) {
        if (msg.arg1 == 0) {
            imgVideotape.setBackground(getDrawable(R.drawable.videotape_bg_tow));
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            imgVideotape.setBackground(getDrawable(R.drawable.videotape_bg_tow));
            upButtnView(true);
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
     * previewMute was updated from the SDK's reply before this message was posted, so the icon
     * follows the state the camera reported.
     */
    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            if (previewMute == 1) {
                imgMute.setBackground(getDrawable(R.drawable.voice_off_bg_tow));
                showToast(this, getString(R.string.voice_fail));
            } else {
                imgMute.setBackground(getDrawable(R.drawable.voice_on_bg_tow));
                showToast(this, getString(R.string.voice_suc));
            }
        } else {
            showToast(this, getString(R.string.voice_suc_fail));
        }
    }

    /**
     * Success needs no feedback; only failure shows a toast.
     */
    private void handleClarity(Message msg) {
        if (msg.arg1 != 0) {
            showToast(this, getString(R.string.fail));
        }
    }

    /**
     * On failure, setConnectTuya is called again at once with no attempt count, so the loop runs
     * until a connect succeeds or the 60-second connection timer finishes the activity.
     */
    private void handleConnect(Message msg) {
        if (msg.arg1 == 0) {
            MyLog.w(TAG, "连接 P2P 通道成功" + msg);
            preview();
        } else {
            MyLog.w(TAG, "连接 P2P 通道失败" + msg);
            setConnectTuya();
        }
    }

    /**
     * The handler is created before initView, initData and initListener, since their listeners may
     * post; countDown must be read before mc is built. With no extra, mc runs 60 s, showing "(59)"
     * down to the end, and then finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_panel);
        countDown = getIntent().getIntExtra("dp63Time", 60);
        mHandler = new Myhandler(this);
        devId = getIntent().getStringExtra("intent_devId");

        initView();
        System.currentTimeMillis();
        MyLog.i(TAG, "countDown!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!=" + countDown);
        initData();
        initListener();
        mc = new MyCountDownTimer(countDown * 1000, 1000);
        mc.start();

        // The device listener, and with it dp 63 publishing, exists only for locks whose feature
        // flags include FEATURE_TUYA_WBRU.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
            tuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
            tuyaDevice.registerDevListener(iDevListener);
        }
    }

    private void initView() {

        mVideoView = (TuyaCameraView) findViewById(R.id.camera_video_view);

        btnYesGoVideo = (Button) findViewById(R.id.btn_yes_go_video);

        rrVideotape = (RelativeLayout) findViewById(R.id.rr_videotape);
        rrVoice = (RelativeLayout) findViewById(R.id.rr_voice);
        rrPhotograph = (RelativeLayout) findViewById(R.id.rr_photograph);
        rrMute = (RelativeLayout) findViewById(R.id.rr_mute);

        imgBackgrounVideo = (ImageView) findViewById(R.id.img_backgroun_video);

        seekBarLock = (SeekBar) findViewById(R.id.seekbar_lock);
        gl1 = (GridLayout) findViewById(R.id.gl_1);
        imgLeft = (ImageView) findViewById(R.id.img_left);
        imgRight = (ImageView) findViewById(R.id.img_right);

        imgVideo = (ImageView) findViewById(R.id.img_video);

        tpicTimeStartTv = (TextView) findViewById(R.id.tv_tpic_time_start);
        tvIgore = (TextView) findViewById(R.id.tv_ignore);
        ignoreRl = (RelativeLayout) findViewById(R.id.rl_ignore);
        tvTime = (TextView) findViewById(R.id.tv_time);

        imgVideotape = (ImageView) findViewById(R.id.img_videotape);
        imgVoiceIntercom = (ImageView) findViewById(R.id.img_voice);
        imgMute = (ImageView) findViewById(R.id.img_mute);
        photographImg = (ImageView) findViewById(R.id.image_photograph);

        backBtn = (Button) findViewById(R.id.btn_back);
        hdBtn = (Button) findViewById(R.id.btn_high);
        normalBtn = (Button) findViewById(R.id.btn_standard);
        qualityLl = (LinearLayout) findViewById(R.id.ll_3);

        videoTv = (TextView) findViewById(R.id.tv_video);
        picTv = (TextView) findViewById(R.id.tv_pic);
        voiceTv = (TextView) findViewById(R.id.tv_voice);
        speakTv = (TextView) findViewById(R.id.tv_speak);

        tpicRl = (RelativeLayout) findViewById(R.id.rl_tpic);
        tpicDormancyRl = (RelativeLayout) findViewById(R.id.rl_tpic_dormancy);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        okBtn = (Button) findViewById(R.id.btn_ok);

        tpicTimeRl = (RelativeLayout) findViewById(R.id.rl_tpic_time);
        timeTpicBtn = (Button) findViewById(R.id.btn_time_tpic);

        tipsRl = (RelativeLayout) findViewById(R.id.rl_tips);
        mantleRl = (RelativeLayout) findViewById(R.id.rl_mantle);
        videoRl = (RelativeLayout)findViewById(R.id.rl_video);

        //获取进度
        numSeekBarLock = seekBarLock.getProgress();

        clearBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        tipsRl.setOnClickListener(this);


        // Before video was requested the panel simply closes; afterwards MSG_EXIT runs with exitBl
        // false, so it publishes dp 63 "0101" and finishes without a dialog.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isYesGoVideo) {//判断是否点击连接视频
                    exitBl = false;
                    mySendEmptyMessage(MSG_EXIT);
                } else {
                    finish();
                }
            }
        });

        //按钮解锁选择帧动画
        animationDrawableLeft = (AnimationDrawable) imgLeft.getResources().getDrawable(R.drawable.left);
        animationDrawableRight = (AnimationDrawable) imgRight.getResources().getDrawable(R.drawable.right);
        imgLeft.setImageDrawable(animationDrawableLeft);
        imgRight.setImageDrawable(animationDrawableRight);
        animationDrawableLeft.start();
        animationDrawableRight.start();
        //连接视频帧动画
        animationDrawable = (AnimationDrawable) imgVideo.getResources().getDrawable(R.drawable.video);
        imgVideo.setImageDrawable(animationDrawable);

        // The thumb rests at 51. A smooth drag right past 90 posts one lock message; a drag left
        // below 10 posts one lock-fail message. A change of more than 10 from the last accepted
        // value snaps back to 51, except an upward jump landing on exactly 51: with 30 accepted
        // and a tap at 80, the snap fires, and the resulting 51 is accepted because of that
        // exception.
        seekBarLock.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (numSeekBarLock - progress > 10 || (progress - numSeekBarLock > 10 && progress != 51)) {
                    seekBar.setProgress(51);
                } else {
                    seekBar.setProgress(progress);
                    numSeekBarLock = progress;
                    if (progress > 90 && progressble) {
                        unlockBl = true;
                        progressble = false;
                        mySendEmptyMessage(MSG_VIDEO_PREVIEW_LOCK);
                        MyLog.i(TAG, "发送开锁命令");
                    } else if (progress < 10 && progressble) {
                        progressble = false;
                        mySendEmptyMessage(MSG_VIDEO_PREVIEW_LOCK_FAIL);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Letting go anywhere short of the thresholds returns the thumb to 51, so a
                // partial slide does nothing.
                numSeekBarLock = 51;
                seekBarLock.setProgress(51);
            }
        });


    }

    /**
     * Calls animationStop first, which also cancels and clears any connection timer, so a fresh
     * 60-second timer is built each time. Cancelling mc means the opening countdown can no longer
     * finish the activity once video has been requested.
     */
    private void animationStart(String str) {
        animationStop("animationStart");//先取消倒计时，再开启
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
            MyLog.e(TAG, "启动远程连接视频动画！log = " + str);
        }
        if (mcVideoConnection == null) {
            countDown = 60;
            mcVideoConnection = new VideoConnectionCountDownTimer(countDown * 1000, 1000);
            mcVideoConnection.start();
            MyLog.e(TAG, "启动远程连接视频倒计时！log = " + str);
        }
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Called on preview success, on the retry overlay, on the lock-fail exit and in onDestroy; it
     * also stops the opening countdown mc.
     */
    private void animationStop(String str) {
        if ((animationDrawable != null) && animationDrawable.isRunning()) {
            animationDrawable.stop();
            MyLog.e(TAG, "停止远程连接视频动画 " + "log = " + str);
        }
        if (mcVideoConnection != null) {
            mcVideoConnection.cancel();
            mcVideoConnection = null;
            MyLog.e(TAG, "连接视频倒计时结束！log = " + str);
        }
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Creates the P2P object and attaches the render view when the view callback reports it
     * created. The rotation comes from the matching entry in the user's device list, where a
     * negative stored angle becomes 90. A null P2P object leads to a toast here and leaves the
     * media and video controls unwired in initListener.
     */
    private void initData() {
        ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
        if (cameraInstance != null) {
            MyLog.e(TAG, "按门铃远程视频 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> devId= " + devId);
            mCameraP2P = cameraInstance.createCameraP2P(devId);
            MyLog.e(TAG, "按门铃远程视频 ==>initData ==> cameraInstance.createCameraP2P(devId) ==> mCameraP2P= " + mCameraP2P);
        }
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (mCameraP2P != null) {
                    mCameraP2P.generateCameraView(view);
                }
            }
        });

        mVideoView.createVideoView(devId);

        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(devId)) {
                angle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
                MyLog.i(TAG,"TuyaDevice angle="+angle);
               if(angle<0){
                   angle=90;
               }
                break;
            }
        }
        mVideoView.setRotateAngle(angle);

        if (mCameraP2P == null) {
            showNotSupportToast();
        }
    }

    private void showNotSupportToast() {
        showToast(this, getString(R.string.not_support_device));
    }

    /**
     * Starts preview at videoClarity. Each failure retries at once until countPreview reaches 3,
     * which shows the retry overlay. Once the user has retried from the overlay three times
     * (countConnect 3), the first failure shows the exit dialog instead.
     */
    private void preview() {
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(TAG, "start preview onSuccess");
                isPlay = true;
                mySendEmptyMessage(MSG_VIDEO_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                if (countConnect >= 3) {//判断当前次数是否大于3次，大于就提示退出
                    MyLog.e(TAG, "显示退出弹窗 countConnect = " + countConnect);
                    mySendEmptyMessage(MSG_LOCK_DORMANT_MANY);
                } else {
                    countPreview++;
                    if (countPreview >= 3) {
                        isPlay = false;
                        MyLog.e(TAG, "tuya" + " preview ==> onFailure==>连接视频流失败");

                        mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    } else {
                        MyLog.e(TAG, "tuya" + " preview ==> 尝试重新连接视频流==> 次数：" + countPreview);
                        preview();
                    }
                }
            }
        });
    }


    /**
     * Without a P2P object only the back, clear, OK and retry views respond, because they are
     * wired in initView.
     */
    private void initListener() {
        if (mCameraP2P == null) {
            return;
        }
        ignoreRl.setOnClickListener(this);
        btnYesGoVideo.setOnClickListener(this);
        rrVideotape.setOnClickListener(this);//录像
        rrVoice.setOnClickListener(this);//对讲
        rrPhotograph.setOnClickListener(this);//拍照
        rrMute.setOnClickListener(this);//声音
    }

    /**
     * Both outcomes go through MSG_CONNECT so handleConnect runs on the handler thread.
     */
    private void setConnectTuya() {
        mCameraP2P.connect(devId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                mySendMessage(MessageUtil.getMessage(MSG_CONNECT, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                MyLog.i(TAG, "视频连接失败： i = " + sessionId + " i1 = " + requestId + " i2 = " + errCode);
                mySendMessage(MessageUtil.getMessage(MSG_CONNECT, 1));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts a video session: hides the ignore controls and start button, shows the
            // connecting animation and countdown text, then connects the P2P channel.
            case R.id.btn_yes_go_video:
                isYesGoVideo = true;//判断是否点击连接视频按钮
                btnYesGoVideo.setVisibility(View.GONE);
                ignoreRl.setVisibility(View.GONE);
                imgVideo.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                imgBackgrounVideo.setVisibility(View.GONE);
                animationStart("点击连接视频");
                setConnectTuya();
                break;
            case R.id.btn_clear:
                mySendEmptyMessage(MSG_EXIT_SUC);
                break;
            // Moves the viewing countdown to its final stage; the continue-watching prompt's
            // dormancy part is hidden and the count restarts from 6.
            case R.id.btn_ok:
                //计时更换为6
                mCountTime=6;
                //隐藏显示
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;

                break;
            case R.id.btn_standard://标清
                setVideoClarity(2);
                break;
            case R.id.btn_high://高清
                setVideoClarity(4);
                break;
            // Retry after a failed connection: restores the video view, restarts the animation and
            // 60-second timer, resets preview attempts and the countdown values, counts this
            // manual retry, and reconnects.
            case R.id.rl_tips:
                MyLog.i(TAG, "连接视频失败，是否重试");
                mVideoView.setVisibility(View.VISIBLE);
                mantleRl.setVisibility(View.GONE);
                tipsRl.setVisibility(View.GONE);
                imgVideo.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                animationStart("连接视频失败，是否重试");
                countPreview = 0;
                mSecond = 60;
                mCountTime = 10;
                countConnect++;
                setConnectTuya();
                break;
            case R.id.rl_ignore:
                tvIgore.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);
                mc.cancel();
                finish();
                break;
            // Taps within 4 s of the last record event are dropped; the handler refreshes
            // lastOptTimestamps on start, failure and stop, so the gap runs from the SDK's result.
            // Recording starts only when the storage permission check returns true.
            case R.id.rr_videotape:
                long optTimestamps = System.currentTimeMillis();
                if ((optTimestamps - lastOptTimestamps) < SPACE_TIME * 1000) {
                    return;
                } else {
                    lastOptTimestamps = optTimestamps;
                }
                if (requestPermissions(permissionsStorage)) {
                    recordClick();
                }
                break;
            case R.id.rr_photograph:
                snapShotClick();//拍照
                break;
            case R.id.rr_voice:
                speakClick();//对讲
                break;
            case R.id.rr_mute:
                muteClick();//声音
                break;
        }
    }

    /**
     * Back never leaves the activity: it only dismisses a showing exit dialog and clears the field
     * so exitDialog can open again.
     */
    @Override
    public void onBackPressed() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
            return;
        }
        return;
    }

    /**
     * Files go under the storage directory in TuyaMedia/<devId>/, created if needed. isRecording
     * changes only in the SDK callbacks, so a second tap before the start result arrives would
     * request another start. A successful stop records a type 1 media entry with the start time
     * taken here.
     */
    private void recordClick() {
        if (!isRecording) {
            String pathVideo = Utils.getStorageDir() + "/TuyaMedia/" + devId + "/";
            File fileRoot = new File(pathVideo);
            if (!fileRoot.exists()) {
                fileRoot.mkdirs();
            }
            tuyaVideoFileTs = System.currentTimeMillis();
            mCameraP2P.startRecordLocalMp4(pathVideo, TuyaCameraPanelActivity.this, this.getRotation(), new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String filePath) {
                    isRecording = true;
                    mySendEmptyMessage(MSG_RECORD_SUC);//开始录像
                    Log.i(TAG, "record :" + filePath);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    mySendEmptyMessage(MSG_RECORD_FAIL);
                }
            });
            recordStatue(true);
        } else {
            mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String filePath) {
                    isRecording = false;
                    TuyaMediaBean tuyaMediaBean = new TuyaMediaBean();
                    tuyaMediaBean.type = 1;
                    tuyaMediaBean.tuyaDevId = devId;
                    tuyaMediaBean.path = filePath;
                    tuyaMediaBean.ts = tuyaVideoFileTs;
                    DBUtils.addTuyaMedia(TuyaCameraPanelActivity.this,tuyaMediaBean);
                    mySendMessage(MessageUtil.getMessage(MSG_RECORD_STOP, 0));

                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    mySendMessage(MessageUtil.getMessage(MSG_RECORD_STOP, 1));
                }
            });
            recordStatue(false);
        }
    }

    private void recordStatue(boolean b) {
    }

    /**
     * Saves a live-mode snapshot into the same per-device folder; a success adds a type 0 media
     * entry stamped with the time taken before the request.
     */
    private void snapShotClick() {
        String pathSnapShot = Utils.getStorageDir() + "/TuyaMedia/" + devId + "/";
        File fileRoot = new File(pathSnapShot);
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        long ts = System.currentTimeMillis();
        mCameraP2P.snapshot(pathSnapShot, TuyaCameraPanelActivity.this, ICameraP2P.PLAYMODE.LIVE, this.getRotation(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String filePath) {
                TuyaMediaBean tuyaMediaBean = new TuyaMediaBean();
                tuyaMediaBean.type = 0;
                tuyaMediaBean.tuyaDevId = devId;
                tuyaMediaBean.path = filePath;
                tuyaMediaBean.ts = ts;
                DBUtils.addTuyaMedia(TuyaCameraPanelActivity.this, tuyaMediaBean);
                mySendMessage(MessageUtil.getMessage(MSG_CAPTURE, 0));
                Log.i(TAG, "snapshot :" + filePath);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(MSG_CAPTURE, 1));
                MyLog.d(TAG, "拍照操作结果：" + "sessionId=" + sessionId + "\t" + "requestId=" + requestId + "\t" + "errCode=" + errCode);
            }
        });
    }

    /**
     * Converts degrees to quarter turns for the SDK: 90 gives 1, 180 gives 2, 270 gives 3; 0, -1
     * and any other value give 0.
     */
    private int getRotation() {
        int rotation = 0;
        switch (angle) {
            default:
                break;
            case 0:
                rotation = 0;
                break;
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
     * Requests the opposite of previewMute; a success stores the SDK's returned data as the new
     * state, which handleMute then shows.
     */
    private void muteClick() {
        int mute = previewMute == 1 ? 0 : 1;
        mCameraP2P.setMute(mute, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                previewMute = Integer.valueOf(data);
                isMute = true;
                mySendMessage(MessageUtil.getMessage(MSG_MUTE_SET_CALLBACK, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                isMute = false;
                mySendMessage(MessageUtil.getMessage(MSG_MUTE_SET_CALLBACK, 1));
            }
        });
    }

    /**
     * Stops talk when it is on; otherwise starts it only with record-audio permission, asking for
     * that permission (request code 11) when it is missing.
     */
    private void speakClick() {
        if (isSpeaking) {
            mCameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(MSG_TALK_BACK_STOP, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isSpeaking = false;
                    mySendMessage(MessageUtil.getMessage(MSG_TALK_BACK_STOP, 1));
                }
            });
        } else {
            if (Constants.hasRecordPermission()) {
                // onPause skips all teardown while this flag is true, so it is cleared before talk
                // starts.
                Constants.isPermission = false;
                mCameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isSpeaking = true;
                        mySendMessage(MessageUtil.getMessage(MSG_TALK_BACK_START, 0));
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        isSpeaking = false;
                        mySendMessage(MessageUtil.getMessage(MSG_TALK_BACK_START, 1));
                    }
                });
            } else {
                Constants.requestPermission(this, Manifest.permission.RECORD_AUDIO, 11, this.getString(R.string.open_recording));
            }
        }
    }

    /**
     * Adds nothing to the base class behaviour.
     */
    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
    }

    /**
     * A success stores the clarity the SDK reports back, which the next preview call uses.
     */
    private void setVideoClarity(int clarity) {
        mCameraP2P.setVideoClarity(clarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                videoClarity = Integer.valueOf(data);
                mySendMessage(MessageUtil.getMessage(MSG_CLARITY_SET_CALLBACK, 0));
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(MSG_CLARITY_SET_CALLBACK, 1));
            }
        });
    }

    /**
     * Re-registers the P2P listener and re-attaches the render view on each resume. An already
     * connecting channel restarts preview at the SDK's default clarity; otherwise a low-power
     * device gets a wireless wake through the doorbell API.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (mCameraP2P.isConnecting()) {
                mCameraP2P.startPreview(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        isPlay = true;
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        Log.d(TAG, "start preview onFailure, errCode: " + errCode);
                    }
                });
            }

            if (!mCameraP2P.isConnecting()) {
                ITuyaIPCCore cameraInstance = TuyaIPCSdk.getCameraInstance();
                if (cameraInstance != null && cameraInstance.isLowPowerDevice(devId)) {
                    ITuyaIPCDoorbell doorbell = TuyaIPCSdk.getDoorbell();
                    if (doorbell != null) {
                        doorbell.wirelessWake(devId);
                    }
                }
            }
        }
    }

    /**
     * Skipped entirely while Constants.isPermission is true. Otherwise it stops talk and preview,
     * removes the P2P listener and disconnects, ignoring every result.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Constants.isPermission) {
            return;
        }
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

    /**
     * Once video was requested, leaving the foreground ends the session through MSG_EXIT with
     * exitBl false: dp 63 "0101" is published and the activity finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i(TAG, "---onStop---");

        if(isYesGoVideo){//判断是否点击连接视频
            exitBl = false;
            mySendEmptyMessage(MSG_EXIT);
        }

    }

    /**
     * The handler is cleared before the P2P object is destroyed, so callbacks fired during
     * teardown post nothing.
     */
    @Override
    protected void onDestroy() {
        MyLog.i(TAG, "---onDestroy---");
        cancelCountdown();

        dismissWaitingDialog();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();
        }

        if (null != tuyaLockTimer) {
            tuyaLockTimer.cancel();
            tuyaLockTimer = null;
        }
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();
        }
        if(dialog != null){
            dialog.cancel();
            dialog = null;
        }

        if (animationDrawableLeft != null) {
            animationDrawableLeft.stop();
            animationDrawableLeft = null;
        }
        if (animationDrawableRight != null) {
            animationDrawableRight.stop();
            animationDrawableRight = null;
        }
        animationStop("onDestroy");
        countConnect = 0;
        isYesGoVideo = false;
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; every
     * case re-reads the reference after the null check.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraPanelActivity> activityRef = null;

        public Myhandler(TuyaCameraPanelActivity activity) {
            activityRef = new WeakReference<TuyaCameraPanelActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RECORD_SUC://开始录像
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().imgVideotape.setBackground(activityRef.get().getDrawable(R.drawable.videotape_yes_bg_tow));
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording));
                    // While recording, talk and mute are greyed out. A stop re-enables them,
                    // whether it succeeds or fails.
                    activityRef.get().upButtnView(false);
                    break;
                case MSG_RECORD_FAIL:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.video_record_recording_fail));
                    break;
                case MSG_RECORD_STOP:
                    activityRef.get().lastOptTimestamps = System.currentTimeMillis();
                    activityRef.get().handleVideoRecordOver(msg);
                    break;
                case MSG_CAPTURE:
                    activityRef.get().handlesnapshot(msg);
                    break;
                case MSG_MUTE_SET_CALLBACK:
                    activityRef.get().handleMute(msg);
                    break;
                case MSG_TALK_BACK_START:
                    activityRef.get().handleStartTalk(msg);
                    break;
                case MSG_TALK_BACK_STOP:
                    activityRef.get().handleStopTalk(msg);
                    break;
                case MSG_CLARITY_SET_CALLBACK:
                    activityRef.get().handleClarity(msg);
                    break;
                case MSG_CONNECT:
                    activityRef.get().handleConnect(msg);
                    break;
                // Marks the session as playing: hides the failure overlays, publishes dp 63
                // "03000000", resets manual retries and starts the viewing countdown once per
                // downTimerBl cycle.
                case MSG_VIDEO_PREVIEW_SUC://视频连接成功
                    activityRef.get().tipsRl.setVisibility(View.GONE);
                    activityRef.get().mantleRl.setVisibility(View.GONE);
                    activityRef.get().setTuyaPublishDps("03000000");
                    activityRef.get().countConnect = 0;//重置连接次数
                    if (!activityRef.get().downTimerBl) {//判断是否已经开始，已经开始就不再走
                        activityRef.get().downTimerBl = true;//开始倒计时
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    activityRef.get().gl1.setVisibility(View.VISIBLE);
                    activityRef.get().imgVideo.setVisibility(View.GONE);
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    //停止动画，停止计时
                    activityRef.get().animationStop("MSG_VIDEO_PREVIEW_SUC");
                    //按钮可以点击
                    activityRef.get().setBtnsEnabled(true);
                    break;
                case MSG_VIDEO_PREVIEW_LOCK:
                    activityRef.get().unlock(true);
                    break;
                // The lock-fail command is sent, but the activity publishes and finishes at once;
                // onDestroy closes the waiting dialog and cancels the timeout.
                case MSG_VIDEO_PREVIEW_LOCK_FAIL:
                    activityRef.get().unlock(false);
                    activityRef.get().setTuyaPublishDps("0101");
                    activityRef.get().animationStop("MSG_VIDEO_PREVIEW_LOCK_FAIL");
                    MyLog.i(TAG, "MSG_VIDEO_PREVIEW_LOCK_FAIL 退出");
                    activityRef.get().finish();
                    break;
                // Posted when a prompt count or the viewing countdown runs out, or when the user
                // presses the clear button: disconnects and destroys the P2P object, publishes dp
                // 63 "0101" and finishes.
                case MSG_EXIT_SUC://连接失败，倒计时为0
                    activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activityRef.get().mCameraP2P.disconnect(new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {
                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {
                        }
                    });
                    if (activityRef.get().mCameraP2P != null) {
                        activityRef.get().mCameraP2P.destroyP2P();
                    }
                    MyLog.e(TAG, "tuya操作超时" + " == " + "MSG_MQTT_TIMEOUT");
                    activityRef.get().setTuyaPublishDps("0101");
                    activityRef.get().finish();
                    break;
                // Device-caused exits show the dormancy dialog unless an unlock was started; every
                // other exit publishes dp 63 "0101" and finishes at once.
                case MSG_EXIT:
                    if (activityRef.get().exitBl && !activityRef.get().unlockBl) {//判断是否手放开部分开锁时退出连接
                        MyLog.i(TAG, "MSG_EXIT 显示退出弹窗");
                        activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant));
                    } else {
                        MyLog.i(TAG, "MSG_EXIT 退出");
                        activityRef.get().setTuyaPublishDps("0101");
                        activityRef.get().finish();
                    }
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    activityRef.get().startCountdown();
                    break;
                // Shows the retry overlay and resets the viewing countdown to 60 and 10, clearing
                // downTimerBl so the next preview success starts it again.
                case MSG_LOCK_VIDEO_UPDATE:
                    activityRef.get().imgVideo.setVisibility(View.GONE);
                    activityRef.get().tpicTimeStartTv.setVisibility(View.GONE);
                    //停止连接视频显示帧动画
                    activityRef.get().animationStop("MSG_LOCK_VIDEO_UPDATE");
                    activityRef.get().tipsRl.setVisibility(View.VISIBLE);
                    if (activityRef.get().mSecond > 0) {//防止倒计时为0时继续倒倒计时
                        activityRef.get().downTimerBl = false;
                        activityRef.get().cancelCountdown();
                        activityRef.get().mVideoView.setVisibility(View.GONE);
                        activityRef.get().tpicRl.setVisibility(View.GONE);
                        activityRef.get().tpicDormancyRl.setVisibility(View.GONE);
                        activityRef.get().tpicTimeRl.setVisibility(View.GONE);
                        activityRef.get().mSecond = 60;
                        activityRef.get().mCountTime = 10;
                        activityRef.get().mantleRl.setVisibility(View.VISIBLE);
                        activityRef.get().setBtnsEnabled(false);
                    }
                    break;
                case MSG_TUYA_RETRY_UNLOCK:
                    activityRef.get().unlock(true);
                    break;
                // SDK send failures carry their error text in the message data; the timeout path
                // has none and shows the unlock_overtime string instead.
                case MSG_UNLOCK_FAIL:
                    activityRef.get().dismissWaitingDialog();

                    String error = msg.getData().getString("error");
                    if (error != null) {
                        activityRef.get().showToast(activityRef.get(), error);
                    } else {
                        activityRef.get().showToast(activityRef.get(), R.string.unlock_overtime);
                    }
                    MyLog.e(TAG, "tuya开锁命令发送超时" + "dismissWaitingDialog");
                    activityRef.get().mc.cancel();
                    activityRef.get().setTuyaPublishDps("0101");
                    activityRef.get().finish();
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    activityRef.get().exitDialog(activityRef.get().getString(R.string.lock_dormant_many));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private boolean querySupportByDPID(String dpId) {
        boolean flag = false;
        DeviceBean devBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        if (devBean != null) {
            Map<String, Object> dps = devBean.getDps();
            if (dps != null && dps.get(dpId) != null) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Registered in onResume and removed in onPause.
     */
    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        // Copies the buffer's full capacity into a byte array and forwards it over the talk
        // channel.
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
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
            // Statuses -3 and -13 mark preview as stopped and show the retry overlay; -12 posts a
            // device-side exit unless an unlock was started.
            switch (sessionStatus) {
                case -3:
                case -13:
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
                case -12:
                    MyLog.e(TAG, "P2P连接被设备关闭");
                    if (!unlockBl) {
                        exitBl = true;
                        mySendEmptyMessage(MSG_EXIT);
                    }
                    break;
            }
        }
    };

    /**
     * Opening countdown shown in tvTime as "(59)", "(58)" and so on; it finishes the activity at
     * the end unless video, ignore, unlock or animationStop cancels it first.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            tvTime.setText("(" + l / 1000 + ")");
        }

        @Override
        public void onFinish() {
            MyLog.i(TAG, "MyCountDownTimer 退出");
            finish();
        }
    }

    /**
     * Connection timeout: it finishes the activity after 60 s unless a preview success or the
     * retry overlay cancels it through animationStop.
     */
    class VideoConnectionCountDownTimer extends CountDownTimer {

        public VideoConnectionCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Picks one of three strings from the remaining milliseconds modulo 3; for example, l
            // = 57000 gives 0, so tipc_time_1 followed by "(57)" is shown.
            long count = l % 3;
            String str = "";
            if (count == 0) {
                str = getString(R.string.tipc_time_1);
            } else if (count == 2) {
                str = getString(R.string.tipc_time_2);
            } else {
                str = getString(R.string.tipc_time_3);
            }
            tpicTimeStartTv.setText(str + "(" + l / 1000 + ")");
        }

        @Override
        public void onFinish() {
            MyLog.i(TAG, "VideoConnectionCountDownTimer 连接视频倒计时结束！");
            finish();
        }
    }

}
