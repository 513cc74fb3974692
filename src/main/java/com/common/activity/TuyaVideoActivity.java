/*
 * Plays one cloud-stored video message from a camera device, using the media URL, key, device id
 * and rotation angle passed in the launching intent. onCreate reads those extras, builds the
 * handler and cache path, binds the views, then asks the IPC SDK for a video message player,
 * attaches it to the camera view and creates a cloud device. SDK callbacks never touch views
 * directly: they post codes to MyHandler. On the main thread, device creation starts playback, a
 * successful start hides the progress bar, and an error or the end of playback closes the screen.
 * Mute state lives in previewMute and is refreshed from the SDK's reply.
 */
package com.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.common.R;
import com.common.utils.MessageUtil;
import com.common.utils.MyLog;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCMsg;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.IRegistorIOTCListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationCallBack;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.msgvideo.ITYCloudVideo;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;

import java.lang.ref.WeakReference;

/**
 * Plays a Tuya cloud video message
 */
public class TuyaVideoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TuyaVideoActivity";
    /* finish video preview */
    private static final int MSG_PLAY_FINISH = 1001;
    /* cloud video device created */
    private static final int MSG_CLOUD_VIDEO_DEVICE = 1000;
    /* current video preview failure */
    private static final int MSG_PLAY_ERROR = 1002;
    /* video play success */
    private static final int MSG_PLAY_SUC = 1003;
    /* operation success */
    private static final int OPERATE_SUCCESS = 1;
    /* operation fail */
    private static final int OPERATE_FAIL = 0;
    private ProgressBar mProgressBar;
    private TuyaCameraView mCameraView;
    private ITYCloudVideo mCloudVideo;
    private ImageView muteImg;
    /**
     * Key passed with playUrl to playVideo, read from the "mediaKey" extra.
     */
    private String encryptKey;
    /**
     * Application cache directory handed to createCloudDevice; initData sets it before
     * initCloudCamera runs.
     */
    private String cachePath;
    private int previewMute = 1; // 1 no voice 0 voice
    private ImageView playImageView;
    private String playUrl;
    private String mDevId;
    /**
     * Rotation applied to the camera view in initview; it is 0 when the intent has no "angle"
     * extra.
     */
    private int angle;
    /**
     * Created in initData and cleared in onDestroy; once it is null, mySendMessage and
     * mySendEmptyMessage drop messages, so callbacks arriving after destruction do nothing.
     */
    private MyHandler myHandler = null;
    private Button backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_video);
        playUrl = getIntent().getStringExtra("mediaUrl");
        encryptKey = getIntent().getStringExtra("mediaKey");
        mDevId = getIntent().getStringExtra("tuya_dev_id");
        angle = getIntent().getIntExtra("angle", 0);
        // Order matters: initData must create the handler and cache path, and initview must create
        // mCameraView, before initCloudCamera uses both.
        initData();
        initview();
        initCloudCamera();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending play results are removed before the handler is nulled, so nothing queued reaches
        // a finishing activity.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        // Player teardown: stop playback, drop the frame listener, then release the cloud video;
        // skipped when the SDK gave no player.
        if (mCloudVideo != null) {
            mCloudVideo.stopVideo(null);
            mCloudVideo.removeOnDelegateP2PCameraListener();
            mCloudVideo.deinitCloudVideo();
        }
    }


    private void initData() {
        cachePath = this.getApplication().getCacheDir().getPath();
        myHandler = new MyHandler(this);
    }

    private void initCloudCamera() {
        ITuyaIPCMsg iTuyaIPCMsg = TuyaIPCSdk.getMessage();
        // If the SDK returns no message interface, mCloudVideo stays null, no cloud device is
        // created and the progress bar keeps showing.
        if (iTuyaIPCMsg != null) {
            mCloudVideo = iTuyaIPCMsg.createVideoMessagePlayer();
        }

        if (mCloudVideo != null) {
            // The listener only forwards frames to the base class behaviour.
            mCloudVideo.registerP2PCameraListener(new AbsP2pCameraListener() {
                @Override
                public void receiveFrameDataForMediaCodec(int i, byte[] bytes, int i1, int i2, byte[] bytes1, boolean b, int i3) {
                    super.receiveFrameDataForMediaCodec(i, bytes, i1, i2, bytes1, b, i3);
                }

            });

            // The player renders into the view that initview created for mDevId; the cast is
            // needed because generateCloudCameraView takes an IRegistorIOTCListener.
            mCloudVideo.generateCloudCameraView((IRegistorIOTCListener) mCameraView.createdView());
            // create cloud storage camera
            mCloudVideo.createCloudDevice(cachePath, mDevId, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                    /* cloud device created, start playing */
                    mySendMessage(MessageUtil.getMessage(MSG_CLOUD_VIDEO_DEVICE, OPERATE_SUCCESS));
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    // The failure code i2 is logged, and the screen then closes through
                    // MSG_PLAY_ERROR.
                    MyLog.e(TAG, "createCloudDevice failed: " + i2);
                    mySendEmptyMessage(MSG_PLAY_ERROR);
                }
            });
        }
    }

    private void initview() {
        muteImg = (ImageView) findViewById(R.id.camera_mute);
        mProgressBar = (ProgressBar) findViewById(R.id.camera_cloud_video_progressbar);
        mCameraView = (TuyaCameraView) findViewById(R.id.camera_cloud_video_view);
        mCameraView.createVideoView(mDevId);
        backBtn = (Button) findViewById(R.id.btn_back);
        playImageView = (ImageView) findViewById(R.id.imgview_play);
        mProgressBar.setVisibility(View.VISIBLE);
        mCameraView.setRotateAngle(angle);
        playImageView.setVisibility(View.GONE);
        muteImg.setSelected(true);
        muteImg.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        playImageView.setOnClickListener(this);
    }

    /**
     * Requests the opposite of previewMute (1 becomes 0, 0 becomes 1). previewMute is not flipped
     * locally but set from the "mute" field of the SDK's JSON reply, so the icon follows what the
     * player reports.
     */
    private void muteClick() {
        if (mCloudVideo != null) {
            mCloudVideo.setCloudVideoMute(previewMute == 1 ? 0 : 1, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s) {
                    // If the reply is not JSON or has no "mute" field, the exception is printed
                    // and no message is sent, so the icon stays as it was.
                    try {
                        Object result = JSONObject.parseObject(s).get("mute");
                        previewMute = Integer.valueOf(result.toString());
                        // 2024: mute result, arg1 0 = success
                        mySendMessage(MessageUtil.getMessage(2024, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, int i1, int i2) {
                    // arg1 1 makes handleMute show the failure toast.
                    mySendMessage(MessageUtil.getMessage(2024, 1));
                }
            });


        }
    }

    /**
     * Runs on the main thread. A selected icon means muted (previewMute 1), matching the selected
     * state initview sets for the starting value of 1.
     */
    private void handleMute(Message msg) {
        if (msg.arg1 == 0) {
            muteImg.setSelected(previewMute == 1 ? true : false);
        } else {
            showToast(TuyaVideoActivity.this, getString(R.string.fail));
        }
    }

    /**
     * play the cloud video
     */
    private void startplay() {

        if (mCloudVideo != null) {



            // Plays playUrl from position 0 with encryptKey. The first callback reports whether
            // playback started, the second reports when it ends or breaks, and both only post
            // handler messages.
            mCloudVideo.playVideo(playUrl, 0, encryptKey, new com.tuya.smart.camera.camerasdk.typlayer.callback.OperationCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s, Object o) {
                    MyLog.i(TAG, "playVideo onsuccess");
                    mySendEmptyMessage(MSG_PLAY_SUC);
                }

                @Override
                public void onFailure(int i, int i1, int i2, Object o) {
                    MyLog.e(TAG, "播放视频操作失败，错误码：" + i2);
                    mySendEmptyMessage(MSG_PLAY_ERROR);
                }
            }, new com.tuya.smart.camera.camerasdk.typlayer.callback.OperationCallBack() {
                @Override
                public void onSuccess(int i, int i1, String s, Object o) {
                    MyLog.i(TAG, "finish onsuccess");
                    mySendEmptyMessage(MSG_PLAY_FINISH);
                }

                @Override
                public void onFailure(int i, int i1, int i2, Object o) {
                    MyLog.e(TAG, "视频播放出错，错误码：" + i2);
                    mySendEmptyMessage(MSG_PLAY_ERROR);
                }
            });


        }
    }

    /**
     * click listening events
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_mute:
                muteClick();
                break;
            case R.id.camera_cloud_video_view:
                if (mCloudVideo != null) {
                    // Clicks on the view are disabled while paused, so a second pause cannot fire;
                    // tapping the play image resumes playback and enables them again.
                    mCameraView.setClickable(false);
                    mCloudVideo.pauseVideo(null);
                }
                break;
            case R.id.imgview_play:
                mCloudVideo.resumeVideo(null);
                playImageView.setVisibility(View.GONE);
                mCameraView.setClickable(true);
                break;
            case R.id.btn_back:
                finish();
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive.
     */
    private static class MyHandler extends Handler {
        public WeakReference<TuyaVideoActivity> wf = null;

        public MyHandler(TuyaVideoActivity activity) {
            wf = new WeakReference<TuyaVideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            if (wf.get() == null)
                return;
            switch (msg.what) {
                case 2024: //voice switch callback
                    wf.get().handleMute(msg);
                    break;
                // Playback starts only after the cloud device exists, which is why startplay is
                // driven from here and not from onCreate.
                case MSG_CLOUD_VIDEO_DEVICE:
                    //cloud device created, start playing
                    wf.get().startplay();
                    break;
                case MSG_PLAY_SUC:
                    wf.get().mProgressBar.setVisibility(View.GONE);
                    break;
                case MSG_PLAY_ERROR://error, exit
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.play_error));
                    wf.get().finish();
                    break;
                // The end of playback shows the replay image and then closes the screen.
                case MSG_PLAY_FINISH:
                    wf.get().playImageView.setVisibility(View.VISIBLE);
                    wf.get().finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The null check lets callbacks that arrive after onDestroy be ignored.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgNum) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(msgNum);
        }
    }
}
