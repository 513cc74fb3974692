/*
 * Plain value holder for one lock user: its id, name, start and end of validity, and a permanent
 * flag. Its subclasses share it for each kind of credential, and it is Serializable so it can be
 * passed whole through Java serialization.
 */
package com.common.bean;

import java.io.Serializable;

/**
 * A user stored in the lock (password card, fingerprint, face, iris): its id, name and validity.
 */
public class LockUserBean implements Serializable {
    private int id;
    private String name;
    private String startTime;
    private String endTime;
    // 1 = permanent
    private int isPermanent;

    public LockUserBean() {
    }

    /**
     * Every value is stored as given, with no parsing or check. Nothing here ties the start and
     * end times to isPermanent.
     */
    public LockUserBean(int id, String name, String startTime, String endTime, int isPermanent) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isPermanent = isPermanent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getIsPermanent() {
        return isPermanent;
    }

    public void setIsPermanent(int isPermanent) {
        this.isPermanent = isPermanent;
    }
}
