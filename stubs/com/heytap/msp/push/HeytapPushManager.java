// Stand-in for the Heytap (Oppo) push manager: an in-process push service; register answers through
// the callback on the main looper with this device's register id.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static boolean initialized;
    private static String registerId;
    private static ICallBackResultService callback;

    public static void init(Context context, boolean debug) {
        initialized = true;
    }

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService cb) {
        callback = cb;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    cb.onError(-1, "HeytapPushManager.init was not called");
                    return;
                }
                if (registerId == null) {
                    registerId = UUID.randomUUID().toString().replace("-", "");
                }
                cb.onRegister(0, registerId);
            }
        });
    }

    /** Asks again for the register id; the answer comes through the register callback. */
    public static void getRegister() {
        final ICallBackResultService cb = callback;
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registerId != null) {
                    cb.onRegister(0, registerId);
                }
            }
        });
    }
}
