package com.common.utils;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP on one thread into getStorageDir()/download/. The data goes to
 * "<name>.tmp" first, so an interrupted download goes on from where it stopped (Range request);
 * the file gets its real name only when complete, and a complete file is not downloaded again.
 * Progress also goes to the monitor listener, which is shared by all instances, so a screen can
 * follow a download that another instance (the download service) runs.
 */
public class SingleThreadBreakpointDownloader {
    private static final String TAG = SingleThreadBreakpointDownloader.class.getSimpleName();

    public enum FileSuffix {
        APK(".apk");

        private final String suffix;

        FileSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    private static DownListener monitorListener;

    private final String url;
    private final FileSuffix suffix;
    private final long startPoint;

    private SingleThreadBreakpointDownloader(Builder builder) {
        url = builder.url;
        suffix = builder.suffix;
        startPoint = builder.startPoint;
    }

    /**
     * Sets the listener that sees the progress of every download.
     */
    public void setMonitorListener(DownListener listener) {
        monitorListener = listener;
    }

    /**
     * Starts the download on a new thread; the listener is called on that thread.
     */
    public void download(final DownLoadListener listener) {
        new Thread() {
            @Override
            public void run() {
                doDownload(listener);
            }
        }.start();
    }

    private void doDownload(DownLoadListener listener) {
        if (url == null || url.length() == 0) {
            listener.onError("no url");
            return;
        }
        File dir = new File(Utils.getStorageDir() + "/download/");
        if (!dir.exists() && !dir.mkdirs()) {
            listener.onError("cannot create " + dir);
            return;
        }
        File file = new File(dir, fileName());
        if (file.exists()) {
            listener.onDownloaded(file);
            return;
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        long start = Math.max(startPoint, tmp.length());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file
                start = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                listener.onError("http " + code);
                return;
            }
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : start + length;
            long pro = start;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = conn.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
                out.setLength(start);
                out.seek(start);
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    pro += len;
                    // one report per percent
                    int percent = total > 0 ? (int) (pro * 100 / total) : lastPercent + 1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onListener(pro, total);
                    }
                }
            }
            if (total > 0 && pro < total) {
                listener.onError("incomplete " + pro + "/" + total);
                return;
            }
            if (!tmp.renameTo(file)) {
                listener.onError("cannot rename " + tmp);
                return;
            }
            listener.onSuccess(file);
        } catch (Exception e) {
            MyLog.e(TAG, "download " + url, e);
            listener.onError(String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The last part of the url's path, with the suffix added when missing.
     */
    private String fileName() {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "download";
        }
        if (suffix != null && !name.toLowerCase().endsWith(suffix.getSuffix())) {
            name += suffix.getSuffix();
        }
        return name;
    }

    public static class Builder {
        private final Context context;
        private String url;
        private FileSuffix suffix;
        private long startPoint;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder suffix(FileSuffix suffix) {
            this.suffix = suffix;
            return this;
        }

        /**
         * Byte to start from; a partly downloaded file goes on from its own length anyway.
         */
        public Builder startPoint(long startPoint) {
            this.startPoint = startPoint;
            return this;
        }

        public SingleThreadBreakpointDownloader build() {
            return new SingleThreadBreakpointDownloader(this);
        }
    }

    /**
     * Callbacks of one download. The default methods pass the news on to the monitor listener.
     */
    public abstract static class DownLoadListener {
        public void onSuccess(File file) {
            DownListener monitor = monitorListener;
            if (monitor != null) {
                monitor.onDownSuccess(file);
            }
        }

        public void onError(String error) {
            MyLog.e(TAG, "onError " + error);
        }

        /**
         * The file was downloaded before.
         */
        public void onDownloaded(File file) {
            DownListener monitor = monitorListener;
            if (monitor != null) {
                monitor.onDownloaded(file);
            }
        }

        /**
         * @param pro bytes so far
         * @param total file size, -1 when unknown
         */
        public void onListener(long pro, long total) {
            DownListener monitor = monitorListener;
            if (monitor != null) {
                monitor.onDownListener(total, pro);
            }
        }
    }

    /**
     * The monitor's view of the downloads.
     */
    public abstract static class DownListener {
        public void onDownListener(long fileSize, long downLength) {
        }

        public void onDownSuccess(File file) {
        }

        public void onDownloaded(File file) {
        }
    }
}
