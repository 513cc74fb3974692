/*
 * Plays a bundled tutorial video on a SurfaceView sized to a 16:9 frame, then lets the user move
 * on to the fingerprint or vein enrolment screen. initData prepares the MediaPlayer from an asset
 * and registers this activity as the surface callback, which attaches the display once the surface
 * exists. The play button starts playback and hides itself; on completion the player rewinds, the
 * button reappears and a preference records that the video was watched. canPlay blocks restarting
 * mid-video, onStop pauses and onDestroy releases the player. The isVein extra changes the title
 * and is passed on to the next screen.
 */
package com.common.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.bluetoothlock.AddFingerPrintActivity;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;

public class FingerAddVideoActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private final String TAG = FingerAddVideoActivity.class.getSimpleName();
    private final int REQEST_CODE = 1000;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    private Button backBtn = null;
    private Button venaBtn = null;
    private Button playBtn = null;
    /**
     * True while the player is paused or finished; play() clears it, so a second tap during
     * playback does nothing.
     */
    private boolean canPlay = true;
    private boolean isVein = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_add_video);
        isVein = getIntent().getBooleanExtra("isVein", false);
        initView();
        initData();
    }

    @Override
    protected void onStop() {
        stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(mediaPlayer != null){
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    private void initData() {

        mediaPlayer = new MediaPlayer();
        // Registering the callback is what later binds the player output in surfaceCreated;
        // without it the video would play with no picture.
        surfaceView.getHolder().addCallback(this);
        surfaceHolder = surfaceView.getHolder();

        mediaPlayer.reset();
        try {
            //此2步是设置播放的视频源
            AssetFileDescriptor afd = getAssets().openFd("venalock.mp4");
            // The video is a slice of the package file, so the offset and length are needed along
            // with the descriptor.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Synchronous prepare, so play() can start at once; any failure here, such as a
            // missing asset, is only printed and leaves the player unprepared.
            mediaPlayer.prepare();
            // Parks the player at the 1 ms position, ready for the first play.
            mediaPlayer.seekTo(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                MyLog.i(TAG, " mediaPlayer.setOnCompletionListener");

                if(mediaPlayer != null){
                    mediaPlayer.seekTo(1);

                    playBtn.setVisibility(View.VISIBLE);
                    // Only the first completion ever writes the flag; later completions find it
                    // already true and skip this block.
                    if(!SpUtils.getVideostate(FingerAddVideoActivity.this)){
                        SpUtils.setVideostate(FingerAddVideoActivity.this, true);
                        venaBtn.setTextColor(getResources().getColor(R.color.white));
                        venaBtn.setEnabled(true);
                    }
                    canPlay = true;

                }
            }
        });
    }

    private void initView() {

        surfaceView = (SurfaceView) findViewById(R.id.sf_lock);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width;
        int height;
        if(metrics.widthPixels < metrics.heightPixels) {
            width = metrics.widthPixels;
            // Portrait: full width, with the height at 9/16 of it and the division done first;
            // width 1080 gives 1080/16 = 67, times 9 = 603.
            height = width / 16 * 9;
        }
        else{
            height = metrics.heightPixels;
            // Landscape: full height, with width at 16/9 of it, e.g. height 1080 gives width 1920.
            width = height / 9 * 16;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        params.width = width;
        params.height = height;
        surfaceView.setLayoutParams(params);

        venaBtn = (Button) findViewById(R.id.btn_ok);
        playBtn = (Button) findViewById(R.id.btn_play);
        backBtn = (Button) findViewById(R.id.btn_back);

        if(isVein){
            TextView titleTv = (TextView)findViewById(R.id.tv_title);
            titleTv.setText(getString(R.string.vina_reg));
        }

        // The continue button starts enabled, so the user can go on without watching the video.
        venaBtn.setTextColor(getResources().getColor(R.color.white));
        venaBtn.setEnabled(true);
        playBtn.setOnClickListener(this);
        venaBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    private void play(){
        if (mediaPlayer != null) {
            mediaPlayer.start();

            canPlay = false;
            playBtn.setVisibility(View.GONE);
        }
    }

    private void stop(){
        // Acts only while playing, so stopping an idle or finished video leaves the play button as
        // it was.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            canPlay = true;
            playBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_play) {
            if(canPlay) {
                play();
            }
        } else if (id == R.id.btn_ok) {

            // Hands the isVein flag on and finishes, so going back from enrolment does not return
            // to the video.
            Intent intent = new Intent(FingerAddVideoActivity.this, AddFingerPrintActivity.class);
            intent.putExtra("isVein", isVein);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Binds the holder stored in initData, which belongs to the same SurfaceView as the holder
        // passed in.
        mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
