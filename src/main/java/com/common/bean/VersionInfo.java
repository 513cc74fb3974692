/*
 * Carries one set of update details (download url, version, description text, a string list,
 * company id, a flag and an installation path) and implements Parcelable so the object can be
 * flattened into a Parcel and rebuilt from it. writeToParcel writes the fields in a fixed order,
 * and the Parcel constructor reads them back in that same order. CREATOR is the hook the Android
 * framework calls to run that constructor.
 */
package com.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VersionInfo implements Parcelable {

    private String url;
    private String version;
    private String content;
    private ArrayList<String> vconfig;
    private String companyId;
    private boolean isVersion;
    private String installationPath;

    public VersionInfo() {
    }

    public VersionInfo(String url, String version, String content, ArrayList<String> vconfig, String companyId, boolean isVersion, String installationPath) {
        this.url = url;
        this.version = version;
        this.content = content;
        this.vconfig = vconfig;
        this.companyId = companyId;
        this.isVersion = isVersion;
        this.installationPath = installationPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<String> getVconfig() {
        return vconfig;
    }

    public void setVconfig(ArrayList<String> vconfig) {
        this.vconfig = vconfig;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public boolean getIsVersion() {
        return isVersion;
    }

    public void setIsVersion(boolean isVersion) {
        this.isVersion = isVersion;
    }

    public String getInstallationPath() {
        return installationPath;
    }

    public void setInstallationPath(String installationPath) {
        this.installationPath = installationPath;
    }

    @Override
    public int describeContents() {
        // Zero because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field by field;
        // moving or adding a field on only one side shifts every later value.
        dest.writeString(this.url);
        dest.writeString(this.version);
        dest.writeString(this.content);
        // A null list is written as a marker that createStringArrayList reads back as null, so a
        // null list survives the round trip.
        dest.writeStringList(this.vconfig);
        dest.writeString(this.companyId);
        // Stored as a single byte, 1 for true and 0 for false, which the reader turns back into a
        // boolean by testing for nonzero.
        dest.writeByte(this.isVersion ? (byte) 1 : (byte) 0);
        dest.writeString(this.installationPath);
    }

    protected VersionInfo(Parcel in) {
        this.url = in.readString();
        this.version = in.readString();
        this.content = in.readString();
        this.vconfig = in.createStringArrayList();
        this.companyId = in.readString();
        this.isVersion = in.readByte() != 0;
        this.installationPath = in.readString();
    }

    public static final Parcelable.Creator<VersionInfo> CREATOR = new Parcelable.Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel source) {
            return new VersionInfo(source);
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };
}
