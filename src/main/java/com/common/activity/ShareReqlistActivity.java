/*
 * Shows the share requests the server holds for this user and lets the user accept or refuse each
 * one. Network calls run on plain worker threads and report back only as messages to MyHandler,
 * which changes shareReqBeans and the list on the main thread. A refresh posts to
 * /iot/share_reqlist. A tap opens a two-button dialog, and accepting a Tuya entry goes through the
 * Tuya invitation call before /iot/share_response. After a successful answer the user info is
 * reloaded, and the screen closes if no requests remain; share_confirm MQTT events prompt a
 * reload.
 */
package com.common.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.adpter.ShareReqAdp;
import com.common.bean.ShareReqBean;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareReqlistActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = ShareReqlistActivity.class.getSimpleName();
	private Button backBtn = null;
	private AnimRFRecyclerView recyclerView = null;
	private RelativeLayout noMessageSharRl = null;

	private ShareReqAdp adp = null;
	private ArrayList<ShareReqBean> shareReqBeans = null;
	private MyHandler myHandler = null;
	private boolean isFreshing = false;
	/**
	 * Message codes for MyHandler: worker threads and SDK callbacks only post these, and every
	 * change to the list and views happens in handleMessage.
	 */
	private static final int MSG_REQ_LIST_SUC = 1;
	private static final int MSG_REQ_LIST_FAIL = 2;
	private static final int MSG_TUYA_SHARE_ACTION_FAIL = 3;

	private static final int MSG_SHARE_ACTION_SUC = 4;
	private static final int MSG_SHARE_ACTION_FAIL = 5;
	private static final int MSG_UPDATE_USERINFO_COMPLETE = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_reqlist);
		backBtn = (Button) findViewById(R.id.btn_back);
		recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
		noMessageSharRl = (RelativeLayout) findViewById(R.id.rl_no_message_shar);
		backBtn.setOnClickListener(this);
		shareReqBeans = new ArrayList<ShareReqBean>();
		adp = new ShareReqAdp(this, shareReqBeans);
		// Created here on the main thread, so its messages are handled there; worker threads reach
		// it only through mySendMessage and mySendEmptyMessage.
		myHandler = new MyHandler(this);

		AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adp);

		recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
			@Override
			public void onRefresh() {
				isFreshing = true;
				refreshDatas();
			}

			@Override
			public void onLoadMore() {
				// No paging: loading more ends at once, since each refresh brings the whole list.
				recyclerView.loadMoreComplate();
			}
		});
		adp.setOnItemClickListener(new ShareReqAdp.OnItemClickListener() {

			@Override
			public void onItemClick(int postion) {
				// postion is the adapter position, later used directly as an index into
				// shareReqBeans.
				showTipDialog(postion);
			}
		});
	}

	private void refreshDatas() {

		// The HTTP call blocks, so it runs off the main thread and its result reaches the UI only
		// as a message.
		new Thread() {
			@Override
			public void run() {
				super.run();
				String resString = HttpsUtils.sendPostResquest(ShareReqlistActivity.this, "/iot/share_reqlist",
						null, "UTF-8");
				MyLog.i(TAG, "PATH_SHARE_REQLIST res = " + resString);
				if (resString != null && resString.length() > 0) {
					// Any reply that is not empty replaces the old entries, even when it later
					// fails.
					Message message = new Message();
					message.what = MSG_REQ_LIST_FAIL;
					// arg1 = 1 tells the handler the server answered, so a failure clears the
					// list; the empty-reply path below sends an empty message with arg1 0, which
					// keeps the current entries.
					message.arg1 = 1;
					try {
						JSONObject jsonObject = new JSONObject(resString);
						if (jsonObject.has("status") && "success".equals(jsonObject.getString("status"))) {
							// 请求成功
							if (jsonObject.has("reqlist")) {
								// If status is success but reqlist is absent, obj stays null and
								// setReqlist adds nothing, so the list shows empty.
								message.obj = jsonObject.getJSONArray("reqlist");
							}
							message.what = MSG_REQ_LIST_SUC;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A JSONException also reaches here, with what still MSG_REQ_LIST_FAIL and
					// arg1 1.
					mySendMessage(message);
					return;

				} else {
					MyLog.e(TAG, "PATH_SHARE_REQLIST未获取到数据!!!!");
				}
				mySendEmptyMessage(MSG_REQ_LIST_FAIL);

			}

		}.start();

	}

	/**
	 * Appends rather than replaces, so the caller must clear shareReqBeans first. A null array
	 * adds nothing. A JSONException on one item stops the loop and keeps the items before it; for
	 * example, a bad third item leaves two entries.
	 */
	private void setReqlist(JSONArray reqlist) {
		try {
			for (int i = 0; reqlist != null && i < reqlist.length(); i++) {
				ShareReqBean sharereqBean = new ShareReqBean();
				JSONObject jasonObject = reqlist.getJSONObject(i);
				if (jasonObject.has("sn")) {
					sharereqBean.sn = jasonObject.getString("sn");
				}
				if (jasonObject.has("user_id")) {
					sharereqBean.userId = jasonObject.getInt("user_id");

				}
				if (jasonObject.has("mobile")) {
					sharereqBean.mobile = jasonObject.getString("mobile");

				}
				if (jasonObject.has("email")) {
					sharereqBean.email = jasonObject.getString("email");
				}
				if (jasonObject.has("sn")) {
					sharereqBean.sn = jasonObject.getString("sn");
				}
				// Only the presence of tuya_home_id sets isTuya, which makes doAction call the
				// Tuya invitation API before the server.
				if (jasonObject.has("tuya_home_id")) {
					sharereqBean.homeId = jasonObject.getLong("tuya_home_id");
					sharereqBean.isTuya = true;
				} else {
					sharereqBean.isTuya = false;

				}
				shareReqBeans.add(sharereqBean);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Requests a refresh on every start, so coming back to this screen reloads the requests.
		recyclerView.setRefresh(true);
	}

	@Override
	public void mqttUpdate(String topic, String message) {
		// Only share_confirm events on the share topic are handled here; every other topic goes to
		// the base class.
		if (topic.equals(MqttUtils.getShareMsgTopic())) {
			try {
				JSONObject jsonObject = new JSONObject(message);
				if (jsonObject.has("event")) {
					if ("share_confirm".equals(jsonObject.getString("event"))) {
						// Stored in the shared RunStatus user info; the handler sets it back to
						// false once the list becomes empty.
						RunStatus.userInfo.hasNewShare = true;
						showNewShareDialog();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			super.mqttUpdate(topic, message);
		}
	}

	/**
	 * Shared by both dialogs: each show dismisses the one on screen first, and onDestroy dismisses
	 * it as well.
	 */
	private Dialog dialog = null;

	private void showNewShareDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Both buttons do the same thing, reloading the list.
		dialog = DialogUtils.get2ButtonDialog(ShareReqlistActivity.this, getString(R.string.tip),
				getString(R.string.new_share_info), getString(R.string.known), getString(R.string.string_goto),
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						recyclerView.setRefresh(true);
					}
				}, new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						recyclerView.setRefresh(true);
					}
				});
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_back) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (myHandler != null) {
			// Drops queued results and nulls the handler, so worker threads that finish later send
			// nothing.
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		// shareReqBeans becomes null only when it held entries, which is why requestRubyDealShare
		// checks for null.
		if (shareReqBeans != null && shareReqBeans.size() > 0) {
			shareReqBeans.clear();
			shareReqBeans = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
		MyLog.i(TAG, TAG + "===========onDestroy");
	}

	private boolean dealAction = false;

	/**
	 * The request runs on a worker thread. The position indexes shareReqBeans as it stands when
	 * this is called, and on "success" that entry is removed on the main thread. A non-success reply with "code" passes the
	 * code in arg1. Any other outcome sends an empty message, so arg1 is 0.
	 */
	private void requestRubyDealShare(final int position, final boolean action) {
		if (shareReqBeans == null) {
			return;
		}
		// sn is read on the calling thread before the worker starts, so the request uses the entry
		// as it was at the tap.
		final String sn = shareReqBeans.get(position).sn;
		new Thread() {
			public void run() {
				super.run();
				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("device", sn);
				if (action) {
					paramsMap.put("result", "accept");

				} else {
					paramsMap.put("result", "reject");
				}
				String resString = HttpsUtils.sendPostResquest(ShareReqlistActivity.this,
						"/iot/share_response", paramsMap, "UTF-8");
				MyLog.i(TAG, "PATH_SHARE_RESPONE 请求结果：" + resString);

				if (resString != null && resString.length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(resString);
						if (jsonObject.has("status")) {
							String statu = jsonObject.getString("status");
							if ("success".equals(statu)) {
								Message sucMessage = new Message();
								sucMessage.what = MSG_SHARE_ACTION_SUC;
								sucMessage.arg1 = position;
								mySendMessage(sucMessage);
								return;
							} else {

								if (jsonObject.has("code")) {
									Message message = new Message();
									message.what = MSG_SHARE_ACTION_FAIL;
									message.arg1 = jsonObject.getInt("code");
									if (myHandler != null) {
										mySendMessage(message);
									}
									return;
								}

							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Reached on an empty reply, a JSONException, a reply without status, or a
				// non-success reply without code.
				mySendEmptyMessage(MSG_SHARE_ACTION_FAIL);
			}
		}.start();
	}

	/**
	 * Accept path. The waiting dialog opened here is closed by MSG_SHARE_ACTION_FAIL,
	 * MSG_TUYA_SHARE_ACTION_FAIL or MSG_UPDATE_USERINFO_COMPLETE. For Tuya entries the server is
	 * told only after the SDK's onSuccess; on onError the server request is never sent.
	 */
	private void doAction(final int position, final boolean action) {
		showWaitingDialog();
		if (shareReqBeans.get(position).isTuya) {
			TuyaHomeSdk.getMemberInstance().processInvitation(shareReqBeans.get(position).homeId, action,
					new IResultCallback() {
						@Override
						public void onSuccess() {
							requestRubyDealShare(position, action);
						}

						@Override
						public void onError(String s, String s1) {
							mySendEmptyMessage(MSG_TUYA_SHARE_ACTION_FAIL);
						}
					});
		} else {
			requestRubyDealShare(position, action);

		}
	}

	private void showTipDialog(final int positon) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogUtils.get2ButtonDialog(ShareReqlistActivity.this, "", getString(R.string.accpet_user_share_tip),
				getString(R.string.share_refuse), getString(R.string.share_accept),
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						// Refusing skips doAction: no waiting dialog and no Tuya call, only the
						// server request.
						requestRubyDealShare(positon, false);
					}
				}, new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						doAction(positon, true);
					}
				});
		dialog.show();
	}

	/**
	 * Runs after a successful answer: reloads the stored user info and devices, calls getHeart on
	 * MqttManager, then posts MSG_UPDATE_USERINFO_COMPLETE, which closes the waiting dialog.
	 */
	private void updateUserInfos() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				HttpsUtils.updateRunStatusUserInfoDevices(ShareReqlistActivity.this);
				MqttManager.getInstance().getHeart();
				mySendEmptyMessage(MSG_UPDATE_USERINFO_COMPLETE);
			}
		}.start();
	}

	private void mySendMessage(Message message) {
		if (myHandler != null) {
			myHandler.sendMessage(message);
		}
	}

	private void mySendEmptyMessage(int what) {
		if (myHandler != null) {
			myHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity reachable;
	 * handling stops early once it is gone.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<ShareReqlistActivity> wf = null;

		public MyHandler(ShareReqlistActivity activity) {
			wf = new WeakReference<ShareReqlistActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (wf.get() == null) {
				return;
			}

			switch (msg.what) {

			case MSG_REQ_LIST_SUC:
				// Clearing here and then appending makes each successful load a full replacement.
				wf.get().shareReqBeans.clear();
				wf.get().setReqlist((JSONArray) msg.obj);
				// A load can only clear hasNewShare; setting it happens in mqttUpdate.
				if (wf.get().shareReqBeans == null || wf.get().shareReqBeans.size() == 0) {
					RunStatus.userInfo.hasNewShare = false;
				}
				wf.get().recyclerView.getAdapter().notifyDataSetChanged();
				wf.get().recyclerView.refreshComplate();
				wf.get().noMessageSharRl
						.setVisibility(wf.get().shareReqBeans.size() == 0 ? View.VISIBLE : View.GONE);
				break;
			case MSG_REQ_LIST_FAIL:
				// arg1 1 (the server replied) clears the stale entries; arg1 0 (no reply) leaves
				// them. The empty-state layout is made visible in both cases.
				if (msg.arg1 == 1) {
					wf.get().shareReqBeans.clear();
					wf.get().recyclerView.getAdapter().notifyDataSetChanged();
				}
				wf.get().recyclerView.refreshComplate();
				wf.get().noMessageSharRl.setVisibility(View.VISIBLE);
				break;

			case MSG_SHARE_ACTION_SUC:
				// arg1 is the index passed to requestRubyDealShare; for example, accepting the
				// second row removes index 1.
				wf.get().shareReqBeans.remove(msg.arg1);
				wf.get().recyclerView.getAdapter().notifyDataSetChanged();
				if (wf.get().shareReqBeans == null || wf.get().shareReqBeans.size() == 0) {
					RunStatus.userInfo.hasNewShare = false;
				}
				// dealAction lets MSG_UPDATE_USERINFO_COMPLETE close the screen; the waiting
				// dialog stays up until that message.
				wf.get().dealAction = true;
				wf.get().updateUserInfos();
				break;
			case MSG_SHARE_ACTION_FAIL:
				wf.get().dismissWaitingDialog();
				// arg1 carries the server's code when one came back; an empty message leaves it at
				// 0, which gives the generic fail text.
				if (msg.arg1 > 0) {
					wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
				} else {
					wf.get().showToast(wf.get(), R.string.fail);

				}
				break;
			case MSG_UPDATE_USERINFO_COMPLETE:
				wf.get().dismissWaitingDialog();
				wf.get().recyclerView.getAdapter().notifyDataSetChanged();
				// Closes only if a request was handled on this screen and none remain.
				if (wf.get().shareReqBeans.size() <= 0 && wf.get().dealAction) {
					wf.get().finish();

				}
				break;
			case MSG_TUYA_SHARE_ACTION_FAIL:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(R.string.error_tuya));
				break;

			default:
				break;
			}
		}
	}

}
