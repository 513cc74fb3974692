// Stand-in for the push SDK's (accs) logger: a message followed by key/value pairs, to android.util.Log.
package com.taobao.accs.utl;

import android.util.Log;

public class ALog {
    public static void i(String tag, String msg, Object... kv) {
        Log.i(tag, format(msg, kv));
    }

    public static void d(String tag, String msg, Object... kv) {
        Log.d(tag, format(msg, kv));
    }

    public static void e(String tag, String msg, Object... kv) {
        Log.e(tag, format(msg, kv));
    }

    public static void e(String tag, String msg, Throwable tr, Object... kv) {
        Log.e(tag, format(msg, kv), tr);
    }

    private static String format(String msg, Object... kv) {
        StringBuilder sb = new StringBuilder(msg);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(' ').append(kv[i]).append(':').append(kv[i + 1]);
        }
        return sb.toString();
    }
}
