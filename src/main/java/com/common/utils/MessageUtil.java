/*
 * Builds a Message carrying a what code and one integer in arg1.
 */
package com.common.utils;

import android.os.Message;

public class MessageUtil {
    public static Message getMessage(int what, int arg){
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg;
        return msg;
    }
}
