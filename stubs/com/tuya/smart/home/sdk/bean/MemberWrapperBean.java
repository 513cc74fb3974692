// Stands in for the cloud SDK (the request to add a member to a home).
package com.tuya.smart.home.sdk.bean;

public class MemberWrapperBean {
    private final String account;
    private final boolean admin;
    private final boolean autoAccept;
    private final String countryCode;
    private final long homeId;
    private final int role;
    private final String nickName;

    private MemberWrapperBean(Builder b) {
        account = b.account;
        admin = b.admin;
        autoAccept = b.autoAccept;
        countryCode = b.countryCode;
        homeId = b.homeId;
        role = b.role;
        nickName = b.nickName;
    }

    public String getAccount() {
        return account;
    }

    public boolean isAdmin() {
        return admin;
    }

    /** true: the member joins at once; false: the member is invited and must accept. */
    public boolean isAutoAccept() {
        return autoAccept;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getHomeId() {
        return homeId;
    }

    public int getRole() {
        return role;
    }

    public String getNickName() {
        return nickName;
    }

    public static class Builder {
        private String account;
        private boolean admin;
        private boolean autoAccept;
        private String countryCode;
        private long homeId;
        private int role;
        private String nickName;

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder setAdmin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public Builder setAutoAccept(boolean autoAccept) {
            this.autoAccept = autoAccept;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setHomeId(long homeId) {
            this.homeId = homeId;
            return this;
        }

        public Builder setRole(int role) {
            this.role = role;
            return this;
        }

        public Builder setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        public MemberWrapperBean build() {
            return new MemberWrapperBean(this);
        }
    }
}
