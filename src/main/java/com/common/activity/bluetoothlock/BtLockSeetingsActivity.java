/*
 * Shows the settings menu for one Bluetooth lock and routes each row either to another screen or
 * to a Bluetooth request. updateView runs from onStart and whenever MyHandler receives
 * MSG_UPDATE_VIEW after a connect, disconnect or Bluetooth-closed callback. It shows or hides rows
 * by testing bits of the lock's feature mask, and greys them out when the screen was opened in
 * activation mode. Rows that need data from the lock fill listBytes, show the progress dialog and
 * call sendMessage. The reply arrives in handlerBackMsg, which parses data and either opens the
 * lock-body screen or posts a result code to MyHandler, which dismisses the dialog and shows a
 * toast or the next screen. Shared user, device and current-lock state is read from RunStatus.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;

public class BtLockSeetingsActivity extends BlueBaseActivity implements View.OnClickListener{

    private final String TAG = BtLockSeetingsActivity.class.getSimpleName();

    private RelativeLayout psdRl = null;
    private TextView psdTv = null;
    private View psdView = null;
    private RelativeLayout cardRl = null;
    private TextView cardTv = null;
    private View cardView = null;
    private RelativeLayout fpRl = null;
    private TextView fpTv = null;
    private View fpView = null;
    private RelativeLayout faceRl = null;
    private TextView faceTv = null;
    private View faceView = null;
    private RelativeLayout irisRl = null;
    private TextView irisTv = null;
    private View irisView = null;
    private RelativeLayout veinRl = null;
    private TextView veinTv = null;
    private View veinView = null;
    //键盘
    private RelativeLayout kbRl = null;
    private TextView kbTv = null;
    private View kbView = null;
    private RelativeLayout lockBodyRl = null;
    private TextView lockBodyTv = null;
    private View lockBodyView = null;

    private RelativeLayout wifiSettingsRl = null;
    private TextView wifiSettingsTv = null;
    private View wifiArrawView = null;

    //同步时间
    private RelativeLayout sycnTimeRl = null;
    private TextView sycnTimeTv = null;
    private View sycnTimeView = null;
    //激活门锁
    private RelativeLayout activeRl = null;
    private TextView activeTv = null;
    private View activeView = null;

    private Button backbtn = null;

    private LockDevice lockDevice = null;
    /**
     * Index passed in under "position"; onCreate replaces the -1 with the extra, defaulting to 0.
     * It is only forwarded to WifiSettingsActivity.
     */
    private int position = -1;//位置

    /**
     * Bound gateway serial of this lock, taken from the user's device list by isbGwDevice on every
     * updateView and handed to DeviceGwNetworkModeActivity. It stays null when no device entry
     * matches the lock address.
     */
    private String gw = null;

    /**
     * Created in onCreate and cleared in onDestroy; mySendMessage and mySendEmptyMessage drop
     * messages while it is null.
     */
    private MyHandler myHandler = null;
    /**
     * Message codes handled by MyHandler.handleMessage. MSG_GET_ACTIVE_FAIL also carries
     * lock-settings failures, with the lock's status byte in arg1.
     */
    private final static int MSG_SYSN_TIME_SUC = 1;
    private final static int MSG_SYSN_TIME_FAIL = 2;
    private final static int MSG_GET_ACTIVE_SUC = 3;
    private final static int MSG_GET_ACTIVE_FAIL = 4;
    private final static int MSG_UPDATE_VIEW = 5;

    /**
     * When true, every feature row that is shown is made unclickable and grey, and the activation
     * row is always shown.
     */
    private boolean isActiveStatus = false;//是否激活页面
    /**
     * Filled from data[1] of the activation reply; MyHandler only tests it for 1.
     */
    private int activeStatus;//激活状态  0:未激活1：已激活
    /**
     * Built from the activation reply and passed to ActivieDevActivity; an empty string leads to
     * the "no barcode" toast instead.
     */
    private String barcode;//门锁条形码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_lock_seetings);
        // updateView and onDisconnect call methods on lockDevice without a null check, so the
        // caller must supply the "device" extra.
        lockDevice = getIntent().getParcelableExtra("device");
        position = getIntent().getIntExtra("position", 0);
        isActiveStatus = getIntent().getBooleanExtra("isActiveStatus", false);
        // The handler binds to the looper of the thread running onCreate, so messages posted from
        // Bluetooth callbacks are handled there.
        myHandler = new MyHandler(BtLockSeetingsActivity.this);
        initView();
        setListerner();
    }

    private void initView() {
        psdRl = (RelativeLayout) findViewById(R.id.rl_psd);
        psdTv = (TextView) findViewById(R.id.tv_psd);
        psdView = findViewById(R.id.view_psd);
        cardRl = (RelativeLayout) findViewById(R.id.rl_card);
        cardTv = (TextView) findViewById(R.id.tv_card);
        cardView = findViewById(R.id.view_card);
        fpRl = (RelativeLayout) findViewById(R.id.rl_fp);
        fpTv = (TextView) findViewById(R.id.tv_fp);
        fpView = findViewById(R.id.view_fp);
        faceRl = (RelativeLayout) findViewById(R.id.rl_face);
        faceTv = (TextView) findViewById(R.id.tv_face);
        faceView = findViewById(R.id.view_face);

        irisRl = (RelativeLayout) findViewById(R.id.rl_iris);
        irisTv = (TextView) findViewById(R.id.tv_iris);
        irisView = findViewById(R.id.view_iris);

        veinRl = (RelativeLayout) findViewById(R.id.rl_vein);
        veinTv = (TextView) findViewById(R.id.tv_vein);
        veinView = findViewById(R.id.view_vein);

        kbRl = (RelativeLayout) findViewById(R.id.rl_kb);
        kbTv = (TextView) findViewById(R.id.tv_kb);
        kbView = findViewById(R.id.view_kb);

        lockBodyRl = (RelativeLayout) findViewById(R.id.rl_lock_body);
        lockBodyTv = (TextView) findViewById(R.id.tv_lock_body);
        lockBodyView = findViewById(R.id.view_lock_body);

        wifiSettingsRl = (RelativeLayout) findViewById(R.id.rl_wifi_setting);
        wifiSettingsTv = (TextView) findViewById(R.id.tv_wifi_setting);
        wifiArrawView = findViewById(R.id.view_wifi_arraw);
        //同步时间
        sycnTimeRl = (RelativeLayout) findViewById(R.id.rl_sycn_time);
        sycnTimeTv = (TextView) findViewById(R.id.tv_sycn_time);
        sycnTimeView = findViewById(R.id.view_sycn_time);

        activeRl = (RelativeLayout) findViewById(R.id.rl_active);
        activeTv = (TextView) findViewById(R.id.tv_active);
        activeView = findViewById(R.id.view_active);

        backbtn = (Button) findViewById(R.id.btn_back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing on every start keeps the rows in step with the Bluetooth state after
        // returning from a sub-screen.
        updateView();
    }

    /**
     * All row updates happen only while the link is ready to send data; otherwise every row keeps
     * the visibility it already had. The gateway lookup at the end runs in both cases.
     */
    private void updateView(){
        if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
            sycnTimeRl.setVisibility(View.VISIBLE);
            if (isActiveStatus){
                sycnTimeRl.setClickable(false);
                sycnTimeTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                sycnTimeView.setBackgroundResource(R.mipmap.arraw_dis);
            }else {
                sycnTimeRl.setClickable(true);
                sycnTimeTv.setTextColor(getResources().getColor(R.color.black));
                sycnTimeView.setBackgroundResource(R.mipmap.arraw);
            }

            // Each feature row follows the same rule: a clear bit hides the row, and a set bit
            // shows it, enabled and black, or disabled and grey in activation mode. For example, a
            // mask with only the card bit set shows the card row and hides the password row.
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK) == 0){
                psdRl.setVisibility(View.GONE);
            }else {
                psdRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    psdRl.setClickable(false);
                    psdTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    psdView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    psdRl.setClickable(true);
                    psdTv.setTextColor(getResources().getColor(R.color.black));
                    psdView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            if ((lockDevice.getFeature() & ConstantValue.FEATURE_CARD_MASK) == 0){
                cardRl.setVisibility(View.GONE);
            }else {
                cardRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    cardRl.setClickable(false);
                    cardTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    cardView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    cardRl.setClickable(true);
                    cardTv.setTextColor(getResources().getColor(R.color.black));
                    cardView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            if ((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) == 0){
                fpRl.setVisibility(View.GONE);
            }else {
                fpRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    fpRl.setClickable(false);
                    fpTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    fpView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    fpRl.setClickable(true);
                    fpTv.setTextColor(getResources().getColor(R.color.black));
                    fpView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            if ((lockDevice.getFeature() & ConstantValue.FEATURE_FACE_MASK) == 0){
                faceRl.setVisibility(View.GONE);
            }else {
                faceRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    faceRl.setClickable(false);
                    faceTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    faceView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    faceRl.setClickable(true);
                    faceTv.setTextColor(getResources().getColor(R.color.black));
                    faceView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            if ((lockDevice.getFeature() & ConstantValue.FEATURE_IRIS_MASK) == 0){
                irisRl.setVisibility(View.GONE);
            }else {
                irisRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    irisRl.setClickable(false);
                    irisTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    irisView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    irisRl.setClickable(true);
                    irisTv.setTextColor(getResources().getColor(R.color.black));
                    irisView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            if ((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) == 0){
                veinRl.setVisibility(View.GONE);
            }else {
                veinRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    veinRl.setClickable(false);
                    veinTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    veinView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    veinRl.setClickable(true);
                    veinTv.setTextColor(getResources().getColor(R.color.black));
                    veinView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            if ((lockDevice.getFeature() & ConstantValue.FEATURE_BT_KB) == 0){
                kbRl.setVisibility(View.GONE);
            }else {
                kbRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    kbRl.setClickable(false);
                    kbTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    kbView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    kbRl.setClickable(true);
                    kbTv.setTextColor(getResources().getColor(R.color.black));
                    kbView.setBackgroundResource(R.mipmap.arraw);
                }
            }

            // The Wi-Fi row appears if any one of the three network bits is set. Outside
            // activation mode it is also hidden when isSharedDev reports another master user; in
            // activation mode it is shown greyed even for a shared lock.
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_WIFI) == 0 && (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0 && (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0){
                wifiSettingsRl.setVisibility(View.GONE);
            }else {
                if (isActiveStatus) {
                    wifiSettingsRl.setVisibility(View.VISIBLE);
                    wifiSettingsRl.setClickable(false);
                    wifiSettingsTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    wifiArrawView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    if (isSharedDev()){
                        wifiSettingsRl.setVisibility(View.GONE);
                    }else {
                        wifiSettingsRl.setVisibility(View.VISIBLE);
                        wifiSettingsRl.setClickable(true);
                        wifiSettingsTv.setTextColor(getResources().getColor(R.color.black));
                        wifiArrawView.setBackgroundResource(R.mipmap.arraw);
                    }
                }
            }

            //判断是否有激活功能
            if (isActiveStatus){
                activeRl.setVisibility(View.VISIBLE);
            }else {
                MyLog.i(TAG,"是否有激活功能 = " + (lockDevice.getFeature() & 0x8000));
                // Bit 0x8000 of the feature mask alone decides whether the row is shown outside
                // activation mode.
                if ((lockDevice.getFeature() & 0x8000) == 0){
                    activeRl.setVisibility(View.GONE);
                }else {
                    activeRl.setVisibility(View.VISIBLE);
                }
            }

            //门锁本体
            if ((lockDevice.getFeature() & ConstantValue.FEATURE_L10_MV) == 0){
                lockBodyRl.setVisibility(View.VISIBLE);
                if (isActiveStatus){
                    lockBodyRl.setClickable(false);
                    lockBodyTv.setTextColor(getResources().getColor(R.color.dis_text_color));
                    lockBodyView.setBackgroundResource(R.mipmap.arraw_dis);
                }else {
                    lockBodyRl.setClickable(true);
                    lockBodyTv.setTextColor(getResources().getColor(R.color.black));
                    lockBodyView.setBackgroundResource(R.mipmap.arraw);
                }
            }else {
                lockBodyRl.setVisibility(View.GONE);
            }
        }

        // This runs even when Bluetooth is not ready, so gw is refreshed on every call.
        isbGwDevice(lockDevice.getDeviceAddr());
    }

    private void setListerner(){
        psdRl.setOnClickListener(this);
        cardRl.setOnClickListener(this);
        fpRl.setOnClickListener(this);
        faceRl.setOnClickListener(this);
        irisRl.setOnClickListener(this);
        veinRl.setOnClickListener(this);
        kbRl.setOnClickListener(this);
        lockBodyRl.setOnClickListener(this);
        sycnTimeRl.setOnClickListener(this);
        wifiSettingsRl.setOnClickListener(this);
        activeRl.setOnClickListener(this);

        backbtn.setOnClickListener(this);
    }

    /**
     * Returns true only when the first device entry with this lock's address names a master user
     * other than the logged-in user. If no entry matches, it returns false, so the Wi-Fi row stays
     * visible.
     */
    private boolean isSharedDev(){
        for(UserDevice userDevice : RunStatus.userInfo.devices){
            if (userDevice.getAddr().equals(lockDevice.getDeviceAddr())){
                if(userDevice.getMasterUserId()!=RunStatus.userInfo.id){
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Scans the whole list without stopping early, so if the address appears more than once the
     * last entry's gateway serial wins. If nothing matches, gw keeps its previous value.
     */
    private void isbGwDevice(String addr){
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++){
            if (addr.equals(RunStatus.userInfo.devices.get(i).getAddr())){
                gw = RunStatus.userInfo.devices.get(i).getBoundGwSn();
            }
        }
    }

    /**
     * Returns the tuyaHomeId of the first entry whose sn equals the given string. It returns 0
     * when sn is null, the list is null or nothing matches; the Wi-Fi click treats any value above
     * 0 as found.
     */
    private long getTuyaDevIdAndHomeId(String sn){
        for (int i = 0; sn!=null && RunStatus.userInfo.tuyaHjjdDevBeans!=null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++){
            if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Config rows open their screen only when the link is ready and otherwise ignore the tap
        // silently. The three request rows (lock body, time sync, activation) do not check the
        // link here; they rely on sendMessage in the base class.
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;

            case R.id.rl_psd:
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(this, PsdConfigActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_card:
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(this, IcConfigActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_fp:
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(this, FingerPrintConfigActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_face:
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(this, FaceConfigActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_iris:
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(this, IrisConfigActivity.class);
                    startActivity(intent);
                }
                break;

            // Vein enrolment reuses the fingerprint screen, with the isVein extra telling it which
            // kind to handle.
            case R.id.rl_vein:
                if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intent = new Intent(this, FingerPrintConfigActivity.class);
                    intent.putExtra("isVein", true);
                    startActivity(intent);
                }
                break;

            case R.id.rl_lock_body:
                // The dialog stays up until handlerBackMsg receives FUNC_SETTINGS_GET_ALL_PARAMS.
                // The request is built with the IMEI of RunStatus.currentLock, not of lockDevice.
                pd.show();
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetLockSettings(RunStatus.currentLock.getUserIMEI()));
                sendMessage();
                break;

            case R.id.rl_wifi_setting:
                // Both Wi-Fi paths need an internet connection; without one only a toast is shown.
                if (Utils.IsHaveInternet(this)){
                    if ((lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0 && (lockDevice.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0) {
                        Intent intent = new Intent(this, WifiSettingsActivity.class);
                        intent.putExtra("device", lockDevice);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }else {
                        // The fourth argument becomes true only when a matching Tuya entry has a
                        // home id above 0; gw may be null here if isbGwDevice found no match.
                        if (getTuyaDevIdAndHomeId(lockDevice.getDeviceAddr()) > 0){
                            DeviceGwNetworkModeActivity.startThisActivity(this, lockDevice, gw, true, false);
                        }else {
                            DeviceGwNetworkModeActivity.startThisActivity(this, lockDevice, gw, false, false);
                        }
                    }
                }else{
                    showToast(BtLockSeetingsActivity.this, getString(R.string.net_unavailable));
                }
                break;

            case R.id.rl_sycn_time:
                // Shows the dialog before sending; MSG_SYSN_TIME_SUC or MSG_SYSN_TIME_FAIL later
                // dismisses it.
                pd.show();
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetTime(RunStatus.currentLock.getUserIMEI()));
                sendMessage();
                break;

            case R.id.rl_active:
                pd.show();
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActiveStatus(RunStatus.currentLock.getUserIMEI()));
                sendMessage();
                break;

            default:
                break;
        }
    }

    /**
     * 要求子类必须要重写的方法，作用是将接收到数据传递给子类进行处理
     */
    @Override
    public void handlerBackMsg() {
        // The super call runs first, and data is then read as the payload of the reply identified
        // by getDataType. In every branch, data[0] is the lock's status byte and 0 means success.
        super.handlerBackMsg();
        byte tag_ = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS == tag_) { //获取所有的设置
            MyLog.i(TAG, "获取所有锁体相关设置返回");
            for (int i = 0; data!=null && i < data.length; i++){
                MyLog.e(TAG, "获取所有锁体相关设置返回 data[" + i + "] = " + data[i]);
            }
            // data[0] is read before any null check, so a settings reply must carry at least the
            // status byte.
            if (data[0] == 0) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }

                // Each field is stored only if the reply is long enough to hold it. A shorter
                // reply updates only the leading fields and leaves later SpUtils values as they
                // were.
                if (data.length > 1){
                    SpUtils.setPsdMulti(BtLockSeetingsActivity.this,data[1]);
                }

                if (data.length > 2){
                    SpUtils.setInclinedTongueRelease(BtLockSeetingsActivity.this,data[2]);
                }

                if (data.length > 6){
                    // Reads a big-endian 32-bit value from data[3..6], as SET_AUTO_LOCK sends it.
                    int timer = ( (data[3] & 0xff) << 24 ) + ( (data[4] & 0xff) << 16 ) + ( (data[5] & 0xff) << 8 ) + ( data[6] & 0xff );
                    Log.i(TAG, "自动上锁时间：" + timer);
                    SpUtils.setAutoLock(BtLockSeetingsActivity.this, timer);
                }

                if (data.length > 7) {
                    // Masking turns the signed byte into 0..255, so a raw byte of -1 is stored as
                    // 255.
                    SpUtils.setBodySensor(BtLockSeetingsActivity.this, data[7] & 0xFF);
                }

                if (data.length > 8) {
                    SpUtils.setSountLevel(BtLockSeetingsActivity.this, data[8] & 0xFF);
                }

                if (data.length > 9) {
                    SpUtils.setFace(BtLockSeetingsActivity.this, data[9] & 0xFF);
                }

                if (data.length > 10) {
                    SpUtils.setSelfFiringLock(BtLockSeetingsActivity.this, (int) (data[10] & 0xFF));
                }

                if (data.length > 11) {
                    SpUtils.setMotorRotationDirection(BtLockSeetingsActivity.this, (int) (data[11] & 0xFF));
                }

                if (data.length > 12) {
                    SpUtils.setInclinedTongueReset(BtLockSeetingsActivity.this, (int) (data[12] & 0xFF));
                }

                if (data.length > 13) {
                    // These setters receive the raw byte, so values of 0x80 and above arrive as
                    // negative numbers (-128..-1).
                    SpUtils.setPowerMode(BtLockSeetingsActivity.this, data[13]);
                }

                if (data.length > 14) {
                    SpUtils.setActionAfterDoorbell(BtLockSeetingsActivity.this, data[14]);
                }

                if (data.length > 15) {
                    SpUtils.setPickStatus(BtLockSeetingsActivity.this, data[15]);
                }

                if (data.length > 16) {
                    SpUtils.setLanguage(BtLockSeetingsActivity.this, data[16]);
                }

                if (data.length > 17) {
                    SpUtils.setKeepOpen(BtLockSeetingsActivity.this, data[17]);
                }

                if (data.length > 18) {
                    SpUtils.setMotorTorque(BtLockSeetingsActivity.this, data[18]);
                }

                // On success the next screen opens directly from this callback without going
                // through MyHandler.
                Intent intent = new Intent(BtLockSeetingsActivity.this, LockBodySettingsActivity.class);
                intent.putExtra("device", lockDevice);
                startActivity(intent);
            } else {
                // A failed settings read reuses MSG_GET_ACTIVE_FAIL, so the user sees the same
                // error text from ErrorCode for that status code as for a failed activation query.
                Message msg = new Message();
                msg.what = MSG_GET_ACTIVE_FAIL;
                msg.arg1 = data[0] & 0xff;
                mySendMessage(msg);
            }
        } else if (ConstantValue.FUNC_SYN_TIME == tag_) { //同步时间返回数据
            // Any nonzero status counts as failure; the code itself is not shown to the user.
            if (data[0] == 0) {
                MyLog.i(TAG,"同步时间成功");
                mySendEmptyMessage(MSG_SYSN_TIME_SUC);
            }else {
                mySendEmptyMessage(MSG_SYSN_TIME_FAIL);
            }
        }else if (ConstantValue.FUNC_GET_ACTIVATION == tag_){
            if (data[0] == 0){
                // data[1] is masked to 0..255 and stored for MyHandler, which checks it for 1
                // (already activated).
                activeStatus = (data[1] & 0xFF);
                StringBuffer barcodeStr = new StringBuffer();
                // Bytes 2 to 16 are copied one char per byte, stopping at the first zero, so the
                // barcode holds at most 15 characters. For example, 'A', 'B', '1', 0 gives "AB1".
                // A reply without a zero terminator must be at least 17 bytes long.
                for (int i = 2; i < 17 && data[i] != 0; i++){
                    barcodeStr.append((char)data[i]);
                }
                // The fields are written before the message is posted, so the handler reads the
                // values from this reply.
                barcode = barcodeStr.toString();
                mySendEmptyMessage(MSG_GET_ACTIVE_SUC);
            }else {
                Message msg = new Message();
                msg.what = MSG_GET_ACTIVE_FAIL;
                msg.arg1 = data[0] & 0xff;
                mySendMessage(msg);
            }
        }
    }

    @Override
    public void blClosed() {
        super.blClosed();
        // The refresh goes through the handler rather than calling updateView directly, so the
        // views are touched on the handler's thread whichever thread delivers the callback.
        mySendEmptyMessage(MSG_UPDATE_VIEW);
    }

    @Override
    public void onConnect(BluetoothGatt gatt) {
        super.onConnect(gatt);
        mySendEmptyMessage(MSG_UPDATE_VIEW);
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null){
            // Passing null removes every pending message, so no queued result runs updateView or
            // shows a dialog after the activity is gone.
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        // Copies the status of RunStatus.currentLock into lockDevice before the refresh, so the
        // object passed on to later screens carries that status.
        lockDevice.setStatus(RunStatus.currentLock.getStatus());
        mySendEmptyMessage(MSG_UPDATE_VIEW);
    }

    /**
     * Silently drops the message if the handler is not yet created or is null.
     */
    private void mySendMessage(Message msg){
        if (myHandler != null){
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what){
        if (myHandler != null){
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Holds the activity only through a weak reference so that queued messages do not keep a
     * finished activity in memory. handleMessage returns early once the reference is cleared.
     */
    private static class MyHandler extends Handler{
        private WeakReference<BtLockSeetingsActivity> activityRef = null;

        public MyHandler(BtLockSeetingsActivity activity){
            activityRef = new WeakReference<BtLockSeetingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reference is read again on each later line; this check only covers the moment it
            // runs.
            if (activityRef.get() == null){
                return;
            }
            switch (msg.what){
                case MSG_SYSN_TIME_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.syn_time_suc));
                    break;

                case MSG_SYSN_TIME_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.syn_time_fail));
                    break;

                case MSG_UPDATE_VIEW:
                    activityRef.get().updateView();
                    break;

                case MSG_GET_ACTIVE_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // arg1 holds the lock's status byte as 0..255, and ErrorCode maps it to the
                    // text shown.
                    activityRef.get().showToast(activityRef.get(),ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_GET_ACTIVE_SUC:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    // An activeStatus of 1 only produces a toast. Any other value tries to open
                    // the activation screen, which needs a non-empty barcode; otherwise the "no
                    // barcode" toast is shown.
                    if (activityRef.get().activeStatus == 1){
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.has_actived));
                    }else {
                        if (activityRef.get().barcode != null && activityRef.get().barcode.length() > 0) {
                            Intent intent = new Intent(activityRef.get(), ActivieDevActivity.class);
                            intent.putExtra("barcode", activityRef.get().barcode);
                            activityRef.get().startActivity(intent);
                        }else {
                            activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.no_barcode));
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
