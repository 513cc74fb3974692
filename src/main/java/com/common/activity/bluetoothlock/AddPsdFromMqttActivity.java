/*
 * Screen that collects a password name, a six-character password and an optional validity window,
 * then asks the lock's gateway over MQTT to add that password to the lock. onCreate reads the lock
 * from the "device" extra and builds the views and pickers. When OK is pressed, onClick checks the
 * input, builds a PsdBean and finds the gateway token with getGwToken, which looks first for the
 * lock's bound gateway serial and then for that gateway's token in RunStatus.userInfo.devices. It
 * then sends the request and shows a waiting dialog. Replies reach mqttUpdate, which keeps only
 * "pwd_add" results for this lock and posts them to MyHandle. The handler closes the dialog, shows
 * the result, and on success opens PsdShareActivity.
 */
package com.common.activity.bluetoothlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BaseActivity;
import com.common.bean.LockDevice;
import com.common.bean.PsdBean;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Mqtt添加密码界面
 */
public class AddPsdFromMqttActivity extends BaseActivity implements View.OnClickListener {
	
	private final String TAG=AddPsdActivity.class.getSimpleName();
	private EditText nameET=null; 
	private EditText psdET=null;
	private TextView startTV=null;
	private TextView endTV=null;
	private Button backBtn=null;
	private Button okBtn=null;
	private TimePickerView startTimePickerView=null;
	private TimePickerView endTimePickerView=null;
	private PsdBean psdBean=null;
	private RadioGroup radioGroup=null;
	private RadioButton yesRbtn=null;
	private RelativeLayout ll2=null;
	private MyHandle myHandle=null;
	/**
	 * 1 means permanent: the time section ll2 is hidden and start and end are sent as 0. 0 means
	 * time-limited. initView and the radio listener keep this in step with the radio group.
	 */
	private int isPermanent=1;
	/**
	 * Holds the text of the picker's confirmed value, formatted by Utils.getFormatTime, and stays
	 * null until the picker is confirmed. onClick compares these strings lexicographically and
	 * parses them back with the pattern "yyyy.MM.dd HH:mm:ss".
	 */
	private String startTime=null;
	private String endTime=null;
	private LockDevice lockDevice=null;
	/**
	 * These are the what codes handled by MyHandle. mqttUpdate posts the success and failure
	 * codes, and onClick posts the request code.
	 */
	private static final int MSG_PSD_SET_SUC = 1;				//设置密码成功
	private static final int MSG_PSD_SET_FAIL = 2;				//设置密码失败
	private static final int MSG_PSD_SET_ERROR_FE = 3;
	private static final int MSG_PSD_SET_ERROR_FD = 4;
	private static final int MSG_PSD_SET_ERROR_FC = 5;
	private static final int MSG_PSD_SET_ERROR_FB = 6;
	private static final int MSG_PSD_SEND_MQTT_REQUEST_ERROR = 7;	//发送mqtt请求失败
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_psd);
		// The lock's address from this object is used both to find the gateway token and to match
		// the "sn" of incoming replies.
		lockDevice=(LockDevice) getIntent().getParcelableExtra("device");
		initView();
		//初始化Handler
		myHandle=new MyHandle(this);
		if(psdBean==null){
			psdBean=new PsdBean();
		}

	}
	
	
	private void initView(){
		nameET=(EditText) findViewById(com.common.R.id.et_name);
		psdET=(EditText) findViewById(com.common.R.id.et_psd);
		startTV=(TextView) findViewById(com.common.R.id.tv_start_time);
		endTV=(TextView) findViewById(com.common.R.id.tv_end_time);
		backBtn=(Button) findViewById(com.common.R.id.btn_back);
		okBtn=(Button) findViewById(com.common.R.id.btn_ok);
		radioGroup=(RadioGroup) findViewById(com.common.R.id.radiogroup);
		yesRbtn=(RadioButton) findViewById(com.common.R.id.rd_yes);
		ll2=(RelativeLayout) findViewById(com.common.R.id.ll_2);
		// The starting state comes from whatever the layout has checked, so isPermanent and ll2
		// match the screen before the listener is attached.
		if(yesRbtn.isChecked()){
			isPermanent=1;
			ll2.setVisibility(View.GONE);
		}else {
			isPermanent=0;
			ll2.setVisibility(View.VISIBLE);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id leaves isPermanent and the visibility of ll2 unchanged.
                switch (checkedId){
                    case com.common.R.id.rd_yes:
                        isPermanent=1;
                        ll2.setVisibility(View.GONE);
                        break;
                    case com.common.R.id.rd_no:
                        isPermanent=0;
                        ll2.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
		
		
		// The start picker shows year through minute with seconds turned off. On confirm it
		// formats the chosen Date and stores the text in startTime and in startTV.
		startTimePickerView=new TimePickerBuilder(AddPsdFromMqttActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                	long start=date.getTime();
                String startStr=Utils.getFormatTime(start);
                MyLog.i(TAG, "生效时间："+startStr);
                startTime=startStr;
                String string=getString(com.common.R.string.offpsd_start_time)+":\t\t"+startStr;
                startTV.setText(string);
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel(".", ".", "    ", ":", ":", " ")//设置空字符串以隐藏单位提示   hide label
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideCancelable(true)//点击外部dismiss default true
                .setCancelText(getString(com.common.R.string.cancel))
                .setSubmitText(getString(com.common.R.string.ok))
                .build();
		
		// Unlike the start picker, the end picker also shows seconds.
		endTimePickerView=new TimePickerBuilder(AddPsdFromMqttActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
            	long start=date.getTime();
                String startStr=Utils.getFormatTime(start);
                MyLog.i(TAG, "失效时间："+startStr);
				endTime=startStr;
                String string=getString(com.common.R.string.offpsd_end_time)+":\t\t"+startStr;
                endTV.setText(string);
            }
        }).setType(new boolean[]{true, true, true, true, true, true})// 全部显示
                .setLabel(".", ".", "    ", ":", ":", " ")//设置空字符串以隐藏单位提示   hide label
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideCancelable(true)//点击外部dismiss default true
                .setCancelText(getString(com.common.R.string.cancel))
                .setSubmitText(getString(com.common.R.string.ok))
                .build();
		
		startTV.setOnClickListener(this);
		endTV.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.common.R.id.btn_back:
			finish();
			break;
		case com.common.R.id.btn_ok:
			// The name is trimmed but the password is not, so spaces count toward the six
			// characters.
			String name=nameET.getText().toString().trim();
			String psd=psdET.getText().toString();
			if(name==null||name.length()==0){
				showToast(AddPsdFromMqttActivity.this, getString(com.common.R.string.input_psd_name));
				return;
			}
			// The password must have exactly six characters: "12345" and "1234567" are both
			// rejected with the same prompt.
			if(psd==null||psd.length()!=6){
				showToast(AddPsdFromMqttActivity.this, getString(com.common.R.string.input_psd));
				return;
			}
			// The start and end times are required only when the password is time-limited.
			if(isPermanent==0){
				if(startTime==null||startTime.length()==0){
					showToast(AddPsdFromMqttActivity.this, getString(com.common.R.string.select_start));
					return;
				}
			}
			if(isPermanent==0){
				if(endTime==null||endTime.length()==0){
					showToast(AddPsdFromMqttActivity.this, getString(com.common.R.string.select_start));
					return;
				}
			}

			// The comparison is by string, so the end must sort strictly after the start, and
			// equal strings are rejected.
			if(isPermanent==0&&(endTime.compareToIgnoreCase(startTime)<=0)){
				showToast(AddPsdFromMqttActivity.this, getString(com.common.R.string.info_time));
				return;
			}
			
			// The start is checked against the current time formatted by getFormatTimeYMDHM, again
			// as a string comparison.
			if(isPermanent==0&&(startTime.compareToIgnoreCase(Utils.getFormatTimeYMDHM(System.currentTimeMillis()))<0)){
				showToast(AddPsdFromMqttActivity.this, getString(com.common.R.string.must_after_now));
				return;
			}
			
			// A new bean is built on each press. The times are copied even when the password is
			// permanent, so values picked before switching to permanent stay in the bean that
			// PsdShareActivity receives.
			psdBean=new PsdBean();
			psdBean.setName(name);
			psdBean.setPsd(psd);
			psdBean.setStartTime(startTime);
			psdBean.setEndTime(endTime);
			psdBean.setIsPermanent(isPermanent);
			
			// Both values stay 0 for a permanent password. Otherwise the millisecond timestamps
			// are divided by 1000 below, and integer division drops the remainder: 90,500 ms
			// becomes 90 s.
			long start=0;
			long end=0;
			if(isPermanent==0){
				start=Utils.getMsTimeStamp(startTime, "yyyy.MM.dd HH:mm:ss");
				end=Utils.getMsTimeStamp(endTime, "yyyy.MM.dd HH:mm:ss");
			}
			// The request goes to "/request/password" using the gateway token. getGwToken returns
			// null when no token is found, and that null is passed through unchanged.
			int packetId=MqttManager.getInstance().sendMqttRequest(getGwToken(lockDevice.getDeviceAddr()), "/request/password",
					MqttUtils.getContentAddPsd(lockDevice.getDeviceAddr(), name, psd, start/1000, end/1000));
			
			// A positive packet id posts the request code with the id in arg1. The handler then
			// closes the dialog and shows ErrorCode.getAppErrorString for that value.
			if(packetId>0){
				Message message=new Message();
				message.what=MSG_PSD_SEND_MQTT_REQUEST_ERROR;
				message.arg1=packetId;
				mySendMessage(message);
			}
			
			// The handler runs its message on a later pass of the looper, so a dismiss already
			// posted above still runs after this show. The dialog is otherwise closed only by a
			// handler message, a timeout, a disconnect or onDestroy.
			showWaitingDialog();
			
			
			break;
		case com.common.R.id.tv_end_time:
			endTimePickerView.show();
			break;
		case com.common.R.id.tv_start_time:
			startTimePickerView.show();
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * Returns the token of the gateway bound to devAddr, or null if there is no user info, no
	 * device list, no matching lock, or no device whose address equals the bound serial.
	 */
	private String getGwToken(String devAddr){
		String gwSn=null;
		if (RunStatus.userInfo!=null&&RunStatus.userInfo.devices!=null) {
			for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
				// The first device whose address matches wins.
				if (RunStatus.userInfo.devices.get(i).getAddr().equals(devAddr)) {
					gwSn=RunStatus.userInfo.devices.get(i).getBoundGwSn();
					break;
				}
			}

			// The gwSn != null check in the loop condition skips the second pass entirely when the
			// first pass found nothing.
			for (int i = 0; i < RunStatus.userInfo.devices.size()&&gwSn!=null; i++) {
				if (RunStatus.userInfo.devices.get(i).getAddr().equals(gwSn)) {
					String gwToken=RunStatus.userInfo.devices.get(i).getToken();
					MyLog.i(TAG, "锁"+devAddr+"--对应网关token："+gwToken);
					return gwToken;
				}
			}

		}
		return null;
	}
	
	
	/**
	 * The base class handles the message first. After that, only replies whose "sub_type" is
	 * "pwd_add" and whose "sn" equals this lock's address have any effect here.
	 */
	@Override
	public void mqttUpdate(String topicName, String jsonString) {
		super.mqttUpdate(topicName, jsonString);

		String subType=null;
		
		if (jsonString!=null) {
			MyLog.i(TAG, "MQTT jsonString="+jsonString);
			try {
				JSONObject object=new JSONObject(jsonString);
				
				if (object.has("sub_type")) {
					subType=object.getString("sub_type");
					if ("pwd_add".equals(subType)) {
						// If "status" is missing, getString throws and the catch below drops the
						// reply, so the waiting dialog stays open until a timeout or disconnect.
						String statusString=object.getString("status");
						String devSnString=null;
						if (object.has("sn")) {
							devSnString=object.getString("sn");
							if (devSnString!=null&&devSnString.equals(lockDevice.getDeviceAddr())) {
								// Any status other than "success" counts as a failure. arg1
								// carries "errcode" when present and 0 otherwise, and 0 produces
								// the generic fail text.
								if ("success".equals(statusString)) {
									//添加成功
									mySendEmptyMessage(MSG_PSD_SET_SUC);
								}else {
									//添加失败
									Message message=new Message();
									message.what=MSG_PSD_SET_FAIL;
									message.arg1=0;
									if (object.has("errcode")) {
										message.arg1=object.getInt("errcode");
									}
									// The result is posted to MyHandle instead of touching the UI
									// here.
									mySendMessage(message);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * A timeout or disconnect only closes the waiting dialog. Any other reaction comes from the
	 * base class.
	 */
	@Override
	public void mqttRequestTimeout(String jsonString) {
		super.mqttRequestTimeout(jsonString);
		dismissWaitingDialog();
	}
	
	
	@Override
	public void mqttDisconnect() {
		super.mqttDisconnect();
		dismissWaitingDialog();
	}
	
	private static final int REQEST_RESULT = 1001;
	
	

	
	
	/**
	 * The handler holds only a weak reference, so pending messages do not keep a finished activity
	 * alive. Once the activity has been collected, each message is ignored. Because it is built
	 * with no arguments, it runs on the looper of the thread that created it, which is the thread
	 * running onCreate.
	 */
	private static class MyHandle extends Handler{
		private WeakReference<AddPsdFromMqttActivity> wf=null;
		public MyHandle(AddPsdFromMqttActivity activity){
			wf=new WeakReference<AddPsdFromMqttActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(wf.get()==null){
				return;
			}
			switch (msg.what) {
			case MSG_PSD_SEND_MQTT_REQUEST_ERROR:
				wf.get().dismissWaitingDialog();
				// A nonzero arg1 here is the packet id passed from onClick, and it is turned into
				// text by getAppErrorString.
				if (msg.arg1!=0) {
					wf.get().showToast(wf.get(), ErrorCode.getAppErrorString(wf.get(), msg.arg1));
				}else {
					wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.fail));
				}
				break;
			// On success it opens the share screen with the bean and the lock, then finishes so
			// that Back does not return to this form.
			case MSG_PSD_SET_SUC:{
				//密码设置成功
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.suc));
				Intent intent=new Intent(wf.get(), PsdShareActivity.class);
				intent.putExtra("psdBean", wf.get().psdBean);
				intent.putExtra("device", wf.get().lockDevice);
				wf.get().startActivity(intent);
				wf.get().finish();
			}
				
				break;
			
			case MSG_PSD_SET_FAIL:
				wf.get().dismissWaitingDialog();
				// A nonzero "errcode" from the reply is turned into text by getBleErrorString.
				if (msg.arg1!=0) {
					wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(),msg.arg1));
				}else {
					wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.fail));
				}
				break;
			case MSG_PSD_SET_ERROR_FB:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.add_psd_error_fe));
				break;
			case MSG_PSD_SET_ERROR_FC:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.add_psd_error_fc));
				break;
			case MSG_PSD_SET_ERROR_FD:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.add_psd_error_fd));
				break;
			case MSG_PSD_SET_ERROR_FE:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(), wf.get().getString(com.common.R.string.add_psd_error_fe));
				break;

			default:
				break;
			}
		}
		
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Pending messages are cleared so the handler does not show toasts or start activities
		// after destroy.
		dismissWaitingDialog();
		if(myHandle!=null){
			myHandle.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Messages are dropped while myHandle is still null, which is the case before onCreate assigns
	 * it.
	 */
	private void mySendMessage(Message message){
		if(myHandle!=null){
			myHandle.sendMessage(message);
		}
	}
	
	private void mySendEmptyMessage(int what){
		if(myHandle!=null){
			myHandle.sendEmptyMessage(what);
		}
	}
	

}
