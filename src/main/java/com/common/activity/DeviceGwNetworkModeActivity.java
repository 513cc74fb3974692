/*
 * Lets the user start Wi-Fi provisioning of a Tuya-module lock over Bluetooth, in hotspot (AP),
 * direct (EZ) or QR mode, and then hands off to the matching configuration screen. A button click
 * records the mode in hotspotWifi and the mode flags, then distribution() does one of three
 * things: it notifies the lock of a gateway binding, reuses the Tuya home of the bound gateway, or
 * creates a new home. After that, startNetwork() sends the mode command. Bluetooth replies arrive
 * in handlerBackMsg(), which posts codes to MyHandler on the main thread, and a replaceable Timer
 * posts a timeout if a step stalls.
 */
package com.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.bean.LockDevice;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * listBytes, data and sendMessage() used below are inherited from BlueBaseActivity: a request is
 * stored in listBytes, sendMessage() transmits it, and the reply payload is read from data.
 */
public class DeviceGwNetworkModeActivity extends BlueBaseActivity implements View.OnClickListener {
	public static final String TAG = "DeviceGwNetworkModeActivity";
	private static final int MSG_TUYA_AP_START_SUC = 1;
	private static final int MSG_TUYA_AP_START_FAIL = 2;
	private static final int MSG_GET_VERSION_TIMEOUT = 3;
	private static final int MSG_GET_VERSION_FAIL = 4;
	private static final int MSG_GET_EMPTY_TUYA = 5;
	private static final int MSG_TUYA_SET_GATEWAY_BINDING = 27;
	private static final int MSG_TUYA_GET_GATEWAY_BINDING = 28;
	/**
	 * These request codes double as the selected mode: they are stored in hotspotWifi, read by
	 * startNetwork(), and passed on as the "hotspotWifi" extra.
	 */
	private static final int REQ_CODE_AP = 1000;
	private static final int REQ_CODE_EZ = 1001;
	private static final int REQ_CODE_QR = 1002;
	private LockDevice lockDevice;
	private ImageView animationView = null;
	private TextView choiceTv = null;
	private RelativeLayout rl = null;
	private Button wifiBtn = null;
	private Button backBtn = null;
	private Button hotspotBtn;
	private RelativeLayout distr_networkRl = null;
	private RelativeLayout wifi_connectionRl = null;
	private ImageView wifiConnectionImage = null;
	private TextView wifiConnectionTv = null;
	private boolean isApMode;
	private boolean isQRMode;
	private String gw = null;
	private MyHandler myHandler = null;
	/**
	 * Starts true so that mode results are ignored until a button click clears it. It is set back
	 * to true after the first success or on timeout, so a repeated or late reply cannot open the
	 * next screen twice.
	 */
	private boolean hasReceiveSuc = true;
	/**
	 * True only when this screen created a new Tuya home. It is false when the gateway's existing
	 * home is reused, and is forwarded to the configuration screen.
	 */
	private boolean gwTuyaDeviceNo = false;
	/**
	 * Stays 0 until a button is clicked, and startNetwork() does nothing for 0.
	 */
	private int hotspotWifi = 0;
	private Timer timeoutTimer = null;
	/**
	 * Set once a home has been created here. It blocks creating a second home and makes failure or
	 * exit delete that home.
	 */
	private boolean familyBl = false;
	private boolean networkBl = false;
	/**
	 * Set after the server cleared the device's Tuya link; confirming exit then clears Bluetooth
	 * and returns to the main screen.
	 */
	private boolean isEmptyTuYaDeviceId = false;
	private boolean startByBind = false;
	/**
	 * The extra keys here must match the ones read in onCreate.
	 */
	public static void startThisActivity(Activity activity, LockDevice device,String gw,boolean networkBl, boolean startByBind){
		Intent intent = new Intent(activity,DeviceGwNetworkModeActivity.class);
		intent.putExtra("device",device);
		intent.putExtra("gw",gw);
		intent.putExtra("networkBl", networkBl);
		intent.putExtra("startByBind",startByBind);
		activity.startActivity(intent);
	}
	private Dialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gw_network_mode);
		// The device must be present, because initView() reads its feature bits right away.
		lockDevice = getIntent().getParcelableExtra("device");
		gw = getIntent().getStringExtra("gw");
		networkBl = getIntent().getBooleanExtra("networkBl", false);
		startByBind = getIntent().getBooleanExtra("startByBind",false);
		initView();
		myHandler = new MyHandler(this);
		setNeedShowDisConnectToast(false);
	}

	private void initView(){
		animationView = findViewById(R.id.view_animation);
		choiceTv = findViewById(R.id.tv_choice);
		rl = findViewById(R.id.rl);
		hotspotBtn = findViewById(R.id.btn_hotspot);
		wifiBtn = findViewById(R.id.btn_wifi);
		distr_networkRl = findViewById(R.id.rl_distr_network);
		wifi_connectionRl = findViewById(R.id.rl_wifi_connection);
		backBtn = findViewById(R.id.btn_back);
		wifiConnectionImage = findViewById(R.id.image_wifi_connection);
		wifiConnectionTv = findViewById(R.id.tv_wifi_connection);
		setImageWH();
		// QR code capable device: show the QR code entry instead of WiFi direct
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0){
			wifiConnectionImage.setBackground(getDrawable(R.mipmap.qr_code));
			wifiConnectionTv.setText(getString(R.string.gw_network_mode_qr_code));
		}
		hotspotBtn.setOnClickListener(this);
		wifiBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}
	/**
	 * Only devices with the WBRU or T31 feature bit go any further. Any other device just loses
	 * the waiting dialog, and no timer or command is started.
	 */
	private void distribution(){
		if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0
				||(lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0){
			// This is the 60 s guard for the whole setup phase. A successful mode acknowledgement
			// later replaces it with a 20 s wait for the result.
			setTimeoutTimer(60000);
			MyLog.i(TAG, "设备配网 networkBl = " + networkBl);
			MyLog.i(TAG, "设备配网 gw = " + gw);
			// With a gateway, T31 devices first tell the lock about the binding over Bluetooth. An
			// acknowledgement with 0 then leads to the same gateway home lookup that other devices
			// start directly.
			if (gw != null && gw.length() > 0){
				if((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31)!=0){
					MyLog.i(TAG, "s9通知有网关绑定 T31模块需要通知设备有网关绑定");
					mySendEmptyMessage(MSG_TUYA_SET_GATEWAY_BINDING);
				} else {
					MyLog.i(TAG, "绑定网关 L10-MV");
					mySendEmptyMessage(MSG_TUYA_GET_GATEWAY_BINDING);
				}
			}  else {
				// Without a gateway, a home is created only if none was created here and networkBl
				// is false; otherwise the existing RunStatus.currentHomeId is used.
				if (!familyBl && !networkBl){
					createTuyaHome();
				} else {
					startNetwork();
				}
			}
		} else {
			dismissWaitingDialog();
		}
	}
	private void startNetwork(){
		// QR and AP send the same Bluetooth command; the two are told apart only by isQRMode when
		// the next screen is chosen.
		switch (hotspotWifi){
			case REQ_CODE_QR:
			case REQ_CODE_AP:
				startTuyaApConfig();
				break;
			case REQ_CODE_EZ:
				startTuyaEZConfig();
				break;
		}
	}
	private void createTuyaHome(){
		//                创建涂鸦app家庭
		TuyaHomeSdk.getHomeManagerInstance().createHome(Utils.getCurrentTime("yyMMddHHmmss"), 0, 0, "", new ArrayList<>(), new ITuyaHomeResultCallback() {
			@Override
			public void onSuccess(HomeBean bean) {
				MyLog.i(TAG, "创建家庭成功 hotspotWifi = " + hotspotWifi);
				// The new home id is stored globally so that later steps and deleteTuyaFamily()
				// use it.
				RunStatus.currentHomeId = bean.getHomeId();
				familyBl = true;
				gwTuyaDeviceNo = true;
				startNetwork();
			}

			@Override
			public void onError(String errorCode, String errorMsg) {
				familyBl = false;
				gwTuyaDeviceNo = false;
				MyLog.i(TAG, "创建家庭失败 errorCode = " + errorCode + " errorMsg = " + errorMsg);
				// Failure is reported through MSG_GET_VERSION_FAIL, which stops the timer and
				// shows the generic failure toast.
				mySendEmptyMessage(MSG_GET_VERSION_FAIL);
			}
		});
	}

	/**
	 * Sizes the animation as a square whose side is min(width, height/2) minus a quarter of that
	 * value. For example, on a 1080x2340 screen, min(1080, 1170) = 1080, the padding is 1080/8*2 =
	 * 270, and the side is 810 px.
	 */
	private void setImageWH(){
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		Point point = new Point();
		display.getSize(point);

		//获取Px
		int width = point.x;
		int heightInt = point.y/2;

		if (width<heightInt){
			heightInt = width;    //width小于heightInt那么取width的值并赋值给heightInt
		}

		int heightOut = 0;

		if (width<point.y/2){
			heightOut = width;
		}else {
			heightOut = point.y/2;
		}

		//设置边框为 1/4 等份
		int allPadding = heightOut/8*2;
		int width1 = heightInt - allPadding;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
		params.width = width1;
		params.height = width1;
		animationView.setLayoutParams(params);
	}
	/**
	 * The request carries the lock's user IMEI; the acknowledgement and the result come back
	 * through handlerBackMsg().
	 */
	private void startTuyaApConfig(){
		listBytes = BlueProfile.getInstance()
				.requestData(BlueProfile.getInstance()
						.contentRequestTuyaApMode(lockDevice.getUserIMEI()));
		sendMessage();
	}
	private void startTuyaEZConfig(){
		listBytes = BlueProfile.getInstance()
				.requestData(BlueProfile.getInstance()
						.contentRequestTuyaEzMode(lockDevice.getUserIMEI()));
		sendMessage();
	}
	/**
	 * Runs the Tuya dismiss call on a separate thread. familyBl is cleared on success and on error
	 * alike, so the deletion is never retried.
	 */
	private void deleteTuyaFamily(long HomeId){
		new Thread(){
			@Override
			public void run() {
				super.run();
				TuyaHomeSdk.newHomeInstance(HomeId).dismissHome(new IResultCallback() {
					@Override
					public void onSuccess() {
						MyLog.i(TAG, "tuya 删除家庭成功");
						familyBl = false;
					}

					@Override
					public void onError(String errorCode, String errorMsg) {
						MyLog.e(TAG, "tuya删除家庭失败");
						familyBl = false;
					}
				});
			}
		}.start();
	}
	/**
	 * Closes any dialog already showing before building a new one. On confirm, it removes a home
	 * created here, clears the Bluetooth session when the screen was opened from binding or after
	 * the server link was cleared, and only the latter case goes back to the main screen.
	 */
	private void showExitConfirmDialog() {
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.is_network_out), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
			@Override
			public void onClick() {
				if (familyBl){
					deleteTuyaFamily(RunStatus.currentHomeId);
				}
				if (startByBind){
					BluetoothLeClass.getInstance().clear();
				}
				if (isEmptyTuYaDeviceId){
					BluetoothLeClass.getInstance().clear();
					MainFragmentActivity.startThisActivity(DeviceGwNetworkModeActivity.this, null,false,false,false);
				}
				finish();
			}
		});
		dialog.show();
	}
	/**
	 * Returns true when an entry with this serial has a non-empty tuyaDevId. The serial must be
	 * non-null because sn.equals is called on it.
	 */
	private boolean isDeviceID(String sn) {
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
				MyLog.i(TAG, "tuyaDevId = " + RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId);
				if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId != null
						&& RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId.length() > 0) {
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public void onBackPressed() {
		showExitConfirmDialog();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			showExitConfirmDialog();
		} else if (id == R.id.btn_hotspot) {
			// The waiting dialog is shown before the internet check, so both branches have to
			// dismiss it.
			showWaitingStrDialog(getString(R.string.wait), true, false);

			if (Utils.IsHaveInternet(this)) {
				isApMode = true;
				isQRMode = false;
				hasReceiveSuc = false;
				hotspotWifi = REQ_CODE_AP;
				MyLog.i(TAG, "进入热点配网");
				distribution();
			} else {
				dismissWaitingDialog();
				showToast(this, getString(R.string.net_unavailable));
			}
		} else if (id == R.id.btn_wifi) {
			showWaitingStrDialog(getString(R.string.wait), true, false);

			if (Utils.IsHaveInternet(this)) {
				hasReceiveSuc = false;
				// On T31 devices the Wi-Fi button starts QR mode instead. isApMode is true because
				// QR uses the AP command, so a result with data[1] == 1 is expected.
				if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0){
					MyLog.i(TAG, "进入二维码配网");
					isApMode = true;
					isQRMode = true;
					hotspotWifi = REQ_CODE_QR;
				} else {
					isApMode = false;
					hotspotWifi = REQ_CODE_EZ;
					MyLog.i(TAG, "进入WiFi直连配网");
				}
				distribution();
			} else {
				dismissWaitingDialog();
				showToast(this, getString(R.string.net_unavailable));
			}
		}
	}
	/**
	 * Each call cancels the previous timer. The task compares its own timer with the field under
	 * the activity lock, so a timer that has been replaced but still fires posts nothing.
	 */
	private synchronized void setTimeoutTimer(long time) {
		setTimeoutTimerStop();
		final Timer timer = new Timer();
		timeoutTimer = timer;
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (DeviceGwNetworkModeActivity.this) {
					if (timeoutTimer != timer) {
						return;
					}
					timeoutTimer = null;
					mySendEmptyMessage(MSG_GET_VERSION_TIMEOUT);
				}
			}
		}, time);
	}
	private synchronized void setTimeoutTimerStop() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		byte dataType = BlueProfileBackData.getInstance().getDataType();

		// A result counts as success only when data[0] is 1 and data[1] matches the chosen mode: 1
		// for AP or QR, 0 for EZ. Payloads shorter than two bytes are ignored.
		if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT == dataType) {
			for (int i = 0; i < data.length; i++) {
				MyLog.e(TAG, "FUNC_SET_TUYA_SETWIFI_MODE_RESULT:dataType="
						+ dataType + ",data[" + i + "]=" + data[i]);
			}
			if ((data.length >= 2 && data[0] == 1 && data[1] == 1 && isApMode)
					|| (data.length >= 2 && data[0] == 1 && data[1] == 0 && !isApMode)) {
				if (!hasReceiveSuc) {
					mySendEmptyMessage(MSG_TUYA_AP_START_SUC);
					hasReceiveSuc = true;
				}
			}
		} else if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE == dataType) {
			MyLog.e(TAG, "FUNC_SET_TUYA_SETWIFI_MODE = " + dataType + "data[0] = " + data[0]);
			// A first byte of 0 means the lock accepted the mode, and the 20 s timer then waits
			// for the result message. Any other value fails at once.
			if (data[0] == 0) {
				MyLog.e(TAG, "FUNC_SET_TUYA_SETWIFI_MODE suc !!!!!");
				setTimeoutTimer(20000);
			} else {
				mySendEmptyMessage(MSG_TUYA_AP_START_FAIL);
			}
		} else if (ConstantValue.FUNC_SET_NOTIFICATION_BINDING == dataType) {
			// The byte is masked to an unsigned value; only 0 moves on to the gateway home lookup.
			if (data.length > 0 && (data[0]&0xff) == 0) {
				MyLog.e(TAG, "FUNC_SET_NOTIFICATION_BINDING = " + dataType + " data[0] = " + data[0]);
				mySendEmptyMessage(MSG_TUYA_GET_GATEWAY_BINDING);
			} else {
				mySendEmptyMessage(MSG_TUYA_AP_START_FAIL);
			}
		}
	}
	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		MyLog.i(TAG, "蓝牙断开连接");
		// Stopping the timer keeps a timeout toast from following the disconnect toast.
		setTimeoutTimerStop();
		if (!isFinishing()) {
			dismissWaitingDialog();
			showToast(this, getString(R.string.start_wifi_cfg_fail));
		}
	}
	@Override
	protected void onDestroy() {
		// Pending handler messages are dropped so that no queued step opens a screen or shows a
		// toast after destruction.
		dismissWaitingDialog();
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
		}
		setTimeoutTimerStop();
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * On a background thread, posts the device serial with an empty tuya_device and the given home
	 * id to /iot/extra_info_set. Only a "success" status posts MSG_GET_EMPTY_TUYA; a null, empty
	 * or unparsable reply only logs.
	 */
	private void emptyTuya(String sn, long tuyaHomeId){
		new Thread(){
			@Override
			public void run() {
				super.run();
				HashMap<String, String> map = new HashMap<>();
				map.put("type", "tuya");
				map.put("device", sn);
				map.put("tuya_device", "");
				map.put("tuya_home_id", tuyaHomeId+"");
				String result = HttpsUtils.sendPostResquest(DeviceGwNetworkModeActivity.this,"/iot/extra_info_set",map,"UTF-8");
				MyLog.i(TAG, "PATH_EXTRA_INFO_SET "+result);
				if (result != null && !"".equals(result)){
					try {
						JSONObject object = new JSONObject(result);
						if (object.has("status")){
							if ("success".equals(object.getString("status"))){
								mySendEmptyMessage(MSG_GET_EMPTY_TUYA);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	/**
	 * Finds the first device bound to this gateway serial, then takes that device's address as a
	 * Tuya serial and returns the home id of the first matching entry. It returns 0 for an empty
	 * serial, null lists or no match.
	 */
	private long getTuyaHome(String sn){
		if (sn == null || sn.length() == 0) {
			return 0;
		}
		int i = 0;
		while (RunStatus.userInfo.devices != null
				&& i < RunStatus.userInfo.devices.size()) {
			if (sn.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())) {
				String boundGwUserImei = RunStatus.userInfo.devices.get(i).getAddr();
				int j = 0;
				while (RunStatus.userInfo.tuyaHjjdDevBeans != null
						&& j < RunStatus.userInfo.tuyaHjjdDevBeans.size()) {
					if (boundGwUserImei.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(j).sn)) {
						return RunStatus.userInfo.tuyaHjjdDevBeans.get(j).tuyaHomeId;
					}
					j++;
				}
			}
			i++;
		}
		return 0L;
	}
	/**
	 * Returns the home id of the first entry with this serial, or 0 if there is none.
	 */
	private long resetTuyaDeviceId(String sn) {
		long homeId = 0L;
		for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
			if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
				homeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
				break;
			}
		}
		return homeId;
	}
	/**
	 * Holds the activity weakly and returns early once it has been collected, so queued messages
	 * do not keep the screen alive.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<DeviceGwNetworkModeActivity> mActivity = null;
		public MyHandler(DeviceGwNetworkModeActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mActivity.get() == null)
				return;

			switch (msg.what) {
				case MSG_TUYA_AP_START_SUC:
					mActivity.get().dismissWaitingDialog();
					mActivity.get().setTimeoutTimerStop();

					// When networkBl is set and the device already has a Tuya id, its server link
					// is cleared in the background. The next screen opens without waiting for that
					// call.
					if (mActivity.get().networkBl && mActivity.get().isDeviceID(mActivity.get().lockDevice.getDeviceAddr())){
						mActivity.get().emptyTuya(mActivity.get().lockDevice.getDeviceAddr(),mActivity.get().resetTuyaDeviceId(mActivity.get().lockDevice.getDeviceAddr()));
					}
					else{
						mActivity.get().isEmptyTuYaDeviceId = false;
					}
					MyLog.i(TAG, "启动配网成功 isApMode = " + mActivity.get().isApMode);
					Intent intent;
					if (mActivity.get().isApMode) {
						intent = new Intent(mActivity.get(),
								DeviceConfigTuyaAPActivity.class);
						if (mActivity.get().isQRMode){
							intent.putExtra("hotspotWifi", REQ_CODE_QR);
						} else {
							intent.putExtra("hotspotWifi", REQ_CODE_AP);
						}
					} else {
						intent = new Intent(mActivity.get(),
								DeviceConfigTuyaEZActivity.class);
						intent.putExtra("hotspotWifi", REQ_CODE_EZ);
					}
					intent.putExtra("device", mActivity.get().lockDevice);
					intent.putExtra("gw", mActivity.get().gw);
					intent.putExtra("gwTuyaDeviceNo",mActivity.get().gwTuyaDeviceNo);
					intent.putExtra("networkBl",mActivity.get().networkBl);
					mActivity.get().startActivity(intent);
					break;
				case MSG_TUYA_AP_START_FAIL:
					mActivity.get().dismissWaitingDialog();
					mActivity.get().setTimeoutTimerStop();
					// A start failure removes the home created on this screen.
					if (mActivity.get().familyBl){
						mActivity.get().deleteTuyaFamily(RunStatus.currentHomeId);
					}
					mActivity.get().showToast(mActivity.get(),
							mActivity.get().getString(R.string.start_wifi_cfg_fail));
					MyLog.e(TAG, "启动配网失败");
					break;
				case MSG_GET_VERSION_TIMEOUT:
					// Marking success as received makes a late mode result after the timeout do
					// nothing.
					mActivity.get().hasReceiveSuc = true;
					mActivity.get().dismissWaitingDialog();
					mActivity.get().setTimeoutTimerStop();
					mActivity.get().showToast(mActivity.get(),
							mActivity.get().getString(R.string.start_wifi_cfg_time));
					MyLog.e(TAG, "启动配网超时");
					break;
				case MSG_GET_VERSION_FAIL:
					mActivity.get().dismissWaitingDialog();
					mActivity.get().setTimeoutTimerStop();
					mActivity.get().showToast(mActivity.get(),
							mActivity.get().getString(R.string.start_wifi_cfg_fail));
					break;
				case MSG_GET_EMPTY_TUYA:
					// The user's device list refresh and the MQTT heart call run on a worker
					// thread, after isEmptyTuYaDeviceId is set.
					new Thread(){
						@Override
						public void run() {
							super.run();
							mActivity.get().isEmptyTuYaDeviceId = true;
							HttpsUtils.updateRunStatusUserInfoDevices(mActivity.get());
							MqttManager.getInstance().getHeart();
						}
					}.start();
					break;
				case MSG_TUYA_SET_GATEWAY_BINDING:
					// The notification is sent with a 0 argument, and its reply is handled as
					// FUNC_SET_NOTIFICATION_BINDING.
					mActivity.get().listBytes = BlueProfile.getInstance()
							.requestData(BlueProfile
									.getInstance()
									.contentNotificationGwBinding(mActivity.get().lockDevice.getUserIMEI(),(byte)0));
					mActivity.get().sendMessage();
					break;
				case MSG_TUYA_GET_GATEWAY_BINDING:
					long tuyaHomeId = mActivity.get().getTuyaHome(mActivity.get().gw);
					// When the gateway has no Tuya home, this makes the same create-or-start
					// choice as the gateway-less branch of distribution().
					if (tuyaHomeId <= 0){
						MyLog.i(TAG, "网关下没有涂鸦设备 familyBl = " + mActivity.get().familyBl + " homeid=" + tuyaHomeId);
						if (!mActivity.get().familyBl && !mActivity.get().networkBl) {
							mActivity.get().createTuyaHome();
						} else {
							mActivity.get().startNetwork();
						}
					} else {
						// The gateway's home becomes current, and provisioning starts only after
						// its detail query succeeds; gwTuyaDeviceNo is false because no home was
						// created.
						RunStatus.currentHomeId = tuyaHomeId;
						//关联网关后 需要查询当前房间信息
						TuyaHomeSdk.newHomeInstance(tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
							@Override
							public void onSuccess(HomeBean bean) {
								MyLog.i(TAG, "查询当前房间信息成功 hotspotWifi = " + mActivity.get().hotspotWifi);
								mActivity.get().gwTuyaDeviceNo = false;
								mActivity.get().startNetwork();
							}

							@Override
							public void onError(String errorCode, String errorMsg) {
								MyLog.i(TAG, "查询当前房间信息失败 errorCode = " + errorCode + " errorMsg = " + errorMsg);
								// This call is the handler's own method, so the failure is queued
								// back onto this same handler.
								sendEmptyMessage(MSG_TUYA_AP_START_FAIL);
							}
						});
					}
					break;
			}
		}
	}
	/**
	 * Both helpers drop the message while myHandler is still null, which is the case before
	 * onCreate has created it.
	 */
	private void mySendMessage(Message msg){
		if (myHandler != null){
			myHandler.sendMessage(msg);
		}
	}
	private void mySendEmptyMessage(int eventType){
		if (myHandler !=null){
			myHandler.sendEmptyMessage(eventType);
		}
	}
}
