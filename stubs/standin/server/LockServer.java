// Stand-in for the lock maker's HTTPS server (HttpsUtils: mutual TLS, form-encoded POST, session
// cookie) and its update server (HttpCheckForUpdates: plain HTTP), both on 127.0.0.1, state in memory.
// Like the real server it publishes notices to the apps on the MQTT broker (host.mqtt).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public final class LockServer {
    /** Server key, its chain and the CA that client certificates must chain to (tools/make-certs.sh). */
    public static final String KEYSTORE = "stubs/hosts/server.p12";
    public static final String KEYSTORE_PASSWORD = "standin";

    // Failure codes, read by ErrorCode.getHttpErrorString (LoginActivity reads 2 as a wrong password).
    static final int NOT_LOGGED_IN = 1;
    static final int WRONG_PASSWORD = 2;
    static final int ACCOUNT_EXISTS = 3;
    static final int NO_SUCH_ACCOUNT = 4;
    static final int NO_SUCH_DEVICE = 5;
    static final int WRONG_CAPTCHA = 8;
    static final int NO_SUCH_FILE = 9;
    static final int NO_PERMISSION = 13;
    static final int ALREADY_SHARED = 14;
    static final int NO_SUCH_USER = 15;
    static final int NO_SUCH_SHARE = 16;

    private static final String COOKIE = "SESSIONID";
    private static final SecureRandom random = new SecureRandom();

    private static HttpsServer https;
    private static HttpServer update;
    private static SSLContext ssl;
    private static MqttClient mqtt; // the server's own client on the broker
    private static int apiPort, updatePort; // kept, so a restart serves the address the app already read
    private static final List<Account> accounts = new ArrayList<>();
    private static final List<Device> devices = new ArrayList<>();
    private static final Map<String, String> captchas = new HashMap<>();
    private static final Map<String, Account> sessions = new HashMap<>();
    private static final List<String> logs = new ArrayList<>();
    private static final List<File> files = new ArrayList<>();
    private static String appVersion, appVconfig, appContent;
    private static int nextId = 1;

    /** A user of the server; tests may set the public fields. */
    public static final class Account {
        public final int id;
        public String mobile, email, city, password;
        public boolean allowShare = true;
        public final String tuyaUser, tuyaPwd;
        public String loginToken; // set by each login

        Account(int id, String user, String password) {
            this.id = id;
            if (user.contains("@")) {
                email = user;
            } else {
                mobile = user;
            }
            this.password = password;
            tuyaUser = "t" + id + "_" + hex(4);
            tuyaPwd = hex(8);
        }

        String name() {
            return mobile != null ? mobile : email;
        }
    }

    /** A device (type 1 gateway, 2 lock), bound unless owner is null; tests may set the public fields. */
    public static final class Device {
        public final String sn;
        public Account owner;
        public int type, feature;
        public String name, version, boundGwSn = "", token = hex(8);
        public String tuyaDevice;
        public Long tuyaHomeId;
        public int tuyaAngle;
        public final Set<Account> sharedWith = new LinkedHashSet<>();
        /** Accounts asked to accept a share of this device, not yet answered. */
        public final Set<Account> requests = new LinkedHashSet<>();

        Device(Account owner, String sn, int type, String name) {
            this.owner = owner;
            this.sn = sn;
            this.type = type;
            this.name = name;
        }
    }

    /** A picture (type 0) or video (1) a device uploaded; created_at is "yyyy-MM-dd HH:mm:ss". */
    public static final class File {
        public final String sn, filename, createdAt;
        public final int type;
        public final byte[] body;

        File(String sn, int type, String createdAt, String filename, byte[] body) {
            this.sn = sn;
            this.type = type;
            this.createdAt = createdAt;
            this.filename = filename;
            this.body = body;
        }
    }

    private LockServer() {
    }

    /**
     * Starts both servers (once) on free ports, the same ones again after stop(), and points the
     * app at them through the settings host.server and host.download. Returns url().
     */
    public static synchronized String start() throws Exception {
        if (https == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            // the JVM's own providers: under Robolectric Conscrypt comes first, and SunJSSE fails to start then
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters p = ssl.getDefaultSSLParameters();
                    p.setNeedClientAuth(true);
                    params.setSSLParameters(p);
                }
            });
            https.createContext("/", LockServer::handleApi);
            https.start();
            update = HttpServer.create(new InetSocketAddress("127.0.0.1", updatePort), 0);
            update.createContext("/", LockServer::handleUpdate);
            update.start();
            apiPort = https.getAddress().getPort();
            updatePort = update.getAddress().getPort();
            System.setProperty("host.server", url());
            System.setProperty("host.download", updateUrl());
        }
        return url();
    }

    public static synchronized String url() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public static synchronized String updateUrl() {
        return "http://127.0.0.1:" + update.getAddress().getPort() + "/";
    }

    /** Stops both servers and forgets all state. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            update.stop(0);
            https = null;
            update = null;
        }
        accounts.clear();
        devices.clear();
        captchas.clear();
        sessions.clear();
        logs.clear();
        files.clear();
        appVersion = appVconfig = appContent = null;
    }

    /** Registers an account; user is a phone number or (with '@') an email. */
    public static synchronized Account addAccount(String user, String password) {
        Account a = new Account(nextId++, user, password);
        accounts.add(a);
        return a;
    }

    /** The last verification code sent to user (what the SMS or mail would show), or null. */
    public static synchronized String captchaFor(String user) {
        return captchas.get(user);
    }

    /** Binds a device to the owner's account. */
    public static synchronized Device addDevice(String owner, String sn, int type, String name) {
        Device d = new Device(find(owner), sn, type, name);
        devices.add(d);
        return d;
    }

    /** The device registered with this sn, or null. */
    public static synchronized Device registered(String sn) {
        for (Device d : devices) {
            if (d.sn.equals(sn)) {
                return d;
            }
        }
        return null;
    }

    /** The devices bound to this gateway. */
    public static synchronized List<Device> boundTo(String gwSn) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices) {
            if (d.owner != null && gwSn.equals(d.boundGwSn)) {
                list.add(d);
            }
        }
        return list;
    }

    /** A device's upload (what the device sends the server). */
    public static synchronized File upload(String sn, int type, String createdAt, String filename, byte[] body) {
        File f = new File(sn, type, createdAt, filename, body);
        files.add(f);
        return f;
    }

    /** The uploads the server holds. */
    public static synchronized List<File> files() {
        return new ArrayList<>(files);
    }

    /** Shares a bound device with another account. */
    public static synchronized void share(String sn, String user) {
        device(sn).sharedWith.add(find(user));
    }

    /**
     * The owner asks user to accept a share of the device (as /iot/share_request does): the request
     * is kept and the user's apps get the share_confirm notice on the broker.
     */
    public static synchronized void requestShare(String sn, String user) {
        Account a = find(user);
        device(sn).requests.add(a);
        publish("server/" + a.id + "/urc", "{\"event\":\"share_confirm\"}");
    }

    /** What /iot/write_log received. */
    /** How many sessions are logged in. */
    public static synchronized int sessionCount() {
        return sessions.size();
    }

    public static synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The version the update server lists ("V1.2.3"), the forced versions ("1.0.1;1.0.2" or null), and its notes. */
    public static synchronized void setAppVersion(String version, String vconfig, String content) {
        appVersion = version;
        appVconfig = vconfig;
        appContent = content;
    }

    // ---------------------------------------------------------------- HTTPS API

    private static void handleApi(HttpExchange ex) throws IOException {
        String reply = null;
        File file = null;
        synchronized (LockServer.class) {
            try {
                Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Account me = sessions.get(sessionId(ex));
                if (ex.getRequestURI().getPath().equals("/iot/download")) {
                    file = file(me, p.get("filename"));   // the file's bytes, raw
                } else {
                    reply = api(ex, ex.getRequestURI().getPath(), p, me);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        if (file != null) {
            send(ex, 200, file.body, "application/octet-stream");
        } else if (reply == null) {
            send(ex, 404, new byte[0], null);
        } else {
            send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
        }
    }

    private static String api(HttpExchange ex, String path, Map<String, String> p, Account me) throws JSONException {
        switch (path) {
            case "/iot/login": {
                Account a = find(p.get("user"));
                if (a == null || !a.password.equals(p.get("password"))) {
                    return fail(WRONG_PASSWORD);
                }
                String sid = hex(16);
                sessions.put(sid, a);
                a.loginToken = hex(16);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
                JSONObject user = user(a, "allow_share").put("token", a.loginToken);
                if (devices.stream().anyMatch(d -> d.requests.contains(a))) {
                    user.put("event", "share_confirm"); // share requests wait for an answer
                }
                return ok().put("user", user).toString();
            }
            case "/iot/captcha":
                captchas.put(p.get("user"), String.format("%06d", random.nextInt(1000000)));
                return ok().toString();
            case "/iot/signup": {
                String user = p.get("user");
                if (!takeCaptcha(user, p.get("captcha"))) {
                    return fail(WRONG_CAPTCHA);
                }
                if (find(user) != null) {
                    return fail(ACCOUNT_EXISTS);
                }
                Account a = addAccount(user, p.get("password"));
                return ok().put("user", user(a, "allowshare")).toString();
            }
            case "/iot/forget_pwd": {
                Account a = find(p.get("user"));
                if (a == null) {
                    return fail(NO_SUCH_ACCOUNT);
                }
                if (p.get("new_password") == null || !takeCaptcha(p.get("user"), p.get("captcha"))) {
                    return fail(WRONG_CAPTCHA);
                }
                a.password = p.get("new_password");
                return ok().put("user", user(a, "allowshare")).toString();
            }
        }
        if (!path.startsWith("/iot/")) {
            return null;
        }
        if (me == null) {
            return fail(NOT_LOGGED_IN);
        }
        switch (path) {
            case "/iot/logout":
                sessions.remove(sessionId(ex));
                return ok().toString();
            case "/iot/token":
                return ok().put("token", me.loginToken).toString();
            case "/iot/devicelist":
                return ok().put("devicelist", deviceList(me)).toString();
            case "/iot/password":
                if (!me.password.equals(p.get("old_password"))) {
                    return fail(WRONG_PASSWORD);
                }
                me.password = p.get("new_password");
                return ok().toString();
            case "/iot/association": {
                boolean isEmail = p.containsKey("email");
                String value = isEmail ? p.get("email") : p.get("mobile");
                if (!takeCaptcha(value, p.get("captcha"))) {
                    return fail(WRONG_CAPTCHA);
                }
                Account other = find(value);
                if (other != null && other != me) {
                    return fail(ACCOUNT_EXISTS);
                }
                if (isEmail) {
                    me.email = value;
                } else {
                    me.mobile = value;
                }
                return ok().toString();
            }
            case "/iot/share_in":
                me.allowShare = "true".equals(p.get("allow"));
                return ok().toString();
            case "/iot/write_log":
                logs.add(p.get("log"));
                return ok().toString();
            case "/iot/cancel":
                if (!takeCaptcha(me.mobile, p.get("captcha")) && !takeCaptcha(me.email, p.get("captcha"))) {
                    return fail(WRONG_CAPTCHA);
                }
                accounts.remove(me);
                devices.removeIf(d -> d.owner == me);
                devices.forEach(d -> {
                    d.sharedWith.remove(me);
                    d.requests.remove(me);
                });
                sessions.values().removeIf(a -> a == me);
                return ok().toString();
            case "/iot/extra_info_get": {
                if (p.containsKey("user")) {
                    Account other = find(p.get("user"));
                    return other == null ? fail(NO_SUCH_ACCOUNT) : ok().put("tuya_user", other.tuyaUser).toString();
                }
                JSONArray list = new JSONArray();
                for (Device d : visible(me)) {
                    JSONObject o = new JSONObject().put("sn", d.sn);
                    if (d.tuyaDevice != null) {
                        o.put("tuya_device", d.tuyaDevice);
                    }
                    if (d.tuyaHomeId != null) {
                        o.put("tuya_home_id", d.tuyaHomeId.longValue());
                    }
                    list.put(o.put("tuya_rotation_angle", d.tuyaAngle));
                }
                return ok().put("tuya_user", me.tuyaUser).put("tuya_pwd", me.tuyaPwd).put("devicelist", list).toString();
            }
            case "/iot/device_register": {
                // makes the hardware known (again); /iot/bind then gives it an owner
                Device d = registered(p.get("device"));
                if (d == null) {
                    d = new Device(null, p.get("device"), 0, null);
                    devices.add(d);
                }
                d.type = Integer.parseInt(p.get("type"));
                d.name = p.get("name");
                d.version = p.get("version");
                d.feature = Integer.parseInt(p.get("feature"));
                return ok().toString();
            }
            case "/iot/bind": {
                // the app always forces: a device bound to someone else moves to this account.
                // A lock brings the token the app gave it; a gateway keeps its own, which the reply gives.
                Device d = registered(p.get("device"));
                if (d == null) {
                    return fail(NO_SUCH_DEVICE);
                }
                d.owner = me;
                d.sharedWith.clear();
                if (p.containsKey("token")) {
                    d.token = p.get("token");
                }
                d.boundGwSn = p.containsKey("gateway") ? p.get("gateway") : "";
                return ok().put("token", d.token).toString();
            }
            case "/iot/rename":
            case "/iot/unbind": {
                Device d = registered(p.get("device"));
                if (d == null || d.owner != me) {
                    return fail(NO_SUCH_DEVICE);
                }
                if (path.equals("/iot/rename")) {
                    d.name = p.get("name");
                } else if (d.type == 1) {
                    // the gateway stays known to the server, bound to no one
                    d.owner = null;
                    d.sharedWith.clear();
                } else {
                    devices.remove(d);
                }
                return ok().toString();
            }
            case "/iot/filelist": {
                JSONArray list = new JSONArray();
                for (File f : files) {
                    if (String.valueOf(f.type).equals(p.get("type")) && visible(me).contains(registered(f.sn))) {
                        list.put(new JSONObject().put("created_at", f.createdAt).put("sn", f.sn).put("filename", f.filename));
                    }
                }
                return ok().put("filelist", list).toString();
            }
            case "/iot/delete_file": {
                File file = file(me, p.get("filename"));
                if (file == null) {
                    return fail(NO_SUCH_FILE);
                }
                files.remove(file);
                return ok().put("code", 0).toString();
            }
            case "/iot/extra_info_set": {
                Device d = null;
                for (Device v : visible(me)) {
                    if (v.sn.equals(p.get("device"))) {
                        d = v;
                    }
                }
                if (d == null) {
                    return fail(NO_SUCH_DEVICE);
                }
                if (p.containsKey("tuya_device")) {
                    d.tuyaDevice = p.get("tuya_device").isEmpty() ? null : p.get("tuya_device");
                }
                if (p.containsKey("tuya_home_id")) {
                    d.tuyaHomeId = Long.parseLong(p.get("tuya_home_id"));
                }
                if (p.containsKey("tuya_rotation_angle")) {
                    d.tuyaAngle = Integer.parseInt(p.get("tuya_rotation_angle"));
                }
                return ok().toString();
            }
            case "/iot/share_request": {
                Device d = owned(me, p.get("device"));
                Account other = find(p.get("user"));
                if (d == null || other == null) {
                    return fail(d == null ? NO_SUCH_DEVICE : NO_SUCH_USER);
                }
                if (!other.allowShare || d.sharedWith.contains(other)) {
                    return fail(other.allowShare ? ALREADY_SHARED : NO_PERMISSION);
                }
                requestShare(d.sn, p.get("user"));
                return ok().toString();
            }
            case "/iot/share_reqlist": {
                JSONArray list = new JSONArray();
                for (Device d : devices) {
                    if (d.requests.contains(me)) {
                        list.put(new JSONObject().put("sn", d.sn).put("user_id", d.owner.id).put("mobile", d.owner.mobile)
                                .put("email", d.owner.email).put("tuya_home_id", d.tuyaHomeId));
                    }
                }
                return ok().put("reqlist", list).toString();
            }
            case "/iot/share_response":
                for (Device d : devices) {
                    if (d.sn.equals(p.get("device")) && d.requests.remove(me)) {
                        if ("accept".equals(p.get("result"))) {
                            d.sharedWith.add(me);
                        }
                        return ok().toString();
                    }
                }
                return fail(NO_SUCH_SHARE);
            case "/iot/share_userlist": {
                Device d = owned(me, p.get("device"));
                if (d == null) {
                    return fail(NO_SUCH_DEVICE);
                }
                JSONArray list = new JSONArray();
                d.sharedWith.forEach(a -> list.put(a.name()));
                return ok().put("userlist", list).toString();
            }
            case "/iot/share_devicelist": {
                // true: my devices, a row per user they are shared with; false: devices shared with me
                boolean mine = "true".equals(p.get("type"));
                JSONArray list = new JSONArray();
                for (Device d : devices) {
                    for (Account a : d.sharedWith) {
                        if (mine ? d.owner == me : a == me) {
                            list.put(new JSONObject().put("sn", d.sn).put(mine ? "user" : "owner", mine ? a.name() : d.owner.name())
                                    .put("type", d.type).put("bound_gw_sn", d.boundGwSn));
                        }
                    }
                }
                return ok().put("deivcelist", list).toString();
            }
            case "/iot/delete_share": {
                // true: the owner takes the share from user; false: I leave the share of owner user
                boolean mine = "true".equals(p.get("type"));
                Device d = mine ? owned(me, p.get("device")) : owned(find(p.get("user")), p.get("device"));
                if (d == null || !d.sharedWith.remove(mine ? find(p.get("user")) : me)) {
                    return fail(NO_SUCH_SHARE);
                }
                return ok().toString();
            }
            default:
                return null;
        }
    }

    /** The device with this sn when a owns it, else null. */
    private static Device owned(Account a, String sn) {
        for (Device d : devices) {
            if (d.owner == a && d.sn.equals(sn)) {
                return d;
            }
        }
        return null;
    }

    /** Publishes a notice (QoS 1) as the server's MQTT client, with the server's key, connecting on first use. */
    private static void publish(String topic, String payload) {
        try {
            if (mqtt == null || !mqtt.isConnected()) {
                mqtt = new MqttClient(System.getProperty("host.mqtt"), "lockserver" + hex(4), new MemoryPersistence());
                MqttConnectOptions o = new MqttConnectOptions();
                o.setSocketFactory(ssl.getSocketFactory());
                mqtt.connect(o);
            }
            mqtt.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject user(Account a, String allowShareKey) throws JSONException {
        JSONArray list = deviceList(a);
        return new JSONObject()
                .put("id", a.id)
                .put("mobile", a.mobile != null ? a.mobile : JSONObject.NULL)
                .put("city", a.city != null ? a.city : JSONObject.NULL)
                .put("email", a.email != null ? a.email : JSONObject.NULL)
                .put("device_count", list.length())
                .put(allowShareKey, a.allowShare)
                .put("user_devices", list);
    }

    private static JSONArray deviceList(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : visible(a)) {
            JSONObject o = new JSONObject()
                    .put("sn", d.sn)
                    .put("type", d.type)
                    .put("name", d.name)
                    .put("token", d.token)
                    .put("master_user_id", d.owner.id)
                    .put("feature", d.feature)
                    .put("bound_gw_sn", d.boundGwSn);
            if (d.version != null) {
                o.put("version", d.version);
            }
            if (d.owner != a) {
                o.put("share_owner", d.owner.name());
            }
            list.put(o);
        }
        return list;
    }

    private static List<Device> visible(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices) {
            if (d.owner == a || d.sharedWith.contains(a)) {
                list.add(d);
            }
        }
        return list;
    }

    /** The upload of this name from one of the account's devices, or null. */
    private static File file(Account me, String filename) {
        for (File f : files) {
            if (me != null && f.filename.equals(filename) && visible(me).contains(registered(f.sn))) {
                return f;
            }
        }
        return null;
    }

    private static Account find(String user) {
        for (Account a : accounts) {
            if (user != null && (user.equals(a.mobile) || user.equals(a.email))) {
                return a;
            }
        }
        return null;
    }

    private static Device device(String sn) {
        for (Device d : devices) {
            if (d.sn.equals(sn)) {
                return d;
            }
        }
        throw new IllegalArgumentException("no device " + sn);
    }

    /** A code is good once, for the account or address it was sent to. */
    private static boolean takeCaptcha(String user, String code) {
        if (user == null || code == null || !code.equals(captchas.get(user))) {
            return false;
        }
        captchas.remove(user);
        return true;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static String fail(int code) throws JSONException {
        return new JSONObject().put("status", "failure").put("code", code).toString();
    }

    private static String sessionId(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        int i = cookie == null ? -1 : cookie.indexOf(COOKIE + "=");
        if (i < 0) {
            return null;
        }
        String v = cookie.substring(i + COOKIE.length() + 1);
        int end = v.indexOf(';');
        return end < 0 ? v : v.substring(0, end);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    // ---------------------------------------------------------------- update server

    private static void handleUpdate(HttpExchange ex) throws IOException {
        // The app asks for "//app/...": taken raw, since URI would read "//app" as an authority.
        String target = ex.getRequestURI().toString();
        int q = target.indexOf('?');
        String path = (q < 0 ? target : target.substring(0, q)).replaceAll("^/+", "/");
        String query = q < 0 ? null : target.substring(q + 1);
        String version;
        String reply = null;
        synchronized (LockServer.class) {
            version = appVersion;
            if (path.equals("/app/company_version")) {
                try {
                    JSONObject o = version == null ? new JSONObject().put("status", "failure") : new JSONObject()
                            .put("status", "success")
                            .put("android_url", updateUrl() + "download/app_" + version + ".apk")
                            .put("version", version)
                            .put("vconfig", appVconfig != null ? appVconfig : JSONObject.NULL)
                            .put("company_id", query != null && query.startsWith("company_id=") ? query.substring(11) : "")
                            .put("content", appContent != null ? appContent : "");
                    reply = o.toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        if (reply != null) {
            send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
        } else if (version != null && path.equals("/download/app_" + version + ".apk")) {
            sendApk(ex, apk(version));
        } else {
            send(ex, 404, new byte[0], null);
        }
    }

    /** The listed release: a small zip (as an APK is) holding its version, the same bytes on every request. */
    private static byte[] apk(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("version.txt");
            entry.setTime(0); // a fixed date, so a resumed download fits the part it has
            zip.putNextEntry(entry);
            zip.write(version.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Serves the file, or its tail for a "Range: bytes=N-" request (resumed download). */
    private static void sendApk(HttpExchange ex, byte[] file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : -1;
        if (from < 0 || from >= file.length) {
            send(ex, 200, file, "application/vnd.android.package-archive");
            return;
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        byte[] tail = new byte[file.length - from];
        System.arraycopy(file, from, tail, 0, tail.length);
        send(ex, 206, tail, "application/vnd.android.package-archive");
    }

    // ---------------------------------------------------------------- helpers

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
