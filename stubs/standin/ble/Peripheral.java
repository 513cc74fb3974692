// Stand-in for the radio of a Bluetooth LE peripheral (a device, not phone code). It lives in the
// Robolectric host and reaches the phone through Robolectric's Bluetooth shadows: every
// ADVERTISE_MS its advertisement reaches each LE scan running on the phone whose filters it passes;
// a phone's GATT link finds one service with a notify and a write characteristic, each write the app
// makes goes to received(), and a Link's send() notifies the app. The device on top (a lock, a
// gateway) gives the advertisement and the answers.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class Peripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISE_MS = 200, CONNECT_MS = 100;

    public final String mac;
    public String name;
    /** The device's own clock: its timers and answers run on the phone's main looper. */
    protected final Handler air = new Handler(Looper.getMainLooper());
    protected final List<Link> links = new ArrayList<>();
    private final BluetoothDevice device;
    private final UUID service, notify, write;
    /** Whether the phone's radio reaches the device: when not, the phone neither hears it nor connects. */
    public boolean nearPhone = true;

    /** Switches the radio on: it advertises from now on and accepts GATT links to this service. */
    protected Peripheral(String mac, String name, UUID service, UUID notify, UUID write) {
        this.mac = mac;
        this.name = name;
        this.service = service;
        this.notify = notify;
        this.write = write;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::accept);
        air.post(advertise);
    }

    /** The advertising data (AD structures) sent now. */
    protected abstract byte[] advertisement();

    /** The app wrote these bytes to the write characteristic of this link. */
    protected abstract void received(Link link, byte[] value);

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null && nearPhone) {
                ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
                ScanResult ad = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getActiveScans()) {
                    if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                            || scan.scanFilters().stream().anyMatch(f -> f.matches(ad)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
                    }
                }
            }
            air.postDelayed(this, ADVERTISE_MS);
        }
    };

    /** A phone opens a GATT link: the device offers its service and accepts the connection a moment later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(n);
        s.addCharacteristic(new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(s);
        shadow.allowCharacteristicNotification(n);
        shadow.setGattCallback(new Link(gatt, n, shadow.getGattCallback()));
        if (nearPhone) {
            air.postDelayed(() -> shadow.notifyConnection(mac), CONNECT_MS);
        }
    }

    /** The device's end of one GATT link: it sees what the app writes, then passes each event on to the app. */
    public class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic notifyChar;
        final BluetoothGattCallback app;
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic notifyChar, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.notifyChar = notifyChar;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                links.add(this);
            } else {
                links.remove(this);
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = CCCD.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(this, c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        /** Notifies the value to the app, once it enabled notifications. */
        public void send(byte[] value) {
            if (notifying) {
                notifyChar.setValue(value);
                app.onCharacteristicChanged(gatt, notifyChar, value);
            }
        }
    }
}
