/*
 * Keeps one MQTT connection for the logged-in user over mutual TLS, sends requests to gateways and
 * routes their replies into the shared device list and one listener. init builds a Paho Android
 * client named after the account or email and connects with certificates read from the app's
 * assets; a successful connect subscribes to per-gateway and per-user topics through initSub.
 * messageArrived filters each payload by topic and JSON content, updates online or photo state in
 * RunStatus.userInfo.devices and forwards the payload to the RollupMqttCallback. sendMqttRequest
 * subscribes to the reply topic, publishes, and registers a 20-second timer in MqttTimerPool; a
 * reply cancels the timer, and if it fires the listener hears of a timeout. release cancels the
 * timers and drops the client, so the next init or mqttCheckConnection builds a new one.
 */
package com.common.mymqtt;

import android.os.Build;

import com.common.application.MainApplication;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.service.BackService;
import com.common.utils.MyLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttManager {

    private static final String TAG = MqttManager.class.getSimpleName();

    /**
     * Created on first use by getInstance; the client, listener and reconnect timer live on this
     * one object, so every caller and every nested callback shares the same state.
     */
    private static MqttManager instance;
    /**
     * The broker address comes from the system property "host.mqtt" when it is set, otherwise from
     * the built-in default; the ssl scheme is why mqttConnect supplies a TLS socket factory.
     */
    private final String MQTT_SERVER_URI = System.getProperty("host.mqtt", "ssl://mqtt-broker.example:8883"); // 正式服
    /**
     * In seconds; publishMessage multiplies it by 1000, so a request counts as timed out after
     * 20000 ms with no reply.
     */
    private final int COMMUNICATION_TIME_OUT = 20;

    /**
     * Builds the instance on the first call and returns that same object afterwards.
     */
    public static MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    public MqttManager() {

    }

    /**
     * With no client yet, it initialises one using the account when that is non-empty and not the
     * literal text "null", otherwise the email under the same test; if neither qualifies, nothing
     * happens. With a client already present it only retries mqttConnect. unsubscribeToTopic,
     * publishMessage and cancelRequest call this whenever the client is not connected.
     */
    public void mqttCheckConnection() {
        if (mqttAndroidClient == null) {
            if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 && !RunStatus.userInfo.account.equals("null")) {
                MqttManager.getInstance().init(RunStatus.userInfo.account);
            } else if (RunStatus.userInfo.email != null && RunStatus.userInfo.email.length() > 0 && !RunStatus.userInfo.email.equals("null")) {
                MqttManager.getInstance().init(RunStatus.userInfo.email);
            }
        } else {
            MyLog.w(TAG, "mqtt正在连接。。。");
            mqttConnect();
        }
    }

    /**
     * Only the first call (client still null) builds and connects a client. Later calls take the
     * else branch and ask the gateways for heartbeats instead.
     */
    public void init(String userName) {

        MyLog.i(TAG, "MQTT  userName = " + userName + " mqttAndroidClient = " + mqttAndroidClient);
        if (mqttAndroidClient == null) {
            MyLog.i(TAG, "MQTT  进入 = " + userName);
            // The current time in milliseconds is appended, so each new client gets a different
            // id; for example user "u1" at time 12345 gives "u112345".
            clientId = userName + System.currentTimeMillis();
            mqttAndroidClient = new MqttAndroidClient(MainApplication.getInstance(), MQTT_SERVER_URI, clientId);

            // Sends Paho's internal trace lines to MyLog at the matching level.
            mqttAndroidClient.setTraceCallback(new MqttTraceHandler() {
                @Override
                public void traceDebug(String tag, String message) {
                    MyLog.i(tag, message);
                }

                @Override
                public void traceError(String tag, String message) {
                    MyLog.e(tag, message);
                }

                @Override
                public void traceException(String tag, String message, Exception e) {
                    MyLog.e(tag, message, e);
                }
            });
            mqttAndroidClient.setTraceEnabled(true);

            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {

                    // Runs for reconnects only. After a first connect, onSuccess in mqttConnect
                    // calls initSub.
                    if (reconnect) {
                        MyLog.i(TAG, "MQTT reconnected suc!!!!");
                        initSub();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    MyLog.w(TAG, "MQTT connectionLost", cause);
                    // Every device in the user's list is set offline (0) before the listener is
                    // told, so device state does not stay online after the link drops.
                    for (UserDevice userDevice : RunStatus.userInfo.devices) {
                        userDevice.setIsOnline(0);
                    }
                    if (callback != null) {
                        callback.mqttDisconnect();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    MyLog.i(TAG, "coming message: " + new String(message.getPayload()));

                    String json = new String(message.getPayload());
                    // An empty payload, such as the retained-clear message clearNoticfication
                    // publishes, is dropped here before any JSON parsing.
                    if (json.length() <= 0) {
                        return;
                    }

                    // doorbell
                    if (isReleaseMsg(json)) {
                        return;
                    }

                    // Share and logout-notify messages are forwarded and return early. They never
                    // reach the unsubscribe step below, so these standing subscriptions stay in
                    // place.
                    if (topic.equals(MqttUtils.getShareMsgTopic()) || topic.equals(MqttUtils.getAppLogoutNotifyTopic())) {
                        if (callback != null) {
                            callback.mqttUpdate(topic, json);
                        }
                        return;
                    }

                    // The account's unbind and update topics are forwarded and kept subscribed.
                    // The email block below repeats this for the email, since initSub may have
                    // subscribed both sets.
                    if (RunStatus.userInfo.account != null && !"null".equals(RunStatus.userInfo.account) && RunStatus.userInfo.account.length() > 0) {
                        if (topic.equals(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.account))) {
                            if (callback != null) {
                                callback.mqttUpdate(topic, json);
                            }
                            return;
                        } else if (topic.equals(MqttUtils.getAppUpdateData(RunStatus.userInfo.account))) {
                            if (callback != null) {
                                callback.mqttUpdate(topic, json);
                            }
                            return;
                        }
                    }

                    if (RunStatus.userInfo.email != null && !"null".equals(RunStatus.userInfo.email) && RunStatus.userInfo.email.length() > 0) {
                        if (topic.equals(MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.email))) {
                            if (callback != null) {
                                callback.mqttUpdate(topic, json);
                            }
                            return;
                        } else if (topic.equals(MqttUtils.getAppUpdateData(RunStatus.userInfo.email))) {
                            if (callback != null) {
                                callback.mqttUpdate(topic, json);
                            }
                            return;
                        }
                    }

                    // Every other topic except a gateway's URC topic is treated as a one-shot
                    // reply. Unsubscribing after the first message means a reply topic is listened
                    // to only until its answer arrives; sendMqttRequest subscribes again for the
                    // next request.
                    if (!topic.contains("/device/urc")) {
                        unsubscribeToTopic(topic);
                    }

                    // isLwtMsg both tests the payload and applies its status changes. It runs
                    // first, so a last-will payload is handled here even if it also contains
                    // "heartbeat".
                    if (isLwtMsg(json)) {
                        if (callback != null) {
                            callback.mqttUpdate(topic, json);
                        }
                    } else if (json.contains("heartbeat")) {
                        MqttTimerPool.getInstance().remove(MqttUtils.getPubTopicFromSub(topic));
                        updateUserDevicesStatus(json);
                        if (callback != null) {
                            callback.mqttUpdate(topic, json);
                        }
                    } else {
                        if (callback != null) {
                            callback.mqttUpdate(topic, json);
                        }
                        // Timers for mooted requests are stored in the pool without a key (see
                        // publishMessage), so they are removed with the no-argument remove.
                        if (MqttUtils.getPubTopicFromSub(topic).contains("/request/mooted")) {
                            MqttTimerPool.getInstance().remove();
                        } else {
                            MqttTimerPool.getInstance().remove(MqttUtils.getPubTopicFromSub(topic));
                        }
                    }

                    // 控制拍照
                    if (topic.contains("/respons/action")) {
                        // Runs after whichever branch above handled the message, for any topic
                        // containing "/respons/action".
                        picState(json);
                    }


                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
            mqttConnect();
        } else { // 已初始化时获取心跳包
            // On an already initialised client, calling init refreshes device state instead of
            // reconnecting.
            getHeart();
        }
    }

    // 获取心跳包
    public void getHeart() {
        // The null check sits in the loop condition, so a null device list skips the loop. For
        // each gateway, initSub runs again and then a "/request/info" heartbeat request goes out
        // through sendMqttRequest, which also starts its 20-second timeout.
        for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW) {
                if (mqttAndroidClient != null) {
                    MyLog.i(TAG, "网关" + RunStatus.userInfo.devices.get(i).getAddr() + "请求心跳包, token=" + RunStatus.userInfo.devices.get(i).getToken());
                    initSub();
                    String content = MqttUtils.getContentHeartBeat(RunStatus.userInfo.devices.get(i).getAddr());
                    sendMqttRequest(RunStatus.userInfo.devices.get(i).getToken(), "/request/info", content);
                }
            }
        }
    }

    // 订阅主题
    private void initSub() {
        // 订阅主题
        for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
            // Each gateway gets a standing subscription to its "/device/urc" topic. messageArrived
            // never unsubscribes these.
            if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW) {
                // 网关门铃
                String dbBell = MqttUtils.getTopic(RunStatus.userInfo.devices.get(i).getToken(), "/device/urc");
                subscribeToTopic(dbBell);
            }
        }

        // 通知
        String notice = "server/" + RunStatus.userInfo.id + "/urc";
        // A user-level notice topic built from the user id.
        subscribeToTopic(notice);


        //订阅主题notifyall
        String notifyAll = MqttUtils.getAppLogoutNotifyTopic();
        subscribeToTopic(notifyAll);
        // The login notice carries the current login token and is published on the logout-notify
        // topic. It is skipped while BackService reports it is running in the background.
        if (!BackService.getIsBackRunning()) {
            String pub = "{\"action\":\"login\",\"token\":\"" + RunStatus.userInfo.loginToken + "\"}";
            MyLog.i(TAG, "LOGIN PUBLISH");
            noticfication(MqttUtils.getAppLogoutNotifyTopic(), pub);
        }

        // The account and the email are tested separately, so a user with both gets unbind and
        // update subscriptions for each.
        if (RunStatus.userInfo.account != null && !"null".equals(RunStatus.userInfo.account) && RunStatus.userInfo.account.length() > 0) {
            //订阅主题notifyall
            String notifyAll2 = MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.account);
            subscribeToTopic(notifyAll2);
            String notifyAll3 = MqttUtils.getAppUpdateData(RunStatus.userInfo.account);
            subscribeToTopic(notifyAll3);
        }
        if (RunStatus.userInfo.email != null && !"null".equals(RunStatus.userInfo.email) && RunStatus.userInfo.email.length() > 0) {
            //订阅主题notifyall
            String notifyAll4 = MqttUtils.getAppUnbindNotifyTopic(RunStatus.userInfo.email);
            subscribeToTopic(notifyAll4);
            String notifyAll5 = MqttUtils.getAppUpdateData(RunStatus.userInfo.email);
            subscribeToTopic(notifyAll5);
        }
    }

    // doorbell
    private boolean isReleaseMsg(String json) {
        // Returns true for a JSON object whose "mode" is "doorbell", and messageArrived then drops
        // the message. A payload that is not JSON prints its stack trace and returns false, so the
        // message is handled normally.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("mode") && jsonObject.getString("mode").equals("doorbell")) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    // 控制拍照
    private void picState(String json) {
        // A "photo" command or a "ble_msg" with status connect_failure or device_busy sets
        // picState to 2 on every device whose addr equals "sn"; the loop does not stop at the
        // first match. Any other shape is only logged. A missing key throws inside the try, so the
        // exception is printed and no state changes.
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("cmd") && "photo".equals(jsonObject.getString("cmd"))) {
                String cmd = jsonObject.getString("cmd");
                String sn = jsonObject.getString("sn");
                if ("photo".equals(cmd)) {
                    for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(j).getAddr())) {
                            RunStatus.userInfo.devices.get(j).setPicState(2);
                        }
                    }
                } else if ("video".equals(cmd)) {
                    for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(j).getAddr())) {
                            RunStatus.userInfo.devices.get(j).setPicState(2);
                        }
                    }
                } else {
                    MyLog.w(TAG, "unknown cmd:" + cmd);
                }
            } else if (jsonObject.has("type") && "ble_msg".equals(jsonObject.getString("type"))) {
                String sn = jsonObject.getString("sn");
                if ("connect_failure".equals(jsonObject.getString("status"))) {
                    for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(j).getAddr())) {
                            RunStatus.userInfo.devices.get(j).setPicState(2);
                        }
                    }
                } else if ("device_busy".equals(jsonObject.getString("status"))) {
                    for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
                        if (sn.equals(RunStatus.userInfo.devices.get(j).getAddr())) {
                            RunStatus.userInfo.devices.get(j).setPicState(2);
                        }
                    }
                }
            } else {
                MyLog.w(TAG, "ss:" + json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // lwt  遗嘱模块
    private boolean isLwtMsg(String json) {
        // For a payload of type "lwt_msg", the gateway named by "sn" is set to 1 if its status is
        // "online" and 0 otherwise. Then either each locklist entry bound to that gateway takes
        // its own status, or, with no locklist, every lock bound to the gateway is set to 0.
        // Example: gateway G1 reports "online" with no locklist and locks L1, L2 are bound to it,
        // giving G1=1, L1=0, L2=0.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("type") && "lwt_msg".equals(jsonObject.getString("type"))) {
                String sn = jsonObject.getString("sn");
                if ("online".equals(jsonObject.getString("status"))) {
                    updateStatus(sn, 1);
                } else {
                    updateStatus(sn, 0);
                }

                if (jsonObject.has("locklist")) {
                    JSONArray array = jsonObject.getJSONArray("locklist");
                    if (array != null && array.length() > 0) {
                        for (int j = 0; array != null && j < array.length(); j++) {
                            String snLock = array.getJSONObject(j).getString("sn");
                            String statusLock = array.getJSONObject(j).getString("status");
                            if (isBindedThisGw(sn, snLock)) {
                                if (statusLock.equals("online")) {
                                    updateStatus(snLock, 1);
                                } else {
                                    updateStatus(snLock, 0);
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
                        if (RunStatus.userInfo.devices.get(i).getBoundGwSn() != null && RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(sn)) {
                            updateStatus(RunStatus.userInfo.devices.get(i).getAddr(), 0);
                        }
                    }
                }
                // Returning true makes messageArrived forward the payload and skip the heartbeat
                // and timer branches.
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    // 是否是已经绑定的本网关锁
    private boolean isBindedThisGw(String gwSn, String sn) {
        // True only when the device list holds a device whose addr is sn and whose bound gateway
        // is gwSn. This stops a gateway's last-will message from changing locks bound to another
        // gateway.
        if ((gwSn == null) || (sn == null)) {
            return false;
        }

        for (int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++) {
            if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr()) && gwSn.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing before init. Automatic reconnect is off, so the 2-second retry in onFailure
     * below is the only retry path. Clean session is off, so the broker keeps the session for this
     * client id between connects.
     */
    private void mqttConnect() {
        if (mqttAndroidClient == null) {
            return;
        }
        MyLog.i(TAG, "mqttConnect");

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(false);
        mqttConnectOptions.setCleanSession(false);

        InputStream caCrt = null;
        InputStream crt = null;
        InputStream key = null;
        try {
            // All three PEM files are read from assets. If any step fails, the exception is only
            // printed and the connect attempt still runs, without the client-certificate socket
            // factory.
            caCrt = MainApplication.getInstance().getAssets().open("ca.crt");
            crt = MainApplication.getInstance().getAssets().open("client_a.crt");
            key = MainApplication.getInstance().getAssets().open("client_a.key");
            mqttConnectOptions.setSocketFactory(getSSLSocketFactory(caCrt, crt, key, ""));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // getSSLSocketFactory reads the streams to the end before this runs, so closing them
            // here does not affect the built factory.
            closeQuietly(caCrt);
            closeQuietly(crt);
            closeQuietly(key);
        }

        try {

            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLog.i(TAG, "MQTT connect suc!!!!");
                    // A successful connect cancels any retry still waiting.
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    // While disconnected, up to 100 outgoing messages are held in memory only. The
                    // buffer is not persisted, and the oldest entries are not dropped to make
                    // room.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    // The first subscriptions after connecting are made here; on a reconnect,
                    // connectComplete calls initSub.
                    initSub();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLog.e(TAG, "MQTT TOKEN=" + asyncActionToken + "----Failed to connect to serverUri", exception);
                    // At most one retry is pending at a time. After 2000 ms it reconnects if the
                    // client is still not connected, and that attempt's own failure schedules the
                    // next retry. Retries repeat every 2 seconds until a connect succeeds or
                    // release cancels the timer.
                    if (reconnectTimer == null) {
                        reconnectTimer = new Timer();
                        reconnectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The field is cleared before reconnecting so that a new failure
                                // can schedule a new retry.
                                reconnectTimer = null;
                                if (!mqttAndroidClient.isConnected()) {
                                    mqttConnect();
                                    MyLog.i(TAG, "MQTT APP主动调用重连");
                                }
                            }
                        }, 2000);
                        MyLog.i(TAG, "MQTT 请求重连");
                    } else {
                        MyLog.i(TAG, "MQTT已有重连请求");
                    }

                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes a stream that may be null and only prints a failure, so one stream failing to close
     * does not stop the others from closing in mqttConnect's finally block.
     */
    private void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the BouncyCastle provider and builds a TLSv1.2 context. The trust store holds the
     * single CA certificate, which authenticates the server; the key store holds the client
     * certificate and private key, which the client presents for mutual authentication. Any parse
     * or cast failure throws back to mqttConnect.
     */
    private SSLSocketFactory getSSLSocketFactory(InputStream caCrtFile, InputStream crtFile, InputStream keyFile, String password) throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        // load CA certificate
        BufferedInputStream bis = new BufferedInputStream(caCrtFile);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate caCert = null;
        // Reads certificates until the stream is exhausted and keeps only the last one; with a
        // two-certificate bundle, caCert ends up as the second.
        while (bis.available() > 0) {
            caCert = (X509Certificate) cf.generateCertificate(bis);
        }

        // load client certificate
        bis = new BufferedInputStream(crtFile);
        X509Certificate cert = null;
        while (bis.available() > 0) {
            cert = (X509Certificate) cf.generateCertificate(bis);
        }

        // load client private key
        PEMParser pemParser = new PEMParser(new InputStreamReader(keyFile));
        Object object = pemParser.readObject();
        PEMKeyPair pemKeyPair;
        JcaPEMKeyConverter converter;
        // From API 28 (Android P) the converter uses its default provider; on older versions it is
        // pinned to "BC", the BouncyCastle provider registered above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            converter = new JcaPEMKeyConverter();
        } else {
            converter = new JcaPEMKeyConverter().setProvider("BC");
        }
        // The cast requires the PEM file to hold an unencrypted key pair; any other object type
        // throws ClassCastException, which mqttConnect catches.
        pemKeyPair = (PEMKeyPair) object;
        KeyPair key = converter.getKeyPair(pemKeyPair);

        // CA certificate is used to authenticate server
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments creates an empty in-memory key store that entries can be
        // added to.
        caKeyStore.load(null, null);
        caKeyStore.setCertificateEntry("cert-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKeyStore);

        // client key and certificates are sent to server so it can authenticate us
        KeyStore ksClient = KeyStore.getInstance(KeyStore.getDefaultType());
        ksClient.load(null, null);
        ksClient.setCertificateEntry("certificate", cert);
        // The same password protects the key entry and unlocks it in kmf.init below; the two must
        // match or the key manager cannot read the key.
        ksClient.setKeyEntry("private-cert", key.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ksClient, password.toCharArray());

        // finally, create SSL socket factory
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /***************************************************/
    //订阅rollup下的所有主体
    private void subAllTopic() {
        // "rollup/#" is a multi-level wildcard covering every topic under "rollup".
        MyLog.i(TAG, "订阅全部主题");
        subscribeToTopic("rollup/#");
    }

    //释放rollup下的所有主体
    private void unsubAllTopic() {
        // Removes the "rollup/#" wildcard subscription. Every subscribeToTopic call runs this
        // first.
        MyLog.i(TAG, "取消订阅全部主题");
        unsubscribeToTopic("rollup/#");
    }

    /**
     * Subscribes at QoS 0 after dropping the rollup wildcard; the outcome arrives asynchronously
     * and is only logged. When the client exists but is disconnected, the unsubAllTopic step goes
     * through unsubscribeToTopic and triggers a reconnect attempt via mqttCheckConnection.
     */
    private void subscribeToTopic(String topic) {
        if (mqttAndroidClient == null) {
            return;
        }
        unsubAllTopic();
        try {
            MyLog.w(TAG, "订阅主题" + topic);

            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLog.i(TAG, "Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLog.e(TAG, "Failed to subscribe");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, except the caller chooses the QoS.
     */
    private void subscribeToTopic(String topic, int qos) {
        if (mqttAndroidClient == null) {
            return;
        }
        unsubAllTopic();
        try {
            MyLog.w(TAG, "订阅主题" + topic);

            mqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    MyLog.i(TAG, "Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MyLog.e(TAG, "Failed to subscribe");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public way to drop one subscription; the result code from unsubscribeToTopic is discarded.
     */
    public void clearTopic(String topic) {
        unsubscribeToTopic(topic);
    }

    /**
     * Returns the success code once the unsubscribe is handed to a connected client. When there is
     * no client or it is disconnected, it starts mqttCheckConnection and returns the failure code;
     * an MqttException also ends in the failure code.
     */
    private int unsubscribeToTopic(String topic) {
        MyLog.i(TAG, "unsubscribeToTopic:" + topic);
        try {

            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.unsubscribe(topic);
                return ErrorCode.MQTT_INTUNSUBSCRIBE_TOTOPIC_SUC;
            } else {
                MyLog.w(TAG, "mqtt未连接");
                mqttCheckConnection();
                return ErrorCode.MQTT_INTUNSUBSCRIBE_TOTOPIC_FALL;
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return ErrorCode.MQTT_INTUNSUBSCRIBE_TOTOPIC_FALL;
    }

    // 更新单个设备的在线状态
    private void updateStatus(String sn, int type) {
        // Sets isOnline (1 online, 0 offline) on the first device whose addr equals sn and then
        // stops. A null sn changes nothing.
        if (sn == null) {
            return;
        }
        for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
            if (RunStatus.userInfo.devices.get(i).getAddr().equals(sn)) {
                RunStatus.userInfo.devices.get(i).setIsOnline(type);
                break;
            }
        }
    }

    // 更新所有设备状态
    private void updateUserDevicesStatus(String json) {
        // On a heartbeat, the gateway named by "sn" is marked online and each locklist entry takes
        // its own status. Unlike isLwtMsg, there is no bound-gateway check. Example: locklist
        // [{sn:L1,status:online},{sn:L2,status:offline}] gives L1=1, L2=0.
        if (json == null || json.length() <= 0) {
            return;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            if (jsonObject.has("sn")) {
                String sn = jsonObject.getString("sn");
                updateStatus(sn, 1);
            }
            if (jsonObject.has("locklist")) {
                JSONArray array = jsonObject.getJSONArray("locklist");
                for (int j = 0; array != null && j < array.length(); j++) {
                    String snLock = array.getJSONObject(j).getString("sn");
                    String status = array.getJSONObject(j).getString("status");
                    if (status.equals("online")) { // 在线
                        updateStatus(snLock, 1);
                    } else { // 不在线
                        updateStatus(snLock, 0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "updateUserDevicesStatus：心跳更新设备在线状态失败！！！");
        }
    }

    /**
     * Implemented by the single registered listener. mqttUpdate receives forwarded messages,
     * mqttRequestTimeout is called 20 s after a request with no reply, and mqttDisconnect is
     * called on connectionLost.
     */
    public interface RollupMqttCallback {
        void mqttUpdate(String topic, String payload);

        void mqttRequestTimeout(String topic);

        void mqttDisconnect();
    }

    /**
     * Null until init and set back to null by release; mqttCheckConnection uses this null state to
     * decide between creating a client and reconnecting.
     */
    private MqttAndroidClient mqttAndroidClient = null;
    private String clientId = null;

    /**
     * Only one listener is held; each setRollupMqttCallback replaces the previous one.
     */
    private RollupMqttCallback callback = null;
    /**
     * Non-null exactly while a connect retry is scheduled.
     */
    private Timer reconnectTimer = null;

    /***************************************************/

    public void clearNoticfication(String pubTopic) {
        // Publishes an empty retained message, which under MQTT removes the broker's retained
        // message on that topic. Unlike the other publish methods it does not check isConnected;
        // errors are printed.
        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.publish(pubTopic, "".getBytes(), 0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes with the MqttMessage default QoS and retain settings, and only when connected;
     * otherwise it does nothing and triggers no reconnect.
     */
    public void noticfication(String pubTopic, String content) {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                MqttMessage message = new MqttMessage();
                message.setPayload(content.getBytes());
                mqttAndroidClient.publish(pubTopic, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the overload above, but with the caller's QoS and retain off.
     */
    public void noticfication(String pubTopic, String content, int qos) {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                mqttAndroidClient.publish(pubTopic, content.getBytes(), qos, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the topic from a gateway token and path and publishes once. Unlike sendMqttRequest,
     * it subscribes to no reply topic and sets no timeout.
     */
    public void noticfication(String gwToken, String noticficationPath, String jsonContent) {

        MyLog.e(TAG, "sendMqttRequest ===>gwToken=" + gwToken + " ===>path=" + noticficationPath + " ===>content=" + jsonContent);
        String pubTopic = MqttUtils.getTopic(gwToken, noticficationPath);
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                MqttMessage message = new MqttMessage();
                message.setPayload(jsonContent.getBytes());
                mqttAndroidClient.publish(pubTopic, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the success code once the publish is handed to a connected client, then arms a 20000
     * ms timer. When the timer fires, the listener is told of the timeout, the reply topic is
     * unsubscribed unless it is a URC topic, the timer leaves the pool, and photo requests have
     * picState reset. Each call creates its own Timer.
     */
    private int publishMessage(final String publishTopic, final String publishMessage) {

        int errorCode = ErrorCode.MQTT_PUBLISH_MESSAGE_FALL;
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                MqttMessage message = new MqttMessage();
                message.setPayload(publishMessage.getBytes());
                mqttAndroidClient.publish(publishTopic, message);
                errorCode = ErrorCode.MQTT_PUBLISH_MESSAGE_SUC;

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.mqttRequestTimeout(publishTopic);
                        }
                        String subTopic = MqttUtils.getSubTopicFromPub(publishTopic);
                        if (!subTopic.contains("/device/urc")) {
                            unsubscribeToTopic(subTopic);
                        }
                        // Converting the publish topic to its reply topic and back normalises it,
                        // giving the same key shape that messageArrived uses when it removes a
                        // timer.
                        if (MqttUtils.getPubTopicFromSub(MqttUtils.getSubTopicFromPub(publishTopic)).contains("/request/mooted")) {
                            MqttTimerPool.getInstance().remove();
                        } else {
                            MqttTimerPool.getInstance().remove(publishTopic);
                        }
                        //拍照超时
                        if (subTopic.contains("/respons/action")) {
                            tpicStateOver(publishMessage);
                        }
                    }
                }, COMMUNICATION_TIME_OUT * 1000);
                //注册
                if (MqttUtils.getPubTopicFromSub(MqttUtils.getSubTopicFromPub(publishTopic)).contains("/request/mooted")) {
                    // Mooted-request timers go into the pool without a key. All others are keyed
                    // by the publish topic, which messageArrived and cancelRequest use to cancel
                    // them when a reply arrives.
                    MqttTimerPool.getInstance().add(timer);
                } else {
                    MqttTimerPool.getInstance().add(publishTopic, timer);
                }

            } catch (MqttException e) {
                System.err.println("Error Publishing: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // When there is no client or it is disconnected, nothing is sent, the failure code is
            // returned and a connect or init is attempted.
            MyLog.e(TAG, "mqttAndroidClient NOT INIT !!!!!");
            mqttCheckConnection();
        }
        return errorCode;
    }

    /**
     * Reads "sn" from the request payload that was sent, since no reply arrived, and sets picState
     * 2 on each matching device. A payload that is not JSON is only printed.
     */
    private void tpicStateOver(String publishMessage) {
        JSONObject jsonObject;
        try {
            MyLog.e(TAG, "publishMessage ==>" + publishMessage);
            jsonObject = new JSONObject(publishMessage);
            if (jsonObject.has("sn")) {
                String sn = jsonObject.getString("sn");
                for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                    if (sn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                        RunStatus.userInfo.devices.get(i).setPicState(2);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is held until replaced; release does not clear it.
     */
    public void setRollupMqttCallback(RollupMqttCallback callback) {
        this.callback = callback;
    }

    /**
     * Cancels all pending request timers and any retry, unregisters the service resources, waits
     * 50 ms before closing, and nulls the client in finally even if closing fails. The next init
     * therefore builds a new client with a new client id.
     */
    public void release() {
        MqttTimerPool.getInstance().release();

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.unregisterResources();
                Thread.sleep(50);
                mqttAndroidClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mqttAndroidClient = null;
            }
        }
    }

    /**
     * Derives the publish topic from reqPath and the reply topic from the path MqttUtils maps it
     * to, both under the same gateway token. The reply subscription is issued before the publish,
     * and the returned code comes from publishMessage.
     */
    public int sendMqttRequest(String gwToken, String reqPath, String jsonContent) {

        MyLog.e(TAG, "sendMqttRequest ===>gwToken=" + gwToken + " ===>path=" + reqPath + " ===>content=" + jsonContent);
        String pubTopic = MqttUtils.getTopic(gwToken, reqPath);
        String subTopic = MqttUtils.getTopic(gwToken, MqttUtils.getSubPathFromPub(reqPath));

        subscribeToTopic(subTopic);
        return publishMessage(pubTopic, jsonContent);
    }

    /**
     * Only subscribes; no timeout is armed. Unless the topic is a URC or standing topic,
     * messageArrived unsubscribes it after its first message.
     */
    public void registMqttListener(String gwToken, String listenerPath) {
        String subTopic = MqttUtils.getTopic(gwToken, listenerPath);
        subscribeToTopic(subTopic);
    }

    /**
     * Derives the reply topic the same way sendMqttRequest does, unsubscribes from it and removes
     * the timer stored under the matching publish topic. When disconnected, it only triggers
     * mqttCheckConnection, so the timer stays armed.
     */
    public void cancelRequest(String gwToken, String listenerPath) {

        try {
            String subTopic = MqttUtils.getTopic(gwToken, MqttUtils.getSubPathFromPub(listenerPath));
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.unsubscribe(subTopic);
                MqttTimerPool.getInstance().remove(MqttUtils.getPubTopicFromSub(subTopic));
            } else {
                MyLog.w(TAG, "mqtt 未连接");
                mqttCheckConnection();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

}
