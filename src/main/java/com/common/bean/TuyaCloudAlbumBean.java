package com.common.bean;

/**
 * One entry of a camera lock's cloud album.
 */
public class TuyaCloudAlbumBean {
    public int eventType;
    // rotation angle of the picture
    public int angel;
    public String picUrl;
    public String picKey;
    public String videoPath;
    public String videoKey;
    // media bucket of the video
    public String mediaBucket;
    // seconds
    public long ts;
}
