/*
 * Persists app settings and login data as typed entries in one private preferences file named
 * data_sp, using static get/set pairs that all open the file through one private helper. Each
 * getter reads one key and returns a hard-coded default when the key is absent. Each setter opens
 * an editor, writes one key and commits synchronously, so later getters in the same process see
 * the value once the setter returns. A few pairs take the key from the caller or build it from a
 * prefix plus a suffix, so those entries share one key space with the fixed keys. deleteAll
 * overwrites most fixed keys with caller-supplied values in a single commit and removes the stored
 * lock version entries.
 */
package com.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.application.MainApplication;

public class SpUtils {

    /**
     * Every accessor goes through this helper, so all entries live in the same file and the
     * Context only locates it. The flags combine private access with the multi-process mode, under
     * which the framework rechecks the file on disk when the preferences are fetched.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);

    }

    /**
     * File name and key strings. Changing any of them leaves previously stored values unreachable,
     * because the getters then fall back to their defaults.
     */
    private static final String SP_NAME = "data_sp";
    private static final String KEY_LOGIN_STATUS = "login_status";
    private static final String KEY_TUYA_FAMILY_PUSH_STATUS = "tuya_family_push_status";
    private static final String KEY_TUYA_MARKETING_PUSH_STATUS = "tuya_marketing_push_status";
    private static final String KEY_TUYA_NOTIFY_PUSH_STATUS = "tuya_notify_push_status";
    private static final String KEY_VIDEO_STATE = "video_state";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PSD = "psd";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CITY = "city";
    private static final String KEY_POWERMODE = "power_mode";
    private static final String KEY_PSD_MULT = "psd_mult";
    private static final String KEY_INCLINED_TONGUE_RELEASE = "inclined_tongue_release";
    private static final String KEY_AUTO_LOCK = "auto_lock";
    private static final String KEY_BODY_SENSOR = "body_sensor";
    private static final String KEY_ACTION_AFTER_DOORBELL = "action_after_doorbell";
    private static final String KEY_ACTIVE_MODE = "active_mode";
    private static final String KEY_SOUND_LEVEL = "sound_level";
    private static final String KEY_FACE = "face";
    private static final String KEY_SELF_FIRING_LOCK = "self_firing_lock";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_KEEP_OPEN = "keep_open";
    private static final String KEY_MOTOR_ROTATION_DIRECTION = "direction";
    private static final String KEY_INCLINED_TONGUE_RESET = "inclined_tongue_reset";
    private static final String KEY_SHOW_TIP = "show_tip";
    private static final String Key_PRIVACY_POLICY_TIPS="privacy_policy_tips";
    private static final String ALLOW_FINGER = "allow_finger";
    private static final String ALLOW_GESTURE = "allow_gesture";
    private static final String GESTURE_PSD = "gesture_psd";
    /**
     * Used as a prefix, not as a full key: setLockVersion appends a type to it, and deleteAll
     * removes every key that starts with this text.
     */
    private static final String KEY_LOCK_VERSION = "lock_version";
    private static final String KEY_PICK_STATUS = "pick_status";
    private static final String KEY_SET_MOTOR_TORQUE="key_set_motor_torque";

    /**
     * Both flags are also written by deleteAll, but their getters disagree on the default for an
     * absent key: false for the first, true for the second.
     */
    private static final String KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED="update_box_is_not_prompted";
    private static final String KEY_SET_DELETING_INSTALLATION_PACKAGE="deleting_installation_package";

    public static boolean getPrivacyPolicyTip(Context context) {
        return getSharedPreferences(context).getBoolean(Key_PRIVACY_POLICY_TIPS, false);
    }

    public static void setPrivacyPolicyTip(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(Key_PRIVACY_POLICY_TIPS, status);
        // commit() writes to disk before returning, so the calling thread waits for the write.
        // Every setter in this class follows the same edit, put, commit pattern.
        editor.commit();
    }

    public static boolean getLoginStatus(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_LOGIN_STATUS, false);
    }

    public static void setLoginStatus(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_LOGIN_STATUS, status);
        editor.commit();
    }

    public static boolean getVideostate(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_VIDEO_STATE, false);
    }

    public static void setVideostate(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_VIDEO_STATE, status);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored. Storing a null text removes the key, after which this
     * returns null again.
     */
    public static String getAccount(Context context) {
        return getSharedPreferences(context).getString(KEY_ACCOUNT, null);
    }

    public static void setAccount(Context context, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_ACCOUNT, text);
        editor.commit();
    }

    /**
     * Same null default as the account. deleteAll writes its msg argument here.
     */
    public static String getPsd(Context context) {
        return getSharedPreferences(context).getString(KEY_PSD, null);
    }

    public static void setPsd(Context context, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_PSD, text);
        editor.commit();
    }

    public static String getEmail(Context context) {
        return getSharedPreferences(context).getString(KEY_EMAIL, null);
    }

    public static void setEmail(Context context, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_EMAIL, text);
        editor.commit();
    }

    public static String getCity(Context context) {
        return getSharedPreferences(context).getString(KEY_CITY, null);
    }

    public static void setCity(Context context, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_CITY, text);
        editor.commit();
    }


    /**
     * Defaults to 1 when unset, unlike most int settings here, which default to 0. deleteAll
     * writes its index argument, so after deleteAll(context, 0, ...) this returns 0, not 1.
     */
    public static int getPowerMode(Context context) {
        return getSharedPreferences(context).getInt(KEY_POWERMODE, 1);
    }

    public static void setPowerMode(Context context, int index) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_POWERMODE, index);
        editor.commit();
    }

    public static int getPsdMulti(Context context) {
        return getSharedPreferences(context).getInt(KEY_PSD_MULT, 0);
    }

    public static void setPsdMulti(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_PSD_MULT, status);
        editor.commit();
    }

    public static int getInclinedTongueRelease(Context context) {
        // Default is 3 when the key is absent; getInclinedTongueReset uses the same default. Any
        // int is stored without a range check.
        return getSharedPreferences(context).getInt(KEY_INCLINED_TONGUE_RELEASE, 3);
    }

    public static void setInclinedTongueRelease(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_INCLINED_TONGUE_RELEASE, status);
        editor.commit();
    }

    public static int getAutoLock(Context context) {
        return getSharedPreferences(context).getInt(KEY_AUTO_LOCK, 0);
    }

    public static void setAutoLock(Context context, int status) {

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_AUTO_LOCK, status);
        editor.commit();
    }

    public static int getBodySensor(Context context) {
        return getSharedPreferences(context).getInt(KEY_BODY_SENSOR, 1);
    }

    public static void setBodySensor(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_BODY_SENSOR, status);
        editor.commit();
    }

    /**
     * Defaults to 2 when unset. The setter stores any int unchanged.
     */
    public static int getSountLevel(Context context) {
        return getSharedPreferences(context).getInt(KEY_SOUND_LEVEL, 2);
    }

    public static void setSountLevel(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SOUND_LEVEL, status);
        editor.commit();
    }

    public static int getFace(Context context) {
        return getSharedPreferences(context).getInt(KEY_FACE, 1);
    }

    public static void setFace(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_FACE, status);
        editor.commit();
    }

    public static int getSelfFiringLock(Context context) {
        return getSharedPreferences(context).getInt(KEY_SELF_FIRING_LOCK, 0);
    }

    public static void setSelfFiringLock(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SELF_FIRING_LOCK, status);
        editor.commit();
    }

    public static int getPickStatus(Context context) {
        return getSharedPreferences(context).getInt(KEY_PICK_STATUS, 0);
    }

    public static void setPickStatus(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_PICK_STATUS, status);
        editor.commit();
    }

    public static int getLanguage(Context context) {
        return getSharedPreferences(context).getInt(KEY_LANGUAGE, 0);
    }

    public static void setLanguage(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_LANGUAGE, status);
        editor.commit();
    }

    public static int getKeepOpen(Context context) {
        return getSharedPreferences(context).getInt(KEY_KEEP_OPEN, 0);
    }

    public static void setKeepOpen(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_KEEP_OPEN, status);
        editor.commit();
    }

    public static int getMotorRotationDirection(Context context) {
        return getSharedPreferences(context).getInt(KEY_MOTOR_ROTATION_DIRECTION, 0);
    }

    public static void setMotorRotationDirection(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_MOTOR_ROTATION_DIRECTION, status);
        editor.commit();
    }

    public static int getInclinedTongueReset(Context context) {
        return getSharedPreferences(context).getInt(KEY_INCLINED_TONGUE_RESET, 3);
    }

    public static void setInclinedTongueReset(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_INCLINED_TONGUE_RESET, status);
        editor.commit();
    }

    public static int getActionAfterDoorbell(Context context) {
        return getSharedPreferences(context).getInt(KEY_ACTION_AFTER_DOORBELL, 0);
    }

    public static void setActionAfterDoorbell(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_ACTION_AFTER_DOORBELL, status);
        editor.commit();
    }

    public static int getActiveMode(Context context) {
        return getSharedPreferences(context).getInt(KEY_ACTIVE_MODE, 0);
    }

    public static void setActiveMode(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_ACTIVE_MODE, status);
        editor.commit();
    }

    /**
     * Besides getDeletingInstallationPackage, this is the only boolean here that defaults to true.
     * A deleteAll with status false therefore turns it off rather than restoring the default.
     */
    public static boolean getShowTip(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SHOW_TIP, true);
    }

    public static void setShowTip(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_TIP, status);
        editor.commit();
    }

    public static boolean getAllowFinger(Context context) {
        return getSharedPreferences(context).getBoolean(ALLOW_FINGER, false);
    }

    public static void setAllowFinger(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(ALLOW_FINGER, status);
        editor.commit();
    }

    public static boolean getAllowGesture(Context context) {
        return getSharedPreferences(context).getBoolean(ALLOW_GESTURE, false);
    }

    public static void setAllowGesture(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(ALLOW_GESTURE, status);
        editor.commit();
    }

    /**
     * Returns null when no gesture text is stored. deleteAll writes its msg argument here.
     */
    public static String getGesturePsd(Context context) {
        return getSharedPreferences(context).getString(GESTURE_PSD, null);
    }

    public static void setGesturePsd(Context context, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(GESTURE_PSD, text);
        editor.commit();
    }

    /**
     * The caller's string is the key itself, so a code equal to a fixed key such as "account"
     * reads that entry instead. Returns null when the key is absent.
     */
    public static String getActiveCode(Context context, String activeCode) {
        return getSharedPreferences(context).getString(activeCode, null);
    }

    /**
     * Writes value under the caller's code as the key; passing the same code to getActiveCode
     * reads it back. deleteAll touches such an entry only when its msg argument equals the code,
     * and then stores msg as the value.
     */
    public static void setActivieCode(Context context, String code, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(code, value);
        editor.commit();
    }

    /**
     * The key is the prefix plus type: type "A" reads "lock_versionA". A null type yields
     * "lock_versionnull" through string concatenation.
     */
    public static String getLockVersion(Context context, String type) {
        return getSharedPreferences(context).getString(KEY_LOCK_VERSION + type, null);
    }


    public static void setLockVersion(Context context, String type, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(KEY_LOCK_VERSION + type, value);
        editor.commit();
    }

    public static boolean getTuyaFamilyPushStatus(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_TUYA_FAMILY_PUSH_STATUS, false);
    }

    public static void setTuyaFamilyPushStatus(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_TUYA_FAMILY_PUSH_STATUS, status);
        editor.commit();
    }

    public static boolean getTuyaMarketPushStatus(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_TUYA_MARKETING_PUSH_STATUS, false);
    }

    public static void setTuyaMarketPushStatus(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_TUYA_MARKETING_PUSH_STATUS, status);
        editor.commit();
    }

    public static boolean getTuyaNotifyPushStatus(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_TUYA_NOTIFY_PUSH_STATUS, false);
    }

    public static void setTuyaNotifyPushStatus(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_TUYA_NOTIFY_PUSH_STATUS, status);
        editor.commit();
    }

    /**
     * Resets stored settings through one editor and one commit. Each string key it lists gets msg,
     * each int key gets index and each boolean key gets status, so the individual getter defaults
     * are not restored. Keys it never writes keep their values: the video state, the three
     * push-status flags, log slots and caller-keyed entries.
     */
    public static void deleteAll(Context context, int index, String msg, boolean status) {

        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Login status takes status, so passing false makes getLoginStatus return false
        // afterwards. When msg is null, each putString of msg into a fixed key below removes that
        // key, per the editor's null-value rule.
        editor.putBoolean(KEY_LOGIN_STATUS, status);
        editor.putString(KEY_PSD, msg);
        editor.putString(KEY_ACCOUNT, msg);
        editor.putString(KEY_EMAIL, msg);
        editor.putString(KEY_CITY, msg);

        // Every int setting gets the same index, including power mode, body sensor and face, whose
        // getters default to 1, and the tongue settings, which default to 3.
        editor.putInt(KEY_POWERMODE, index);
        editor.putInt(KEY_PSD_MULT, index);
        editor.putInt(KEY_INCLINED_TONGUE_RELEASE, index);
        editor.putInt(KEY_AUTO_LOCK, index);
        editor.putInt(KEY_BODY_SENSOR, index);
        editor.putInt(KEY_SOUND_LEVEL, index);
        editor.putInt(KEY_FACE, index);
        editor.putInt(KEY_SELF_FIRING_LOCK, index);

        editor.putInt(KEY_MOTOR_ROTATION_DIRECTION, index);
        editor.putInt(KEY_INCLINED_TONGUE_RESET, index);
        editor.putInt(KEY_ACTION_AFTER_DOORBELL, index);
        editor.putInt(KEY_ACTIVE_MODE, index);

        editor.putBoolean(KEY_SHOW_TIP, status);

        editor.putBoolean(ALLOW_FINGER, status);
        editor.putBoolean(ALLOW_GESTURE, status);
        editor.putString(GESTURE_PSD, msg);

        // Writes an entry whose key and value are both msg. This overlaps the caller-keyed entries
        // of setActivieCode and setWiFiName when msg equals one of their keys.
        editor.putString(msg, msg);
        // The key set comes from the already committed file, so it lists only lock version entries
        // that existed before this call. Each match is queued for removal in the same editor and
        // takes effect at the final commit. The prefix test also matches any other key that begins
        // with the same text.
        for (String key : getSharedPreferences(context).getAll().keySet()) {
            if (key.startsWith(KEY_LOCK_VERSION)) {
                editor.remove(key);
            }
        }

        // Language, keep-open and pick status also take index even though they come after the
        // removal loop. The order of puts on distinct keys does not matter, because nothing is
        // applied before commit.
        editor.putInt(KEY_PICK_STATUS, index);
        editor.putInt(KEY_LANGUAGE, index);
        editor.putInt(KEY_KEEP_OPEN, index);

        editor.putBoolean(Key_PRIVACY_POLICY_TIPS, status);

        editor.putInt(KEY_SET_MOTOR_TORQUE, index);
        editor.putBoolean(KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED, status);
        editor.putBoolean(KEY_SET_DELETING_INSTALLATION_PACKAGE,status);

        // One commit applies all the queued writes and removals as a single batch.
        editor.commit();

    }


    /**
     * The caller chooses the key, so WiFi names share the key space with every other entry.
     * Storing a null name removes that key.
     */
    public static void setWiFiName(Context context, String key, String name) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, name);
        editor.commit();
    }

    public static String getWiFiName(Context context, String key) {
        return getSharedPreferences(context).getString(key, null);
    }

    /**
     * Defaults to 1 when unset. deleteAll overwrites it with its index argument.
     */
    public static int getMotorTorque(Context context) {
        return getSharedPreferences(context).getInt(KEY_SET_MOTOR_TORQUE, 1);
    }

    public static void setMotorTorque(Context context, int status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(KEY_SET_MOTOR_TORQUE, status);
        editor.commit();
    }


    /**
     * Prefix for numbered log slots: index 3 maps to key KEY_LOG_3, and a negative index gives
     * keys such as KEY_LOG_-1.
     */
    private static final String KEY_LOG = "KEY_LOG_";

    /**
     * Takes no Context and uses MainApplication.getInstance() instead, so that instance must be
     * available when this is called. Writing a slot that already exists overwrites its text.
     */
    public static void setLog(int index, String text) {
        SharedPreferences.Editor editor = getSharedPreferences(MainApplication.getInstance()).edit();
        editor.putString(KEY_LOG + index, text);
        editor.commit();
    }

    /**
     * Returns null for a slot that was never written. deleteAll does not clear log slots.
     */
    public static String getLog(int index) {
        return getSharedPreferences(MainApplication.getInstance()).getString(KEY_LOG + index, null);
    }


    public static void setUpdateBoxIsNotPrompted(Context context, boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED, flag);
        editor.commit();
    }

    /**
     * Reads false when the key is absent. deleteAll stores its status argument here.
     */
    public static boolean getUpdateBoxIsNotPrompted(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SET_UPDATE_BOX_IS_NOT_PROMPTED,
                false);
    }


    public static void setDeletingInstallationPackage(Context context, boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_SET_DELETING_INSTALLATION_PACKAGE, flag);
        editor.commit();
    }

    /**
     * Unlike the other flags, this one reads true when the key is absent, so it stays true until
     * setDeletingInstallationPackage stores false or deleteAll stores a false status.
     */
    public static boolean getDeletingInstallationPackage(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SET_DELETING_INSTALLATION_PACKAGE,
                true);
    }

}
