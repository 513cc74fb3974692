package com.common.bean;

/**
 * A face user stored in the lock.
 */
public class FaceBean extends LockUserBean {
    public FaceBean() {
    }

    public FaceBean(int id, String name, String startTime, String endTime, int isPermanent) {
        super(id, name, startTime, endTime, isPermanent);
    }
}
