/*
 * Maps each offline password status to an integer code (1, 2 or 3). to() scans the constants for a
 * matching code and returns null for any other value, such as 0.
 */
package com.tuya.tuyalock.videolock.enums;

public enum OfflinePasswordStatusEnum {
    TO_BE_USED(1),
    USED(2),
    EXPIRED(3);


    public int status;

    OfflinePasswordStatusEnum(int i) {
        status = i;
    }

    public static OfflinePasswordStatusEnum to(int status) {
        for (OfflinePasswordStatusEnum p : OfflinePasswordStatusEnum.values()) {
            if (p.status == status) {
                return p;
            }
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Changes the code on the single shared enum constant, so every later to() lookup sees the new
     * value.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
