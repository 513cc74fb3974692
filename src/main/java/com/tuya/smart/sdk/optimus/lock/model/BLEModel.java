/*
 * Connects the lock's audio unlock password feature to the server. Each public method sends one
 * asynchronous request through the ExtendAbilityBusiness instance it owns, then turns the
 * ResultListener outcome into an ITuyaResultCallback call; the result is dropped when no callback
 * was given. Before a password is set, the device is looked up in the home SDK's device data and
 * the password is encrypted locally, so only the encrypted form is sent. Call onDestroy once the
 * model is no longer needed, because it releases the shared request object.
 */
package com.tuya.smart.sdk.optimus.lock.model;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.AESUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.optimus.lock.network.ExtendAbilityBusiness;

public class BLEModel {
    /**
     * Log tag, used only when the key lookup or encryption block throws.
     */
    private final String TAG = BLEModel.class.getSimpleName();
    /**
     * Created once per model, used by both requests and released in onDestroy.
     */
    private ExtendAbilityBusiness extendAbilityBusiness;

    public BLEModel() {
        extendAbilityBusiness = new ExtendAbilityBusiness();
    }

    public void hasSettingAudioUnlockPassword(String uuid, final ITuyaResultCallback<Boolean> callback) {
        extendAbilityBusiness.queryIsSetGoogleAudioUnlockPassword(uuid, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                // The error code and message come from the server response, and the Boolean body
                // is ignored on failure.
                if (null != callback) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (null != callback) {
                    callback.onSuccess(aBoolean);
                }
            }
        });
    }

    /**
     * Encrypts the password with the device's local key (the parent device's for sub-devices)
     * and sends it; if encryption fails, the callback receives an error and no request is sent.
     */
    public void setAudioUnlockPassword(String uuid, boolean isOpen, String pwd, final ITuyaResultCallback<Boolean> callback) {
        // Stays null only on paths that return early, so the request below always receives the
        // encrypted value.
        String audioPwd = null;
        try {
            ITuyaHomeDataManager dataInstance = TuyaHomeSdk.getDataInstance();
            DeviceBean deviceBean = dataInstance.getDeviceBean(uuid);
            if (deviceBean == null) {
                if (callback != null) {
                    callback.onError("", "device not exist");
                }
                return;
            }
            String localKey;
            // TextUtils.isEmpty treats both a null and an empty parent id as a standalone device.
            // For example, a device whose parent id is "gw1" takes its key from the device stored
            // under "gw1".
            if (TextUtils.isEmpty(deviceBean.getParentDevId())) {
                localKey = deviceBean.getLocalKey();
            } else {
                DeviceBean parentDevice = dataInstance.getDeviceBean(deviceBean.getParentDevId());
                if (parentDevice == null) {
                    if (callback != null) {
                        callback.onError("", "parent device not exist");
                    }
                    return;
                }
                localKey = parentDevice.getLocalKey();
            }
            // A new AESUtil is configured on each call, so no key state is kept between passwords.
            AESUtil aes = new AESUtil();
            aes.setALGO("AES");
            aes.setKeyValue(localKey.getBytes());
            audioPwd = aes.encrypt(pwd);
        } catch (Exception e) {
            L.w(TAG, e.toString(), e);
            if (callback != null) {
                callback.onError("", "encrypt password failed");
            }
            return;
        }
        extendAbilityBusiness.setGoogleAudioUnlockPassword(uuid, isOpen, audioPwd, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (null != callback) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if (null != callback) {
                    callback.onSuccess(aBoolean);
                }
            }
        });
    }

    /**
     * Cancels pending requests first and destroys the request object second, so cancellation runs
     * while the object still exists.
     */
    public void onDestroy() {
        extendAbilityBusiness.cancelAll();
        extendAbilityBusiness.onDestroy();

    }

}
