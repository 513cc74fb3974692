// Stand-in for a Bluetooth LE door lock (the device), on the radio of standin.ble.Peripheral: it
// advertises to the phone's LE scans (name, service fff0, manufacturer data 0x8080), serves service fff0 (the app writes frames to fff2, the
// lock notifies on fff1) and answers each command from its own state, in the app's framing. A
// command is a handler keyed by its opcode: on(op, command) adds one, tell(op, data) sends a frame
// the lock starts itself. A cloud Wi-Fi lock told to enter Wi-Fi setup joins the cloud stand-in
// (CloudStandIn) through the app's activator. It keeps the keypad passwords, cards, fingerprints
// (and veins), faces and irises added from the app, and checks typed offline passwords with the
// app's own generator. A lock with the activation feature is not activated: it refuses every
// activation code, and most commands with "not activated" (0x85).
package standin.lock;

import com.common.OffPsd;
import com.tuya.smart.home.sdk.CloudStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import standin.ble.Peripheral;

public class BleLock extends Peripheral {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    // Opcodes (the app's ConstantValue.FUNC_*).
    public static final int BIND = 0x01, SYN_TIME = 0x02, LOCK_OPT = 0x03, UNBIND = 0x04, GET_VERSION = 0x05,
            SET_WIFI = 0x0B, ADD_PSD = 0x15, TAKE_PIC = 0x0D, TAKE_VIDEO = 0x0E, WIFI_RESULT = 0x0F,
            GET_RECORD = 0x5B, CLEAN_RECORD = 0x5C, GET_ACTIVATION = 0x97, SET_ACTIVATION = 0x98,
            GET_ALL_SETTINGS = 0x65, SET_POWER_SAVING = 0x68, SET_PSD_MULTI = 0x6A, SET_RELEASE_LEVEL = 0x6C, SET_AUTO_LOCK = 0x6E,
            SET_BODY_SENSOR = 0x70, SET_SOUND = 0x72, SET_FACE = 0x74, SET_SELF_FIRING = 0x76, SET_DIRECTION = 0x78,
            SET_RESET_TIME = 0x7A, GET_DOORBELL = 0x7B, SET_DOORBELL = 0x7C, SET_PICK = 0x7E, GET_LANGUAGE = 0x7F,
            SET_LANGUAGE = 0x80, SET_KEEP_OPEN = 0x82, SET_TORQUE = 0x84,
            CLOUD_VIDEO_SESSION = 0x06, CLOUD_WIFI_MODE = 0x07, CLOUD_WIFI_MODE_RESULT = 0x08, GATEWAY_BINDING = 0xC8;
    // Answer statuses (the app's ble_error codes).
    public static final int OK = 0, ALREADY_BOUND = 0x0F, NOT_SUPPORTED = 0x10, NOT_ACTIVATED = 0x85, TOKEN_ERROR = 0xFF;
    /** SET_ACTIVATION's answer to every code: the lock holds none it accepts (the app's activation error codes). */
    public static final int WRONG_CODE = 0x0E;
    /** What a lock with FEATURE_ACTIVATION still does while not activated: binding, its version and activation. */
    static final List<Integer> WHILE_NOT_ACTIVATED = Arrays.asList(BIND, UNBIND, GET_VERSION, GET_ACTIVATION, SET_ACTIVATION);
    // Feature bits the lock acts on.
    public static final int FEATURE_WIFI = 0x1000, FEATURE_PIC = 0x2000, FEATURE_VIDEO = 0x4000, FEATURE_ACTIVATION = 0x8000;
    /** Cloud Wi-Fi locks: a video lock (dp 63 calls), a doorbell camera lock (QR setup too). */
    public static final int FEATURE_CLOUD_VIDEO = 0x20000, FEATURE_CLOUD_CAMERA = 0x40000;
    /** The kind of the unlock records (operation records are 1, alarms 2), as GET_RECORD names them. */
    public static final int UNLOCKS = 0;
    /** Unlock record type of an unlock from the phone app. */
    public static final int BY_APP = 4;

    /** Credential kinds, and their opcodes: add, delete, list, cancel, result (a password has the first three). */
    public static final int PSD = 0, CARD = 1, FINGER = 2, FACE = 3, IRIS = 4;
    static final int[][] CREDENTIAL_OPS = {{ADD_PSD, 0x16, 0x17}, {0x1F, 0x20, 0x21, 0x23, 0x22},
            {0x29, 0x2A, 0x2B, 0x2D, 0x2C}, {0x33, 0x34, 0x35, 0x37, 0x36}, {0x3D, 0x3E, 0x3F, 0x41, 0x40}};
    /** Answer to a delete of an id the lock does not hold, and to a cancel with no enrolment running. */
    public static final int NO_SUCH_USER = 0x02;
    /** The id that means "all" in a delete and "from the first" in a list. */
    static final int ALL = 0xFFFF;
    /** Unlock record types of the offline passwords, by the generator's type 1..3. */
    public static final int BY_OFFLINE_PSD = 7;

    private static final int ANSWER_MS = 30, WIFI_JOIN_MS = 2000, CLOUD_MODE_MS = 1000;

    /** One command: the sender's 16 token bytes and the parameters after them in, the answer (status first) out. */
    public interface Command {
        byte[] run(byte[] token, byte[] params);
    }

    /** A stored record: 33 bytes on the air. */
    public static final class Record {
        public final int type, id;
        public final long time;
        public final String name;

        Record(int type, int id, long time, String name) {
            this.type = type;
            this.id = id;
            this.time = time;
            this.name = name;
        }
    }

    /** A stored credential: validity in lock seconds, both 0 when permanent; psd only for a password. */
    public static final class Credential {
        public final int id;
        public final long from, to;
        public final String name, psd;

        public Credential(int id, long from, long to, String name, String psd) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.name = name;
            this.psd = psd;
        }
    }

    public int feature = 0x11;   // lock type 1, keypad passwords
    public int battery = 80;
    public boolean locked = true;
    public String version = "V2.1.3";
    public String barcode;
    /** The 16 token bytes taken at BIND; null while the lock is not bound (it then advertises as bindable). */
    public byte[] token;
    /** The lock's clock minus the phone's, in seconds; BIND and SYN_TIME set it. */
    public long clockOffset;
    /** Wi-Fi networks in reach (name to password), and the one the lock joined. */
    public final Map<String, String> networks = new HashMap<>();
    public String wifi;
    public int photos, videos;
    /** Settings, in GET_ALL_SETTINGS order; autoLock in seconds, the others one byte each. */
    public int psdMulti, releaseLevel = 3, autoLock, bodySensor = 1, sound = 2, face = 1, selfFiring, direction,
            resetTime = 3, powerSaving = 1, doorbellAction, pick, language, keepOpen, torque = 1;
    /** The lock's id on the cloud (CloudStandIn), and whether it was told a gateway is bound to it. */
    public final String cloudId;
    public boolean gatewayBound;
    /** Unlock, operation and alarm records, oldest first. */
    public final List<List<Record>> records = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private int nextRecordId = 1;
    /** Credentials by kind, in id order. */
    public final List<List<Credential>> credentials = Arrays.asList(new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /** Presses of a finger that enrol it. */
    public int presses = 3;
    /** The credential being enrolled (waiting for a card, finger, face or eye) and its kind, or null. */
    public Credential enrolling;
    private int enrollingKind, pressed;
    /** Uses left of each single-day offline password typed so far. */
    private final Map<String, Integer> offlineUses = new HashMap<>();

    private final Map<Integer, Command> commands = new HashMap<>();
    private final Map<Link, ByteArrayOutputStream> requests = new HashMap<>();

    /** Switches on a lock with this address; it advertises from now on. */
    public BleLock(String mac, String name) {
        super(mac, name, SERVICE, NOTIFY, WRITE);
        barcode = "LK" + mac.replace(":", "");
        cloudId = "dev" + mac.replace(":", "").toLowerCase();

        on(BIND, (t, p) -> {
            if (token != null) {
                return answer(ALREADY_BOUND);
            }
            token = t;
            clockOffset = ByteBuffer.wrap(p).getInt() - now();
            return ByteBuffer.allocate(5).put((byte) OK).putInt(feature).array();
        });
        on(SYN_TIME, (t, p) -> {
            clockOffset = ByteBuffer.wrap(p).getInt() - now();
            return answer(OK, battery);
        });
        on(LOCK_OPT, (t, p) -> {
            locked = p[0] != 0;
            if (!locked) {
                record(UNLOCKS, BY_APP, "");
            }
            return answer(OK, p[0]);
        });
        on(UNBIND, (t, p) -> {
            token = null;
            return answer(OK);
        });
        on(GET_VERSION, (t, p) -> ByteBuffer.allocate(12).put((byte) OK).put(version.getBytes(StandardCharsets.US_ASCII)).array());
        on(SET_WIFI, (t, p) -> {
            if ((feature & FEATURE_WIFI) == 0) {
                return answer(NOT_SUPPORTED);
            }
            String ssid = new String(p, 2, p[0] & 0xff);
            String password = new String(p, 2 + (p[0] & 0xff), p[1] & 0xff);
            air.postDelayed(() -> {
                // 0 joined, 1 timed out (refused), 2 no such network
                int result = !networks.containsKey(ssid) ? 2 : networks.get(ssid).equals(password) ? 0 : 1;
                if (result == 0) {
                    wifi = ssid;
                }
                tell(WIFI_RESULT, result);
            }, WIFI_JOIN_MS);
            return answer(OK);
        });
        on(TAKE_PIC, (t, p) -> {
            if ((feature & FEATURE_PIC) == 0) {
                return answer(NOT_SUPPORTED);
            }
            photos++;
            return answer(OK);
        });
        on(TAKE_VIDEO, (t, p) -> {
            if ((feature & FEATURE_VIDEO) == 0) {
                return answer(NOT_SUPPORTED);
            }
            videos++;
            return answer(OK);
        });
        on(GET_RECORD, (t, p) -> {
            // [kind, count, first id BE16]: 0xFFFF asks from the oldest
            int kind = p[0], count = p[1] & 0xff, from = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
            List<Record> page = new ArrayList<>();
            for (Record r : records.get(kind)) {
                if ((from == ALL || r.id >= from) && page.size() < count) {
                    page.add(r);
                }
            }
            ByteBuffer b = ByteBuffer.allocate(3 + 33 * page.size()).put((byte) OK).put((byte) page.size()).put((byte) kind);
            for (Record r : page) {
                byte[] n = r.name.getBytes(StandardCharsets.UTF_8);
                b.put((byte) r.type).putShort((short) r.id).putInt((int) r.time).put((byte) n.length).put(Arrays.copyOf(n, 25));
            }
            return b.array();
        });
        on(CLEAN_RECORD, (t, p) -> {
            records.get(p[0]).clear();
            return answer(OK);
        });
        on(CLOUD_WIFI_MODE, (t, p) -> {
            if ((feature & (FEATURE_CLOUD_VIDEO | FEATURE_CLOUD_CAMERA)) == 0) {
                return answer(NOT_SUPPORTED);
            }
            // mode 1: its own hotspot (or, camera lock, a QR code), 0: EZ; the result follows once in it
            int mode = p[0];
            air.postDelayed(() -> {
                CloudStandIn.startSetup(cloudId, name, (feature & FEATURE_CLOUD_CAMERA) != 0, mode == 1);
                tell(CLOUD_WIFI_MODE_RESULT, 1, mode);
            }, CLOUD_MODE_MS);
            return answer(OK);
        });
        on(CLOUD_VIDEO_SESSION, (t, p) -> {
            if ((feature & FEATURE_CLOUD_VIDEO) == 0) {
                return answer(NOT_SUPPORTED);
            }
            videoSession();
            return answer(OK);
        });
        on(GATEWAY_BINDING, (t, p) -> {
            gatewayBound = true;
            return answer(OK);
        });
        on(GET_ACTIVATION, (t, p) -> ByteBuffer.allocate(17).put((byte) OK).put((byte) (activated() ? 1 : 0))
                .put(barcode.getBytes(StandardCharsets.US_ASCII)).array());
        on(SET_ACTIVATION, (t, p) -> answer(WRONG_CODE));
        on(GET_ALL_SETTINGS, (t, p) -> settings());
        on(SET_AUTO_LOCK, (t, p) -> {
            autoLock = ByteBuffer.wrap(p).getInt();
            return answer(OK);
        });
        setting(SET_POWER_SAVING, v -> powerSaving = v);
        setting(SET_PSD_MULTI, v -> psdMulti = v);
        setting(SET_RELEASE_LEVEL, v -> releaseLevel = v);
        setting(SET_BODY_SENSOR, v -> bodySensor = v);
        setting(SET_SOUND, v -> sound = v);
        setting(SET_FACE, v -> face = v);
        setting(SET_SELF_FIRING, v -> selfFiring = v);
        setting(SET_DIRECTION, v -> direction = v);
        setting(SET_RESET_TIME, v -> resetTime = v);
        setting(SET_DOORBELL, v -> doorbellAction = v);
        setting(SET_PICK, v -> pick = v);
        setting(SET_LANGUAGE, v -> language = v);
        setting(SET_KEEP_OPEN, v -> keepOpen = v);
        setting(SET_TORQUE, v -> torque = v);
        on(GET_DOORBELL, (t, p) -> answer(OK, doorbellAction));
        on(GET_LANGUAGE, (t, p) -> answer(OK, language));
        for (int k = 0; k < CREDENTIAL_OPS.length; k++) {
            credentialCommands(k);
        }
    }

    /** Every setting after the status, autoLock big-endian as SET_AUTO_LOCK sends it. */
    private byte[] settings() {
        return ByteBuffer.allocate(19).put((byte) OK).put((byte) psdMulti).put((byte) releaseLevel).putInt(autoLock)
                .put(answer(bodySensor, sound, face, selfFiring, direction, resetTime, powerSaving, doorbellAction, pick, language, keepOpen, torque))
                .array();
    }

    /** A one-byte setting: its SET opcode stores the byte it is sent. */
    private void setting(int op, IntConsumer store) {
        on(op, (t, p) -> {
            store.accept(p[0] & 0xff);
            return answer(OK);
        });
    }

    /** Add, delete, list and cancel of one kind of credential. */
    private void credentialCommands(int kind) {
        int[] ops = CREDENTIAL_OPS[kind];
        List<Credential> list = credentials.get(kind);
        on(ops[0], (t, p) -> {
            // [psd 10, 0, from 4, to 4, name length, name 25] for a password, else [from 4, to 4, name length, name 25]
            ByteBuffer b = ByteBuffer.wrap(p);
            String psd = kind == PSD ? new String(p, 0, 10, StandardCharsets.US_ASCII).trim() : null;
            b.position(kind == PSD ? 11 : 0);
            long from = b.getInt() & 0xFFFFFFFFL, to = b.getInt() & 0xFFFFFFFFL;
            int n = b.get() & 0xff;
            int id = 1;
            while (find(list, id) != null) {
                id++;
            }
            Credential c = new Credential(id, from, to, new String(p, b.position(), n, StandardCharsets.UTF_8), psd);
            if (kind == PSD) {
                list.add(c);
                list.sort((x, y) -> x.id - y.id);
                return ByteBuffer.allocate(3).put((byte) OK).putShort((short) id).array();
            }
            enrolling = c;
            enrollingKind = kind;
            pressed = 0;
            return kind == FINGER ? answer(OK, presses) : answer(OK);
        });
        on(ops[1], (t, p) -> {
            int id = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
            if (id == ALL) {
                list.clear();
            } else if (!list.remove(find(list, id))) {
                return answer(NO_SUCH_USER);
            }
            return answer(OK);
        });
        on(ops[2], (t, p) -> {
            // [count, first id BE16] → [status, total BE16, n, entries]
            int count = p[0] & 0xff, from = ((p[1] & 0xff) << 8) | (p[2] & 0xff);
            List<Credential> page = new ArrayList<>();
            for (Credential c : list) {
                if ((from == ALL || c.id >= from) && page.size() < count) {
                    page.add(c);
                }
            }
            ByteBuffer b = ByteBuffer.allocate(4 + (kind == PSD ? 47 : 36) * page.size())
                    .put((byte) OK).putShort((short) list.size()).put((byte) page.size());
            for (Credential c : page) {
                byte[] n = c.name.getBytes(StandardCharsets.UTF_8);
                b.putShort((short) c.id);
                if (kind == PSD) {
                    b.put(Arrays.copyOf(c.psd.getBytes(StandardCharsets.US_ASCII), 11));
                }
                b.putInt((int) c.from).putInt((int) c.to).put((byte) n.length).put(Arrays.copyOf(n, 25));
            }
            return b.array();
        });
        if (ops.length > 3) {
            on(ops[3], (t, p) -> {
                boolean running = enrolling != null && enrollingKind == kind;
                enrolling = running ? null : enrolling;
                return answer(running ? OK : NO_SUCH_USER);
            });
        }
    }

    private static Credential find(List<Credential> list, int id) {
        for (Credential c : list) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /**
     * The user presents the card, finger, face or eye being enrolled: a finger takes `presses`
     * presses, each but the last told as a progress step (0xE1, 0xE2, ...); then the lock stores the
     * credential and tells its id.
     */
    public void present() {
        int[] ops = CREDENTIAL_OPS[enrollingKind];
        if (enrollingKind == FINGER && ++pressed < presses) {
            tell(ops[4], 0xE0 + pressed);
            return;
        }
        Credential c = enrolling;
        enrolling = null;
        List<Credential> list = credentials.get(enrollingKind);
        list.add(c);
        list.sort((x, y) -> x.id - y.id);
        tell(ops[4], OK, c.id >> 8, c.id);
    }

    /**
     * A code typed on the keypad: true (and an unlock record) when it is an offline password of this
     * lock's owner in its window. The lock tries the app's generator on the starts that may hold now:
     * the minutes of today for a single-day code (type 1, used at most count times), the whole hours
     * of the last 60 days for one of count hours (type 2) or days (type 3).
     */
    public boolean typeOffline(String code) {
        byte[] digits = new byte[10];
        for (int i = 0; i < 10; i++) {
            digits[i] = (byte) (token[i] - '0');
        }
        long now = (now() + clockOffset) * 1000;
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        int today = start.get(Calendar.DAY_OF_YEAR);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        for (; start.get(Calendar.DAY_OF_YEAR) == today; start.add(Calendar.MINUTE, -1)) {
            for (int count = 1; count <= 60; count++) {
                String key = start.getTimeInMillis() + "/" + count;
                if (offline(digits, start, 1, count).equals(code) && offlineUses.getOrDefault(key, count) > 0) {
                    offlineUses.put(key, offlineUses.getOrDefault(key, count) - 1);
                    record(UNLOCKS, BY_OFFLINE_PSD + 1, "");
                    return true;
                }
            }
        }
        start.setTimeInMillis(now / 3600000 * 3600000);
        for (int age = 0; age < 60 * 24; age++, start.add(Calendar.HOUR_OF_DAY, -1)) {   // hours since the start
            for (int type = 2; type <= 3; type++) {
                int unit = type == 2 ? 1 : 24;
                for (int count = age / unit + 1; count <= (type == 2 ? 23 : 60); count++) {
                    if (offline(digits, start, type, count).equals(code)) {
                        record(UNLOCKS, BY_OFFLINE_PSD + type, "");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String offline(byte[] digits, Calendar start, int type, int count) {
        StringBuilder s = new StringBuilder();
        for (byte b : OffPsd.genPsd(digits, 10, (byte) (start.get(Calendar.MONTH) + 1), (byte) start.get(Calendar.DAY_OF_MONTH),
                (byte) start.get(Calendar.HOUR_OF_DAY), (byte) start.get(Calendar.MINUTE), type, count)) {
            s.append(b);
        }
        return s.toString();
    }

    /** Adds or replaces the handler of one opcode. */
    public void on(int op, Command command) {
        commands.put(op, command);
    }

    /** Stores a record of the given kind, stamped with the lock's clock. */
    public void record(int kind, int type, String name) {
        records.get(kind).add(new Record(type, nextRecordId++, now() + clockOffset, name));
    }

    /** Sends a frame the lock starts itself (a result that comes later, an event) to every connected app. */
    public void tell(int op, int... data) {
        for (Link l : new ArrayList<>(links)) {
            send(l, op, answer(data));
        }
    }

    /** An answer of single bytes, status first. */
    public static byte[] answer(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    protected byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(16 + n.length)
                .put(new byte[]{2, 0x01, 0x06})                                   // flags
                .put(new byte[]{3, 0x03, (byte) 0xF0, (byte) 0xFF})                 // service fff0
                .put(new byte[]{6, (byte) 0xFF, (byte) 0x80, (byte) 0x80,           // company 0x8080:
                        (byte) (feature & 0xF), (byte) (token == null ? 1 : 0), (byte) battery}) // type, bindable, battery
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n)                 // name
                .array();
    }

    /** A Wi-Fi video lock starts a video session, reported on the cloud as dp 63 "00640101". */
    public void videoSession() {
        CloudStandIn.setDps(cloudId, "{\"63\":\"00640101\"}");
    }

    /** A lock with the activation feature is not activated: no code makes it so. */
    public boolean activated() {
        return (feature & FEATURE_ACTIVATION) == 0;
    }

    /**
     * Runs one command as the lock does for any sender (the app over a link, a gateway): the token
     * must be the bound one, and a lock that is not activated refuses all but WHILE_NOT_ACTIVATED
     * (a lock/unlock refusal keeps the operation byte, as its answer does).
     */
    public byte[] run(int op, byte[] sender, byte[] params) {
        Command command = commands.get(op);
        return command == null ? answer(NOT_SUPPORTED)
                : op != BIND && !Arrays.equals(sender, token) ? answer(TOKEN_ERROR)
                : !activated() && !WHILE_NOT_ACTIVATED.contains(op) ? (op == LOCK_OPT ? answer(NOT_ACTIVATED, params[0]) : answer(NOT_ACTIVATED))
                : command.run(sender, params);
    }

    /** One frame [F8, total, index, length, chunk]; the last one completes [op, length BE16, token 16, params]. */
    @Override
    protected void received(Link link, byte[] frame) {
        ByteArrayOutputStream request = requests.computeIfAbsent(link, l -> new ByteArrayOutputStream());
        if (frame[2] == 0) {
            request.reset();
        }
        request.write(frame, 4, frame[3] & 0xff);
        if ((frame[2] & 0xff) == (frame[1] & 0xff) - 1) {
            byte[] content = request.toByteArray();
            air.postDelayed(() -> send(link, content[0] & 0xff,
                    run(content[0] & 0xff, Arrays.copyOfRange(content, 3, 19), Arrays.copyOfRange(content, 19, content.length))), ANSWER_MS);
        }
    }

    /** Notifies [op, length BE16, data] on fff1 in frames of 16 bytes, as the app frames its requests. */
    private static void send(Link link, int op, byte[] data) {
        byte[] content = ByteBuffer.allocate(3 + data.length).put((byte) op).putShort((short) data.length).put(data).array();
        int total = (content.length + 15) / 16;
        for (int i = 0; i < total; i++) {
            int len = Math.min(16, content.length - 16 * i);
            link.send(ByteBuffer.allocate(4 + len).put((byte) 0xF8).put((byte) total).put((byte) i).put((byte) len)
                    .put(content, 16 * i, len).array());
        }
    }
}
