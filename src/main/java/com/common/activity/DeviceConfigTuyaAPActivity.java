/*
 * Collects the Wi-Fi name and password for adding a device in AP mode and forwards them with the
 * extras received from the previous screen. The SSID comes from the phone's current connection,
 * and the password is prefilled from SpUtils, keyed by that SSID. onRestart repeats this when the
 * user comes back, for example from the Wi-Fi settings opened by the switch button. The search
 * button saves the pair, opens DeviceConfigTuyaQRActivity when hotspotWifi equals REQ_CODE_QR and
 * DeviceGwSearchModeActivity otherwise, then finishes this screen.
 */
package com.common.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.bean.LockDevice;
import com.common.utils.SpUtils;

/**
 *设备添加ap模式
 *
 */
public class DeviceConfigTuyaAPActivity extends BaseActivity implements View.OnClickListener {
public Button btnSearch;
public static final String TAG = "DeviceConfigAPActivity";
	/**
	 * Compared with the hotspotWifi extra; a match changes the title and sends the search button
	 * to the QR screen.
	 */
	private static final int REQ_CODE_QR = 1002;
	
	//variable
	private int hotspotWifi;
	/**
	 * Extras read in onCreate and passed on unchanged; hotspotWifi defaults to 0, which picks the
	 * gateway search path.
	 */
	private LockDevice lockDevice;
	private String gw;
	private String strSsid;
	private String strPassword;
	
	// views
	private Button backBtn = null;
	private TextView etSsid = null;
	private EditText etPassword = null;
	private Button upRouterBtn = null;
	private Button wifiSwitchBtn = null;
	private Button wifiPasswordBtn = null;
	private ImageView tipImage = null;
	
	private boolean gwTuyaDeviceNo = false;
	private String wifiName = null;
	private String WiFiPassword = null; 
	private boolean networkBl = false;
	private TextView tv3;
	private TextView titleTv;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_config_ap);
		hotspotWifi = getIntent().getIntExtra("hotspotWifi",0);
		lockDevice = getIntent().getParcelableExtra("device");
		gw = getIntent().getStringExtra("gw");
		gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo",false);
		
		networkBl = getIntent().getBooleanExtra("networkBl",false);
		initView();
	}

	private void initView() {
		btnSearch =  (Button)findViewById(R.id.btnSearch);
		backBtn = (Button) findViewById(R.id.btn_back);
		etSsid = (TextView) findViewById(R.id.etSsid);
		etPassword = (EditText) findViewById(R.id.etPassword);
		tv3 = (TextView)findViewById(R.id.tv_3);
		titleTv = findViewById(R.id.tv_title);
		upRouterBtn = (Button) findViewById(R.id.btn_up_router);
		wifiSwitchBtn = (Button) findViewById(R.id.btn_wifi_switch);
		wifiPasswordBtn = (Button) findViewById(R.id.btn_wifi_password);
		tipImage = (ImageView) findViewById(R.id.image_tip);
		
		setImageWH();

		wifiName = getConnectWifiSsid();
		WiFiPassword = SpUtils.getWiFiName(this,wifiName);
		etSsid.setText(wifiName);
		// Fills in the password only when one is stored for this SSID; unlike onRestart, a null
		// leaves the field as the layout set it.
		if (WiFiPassword != null){
			etPassword.setText(WiFiPassword);
		}
		if(hotspotWifi == REQ_CODE_QR){
			titleTv.setText(getString(R.string.gw_network_mode_qr_code));
		}

		backBtn.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		tv3.setOnClickListener(this);
		upRouterBtn.setOnClickListener(this);
		tipImage.setOnClickListener(this);
		wifiPasswordBtn.setOnClickListener(this);
		wifiSwitchBtn.setOnClickListener(this);
	}
	
	/**
	 * The image width is the smaller of the screen width and half the height, minus two eighths of
	 * that value, using integer division. The image height is a third of half the height. For a
	 * 1080x1920 screen, half the height is 960, the smaller value is 960, and 960/8*2 = 240, so
	 * the image is 720 wide and 320 high.
	 */
	private void setImageWH() {
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int width = point.x;
		int height = point.y;
		int half_h = height/2;
		int imageWidth = (width < half_h ? width : half_h) - (width < half_h ? width : half_h)/8*2;
		int imageHeight = (half_h)/3;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipImage.getLayoutParams();
		layoutParams.width = imageWidth;
		layoutParams.height = imageHeight;
		tipImage.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			case R.id.btnSearch:
				strSsid =etSsid.getText().toString();
				strPassword = etPassword.getText().toString();
				// Saves the password under the typed SSID so a later visit on the same network can
				// prefill it.
				SpUtils.setWiFiName(this,strSsid,strPassword);
				if(hotspotWifi == REQ_CODE_QR){
					intent = new Intent(this, DeviceConfigTuyaQRActivity.class);
				}else{
					intent = new Intent(this, DeviceGwSearchModeActivity.class);
				}
				intent.putExtra("hotspotWifi",hotspotWifi);
				intent.putExtra("strSsid",strSsid);
				intent.putExtra("strPassword",strPassword);
				intent.putExtra("device",lockDevice);
				intent.putExtra("gw",gw);
				intent.putExtra("gwTuyaDeviceNo",gwTuyaDeviceNo);
				intent.putExtra("networkBl",networkBl);
				startActivity(intent);
				// Finishing here means that going back from the next screen does not return to
				// this form.
				finish();
				break;
		case R.id.btn_up_router:
			break;
		case R.id.image_tip:
			break;
		case R.id.btn_wifi_password:
			// Any input type other than the visible-password combination, including the layout's
			// initial one, switches the field to visible text.
			if (etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
			} else {
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
			}

			break;
		case R.id.btn_wifi_switch:
			onClickSetting();
			break;
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		wifiName = getConnectWifiSsid();
		etSsid.setText(wifiName);
		WiFiPassword = SpUtils.getWiFiName(this,wifiName);
		if(WiFiPassword != null){
			etPassword.setText(WiFiPassword);
		}else {
			etPassword.setText("");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts the system Wi-Fi settings only if some activity resolves the action, avoiding
	 * ActivityNotFoundException when none does.
	 */
	private void onClickSetting() {
		Intent intent = new Intent("android.settings.WIFI_SETTINGS");
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else if ((intent = new Intent("android.settings.WIFI_SETTINGS")).resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/**
	 * WifiInfo.getSSID wraps a UTF-8 name in double quotes; stripping them gives the field and the
	 * SpUtils lookup the bare name.
	 */
	private String getConnectWifiSsid() {
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		return connectionInfo.getSSID().replace("\"","").replace("\"","");
	}

}
