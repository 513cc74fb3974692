package com.common.bean;

/**
 * A snapshot or recording saved from a camera lock (table tuya_media_files).
 */
public class TuyaMediaBean {
    public String tuyaDevId;
    public String path;
    // 0 picture, else video
    public int type;
    // milliseconds
    public long ts;
    public boolean isSelected;
}
