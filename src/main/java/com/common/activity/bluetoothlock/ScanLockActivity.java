/*
 * Scans for nearby Bluetooth LE locks, lists them, and on a tap either opens BindActivity to bind
 * the lock or, when the current user already owns it, unbinds it first and then opens
 * BindActivity. onStart registers a Bluetooth broadcast receiver and starts a refresh; a Timer
 * ends each refresh after SCAN_TIME_SEC seconds. Scan callbacks, the Timer and worker threads all
 * post message codes to Myhandler, which runs the view and list updates. The unbind path runs
 * getSharedUser, startUnbindPro, the Tuya removal and unbindToRuby in that order, then notifies
 * shared users over MQTT. That path depends on the sn, tappedDevice and shareUsers fields set at
 * tap time.
 */
package com.common.activity.bluetoothlock;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.bean.UserDevice;
import com.common.bluetooth.BlueGattAttributes;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.AnimationsContainer;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanLockActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
    private final static String TAG = ScanLockActivity.class.getSimpleName();
    /**
     * Message codes handled by Myhandler; the Timer, scan callbacks and network threads post these
     * instead of touching views directly.
     */
    private static final int MSG_STOP_SCAN = 2;
    private static final int MSG_START_SCAN = 3;
    private static final int MSG_UPDATE_LIST = 4;
    private static final int MSG_STOP_REFRESH = 5;
    private static final int MSG_SHARE_DEVICE_LIST_SUC = 6;
    private static final int MSG_DELETE_LOCK_SUC = 8;
    private static final int MSG_DELETE_LOCK_FAIL = 9;
    private static final int MSG_SCANNING_TIMEOUT = 10;
    private ListView listView = null;
    private TextView infoTV = null;
    private TextView warning = null;
    private Button backBtn = null;
    private BluetoothAdapter mBluetoothAdapter;
    private Button retryBtn = null;
    private Button freshBtn = null;
    private ImageView view = null;
    /**
     * True from startScan until stopScan; keeps a second scan from starting and makes stopScan a
     * no-op when nothing is running.
     */
    private boolean isScanning = false;
    /**
     * Multiplied by 1000 for the Timer delay, so each refresh lasts 15 * 1000 = 15000 ms unless
     * stopped earlier.
     */
    private static final int SCAN_TIME_SEC = 15;
    /**
     * Backing list for MyAdp, filled by findEm1906Device and cleared at each refresh; onDestroy
     * sets it to null, so the adapter and handler check for null before use.
     */
    private ArrayList<UserDevice> devices = null;
    private MyAdp adp = null;
    private Myhandler myhandler = null;
    /**
     * One-shot timer that posts MSG_STOP_REFRESH; any earlier one is cancelled and replaced on
     * every refresh.
     */
    private Timer stopRefreshTimer = null;
    /**
     * True from a successful startFreshing until stopFreshing; a second startFreshing call while
     * it is set returns at once.
     */
    private boolean isFreshing = false;
    /**
     * Created only on API 21 and above; on older systems it stays null and mLeScanCallback is used
     * instead.
     */
    private ScanCallback scanCallback21 = null;
    private Receiver receiver = null;
    private Dialog posDialog = null;
    private Dialog setBtDialog = null;
    private AnimationsContainer.FramesSequenceAnimation animation = null;
    /**
     * Taken from the launching intent's "gwAddr" extra and passed on unchanged to BindActivity; it
     * is null if the extra is absent.
     */
    private String gwAddr = null;
    /**
     * Accounts the tapped lock is shared with; the getSharedUser worker thread fills it, and
     * notifyShareUers reads it after a successful unbind.
     */
    private ArrayList<String> shareUsers = null;
    /**
     * Address of the tapped device; getTuyaHomeid, unbindToRuby and notifyShareUers all read it.
     */
    private String sn = null;
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQEST_CODE_BIND.
     */
    private final static int REQEST_CODE_SET_BLE = 1001;
    private final static int REQEST_CODE_SET_POS = 1002;
    private final static int REQEST_CODE_BIND = 1003;
    /**
     * Index into devices of the last tapped row. MSG_DELETE_LOCK_SUC uses the device kept in
     * tappedDevice, so the list may change after the tap.
     */
    private int position = -1;
    private UserDevice tappedDevice = null;
    /**
     * Holds the dialog from showScanningDialog so that onDestroy can cancel it.
     */
    private Dialog dialog = null;
    private RelativeLayout viewRl = null;
    private TextView scanTimeoutPrompt = null;
    /**
     * Incremented by both the refresh and retry buttons; once it passes 3, on the fourth tap, the
     * scan timeout prompt is shown. It is not reset in this class.
     */
    private int count = 0;//扫描次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanlock);
        Intent intent = getIntent();
        // Null when the caller supplied no "gwAddr" extra.
        gwAddr = intent.getStringExtra("gwAddr");
        listView = (ListView)this.findViewById(R.id.listview_lock);
        infoTV = (TextView) this.findViewById(R.id.tv_result);
        warning = (TextView)this.findViewById(R.id.tv_warning);
        backBtn = (Button)this.findViewById(R.id.btn_back);
        retryBtn = (Button)this.findViewById(R.id.btn_retry);
        view = (ImageView)this.findViewById(R.id.view);
        freshBtn = (Button)this.findViewById(R.id.btn_fresh);
        viewRl = (RelativeLayout)this.findViewById(R.id.rl_view);
        scanTimeoutPrompt = (TextView)this.findViewById(R.id.tv_scan_timeout_prompt);
        shareUsers = new ArrayList<String>();

        // Both buttons stay hidden until a scan ends; stopScan then shows the fresh button if
        // devices were found, or the retry button if none were.
        freshBtn.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
        // Frame animation over the view image, built once and reused for every scan.
        if (animation == null) {
            animation =
                    AnimationsContainer.getInstance(R.array.lock_find_anim, 10).createProgressDialogAnim(view);
        }
        backBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        freshBtn.setOnClickListener(this);

        // ScanCallback exists only from API 21, so this callback is created conditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback21 = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Advertisements can carry no name, so the name is checked for null before
                    // matching the "IUPLOCK" or "Rollup" prefix.
                    if (result.getDevice().getName() != null && (result.getDevice()
                                                                       .getName()
                                                                       .startsWith("IUPLOCK") || result.getDevice().getName().startsWith("Rollup"))) {
                        MyLog.i(TAG, "发现设备：" + result.getDevice().getAddress());
                        //通过制造商数据中的绑定状态筛选设备，状态为1时才列出
                        byte[] scanRecord = result.getScanRecord()
                                                  .getManufacturerSpecificData(0x8080);
                        MyLog.i(TAG, "getManufacturerSpecificData:" + Utils.bytesToHexString(scanRecord));
                        if (scanRecord != null && scanRecord.length > 2) {
                            MyLog.i(TAG, "设备" + result.getDevice().getAddress() + "绑定状态：" + scanRecord[1]);
                            if (scanRecord[1] == 1) {
                                findEm1906Device(result.getDevice(), result.getRssi());
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

        // The adapter, handler and receiver are all created here so that they exist before onStart
        // registers the receiver and posts MSG_START_SCAN.
        devices = new ArrayList<UserDevice>();
        adp = new MyAdp();
        listView.setAdapter(adp);
        listView.setOnItemClickListener(this);
        myhandler = new Myhandler(this);
        receiver = new Receiver();
    }

    /**
     * Starts the frame animation only if it is not already running, so repeated scan starts do not
     * restart it.
     */
    private void startAnimal() {
        if (!animation.isRunning()) {
            animation.start();
        }
    }

    /**
     * After stopping, the image is left showing a result: search_ok if any device was found,
     * not_find_dev otherwise.
     */
    private void stopAnimal() {
        if(animation.isRunning()) {
            animation.stop();
        }
        if (devices != null && devices.size() >0) {
            view.setImageResource(R.mipmap.search_ok);
        }else{
            view.setImageResource(R.mipmap.not_find_dev);
        }
    }

    /**
     * Runs a chain of checks (screen on, adapter, Bluetooth enabled, location enabled). Any failed
     * check shows a prompt and returns before isFreshing is set, so a later call can try again.
     */
    private void startFreshing(boolean isDeleteList) {
        if (isFreshing) {//如果正在刷新，再次调用进来直接返回
            return;
        }
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // With the screen off, no refresh starts and the list is left untouched.
        if (!pm.isScreenOn()) {
            return;
        }
        // The list is cleared here for every call that gets past the screen check, so the
        // isDeleteList clearing further down meets an already empty list.
        if (devices != null) {
            devices.clear();
            adp.notifyDataSetChanged();
        }
        dismissWaitingDialog();
        // The adapter is looked up lazily. If initBluetooth fails it stays null, and the next
        // refresh tries again.
        if (mBluetoothAdapter == null) {
            if (!initBluetooth()) {
                return;
            }
        }
        if (!mBluetoothAdapter.isEnabled()) {//判断蓝牙是否已经被开启，若未开启，请求开启蓝牙
            showBtDialog();
            return;
        }
        if (!isLocationEnabled()) {
            showPosDialog();
            return;
        }
        infoTV.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
        // Set only after every check has passed, so the early returns above leave the refresh free
        // to start later.
        isFreshing = true;

        if (isDeleteList && devices != null) {
            devices.clear();
        }

        // Cancels the previous timer so that an old MSG_STOP_REFRESH cannot end this new refresh
        // early.
        if (stopRefreshTimer != null) {
            stopRefreshTimer.cancel();
        }

        // The scan starts through the handler; stopFreshing removes this message if a stop arrives
        // before it is handled.
        mySendEmptyMessage(MSG_START_SCAN);
        stopRefreshTimer = new Timer();
        // TimerTask runs on the Timer's own thread, so it only posts a message and lets Myhandler
        // call stopFreshing.
        stopRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mySendEmptyMessage(MSG_STOP_REFRESH);
                stopRefreshTimer = null;
            }
        },SCAN_TIME_SEC * 1000);//15s后停止扫描
    }

    /**
     * 停止搜索
     */
    private void stopFreshing() {
        // Drops a queued MSG_START_SCAN even when no refresh is marked active, so a stop can never
        // be followed by a late start.
        myhandler.removeMessages(MSG_START_SCAN);
        if (isFreshing) {
            stopScan();
            // The timer is cancelled and cleared so a stale MSG_STOP_REFRESH is not posted after a
            // manual stop.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the bind screen's result is handled. Returning from the settings pages shows this
        // screen again, and onStart then starts a new refresh.
        if (requestCode == REQEST_CODE_BIND) {//绑定锁界面的返回码
            if (resultCode == RESULT_OK) {//绑定成功，就关闭此界面
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * On API 19 and above, location counts as on for any LOCATION_MODE other than OFF, and a
     * missing setting counts as off. Older systems count it as on when the allowed-providers
     * string is non-empty.
     */
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                int locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                    return false;
                } else {
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Opens the system location settings; the result code is not handled, and the recheck happens
     * in the next refresh.
     */
    private void openLocation() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(settingsIntent, REQEST_CODE_SET_POS);
    }

    /**
     * 展示蓝牙未打开的窗口
     */
    private void showBtDialog() {
        // showInfo hides the list and warning first, so the message is the only thing visible
        // behind the dialog.
        showInfo(R.string.open_BL);
        // The dialog is built once and reused; its second button opens the Bluetooth settings
        // through openSetting.
        if (setBtDialog == null) {
            setBtDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.open_BL), getString(R.string.cancel), getString(R.string.setting_bl), null,
                    new DialogUtils.DialogButtonClickListener() {
                        @Override
                        public void onClick() {
                            openSetting();
                        }
                    });
        }
        if (!setBtDialog.isShowing()) {
            setBtDialog.show();
        }
    }

    /**
     * 展示定位服务不开启的窗口
     */
    private void showPosDialog() {
        // Same pattern as showBtDialog, with a reused dialog whose second button opens the
        // location settings.
        showInfo(R.string.open_pos);

        if (posDialog == null) {
            posDialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.open_pos), getString(R.string.cancel), getString(R.string.setting_bl), null,
                    new DialogUtils.DialogButtonClickListener() {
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

    @Override
    protected void onStart() {
        super.onStart();
        // DISCOVERY and FOUND cover classic discovery results. STATE_CHANGED lets Receiver stop or
        // restart the refresh when Bluetooth is turned off or on.
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//搜索开始
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索结束
        intent.addAction(BluetoothDevice.ACTION_FOUND);//搜到具体的信息
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, intent);

        // Each time the screen becomes visible the list is cleared and a new 15-second refresh
        // begins.
        startFreshing(true);
    }

    @Override
    protected void onStop() {
        // The receiver is unregistered here because it was registered in onStart, keeping the two
        // calls paired.
        unregisterReceiver(receiver);
        stopFreshing();
        // Only scan-related messages are removed. Share-list and unbind results still arrive and
        // are handled while the screen is stopped.
        if (myhandler != null) {
            myhandler.removeMessages(MSG_START_SCAN);
            myhandler.removeMessages(MSG_STOP_SCAN);
            myhandler.removeMessages(MSG_UPDATE_LIST);
            myhandler.removeMessages(MSG_STOP_REFRESH);
        }
        stopAnimal();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissWaitingDialog();
        if (myhandler != null) {
            // Clears every queued message, including pending unbind results, before the fields
            // below are released.
            myhandler.removeCallbacksAndMessages(null);
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }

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
        // Setting the list to null makes MyAdp report zero rows and makes MSG_DELETE_LOCK_SUC skip
        // opening BindActivity.
        if (devices != null) {
            devices.clear();
            devices = null;
        }

        if (shareUsers != null) {
            shareUsers.clear();
            shareUsers = null;
        }
    }
    /**
     * Called from Myhandler and Receiver. runOnUiThread runs the view update immediately when it
     * is already on the main thread.
     */
    private void stopScan() {
        if(isScanning) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    stopAnimal();
                    // A non-empty result shows the list and the fresh button; an empty one shows
                    // the warning text and the retry button.
                    if(devices.size() >0) {
                        freshBtn.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        infoTV.setVisibility(View.VISIBLE);
                        infoTV.setText(getString(R.string.search_result));
                        retryBtn.setVisibility(View.GONE);
                    }else{
                        listView.setVisibility(View.GONE);
                        infoTV.setVisibility(View.GONE);
                        warning.setVisibility(View.VISIBLE);
                        retryBtn.setVisibility(View.VISIBLE);
                    }

                }
            });
            // Both classic discovery and the LE scan are stopped, because devices can arrive from
            // either the ACTION_FOUND broadcast or the LE callbacks.
            if(mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(scanCallback21);
                    }
                }
                else {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
        // Cleared even when no scan was running, so the flag always ends false after this call.
        isScanning = false;
    }

    private void startScan() {
        // Does nothing without an adapter or while a scan is already running, which keeps one
        // callback registered at a time.
        if(mBluetoothAdapter != null && !isScanning) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    retryBtn.setVisibility(View.GONE);
                    infoTV.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    warning.setVisibility(View.GONE);
                    startAnimal();
                }
            });
            isScanning = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Low-latency mode scans most aggressively, which suits the short 15-second
                // window.
                ScanSettings settings = new ScanSettings.Builder()
                                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                                .build();

                // Below API 26 the filter list stays null and the scanner reports every device;
                // the name and manufacturer-data checks in scanCallback21 then do all the
                // filtering.
                ArrayList<ScanFilter> filters = null;
                // Android 8.0 及以上按服务 UUID 添加 ScanFilter 过滤器
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    filters = new ArrayList<>();
                    ScanFilter scanFilter =
                            new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BlueGattAttributes.BL_SERVICE)).build();
                    filters.add(scanFilter);
                }
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(filters, settings, scanCallback21);
            }
            else {
                // On pre-21 systems mLeScanCallback adds every reported device, with no name or
                // manufacturer-data check.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }

    }

    /**
     * 寻找em1906，未在列表中的设备加入列表
     * @param device 扫描到的设备
     * @param rssi 信号强度
     */
    private void findEm1906Device(BluetoothDevice device, int rssi) {
        // Linear search by address for deduplication: the first report of an address appends one
        // row, and later reports of it, even with a different rssi, change nothing. The rssi value
        // is not stored.
        boolean isFind = false;
        int i = 0;
        for (; devices != null && i < devices.size(); i++) {
            if (devices.get(i).getAddr().equals(device.getAddress())) {
                isFind = true;
                break;
            }
        }
        if (!isFind) {
            MyLog.i(TAG, "加入设备：" + device.getAddress() + "  " + device.getName());
            UserDevice em1906Device = new UserDevice();
            // The address is copied only if the new UserDevice has none of its own.
            if (em1906Device.getAddr() == null || em1906Device.getAddr().trim().equals("")) {
                em1906Device.setAddr(device.getAddress());
            }
            // The list stores the object reference, so setting the type after the add still
            // affects the stored row.
            devices.add(devices.size(), em1906Device);
            em1906Device.setType(2);
            // The adapter refresh goes through Myhandler rather than calling notifyDataSetChanged
            // from here.
            mySendEmptyMessage(MSG_UPDATE_LIST);
        }
    }

    /**
     * Shows a message in place of the list, hiding both the list and the warning.
     */
    private void showInfo(int strId) {
        listView.setVisibility(View.GONE);
        warning.setVisibility(View.GONE);
        infoTV.setText(strId);
        infoTV.setVisibility(View.VISIBLE);
    }


    /**
     * Pre-21 scan path; it forwards every result, and the scan record is not inspected.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            findEm1906Device(device, rssi);
        }
    };
    /**
     * Returns false when the device lacks the BLE feature or has no adapter, and shows a message
     * in each case. mBluetoothAdapter then stays null.
     */
    private boolean initBluetooth() {
        boolean status = true;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {//判断蓝牙4.0是否支持
            showInfo(R.string.not_support_BLE);
            return false;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {//判断手机设备是否支持蓝牙
            status = false;
            showInfo(R.string.not_support_bl);
        }
        return status;
    }

    /**
     * Opens the Bluetooth settings in a new task; a missing settings activity or any other
     * exception is only logged.
     */
    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivityForResult(intent, REQEST_CODE_SET_BLE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the activity's devices list directly, so any change to it must be followed by
     * notifyDataSetChanged, as MSG_UPDATE_LIST does.
     */
    private class MyAdp extends BaseAdapter {

        @Override
        public int getCount() {
            if (devices != null) {
                return devices.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (devices != null) {
                return devices.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (devices != null) {
                return position;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Row views are recycled, with the ViewHolder caching the two child views in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanLockActivity.this).inflate(R.layout.item_ble_device, null);
                holder = new ViewHolder();
                holder.addrTV = (TextView) convertView.findViewById(R.id.tv_addr);
                holder.icon = convertView.findViewById(R.id.view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (devices != null) {
                // The bounds check guards against rendering a row after the list has been cleared.
                if(position < devices.size()) {
                    // Rows of type ConstantValue.TYPE_LOCK get the lock icon; any other type gets
                    // the gateway icon.
                    if(devices.get(position).getType() == ConstantValue.TYPE_LOCK) {
                        holder.icon.setBackgroundResource(R.mipmap.icon_lock);
                    }else{
                        holder.icon.setBackgroundResource(R.mipmap.icon_gw);
                    }
                    holder.addrTV.setText(devices.get(position).getAddr());
                }
            }
            return convertView;
        }

        private class ViewHolder {
            TextView addrTV;
            View icon;
        }

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops before binding or unbinding so the scan callbacks no longer change the
        // list.
        stopFreshing();
        this.position = position;
        // The device is kept so the later unbind result can open BindActivity even if the list
        // changes meanwhile.
        tappedDevice = devices.get(position);

        sn = devices.get(position).getAddr();
        MyLog.i(TAG, "连接锁地址 = " + sn);
        // If the user already owns this lock, it is unbound first and then rebound; otherwise
        // binding starts directly.
        boolean isBind = isDeviceLock(sn);
        //判断该设备是否被本用户绑定
        if(isBind){
            MyLog.i(TAG, "连接的锁是已绑定的锁" + "MasterUserId = " + devices.get(position).getMasterUserId() + " sn = " + sn);
            showWaitingStrDialog(getString(R.string.update_data), true, true);
            // Emptied before the new fetch so that users from an earlier tap are not notified for
            // this lock.
            shareUsers.clear();
            getSharedUser(devices.get(position).getAddr());//获取分享锁列表
        }else{
            Intent intent = new Intent(this, BindActivity.class);
            intent.putExtra("gwAddr", gwAddr);
            intent.putExtra("device", devices.get(position));
            intent.putExtra("isBindMode", true);
            startActivityForResult(intent, REQEST_CODE_BIND);
        }
    }

    /**
     * 判断该设备是否被本用户绑定
     * @param addr 锁的地址
     */
    private boolean isDeviceLock(String addr){
        // True only when the address is in the user's device list with an empty share owner. A
        // shared copy of the same lock, with a non-empty owner, does not count as bound.
        for(int i = 0; addr != null &&i < RunStatus.userInfo.devices.size(); i++){
            if(addr.equals(RunStatus.userInfo.devices.get(i).getAddr()) && RunStatus.userInfo.devices.get(i).getShareOwner().length() <=0){
                MyLog.i(TAG, "连接的锁是已绑定的锁并且不是分享的锁");
                return true;
            }
        }
        MyLog.i(TAG, "连接的锁不是已绑定的锁");
        return false;
    }

    /**
     * 根据锁的地址获取涂鸦homeId
     * @param addr 锁的地址
     */
    private long getTuyaHomeid(String addr){
        // Returns the Tuya home id of the first entry whose sn matches. It returns 0 for a null or
        // empty address, a null cache or no match, and startUnbindPro treats 0 as not a Tuya
        // device.
        for(int i = 0; addr != null && addr.length()>0 && RunStatus.userInfo.tuyaHjjdDevBeans != null &&i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++){
            if(addr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    /**
     * 获取分享锁列表
     * @param deviceAddr 设备mac
     */
    private void getSharedUser(String deviceAddr) {

        // The network call runs on a worker thread, and every outcome is posted to Myhandler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                // Sends the type parameter as the string "true".
                map.put("type", "" + true);

                String str = HttpsUtils.sendPostResquest(ScanLockActivity.this, "/iot/share_devicelist", map, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                if (null == str || str.length() <= 0) {
                    postFail(MSG_DELETE_LOCK_FAIL);
                    MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
                    return;
                }
                try {
                    JSONObject rootObject = new JSONObject(str);
                    String status = rootObject.getString("status");
                    if ("success".equals(status)) {
                        // The array key is read exactly as "deivcelist". Only entries whose "sn"
                        // equals the tapped address add their "user" to shareUsers.
                        JSONArray deivceList = rootObject.getJSONArray("deivcelist");
                        if (deivceList != null && deivceList.length() > 0) {
                            for (int i = 0; i < deivceList.length(); i++) {
                                JSONObject device = deivceList.getJSONObject(i);
                                // Copied to a local before the null check, so a null set on the
                                // main thread cannot slip in between the check and the add.
                                ArrayList<String> users = shareUsers;
                                if(users != null && device.has("sn") && device.getString("sn").equals(deviceAddr)){
                                    users.add(device.getString("user"));
                                }
                            }
                            MyLog.i(TAG, "获取分享设备列表为：deivceList=" + deivceList);
                            // Both a non-empty and an empty list count as success, so the unbind
                            // goes ahead even when the lock has no shares.
                            mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                        } else {
                            MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deivceList);
                            mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                        }
                    } else {
                        if(rootObject.has("code")) {
                            // A server code travels in arg1, so the toast can map it to text; a
                            // non-numeric code throws and falls into the catch, which posts -2.
                            int code = Integer.valueOf(rootObject.getString("code"));
                            Message message = new Message();
                            message.what = MSG_DELETE_LOCK_FAIL;
                            message.arg1 = code;
                            mySendMessage(message);
                        } else {
                            postFail(MSG_DELETE_LOCK_FAIL);
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    postFail(MSG_DELETE_LOCK_FAIL);
                }

            }
        }.start();
    }

    /**
     * 获取分享锁列表之后，进行解绑
     */
    private void startUnbindPro(){
        // Locks cached with a Tuya home are removed from Tuya first; all others go straight to the
        // server unbind.
        long tuyaHomeId = getTuyaHomeid(sn);
        if(tuyaHomeId > 0){
            unbindDevFromTuyaAndDelete(tuyaHomeId, false, sn);
        }else{
            unbindToRuby();
        }
    }

    private void unbindDevFromTuyaAndDelete(long homeId, boolean ismyGateway, String sn) {
        String deviceId = null;
        int deviceCount = 0,deviceIndex = -1;
        // The home's device count is taken before this lock is removed from the cache, so it
        // includes this lock. One device gives 1, and the whole home is dismissed; three devices
        // give 3, and only this device is removed.
        for (int i = 0; RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == homeId) {
                deviceCount++;
            }
            if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(sn)) {
                deviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                deviceIndex = i;
            }
        }
        if(deviceIndex >=0) {//从列表中移除
            // The cache entry is removed before the Tuya call, whether or not that call later
            // succeeds.
            RunStatus.userInfo.tuyaHjjdDevBeans.remove(deviceIndex);
        }
        if (deviceCount <= 1) {
            // Whether dismissing the home succeeds or fails, the server unbind still runs.
            TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    MyLog.i(TAG, "直接移除tuya家庭失败 homeId = " + homeId + " code= " + code + " error = " + error);
                    unbindToRuby();
                }

                @Override
                public void onSuccess() {
                    MyLog.i(TAG, "直接移除tuya家庭成功 homeId = " + homeId);
                    unbindToRuby();
                }
            });
        }else{
            if(deviceId != null) {
                TuyaHomeSdk.newDeviceInstance(deviceId).removeDevice(new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        MyLog.i(TAG, "从tuya家庭移除设备失败 homeId = " + homeId + " errorCode= " + code + " errorMsg = " + error);
                        // The error code "11002" is treated like success and continues to the
                        // server unbind. Any other code posts MSG_DELETE_LOCK_FAIL with arg1 0,
                        // which shows the error_tuya toast.
                        if(code.equals("11002")){
                            unbindToRuby();
                        }else{
                            mySendEmptyMessage(MSG_DELETE_LOCK_FAIL);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        MyLog.i(TAG, "从tuya家庭移除设备成功 homeId = " + homeId);
                        unbindToRuby();
                    }
                });
            }else{
                // With no Tuya device id cached, the Tuya step is skipped.
                unbindToRuby();
            }
        }

    }

    /**
     * 通知ruby云解绑定
     */
    private void unbindToRuby(){
        // Sends the sn field as "device". Success or code 5 posts MSG_DELETE_LOCK_SUC. Any other
        // numeric code goes into arg1, and an empty response, a missing status or code, or a parse
        // error posts -2 through postFail.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                map.put("device", sn);

                String str = HttpsUtils.sendPostResquest(ScanLockActivity.this, "/iot/unbind", map, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res=" + str);
                if (null == str || str.length() <= 0) {
                    postFail(MSG_DELETE_LOCK_FAIL);
                    return;
                }
                try {
                    JSONObject rootObject = new JSONObject(str);
                    if (rootObject.has("status")) {
                        String status = rootObject.getString("status");
                        if ("success".equals(status)) {
                            mySendEmptyMessage(MSG_DELETE_LOCK_SUC);
                        } else {
                            if(rootObject.has("code")) {
                                int code = Integer.valueOf(rootObject.getString("code"));
                                if(code == 5){//该错误码同样按解绑成功处理
                                    mySendEmptyMessage(MSG_DELETE_LOCK_SUC);
                                }else {
                                    Message message = new Message();
                                    message.what = MSG_DELETE_LOCK_FAIL;
                                    message.arg1 = code;
                                    mySendMessage(message);
                                }
                            } else {
                                postFail(MSG_DELETE_LOCK_FAIL);
                            }
                        }
                    } else {
                        postFail(MSG_DELETE_LOCK_FAIL);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    postFail(MSG_DELETE_LOCK_FAIL);
                }

            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_fresh) {
            // Each tap of refresh or retry counts, so the fourth tap overall shows the timeout
            // prompt.
            count++;
            if(count > 3){
                scanTimeoutPrompt.setVisibility(View.VISIBLE);
            }
            // Both buttons start a refresh, and startFreshing clears the list in either case.
            startFreshing(false);
        } else if (id == R.id.btn_retry) {
            count++;
            if(count > 3){
                scanTimeoutPrompt.setVisibility(View.VISIBLE);
            }
            startFreshing(true);
        }
    }
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Exceptions from any broadcast are only logged, so the receiver keeps running.
            try {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    Log.i(TAG, "ACTION_DISCOVERY_STARTED");
                }else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                    // Classic discovery results are added without the name or manufacturer-data
                    // check used on the LE path.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short)0);
                    findEm1906Device(device, rssi);
                }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                    Log.i(TAG, "ACTION_DISCOVERY_FINISHED");
                    stopScan();
                }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        // Turning Bluetooth off ends the refresh; turning it on clears the list
                        // and starts a new refresh.
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            stopFreshing();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            startFreshing(true);
                            break;
                        default:
                            break;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Static and holding the activity only through a WeakReference, so queued messages do not keep
     * a finished activity alive; messages are dropped once it has been collected.
     */
    private static class Myhandler extends Handler {
        private WeakReference<ScanLockActivity> wf;
        public Myhandler(ScanLockActivity activity) {
            wf = new WeakReference<ScanLockActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if(wf.get() == null){
                return;
            }
            switch (msg.what) {
                case MSG_STOP_SCAN:
                    if(wf.get().mBluetoothAdapter != null) {
                        wf.get().stopScan();
                    }
                    break;
                case MSG_START_SCAN:
                    wf.get().infoTV.setText(R.string.search_result);
                    wf.get().freshBtn.setVisibility(View.GONE);
                    if(wf.get().mBluetoothAdapter != null) {
                        wf.get().startScan();
                    }
                    break;
                case MSG_UPDATE_LIST:
                    if(wf.get().listView.getVisibility() != View.VISIBLE) {
                        wf.get().listView.setVisibility(View.VISIBLE);
                        wf.get().infoTV.setVisibility(View.GONE);
                    }
                    if(wf.get().adp != null) {
                        wf.get().adp.notifyDataSetChanged();
                    }
                    break;
                case MSG_STOP_REFRESH:
                    wf.get().stopFreshing();
                    break;
                case MSG_SHARE_DEVICE_LIST_SUC://获取分享锁列表成功
                    wf.get().startUnbindPro();
                    break;
                case MSG_DELETE_LOCK_SUC://删除锁成功
                    // Shared users are notified and the waiting dialog closed before binding
                    // restarts with the device saved at tap time.
                    wf.get().notifyShareUers();
                    wf.get().dismissWaitingDialog();
                    // A null list means onDestroy has run, so BindActivity is not started.
                    if (wf.get().devices == null) {
                        break;
                    }
                    Intent intent = new Intent(wf.get(), BindActivity.class);
                    intent.putExtra("gwAddr", wf.get().gwAddr);
                    intent.putExtra("device", wf.get().tappedDevice);
                    intent.putExtra("isBindMode", true);
                    wf.get().startActivityForResult(intent, REQEST_CODE_BIND);
                    break;
                case MSG_DELETE_LOCK_FAIL://删除锁失败
                    wf.get().dismissWaitingDialog();
                    // A nonzero arg1, either a server code or -2 from postFail, is mapped to error
                    // text by code. A zero arg1, from the Tuya removeDevice failure, shows
                    // error_tuya.
                    if(msg.arg1 != 0){
                        wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(),msg.arg1));
                    }else{
                        wf.get().showToast(wf.get(), R.string.error_tuya);
                    }
                    break;
                case MSG_SCANNING_TIMEOUT://弹出提示框
                    wf.get().showScanningDialog();
                default:
                    break;
            }
        }
    }
    /**
     * Publishes one MQTT unbind notice per shared user, with the topic built from that user and
     * the content from sn.
     */
    private void notifyShareUers(){
        for(int i = 0; shareUsers != null && i < shareUsers.size(); i++) {
            MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)), MqttUtils.getContentUnbind(sn));
        }
    }

    /**
     * Messages posted while myhandler is null are silently dropped.
     */
    private void mySendMessage(Message msg){
        if(myhandler != null) {
            myhandler.sendMessage(msg);
        }

    }
    private void mySendEmptyMessage(int what){
        if(myhandler != null) {
            myhandler.sendEmptyMessage(what);
        }

    }

    /**
     * arg1 -2 marks failures found on the client, such as an empty response or a parse error, so
     * the toast differs from both server codes and the Tuya case, which uses 0.
     */
    private void postFail(int what) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = -2;
        mySendMessage(msg);
    }

    private void showScanningDialog(){
        // Builds a new dialog on each call and replaces the field, so onDestroy can cancel only
        // the most recent one.
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), getString(R.string.scanning_lock), getString(R.string.ok),
                null);
        if (!dialog.isShowing()) {
            dialog.show();
            //设置点击提示框外部空白处无效
            dialog.setCanceledOnTouchOutside(false);
            //设置点击返回键无效
            dialog.setCancelable(false);
        }
    }
}
