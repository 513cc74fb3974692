// Stands in for the cloud SDK (a device group; the in-memory cloud has none).
package com.tuya.smart.sdk.bean;

public class GroupBean {
    private String category;
    private String groupKey;
    private String iconUrl;
    private String name;
    private String meshId;

    public String getCategory() {
        return category;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getMeshId() {
        return meshId;
    }
}
