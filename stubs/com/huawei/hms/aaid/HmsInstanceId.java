// Stand-in for the Huawei push instance id: a token per app id (and one without), kept in memory.
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HmsInstanceId {
    private static final Map<String, String> TOKENS = new HashMap<>();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken() {
        return getToken("", "HCM");
    }

    public String getToken(String appId, String scope) {
        synchronized (TOKENS) {
            String key = appId + "/" + scope;
            String token = TOKENS.get(key);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(key, token);
            }
            return token;
        }
    }
}
