// Stands in for the cloud SDK's cloud: users, their homes and members, and the locks in them with
// their data points (dps), offline passwords and album, all held in memory. Tests drive the cloud
// and its locks through the public methods of the first section.
package com.tuya.smart.home.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.device.bean.UpgradeInfoBean;
import com.tuya.smart.camera.middleware.p2p.TuyaSmartCameraP2P;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IGetOtaInfoCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudStandIn {

    /** An error answer: code and message as the SDK's callbacks hand them on. */
    public static class CloudError extends Exception {
        public final String code;

        public CloudError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        final String uid;
        final String password;
        final Map<String, Object> push = new HashMap<>();

        User(String uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    private static final class Member {
        final long id;
        final String uid;
        final boolean admin;
        final String nickName;
        int status; // 1 invited, 2 accepted

        Member(long id, String uid, boolean admin, String nickName, int status) {
            this.id = id;
            this.uid = uid;
            this.admin = admin;
            this.nickName = nickName;
            this.status = status;
        }
    }

    private static final class Home {
        final long id;
        final String name;
        final String owner;
        final List<Member> members = new ArrayList<>();

        Home(long id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    private static final class Lock {
        final String devId;
        final boolean videoCall;
        final String localKey = randomText(16);
        final Map<String, Object> dps = new LinkedHashMap<>();
        final List<JSONObject> passwords = new ArrayList<>();
        final List<JSONObject> album = new ArrayList<>();
        String name;
        long homeId;
        boolean online = true;
        int angle;
        long videoRequestAt;
        long remoteAt;
        long heard;
        /** In setup: true waits for a hotspot (AP/QR) activator, false for EZ, null for either. */
        Boolean setupAp;

        Lock(String devId, String name, boolean videoCall) {
            this.devId = devId;
            this.name = name;
            this.videoCall = videoCall;
        }
    }

    private static final Random random = new Random();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<Long, Home> homes = new LinkedHashMap<>();
    private static final Map<String, Lock> locks = new LinkedHashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final Map<IDevListener, String> devListeners = new LinkedHashMap<>();
    private static final List<ITuyaHomeChangeListener> homeListeners = new ArrayList<>();
    private static String session;
    private static String wifiSsid;
    private static String wifiPassword;
    private static long nextId = 1000;
    static Context context;

    private CloudStandIn() {
    }

    // ---------------------------------------------------------------- entry points for tests

    /** The router the locks can reach: pairing succeeds only with this SSID and password. */
    public static synchronized void setWifi(String ssid, String password) {
        wifiSsid = ssid;
        wifiPassword = password;
    }

    /** Registers a user with a home of its own unless it exists; returns the user's own home id. */
    public static synchronized long addUser(String uid, String password) {
        if (!users.containsKey(uid)) {
            users.put(uid, new User(uid, password));
            newHome(uid, "Home");
        }
        for (Home h : homes.values()) {
            if (h.owner.equals(uid)) return h.id;
        }
        return 0;
    }

    /**
     * Adds a lock. homeId 0 leaves it in Wi-Fi setup mode until an activator pairs it; otherwise it
     * is bound to that home and online. videoCall true: a doorbell camera lock (low power, dp "149"
     * awake, dp "10" unlock report, dp "45" battery); false: a Wi-Fi video lock (dp "63" video
     * request, dp "50" unlock report).
     */
    public static synchronized void addLock(long homeId, String devId, String name, boolean videoCall) {
        Lock l = new Lock(devId, name, videoCall);
        l.homeId = homeId;
        if (videoCall) {
            l.dps.put("149", false);
            l.dps.put("45", 100);
        }
        locks.put(devId, l);
    }

    /**
     * The lock is told (over Bluetooth) to enter Wi-Fi setup: it leaves its home, if any, and waits
     * for an activator of that kind (ap true: hotspot or QR, false: EZ). A new lock is added first.
     */
    public static synchronized void startSetup(String devId, String name, boolean videoCall, boolean ap) {
        Lock l = locks.get(devId);
        if (l == null) {
            addLock(0, devId, name, videoCall);
            l = locks.get(devId);
        } else if (l.homeId != 0) {
            unbind(l);
        }
        l.setupAp = ap;
    }

    /** The lock reports data points, e.g. {"149":true}, as the device would. */
    public static synchronized void setDps(String devId, String dpJson) {
        Lock l = locks.get(devId);
        if (l != null) report(l, JSON.parseObject(dpJson));
    }

    public static synchronized void setOnline(String devId, boolean online) {
        Lock l = locks.get(devId);
        if (l == null || l.online == online) return;
        l.online = online;
        if (!online) TuyaSmartCameraP2P.closeSessions(devId);
        notifyListeners(l, listener -> listener.onStatusChanged(devId, online));
    }

    /**
     * Someone rings at the lock: it files a photo and clip in its album, then a camera lock wakes
     * and calls the app (returns the call's message id), a Wi-Fi video lock sets dp 63 "00000101".
     */
    public static synchronized String ringDoorbell(String devId) {
        Lock l = locks.get(devId);
        if (l == null || l.homeId == 0 || !l.online) return null;
        addAlbumEntry(l, 1, true);
        if (!l.videoCall) {
            report(l, Collections.singletonMap("63", "00000101"));
            return null;
        }
        if (!awake(l)) report(l, Collections.singletonMap("149", true));
        String msgId = "call" + randomText(12);
        if (accessible(l)) {
            TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance()
                    .generateCallModel(devId, "doorbell", msgId, System.currentTimeMillis());
        }
        return msgId;
    }

    /**
     * Someone types a code on the lock's keypad: a valid offline password opens it (a one-time one
     * is used up then); a clear code drops its password. Returns whether the lock opened.
     */
    public static synchronized boolean typeCode(String devId, String code) {
        Lock l = locks.get(devId);
        if (l == null) return false;
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject p : l.passwords) {
            if (code.equals(p.getString("clearPwd"))) {
                p.put("dropped", true);
                return false;
            }
            if (code.equals(p.getString("pwd")) && !p.getBooleanValue("dropped")
                    && p.getLongValue("gmtStart") <= now && now < p.getLongValue("gmtExpired")) {
                if (p.getLongValue("pwdType") == 1) p.put("dropped", true);
                return true;
            }
        }
        return false;
    }

    /** An event the lock photographs (e.g. eventType 0, anti-prying alarm): the photo goes to its album. */
    public static synchronized void photograph(String devId, int eventType) {
        Lock l = locks.get(devId);
        if (l != null && l.homeId != 0 && l.online) addAlbumEntry(l, eventType, false);
    }

    /** The lock's data points as it last reported them, or null. */
    public static synchronized Map<String, Object> dps(String devId) {
        Lock l = locks.get(devId);
        return l == null ? null : new LinkedHashMap<>(l.dps);
    }

    /** Bytes of talk audio the lock's speaker has played. */
    public static synchronized long heard(String devId) {
        Lock l = locks.get(devId);
        return l == null ? 0 : l.heard;
    }

    /** Another phone of the user answers the doorbell call. */
    public static void answerCallElsewhere(String messageId) {
        TuyaIPCSdk.answeredByOther(messageId);
    }

    /** The doorbell call's state: "ringing", "answered", "ended", or null. */
    public static String callState(String messageId) {
        return TuyaIPCSdk.callState(messageId);
    }

    /** Forgets everything. */
    public static synchronized void reset() {
        users.clear();
        homes.clear();
        locks.clear();
        tokens.clear();
        devListeners.clear();
        homeListeners.clear();
        session = null;
        wifiSsid = null;
        wifiPassword = null;
        nextId = 1000;
        TuyaIPCSdk.reset();
    }

    // ---------------------------------------------------------------- used by the SDK stand-in

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Converts a cloud answer to the caller's class (fastjson); String gets the JSON text. */
    public static <T> T convert(Object result, Class<T> clazz) {
        if (clazz == String.class) {
            return clazz.cast(result instanceof String ? result : JSON.toJSONString(result));
        }
        return JSON.parseObject(JSON.toJSONString(result), clazz);
    }

    static synchronized long login(String uid, String password) throws CloudError {
        if (uid == null || uid.isEmpty()) throw new CloudError("USER_NAME_IS_EMPTY", "no account");
        User u = users.get(uid);
        if (u != null && !u.password.equals(password)) throw new CloudError("USER_PASSWD_WRONG", "wrong password");
        long homeId = addUser(uid, password);
        session = uid;
        return homeId;
    }

    static synchronized void logout() {
        session = null;
    }

    /** SDK shut down: no session, no home listeners. */
    static synchronized void release() {
        session = null;
        homeListeners.clear();
    }

    static synchronized String sessionUid() {
        return session;
    }

    static synchronized void addHomeListener(ITuyaHomeChangeListener listener) {
        homeListeners.add(listener);
    }

    static synchronized void removeHomeListener(ITuyaHomeChangeListener listener) {
        homeListeners.remove(listener);
    }

    static synchronized List<HomeBean> homeList() throws CloudError {
        sessionUser();
        List<HomeBean> list = new ArrayList<>();
        for (Home h : homes.values()) {
            Member m = member(h, session);
            if (m != null) list.add(homeBean(h, m));
        }
        return list;
    }

    static synchronized HomeBean homeDetail(long homeId) throws CloudError {
        Home h = memberHome(homeId);
        return homeBean(h, member(h, session));
    }

    static synchronized HomeBean createHome(String name) throws CloudError {
        sessionUser();
        Home h = newHome(session, name);
        for (ITuyaHomeChangeListener l : homeListeners) post(() -> l.onHomeAdded(h.id));
        return homeBean(h, member(h, session));
    }

    /** The owner deletes the home and resets its locks to setup mode; a member leaves it. */
    static synchronized void dismissHome(long homeId) throws CloudError {
        Home h = memberHome(homeId);
        if (h.owner.equals(session)) {
            for (Lock l : new ArrayList<>(locks.values())) {
                if (l.homeId == homeId) unbind(l);
            }
            homes.remove(homeId);
        } else {
            h.members.remove(member(h, session));
        }
        for (ITuyaHomeChangeListener l : homeListeners) post(() -> l.onHomeRemoved(homeId));
    }

    static synchronized MemberBean addMember(MemberWrapperBean w) throws CloudError {
        Home h = memberHome(w.getHomeId());
        if (!member(h, session).admin) throw new CloudError("PERMISSION_DENIED", "not an admin of the home");
        if (!users.containsKey(w.getAccount())) throw new CloudError("USER_NOT_EXIST", "no such account");
        if (member(h, w.getAccount()) != null) throw new CloudError("USER_IS_IN_FAMILY_GROUP", "already a member");
        Member m = new Member(nextId++, w.getAccount(), w.isAdmin(), w.getNickName(), w.isAutoAccept() ? 2 : 1);
        h.members.add(m);
        return memberBean(h, m);
    }

    static synchronized List<MemberBean> members(long homeId) throws CloudError {
        Home h = memberHome(homeId);
        List<MemberBean> list = new ArrayList<>();
        for (Member m : h.members) list.add(memberBean(h, m));
        return list;
    }

    /** Admins remove others, anyone removes himself; the owner stays. */
    static synchronized void removeMember(long memberId) throws CloudError {
        sessionUser();
        for (Home h : homes.values()) {
            for (Member m : h.members) {
                if (m.id != memberId) continue;
                Member me = member(h, session);
                if (me == null || (!me.admin && me != m) || m.uid.equals(h.owner)) {
                    throw new CloudError("PERMISSION_DENIED", "may not remove this member");
                }
                h.members.remove(m);
                return;
            }
        }
        throw new CloudError("MEMBER_NOT_EXIST", "no such member");
    }

    static synchronized void processInvitation(long homeId, boolean accept) throws CloudError {
        Home h = memberHome(homeId);
        Member me = member(h, session);
        if (accept) {
            me.status = 2;
        } else {
            h.members.remove(me);
        }
    }

    /** The device, when it is in one of the user's homes; else null. */
    static synchronized DeviceBean deviceBean(String devId) {
        Lock l = locks.get(devId);
        return l != null && accessible(l) ? bean(l) : null;
    }

    static synchronized DeviceBean queryDev(String devId) throws CloudError {
        return bean(lock(devId, "DEVICE_NOT_EXIST"));
    }

    static synchronized void rename(String devId, String name) throws CloudError {
        Lock l = lock(devId, "11002");
        l.name = name;
        notifyListeners(l, listener -> listener.onDevInfoUpdate(devId));
    }

    /** The lock leaves its home and goes back to setup mode. */
    static synchronized void removeDevice(String devId) throws CloudError {
        unbind(lock(devId, "11002"));
    }

    /** The app sends data points; the lock takes them and reports them back. */
    static synchronized void publishDps(String devId, String json) throws CloudError {
        Lock l = lock(devId, "11002");
        if (!l.online) throw new CloudError("DEVICE_OFFLINE", "device offline");
        report(l, JSON.parseObject(json));
    }

    /** The lock's firmware: one main module, up to date. */
    public static synchronized void otaInfo(String devId, IGetOtaInfoCallback callback) {
        try {
            lock(devId, "DEVICE_NOT_EXIST");
            List<UpgradeInfoBean> list = new ArrayList<>();
            list.add(new UpgradeInfoBean(0, "main module", "1.0.0", "1.0.0"));
            post(() -> callback.onSuccess(list));
        } catch (CloudError e) {
            post(() -> callback.onFailure(e.code, e.getMessage()));
        }
    }

    static synchronized void listen(String devId, IDevListener listener) {
        devListeners.put(listener, devId);
    }

    static synchronized void unlisten(IDevListener listener) {
        devListeners.remove(listener);
    }

    static synchronized void setPush(String type, boolean on) throws CloudError {
        sessionUser().push.put(type, on);
    }

    static synchronized void registerPush(String alias, String provider) throws CloudError {
        User u = sessionUser();
        u.push.put("alias", alias);
        u.push.put("provider", provider);
    }

    static synchronized String token(long homeId) throws CloudError {
        memberHome(homeId);
        String token = randomText(8);
        tokens.put(token, homeId);
        return token;
    }

    /**
     * A lock in setup mode for this kind of activator (ap: hotspot or QR) joins the token's home
     * when SSID and password are the router's. Null while no lock can join.
     */
    static synchronized DeviceBean activate(String token, String ssid, String password, boolean ap) {
        Long homeId = tokens.get(token);
        if (homeId == null || !homes.containsKey(homeId)) return null;
        if (wifiSsid == null || !wifiSsid.equals(ssid) || !wifiPassword.equals(password)) return null;
        for (Lock l : locks.values()) {
            if (l.homeId == 0 && (l.setupAp == null || l.setupAp == ap)) {
                l.homeId = homeId;
                l.setupAp = null;
                l.online = true;
                return bean(l);
            }
        }
        return null;
    }

    /** A P2P session can reach the lock: it is the user's, online and (camera lock) awake. */
    public static synchronized boolean reachable(String devId) {
        Lock l = locks.get(devId);
        return l != null && accessible(l) && l.online && (!l.videoCall || awake(l));
    }

    public static synchronized boolean lowPower(String devId) {
        Lock l = locks.get(devId);
        return l != null && l.videoCall;
    }

    /** Talk audio reaches the lock's speaker. */
    public static synchronized void play(String devId, int bytes) {
        Lock l = locks.get(devId);
        if (l != null) l.heard += bytes;
    }

    /** Wakes a sleeping camera lock, which reports dp 149 true. */
    public static synchronized void wake(String devId) {
        Lock l = locks.get(devId);
        if (l != null && accessible(l) && l.online && l.videoCall && !awake(l)) {
            report(l, Collections.singletonMap("149", true));
        }
    }

    /** The lock API, by name and version. Every request names the lock by devId. */
    public static synchronized Object api(String name, String version, Map<String, Object> params) throws CloudError {
        sessionUser();
        TuyaHomeSdk.log("api " + name + " " + version + " " + params);
        Lock l = lock(str(params, "devId"), "DEVICE_NOT_EXIST");
        JSONObject out = new JSONObject();
        switch (name + " " + version) {
            case "tuya.m.device.lock.remote.unlock 2.0":
                if (!l.online) throw new CloudError("DEVICE_OFFLINE", "device offline");
                l.remoteAt = System.currentTimeMillis();
                if (bool(params, "open") && bool(params, "confirm")) {
                    // the lock opens and reports it half a second later
                    Map<String, Object> dp = Collections.singletonMap(l.videoCall ? "10" : "50", true);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        synchronized (CloudStandIn.class) {
                            if (locks.get(l.devId) == l && l.online) report(l, dp);
                        }
                    }, 500);
                }
                return true;
            case "tuya.m.device.lock.media.rotate.get 1.0":
                out.put("angle", l.angle);
                return out;
            case "tuya.m.device.lock.media.path 2.0":
                out.put("angle", l.angle);
                if (str(params, "mediaPath") != null) {
                    out.put("mediaUrl", Uri.fromFile(new File(mediaDir(l), str(params, "mediaPath"))).toString());
                }
                return out;
            case "tuya.m.device.lock.album.media.list 1.0":
                JSONArray album = new JSONArray();
                for (int i = l.album.size() - 1; i >= 0; i--) album.add(l.album.get(i));
                out.put("albumList", album);
                return out;
            case "tuya.m.device.lock.dp.upload.time.get 1.0":
                out.put("videoRequestRealtime", l.videoRequestAt);
                out.put("remoteNoDpKey", l.remoteAt);
                out.put("enforceLockUp", 0L);
                return out;
            case "tuya.m.device.lock.auth.list 1.0":
                JSONArray list = new JSONArray();
                for (int i = l.passwords.size() - 1; i >= 0; i--) list.add(authView(l.passwords.get(i)));
                return list;
            case "tuya.m.device.lock.offlinepwd.get 3.0":
                // offline passwords work in whole hours
                JSONObject p = new JSONObject();
                p.put("unlockBindingId", String.valueOf(nextId++));
                p.put("pwd", randomDigits(10));
                p.put("pwdType", num(params, "pwdType"));
                p.put("pwdName", str(params, "pwdName") == null ? "" : str(params, "pwdName"));
                p.put("gmtStart", num(params, "gmtStart") / 3600 * 3600);
                p.put("gmtExpired", num(params, "gmtExpired") / 3600 * 3600);
                p.put("hasClearPwd", false);
                l.passwords.add(p);
                return p;
            case "tuya.m.device.lock.offlinepwd.name.update 2.0":
                password(l, str(params, "unlockBindingId")).put("pwdName", str(params, "pwdName"));
                return true;
            case "tuya.m.device.lock.offlinepwd.revoke 2.0":
                // the clear code of a many-times password; the lock drops the password when it is entered
                JSONObject revoked = password(l, str(params, "unlockBindingId"));
                if (revoked.getLongValue("pwdType") != 0) throw new CloudError("PWD_TYPE_ERROR", "not a many-times password");
                revoked.put("hasClearPwd", true);
                JSONObject clear = new JSONObject(new HashMap<>(revoked));
                clear.put("pwd", randomDigits(10));
                clear.put("pwdName", str(params, "pwdName"));
                revoked.put("clearPwd", clear.getString("pwd"));
                return clear;
            default:
                throw new CloudError("API_NOT_FOUND", name + " " + version);
        }
    }

    // ---------------------------------------------------------------- internals

    private static User sessionUser() throws CloudError {
        if (session == null) throw new CloudError("USER_SESSION_LOSS", "not logged in");
        return users.get(session);
    }

    private static Home newHome(String owner, String name) {
        Home h = new Home(nextId++, name, owner);
        h.members.add(new Member(nextId++, owner, true, owner, 2));
        homes.put(h.id, h);
        return h;
    }

    private static Member member(Home h, String uid) {
        for (Member m : h.members) {
            if (m.uid.equals(uid)) return m;
        }
        return null;
    }

    /** A home the logged-in user belongs to (invited or accepted). */
    private static Home memberHome(long homeId) throws CloudError {
        sessionUser();
        Home h = homes.get(homeId);
        if (h == null || member(h, session) == null) throw new CloudError("PERMISSION_DENIED", "not a member of the home");
        return h;
    }

    private static boolean accessible(Lock l) {
        Home h = homes.get(l.homeId);
        Member m = h == null || session == null ? null : member(h, session);
        return m != null && m.status == 2;
    }

    private static Lock lock(String devId, String missingCode) throws CloudError {
        sessionUser();
        Lock l = devId == null ? null : locks.get(devId);
        if (l == null || !accessible(l)) throw new CloudError(missingCode, "device not found");
        return l;
    }

    private static boolean awake(Lock l) {
        return Boolean.TRUE.equals(l.dps.get("149"));
    }

    private static DeviceBean bean(Lock l) {
        return new DeviceBean(l.devId, l.name, l.online, l.localKey, new LinkedHashMap<>(l.dps));
    }

    private static HomeBean homeBean(Home h, Member m) {
        List<DeviceBean> devices = new ArrayList<>();
        for (Lock l : locks.values()) {
            if (l.homeId == h.id && m.status == 2) devices.add(bean(l));
        }
        return new HomeBean(h.id, h.name, m.status, m.admin, devices);
    }

    private static MemberBean memberBean(Home h, Member m) {
        return new MemberBean(h.id, m.id, m.uid, m.nickName, m.admin);
    }

    private interface Event {
        void send(IDevListener listener);
    }

    private static void notifyListeners(Lock l, Event event) {
        if (!accessible(l)) return;
        for (Map.Entry<IDevListener, String> e : devListeners.entrySet()) {
            if (e.getValue().equals(l.devId)) {
                IDevListener listener = e.getKey();
                post(() -> event.send(listener));
            }
        }
    }

    private static void report(Lock l, Map<String, Object> changed) {
        l.dps.putAll(changed);
        if ("00000101".equals(changed.get("63"))) l.videoRequestAt = System.currentTimeMillis();
        if (l.videoCall && Boolean.FALSE.equals(changed.get("149"))) TuyaSmartCameraP2P.closeSessions(l.devId);
        String text = JSON.toJSONString(changed);
        notifyListeners(l, listener -> listener.onDpUpdate(l.devId, text));
    }

    private static void unbind(Lock l) {
        notifyListeners(l, listener -> listener.onRemoved(l.devId));
        TuyaSmartCameraP2P.closeSessions(l.devId);
        l.homeId = 0;
    }

    private static JSONObject password(Lock l, String unlockBindingId) throws CloudError {
        for (JSONObject p : l.passwords) {
            if (p.getString("unlockBindingId").equals(unlockBindingId)) return p;
        }
        throw new CloudError("PWD_NOT_EXIST", "no such password");
    }

    /** An offline password as the authorisation list shows it; effective 4 = no longer valid. */
    private static JSONObject authView(JSONObject p) {
        JSONObject v = new JSONObject();
        v.put("unlockBindingId", p.getString("unlockBindingId"));
        v.put("name", p.getString("pwdName"));
        v.put("opModeType", 3);
        v.put("opModeSubType", p.getLongValue("pwdType"));
        v.put("effectiveTime", p.getLongValue("gmtStart"));
        v.put("invalidTime", p.getLongValue("gmtExpired"));
        v.put("effective", p.getBooleanValue("dropped") || p.getLongValue("gmtExpired") < System.currentTimeMillis() / 1000 ? 4 : 1);
        JSONObject info = new JSONObject();
        info.put("hasClearPwd", p.getBooleanValue("hasClearPwd"));
        v.put("opModeInfo", info);
        return v;
    }

    private static File mediaDir(Lock l) {
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, "cloud-standin/" + l.devId);
        dir.mkdirs();
        return dir;
    }

    /** The lock files a photo (AES/CBC, the 16-byte IV first), and a clip when asked, in its album. */
    private static void addAlbumEntry(Lock l, int eventType, boolean withClip) {
        String name = "media" + (nextId++);
        String key = randomText(16);
        File pic = new File(mediaDir(l), name + ".jpg");
        File clip = new File(mediaDir(l), name + ".mp4");
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(iv);
            data.write(cipher.doFinal(TuyaCameraView.placeholderJpeg(l.name)));
            write(pic, data.toByteArray());
            if (withClip) write(clip, ("placeholder clip of " + l.devId).getBytes());
        } catch (Exception e) {
            return;
        }
        JSONObject e = new JSONObject();
        e.put("eventType", eventType);
        e.put("fileUrl", Uri.fromFile(pic).toString());
        e.put("fileKey", key);
        if (withClip) {
            e.put("mediaPath", clip.getName());
            e.put("mediaKey", randomText(16));
            e.put("mediaBucket", "standin");
        }
        e.put("uploadTime", System.currentTimeMillis() / 1000);
        l.album.add(e);
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static String str(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }

    private static long num(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
    }

    private static boolean bool(Map<String, Object> params, String key) {
        return Boolean.parseBoolean(String.valueOf(params.get(key)));
    }

    private static String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }
}
