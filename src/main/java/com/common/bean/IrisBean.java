package com.common.bean;

/**
 * An iris user stored in the lock.
 */
public class IrisBean extends LockUserBean {
    public IrisBean() {
    }

    public IrisBean(int id, String name, String startTime, String endTime, int isPermanent) {
        super(id, name, startTime, endTime, isPermanent);
    }
}
