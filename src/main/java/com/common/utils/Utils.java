package com.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;

import com.common.application.MainApplication;

import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers: network state, input checks, time formats, files and the byte layouts of the
 * lock commands (all multi-byte numbers big-endian).
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    // mainland mobile number: 11 digits starting with 1
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    /**
     * True when a network is connected.
     */
    public static boolean IsHaveInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmailAddr(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isPhoneNum(String str) {
        return str != null && PHONE.matcher(str).matches();
    }

    /**
     * Now in the given pattern of digits only, as a number, e.g. "yyyyMMddHHmmss" gives
     * 20240101120000.
     */
    public static long getDateFormat(String format) {
        return Long.parseLong(new SimpleDateFormat(format).format(new Date()));
    }

    /**
     * Seconds from time1 to time2, both numbers written in the given pattern (see getDateFormat).
     */
    public static long getDateDifference(String format, long time1, long time2) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date d1 = sdf.parse(String.valueOf(time1));
        Date d2 = sdf.parse(String.valueOf(time2));
        return (d2.getTime() - d1.getTime()) / 1000;
    }

    /**
     * The app's versionName.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e(TAG, "getVersion", e);
            return "";
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "status" of a server reply, or null.
     */
    public static String praseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("status")) {
                return object.getString("status");
            }
        } catch (Exception e) {
            MyLog.e(TAG, "praseJson", e);
        }
        return null;
    }

    /**
     * Drops input that holds emoji.
     */
    public static class EmojiInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * The app's own folder on the external storage (the internal one when there is none).
     */
    public static String getStorageDir() {
        MainApplication app = MainApplication.getInstance();
        File dir = app.getExternalFilesDir(null);
        if (dir == null) {
            dir = app.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The file name without its extension.
     */
    public static String getFileNameNoEx(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot > 0) {
                return fileName.substring(0, dot);
            }
        }
        return fileName;
    }

    /**
     * Deletes a file. A bare name (no such file) is taken as an installation package in
     * getStorageDir()/download/, as CheckUpdate lists them.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file = new File(getStorageDir() + "/download/" + path + ".apk");
        }
        return file.isFile() && file.delete();
    }

    /**
     * A byte count as text, e.g. 1536 gives "1.50KB".
     */
    public static String getFormatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / 1024.0 / 1024) + "MB";
        }
        return df.format(size / 1024.0 / 1024 / 1024) + "GB";
    }

    /**
     * Milliseconds as "yyyy.MM.dd HH:mm:ss" (the pickers' time, sent to the lock).
     */
    public static String getFormatTime(long time) {
        return getFormatTime(time, "yyyy.MM.dd HH:mm:ss");
    }

    public static String getFormatTime(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    public static String getTimeStringFromTimeStamp(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /**
     * Milliseconds as "yyyy.MM.dd HH:mm".
     */
    public static String getFormatTimeYMDHM(long time) {
        return getFormatTime(time, "yyyy.MM.dd HH:mm");
    }

    /**
     * A time written in the given pattern, in milliseconds; 0 when it cannot be read.
     */
    public static long getMsTimeStamp(String time, String format) {
        try {
            return new SimpleDateFormat(format).parse(time).getTime();
        } catch (Exception e) {
            MyLog.e(TAG, "getMsTimeStamp " + time, e);
            return 0;
        }
    }

    public static String getCurrentTime(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * A "yyyy.MM.dd HH:mm" time as a Date; null when it cannot be read.
     */
    public static Date getDateFromYMDHM(String time) {
        try {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm").parse(time);
        } catch (Exception e) {
            MyLog.e(TAG, "getDateFromYMDHM " + time, e);
            return null;
        }
    }

    /**
     * A new lock token: 16 decimal digits (the offline password reads its first 10 as digits).
     */
    public static String getImei() {
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        while (sb.length() < 16) {
            sb.append(random.nextInt(10));
        }
        return sb.substring(sb.length() - 16);
    }

    /**
     * The 16 token bytes of a lock command: the token's characters, zero-padded.
     */
    public static byte[] tokenToByte(String token) {
        return fixedBytes(token, 16);
    }

    /**
     * The 10 password bytes of the add-password command: the digits as characters, zero-padded.
     */
    public static byte[] getbytesFromPsd(String psd) {
        return fixedBytes(psd, 10);
    }

    /**
     * The 9 activation code bytes: the code's characters, zero-padded.
     */
    public static byte[] getbytesFromActiveCode(String code) {
        return fixedBytes(code, 9);
    }

    private static byte[] fixedBytes(String str, int len) {
        byte[] bytes = new byte[len];
        if (str != null) {
            byte[] src = str.getBytes();
            System.arraycopy(src, 0, bytes, 0, Math.min(src.length, len));
        }
        return bytes;
    }

    /**
     * A number as 4 bytes, big-endian.
     */
    public static byte[] getBigEndData(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The low 32 bits of a number (e.g. unix seconds) as 4 bytes, big-endian.
     */
    public static byte[] getBigEndDataOnly4Byte(long value) {
        return getBigEndData((int) value);
    }

    /**
     * A "yyyy.MM.dd HH:mm:ss" time as unix seconds, 4 bytes big-endian.
     */
    public static byte[] getBytesFromDateTime(String time) {
        return getBigEndDataOnly4Byte(getMsTimeStamp(time, "yyyy.MM.dd HH:mm:ss") / 1000);
    }

    /**
     * Each byte as its decimal value, e.g. {1, 2, 3} gives "123" (the offline password digits).
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(b & 0xFF);
        }
        return sb.toString();
    }

    /**
     * The bytes as upper-case hex, e.g. {0x0A, 0x1B} gives "0A1B".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static Bitmap getVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * A picture decoded at about thumbnail size (the longer side near 256 pixels).
     */
    public static Bitmap getImageThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= 256) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
