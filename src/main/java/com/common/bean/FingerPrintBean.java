package com.common.bean;

/**
 * A fingerprint (or finger vein) user stored in the lock.
 */
public class FingerPrintBean extends LockUserBean {
    public FingerPrintBean() {
    }

    public FingerPrintBean(int id, String name, String startTime, String endTime, int isPermanent) {
        super(id, name, startTime, endTime, isPermanent);
    }
}
