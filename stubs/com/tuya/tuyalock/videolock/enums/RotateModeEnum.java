// Stands in for the cloud SDK (picture rotation: mode 0..3 = 0, 90, 180, 270 degrees).
package com.tuya.tuyalock.videolock.enums;

public enum RotateModeEnum {
    ROTATE_0(0),
    ROTATE_90(1),
    ROTATE_180(2),
    ROTATE_270(3);

    private final int mode;

    RotateModeEnum(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
