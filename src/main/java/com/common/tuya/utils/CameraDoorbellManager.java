package com.common.tuya.utils;

import android.app.Application;
import android.content.Intent;

import com.common.activity.tuyaT31.TuyaCameraDoorBellActivity;
import com.common.utils.MyLog;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;

/**
 * Opens the doorbell call screen (TuyaCameraDoorBellActivity, extra "msgid") when a camera lock
 * calls. One call screen at a time: further calls are dropped until resetReceiveStatus, which the
 * camera screens call when they close.
 */
public class CameraDoorbellManager {
    private static final String TAG = CameraDoorbellManager.class.getSimpleName();
    private static final CameraDoorbellManager instance = new CameraDoorbellManager();

    private Application application;
    private boolean isReceived = false;

    private final TuyaSmartDoorBellObserver observer = new TuyaSmartDoorBellObserver() {
        @Override
        public void doorBellCallDidReceived(TYDoorBellCallModel callModel) {
            MyLog.i(TAG, "doorbell call devId = " + callModel.getDevId() + " msgid = " + callModel.getMessageId());
            if (application == null || isReceived) {
                return;
            }
            isReceived = true;
            Intent intent = new Intent(application, TuyaCameraDoorBellActivity.class);
            intent.putExtra("msgid", callModel.getMessageId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    };

    public static CameraDoorbellManager getInstance() {
        return instance;
    }

    private ITuyaIPCDoorBellManager doorBellManager() {
        return TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance();
    }

    /**
     * Called by each new main screen; the observer is registered once.
     */
    public void init(Application application) {
        this.application = application;
        Constants.appContext = application;
        doorBellManager().removeObserver(observer);
        doorBellManager().addObserver(observer);
    }

    /**
     * Lets the next call open the call screen.
     */
    public void resetReceiveStatus() {
        isReceived = false;
    }

    /**
     * On logout: calls are no longer shown.
     */
    public void deInit() {
        doorBellManager().removeObserver(observer);
        application = null;
        isReceived = false;
    }
}
