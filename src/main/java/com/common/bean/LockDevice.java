/*
 * Holds one lock's address, name, token, feature bits, online state, picture state, battery level
 * and position, and passes between screens as a Parcelable. writeToParcel and the Parcel
 * constructor handle the fields in the same fixed order, and that order is the whole format.
 */
package com.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The lock being worked on (RunStatus.currentLock, extra "device").
 */
public class LockDevice implements Parcelable {
    // sn / BLE MAC
    private String deviceAddr;
    private String deviceName;
    // the lock token
    private String userIMEI;
    // feature bits (ConstantValue)
    private int feature;
    // online state (1 online)
    private int status;
    private int picState;
    // battery level, -1 = unknown
    private int battery = -1;
    private String position;

    public LockDevice() {
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUserIMEI() {
        return userIMEI;
    }

    public void setUserIMEI(String userIMEI) {
        this.userIMEI = userIMEI;
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPicState() {
        return picState;
    }

    public void setPicState(int picState) {
        this.picState = picState;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor exactly. Strings and ints are read back by
     * position, so adding or reordering a field needs the same change in both places, or every
     * later field comes back shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceAddr);
        dest.writeString(deviceName);
        dest.writeString(userIMEI);
        dest.writeInt(feature);
        dest.writeInt(status);
        dest.writeInt(picState);
        dest.writeInt(battery);
        dest.writeString(position);
    }

    /**
     * A battery of -1 is written and read like any other value, so an unknown level stays unknown
     * after a trip through a Parcel.
     */
    protected LockDevice(Parcel in) {
        deviceAddr = in.readString();
        deviceName = in.readString();
        userIMEI = in.readString();
        feature = in.readInt();
        status = in.readInt();
        picState = in.readInt();
        battery = in.readInt();
        position = in.readString();
    }

    /**
     * Android looks this field up by name to rebuild a LockDevice from a Parcel. newArray only
     * allocates an array of nulls.
     */
    public static final Creator<LockDevice> CREATOR = new Creator<LockDevice>() {
        @Override
        public LockDevice createFromParcel(Parcel in) {
            return new LockDevice(in);
        }

        @Override
        public LockDevice[] newArray(int size) {
            return new LockDevice[size];
        }
    };
}
