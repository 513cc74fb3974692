/*
 * Collects the Wi-Fi name and password a device should join, then hands them to
 * DeviceGwSearchModeActivity. The SSID is not typed: it is read from the phone's current
 * connection. The password field is prefilled with whatever SpUtils stores for that SSID.
 * onRestart repeats that lookup, so switching networks in the system Wi-Fi settings opened from
 * this screen refreshes both fields on return. The search button saves the pair back under the
 * SSID and forwards it along with every extra this activity received.
 */
package com.common.activity;

import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.bean.LockDevice;
import com.common.utils.SpUtils;

public class DeviceConfigTuyaEZActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = DeviceConfigTuyaEZActivity.class.getSimpleName();

    private Button backBtn = null;
    private TextView etSsid = null;
    private EditText etPassword = null;
    public Button btnSearch = null;
    private TextView tv3 = null;
    private Button upRouterBtn = null;
    private Button wifiSwitchBtn = null;
    private Button wifiPasswordBtn = null;
    private ImageView tipImage = null;

    private String gw = null;
    private int hotspotWifi;
    private LockDevice lockDevice;
    private boolean gwTuyaDeviceNo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These extras are only carried through to the next screen unchanged; a missing one falls
        // back to 0, null or false.
        hotspotWifi = getIntent().getIntExtra("hotspotWifi", 0);
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        //无线网关是否已配置并连接到涂鸦设备
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        setContentView(R.layout.activity_device_config_tuya_ez);
        initView();
    }

    /**
     * Refreshed in initView and onRestart from the current connection; the search button reads the
     * views, not these fields.
     */
    private String wifiName = null;
    private String WiFiPassword = null;
    private boolean networkBl = false;

    private void initView() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        backBtn = (Button) findViewById(R.id.btn_back);
        etSsid = (TextView) findViewById(R.id.etSsid);
        etPassword = (EditText) findViewById(R.id.etPassword);
        tv3 = (TextView) findViewById(R.id.tv_3);
        upRouterBtn = (Button) findViewById(R.id.btn_up_router);
        wifiSwitchBtn = (Button) findViewById(R.id.btn_wifi_switch);
        wifiPasswordBtn = (Button) findViewById(R.id.btn_wifi_password);
        tipImage = (ImageView) findViewById(R.id.image_tip);

        //设置控件宽高
        setImageWH();

        //获取当前WiFi名
        String curWiFiName = getConnectWifiSsid();
        wifiName = curWiFiName;
        // SpUtils.getWiFiName acts as a lookup keyed by SSID here; a null result leaves the
        // password field as the layout defines it.
        WiFiPassword = SpUtils.getWiFiName(this, wifiName);
        //显示WiFi名
        etSsid.setText(wifiName);
        //显示WiFi密码
        if (WiFiPassword != null) {
            etPassword.setText(WiFiPassword);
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
     * Sizes the tip image from the screen size, using half the screen height. The width is the
     * smaller of width and half-height, less a quarter of that same value. The height is a third
     * of half the screen height.
     */
    private void setImageWH() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        height = height / 2;

        int codeW;
        if (width >= height) {
            codeW = height;
        } else {
            codeW = width;
        }

        int halfW;
        if (width < height) {
            halfW = width;
        } else {
            halfW = height;
        }

        // halfW always equals codeW here, so this keeps three quarters of the smaller side, with
        // integer division first. For a 1080x1920 screen, height is 960, codeW = 960 - 960/8*2 =
        // 720, and imgH below is 320.
        codeW = codeW - halfW / 8 * 2;

        int imgH = height / 3;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipImage.getLayoutParams();
        layoutParams.width = codeW;
        layoutParams.height = imgH;
        tipImage.setLayoutParams(layoutParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // Runs when the user comes back, for example from the Wi-Fi settings opened by
        // btn_wifi_switch, so the shown network may have changed.
        super.onRestart();
        //获取当前Wifi的SSID，显示Wifi名称
        String curWiFiName = getConnectWifiSsid();
        wifiName = curWiFiName;
        etSsid.setText(wifiName);

        //显示密码
        String WiFi = SpUtils.getWiFiName(this, curWiFiName);
        WiFiPassword = WiFi;
        if (WiFi != null) {
            etPassword.setText(WiFi);
        } else {
            // Without clearing, a password stored for the previous network would stay in the field
            // after switching to a network with none saved.
            etPassword.setText("");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_wifi_password:
                //显示密码
                if (etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    wifiPasswordBtn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.btn_wifi_switch://跳转系统设置页面
                onClickSetting();
                break;
            case R.id.btnSearch:
                String strSsid = etSsid.getText().toString();
                String strPassword = etPassword.getText().toString();
                //保存wifi密码
                SpUtils.setWiFiName(this, strSsid, strPassword);
                Intent intent = new Intent(this, DeviceGwSearchModeActivity.class);
                intent.putExtra("hotspotWifi", hotspotWifi);
                intent.putExtra("strSsid", strSsid);
                intent.putExtra("strPassword", strPassword);
                intent.putExtra("device", lockDevice);
                intent.putExtra("gw", gw);
                //无线网关是否已配置并连接到涂鸦设备
                intent.putExtra("gwTuyaDeviceNo", gwTuyaDeviceNo);
                //智能锁是否已配置网络
                intent.putExtra("networkBl", networkBl);
                startActivity(intent);
                // Finished so that Back from the search screen does not return here.
                finish();
                break;
            // These views have click listeners registered, but tapping them does nothing.
            case R.id.tv_3:
                break;
            case R.id.btn_up_router:
                break;
            case R.id.image_tip:
                break;
        }
    }

    private void onClickSetting() {
        // Opens the system Wi-Fi list only if some activity can handle the action; otherwise
        // nothing is started.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // go to configuration page
            Intent innerIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (innerIntent.resolveActivity(getPackageManager()) != null) {
                this.startActivity(innerIntent);
            }
        }
    }

    private String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes; String.replace removes
        // every quote character, so one call is enough to strip them.
        ssid = ssid.replace("\"", "");
        ssid = ssid.replace("\"", "");
        return ssid;
    }

}
