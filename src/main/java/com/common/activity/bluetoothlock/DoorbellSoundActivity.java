/*
 * Shows and changes the ring tone and volume of the doorbell or, when the isAlarm extra is true,
 * of the alarm, and reaches the lock over MQTT through the gateway it is bound to. onCreate finds
 * the gateway serial for the current lock in the user's device list and then that gateway's token.
 * onStart sends the get request and may schedule one delayed repeat. Replies come into mqttUpdate,
 * which stores soundType, sountLevel and chipModel and posts messages to MyHandler; MyHandler
 * updates the widgets, shows toasts and closes the screen. The OK button sends the set request
 * with the current type and level.
 */
package com.common.activity.bluetoothlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellSoundActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private final String TAG = DoorbellSoundActivity.class.getSimpleName();
	private static final int MSG_GET_INFO_FAIL = 1;
	private static final int MSG_GET_INFO_SUC = 2;
	private static final int MSG_SET_INFO_SUC = 3;
	private static final int MSG_SET_INFO_FAIL = 4;
	private static final int MSG_REQ_TIME_OUT = 5;
	private static final int MSG_MQTT_SEND_REQUEST_TIME = 6;
	private static final int MSG_PSD_SEND_MQTT_REQUEST_ERROR = 7;
	
	/**
	 * These volume levels are the values sent and received, and each maps to one of the four radio
	 * buttons.
	 */
	private static final int SOUND_LEVEL_1=0;
	private static final int SOUND_LEVEL_2=1;
	private static final int SOUND_LEVEL_3=2;
	private static final int SOUND_LEVEL_4=3;
	
	private String chipModel;
	
	private Button backBtn = null;
	private Button okBtn = null;
	private TextView titleTv = null;
	private RadioGroup radioGroup2 = null;
	private RadioButton level1Rbtn = null; 
	private RadioButton level2Rbtn = null;
	private RadioButton level3Rbtn = null;
	private RadioButton level4Rbtn = null;
	private Spinner spinner = null;
	/**
	 * sountLevel stays -1 until a reply or a radio button sets it. soundType is a 1-based ring
	 * index, and its -1 start value is what MSG_REQ_TIME_OUT checks to decide whether to close.
	 */
	private int sountLevel = -1;
	private int soundType = -1;
	
	private MyHandler myHandler = null;
	
	//mqtt中使用
	private String gwToken = null;
	private boolean isAlarm = false;
	private String gwSn = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell_sound);
		Intent intent = getIntent();
		isAlarm = intent.getBooleanExtra("isAlarm", false);
		initView();
		// Matches the current lock's address against the user's devices to find the gateway
		// serial. The loop stops at the first match and also guards against a null device list.
		for(int i = 0; RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size(); i++){
			if (RunStatus.currentLock != null && RunStatus.currentLock.getDeviceAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())){
				gwSn = RunStatus.userInfo.devices.get(i).getBoundGwSn();
				break;
			}
		}
		myHandler = new MyHandler(this);
		// The dialog stays up until a get reply, a failure or a timeout message dismisses it.
		showWaitingDialog();
		if (gwSn != null){
			// The gateway is itself one of the devices, and its token addresses every MQTT request
			// here. If no device matches, gwToken stays null.
			for (int j = 0; RunStatus.userInfo.devices != null && j < RunStatus.userInfo.devices.size(); j++){
				if (gwSn.equals(RunStatus.userInfo.devices.get(j).getAddr())){
					gwToken = RunStatus.userInfo.devices.get(j).getToken();
					break;
				}
			}
		}
	}

	private void initView(){
		backBtn = (Button) findViewById(R.id.btn_back);
		okBtn = (Button) findViewById(R.id.btn_ok);
		titleTv = (TextView) findViewById(R.id.tv_title);
		radioGroup2 = (RadioGroup) findViewById(R.id.radiogroup2);
		level1Rbtn = (RadioButton) findViewById(R.id.rd_level_1);
		level2Rbtn = (RadioButton) findViewById(R.id.rd_level_2);
		level3Rbtn = (RadioButton) findViewById(R.id.rd_level_3);
		level4Rbtn = (RadioButton) findViewById(R.id.rd_level_4);
		spinner = (Spinner) findViewById(R.id.spinner);
		
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		radioGroup2.setOnCheckedChangeListener(this);
		if(isAlarm){
			titleTv.setText(R.string.alarm_sound);
		}
	}

	private void updateView(){
		// A level outside 0..3, including the initial -1, leaves the radio buttons as they are.
		switch(sountLevel){
		case SOUND_LEVEL_1:
			level1Rbtn.setChecked(true);
			break;
		case SOUND_LEVEL_2:
			level2Rbtn.setChecked(true);
			break;
		case SOUND_LEVEL_3:
			level3Rbtn.setChecked(true);
			break;
		case SOUND_LEVEL_4:
			level4Rbtn.setChecked(true);
			break;
		default:
			break;
		}
		if(chipModel != null){
			chipModel.equals("F29-38");
		}
		
		// The spinner is always filled from the same ring array.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ring_F29_38, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// soundType is 1-based while spinner positions start at 0. Example: picking
				// position 2 stores 3.
				if (soundType -1 != position) {
					soundType = position + 1;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		// Converts the 1-based soundType back to a position, so soundType 3 selects position 2.
		spinner.setSelection(soundType - 1);
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			showWaitingDialog();
			// Both branches send to the same topic and differ only in which content builder they
			// use.
			if(isAlarm){
				int msgId = MqttManager.getInstance().sendMqttRequest(gwToken, "/request/info", 
						MqttUtils.getContentSetAlarmSound(RunStatus.currentLock.getDeviceAddr(), soundType, sountLevel));
				// A positive return from sendMqttRequest is passed on as an error code; the
				// handler dismisses the dialog and shows it through getAppErrorString.
				if(msgId > 0){
					Message msg = new Message();
					msg.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
					msg.arg1 = msgId;
					mySendMessage(msg);
				}
			}else{
				int msgId = MqttManager.getInstance().sendMqttRequest(gwToken, "/request/info", 
						MqttUtils.getContentSetDoorbellSound(RunStatus.currentLock.getDeviceAddr(), soundType, sountLevel));
				if(msgId > 0){
					Message msg = new Message();
					msg.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
					msg.arg1 = msgId;
					mySendMessage(msg);
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onStart() {
		// With no gateway serial or no current lock there is nothing to query, so the fail message
		// closes the screen.
		if (gwSn == null || RunStatus.currentLock == null){
			mySendEmptyMessage(MSG_GET_INFO_FAIL);
		}else{
			int msgId = MqttManager.getInstance()
					.sendMqttRequest(gwToken, "/request/info", MqttUtils.getContentGetSound(RunStatus.currentLock.getDeviceAddr()));
			// When the send returns a positive value, a second get is scheduled after 2000 ms.
			// MSG_GET_INFO_SUC and onStop both cancel it.
			if (msgId > 0 && myHandler != null){
				myHandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2000);
			}
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Only the scheduled repeat is dropped here. onStart sends a fresh request when the screen
		// becomes visible again.
		if (myHandler != null)
			myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (myHandler != null)
			myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void mqttUpdate(String topic, String content) {
		super.mqttUpdate(topic, content);
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Replies with no mode, or with a mode other than audio_get or audio_set, are ignored.
			// A JSONException from malformed content is only logged, so the dialog stays until
			// another message dismisses it.
			if(jsonObject.has("mode")){
				String mode = jsonObject.getString("mode");
				if ("audio_get".equals(mode)){
					if (jsonObject.has("status") && "success".equals(jsonObject.getString("status"))){
						// isAlarm decides which key pair is read. A missing key leaves the
						// previous value, so soundType can stay -1.
						if(isAlarm){
							if(jsonObject.has("alarm_ring")){
								soundType = jsonObject.getInt("alarm_ring");
							}
							if(jsonObject.has("alarm_volume")){
								sountLevel = jsonObject.getInt("alarm_volume");
							}
						}else{
							if (jsonObject.has("doorbell_ring")){
								soundType = jsonObject.getInt("doorbell_ring");
							}
							if (jsonObject.has("doorbell_volume")){
								sountLevel = jsonObject.getInt("doorbell_volume");
							}
							
						}
						if(jsonObject.has("chip_model")){
							chipModel = jsonObject.getString("chip_model");
						}
						mySendEmptyMessage(MSG_GET_INFO_SUC);
					}else{
						mySendEmptyMessage(MSG_GET_INFO_FAIL);
					}
				}else if("audio_set".equals(mode)){
					if (jsonObject.has("status")){
						if ("success".equals(jsonObject.getString("status"))){
							mySendEmptyMessage(MSG_SET_INFO_SUC);
						}else{
							Message msg = new Message();
							msg.what = MSG_SET_INFO_FAIL;
							// arg1 stays 0 when the reply has no errcode, and the handler then
							// shows the generic fail text.
							msg.arg1 = 0;
							if (jsonObject.has("errcode"))
								msg.arg1 = jsonObject.getInt("errcode");
							mySendMessage(msg);
						}
					}
				}
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void mqttDisconnect() {
		super.mqttDisconnect();
	}
	
	@Override
	public void mqttRequestTimeout(String msg) {
		super.mqttRequestTimeout(msg);
		if (myHandler != null)
			mySendEmptyMessage(MSG_REQ_TIME_OUT);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group.getId() == R.id.radiogroup2){
			switch(checkedId){
			case R.id.rd_level_1:
				sountLevel = SOUND_LEVEL_1;
				break;
			case R.id.rd_level_2:
				sountLevel = SOUND_LEVEL_2;
				break;
			case R.id.rd_level_3:
				sountLevel = SOUND_LEVEL_3;
				break;
			case R.id.rd_level_4:
				sountLevel = SOUND_LEVEL_4;
				break;
			default:
				break;
			}
		}
	}
	
	
	private void mySendMessage(Message msg){
		if (myHandler != null)
			myHandler.sendMessage(msg);
	}
	
	private void mySendEmptyMessage(int type){
		if (myHandler != null)
			myHandler.sendEmptyMessage(type);
	}
	
	
	private static class MyHandler extends Handler{
		private WeakReference<DoorbellSoundActivity> wf = null;
		
		public MyHandler(DoorbellSoundActivity activity){
			wf = new WeakReference<DoorbellSoundActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (wf.get() == null)
				return;
			
			switch (msg.what) {
			case MSG_GET_INFO_SUC:
				wf.get().dismissWaitingDialog();
				// A reply has arrived, so the scheduled repeat get is no longer needed.
				removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
				wf.get().updateView();
				break;
			case MSG_GET_INFO_FAIL:
				// Closes the screen without dismissing the dialog, because there are no values to
				// show.
				wf.get().showToast(wf.get(), wf.get().getString(R.string.get_param_fail));	
				wf.get().finish();
				break;
				
			case MSG_SET_INFO_SUC:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));	
				wf.get().finish();
				break;
			case MSG_SET_INFO_FAIL:
				wf.get().dismissWaitingDialog();
				if(msg.arg1 != 0)
					wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				else
					wf.get().showToast(wf.get(), wf.get().getString(R.string.fail));
				break;
			case MSG_REQ_TIME_OUT:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(),wf.get().getString(R.string.time_out));	
				// Closes only when no ring value was ever received. A timed-out set after a
				// successful load leaves the screen open for another try.
				if(wf.get().soundType == -1){
					wf.get().finish();
				}
				break;
			case MSG_MQTT_SEND_REQUEST_TIME:
				// Sends the get request once more; this case schedules no further repeat.
				if (wf.get().gwToken != null && RunStatus.currentLock.getDeviceAddr() != null){
					MqttManager.getInstance().sendMqttRequest(wf.get().gwToken, "/request/info",
							MqttUtils.getContentGetSound(RunStatus.currentLock.getDeviceAddr()));
				}
				break;
			case MSG_PSD_SEND_MQTT_REQUEST_ERROR:
				wf.get().dismissWaitingDialog();
				if(msg.arg1 != 0)
					wf.get().showToast(wf.get(), ErrorCode.getAppErrorString(wf.get(), msg.arg1));
				else
					wf.get().showToast(wf.get(), wf.get().getString(R.string.fail));
				break;
			default:
				break;
			}
		}

	}
	
	

}
