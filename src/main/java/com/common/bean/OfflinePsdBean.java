/*
 * Carries one offline password made on the phone, with its kind, optional start time and count, as
 * a Parcelable so it can travel in an intent extra and be rebuilt through CREATOR.
 */
package com.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An offline password made on the phone (extra "offlinePsdBean").
 */
public class OfflinePsdBean implements Parcelable {
    public String psd;
    // 0 two-hour, 1 hours, 2 days count, 3 days
    public int type;
    // "yyyy.MM.dd HH:mm", may be null
    public String startTime;
    public int count;

    public OfflinePsdBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order psd, type, startTime, count must match the Parcel constructor exactly; a null
        // startTime is written as null and read back as null.
        dest.writeString(psd);
        dest.writeInt(type);
        dest.writeString(startTime);
        dest.writeInt(count);
    }

    protected OfflinePsdBean(Parcel in) {
        psd = in.readString();
        type = in.readInt();
        startTime = in.readString();
        count = in.readInt();
    }

    public static final Creator<OfflinePsdBean> CREATOR = new Creator<OfflinePsdBean>() {
        @Override
        public OfflinePsdBean createFromParcel(Parcel in) {
            return new OfflinePsdBean(in);
        }

        @Override
        public OfflinePsdBean[] newArray(int size) {
            return new OfflinePsdBean[size];
        }
    };
}
