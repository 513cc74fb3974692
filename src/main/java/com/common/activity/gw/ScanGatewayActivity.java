/*
 * Finds a BluFi gateway over Bluetooth LE, sends it the Wi-Fi network the user picks, and binds it
 * to the signed-in account. onStart checks Bluetooth and location, then starts a six-second LE
 * scan through Myhandler. The first device whose name starts with "BLUFI" stops the scan, is
 * checked against the user's owned gateways, and gets a BlufiClient connection. Once connected,
 * the phone's Wi-Fi list is shown; the chosen network is posted twice, first with a fixed password
 * and then with the user's. After the device reports station mode, an MQTT URC message carrying
 * its address triggers the server bind and rename, and the success dialog follows. Timers and
 * delayed handler messages give up after 20 seconds on a configure post and after 30 seconds on
 * gateway registration.
 */
package com.common.activity.gw;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.activity.bluetoothlock.BindTipsActivity;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.AnimationsContainer;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描添加蓝牙网关,绑定
 */
public class ScanGatewayActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "ScanGatewayActivity";

	/**
	 * Request codes used when the Bluetooth and location settings screens are opened for a result.
	 */
	private static final int REQEST_CODE_SET_BLE = 1001;
	private static final int REQEST_CODE_SET_POS = 1002;

	private static final int SCAN_TIME_SEC = 6; // 单位s

	private Button backBtn = null;
	private RelativeLayout scanRl = null; // 扫描界面
	private TextView infoTV = null;
	private Button retryBtn = null;
	private ImageView scanView = null;

	private RelativeLayout wifiRl = null; // 选择Wifi界面
	private ListView listView = null;
	private Button inputWifiBtn = null;

	private RelativeLayout settingRl = null; // 设置配网界面
	private ImageView settingView = null;
	private TextView step1Tv = null;
	private TextView step2Tv = null;
	private TextView step3Tv = null;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True only between startScan and stopScan, that is while the broadcast receiver is registered
	 * and an LE scan runs; both methods check it so the receiver is never registered or
	 * unregistered twice.
	 */
	private boolean isScanning = false;
	private Myhandler myhandler = null;
	/**
	 * One-shot timer that ends the scan session after SCAN_TIME_SEC; startFreshing replaces it and
	 * stopFreshing cancels it.
	 */
	private Timer stopRefreshTimer = null;
	/**
	 * Marks a timed scan session opened by startFreshing. It keeps repeated calls (retry, the
	 * Bluetooth-on broadcasts) from posting another start or timer until stopFreshing or the
	 * Bluetooth-off branch clears it.
	 */
	private boolean isFreshing = false;
	private ScanCallback scanCallback21 = null;
	private Receiver receiver = null;
	/**
	 * Set true in reInit only when Bluetooth and location checks both pass; cleared at the start
	 * of each reInit and in onDestroy.
	 */
	private boolean isInitOk = false;
	/**
	 * Result of initBluetooth. Because initBluetooth runs only while mBluetoothAdapter is null,
	 * later reInit calls reuse the first result.
	 */
	private boolean initBl = false;
	private Dialog posDialog = null;
	private Dialog setBtDialog = null;
	/**
	 * The gateway found by the scan. Once set, stopScan no longer shows the "no result" message,
	 * and the bind and rename requests read its address.
	 */
	private BluetoothDevice mDevice = null;
	/**
	 * Taken from the "isUpdateWifi" intent extra. When true, a gateway the user already owns may
	 * be used, and the flow finishes as soon as the device confirms station mode instead of
	 * binding.
	 */
	private boolean isUpdateWifi = false;
	/**
	 * Message codes handled by Myhandler; timer tasks, GATT callbacks and network threads post
	 * these codes so the work runs on the handler's thread.
	 */
	private final static int MSG_STOP_SCAN = 2;
	private final static int MSG_START_SCAN = 3;
	private final static int MSG_UPDATE_LIST = 4;
	private static final int MSG_STOP_REFRESH = 5;
	private static final int MSG_BIND_FAIL = 6;
	private static final int MSG_UPDATE_WIFI_SUC = 7;
	private static final int MSG_SEND_BIND_TO_RUBY = 8;
	private static final int MSG_SET_WIFI_FAIL = 9;
	private static final int MSG_WIFI_REIGST_FAIL = 10;
	private static final int MSG_HAS_BINDED = 11;
	private static final int MSG_SHOW_WIFI = 12;
	private static final int MSG_BIND_GW_SUC = 13;
	private static final int MSG_MODIFY_SUC = 14;
	/**
	 * Seconds to wait for each configure post result; 20 gives the 20000 ms delay used in setWifi.
	 */
	private static final int WIFI_SET_TIME_OUT = 20;
	/**
	 * Tells which of the two configure posts is pending: true for the first, sent with the fixed
	 * password, false for the second, sent with the user's password. onPostConfigureParams flips
	 * it on each success.
	 */
	private boolean isTestWifi = true;
	/**
	 * Written by GattCallback on the Bluetooth callback thread and read in onDestroy on the main
	 * thread; volatile makes the latest value visible there.
	 */
	private volatile boolean mConnected;

	/**
	 * Timeout for the pending configure post; setWifi starts it, and onPostConfigureParams or
	 * onDestroy cancels it.
	 */
	private Timer setWifiTimer = null;
	/**
	 * Network name and password saved when the user confirms the dialog; the second configure post
	 * sends them and onDeviceStatusResponse compares the reported SSID with wifiSsid.
	 */
	private String wifiSsid = null;
	private String wifiPsd = null;
	private AnimationsContainer.FramesSequenceAnimation animation = null;
	private AnimationsContainer.FramesSequenceAnimation animationPro = null;
	private String gwAddr = null;
	private String gwName = null;
	/**
	 * Becomes true once the device reports station mode on the chosen network. It gates
	 * mqttUpdate, and a GATT error after that point no longer switches back to the scan panel.
	 */
	private boolean wifiSetScu = false;
	/**
	 * Set when the first bind request is posted so further URC messages do not start another one.
	 */
	private boolean bindSent = false;
	/**
	 * Shared by the timeout dialog and the success dialog; each new dialog replaces the one held
	 * here.
	 */
	private Dialog dialog = null;

	private BlufiClient mBlufiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_gateway);
		// Only the intent flag and the views are set up here; scanning starts from onStart.
		isUpdateWifi = getIntent().getBooleanExtra("isUpdateWifi", false);
		initView();
	}

	/**
	 * 设置与数据相关的视图
	 */
	private void setDateView() {
		// API 21 and later report results through the BluetoothLeScanner callback, earlier
		// versions through mLeScanCallback; both paths end in findGatewayDevice.
		if (Build.VERSION.SDK_INT >= 21) {
			scanCallback21 = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
					super.onScanResult(callbackType, result);
					findGatewayDevice(result.getDevice(), result.getRssi());
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
				}
			};
		}

		// The handler is created once, on the main thread, and kept across restarts, so its
		// messages run on the main looper and hasMessages and removeMessages calls all see the
		// same queue.
		if (myhandler == null) {
			myhandler = new Myhandler(this);
		}

		// Rebuilt on each start; wifiRecver fills it and onItemClick looks up a network's
		// frequency in it.
		mWifiList = new ArrayList<ScanResult>();
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		receiver = new Receiver();
		initBroadcastReceiver();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {

		scanRl = (RelativeLayout) findViewById(R.id.rl_search);
		infoTV = (TextView) findViewById(R.id.tv_result);
		backBtn = (Button) findViewById(R.id.btn_back);
		retryBtn = (Button) findViewById(R.id.btn_retry);
		scanView = (ImageView) findViewById(R.id.view);

		// Only the scan panel is visible at first; the Wi-Fi list and the setting panel are shown
		// later by showWifiSelect and onItemClick.
		retryBtn.setVisibility(View.GONE);
		scanRl.setVisibility(View.VISIBLE);

		wifiRl = (RelativeLayout) findViewById(R.id.rl_setwifi);
		listView = (ListView) findViewById(R.id.listeview);
		inputWifiBtn = (Button) findViewById(R.id.btn_input_wifi);

		wifiRl.setVisibility(View.GONE);

		settingRl = (RelativeLayout) findViewById(R.id.rl_setting);
		settingView = (ImageView) findViewById(R.id.view2);
		step1Tv = (TextView) findViewById(R.id.tv2);
		step2Tv = (TextView) findViewById(R.id.tv3);
		step3Tv = (TextView) findViewById(R.id.tv4);

		settingRl.setVisibility(View.GONE);
		if (animation == null) {
			animation = AnimationsContainer.getInstance(R.array.gw_scan_anim, 10).createProgressDialogAnim(settingView);
		}

		if (animationPro == null) {
			animationPro = AnimationsContainer.getInstance(R.array.runaroundx, 10).createProgressDialogAnim(scanView);
		}

		backBtn.setOnClickListener(this);
		retryBtn.setOnClickListener(this);
		inputWifiBtn.setOnClickListener(this);

		// The adapter starts empty and is filled by wifiRecver after each Wi-Fi scan.
		wifiListAdapter = new WifiListAdapter();
		listView.setAdapter(wifiListAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 启动刷新
	 */
	@SuppressLint("NewApi")
	private void startFreshing() {
		// The scan itself starts when Myhandler handles MSG_START_SCAN, and the timer posts
		// MSG_STOP_REFRESH after SCAN_TIME_SEC * 1000 = 6000 ms to end the session.
		if (!isFreshing) {
			isFreshing = true;
			if (stopRefreshTimer != null) {
				stopRefreshTimer.cancel();
			}
			mySendEmptyMessage(MSG_START_SCAN);
			stopRefreshTimer = new Timer();
			stopRefreshTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mySendEmptyMessage(MSG_STOP_REFRESH);
					// Runs on the Timer's own thread, so the stop only takes effect once the
					// handler processes the message.
					stopRefreshTimer = null;
				}
			}, SCAN_TIME_SEC * 1000);
		}
	}

	/**
	 * 停止刷新
	 */
	private void stopFreshing() {
		// A start that was posted but not yet handled is dropped first, so it cannot restart a
		// scan that is being stopped.
		myhandler.removeMessages(MSG_START_SCAN);
		if (isFreshing) {
			stopScan();
			if (stopRefreshTimer != null) {
				stopRefreshTimer.cancel();
				stopRefreshTimer = null;
			}
			isFreshing = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Tells whether location is switched on: from API 19 the location mode must not be off, and on
	 * older versions the list of allowed providers must be non-empty. A missing setting counts as
	 * off.
	 */
	private boolean isLocationEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				return (Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE) !=
						Settings.Secure.LOCATION_MODE_OFF);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return !TextUtils.isEmpty(Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
		}
	}

	private void openLocation() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, REQEST_CODE_SET_POS);
	}

	private void showBtDialog() {
		showInfo(R.string.open_BL);
		// Built once and reused; its second button opens the Bluetooth settings screen through
		// openSetting.
		if (setBtDialog == null) {
			setBtDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
					getString(R.string.open_BL), getString(R.string.cancel),  getString(R.string.setting_bl),
					null, new DialogUtils.DialogButtonClickListener() {
						@Override
						public void onClick() {
							openSetting();
						}
					});
		}
		if (setBtDialog != null && !setBtDialog.isShowing()) {
			setBtDialog.show();
		}
	}

	private void showPosDialog() {
		showInfo(R.string.open_pos);
		if (posDialog == null) {
			// Built once and reused; its second button opens the system location settings through
			// openLocation.
			posDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
					getString(R.string.open_pos), getString(R.string.cancel), getString(R.string.setting_bl),
					null, new DialogUtils.DialogButtonClickListener() {
						@Override
						public void onClick() {
							openLocation();
						}
					});
		}
		if (!posDialog.isShowing()) {
			posDialog.show();
		}
	}

	private void connect() {
		// Any earlier client is closed first so only one BlufiClient holds a connection at a time.
		if (mBlufiClient != null) {
			mBlufiClient.close();
			mBlufiClient = null;
		}

		// GattCallback receives connection, MTU and write events; BlufiCallbackMain receives BluFi
		// results such as security negotiation and configure posts.
		mBlufiClient = new BlufiClient(getApplicationContext(), mDevice);
		mBlufiClient.setGattCallback(new GattCallback());
		mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
		mBlufiClient.connect();
	}

	private void disconnectGatt() {
		if (mBlufiClient != null) {
			// Used only when mConnected is true; onDestroy closes the client directly otherwise.
			mBlufiClient.requestCloseConnection();
		}
	}

	private void reInit() {
		// Does nothing while the screen is off. Otherwise checks in order: Bluetooth support,
		// Bluetooth enabled (blEnabled shows its own dialog), then location; a scan session starts
		// only when all three pass.
		PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
		boolean screenOn = pManager.isScreenOn();
		if (screenOn) {
			isInitOk = false;
			dismissWaitingDialog();
			// Runs only the first time; a later reInit reuses the adapter and the stored initBl.
			if (mBluetoothAdapter == null) {
				initBl = initBluetooth();
			}
			if (initBl && blEnabled()) {
				if (!isLocationEnabled()) {
					showPosDialog();
				} else {
					isInitOk = true;
					infoTV.setVisibility(View.GONE);
					retryBtn.setVisibility(View.GONE);
					startFreshing();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// setDateView runs on every start and rebuilds the Wi-Fi list and the receivers, keeping
		// the existing handler, before reInit may start a scan.
		setDateView();
		reInit();
	}

	@Override
	protected void onStop() {
		// Ends the scan session and unregisters the scan receiver, then removes the scan-related
		// messages so nothing restarts the scan while the activity is stopped. Wi-Fi setup and
		// bind messages stay queued.
		stopFreshing();
		if (myhandler != null) {
			myhandler.removeMessages(MSG_START_SCAN);
			myhandler.removeMessages(MSG_STOP_SCAN);
			myhandler.removeMessages(MSG_UPDATE_LIST);
			myhandler.removeMessages(MSG_STOP_REFRESH);
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		dismissWaitingDialog();
		// wifiRecver was registered in setDateView during onStart.
		if (wifiRecver != null){
			unregisterReceiver(wifiRecver);
		}

		if (setWifiTimer != null) {
			setWifiTimer.cancel();
			setWifiTimer = null;
		}

		if (myhandler != null) {
			// Drops every pending message, including the 30-second registration timeout. With
			// myhandler null, mySendMessage and mySendEmptyMessage silently do nothing from then
			// on.
			myhandler.removeCallbacksAndMessages(null);
			myhandler = null;
		}

		if (animation != null && animation.isRunning()) {
			animation.stop();
		}

		if (animationPro != null && animationPro.isRunning()) {
			animationPro.stop();
		}
		isInitOk = false;
		if (setBtDialog != null) {
			if (setBtDialog.isShowing()) {
				setBtDialog.dismiss();
			}
			setBtDialog = null;
		}
		if (posDialog != null) {
			if (posDialog.isShowing()) {
				posDialog.dismiss();
			}
			posDialog = null;
		}
		// A connection reported as open is asked to close; otherwise the client is closed directly.
		if (mConnected) {
			disconnectGatt();
		} else if (mBlufiClient != null) {
			mBlufiClient.close();
		}
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}

		super.onDestroy();
	}

	private void stopScan() {
		if (mBluetoothAdapter != null && isScanning) {
			// stopScan can be reached from scan callbacks that do not run on the main thread, so
			// the view changes are posted to it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
						if (mDevice == null){
							showToast(ScanGatewayActivity.this, getString(R.string.check_gw_near));
							showInfo(R.string.no_search_result);
							retryBtn.setVisibility(View.VISIBLE);
						}
				}
			});
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			// Undoes the registerReceiver in startScan; the isScanning check above keeps the two
			// calls paired.
			unregisterReceiver(receiver);
			if (Build.VERSION.SDK_INT >= 21) {
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback21);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
		// Cleared even when no scan was running, so a later startScan is never blocked.
		isScanning = false;
	}

	private void startScan() {
		showInfo(R.string.search_result);
		if (mBluetoothAdapter != null && !isScanning) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					retryBtn.setVisibility(View.GONE);
					infoTV.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
				}
			});

			// Set before anything is registered so a second startScan while this one runs does
			// nothing.
			isScanning = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(receiver, filter);

			if (Build.VERSION.SDK_INT >= 21) {
				// Low-latency mode with no filters reports every nearby device; findGatewayDevice
				// does the filtering by name.
				ScanSettings settings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings,
						scanCallback21);
			} else {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}
	}

	private void findGatewayDevice(BluetoothDevice device, int rssi) {
		// Called from both LE scan callbacks and from classic discovery results in Receiver.
		Log.i(TAG, "扫描到蓝牙设备：" + device.getAddress() + "  " + device.getName() + "  rssi=" + rssi);

		// Devices with no name are skipped. The first match stops the scan session before anything
		// else happens.
		if (device.getName() != null && device.getName().startsWith("BLUFI")) {
			mDevice = device;
			stopFreshing();
			boolean hasBind = false;
			// The gateway counts as already bound only if an entry in the user's device list has
			// the gateway type, the same Bluetooth address and the current user as master; a
			// matching address owned by another user does not count.
			for (UserDevice userDevice : RunStatus.userInfo.devices) {
				if (userDevice.getType() == ConstantValue.TYPE_GW && userDevice.getAddr().equals(device.getAddress()) && userDevice.getMasterUserId() == RunStatus.userInfo.id) {
					hasBind = true;
					break;
				}
			}

			// In update mode an owned gateway is expected, so it goes on to connect.
			if (hasBind && !isUpdateWifi){
				mySendEmptyMessage(MSG_HAS_BINDED);
				return;
			}
			connect();
		}
	}

	/**
	 * 显示信息
	 *
	 * @param msgId 信息字符串资源
	 */
	private void showInfo(int msgId) {
		// The list is hidden whenever a message is shown; MSG_UPDATE_LIST and startScan make it
		// visible again.
		listView.setVisibility(View.GONE);
		infoTV.setText(msgId);
		infoTV.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化蓝牙
	 *
	 * @return 是否支持BLE且有蓝牙适配器
	 */
	private boolean initBluetooth() {
		// Both checks always run. If both fail, the adapter message replaces the BLE message, and
		// false is returned.
		boolean haveBl = true;
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			showInfo(R.string.not_support_BLE);
			haveBl = false;
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			showInfo(R.string.not_support_bl);
			haveBl = false;
		}
		return haveBl;
	}

	/**
	 * 蓝牙是否开启
	 *
	 * @return 蓝牙是否开启
	 */
	private boolean blEnabled() {
		boolean enable = true;
		// Expects mBluetoothAdapter to be non-null, so initBluetooth must have found an adapter
		// first.
		if (!mBluetoothAdapter.isEnabled()) {
			showBtDialog();
			enable = false;
		}
		return enable;
	}

	/**
	 * 打开系统蓝牙设置界面
	 */
	private void openSetting() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivityForResult(intent, REQEST_CODE_SET_BLE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * WiFi列表adapter
	 */
	private class WifiListAdapter extends ArrayAdapter<ScanResult> {

		/**
		 * Shows each Wi-Fi scan result with its SSID and a signal icon.
		 */
		private int resource = R.layout.item_wifi_list;
		private LayoutInflater inflater = LayoutInflater.from(ScanGatewayActivity.this);

		public WifiListAdapter() {
			super(ScanGatewayActivity.this, R.layout.item_wifi_list);
		}

		@Override
		public View getView(int position, View item, ViewGroup parent) {
			if (item == null) {
				item = inflater.inflate(resource, parent, false);
			}

			ScanResult scanResult = this.getItem(position);

			TextView ssidView = (TextView) item.findViewById(R.id.wifi_name);
			ImageView signalView = (ImageView) item.findViewById(R.id.wifi_signal);
			ssidView.setText(scanResult.SSID);

			// Maps the RSSI in dBm onto 5 levels, 0 to 4, which select the drawable level of the
			// signal icon.
			int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
			MyLog.d("wifi", "SSID = " + scanResult.SSID +"    level = " + level);
			// A network whose capabilities mention none of WEP, PSK or EAP is shown as open; any
			// of them gives the lock icon.
			if (!scanResult.capabilities.contains("WEP") && !scanResult.capabilities.contains("PSK") && !scanResult.capabilities.contains("EAP")) {
				signalView.setImageResource(R.drawable.wifi_signal_open);
			} else {
				signalView.setImageResource(R.drawable.wifi_signal_lock);
			}
			signalView.setImageLevel(level);
			return item;
		}

	}


	/**
	 * 蓝牙状态变化接收器
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE, 0);
					switch (state) {
					// 蓝牙开启中
						case BluetoothAdapter.STATE_TURNING_ON:
							// There is no break here, so turning on also runs the STATE_ON branch:
							// the dialog is closed and a scan session starts. When STATE_ON then
							// arrives, the isFreshing guard in startFreshing keeps it from
							// starting a second one.
							MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_ON");
							// 蓝牙开启，开关恢复可用
						case BluetoothAdapter.STATE_ON:
							MyLog.i(TAG, "蓝牙状态改变：STATE_ON");
							if (setBtDialog != null && setBtDialog.isShowing()){
								setBtDialog.dismiss();
							}
							startFreshing();
							break;
						// 蓝牙关闭中，按已关闭处理
						case BluetoothAdapter.STATE_TURNING_OFF:
							// No break here either: turning off is handled exactly like STATE_OFF.
							MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_OFF");
						case BluetoothAdapter.STATE_OFF:
							MyLog.i(TAG, "蓝牙状态改变：STATE_OFF");
							// The scan state is cleared directly so a later start can begin a new
							// scan, which retry offers as the receiver no longer hears STATE_ON.
							// The posted stop also halts the progress animation.
							if (isScanning) {
								unregisterReceiver(receiver);
								isScanning = false;
							}
							isFreshing = false;
							mySendEmptyMessage(MSG_STOP_REFRESH);
							showBtDialog();
							retryBtn.setVisibility(View.VISIBLE);
							break;
						default:
							break;
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					Log.i(TAG, "ACTION_DISCOVERY_STARTED");
				} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Results of classic discovery; a missing RSSI extra is read as 0.
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					short rssi = intent.getShortExtra(
							BluetoothDevice.EXTRA_RSSI, (short) 0);
					findGatewayDevice(device, rssi);
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					Log.i(TAG, "ACTION_DISCOVERY_FINISHED");
					// The end of classic discovery also ends the LE scan.
					stopScan();
				}
			} catch (Exception e) {
				// Any exception in handling a broadcast is logged and dropped so the receiver
				// never throws.
				e.printStackTrace();
			}
		}
	}


	///***********************************wifi相关*********************************************///


	// 扫描WiFi
	private List<ScanResult> mWifiList;
	private WifiManager mWifiManager;
	private WifiListAdapter wifiListAdapter;


	/**
	 * Scan callback used below API 21; results take the same path as the API 21 callback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			findGatewayDevice(device, rssi);
		}
	};


	/**
	 * Encryption class of the tapped network, "3" for WPA, "2" for WEP, "1" otherwise; kept from
	 * the previous tap when capabilities are empty, and only written to the log.
	 */
	private String type = null;

	private BroadcastReceiver wifiRecver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.d(TAG, "action =  " + action);
				// Reached after searchWifi starts a scan. The results are cleaned, sorted and
				// copied into both mWifiList and the adapter.
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					List<ScanResult> wifiList = mWifiManager.getScanResults();
					// Removing an entry shifts the following ones down, so i-- re-checks the same
					// index; if entries 2 and 3 both have blank SSIDs, removing 2 moves 3 to index
					// 2, which is checked next.
					for (int i = 0; i < wifiList.size(); i++) {
						ScanResult result = wifiList.get(i);
						String ssid = result.SSID.trim();
						if (ssid.equals(null) || ssid.trim().length() <= 0) {
							wifiList.remove(i);
							i--;
						}
					}
					// Strongest signal first: for levels -40 and -70, compare(-40, -70) = -70 -
					// (-40) = -30, so -40 sorts before -70.
					Collections.sort(wifiList, new Comparator<ScanResult>() {
						@Override
						public int compare(ScanResult lhs, ScanResult rhs) {
							return rhs.level - lhs.level;
						}
					});

					MyLog.d(TAG, "wifi扫描到可用WiFi  " + wifiList.size());
					mWifiList.clear();
					mWifiList.addAll(wifiList);
					wifiListAdapter.clear();
					wifiListAdapter.addAll(wifiList);

					// Closes the waiting dialog that showWifiSelect opened.
					dismissWaitingDialog();
				}
		}
	};

	private void setWifi(String ssid, String password){
		// Sends a station-mode configuration with the SSID as UTF-8 bytes and the password as a
		// string; the result arrives in BlufiCallbackMain.onPostConfigureParams.
		BlufiConfigureParams params = new BlufiConfigureParams();

		byte[] data = null;
		try {
			data = ssid.getBytes("UTF-8");
			params.setOpMode(BlufiParameter.OP_MODE_STA);
			params.setStaSSIDBytes(data);
			params.setStaPassword(password);
			mBlufiClient.configure(params);

			// Only one timeout is pending at a time; each post restarts the 20-second wait.
			if (setWifiTimer != null) {
				setWifiTimer.cancel();
			}
			setWifiTimer = new Timer();
			setWifiTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// If no configure result arrives within 20 seconds, the handler shows the
					// timeout dialog.
					mySendEmptyMessage(MSG_SET_WIFI_FAIL);
					setWifiTimer = null;
				}
			}, WIFI_SET_TIME_OUT * 1000);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScanResult scanResult = (ScanResult) parent.getItemAtPosition(position);
		final String ssid = scanResult.SSID;
		String capabilities = scanResult.capabilities;

		// A capabilities string such as "[WPA2-PSK-CCMP]" contains "WPA" and gives "3"; the WPA
		// check comes first, so mixed strings always count as WPA.
		if (!TextUtils.isEmpty(capabilities)) {
			if (capabilities.contains("WPA")
					|| capabilities.contains("wpa")) {
				type = "3"; // WPA
			} else if (capabilities.contains("WEP")
					|| capabilities.contains("wep")) {
				type = "2"; // WEP
			} else {
				type = "1"; // 不加密
			}
		}

		final EditText editText = new EditText(ScanGatewayActivity.this);
		new AlertDialog.Builder(ScanGatewayActivity.this)
				.setTitle(R.string.input_wifi_psd)
				.setIcon(android.R.drawable.ic_dialog_info).setView(editText)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								MyLog.d(TAG, "SSID = " + ssid + "  type = " + type);
								wifiSetScu = false;
								int freq = -1;
								// The frequency comes from the current connection when the phone
								// is on this network, and otherwise from the last scan list; -1
								// means it was not found.
								if (ssid.equals(getConnectionSSID())) {
									// 已经连上的wifi
									freq = getConnectionFrequncy();
								}

								if (freq == -1) {
									// 没有连上的wifi
									for (ScanResult scanResult : mWifiList) {
										if (ssid.equals(scanResult.SSID)) {
											freq = scanResult.frequency;
											break;
										}
									}
								}

								// A network found on 5 GHz is rejected with a toast and nothing is
								// sent; an unknown frequency (-1) is allowed through.
								if (is5GHz(freq)) {
									showToast(ScanGatewayActivity.this, getString(R.string.not_support_5g));
									return;
								}
								wifiSsid = ssid;
								wifiPsd = editText.getText().toString();
								// 先用测试密码配置，成功后再用输入的密码配置
								String psd = "sampletest123456";
								// Marks the coming result as the first of the two posts, so
								// onPostConfigureParams follows it with the user's credentials.
								isTestWifi = true;
								setWifi(ssid, psd);
								wifiRl.setVisibility(View.GONE);
								settingRl.setVisibility(View.VISIBLE);
								// In update mode the three bind steps do not apply, so their
								// labels are hidden.
								if (isUpdateWifi) {
									step1Tv.setVisibility(View.GONE);
									step2Tv.setVisibility(View.GONE);
									step3Tv.setVisibility(View.GONE);
								}

								if (!animation.isRunning()) {
									animation.start();
								}

								// Step 1 is highlighted now; step 2 turns on when the device
								// reports station mode and step 3 after the rename succeeds.
								step1Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
								step2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
								step3Tv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
		}

	private String getConnectionSSID() {
		// Returns null when Wi-Fi is off or no connection info exists; the quotes Android puts
		// around a UTF-8 SSID are removed, so "\"Home\"" becomes "Home".
		if (!mWifiManager.isWifiEnabled()) {
			return null;
		}

		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null){
			return null;
		}

		String ssid = info.getSSID();
		if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Returns the current connection's frequency in MHz, or -1 when Wi-Fi is off or no connection
	 * info exists.
	 */
	private int getConnectionFrequncy() {
		if (!mWifiManager.isWifiEnabled()) {
			return -1;
		}

		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null) {
			return -1;
		}

		return info.getFrequency();
	}

	private void searchWifi(){
		// Turns Wi-Fi on if needed, then starts a scan whose results reach wifiRecver.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		mWifiManager.startScan();
	}


	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_back) { // 返回
			finish();
		} else if (id == R.id.btn_retry) { // 重试
			// blEnabled shows the Bluetooth dialog when Bluetooth is off; a scan session starts
			// only when it is on.
			if (blEnabled()){
				startFreshing();
			}
		}
	}

	/**
	 * 注册WiFi扫描结果广播接收
	 */
	private void initBroadcastReceiver() {
		// Registered on each onStart through setDateView and unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiRecver, intentFilter);
	}

	private void showWifiSelect(){
		// The waiting dialog stays up until wifiRecver receives scan results.
		if (!isFinishing()) {
			showWaitingDialog();
		}
		scanRl.setVisibility(View.GONE);
		settingRl.setVisibility(View.GONE);
		wifiRl.setVisibility(View.VISIBLE);
		searchWifi();
	}

	/**
	 * Runs all posted work on the main thread. It holds the activity only through a WeakReference,
	 * so messages arriving after the activity is gone are ignored by the null check.
	 */
	private static class Myhandler extends Handler {

		private WeakReference<ScanGatewayActivity> activityRef;

		public Myhandler(ScanGatewayActivity activity) {
			activityRef = new WeakReference<ScanGatewayActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if(activityRef.get() == null) return;
			switch (msg.what) {
				case MSG_STOP_SCAN:
					// Scan messages need an adapter; without one initBluetooth has already shown
					// why.
					if (activityRef.get().mBluetoothAdapter != null) {
						activityRef.get().stopScan();
					}
					break;
				case MSG_START_SCAN:
					if (activityRef.get().mBluetoothAdapter != null) {
						activityRef.get().retryBtn.setVisibility(View.GONE);
						activityRef.get().scanView.setVisibility(View.VISIBLE);
						activityRef.get().animationPro.start();
						activityRef.get().startScan();
					}
					break;
				case MSG_UPDATE_LIST:
					if (activityRef.get().listView.getVisibility() != View.VISIBLE) {
						activityRef.get().listView.setVisibility(View.VISIBLE);
						activityRef.get().infoTV.setVisibility(View.GONE);
					}
					if (activityRef.get().wifiListAdapter != null) {
						activityRef.get().wifiListAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_STOP_REFRESH:
					// Ends the scan session and the scan animation; also posted by the
					// Bluetooth-off branch of Receiver.
					activityRef.get().stopFreshing();
					activityRef.get().animationPro.stop();
					break;
				case MSG_BIND_FAIL:
					// arg1 carries the server error code, or -1 or -2 for local failures;
					// ErrorCode turns it into the text shown before the activity closes.
					activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
					activityRef.get().finish();
					break;
				case MSG_UPDATE_WIFI_SUC:
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
					activityRef.get().finish();
					break;
				case MSG_SEND_BIND_TO_RUBY:
					// The network request runs on a new thread so the main thread is not blocked;
					// each access re-reads the activity from the weak reference.
					new Thread(){
						@Override
						public void run() {
							super.run();

							HashMap<String, String> params = new HashMap<String, String>();
							params.put("device", activityRef.get().mDevice.getAddress());
							// Sends the gateway's Bluetooth address with force set to "true".
							params.put("force", "true");
							String result = HttpsUtils.sendPostResquest(activityRef.get(), "/iot/bind", params, "UTF-8");
							MyLog.i(TAG, "BIND_DEVICE result=" + result);
							if (result != null && result.length() > 0){
								try {
									JSONObject jsonObject = new JSONObject(result);
									// A response with "status" and "token" goes on to rename,
									// still on this thread. "status" without "token" fails with
									// the server "code", or -2 when there is none. A missing
									// "status", unparsable JSON or an empty response fails with
									// -1.
									if (jsonObject.has("status")){
										if (jsonObject.has("token")){
											activityRef.get().modifyDeviceName();
										} else {
											if (jsonObject.has("code")){
												int code = jsonObject.getInt("code");
												Message message = new Message();
												message.what = MSG_BIND_FAIL;
												message.arg1 = code;
												if (activityRef.get().myhandler != null){
													// sendMessage here is this handler's own method,
													// because Thread has none.
													sendMessage(message);
												}
											} else {
												Message message = new Message();
												message.what = MSG_BIND_FAIL;
												message.arg1 = -2;
												if (activityRef.get().myhandler != null){
													sendMessage(message);
												}
											}
										}
									} else {
										Message message = new Message();
										message.what = MSG_BIND_FAIL;
										message.arg1 = -1;
										if (activityRef.get().myhandler != null){
											sendMessage(message);
										}

									}
								} catch (JSONException e) {
									e.printStackTrace();
									Message message = new Message();
									message.what = MSG_BIND_FAIL;
									message.arg1 = -1;
									if (activityRef.get().myhandler != null){
										sendMessage(message);
									}
								}
							} else {
								Message message = new Message();
								message.what = MSG_BIND_FAIL;
								message.arg1 = -1;
								if (activityRef.get().myhandler != null){
									sendMessage(message);
								}
							}
						}
					}.start();

					break;
				case MSG_SET_WIFI_FAIL:
				case MSG_WIFI_REIGST_FAIL:
					// A configure timeout or failure and a gateway that never reported over MQTT
					// both end in the same dialog.
					activityRef.get().GwNetworkTimeoutDialog();
					break;
				case MSG_HAS_BINDED:
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.has_binded_the_gw));
					activityRef.get().finish();
					break;
				case MSG_SHOW_WIFI:
					activityRef.get().showWifiSelect();
					break;
				case MSG_BIND_GW_SUC:
					activityRef.get().showBindSucDialog();
					break;
				case MSG_MODIFY_SUC:
					new Thread() {
						@Override
						public void run() {
							HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
							// After the device list refresh, the MQTT heartbeat request runs on
							// this same background thread before the UI step below.
							MqttManager.getInstance().getHeart();
							if (activityRef.get().myhandler != null) {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activityRef.get().step3Tv.setTextColor(activityRef.get().getResources().getColor(R.color.tab_text_color_selector));
										// Posts the success dialog only after step 3 is
										// highlighted on the main thread.
										Myhandler.this.sendEmptyMessage(MSG_BIND_GW_SUC);
									}
								});
							}
						}
					}.start();
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Replaces any dialog on screen with a non-cancelable one whose only button runs
	 * showWifiSelect; the Bluetooth connection is left open, so the user can pick a network again
	 * and repeat the configuration.
	 */
	private void GwNetworkTimeoutDialog(){
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}

		dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.set_wifi_fail),
				getString(R.string.distr_ntwork_timeout_dialog), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						showWifiSelect();
					}
				});
		if (!dialog.isShowing()){
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	private void modifyDeviceName(){
		Message message = new Message();
		// Runs on the bind thread. The new name is the my_gw string, a hyphen and the Bluetooth
		// address; gwAddr is kept for the bind-lock screen.
		gwAddr = mDevice.getAddress();
		gwName = getString(R.string.my_gw) +"-" + gwAddr;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device", mDevice.getAddress());
		params.put("type", "1");
		params.put("name", gwName);
		String result = HttpsUtils.sendPostResquest(ScanGatewayActivity.this, "/iot/rename", params, "UTF-8");
		MyLog.i(TAG,"PATH_DEVICE_RENAME:" + result);
		if (result != null && result.length() > 0){
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("status")){
					// "success" posts MSG_MODIFY_SUC. Any other status fails with the server
					// "code"; if "code" is missing, getInt throws and the catch fails with -2. A
					// missing "status" gives -2 and an empty response -1.
					if ("success".equals(jsonObject.getString("status"))){
						mySendEmptyMessage(MSG_MODIFY_SUC);
					} else {
						int code = jsonObject.getInt("code");
						message.what = MSG_BIND_FAIL;
						message.arg1 = code;
						mySendMessage(message);
						MyLog.e(TAG, "修改名称失败，错误码：" + code);
					}
				} else {
					message.what = MSG_BIND_FAIL;
					message.arg1 = -2;
					mySendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message.what = MSG_BIND_FAIL;
				message.arg1 = -2;
				mySendMessage(message);
			}
		} else {
			message.what = MSG_BIND_FAIL;
			message.arg1 = -1;
			mySendMessage(message);
		}
	}

	private void showBindSucDialog(){
		// A dialog already on screen, such as the timeout dialog, is dismissed before this one
		// replaces it.
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		// Non-cancelable: the first button just finishes, the second opens BindTipsActivity with
		// the gateway address and then finishes.
		dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip),
				getString(R.string.add_new_gw_suc), getString(R.string.end), getString(R.string.go_binding_lock),
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						finish();
					}
				},
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Restores the scan panel and stops the setup animation before
								// leaving for the lock-binding screen.
								if (animation.isRunning()) {
									animation.stop();
								}
								settingRl.setVisibility(View.GONE);
								scanRl.setVisibility(View.VISIBLE);
								retryBtn.setVisibility(View.VISIBLE);
							}
						});
						Intent intent = new Intent(ScanGatewayActivity.this, BindTipsActivity.class);
						intent.putExtra("gwAddr", gwAddr);
						ScanGatewayActivity.this.startActivity(intent);
						finish();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
	}

	@Override
	public void mqttUpdate(String topic, String receiveData) {
		super.mqttUpdate(topic, receiveData);
		// This acts only once Wi-Fi setup has succeeded, the topic is the device URC topic and the
		// payload contains this gateway's address. Repeated URC messages reach this check again,
		// and bindSent keeps a second bind request from being started once one has been sent.
		if (mDevice != null && mDevice.getAddress() != null && mDevice.getAddress().length() != 0
				&& topic.contains(MqttUtils.getTopic(null, "/device/urc"))
				&& receiveData.contains(mDevice.getAddress())
				&& wifiSetScu){
			// The gateway has reported over MQTT, so the 30-second registration timeout is
			// cancelled.
			myhandler.removeMessages(MSG_WIFI_REIGST_FAIL);
			if (!bindSent && !myhandler.hasMessages(MSG_SEND_BIND_TO_RUBY)){
				bindSent = true;
				mySendEmptyMessage(MSG_SEND_BIND_TO_RUBY);
			}
		}
	}

	@Override
	public void mqttDisconnect() {
		super.mqttDisconnect();
	}

	/**
	 * Both send helpers drop the message once onDestroy has cleared myhandler, so late timer tasks
	 * and callbacks have no effect.
	 */
	private void mySendMessage(Message message){
		if (myhandler != null) {
			myhandler.sendMessage(message);
		}
	}

	private void mySendEmptyMessage(int WHAT){
		if (myhandler != null) {
			myhandler.sendEmptyMessage(WHAT);
		}
	}

	/**
	 * Handles BluFi results: after service discovery it negotiates the MTU and security; configure
	 * results drive the two-post Wi-Fi sequence; status responses confirm station mode. The other
	 * callbacks only log.
	 */
	private class BlufiCallbackMain extends BlufiCallback {
		/**
		 * When {@link BluetoothGatt#discoverServices()} complete, the method will be invoke.
		 * @param gatt
		 * @param service Discovered BluFi service, or null.
		 * @param writeChar Write characteristic, or null.
		 * @param notifyChar Notification characteristic, or null.
		 */
		@Override
		public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
								   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
			// Any missing piece of the BluFi service ends the connection; GattCallback then
			// reports the disconnect.
			if (service == null) {
				MyLog.w(TAG, "Discover service failed");
				gatt.disconnect();
				return;
			}

			if (writeChar == null) {
				MyLog.w(TAG, "Get write characteristic failed");
				gatt.disconnect();
				return;
			}

			if (notifyChar == null) {
				MyLog.w(TAG, "Get notification characteristic failed");
				gatt.disconnect();
				return;
			}

			MyLog.i(TAG, "Discover service and characteristics success");

			// Asks for a 512-byte MTU. If the request is refused at once, security is negotiated
			// here; otherwise onMtuChanged negotiates after the reply.
			final int maxSize = 512;
			MyLog.d(TAG, "Request MTU " + maxSize);
			boolean requestMtu = gatt.requestMtu(maxSize);
			if (!requestMtu) {
				MyLog.w(TAG, "Request mtu failed");
				MyLog.i(TAG, String.format(Locale.ENGLISH, "Request mtu %d failed", maxSize));
				client.negotiateSecurity();
			}
		}

		/**
		 * When @{@link BlufiClient#negotiateSecurity()} complete, the method will be invoke.
		 * @param status Status of negotiate security
		 */
		@Override
		public void onNegotiateSecurityResult(BlufiClient client, int status) {
			if (status == STATUS_SUCCESS) {
				MyLog.i(TAG, "Negotiate security complete");
			} else {
				MyLog.i(TAG, "Negotiate security failed， code=" + status);
				// A failed negotiation closes the connection, so no configure post follows.
				client.requestCloseConnection();
			}
		}

		/**
		 * When @{@link BlufiClient#configure(BlufiConfigureParams)} complete, the method will be invoke.
		 * @param status Status of posting configure params to device.
		 */
		@Override
		public void onPostConfigureParams(BlufiClient client, int status) {
			// A result has arrived, so the 20-second timeout is no longer needed.
			if (setWifiTimer != null) {
				setWifiTimer.cancel();
				setWifiTimer = null;
			}

			if (status == BlufiCallback.STATUS_SUCCESS) {
				// The first success (isTestWifi true) flips the flag to false, posts the user's
				// credentials and starts a 30-second registration timeout; the second success
				// flips the flag back to true and posts nothing.
				if (isTestWifi){
					isTestWifi = !isTestWifi;
					setWifi(wifiSsid, wifiPsd);
					if (myhandler.hasMessages(MSG_WIFI_REIGST_FAIL)) {
						myhandler.removeMessages(MSG_WIFI_REIGST_FAIL);
					}
					// 1000 * 30 = 30000 ms; mqttUpdate cancels it when the gateway reports, and a
					// station-mode status response restarts it.
					myhandler.sendEmptyMessageDelayed(MSG_WIFI_REIGST_FAIL, 1000 * 30);
				} else {
					isTestWifi = !isTestWifi;
				}
				MyLog.i(TAG, "Post configure params complete");
			} else {
				MyLog.i(TAG, "Post configure params failed, code=" + status);
				// A failure of either post shows the timeout dialog.
				mySendEmptyMessage(MSG_SET_WIFI_FAIL);
			}
		}

		/**
		 * When @{@link BlufiClient#requestDeviceStatus()} complete, the method will be invoke.
		 * @param status Status of request device status.
		 * @param response Response of request device status.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
			if (status == STATUS_SUCCESS) {
				MyLog.i(TAG, String.format("Receive device status response:\n%s", response.generateValidInfo()));
				String ssid = response.getStaSSID();
				// The response counts when the reported SSID is null or equals the chosen one and
				// the mode is station; any other response is only logged.
				if (ssid == null || ssid.equals(wifiSsid)) {
					if (response.getOpMode() == BlufiParameter.OP_MODE_STA) {
						if (isUpdateWifi) { // 修改wifi
							mySendEmptyMessage(MSG_UPDATE_WIFI_SUC);
						} else {
							// Subscribes to the gateway URC topic and opens the wifiSetScu gate,
							// so mqttUpdate can start the bind once the gateway reports its
							// address.
							MqttManager.getInstance().registMqttListener(null, "/device/urc");
							wifiSetScu = true;
							if (myhandler.hasMessages(MSG_WIFI_REIGST_FAIL)) {
								myhandler.removeMessages(MSG_WIFI_REIGST_FAIL);
							}
							myhandler.sendEmptyMessageDelayed(MSG_WIFI_REIGST_FAIL, 1000 * 30);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									step2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
								}
							});
						}
					}
				}
			} else {
				MyLog.i(TAG, "Device status response error, code=" + status);
			}
		}

		/**
		 * When @{@link BlufiClient#requestDeviceWifiScan(byte[], byte[], int)} complete,
		 * the method will be invoke.
		 * @param scanResults Scan result array of device.
		 * @param status Status of request device wifi scan.
		 */
		@Override
		public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> scanResults) {
			if (status == STATUS_SUCCESS) {
				StringBuilder msg = new StringBuilder();
				msg.append("Receive device scan result:\n");
				for (BlufiScanResult scanResult : scanResults) {
					msg.append(scanResult.toString()).append("\n");
				}
				MyLog.i(TAG, msg.toString());
			} else {
				MyLog.i(TAG, "Device scan result error, code=" + status);
			}
		}

		/**
		 * When @{@link BlufiClient#requestDeviceVersion()} complete, the method will be invoke.
		 * @param status Status of request device version.
		 * @param response Response of request device version.
		 */
		@Override
		public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
			if (status == STATUS_SUCCESS) {
				MyLog.i(TAG, String.format("Receive device version: %s", response.getVersionString()));
			} else {
				MyLog.i(TAG, "Device version error, code=" + status);
			}
		}

		/**
		 * When @{@link BlufiClient#postCustomData(byte[])} complete, the method will be invoke.
		 * @param status Status of posting custom data.
		 */
		@Override
		public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
			// Bytes are turned into text with the platform default charset, for logging only.
			String dataStr = new String(data);
			String format = "Post data %s %s";
			if (status == STATUS_SUCCESS) {
				MyLog.i(TAG, String.format(format, dataStr, "complete"));
			} else {
				MyLog.i(TAG, String.format(format, dataStr, "failed"));
			}
		}

		/**
		 * Receive custom data from the device, and the method will be invoke.
		 * @param data The custom data received.
		 */
		@Override
		public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
			if (status == STATUS_SUCCESS) {
				String customStr = new String(data);
				MyLog.i(TAG, String.format("Receive custom data:\n%s", customStr));
			} else {
				MyLog.i(TAG, "Receive custom data error, code=" + status);
			}
		}

		/**
		 * When some errors occur, the method will be invoke.
		 * @param errCode Error code for debug.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public void onError(BlufiClient client, int errCode) {
			MyLog.e(TAG, String.format(Locale.ENGLISH, "Receive error code %d", errCode));
		}
	}

	/**
	 * Connection-level callbacks: a connect opens the Wi-Fi selection, an MTU reply starts
	 * security negotiation, and failed discovery or writes disconnect.
	 */
	private class GattCallback extends BluetoothGattCallback {

		/**
		 * Callback indicating when the connection is changed.
		 * @param gatt
		 * @param status
		 * @param newState
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String devAddr = gatt.getDevice().getAddress();
			MyLog.i(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
					devAddr, status, newState));
			// A successful connect sets mConnected and opens the Wi-Fi list; a clean disconnect
			// only closes the GATT object.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				switch (newState) {
					case BluetoothProfile.STATE_CONNECTED:
						mConnected = true;
						mySendEmptyMessage(MSG_SHOW_WIFI);
						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						gatt.close();
						mConnected = false;
						break;
				}
			} else {
				// An error status closes the connection; before Wi-Fi setup has succeeded, the
				// scan panel and retry button come back so the user can search again.
				gatt.close();
				mConnected = false;
				if (!wifiSetScu) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							wifiRl.setVisibility(View.GONE);
							settingRl.setVisibility(View.GONE);
							scanRl.setVisibility(View.VISIBLE);
							retryBtn.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			MyLog.i(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
			if (status == BluetoothGatt.GATT_SUCCESS) {
				MyLog.i(TAG, String.format(Locale.ENGLISH, "Set mtu complete, mtu=%d ", mtu));
			} else {
				// When the MTU change fails, posts are limited to 20 bytes per package; security
				// is negotiated in either case.
				mBlufiClient.setPostPackageLengthLimit(20);
			}
			mBlufiClient.negotiateSecurity();
		}

		/**
		 * When mobile phone has discovered every service of BLE device,
		 * the method will be invoke.
		 * @param gatt
		 * @param status
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			MyLog.i(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
			// A failed discovery disconnects; a successful one needs no action in this callback.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				gatt.disconnect();
				return;
			}
		}

		/**
		 * When {@link BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)
		 *        BluetoothGatt.writeDescriptor} complete, the method will be invoke.
		 * @param gatt
		 * @param descriptor
		 * @param status
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			MyLog.d(TAG, String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status));
			if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)
					&& descriptor.getCharacteristic().getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
				String msg = String.format(Locale.ENGLISH, "Set notification enable %s",
						status == BluetoothGatt.GATT_SUCCESS ? " complete" : " failed");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed characteristic write ends the connection.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				gatt.disconnect();
				return;
			}

		}
	}

	/**
	 * 是否为5G频率
	 * @param frequency 频率
	 * @return 是否为5G频率
	 */
	private boolean is5GHz(int frequency) {
		// Frequencies strictly between 4900 and 5900 MHz count as 5 GHz: 5180 returns true, 2437
		// false, and the unknown value -1 false.
		return frequency > 4900 && frequency < 5900;
	}


}
