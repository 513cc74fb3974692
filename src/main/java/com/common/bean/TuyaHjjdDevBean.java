package com.common.bean;

/**
 * Link between one of the user's devices (sn) and its cloud SDK device and home.
 */
public class TuyaHjjdDevBean {
    public String sn;
    public String tuyaDevId;
    // 0 = not in a cloud home
    public long tuyaHomeId;
    // camera rotation angle
    public int angle;
}
