// Stands in for the cloud SDK (offline passwords of a video lock).
package com.tuya.tuyalock.videolock.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.ArrayList;

public interface IVideoLock {
    void getTempPasswordList(ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>> callback);

    /** start and end in seconds. */
    void getOfflineTempPassword(long start, long end, OfflineTypeEnum type, String countryCode, String pwdName,
                                String mobile, ITuyaResultCallback<OfflineTempPasswordBean> callback);

    void setOfflineTempPasswordName(String name, String unlockBindingId, IResultCallback callback);

    /** The clear code of a many-times password. */
    void getClearCode(String name, String unlockBindingId, ITuyaResultCallback<OfflineTempPasswordBean> callback);
}
