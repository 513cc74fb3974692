/*
 * Hosts the app's two main tabs and does start-up work when created: it checks for an app update,
 * registers TPNS, Umeng-plus-Tuya and vendor push channels chosen by Build.MANUFACTURER, turns off
 * three Tuya push types and registers a Tuya home-change listener. A push payload in the launching
 * or a later intent is either a bare device address or Umeng JSON. Both are resolved against
 * RunStatus.userInfo.devices to open a device detail screen, and the JSON path also stores the
 * message and fills RunStatus.currentLock. MyHandler carries the update-dialog request and the
 * 3-second TPNS retries, and onDestroy tears down what onCreate set up.
 */
package com.common.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.common.R;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import com.common.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import com.common.application.MainApplication;
import com.common.bean.MsgBean;
import com.common.bean.VersionInfo;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.fragment.AccountFragment;
import com.common.fragment.HomeFragment;
import com.common.mymqtt.MqttManager;
import com.common.receiver.MeizuMsgParseImpl;
import com.common.receiver.OppoMsgParseImpl;
import com.common.receiver.VivoBadgeReceiver;
import com.common.receiver.VivoMsgParseImpl;
import com.common.service.DownloadService;
import com.common.tuya.utils.CameraDoorbellManager;
import com.common.utils.CheckUpdate;
import com.common.utils.DialogUtils;
import com.common.utils.MarketTools;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.hms.aaid.HmsInstanceId;
import com.meizu.cloud.pushsdk.PushManager;
import com.taobao.accs.common.ThreadPoolExecutorFactory;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UtilityImpl;
import com.taobao.agoo.BaseNotifyClickActivity;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.push.PushType;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.android.agoo.control.NotifManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies requestPermissions, permissionsBLE, showToast and the
 * requestPermissionsOk/requestPermissionsFail callbacks overridden near the end of this class.
 */
public class MainFragmentActivity extends BaseActivity {
    private final String TAG = MainFragmentActivity.class.getSimpleName();

    private RadioGroup mTabRadioGroup;
    private SparseArray<Fragment> mFragmentSparseArray;

    /**
     * Request code for the unknown-sources settings page; onActivityResult matches on it to bring
     * the update dialog back.
     */
    private final int REQUEST_CODE_MANAGE_UNKNOWN_APP=1001;

    private ImageView addBtn=null;
    private RadioButton homeBtn=null;
    private RadioButton accBtn=null;
    private RelativeLayout mainFragmentRl=null;

    private String mobileBrand=null;

    /**
     * The starters, onCreate and onNewIntent use the literals "update", "UMessage" and
     * "UMisTencent", which equal these constants, so renaming a constant alone changes neither the
     * writing nor the reading side.
     */
    private static final String KEY_NEED_UPDATE = "update";
    private static final String KEY_IS_PUSH_RESTART_APP = "isPushRestartApp";
    public static final String KEY_UM_MESSAGE = "UMessage";
    public static final String KEY_UM_IS_TENCENT = "UMisTencent";

    /**
     * The same instance is handed to CheckUpdate through its builder, and needUpdate reads its
     * version for the dialog title.
     */
    private VersionInfo versions;
    /**
     * Push payload from the current intent; null means there is nothing to open. With UMisTencent
     * true it is a device address, otherwise a JSON string handled by Umeng.
     */
    private String UMessage=null;
    private boolean tuyaMessage=false;
    private boolean needUpdateData=false;
    private boolean UMisTencent=false;
    /**
     * Set only in onCreate and not refreshed by onNewIntent; it is forwarded only to the T31
     * detail screen.
     */
    private boolean doorBellPushRestartApp;
    /**
     * Created in onCreate before CheckUpdate and TPNS registration, because both post messages
     * through it and mySendMessage drops messages while it is null.
     */
    private MyHandler myHandler=null;
    /**
     * Message codes for MyHandler: 1 re-runs registTpns, 2 re-runs updateTpnsAccount, and 3 shows
     * the update dialog with msg.obj as the download URL.
     */
    private static final int MSG_XG_REGISTER_FAIL = 1;
    private static final int MSG_XG_SET_ACCOUNT_FAIL = 2;
    private static final int MAG_NEED_UPDATE_SHOW = 3;
    private CheckUpdate checkUpdate=null;
    /**
     * Last isUpdate value from the CheckUpdate callback. MyHandler passes it to needUpdate, so a
     * re-show after the settings page reuses this stored value.
     */
    private boolean isUpdateMain=false;
    /**
     * Holds the current update dialog; needUpdate dismisses an old one before building a new one,
     * and onDestroy dismisses a showing one.
     */
    private Dialog dialog=null;
    /**
     * Kept so onDestroy can unregister the same listener instance that ITuyaHome registered.
     */
    private ITuyaHomeChangeListener homeChangeListener=null;

    /**
     * Starts this screen from an activity with the push payload, update flag, payload kind and
     * doorbell-restart flag as extras, which onCreate reads back.
     */
    public static void startThisActivity(Activity ac, String UMessage, boolean update, boolean UMisTencent,boolean isPushRestartApp){
        Intent intent = new Intent(ac, MainFragmentActivity.class);
        intent.putExtra("UMessage", UMessage);
        intent.putExtra("update", update);
        intent.putExtra("UMisTencent", UMisTencent);
        intent.putExtra(KEY_IS_PUSH_RESTART_APP, isPushRestartApp);
        ac.startActivity(intent);
    }

    /**
     * Same extras as startThisActivity. The task flags let a Context that is not an activity start
     * it.
     */
    public static void startThisActivityWithNewTask(Context context, String UMessage, boolean update, boolean UMisTencent,boolean isPushRestartApp){
        Intent intent = new Intent(context, MainFragmentActivity.class);
        intent.putExtra("UMessage", UMessage);
        intent.putExtra("update", update);
        intent.putExtra("UMisTencent", UMisTencent);
        intent.putExtra(KEY_IS_PUSH_RESTART_APP, isPushRestartApp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 在新任务中启动并清空原任务栈
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: extras are read first, and the handler exists before CheckUpdate and TPNS
        // can post to it. The push payload is dispatched last, after every push channel, the
        // doorbell manager and the service are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainfragment);
        UMessage=getIntent().getStringExtra("UMessage");
        needUpdateData=getIntent().getBooleanExtra("update",false);
        UMisTencent=getIntent().getBooleanExtra("UMisTencent",false);
        doorBellPushRestartApp = getIntent().getBooleanExtra(KEY_IS_PUSH_RESTART_APP, false);
        myHandler=new MyHandler(MainFragmentActivity.this);
        versions=new VersionInfo();
        initView();
        // The callback stores isUpdate and posts MAG_NEED_UPDATE_SHOW with the URL. The dialog is
        // then built in MyHandler on the thread that created it, the one running onCreate, not in
        // the CheckUpdate callback.
        checkUpdate=new CheckUpdate.Builder(this).versions(versions).monitorUpdateApplication(new CheckUpdate.UpdateAppListener() {
            @Override
            public void onUpdateApp(String url, boolean isUpdate) {
                isUpdateMain=isUpdate;
                Message message=new Message();
                message.what=MAG_NEED_UPDATE_SHOW;
                message.obj=url;
                mySendMessage(message);
                super.onUpdateApp(url, isUpdate);
            }
        }).build();
        // The result of the check comes back only through the listener registered above.
        checkUpdate.checkForUpdates();
        registTpns();
        registUmPush();
        registXioami();
        registVivo(getApplicationContext());
        getHWeiToken(MainFragmentActivity.this);
        //注册
        oppoRegister(MainFragmentActivity.this, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
        meizuRegister(MainFragmentActivity.this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
        // Called on every creation; closeTuyaOtherPush itself skips the push types already
        // recorded as off.
        closeTuyaOtherPush();
        /**初始化涂鸦可视对讲*/
        CameraDoorbellManager.getInstance().init(getApplication());
        // Paired with stopServcie in onDestroy.
        MainApplication.getInstance().startService();
        //ITuyaHomeChangeListener
        ITuyaHome();
        MyLog.i(TAG,"UMessage="+UMessage);
        // With UMisTencent true the payload is looked up directly as a device address; otherwise
        // it is parsed as Umeng JSON, which also stores the message.
        if (UMessage!=null){
            if (UMisTencent){
                analysisMessage(UMessage);
            }else{
                Umeng(UMessage);
            }
        }
    }

    /**
     * Builds and shows the update dialog. The checkbox saves the "don't prompt" flag that
     * MyHandler checks before calling here, cancel marks RunStatus.versionInfo with
     * setIsVersion(true), and the download button runs the install path below with url. isUpdate
     * is passed on to DialogUtils unchanged.
     */
    private void needUpdate(String url, boolean isUpdate){
        // Repeated MAG_NEED_UPDATE_SHOW messages would otherwise stack dialogs; only the newest
        // stays on screen.
        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog=DialogUtils.get4ButtonDialog(MainFragmentActivity.this, getString(R.string.apply_updates) +" "+versions.getVersion(),
                getString(R.string.apply_please_update), getString(R.string.apply_dont_prompt_next_prompt), getString(R.string.cancel), getString(R.string.apply_download_now), isUpdate, new DialogUtils.DialogCheckBoxClickListener() {
                    @Override
                    public void onClick(boolean check) {
                        SpUtils.setUpdateBoxIsNotPrompted(MainFragmentActivity.this,check);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        RunStatus.versionInfo.setIsVersion(true);
                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // canRequestPackageInstalls needs API 26, so only that level checks the
                        // install permission.
                        if (Build.VERSION.SDK_INT>=26){
                            if (getApplicationContext().getPackageManager().canRequestPackageInstalls()) {
                                MyLog.i(TAG,"开始下载apk");
                                // The app market is tried first; the APK URL goes to
                                // DownloadService only when startMarket returns false.
                                if (!MarketTools.getTools().startMarket(MainFragmentActivity.this)) {
                                    Intent intent1 = new Intent();
                                    intent1.putExtra("url", url);
                                    intent1.setClass(MainFragmentActivity.this, DownloadService.class);
                                    startService(intent1);
                                }
                            }else{
                                // Without install permission the user is sent to settings. On
                                // RESULT_OK, onActivityResult re-posts the dialog instead of
                                // starting the download itself, so the user has to tap download
                                // again.
                                startInstallPermissionSettingActivity();
                            }
                        } else if (!MarketTools.getTools().startMarket(MainFragmentActivity.this)) {
                            Intent intent1 = new Intent();
                            intent1.putExtra("url", url);
                            intent1.setClass(MainFragmentActivity.this, DownloadService.class);
                            startService(intent1);
                        }
                    }
                });

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        dialog.setCancelable(false);//不可用系统按钮关闭
        dialog.setCanceledOnTouchOutside(false);//不可点击背景关闭
    }

    /**
     * Opens the per-app unknown-sources settings page for the package in the URI, using
     * REQUEST_CODE_MANAGE_UNKNOWN_APP so the outcome reaches onActivityResult.
     */
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:com.common.hjjd");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, REQUEST_CODE_MANAGE_UNKNOWN_APP);
    }

    /**
     * Registers a home change listener whose callbacks only write to MyLog and change no state.
     * The instance is stored in homeChangeListener so onDestroy can remove exactly this one.
     */
    private void ITuyaHome(){
        ITuyaHomeChangeListener listener = new ITuyaHomeChangeListener() {
            @Override
            public void onHomeInvite(long homeId, String homeName) {
                MyLog.i(TAG,"家庭邀请监听 homeId = " + homeId + " homeName = " + homeName);
            }

            @Override
            public void onHomeRemoved(long homeId) {
                MyLog.i(TAG,"家庭删除成功监听 homeId = " + homeId);
            }

            @Override
            public void onHomeInfoChanged(long homeId) {
                MyLog.i(TAG,"家庭信息变更监听 homeId = " + homeId);
            }

            // Logs name, devId, gateway type and RN version for each shared device; nothing is
            // kept.
            @Override
            public void onSharedDeviceList(List<DeviceBean> sharedDeviceList) {
                for (int i = 0; i <sharedDeviceList.size() ; i++) {
                    MyLog.i(TAG,"分享设备列表变更监听 sharedDeviceList.get(i).name = " + sharedDeviceList.get(i).name);
                    MyLog.i(TAG,"分享设备列表变更监听 sharedDeviceList.get(i).devId = " + sharedDeviceList.get(i).devId);
                    MyLog.i(TAG,"分享设备列表变更监听 sharedDeviceList.get(i).gwType = " + sharedDeviceList.get(i).gwType);
                    MyLog.i(TAG,"分享设备列表变更监听 sharedDeviceList.get(i).getAppRnVersion = " + sharedDeviceList.get(i).getAppRnVersion());
                }
            }

            @Override
            public void onSharedGroupList(List<GroupBean> sharedGroupList) {
                for (int i = 0; i <sharedGroupList.size() ; i++) {
                    MyLog.i(TAG," sharedGroupList.get(i).getCategory = " + sharedGroupList.get(i).getCategory());
                    MyLog.i(TAG," sharedGroupList.get(i).getGroupKey = " + sharedGroupList.get(i).getGroupKey());
                    MyLog.i(TAG," sharedGroupList.get(i).getIconUrl = " + sharedGroupList.get(i).getIconUrl());
                    MyLog.i(TAG," sharedGroupList.get(i).getName = " + sharedGroupList.get(i).getName());
                    MyLog.i(TAG," sharedGroupList.get(i).getMeshId = " + sharedGroupList.get(i).getMeshId());
                }
            }

            @Override
            public void onServerConnectSuccess() {
                MyLog.i(TAG, "手机连接涂鸦 IoT 云成功监听");
            }

            @Override
            public void onHomeAdded(long homeId) {
                MyLog.i(TAG,"家庭添加成功 homeId = " + homeId);
            }
        };
        //注册家庭变更管理监听。
        homeChangeListener=listener;
        TuyaHomeSdk.getHomeManagerInstance().registerTuyaHomeChangeListener(listener);
    }

    /**
     * Here UMessage is the device address itself. The feature bits come from the matched device in
     * RunStatus.userInfo.devices; unlike Umeng, this path does not load the matched device into
     * currentLock.
     */
    private void analysisMessage(String UMessage){
        MyLog.i(TAG,"推送信息："+UMessage);
        String devKey=null;
        devKey=UMessage;
        // position() gives -1 when no device has this address, and then no screen opens. Feature
        // bits are tested T31 first, then WBRU, else the Bluetooth-lock detail, so a device with
        // both bits set goes to the T31 screen.
        int position=position(devKey);
        if (position>=0){
            int feature = RunStatus.userInfo.devices.get(position).getFeature();
            if ((feature & ConstantValue.FEATURE_TUYA_T31) != 0) {
                // A bare address carries no message id, type or time, so those arguments are null,
                // null and 0, and the restart flag is false.
                TuyaT31DeviceDetailActivity.startThisActivity(MainFragmentActivity.this,position, getGwPos(position),null,null,0,false);
            } else if ((feature & ConstantValue.FEATURE_TUYA_WBRU) != 0){
                TuyaWbruDeviceDetailActivity.startThisActivity(MainFragmentActivity.this,position, getGwPos(position),false);
            } else {
                DeviceDetailActivity.startThisActivity(MainFragmentActivity.this,position, getGwPos(position));
            }
        }
    }

    //友盟推送返回解析
    private void Umeng(String UMessage){
        // Parses the payload, saves it as a MsgBean, then opens the detail screen if the device
        // resolves. Path: body.custom is URL-decoded into a URI carrying ts, link, and for action
        // messages type and msgId. link is decoded again for devId. devId maps to a Tuya bean's
        // sn, and sn maps to a device address, which also loads RunStatus.currentLock. A
        // JSONException drops the whole message, storage included.
        MyLog.i(TAG,"推送信息："+UMessage);
        MsgBean msgBean=new MsgBean();
        try {
            JSONObject jsonObject=new JSONObject(UMessage);
            String devKey=null;
            String ts=null;
            String link=null;
            String type=null;
            String msgId=null;
            // body is read twice, as a string for the battery-keyword test and as an object for
            // its fields; if it is not an object, getJSONObject throws and the message is dropped.
            if (jsonObject.has("body")){
                String body=jsonObject.getString("body");
                JSONObject body1=jsonObject.getJSONObject("body");
                if (body1.has("custom")){
                    String custom=URLDecoder.decode(body1.getString("custom"));
                    Uri uri = Uri.parse(custom);
                    String[] split = custom.split("\\?");
                    String msgType=null;
                    if (split.length > 0) {
                        if (split[0].contains("action")) {
                            msgType="action";
                        } else if (split[0].contains("message")){
                            msgType="message";
                        }
                    }
                    ts=uri.getQueryParameter("ts");
                    link=uri.getQueryParameter("link");
                    if ("action".equals(msgType)) {
                        type=uri.getQueryParameter("type");
                        msgId=uri.getQueryParameter("msgId");
                    }
                    // link arrives encoded inside custom, so it is decoded a second time before
                    // its devId query parameter is read.
                    if (link!=null){
                        String senlin=URLDecoder.decode(link);
                        Uri uri1 = Uri.parse(senlin);
                        String devId=uri1.getQueryParameter("devId");
                        Log.i(TAG,"解析Uri devId ="+uri1.getQueryParameter("devId"));
                        if (devId!=null){//设备信息，准备进入详情
                            msgBean.devId=devId;
                            // Neither loop breaks, so when several beans or devices match, the
                            // last match's values remain in msgBean and currentLock. An empty sn
                            // is excluded by the length check before the address comparison.
                            for (int i=0;i<RunStatus.userInfo.tuyaHjjdDevBeans.size();i++){
                                if (devId.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId)){
                                    devKey=RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
                                    msgBean.devSn=devKey;
                                    for (int j=0;j<RunStatus.userInfo.devices.size();j++){
                                        if (devKey.length()>0&&devKey.equals(RunStatus.userInfo.devices.get(j).getAddr())){
                                            msgBean.devName=RunStatus.userInfo.devices.get(j).getName();
                                            RunStatus.currentLock.setUserIMEI(RunStatus.userInfo.devices.get(j).getToken());
                                            RunStatus.currentLock.setDeviceAddr(RunStatus.userInfo.devices.get(j).getAddr());
                                            RunStatus.currentLock.setDeviceName(RunStatus.userInfo.devices.get(j).getName());
                                            RunStatus.currentLock.setFeature(RunStatus.userInfo.devices.get(j).getFeature());
                                            RunStatus.currentLock.setPicState(RunStatus.userInfo.devices.get(j).getPicState());
                                            RunStatus.currentLock.setStatus(RunStatus.userInfo.devices.get(j).getIsOnline());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The type is decided on the raw body text: 1 when it contains the battery
                    // keyword, 0 (lock message) otherwise.
                    if (body!=null&&body.contains("电量")){//电量类型
                        msgBean.type=1;
                    }else//锁类型
                    {
                        msgBean.type=0;
                    }
                    // ts is parsed once as a long and formatted into separate date and time
                    // strings; a missing or empty ts leaves both fields unset.
                    if (ts != null && ts.length() > 0) {
                        long time = Long.parseLong(ts);
                        msgBean.date = Utils.getFormatTime(time, "yyyy-MM-dd");
                        msgBean.time = Utils.getFormatTime(time, "HH:mm");
                    }
                }
                if (body1.has("text")){
                    msgBean.content=body1.getString("text");
                }
            }
            // The saved account is used unless it is null, empty or the literal string "null"; in
            // those cases the saved email is stored as the user.
            if (SpUtils.getAccount(getApplicationContext())!=null&& SpUtils.getAccount(getApplicationContext()).length()>0 && !SpUtils.getAccount(getApplicationContext()).equals("null")){
                msgBean.user=SpUtils.getAccount(getApplicationContext());
            }else{
                msgBean.user=SpUtils.getEmail(getApplicationContext());
            }
            // The message is stored before any navigation, so it is saved even when its device
            // cannot be found.
            DBUtils.addMsg(getApplicationContext(),msgBean);
            Log.i(TAG,"存储成功！msgBean" +
                    " msgBean.user = "+msgBean.user +
                    " msgBean.content = "+msgBean.content +
                    " msgBean.time = "+msgBean.time +
                    " msgBean.date = "+msgBean.date +
                    " msgBean.type = "+msgBean.type +
                    " msgBean.devName = "+msgBean.devName +
                    " msgBean.devSn = "+msgBean.devSn +
                    " msgBean.devId = "+msgBean.devId);
            // devKey stays null unless a Tuya bean matched, and position(null) returns -1, so no
            // screen opens. Unlike analysisMessage, the feature bits here come from currentLock,
            // which the loop above filled.
            int position = position(devKey);
            if (position>=0){
                int feature = RunStatus.currentLock.getFeature();
                if ((feature & ConstantValue.FEATURE_TUYA_T31) != 0) {
                    // The T31 screen gets the push msgId and type, ts parsed again (0 when absent)
                    // and the restart flag from the launching intent.
                    TuyaT31DeviceDetailActivity.startThisActivity(MainFragmentActivity.this,position, getGwPos(position),msgId,type,(ts!=null&&ts.length()>0)?Long.parseLong(ts):0,doorBellPushRestartApp);
                } else if ((feature & ConstantValue.FEATURE_TUYA_WBRU) != 0){
                    // This path passes true where analysisMessage passes false for the same WBRU
                    // screen.
                    TuyaWbruDeviceDetailActivity.startThisActivity(MainFragmentActivity.this,position, getGwPos(position),true);
                } else {
                    DeviceDetailActivity.startThisActivity(MainFragmentActivity.this,position, getGwPos(position));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of RunStatus.userInfo.devices by address that keeps the last match. A null key
     * skips the loop and returns -1. Example: addresses [A, B, A] with key A gives 2.
     */
    private int position(String MachineKey){
        int pos=-1;
        for (int i =0; MachineKey!=null && i < RunStatus.userInfo.devices.size(); i++){
            if (MachineKey.equals(RunStatus.userInfo.devices.get(i).getAddr())){
                pos=i;
            }
        }
        return pos;
    }

    /**
     * Finds the gateway a device is bound to: it reads the device's bound gateway serial and
     * returns the first index whose address equals it. It returns -1 for a null or empty serial or
     * no match. pos must be a valid index into devices.
     */
    private int getGwPos(int pos) {
        String gw_mac = RunStatus.userInfo.devices.get(pos).getBoundGwSn();
        if (gw_mac != null) {
            if (gw_mac.length() > 0) {
                for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                    if (RunStatus.userInfo.devices.get(i).getAddr().equals(gw_mac)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Each of the three calls is asynchronous and independent. A success stores true so later
     * launches skip that type; an error stores false so the next launch tries again.
     */
    private void closeTuyaOtherPush(){
        //关闭涂鸦的家庭、营销和通知推送，成功后记录状态
        if (!SpUtils.getTuyaFamilyPushStatus(this)){
            TuyaHomeSdk.getPushInstance().setPushStatusByType(PushType.PUSH_FAMILY, false, new ITuyaDataCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    MyLog.i(TAG,"已关闭家庭消息");
                    SpUtils.setTuyaFamilyPushStatus(MainFragmentActivity.this,true);
                }
                @Override
                public void onError(String errorCode, String errorMessage) {
                    SpUtils.setTuyaFamilyPushStatus(MainFragmentActivity.this,false);
                }
            });
        }
        if (!SpUtils.getTuyaMarketPushStatus(this)){
            TuyaHomeSdk.getPushInstance().setPushStatusByType(PushType.PUSH_MARKETING, false, new ITuyaDataCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    MyLog.i(TAG,"已关闭营销消息");
                    SpUtils.setTuyaMarketPushStatus(MainFragmentActivity.this,true);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    SpUtils.setTuyaMarketPushStatus(MainFragmentActivity.this,false);
                }
            });
        }
        if (!SpUtils.getTuyaNotifyPushStatus(this)){
            TuyaHomeSdk.getPushInstance().setPushStatusByType(PushType.PUSH_NOTIFY, false, new ITuyaDataCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    MyLog.i(TAG,"已关闭通知消息");
                    SpUtils.setTuyaNotifyPushStatus(MainFragmentActivity.this,true);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    SpUtils.setTuyaNotifyPushStatus(MainFragmentActivity.this,false);
                }
            });
        }
    }
    
    /**
     * The check is case-sensitive substring matching on Build.MANUFACTURER; other makers only get
     * a log line.
     */
    private void registXioami(){
        MyLog.i(TAG,"手机=="+Build.MANUFACTURER);
        if (Build.MANUFACTURER.contains("Xiaomi") || Build.MANUFACTURER.contains("Redmi")) {
            //小米推送
            MiPushClient.registerPush(MainFragmentActivity.this, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY");
        }else{
            MyLog.i(TAG,"不是小米手机");
        }
    }

    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-sensitive substring that registVivo looks for in Build.MANUFACTURER.
     */
    public static final String PUSH_PROVIDER_VIVO = "vivo";

    /**
     * Returns early for a null context or when not in the main process. If the vendor client
     * reports support, it adds the click parse listener, initializes, turns push on and registers
     * a badge receiver for the unread-count action with LocalBroadcastManager. Any Throwable is
     * logged and swallowed, so a failure here does not stop onCreate.
     */
    private void registVivo(final Context context) {
        if (Build.MANUFACTURER.contains(PUSH_PROVIDER_VIVO)) {
            if (context == null) {
                return;
            }
            try {
                if (!UtilityImpl.isMainProcess(context)) {
                    ALog.i(TAG, "VivoRegister = not in main process, return");
                    return;
                }

                if (PushClient.getInstance(context).isSupport()) {
                    ALog.d(TAG, "VivoRegister = register start");
                    BaseNotifyClickActivity.addNotifyListener(new VivoMsgParseImpl());
                    PushClient.getInstance(context).initialize();
                    PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                        @Override
                        public void onStateChanged(int state) {
                            ALog.d(TAG, "VivoRegister =turnOnPush", "state", state);
                            // Only state 0 is treated as success; then a non-empty regId is
                            // reported through NotifManager as a VIVO_TOKEN, and an empty one is
                            // ignored.
                            if (state == 0) {
                                String regId = PushClient.getInstance(context).getRegId();
                                MyLog.i(TAG, "open vivo push regId " + regId);
                                if (!TextUtils.isEmpty(regId)) {
                                    //上报token到消息推送服务端
                                    NotifManager nm = new NotifManager();
                                    nm.init(context.getApplicationContext());
                                    nm.reportThirdPushToken(regId, "VIVO_TOKEN", "1.1.5", true);
                                }
                            }
                        }
                    });

                    VivoBadgeReceiver vivoBadgeReceiver = new VivoBadgeReceiver();
                    IntentFilter badgeIntentFilter = new IntentFilter();
                    badgeIntentFilter.addAction("msg.action.ACTION_MPM_MESSAGE_BOX_UNREAD");
                    LocalBroadcastManager.getInstance(context).registerReceiver(vivoBadgeReceiver, badgeIntentFilter);
                } else {
                    ALog.e(TAG, "VivoRegister = this device is not support vivo push");
                }
            } catch (Throwable throwable) {
                MyLog.e(TAG, "VivoRegister = register=", throwable);
            }
        }else {
            MyLog.i(TAG,"不是Vivo手机");
        }
    }

    /**
     * Enables TPNS's own vendor channels with their ids and keys, then registers. Success uploads
     * the account. Failure posts MSG_XG_REGISTER_FAIL after 3000 ms, and MyHandler calls this
     * method again, so attempts repeat every 3 s until one succeeds or onDestroy clears the
     * handler.
     */
    private void registTpns(){
        //TPNS注册
        XGPushConfig.enableOtherPush(getApplicationContext(), true);


        XGPushConfig.setMiPushAppId(getApplicationContext(), "YOUR_MI_PUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(getApplicationContext(), "YOUR_MI_PUSH_APP_KEY");

        XGPushConfig.setMzPushAppId(getApplicationContext(), "YOUR_MEIZU_APP_ID");
        XGPushConfig.setMzPushAppKey(getApplicationContext(), "YOUR_MEIZU_APP_KEY");

        XGPushConfig.setOppoPushAppId(getApplicationContext(), "YOUR_OPPO_APP_KEY");
        XGPushConfig.setOppoPushAppKey(getApplicationContext(), "YOUR_OPPO_APP_SECRET");

        XGPushConfig.enableDebug(this, true);
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                MyLog.i("TPush", "注册成功，设备token为：" + data);
                updateTpnsAccount();
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {

                MyLog.w("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                myHandler.sendEmptyMessageDelayed(MSG_XG_REGISTER_FAIL, 3000);
            }
        });
    }

    /**
     * Runs only when RunStatus.userInfo.tuyaAcc is non-empty. The Umeng alias of type "TUYA_SMART"
     * is deleted and then set to the Tuya account, issued back to back without waiting for the
     * delete callback. The setAlias callback registers the Tuya push device on the "umeng" channel
     * whatever its success flag b says.
     */
    private void registUmPush(){
        MyLog.e(TAG,"RunStatus.userInfo.tuyaAcc = "+RunStatus.userInfo.tuyaAcc);
        if (RunStatus.userInfo.tuyaAcc!=null&&RunStatus.userInfo.tuyaAcc.length()>0){
            PushAgent.getInstance(MainFragmentActivity.this).getRegistrationId();
            PushAgent.getInstance(MainFragmentActivity.this).deleteAlias(RunStatus.userInfo.tuyaAcc, "TUYA_SMART", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean s, String s1) {
                    if (s){
                        MyLog.e(TAG,"UM_PUSH 别名删除成功=\t"+s1);
                    }else{
                        MyLog.e(TAG,"UM_PUSH 别名删除失败=\t"+s1);
                    }
                }
            });

            PushAgent.getInstance(MainFragmentActivity.this).setAlias(RunStatus.userInfo.tuyaAcc,"TUYA_SMART", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean b, String s) {
                    MyLog.i(TAG, "UM_PUSH onSuccess, data:" + b +", message:" + s);
                    TuyaHomeSdk.getPushInstance().registerDevice(RunStatus.userInfo.tuyaAcc, "umeng", new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {
                            MyLog.e(TAG,"涂鸦推送注册失败code="+code+",error="+error);
                        }

                        @Override
                        public void onSuccess() {
                            MyLog.i(TAG,"涂鸦推送注册成功");
                        }
                    });
                    MyLog.e(TAG,"涂鸦推送UID = "+ TuyaHomeSdk.getUserInstance().getUser().getUid());
                }
            });
        }else{
            MyLog.e(TAG,"没有涂鸦账户");
        }
    }

    //上传账号到TPNS服务器
    private void updateTpnsAccount() {
        // 结果回调
        XGIOperateCallback callback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                MyLog.i("TPush", "onSuccess, data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                MyLog.w("TPush", "onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                // Failure posts MSG_XG_SET_ACCOUNT_FAIL after 3000 ms, which calls this method
                // again; retries continue until success or until onDestroy clears the handler.
                myHandler.sendEmptyMessageDelayed(MSG_XG_SET_ACCOUNT_FAIL, 3000);
            }
        };
        // 账号列表：有账号用账号，否则用邮箱
        List<XGPushManager.AccountInfo> accounts =new ArrayList<>();
        // Exactly one account of type UNKNOWN is uploaded: userInfo.account unless it is null,
        // empty or the literal "null", otherwise userInfo.email.
        if (RunStatus.userInfo.account!=null && RunStatus.userInfo.account.length()>0 && !RunStatus.userInfo.account.equals("null")){
            accounts.add(new XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.getValue(), RunStatus.userInfo.account));
        }else{
            accounts.add(new XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.getValue(), RunStatus.userInfo.email));
        }
        // 上传账号到 TPNS 服务器
        XGPushManager.upsertAccounts(this, accounts, callback);
    }

    /**
     * 异步线程必须调用获取华为推送token的接口，返回的token上传服务器的数据库
     * @param context
     */
    public void getHWeiToken(final Context context) {
        // Runs only when Build.MANUFACTURER contains "Huawei", "HUAWEI" or "HONOR". The token work
        // goes to ThreadPoolExecutorFactory, off the calling thread, and any Exception there is
        // only logged.
        if (Build.MANUFACTURER.contains("Huawei") ||Build.MANUFACTURER.contains("HUAWEI") || Build.MANUFACTURER.contains("HONOR")) {
            ThreadPoolExecutorFactory.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);  //获取app元数据
                        // The app id comes from manifest meta-data with any "appid=" text removed,
                        // for example "appid=123" becomes "123". An empty id selects the
                        // no-argument getToken. A missing meta-data bundle throws inside the try
                        // and is only logged.
                        String appId = appInfo.metaData.getString("com.huawei.hms.client.appid");
                        if (!TextUtils.isEmpty(appId)) {
                            appId = appId.replace("appid=", "");
                        } else {
                            appId = "";
                        }

                        ALog.i("HuaWeiRegister", "onToken", "appId", appId);
                        String token = "";
                        if (TextUtils.isEmpty(appId)) {
                            token = HmsInstanceId.getInstance(context).getToken();
                        } else {
                            token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                        }

                        // An empty token means nothing is reported; otherwise it goes to
                        // NotifManager as HW_TOKEN.
                        if (TextUtils.isEmpty(token)) {
                            return;
                        }

                        ALog.i("HuaWeiRegister", "onToken", "token", token);
                        //如果不监听订阅状态，可以手动上报；
                        NotifManager nm = new NotifManager();
                        nm.init(context);
                        nm.reportThirdPushToken(token, "HW_TOKEN");
                    } catch (Exception e) {
                        MyLog.e("HuaWeiRegister", "getToken failed.", e);
                    }
                }
            });
        }else {
            MyLog.i(TAG,"不是华为手机");
        }
    }

    /**
     * Runs only for manufacturers containing "OPPO" and in the main process. It initializes
     * HeytapPushManager and, when push is supported, adds the click parse listener and registers;
     * onRegister hands the id to reportToken, and the other callbacks only log. getRegister is
     * called straight after register. Throwables are logged and swallowed.
     */
    public void oppoRegister(final Context context, String appKey, String appSecret) {
        if (Build.MANUFACTURER.contains("OPPO")) {
            try {
                if (!UtilityImpl.isMainProcess(context)) {
                    ALog.i("OppoPush", "not in main process, return");
                    return;
                }

                HeytapPushManager.init(context, true);
                if (HeytapPushManager.isSupportPush(context)) {
                    BaseNotifyClickActivity.addNotifyListener(new OppoMsgParseImpl());
                    ALog.i("OppoPush", "register oppo begin ");
                    HeytapPushManager.register(context, appKey, appSecret, new ICallBackResultService() {
                        @Override
                        public void onRegister(int responseCode, String registerID) {
                            ALog.i("OppoPush", "onRegister regid=" + registerID);
                            MyLog.i("OppoPush","注册成功，设备token为："+registerID);
                            reportToken(context, registerID);
                        }

                        @Override
                        public void onUnRegister(int responseCode) {
                            ALog.e("OppoPush", "onUnRegister code=" + responseCode);
                        }

                        @Override
                        public void onSetPushTime(final int responseCode, String push_time) {
                            ALog.i("OppoPush", "onSetPushTime");
                        }

                        @Override
                        public void onGetPushStatus(int responseCode, int status) {
                            ALog.i("OppoPush", "onGetPushStatus");
                        }

                        @Override
                        public void onGetNotificationStatus(final int responseCode, final int status) {
                            ALog.i("OppoPush", "onGetNotificationStatus");
                        }
                        @Override
                        public void onError(int responseCode, String message) {
                            MyLog.i("OppoPush","注册失败，错误信息："+message);
                        }
                    });
                    HeytapPushManager.getRegister();
                } else {
                    ALog.i("OppoPush", "not support oppo push");
                }
            } catch (Throwable e) {
                ALog.e("OppoPush", "register error", e);
            }
        }else{
            MyLog.i(TAG,"不是oppo手机");
        }
    }

    /**
     * Reports an OPPO register id through NotifManager; an empty id or null context is ignored,
     * which covers onRegister with no id.
     */
    private static void reportToken(Context context, String mToken) {
        if (!TextUtils.isEmpty(mToken) && context != null) {
            NotifManager nm = new NotifManager();
            nm.init(context.getApplicationContext());
            nm.reportThirdPushToken(mToken, "OPPO_TOKEN", true);
        }
    }

    /**
     * Gates on Build.MANUFACTURER containing "meizu" or "ChuangLian", though the log shows
     * Build.BRAND. It returns on a null context, empty id or key, or a non-main process. The click
     * parse listener is added before PushManager.register, and Throwables are logged.
     */
    private void meizuRegister(Context context, String appId, String appKey) {
        MyLog.i(TAG,"meizuRegister BRAND:"+Build.BRAND);
        if (Build.MANUFACTURER.contains("meizu") ||Build.MANUFACTURER.contains("ChuangLian")) {
            if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                return;
            }
            try {
                Context applicationContext = context.getApplicationContext();
                if (!UtilityImpl.isMainProcess(applicationContext)) {
                    ALog.i("MeizuPush", "not in main process, return");
                    return;
                }
                BaseNotifyClickActivity.addNotifyListener(new MeizuMsgParseImpl());
                PushManager.register(applicationContext, appId, appKey);
            } catch (Throwable e) {
                ALog.e("MeizuPush", "register", e, new Object[0]);
            }
        }
    }
    /**
     * 初始化控件
     */
    private void initView() {
        mTabRadioGroup = findViewById(R.id.tabs_rg);
        //底部标签按钮
        homeBtn=findViewById(R.id.rbtn_home);
        accBtn=findViewById(R.id.rbtn_account);

        mainFragmentRl= findViewById(R.id.rl_main_fragment);
        // Each fragment is created once and keyed by its tab button id, so tab switches reuse the
        // same instances through replace.
        mFragmentSparseArray = new SparseArray<>();
        mFragmentSparseArray.append(R.id.rbtn_home, HomeFragment.newInstance());
        mFragmentSparseArray.append(R.id.rbtn_account, AccountFragment.newInstance());
        mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The container content is replaced first, then the two tab labels are recolored
                // so the checked one uses the active color.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragmentSparseArray.get(checkedId)).commit();
                switch (checkedId) {
                    case R.id.rbtn_account:
                        homeBtn.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
                        accBtn.setTextColor(getResources().getColor(R.color.dev_active_blue_text));
                        break;

                    case R.id.rbtn_home:
                        homeBtn.setTextColor(getResources().getColor(R.color.dev_active_blue_text));
                        accBtn.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
                        break;

                    default:
                        break;
                }
            }
        });

        // The home fragment is added at start without touching the radio group, so the listener's
        // label colors apply only after the first tab change.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragmentSparseArray.get(R.id.rbtn_home)).commit();

        addBtn=findViewById(R.id.iv_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the BLE permission set; BaseActivity reports back through
                // requestPermissionsOk, which opens SelectAddDevice, or requestPermissionsFail,
                // which shows a toast.
                requestPermissions(permissionsBLE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when an existing instance receives a new launch. setIntent is not called, so
        // getIntent() still returns the first intent. The restart flag is not reread, and the
        // payload is dispatched the same way onCreate does.
        super.onNewIntent(intent);
        // While MainApplication reports an activity below the top one, the top activity is
        // finished and removed from its list, each pass removing one.
        while (MainApplication.getInstance().getBellowTopActivity() != null){
            MainApplication.getInstance().getTopActivity().finish();
            MainApplication.getInstance().removeTopActivity();
        }
        needUpdateData = intent.getBooleanExtra("update", false);
        UMessage = intent.getStringExtra("UMessage");
        UMisTencent = intent.getBooleanExtra("UMisTencent", false);
        MyLog.i(TAG,"update----"+needUpdateData);
        MyLog.i(TAG,"UMessage="+UMessage);
        if (UMessage!=null){
            if (UMisTencent){
                analysisMessage(UMessage);
            }else{
                Umeng(UMessage);
            }
        }
    }

    /**
     * needUpdateData is set from the "update" extra in onCreate and onNewIntent and through
     * setUpdate; this class reads it only here.
     */
    public boolean getUpdate(){
        return needUpdateData;
    }

    public void setUpdate(boolean isUpdate){
        needUpdateData=isUpdate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.d(TAG, "this is MainFragmentActivity onActivityResult " + requestCode + "   " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_UNKNOWN_APP:
                // RESULT_OK re-posts MAG_NEED_UPDATE_SHOW with the URL from RunStatus.versionInfo,
                // so the dialog returns and the user can tap download again; any other result
                // shows a failure toast.
                if (resultCode == Activity.RESULT_OK) {
                    Message message = new Message();
                    message.what = MAG_NEED_UPDATE_SHOW;
                    message.obj = RunStatus.versionInfo.getUrl();
                    mySendMessage(message);
                } else {
                    Toast.makeText(MainFragmentActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void requestPermissionsOk() {
        // After BaseActivity's handling, opens the add-device selection screen.
        super.requestPermissionsOk();
        Intent intent = new Intent(MainFragmentActivity.this, SelectAddDevice.class);
        startActivity(intent);
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        showToast(this,getString(R.string.no_permisonions));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown: stops the service started in onCreate and removes the Tuya listener. It clears
        // every pending handler message so no retry or dialog post runs for a finished activity.
        // It makes CheckUpdate drop its own messages and dismisses a showing dialog so its window
        // does not outlive the activity.
        MainApplication.getInstance().stopServcie();
        if (homeChangeListener!=null){
            TuyaHomeSdk.getHomeManagerInstance().unRegisterTuyaHomeChangeListener(homeChangeListener);
            homeChangeListener=null;
        }
        if (myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
        }
        if (checkUpdate!=null){
            checkUpdate.setRemoveMessages();
            checkUpdate=null;
        }
        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The MQTT rollup callback is set to null only after the default back handling has run.
        MqttManager.getInstance().setRollupMqttCallback(null);
    }

    /**
     * Messages are dropped while myHandler is null; it is set once in onCreate.
     */
    private void mySendMessage(Message message){
        if (myHandler!=null){
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what){
        if (myHandler!=null){
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so delayed retry messages do not
     * keep a destroyed activity reachable. A message that arrives after the activity is collected
     * is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MainFragmentActivity> wf = null;
        public MyHandler(MainFragmentActivity activity) {
            wf = new WeakReference<MainFragmentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_XG_REGISTER_FAIL:
                    wf.get().registTpns();
                    break;
                case MSG_XG_SET_ACCOUNT_FAIL:
                    wf.get().updateTpnsAccount();
                    break;
                case MAG_NEED_UPDATE_SHOW:
                    MyLog.e(wf.get().TAG,"app更新的url = "+msg.obj);
                    // The update dialog is shown only when a URL is present and the user has not
                    // ticked "don't prompt" in an earlier dialog.
                    if (msg.obj!=null&&!SpUtils.getUpdateBoxIsNotPrompted(wf.get())){
                        wf.get().needUpdate((String) msg.obj,wf.get().isUpdateMain);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
