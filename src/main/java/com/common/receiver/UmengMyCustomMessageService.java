package com.common.receiver;

import android.content.Context;
import android.content.Intent;

import com.common.utils.MyLog;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * Receives the push SDK's custom messages (the message JSON in the "body" extra); they are only
 * logged, like the handlers PushHelper installs.
 */
public class UmengMyCustomMessageService extends UmengMessageService {
    private static final String TAG = "UmengCustomMessage";

    @Override
    public void onMessage(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String body = intent.getStringExtra("body");
        if (body == null) {
            MyLog.e(TAG, "onMessage without body");
            return;
        }
        try {
            UMessage msg = new UMessage(new JSONObject(body));
            MyLog.i(TAG, "custom message:" + msg.getRaw().toString());
        } catch (Exception e) {
            MyLog.e(TAG, "onMessage " + body, e);
        }
    }
}
