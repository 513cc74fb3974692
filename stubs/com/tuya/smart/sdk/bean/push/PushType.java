// Stands in for the cloud SDK (push message kinds).
package com.tuya.smart.sdk.bean.push;

public enum PushType {
    PUSH_FAMILY,
    PUSH_MARKETING,
    PUSH_NOTIFY
}
