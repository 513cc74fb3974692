// Stand-in for the push SDK's (agoo) NotifManager: vendor push tokens reported to the push service,
// kept in memory by token type.
package org.android.agoo.control;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NotifManager {
    private static final Map<String, String> TOKENS = new HashMap<>();
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public void reportThirdPushToken(String token, String type) {
        reportThirdPushToken(token, type, null, false);
    }

    public void reportThirdPushToken(String token, String type, boolean force) {
        reportThirdPushToken(token, type, null, force);
    }

    public void reportThirdPushToken(String token, String type, String version, boolean force) {
        synchronized (TOKENS) {
            if (!force && token.equals(TOKENS.get(type))) {
                return;
            }
            TOKENS.put(type, token);
        }
        Log.i("NotifManager", "third push token " + type + (version != null ? " v" + version : "") + " = " + token);
    }

    /** The token last reported for a type (e.g. "HW_TOKEN"), or null. */
    public static String getReportedToken(String type) {
        synchronized (TOKENS) {
            return TOKENS.get(type);
        }
    }
}
