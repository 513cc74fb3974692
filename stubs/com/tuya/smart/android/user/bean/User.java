// Stands in for the cloud SDK (the logged-in cloud user).
package com.tuya.smart.android.user.bean;

public class User {
    private final String uid;

    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
