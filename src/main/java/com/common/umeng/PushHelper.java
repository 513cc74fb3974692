/*
 * Sets up the push SDK in two steps and wires its callbacks. preInit registers the app key and
 * message secret, and init then performs the full setup. During init, pushSetting installs message
 * and click handlers and a custom intent service on the shared PushAgent before register is
 * called. All registration results and received messages are only logged.
 */
package com.common.umeng;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.common.receiver.UmengMyCustomMessageService;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

public class PushHelper {

    private static final String TAG = "PushHelper";

 /**
  * Gives PushAgent the app key and message secret, and pre-initialises UMConfigure with the same
  * key and channel that init passes later, so both calls read the same constants.
  */
 public static void preInit(Context context) {
    PushAgent.setup(context, PushConstants.APP_KEY, PushConstants.MESSAGE_SECRET);
    UMConfigure.preInit(context, PushConstants.APP_KEY, PushConstants.CHANNEL);
}

/**
 * Configures UMConfigure for a phone device type, then sets the resource package and installs the
 * handlers through pushSetting before register, so they are already in place when registration
 * runs.
 */
public static void init(Context context) {
    UMConfigure.init(context, PushConstants.APP_KEY, PushConstants.CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, PushConstants.MESSAGE_SECRET);
    PushAgent mPushAgent = PushAgent.getInstance(context);
//注册推送服务 每次调用register都会回调该接口
    mPushAgent.setResourcePackageName("com.common.hjjd");
    pushSetting(context);
    // The callback only logs: success writes the device token at info level, failure writes the
    // error code and description; the token is not stored anywhere.
    mPushAgent.register(new UPushRegisterCallback() {
        @Override
        public void onSuccess(String deviceToken) {
            Log.i(TAG, "deviceToken --> " + deviceToken);

        }

        @Override
        public void onFailure(String s, String s1) {
            Log.e(TAG, "register failure：--> " + "code:" + s + ",desc:" + s1);
        }
    });
    registerDeviceChannel(context);

}


/**
 * Configures the same PushAgent instance that init uses: the notification display count, a handler
 * for notification and custom messages, a click handler, and the intent service class.
 */
private static void pushSetting(Context context) {
    PushAgent pushAgent = PushAgent.getInstance(context);
    //设置通知提示数目
    pushAgent.setDisplayNotificationNumber(0);
    //这里设置消息的处理  会自动回调

    UmengMessageHandler messageHandler = new UmengMessageHandler() {

        @Override

        public void dealWithNotificationMessage(Context context, UMessage uMessage) {

            // Each override calls the default implementation first, so the SDK's normal handling
            // still happens, and only then logs the raw payload.
            super.dealWithNotificationMessage(context, uMessage);

            Log.i(TAG, "notification receiver:" + uMessage.getRaw().toString());

        }

        @Override

        public Notification getNotification(Context context, UMessage uMessage) {

            // Returns the SDK's default Notification unchanged.
            return super.getNotification(context, uMessage);

        }

        @Override

        public void dealWithCustomMessage(Context context, UMessage uMessage) {

            super.dealWithCustomMessage(context, uMessage);

            Log.i(TAG, "custom receiver:" + uMessage.getRaw().toString());

        }

    };

// 设置处理通知栏消息、自定义消息的回调

    pushAgent.setMessageHandler(messageHandler);

    // Click handling follows the same pattern: the default behaviour for opening an activity,
    // launching the app or dismissing runs first, followed by a log line with the raw message.
    UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {

        @Override

        public void openActivity(Context context, UMessage msg) {

            super.openActivity(context, msg);

            Log.i(TAG, "click openActivity: " + msg.getRaw().toString());

        }

        @Override

        public void launchApp(Context context, UMessage msg) {

            super.launchApp(context, msg);

            Log.i(TAG, "click launchApp: " + msg.getRaw().toString());

        }

        @Override

        public void dismissNotification(Context context, UMessage msg) {

            super.dismissNotification(context, msg);

            Log.i(TAG, "click dismissNotification: " + msg.getRaw().toString());

        }

    };

//设置处理通知栏被用户点击后的事件

    pushAgent.setNotificationClickHandler(notificationClickHandler);
    // Names UmengMyCustomMessageService as the service class the SDK uses for push intents.
    pushAgent.setPushIntentServiceClass(UmengMyCustomMessageService.class);
}


private static void registerDeviceChannel(Context context) {
}
}
