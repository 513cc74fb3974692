// Stand-in for the push SDK's (agoo) vendor-channel click activity: a vendor notification click comes
// in as an Intent, the registered vendor listeners parse the Umeng message out of it, and the message
// goes to the Umeng notification click handler.
package com.taobao.agoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseNotifyClickActivity extends Activity {
    public interface INotifyListener {
        String parseMsgFromIntent(Intent intent);

        String getMsgSource();
    }

    private static final List<INotifyListener> LISTENERS = new ArrayList<>();

    public static void addNotifyListener(INotifyListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deliverClick(this, getIntent());
        finish();
    }

    /**
     * A vendor channel's notification click. The first listener that parses a message from the
     * intent wins; returns that listener's source name, or null when none could.
     */
    public static String deliverClick(Context context, Intent intent) {
        List<INotifyListener> listeners;
        synchronized (LISTENERS) {
            listeners = new ArrayList<>(LISTENERS);
        }
        for (INotifyListener l : listeners) {
            String msg = l.parseMsgFromIntent(intent);
            if (msg != null) {
                PushAgent.deliverNotificationClick(context, msg);
                return l.getMsgSource();
            }
        }
        return null;
    }
}
