/*
 * Lets the user choose whether a lock takes a photo or records video after its doorbell rings, and
 * reads and writes that choice over Bluetooth. onCreate builds the radio buttons and sends a get
 * request at once. Replies reach handlerBackMsg, which stores the result in action and posts a
 * message to MyHandle, and MyHandle closes the progress dialog, updates the widgets or shows a
 * toast. The OK button sends a set request that carries the current action, and a successful reply
 * closes the screen, as does a Bluetooth shutdown or disconnect.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;

import java.lang.ref.WeakReference;

public class DoorbellSettingsActivity extends BlueBaseActivity implements View.OnClickListener{

	private static final String TAG=DoorbellSettingsActivity.class.getSimpleName();
	private static final int MSG_GET_INFO_SUC = 1;
	private static final int MSG_GET_INFO_FAIL = 2;
	private static final int MSG_SET_INFO_SUC = 3;
	private static final int MSG_SET_INFO_FAIL = 4;
	private final int TAKE_PIC = 0;
	private final int TAKE_VIDEO = 1;
	private Button backBtn = null;
	private RadioGroup radioGroup = null;
	private RadioButton picRbtn = null;	
	private RadioButton videoRbtn = null;
	private Button okBtn = null;
	/**
	 * Holds TAKE_PIC or TAKE_VIDEO. It is set from the device reply and from the radio group, and
	 * the OK button sends it unchanged.
	 */
	private int action = 0;  //0:拍照 1:录像
	private MyHandle myHandle = null;
	
	/**
	 * Holds the activity only through a weak reference, so a message still queued after the
	 * activity is gone does not keep it alive; handleMessage returns early once the reference is
	 * cleared.
	 */
	private static class MyHandle extends Handler{
		private WeakReference<DoorbellSettingsActivity> wf = null;
		
		public MyHandle(DoorbellSettingsActivity activity){
			wf = new WeakReference<DoorbellSettingsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (wf.get() == null)
				return;
			
			switch(msg.what){
			case MSG_GET_INFO_SUC:
				wf.get().pd.dismiss();
				// Any reported value other than 1, such as 0 or 2, checks the photo button.
				if (wf.get().action == 1)
					wf.get().videoRbtn.setChecked(true);
				else
					wf.get().picRbtn.setChecked(true);
				break;
			case MSG_GET_INFO_FAIL:
				wf.get().pd.dismiss();
				// arg1 carries the non-zero status byte from the reply, and zero falls back to a
				// generic message. The screen closes either way, because there is no valid setting
				// to edit.
				if (msg.arg1 != 0)
					wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				else
					wf.get().showToast(wf.get(), wf.get().getString(R.string.get_param_fail));
				wf.get().finish();
				break;
			case MSG_SET_INFO_SUC:
				wf.get().pd.dismiss();
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));	
				wf.get().finish();
				break;
			case MSG_SET_INFO_FAIL:
				wf.get().pd.dismiss();
				// A failed set leaves the screen open so the user can press OK again.
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell_settings);
		backBtn = (Button)findViewById(R.id.btn_back);
		okBtn = (Button)findViewById(R.id.btn_ok);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
		picRbtn = (RadioButton)findViewById(R.id.rbtn_pic);
		// Photo is checked before any reply arrives, which matches action's starting value of 0.
		picRbtn.setChecked(true);
		videoRbtn = (RadioButton)findViewById(R.id.rbtn_video);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.rbtn_pic:
					action = TAKE_PIC;
					break;
				case R.id.rbtn_video:
					action = TAKE_VIDEO;
					break;
				}
			}
		});
		myHandle = new MyHandle(this);
		// Sent after myHandle is created, so a reply always has a handler to post to.
		sendGetStatusCmd();
	}

	/*获取参数*/
	private void sendGetStatusCmd()
	{
		// The request is built from the current lock's user IMEI, so RunStatus.currentLock must be
		// set before this screen opens.
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActionAfterDoorbell(RunStatus.currentLock.getUserIMEI()));
		sendMessage();
		pd.show();
	}
	
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		
		//解析收到的数据
		Message msg;
		// The reply type tells the get answer from the set answer; any other type is ignored here.
		byte type = BlueProfileBackData.getInstance().getDataType();
		if (ConstantValue.FUNC_SETTINGS_GET_AFTER_DOORBELL == type){
			// data[0] is read as a status byte where 0 means success, and in a get reply data[1]
			// holds the stored action. Example: bytes 0,1 set action to 1, and MSG_GET_INFO_SUC
			// then checks the video button.
			if (data[0] == 0){
				action = data[1];
				mySendEmptyMessage(MSG_GET_INFO_SUC);
			}else{
				msg = new Message();
				msg.what = MSG_GET_INFO_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
		}else if (ConstantValue.FUNC_SETTINGS_SET_AFTER_DOORBELL == type){
			if (data[0] == 0){
				mySendEmptyMessage(MSG_SET_INFO_SUC);
			}else{
				msg = new Message();
				msg.what = MSG_SET_INFO_FAIL;
				msg.arg1 = data[0];
				mySendMessage(msg);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops pending messages so none of them reaches handleMessage after the activity is
		// destroyed.
		if (myHandle != null)
			myHandle.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			// Sends whatever action the radio group last set, even when it matches the value read
			// from the device.
			listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetActionAfterDoorbell(RunStatus.currentLock.getUserIMEI(), action));
			sendMessage();
			pd.show();
			break;
		}
	}
	
	private void mySendMessage(Message msg){
		if (myHandle != null)
			myHandle.sendMessage(msg);
	}
	
	private void mySendEmptyMessage(int type){
		if (myHandle != null)
			myHandle.sendEmptyMessage(type);
	}

	/**
	 * Posts finish to the UI thread, so the Bluetooth callbacks below can close the screen
	 * whatever thread calls them.
	 */
	private void finishActivityOnUiThread(){
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	@Override
	public void blClosed() {
		super.blClosed();
		finishActivityOnUiThread();
	}

	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		finishActivityOnUiThread();
	}
}
