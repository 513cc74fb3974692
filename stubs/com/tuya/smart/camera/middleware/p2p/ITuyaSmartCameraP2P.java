// Stands in for the cloud SDK (a P2P session with one camera device).
package com.tuya.smart.camera.middleware.p2p;

import android.content.Context;

import com.tuya.smart.android.camera.sdk.bean.IPCSnapshotConfig;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;

public interface ITuyaSmartCameraP2P {
    void connect(String devId, OperationDelegateCallBack callBack);

    void disconnect(OperationDelegateCallBack callBack);

    /** true while the session is connected. */
    boolean isConnecting();

    void registerP2PCameraListener(AbsP2pCameraListener listener);

    void removeOnP2PCameraListener();

    void destroyP2P();

    void destroyCameraBusiness();

    void generateCameraView(Object view);

    void setCameraTag(Object tag);

    Object getCameraTag();

    /** clarity 4 high, 2 standard. */
    void startPreview(int clarity, OperationDelegateCallBack callBack);

    void startPreview(OperationDelegateCallBack callBack);

    void stopPreview(OperationDelegateCallBack callBack);

    /** mute 1 muted, 0 sound; data of the result: the new value. */
    void setMute(int mute, OperationDelegateCallBack callBack);

    int getMute();

    /** data of the result: the picture's path. */
    void snapshot(String dir, Context context, ICameraP2P.PLAYMODE playMode, int rotate, OperationDelegateCallBack callBack);

    void snapshotWithConfig(Context context, IPCSnapshotConfig config, OperationDelegateCallBack callBack);

    void startRecordLocalMp4(String dir, Context context, int rotate, OperationDelegateCallBack callBack);

    /** data of the result: the video's path. */
    void stopRecordLocalMp4(OperationDelegateCallBack callBack);

    boolean isRecording();

    void startAudioTalk(OperationDelegateCallBack callBack);

    void stopAudioTalk(OperationDelegateCallBack callBack);

    boolean isTalking();

    int sendAudioTalkData(byte[] data, int length);

    /** data of the result: the new clarity. */
    void setVideoClarity(int clarity, OperationDelegateCallBack callBack);
}
