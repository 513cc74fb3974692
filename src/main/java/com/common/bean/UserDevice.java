/*
 * Holds one bound device as the server lists it, with twelve private fields reached through
 * getters and setters, and can be passed in a Parcel such as an intent extra. Strings may be null,
 * and ints stay zero until set. writeToParcel and the protected Parcel constructor copy all twelve
 * fields in declaration order, and CREATOR lets Android rebuild one object or make an array of
 * them.
 */
package com.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device bound to the user's account (lock or gateway), as the server lists it.
 */
public class UserDevice implements Parcelable {
    // device sn / BLE MAC
    private String addr;
    private String name;
    // 1 gateway, 2 lock
    private int type;
    // device token
    private String token;
    // id of the owner
    private int masterUserId;
    private String deviceVersion;
    // feature bits (ConstantValue)
    private int feature;
    // sn of the gateway the lock is bound under; null/"" = none
    private String boundGwSn;
    private String shareOwner;
    private int picState;
    // 1 online
    private int isOnline;
    private String deviceModel;

    /**
     * Leaves strings null and ints zero, so isOnline starts at 0, which is not the online value 1,
     * and type at 0, which is neither gateway nor lock.
     */
    public UserDevice() {
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(int masterUserId) {
        this.masterUserId = masterUserId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getFeature() {
        return feature;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public String getBoundGwSn() {
        return boundGwSn;
    }

    public void setBoundGwSn(String boundGwSn) {
        this.boundGwSn = boundGwSn;
    }

    public String getShareOwner() {
        return shareOwner;
    }

    public void setShareOwner(String shareOwner) {
        this.shareOwner = shareOwner;
    }

    public int getPicState() {
        return picState;
    }

    public void setPicState(int picState) {
        this.picState = picState;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes addr, name, type, token, masterUserId, deviceVersion, feature, boundGwSn, shareOwner,
     * picState, isOnline and deviceModel in that order; a new field has to go in at the same
     * position here and in the Parcel constructor, or every later field would be read from the
     * wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addr);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(token);
        dest.writeInt(masterUserId);
        dest.writeString(deviceVersion);
        dest.writeInt(feature);
        dest.writeString(boundGwSn);
        dest.writeString(shareOwner);
        dest.writeInt(picState);
        dest.writeInt(isOnline);
        dest.writeString(deviceModel);
    }

    /**
     * Mirror of writeToParcel: strings come back null when they were written as null, so a lock
     * with no gateway keeps a null boundGwSn.
     */
    protected UserDevice(Parcel in) {
        addr = in.readString();
        name = in.readString();
        type = in.readInt();
        token = in.readString();
        masterUserId = in.readInt();
        deviceVersion = in.readString();
        feature = in.readInt();
        boundGwSn = in.readString();
        shareOwner = in.readString();
        picState = in.readInt();
        isOnline = in.readInt();
        deviceModel = in.readString();
    }

    /**
     * Android looks this field up by name when it unparcels a UserDevice; newArray only makes an
     * empty typed array of the given size.
     */
    public static final Creator<UserDevice> CREATOR = new Creator<UserDevice>() {
        @Override
        public UserDevice createFromParcel(Parcel in) {
            return new UserDevice(in);
        }

        @Override
        public UserDevice[] newArray(int size) {
            return new UserDevice[size];
        }
    };
}
