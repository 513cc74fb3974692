// Stands in for the cloud SDK (camera part's logger).
package com.tuya.smart.camera.utils.chaos;

import android.util.Log;

public class L {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
