// Stands in for the cloud SDK (an offline password, or a clear code, made by the cloud).
package com.tuya.tuyalock.videolock.bean;

public class OfflineTempPasswordBean {
    public String pwd;
    public String unlockBindingId;
    public String pwdName;
    /** seconds */
    public long gmtStart;
    /** seconds */
    public long gmtExpired;

    public String getPwd() {
        return pwd;
    }

    public String getUnlockBindingId() {
        return unlockBindingId;
    }
}
