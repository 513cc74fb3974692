package com.common.bean;

/**
 * An IC card stored in the lock. The name is the card text read from the lock.
 */
public class IcBean extends LockUserBean {
    private String number;

    public IcBean() {
    }

    public IcBean(int id, String number, String name, String startTime, String endTime, int isPermanent) {
        super(id, name, startTime, endTime, isPermanent);
        this.number = number;
    }
}
