// Stand-in for the Umeng push SDK's PushAgent: an in-process push service. Registration hands out a
// device token, aliases are kept in memory, and deliverMessage/deliverNotificationClick bring a
// message to the app's handlers as the real service would. Callbacks run on the main looper.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private static String appKey;
    private static String messageSecret;

    private final Context context;
    private final Map<String, String> aliases = new HashMap<>();
    private final LinkedList<Integer> shownIds = new LinkedList<>();
    private int nextNotificationId = 1;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
    private Class<? extends UmengMessageService> pushIntentServiceClass;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        // One agent per application (a new application is a new process).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /** Keeps the app key and message secret that register needs. */
    public static void setup(Context context, String key, String secret) {
        appKey = key;
        messageSecret = secret;
    }

    public void setResourcePackageName(String name) {
        resourcePackageName = name;
    }

    /** At most this many notifications stay shown (0: no limit). */
    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void setPushIntentServiceClass(Class<? extends UmengMessageService> cls) {
        pushIntentServiceClass = cls;
    }

    Class<? extends UmengMessageService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    public void register(final UPushRegisterCallback callback) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (appKey == null || messageSecret == null) {
                    callback.onFailure("-1", "PushAgent.setup was not called");
                    return;
                }
                SharedPreferences sp = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
                String token = sp.getString("device_token", null);
                if (token == null) {
                    // In this stub the device token is a random UUID kept in the app's shared
                    // preferences. Umeng instead gets the device token from its server when the
                    // device registers.
                    token = UUID.randomUUID().toString().replace("-", "");
                    sp.edit().putString("device_token", token).apply();
                }
                callback.onSuccess(token);
            }
        });
    }

    /** The device token from register, or "" before the first registration. */
    public String getRegistrationId() {
        return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE).getString("device_token", "");
    }

    public void setAlias(final String alias, final String type, final UTrack.ICallBack callback) {
        main().post(new Runnable() {
            @Override
            public void run() {
                // In this stub the alias lives only in this in-memory map, so no server learns of
                // it and it is lost when the process ends. Umeng instead binds the alias to the
                // device on its server.
                aliases.put(type, alias);
                callback.onMessage(true, "alias " + alias + " set for " + type);
            }
        });
    }

    public void deleteAlias(final String alias, final String type, final UTrack.ICallBack callback) {
        main().post(new Runnable() {
            @Override
            public void run() {
                boolean removed = alias.equals(aliases.get(type));
                if (removed) {
                    aliases.remove(type);
                }
                callback.onMessage(removed, removed ? "alias " + alias + " deleted" : "no alias " + alias + " for " + type);
            }
        });
    }

    /** The alias last set for a type, or null. */
    public String getAlias(String type) {
        return aliases.get(type);
    }

    void showNotification(Context context, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = nextNotificationId++;
        nm.notify(id, notification);
        shownIds.add(id);
        while (displayNotificationNumber > 0 && shownIds.size() > displayNotificationNumber) {
            nm.cancel(shownIds.removeFirst());
        }
    }

    /** Push service side: a message (Umeng JSON: display_type, body{title,text,custom,activity}) arrives. */
    public static void deliverMessage(Context context, String json) {
        final PushAgent agent = getInstance(context);
        final UMessage msg = parse(json);
        main().post(new Runnable() {
            @Override
            public void run() {
                if ("custom".equals(msg.display_type)) {
                    agent.messageHandler.dealWithCustomMessage(agent.context, msg);
                } else {
                    agent.messageHandler.dealWithNotificationMessage(agent.context, msg);
                }
            }
        });
    }

    /** Push service side: the user taps the notification of a message. */
    public static void deliverNotificationClick(Context context, String json) {
        final PushAgent agent = getInstance(context);
        final UMessage msg = parse(json);
        main().post(new Runnable() {
            @Override
            public void run() {
                agent.clickHandler.handleMessage(agent.context, msg);
            }
        });
    }

    private static UMessage parse(String json) {
        try {
            return new UMessage(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a push message: " + json, e);
        }
    }
}
