/*
 * Binds a Bluetooth lock to the signed-in account, or, when opened with isModify, renames an
 * already bound lock and shows its version and cloud details. On the bind path, onCreate connects
 * over BLE, the OK button sends a bind command, and handlerBackMsg parses the lock's reply. A
 * successful reply starts a chain of HTTPS calls on worker threads (register, then bind, then
 * refresh the device list). Each step posts a message to MyHadler, which does the UI work on the
 * main thread and may go on to Wi-Fi setup or network assignment. Commands go out by filling the
 * base-class listBytes and calling sendMessage, and replies arrive in the base-class data array.
 * RunStatus.currentLock is kept in step with lockDevice so that other code sees the same lock.
 */
package com.common.activity.bluetoothlock;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.activity.DeviceGwNetworkModeActivity;
import com.common.bean.LockDevice;
import com.common.bean.UserDevice;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.tuya.sdk.os.TuyaOSDevice;
import com.tuya.smart.android.device.bean.UpgradeInfoBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IGetOtaInfoCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BlueBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String TAG = "BindActivity";
    /**
     * Seconds to wait for the lock's Wi-Fi result after it accepts the set-Wi-Fi command;
     * MSG_SEND_WIFI_CMD_SUC multiplies it by 1000, giving a 30000 ms timer.
     */
    private static final int WIFI_SET_TIME_OUT = 30;
    /**
     * Created in onCreate after initView; until then mySendMessage and mySendEmptyMessage drop
     * anything posted, and onDestroy clears its queue.
     */
    private MyHadler myHadler = null;

    /**
     * Message codes handled by MyHadler. For the failure codes, arg1 carries either a server or
     * lock error code or -2 when the HTTPS reply was empty or could not be parsed.
     */
    private static final int MSG_DEV_REGIST_SUC = 1;
    private static final int MSG_DEV_REGIST_FAIL = 2;
    private static final int MSG_DEV_BIND_SUC = 3;
    private static final int MSG_DEV_BIND_FAIL = 4;
    private static final int MSG_UNBIND_SUC = 5;
    /**
     * Starts at 16 and is replaced by the 32-bit value in the lock's bind reply when that reply
     * has at least 5 bytes; it is sent to the server at registration and tested in
     * MSG_UPDATE_DEVICE_OK to choose the next screen.
     */
    private int feature = 16;
    /**
     * Security class of the chosen Wi-Fi ("1", "2" or "3"), set in onItemClick; it keeps its
     * previous value when a network has empty capabilities.
     */
    private String type = null;
    private Timer wifiSetTimeoutTime = null;
    /**
     * Shared by two timeouts: the 15 s connect timeout on the bind path and the 3 s version
     * timeout on the modify path; each success path cancels it and sets it to null.
     */
    private Timer timeoutTimer = null;
    /**
     * True between onStart and onStop; handlerBackMsg ignores lock replies while it is false.
     */
    private boolean receiveBlData = true;
    private static final int MSG_DEV_BIND_FAIL_HAS_BINEDE = 6;
    private static final int MSG_MODIFY_SUC = 7;
    private static final int MSG_MODIFY_FAIL = 8;

    private static final int MSG_SHOW_SET_WIFI = 9;
    private static final int MSG_SEND_WIFI_CMD_SUC = 10;
    private static final int MSG_SEND_WIFI_CMD_FAIL = 11;
    private static final int MSG_WIFI_SUC = 12;
    private static final int MSG_WIFI_FAIL = 13;
    private static final int MSG_WIFI_FAIL_TIMEOUT = 14;
    private static final int MSG_UPDATE_DEVICE_OK = 15;
    private static final int MSG_GET_VERSION_SUC = 16;
    private static final int MSG_GET_VERSION_FAIL = 17;
    private static final int MSG_GET_VERSION_TIMEOUT = 18;
    private static final int MSG_GET_ACTIVE_SUC = 19;
    private static final int MSG_GET_PRIMARY_NETWORKING = 20;
    /**
     * Request codes that onActivityResult only logs.
     */
    private final static int REQ_CODE_AP = 1000;
    private final static int REQ_CODE_EZ = 1001;
    private boolean gwTuyaDeviceNo = false;
    private RelativeLayout wifiRl = null;
    private WifiListAdapter wifiListAdapter;
    private ListView listView = null;
    private WifiManager mWifiManager;
    /**
     * Filtered, strength-sorted copy of the last scan, used by onItemClick to find a network's
     * frequency.
     */
    private List<ScanResult> mWifiList;
    private Button backBtn, okBtn, completeBtn, distributionNetworkBtn;
    private TextView idTV, titleTV, spinnerTv, backBgTv, verionTv, characteristicTv, tuyaDeviceIdTv, tuyaHomeIdTv, tuyaNetworkingModuleTv;
    private EditText nameET;
    private LockDevice lockDevice;
    private boolean isModify = false;
    private RelativeLayout gwLl = null, deviceAdditionalRl, deviceIdRl, valueRl, homeIdRl, networkingModuleRl;
    /**
     * name holds the text from nameET when OK is pressed; registration, bind and rename all send
     * it.
     */
    private String name = "", pos = "";
    private boolean resultBl;
    /**
     * gw is the gateway address sent with the bind request and passed on to network assignment; it
     * stays null unless the intent supplied a non-empty gwAddr.
     */
    private String gw = null, gwAddr;
    /**
     * Text read from the lock's activation reply; the not-activated dialog passes it to the
     * activation screen.
     */
    private String barcode;
    private RelativeLayout llt1, llt2;
    private LinearLayout networkLt;
    /**
     * Set to true just before handing the lock to DeviceGwNetworkModeActivity, so onDestroy leaves
     * the BLE connection open for that screen.
     */
    private boolean keepBt = false;
    /**
     * Activation status byte from the lock; 1 means activated, and any other value shows the
     * not-activated dialog.
     */
    private int activeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        gwAddr = getIntent().getStringExtra("gwAddr");
        // The device extra must be present, since its fields are read without a null check.
        UserDevice device = getIntent().getParcelableExtra("device");
        boolean isBindMode = getIntent().getBooleanExtra("isBindMode", false);
        resultBl = getIntent().getBooleanExtra("resultBl", false);
        isModify = getIntent().getBooleanExtra("isModify", false);

        lockDevice = new LockDevice();
        lockDevice.setDeviceAddr(device.getAddr());
        lockDevice.setFeature(device.getFeature());
        lockDevice.setDeviceName(device.getName());
        // A fresh bind identifies the phone to the lock by its IMEI; otherwise the token stored
        // for the device is used, and later lock commands all carry this value.
        if (isBindMode)
        {
            lockDevice.setUserIMEI(Utils.getImei());
        }
        else
        {
            lockDevice.setUserIMEI(device.getToken());
        }
        // Copies the lock into the global current lock so isTuyaDev and the activation request
        // read the same address, token and feature.
        RunStatus.currentLock.setDeviceAddr(lockDevice.getDeviceAddr());
        RunStatus.currentLock.setUserIMEI(lockDevice.getUserIMEI());
        RunStatus.currentLock.setFeature(lockDevice.getFeature());
        RunStatus.currentLock.setDeviceName(lockDevice.getDeviceName());
        initView();
        myHadler = new MyHadler(this);
        mWifiList = new ArrayList<>();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered before any scan starts so SCAN_RESULTS_AVAILABLE_ACTION is not missed;
        // onDestroy unregisters it.
        initBroadcastReceiver();
        setNeedShowDisConnectToast(false);
        // When modifying, the version is read from the lock only if the link is already ready to
        // send. Otherwise the cached version is shown straight away by updateVersion.
        if (isModify)
        {
            if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA)
            {
                pd.show();
                // Commands go out by setting listBytes and then calling sendMessage; the reply
                // comes back in handlerBackMsg as FUNC_GET_VERSION.
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetVerion(lockDevice.getUserIMEI()));
                sendMessage();
                // If no version reply arrives within 3 s, MSG_GET_VERSION_TIMEOUT shows whatever
                // version is cached.
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        mySendEmptyMessage(MSG_GET_VERSION_TIMEOUT);
                        timeoutTimer = null;
                    }
                }, 3000);
            }
            else
            {
                updateVersion();
            }
        }
        else
        {
            // Bind path: clears any pending command, then connects. If services are not discovered
            // within 15 s, the timer closes the screen with a timeout toast.
            listBytes = null;
            instance.connect(RunStatus.currentLock.getDeviceAddr());
            showWaitingDialogCannotCancel(getString(R.string.lock_connecting));
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The timer runs on its own thread, so the dialog, toast and finish are pushed
                    // onto the UI thread.
                    timeoutTimer = null;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismissWaitingDialog();
                            showToast(BindActivity.this, getString(R.string.ble_connect_timeout));
                            finish();
                        }
                    });
                }
            }, 15000);
        }
    }

    /**
     * Version of the cloud networking module as "V" plus the SDK's current version, or null when
     * the SDK reports no type 0 channel.
     */
    private String currentVersion = null;

    /**
     * 查询设备的固件信息
     *
     * @param tuyaDeviceId
     */
    private void setQueryFirmwareInformation(String tuyaDeviceId)
    {
        // A null or empty Tuya device id skips the query, and the module row keeps its layout
        // default.
        if (tuyaDeviceId != null && tuyaDeviceId.length() > 0)
        {
            TuyaOSDevice.newOTAInstance(tuyaDeviceId).getOtaInfo(new IGetOtaInfoCallback()
            {
                @Override
                public void onSuccess(List<UpgradeInfoBean> upgradeInfoBeans)
                {
                    String currentVersion = null;
                    // Only channel type 0 is used; if several entries have type 0, the last one's
                    // current version wins.
                    for (int i = 0; upgradeInfoBeans != null && i < upgradeInfoBeans.size(); i++)
                    {
                        int type = upgradeInfoBeans.get(i).getType();
                        MyLog.e(TAG, "固件通道类型 = " + type);
                        if (type == 0)
                        {
                            MyLog.e(TAG, "固件通道描述 = " + upgradeInfoBeans.get(i).getTypeDesc());
                            MyLog.e(TAG, "有无新版本 = " + upgradeInfoBeans.get(i).getUpgradeStatus());
                            MyLog.e(TAG, "新版本使用的固件版本 = " + upgradeInfoBeans.get(i).getVersion());
                            MyLog.e(TAG, "当前的固件版本 = " + upgradeInfoBeans.get(i).getCurrentVersion());
                            MyLog.e(TAG, "设备类型 = " + upgradeInfoBeans.get(i).getDevType());
                            MyLog.e(TAG, "是否需要更新 = " + upgradeInfoBeans.get(i).getUpgradeType());
                            currentVersion = upgradeInfoBeans.get(i).getCurrentVersion();
                        }
                    }
                    if (currentVersion != null)
                    {
                        // For example, a current version of "1.0.3" becomes "V1.0.3". The message
                        // then shows it on the main thread, since this callback is not touched
                        // from the UI directly.
                        BindActivity.this.currentVersion = "V" + currentVersion;
                        mySendEmptyMessage(MSG_GET_PRIMARY_NETWORKING);
                    }
                    else
                    {
                        // No message is posted here, so the networking module row is left as it
                        // was.
                        BindActivity.this.currentVersion = null;
                    }
                }

                @Override
                public void onFailure(String s, String s1)
                {
                    MyLog.e(TAG, "获取主联网模组版本号错误：code = " + s + " error = " + s1);
                }
            });
        }
    }

    /**
     * Service discovery means the link is usable, so the 15 s connect timer is cancelled before it
     * can finish the screen.
     */
    @Override
    public void onServiceDiscover(BluetoothGatt gatt)
    {
        super.onServiceDiscover(gatt);
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        dismissWaitingDialog();
    }

    private void initView()
    {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        idTV = (TextView) findViewById(R.id.tv_id);
        titleTV = (TextView) findViewById(R.id.tv_title);
        nameET = (EditText) findViewById(R.id.et_name);
        wifiRl = (RelativeLayout) findViewById(R.id.rl_setwifi);
        listView = (ListView) findViewById(R.id.listeview);
        wifiRl.setVisibility(View.GONE);


        gwLl = (RelativeLayout) findViewById(R.id.ll_selet_gw);
        spinnerTv = (TextView) findViewById(R.id.tv_spinner);
        backBgTv = (TextView) findViewById(R.id.tv_back_bg);
        verionTv = (TextView) findViewById(R.id.tv_version);
        deviceAdditionalRl = (RelativeLayout) findViewById(R.id.rl_device_additional);
        deviceIdRl = (RelativeLayout) findViewById(R.id.rl_device_id);
        homeIdRl = (RelativeLayout) findViewById(R.id.rl_home_id);
        characteristicTv = (TextView) findViewById(R.id.tv_characteristic);
        tuyaDeviceIdTv = (TextView) findViewById(R.id.tv_tuya_device_id);
        tuyaHomeIdTv = (TextView) findViewById(R.id.tv_tuya_home_id);
        networkingModuleRl = (RelativeLayout) findViewById(R.id.rl_networking_module);
        tuyaNetworkingModuleTv = (TextView) findViewById(R.id.tv_tuya_networking_module);

        networkLt = (LinearLayout) findViewById(R.id.lt_network);
        completeBtn = (Button) findViewById(R.id.btn_complete);
        distributionNetworkBtn = (Button) findViewById(R.id.btn_distribution_network);
        lockBoundImage = (ImageView) findViewById(R.id.image_lock_bound);
        // Sizes the lock image from the screen size before anything else is laid out.
        setImageLockBoundWH(lockBoundImage);

        llt1 = (RelativeLayout) findViewById(R.id.ll_1);
        llt2 = (RelativeLayout) findViewById(R.id.ll_2);

        // The gateway row is hidden when modifying. On a bind it shows gwAddr, or "none", and gw
        // is set only in the first case, so the bind request then has no gateway parameter.
        if (isModify)
        {
            gwLl.setVisibility(View.GONE);
        }
        else
        {
            if (gwAddr != null && gwAddr.length() > 0)
            {
                gwLl.setVisibility(View.VISIBLE);
                gw = gwAddr;
                spinnerTv.setText(gw);
            }
            else
            {
                gwLl.setVisibility(View.VISIBLE);
                spinnerTv.setText(getString(R.string.none));
            }
        }
        if (lockDevice != null)
        {
            idTV.setText(lockDevice.getDeviceAddr());
        }

        if (isModify)
        {
            titleTV.setText(getString(R.string.device_modify));
            // A lock owned by another user can't be renamed here, so the field is disabled and its
            // current name is shown as a hint.
            if (isSharedDev())
            {
                nameET.setEnabled(false);
                nameET.setHint(lockDevice.getDeviceName());
            }

            deviceAdditionalRl.setVisibility(View.VISIBLE);
            characteristicTv.setText(String.valueOf(lockDevice.getFeature()));
            // Locks with either Tuya feature bit show their Tuya device and home ids and start the
            // firmware query; other locks hide all three Tuya rows.
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0  || (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0)
            {
                String deviceId = getTuyaDevId(lockDevice.getDeviceAddr());
                String homeId = getTuyaHomeId(lockDevice.getDeviceAddr());
                if (deviceId != null)
                {
                    deviceIdRl.setVisibility(View.VISIBLE);
                    tuyaDeviceIdTv.setText(deviceId);
                    setQueryFirmwareInformation(deviceId);
                }
                else
                {
                    deviceIdRl.setVisibility(View.GONE);
                }
                if (homeId != null)
                {
                    homeIdRl.setVisibility(View.VISIBLE);
                    tuyaHomeIdTv.setText(homeId);
                }
                else
                {
                    homeIdRl.setVisibility(View.GONE);
                }
            }
            else
            {
                deviceIdRl.setVisibility(View.GONE);
                homeIdRl.setVisibility(View.GONE);
                networkingModuleRl.setVisibility(View.GONE);
            }
        }
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        wifiListAdapter = new WifiListAdapter();
        listView.setAdapter(wifiListAdapter);
        listView.setOnItemClickListener(this);
        completeBtn.setOnClickListener(this);
        distributionNetworkBtn.setOnClickListener(this);
    }

    // 设置设备图片宽高
    private ImageView lockBoundImage;
    /**
     * Makes the image square with a side equal to two thirds of the smaller of the screen width
     * and half the screen height. For example, on 1080x2340, half the height is 1170, so min is
     * 1080, gap = (1080/6)*2 = 360, and the side is 720.
     */
    private void setImageLockBoundWH(ImageView image)
    {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int widthPixels = outSize.x;
        int heightPixels = outSize.y / 2;
        int minPixels = widthPixels >= heightPixels ? heightPixels : widthPixels;
        // 计算图片宽高
        int gap = (minPixels / 6) * 2;

        int gwLocationVGap = heightPixels / 2;

        minPixels = minPixels - gap;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)image.getLayoutParams();
        params.width  = minPixels;
        params.height = minPixels;
        image.setLayoutParams(params);
    }

    /**
     * The first device in the user's list with this address decides: it is shared when its master
     * user id differs from the current user. An address not in the list counts as not shared.
     */
    private boolean isSharedDev()
    {
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++)
        {
            if (RunStatus.userInfo.devices.get(i).getAddr().equals(lockDevice.getDeviceAddr()))
            {
                if (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the screen is brought back with resultBl set, it switches to the finished layout: the
     * OK button, both form rows and the gateway row are hidden and the network panel is shown, as
     * in the Tuya branch of MSG_UPDATE_DEVICE_OK.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        resultBl = intent.getBooleanExtra("resultBl", false);
        if (resultBl && resultBl)
        {
            // 设置完成
            okBtn.setVisibility(View.GONE);
            llt1.setVisibility(View.GONE);
            llt2.setVisibility(View.GONE);
            gwLl.setVisibility(View.GONE);
            networkLt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Teardown order: timers, Wi-Fi receiver, the BLE connection (kept when modifying or when
     * handed to the network screen), then queued handler messages so none run against a destroyed
     * screen, and finally any open dialog.
     */
    @Override
    protected void onDestroy()
    {
        if (wifiSetTimeoutTime != null)
        {
            wifiSetTimeoutTime.cancel();
            wifiSetTimeoutTime = null;
        }
        if (wifiRecver != null)
        {
            unregisterReceiver(wifiRecver);
        }
        if (isModify == false && keepBt == false)
        {
            instance.clear();
        }
        if (myHadler != null)
        {
            myHadler.removeCallbacksAndMessages(null);
        }
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * First server step after the lock accepts the bind. It runs on a worker thread because the
     * HTTPS call blocks. Success posts MSG_DEV_REGIST_SUC, which starts the bind request.
     */
    private void registToServer()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                Message m = new Message();
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", lockDevice.getDeviceAddr());
                // The version and type values are fixed strings sent on every registration.
                params.put("version", "1.4.1");
                params.put("type", "2");
                params.put("name", name);
                params.put("feature", feature + "");
                String res = HttpsUtils.sendPostResquest(BindActivity.this, "/iot/device_register", params, "UTF-8");
                MyLog.i(TAG, "DEVICE_REGISTER:" + res);
                // An empty or missing reply is reported with arg1 -2, which only closes the
                // progress dialog and shows a toast.
                if (res == null || res.length() <= 0)
                {
                    m.what = MSG_DEV_REGIST_FAIL;
                    m.arg1 = -2;
                    mySendMessage(m);
                    return;
                }
                try
                {
                    JSONObject root = new JSONObject(res);
                    if (root.has("status"))
                    {
                        if ("success".equals(root.getString("status")))
                        {
                            mySendEmptyMessage(MSG_DEV_REGIST_SUC);
                        }
                        else if (root.has("code"))
                        {
                            // The server code arrives as a string. For example,
                            // {"status":"fail","code":"1003"} gives arg1 1003, and a positive code
                            // makes the handler send a delete command to the lock. A non-numeric
                            // code falls into the catch below and becomes -2.
                            int errorCode = Integer.valueOf(root.getString("code"));
                            m.what = MSG_DEV_REGIST_FAIL;
                            m.arg1 = errorCode;
                            mySendMessage(m);
                        }
                        else
                        {
                            m.what = MSG_DEV_REGIST_FAIL;
                            m.arg1 = -2;
                            mySendMessage(m);
                        }
                    }
                    else
                    {
                        m.what = MSG_DEV_REGIST_FAIL;
                        m.arg1 = -2;
                        mySendMessage(m);
                    }
                }
                catch (JSONException | NumberFormatException e)
                {
                    e.printStackTrace();
                    m.what = MSG_DEV_REGIST_FAIL;
                    m.arg1 = -2;
                    mySendMessage(m);
                }

            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both network-configuration request codes are only logged; other codes go to the base
        // class.
        switch (requestCode)
        {
            case REQ_CODE_AP:
            case REQ_CODE_EZ:
                MyLog.i(TAG, "REQ_CODE_AP=-1");
                MyLog.i(TAG, "REQ_CODE_EZ=-1");
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Dispatches on the reply type from BlueProfileBackData and reads the payload from the
     * base-class data array. UI work is done through runOnUiThread or a handler message, never
     * directly.
     */
    @Override
    public void handlerBackMsg()
    {
        super.handlerBackMsg();
        // Replies that arrive while the screen is stopped are dropped.
        if (!receiveBlData) return;
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_BIND == type)
        {
            MyLog.i(TAG, "绑定蓝牙锁 =" + data[0]);
            // A first byte of 0 means the lock accepted the command.
            if (data.length > 0 && data[0] == 0)
            {
                if (!isModify)
                {
                    if (data.length >= 5)
                    {
                        // Big-endian 32-bit feature from bytes 1 to 4. For example, bytes 00 00 90
                        // 10 give 0x9010 = 36880. With fewer than 5 bytes, feature keeps its
                        // previous value, 16 at first.
                        feature = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                        MyLog.i(TAG, "feature=" + feature);
                    }
                    lockDevice.setFeature(feature);
                    // Starts the register, then bind chain on the server.
                    registToServer();
                }
                else
                {
                    // In modify mode a successful bind reply only confirms the setting, so the
                    // screen closes.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (pd.isShowing())
                            {
                                pd.dismiss();
                            }
                            showToast(BindActivity.this, getString(R.string.set_suc));
                            finish();
                        }
                    });
                }
            }
            else
            {
                if (!isModify)
                {
                    // The lock's status byte becomes arg1, and MSG_UNBIND_SUC shows it as a BLE
                    // error toast.
                    Message m = new Message();
                    m.what = MSG_UNBIND_SUC;
                    m.arg1 = data[0];
                    mySendMessage(m);
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (pd.isShowing())
                            {
                                pd.dismiss();
                            }
                            showToast(BindActivity.this, getString(R.string.fail));
                        }
                    });

                }

            }
        }
        else if (ConstantValue.FUNC_UNBIND_LOCK == type)
        {
            // The result is only logged. MSG_UNBIND_SUC is posted without arg1, so the dialog
            // closes without a toast either way.
            if (data[0] != 0)
            {
                MyLog.e(TAG, "解绑锁失败：" + ErrorCode.getBleErrorString(BindActivity.this, data[0]));
            }
            mySendEmptyMessage(MSG_UNBIND_SUC);
        }
        else if (ConstantValue.FUNC_SET_WIFI == type)
        {
            // This is only the acknowledgement that the command was accepted; success starts the
            // 30 s wait for the real result.
            MyLog.i(TAG, "wifi 设置命令发送返回");
            if (data[0] == 0)
            {
                mySendEmptyMessage(MSG_SEND_WIFI_CMD_SUC);
            }
            else
            {
                mySendEmptyMessage(MSG_SEND_WIFI_CMD_FAIL);
            }
        }
        else if (ConstantValue.FUNC_WIFI_SET_RESULT == type)
        {
            // The final Wi-Fi result; any non-zero status is shown through the BLE error strings.
            MyLog.i(TAG, "wifi 设置结果返回(0-成功，1-超时，2-未联网):" + data[0]);
            if (data[0] == 0)
            {
                mySendEmptyMessage(MSG_WIFI_SUC);
            }
            else
            {
                Message msg = new Message();
                msg.what = MSG_WIFI_FAIL;
                msg.arg1 = data[0];
                mySendMessage(msg);
            }
        }
        else if (ConstantValue.FUNC_GET_VERSION == type)
        {
            MyLog.i(TAG, "获取版本号结果返回" + data[0]);
            if (data[0] == 0)
            {
                // The version text is up to 10 bytes starting at byte 1, ending early at a zero
                // byte. For example, bytes 'V','2','.','1',0 give "V2.1".
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < 10; i++)
                {
                    if (data[i + 1] == 0)
                    {
                        break;
                    }
                    buffer.append((char) data[i + 1]);
                }
                // If the reply is longer than 12 bytes, byte 12 is the length of extra text
                // starting at byte 13. A length of 3 appends a newline and bytes 13 to 15.
                if (data.length > 12)
                {
                    int length = data[12] & 0xFF;
                    if (length != 0)
                    {
                        buffer.append("\n");
                        for (int i = 0; i < length; i++)
                        {
                            buffer.append((char) data[13 + i]);
                        }
                    }
                }
                MyLog.i(TAG, "获取到设备版本：" + buffer.toString());
                // Cached per token so updateVersion can show it later without a lock connection.
                SpUtils.setLockVersion(this, lockDevice.getUserIMEI(), buffer.toString());
                mySendEmptyMessage(MSG_GET_VERSION_SUC);
            }
            else
            {
                Message m = new Message();
                m.what = MSG_GET_VERSION_FAIL;
                m.arg1 = data[0];
                mySendMessage(m);
            }

        }
        else if (ConstantValue.FUNC_GET_ACTIVATION == type)
        {
            if (data[0] == 0)
            {
                // Byte 1 is the activation status, and bytes 2 to 16 hold the barcode, which ends
                // at the first zero byte.
                activeStatus = data[1] & 0xFF;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < 15; i++)
                {
                    if (data[i + 2] == 0)
                    {
                        break;
                    }
                    buffer.append((char) data[i + 2]);
                }
                barcode = buffer.toString();
                MyLog.i(TAG, "设备激活状态 = " + activeStatus + " barcode = " + barcode);
                mySendEmptyMessage(MSG_GET_ACTIVE_SUC);
            }
            else
            {
                // Failures reuse MSG_WIFI_FAIL, which cancels any Wi-Fi timer, closes the dialog
                // and shows the BLE error string for the masked status.
                Message msg = new Message();
                msg.what = MSG_WIFI_FAIL;
                msg.arg1 = data[0] & 0xFF;
                mySendMessage(msg);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_back:
            case R.id.btn_complete:
                finish();
                break;
            case R.id.btn_ok:
                // OK needs a network connection and a name that is not blank after trimming. The
                // untrimmed text is what gets stored and sent.
                if (Utils.IsHaveInternet(this))
                {
                    if (nameET.getText().toString().trim().length() == 0)
                    {
                        showToast(BindActivity.this, getString(R.string.input_name));
                    }
                    else
                    {
                        if (isModify)
                        {
                            pd.show();
                            name = nameET.getText().toString();
                            // A Tuya lock is renamed in the Tuya cloud first and only then on this
                            // app's server. Other locks go straight to the server rename.
                            if (isTuyaDev())
                            {
                                TuyaHomeSdk.newDeviceInstance(getTuyaDevId(lockDevice.getDeviceAddr())).renameDevice(name, new IResultCallback()
                                {
                                    @Override
                                    public void onError(String s, String s1)
                                    {
                                        // Error code "11002" is passed on as a BLE-style error
                                        // with arg1 255. Any other error is reported as a rename
                                        // failure with no code, so no toast is shown.
                                        if (s.equals("11002"))
                                        {
                                            Message msg = new Message();
                                            msg.what = MSG_WIFI_FAIL;
                                            msg.arg1 = 255;
                                            mySendMessage(msg);
                                        }
                                        else
                                        {
                                            mySendEmptyMessage(MSG_MODIFY_FAIL);
                                        }
                                    }

                                    @Override
                                    public void onSuccess()
                                    {
                                        // The SDK callback may not allow blocking, so the blocking
                                        // HTTPS rename runs on a new thread.
                                        new Thread()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                modifyDeviceName();
                                            }
                                        }.start();
                                    }
                                });
                            }
                            else
                            {
                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        modifyDeviceName();
                                    }
                                }.start();
                            }
                        }
                        else
                        {
                            name = nameET.getText().toString();
                            pos = "";
                            lockDevice.setDeviceName(name);
                            lockDevice.setPosition(pos);
                            // Sends the bind command with the token and the current Unix time in
                            // seconds. The reply comes back in handlerBackMsg as FUNC_BIND.
                            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentBindLock(lockDevice.getUserIMEI(), System.currentTimeMillis() / 1000));
                            sendMessage();
                            pd.show();
                        }
                    }
                }
                else
                {
                    showToast(BindActivity.this, getString(R.string.net_unavailable));
                }

                break;
            case R.id.btn_distribution_network:
                // 网络配置
                if ((lockDevice.getFeature() & 0x8000) != 0)
                {
                    // 判断是否已经激活，没激活跳转到激活页
                    pd.show();
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActiveStatus(RunStatus.currentLock.getUserIMEI()));
                    sendMessage();
                }
                else
                {
                    // 跳转到分配网络
                    keepBt = true;
                    DeviceGwNetworkModeActivity.startThisActivity(this, lockDevice, gw, false, true);
                    finish();
                }
                break;
        }
    }

    /**
     * Blocking server rename, so callers run it on a worker thread. On success, MSG_MODIFY_SUC
     * updates the name in the local device list.
     */
    private void modifyDeviceName()
    {
        Message m = new Message();
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", lockDevice.getDeviceAddr());
        params.put("type", "2");
        params.put("name", name);
        String res = HttpsUtils.sendPostResquest(BindActivity.this, "/iot/rename", params, "UTF-8");
        MyLog.i(TAG, "PATH_DEVICE_RENAME:" + res);
        if (res == null || res.length() <= 0)
        {
            m.what = MSG_MODIFY_FAIL;
            m.arg1 = -2;
            mySendMessage(m);
            return;
        }
        try
        {
            JSONObject root = new JSONObject(res);
            if (root.has("status"))
            {
                if ("success".equals(root.getString("status")))
                {
                    mySendEmptyMessage(MSG_MODIFY_SUC);
                }
                else
                {
                    // getInt throws when code is missing or not numeric, and the catch below turns
                    // that into -2.
                    int errorCode = root.getInt("code");
                    m.what = MSG_MODIFY_FAIL;
                    m.arg1 = errorCode;
                    mySendMessage(m);
                    MyLog.e(TAG, "修改名称失败，错误码：" + errorCode);
                }
            }
            else
            {
                m.what = MSG_MODIFY_FAIL;
                m.arg1 = -2;
                mySendMessage(m);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            m.what = MSG_MODIFY_FAIL;
            m.arg1 = -2;
            mySendMessage(m);
        }
    }

    /**
     * Returns the SSID of the current Wi-Fi connection, or null when Wi-Fi is off or there is no
     * connection info. The platform wraps SSIDs in quotes, so "\"Home\"" becomes "Home" and can be
     * compared with scan results.
     */
    private String getConnectionSSID()
    {
        if (!(mWifiManager.isWifiEnabled()))
            return null;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null)
            return null;
        String SSID = wifiInfo.getSSID();
        if (SSID.startsWith("\"") && SSID.endsWith("\""))
        {
            if (SSID.length() >= 2)
            {
                SSID = SSID.substring(1, SSID.length() - 1);
            }
        }
        return SSID;
    }

    /**
     * Returns -1 when Wi-Fi is off or there is no connection info; onItemClick treats -1 as "not
     * found" and falls back to the scan list.
     */
    private int getConnectionFrequncy()
    {
        if (!(mWifiManager.isWifiEnabled()))
        {
            return -1;
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null)
        {
            return -1;
        }
        return wifiInfo.getFrequency();
    }

    /**
     * For example, 5180 MHz is 5 GHz and 2437 MHz is not. The -1 sentinel is also not 5 GHz, so an
     * unknown network is allowed through.
     */
    private boolean is5GHz(int freq)
    {
        return freq > 4900 && freq < 5900;
    }

    /**
     * Scanning is asynchronous; the results arrive through wifiRecver.
     */
    private void searchWifi()
    {
        if (!mWifiManager.isWifiEnabled())
        {
            mWifiManager.setWifiEnabled(true);
        }
        mWifiManager.startScan();
    }

    private BroadcastReceiver wifiRecver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            MyLog.d(TAG, "action =  " + action);
            // Blank SSIDs are removed from the list in place, stepping the index back after each
            // removal so no entry is skipped. The rest is sorted strongest first: levels are
            // negative dBm, so rhs minus lhs puts -40 before -70.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                List<ScanResult> list = mWifiManager.getScanResults();
                for (int i = 0; i < list.size(); i++)
                {
                    String ssid = list.get(i).SSID;
                    ssid = ssid.trim();
                    if (ssid.equals(null) || ssid.trim().length() <= 0)
                    {
                        list.remove(i);
                        i--;
                    }
                }
                Collections.sort(list, new Comparator<ScanResult>()
                {
                    @Override
                    public int compare(ScanResult lhs, ScanResult rhs)
                    {
                        return (rhs.level - lhs.level);
                    }
                });
                MyLog.d(TAG, "wifi扫描到可用WiFi  " + list.size());
                // The list and the adapter each get their own copy of the sorted results, and the
                // progress dialog is closed once results are in.
                mWifiList.clear();
                mWifiList.addAll(list);
                wifiListAdapter.clear();
                wifiListAdapter.addAll(list);
                if (pd.isShowing())
                {
                    pd.dismiss();
                }
            }
        }
    };

    private void initBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.registerReceiver(wifiRecver, filter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        final ScanResult scanResult = (ScanResult) parent.getItemAtPosition(pos);
        final String ssid = scanResult.SSID;
        String capabilities = scanResult.capabilities;
        // The capabilities text decides the security class. For example, "[WPA2-PSK-CCMP][ESS]"
        // gives "3", "[WEP]" gives "2" and "[ESS]" gives "1".
        if (!TextUtils.isEmpty(capabilities))
        {
            if (capabilities.contains("WPA") || capabilities.contains("wpa"))
            {
                type = "3";
            }
            else if (capabilities.contains("WEP") || capabilities.contains("wep"))
            {
                type = "2";
            }
            else
            {
                type = "1";
            }
        }
        final EditText editText = new EditText(this);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.input_wifi_psd).setIcon(android.R.drawable.ic_dialog_info).setView(editText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                MyLog.d(TAG, "SSID = " + ssid + "  type = " + type);
                int frequency = -1;
                // The frequency comes from the live connection when its SSID matches. Otherwise it
                // comes from the first scan entry with that SSID, and stays -1 if there is none.
                if (ssid.equals(getConnectionSSID()))
                {
                    frequency = getConnectionFrequncy();
                }
                if (frequency == -1)
                {
                    for (ScanResult sr : mWifiList)
                    {
                        if (ssid.equals(sr.SSID))
                        {
                            frequency = sr.frequency;
                            break;
                        }
                    }
                }
                // 5 GHz networks are refused before anything is sent to the lock.
                if (is5GHz(frequency))
                {
                    showToast(BindActivity.this, getString(R.string.not_support_5g));
                }
                else
                {
                    MyLog.i(TAG, "设置wifif账号");
                    // Sends the SSID and the typed password to the lock. The FUNC_SET_WIFI
                    // acknowledgement then starts the result timer.
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetWifi(lockDevice.getUserIMEI(), ssid, editText.getText().toString()));
                    sendMessage();
                    pd.show();
                    wifiRl.setVisibility(View.GONE);
                }
            }
        }).setNegativeButton(R.string.cancel, null).create();
        alertDialog.show();
    }

    /**
     * A lock counts as a Tuya device only if the current lock has either Tuya feature bit and a
     * non-empty Tuya device id is on record for its address.
     */
    private boolean isTuyaDev()
    {
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0)
        {
            if (getTuyaDevId(lockDevice.getDeviceAddr()) != null && getTuyaDevId(lockDevice.getDeviceAddr()).length() > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the Tuya id of the first entry whose sn matches the address, or null when the list
     * is missing or has no match.
     */
    private String getTuyaDevId(String deviceAddr)
    {
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++)
        {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(deviceAddr))
            {
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
            }
        }
        return null;
    }

    /**
     * Unlike getTuyaDevId, this scans the whole list and keeps the last match, turning the numeric
     * home id into text with String.valueOf.
     */
    private String getTuyaHomeId(String deviceAddr)
    {
        String tuyaHomeId = null;
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++)
        {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(deviceAddr))
            {
                tuyaHomeId = String.valueOf(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId);
            }
        }
        return tuyaHomeId;
    }

    /**
     * Static, holding the screen only through a weak reference, so queued messages don't keep it
     * alive. Every message is ignored once the screen has been collected.
     */
    private static class MyHadler extends Handler
    {
        WeakReference<BindActivity> wf = null;

        public MyHadler(BindActivity activity)
        {
            wf = new WeakReference<BindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (wf.get() == null)
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_DEV_REGIST_SUC:
                    // Second server step: binds the device to the user with the lock token and
                    // force set to true, adding the gateway only when gw is non-empty. The replies
                    // follow the same success, code or -2 rules as registration.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Message msg = new Message();
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("device", wf.get().lockDevice.getDeviceAddr());
                            map.put("token", wf.get().lockDevice.getUserIMEI());
                            map.put("force", "true");
                            if (wf.get().gw != null && wf.get().gw.length() > 0)
                            {
                                map.put("gateway", wf.get().gw);
                            }
                            String res = HttpsUtils.sendPostResquest(wf.get(), "/iot/bind", map, "UTF-8");
                            MyLog.i(TAG, "PATH_BIND_DEVIC res = " + res);
                            if (res != null && res.length() > 0)
                            {
                                try
                                {
                                    JSONObject root = new JSONObject(res);
                                    if (root.has("status"))
                                    {
                                        if ("success".equals(root.getString("status")))
                                        {
                                            wf.get().mySendEmptyMessage(MSG_DEV_BIND_SUC);
                                        }
                                        else
                                        {
                                            int errorCode = root.getInt("code");
                                            msg.what = MSG_DEV_BIND_FAIL;
                                            msg.arg1 = errorCode;
                                            wf.get().mySendMessage(msg);
                                        }
                                    }
                                    else
                                    {
                                        msg.what = MSG_DEV_BIND_FAIL;
                                        msg.arg1 = -2;
                                        wf.get().mySendMessage(msg);
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    msg.what = MSG_DEV_BIND_FAIL;
                                    msg.arg1 = -2;
                                    wf.get().mySendMessage(msg);
                                }

                            }
                            else
                            {
                                msg.what = MSG_DEV_BIND_FAIL;
                                msg.arg1 = -2;
                                wf.get().mySendMessage(msg);
                            }
                        }
                    }.start();
                    break;

                case MSG_DEV_REGIST_FAIL:
                case MSG_DEV_BIND_FAIL:
                    // A non-zero arg1 shows the server error. A positive code also sends a delete
                    // command to the lock, so the lock does not stay bound while the server
                    // refused. The -2 case only closes the dialog.
                    if (msg.arg1 != 0)
                    {
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    }
                    if (msg.arg1 > 0)
                    {
                        wf.get().pd.show();
                        wf.get().listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteDevice(wf.get().lockDevice.getUserIMEI()));
                        wf.get().sendMessage();
                    }
                    else
                    {
                        if (wf.get().pd.isShowing())
                        {
                            wf.get().pd.dismiss();
                        }
                    }
                    break;

                case MSG_DEV_BIND_SUC:
                    // Refreshes the user's device list and MQTT heartbeat off the main thread,
                    // then continues with MSG_UPDATE_DEVICE_OK.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            super.run();
                            HttpsUtils.updateRunStatusUserInfoDevices(wf.get());
                            MqttManager.getInstance().getHeart();
                            MyHadler.this.sendEmptyMessage(MSG_UPDATE_DEVICE_OK);
                        }
                    }.start();
                    break;
                case MSG_UPDATE_DEVICE_OK:
                    wf.get().setResult(Activity.RESULT_OK);
                    // Feature bit 12 (0x1000) leads to Wi-Fi setup. For example, feature 0x9010
                    // has that bit set. Otherwise, either Tuya bit shows the network panel, and
                    // any other lock just closes the screen.
                    if ((wf.get().feature & 1 << 12) != 0)
                    {
                        sendEmptyMessage(MSG_SHOW_SET_WIFI);
                    }
                    else if ((wf.get().feature & ConstantValue.FEATURE_TUYA_WBRU) != 0 || (wf.get().feature & ConstantValue.FEATURE_TUYA_T31) != 0)
                    {
                        if (wf.get().pd.isShowing())
                        {
                            wf.get().pd.dismiss();
                        }
                        wf.get().okBtn.setVisibility(View.GONE);
                        wf.get().llt1.setVisibility(View.GONE);
                        wf.get().llt2.setVisibility(View.GONE);
                        wf.get().gwLl.setVisibility(View.GONE);
                        wf.get().networkLt.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        wf.get().finish();
                    }
                    break;

                case MSG_UNBIND_SUC:
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 != 0)
                    {
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    }
                    break;

                case MSG_MODIFY_SUC:
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    // Keeps the cached device list in step with the server so the new name shows
                    // without reloading.
                    for (int i = 0; i < RunStatus.userInfo.devices.size(); i++)
                    {
                        if (RunStatus.userInfo.devices.get(i).getAddr().equals(wf.get().lockDevice.getDeviceAddr()))
                        {
                            RunStatus.userInfo.devices.get(i).setName(wf.get().name);
                        }
                    }
                    wf.get().finish();
                    break;

                case MSG_MODIFY_FAIL:
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 != 0)
                    {
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    }
                    break;

                case MSG_SHOW_SET_WIFI:
                    // Shows the Wi-Fi list, hides OK and relabels the back area, then starts a
                    // scan that fills the list.
                    wf.get().wifiRl.setVisibility(View.VISIBLE);
                    wf.get().okBtn.setVisibility(View.GONE);
                    wf.get().backBgTv.setText(R.string.jump);
                    wf.get().backBgTv.setBackgroundColor(Color.TRANSPARENT);
                    wf.get().searchWifi();
                    break;

                case MSG_SEND_WIFI_CMD_SUC:
                    // A running timer is cancelled before a new 30 s one replaces it, so only one
                    // can fire MSG_WIFI_FAIL_TIMEOUT.
                    if (wf.get().wifiSetTimeoutTime != null)
                    {
                        wf.get().wifiSetTimeoutTime.cancel();
                    }
                    final Timer timer = new Timer();
                    wf.get().wifiSetTimeoutTime = timer;
                    wf.get().wifiSetTimeoutTime.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            MyHadler.this.sendEmptyMessage(MSG_WIFI_FAIL_TIMEOUT);
                            timer.cancel();
                            wf.get().wifiSetTimeoutTime = null;
                        }
                    }, WIFI_SET_TIME_OUT * 1000);
                    break;

                case MSG_SEND_WIFI_CMD_FAIL:
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.fail));
                    break;

                case MSG_WIFI_SUC:
                    if (wf.get().wifiSetTimeoutTime != null)
                    {
                        wf.get().wifiSetTimeoutTime.cancel();
                        wf.get().wifiSetTimeoutTime = null;
                    }
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    wf.get().finish();
                    break;

                case MSG_WIFI_FAIL:
                    if (wf.get().wifiSetTimeoutTime != null)
                    {
                        wf.get().wifiSetTimeoutTime.cancel();
                        wf.get().wifiSetTimeoutTime = null;
                    }
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    break;

                case MSG_WIFI_FAIL_TIMEOUT:
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.time_out));
                    break;
                case MSG_GET_VERSION_SUC:
                    //获取版本号成功
                case MSG_GET_VERSION_FAIL:
                    // Stops the 3 s version timer so it doesn't fire after a reply, then shows the
                    // version cached by handlerBackMsg.
                    if (wf.get().timeoutTimer != null)
                    {
                        wf.get().timeoutTimer.cancel();
                        wf.get().timeoutTimer = null;
                    }

                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    wf.get().updateVersion();
                case MSG_GET_VERSION_TIMEOUT:
                    //获取版本号超时
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    wf.get().updateVersion();
                    break;
                case MSG_GET_ACTIVE_SUC:
                    if (wf.get().pd.isShowing())
                    {
                        wf.get().pd.dismiss();
                    }
                    // An activation status of 1 goes straight to network assignment with the BLE
                    // link kept; any other status shows the dialog that leads to activation.
                    if (wf.get().activeStatus == 1)
                    {
                        // 已经激活，跳转到分配网络
                        wf.get().keepBt = true;
                        DeviceGwNetworkModeActivity.startThisActivity(wf.get(), wf.get().lockDevice, wf.get().gw, false, true);
                        wf.get().finish();
                    }
                    else
                    {
                        // 显示未激活提示
                        wf.get().showNewNotActivatedDialog();
                    }
                    break;
                case MSG_GET_PRIMARY_NETWORKING:
                    MyLog.e(TAG, "currentVersion = " + wf.get().currentVersion);
                    // Shows the networking module version set by setQueryFirmwareInformation, or
                    // hides the row when it is null.
                    if (wf.get().currentVersion != null)
                    {
                        wf.get().networkingModuleRl.setVisibility(View.VISIBLE);
                        wf.get().tuyaNetworkingModuleTv.setText(wf.get().currentVersion);
                    }
                    else
                    {
                        wf.get().networkingModuleRl.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The one dialog this screen shows at a time. Both dialog helpers dismiss the previous one
     * first, and onDestroy dismisses it.
     */
    private Dialog dialog = null;

    /**
     * Worker threads and callbacks post through these wrappers, which drop the message while the
     * handler has not been created.
     */
    private void mySendMessage(Message msg)
    {
        if (myHadler != null)
        {
            myHadler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what)
    {
        if (myHadler != null)
        {
            myHadler.sendEmptyMessage(what);
        }
    }

    /**
     * Shown from the connection-failed callback as a one-button tip that can't be cancelled by
     * touching outside or pressing back.
     */
    private void showNewShareDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = DialogUtils.get1ButtonDialog(BindActivity.this,
                getString(R.string.tip),
                getString(R.string.ble_connect_fall_tips),
                getString(R.string.known),
                null);
        if (!dialog.isShowing())
        {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    private void showNewNotActivatedDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(BindActivity.this,
                getString(R.string.tip),
                getString(R.string.device_not_activated),
                getString(R.string.cancel),
                getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener()
                {
                    @Override
                    public void onClick()
                    {
                        // The activation screen needs the barcode from the lock's activation
                        // reply; without one the user only gets a toast.
                        if (barcode != null && barcode.length() > 0)
                        {
                            Intent intent = new Intent(BindActivity.this, ActivieDevActivity.class);
                            intent.putExtra("barcode", barcode);
                            startActivity(intent);
                        }
                        else
                        {
                            showToast(BindActivity.this, getString(R.string.no_barcode));
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onStart()
    {
        // Lock replies are accepted again, and the connection-failed listener is set again on
        // every start.
        super.onStart();
        receiveBlData = true;
        instance.setOnConnectionFailed(new BluetoothLeClass.OnConnectionFailed()
        {
            @Override
            public void OnConnectionFailed()
            {
                MyLog.e(TAG, "触发蓝牙连接处理133错误,弹出需要关闭蓝牙重新启动");
                showNewShareDialog();
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        receiveBlData = false;
    }

    private void updateVersion()
    {
        // Shows the version cached for this token, whether it came from the lock just now or
        // earlier, and hides the label when nothing is cached.
        String version = SpUtils.getLockVersion(this, lockDevice.getUserIMEI());
        if (version != null)
        {
            verionTv.setText(getString(R.string.dev_verson) + ":" + version);
            verionTv.setVisibility(View.VISIBLE);
        }
        else
        {
            verionTv.setVisibility(View.GONE);
        }
    }

    /**
     * Rows show the SSID and a signal icon. calculateSignalLevel with 5 levels gives 0 to 4, which
     * selects the icon's level. Capabilities containing WEP, PSK or EAP get the lock icon, so
     * "[WPA2-PSK-CCMP]" is locked and "[ESS]" is open.
     */
    private class WifiListAdapter extends ArrayAdapter<ScanResult>
    {
        private LayoutInflater inflater;
        private int resource = R.layout.item_wifi_list;

        public WifiListAdapter()
        {
            super(BindActivity.this, R.layout.item_wifi_list);
            inflater = LayoutInflater.from(BindActivity.this);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            // Recycled row views are reused, and only missing rows are inflated.
            if (convertView == null)
            {
                convertView = inflater.inflate(resource, parent, false);
            }
            ScanResult scanResult = getItem(pos);
            TextView ssidTV = (TextView) convertView.findViewById(R.id.wifi_name);
            ImageView signalLevelIM = (ImageView) convertView.findViewById(R.id.wifi_signal);
            ssidTV.setText(scanResult.SSID);
            int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
            MyLog.d("wifi", "SSID = " + scanResult.SSID + "    level = " + level);
            if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("PSK") || scanResult.capabilities.contains("EAP"))
            {
                signalLevelIM.setImageResource(R.drawable.wifi_signal_lock);
            }
            else
            {
                signalLevelIM.setImageResource(R.drawable.wifi_signal_open);
            }
            signalLevelIM.setImageLevel(level);
            return convertView;

        }
    }
}
