// Stands in for the cloud SDK (a device as the cloud reports it; a snapshot).
package com.tuya.smart.sdk.bean;

import java.util.Map;

public class DeviceBean {
    public String devId;
    public String name;
    public String gwType;
    private final Boolean isOnline;
    private final String parentDevId;
    private final String localKey;
    private final Map<String, Object> dps;
    private final String appRnVersion;

    public DeviceBean(String devId, String name, boolean online, String localKey, Map<String, Object> dps) {
        this.devId = devId;
        this.name = name;
        // gwType, parentDevId and appRnVersion are fixed here for every device, whereas the SDK
        // fills them from each device's cloud record.
        this.gwType = "s";
        this.isOnline = online;
        this.parentDevId = null;
        this.localKey = localKey;
        this.dps = dps;
        this.appRnVersion = "1.0";
    }

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public String getParentDevId() {
        return parentDevId;
    }

    public String getLocalKey() {
        return localKey;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public String getAppRnVersion() {
        return appRnVersion;
    }

    @Override
    public String toString() {
        return "DeviceBean{devId=" + devId + ", name=" + name + ", isOnline=" + isOnline + ", dps=" + dps + "}";
    }
}
