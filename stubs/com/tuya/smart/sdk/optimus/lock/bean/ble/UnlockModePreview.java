// Stands in for the cloud SDK (lock bean, parsed from the cloud's answer; no field is read).
package com.tuya.smart.sdk.optimus.lock.bean.ble;

public class UnlockModePreview {
}
