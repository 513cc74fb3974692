package com.common.bean;

/**
 * One push message of a device (table msg_data).
 */
public class MsgBean {
    public String content;
    public String date;
    public String time;
    public String devName;
    public String user;
    public String devId;
    public String devSn;
    // 1 = battery warning
    public int type;
}
