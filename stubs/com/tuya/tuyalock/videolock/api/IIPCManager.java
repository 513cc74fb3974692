// Stands in for the cloud SDK (camera session of a video lock).
package com.tuya.tuyalock.videolock.api;

import android.content.Context;

import com.tuya.smart.android.camera.sdk.bean.IPCSnapshotConfig;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.enums.RotateModeEnum;

import java.util.Map;

public interface IIPCManager {
    void connect(IResultCallback callback);

    void disconnect(IResultCallback callback);

    boolean isConnected();

    boolean isConnecting();

    void onDestroy();

    void registerP2PCameraListener(AbsP2pCameraListener listener);

    void removeP2PCameraListener();

    boolean isPreviewOn();

    void generateCameraView(Object view);

    void startPreview(int definition, IResultCallback callback);

    void stopPreview(IResultCallback callback);

    void enableMute(boolean mute, IResultCallback callback);

    boolean isMuting();

    void snapshot(String path, Context context, ICameraP2P.PLAYMODE playMode, RotateModeEnum rotateMode, ITuyaResultCallback<String> callback);

    void snapshot(Context context, IPCSnapshotConfig config, ITuyaResultCallback<String> callback);

    void startRecord(String path, Context context, RotateModeEnum rotateMode, IResultCallback callback);

    /** Result: "video" and "coverImage" paths. */
    void stopRecord(ITuyaResultCallback<Map<String, String>> callback);

    boolean isRecording();

    void startTalk(IResultCallback callback);

    void stopTalk(IResultCallback callback);

    boolean isTalkBacking();

    boolean isSupportTalk();

    boolean isSupportSound();

    int supportAudioMode();

    ITuyaSmartCameraP2P getCamera();
}
