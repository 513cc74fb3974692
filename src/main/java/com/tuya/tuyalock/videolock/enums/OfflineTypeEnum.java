/*
 * Maps each offline type to an integer code (0, 1 or 9). to() returns the constant with that code,
 * or null for a gap such as 2.
 */
package com.tuya.tuyalock.videolock.enums;

public enum OfflineTypeEnum {
    MULTIPLE(0),
    SINGLE(1),
    CLEAR_ALL(9);
    public int type;


    OfflineTypeEnum(int t) {
        type = t;
    }

    public static OfflineTypeEnum to(int type) {
        for (OfflineTypeEnum p : OfflineTypeEnum.values()) {
            if (p.type == type) {
                return p;
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
