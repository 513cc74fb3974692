/*
 * Shows one gateway taken from the shared device list `RunStatus.userInfo.devices`, the locks
 * bound to it and its online state, and lets the owner rename it. onCreate reads the "position"
 * extra, initData builds the lock list and adapter from the shared list, and initView wires the
 * widgets. initSpecial may then load a Tuya home detail. A rename runs modifyDeviceName on a
 * worker thread, which posts its result to MyHadler; MyHadler updates the views and the shared
 * list on the main thread. MQTT heartbeats and disconnects redraw the status view, and a RESULT_OK
 * from the settings screen removes the gateway and closes.
 */
package com.common.activity.gw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import com.common.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import com.common.bean.LockDevice;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//WiFi网关详细信息界面
public class GateWayDetailActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {

	private static final String TAG = GateWayDetailActivity.class
			.getSimpleName();
	/**
	 * Message codes for MyHadler; a MSG_MODIFY_FAIL message carries the error code in arg1.
	 */
	private static final int MSG_MODIFY_SUC = 1;
	private static final int MSG_MODIFY_FAIL = 2;

	/**
	 * Request code for GwSettingsActivity, matched again in onActivityResult.
	 */
	private final int REQEST_GW_SETTINGS = 1000;

	private Button backBtn = null;
	private Button settingBtn = null;
	private ImageView gwView = null;
	private TextView statusTv = null;
	private ListView listView = null;

	private RelativeLayout ModifyNameRl = null;
	private EditText gwNameEdit = null;
	private TextView gwNameTv = null;
	private Button gwNameBtn = null;
	private View view = null;

	/**
	 * Locks whose bound gateway serial equals this gateway's address, built once in initData;
	 * MyAdp reads row names straight from this list by position.
	 */
	private ArrayList<LockDevice> lockDevices = null;

	/**
	 * The entry of the shared device list at the intent position, held by reference so
	 * onActivityResult can remove that same object.
	 */
	private UserDevice gwDevice = null;
	private MyAdp myAdp = null;

	/**
	 * False while the name shows as text, true while in edit mode; each btn_gw_name press acts on
	 * it and the success message resets it.
	 */
	private boolean isCheck = false;

	/**
	 * Index into RunStatus.userInfo.devices, or -1 when the intent has no "position" extra.
	 */
	private int position;
	private MyHadler myHadler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_gateway_detail);

		position = getIntent().getIntExtra("position", -1);

		// Created before any worker thread can post a rename result.
		myHadler = new MyHadler(this);

		// initData must come first, because initView reads gwDevice and attaches myAdp.
		initData();
		initView();
		
		initSpecial();

	}

	/**
	 * Finds the first tuyaHjjdDevBeans entry whose sn equals this gateway's address. If its
	 * tuyaHomeId is positive, it shows the waiting dialog while fetching the home detail. Success
	 * only dismisses the dialog, while an error also closes the screen.
	 */
	private void initSpecial() {
		String gwAddr = gwDevice.getAddr();
		
		if (gwAddr != null && RunStatus.userInfo.tuyaHjjdDevBeans != null) {
			for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
				if (gwAddr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
					if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId > 0) {
						showWaitingDialog();
						TuyaHomeSdk.newHomeInstance(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
							@Override
							public void onSuccess(HomeBean homeBean) {
								dismissWaitingDialog();
							}

							@Override
							public void onError(String errorCode, String errorMsg) {
								dismissWaitingDialog();
								finish();
							}
						});
					}
					// Stops at the first matching sn, whether or not that entry had a home id.
					break;
				}
			}
		}

	}

	private void initData() {
		if (position < 0) {
			return;
		}

		gwDevice = RunStatus.userInfo.devices.get(position);
		lockDevices = new ArrayList<LockDevice>();
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			UserDevice lock = RunStatus.userInfo.devices.get(i);
			// Null-checked first so devices with no bound gateway are skipped.
			if (lock.getBoundGwSn() != null
					&& lock.getBoundGwSn().equals(gwDevice.getAddr())) {
				LockDevice ld = new LockDevice();
				ld.setDeviceAddr(lock.getAddr());
				ld.setDeviceName(lock.getName());
				ld.setStatus(lock.getIsOnline());
				// The device token is stored as the lock's user IMEI and the online flag as its
				// status.
				ld.setUserIMEI(lock.getToken());
				lockDevices.add(ld);
			}
		}
		myAdp = new MyAdp();
		myAdp.addAll(lockDevices);
	}

	private void initView() {
		settingBtn = (Button) findViewById(R.id.btn_setttings);
		backBtn = (Button) findViewById(R.id.btn_back);
		gwView = (ImageView) findViewById(R.id.view_gw);
		statusTv = (TextView) findViewById(R.id.tv_status);
		listView = (ListView) findViewById(R.id.listview);

		ModifyNameRl = (RelativeLayout) findViewById(R.id.rl_modify_name);
		gwNameEdit = (EditText) findViewById(R.id.edit_gw_name);
		gwNameTv = (TextView) findViewById(R.id.tv_gw_name);
		gwNameBtn = (Button) findViewById(R.id.btn_gw_name);
		view = findViewById(R.id.view);
		
		// Marquee scrolling for long names; setSelected(true) is what lets the marquee run.
		setScrollingText(gwNameTv);
		
		// With a name present, the read-only TextView shows it; with a null name the layout's own
		// visibility stays.
		if (gwDevice.getName() != null){
			gwNameEdit.setVisibility(View.GONE);
			gwNameTv.setVisibility(View.VISIBLE);
			gwNameTv.setText(gwDevice.getName());
			setEditTextEnable(gwNameEdit, false);
		}
		
		// For a shared gateway (see isSharedDev) no listener is set, so rename cannot start.
		if (isSharedDev()){
			gwNameBtn.setClickable(false);
		} else {
			gwNameBtn.setOnClickListener(this);
		}
		settingBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		listView.setAdapter(myAdp);
		listView.setOnItemClickListener(this);
		setImageWH();
		updateStatusView();
	}

	private void setEditTextEnable(EditText editText, boolean able){
		editText.setFocusable(able);
		editText.setFocusableInTouchMode(able);
		editText.setLongClickable(able);
		// TYPE_NULL blocks keyboard input while the field is disabled.
		editText.setInputType(able == true ? InputType.TYPE_CLASS_TEXT: InputType.TYPE_NULL);
	}

	private void setScrollingText(TextView textView){
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textView.setSingleLine(true);
		textView.setSelected(true);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
	}


	private void updateStatusView(){
		// Only isOnline == 1 counts as online; any other value, or a null gwDevice, shows the
		// offline state.
		if (gwDevice != null && gwDevice.getIsOnline() == 1) {
			statusTv.setTextColor(getResources().getColor(
					R.color.tab_text_color_selector));
			statusTv.setText(R.string.online);
			gwView.setBackgroundResource(R.mipmap.gw_online);
		} else {
			statusTv.setTextColor(getResources().getColor(
					R.color.tab_text_color_unselector));
			statusTv.setText(R.string.offline);
			gwView.setBackgroundResource(R.mipmap.gw_offline);
		}
	}

	/**
	 * Sizes the gateway image as a square capped by half the screen height. Example w=1080,
	 * h=1920: wHind=960, wMin=960, margin=384; 1080-960=120 is smaller, so margin stays 384, and
	 * the side is 576 with 192 on each side. Example w=720, h=1600: wHind=800, wMin=720,
	 * marginTop=40, margin=288, side 432.
	 */
	private void setImageWH(){
		int w = getResources().getDisplayMetrics().widthPixels;
		int h = getResources().getDisplayMetrics().heightPixels;
		MyLog.i(TAG, "w = " + w);
		MyLog.i(TAG, "h = " + h);

		LayoutParams lp = (LayoutParams) gwView.getLayoutParams();

		int wHind = h / 2;
		int wMin = w < wHind ? w : wHind;
		int margin = wMin / 5 * 2;
		int marginTop = 0;
		if (w <= wHind){
			marginTop = (wHind - w)/2;
		} else {
			// On wide screens the margin grows to at least the width beyond wHind.
			margin = w - wHind > margin ? w - wHind : margin;
		}

		margin = margin > 0 ? margin : 0;
		wMin -= margin;

		lp.leftMargin = margin/2;
		lp.rightMargin = margin/2;
		lp.topMargin = marginTop;
		lp.width = wMin;
		lp.height = wMin;
		gwView.setLayoutParams(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from settings is taken as the gateway being gone, so it is dropped from the
		// shared list and this screen closes.
		if (requestCode == REQEST_GW_SETTINGS && resultCode == RESULT_OK){
			RunStatus.userInfo.devices.remove(gwDevice);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_setttings: {
			Intent intent = new Intent(GateWayDetailActivity.this, GwSettingsActivity.class);
			intent.putExtra("device", gwDevice);;
			startActivityForResult(intent, REQEST_GW_SETTINGS);
		}
			break;
		case R.id.btn_gw_name:
			// The first press switches to edit mode with an empty field and the keyboard shown.
			if (isCheck == false) {
				// 进入修改模式
				gwNameTv.setVisibility(View.GONE);
				gwNameEdit.setVisibility(View.VISIBLE);
				setEditTextEnable(gwNameEdit, true);
				gwNameEdit.setCursorVisible(true);
				gwNameEdit.setText("");
				gwNameEdit.setHint(getString(R.string.device_name));
				gwNameEdit.requestFocus();

				// Called after requestFocus so the keyboard attaches to the focused field.
				InputMethodManager manager = ((InputMethodManager) getApplication()
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.showSoftInput(gwNameEdit, 0);
				isCheck = true;

				gwNameBtn.setText(R.string.gw_ok);
			} else {
				// 修改完成，提交
				name = gwNameEdit.getText().toString();
				// An empty name only shows a toast; isCheck stays true, so the user remains in
				// edit mode.
				if (name == null || name.length() <= 0){
					showToast(this, getString(R.string.device_name));
					dismissWaitingDialog();
				} else {
					showWaitingDialog();
					// The network call runs off the main thread; its result comes back through
					// MyHadler.
					new Thread() {
						@Override
						public void run() {
							modifyDeviceName();
						}
					}.start();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < lockDevices.size()) {
			int lockDevicePos = -1;
			// Maps the list row back to its index in the shared list by address, first match wins.
			for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
				if (lockDevices.get(position).getDeviceAddr()
						.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
					lockDevicePos = i;
					break;
				}
			}
			if (lockDevicePos < 0) {
				MyLog.e(TAG, "lock not found, position=" + position);
				return;
			}

			// Feature bits pick the detail screen. T31 is tested before WBRU, so a device with
			// both bits opens the T31 screen; any other device opens DeviceDetailActivity. Each
			// screen receives the lock index and the gateway index.
			if ((RunStatus.userInfo.devices.get(lockDevicePos).getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0){
				TuyaT31DeviceDetailActivity.startThisActivity(GateWayDetailActivity.this,
						lockDevicePos, getGwPos(gwDevice.getAddr()), null, null, 0, false);
			} else if ((RunStatus.userInfo.devices.get(lockDevicePos).getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0){
				TuyaWbruDeviceDetailActivity.startThisActivity(GateWayDetailActivity.this,
						lockDevicePos, getGwPos(gwDevice.getAddr()), false);
			} else {
				DeviceDetailActivity.startThisActivity(GateWayDetailActivity.this,
						lockDevicePos, getGwPos(gwDevice.getAddr()));
			}
		} else {
			MyLog.e(TAG, "锁列表异常，position=" + position + ",lockDevices.size()="
					+ lockDevices.size());
		}
	}

	/**
	 * Linear search for the first device with an equal address; -1 for a null or empty address or
	 * no match.
	 */
	private int getGwPos(String gwAddr){
		if (gwAddr != null && gwAddr.length() > 0){
			for (int i=0; i<RunStatus.userInfo.devices.size(); i++){
				if (RunStatus.userInfo.devices.get(i).getAddr().equals(gwAddr))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Written on the UI thread before the worker starts, then read by modifyDeviceName and by the
	 * MSG_MODIFY_SUC branch.
	 */
	private String name = null;
	/**
	 * Runs on a worker thread. A failed status posts the server "code". An empty response, a
	 * missing status, a missing code or bad JSON posts -2.
	 */
	private void modifyDeviceName() {
		Message msg = new Message();
		String data = "";
		HashMap<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("device", gwDevice.getAddr()); // 目标设备ID
		reqParams.put("type", "1");
		reqParams.put("name", name); // 要修改的名称

		// POSTs the device address, type "1" and the new name to /iot/rename, encoded as UTF-8.
		data = HttpsUtils.sendPostResquest(GateWayDetailActivity.this,
				"/iot/rename", reqParams, "UTF-8");
		MyLog.i(TAG, "PATH_DEVICE_RENAME:" + data);
		if (data == null || data.length() <= 0) {
			msg.what = MSG_MODIFY_FAIL;
			msg.arg1 = -2;
			mySendMessage(msg);
			return;
		}
		final JSONObject json;
		try {
			json = new JSONObject(data);
			if (json.has("status")) {
				// Only the exact status "success" counts; any other status reads the integer
				// "code".
				if ("success".equals(json.getString("status"))) {
					mySendEmptyMessage(MSG_MODIFY_SUC);
				} else {
					int err = json.getInt("code");
					msg.what = MSG_MODIFY_FAIL;
					msg.arg1 = err;
					mySendMessage(msg);
					MyLog.e(TAG, "修改名称失败，错误码：" + err);
				}
			} else {
				msg.what = MSG_MODIFY_FAIL;
				msg.arg1 = -2;
				mySendMessage(msg);
			}
		} catch (JSONException e) {
			msg.what = MSG_MODIFY_FAIL;
			msg.arg1 = -2;
			mySendMessage(msg);
			e.printStackTrace();
		}
	}

	
	public void mqttRequestTimeout(final String MsgId) {

	}

	@Override
	public void mqttUpdate(final String act, final String data) {
		super.mqttUpdate(act, data);
		// Only payloads containing "heartbeat" redraw the view; the state is reread from gwDevice,
		// so it shows whatever the shared entry holds.
		if (data == null || !data.contains("heartbeat")){
			return;
		}
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				updateStatusView();
			}
		});
	}

	@Override
	public void mqttDisconnect() {
		// Redraws on disconnect through runOnUiThread so view changes happen on the main thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				updateStatusView();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (myHadler != null){
			// Drops pending rename results so they cannot touch views after destruction.
			myHadler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * True when the first device with this gateway's address has a master user id other than the
	 * current user's id; false if there is no match.
	 */
	private boolean isSharedDev(){
		boolean ret = false;
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			if (RunStatus.userInfo.devices.get(i).getAddr().equals(gwDevice.getAddr())) {

				if (RunStatus.userInfo.devices.get(i).getMasterUserId() != RunStatus.userInfo.id) {
					ret = true;
				}
				break;
			}
		}
		return ret;
	}

	/**
	 * Holds the activity weakly so pending messages do not keep it alive; handleMessage returns if
	 * it is gone. Every handled message first dismisses the waiting dialog.
	 */
	private static class MyHadler extends Handler {
		WeakReference<GateWayDetailActivity> wf = null;

		public MyHadler(GateWayDetailActivity t) {
			wf = new WeakReference<GateWayDetailActivity>(t);
		}

		@Override
		public void handleMessage(Message msg) {
			if (wf.get() == null) {
				return;
			}

			wf.get().dismissWaitingDialog();
			switch (msg.what) {
			case MSG_MODIFY_FAIL:
				// An arg1 of 0 shows no toast; -2 and server codes are mapped to text by
				// ErrorCode.
				if (msg.arg1 != 0){
					String errInfo = ErrorCode.getHttpErrorString(wf.get(),
							msg.arg1);
					wf.get().showToast(wf.get(), errInfo);
				}
				break;
			case MSG_MODIFY_SUC:
				// Returns to view mode, showing the new name.
				wf.get().gwNameBtn.setText(R.string.rename);
				wf.get().isCheck = false;

				wf.get().gwNameEdit.setVisibility(View.GONE);
				wf.get().setEditTextEnable(wf.get().gwNameEdit, false);
				wf.get().gwNameTv.setVisibility(View.VISIBLE);
				wf.get().gwNameTv.setText(wf.get().name);

				// Renames every shared entry with this address, so other screens reading the list
				// see the new name.
				for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
					if (RunStatus.userInfo.devices.get(i).getAddr()
							.equals(wf.get().gwDevice.getAddr())) {
						RunStatus.userInfo.devices.get(i).setName(wf.get().name);
					}
				}

				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
				
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Rows show device names read from lockDevices by position, so the adapter and that list must
	 * hold the same items in the same order.
	 */
	private class MyAdp extends ArrayAdapter<LockDevice> {
		private LayoutInflater inflater = LayoutInflater
				.from(GateWayDetailActivity.this);

		public MyAdp() {
			super(GateWayDetailActivity.this, R.layout.item_ble_device);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled row is given.
				convertView = inflater.inflate(resource, parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_addr);
			tv.setText(lockDevices.get(position).getDeviceName());
			return convertView;
		}

		private int resource = R.layout.item_ble_device;
	}

	private void mySendMessage(Message msg) {
		// Guards against sending before the handler exists.
		if (myHadler != null) {
			myHadler.sendMessage(msg);
		}
	}

	private void mySendEmptyMessage(int what) {
		if (myHadler != null) {
			myHadler.sendEmptyMessage(what);
		}
	}
}
