// Stands in for the cloud SDK (a member of a home).
package com.tuya.smart.home.sdk.bean;

public class MemberBean {
    private final long homeId;
    private final long memberId;
    private final String account;
    /**
     * nickName and admin have no getters in this stub, unlike the SDK's MemberBean, which exposes
     * both.
     */
    private final String nickName;
    private final boolean admin;

    public MemberBean(long homeId, long memberId, String account, String nickName, boolean admin) {
        this.homeId = homeId;
        this.memberId = memberId;
        this.account = account;
        this.nickName = nickName;
        this.admin = admin;
    }

    public long getHomeId() {
        return homeId;
    }

    public long getMemberId() {
        return memberId;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "MemberBean{homeId=" + homeId + ", memberId=" + memberId + ", account=" + account
                + ", nickName=" + nickName + ", admin=" + admin + "}";
    }
}
