// Stand-in for the Umeng push SDK's message entity: the raw JSON plus the body fields the handlers read.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    private final JSONObject raw;
    /** "notification" or "custom". */
    public final String display_type;
    public final String title;
    public final String text;
    public final String custom;
    /** Activity class to open on a click; empty means launch the app. */
    public final String activity;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        display_type = raw.optString("display_type", "notification");
        JSONObject body = raw.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        title = body.optString("title");
        text = body.optString("text");
        custom = body.optString("custom");
        activity = body.optString("activity");
    }

    public JSONObject getRaw() {
        return raw;
    }
}
