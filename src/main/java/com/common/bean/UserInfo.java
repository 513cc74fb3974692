package com.common.bean;

import java.util.ArrayList;

/**
 * The logged-in user, filled from the login/signup reply and the extra-info reply
 * (RunStatus.userInfo).
 */
public class UserInfo {
    public int id;
    public String account;
    public String email;
    public String psd;
    public String city;
    public boolean allowshare;
    public int deviceCount;
    public boolean hasNewShare;
    public String loginToken;
    // account and password of the user in the cloud SDK
    public String tuyaAcc;
    public String tuyaPsd;
    // bound devices (locks and gateways)
    public ArrayList<UserDevice> devices = new ArrayList<>();
    // server links between a device sn and its cloud SDK device/home
    public ArrayList<TuyaHjjdDevBean> tuyaHjjdDevBeans = new ArrayList<>();
}
