// Stands in for the cloud SDK (a video lock: remote unlock, camera angle, offline passwords).
package com.tuya.tuyalock.videolock.api;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

public interface IVideoLockManager {
    IVideoLock getVideoLockManager();

    /** open: unlock; confirm: grant the request (false refuses it). */
    void remoteLock(boolean open, boolean confirm, IResultCallback callback);

    /** Result: {"angle":degrees}. */
    void getDevicePhotoRotateAngel(ITuyaResultCallback<JSONObject> callback);
}
