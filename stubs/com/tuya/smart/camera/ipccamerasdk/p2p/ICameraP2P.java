// Stands in for the cloud SDK (camera play modes).
package com.tuya.smart.camera.ipccamerasdk.p2p;

public interface ICameraP2P {
    enum PLAYMODE {
        LIVE
    }
}
