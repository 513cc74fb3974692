/*
 * Lets the user share the device named by the "addr" intent extra with another account typed into
 * a text field. On OK, share validates the input and looks up a Tuya home id in
 * RunStatus.userInfo. When a home is found, a worker thread fetches the recipient's Tuya account
 * and adds it to that home through TuyaHomeSdk, and only on success sends the share request;
 * otherwise the share request is sent directly. Outcomes travel back as messages to MyHandler,
 * created on the UI thread in onCreate, which shows an error toast or finishes with RESULT_OK.
 */
package com.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.common.R;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = ShareActivity.class.getSimpleName();
	private Button backBtn = null;
	private Button okBtn = null;
	private EditText accountEt = null;
	private String addr = null;
	/**
	 * Picks the home-id lookup: through the gateway the device is bound to, or through the
	 * device's own address.
	 */
	private Boolean isGeBlDevice;
	/**
	 * Message codes for MyHandler; the three failure codes share one branch and differ only in the
	 * arg1 they carry.
	 */
	private static final int MSG_SHARE_SUC = 1;
	private static final int MSG_SHARE_FAIL = 2;
	private static final int MSG_GET_TUYA_ACC_FAIL = 3;
	private static final int MSG_TUYA_ADDMEMBER_FAIL = 4;
	/**
	 * Set to null in onDestroy so that results from worker threads arriving later are dropped.
	 */
	private MyHandler myHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		addr = getIntent().getStringExtra("addr");
		isGeBlDevice = getIntent().getBooleanExtra("isGeBlDevice", false);
		initView();
		myHandler = new MyHandler(this);
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		accountEt = (EditText) findViewById(R.id.et_account);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	/**
	 * Returns -1 when nothing matches; share treats any value not above zero as a non-Tuya device.
	 */
	private long isTuyaDeviceAndReturnHomeId(String addr){
		long homeId;
		if (isGeBlDevice){
			homeId = isJudgeGwLowerBlDevice(addr);
			MyLog.i(TAG,"获取出网关下的homeId = "+homeId);
		}else {
			homeId = isJudgeLockBlDevice(addr);
			MyLog.i(TAG,"获取出智能锁的homeId = "+homeId);
		}
		return homeId;
	}

	/**
	 * Looks for a device whose bound gateway serial equals parentAddr and whose own address equals
	 * a Tuya bean's sn, then returns that bean's home id. The outer loop runs over the beans, so
	 * the first matching bean in list order wins. A null parentAddr or device list skips the inner
	 * loop and gives -1.
	 */
	private long isJudgeGwLowerBlDevice(String parentAddr){
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			for (int j = 0; (parentAddr!=null)&&(RunStatus.userInfo.devices!=null)&&(j < RunStatus.userInfo.devices.size()); j++) {
				if (parentAddr.equals(RunStatus.userInfo.devices.get(j).getBoundGwSn())){
					if (RunStatus.userInfo.devices.get(j).getAddr().equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
						return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Both checks compare the same device address, so this returns the home id of the first bean
	 * whose sn equals addr, provided addr is also in the device list.
	 */
	private long isJudgeLockBlDevice(String addr){
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			for (int j = 0; (addr!=null)&&(RunStatus.userInfo.devices!=null)&&(j < RunStatus.userInfo.devices.size()); j++) {
				if (addr.equals(RunStatus.userInfo.devices.get(j).getAddr())){
					if (RunStatus.userInfo.devices.get(j).getAddr().equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
						return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Blocks on an HTTPS POST, so it must run off the UI thread. A "success" status posts
	 * MSG_SHARE_SUC. Any other status that has a code posts MSG_SHARE_FAIL with that code in arg1.
	 * An empty or null response posts arg1 -2.
	 */
	private void shareReqRubyserver(String user){
		String path = "/iot/share_request";
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("device", addr);
		pairs.put("user", user);
		String res = HttpsUtils.sendPostResquest(ShareActivity.this, path, pairs, "UTF-8");
		MyLog.i(TAG, "PATH_SHARE_REQUEST = " + res);
		if ((res != null) && (res.length() > 0)) {
			JSONObject resultJson = null;
			try {
				resultJson = new JSONObject(res);
				if (resultJson.has("status")) {
					if ("success".equals(resultJson.getString("status"))) {
						mySendEmptyMessage(MSG_SHARE_SUC);
						return;
					} else {
						if (resultJson.has("code")) {
							// The code arrives as a string; a non-numeric value throws
							// NumberFormatException, which is caught below and ends in the generic
							// failure.
							int errorCode = Integer.valueOf(resultJson.getString("code"));
							Message msg = new Message();
							msg.what = MSG_SHARE_FAIL;
							msg.arg1 = errorCode;
							mySendMessage(msg);
							MyLog.i(TAG, "分享失败， res=" + res);
							return;
						}
					}
				}
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
			// Reached on a parse error, a missing status, or a failed status without a code; arg1
			// stays 0, which selects the generic share_fail text.
			mySendEmptyMessage(MSG_SHARE_FAIL);
		} else {
			Message msg = new Message();
			msg.what = MSG_SHARE_FAIL;
			msg.arg1 = -2;
			mySendMessage(msg);
			MyLog.i(TAG, "分享失败， res=" + res);
		}
	}

	/**
	 * Gets the recipient's Tuya account from the server and adds it to homeId as an admin member
	 * with role 1, no auto-accept and country code 86. The share request is sent only after Tuya
	 * reports success.
	 */
	private void getTuyaAccByRubyAcc(final String user,final long homeId){
		String path = "/iot/extra_info_get";
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("type", "tuya");
		pairs.put("user", user);
		String res = HttpsUtils.sendPostResquest(ShareActivity.this, path, pairs, "UTF-8");
		MyLog.i(TAG, "PATH_EXTRA_INFO_GET 请求结果:" + res);
		if ((res != null) && (res.length() > 0)) {
			JSONObject resultJson = null;
			try {
				resultJson = new JSONObject(res);
				if (resultJson.has("status") && "success".equals(resultJson.getString("status"))) {
					String tuyaAcc = resultJson.getString("tuya_user");

					MemberWrapperBean.Builder memberwBuilder = new MemberWrapperBean.Builder();
					memberwBuilder.setAccount(tuyaAcc);
					memberwBuilder.setAdmin(true);
					memberwBuilder.setAutoAccept(false);
					memberwBuilder.setCountryCode("86");
					memberwBuilder.setHomeId(homeId);
					memberwBuilder.setRole(1);
					memberwBuilder.setNickName("hjjdUsers");
					MemberWrapperBean nmemberwBuilder = memberwBuilder.build();
					TuyaHomeSdk.getMemberInstance().addMember(nmemberwBuilder, new ITuyaDataCallback<MemberBean>() {
						@Override
						public void onSuccess(MemberBean result) {
							MyLog.i(TAG, "成功 result = " + result.toString());
							// A new thread keeps the blocking POST off the thread that delivers
							// the callback.
							new Thread(){
								@Override
								public void run() {
									super.run();
									shareReqRubyserver(user);
								}
							}.start();
						}

						@Override
						public void onError(String errorCode, String errorMessage) {
							// Tuya's error code and message are not passed on; arg1 is 0, so the
							// toast shows share_fail.
							mySendEmptyMessage(MSG_TUYA_ADDMEMBER_FAIL);
						}
					});
					// This return skips the fallback failure below, because the outcome now comes
					// from the callback.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached on an empty response, a non-success status, or a JSON error, including a missing
		// tuya_user field.
		mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
	}

	/**
	 * Checks in order that the input is non-empty, is an email or phone number, and is not the
	 * user's own account or email. The waiting dialog opened here is closed only by MyHandler.
	 */
	private void share() {
		final String user = accountEt.getText().toString();
		if (user.length() > 0) {
			if (Utils.isEmailAddr(user) || Utils.isPhoneNum(user)){
				if (!user.equals(RunStatus.userInfo.account) && !user.equals(RunStatus.userInfo.email)){
					showWaitingDialog();
					final long homeId = isTuyaDeviceAndReturnHomeId(addr);
					MyLog.i(TAG,"homeId == "+homeId+" addr = "+addr);
					// For example, a home id of 12345 takes the Tuya member path, while -1 shares
					// through the server alone.
					if (homeId >0){
						new Thread(){
							@Override
							public void run() {
								super.run();
								getTuyaAccByRubyAcc(user,homeId);
							}
						}.start();
					}else {
						new Thread(){
							@Override
							public void run() {
								shareReqRubyserver(user);
							}
						}.start();
					}

				}else {
					showToast(ShareActivity.this, getString(R.string.cannot_share_to_self));
				}
			}else {
				showToast(ShareActivity.this, getString(R.string.name_match_pass_error));
			}
		} else {
			showToast(ShareActivity.this, getString(R.string.input_share_account));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			// Checking connectivity first means no waiting dialog or thread is started while
			// offline.
			if (!Utils.IsHaveInternet(ShareActivity.this)) {
				showToast(ShareActivity.this, getString(R.string.net_unavailable));
			} else {
				share();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Removing queued messages and clearing the field means later results neither reach this
		// activity nor queue new messages.
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		super.onDestroy();
	}

	private void mySendMessage(Message msg) {
		// Copies the field to a local so that onDestroy nulling it between the check and the send
		// cannot cause a NullPointerException.
		MyHandler handler = myHandler;
		if (handler == null) {
			return;
		}
		handler.sendMessage(msg);
	}

	private void mySendEmptyMessage(int what) {
		MyHandler handler = myHandler;
		if (handler == null) {
			return;
		}
		handler.sendEmptyMessage(what);
	}

	/**
	 * A static class with a weak reference keeps queued messages from holding a destroyed
	 * activity; handleMessage returns early once the activity has been collected.
	 */
	private static class MyHandler extends Handler {
		WeakReference<ShareActivity> activityRef = null;

		public MyHandler(ShareActivity activity) {
			activityRef = new WeakReference<ShareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}

			switch (msg.what) {
			case ShareActivity.MSG_SHARE_SUC:
				activityRef.get().dismissWaitingDialog();
				activityRef.get().setResult(RESULT_OK);
				activityRef.get().finish();
				break;
			case ShareActivity.MSG_SHARE_FAIL:
			case MSG_GET_TUYA_ACC_FAIL:
			case MSG_TUYA_ADDMEMBER_FAIL:
				activityRef.get().dismissWaitingDialog();
				String error = null;
				// A non-zero arg1, such as a server code or -2 for an empty response, is mapped
				// through ErrorCode.getHttpErrorString; zero falls back to share_fail.
				if (msg.arg1 != 0) {
					error = ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1);
				} else {
					error = activityRef.get().getString(R.string.share_fail);
				}
				activityRef.get().showToast(activityRef.get(), error);
				break;
			}
		}
	}
}
