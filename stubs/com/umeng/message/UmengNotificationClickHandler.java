// Stand-in for the Umeng push SDK's notification click handler: opens the message's activity or the
// app's launcher, passing the raw message JSON in the "UMessage" extra the app's screens read.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public static final String EXTRA_MESSAGE = "UMessage";

    /** Routes a click: to openActivity when the message names an activity, else to launchApp. */
    public void handleMessage(Context context, UMessage msg) {
        if (msg.activity.length() > 0) {
            openActivity(context, msg);
        } else {
            launchApp(context, msg);
        }
        dismissNotification(context, msg);
    }

    public void openActivity(Context context, UMessage msg) {
        Intent intent = new Intent();
        intent.setClassName(context, msg.activity);
        start(context, intent, msg);
    }

    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            start(context, intent, msg);
        }
    }

    public void dismissNotification(Context context, UMessage msg) {
    }

    private void start(Context context, Intent intent, UMessage msg) {
        intent.putExtra(EXTRA_MESSAGE, msg.getRaw().toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
