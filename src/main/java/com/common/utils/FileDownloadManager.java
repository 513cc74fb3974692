/*
 * Downloads a queue of media items one at a time on a background thread. Each file is renamed from
 * the temporary name the HTTP helper writes to the item's own file name, recorded in the database,
 * and its outcome reported to an optional listener. Two shared instances exist, one for pictures
 * and one for videos, each with its own queue, progress index and running flag. startDownLoad
 * fills the queue and starts the worker only when that instance is idle. The worker empties the
 * queue and resets progress when it ends, so the progress getters describe only the current batch.
 */
package com.common.utils;

import com.common.application.MainApplication;
import com.common.bean.MediaBean;
import com.common.config.RunStatus;
import com.common.database.DBUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileDownloadManager {
    private static final String TAG = "FileDownloadManager";

    public static FileDownloadManager picDownloadInstance;
    public static FileDownloadManager videoDownloadInstance;

    public ArrayList<MediaBean> mediaBeans = new ArrayList<>();

    private volatile boolean isRunning = false;
    /**
     * Index of the item being downloaded. It advances on success or on a rejected name, but not on
     * a failed request, so that item is retried.
     */
    private volatile int position = 0;

    private FileDownloadListener fileDownloadListener = null;

    public synchronized static FileDownloadManager getPicDownloadInstance() {
        if (picDownloadInstance == null) {
            picDownloadInstance = new FileDownloadManager();
        }
        return picDownloadInstance;
    }

    public synchronized static FileDownloadManager getVideoDownloadInstance() {
        if (videoDownloadInstance == null) {
            videoDownloadInstance = new FileDownloadManager();
        }
        return videoDownloadInstance;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getDownloadingPosition() {
        return position;
    }

    public int getDownloadingAllNum() {
        return mediaBeans.size();
    }

    public void setDownloadCallback(FileDownloadListener fileDownloadListener) {
        this.fileDownloadListener = fileDownloadListener;
    }

    public synchronized void startDownLoad(ArrayList<MediaBean> list) {
        // A call while a batch runs is ignored entirely, and its list is not queued for later.
        if (!isRunning) {
            isRunning = true;
            for (MediaBean mediaBean : list) {
                this.mediaBeans.add(mediaBean);
            }
            
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    isRunning = true;

                    // failCount is shared by the whole batch and never reset on success. Three
                    // failed requests in total end the loop, leaving later items unattempted and
                    // unreported.
                    int failCount = 0;
                    while (position < mediaBeans.size() && failCount < 3) {
                        HashMap<String, String> params = new HashMap<>();
                        String downloadFileName = mediaBeans.get(position).downloadFileName;
                        params.put("filename", downloadFileName);
                        MyLog.i(TAG, "要下载的文件：" + downloadFileName);
                        String fileName = HttpsUtils.sendDownloadFileResquest(MainApplication.getInstance(), "/iot/download", params, "UTF-8");
                        if (fileName != null) {
                            // Replaces "download.temp" in the returned temp-file path with the
                            // item's name. For example, /d/files/download.temp with a.jpg gives
                            // /d/files/a.jpg.
                            String newFileName = fileName.replace("download.temp", mediaBeans.get(position).downloadFileName);
                            File oldFile = new File(fileName);
                            File newFile = new File(newFileName);
                            // A name such as ../a.jpg resolves to /d/a.jpg, outside the temp
                            // file's folder. Such an item has its temp file deleted, is reported
                            // as failed and is skipped.
                            if (!isInsideFolder(oldFile.getAbsoluteFile().getParentFile(), newFile)) {
                                MyLog.e(TAG, "文件名无效：" + downloadFileName);
                                oldFile.delete();
                                if (fileDownloadListener != null) {
                                    fileDownloadListener.fileDownloadFail(mediaBeans.get(position).downloadFileName);
                                }
                                position++;
                                continue;
                            }
                            // Removing an existing file first lets renameTo take over the name of
                            // an earlier download.
                            if (newFile.exists()) {
                                newFile.delete();//删除目标文件
                            }
                            oldFile.renameTo(newFile);//重命名
                            mediaBeans.get(position).path = newFileName;
                            // RunStatus.userInfo must be set by this point, or this line throws
                            // NullPointerException on the worker thread.
                            mediaBeans.get(position).userId = RunStatus.userInfo.id;
                            //下载成功，写入数据库
                            DBUtils.addMedia(MainApplication.getInstance(), mediaBeans.get(position));
                            if (fileDownloadListener != null) {
                                // Listener callbacks run on this worker thread, not on the UI
                                // thread.
                                fileDownloadListener.fileDownloadSuc(mediaBeans.get(position).downloadFileName, mediaBeans.get(position).path);
                            }
                            position++;
                            MyLog.i(TAG, "文件下载成功，存储路径为：" + newFileName);
                        } else {
                            MyLog.e(TAG, "文件下载失败！！！！！");
                            failCount++;
                            // Only the item on which the third failure happens is reported as
                            // failed.
                            if(failCount >= 3){
                                if (fileDownloadListener != null) {
                                    fileDownloadListener.fileDownloadFail(mediaBeans.get(position).downloadFileName);
                                }
                            }
                        }
                    }

                    // The reset runs on the worker, and isRunning stays true until the queue is
                    // cleared. A new startDownLoad is accepted only after this point.
                    FileDownloadManager.this.mediaBeans.clear();
                    position = 0;
                    isRunning = false;
                }
            }.start();
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        if (folder == null) {
            return false;
        }
        try {
            String base = folder.getCanonicalPath();
            // The trailing separator stops a sibling such as /d/files2/x from matching the prefix
            // /d/files.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve ".." segments and symbolic links before the prefix
            // comparison.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public interface FileDownloadListener {
        void fileDownloadSuc(String crdFileName, String path);

        void fileDownloadFail(String crdFileName);
    }
}
