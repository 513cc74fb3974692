// Stands in for the cloud SDK (player of a video kept in the cloud).
package com.tuya.smart.camera.ipccamerasdk.msgvideo;

import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.IRegistorIOTCListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationCallBack;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;

public interface ITYCloudVideo {
    void registerP2PCameraListener(AbsP2pCameraListener listener);

    void generateCloudCameraView(IRegistorIOTCListener view);

    void createCloudDevice(String cachePath, String devId, OperationDelegateCallBack callBack);

    /** data of the result: {"mute":n}. */
    void setCloudVideoMute(int mute, OperationDelegateCallBack callBack);

    /** onPlay: playing started (or failed); onFinish: the video ended. */
    void playVideo(String url, int startTime, String key, OperationCallBack onPlay, OperationCallBack onFinish);

    void pauseVideo(OperationCallBack callBack);

    void resumeVideo(OperationCallBack callBack);

    void stopVideo(OperationCallBack callBack);

    void removeOnDelegateP2PCameraListener();

    void deinitCloudVideo();
}
