// Stands in for the cloud SDK (the surface a camera session renders into).
package com.tuya.smart.camera.camerasdk.typlayer.callback;

public interface IRegistorIOTCListener {
    /** Video of the device (label) starts or stops. */
    void onPreviewChanged(String label, boolean playing);
}
