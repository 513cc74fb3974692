// Stands in for the cloud SDK's cloud video player: a video the cloud stand-in keeps as a local
// file "plays" as the placeholder frame for a few seconds. Results come on the main thread.
package com.tuya.smart.camera.ipccamerasdk.msgvideo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.IRegistorIOTCListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationCallBack;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;

import java.io.File;

/**
 * playVideo fails with code -1 unless the URL's path names an existing file; otherwise it shows
 * the view under the devId from createCloudDevice and ends the clip after CLIP_MS. resumeVideo
 * restarts the full CLIP_MS, not the remainder, and pause, resume and stop never call their
 * callbacks.
 */
public class TYCloudVideo implements ITYCloudVideo {
    /** How long a clip plays. */
    private static final long CLIP_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AbsP2pCameraListener listener;
    private IRegistorIOTCListener view;
    private String devId;
    private Runnable finish;

    @Override
    public void registerP2PCameraListener(AbsP2pCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void generateCloudCameraView(IRegistorIOTCListener view) {
        this.view = view;
    }

    @Override
    public void createCloudDevice(String cachePath, String devId, OperationDelegateCallBack callBack) {
        this.devId = devId;
        handler.post(() -> callBack.onSuccess(0, 0, ""));
    }

    @Override
    public void setCloudVideoMute(int mute, OperationDelegateCallBack callBack) {
        handler.post(() -> callBack.onSuccess(0, 0, "{\"mute\":" + mute + "}"));
    }

    @Override
    public void playVideo(String url, int startTime, String key, OperationCallBack onPlay, OperationCallBack onFinish) {
        handler.post(() -> {
            String path = Uri.parse(url).getPath();
            if (path == null || !new File(path).exists()) {
                onPlay.onFailure(0, 0, -1, this);
                return;
            }
            show(true);
            onPlay.onSuccess(0, 0, "", this);
            finish = () -> {
                show(false);
                onFinish.onSuccess(0, 0, "", this);
            };
            handler.postDelayed(finish, CLIP_MS);
        });
    }

    private void show(boolean playing) {
        if (view != null) view.onPreviewChanged(devId, playing);
    }

    @Override
    public void pauseVideo(OperationCallBack callBack) {
        if (finish != null) handler.removeCallbacks(finish);
    }

    @Override
    public void resumeVideo(OperationCallBack callBack) {
        if (finish != null) handler.postDelayed(finish, CLIP_MS);
    }

    @Override
    public void stopVideo(OperationCallBack callBack) {
        if (finish != null) handler.removeCallbacks(finish);
        finish = null;
        show(false);
    }

    @Override
    public void removeOnDelegateP2PCameraListener() {
        listener = null;
    }

    @Override
    public void deinitCloudVideo() {
        handler.removeCallbacksAndMessages(null);
        view = null;
    }
}
