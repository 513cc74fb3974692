// Stand-in for a BluFi gateway (the device). Its Bluetooth side runs on standin.ble.Peripheral: it
// advertises as "BLUFI_<mac>" and answers BluFi in the frame format of blufi.espressif.params.BlufiParameter
// (key exchange, then a Wi-Fi station configuration it tries to join, then its status report). Once
// on Wi-Fi it is an MQTT client of the broker (host.mqtt), with the app's client certificate: it
// announces its MAC on rollup/device/urc, keeps a last will on rollup/<token>/device/urc and answers
// rollup/<token>/request/{info,action,lock,password} (an action: photo, video, or remote_video, which
// tells a Wi-Fi video lock to start a cloud video session). Its locks are those the server lists as bound
// to it; it reaches the ones in its radio range (reach) with their tokens, as a phone would.
package standin.gateway;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import blufi.espressif.params.BlufiParameter;
import standin.ble.Peripheral;
import standin.lock.BleLock;
import standin.server.LockServer;

public class Gateway extends Peripheral implements BlufiParameter {
    private static final String ASSETS = "src/main/assets/";
    private static final int JOIN_MS = 500;

    /** The secret the server knows this gateway by (its MQTT topics carry it). */
    public final String token;
    /** Wi-Fi networks in reach (name to password), the one joined and its signal. */
    public final Map<String, String> networks = new HashMap<>();
    public String wifi;
    public int rssi = -55;
    /** Locks in radio range, by MAC. */
    public final Map<String, BleLock> reach = new HashMap<>();
    /** Sound settings (audio_get/audio_set) and the chip that plays them. */
    public int doorbellRing = 1, doorbellVolume = 3, alarmRing = 1, alarmVolume = 3;
    public String chipModel = "GW-A1";
    /** Doorbell messages the app released to the gateway (their lock sn). */
    public final List<String> doorbells = new ArrayList<>();

    private static final List<Gateway> switchedOn = new ArrayList<>();
    private final Map<Link, ByteArrayOutputStream> fragments = new HashMap<>();
    private SecretKeySpec aesKey;
    private int recvCount, sendCount, seq;
    private Runnable join;
    private MqttClient mqtt;

    /** Switches on a gateway with this address; the server knows it (bound to no one, unless it already holds it). */
    public Gateway(String mac) {
        super(mac, "BLUFI_" + mac.replace(":", "").substring(6), UUID_SERVICE, UUID_NOTIFICATION_CHARACTERISTIC, UUID_WRITE_CHARACTERISTIC);
        LockServer.Device d = LockServer.registered(mac);
        token = (d != null ? d : LockServer.addDevice(null, mac, 1, null)).token;
        switchedOn.add(this);
    }

    /** Switches every gateway off (the end of a run). */
    public static void offAll() throws MqttException {
        for (Gateway g : new ArrayList<>(switchedOn)) {
            g.off();
        }
    }

    /** A gateway set up before: it joins the network it was given and goes online. */
    public Gateway joined(String ssid) {
        wifi = ssid;
        connect();
        return this;
    }

    public boolean online() {
        return mqtt != null && mqtt.isConnected();
    }

    /** Switches it off: the broker loses it without a goodbye, so its last will goes out. */
    public void off() throws MqttException {
        switchedOn.remove(this);
        nearPhone = false;
        if (mqtt != null) {
            mqtt.disconnectForcibly(0, 0, false);
            mqtt.close(true);
            mqtt = null;
        }
    }

    @Override
    protected byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(9 + n.length)
                .put(new byte[]{2, 0x01, 0x06})                                   // flags
                .put(new byte[]{3, 0x03, (byte) 0xFF, (byte) 0xFF})                 // service ffff
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n)                 // name
                .array();
    }

    // ---------------------------------------------------------------- BluFi

    @Override
    protected void received(Link link, byte[] pkt) {
        ByteArrayOutputStream buf = fragments.computeIfAbsent(link, l -> new ByteArrayOutputStream());
        buf.write(pkt, PACKET_HEADER_LENGTH, pkt[3] & 0xff);
        if ((pkt[1] & FLAG_MORE_FRAGMENTS) != 0) {
            return;
        }
        byte[] payload = buf.toByteArray();
        buf.reset();
        try {
            if ((pkt[1] & FLAG_ENCRYPTED) != 0) {
                payload = crypt(payload, 0, recvCount++);
            }
            frame(link, pkt[0], payload);
        } catch (Exception e) {
            link.send(packet(TYPE_ERROR, 0, new byte[]{1}));
        }
    }

    private void frame(Link link, int type, byte[] payload) throws Exception {
        if (type == TYPE_NEGOTIATE) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair mine = kpg.generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(mine.getPrivate());
            ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(payload)), true);
            aesKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ka.generateSecret()), 16), "AES");
            recvCount = sendCount = 0;
            link.send(packet(TYPE_NEGOTIATE, 0, mine.getPublic().getEncoded()));
        } else if (type == TYPE_CONFIGURE && payload[0] == OP_MODE_STA) {
            String ssid = null, password = "";
            for (int i = 1; i + 1 < payload.length; i += 2 + (payload[i + 1] & 0xff)) {
                String v = new String(payload, i + 2, payload[i + 1] & 0xff, StandardCharsets.UTF_8);
                if (payload[i] == TAG_SSID) {
                    ssid = v;
                } else if (payload[i] == TAG_PASSWORD) {
                    password = v;
                }
            }
            // a new configuration replaces the one still being tried
            air.removeCallbacks(join);
            String s = ssid, p = password;
            join = () -> join(link, s, p);
            air.postDelayed(join, JOIN_MS);
        }
    }

    /** Tries the network, reports the result over BluFi, and on success goes online. */
    private void join(Link link, String ssid, String password) {
        boolean joined = ssid != null && password.equals(networks.get(ssid));
        wifi = joined ? ssid : null;
        byte[] name = ssid == null ? new byte[0] : ssid.getBytes(StandardCharsets.UTF_8);
        byte[] status = ByteBuffer.allocate(4 + name.length).put((byte) OP_MODE_STA).put((byte) (joined ? 1 : 0))
                .put((byte) TAG_SSID).put((byte) name.length).put(name).array();
        try {
            link.send(packet(TYPE_STATUS, FLAG_ENCRYPTED, crypt(status, 1, sendCount++)));
        } catch (Exception e) {
            link.send(packet(TYPE_ERROR, 0, new byte[]{2}));
        }
        if (joined) {
            connect();
        }
    }

    private byte[] packet(int type, int flags, byte[] payload) {
        return ByteBuffer.allocate(PACKET_HEADER_LENGTH + payload.length).put((byte) type).put((byte) flags)
                .put((byte) seq++).put((byte) payload.length).put(payload).array();
    }

    private byte[] crypt(byte[] data, int direction, int count) throws Exception {
        byte[] iv = new byte[16];
        iv[0] = (byte) direction;
        ByteBuffer.wrap(iv, 12, 4).putInt(count);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    // ---------------------------------------------------------------- MQTT

    private String topic(String path) {
        return "rollup/" + token + path;
    }

    private void connect() {
        try {
            if (mqtt != null) {
                mqtt.disconnectForcibly(0, 0, false);
                mqtt.close(true);
            }
            MqttConnectOptions o = new MqttConnectOptions();
            o.setSocketFactory(ssl().getSocketFactory());
            o.setWill(topic("/device/urc"), status("offline").toString().getBytes(StandardCharsets.UTF_8), 1, false);
            mqtt = new MqttClient(System.getProperty("host.mqtt"), "gw" + mac.replace(":", ""), new MemoryPersistence());
            mqtt.connect(o);
            mqtt.subscribe(topic("/request/#"), 1, (t, m) -> {
                String body = new String(m.getPayload(), StandardCharsets.UTF_8);
                air.post(() -> request(t.substring(t.lastIndexOf('/') + 1), body));
            });
            publish(topic("/device/urc"), status("online"));
            publish("rollup/device/urc", status("online"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject status(String s) throws JSONException {
        return new JSONObject().put("type", "lwt_msg").put("sn", mac).put("status", s);
    }

    private void publish(String topic, JSONObject payload) throws MqttException {
        if (mqtt != null && mqtt.isConnected()) {
            mqtt.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        }
    }

    /** One request from the app; the reply goes where the app waits for it. */
    private void request(String kind, String body) {
        try {
            JSONObject in = new JSONObject(body);
            String sn = in.optString("sn");
            JSONObject out;
            switch (kind) {
                case "info":
                    out = info(in.optString("mode"), sn, in);
                    if (out != null) {
                        publish(topic("/respons/info"), out);
                    }
                    break;
                case "action": {
                    String cmd = in.getString("cmd");
                    int op = "photo".equals(cmd) ? BleLock.TAKE_PIC : "video".equals(cmd) ? BleLock.TAKE_VIDEO
                            : "remote_video".equals(cmd) ? BleLock.CLOUD_VIDEO_SESSION : -1;
                    out = new JSONObject().put("cmd", cmd).put("sn", sn);
                    String problem = unreachableReason(sn);
                    if (problem != null) {
                        publish(topic("/respons/action"), out.put("type", "ble_msg").put("status", problem));
                    } else if (op < 0) {
                        publish(topic("/respons/action"), out.put("status", "failure"));
                    } else {
                        publish(topic("/respons/action"), out.put("status", run(sn, op, new byte[0])[0] == BleLock.OK ? "success" : "failure"));
                    }
                    break;
                }
                case "lock": {
                    String mode = in.getString("mode");
                    String problem = unreachableReason(sn);
                    if (problem != null) {
                        publish(topic("/device/urc"), new JSONObject().put("type", "ble_msg").put("sn", sn).put("status", problem));
                        break;
                    }
                    byte[] a = run(sn, BleLock.LOCK_OPT, new byte[]{(byte) ("open".equals(mode) ? 0 : 1)});
                    out = new JSONObject().put("type", "lock_msg").put("sub_type", mode).put("sn", sn)
                            .put("status", a[0] == BleLock.OK ? "success" : "failure").put("errcode", a[0] & 0xff);
                    publish(topic("/device/urc"), out);
                    break;
                }
                case "password": {
                    String problem = unreachableReason(sn);
                    out = new JSONObject().put("type", "pwd_msg").put("sub_type", "pwd_add").put("sn", sn);
                    if (problem != null) {
                        publish(topic("/device/urc"), out.put("type", "ble_msg").put("status", problem));
                        break;
                    }
                    // the lock's frame: [password 10, zero-padded][0][start BE32][end BE32][name length][name]
                    byte[] n = in.getString("name").getBytes(StandardCharsets.UTF_8);
                    byte[] a = run(sn, BleLock.ADD_PSD, ByteBuffer.allocate(20 + n.length)
                            .put(Arrays.copyOf(in.getString("password").getBytes(StandardCharsets.US_ASCII), 11))
                            .putInt((int) in.optLong("start_time")).putInt((int) in.optLong("end_time")).put((byte) n.length).put(n).array());
                    publish(topic("/device/urc"), out.put("status", a[0] == BleLock.OK ? "success" : "failure").put("errcode", a[0] & 0xff));
                    break;
                }
            }
        } catch (JSONException | MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject info(String mode, String sn, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject().put("mode", mode).put("sn", sn);
        switch (mode) {
            case "heartbeat": {
                JSONArray locks = new JSONArray();
                for (LockServer.Device d : LockServer.boundTo(mac)) {
                    locks.put(new JSONObject().put("sn", d.sn).put("status", reach.containsKey(d.sn) ? "online" : "offline"));
                }
                return out.put("locklist", locks);
            }
            case "query":
                if (sn.equals(mac)) {
                    return out.put("wifi_name", wifi).put("wifi_rssi", rssi);
                }
                // the lock's battery, as its advertisement carries it
                return unreachableReason(sn) != null ? null : out.put("battery", reach.get(sn).battery);
            case "audio_get":
                return out.put("status", "success").put("doorbell_ring", doorbellRing).put("doorbell_volume", doorbellVolume)
                        .put("alarm_ring", alarmRing).put("alarm_volume", alarmVolume).put("chip_model", chipModel);
            case "audio_set":
                if (in.has("doorbell_ring")) {
                    doorbellRing = in.getInt("doorbell_ring");
                    doorbellVolume = in.getInt("doorbell_volume");
                } else {
                    alarmRing = in.getInt("alarm_ring");
                    alarmVolume = in.getInt("alarm_volume");
                }
                return out.put("status", "success");
            case "doorbell":
                doorbells.add(sn);
                return null;
            default:
                return null;
        }
    }

    /** Null when the lock is bound to this gateway and in range; else the ble_msg status saying why not. */
    private String unreachableReason(String sn) {
        for (LockServer.Device d : LockServer.boundTo(mac)) {
            if (d.sn.equals(sn)) {
                return reach.containsKey(sn) ? null : "connect_failure";
            }
        }
        return "device_noexist";
    }

    /** Sends one command to a bound lock with the token the server holds for it. */
    private byte[] run(String sn, int op, byte[] params) {
        for (LockServer.Device d : LockServer.boundTo(mac)) {
            if (d.sn.equals(sn)) {
                return reach.get(sn).run(op, Arrays.copyOf(d.token.getBytes(), 16), params);
            }
        }
        return BleLock.answer(BleLock.NOT_SUPPORTED);
    }

    /** TLS with the app's client certificate (src/main/assets), trusting the stand-ins' CA. */
    private static SSLContext ssl() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca, cert;
        try (InputStream a = new FileInputStream(ASSETS + "ca.crt"); InputStream c = new FileInputStream(ASSETS + "client_a.crt")) {
            ca = cf.generateCertificate(a);
            cert = cf.generateCertificate(c);
        }
        KeyPair key;
        try (PEMParser p = new PEMParser(new FileReader(ASSETS + "client_a.key"))) {
            key = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) p.readObject());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("client", key.getPrivate(), new char[0], new Certificate[]{cert, ca});
        ks.setCertificateEntry("ca", ca);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }
}
