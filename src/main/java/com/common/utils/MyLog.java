/*
 * Logging facade whose i, w and e overloads format a line as timestamp, tag, message and optional
 * throwable text. Each line is then stored through SpUtils.setLog into a fixed ring of numbered
 * slots, while d records nothing. writeLog instead appends lines to a fixed-name file on external
 * storage. It restarts that file once it reaches 5 MB. Each writer has its own volatile guard
 * flag, so overlapping calls drop their line instead of waiting.
 */
package com.common.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLog {
    /**
     * Compile-time switches reported through isWriteFile and isDebugEnable.
     */
    private static final boolean WRITE_FILE = false;
    private static final boolean DEBUG = false;
    /**
     * Re-entry guard: while a file write is in progress, another call returns at once and its line
     * is dropped.
     */
    private static volatile boolean isWritingFile = false;
    private static volatile boolean isWrittingCache = false;

    /**
     * Next ring slot; writeCacheLog wraps it before use, so between calls it may briefly equal
     * MAX_LOG_CACHE_SIZE.
     */
    private static int index = 0;
    /**
     * Number of ring slots. After 200 writes index is 200, and the next call wraps it to 0 and
     * overwrites the oldest entry.
     */
    private static int MAX_LOG_CACHE_SIZE = 200;

    public static int getLogCacheSize() {
        return MAX_LOG_CACHE_SIZE;
    }

    public static void i(String TAG, String msg) {
        writeCacheLog(timeLog() + "--" + TAG + "---" + msg);
    }

    public static void i(String TAG, String msg, Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        sb.append(timeLog()).append("--").append(TAG).append("---").append(msg);
        if (throwable != null) {
            // Throwable text is added as getMessage then getLocalizedMessage; for a throwable that
            // does not override the latter, the same text appears twice.
            sb.append("----Throwable:").append(throwable.getMessage()).append("---").append(throwable.getLocalizedMessage());
        }
        writeCacheLog(sb.toString());
    }

    public static void d(String TAG, String msg) {
    }


    public static void w(String TAG, String msg) {
        writeCacheLog(timeLog() + "--" + TAG + "---" + msg);
    }

    public static void w(String TAG, String msg, Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        sb.append(timeLog()).append("--").append(TAG).append("---").append(msg);
        if (throwable != null) {
            sb.append("----Throwable:").append(throwable.getMessage()).append("---").append(throwable.getLocalizedMessage());
        }
        writeCacheLog(sb.toString());
    }

    /**
     * Variant without a message: the line holds only timestamp, tag and throwable text.
     */
    public static void w(String TAG, Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        sb.append(timeLog()).append("--").append(TAG);
        if (throwable != null) {
            sb.append("----Throwable:").append(throwable.getMessage()).append("---").append(throwable.getLocalizedMessage());
        }
        writeCacheLog(sb.toString());
    }


    public static void e(String TAG, String msg) {
        writeCacheLog(timeLog() + "--" + TAG + "---" + msg);
    }


    public static void e(String TAG, String msg, Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        sb.append(timeLog()).append("--").append(TAG).append("---").append(msg);
        if (throwable != null) {
            sb.append("----Throwable:").append(throwable.getMessage()).append("---").append(throwable.getLocalizedMessage());
        }

        writeCacheLog(sb.toString());
    }

    /**
     * Stores one line in slot index mod MAX_LOG_CACHE_SIZE, then advances index. While the flag is
     * set, a concurrent call returns immediately and its line is lost.
     */
    private static void writeCacheLog(String content) {
        if (isWrittingCache) {
            return;
        }

        isWrittingCache = true;
        // Wrapping before the write keeps every stored slot within 0 to 199.
        index %= MAX_LOG_CACHE_SIZE;

        SpUtils.setLog(index, content);

        index++;

        isWrittingCache = false;
    }

    /**
     * Writes only when external storage is mounted. Errors are printed and swallowed, and the
     * finally block clears the guard so one failure does not block later writes.
     */
    private static void writeLog(String content) {
        if (isWritingFile) {
            return;
        }

        isWritingFile = true;
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                String sdcardPath = Utils.getStorageDir() + File.separator;

                File logFile = new File(sdcardPath);
                boolean isNotExist = !logFile.exists();
                if (isNotExist) {
                    logFile.mkdirs();
                }

                File file = new File(sdcardPath + "log-HJZNhojojodo.txt");
                boolean isAppend = true;
                if (file.exists()) {
                    long size = getFileSize(file);
                    // Integer division truncates: a 4.9 MB file gives sizeM 4 and still appends.
                    // Only from 5242880 bytes (5 MB) is the file rewritten from empty.
                    long sizeM = size / 1024 / 1024;
                    if (sizeM > 4) {
                        isAppend = false;
                    }
                }

                FileOutputStream filewriter = new FileOutputStream(sdcardPath + "log-HJZNhojojodo.txt", isAppend);//传入true表示以填接的方式写入数据
                //写操作
                content = content + "\n";
                filewriter.write(content.getBytes());
                filewriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isWritingFile = false;
        }

    }

    //取指定文件大小

    private static long getFileSize(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            // The size is read from available() on a freshly opened stream, which for a local file
            // is the number of bytes left to read.
            size = fis.available();
        } else {
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    public static boolean isDebugEnable() {
        return DEBUG;
    }

    public static boolean isWriteFile() {
        return WRITE_FILE;
    }

    /**
     * Formats the current time as year.month.day_hour:minute:second plus a millisecond suffix; a
     * new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    private static String timeLog() {
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");
        long time = System.currentTimeMillis();

        String timeString = sdr.format(new Date(time));

        //毫秒
        long mSec = time % 1000;

        // Milliseconds are zero-padded to three digits: a remainder of 7 gives ".007".
        timeString += ("." + (mSec < 10 ? "00" : (mSec < 100 ? "0" : "")) + mSec);

        return timeString;
    }
}
