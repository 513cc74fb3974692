// Stands in for the cloud SDK (one doorbell call from a device).
package com.tuya.smart.android.camera.sdk.bean;

/**
 * Holds one call's fixed fields; only the answered-by-self flag can change after construction.
 */
public class TYDoorBellCallModel {
    private final String devId;
    private final String messageId;
    private final String type;
    private final long time;
    private boolean answeredBySelf;

    public TYDoorBellCallModel(String devId, String messageId, String type, long time) {
        this.devId = devId;
        this.messageId = messageId;
        this.type = type;
        this.time = time;
    }

    public String getDevId() {
        return devId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public boolean isAnsweredBySelf() {
        return answeredBySelf;
    }

    public void setAnsweredBySelf(boolean answeredBySelf) {
        this.answeredBySelf = answeredBySelf;
    }
}
