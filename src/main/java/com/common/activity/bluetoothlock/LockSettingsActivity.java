/*
 * Shows the settings screen for one lock and runs its deletion. Rows are hidden or shown from the
 * cached device list in RunStatus, and the rows open other screens. Deleting first fetches the
 * users this lock is shared to, then branches. A lock shared to the current user leaves its Tuya
 * home if one is recorded, then has its share deleted on the server. An owned lock is removed from
 * its Tuya home, or the whole home is dismissed, then unbound on the server. Network and SDK work
 * runs on worker threads or SDK callbacks and reports back only through MyHandler messages, which
 * chain the next step on the main thread until the screen finishes with RESULT_OK or shows an
 * error toast.
 */
package com.common.activity.bluetoothlock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.activity.ShareListActivity;
import com.common.bean.LockDevice;
import com.common.bean.UserDevice;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members such as the progress dialog pd, the Bluetooth wrapper instance,
 * listBytes, data and sendMessage(), which carry the progress display and the Bluetooth exchange.
 */
public class LockSettingsActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = LockSettingsActivity.class.getSimpleName();
    private Button backBtn = null, deleteBtn = null;
    private RelativeLayout deviceInfoRl = null,
            soundRl = null,
            shareRl = null,
            psdRl = null; //密码化的布局
    /**
     * Lock passed in under the "device" extra; it must be present, since initView dereferences it
     * at once. Its address is the key for every lookup in RunStatus.userInfo.devices and in the
     * Tuya bean list.
     */
    private LockDevice lockDevice = null;
    private int activeStatus;

    /**
     * Handler message codes; each background step turns its result into one of them and MyHandler
     * dispatches on the value, so they only need to be distinct.
     */
    private final static int MSG_BT_UNBIND_SUC = 1;
    private final static int MSG_BT_UNBIND_FAIL = 2;
    private final static int MSG_HTTP_UNBIND_SUC= 3;
    private final static int MSG_HTTP_UNBIND_FAIL = 4;
    private final static int MSG_SHARE_DEVICE_DELETE_SUC = 10;
    private final static int MSG_TUYA_ERROR = 11;
    private final static int MSG_GET_TUYA_ACC_FAIL = 12;
    private final static int MSG_SHARE_DEVICE_DELETE = 13;
    private final static int MSG_START_UNBIND_PRO = 14;
    private final static int MSG_SHARE_DEVICE_LIST_SUC = 15;
    private final static int MSG_SHARE_DEVICE_LIST_FAIL = 16;
    /**
     * Created in onCreate before any background work can start; mySendMessage and
     * mySendEmptyMessage drop messages while it is null.
     */
    private LockSettingsActivity.MyHandler myHandler = null;
    private int position = -1;
    /**
     * gw is filled by isbGwDevice from the last device entry whose address matches the lock, and
     * may stay null or empty when the lock has no gateway.
     */
    private String barcode,gw = null; // 门锁绑定的网关地址
    /**
     * Filled on the worker thread in getSharedUser with the users the server lists for this lock's
     * sn, then read on the main thread by notifyShareUers once the Bluetooth step ends.
     */
    private ArrayList<String> shareUsers = null;
    /**
     * Holds the latest confirmation dialog so unbindCheck can replace it and onDestroy can dismiss
     * it.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_settings);
        lockDevice = getIntent().getParcelableExtra("device");
        position = getIntent().getIntExtra("position", 0);
        myHandler = new MyHandler(this);
        shareUsers = new ArrayList<String>();
        initView();
        setListerner();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        deleteBtn = (Button) findViewById(R.id.btn_delete);
        deviceInfoRl = (RelativeLayout) findViewById(R.id.rl_device_info);
        soundRl = (RelativeLayout) findViewById(R.id.rl_sound);
        shareRl = (RelativeLayout) findViewById(R.id.rl_share);
        psdRl = findViewById(R.id.rl_psd);
        if (isSharedDev() || isWithGw()) {  //如果是分享进来的 或者是和网关一起申请的门锁 不能分享
            shareRl.setVisibility(View.GONE);
        }
        if(isWithSharedGw()){  //如果是与被分享的网关一起添加,不能删除
            deleteBtn.setVisibility(View.GONE);
        }
        // Caches the gateway serial in gw for the step after a successful server unbind; it needs
        // lockDevice to be set already.
        isbGwDevice(lockDevice.getDeviceAddr());
    }

    /**
     * Two passes over the cached list: the first takes the bound gateway serial from the first
     * entry matching the lock, the second finds the entry whose address is that serial and reports
     * online only when getIsOnline() is 1. A lock with no bound gateway, or a gateway missing from
     * the list, counts as offline.
     */
    private boolean isLockGwOnline() {
        // 门锁所绑定网关的在线状态
        String gm = null;
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getAddr().equals(lockDevice.getDeviceAddr())) {
                if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null && RunStatus.userInfo.devices.get(i).getBoundGwSn().length() > 0) {
                    gm = RunStatus.userInfo.devices.get(i).getBoundGwSn();
                }
                break;
            }
        }
        if (gm != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getAddr().equals(gm)) {
                    if (RunStatus.userInfo.devices.get(i).getIsOnline() == 1) //1 表示在线
                        return true;
                    return false;
                }
            }
        }
        return false;
    }
    /* 检查当前设备在不在网关下 */
    private boolean isWithGw() { //false  没有
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getAddr().equals(lockDevice.getDeviceAddr())) {
                if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null && RunStatus.userInfo.devices.get(i).getBoundGwSn().length() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    //判断设备是否与被分享的网关一起添加
    private boolean isWithSharedGw(){
        for (UserDevice d : RunStatus.userInfo.devices) {
            if (d.getAddr().equals(lockDevice.getDeviceAddr())) {
                if(d.getMasterUserId() != RunStatus.userInfo.id){
                    if(d.getBoundGwSn() != null && d.getBoundGwSn().length() > 0){
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }



    @Override
    protected void onStart() {
        super.onStart();
        updateView();
    }

    private void updateView() {
        // Example: status 3 with the password feature bit set shows the row, while status 2 hides
        // it even with the bit set. Running from onStart refreshes both rows each time the screen
        // comes back to the front.
        if ((lockDevice.getStatus() == 1 || lockDevice.getStatus() == 3) && (lockDevice.getFeature() & ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK) != 0) { // 密码化门锁拥有此选项
            psdRl.setVisibility(View.VISIBLE);
        } else {
            psdRl.setVisibility(View.GONE);
        }
        if (isLockGwOnline()) { // 网关在线时才显示声音设置
            soundRl.setVisibility(View.VISIBLE);
        } else {
            soundRl.setVisibility(View.GONE);
        }
    }

    /**
     * A lock counts as shared when the first cached entry with its address names a master user
     * other than the current one; an address missing from the list counts as owned.
     */
    private boolean isSharedDev() {
        for (UserDevice d : RunStatus.userInfo.devices) {
            if (d.getAddr().equals(lockDevice.getDeviceAddr())) {
                if (d.getMasterUserId() != RunStatus.userInfo.id) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    /*  获取分享此设备的用户 */
    private void getSharedUser() {
        // Cleared first so a repeated delete attempt does not notify the same user twice.
        shareUsers.clear();
        pd.show();
        // The progress dialog can be closed with Back but not by touching outside; it stays up
        // through the whole chain until a final or failure message dismisses it.
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(true);

        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                map.put("type", String.valueOf(true));
                String c = HttpsUtils.sendPostResquest(LockSettingsActivity.this, "/iot/share_devicelist", map, "UTF-8");
                MyLog.i(TAG, "str-->" + c);
                if (c != null && c.length() > 0) {
                    try {
                        JSONObject res = new JSONObject(c);
                        if ("success".equals(res.getString("status"))) {
                            JSONArray deviceArray = res.getJSONArray("deivcelist");
                            if (deviceArray != null && deviceArray.length() > 0) {
                                for (int i = 0; i < deviceArray.length(); i++) {
                                    JSONObject o = deviceArray.getJSONObject(i);
                                    if (o.has("sn")) {
                                        if (o.getString("sn").equals(lockDevice.getDeviceAddr())) {
                                            shareUsers.add(o.getString("user")); //存储分享此设备的用户
                                        }
                                    }
                                }
                                MyLog.i(TAG, "获取分享设备列表为：deivceList=" + deviceArray);
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                            } else {
                                MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deviceArray);
                                mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
                            }
                        } else if (res.has("code")) {
                            // A non-numeric code throws NumberFormatException, which the catch
                            // below turns into a generic failure.
                            int statcode = Integer.valueOf(res.getString("code"));
                            // The server code travels in arg1 so MyHandler can show its text
                            // through ErrorCode.
                            Message msg = new Message();
                            msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
                            msg.arg1 = statcode;
                            mySendMessage(msg);
                        } else {
                            postFail(MSG_SHARE_DEVICE_LIST_FAIL);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        postFail(MSG_SHARE_DEVICE_LIST_FAIL);
                    }
                } else {
                    postFail(MSG_SHARE_DEVICE_LIST_FAIL);
                    MyLog.i(TAG, "获取分享设备列表失败：res=" + c);
                }
            }
        }.start();
    }

    /* 设置控件的监听 */
    private void setListerner() {
        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        deviceInfoRl.setOnClickListener(this);
        shareRl.setOnClickListener(this);
        soundRl.setOnClickListener(this);
        psdRl.setOnClickListener(this);
    }

    private void startUnbindPro() {
        // 解绑
        setNeedShowDisConnectToast(false);

        // The home id is 0 when the lock has no entry in the Tuya bean list, which selects the
        // plain server paths below.
        long tuyaHomeId = getTuyaHomeid(lockDevice.getDeviceAddr());
        // Because isWithSharedGw implies isSharedDev, this branch is taken for any lock owned by
        // another user.
        if (isSharedDev() || isWithSharedGw()) {
            String user = null; // 此设备是谁分享的
            // The loop does not stop at a match, so if several entries share the address the last
            // one's share owner is used; user stays null when none matches.
            for (int i=0;i<RunStatus.userInfo.devices.size();i++){ // 先找到分享此设备给自己的用户
                if(lockDevice.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())){
                    user = RunStatus.userInfo.devices.get(i).getShareOwner();
                }
            }
            if(tuyaHomeId > 0){
                exitTuyaHomeAndDelete(tuyaHomeId,false,lockDevice.getDeviceAddr(),user);
            }else{
                DeviceDelete(false,lockDevice.getDeviceAddr(),user); // 被分享用户解绑
            }
        } else {
            if(tuyaHomeId > 0){
                unbindDevFromTuyaAndDelete(tuyaHomeId,false,lockDevice.getDeviceAddr());
            }else{
                unbindToRuby();
            }
        }
    }

    private void unbindCheck() {
        // A previous dialog is dismissed first so only one confirmation is on screen and the field
        // always points at the one shown.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(LockSettingsActivity.this,
                getString(R.string.tip),
                getString(R.string.delete_check),
                getString(R.string.cancel),
                getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Nothing starts without a network, since every later step talks to the
                        // server or the Tuya cloud.
                        if (Utils.IsHaveInternet(LockSettingsActivity.this)) {
                            getSharedUser();
                        } else {
                            showToast(LockSettingsActivity.this, getString(R.string.net_unavailable));
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Returns the Tuya home id of the first bean whose sn equals addr, and 0 for a null or empty
     * address, a missing list or no match; callers treat any value above 0 as having a home.
     */
    private long getTuyaHomeid(String addr) {

        if (addr != null && addr.length() > 0) {
            if (RunStatus.userInfo.tuyaHjjdDevBeans != null) {
                for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
                    if (addr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                        return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                    }
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }
    /**
     * For a lock shared to the current user: finds the current Tuya account among the home's
     * members and removes that member, then deletes the share on the server. If the account is not
     * a member, or the query fails with PERMISSION_DENIED, the share is deleted without changing
     * Tuya; any other Tuya error ends the flow with MSG_TUYA_ERROR.
     */
    private void exitTuyaHomeAndDelete(long homeId,boolean isApp,String sn,String user) {
        // 被分享的设备：先获取成员列表，再将自己从tuya家庭中移除

        final String currentTuyaAcc = RunStatus.userInfo.tuyaAcc;

        TuyaHomeSdk.getMemberInstance().queryMemberList(homeId, new ITuyaGetMemberListCallback() {
            @Override
            public void onSuccess(List<MemberBean> memberBeans) {

                boolean tag = false;
                // A null member list is treated like an empty one, which leads to deleting the
                // share directly.
                for(int i=0;memberBeans!=null && i<memberBeans.size();i++){
                    if(memberBeans.get(i).getAccount().equals(currentTuyaAcc)){

                        TuyaHomeSdk.getMemberInstance().removeMember(memberBeans.get(i).getMemberId(), new IResultCallback() {
                            @Override
                            public void onSuccess() {
                                DeviceDelete(isApp,sn,user);

                            }

                            @Override
                            public void onError(String errorCode, String error) {
                                mySendEmptyMessage(MSG_TUYA_ERROR);
                            }
                        });
                        // The flag stops the direct delete below, since the removeMember callback
                        // already owns the next step.
                        tag = true;
                        break;
                    }
                }
                if(!tag){   // 不在成员列表中，直接删除分享
                    DeviceDelete(isApp,sn,user);
                }
            }

            @Override
            public void onError(String errorCode, String error) {
                if(errorCode.equals("PERMISSION_DENIED")){
                    DeviceDelete(isApp,sn,user);
                }else{
                    mySendEmptyMessage(MSG_TUYA_ERROR);
                }

            }
        });
    }

    /**
     * For an owned lock: counts the beans in the same Tuya home and finds the lock's Tuya device
     * id, then dismisses the whole home when the lock is its only device or removes just the
     * device otherwise. Example: three beans with home id 42, one of them the lock, give flag 3,
     * so only removeDevice runs. Both dismissHome outcomes go on to unbindToRuby.
     */
    private void unbindDevFromTuyaAndDelete(long homeId,boolean isApp,String devAddr) {
        // 统计家庭里的设备数：只有1个时直接删除家庭，多于1个时只移除此设备
        String tuyaDevId = null;
        int flag = 0;
        int idx = -1;
        if (RunStatus.userInfo.tuyaHjjdDevBeans != null) {
            // The lock's own bean is counted too, so flag is at least 1 when it is in the home;
            // the last bean whose sn matches supplies the device id.
            for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
                if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == homeId) {
                    flag++;
                }
                if(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(devAddr)){
                    tuyaDevId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
                    idx = i;
                }
            }
            // The local bean is removed before any SDK call and stays removed whatever the
            // callbacks report; getHomeIdSeiz later counts the list without it.
            if(idx >=0){  // 先从本地移除
                RunStatus.userInfo.tuyaHjjdDevBeans.remove(idx);
            }
        }
        if (flag <= 1) {
            TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback() {
                @Override
                public void onSuccess() {
                    MyLog.i(TAG,"直接移除tuya家庭成功 homeId = "+ homeId);
                    unbindToRuby();
                }

                @Override
                public void onError(String code, String error) {
                    MyLog.i(TAG,"直接移除tuya家庭失败 homeId = "+ homeId + " code= " + code+" error = "+error);
                    unbindToRuby();
                }
            });
        } else if(tuyaDevId != null){

            TuyaHomeSdk.newDeviceInstance(tuyaDevId).removeDevice(new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    MyLog.i(TAG,"从tuya家庭移除设备失败 homeId = "+ homeId + " errorCode= " + s +" errorMsg = "+s1);
                    // Error code 11002 goes on to the server unbind as a success does; any other
                    // code stops with MSG_TUYA_ERROR.
                    if(s.equals("11002")){
                        unbindToRuby();
                    }else{
                        mySendEmptyMessage(MSG_TUYA_ERROR);
                    }
                }

                @Override
                public void onSuccess() {
                    MyLog.i(TAG,"从tuya家庭移除设备成功 homeId = "+ homeId);
                    unbindToRuby();
                }
            });
        }else{
            // With other devices in the home but no Tuya device id for the lock, Tuya is skipped
            // and only the server unbind runs.
            unbindToRuby();
        }
    }

    /**
     * Deletes the share of device for the given user on the server, on a worker thread. On success
     * it refreshes the cached device list and requests an MQTT heartbeat before posting
     * MSG_SHARE_DEVICE_DELETE_SUC, which closes the screen; a server code reaches the handler in
     * arg1, and any other failure posts -2.
     */
    private void DeviceDelete(boolean isApp,String device,String user) {
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                // isApp is sent as the string "true" or "false" and also decides below whether the
                // share user gets an MQTT unbind notice.
                map.put("type", String.valueOf(isApp));
                map.put("device", device);
                map.put("user",user);
                String s = HttpsUtils.sendPostResquest(LockSettingsActivity.this, "/iot/delete_share", map, "UTF-8");
                if (s != null && s.length() > 0) {
                    try {
                        JSONObject js = new JSONObject(s);
                        if (js.has("status")) {
                            if ("success".contentEquals(js.getString("status"))) {
                                if(isApp){
                                    MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(user),
                                            MqttUtils.getContentUnbind(device), 2);
                                }
                                HttpsUtils.updateRunStatusUserInfoDevices(LockSettingsActivity.this);
                                MqttManager.getInstance().getHeart();
                                mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
                                MyLog.i(TAG, "删除分享设备成功：res=" + s);
                            } else if (js.has("code")) {
                                int code = Integer.valueOf(js.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_HTTP_UNBIND_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                                MyLog.i(TAG, "删除分享设备失败：res=" + s);
                            } else {
                                postFail(MSG_HTTP_UNBIND_FAIL);
                            }
                        } else {
                            postFail(MSG_HTTP_UNBIND_FAIL);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        postFail(MSG_HTTP_UNBIND_FAIL);
                    }
                } else {
                    postFail(MSG_HTTP_UNBIND_FAIL);
                    MyLog.i(TAG, "删除分享设备失败：res=" + s);
                }
            }
        }.start();
    }
    // 从服务器解绑设备
    private void unbindToRuby() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> map = new HashMap<>();
                map.put("device", lockDevice.getDeviceAddr());
                String c = HttpsUtils.sendPostResquest(LockSettingsActivity.this, "/iot/unbind", map, "UTF-8");
                MyLog.i(TAG, "unbindToRuby res=" + c);
                if (c != null && c.length() > 0) {
                    try {
                        JSONObject res = new JSONObject(c);
                        if (res.has("status")) {
                            if ("success".equals(res.getString("status"))) {
                                HttpsUtils.updateRunStatusUserInfoDevices(LockSettingsActivity.this);
                                MqttManager.getInstance().getHeart();
                                mySendEmptyMessage(MSG_HTTP_UNBIND_SUC);
                            } else if (res.has("code")) {
                                int statcode = Integer.valueOf(res.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_HTTP_UNBIND_FAIL;
                                msg.arg1 = statcode;
                                mySendMessage(msg);
                            } else {
                                postFail(MSG_HTTP_UNBIND_FAIL);
                            }
                        } else {
                            postFail(MSG_HTTP_UNBIND_FAIL);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        postFail(MSG_HTTP_UNBIND_FAIL);
                    }
                } else {
                    postFail(MSG_HTTP_UNBIND_FAIL);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Drops queued messages so steps already waiting in the queue, such as finish or a
            // Bluetooth send, do not run for a destroyed screen.
            myHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Created in onCreate, so it handles messages on the main thread; it holds the activity only
     * weakly and ignores messages once the activity has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LockSettingsActivity> activityRef = null;

        public MyHandler(LockSettingsActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Both Bluetooth outcomes end the same way, with an unbind-success toast and
                // RESULT_OK, because on the paths in this class they follow a successful server
                // unbind.
                case MSG_BT_UNBIND_SUC:
                case MSG_BT_UNBIND_FAIL:// 蓝牙解绑返回后通知被分享用户并结束
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().notifyShareUers();
                    activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.unbind_suc));
                    activityRef.get().setResult(RESULT_OK);
                    activityRef.get().finish();
                    break;

                // An arg1 of 0 means no server code, as with the empty MSG_TUYA_ERROR, and shows
                // the generic Tuya error; postFail's -2 and real server codes go through
                // ErrorCode. The screen stays open so the user can retry.
                case MSG_HTTP_UNBIND_FAIL: // 服务器解绑失败
                case MSG_TUYA_ERROR:
                case MSG_SHARE_DEVICE_LIST_FAIL:
                     if (activityRef.get().pd.isShowing()) {
                    activityRef.get().pd.dismiss();
                    }
                    if (msg.arg1 != 0) {
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    } else {
                    activityRef.get().showToast(activityRef.get(), R.string.error_tuya);
                    }
                break;

                // count comes from getHomeIdSeiz, which reads the bean list after the lock's bean
                // was dropped when the Tuya path ran. When the lock sits under a gateway and at
                // most one bean remains in that home, the gateway's Tuya home id is reset on the
                // server first; either way MSG_SHARE_DEVICE_DELETE follows.
                case MSG_HTTP_UNBIND_SUC:
                    int count = activityRef.get().getHomeIdSeiz(activityRef.get().gw);
                    MyLog.i(activityRef.get().TAG,"判断tuya设备是否是最后一个 count = "+count);
                    if(activityRef.get().gw != null && activityRef.get().gw.length() > 0 && count <= 1){
                        MyLog.i(activityRef.get().TAG,"解绑成功后判断设备是在网关下并且是最后一个tuya设备 获取到的网关地址："+ activityRef.get().gw);
                        activityRef.get().setPathExtraInfo(activityRef.get().gw);
                    }else{
                        sendEmptyMessage(MSG_SHARE_DEVICE_DELETE);
                    }
                    break;
                case MSG_SHARE_DEVICE_LIST_SUC:
                    // Share users are known now, so the unbind chain can start.
                    activityRef.get().startUnbindPro();
                    break;
                case MSG_SHARE_DEVICE_DELETE:
                    // A shared lock skips the Bluetooth command; an owned one is sent a delete
                    // command built from its user IMEI, and the reply arrives through
                    // handlerBackMsg. When the link is not ready, the Bluetooth step is posted as
                    // a failure, which still finishes the screen.
                    if(activityRef.get().instance.getBleStatus()== BluetoothLeClass.BLE_STATUS_READY_SEND_DATA){
                        // 删除设备时一定要看是自己还是分享的
                        if(activityRef.get().isSharedDev()) {
                            sendEmptyMessage(MSG_BT_UNBIND_SUC);
                            return;
                        }
                        activityRef.get().listBytes = BlueProfile.getInstance().requestData(
                                BlueProfile.getInstance().contentDeleteDevice( activityRef.get().lockDevice.getUserIMEI()));
                        activityRef.get().sendMessage();
                    }else{
                        sendEmptyMessage(MSG_BT_UNBIND_FAIL);
                    }
                    break;

                case MSG_SHARE_DEVICE_DELETE_SUC:// 服务器删除分享设备成功
                    // Ends the shared-lock path; share users are notified only on the owner path
                    // through the Bluetooth messages.
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.suc));
                    activityRef.get().setResult(RESULT_OK);
                    activityRef.get().finish();
                    break;
                case MSG_GET_TUYA_ACC_FAIL:
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    activityRef.get().showToast(activityRef.get(), R.string.error_tuya_getacc);
                    break;
            }
        }
    }

    /**
     * Calls the base handling first, then reacts only to the reply of the unbind command: a first
     * data byte of 0 posts success and any other value posts failure.
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte cmd = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_UNBIND_LOCK == cmd) {
            Log.i(TAG, "解绑锁返回");
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_BT_UNBIND_SUC);
            } else {
                Log.w(TAG, "IMEI匹配失败");
                mySendEmptyMessage(MSG_BT_UNBIND_FAIL);
            }
        }
    }

    private long getTuyaDevIdAndHomeId(String devAddr) {
        if (devAddr != null && RunStatus.userInfo.tuyaHjjdDevBeans != null) {
            for (int i = 0; i < RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++) {
                if (devAddr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
                    return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_delete:
                unbindCheck();
                break;

            case R.id.rl_device_info:
                // Passes the full cached UserDevice rather than lockDevice; if no entry matches,
                // BindActivity gets no device extra.
                Intent intent = new Intent(this, BindActivity.class);
                intent.putExtra("isModify", true);
                for (UserDevice dev : RunStatus.userInfo.devices) { //找到当前设备
                    if (dev.getAddr().equals(lockDevice.getDeviceAddr())) {
                        intent.putExtra("device", dev);
                        break;
                    }
                }
                startActivity(intent);
                break;

            case R.id.rl_share:
                Intent intent2 = new Intent(this, ShareListActivity.class);
                intent2.putExtra("addr", lockDevice.getDeviceAddr());
                intent2.putExtra("isGeBlDevice", false);
                startActivity(intent2);
                break;

            case R.id.rl_sound:
                Intent intent3 = new Intent(this, SoundActivity.class);
                intent3.putExtra("device", lockDevice);
                startActivity(intent3);
                break;
            case R.id.rl_psd:
                // 蓝牙未处于可发送状态时才进入此界面
                if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
                    Intent intentLock = new Intent(this, AddPsdFromMqttActivity.class);
                    intentLock.putExtra("device", lockDevice);
                    startActivity(intentLock);
                }
                break;
        }
    }

    /**
     * Publishes one MQTT unbind notice per collected share user; with an empty list nothing is
     * sent.
     */
    private void notifyShareUers() {
        for (int i = 0; i < shareUsers.size(); i++) {
            // 发送删除设备通知
            MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)),
            MqttUtils.getContentUnbind(lockDevice.getDeviceAddr()));
        }
    }
    /**
     * Both helpers drop the message while myHandler is null, so worker threads can call them
     * without their own check.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgWhat) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(msgWhat);
        }
    }
    /**
     * Scans the whole list without stopping, so the last entry matching addr sets gw; if none
     * matches, gw keeps its earlier value, null at start. addr must not be null.
     */
    private void isbGwDevice(String addr) {
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (addr.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                gw = RunStatus.userInfo.devices.get(i).getBoundGwSn();
            }
        }
    }
    /**
     * Counts the beans that share the gateway's Tuya home. When gw has a bean, that bean is itself
     * counted, so 1 means no other device is left in its home; when gw has no bean or is null, the
     * home id is 0 and beans with home id 0 are counted.
     */
    private int getHomeIdSeiz(String gw){
        long homeid = getTuyaHomeid(gw);
        int i1=0;
        MyLog.i(TAG,"getHomeIdSeiz 获取的涂鸦tuyaHjjdDevBeans长度" + (RunStatus.userInfo.tuyaHjjdDevBeans == null ? 0 : RunStatus.userInfo.tuyaHjjdDevBeans.size()) + " tuyahomeId = "+homeid);
        for(int i=0;RunStatus.userInfo.tuyaHjjdDevBeans !=null && i<RunStatus.userInfo.tuyaHjjdDevBeans.size();i++){
            if(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId == homeid){// 统计同一tuya家庭下的设备数
                i1++;
            }
        }
        return i1;
    }

    /**
     * Posts tuya_home_id 0 for the gateway to the server, then continues with
     * MSG_SHARE_DEVICE_DELETE whatever the reply, so a failed reset does not block the Bluetooth
     * step.
     */
    private void setPathExtraInfo(String gw) {
        // 将网关的tuya家庭id重置为0
        new Thread(){
            @Override
            public void run() {
                super.run();
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("type","tuya");
                map.put("device",gw);
                MyLog.i(TAG,"device = gw = "+ gw);
                map.put("tuya_home_id","0");
                String result = HttpsUtils.sendPostResquest(LockSettingsActivity.this, "/iot/extra_info_set", map,"UTF-8");
                MyLog.i(TAG,"PATH_EXTRA_INFO_SET 结果："+result);
                mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE);
            }
        }.start();
    }

    /**
     * An arg1 of -2 marks a failure with no server code; being non-zero, it makes MyHandler show
     * the ErrorCode text for -2 instead of the Tuya message.
     */
    private void postFail(int what) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = -2;
        mySendMessage(msg);
    }
}
