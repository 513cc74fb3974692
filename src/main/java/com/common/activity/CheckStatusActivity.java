/*
 * Checks on a background thread whether the signed-in account is still valid and whether its
 * device list has changed, then hands the result to the UI thread through a weakly held Handler.
 * The worker thread makes three requests in order. The share request list sets
 * RunStatus.userInfo.hasNewShare, the token request chooses between logging out and going on, and
 * the device list is merged into RunStatus.userInfo.devices by phaseDataList. The check ends by
 * posting one message code, and the handler dismisses the waiting dialog and then either finishes,
 * shows the logout dialog, or lists devices no longer shared.
 */
package com.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.common.R;
import com.common.application.MainApplication;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckStatusActivity extends BaseActivity {

	private static final String TAG = CheckStatusActivity.class.getSimpleName();
	/**
	 * Message codes posted from the worker thread and switched on in MyHandler.handleMessage.
	 */
	private static final int MSG_NET_ERROR = 1;
	private static final int MSG_NEED_LOGOUT = 2;
	private static final int MSG_OK = 3;
	private static final int MSG_UPDATE_DATA = 4;
	/**
	 * Non-cancelable waiting dialog shown from onCreate until a result arrives; every handler case
	 * reads it without a null check, so it is created before the worker thread starts.
	 */
	private ProgressDialog waitingDialg = null;
	/**
	 * Created in onCreate on the main thread, so its messages run there; onDestroy sets it to
	 * null, and mySendEmptyMessage then drops late results.
	 */
	private MyHandler myHandler = null;
	/**
	 * Holds whichever result dialog is showing (logout or cancelled shares), so onDestroy can
	 * cancel it and showShareCancle can dismiss an earlier one.
	 */
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_status);
		initProgressDialog();
		if (waitingDialg != null && !waitingDialg.isShowing()) {
			waitingDialg.show();
		}
		
		// 是对话框activity
		setIsDialogActivity(true);
		
		myHandler = new MyHandler(this);
		// Network requests run off the main thread; all UI work goes back through myHandler.
		new Thread() {
			public void run() {
				super.run();
				String res = HttpsUtils.sendPostResquest(CheckStatusActivity.this, "/iot/share_reqlist", null, "UTF-8");
				MyLog.i(TAG, "PATH_SHARE_REQLIST res = "+ res);
				// A null or empty share-list response counts as a network error and skips the
				// token and device checks entirely.
				if (res != null && res.length() > 0) {
					try {
						JSONObject j = new JSONObject(res);
						boolean isOk = false;
						if (j.has("status") && "success".equals(j.getString("status"))) {
							isOk = true;
						}
						// A response whose status is not "success", or that lacks "reqlist",
						// leaves hasNewShare unchanged, and the check still goes on to the token
						// request; only a parse failure stops it here.
						if (isOk) {
							if (j.has("reqlist")) {
								JSONArray jsonArray = j.getJSONArray("reqlist");
								if (jsonArray.length() > 0) {// 有新的分享
									RunStatus.userInfo.hasNewShare = true;
								} else {
									RunStatus.userInfo.hasNewShare = false;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (myHandler != null) {
							mySendEmptyMessage(MSG_NET_ERROR);
						}
						return;
					}
					
					// 尝试拉取账号信息Devices，判断是否需要登出
					String resUserInfo = HttpsUtils.sendPostResquest(CheckStatusActivity.this, "/iot/token", null, "UTF-8");
					// A blank token response ends the check as a network error.
					if (resUserInfo != null && resUserInfo.trim().length() > 0) {
						try {
							JSONObject j = new JSONObject(resUserInfo);
							boolean isOk = false;
							String status="";
							if(j.has("status")){
								status = j.getString("status");
								if("success".equals(status)){
									isOk = true;
								}
							}
							
							if (isOk) {
								String newToken = "";
								if(j.has("token")){
									newToken = j.getString("token");
								}
								// A returned token that differs from the stored loginToken,
								// including the empty default when "token" is absent, leads to the
								// logout prompt instead of a device fetch.
								if(newToken != null && newToken.equals(RunStatus.userInfo.loginToken)){
									String resGetDevice = HttpsUtils.sendPostResquest(CheckStatusActivity.this, "/iot/devicelist", null, "UTF-8");
									phaseDataList(resGetDevice);
								}else{
									if (myHandler != null) {
										mySendEmptyMessage(MSG_NEED_LOGOUT);
									}
								}
							}else{
								if (myHandler != null) {
									mySendEmptyMessage(MSG_NET_ERROR);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (myHandler != null) {
								mySendEmptyMessage(MSG_NET_ERROR);
							}
						}
					}else{
						if (myHandler != null) {
							mySendEmptyMessage(MSG_NET_ERROR);
						}
					}
				} else {
					MyLog.e(TAG, "PATH_SHARE_REQLIST未获取到数据!!!!");
					if (myHandler != null) {
						mySendEmptyMessage(MSG_NET_ERROR);
					}
				}
			};
		}.start();
	}
	
	/**
	 * Builds UserDevice objects from the response and compares them with
	 * RunStatus.userInfo.devices by address. Local non-gateway devices that the server no longer
	 * lists are dropped, and their labels are recorded in delSnArraylist. Posts MSG_UPDATE_DATA
	 * after a merge, MSG_OK when there were no local devices, and MSG_NET_ERROR when the response
	 * is empty, unparsable or has no "devicelist".
	 */
	private void phaseDataList(String res) {
		MyLog.i(TAG, "PATH_GET_DEVICELIST res="+ res);
		if (res != null && res.length() > 0) {
			try {
				JSONObject j = new JSONObject(res);
				if(j.has("devicelist")){
					JSONArray jsonArray = j.getJSONArray("devicelist");
					ArrayList<UserDevice> dataList = new ArrayList<UserDevice>();
					for(int i = 0; i < jsonArray.length(); i++){
						UserDevice device = new UserDevice();
						JSONObject existDevice = jsonArray.getJSONObject(i);
						if(existDevice.has("name")){
							device.setName(existDevice.getString("name"));
						}if(existDevice.has("sn")){
							device.setAddr(existDevice.getString("sn"));
						}if(existDevice.has("type")){
							device.setType(existDevice.getInt("type"));
							// Gateways get a name built from my_gw and their address, replacing
							// any "name" read above; this relies on "sn" being read before "type".
							if(device.getType() == ConstantValue.TYPE_GW){
								String name = getString(R.string.my_gw) + "-" + device.getAddr();
								device.setName(name);
							}
						}
						if(existDevice.has("token")){
							device.setToken(existDevice.getString("token"));
						}if(existDevice.has("master_user_id")){
							device.setMasterUserId(existDevice.getInt("master_user_id"));
						}
						if(existDevice.has("version")){
							device.setDeviceVersion(existDevice.getString("version"));
						}if(existDevice.has("feature")){
							device.setFeature(existDevice.getInt("feature"));
						}
						if(existDevice.has("bound_gw_sn")){
							device.setBoundGwSn(existDevice.getString("bound_gw_sn"));
						}
						if(existDevice.has("share_owner")){
							device.setShareOwner(existDevice.getString("share_owner"));
						}
						dataList.add(device);
					}
					// With no local devices there is nothing to compare, so the server list is
					// discarded and MSG_OK closes the screen.
					if (RunStatus.userInfo.devices != null && RunStatus.userInfo.devices.size() != 0) {
						if(delSnArraylist != null){
							delSnArraylist.clear();
						}else{
							delSnArraylist = new ArrayList<String>();
						}
						int size = RunStatus.userInfo.devices.size();
						int size2 = dataList.size();
						for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
							boolean isStillListed = false;
							if (!isStillListed) {
								for (int j2 = 0; j2 < dataList.size(); j2++) {
									// Each local device matches the first server entry with the
									// same address; removing that entry from dataList keeps it
									// from matching a second local device. Entries still left in
									// dataList are not added to the local list.
									if (RunStatus.userInfo.devices.get(i).getAddr().equals(dataList.get(j2).getAddr())) {
										isStillListed = true;
										dataList.remove(j2);
										break;
									}
								}
							}
							if (!isStillListed) {
								// An unmatched gateway (type 1) is reported but kept, and the
								// scan goes on to check the local devices after it.
								if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW) {
									delSnArraylist.add(getString(R.string.my_gw) + "("+ RunStatus.userInfo.devices.get(i).getAddr()+")");
									continue;
								} else {
									delSnArraylist.add(RunStatus.userInfo.devices.get(i).getName() + "("+RunStatus.userInfo.devices.get(i).getAddr()+")");
									// Example: local [A gateway, B, C] against server [B, D]. A is
									// unmatched but kept, and B matches, leaving dataList [D]. C
									// is unmatched, so it is labelled and removed. The i-- offsets
									// the loop's i++ so the element that slid into slot i is not
									// skipped; the result is devices [A, B] with two labels.
									RunStatus.userInfo.devices.remove(i);
									i--;
								}
							}
						}
						// 保存
						HttpsUtils.updateRunStatusUserInfoDevices(this);
						MqttManager.getInstance().getHeart();
						
						// Posted even when nothing was removed; showShareCancle then just finishes
						// if delSnArraylist is empty.
						if (myHandler != null) {
							mySendEmptyMessage(MSG_UPDATE_DATA);
						}
						return;
					}
					if (myHandler != null) {
						mySendEmptyMessage(MSG_OK);
					}
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (myHandler != null) {
			mySendEmptyMessage(MSG_NET_ERROR);
		}
		return;
	}

	@Override
	protected void onDestroy() {
		// Dialogs are closed and pending messages removed before the handler is nulled, so results
		// from a still-running thread are not delivered afterwards.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		if (waitingDialg != null && waitingDialg.isShowing()) {
			waitingDialg.dismiss();
		}
		MqttManager.getInstance().getHeart();
		super.onDestroy();
	}

	/**
	 * Static, so it holds no implicit reference to the activity; the WeakReference lets the
	 * activity be collected while a request runs, and handleMessage then does nothing.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<CheckStatusActivity> activityRef = null;

		public MyHandler(CheckStatusActivity act) {
			activityRef = new WeakReference<CheckStatusActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_NET_ERROR:
				// MSG_NET_ERROR and MSG_OK both just close the screen; no error is shown here.
				if (activityRef.get().waitingDialg.isShowing()) {
					activityRef.get().waitingDialg.dismiss();
				}
				activityRef.get().finish();
				break;
			case MSG_NEED_LOGOUT:
				if (activityRef.get().waitingDialg.isShowing()) {
					activityRef.get().waitingDialg.dismiss();
				}
				activityRef.get().showLogoutDialog();
				break;
			case MSG_OK:
				if (activityRef.get().waitingDialg.isShowing()) {
					activityRef.get().waitingDialg.dismiss();
				}
				activityRef.get().finish();
				break;
			case MSG_UPDATE_DATA:
				if (activityRef.get().waitingDialg.isShowing()) {
					activityRef.get().waitingDialg.dismiss();
				}
				activityRef.get().showShareCancle();
				break;
			default:
				break;
			}
		}
	}
	
	private void initProgressDialog() {
		waitingDialg = new ProgressDialog(this);
		waitingDialg.setCanceledOnTouchOutside(false);
		waitingDialg.setCancelable(false);
		waitingDialg.setMessage(getString(R.string.wait));
	}
	
	/**
	 * Back and outside touches cannot dismiss this dialog, so the only way on is its button, which
	 * signs out of the Tuya SDK. On success, the application logout runs with false and the screen
	 * finishes. On error, the message is toasted and the application logout runs with true,
	 * without finishing here.
	 */
	private void showLogoutDialog() {
		dialog = DialogUtils.get1ButtonDialog(this, 
				getString(R.string.tip), 
				getString(R.string.logout_tip), 
				getString(R.string.ok),
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {

							@Override
							public void onSuccess() {
								MainApplication.getInstance().logout(false);
								finish();
							}

							@Override
							public void onError(String errorCode, String error) {
								MyLog.e(TAG,"TuyaHomeSdk.getUserInstance().logout error:"+error);
								showToast(CheckStatusActivity.this, error);
								MainApplication.getInstance().logout(true);
							}
						});
					}
				});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Joins the delSnArraylist labels with single spaces, e.g. "gw(A) C(C)", into the
	 * shared_cancle message; with no labels it only finishes.
	 */
	private void showShareCancle() {
		if(delSnArraylist != null && delSnArraylist.size() > 0){
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < delSnArraylist.size(); i++){
				if(i != 0){
					buffer.append(" ");
				}
				buffer.append(delSnArraylist.get(i));
			}
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			dialog = DialogUtils.get1ButtonDialog(this, 
					getString(R.string.tip), 
					getString(R.string.shared_cancle,buffer), 
					getString(R.string.ok),
					new DialogUtils.DialogButtonClickListener() {
						@Override
						public void onClick() {
							// Each pass finishes the activity directly below the top one and
							// removes it from the application's list, so the next pass sees the
							// one under it. The loop stops at MainFragmentActivity or when nothing
							// is below.
							while(MainApplication.getInstance().getBellowTopActivity() != null && !(MainApplication.getInstance().getBellowTopActivity() instanceof MainFragmentActivity)){
								Activity bellowTopActivity = MainApplication.getInstance().getBellowTopActivity();
								if(bellowTopActivity != null){
									bellowTopActivity.finish();
								}
								MainApplication.getInstance().removeActivity(MainApplication.getInstance().getBellowTopActivity());
							}
							// If no MainFragmentActivity was reached, a new one is started before
							// this screen finishes.
							if( !(MainApplication.getInstance().getBellowTopActivity() instanceof MainFragmentActivity)){
								MainFragmentActivity.startThisActivity(CheckStatusActivity.this, null, false,false,false);
							}
							finish();
						}
			});
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}else{
			finish();
		}
	}
	
	private void mySendMessage(Message msg) {
		if (myHandler != null) {
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Copies the field first because onDestroy on the main thread can null myHandler between this
	 * worker-thread check and the call.
	 */
	private void mySendEmptyMessage(int what) {
		MyHandler handler = myHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
