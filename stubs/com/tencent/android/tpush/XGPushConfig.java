// Stand-in for the Tencent push (TPNS) configuration: settings kept in memory for the push service.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class XGPushConfig {
    private static final Map<String, Object> SETTINGS = new HashMap<>();

    public static void enableOtherPush(Context context, boolean enable) {
        put("other_push", enable);
    }

    public static void enableDebug(Context context, boolean debug) {
        put("debug", debug);
    }

    public static void setMiPushAppId(Context context, String value) {
        put("mi_app_id", value);
    }

    public static void setMiPushAppKey(Context context, String value) {
        put("mi_app_key", value);
    }

    public static void setMzPushAppId(Context context, String value) {
        put("mz_app_id", value);
    }

    public static void setMzPushAppKey(Context context, String value) {
        put("mz_app_key", value);
    }

    public static void setOppoPushAppId(Context context, String value) {
        put("oppo_app_id", value);
    }

    public static void setOppoPushAppKey(Context context, String value) {
        put("oppo_app_key", value);
    }

    private static synchronized void put(String key, Object value) {
        SETTINGS.put(key, value);
    }

    /** A setting by its key above, or null. */
    public static synchronized Object get(String key) {
        return SETTINGS.get(key);
    }
}
