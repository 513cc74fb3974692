package com.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.application.MainApplication;
import com.common.utils.MyLog;

import java.util.UUID;

/**
 * The one GATT link to the current lock: connect by MAC, discover service fff0, enable
 * notifications on fff1, write frames to fff2 one at a time, and feed every fff1 notification to
 * BlueProfileBackData. The screen in front (BlueBaseActivity) sets the listeners.
 */
public class BluetoothLeClass {

	private final static String TAG = BluetoothLeClass.class.getSimpleName();

	public final static int BLE_STATUS_DISCONNECT = 0;		//未连接
	public final static int BLE_STATUS_CONNECTING = 1;		//连接中
	public final static int BLE_STATUS_CONNECTED = 2;		//已连接，未发现服务
	public final static int BLE_STATUS_READY_SEND_DATA = 3;	//服务已发现、通知已打开，可以发送数据

	/** Client characteristic configuration descriptor, written to turn fff1 notifications on. */
	private final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** A reply not complete this long after the last frame was acked is a receive timeout. */
	private final static int RECEIVE_TIMEOUT = 10 * 1000;
	/** GATT error status that needs Bluetooth switched off and on again. */
	private final static int GATT_ERROR_133 = 133;

	public interface OnConnectListener {
		void onConnect(BluetoothGatt gatt);
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}

	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		/** A whole reply has arrived; it is in BlueProfileBackData. */
		void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	public interface OnBagSendSuccess {
		void onBagSendSuccessMsg();
	}

	public interface OnBagReceiveFail {
		void onBagReciveFailMsg();
	}

	public interface OnConnectionFailed {
		void OnConnectionFailed();
	}

	private static class newInstance {
		private static BluetoothLeClass instance = new BluetoothLeClass();
	}

	public static BluetoothLeClass getInstance() {
		return newInstance.instance;
	}

	private BluetoothLeClass() {
	}

	private BluetoothAdapter mBluetoothAdapter;
	private volatile BluetoothGatt mBluetoothGatt;
	private volatile String mAddress;	//the lock being connected to, null after clear()
	private volatile int bleStatus = BLE_STATUS_DISCONNECT;
	private volatile boolean timeOut = false;
	private volatile boolean awaitingReply = false;	//a frame was written and its reply is not complete yet
	private String onlistenTag;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private OnConnectListener mOnConnectListener;
	private OnDisconnectListener mOnDisconnectListener;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;
	private OnBagSendSuccess mOnBagSendSuccess;
	private OnBagReceiveFail mOnBagReceiveFail;
	private OnConnectionFailed mOnConnectionFailed;

	public void setOnlistenTag(String tag) {
		this.onlistenTag = tag;
	}

	public String getOnlistenTag() {
		return onlistenTag;
	}

	public void setOnConnectListener(OnConnectListener l) {
		mOnConnectListener = l;
	}

	public void setOnDisconnectListener(OnDisconnectListener l) {
		mOnDisconnectListener = l;
	}

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
		mOnServiceDiscoverListener = l;
	}

	public void setOnDataAvailableListener(OnDataAvailableListener l) {
		mOnDataAvailableListener = l;
	}

	public void setOnBagSendSuccess(OnBagSendSuccess l) {
		mOnBagSendSuccess = l;
	}

	public void setOnBagReceiveFail(OnBagReceiveFail l) {
		mOnBagReceiveFail = l;
	}

	public void setOnConnectionFailed(OnConnectionFailed l) {
		mOnConnectionFailed = l;
	}

	public int getBleStatus() {
		return bleStatus;
	}

	/** true once the sender has given up (its own timeout fired); the receive timeout then stays quiet. */
	public void setTimeOut(boolean timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Gets the adapter from the application context. Called by every BLE screen, so it only does
	 * the work once.
	 */
	public boolean initialize() {
		if (mBluetoothAdapter != null) {
			return true;
		}
		BluetoothManager manager = (BluetoothManager) MainApplication.getInstance()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			MyLog.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the lock with this MAC. An older link is closed first. The result comes through
	 * the listeners: onConnect, then onServiceDiscover once frames can be sent.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null && !initialize()) {
			return false;
		}
		if (address == null) {
			MyLog.w(TAG, "connect: no address");
			return false;
		}
		closeGatt();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		MyLog.i(TAG, "connect " + address);
		bleStatus = BLE_STATUS_CONNECTING;
		mAddress = device.getAddress();
		BluetoothGatt gatt = device.connectGatt(MainApplication.getInstance(), false, mGattCallback,
				BluetoothDevice.TRANSPORT_LE);
		if (gatt == null) {
			closeGatt();
			return false;
		}
		if (mAddress != null) {	//not already failed inside connectGatt
			mBluetoothGatt = gatt;
		}
		return true;
	}

	/** Drops the link: disconnect and close, status DISCONNECT. No listener is called. */
	public void clear() {
		MyLog.i(TAG, "clear");
		closeGatt();
	}

	private void closeGatt() {
		stopReciveTimout();
		bleStatus = BLE_STATUS_DISCONNECT;
		mAddress = null;
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	/** The fff2 characteristic holding this frame, or null without a link. */
	public BluetoothGattCharacteristic getWriteCharacter(byte[] value) {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null) {
			return null;
		}
		BluetoothGattService service = gatt.getService(UUID.fromString(BlueGattAttributes.BL_SERVICE));
		if (service == null) {
			return null;
		}
		BluetoothGattCharacteristic characteristic =
				service.getCharacteristic(UUID.fromString(BlueGattAttributes.UUID_WRITE));
		if (characteristic != null) {
			characteristic.setValue(value);
		}
		return characteristic;
	}

	/** Writes one frame; onBagSendSuccessMsg follows when the lock has acked it. */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null || characteristic == null) {
			MyLog.w(TAG, "writeCharacteristic: no link");
			return false;
		}
		awaitingReply = true;
		return gatt.writeCharacteristic(characteristic);
	}

	/** Called after the last frame was acked: the reply must be complete within RECEIVE_TIMEOUT (unless it is in already). */
	public void startReciveTimout() {
		handler.removeCallbacks(receiveTimeout);
		if (!awaitingReply) {
			return;
		}
		handler.postDelayed(receiveTimeout, RECEIVE_TIMEOUT);
	}

	private void stopReciveTimout() {
		handler.removeCallbacks(receiveTimeout);
	}

	private final Runnable receiveTimeout = new Runnable() {
		@Override
		public void run() {
			MyLog.w(TAG, "receive timeout, timeOut=" + timeOut);
			OnBagReceiveFail l = mOnBagReceiveFail;
			if (!timeOut && l != null) {
				l.onBagReciveFailMsg();
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			MyLog.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
			if (!isCurrent(gatt)) {
				return;	// a link we already left
			}
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				bleStatus = BLE_STATUS_CONNECTED;
				OnConnectListener l = mOnConnectListener;
				if (l != null) {
					l.onConnect(gatt);
				}
				gatt.discoverServices();
			} else {
				closeGatt();
				if (status == GATT_ERROR_133) {
					OnConnectionFailed f = mOnConnectionFailed;
					if (f != null) {
						f.OnConnectionFailed();
					}
				}
				OnDisconnectListener l = mOnDisconnectListener;
				if (l != null) {
					l.onDisconnect(gatt);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			MyLog.i(TAG, "onServicesDiscovered status=" + status);
			if (!isCurrent(gatt)) {
				return;
			}
			BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS
					? gatt.getService(UUID.fromString(BlueGattAttributes.BL_SERVICE)) : null;
			BluetoothGattCharacteristic read = service == null ? null
					: service.getCharacteristic(UUID.fromString(BlueGattAttributes.UUID_READ));
			if (read == null) {
				MyLog.e(TAG, "service fff0/fff1 not found");
				closeGatt();
				OnDisconnectListener l = mOnDisconnectListener;
				if (l != null) {
					l.onDisconnect(gatt);
				}
				return;
			}
			gatt.setCharacteristicNotification(read, true);
			BluetoothGattDescriptor descriptor = read.getDescriptor(CCCD);
			if (descriptor == null) {
				ready(gatt);
				return;
			}
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			MyLog.i(TAG, "onDescriptorWrite status=" + status);
			if (CCCD.equals(descriptor.getUuid())) {
				ready(gatt);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			MyLog.d(TAG, "onCharacteristicWrite status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				OnBagSendSuccess l = mOnBagSendSuccess;
				if (l != null) {
					l.onBagSendSuccessMsg();
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			OnDataAvailableListener l = mOnDataAvailableListener;
			if (l != null) {
				l.onCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (!UUID.fromString(BlueGattAttributes.UUID_READ).equals(characteristic.getUuid())) {
				return;
			}
			byte[] value = characteristic.getValue();
			BlueProfileBackData.getInstance().dealBackData(value);
			// [F8][total][index][len][chunk]: the frame with index total-1 ends the reply.
			if ((value[2] & 0xff) == (value[1] & 0xff) - 1) {
				awaitingReply = false;
				stopReciveTimout();
				OnDataAvailableListener l = mOnDataAvailableListener;
				if (l != null) {
					l.onCharacteristicWrite(gatt, characteristic);
				}
			}
		}
	};

	/** Callbacks count only for the lock we are connecting to (they may come before connectGatt returns). */
	private boolean isCurrent(BluetoothGatt gatt) {
		String address = mAddress;
		if (address == null || !address.equals(gatt.getDevice().getAddress())) {
			return false;
		}
		if (mBluetoothGatt == null) {
			mBluetoothGatt = gatt;
		}
		return true;
	}

	private void ready(BluetoothGatt gatt) {
		bleStatus = BLE_STATUS_READY_SEND_DATA;
		OnServiceDiscoverListener l = mOnServiceDiscoverListener;
		if (l != null) {
			l.onServiceDiscover(gatt);
		}
	}
}
