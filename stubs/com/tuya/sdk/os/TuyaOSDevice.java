// Stands in for the cloud SDK (device firmware), answered by the in-memory cloud.
package com.tuya.sdk.os;

import com.tuya.smart.home.sdk.CloudStandIn;
import com.tuya.smart.sdk.api.IGetOtaInfoCallback;

public class TuyaOSDevice {
    public interface ITuyaOta {
        void getOtaInfo(IGetOtaInfoCallback callback);
    }

    public static ITuyaOta newOTAInstance(String devId) {
        return callback -> CloudStandIn.otaInfo(devId, callback);
    }
}
