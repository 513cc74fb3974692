// Stand-in for the Tencent push (TPNS) manager: an in-process push service. registerPush hands out a
// token, upsertAccounts binds accounts to it (callbacks on the main looper), and
// deliverNotificationClick broadcasts a notification click to the app's XGPushBaseReceiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The token, once made, is reused by every later registerPush for the life of the process, and
 * bound account names are only ever added, never removed; the context argument of registerPush and
 * upsertAccounts is ignored and no call reaches a push server, unlike the Tencent SDK.
 */
public class XGPushManager {
    public enum AccountType {
        UNKNOWN(0);

        private final int value;

        AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class AccountInfo {
        public final int accountType;
        public final String accountName;

        public AccountInfo(int accountType, String accountName) {
            this.accountType = accountType;
            this.accountName = accountName;
        }
    }

    private static String token;
    private static final List<String> ACCOUNTS = new ArrayList<>();

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                }
                callback.onSuccess(token, 0);
            }
        });
    }

    public static void upsertAccounts(Context context, final List<AccountInfo> accounts, final XGIOperateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onFail(null, -1, "not registered");
                    return;
                }
                List<String> names = new ArrayList<>();
                for (AccountInfo a : accounts) {
                    if (!ACCOUNTS.contains(a.accountName)) {
                        ACCOUNTS.add(a.accountName);
                    }
                    names.add(a.accountName);
                }
                callback.onSuccess(names, 0);
            }
        });
    }

    /** The accounts bound to this device's token. */
    public static List<String> getAccounts() {
        return new ArrayList<>(ACCOUNTS);
    }

    /** Push service side: the user clicks a notification with this title, content and activity URI. */
    public static void deliverNotificationClick(Context context, String title, String content, String activityName) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_KIND, XGPushBaseReceiver.KIND_CLICK);
        intent.putExtra(XGPushBaseReceiver.EXTRA_TITLE, title);
        intent.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ACTIVITY, activityName);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ACTION_TYPE, NotificationAction.clicked.getType());
        context.sendBroadcast(intent);
    }
}
