// Stands in for the cloud SDK (where a snapshot goes).
package com.tuya.smart.android.camera.sdk.bean;

public class IPCSnapshotConfig {
    /** folder of the picture */
    public String dir;
}
