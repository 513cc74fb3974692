// Stands in for the cloud SDK (one password in the lock's authorisation list).
package com.tuya.tuyalock.videolock.bean;

public class VideoLockTempPasswordBean {
    public String unlockBindingId;
    public String name;
    /** 4: no longer valid */
    public int effective;
    /** 3: offline password */
    public int opModeType;
    /** 1 one-time, 0 many-times */
    public int opModeSubType;
    /** seconds */
    public long effectiveTime;
    /** seconds */
    public long invalidTime;
    public OpModeInfo opModeInfo;

    public String getUnlockBindingId() {
        return unlockBindingId;
    }

    public String getName() {
        return name;
    }

    public static class OpModeInfo {
        /** a clear code was made for the password */
        public boolean hasClearPwd;
    }
}
