// Stands in for the cloud SDK's lab part: hands out the lock manager, whose video lock managers are
// the app's own (com.tuya.tuyalock.videolock.manager.TuyaVideoLockManager).
package com.tuya.smart.optimus.sdk;

import android.content.Context;

import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.tuyalock.videolock.manager.TuyaVideoLockManager;

public class TuyaOptimusSdk {
    private static final ITuyaLockManager LOCK_MANAGER = TuyaVideoLockManager::new;

    public static void init(Context context) {
    }

    /** The manager of that type; only ITuyaLockManager is offered. */
    public static <T> T getManager(Class<T> clazz) {
        return clazz == ITuyaLockManager.class ? clazz.cast(LOCK_MANAGER) : null;
    }
}
