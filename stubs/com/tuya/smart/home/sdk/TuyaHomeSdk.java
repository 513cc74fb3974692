// Stands in for the cloud SDK's entry point: each manager forwards to the in-memory cloud
// (CloudStandIn) and calls back on the main thread.
package com.tuya.smart.home.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.log.ILogInterception;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.push.PushType;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import java.util.List;
import java.util.Map;

public class TuyaHomeSdk {
    private static final UserManager USER = new UserManager();
    private static final HomeManager HOMES = new HomeManager();
    private static final ActivatorManager ACTIVATOR = new ActivatorManager();
    private static final MemberManager MEMBERS = new MemberManager();
    private static final PushManager PUSH = new PushManager();
    private static final RequestManager REQUEST = new RequestManager();
    private static final ITuyaHomeDataManager DATA = new ITuyaHomeDataManager() {
        @Override
        public DeviceBean getDeviceBean(String devId) {
            return CloudStandIn.deviceBean(devId);
        }

        @Override
        public void queryDev(String devId, ITuyaDataCallback<DeviceBean> callback) {
            answer(() -> CloudStandIn.queryDev(devId), callback::onSuccess, callback::onError);
        }
    };
    private static boolean debugMode;
    private static ILogInterception logInterception;

    /**
     * Only hands the application to the in-memory cloud here, whereas the SDK's init also reads
     * the app key and secret from the manifest and sets up its network layer.
     */
    public static void init(Application application) {
        CloudStandIn.context = application;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setLogInterception(int level, ILogInterception interception) {
        logInterception = interception;
    }

    /** Ends the session and drops the home listeners. */
    public static void onDestroy() {
        CloudStandIn.release();
    }

    static void log(String msg) {
        if (debugMode && logInterception != null) logInterception.log(Log.INFO, "TuyaHomeSdk", msg);
    }

    public static UserManager getUserInstance() {
        return USER;
    }

    public static HomeManager getHomeManagerInstance() {
        return HOMES;
    }

    public static Home newHomeInstance(long homeId) {
        return new Home(homeId);
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new Device(devId);
    }

    public static ITuyaHomeDataManager getDataInstance() {
        return DATA;
    }

    public static ActivatorManager getActivatorInstance() {
        return ACTIVATOR;
    }

    public static MemberManager getMemberInstance() {
        return MEMBERS;
    }

    public static PushManager getPushInstance() {
        return PUSH;
    }

    public static RequestManager getRequestInstance() {
        return REQUEST;
    }

    private interface Call<T> {
        T run() throws CloudStandIn.CloudError;
    }

    private interface Done<T> {
        void run(T value);
    }

    private interface Fail {
        void run(String code, String msg);
    }

    /** Asks the cloud now and answers on the main thread. */
    private static <T> void answer(Call<T> call, Done<T> done, Fail fail) {
        // In this stub the cloud call runs on the caller's thread before answer returns, and only
        // the callback is posted to the main thread; the SDK makes its network requests in the
        // background.
        try {
            T value = call.run();
            CloudStandIn.post(() -> done.run(value));
        } catch (CloudStandIn.CloudError e) {
            CloudStandIn.post(() -> fail.run(e.code, e.getMessage()));
        }
    }

    public static class UserManager {
        /** Logs the user in, registering it (with a home of its own) on first use. */
        public void loginOrRegisterWithUid(String countryCode, String uid, String password, boolean createHome, IUidLoginCallback callback) {
            // countryCode and createHome are ignored in this stub, whereas the SDK creates a
            // default home for the user only when createHome is true.
            answer(() -> CloudStandIn.login(uid, password), homeId -> callback.onSuccess(new User(uid), homeId), callback::onError);
        }

        /**
         * Logs out locally and never calls onError in this stub, whereas the SDK asks the cloud
         * and can report a failure.
         */
        public void logout(ILogoutCallback callback) {
            CloudStandIn.logout();
            CloudStandIn.post(callback::onSuccess);
        }

        /** The logged-in user, or null. */
        public User getUser() {
            String uid = CloudStandIn.sessionUid();
            return uid == null ? null : new User(uid);
        }
    }

    public static class HomeManager {
        public void queryHomeList(ITuyaGetHomeListCallback callback) {
            answer(CloudStandIn::homeList, callback::onSuccess, callback::onError);
        }

        public void createHome(String name, double lon, double lat, String geoName, List<String> rooms, ITuyaHomeResultCallback callback) {
            // lon, lat, geoName and rooms are ignored in this stub, whereas the SDK stores the
            // home's location and creates the listed rooms.
            answer(() -> CloudStandIn.createHome(name), callback::onSuccess, callback::onError);
        }

        public void registerTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
            CloudStandIn.addHomeListener(listener);
        }

        public void unRegisterTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
            CloudStandIn.removeHomeListener(listener);
        }
    }

    public static class Home {
        private final long homeId;

        Home(long homeId) {
            this.homeId = homeId;
        }

        public void getHomeDetail(ITuyaHomeResultCallback callback) {
            answer(() -> CloudStandIn.homeDetail(homeId), callback::onSuccess, callback::onError);
        }

        public void dismissHome(IResultCallback callback) {
            answer(() -> {
                CloudStandIn.dismissHome(homeId);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }
    }

    private static class Device implements ITuyaDevice {
        private final String devId;
        private IDevListener listener;

        Device(String devId) {
            this.devId = devId;
        }

        @Override
        public void registerDevListener(IDevListener listener) {
            unRegisterDevListener();
            this.listener = listener;
            CloudStandIn.listen(devId, listener);
        }

        @Override
        public void unRegisterDevListener() {
            if (listener != null) CloudStandIn.unlisten(listener);
            listener = null;
        }

        @Override
        public void publishDps(String dps, IResultCallback callback) {
            answer(() -> {
                CloudStandIn.publishDps(devId, dps);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }

        @Override
        public void renameDevice(String name, IResultCallback callback) {
            answer(() -> {
                CloudStandIn.rename(devId, name);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }

        @Override
        public void removeDevice(IResultCallback callback) {
            answer(() -> {
                CloudStandIn.removeDevice(devId);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }

        @Override
        public void onDestroy() {
            unRegisterDevListener();
        }
    }

    public static class ActivatorManager {
        /** A pairing token for the home: the device that uses it joins that home. */
        public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
            answer(() -> CloudStandIn.token(homeId), callback::onSuccess, callback::onFailure);
        }

        public ITuyaActivator newActivator(ActivatorBuilder b) {
            return new Activator(b.ssid, b.password, b.token, b.timeOut, b.activatorModel == ActivatorModelEnum.TY_AP, b.listener, null);
        }

        public ITuyaActivator newMultiActivator(ActivatorBuilder b) {
            return new Activator(b.ssid, b.password, b.token, b.timeOut, b.activatorModel == ActivatorModelEnum.TY_AP, b.listener, null);
        }

        /** The camera lock reads SSID, password and token from the QR code, as in hotspot setup. */
        public ITuyaCameraDevActivator newCameraDevActivator(TuyaCameraActivatorBuilder b) {
            return new Activator(b.ssid, b.password, b.token, b.timeOut, true, null, b.listener);
        }
    }

    /**
     * Hands the Wi-Fi credentials and token to a lock in setup mode; checks each second whether a
     * lock has joined the home, and gives up after the time-out.
     */
    private static class Activator implements ITuyaActivator, ITuyaCameraDevActivator {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final String ssid;
        private final String password;
        private final String token;
        private final long timeOutSeconds;
        private final boolean ap;
        private final ITuyaSmartActivatorListener listener;
        private final ITuyaSmartCameraActivatorListener cameraListener;
        private final Runnable check = this::check;
        private long deadline;

        Activator(String ssid, String password, String token, long timeOutSeconds, boolean ap,
                  ITuyaSmartActivatorListener listener, ITuyaSmartCameraActivatorListener cameraListener) {
            this.ssid = ssid;
            this.password = password;
            this.token = token;
            this.timeOutSeconds = timeOutSeconds;
            this.ap = ap;
            this.listener = listener;
            this.cameraListener = cameraListener;
        }

        /** The QR code's content: SSID, password and token as JSON. */
        @Override
        public void createQRCode() {
            JSONObject qr = new JSONObject();
            qr.put("s", ssid);
            qr.put("p", password);
            qr.put("t", token);
            handler.post(() -> cameraListener.onQRCodeSuccess(qr.toJSONString()));
        }

        @Override
        public void start() {
            handler.removeCallbacks(check);
            deadline = SystemClock.uptimeMillis() + timeOutSeconds * 1000;
            handler.postDelayed(check, 1000);
        }

        /**
         * onStep is never called in this stub, whereas the SDK reports pairing progress through it
         * before onActiveSuccess.
         */
        private void check() {
            DeviceBean bean = CloudStandIn.activate(token, ssid, password, ap);
            if (bean != null) {
                if (listener != null) listener.onActiveSuccess(bean);
                if (cameraListener != null) cameraListener.onActiveSuccess(bean);
            } else if (SystemClock.uptimeMillis() >= deadline) {
                if (listener != null) listener.onError("ACTIVATE_TIMEOUT", "no device joined");
                if (cameraListener != null) cameraListener.onError("ACTIVATE_TIMEOUT", "no device joined");
            } else {
                handler.postDelayed(check, 1000);
            }
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static class MemberManager {
        public void addMember(MemberWrapperBean member, ITuyaDataCallback<MemberBean> callback) {
            answer(() -> CloudStandIn.addMember(member), callback::onSuccess, callback::onError);
        }

        public void queryMemberList(long homeId, ITuyaGetMemberListCallback callback) {
            answer(() -> CloudStandIn.members(homeId), callback::onSuccess, callback::onError);
        }

        public void removeMember(long memberId, IResultCallback callback) {
            answer(() -> {
                CloudStandIn.removeMember(memberId);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }

        /** Accepts or refuses the invitation to the home. */
        public void processInvitation(long homeId, boolean accept, IResultCallback callback) {
            answer(() -> {
                CloudStandIn.processInvitation(homeId, accept);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }
    }

    public static class PushManager {
        public void setPushStatusByType(PushType type, boolean on, ITuyaDataCallback<Boolean> callback) {
            answer(() -> {
                CloudStandIn.setPush(type.name(), on);
                return true;
            }, callback::onSuccess, callback::onError);
        }

        /** Registers the phone for the user's pushes under alias, through the provider's channel. */
        public void registerDevice(String alias, String provider, IResultCallback callback) {
            answer(() -> {
                CloudStandIn.registerPush(alias, provider);
                return null;
            }, v -> callback.onSuccess(), callback::onError);
        }
    }

    public static class RequestManager {
        /** One cloud API call; the answer converted to clazz (String: the JSON text). */
        public <T> void requestWithApiName(String apiName, String version, Map<String, Object> params, Class<T> clazz, ITuyaDataCallback<T> callback) {
            answer(() -> CloudStandIn.convert(CloudStandIn.api(apiName, version, params), clazz), callback::onSuccess, callback::onError);
        }
    }
}
