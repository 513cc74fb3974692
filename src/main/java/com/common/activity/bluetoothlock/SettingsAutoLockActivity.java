/*
 * Lets the user choose the lock's auto-lock delay (off, 15, 30 or 50 seconds) and sends it to the
 * lock over Bluetooth. The stored choice from SpUtils preselects a radio button, onCheckedChanged
 * keeps value in step with later selections, and OK sends value through BlueProfile with the
 * progress dialog showing. In handlerBackMsg, a successful reply stores value and closes the
 * screen, while a nonzero status goes to MyHandler, which shows the matching error text. A closed
 * Bluetooth adapter or a lost connection also closes the screen.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.common.utils.SpUtils;

import java.lang.ref.WeakReference;

public class SettingsAutoLockActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private final String TAG = SettingsAutoLockActivity.class.getSimpleName();
	private static final int MSG_SETTINGS_SET_AUTO_LOCK_FAIL = 1;

	private RadioButton offRbtn = null;
	private RadioButton rBtn1 = null;
	private RadioButton rBtn2 = null;
	private RadioButton rBtn3 = null;
	private RadioGroup radioGroup = null;
	private Button backBtn = null;
	private Button okBtn = null;
	/**
	 * This is the delay in seconds that OK sends and that a successful reply stores; 0 means off.
	 */
	private int value;
	private MyHandler myHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_autolock);
		myHandler = new MyHandler(this);
		initView();

		// Listeners are attached after initView, so the preselecting toggle does not pass through
		// onCheckedChanged and value stays as read from storage.
		setListener();
	}

	private void initView() {
		offRbtn = (RadioButton) findViewById(R.id.rbtn_off);
		rBtn1 = (RadioButton) findViewById(R.id.rbtn_1);
		rBtn2 = (RadioButton) findViewById(R.id.rbtn_2);
		rBtn3 = (RadioButton) findViewById(R.id.rbtn_3);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);

		rBtn1.setText("15"+getString(R.string.second));
		rBtn2.setText("30"+getString(R.string.second));
		rBtn3.setText("50"+getString(R.string.second));
		value = SpUtils.getAutoLock(this);

        // A stored value other than 0, 15, 30 or 50 falls to the default branch, which checks the
        // off button.
        switch (value){
			case 0:
				offRbtn.toggle();
				break;
			case 15:
				rBtn1.toggle();
				break;
			case 30:
				rBtn2.toggle();
				break;
			case 50:
				rBtn3.toggle();
				break;
				default:
					offRbtn.toggle();
					break;
		}
	}

	private void setListener() {
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * The progress dialog is shown first, and handlerBackMsg dismisses it whichever reply type
	 * arrives.
	 */
	private void sendRequest(){
		pd.show();
		
		Log.i(TAG, "setOnCheckedChangeListener value="+value);
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetAutoLock(RunStatus.currentLock.getUserIMEI(),value));
		sendMessage();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves value unchanged.
		switch (checkedId) {
		case R.id.rbtn_off:
			value = 0;
			break;
		case R.id.rbtn_1:
			value = 15;
			break;
		case R.id.rbtn_2:
			value = 30;
			break;
		case R.id.rbtn_3:
			value = 50;
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			sendRequest();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		byte type = BlueProfileBackData.getInstance().getDataType();

		// The new delay is saved only after the lock reports status 0, and the progress dialog is
		// dismissed after either outcome.
		if (ConstantValue.FUNC_SETTINGS_SET_AUTO_LOCK == type) {
			Log.i(TAG, "FUNC_SETTINGS_SET_SELF_FIRING_LOCK---imei匹配："+ data[0]);
			if (data[0] == 0) {//返回IMEI，0=匹配
				showToast(this,getString(R.string.suc));
				SpUtils.setAutoLock(this, value);
				finish();
			}else{
				Message message = new Message();
				message.what = MSG_SETTINGS_SET_AUTO_LOCK_FAIL;
				// The status byte is sign-extended into arg1, and MyHandler turns it into text
				// with ErrorCode.getBleErrorString.
				message.arg1 = data[0];
				mySendMessage(message);
			}

			if (pd.isShowing()) {
				pd.dismiss();
			}
		} else {
			Log.e(TAG, "handlerBackMsg  ERROR!!!!");
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * runOnUiThread calls finish at once when already on the main thread and posts it otherwise,
	 * so the Bluetooth callbacks below can use it from any thread.
	 */
	private void finishActivityOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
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

	@Override
	protected void onDestroy() {
		// Pending failure messages are dropped and the progress dialog is closed, so neither
		// touches the screen after it is destroyed.
		if(myHandler != null){
			myHandler.removeCallbacksAndMessages(null);
		}
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
		super.onDestroy();
	}

	private void mySendMessage(Message msg){
		if(myHandler != null){
			myHandler.sendMessage(msg);
		}
	}
	private void mySendEmptyMessage(int msgArg){
		if(myHandler != null){
			myHandler.sendEmptyMessage(msgArg);
		}
	}

	/**
	 * Holds the activity weakly and handles only the failure code, showing the error text for
	 * msg.arg1.
	 */
	private static class MyHandler extends Handler{
		private WeakReference<SettingsAutoLockActivity> wf = null;
		public MyHandler(SettingsAutoLockActivity settingsAutoLockActivity){
			wf = new WeakReference<SettingsAutoLockActivity>(settingsAutoLockActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(wf.get() == null){
				return;
			}

			if(msg.what == MSG_SETTINGS_SET_AUTO_LOCK_FAIL){
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(),msg.arg1));
			}
		}
	}
}
