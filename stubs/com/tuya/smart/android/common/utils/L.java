// Stands in for the cloud SDK (its logger).
package com.tuya.smart.android.common.utils;

import android.util.Log;

public class L {
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
