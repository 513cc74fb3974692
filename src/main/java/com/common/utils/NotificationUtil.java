/*
 * Posts a notification with a title and text, the launcher icon and the default notification
 * sound. On Android O and later it first registers a channel and assigns it to the builder. The
 * NotificationManager is fetched lazily and cached in a static field that
 * createNotificationChannel also uses, so channel creation works only after sendNoticefication has
 * set that field.
 */
package com.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.common.R;

public class NotificationUtil {
    /**
     * Incremented after each post, so each notification gets its own id and none replaces an
     * earlier one.
     */
    private static int NOTIFICATION_LOCK_OPT_ID = 1;
    private static final String NOTIFICATION_LOCK_OPT_NAME = "rollup_lock_opt";
    private static NotificationManager notificationManager = null;

    public static void sendNoticefication(Context context, String title, String content) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder builder;
        // "myChannelId" stays the channel id only below O, where channels are ignored; on O and
        // later it is replaced by "1000".
        builder = new NotificationCompat.Builder(context, "myChannelId")
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        // NotificationChannel exists only from API 26, so channel setup is limited to those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "1000";
            createNotificationChannel(context, channelId, NOTIFICATION_LOCK_OPT_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            builder.setChannelId(channelId);

        }

        Notification notification = builder.build();
        // Post-increment: the first call posts with id 1, the next with id 2.
        notificationManager.notify(NOTIFICATION_LOCK_OPT_ID++, notification);
    }

    private static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        //android sdk里面可以查到对应常量的注释
        AudioAttributes audioAttrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From O onward the channel's sound and audio attributes govern playback, not the
        // builder's setSound.
        channel.setSound(soundUri, audioAttrs);
        notificationManager.createNotificationChannel(channel);
    }
}
