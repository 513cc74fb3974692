package com.common.bean;

/**
 * One lock operation message (table opt_msg_data).
 */
public class OptMsgBean {
    public String content;
    public String user;
    public String time;
    // 8 lock, 9 other, else unlock
    public int type;
}
