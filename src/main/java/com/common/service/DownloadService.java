/*
 * Downloads an APK from the URL passed as the "url" extra, shows progress in a notification and,
 * once the file is ready, records its path and opens DownloadActivity. onStartCommand hands the
 * URL to breakpointDownload, which builds a SingleThreadBreakpointDownloader starting at offset 0
 * and attaches a listener. The progress callback rebuilds and reposts one notification under a
 * fixed id. Both completion callbacks store the path in RunStatus.versionInfo and launch the
 * install screen only when an activity is in front. Every outcome calls stopSelf, and onDestroy
 * cancels the progress notification.
 */
package com.common.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.common.R;
import com.common.activity.DownloadActivity;
import com.common.application.MainApplication;
import com.common.config.RunStatus;
import com.common.utils.MyLog;
import com.common.utils.SingleThreadBreakpointDownloader;
import com.common.utils.Utils;

import java.io.File;

public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getName();
    //通知notification的id
    private final int NotificationID = 65536;

    private NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    /**
     * Holds the downloader from the latest start command; each new URL replaces it.
     */
    private SingleThreadBreakpointDownloader build;

    public DownloadService() {
        build = null;
        mNotificationManager = null;
    }

    @Override
    public void onCreate() {
        MyLog.e(TAG, "onCreate--");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.e(TAG, "onStartCommand--");
        // 服务被系统重启时 intent 可能为 null
        String url = intent != null ? intent.getStringExtra("url") : null;

        if (url != null){
            breakpointDownload(getApplicationContext(), url);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        MyLog.e(TAG, "onDestroy--");
        // The manager is assigned only in the progress callback, so it stays null if no progress
        // was ever reported.
        if (mNotificationManager != null)
            mNotificationManager.cancel(NotificationID);
        stopSelf();
        super.onDestroy();
    }

    /**
     * 断点下载
     * @param context
     * @param url
     */
    private void breakpointDownload(final Context context, String url) {
        // startPoint(0) means this service always asks for the download from the first byte.
        build = new SingleThreadBreakpointDownloader.Builder(context)
                .url(url)
                .suffix(SingleThreadBreakpointDownloader.FileSuffix.APK)
                .startPoint(0)
                .build();

        build.download(new SingleThreadBreakpointDownloader.DownLoadListener() {
            @Override
            public void onSuccess(File file) {
                MyLog.e(TAG, "onSuccess -- 下载完成");
                // Stops the service before opening the install screen; onDestroy then removes the
                // progress notification.
                stopSelf();
                RunStatus.versionInfo.setInstallationPath(file.getAbsolutePath());
                // Without a top activity nothing is launched, and only the path stored in
                // RunStatus.versionInfo records the result.
                if (MainApplication.getInstance().getTopActivity() != null){
                    Intent intent = new Intent(DownloadService.this, DownloadActivity.class);
                    intent.putExtra("file", file.getAbsolutePath());
                    // NEW_TASK is required because the activity is started from a Service context
                    // rather than an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                super.onSuccess(file);
            }

            @Override
            public void onError(String s) {
                MyLog.e(TAG, "onError: " + s);
                // Errors are only logged; there is no retry, and the notification is cleared
                // through onDestroy.
                stopSelf();
            }

            @Override
            public void onDownloaded(File file) {
                stopSelf();
                RunStatus.versionInfo.setInstallationPath(file.getAbsolutePath());
                if (MainApplication.getInstance().getTopActivity() != null){
                    Intent intent = new Intent(DownloadService.this, DownloadActivity.class);
                    intent.putExtra("file", file.getAbsolutePath());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                super.onDownloaded(file);
            }

            @Override
            public void onListener(long pro, long total) {
                MyLog.e(TAG, "开始下载文件");
                String down;
                // Before any bytes are counted the text reads "0KB" over the total; both sizes
                // otherwise come from Utils.getFormatSize.
                if (pro > 0) {
                    down = Utils.getFormatSize(pro);
                } else {
                    down = "0KB";
                }
                String length = Utils.getFormatSize(total);
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From API 26 a notification must name a channel; registering the same channel id
                // on every callback keeps the existing channel instead of making a new one.
                if (Build.VERSION.SDK_INT >= 26) {
                    String mChannelID = "my_channel_01";
                    String mChannelName = "DemoApp";

                    NotificationChannel channel = new NotificationChannel(mChannelID, mChannelName,
                            NotificationManager.IMPORTANCE_LOW);
                    //注册NotificationChannel
                    mNotificationManager.createNotificationChannel(channel);

                    // This Builder constructor takes no channel id, so the id is attached with
                    // setChannelId below.
                    builder = new NotificationCompat.Builder(getApplicationContext());
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setTicker("正在下载新版本");
                    // 设置通知的标题
                    builder.setContentTitle(getApplicationName());
                    // 设置通知的内容
                    builder.setContentText("正在下载 " + down + "/" + length);
                    builder.setNumber(0);
                    builder.setChannelId(mChannelID);

                } else {
                    builder = new NotificationCompat.Builder(getApplicationContext());
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setTicker("正在下载新版本");
                    // 设置通知的标题
                    builder.setContentTitle(getApplicationName());
                    // 设置通知的内容
                    builder.setContentText("正在下载 " + down + "/" + length);
                    builder.setNumber(0);

                }
                // Shared by both branches so the notification is removed when tapped.
                builder.setAutoCancel(true);
                // Reusing NotificationID replaces the earlier progress notification instead of
                // stacking a new one.
                mNotificationManager.notify(NotificationID, builder.build());
                super.onListener(pro, total);
            }
        });
    }

    /**
     * Reads the app label from the PackageManager to use as the notification title.
     */
    private String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
