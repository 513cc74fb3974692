/*
 * Shows a Tuya lock's cloud album for the device id passed in the tuya_dev_id extra and opens a
 * tapped item as a video or a picture. initData chains two Tuya API calls: the media path call
 * supplies the rotation angle, then the album list call fills albumBeans, which the grid's adapter
 * shares. An entry with mediaPath needs one more media path call to get a playable URL; other
 * entries open the picture screen directly. Myhandler only shows or hides the cloud tip text.
 */
package com.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.adpter.TuyaCloudMediasAdp;
import com.common.bean.TuyaCloudAlbumBean;
import com.common.utils.MyLog;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuyaCloudMediasActivity extends BaseActivity {
	private static final String TAG = TuyaCloudMediasActivity.class.getSimpleName();
	private Button backBtn = null;
	private RelativeLayout localBtn = null;
	private GridView gridView = null;
	private TextView infoTipsTv = null;

	/**
	 * These only toggle infoTipsTv; the SDK callbacks change the album list themselves.
	 */
	private static final int MSG_TIPS_CLOUD_SUC = 1;
	private static final int MSG_TIPS_CLOUD_FALL = 2;

	private Myhandler myhandler = null;
	private String tuyaDevId;
	private ArrayList<TuyaCloudAlbumBean> albumBeans = null;
	private TuyaCloudMediasAdp adp = null;
	/**
	 * Rotation read from the first media path reply; stays 0 if the reply lacks angle or does not
	 * parse, and is copied into every album entry.
	 */
	private int angle = 0;

	/**
	 * Callers supply the Tuya device id that onCreate reads back from the same extra.
	 */
	public static void startThisActivity(Activity activity, String tuyaDevId) {
		Intent intent = new Intent(activity, TuyaCloudMediasActivity.class);
		intent.putExtra("tuya_dev_id", tuyaDevId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuya_cloud_medias);
		tuyaDevId = getIntent().getStringExtra("tuya_dev_id");
		myhandler = new Myhandler(this);
		// initView must come first, because initData sets the adapter on the grid that initView
		// finds.
		initView();
		initData();
	}

	// tuya.m.device.lock.media.path tuya.m.device.lock.album.media.list
	private void initData() {
		albumBeans = new ArrayList<TuyaCloudAlbumBean>();
		adp = new TuyaCloudMediasAdp(this, albumBeans);
		gridView.setAdapter(adp);

		// The same map serves both calls, so each sends only devId.
		final Map<String, Object> map = new HashMap<>();
		map.put("devId", tuyaDevId);
		TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.path", "2.0", map, String.class,
				new ITuyaDataCallback<String>() {
					@Override
					public void onSuccess(String tuyaCloudInfo) {
						try {
							JSONObject jsonObject = new JSONObject(tuyaCloudInfo);
							if (jsonObject.has("angle")) {
								angle = jsonObject.getInt("angle");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The album request is sent even when angle could not be read; it is
						// skipped only if the first call reports an error.
						TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.album.media.list",
								"1.0", map, String.class, new ITuyaDataCallback<String>() {
									@Override
									public void onSuccess(String s) {
										// Posted before parsing, so the tip hides even when the
										// reply yields no entries.
										mySendEmptyMessage(MSG_TIPS_CLOUD_SUC);
										albumBeans.clear();
										if (s != null && s.length() > 0) {
											try {
												JSONObject jsonObject = new JSONObject(s);
												// eventType, fileUrl and fileKey are required: a
												// missing one throws and ends the loop, keeping the
												// entries already added. For example, no fileKey in
												// the fourth item leaves three entries.
												JSONArray array = jsonObject.getJSONArray("albumList");

												for (int i = 0; array != null && i < array.length(); i++) {
													TuyaCloudAlbumBean albumBean = new TuyaCloudAlbumBean();
													albumBean.eventType = array.getJSONObject(i).getInt("eventType");
													albumBean.picUrl = array.getJSONObject(i).getString("fileUrl");
													albumBean.picKey = array.getJSONObject(i).getString("fileKey");
													if (array.getJSONObject(i).has("mediaPath")) {
														albumBean.videoPath = array.getJSONObject(i).getString("mediaPath");
													}
													if (array.getJSONObject(i).has("mediaKey")) {
														albumBean.videoKey = array.getJSONObject(i).getString("mediaKey");
													}
													if (array.getJSONObject(i).has("mediaBucket")) {
														albumBean.mediaBucket = array.getJSONObject(i)
																.getString("mediaBucket");
													}
													if (array.getJSONObject(i).has("uploadTime")) {
														albumBean.ts = array.getJSONObject(i).getLong("uploadTime");
													}
													albumBean.angel = angle;
													albumBeans.add(albumBean);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// Runs after parse failures too, so the grid shows
										// whatever entries were added.
										adp.notifyDataSetChanged();

									}

									@Override
									public void onError(String s, String s1) {
										MyLog.e(TAG, "获取tuya相册失败，错误码：" + s + "," + s1);
										mySendEmptyMessage(MSG_TIPS_CLOUD_FALL);

									}
								});
					}

					@Override
					public void onError(String errorCode, String errorMessage) {
						MyLog.e(TAG, "media path request failed: " + errorCode + "," + errorMessage);
						mySendEmptyMessage(MSG_TIPS_CLOUD_FALL);
					}
				});
	}

	private void initView() {
		infoTipsTv = (TextView) findViewById(R.id.tv_info_tips);
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		localBtn = (RelativeLayout) findViewById(R.id.rl_local_media);
		localBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TuyaCloudMediasActivity.this, TuyaMediaRecordsActivity.class);
				intent.putExtra("tuya_dev_id", tuyaDevId);
				startActivity(intent);

			}
		});
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// mediaPath decides the kind: with it, a video whose URL must be fetched first;
				// without it, a picture opened from data already in the list.
				if (albumBeans.get(position).videoPath != null) {

					Map<String, Object> map = new HashMap<>();
					map.put("devId", tuyaDevId);
					map.put("mediaBucket", albumBeans.get(position).mediaBucket);
					map.put("mediaPath", albumBeans.get(position).videoPath);
					TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.lock.media.path", "2.0", map,
							String.class, new ITuyaDataCallback<String>() {
								@Override
								public void onSuccess(String s) {
									// onDestroy may have nulled albumBeans before this reply
									// arrives.
									if (albumBeans == null) {
										return;
									}
									try {
										JSONObject jsonObject = new JSONObject(s);
										if (jsonObject.has("mediaUrl")) {
											String mediaUrl = jsonObject.getString("mediaUrl");
											MyLog.i(TAG, "mediaUrl = " + mediaUrl);
											Intent intent = new Intent(TuyaCloudMediasActivity.this,
													TuyaVideoActivity.class);
											intent.putExtra("mediaUrl", mediaUrl);
											intent.putExtra("mediaKey", albumBeans.get(position).videoKey);
											intent.putExtra("tuya_dev_id", tuyaDevId);
											// The video screen gets the activity's angle and the
											// picture screen the entry's copy; initData sets both
											// to the same value.
											intent.putExtra("angle", angle);
											startActivity(intent);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// Errors are ignored, so a failed fetch leaves the tap without
								// visible effect.
								@Override
								public void onError(String errorCode, String errorMessage) {

								}
							});

				} else {
					Intent intent = new Intent(TuyaCloudMediasActivity.this, TuyaPicActivity.class);
					intent.putExtra("file_url", albumBeans.get(position).picUrl);
					intent.putExtra("file_key", albumBeans.get(position).picKey);
					intent.putExtra("angle", albumBeans.get(position).angel);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, callbacks that post tip messages send nothing.
		if (myhandler != null) {
			myhandler.removeCallbacksAndMessages(null);
			myhandler = null;
		}
		// Nulled only when it held entries, which the video callback's null check depends on.
		if (albumBeans != null && albumBeans.size() > 0) {
			albumBeans.clear();
			albumBeans = null;
		}
	}

	private void mySendMessage(Message message) {
		if (myhandler != null) {
			myhandler.sendMessage(message);
		}
	}

	private void mySendEmptyMessage(int what) {
		if (myhandler != null) {
			myhandler.sendEmptyMessage(what);
		}
	}

	private static class Myhandler extends Handler {
		private WeakReference<TuyaCloudMediasActivity> wf = null;

		public Myhandler(TuyaCloudMediasActivity activity) {
			wf = new WeakReference<TuyaCloudMediasActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (wf.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_TIPS_CLOUD_SUC:
				wf.get().infoTipsTv.setVisibility(View.GONE);

				break;
			case MSG_TIPS_CLOUD_FALL:
				// Shown when a cloud album request fails.
				wf.get().infoTipsTv.setVisibility(View.VISIBLE);
				wf.get().infoTipsTv.setText(R.string.tips_Cloud_fall);

				break;

			default:
				break;
			}
		}
	}
}
