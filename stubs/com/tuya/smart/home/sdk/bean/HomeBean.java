// Stands in for the cloud SDK (a home as the logged-in user sees it; a snapshot).
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class HomeBean {
    private final long homeId;
    private final String name;
    private final int homeStatus;
    private final boolean admin;
    private final List<DeviceBean> deviceList;

    /**
     * @param homeStatus the user's membership: 1 invited, 2 accepted
     */
    public HomeBean(long homeId, String name, int homeStatus, boolean admin, List<DeviceBean> deviceList) {
        this.homeId = homeId;
        this.name = name;
        this.homeStatus = homeStatus;
        this.admin = admin;
        this.deviceList = deviceList;
    }

    public long getHomeId() {
        return homeId;
    }

    public String getName() {
        return name;
    }

    public int getHomeStatus() {
        return homeStatus;
    }

    public boolean isAdmin() {
        return admin;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }
}
