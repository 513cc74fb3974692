/*
 * Runs the screen for one incoming doorbell call, found by the "msgid" intent extra, and finishes
 * at once when the SDK has no call model for it. It opens a P2P channel to the camera and starts
 * the live preview. From there the user can answer, refuse or hang up, talk, mute, take snapshots,
 * record MP4 files, switch clarity and unlock the lock with a long press. SDK callbacks reach the
 * UI only as messages to Myhandler, keyed either by the MSG_ constants or by result codes built
 * with MessageUtil. Three timers bound the session: a 61-second connect countdown that finishes
 * the screen if no preview arrives, a 300-second viewing countdown with prompts near its end, and
 * a 20-second unlock timeout that the device's data-point report cancels. onCreate must check the
 * call model, then run initData and initView in that order; the channel is opened from onResume,
 * or after the rotation angle is fetched when it is not yet known.
 */
package com.common.activity.tuyaT31;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.bean.TuyaMediaBean;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.tuya.utils.CameraDoorbellManager;
import com.common.tuya.utils.Constants;
import com.common.utils.AnimationsContainer;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MessageUtil;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.camera.middleware.widget.AbsVideoViewCallback;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TuyaCameraDoorBellActivity extends BaseActivity {

    private static final String TAG = "TuyaCameraDoorBellActivity";
    private static final int MSG_VIDEO_PREVIEW_SUC = 1;      //视频连接成功
    private static final int MSG_EXIT = 2;
    private static final int MSG_UNLOCK_FAIL = 3;     //开锁失败
    private static final int MSG_UNLOCK_SUC = 4;      //开锁成功
    private static final int MSG_EXIT_SUC = 7;
    /**
     * Starts the 300-second viewing countdown; posted after a preview success only while
     * downTimerBl is false.
     */
    private static final int MSG_UPDATE_BRUSH_TIEM = 8;
    private static final int MSG_LOCK_VIDEO_UPDATE = 10;       //视频连接失败，更新界面
    private static final int MSG_TUYA_RETRY_UNLOCK = 11;      //重新开锁
    private static final int MSG_TUYA_DEVICE_INIT_OK = 12;
    private static final int MSG_TUYA_DEVICE_INIT_FAIL = 13;
    /**
     * Posted 8 seconds after a confirmed unlock so the lock animation stops and the icon is reset.
     */
    private static final int MSG_UNLOCK_TIME = 14;     //锁时间到
    /**
     * Shows the exit dialog after the device closes the P2P session.
     */
    private static final int MSG_EXIT_DIALOG = 15;
    /**
     * Shows the exit dialog used when a preview fails after three or more manual retries.
     */
    private static final int MSG_LOCK_DORMANT_MANY = 16;


    /**
     * Clarity level passed to startPreview; the HD button maps to 4 and the standard button to 2,
     * and a successful switch stores the value the SDK returns.
     */
    private int videoClarity = 4;
    private int previewMute = 1; // 1静音 0打开声音

    /**
     * Drives the clarity menu ll3: when true the next tap shows the menu, when false it hides it,
     * and each tap flips the flag.
     */
    private boolean iFlag = false;
    /**
     * Call model for mMessageId; a null model makes onCreate finish before any setup.
     */
    private TYDoorBellCallModel model = null;
    private String mMessageId;
    private String devId;
    private Button btnRefuse, btnPhotograph, btnSpeech, btnAccept, btnSettingHd;
    private Button btnHigh, btnStandard, btnBack;
    private ImageView imgBack, imgVideo, imgLock;
    private TextView tvState, speakTv, picTv,  videoTv;
    private LinearLayout lL, ll3, llBottom;
    private RelativeLayout rrTwo, speechRl, voiceRl, photographRl, videotapeRl;


    private RelativeLayout tpicRl, tipsRl, tpicDormancyRl, tpicTimeRl, mantleRl;
    private Button timeTpicBtn, clearBtn, okBtn;
    private TextView tpicTimeStartTv = null;

    /**
     * Start time of the recording in progress; it is stored with the file when recording stops.
     */
    private long tuyaVideoFileTs = 0;
    private Button btnVoice, btnVideotape;
    private TextView voiceTv;
    private TuyaCameraView mVideoView;
    private ITuyaSmartCameraP2P mCameraP2P;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    /**
     * True while a preview runs; onPause stops the preview only when this is set.
     */
    private boolean isPlay = false;


    private AnimationDrawable animationDrawable;
    private AnimationsContainer.FramesSequenceAnimation animationDrawableLock;
    private Timer tuyaUnlocTimer = null;

    /**
     * Rotation in degrees, from the stored device entry or from the lock SDK; a negative value
     * means it must be fetched first, and getRotation maps it to an index.
     */
    private int angle = 0;
    private ITuyaIPCDoorBellManager mDoorBellInstance;
    /**
     * The 61-second connect countdown; null when it is not running.
     */
    private MyCountDownTimer mc = null;
    private ITuyaDevice tuyaDevice;
    private Myhandler myhandler;
    private CountDownTimer countDownTimer;

    /**
     * Seconds for the connect countdown, set back to 61 each time animationStart creates the
     * timer.
     */
    private int countDown = 61;
    private long mSecond = 300; //单位秒
    /**
     * Ticks left on the end-of-session prompts: starts at 10 for the keep-watching question and is
     * set to 6 when the user taps ok.
     */
    private int mCountTime = 10;
    /**
     * Set once the user taps ok on the keep-watching prompt; it switches startCountdown from the
     * question to the final 5-second display.
     */
    private boolean timeBle = false;
    /**
     * Consecutive preview failures since the last manual retry; the third one shows the retry
     * tips.
     */
    private int countPreview = 0;
    private static final int SPACE_TIME = 4;//防触发间隔
    private long lastOptTimestamps = 0;//记录上次操作时间
    /**
     * Last accepted unlock time; also set on a confirmed unlock so the next unlock waits another 8
     * seconds.
     */
    private long lastOptTimestampsUnlock = 0;//记录上次操作时间
    protected Timer unlockRestTimer;
    /**
     * Failed remote unlock commands; the first failure schedules one retry, the second reports
     * failure and resets this to 0.
     */
    private int retryCount = 0;
    /**
     * True once the viewing countdown was started for the current connection, so repeated preview
     * successes don't restart it.
     */
    private boolean downTimerBl = false;

    /**
     * True means the channel is opened only after the angle lookup reports back; initView sets it
     * false when the angle is already known, which lets onResume connect.
     */
    private boolean isVideoConnection = true;//默认连接通道
    /**
     * Serial number of the stored device entry whose tuyaDevId matches; stays null when none
     * matches.
     */
    private String deviceAddr = null;

    /**
     * The single exit dialog; while it is non-null, exitDialog shows nothing else.
     */
    private Dialog dialog = null;
    /**
     * Manual retries made through the tips view; once it reaches 3, a failed preview shows the
     * exit dialog instead of retrying.
     */
    private int countConnect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, TAG + "---onCreate---");
        // The screen stays on for the whole call; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_tuya_camera_doorbell_calling);
        mMessageId = getIntent().getStringExtra("msgid");
        // The handler is created before anything can post to it, since every SDK callback below
        // reports through it.
        myhandler = new Myhandler(this);
        mDoorBellInstance = TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();
        model = mDoorBellInstance.getCallModelByMessageId(mMessageId);
        // The model check must come before initData, which reads the device id from the model.
        if (model == null) {
            finish();
            return;
        }
        initData();
        initView();
        // The device listener receives the data-point reports that confirm an unlock; it is
        // created after initData because devId is only set there.
        tuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
        tuyaDevice.registerDevListener(iDevListener);

    }

    /**
     * Both send helpers funnel results from callbacks and timers to Myhandler; the null check
     * skips the post when no handler exists.
     */
    private void mySendMessage(Message msg) {
        if (myhandler != null) {
            myhandler.sendMessage(msg);
        }

    }

    private void mySendEmptyMessage(int argInt) {
        if (myhandler != null) {
            myhandler.sendEmptyMessage(argInt);
        }

    }


    /**
     * Counts down the 300-second viewing session, one tick per second. With 30 or fewer seconds
     * left and no ok yet, each tick lowers mCountTime from 10 and shows it on the no button; at 0
     * it posts MSG_EXIT_SUC. For example, the tick at 30 shows 9 and the tick at 21 reaches 0 and
     * exits. After ok, ticks at 5 seconds or less count down from 6 on the time button, and
     * onFinish exits.
     */
    private void startCountdown() {
        // Only one session timer may run, because this is called again after each new preview
        // success that follows a reset.
        cancelCountdown(); // 先取消之前的倒计时
        countDownTimer = new CountDownTimer(mSecond * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long time = millisUntilFinished / 1000;
                if (time <= 30 && !timeBle) {
                    mCountTime--;
                    // Two values are tested because a tick can skip a whole second; this way the
                    // prompt still appears when the tick at 30 is missed.
                    if (time == 30 || time == 29) {
                        tpicRl.setVisibility(View.VISIBLE);
                        tpicDormancyRl.setVisibility(View.VISIBLE);
                    }
                    String panectStr = getString(R.string.no) + "(" + mCountTime + getString(R.string.second) + ")";
                    clearBtn.setText(panectStr);
                    // Without a tap on ok the session ends here, well before the timer's own
                    // onFinish.
                    if (mCountTime <= 0) {
                        mySendEmptyMessage(MSG_EXIT_SUC);
                    }
                    MyLog.e(TAG, "T31视频连接剩余30秒时提示10秒是否继续查看倒计时：" + time + " mCountTime = " + mCountTime + getString(R.string.second));
                } else if (time <= 5 && timeBle) {
                    mCountTime--;
                    if (time == 5) {
                        tpicTimeRl.setVisibility(View.VISIBLE);
                    }
                    String panectStr = mCountTime + getString(R.string.second);
                    timeTpicBtn.setText(panectStr);
                    MyLog.e(TAG, "T31视频连接剩余5秒强制结束：" + time + " mCountTime = " + mCountTime + getString(R.string.second));
                }


                MyLog.e(TAG, "T31视频连接倒计时：" + time);


            }

            @Override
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

    /**
     * Enables the talk, mute and snapshot controls and whitens their labels, or disables them and
     * greys the labels; recording start passes false and the recording result passes true.
     */
    private void upButtnView(boolean b) {
        if (b) {
            speechRl.setEnabled(true);
            btnSpeech.setEnabled(true);
            btnSpeech.setClickable(false);
            speakTv.setTextColor(getResources().getColor(R.color.white));
            voiceRl.setEnabled(true);
            btnVoice.setEnabled(true);
            btnVoice.setClickable(false);
            voiceTv.setTextColor(getResources().getColor(R.color.white));
            photographRl.setEnabled(true);
            btnPhotograph.setEnabled(true);
            btnPhotograph.setClickable(false);
            picTv.setTextColor(getResources().getColor(R.color.white));
        } else {
            speechRl.setEnabled(false);
            btnSpeech.setEnabled(false);
            speakTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            voiceRl.setEnabled(false);
            btnVoice.setEnabled(false);
            voiceTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
            photographRl.setEnabled(false);
            btnPhotograph.setEnabled(false);
            picTv.setTextColor(getResources().getColor(R.color.tuya_video_not_ready));
        }
    }

    /**
     * Like the other handle methods below, this reads arg1 and picks the toast for success or
     * failure.
     */
    private void handleClarity(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.suc));
        } else {
            showToast(this, getString(R.string.fail));
        }
    }

    private void handleStartTalk(Message msg) {
        if (msg.arg1 == 0) {
            btnSpeech.setBackgroundResource(R.drawable.speak_on_bg);
            showToast(this, getString(R.string.microphone_suc));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    private void handleStopTalk(Message msg) {
        if (msg.arg1 == 0) {
            btnSpeech.setBackgroundResource(R.drawable.speak_off_bg);
            showToast(this, getString(R.string.microphone_fail));
        } else {
            showToast(this, getString(R.string.microphone_suc_fail));
        }
    }

    /**
     * previewMute was already updated from the SDK reply before this runs, so 1 (muted) shows the
     * off icon and 0 shows the on icon.
     */
    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            if (previewMute == 1) {
                btnVoice.setBackground(getDrawable(R.drawable.voice_off_bg));
                showToast(this, getString(R.string.voice_fail));
            } else {
                btnVoice.setBackground(getDrawable(R.drawable.voice_on_bg));
                showToast(this, getString(R.string.voice_suc));
            }
        } else {
            showToast(this, getString(R.string.voice_suc_fail));
            MyLog.e(TAG, "tuya 蓝牙请求远程 handleStopTalk ==> 失败");
        }
    }

    private void handleStopMute(Message msg) {
        if (msg.arg1 == 0) {
            showToast(this, getString(R.string.suc));
        } else {
            showToast(this, getString(R.string.fail));
        }
    }

    /**
     * A successful connect moves on to preview; a failed one calls setConnectTuya again, which
     * posts the next result back here.
     */
    private void handleConnect(Message msg) {
        if (msg.arg1 == 0) {
            preview();
        } else {
            setConnectTuya();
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
     * Both outcomes reset the record icon and re-enable the controls, because recording has ended
     * either way.
     */
    private void handleVideoRecordOver(Message msg) {
        if (msg.arg1 == 0) {
            btnVideotape.setBackgroundResource(R.drawable.videotape_bg);
            showToast(this, getString(R.string.video_record_recording_suc));
            upButtnView(true);
        } else {
            showToast(this, getString(R.string.video_record_recording_fail));
            btnVideotape.setBackgroundResource(R.drawable.videotape_bg);
            upButtnView(true);
        }
    }

    /**
     * Starts the stream at the current clarity. On failure, if countConnect is 3 or more the exit
     * dialog is requested; otherwise countPreview grows and the preview is retried until it
     * reaches 3. For example, the first and second failures retry at once, and the third shows the
     * retry tips through MSG_LOCK_VIDEO_UPDATE.
     */
    private void preview() {
        mCameraP2P.startPreview(videoClarity, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                Log.d(TAG, "start preview onSuccess!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                isPlay = true;
                mySendEmptyMessage(MSG_VIDEO_PREVIEW_SUC);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                Log.d(TAG, "start preview onFailure, errCode@@@@@@@@@@@@@@@@@@@@@@@@@@: " + errCode);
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
     * Registers the doorbell observer, creates the P2P object for the call's device, and looks up
     * the stored serial number and rotation angle. When no stored entry matches, deviceAddr stays
     * null and angle keeps its default 0.
     */
    private void initData() {
        if (TextUtils.isEmpty(mMessageId)) {
            finish();
            return;
        }

        mDoorBellInstance.addObserver(mObserver);
        devId = model.getDevId();
        ITuyaIPCCore instance = TuyaIPCSdk.getCameraInstance();
        // When the camera SDK returns no instance, mCameraP2P stays null; the null checks
        // elsewhere cover this case.
        if (instance != null) {
            mCameraP2P = instance.createCameraP2P(devId);
        }
        boolean geted = false;
        // The loop stops at the first entry whose tuyaDevId equals devId; it runs zero times when
        // the list is null.
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.equals(devId)) {
                deviceAddr = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                angle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
                MyLog.i(TAG, "TuyaDevice angle=" + angle);
                geted = true;
                break;
            }
        }
        if (!geted) {
            MyLog.w(TAG, "未获取到摄像头旋转角度");
        }


    }

    /**
     * Binds all views, starts the connecting animation and the 61-second connect countdown, and
     * shows the caller's device name when one is known. It then either fetches the rotation angle
     * or creates the video view directly, and finally wires the remaining buttons in clickDoor.
     */
    private void initView() {
        tvState = findViewById(R.id.tv_state);
        btnRefuse = findViewById(R.id.btn_refuse);
        btnAccept = findViewById(R.id.btn_accept);
        btnSettingHd = findViewById(R.id.setting_hd_btn);
        btnSpeech = findViewById(R.id.speech_btn);
        btnVoice = findViewById(R.id.voice_btn);
        btnPhotograph = findViewById(R.id.photograph_btn);
        btnVideotape = findViewById(R.id.videotape_btn);
        imgVideo = findViewById(R.id.img_video);
        imgLock = findViewById(R.id.lock_yes);
        lL = findViewById(R.id.ll_1);
        rrTwo = findViewById(R.id.rr_2);
        llBottom = findViewById(R.id.ll_bottom);
        ll3 = findViewById(R.id.ll_3);
        btnStandard = findViewById(R.id.btn_standard);
        btnHigh = findViewById(R.id.btn_high);
        btnBack = findViewById(R.id.btn_back);
        imgBack = findViewById(R.id.img_back);
        speechRl = findViewById(R.id.rl_speech);
        voiceRl = findViewById(R.id.rl_voice);
        photographRl = findViewById(R.id.rl_photograph);
        videotapeRl = findViewById(R.id.rl_videotape);
        speakTv = findViewById(R.id.tv_open_voice);
        picTv = findViewById(R.id.tv_photograph);
        voiceTv = findViewById(R.id.tv_voice);
        tpicRl = findViewById(R.id.rl_tpic);
        tipsRl = findViewById(R.id.rl_tips);
        tpicDormancyRl = findViewById(R.id.rl_tpic_dormancy);
        tpicTimeRl = findViewById(R.id.rl_tpic_time);
        timeTpicBtn = findViewById(R.id.btn_time_tpic);
        mantleRl = findViewById(R.id.rl_mantle);
        clearBtn = findViewById(R.id.btn_clear);
        okBtn = findViewById(R.id.btn_ok);
        tpicTimeStartTv = findViewById(R.id.tv_tpic_time_start);

        // Frame animation shown while the video is connecting; MSG_VIDEO_PREVIEW_SUC and
        // MSG_LOCK_VIDEO_UPDATE hide the image again.
        animationDrawable = (AnimationDrawable) imgVideo.getResources().getDrawable(R.drawable.video);
        imgVideo.setImageDrawable(animationDrawable);
        animationStart("初始化");
        animationDrawableLock = AnimationsContainer.getInstance(R.array.ic_unlock_anim, 10).createProgressDialogAnim(imgLock);
        MyLog.i(TAG, "model.getDevId() = " + model.getDevId());
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(model.getDevId());
        if (deviceBean != null && deviceBean.getName() != null) {
            MyLog.i(TAG, "deviceBean.getName() = " + deviceBean.getName());
            tvState.setText(deviceBean.getName() + " " + getString(R.string.call) + "\n" + getString(R.string.waiting_to_be_answered));
        } else {
            tvState.setText(getString(R.string.call) + "\n" + getString(R.string.waiting_to_be_answered));
        }


        // Refusing ends the call on the SDK side first (hang-up or refusal, chosen in
        // finishDoorbell) and then closes the screen.
        btnRefuse.setOnClickListener((view) -> {
            finishDoorbell();
            finish();
        });

        btnAccept.setOnClickListener((view) -> {
            // A return code of 0 means the call was answered; any other code is turned into a
            // message by ErrorCode.
            int errcode = mDoorBellInstance.answerDoorBellCall(mMessageId);
            MyLog.i(TAG, "调用接听呼叫接口返回错误码 = " + errcode);
            if (errcode == 0) {
                // Set to true here and back to false in onDestroy, so the flag covers the time
                // this call is answered.
                mDoorBellInstance.setIgnoreWhenCalling(true);
                tvState.setText(getString(R.string.tuya_doorbell_answered));
                view.setVisibility(View.GONE);
                llBottom.setVisibility(View.GONE);
                imgLock.setVisibility(View.VISIBLE);
                rrTwo.setVisibility(View.VISIBLE);
                btnSettingHd.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
                imgBack.setVisibility(View.VISIBLE);
                tvState.setVisibility(View.GONE);
                // From now on the refuse button acts as hang-up; finishDoorbell tells the two
                // cases apart by isAnsweredBySelf.
                btnRefuse.setText(R.string.ipc_doorbell_hangup);
            } else {
                showToast(this, ErrorCode.getDoorbellErrorString(this, errcode));
            }
        });

        mVideoView = findViewById(R.id.camera_video_view);
        // The P2P object can only bind to the rendering view once it exists, so binding waits for
        // this callback.
        mVideoView.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object view) {
                super.onCreated(view);
                if (mCameraP2P != null) {
                    mCameraP2P.generateCameraView(view);
                }
            }
        });

        // A negative stored angle triggers the remote lookup, which opens the channel itself when
        // it reports back; otherwise the view is set up now, and isVideoConnection false lets
        // onResume connect.
        if (angle < 0) {
            initAngleIfneed(deviceAddr);
        } else {
            isVideoConnection = false;
            mVideoView.createVideoView(devId);
            MyLog.i(TAG, "视频旋转角度 = " + angle);
            mVideoView.setRotateAngle(angle);
        }


        clickDoor();


    }

    /**
     * Finds the stored entry whose sn equals the argument and asks the lock SDK for that device's
     * photo rotation angle. On success the angle is saved to the server and
     * MSG_TUYA_DEVICE_INIT_OK is posted; a missing angle field or an error posts
     * MSG_TUYA_DEVICE_INIT_FAIL. A message is posted only when some entry matches.
     */
    private void initAngleIfneed(String tuyaDevId) {
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(tuyaDevId)) {
                String deviceSn = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                String devId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                long mhid = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                ITuyaLockManager tuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager.class);
                tuyaLockManager.newVideoLockManagerInstance(devId).getDevicePhotoRotateAngel(new ITuyaResultCallback<com.alibaba.fastjson.JSONObject>() {
                    @Override
                    public void onSuccess(com.alibaba.fastjson.JSONObject result) {
                        MyLog.i(TAG, "getDevicePhotoRotateAngel==" + result.toString());
                        if (result.containsKey("angle")) {
                            // The new angle is kept in the field, so getRotation and the INIT_OK
                            // handler use it.
                            angle = result.getInteger("angle");
                            if (myhandler != null) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("type", "tuya");
                                params.put("device", deviceSn);
                                params.put("tuya_home_id", mhid + "");
                                params.put("tuya_rotation_angle", angle + "");
                                // The HTTP post runs on its own thread to keep the network off the
                                // main thread; INIT_OK is posted only after the server update and
                                // the extra-info refresh, so the channel opens after both.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        String url = "/iot/extra_info_set";
                                        String response = HttpsUtils.sendPostResquest(TuyaCameraDoorBellActivity.this, url, params, "UTF-8");
                                        HttpsUtils.updateExtraInfo(TuyaCameraDoorBellActivity.this);
                                        MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + response);
                                        mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
                                    }
                                };
                                thread.start();
                            }
                        } else {
                            MyLog.e(TAG, "获取视频旋转角度失败，没有旋转角度字段");
                            if (myhandler != null) {
                                mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_FAIL);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        MyLog.e(TAG, "获取视频旋转角度失败，错误码：" + errorCode);
                        if (myhandler != null) {
                            mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_FAIL);
                        }
                    }
                });
                // Only the first matching entry is handled.
                return;
            }
        }
    }

    /**
     * Wires the session prompts, the retry view, the lock long press, the media controls, the
     * clarity menu and the back button.
     */
    private void clickDoor() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing to keep watching hides the question and arms the final 5-second
                // countdown, starting from 6 because the first tick in that branch decrements
                // before it displays.
                mCountTime = 6;
                tpicDormancyRl.setVisibility(View.GONE);
                timeBle = true;
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mySendEmptyMessage(MSG_EXIT_SUC);
            }
        });

        // A manual retry after a failed connection: it resets the preview failure count and the
        // session values, counts the retry, reconnects, and restarts the animation together with a
        // fresh 61-second connect countdown.
        tipsRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mantleRl.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                tipsRl.setVisibility(View.GONE);
                imgVideo.setVisibility(View.VISIBLE);
                tpicTimeStartTv.setVisibility(View.VISIBLE);
                countPreview = 0;
                mSecond = 300; //单位秒
                mCountTime = 10;
                countConnect++;
                setConnectTuya();
                animationStart("视频连接失败，请重试");
            }
        });


        imgLock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed when the 8-second window since
                // the last unlock has not passed.
                if (!checkCanUnlock()) {
                    return false;
                }
                animationDrawableLockStart("unlock()");
                unlock();
                return true;
            }
        });

        speechRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakClick();
            }
        });
        voiceRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteClick();
            }
        });
        photographRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snapShotClick();
            }
        });
        videotapeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 4 seconds of the last record action are ignored; for example, a tap
                // 3500 ms after the last one returns here. The handler also resets the timestamp
                // on each record result.
                long l = System.currentTimeMillis();
                if (l - lastOptTimestamps < SPACE_TIME * 1000) {
                    return;
                }
                lastOptTimestamps = l;
                // Recording starts or stops only when requestPermissions reports that storage
                // permission is granted.
                if (requestPermissions(permissionsStorage)) {
                    recordClick();
                }
            }
        });

        btnSettingHd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iFlag) {
                    ll3.setVisibility(View.VISIBLE);
                    iFlag = false;
                } else {
                    ll3.setVisibility(View.GONE);
                    iFlag = true;
                }
            }
        });

        btnStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setVideoClarity toggles between 4 and 2, so it is called only when the level
                // isn't already standard; the button styling and label update in either case.
                if (videoClarity != 2) {
                    setVideoClarity();
                }
                btnStandard.setBackgroundResource(R.color.teal_200);
                btnHigh.setBackgroundResource(R.color.transf);
                ll3.setVisibility(View.GONE);
                btnSettingHd.setText(R.string.sd_good);
            }
        });

        btnHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the standard button: the toggle runs only when the current level
                // isn't 4.
                if (videoClarity != 4) {
                    setVideoClarity();
                }
                btnStandard.setBackgroundResource(R.color.transf);
                btnHigh.setBackgroundResource(R.color.teal_200);
                ll3.setVisibility(View.GONE);
                btnSettingHd.setText(R.string.hd_good);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDoorbell();
                finish();
            }
        });
    }

    /**
     * animationStop runs first and clears mc, so each call restarts the 61-second connect
     * countdown from its full length.
     */
    private void animationStart(String log) {
        animationStop("animationStart");
        if (animationDrawable != null && !animationDrawable.isRunning()) {
            animationDrawable.start();
            MyLog.e(TAG, "启动远程连接视频动画！" + "log = " + log);
        }
        if (mc == null) {
            countDown = 61;
            mc = new MyCountDownTimer(countDown * 1000, 1000);
            mc.start();
            MyLog.e(TAG, "连接视频倒计时开启！" + "log = " + log);
        }
    }

    /**
     * Stops the connecting animation and cancels the connect countdown, leaving mc null so the
     * next animationStart creates a new one.
     */
    private void animationStop(String log) {
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
            MyLog.e(TAG, "停止远程连接视频动画" + " log = " + log);
        }
        if (mc != null) {
            mc.cancel();
            mc = null;
            MyLog.e(TAG, "连接视频倒计时结束！" + "log = " + log);
        }
    }

    /**
     * Allows one unlock per 8 seconds (SPACE_TIME × 1000 × 2 = 8000 ms). For example, with the
     * last unlock at t=0 a press at t=7000 is refused and a press at t=8000 is accepted and
     * becomes the new mark.
     */
    private boolean checkCanUnlock() {
        long l = System.currentTimeMillis();
        if (l - lastOptTimestampsUnlock < SPACE_TIME * 1000 * 2) {

            return false;
        }
        lastOptTimestampsUnlock = l;
        return true;
    }

    /**
     * Called after a confirmed unlock: it restarts the 8-second guard from now and, once that time
     * has passed, posts MSG_UNLOCK_TIME from the timer thread to reset the lock icon.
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
        }, SPACE_TIME * 1000 * 2);
    }

    /**
     * Drives the connecting caption and finishes the screen when 61 seconds pass without a preview
     * success, since MSG_VIDEO_PREVIEW_SUC cancels it before then.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String timeStr = getString(R.string.tipc_time_1);
            // Picks one of three captions from the remaining milliseconds modulo 3 and appends the
            // remaining whole seconds. For example, 59000 ms gives remainder 2, so the caption is
            // tipc_time_2 followed by "(59)".
            long remainder = (millisUntilFinished % 3);
            if (remainder == 0) {
                timeStr = getString(R.string.tipc_time_1);
            } else if (remainder == 2) {
                timeStr = getString(R.string.tipc_time_2);
            } else {
                timeStr = getString(R.string.tipc_time_3);
            }
            timeStr = timeStr + "(" + (millisUntilFinished / 1000) + ")";
            tpicTimeStartTv.setText(timeStr);

        }

        @Override
        public void onFinish() {
            finish();
        }
    }

    /**
     * Static, and holds the activity only through a WeakReference, so queued messages don't keep a
     * finished activity alive; every message is dropped once the activity has been collected.
     */
    private static class Myhandler extends Handler {
        private WeakReference<TuyaCameraDoorBellActivity> wf = null;

        public Myhandler(TuyaCameraDoorBellActivity activity) {
            wf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_VIDEO_PREVIEW_SUC:
                    // Video is up: stop the connect animation and countdown, hide the overlays and
                    // enable the answer button.
                    wf.get().animationStop("MSG_VIDEO_PREVIEW_SUC");
                    wf.get().tipsRl.setVisibility(View.GONE);
                    wf.get().mantleRl.setVisibility(View.GONE);
                    wf.get().imgVideo.setVisibility(View.GONE);
                    wf.get().tpicTimeStartTv.setVisibility(View.GONE);
                    wf.get().btnAccept.setEnabled(true);
                    wf.get().btnAccept.setBackgroundResource(R.mipmap.phone_yes);

                    // The guard starts the viewing countdown once per connection;
                    // MSG_LOCK_VIDEO_UPDATE clears it again.
                    if(!wf.get().downTimerBl){
                        wf.get().downTimerBl = true;
                        sendEmptyMessage(MSG_UPDATE_BRUSH_TIEM);
                        MyLog.e(TAG, "启动倒计时 ==> MSG_UPDATE_BRUSH_TIEM");
                    }
                    break;
                case MSG_UNLOCK_FAIL:
                    wf.get().animationDrawableLockStop("MSG_UNLOCK_FAIL");
                    wf.get().updateUnlockIv(false);
                    // The "error" extra is set only on the second failed unlock command; without
                    // it the failure came from the 20-second timeout, so the overtime text is
                    // shown.
                    String str = msg.getData().getString("error");
                    if (str != null) {
                        MyLog.i(TAG, "error = " + str);
                        wf.get().showToast(wf.get(), str);
                    } else {
                        MyLog.i(TAG, "showToast = " + R.string.unlock_overtime);
                        wf.get().showToast(wf.get(), R.string.unlock_overtime);

                    }
                    break;
                case MSG_EXIT_SUC:
                    // Disconnects and destroys the channel before finishing; the disconnect result
                    // is only logged.
                    if (wf.get().mCameraP2P != null) {
                        wf.get().mCameraP2P.disconnect(new OperationDelegateCallBack() {
                            @Override
                            public void onSuccess(int sessionId, int requestId, String data) {
                                MyLog.i(TAG, "mCameraP2P 断开成功 = " + data);
                            }

                            @Override
                            public void onFailure(int i, int i1, int i2) {
                                MyLog.i(TAG, "mCameraP2P 断开失败  i =" + i + " i1 =" + i1 + " i2 =" + i2);
                            }
                        });
                        wf.get().mCameraP2P.destroyP2P();
                    }
                    wf.get().finish();
                    break;
                case MSG_UNLOCK_SUC:
                    wf.get().animationDrawableLockStop("MSG_UNLOCK_SUC");
                    // Starts the 8-second guard so the next unlock waits, and schedules the icon
                    // reset.
                    wf.get().unlockStatusReset();
                    wf.get().updateUnlockIv(true);
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.unlock_suc));
                    break;
                case MSG_UPDATE_BRUSH_TIEM:
                    wf.get().startCountdown();
                    break;
                case MSG_TUYA_DEVICE_INIT_OK:
                    wf.get().isVideoConnection = true;
                    if (wf.get().isVideoConnection) {
                        MyLog.i(TAG, "MSG_TUYA_DEVICE_INIT_OK --- 连接 P2P 通道");
                        wf.get().mVideoView.createVideoView(wf.get().devId);
                        wf.get().mVideoView.setRotateAngle(wf.get().angle);
                        wf.get().setConnectTuya();
                    }
                    break;
                case MSG_LOCK_VIDEO_UPDATE:
                    // The connection failed: stop the connecting animation and show the retry
                    // tips.
                    wf.get().animationStop("MSG_LOCK_VIDEO_UPDATE");

                    wf.get().imgVideo.setVisibility(View.GONE);
                    wf.get().tpicTimeStartTv.setVisibility(View.GONE);
                    wf.get().tipsRl.setVisibility(View.VISIBLE);
                    // Cancels and resets the viewing countdown so the next connection gets a full
                    // 300 seconds, and clears downTimerBl so the next preview success starts it
                    // again.
                    if (wf.get().mSecond > 0) {
                        wf.get().downTimerBl = false;
                        wf.get().cancelCountdown();
                        wf.get().tpicRl.setVisibility(View.GONE);
                        wf.get().tpicDormancyRl.setVisibility(View.GONE);
                        wf.get().tpicTimeRl.setVisibility(View.GONE);
                        wf.get().mSecond = 300; //单位秒
                        wf.get().mCountTime = 10;
                        wf.get().mantleRl.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_EXIT:
                    wf.get().finish();
                    break;
                // A negative angle is replaced with 0, so later uses of angle get no rotation.
                // The video view is then created and the P2P connection opened.
                case MSG_TUYA_DEVICE_INIT_FAIL:
                    // Replaces a negative angle with 0, so rotation-dependent calls after this
                    // point use 0.
                    if (wf.get().angle < 0) {
                        wf.get().angle = 0;
                    }
                    wf.get().mVideoView.createVideoView(wf.get().devId);
                    wf.get().mVideoView.setRotateAngle(wf.get().angle);
                    wf.get().setConnectTuya();
                    break;
                case MSG_EXIT_DIALOG:
                    wf.get().exitDialog(wf.get().getString(R.string.lock_dormant));
                    break;
                case MSG_LOCK_DORMANT_MANY:
                    wf.get().exitDialog(wf.get().getString(R.string.lock_dormant_many));
                    break;
                case MSG_TUYA_RETRY_UNLOCK:
                    wf.get().unlock();
                    break;
                case MSG_UNLOCK_TIME:
                    wf.get().animationDrawableLockStop("MSG_UNLOCK_TIME");
                    wf.get().updateUnlockIv(false);
                    break;
                // Codes 2017–2054 come from MessageUtil.getMessage(code, arg1), where arg1 0 means
                // the SDK call succeeded and 1 means it failed.
                case 2022://开始对讲
                    wf.get().handleStartTalk(msg);
                    break;
                case 2023://停止对讲
                    wf.get().handleStopTalk(msg);
                    break;
                case 2024://静音切换
                    wf.get().handleMute(msg);
                    break;
                case 2033://P2P 连接结果
                    wf.get().handleConnect(msg);
                    break;
                case 2017://截图结果
                    wf.get().handlesnapshot(msg);
                    break;
                case 2054://清晰度切换
                    wf.get().handleClarity(msg);
                    break;
                case 2020://录制结束
                    wf.get().lastOptTimestamps = System.currentTimeMillis();//记录上次操作时间
                    wf.get().handleVideoRecordOver(msg);
                    break;
                case 2018://录制失败
                    wf.get().lastOptTimestamps = System.currentTimeMillis();//记录上次操作时间
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording_fail));
                    break;
                case 2019://开始录制成功
                    wf.get().lastOptTimestamps = System.currentTimeMillis();//记录上次操作时间
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.video_record_recording));
                    wf.get().btnVideotape.setBackgroundResource(R.drawable.videotape_yes_bg);
                    wf.get().upButtnView(false);
                    break;
                default:
                    break;
            }
        }
    }


    /**********************************************************
     * 开锁
     ************************************************************/
    private void updateUnlockIv(boolean b) {
        // Puts the lock image back on its first frame once its animation has stopped.
        if (b) {
            imgLock.setImageDrawable(getDrawable(R.mipmap.unlock_anim_0));
        } else {
            imgLock.setImageDrawable(getDrawable(R.mipmap.unlock_anim_0));
        }


    }

    /**
     * Ends the call in the SDK: a call this device answered is hung up, any other call is refused.
     * It runs from the refuse and back buttons, from onBackPressed and from onDestroy.
     */
    private void finishDoorbell() {
        MyLog.i(TAG, "门铃呼叫结束！！！");
        if (isAnsweredBySelf()) {
            int errorCode = mDoorBellInstance.hangupDoorBellCall(mMessageId);
            MyLog.i(TAG, "挂断门铃呼叫！！！ 错误码： " + errorCode);
        } else {
            mDoorBellInstance.refuseDoorBellCall(mMessageId);
            MyLog.i(TAG, "拒接门铃呼叫！！！");
        }
    }

    /**
     * Starts the lock animation only when it exists and is not already running; the stop method
     * below mirrors this check.
     */
    private void animationDrawableLockStart(String log) {
        if (animationDrawableLock != null && !animationDrawableLock.isRunning()) {
            animationDrawableLock.start();
            MyLog.i(TAG, "开锁动画启动 ---" + log);
        }
    }

    private void animationDrawableLockStop(String log) {
        if (animationDrawableLock != null && animationDrawableLock.isRunning()) {
            animationDrawableLock.stop();
            MyLog.i(TAG, "开锁动画停止---" + log);
        }
    }


    /**
     * Back ends the call in the SDK before the default handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        MyLog.i(TAG, "----onBackPressed----");
        finishDoorbell();
        super.onBackPressed();
    }

    /**
     * Reads the current model again by message id, so a call that is no longer known counts as not
     * answered here.
     */
    private boolean isAnsweredBySelf() {
        TYDoorBellCallModel callModel = mDoorBellInstance.getCallModelByMessageId(mMessageId);
        if (callModel == null) {
            return false;
        }
        return callModel.isAnsweredBySelf();
    }

    /**
     * Each callback acts only on events for this screen's message id, and each one closes the
     * screen.
     */
    private final TuyaSmartDoorBellObserver mObserver = new TuyaSmartDoorBellObserver() {
        @Override
        public void doorBellCallDidCanceled(TYDoorBellCallModel callModel, boolean expired) {
            if (callModel.getMessageId().equals(mMessageId)) {
                if (expired) {
                    MyLog.i(TAG, "Automatically hang up when the doorbell expires");
                } else {
                    MyLog.i(TAG, "The doorbell was cancelled by the device");
                }
                finish();
            }
        }

        @Override
        public void doorBellCallDidHangUp(TYDoorBellCallModel callModel) {
            if (callModel.getMessageId().equals(mMessageId)) {
                Toast.makeText(TuyaCameraDoorBellActivity.this, getString(R.string.tuya_hung_up), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void doorBellCallDidAnsweredByOther(TYDoorBellCallModel callModel) {
            MyLog.i(TAG, "doorBellCallDidAnsweredByOther+++++++++++");
            if (callModel.getMessageId().equals(mMessageId)) {
                // Answered on another device: the call is refused locally so this client drops
                // out.
                mDoorBellInstance.refuseDoorBellCall(callModel.getMessageId());
                finish();
            }
        }
    };

    private AbsP2pCameraListener p2pCameraListener = new AbsP2pCameraListener() {
        @Override
        public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
            if (mCameraP2P != null) {
                int length = pcm.capacity();
                Log.d(TAG, "receiveSpeakerEchoData pcmlength " + length + " sampleRate " + sampleRate);
                byte[] pcmdata = new byte[length];
                pcm.get(pcmdata, 0, length);
                mCameraP2P.sendAudioTalkData(pcmdata, length);
            }
        }

        @Override
        public void onSessionStatusChanged(Object o, int sessionId, int sessionStatus) {
            super.onSessionStatusChanged(o, sessionId, sessionStatus);
            MyLog.i(TAG, "camera = " + o + " sessionId = " + sessionId + " sessionStatus = " + sessionStatus);
            // The two values logged as connection timeouts lead to the retry tips; the value
            // logged as closed by the device shows the exit dialog. Other statuses are only
            // logged.
            switch (sessionStatus) {
                case -13:
                case -3:
                    isPlay = false;
                    MyLog.e(TAG, "P2P连接超时");
                    mySendEmptyMessage(MSG_LOCK_VIDEO_UPDATE);
                    break;
                case -12:
                    MyLog.e(TAG, "P2P连接被设备关闭");
                    mySendEmptyMessage(MSG_EXIT_DIALOG);
                    break;

            }

        }
    };


    /**
     * Registers the session listener and rebinds the rendering view. If a connection is in
     * progress the preview is restarted; otherwise a low-power device is woken and, when the angle
     * was already known, the channel is opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraP2P != null) {
            mCameraP2P.registerP2PCameraListener(p2pCameraListener);
            mCameraP2P.generateCameraView(mVideoView.createdView());
            if (mCameraP2P.isConnecting()) {
                // This overload takes no clarity, unlike the one in preview().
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
                ITuyaIPCCore instance = TuyaIPCSdk.getCameraInstance();
                if (instance != null && instance.isLowPowerDevice(devId)) {
                    ITuyaIPCDoorbell ipcDoorbell = TuyaIPCSdk.getDoorbell();
                    if (ipcDoorbell != null) {
                        ipcDoorbell.wirelessWake(devId);
                    }
                }
                // When isVideoConnection is true, the channel is opened by the angle-lookup
                // handlers instead, so it is skipped here.
                if (!isVideoConnection){
                    MyLog.i(TAG, "onResume --- 连接 P2P 通道");
                    setConnectTuya();
                }
            }
        }
    }

    /**
     * Opens the P2P channel for devId and reports the outcome as code 2033 to handleConnect, which
     * previews on success or reconnects on failure.
     */
    private void setConnectTuya(){
        mCameraP2P.connect(devId, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int i, int i1, String s) {
                mySendMessage(MessageUtil.getMessage(2033, 0));
            }

            @Override
            public void onFailure(int i, int i1, int i2) {
                mySendMessage(MessageUtil.getMessage(2033, 1));
            }
        });
    }

    /**
     * Stops talk and preview, drops the session listener and disconnects, unless
     * Constants.isPermission is set; speakClick clears that flag before it starts talking.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!Constants.isPermission) {
            mVideoView.onPause();
            if (mCameraP2P != null) {
                if (isSpeaking) {
                    mCameraP2P.stopAudioTalk(null);
                }
                // stopPreview is asynchronous, so isPlay is cleared right away without waiting for
                // its result.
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


    /**
     * Leaving the screen posts MSG_EXIT, so the call screen finishes whenever it stops being
     * visible; onDestroy then ends the call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mySendEmptyMessage(MSG_EXIT);

    }

    @Override
    protected void onDestroy() {
        // Ending the call here covers every way the screen closes, including timers, dialogs and
        // observer callbacks.
        finishDoorbell();
        cancelCountdown();
        if (tuyaUnlocTimer != null) {
            tuyaUnlocTimer.cancel();
            tuyaUnlocTimer = null;
        }
        if (myhandler != null) {
            // Queued messages are dropped before the P2P object and the listeners are torn down,
            // so none of them runs on a closing screen.
            myhandler.removeCallbacksAndMessages(null);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraP2P != null) {
            mCameraP2P.destroyP2P();//销毁p2p通道
        }
        if (tuyaDevice != null) {
            tuyaDevice.unRegisterDevListener();//注销监听
        }
        if (mDoorBellInstance != null) {
            mDoorBellInstance.removeObserver(mObserver);//注销监听
            // Undoes the flag set when the call was answered.
            mDoorBellInstance.setIgnoreWhenCalling(false);
        }
        CameraDoorbellManager.getInstance().resetReceiveStatus();
        if (animationDrawableLock != null && animationDrawableLock.isRunning()) {
            animationDrawableLock.stop();
            animationDrawableLock = null;
            MyLog.i(TAG, "开锁动画停止--- onDestroy");
        }
        if (unlockRestTimer != null) {
            unlockRestTimer.cancel();
            unlockRestTimer = null;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
        // The countdown is cancelled but mc is not set to null; it is not used again after
        // destroy.
        if (mc != null) {
            mc.cancel();
            MyLog.e(TAG, "连接视频倒计时结束！" + "log = onDestroy");
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        countConnect = 0;



        MyLog.i(TAG, TAG + "---onDestroy---");
        super.onDestroy();
    }

    /**
     * Toggles local MP4 recording into the storage directory under TuyaMedia/devId. Start reports
     * 2019 on success and 2018 on failure; stop saves a type-1 media record with the returned path
     * and the start time, then reports 2020 with arg1 0 or 1.
     */
    private void recordClick() {
        if (!isRecording) {
            String path = Utils.getStorageDir() + "/TuyaMedia/" + devId + '/';
            File file = new File(path);
            // mkdirs also creates any missing parent directories for the device folder.
            if (!file.exists()) {
                file.mkdirs();
            }
            // Taken before the start call so the saved record carries the time recording began,
            // not the time it stopped.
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
            recordStatue(true);
        } else {
            mCameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    // isRecording is cleared on both stop outcomes, so the next tap always tries
                    // to start a new recording.
                    isRecording = false;
                    TuyaMediaBean tuyaMediaBean = new TuyaMediaBean();
                    tuyaMediaBean.type = 1;
                    tuyaMediaBean.tuyaDevId = devId;
                    tuyaMediaBean.path = data;
                    tuyaMediaBean.ts = tuyaVideoFileTs;
                    DBUtils.addTuyaMedia(TuyaCameraDoorBellActivity.this, tuyaMediaBean);
                    mySendMessage(MessageUtil.getMessage(2020, 0));
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    isRecording = false;
                    mySendMessage(MessageUtil.getMessage(2020, 1));
                }
            });
            recordStatue(false);
        }
    }

    private void recordStatue(boolean status) {
    }

    /**
     * Takes a live snapshot into the same folder as the recordings and, on success, saves a type-0
     * media record with the returned path, then reports 2017 with arg1 0 or 1.
     */
    private void snapShotClick() {
        String path = Utils.getStorageDir() + "/TuyaMedia/" + devId + '/';
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Captured before the call because the callback runs later, and the timestamp must mark
        // the tap time.
        final long currentTs = System.currentTimeMillis();
        mCameraP2P.snapshot(path, this, ICameraP2P.PLAYMODE.LIVE, getRotation(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                TuyaMediaBean tuyaMediaBean = new TuyaMediaBean();
                tuyaMediaBean.type = 0;
                tuyaMediaBean.tuyaDevId = devId;
                tuyaMediaBean.path = data;
                tuyaMediaBean.ts = currentTs;
                DBUtils.addTuyaMedia(TuyaCameraDoorBellActivity.this, tuyaMediaBean);
                mySendMessage(MessageUtil.getMessage(2017, 0));
                Log.i(TAG, "snapshot :" + data);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                mySendMessage(MessageUtil.getMessage(2017, 1));
            }
        });
    }

    /**
     * Maps degrees to the SDK's rotation index: 0→0, 90→1, 180→2, 270→3. Any other angle, such as
     * 45 or a negative value, falls to the default and gives 0.
     */
    private int getRotation() {
        int rotation = 0;
        switch (angle) {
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
            default:
                break;
        }
        return rotation;
    }

    /**
     * Requests the opposite of the current mute state (1 muted, 0 sound on); on success
     * previewMute takes the value the SDK reports back, and handleMute picks the icon from it.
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
     * Stops talk when active; isSpeaking is cleared on either stop outcome. Otherwise talk starts
     * only with record-audio permission, and without it the permission is requested with request
     * code 11.
     */
    private void speakClick() {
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
        } else {
            if (Constants.hasRecordPermission()) {
                // Cleared before talking so onPause goes back to its full teardown.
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
                Constants.requestPermission(this, Manifest.permission.RECORD_AUDIO, 11, getString(R.string.open_recording));
            }
        }
    }

    /**
     * Asks for the other level (4 becomes 2, anything else becomes 4) and stores the level the SDK
     * returns on success.
     */
    private void setVideoClarity() {
        int clarity = videoClarity == 4 ? 2 : 4;
        mCameraP2P.setVideoClarity(clarity, new OperationDelegateCallBack() {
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

    /**
     * Shows one modal dialog with the given text, whose only button finishes the screen; later
     * calls return early while a dialog exists.
     */
    private void exitDialog(String ts){
        if(dialog != null){
            return;
        }
        if (dialog == null) {
            dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip),
                    ts, getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                // Outside touches and back cannot dismiss it, so the ok button is the only way
                // out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }

        }
    }


    /**
     * Sends the remote unlock command and arms a 20-second timeout that reports failure unless a
     * data-point report cancels it first. A command error is retried once after 1 second;
     * MSG_TUYA_RETRY_UNLOCK calls this method again, which replaces the timer and restarts the 20
     * seconds.
     */
    private void unlock() {
        if (tuyaUnlocTimer != null) {
            tuyaUnlocTimer.cancel();
        }
        tuyaUnlocTimer = new Timer();
        tuyaUnlocTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread, the command callback and the device listener all clear
                // tuyaUnlocTimer under the activity's lock, so whichever clears it first decides
                // whether success or timeout is posted.
                synchronized (TuyaCameraDoorBellActivity.this) {
                    if (tuyaUnlocTimer == null) {
                        return;
                    }
                    tuyaUnlocTimer = null;
                }
                mySendEmptyMessage(MSG_UNLOCK_FAIL);
            }
        }, 20 * 1000);

        // onSuccess only means the command was sent; the unlock is confirmed later by the device's
        // data-point report in iDevListener.
        ITuyaLockManager tuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager.class);
        /** remote lock **/
        tuyaLockManager.newVideoLockManagerInstance(devId).remoteLock(true, true, new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMsg) {
                MyLog.e(TAG, "tuya开锁命令发送失败 code = " + errorCode + " error = " + errorMsg);
                // One retry is allowed; the second error resets the counter, stops the timeout and
                // reports the SDK's error message.
                if (retryCount < 1) {
                    if (myhandler != null) {
                        retryCount++;
                        myhandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
                    }
                } else {
                    retryCount = 0;
                    synchronized (TuyaCameraDoorBellActivity.this) {
                        if (tuyaUnlocTimer != null) {
                            tuyaUnlocTimer.cancel();
                            tuyaUnlocTimer = null;
                        }
                    }
                    if (myhandler != null) {
                        Message msg = new Message();
                        msg.what = MSG_UNLOCK_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", errorMsg);
                        msg.setData(bundle);
                        mySendMessage(msg);
                    }
                }


            }

            @Override
            public void onSuccess() {
                // Resetting the counter gives the next unlock press its own retry.
                retryCount = 0;
                MyLog.i(TAG, "tuya开锁命令发送成功");

            }

        });
    }


    /**
     * Listens for the device's data-point updates; only the unlock report is acted on, and the
     * other callbacks only log.
     */
    private final IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            Log.i(TAG, "onDpUpdate------devId=" + devId + ",dpStr=" + dpStr);
            if (devId.equals(devId)) {
                try {
                    JSONObject jsonObject = new JSONObject(dpStr);
                    // An unlock report counts as success only while the timeout is pending, so a
                    // late report after a timeout or failure posts nothing.
                    if (jsonObject.has("10")) {//开锁信息上报
                        synchronized (TuyaCameraDoorBellActivity.this) {
                            if (tuyaUnlocTimer != null) {
                                tuyaUnlocTimer.cancel();
                                tuyaUnlocTimer = null;
                                mySendEmptyMessage(MSG_UNLOCK_SUC);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + online);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId + ",status=" + status);
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            Log.i(TAG, "onNetworkStatusChanged------devId=" + devId);
        }

        @Override
        public void onRemoved(String devId) {

        }
    };
}
