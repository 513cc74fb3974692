// Stand-in for the Meizu push manager: registration gives this device a push id, kept in memory.
package com.meizu.cloud.pushsdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    private static String pushId;

    public static synchronized void register(Context context, String appId, String appKey) {
        if (pushId == null) {
            pushId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** The push id from register, or null. */
    public static synchronized String getPushId(Context context) {
        return pushId;
    }
}
