package com.tuya.tuyalock.videolock.manager;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.api.IVideoLock;
import com.tuya.tuyalock.videolock.api.IVideoLockManager;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;
import com.tuya.tuyalock.videolock.business.VideoLockBusiness;
import com.tuya.tuyalock.videolock.business.WiFiLockBusiness;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.ArrayList;

/**
 * Video lock manager for one device id: remote unlock and the camera angle go through
 * WiFiLockBusiness, the offline passwords (getVideoLockManager) through VideoLockBusiness.
 */
public class TuyaVideoLockManager implements IVideoLockManager {
    public final String devId;
    public final WiFiLockBusiness wiFiLockBusiness = new WiFiLockBusiness();
    public final IVideoLock videoLock;

    public TuyaVideoLockManager(String devId) {
        this.devId = devId;
        this.videoLock = new VideoLock(devId);
    }

    /**
     * Hands a business answer to an SDK callback: the value on success, the error code and
     * message on failure.
     */
    private static <T> Business.ResultListener<T> toCallback(ITuyaResultCallback<T> callback) {
        return new Business.ResultListener<T>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, T t, String apiName) {
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, T t, String apiName) {
                if (callback != null) {
                    callback.onSuccess(t);
                }
            }
        };
    }

    private static Business.ResultListener<Boolean> toCallback(IResultCallback callback) {
        return new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String apiName) {
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
    }

    @Override
    public IVideoLock getVideoLockManager() {
        return videoLock;
    }

    /**
     * Success only means the cloud took the command; the lock reports the unlock itself as a data
     * point.
     */
    @Override
    public void remoteLock(boolean open, boolean confirm, IResultCallback callback) {
        wiFiLockBusiness.remoteUnlock(devId, open, confirm, toCallback(callback));
    }

    @Override
    public void getDevicePhotoRotateAngel(ITuyaResultCallback<JSONObject> callback) {
        wiFiLockBusiness.getMediaRotate(devId, toCallback(callback));
    }

    /**
     * Offline passwords of the lock, kept by the cloud under the lock's authorisation list.
     */
    private static class VideoLock implements IVideoLock {
        private final String devId;
        private final VideoLockBusiness videoLockBusiness = new VideoLockBusiness();

        VideoLock(String devId) {
            this.devId = devId;
        }

        @Override
        public void getTempPasswordList(ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>> callback) {
            videoLockBusiness.listAuthorizedUsers(devId, toCallback(callback));
        }

        @Override
        public void getOfflineTempPassword(long start, long end, OfflineTypeEnum type, String countryCode, String pwdName,
                                           String mobile, ITuyaResultCallback<OfflineTempPasswordBean> callback) {
            videoLockBusiness.createOfflinePassword(devId, start, end, type, countryCode, pwdName, mobile, toCallback(callback));
        }

        @Override
        public void setOfflineTempPasswordName(String name, String unlockBindingId, IResultCallback callback) {
            videoLockBusiness.updateOfflinePasswordName(devId, name, unlockBindingId, toCallback(callback));
        }

        /**
         * Revoking a many-times password gives its clear code; the lock drops the password once the
         * code is entered on it.
         */
        @Override
        public void getClearCode(String name, String unlockBindingId, ITuyaResultCallback<OfflineTempPasswordBean> callback) {
            videoLockBusiness.revokeOfflinePassword(devId, name, unlockBindingId, toCallback(callback));
        }
    }
}
