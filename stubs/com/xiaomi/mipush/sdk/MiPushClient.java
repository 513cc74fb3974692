// Stand-in for the Xiaomi push client: registration gives this device a reg id, kept in memory.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {
    private static String regId;

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** The reg id from registerPush, or null. */
    public static synchronized String getRegId(Context context) {
        return regId;
    }
}
