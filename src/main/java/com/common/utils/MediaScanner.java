/*
 * Queues files for the platform media scanner over one shared MediaScannerConnection. scanFile
 * records each file and either connects or scans directly, and the connection callback scans
 * everything queued. Each completion removes its path and disconnects once the queue is empty. All
 * queue access is synchronised on the MediaScanner instance, shared by caller methods and
 * connection callbacks.
 */
package com.common.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;

public class MediaScanner {
	/**
	 * Singleton, so the Context given to the first getInstanc call is kept until disconnect clears
	 * it.
	 */
	private static MediaScanner mediaScanner;
	private static String TAG = "MediaScanner";

	private MediaScannerConnection mediaScanConn = null;
	private PhotoSannerClient client = null;
	private ArrayList<ScannerBean> scannerBeanList = null;

	private MediaScanner(Context context) {
		client = new PhotoSannerClient();
		if (mediaScanConn == null)
			mediaScanConn = new MediaScannerConnection(context, client);
		scannerBeanList = new ArrayList<ScannerBean>();
	}

	public static MediaScanner getInstanc(Context context) {
		if (mediaScanner == null) {
			mediaScanner = new MediaScanner(context);
		}
		return mediaScanner;
	}

	public synchronized void scanFile(String path, String mimeType) {
		ScannerBean scannerBean = new ScannerBean();
		scannerBean.filePath = path;
		scannerBean.fileType = mimeType;
		scannerBeanList.add(scannerBean);
		// While not connected, the file only waits in the queue. Connecting triggers
		// onMediaScannerConnected, which scans every queued entry.
		if (!mediaScanConn.isConnected()) {
			mediaScanConn.connect();
		} else {
			mediaScanConn.scanFile(path, mimeType);
		}
	}

	/**
	 * Closes the connection, drops the queue and clears the singleton, so the next getInstanc
	 * builds a fresh connection; this instance's list is null afterwards.
	 */
	public synchronized void disconnect() {
		if (mediaScanConn != null)
			mediaScanConn.disconnect();
		if (scannerBeanList != null) {
			scannerBeanList.clear();
			scannerBeanList = null;
		}

		mediaScanner = null;
	}

	private class PhotoSannerClient implements
			MediaScannerConnection.MediaScannerConnectionClient {
		// 连接成功后,扫描指定的文件
		public void onMediaScannerConnected() {
			synchronized (MediaScanner.this) {
				for (ScannerBean bean : scannerBeanList)
					mediaScanConn
							.scanFile(bean.filePath,
									bean.fileType);
			}
		}

		// 完成扫描
		public void onScanCompleted(String path, Uri uri) {
			synchronized (MediaScanner.this) {
				if (scannerBeanList == null)
					return;
				for (int i = 0; i < scannerBeanList.size(); i++) {
					// Only the first entry with a matching path is removed, so a path queued twice
					// needs two completions to leave the list.
					if (scannerBeanList.get(i).filePath.contentEquals(path)) {
						scannerBeanList.remove(i);
						break;
					}
				}
				// Emptying the queue closes the connection; a later scanFile finds it disconnected
				// and reconnects.
				if (scannerBeanList.size() <= 0) {
					mediaScanConn.disconnect();
				}
			}
		}
	}

	private class ScannerBean {
		public String filePath;
		public String fileType;

	}
}
