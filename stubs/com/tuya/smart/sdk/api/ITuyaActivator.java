// Stands in for the cloud SDK (Wi-Fi pairing of a device).
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();

    void onDestroy();
}
