// Stands in for the cloud SDK (Wi-Fi pairing modes: EZ broadcast, or the device's own hotspot).
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    TY_EZ,
    TY_AP
}
