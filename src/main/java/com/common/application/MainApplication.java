package com.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.common.activity.LoginActivity;
import com.common.activity.MainFragmentActivity;
import com.common.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.service.BackService;
import com.common.tuya.utils.CameraDoorbellManager;
import com.common.tuya.utils.FrescoManager;
import com.common.umeng.PushHelper;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.tuya.smart.android.common.utils.log.ILogInterception;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;

import java.util.ArrayList;

/**
 * The application: keeps the stack of the app's activities (BaseActivity registers itself),
 * starts the SDKs and does the local logout.
 */
public class MainApplication extends Application {
    private static final String TAG = MainApplication.class.getSimpleName();

    /**
     * -1 until the launcher activity runs. A BaseActivity created while it is still -1 was restored
     * by the system after the process was killed, and restarts the app.
     */
    public static int killBySystem = -1;

    private static MainApplication instance;

    // the app's activities, the top one last
    private final ArrayList<Activity> activities = new ArrayList<>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PushHelper.preInit(this);
        // After the first consent (LoginActivity) the SDKs are started on every launch.
        if (SpUtils.getPrivacyPolicyTip(this)) {
            initTuya();
            PushHelper.init(this);
        }
    }

    /**
     * Cloud SDK, its lab SDK and Fresco, as LoginActivity does on the first consent.
     */
    private void initTuya() {
        TuyaHomeSdk.init(this);
        if (MyLog.isDebugEnable()) {
            TuyaHomeSdk.setDebugMode(true);
            if (MyLog.isWriteFile()) {
                TuyaHomeSdk.setLogInterception(Log.VERBOSE, new ILogInterception() {
                    @Override
                    public void log(int logLevel, String tag, String msg) {
                        if (logLevel <= Log.DEBUG)
                            MyLog.d("---tuya---" + tag, msg);
                        else if (logLevel == Log.INFO)
                            MyLog.i("---tuya---" + tag, msg);
                        else if (logLevel == Log.WARN)
                            MyLog.w("---tuya---" + tag, msg);
                        else if (logLevel == Log.ERROR)
                            MyLog.e("---tuya---" + tag, msg);
                    }
                });
            }
        } else {
            TuyaHomeSdk.setDebugMode(false);
        }
        TuyaOptimusSdk.init(this);
        FrescoManager.initFresco(this);
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * The last activity added, or null when there is none.
     */
    public synchronized Activity getTopActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    /**
     * The activity just below the top one, or null.
     */
    public synchronized Activity getBellowTopActivity() {
        if (activities.size() < 2) {
            return null;
        }
        return activities.get(activities.size() - 2);
    }

    public synchronized void removeTopActivity() {
        if (!activities.isEmpty()) {
            activities.remove(activities.size() - 1);
        }
    }

    public synchronized boolean hasInstanceOfMainFragmentActivity() {
        for (Activity activity : activities) {
            if (activity instanceof MainFragmentActivity) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isTuyaT31DeviceDetailActivityTop() {
        return getTopActivity() instanceof TuyaT31DeviceDetailActivity;
    }

    public void startService() {
        startService(new Intent(this, BackService.class));
    }

    public void stopServcie() {
        stopService(new Intent(this, BackService.class));
    }

    /**
     * Local logout after the cloud SDK's user logout: the same steps as the account tab's logout
     * button, then every screen is closed and the login screen opens.
     *
     * @param sdkLogoutFail true when the cloud SDK logout failed
     */
    public void logout(boolean sdkLogoutFail) {
        MyLog.i(TAG, "logout, sdk logout failed: " + sdkLogoutFail);
        RunStatus.currentHomeId = 0L;
        CameraDoorbellManager.getInstance().deInit();
        TuyaHomeSdk.onDestroy();
        SpUtils.setLoginStatus(this, false);
        // nothing waits for the server's reply
        new Thread() {
            @Override
            public void run() {
                HttpsUtils.sendPostResquest(MainApplication.this, "/iot/logout", null, "UTF-8");
            }
        }.start();
        if (RunStatus.userInfo.devices != null) {
            RunStatus.userInfo.devices.clear();
        }
        RunStatus.userInfo.deviceCount = 0;
        SpUtils.setAllowFinger(this, false);
        SpUtils.setAllowGesture(this, false);
        SpUtils.setGesturePsd(this, null);
        RunStatus.timeCancelCode = 0L;
        RunStatus.timeBindingCode = 0L;
        RunStatus.accountBindingCode = null;
        MqttManager.getInstance().release();

        ArrayList<Activity> list;
        synchronized (this) {
            list = new ArrayList<>(activities);
        }
        for (Activity activity : list) {
            activity.finish();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
