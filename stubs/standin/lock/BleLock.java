// Stand-in for a Bluetooth LE door lock (the device), on the radio of standin.ble.Peripheral: it
// advertises to the phone's LE scans (name, service fff0, manufacturer data 0x8080), serves service fff0 (the app writes frames to fff2, the
// lock notifies on fff1) and answers each command from its own state, in the app's framing. A
// command is a handler keyed by its opcode: on(op, command) adds one, tell(op, data) sends a frame
// the lock starts itself.
package standin.lock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.ble.Peripheral;

public class BleLock extends Peripheral {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    // Opcodes (the app's ConstantValue.FUNC_*).
    public static final int BIND = 0x01, SYN_TIME = 0x02, LOCK_OPT = 0x03, UNBIND = 0x04, GET_VERSION = 0x05,
            SET_WIFI = 0x0B, ADD_PSD = 0x15, TAKE_PIC = 0x0D, TAKE_VIDEO = 0x0E, WIFI_RESULT = 0x0F,
            GET_RECORD = 0x5B, CLEAN_RECORD = 0x5C, GET_ACTIVATION = 0x97, SET_ACTIVATION = 0x98;
    // Answer statuses (the app's ble_error codes).
    public static final int OK = 0, ALREADY_BOUND = 0x0F, NOT_SUPPORTED = 0x10, NOT_ACTIVATED = 0x85, TOKEN_ERROR = 0xFF;
    /** SET_ACTIVATION's answer to a code that is not the lock's (the app's activation error codes). */
    public static final int WRONG_CODE = 0x0E;
    // Feature bits the lock acts on.
    public static final int FEATURE_WIFI = 0x1000, FEATURE_PIC = 0x2000, FEATURE_VIDEO = 0x4000, FEATURE_ACTIVATION = 0x8000;
    /** The kind of the unlock records (operation records are 1, alarms 2), as GET_RECORD names them. */
    public static final int UNLOCKS = 0;
    /** Unlock record type of an unlock from the phone app. */
    public static final int BY_APP = 4;

    private static final int ANSWER_MS = 30, WIFI_JOIN_MS = 2000;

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

    public int feature = 0x11;   // lock type 1, keypad passwords
    public int battery = 80;
    public boolean locked = true;
    public String version = "V2.1.3";
    public boolean activated = true;
    public String barcode, activationCode;
    /** The 16 token bytes taken at BIND; null while the lock is not bound (it then advertises as bindable). */
    public byte[] token;
    /** The lock's clock minus the phone's, in seconds; BIND and SYN_TIME set it. */
    public long clockOffset;
    /** Wi-Fi networks in reach (name to password), and the one the lock joined. */
    public final Map<String, String> networks = new HashMap<>();
    public String wifi;
    public int photos, videos;
    /** Passwords by name: the password and its start and end (lock seconds, 0 for a permanent one). */
    public final Map<String, long[]> passwords = new HashMap<>();
    public final Map<String, String> passwordOf = new HashMap<>();
    /** Unlock, operation and alarm records, oldest first. */
    public final List<List<Record>> records = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private int nextRecordId = 1;

    private final Map<Integer, Command> commands = new HashMap<>();
    private final Map<Link, ByteArrayOutputStream> requests = new HashMap<>();

    /** Switches on a lock with this address; it advertises from now on. */
    public BleLock(String mac, String name) {
        super(mac, name, SERVICE, NOTIFY, WRITE);
        barcode = "LK" + mac.replace(":", "");
        activationCode = mac.replace(":", "").substring(6);

        on(BIND, (t, p) -> {
            if (token != null) {
                return answer(ALREADY_BOUND);
            }
            token = t;
            clockOffset = ByteBuffer.wrap(p).getInt() - now();
            return ByteBuffer.allocate(5).put((byte) OK).putInt(feature).array();
        });
        on(SYN_TIME, (t, p) -> {
            if ((feature & FEATURE_ACTIVATION) != 0 && !activated) {
                return answer(NOT_ACTIVATED);
            }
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
        on(ADD_PSD, (t, p) -> {
            // [password 10, zero-padded][0][start BE32][end BE32][name length][name]
            ByteBuffer b = ByteBuffer.wrap(p, 11, 8);
            String user = new String(p, 20, p[19] & 0xff, StandardCharsets.UTF_8);
            passwordOf.put(user, new String(p, 0, 10, StandardCharsets.US_ASCII).trim());
            passwords.put(user, new long[]{b.getInt() & 0xffffffffL, b.getInt() & 0xffffffffL});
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
                if ((from == 0xFFFF || r.id >= from) && page.size() < count) {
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
        on(GET_ACTIVATION, (t, p) -> ByteBuffer.allocate(17).put((byte) OK).put((byte) (activated ? 1 : 0))
                .put(barcode.getBytes(StandardCharsets.US_ASCII)).array());
        on(SET_ACTIVATION, (t, p) -> {
            if (!new String(p, StandardCharsets.US_ASCII).trim().equals(activationCode)) {
                return answer(WRONG_CODE);
            }
            activated = true;
            return answer(OK);
        });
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

    /** Runs one command as the lock does for any sender (the app over a link, a gateway): the token must be the bound one. */
    public byte[] run(int op, byte[] sender, byte[] params) {
        Command command = commands.get(op);
        return command == null ? answer(NOT_SUPPORTED)
                : op != BIND && !Arrays.equals(sender, token) ? answer(TOKEN_ERROR)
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
