// Stands in for the cloud SDK (QR-code pairing of a camera device).
package com.tuya.smart.sdk.api;

public interface ITuyaCameraDevActivator {
    void createQRCode();

    void start();

    void onDestroy();
}
