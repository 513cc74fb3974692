// Stands in for the cloud SDK (the devices of the logged-in user's homes).
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaHomeDataManager {
    /** The device, or null when it is in none of the user's homes. */
    DeviceBean getDeviceBean(String devId);

    /** Asks the cloud for the device's current state. */
    void queryDev(String devId, ITuyaDataCallback<DeviceBean> callback);
}
