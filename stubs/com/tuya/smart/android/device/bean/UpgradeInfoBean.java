// Stands in for the cloud SDK (firmware state of one of a device's modules).
package com.tuya.smart.android.device.bean;

public class UpgradeInfoBean {
    private final int type;
    private final String typeDesc;
    private final String version;
    private final String currentVersion;

    /**
     * @param type 0 the main (Wi-Fi) module
     */
    public UpgradeInfoBean(int type, String typeDesc, String version, String currentVersion) {
        this.type = type;
        this.typeDesc = typeDesc;
        this.version = version;
        this.currentVersion = currentVersion;
    }

    public int getType() {
        return type;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    /** 0: no newer firmware, 1: a newer one is available. */
    public int getUpgradeStatus() {
        return version.equals(currentVersion) ? 0 : 1;
    }

    public String getVersion() {
        return version;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public int getDevType() {
        return 0;
    }

    /** 0: upgrade offered, never forced. */
    public int getUpgradeType() {
        return 0;
    }
}
