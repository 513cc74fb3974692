// Stands in for the cloud SDK (video view events).
package com.tuya.smart.camera.middleware.widget;

public abstract class AbsVideoViewCallback {
    /** view: the render surface, to hand to the camera session. */
    public void onCreated(Object view) {
    }
}
