package com.common.bean;

/**
 * A picture or video downloaded from the server (table media_data).
 */
public class MediaBean {
    public String devName;
    // "yyyy-MM-dd"
    public String date;
    // "HH:mm:ss"
    public String time;
    public String path;
    // file name on the server
    public String downloadFileName;
    // 0 picture, 1 video
    public int isVideo;
    public int userId;
    public boolean isSelected;
}
