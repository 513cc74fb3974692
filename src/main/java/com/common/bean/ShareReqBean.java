package com.common.bean;

/**
 * An incoming share request.
 */
public class ShareReqBean {
    public String sn;
    public String mobile;
    public String email;
    public int userId;
    // cloud home of the shared device, when isTuya
    public long homeId;
    public boolean isTuya;
}
