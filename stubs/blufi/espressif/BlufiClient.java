// Stand-in for the BluFi library's client: Wi-Fi set-up of a gateway over the platform BluetoothGatt API.
// Frames (see BlufiParameter) are split into packets of at most the post length limit and written one
// at a time to the write characteristic; the device answers on the notification characteristic.
// negotiateSecurity swaps EC public keys (ECDH); later CONFIGURE/STATUS payloads are AES-128/CTR with
// key = first 16 bytes of SHA-256(shared secret), IV = [direction (0 phone->device, 1 device->phone)]
// [0 x 11][4-byte big-endian count of encrypted frames sent so far in that direction].
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiStatusResponse;

/**
 * Unlike the library's client, this one has no calls to request device status, version or a Wi-Fi
 * scan, or to post custom data, so onDeviceScanResult, onDeviceVersionResponse,
 * onPostCustomDataResult and onReceiveCustomData are never invoked, and a status frame is handled
 * only when the device sends one unasked.
 */
public class BlufiClient implements BlufiParameter {
    /** Status codes besides BlufiCallback.STATUS_SUCCESS. */
    public static final int CODE_WRITE_FAILED = -1;
    public static final int CODE_NEG_FAILED = -2;
    public static final int CODE_NOT_READY = -3;

    private static class Packet {
        final byte[] bytes;
        final int type;
        final boolean last;

        Packet(byte[] bytes, int type, boolean last) {
            this.bytes = bytes;
            this.type = type;
            this.last = last;
        }
    }

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGattCallback userGattCallback;
    private BlufiCallback blufiCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private int packageLengthLimit = 20;

    private final LinkedList<Packet> writeQueue = new LinkedList<>();
    private boolean writing;
    private int sendSeq;
    private final ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();

    private KeyPair negKeyPair;
    private SecretKeySpec aesKey;
    private int sendCount;
    private int recvCount;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        userGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        blufiCallback = callback;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, new InnerGattCallback(), BluetoothDevice.TRANSPORT_LE);
    }

    public void requestCloseConnection() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        writeChar = null;
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
        }
    }

    public void setPostPackageLengthLimit(int limit) {
        packageLengthLimit = limit;
    }

    public void negotiateSecurity() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            negKeyPair = kpg.generateKeyPair();
        } catch (Exception e) {
            blufiCallback.onNegotiateSecurityResult(this, CODE_NEG_FAILED);
            return;
        }
        aesKey = null;
        sendCount = 0;
        recvCount = 0;
        post(TYPE_NEGOTIATE, negKeyPair.getPublic().getEncoded(), false);
    }

    public void configure(BlufiConfigureParams params) {
        if (aesKey == null) {
            blufiCallback.onPostConfigureParams(this, CODE_NOT_READY);
            return;
        }
        // The library posts the mode, SSID and password as separate frames; here they go together
        // in one encrypted TLV frame, and only station settings are sent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(params.getOpMode());
        if (params.getStaSSIDBytes() != null) {
            writeTlv(out, TAG_SSID, params.getStaSSIDBytes());
        }
        if (params.getStaPassword() != null) {
            writeTlv(out, TAG_PASSWORD, params.getStaPassword().getBytes(StandardCharsets.UTF_8));
        }
        post(TYPE_CONFIGURE, out.toByteArray(), true);
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    // ---- sending ----

    private void post(int type, byte[] payload, boolean encrypt) {
        if (writeChar == null) {
            failed(type, CODE_NOT_READY);
            return;
        }
        int flags = 0;
        if (encrypt) {
            try {
                payload = crypt(payload, 0, sendCount++);
            } catch (Exception e) {
                failed(type, CODE_WRITE_FAILED);
                return;
            }
            flags |= FLAG_ENCRYPTED;
        }
        int max = Math.max(1, packageLengthLimit - PACKET_HEADER_LENGTH);
        synchronized (writeQueue) {
            int off = 0;
            // Fragments built here carry no total-length field and no checksum, both of which the
            // library's framing can include.
            do {
                int len = Math.min(max, payload.length - off);
                boolean last = off + len >= payload.length;
                byte[] pkt = new byte[PACKET_HEADER_LENGTH + len];
                pkt[0] = (byte) type;
                pkt[1] = (byte) (last ? flags : flags | FLAG_MORE_FRAGMENTS);
                pkt[2] = (byte) sendSeq++;
                pkt[3] = (byte) len;
                System.arraycopy(payload, off, pkt, PACKET_HEADER_LENGTH, len);
                writeQueue.add(new Packet(pkt, type, last));
                off += len;
            } while (off < payload.length);
        }
        writeNext();
    }

    private void writeNext() {
        Packet p;
        synchronized (writeQueue) {
            if (writing || writeQueue.isEmpty()) {
                return;
            }
            p = writeQueue.peek();
            writing = true;
        }
        writeChar.setValue(p.bytes);
        if (gatt == null || !gatt.writeCharacteristic(writeChar)) {
            packetWritten(false);
        }
    }

    /** A write finished: go on with the queue, or drop it on failure. */
    private void packetWritten(boolean ok) {
        Packet p;
        synchronized (writeQueue) {
            p = writeQueue.poll();
            writing = false;
            if (!ok) {
                writeQueue.clear();
            }
        }
        if (p == null) {
            return;
        }
        if (!ok) {
            failed(p.type, CODE_WRITE_FAILED);
            return;
        }
        if (p.last && p.type == TYPE_CONFIGURE) {
            blufiCallback.onPostConfigureParams(this, BlufiCallback.STATUS_SUCCESS);
        }
        writeNext();
    }

    private void failed(int type, int code) {
        if (type == TYPE_CONFIGURE) {
            blufiCallback.onPostConfigureParams(this, code);
        } else if (type == TYPE_NEGOTIATE) {
            blufiCallback.onNegotiateSecurityResult(this, code);
        }
    }

    // ---- receiving ----

    private void onNotification(byte[] pkt) {
        if (pkt == null || pkt.length < PACKET_HEADER_LENGTH) {
            return;
        }
        int type = pkt[0] & 0xff;
        int flags = pkt[1] & 0xff;
        int len = Math.min(pkt[3] & 0xff, pkt.length - PACKET_HEADER_LENGTH);
        recvBuffer.write(pkt, PACKET_HEADER_LENGTH, len);
        if ((flags & FLAG_MORE_FRAGMENTS) != 0) {
            return;
        }
        byte[] payload = recvBuffer.toByteArray();
        recvBuffer.reset();
        try {
            if ((flags & FLAG_ENCRYPTED) != 0) {
                payload = crypt(payload, 1, recvCount++);
            }
            onFrame(type, payload);
        } catch (Exception e) {
            blufiCallback.onError(this, type == TYPE_NEGOTIATE ? CODE_NEG_FAILED : CODE_WRITE_FAILED);
        }
    }

    private void onFrame(int type, byte[] payload) throws Exception {
        switch (type) {
            case TYPE_NEGOTIATE: {
                boolean ok = false;
                if (negKeyPair != null) {
                    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
                    ka.init(negKeyPair.getPrivate());
                    ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(payload)), true);
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
                    aesKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
                    negKeyPair = null;
                    ok = true;
                }
                blufiCallback.onNegotiateSecurityResult(this, ok ? BlufiCallback.STATUS_SUCCESS : CODE_NEG_FAILED);
                break;
            }
            case TYPE_STATUS: {
                String ssid = null;
                for (int i = 2; i + 1 < payload.length; i += 2 + (payload[i + 1] & 0xff)) {
                    if (payload[i] == TAG_SSID) {
                        ssid = new String(payload, i + 2, payload[i + 1] & 0xff, StandardCharsets.UTF_8);
                    }
                }
                blufiCallback.onDeviceStatusResponse(this, BlufiCallback.STATUS_SUCCESS,
                        new BlufiStatusResponse(payload[0], payload[1] != 0, ssid));
                break;
            }
            case TYPE_ERROR:
                blufiCallback.onError(this, payload.length > 0 ? payload[0] : 0);
                break;
        }
    }

    private byte[] crypt(byte[] data, int direction, int count) throws Exception {
        byte[] iv = new byte[16];
        iv[0] = (byte) direction;
        ByteBuffer.wrap(iv, 12, 4).putInt(count);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    // ---- GATT events: handled here, then passed on to the app's callback ----

    private class InnerGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (userGattCallback != null) {
                userGattCallback.onConnectionStateChange(g, status, newState);
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (userGattCallback != null) {
                userGattCallback.onServicesDiscovered(g, status);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = g.getService(UUID_SERVICE);
            BluetoothGattCharacteristic notifyChar = null;
            if (service != null) {
                writeChar = service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
                notifyChar = service.getCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC);
            }
            // onGattPrepared follows the notification descriptor write (or comes now when there is none).
            if (notifyChar != null) {
                g.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor d = notifyChar.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (g.writeDescriptor(d)) {
                        return;
                    }
                }
            }
            blufiCallback.onGattPrepared(BlufiClient.this, g, service, writeChar, notifyChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (userGattCallback != null) {
                userGattCallback.onDescriptorWrite(g, descriptor, status);
            }
            BluetoothGattCharacteristic notifyChar = descriptor.getCharacteristic();
            if (descriptor.getUuid().equals(UUID_NOTIFICATION_DESCRIPTOR)
                    && notifyChar.getUuid().equals(UUID_NOTIFICATION_CHARACTERISTIC)) {
                blufiCallback.onGattPrepared(BlufiClient.this, g, notifyChar.getService(), writeChar, notifyChar);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                packageLengthLimit = mtu - 3;
            }
            if (userGattCallback != null) {
                userGattCallback.onMtuChanged(g, mtu, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (userGattCallback != null) {
                userGattCallback.onCharacteristicWrite(g, ch, status);
            }
            if (ch.getUuid().equals(UUID_WRITE_CHARACTERISTIC)) {
                packetWritten(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            if (userGattCallback != null) {
                userGattCallback.onCharacteristicChanged(g, ch, value);
            }
            if (ch.getUuid().equals(UUID_NOTIFICATION_CHARACTERISTIC)) {
                onNotification(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            if (userGattCallback != null) {
                userGattCallback.onCharacteristicChanged(g, ch);
            }
            if (ch.getUuid().equals(UUID_NOTIFICATION_CHARACTERISTIC)) {
                onNotification(ch.getValue());
            }
        }
    }
}
