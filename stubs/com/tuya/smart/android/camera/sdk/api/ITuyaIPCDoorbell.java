// Stands in for the cloud SDK (doorbell devices).
package com.tuya.smart.android.camera.sdk.api;

public interface ITuyaIPCDoorbell {
    /** Wakes a sleeping low-power device. */
    void wirelessWake(String devId);

    ITuyaIPCDoorBellManager getIPCDoorBellManagerInstance();
}
