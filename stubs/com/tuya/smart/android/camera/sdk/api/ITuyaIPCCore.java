// Stands in for the cloud SDK (camera devices).
package com.tuya.smart.android.camera.sdk.api;

import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;

public interface ITuyaIPCCore {
    ITuyaSmartCameraP2P createCameraP2P(String devId);

    /** A battery device that sleeps and must be woken before a session. */
    boolean isLowPowerDevice(String devId);

    CameraConfig getCameraConfig(String devId);

    interface CameraConfig {
        boolean isSupportSpeaker();

        boolean isSupportPickup();

        /** 1 one-way talk, 2 two-way talk. */
        int getDefaultTalkBackMode();
    }
}
