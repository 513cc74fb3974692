/*
 * Lets the user pick a nearby Wi-Fi network and sends its SSID and password to the connected
 * Bluetooth device named by the "device" extra. onCreate registers wifiRecver and starts a scan.
 * The receiver drops blank SSIDs, sorts the rest by signal strength and fills both mWifiList and
 * the adapter. Tapping a row asks for a password, refuses 5 GHz networks and sends the set-Wi-Fi
 * command. handlerBackMsg turns the device's replies into messages for MyHadler, which keeps a
 * 30-second timer running between the command being accepted and the final result arriving. If
 * Bluetooth closes or the device disconnects, the screen finishes.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.LockDevice;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.utils.MyLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wifi设置
 */
public class WifiSettingsActivity extends BlueBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "WifiSettingsActivity";

    /**
     * Holds the last sorted scan separately from the adapter, so the password dialog can look up a
     * network's frequency by SSID.
     */
    private List<ScanResult> mWifiList;
    private WifiManager mWifiManager;

    /**
     * The first two codes say whether the device accepted the set-Wi-Fi command. The next two
     * carry the later connection result. The last fires when no result arrives within
     * WIFI_SET_TIME_OUT seconds.
     */
    private static final int MSG_SEND_WIFI_CMD_SUC = 1;
    private static final int MSG_SEND_WIFI_CMD_FAIL = 2;
    private static final int MSG_WIFI_SUC = 3;
    private static final int MSG_WIFI_FAIL = 4;
    private static final int MSG_WIFI_FAIL_TIME_OUT = 5;

    private Button backBtn = null;
    private ListView listView = null;
    private WifiListAdapter wifiListAdapter;
    /**
     * Security type taken from the tapped network: "3" for WPA, "2" for WEP, "1" otherwise. It is
     * only logged, and it keeps its previous value when the capabilities string is empty.
     */
    private String type = null;
    private MyHadler myHadler = null;

    private LockDevice lockDevice;

    /**
     * Counted in seconds and multiplied by 1000 when scheduled, so the timer waits 30000 ms.
     */
    private static final int WIFI_SET_TIME_OUT = 30;//30S
    /**
     * The pending timeout timer. It is set once the command is accepted and cleared by success,
     * failure, the timer's own run, or onDestroy.
     */
    private Timer wifiSetTimeoutTime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);

        // Only getUserIMEI of this device is used, as the first argument of the set-Wi-Fi command.
        lockDevice = this.getIntent().getParcelableExtra("device");

        initView();

        // MyHadler is created here in onCreate, so it handles messages on this thread's looper.
        myHadler = new MyHadler(this);

        mWifiList = new ArrayList<ScanResult>();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The receiver is registered before the scan starts, so the first results broadcast cannot
        // be missed.
        initBroadcastReceiver();
        searchWifi();

        // The waiting dialog stays up until wifiRecver handles the first scan results.
        showWaitingDialog();
    }

    @Override
    protected void onDestroy() {
        dismissWaitingDialog();

        // The timer and queued messages are dropped so no timeout or result message acts on the
        // destroyed screen.
        if (wifiSetTimeoutTime != null) {
            wifiSetTimeoutTime.cancel();
            wifiSetTimeoutTime = null;
        }

        if (myHadler != null) {
            myHadler.removeCallbacksAndMessages(null);
        }

        if (wifiRecver != null) {
            unregisterReceiver(wifiRecver);
        }

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        listView = (ListView) findViewById(R.id.listeview);

        backBtn.setOnClickListener(this);
        wifiListAdapter = new WifiListAdapter();
        listView.setAdapter(wifiListAdapter);

        listView.setOnItemClickListener(this);
    }

    //获得当期WiFi的SSID
    private String getConnectionSSID() {
        // Returns null when Wi-Fi is off. The system reports a quoted SSID, so the quotes are
        // stripped to match ScanResult.SSID; for example "\"Home\"" becomes Home.
        String SSID = null;
        // 首先要判断WiFi是否打开
        if (!mWifiManager.isWifiEnabled()) {
            return null;
        }

        //获得当期WiFi信息
        WifiInfo info = mWifiManager.getConnectionInfo();
        // 判断WiFi信息是否为空
        if (info != null) {
            SSID = info.getSSID();

            if (SSID.startsWith("\"") && SSID.endsWith("\"") && SSID.length() >= 2) {
                SSID = SSID.substring(1, SSID.length() - 1);
            }
        }

        return SSID;
    }

    //获得当期WiFi的frequncy
    private int getConnectionFrequncy() {
        // Returns -1 when Wi-Fi is off or there is no connection info; the caller treats -1 as
        // unknown.
        int frequency = -1;
        // 首先要判断WiFi是否打开
        if (!mWifiManager.isWifiEnabled()) {
            return frequency;
        }

        //获得当期WiFi信息
        WifiInfo info = mWifiManager.getConnectionInfo();
        // 判断WiFi信息是否为空
        if (info != null) {
            frequency = info.getFrequency();
        }

        return frequency;
    }

    // 搜索wifi
    private void searchWifi() {
        // Turns Wi-Fi on first because scanning needs the radio; results arrive later through
        // wifiRecver.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        mWifiManager.startScan();
    }

    private void initBroadcastReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiRecver, intent);
    }

    private BroadcastReceiver wifiRecver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyLog.d(TAG, "action =  " + action);
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Removes entries whose SSID is blank after trimming. i is decremented after each
                // removal so the element that shifts into slot i is still checked.
                List<ScanResult> result = mWifiManager.getScanResults();
                for (int i = 0; i < result.size(); i++) {
                    String SSID = result.get(i).SSID;
                    String text = SSID.trim();
                    if (SSID.equals(null) || text.trim().length() <= 0) {
                        result.remove(i);
                        i--;
                        continue;
                    }
                }

                //按照信号强度排序
                Collections.sort(result, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult ret1, ScanResult ret2) {
                        return (ret2.level - ret1.level);
                    }
                });

                MyLog.d(TAG, "wifi扫描到可用WiFi  " + result.size());

                // The list and the adapter get the same sorted results, so positions and frequency
                // lookups agree.
                mWifiList.clear();
                mWifiList.addAll(result);

                wifiListAdapter.clear();
                wifiListAdapter.addAll(result);

                dismissWaitingDialog();
            }
        }

    };

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();

        // data[0] is the reply's status byte. For FUNC_SET_WIFI, 0 means the command was accepted.
        // For FUNC_WIFI_SET_RESULT, 0 means success and any other code travels in arg1 for
        // ErrorCode lookup. Posting to MyHadler moves the UI work onto its looper.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_WIFI == dataType) {
            MyLog.i(TAG, "wifi 设置命令发送返回");

            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SEND_WIFI_CMD_SUC);
            } else {
                mySendEmptyMessage(MSG_SEND_WIFI_CMD_FAIL);
            }

        } else if (ConstantValue.FUNC_WIFI_SET_RESULT == dataType) {
            MyLog.i(TAG, "wifi 设置结果返回(0-成功，1-超时，2-未联网):" + data[0]);
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_WIFI_SUC);
            } else {
                Message msg = new Message();
                msg.what = MSG_WIFI_FAIL;
                msg.arg1 = data[0];
                mySendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Classifies security by case-sensitive substring: WPA is checked before WEP, so a
        // capabilities string containing both is typed "3".
        ScanResult scanResult = (ScanResult) parent.getItemAtPosition(position);
        final String ssid = scanResult.SSID;
        String capabilities = scanResult.capabilities;
        if (!TextUtils.isEmpty(capabilities)) {
            if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
                type = "3";
            } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                type = "2";
            } else {
                type = "1";
            }
        }
        // The EditText is created fresh for each dialog, and its text is read only when OK is
        // pressed.
        final EditText editText = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle(R.string.input_wifi_psd)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyLog.d(TAG, "SSID = " + ssid + "  type = " + type);

                        // The frequency of the current connection is preferred when the chosen
                        // SSID is the network the phone is on. Otherwise it comes from the first
                        // scan entry with that SSID. If nothing matches, it stays -1, which is not
                        // 5 GHz, so the command is still sent.
                        int frequency = -1;
                        if (ssid.equals(getConnectionSSID())) {
                            frequency = getConnectionFrequncy();
                        }

                        if (frequency == -1) {
                            for (ScanResult result : mWifiList) {
                                if (ssid.equals(result.SSID)) {
                                    frequency = result.frequency;
                                    break;
                                }
                            }
                        }

                        // For example, a network at 5180 MHz only gets the not-supported toast,
                        // while one at 2437 MHz is sent.
                        if (is5GHz(frequency)) {
                            showToast(WifiSettingsActivity.this, getString(R.string.not_support_5g));
                        } else {
                            // The request built from the user IMEI, SSID and typed password is
                            // stored in listBytes before sendMessage is called. The security type
                            // is not part of it.
                            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().
                                    contentSetWifi(lockDevice.getUserIMEI(), ssid, editText.getText().toString()));
                            sendMessage();
                            pd.show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Each row shows the SSID and a signal icon. Its drawable level is the bucket from
     * calculateSignalLevel over 5 levels, from 0 to 4.
     */
    private class WifiListAdapter extends ArrayAdapter<ScanResult> {
        private LayoutInflater inflater;
        private int resource;

        public WifiListAdapter() {
            super(WifiSettingsActivity.this, R.layout.item_wifi_list);
            inflater = LayoutInflater.from(WifiSettingsActivity.this);
            resource = R.layout.item_wifi_list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }

            ScanResult mInfo = getItem(position);

            TextView ssidText = (TextView) convertView.findViewById(R.id.wifi_name);
            ImageView signalImage = (ImageView) convertView.findViewById(R.id.wifi_signal);

            ssidText.setText(mInfo.SSID);

            int level = WifiManager.calculateSignalLevel(mInfo.level, 5);

            MyLog.d("wifi", "SSID = " + mInfo.SSID + "    level = " + level);
            // The lock icon is chosen by WEP, PSK or EAP in capabilities, a different test from
            // the WPA/WEP one in onItemClick.
            if (mInfo.capabilities.contains("WEP") || mInfo.capabilities.contains("PSK") || mInfo.capabilities.contains("EAP")) {
                signalImage.setImageResource(R.drawable.wifi_signal_lock);
            } else {
                signalImage.setImageResource(R.drawable.wifi_signal_open);
            }
            signalImage.setImageLevel(level);

            return convertView;
        }

    }

    /**
     * Both helpers skip posting while the handler is null.
     */
    private void mySendMessage(Message msg) {
        if (myHadler != null) {
            myHadler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(what);
        }
    }

    /**
     * Posts finish to the UI thread, so it works whichever thread blClosed or onDisconnect is
     * called on.
     */
    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WifiSettingsActivity.this.finish();
            }
        });
    }

    @Override
    public void blClosed() {
        super.blClosed();

        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);

        finishActivityOnUiThread();
    }

    /**
     * Holds the activity through a weak reference, so queued messages don't keep a destroyed
     * screen alive. Every message first checks that the reference is still set.
     */
    private static class MyHadler extends Handler {
        WeakReference<WifiSettingsActivity> activityRef = null;

        public MyHadler(WifiSettingsActivity activity) {
            activityRef = new WeakReference<WifiSettingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SEND_WIFI_CMD_SUC: {
                    // Replaces any earlier timer with a new one-shot timer. Its task runs on the
                    // timer thread and posts MSG_WIFI_FAIL_TIME_OUT back to this handler before
                    // clearing the field.
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                    }
                    final Timer timer = new Timer();
                    activityRef.get().wifiSetTimeoutTime = timer;
                    activityRef.get().wifiSetTimeoutTime.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendEmptyMessage(MSG_WIFI_FAIL_TIME_OUT);
                            timer.cancel();
                            activityRef.get().wifiSetTimeoutTime = null;
                        }
                    }, 1000 * WIFI_SET_TIME_OUT);
                    break;
                }

                // The device rejected the command, so no timer was started; waiting ends with a
                // generic failure toast.
                case MSG_SEND_WIFI_CMD_FAIL: {
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                    break;
                }

                // Cancels the timeout first so it cannot fire after success, then closes the
                // dialog, shows the toast and closes the screen.
                case MSG_WIFI_SUC: {
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                        activityRef.get().wifiSetTimeoutTime = null;
                    }

                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));

                    activityRef.get().finish();
                    break;
                }

                // The device's failure code in arg1 is turned into a message by
                // ErrorCode.getBleErrorString.
                case MSG_WIFI_FAIL: {
                    if (activityRef.get().wifiSetTimeoutTime != null) {
                        activityRef.get().wifiSetTimeoutTime.cancel();
                        activityRef.get().wifiSetTimeoutTime = null;
                    }
                    activityRef.get().pd.dismiss();
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;
                }

                // Reached only from the timer task, which has already cancelled itself and cleared
                // wifiSetTimeoutTime.
                case MSG_WIFI_FAIL_TIME_OUT: {
                    activityRef.get().pd.dismiss();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.time_out));
                    break;
                }
            }
        }
    }

    //在4900~5900MHZ之间的频率都是5G的频率
    private boolean is5GHz(int freq) {
        return freq > 4900 && freq < 5900;
    }
}
