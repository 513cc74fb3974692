/*
 * Runs a command exchange with a Bluetooth LE device through the shared BluetoothLeClass instance,
 * for activities that extend this class. onStart registers the activity as that instance's
 * listener and marks it with a time tag, and onStop removes the listeners only while that tag is
 * still current. A subclass fills listBytes and calls sendMessage. Each packet is then written
 * only after the previous one reports success, through the delay runnable and the HANDLER_SEND
 * message. When a reply arrives, the send list is cleared and handlerBackMsg runs on the main
 * thread, while timeouts dismiss pd and call sendMsgTimeoutCallback.
 */
package com.common.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.common.R;
import com.common.bluetooth.BlueProfileBackData;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.utils.MyLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BlueBaseActivity extends BaseActivity implements BluetoothLeClass.OnConnectListener,
	BluetoothLeClass.OnDisconnectListener, BluetoothLeClass.OnServiceDiscoverListener,
	BluetoothLeClass.OnDataAvailableListener, BluetoothLeClass.OnBagSendSuccess, BluetoothLeClass.OnBagReceiveFail{

	private final String TAG = BlueBaseActivity.class.getSimpleName();
	private Receiver receiver = null;
	private boolean showDisconnectToast = false;
	/**
	 * Time tag set in onStart; onStop compares it with the instance's current tag so a later
	 * activity's listeners are not removed.
	 */
	private String curBlTag = null;//当前listenTag
	public BluetoothLeClass instance;//实例话对象
	/**
	 * Packets to write in order; setting it to null stops the delay runnable and handlerSendMsg
	 * from sending more.
	 */
	public List<byte[]> listBytes;//发送指令集合
	private MyHandler thisHandler = null;
	private TimerTask task;
	private Timer timer;
	public ProgressDialog pd;
	/**
	 * Reply bytes copied from BlueProfileBackData just before HANDLER_BACK is queued.
	 */
	public byte[] data;//线程返回数据
	public SendMsgTimeoutCallback sendMsgTimeoutCallback;

	public interface SendMsgTimeoutCallback
	{
		void sendMsgTimeout();
	}

	/**
	 * handler处理线程返回数据或蓝牙发送数据通知发送下一条
	 *
	 */
	private static class MyHandler extends Handler{
		/**
		 * Held weakly so queued messages do not keep a finished activity alive; every branch
		 * returns early once it is collected.
		 */
		private WeakReference<BlueBaseActivity> activityRef = null;
		public MyHandler(BlueBaseActivity activity){
			this.activityRef = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if(activityRef.get() == null){
				return;
			}
			// HANDLER_SEND writes the next packet, HANDLER_BACK ends the send list and handles the
			// reply, HANDLER_DISCONNECT reports a disconnect, and HANDLER_THREAD is a hook for
			// subclasses.
			if(msg.what == ConstantValue.HANDLER_SEND){
				activityRef.get().handlerSendMsg();
			}else if(msg.what == ConstantValue.HANDLER_BACK){
					// A reply ends the exchange, so the list is cleared before the subclass
					// handles the reply.
					activityRef.get().listBytes = null;
					activityRef.get().handlerBackMsg();
			}else if(msg.what == ConstantValue.HANDLER_DISCONNECT){
				MyLog.e(activityRef.get().TAG, "蓝牙连接已断开");
				if(activityRef.get().showDisconnectToast){
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.disconnect));
				}
			}else if(msg.what == ConstantValue.HANDLER_THREAD){
				activityRef.get().handlerThreadBack();
			}
		}
	}
	/**
	 * Counts packets handed to HANDLER_SEND; delay compares it with the list size to choose
	 * between sending more and waiting for the reply.
	 */
	int num=0;//按条发送index
	/**
	 * Posted by sendMessage and after each send success. With two packets: num 0 sends packet 0,
	 * num 1 sends packet 1, and at num 2 the receive timeout starts instead.
	 */
	Runnable delay=new Runnable() {
		@Override
		public void run() {
			if(listBytes == null){
				return;
			}
			MyLog.w(TAG, "超时 listBytes ===>" + listBytes);
			if(num < listBytes.size()){
			MyLog.w(TAG, "超时 num < listBytes.size()  ===>" + num);
			num++;
			mySendEmptyMessage(ConstantValue.HANDLER_SEND);
		} else {
			MyLog.w(TAG, "instance.startReciveTimout(); ===>" + instance);
			instance.startReciveTimout();
		}
	}
	};
	private void mySendMessage(Message msg){//发送message
		if(thisHandler != null){
			thisHandler.sendMessage(msg);
		}
	}

	private void mySendEmptyMessage(int i){//发送空的Message()
		if(thisHandler != null){
			thisHandler.sendEmptyMessage(i);
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    instance = BluetoothLeClass.getInstance();
	    instance.initialize();//固定调用
	    receiver = new Receiver();
	    thisHandler = new MyHandler(this); //创建Handler
	    pd = new ProgressDialog(this);
	    pd.setMessage(getString(R.string.wait));
	    pd.setCanceledOnTouchOutside(false);
	    pd.setCancelable(true);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		this.curBlTag = "" + System.currentTimeMillis();
		instance.setOnlistenTag(this.curBlTag);
		instance.setOnConnectListener(this);
		instance.setOnDisconnectListener(this);
		instance.setOnServiceDiscoverListener(this);
		instance.setOnDataAvailableListener(this);
		instance.setOnBagSendSuccess(this);
		instance.setOnBagReceiveFail(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);

	}
	
	public void setNeedShowDisConnectToast(boolean showDisconnectToast){
		this.showDisconnectToast = showDisconnectToast;
	}
	
	@Override
	public void onConnect(BluetoothGatt gatt) {
		MyLog.i(TAG, "蓝牙GATT连接成功回调");
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] bb = characteristic.getValue();
		int length = bb.length;
		for (int i = 0; i < length; i++) {
			MyLog.e("TAG",  "onCharacteristicRead:"+bb[i]);
		}

		MyLog.d(TAG,  "BlueBaseActivity onCharacteristicRead"+characteristic.getValue().length+"...."+characteristic.getValue()[0]);

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
		// Queues HANDLER_BACK, which then clears listBytes and runs handlerBackMsg on the main
		// thread.
		data = BlueProfileBackData.getInstance().getData();
		mySendEmptyMessage(ConstantValue.HANDLER_BACK);
		MyLog.d(TAG, "BlueBaseActivity onCharacteristicWrite");
	}

	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		MyLog.i(TAG, "Gatt 连接断开回调");
		// Clearing the list makes any delay runnable still queued return without sending.
		listBytes = null;
		mySendEmptyMessage(ConstantValue.HANDLER_DISCONNECT);
		if(pd!=null)
		{
			if(pd.isShowing())
			{
				pd.dismiss();
			}
		}
	}

	@Override
	public void onServiceDiscover(BluetoothGatt gatt) {
		MyLog.d(TAG,  "BlueBaseActivity onServiceDiscover");
		sendMessage();

	}

	/**
	 * 发送数据（一般在onServiceDiscover（）方法中调用）
	 */
	public boolean sendMessage(){
		// Only the ready state starts a send; the disconnected state tries to reconnect to
		// RunStatus.currentLock, and any other state just logs it.
		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
			MyLog.e(TAG, getClass() + "...发");
			// Both counters restart at zero so each call sends the whole list from its first
			// packet.
			num=0;
			index=0;
			instance.setTimeOut(false);
			if(listBytes == null){
				MyLog.d(TAG, "发送数据内容为空");
				return false;
			}
			if(thisHandler != null){
				// Only the first packet is triggered here; later packets follow from
				// onBagSendSuccessMsg.
				thisHandler.postDelayed(delay,100);
			}
			return true;
		} else if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
			MyLog.i(TAG, "和设备的连接已断开");
			BluetoothManager bluetoothManager =
	                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager.getAdapter().isEnabled() && RunStatus.currentLock != null) {
				instance.connect(RunStatus.currentLock.getDeviceAddr());
			}
		} else {
			MyLog.i(TAG, "当前蓝牙连接状态：" + instance.getBleStatus());
		}
		return false;
	}
	/**
	 * Position of the next packet to write; it advances by one for each write.
	 */
	int index=0;
	public void handlerSendMsg(){//处理发送
		if (instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
			MyLog.w(TAG, "handlerSendMsg 蓝牙连接已关闭，不能发送数据");
			return;
		}

		if(listBytes == null){
			MyLog.w(TAG, "handlerSendMsg listBytes=null");
			return;
		}

		if(index>=listBytes.size()){
			MyLog.w(TAG, "index>=listBytes.size()!!!!!!");
			return;
		}

		//指令内容
		instance.writeCharacteristic(instance.getWriteCharacter(listBytes.get(index)));

		index++;
		// A 30-second guard is armed only while packets remain, so the last packet and
		// single-packet lists get none; the reply timeout covers them instead.
		if(index!=listBytes.size()&&listBytes.size()!=1){//未完成后续发送倒计时
			task = new TimerTask()
			{

				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(pd.isShowing())
								pd.dismiss();
							if(sendMsgTimeoutCallback != null)
							{
								sendMsgTimeoutCallback.sendMsgTimeout();
							}
							task=null;
						}
					});
					// Runs on the Timer thread; the UI work is sent to the main thread, while the
					// counters reset here.
					num=0;
					index=0;
					instance.setTimeOut(true);
					timer=null;
				}
			};
			if(timer==null){
				timer=new Timer();
			}
			// Each packet's guard is cancelled in onBagSendSuccessMsg, so the timeout fires only
			// if the next success never arrives.
			timer.schedule(task,1000*30);
		}
	}

	public void blOpened(){
	}
	public void blClosed(){
	}
	
	/**
	 * 处理返回数据
	 */
	public void handlerBackMsg(){
		msg();
	}
	
	/**
	 * 处理线程返回数据
	 */
	public void handlerThreadBack(){
	}
	
	/**
	 * 根据返回的数据类型执行操作
	 */
	private void msg(){
		byte type = BlueProfileBackData.getInstance().getDataType();
		MyLog.e(TAG, "dataType == " + type);

		if(type == ConstantValue.FUNC_GATEWAY_RELEASE){
			MyLog.w(TAG, "ConstantValue.FUNC_GATEWAY_RELEASE ===> dataType ===>" + type);
			// Stays null when no gateway is found; if several devices match, the last match wins.
			String token = null;
			for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
				// Finds the current lock's entry, then searches every device for the one whose
				// address equals that lock's bound gateway serial, and takes that device's token.
				if(RunStatus.currentLock.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())){//循环设备表找到当前设备的绑定网关
					for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
						if(RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(RunStatus.userInfo.devices.get(j).getAddr())){//在设备表[全部设备]中，找到设备的token
							token = RunStatus.userInfo.devices.get(j).getToken();
						}
					}
				}
			}
			gatReleaseDoorbell(token);
		}
	}

	@Override
	public void onBagReciveFailMsg()
	{
		// 回包超时
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(pd.isShowing())
					pd.dismiss();
				if(sendMsgTimeoutCallback != null)
				{
					sendMsgTimeoutCallback.sendMsgTimeout();
				}
			}
		});
	}

	@Override
	public void onBagSendSuccessMsg()
	{
		// 当前分包发送完成
		MyLog.e(TAG, getClass() + ".....收");
		// The packet went out, so its 30-second guard is no longer needed.
		if(task!=null)
		task.cancel();
		// Runs delay after 50 ms, which sends the next packet or starts the reply timeout once num
		// reaches the list size.
		thisHandler.postDelayed(delay,50);

	}
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
				// A missing extra yields 0, which matches no case and is ignored.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch(state){
				case BluetoothAdapter.STATE_TURNING_ON:
					MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_ON");
					break;
				case BluetoothAdapter.STATE_ON:
					MyLog.i(TAG, "蓝牙状态改变：STATE_ON");
					blOpened();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					// The shared instance is cleared while the adapter turns off, before STATE_OFF
					// calls blClosed.
					instance.clear();
					MyLog.i(TAG, "蓝牙状态改变：STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_OFF:
					MyLog.i(TAG, "蓝牙状态改变：STATE_OFF");
					blClosed();
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// If another activity re-tagged the instance after this one started, its listeners stay in
		// place.
		if(curBlTag != null && curBlTag.equals(instance.getOnlistenTag())){
			instance.setOnConnectListener(null);
			instance.setOnDisconnectListener(null);
			instance.setOnServiceDiscoverListener(null);
			instance.setOnDataAvailableListener(null);
			instance.setOnBagSendSuccess(null);
			instance.setOnBagReceiveFail(null);
		}
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending packet guard from firing after the activity is gone.
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		if(thisHandler!=null)
		{
			// Drops queued messages and any posted delay runnable.
			thisHandler.removeCallbacksAndMessages(null);
		}
		if(pd.isShowing())
		{
			pd.dismiss();
			pd=null;
		}
		super.onDestroy();
	}
}
