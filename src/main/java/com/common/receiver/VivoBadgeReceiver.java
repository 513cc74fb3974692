package com.common.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.common.utils.MyLog;

/**
 * Takes the unread count of the push message box (local broadcast
 * "msg.action.ACTION_MPM_MESSAGE_BOX_UNREAD", int extra "count") and shows it as the badge on
 * the launcher icon of a vivo phone.
 */
public class VivoBadgeReceiver extends BroadcastReceiver {
    private static final String TAG = "VivoBadge";
    public static final String EXTRA_COUNT = "count";

    @Override
    public void onReceive(Context context, Intent intent) {
        int count = intent.getIntExtra(EXTRA_COUNT, 0);
        MyLog.i(TAG, "unread count " + count);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        // the vivo launcher's badge broadcast
        Intent badge = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        badge.putExtra("packageName", context.getPackageName());
        badge.putExtra("className", component.getClassName());
        badge.putExtra("notificationNum", count);
        context.sendBroadcast(badge);
    }
}
