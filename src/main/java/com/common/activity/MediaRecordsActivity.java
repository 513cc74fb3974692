/*
 * Shows the user's stored lock pictures or videos, chosen by the "isVideo" intent extra. The user
 * can filter them by device, sync new files from the server, copy selected ones into the shared
 * album and delete them. Database reads, the server list request, deletes and album copies each
 * run on a plain background thread and report back through MyHandler messages, which update the
 * adapter and the status views on the main thread. New server files are handed to the
 * FileDownloadManager singleton for the shown media type, and its fileDownloadSuc callbacks drive
 * the progress text and list reloads. The datas list is shared: background threads replace it, and
 * the handler pushes it to the adapter.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.common.R;
import com.common.adpter.MediaRecordsAdp;
import com.common.bean.MediaBean;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.utils.DialogUtils;
import com.common.utils.FileDownloadManager;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.common.utils.listVewutils.MyListView;
import com.common.utils.listVewutils.OnRefreshListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, pull-to-refresh and download listener; the download listener is
 * registered only between onStart and onStop.
 */
public class MediaRecordsActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener, FileDownloadManager.FileDownloadListener{
	
	private static final String TAG = MediaRecordsActivity.class.getSimpleName();

	/**
	 * Message codes posted by background threads and download callbacks to MyHandler; each one is
	 * handled by one case in handleMessage.
	 */
	private static final int MSG_SYNC_OK = 1;
	private static final int MSG_REQEST_SYNC = 2;
	private static final int MSG_SYNC_NO_NEW = 3;
	private static final int MSG_UPDATE_DATA = 4;
	private static final int MSG_SYNC_ONE_FILE = 5;
	private static final int MSG_COPY_TO_ALBUM_COMPLETE = 6;
	private static final int MSG_SYNC_FAIL = 7;
	private static final int MSG_DELETE_COMPLETE = 8;
	
	private Button backBtn = null;
	private Button editBtn = null;
	private Spinner spinner = null;
	private TextView downloadStatusTv = null;
	private TextView titleTv = null;
	private TextView infoTv = null;
	private MyListView recyclerView = null;
	private LinearLayout btnLl = null;
	private RelativeLayout seletAllBtn = null;
	private RelativeLayout copyBtn = null;
	private RelativeLayout deleteBtn = null;
	private TextView allTv = null;
	private ImageView editImage = null;
	 
	private MediaRecordsAdp adp = null;
	
	/**
	 * The list currently shown. It is replaced wholesale by the loadingDatas thread and by the
	 * delete result, and reaches the adapter only through updateData in the handler.
	 */
	private ArrayList<MediaBean> datas = null;
	/**
	 * Spinner labels. Position 0 is the "all" entry, and every other position holds a device name
	 * that is used as the database filter.
	 */
	private ArrayList<String> names = null;
	private MyHandler myHandler = null;
	
	/**
	 * Last spinner position acted on. It starts at 0, so the initial selection callback for the
	 * "all" entry does not start a second load.
	 */
	private int curSpinnerSelectIndex = 0;
	/**
	 * Set once from the intent. It selects the video or picture download manager, the server
	 * "type" value and the MediaStore collection throughout.
	 */
	private boolean isVideo = false;
	/**
	 * The delete confirmation dialog, kept so that a repeated tap replaces it and onDestroy can
	 * dismiss it.
	 */
	private Dialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_records);
		isVideo = getIntent().getBooleanExtra("isVideo", false);
		initView();
		myHandler = new MyHandler(this);
		datas = new ArrayList<>();
		
		adp = new MediaRecordsAdp(this, datas);
		adp.setOnItemClickListener(new MediaRecordsAdp.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Items open in an external viewer only outside edit mode.
				if (!adp.isEditMode()) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String type = null;
					if (datas.get(position).isVideo == 1) {
						type = "video/*";
					} else {
						type = "image/*";
					}
					Uri uri = null;
					if (Build.VERSION.SDK_INT < 24) {
						uri = Uri.parse("file://"+datas.get(position).path);
					} else {
						uri = FileProvider.getUriForFile(MediaRecordsActivity.this, getPackageName() + ".provider", new File(datas.get(position).path));
					}
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(uri, type);
					startActivity(intent);
				}
			}
		});
		recyclerView.setAdapter(adp);
		recyclerView.setOnRefreshListener(this);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setDivider(null);
		
		names = new ArrayList<>();
		names.add(getString(R.string.all));
		// Only lock devices whose master user is the current user appear as filter choices.
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK && RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id) {
				names.add(RunStatus.userInfo.devices.get(i).getName());
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MediaRecordsActivity.this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reloads only when the position actually changes; position 0 passes null, meaning
				// no device filter.
				if(curSpinnerSelectIndex != position) {
					curSpinnerSelectIndex = position;
					
					if (position == 0) {
						loadingDatas(null);
					} else {
						loadingDatas(names.get(position));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		// When this returns true the list loads at once. Otherwise loading waits for
		// requestPermissionsOk, and refusal closes the screen.
		if(this.requestPermissions(permissionsStorage)) {
			loadingDatas(null);
		}
	}

	@Override
	public void requestPermissionsOk() {
		super.requestPermissionsOk();

		loadingDatas(null);
	}

	@Override
	public void requestPermissionsFail() {
		super.requestPermissionsFail();
		this.finish();
	}

	/**
	 * The waiting dialog stays up until MSG_UPDATE_DATA dismisses it. The query runs off the main
	 * thread and replaces datas; the adapter sees the new list only when the handler calls
	 * updateData.
	 */
	private void loadingDatas(String devName) {
		showWaitingDialog();
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				int userId = RunStatus.userInfo.id;
				datas = DBUtils.getMedias(MediaRecordsActivity.this, devName, isVideo,userId);
				mySendEmptyMessage(MSG_UPDATE_DATA);
			}
		}.start();
	}
	
	private void initView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		editBtn = (Button) findViewById(R.id.btn_edit);
		spinner = (Spinner) findViewById(R.id.spinner);
		infoTv = (TextView) findViewById(R.id.tv_info);
		titleTv = (TextView) findViewById(R.id.tv_title);
		downloadStatusTv = (TextView) findViewById(R.id.tv_download_status);
		btnLl = (LinearLayout) findViewById(R.id.linearlayout_button);
		seletAllBtn = (RelativeLayout) findViewById(R.id.rl_all);
		copyBtn = (RelativeLayout) findViewById(R.id.rl_copy);
		deleteBtn = (RelativeLayout) findViewById(R.id.rl_del);
		allTv = (TextView) findViewById(R.id.tv_all);
		editImage = (ImageView) findViewById(R.id.image_edit);
		// If a download of the shown media type is already running when the screen opens, the
		// status line takes the spinner's place.
		if ((isVideo ? FileDownloadManager.getVideoDownloadInstance() : FileDownloadManager.getPicDownloadInstance()).isRunning()) {
			downloadStatusTv.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.INVISIBLE);
		} else {
			downloadStatusTv.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		}
		recyclerView = (MyListView) findViewById(R.id.animrfrecyclerview);
		
		// The title is replaced only for videos; pictures keep the layout's text.
		if (isVideo) {
			titleTv.setText(getString(R.string.video));
		}
		backBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		seletAllBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The download listener is set only while the screen is visible, and onStop clears it, so
		// download callbacks stop reaching a stopped screen.
		if (isVideo) {
			FileDownloadManager.getVideoDownloadInstance().setDownloadCallback(this);
		} else {
			FileDownloadManager.getPicDownloadInstance().setDownloadCallback(this);
		}
	}
	
	@Override
	protected void onStop() {
		if (isVideo) {
			FileDownloadManager.getVideoDownloadInstance().setDownloadCallback(null);
		} else {
			FileDownloadManager.getPicDownloadInstance().setDownloadCallback(null);
		}
		super.onStop();
	}

	/**
	 * Returns false without sending any request when a download of this media type is already
	 * running or there is no network; the no-network case also closes the pull-to-refresh header.
	 * Otherwise it starts the request thread and returns true before any reply arrives.
	 */
	private boolean requestFilelist() {
		if (isVideo) {
			if (FileDownloadManager.getVideoDownloadInstance().isRunning()) {
				return false;
			}
		} else {
			if (FileDownloadManager.getPicDownloadInstance().isRunning()) {
				return false;
			}
		}
		
		if (!Utils.IsHaveInternet(this)) {
			showToast(this, getString(R.string.net_unavailable));
			recyclerView.hideHeaderView();
			return false;
		}
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				HashMap<String, String> map = new HashMap<>();
				// The server "type" parameter is "1" for videos and "0" for pictures.
				if (isVideo) {
					map.put("type", "1");
				} else {
					map.put("type", "0");
				}
				String res = HttpsUtils.sendPostResquest(MediaRecordsActivity.this, "/iot/filelist", map, "UTF-8");
				MyLog.i(TAG, "res=" + res);
				// Every failure path posts MSG_SYNC_FAIL. The server's own "code" goes in arg1
				// when present, and -2 is used for an empty reply, a reply without "status", or
				// one that fails to parse.
				if (null != res && res.length() > 0) {
					try {
						JSONObject resObj = new JSONObject(res);
						if (resObj.has("status")) {
							String status = resObj.getString("status");
							if ("success".equals(status)) {
								JSONArray fileNameJsonArray = resObj.getJSONArray("filelist");
								ArrayList<MediaBean> newMedias = new ArrayList<>();
								for (int i = 0; i < fileNameJsonArray.length(); i++) {
									// "created_at" is split on a space into a date part and a time
									// part; entries that do not give exactly two parts are
									// skipped.
									String[] tmp = fileNameJsonArray.getJSONObject(i).getString("created_at").split(" ");
									if (tmp.length == 2) {
										MediaBean newBean = new MediaBean();
										newBean.date = tmp[0];
										newBean.time = tmp[1];
										if (isVideo) {
											newBean.isVideo = 1;
										} else {
											newBean.isVideo = 0;
										}
										String tmpDevName = fileNameJsonArray.getJSONObject(i).getString("sn");
										// The device serial is shown by its user-given name when a
										// device with that address exists.
										newBean.devName = getDevNameBySn(tmpDevName);
										newBean.downloadFileName = fileNameJsonArray.getJSONObject(i).getString("filename");

										// Only files not already recorded in the database are
										// queued, so a server list with nothing new ends with
										// MSG_SYNC_NO_NEW.
										if (!DBUtils.isExistMedia(MediaRecordsActivity.this, newBean)) {
											
											newMedias.add(newBean);
										}
									}
								}
								if (newMedias.size() > 0) {
								
									// MSG_SYNC_ONE_FILE is posted before startDownLoad so the
									// status line appears right away; the manager then reports
									// each finished file through fileDownloadSuc.
									mySendEmptyMessage(MSG_SYNC_ONE_FILE);
									if (isVideo) {
										FileDownloadManager.getVideoDownloadInstance().startDownLoad(newMedias);
									} else {
										FileDownloadManager.getPicDownloadInstance().startDownLoad(newMedias);
									}
								} else {
									mySendEmptyMessage(MSG_SYNC_NO_NEW);
								}
							}else {
								if (resObj.has("code")) {
									// Integer.valueOf throws NumberFormatException on a
									// non-numeric code, and the catch below turns that into the -2
									// failure.
									int code = Integer.valueOf(resObj.getString("code"));
									Message msg = new Message();
									msg.what = MSG_SYNC_FAIL;
									msg.arg1 = code;
									mySendMessage(msg);
								} else {
									mySendMessage(Message.obtain(null, MSG_SYNC_FAIL, -2, 0));
								}
							}
						} else {
							mySendMessage(Message.obtain(null, MSG_SYNC_FAIL, -2, 0));
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						mySendMessage(Message.obtain(null, MSG_SYNC_FAIL, -2, 0));
					}
				} else {
					Message msg = new Message();
					msg.what = MSG_SYNC_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
					MyLog.e(TAG, "向服务器请求多媒体文件列表失败！！！！！！");
				}
			}
		}.start();
		return true;
	}
	
	/**
	 * Linear search of the user's devices by address. When no device matches, the serial itself is
	 * returned and displayed as-is.
	 */
	private String getDevNameBySn(String sn) {
		String devName = sn;
		for (UserDevice userDevice : RunStatus.userInfo.devices) {
			if (userDevice.getAddr().equals(sn)) {
				devName = userDevice.getName();
				break;
			}
		}
		return devName;
	}
	
	/**
	 * Toggles edit mode. The bar with select-all, copy and delete is visible only in edit mode,
	 * and the edit icon switches between its two images.
	 */
	private void changeMode() {
		if (!adp.isEditMode()) {
			//进入编辑模式 
			adp.setMode(true);
			editImage.setBackground(getDrawable(R.mipmap.edit_complete));
			btnLl.setVisibility(View.VISIBLE);
		} else {
			//退出编辑模式
			adp.setMode(false);
			editImage.setBackground(getDrawable(R.mipmap.edit_blue));
			btnLl.setVisibility(View.GONE);
		}
		adp.notifyDataSetChanged();
	}
	
	/**
	 * Works on a copy of datas so the shown list stays untouched while the thread runs. The
	 * surviving items are handed back in MSG_DELETE_COMPLETE and replace datas there.
	 */
	private void delete()  {
		showWaitingDialog();
		final ArrayList<MediaBean> list = new ArrayList<>(datas);
		new Thread() {
			@Override
			public void run() {
				int i = 0;
				while(i < list.size()) {
					if (list.get(i).isSelected) {
						HashMap<String, String> map = new HashMap<>();
						// Only the last path segment is sent to the server; for example, a path
						// ending in /media/abc.jpg sends "abc.jpg".
						String[] tmpPaths = list.get(i).path.split(File.separator);
						if (tmpPaths != null) {
							map.put("filename", tmpPaths[tmpPaths.length - 1]);
							String res = HttpsUtils.sendPostResquest(MediaRecordsActivity.this, "/iot/delete_file", map, "UTF-8");
							MyLog.i(TAG, "删除多媒体文件结果：" + res);
							if (null != res && res.length() > 0) {
								try {
									JSONObject resObj = new JSONObject(res);
									if (resObj.has("status")) {
										String status = resObj.getString("status");
										// getInt("code") throws when "code" is missing; the catch
										// then skips this item, which stays in the list.
										int bodyID = resObj.getInt("code");
										
										// A removed item is deleted from the database and from the
										// list. i-- cancels the i++ below, so the element that
										// shifted into slot i is checked next: removing index 2 of
										// 5 moves the old index 3 to 2, and that is examined next.
										if ("success".equals(status)) {
											DBUtils.deleteMedia(MediaRecordsActivity.this, list.get(i));
											list.remove(i);
											i--;
										} else if ("failure".equals(status)) {
											// A failure reply with code 9 is handled like success,
											// so the local record is dropped as well. Items whose
											// request fails in any other way stay in the returned
											// list.
											if (bodyID == 9)
											{
												DBUtils.deleteMedia(MediaRecordsActivity.this, list.get(i));
												list.remove(i);
												i--;
											}
											
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					i++;
				}
				mySendMessage(Message.obtain(null, MSG_DELETE_COMPLETE, list));
			}
		}.start();
	}
	
	/**
	 * Copies each selected file's bytes into a new MediaStore entry. The copy button sits in the
	 * edit-mode bar, so the changeMode call on MSG_COPY_TO_ALBUM_COMPLETE leaves edit mode.
	 */
	private void copyToAlbum() {
		showWaitingDialog();
		
		new Thread() {
			public void run() {
				for(MediaBean bean : datas) {
					if (bean.isSelected) {
						// The extension is the last three characters of the path. For example,
						// "clip.mp4" gives "mp4", which also forms the MIME type "video/mp4".
						String ext = bean.path.substring(bean.path.length() - 3, bean.path.length());
						Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                		ContentValues contentValues = new ContentValues();
                		// DATE_TAKEN is in milliseconds, parsed from the stored date and time.
                		// DATE_ADDED and DATE_MODIFIED below are in seconds, hence the division by
                		// 1000.
                		long time = Utils.getMsTimeStamp(bean.date + " " + bean.time, "yyyy-MM-dd HH:mm:ss");
						if(isVideo) {
							imageCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
							contentValues.put(MediaStore.Video.Media.DATE_TAKEN, time);
							contentValues.put(MediaStore.Video.Media.DISPLAY_NAME,  bean.date + "_" + bean.time + "." + ext);
							contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/" + ext);
							contentValues.put(MediaStore.Video.Media.TITLE, bean.date + " " + bean.time);
							// RELATIVE_PATH exists only from API 29 (Q); on older versions it is
							// left unset.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		        				//android 10
								contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Lock");
		        			}
		        			contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		        			contentValues.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
						}else {
							contentValues.put(MediaStore.Images.Media.DATE_TAKEN, time);
							contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, bean.date + "_" + bean.time + "." + ext);
							contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/" + ext);
							contentValues.put(MediaStore.Images.Media.TITLE, bean.date + " " + bean.time);
		        			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		        				//android 10
		        				contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Lock");
		        			}
		        			contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		        			contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
						}
                		ContentResolver resolver = getContentResolver();
                		// The insert creates an entry and returns its URI, and the file's bytes
                		// are then streamed into it 1024 bytes at a time. A failure on one file is
                		// logged, and the loop moves on to the next file.
                		Uri destUri = resolver.insert(imageCollection, contentValues);
                		MyLog.i(TAG, "createFile: url : " + destUri);
						try (InputStream in = new FileInputStream(bean.path);
							OutputStream out = resolver.openOutputStream(destUri)) {
							byte[] buffer = new byte[1024];
							int len = -1;
							while((len = in.read(buffer)) != -1) {
								out.write(buffer,0,len);
							}
							in.close();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}	
					}
				}
				mySendEmptyMessage(MSG_COPY_TO_ALBUM_COMPLETE);
			}
		}.start();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_edit:
			changeMode();
			break;
		case R.id.rl_all:
			// Marks every item as selected; this button never clears selections.
			for (int i = 0; i < datas.size(); i++) {
				datas.get(i).isSelected = true;
			}
			adp.notifyDataSetChanged();
			break;
		case R.id.rl_copy:
			copyToAlbum();
			break;
		case R.id.rl_del:
			// Any earlier dialog is dismissed before a new one replaces the field.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = DialogUtils.get2ButtonDialog(MediaRecordsActivity.this, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
				
				@Override
				public void onClick() {
					// The network is checked when the user confirms, not when the dialog opens.
					if (Utils.IsHaveInternet(MediaRecordsActivity.this)) {
						delete();
					} else {
						showToast(MediaRecordsActivity.this, getString(R.string.net_unavailable));
					}
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void fileDownloadSuc(String path, String reason) {
		if (isVideo) {
			if ((FileDownloadManager.getVideoDownloadInstance().getDownloadingPosition() + 1) == FileDownloadManager.getVideoDownloadInstance().getDownloadingAllNum()) {
				mySendEmptyMessage(MSG_SYNC_OK);
			} else if (!FileDownloadManager.getVideoDownloadInstance().isRunning()) {
				mySendEmptyMessage(MSG_SYNC_OK);
			} else {
				mySendEmptyMessage(MSG_SYNC_ONE_FILE);
			}
		} else {
			if ((FileDownloadManager.getPicDownloadInstance().getDownloadingPosition() + 1) == FileDownloadManager.getPicDownloadInstance().getDownloadingAllNum()) {
				mySendEmptyMessage(MSG_SYNC_OK);
			} else if (!FileDownloadManager.getPicDownloadInstance().isRunning()) {
				mySendEmptyMessage(MSG_SYNC_OK);
			} else {
				mySendEmptyMessage(MSG_SYNC_ONE_FILE);
			}
		}
	}

	@Override
	public void fileDownloadFail(String reason) {
		
	}

	@Override
	public void onDownPullRefresh() {
		// The background step only posts MSG_REQEST_SYNC, so the request itself starts from the
		// main thread in the handler. In edit mode nothing is requested.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (!adp.isEditMode()) {
					mySendEmptyMessage(MSG_REQEST_SYNC);
				}
				return null;
			}

            @Override
            protected void onPostExecute(Void result) {
                adp.notifyDataSetChanged();
            }
        }.execute();
	}

	@Override
	public void onLoadingMore() {
		// There is no paging, so the footer is hidden straight away.
		recyclerView.hideFooterView();
	}
	
	@Override
	protected void onDestroy() {
		// Removing queued messages and nulling the handler turns mySendMessage and
		// mySendEmptyMessage into no-ops, so background threads that finish later update nothing.
		if(this.myHandler != null) {
			this.myHandler.removeCallbacksAndMessages(null);
			this.myHandler = null;
		}
		if(this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		super.onDestroy();
	}

	private void mySendMessage(Message msg) {
		if(this.myHandler != null) {
			this.myHandler.sendMessage(msg);
		}
	}
	
	private void mySendEmptyMessage(int what) {
		if(this.myHandler != null) {
			this.myHandler.sendEmptyMessage(what);
		}
	}
	
	/**
	 * Holds the activity weakly so pending messages do not keep a destroyed screen alive. Every
	 * case runs on the main thread and reads the activity's fields directly.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<MediaRecordsActivity> activityRef = null;
		
		public MyHandler(MediaRecordsActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_SYNC_ONE_FILE:
				activityRef.get().recyclerView.hideHeaderView();
				activityRef.get().downloadStatusTv.setVisibility(View.VISIBLE);
				if (activityRef.get().isVideo) {
					// Shows progress as position/total, so position 2 of 5 shows "(2/5)". The list
					// then reloads so that files finished so far appear.
					activityRef.get().downloadStatusTv.setText(activityRef.get().getString(R.string.syncing) + "(" + FileDownloadManager.getVideoDownloadInstance().getDownloadingPosition() + "/" + FileDownloadManager.getVideoDownloadInstance().getDownloadingAllNum() + ")");
				} else {
					activityRef.get().downloadStatusTv.setText(activityRef.get().getString(R.string.syncing) + "(" + FileDownloadManager.getPicDownloadInstance().getDownloadingPosition() + "/" + FileDownloadManager.getPicDownloadInstance().getDownloadingAllNum() + ")");
				}
				activityRef.get().loadingDatas(null);;
				break;
			case MSG_UPDATE_DATA:
				activityRef.get().dismissWaitingDialog();
				// A non-empty result hides the empty-state text; an empty one shows it and hides
				// the spinner.
				if (activityRef.get().datas != null && activityRef.get().datas.size() > 0) {
					activityRef.get().adp.updateData(activityRef.get().datas);
					activityRef.get().adp.notifyDataSetChanged();
					activityRef.get().infoTv.setVisibility(View.GONE);
					
					// The status line is hidden once the download counter for the shown media type
					// has reached its total.
					if (activityRef.get().isVideo
							? (FileDownloadManager.getVideoDownloadInstance().getDownloadingPosition() + 1) >= FileDownloadManager.getVideoDownloadInstance().getDownloadingAllNum()
							: (FileDownloadManager.getPicDownloadInstance().getDownloadingPosition() + 1) >= FileDownloadManager.getPicDownloadInstance().getDownloadingAllNum()) {
						activityRef.get().downloadStatusTv.setVisibility(View.GONE);
						activityRef.get().spinner.setVisibility(View.VISIBLE);
					} else {
						activityRef.get().spinner.setVisibility(View.INVISIBLE);
					}
				} else {
					// A null result is replaced by an empty list, so the adapter and the click
					// handlers get an empty list instead of null.
					if (activityRef.get().datas == null) {
						activityRef.get().datas = new ArrayList<>();
					}
					activityRef.get().adp.updateData(activityRef.get().datas);
					activityRef.get().adp.notifyDataSetChanged();
					activityRef.get().infoTv.setVisibility(View.VISIBLE);
					activityRef.get().spinner.setVisibility(View.INVISIBLE);
				}
				break;
			case MSG_REQEST_SYNC:
				activityRef.get().adp.notifyDataSetChanged();
				//向服务器请求多媒体文件列表并开始同步
				if (activityRef.get().requestFilelist()) {
					activityRef.get().downloadStatusTv.setVisibility(View.GONE);
					activityRef.get().spinner.setVisibility(View.INVISIBLE);
				}
				break;
			case MSG_SYNC_NO_NEW:
				activityRef.get().recyclerView.hideHeaderView();
				activityRef.get().downloadStatusTv.setVisibility(View.GONE);
				activityRef.get().spinner.setVisibility(View.VISIBLE);
				break;
			case MSG_SYNC_FAIL:
				activityRef.get().recyclerView.hideHeaderView();
				activityRef.get().downloadStatusTv.setVisibility(View.GONE);
				// On failure the spinner is taken out of the layout (GONE) rather than made
				// invisible, and msg.arg1 selects the error text.
				activityRef.get().spinner.setVisibility(View.GONE);
				activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
				break;
			case MSG_SYNC_OK:
				activityRef.get().recyclerView.hideHeaderView();
				activityRef.get().downloadStatusTv.setText(activityRef.get().getString(R.string.syncing));
				activityRef.get().downloadStatusTv.setVisibility(View.GONE);
				activityRef.get().spinner.setVisibility(View.VISIBLE);
				// The spinner and the stored index are reset to 0 together, so the listener's
				// callback for position 0 sees no change and does not start a second load beside
				// the one below.
				activityRef.get().spinner.setSelection(0);
				activityRef.get().curSpinnerSelectIndex = 0;
				activityRef.get().loadingDatas(null);
				break;
			case MSG_COPY_TO_ALBUM_COMPLETE:
				activityRef.get().dismissWaitingDialog();
				activityRef.get().changeMode();
				activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.to_album));
				break;
			case MSG_DELETE_COMPLETE:
				activityRef.get().dismissWaitingDialog();
				// The list from delete()'s thread holds only the items that were not deleted.
				// Replacing datas here keeps it in step with the adapter, and changeMode leaves
				// edit mode.
				activityRef.get().datas = (ArrayList<MediaBean>) msg.obj;
				activityRef.get().adp.updateData(activityRef.get().datas);
				activityRef.get().changeMode();
				break;
			default:
				break;
			}
		}
	}

}
