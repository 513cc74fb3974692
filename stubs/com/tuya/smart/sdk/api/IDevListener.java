// Stands in for the cloud SDK (device events).
package com.tuya.smart.sdk.api;

public interface IDevListener {
    /** dpStr: JSON object of the data points that changed, e.g. {"149":true}. */
    void onDpUpdate(String devId, String dpStr);

    void onRemoved(String devId);

    void onStatusChanged(String devId, boolean online);

    /** The phone's own network state. */
    void onNetworkStatusChanged(String devId, boolean status);

    void onDevInfoUpdate(String devId);
}
