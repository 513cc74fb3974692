/*
 * Plain holder for one record read from the lock, set and read through getters and setters.
 * recordType says which of the three kinds it is, while type is a separate int that this class
 * does not interpret.
 */
package com.common.bean;

/**
 * One record read from the lock (unlock, operation or warning).
 */
public class RecordBean {
    private int id;
    private String name;
    // 0 unlock, 1 operation, 2 warning
    private int recordType;
    private String time;
    private int type;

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

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
