/*
 * Holds one password kept in the lock: its id, name, value, validity window and permanence flag,
 * and carries it in a Parcel such as an intent extra. The six-argument constructor fills every
 * field at once, and the getters and setters read or change them one by one. writeToParcel and the
 * protected Parcel constructor copy the fields in one fixed order, and CREATOR is what Android
 * calls to rebuild the bean.
 */
package com.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A password stored in the lock (extra "psdBean").
 */
public class PsdBean implements Parcelable {
    private int id;
    private String name;
    private String psd;
    private String startTime;
    private String endTime;
    // 1 = permanent
    private int isPermanent;

    public PsdBean() {
    }

    /**
     * Arguments map one to one onto the fields; passing isPermanent 1 marks the password
     * permanent, so startTime and endTime may then matter less to callers.
     */
    public PsdBean(int id, String name, String psd, String startTime, String endTime, int isPermanent) {
        this.id = id;
        this.name = name;
        this.psd = psd;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isPermanent = isPermanent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPsd() {
        return psd;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getIsPermanent() {
        return isPermanent;
    }

    public void setIsPermanent(int isPermanent) {
        this.isPermanent = isPermanent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The sequence id, name, psd, startTime, endTime, isPermanent is the layout in the Parcel;
     * reading it back in any other order would put values into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(psd);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(isPermanent);
    }

    /**
     * Reached only through CREATOR; readString gives back null for a string written as null, so a
     * password without start or end time keeps them null.
     */
    protected PsdBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        psd = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        isPermanent = in.readInt();
    }

    public static final Creator<PsdBean> CREATOR = new Creator<PsdBean>() {
        @Override
        public PsdBean createFromParcel(Parcel in) {
            return new PsdBean(in);
        }

        @Override
        public PsdBean[] newArray(int size) {
            return new PsdBean[size];
        }
    };
}
