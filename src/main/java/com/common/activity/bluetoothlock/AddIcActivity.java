/*
 * Registers an IC card on the connected Bluetooth lock in two phases. The user enters a name and
 * either a permanent or a start/end validity window, and doOk sends an add-card request through
 * BlueProfile. The lock's FUNC_ADD_CARD reply switches the screen to a waiting animation and sets
 * isRegisting. A later FUNC_ADD_CARD_RESULT report carrying the card ID closes the page with
 * RESULT_OK and the IcBean. handlerBackMsg only decodes lock replies into messages, and MyHandle
 * applies every UI change; a cancel is sent only while isRegisting is set, and a lost connection
 * finishes the activity.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.IcBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.AnimationsContainer;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

//增加IC卡
public class AddIcActivity extends BlueBaseActivity implements View.OnClickListener{
	
	private final String TAG=AddIcActivity.class.getSimpleName();
	/**
	 * Codes posted to MyHandle: SET is the lock's answer to the add request, REGIST is the final
	 * card-result report, and ADD_CANCEL is the answer to a cancel request.
	 */
	private static final int MSG_IC_SET_SUC=1;
	private static final int MSG_IC_SET_FAIL=2;
	private static final int MSG_IC_REGIST_SUC=3;
	private static final int MSG_IC_REGIST_FAIL=4;
	private static final int MSG_ADD_CANCEL_SUC=5;
	private static final int MSG_ADD_CANCEL_FAIL=6;
	
	private static final int REQEST_RESULT=1001;
	//动画需要3个布局的改变
	private ImageView animView=null;
	/**
	 * Frame animation shown while waiting for the card; onResume, onPause, onBackPressed and
	 * MyHandle start and stop it.
	 */
	private AnimationsContainer.FramesSequenceAnimation animation;
	
	/**
	 * infoLayout holds the entry form, animLayout the waiting animation, and timeLayout the
	 * start/end rows, which are visible only for non-permanent cards.
	 */
	private RelativeLayout infoLayout=null;
	private RelativeLayout animLayout=null;
	private RelativeLayout timeLayout=null;
	
	private EditText nameET=null;
	private TextView startTV=null,endTV=null;
	
	private Button retryBtn=null, okBtn=null;
	private Button backBtn=null;
	
	private RadioGroup radioGroup=null;
	private RadioButton yesRbtn=null;
	
	private RelativeLayout startTimeLt=null, endTimeLt=null;
	
	private TimePickerView startTimePicker=null;
	private TimePickerView endTimePicker=null;
	
	private IcBean icBean=null;	
	
	private MyHandle myHandle=null;
	
	//自定义变量
	private int isPermanent=1;
	/**
	 * Formatted strings from the pickers, null until a time is chosen; doOk compares them as
	 * strings, not as dates.
	 */
	private String startTime=null,endTime=null;
	/**
	 * True from the lock's acceptance of the add request until a registration failure or a
	 * successful cancel; it decides whether back sends a cancel or just closes the page.
	 */
	private boolean isRegisting=false;;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ic);
		
		initView();
		// The picker shows year, month, day, hour and minute but no seconds; selecting stores the
		// formatted string and shows it in the label.
		startTimePicker=new TimePickerBuilder(this, new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				String startStr=Utils.getFormatTime(date.getTime());
				MyLog.i(TAG, "生效时间："+startStr);
				startTime=startStr;
				String tt=getString(R.string.offpsd_start_time)+":"+'\t'+'\t'+startStr;
				startTV.setText(tt);
			}
		})
				.setType(new boolean[]{true, true, true, true, true, false})
				.setLabel(".", ".", "    ", ":", " ", " ")
				.isCenterLabel(true)
				.setOutSideCancelable(true)
				.setCancelText(getString(R.string.cancel))
				.setSubmitText(getString(R.string.ok))
				.build();

		endTimePicker=new TimePickerBuilder(this, new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				String endStr=Utils.getFormatTime(date.getTime());
				MyLog.i(TAG, "失效时间："+endStr);
				endTime=endStr;
				String tt=getString(R.string.offpsd_end_time)+":"+'\t'+'\t'+endStr;
				endTV.setText(tt);
			}
		})
				.setType(new boolean[]{true, true, true, true, true, false})
				.setLabel(".", ".", "    ", ":", " ", " ")
				.isCenterLabel(true)
				.setOutSideCancelable(true)
				.setCancelText(getString(R.string.cancel))
				.setSubmitText(getString(R.string.ok))
				.build();

		// Lock replies are routed through this handler; mySendMessage and mySendEmptyMessage drop
		// messages while it is null.
		myHandle=new MyHandle(this);
		if(icBean==null){
			icBean=new IcBean();
		}
		
		// A send timeout from the base class is handled as a registration failure, with arg1 2
		// passed to ErrorCode.getBleErrorString for the toast.
		sendMsgTimeoutCallback=new BlueBaseActivity.SendMsgTimeoutCallback() {
			@Override
			public void sendMsgTimeout() {
				Message msg=new Message();
				msg.what=MSG_IC_REGIST_FAIL;
				msg.arg1=2;
				mySendMessage(msg);
			}
		};
	}
	private void initView() {
		animView=(ImageView)findViewById(R.id.view_animation);
		
		infoLayout=(RelativeLayout)findViewById(R.id.rl_info);
		animLayout=(RelativeLayout)findViewById(R.id.ll);
		
		timeLayout=(RelativeLayout)findViewById(R.id.ll_2);
		nameET=(EditText)findViewById(R.id.et_name);
		startTV=(TextView)findViewById(R.id.tv_start_time);
		endTV=(TextView)findViewById(R.id.tv_end_time);
		
		retryBtn=(Button)findViewById(R.id.btn_retry);
		okBtn=(Button)findViewById(R.id.btn_ok);
		backBtn=(Button)findViewById(R.id.btn_back);
		
		radioGroup=(RadioGroup)findViewById(R.id.radiogroup);
		yesRbtn=(RadioButton)findViewById(R.id.rd_yes);
		
		startTimeLt=(RelativeLayout)findViewById(R.id.lt_start_time);
		endTimeLt=(RelativeLayout)findViewById(R.id.lt_end_time);
		
		// Matches the mode and the time rows to the radio button's initial state from the layout
		// before any change event fires.
		if(yesRbtn.isChecked()){
			isPermanent=1;
			timeLayout.setVisibility(View.GONE);
		}else{
			isPermanent=0;
			timeLayout.setVisibility(View.VISIBLE);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.rd_yes:
					isPermanent=1;
					timeLayout.setVisibility(View.GONE);
					break;
				case R.id.rd_no:
					isPermanent=0;
					timeLayout.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		
		//动画宽高取屏幕短边减去400像素
		Display display=getWindowManager().getDefaultDisplay();
		Point outSize=new Point();
		display.getSize(outSize);
		// The square side is the shorter screen side minus 400 px; on 1080x1920 that gives
		// 680x680.
		int width=outSize.x>=outSize.y?outSize.y:outSize.x;
		width-=400;
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) animView.getLayoutParams();
		lp.width=width;
		lp.height=width;
		animView.setLayoutParams(lp);
		
		// Frames come from R.array.ic_anim and play on animView.
		if(animation==null)
			animation=AnimationsContainer.getInstance(R.array.ic_anim, 40).createProgressDialogAnim(animView);

		startTimeLt.setOnClickListener(this);
		endTimeLt.setOnClickListener(this);
		
		retryBtn.setOnClickListener(this);//重绑
		okBtn.setOnClickListener(this);//提交
		backBtn.setOnClickListener(this);//取消
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only while the waiting layout is visible, so returning to the form does not
		// start it.
		if(animLayout.getVisibility()==View.VISIBLE && !animation.isRunning()){
			animation.start();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(animation.isRunning()){
			animation.stop();
		}
	}
	@Override
	protected void onDestroy() {
		// Clearing the timeout callback and every queued message stops late lock replies from
		// touching a destroyed activity.
		sendMsgTimeoutCallback=null;
		if(myHandle!=null)
		{
			myHandle.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		// The reply type comes from the shared BlueProfileBackData singleton; data is the payload
		// that the base class holds for this reply.
		byte funType=BlueProfileBackData.getInstance().getDataType();
		
		if(funType==ConstantValue.FUNC_ADD_CARD_RESULT){
			// Result reports count only during the waiting phase, when the animation view is on
			// screen.
			if(animView.isShown()){	//检测卡状态
				MyLog.w(TAG, "卡片数据添加结果上报结果="+data[0]);
				if(data[0]==0)
				{
					// The card ID is big-endian in bytes 1 and 2; 0x01, 0x2C gives 256+44=300, and
					// the masks stop a byte such as 0xFF from sign-extending to -1.
					int cardID=((data[1]&0xff)<<8)+(data[2]&0xff);//卡ID
					icBean.setId(cardID);
					mySendEmptyMessage(MSG_IC_REGIST_SUC);//注册成功
				}else{
					Message sendmsg=new Message();
					sendmsg.what=MSG_IC_REGIST_FAIL;
					// A nonzero status byte is passed as arg1 so that the handler can map it to an
					// error string.
					sendmsg.arg1=data[0];
					mySendMessage(sendmsg);
				}
			}else{
				MyLog.w(TAG, "不在检测卡状态, 不响应FUNC_FIND_CARD");
			}
		} 
		else if (funType == ConstantValue.FUNC_ADD_CARD) {//添加IC卡
			MyLog.w(TAG, "增加IC卡结果=" + data[0]);
			if (data[0] == 0) {
				mySendEmptyMessage(MSG_IC_SET_SUC);
			} else {
				Message sendmsg=new Message();
				sendmsg.what=MSG_IC_SET_FAIL;
				sendmsg.arg1=data[0];
				mySendMessage(sendmsg);
			}
		}
		
		else if (funType == ConstantValue.FUNC_ADD_CARD_CANCEL) {//添加IC卡 取消
			MyLog.w(TAG, "卡片添加取消结果 ==> " + data[0]);
			if (data[0] == 0) {
				mySendEmptyMessage(MSG_ADD_CANCEL_SUC);
				// Only a successful cancel clears the flag; after a failed cancel it stays set,
				// but that path finishes the page.
				isRegisting=false;
			} else {
				Message sendmsg=new Message();
				sendmsg.what=MSG_ADD_CANCEL_FAIL;
				sendmsg.arg1=data[0];
				mySendMessage(sendmsg);
			}
		}

	}
	/** 提交IC卡信息 */
	private void doOk(){
		// Checks run in order: name, start time, end time, end after start, start not before now;
		// the first failure shows a toast and nothing is sent.
		String name=nameET.getText().toString().trim();
		if(name==null || name.length()==0){
			showToast(this, getString(R.string.input_ic_name));
			return;
		}
		//有效与无效讨论
		if(isPermanent==0){	//当前为非永久卡时
			if(startTime==null || startTime.length()==0){
				showToast(this, getString(R.string.select_start));
				return;
			}
		}
		if(isPermanent==0){
			if(endTime==null || endTime.length()==0){
				showToast(this, getString(R.string.select_start));
				return;
			}
		}
		// This is a string comparison, so it is correct only where the formatted strings sort in
		// time order; equal start and end times are also rejected.
		if(isPermanent==0 && endTime.compareToIgnoreCase(startTime)<=0){
			showToast(this, getString(R.string.info_time));
			return;
		}
		
		// 开始时间不能早于当前时间
		if (isPermanent == 0) {
			// Now is formatted with getFormatTimeYMDHM, while the pickers use getFormatTime, and
			// the two results are compared as strings.
			String now= Utils.getFormatTimeYMDHM(System.currentTimeMillis());
			if(this.startTime.compareToIgnoreCase(now)<0){
				showToast(this, getString(R.string.must_after_now));
				return;
			}
		}
		// Start and end are stored even for a permanent card, where they may still be null.
		icBean.setName(name);
		icBean.setStartTime(startTime);
		icBean.setEndTime(endTime);
		icBean.setIsPermanent(isPermanent);
		// Builds the add request with the current lock's user IMEI; the base class keeps listBytes
		// and sends it in sendMessage, and MyHandle later dismisses the progress dialog pd.
		listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentAddIc(
				RunStatus.currentLock.getUserIMEI(), icBean.getName(), 
				icBean.getStartTime(), icBean.getEndTime(), icBean.getIsPermanent()));
		sendMessage();
		pd.show();
	}
	/** 发送取消添加资料 */
	private void doCancel(){
		// Does nothing unless the lock has accepted the add request, because before that there is
		// nothing to cancel.
		if(isRegisting){
			MyLog.w(TAG, "卡片取消发送");
			listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentAddIcCancel(
					RunStatus.currentLock.getUserIMEI()));
			sendMessage();
			pd.show();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lt_start_time://生效开启
			startTimePicker.show();
			break;
		case R.id.lt_end_time://生效关闭
			endTimePicker.show();
			break;
		case R.id.btn_ok:
			doOk();
			break;
		case R.id.btn_back:
			// Before registration starts, the on-screen back button just closes the page.
			if(isRegisting){
				doCancel();
			}else{
				finish();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// While registering, hardware back also stops the animation before sending the cancel, so
		// the screen stays open until the lock answers.
		if(isRegisting){
			//此时Back等效为Cancel, 需要同步发消息给门锁
			if(animation.isRunning()){
				animation.stop();
			}
			doCancel();
		}else{
			super.onBackPressed();
		}
	}
	private void mySendMessage(Message msg){
		if(myHandle!=null){
			myHandle.sendMessage(msg);
		}
	}
	private void mySendEmptyMessage(int what){
		if(myHandle!=null){
			myHandle.sendEmptyMessage(what);
		}
	}
	
	//连接断开
	private void finishActivityOnUiThread(){
		// runOnUiThread posts finish to the main thread, or runs it at once when already on that
		// thread.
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
		// Both a Bluetooth shutdown and a GATT disconnect end this page.
		finishActivityOnUiThread();
	}
	
	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		finishActivityOnUiThread();
	}
	
	//静态类
	private static class MyHandle extends Handler{
		/**
		 * A weak reference keeps queued messages from holding a finished activity; each case reads
		 * activityRef.get() again.
		 */
		private WeakReference<AddIcActivity> activityRef=null;
		
		public MyHandle(AddIcActivity activity){
			activityRef=new WeakReference<AddIcActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the activity has been collected are ignored.
			if(activityRef.get()==null){
				return;
			}
			switch(msg.what){
			case MSG_IC_SET_SUC:
				// The lock accepted the request: the flag is set and the form is swapped for the
				// animation until the card result arrives.
				activityRef.get().isRegisting=true;
				if(activityRef.get().pd!=null && activityRef.get().pd.isShowing()){
					activityRef.get().pd.dismiss();
				}
				activityRef.get().animLayout.setVisibility(View.VISIBLE);
				activityRef.get().infoLayout.setVisibility(View.GONE);
				if(!activityRef.get().animation.isRunning()){
					activityRef.get().animation.start();
				}
				break;
			case MSG_IC_SET_FAIL:
				if(activityRef.get().pd!=null && activityRef.get().pd.isShowing()){
					activityRef.get().pd.dismiss();
				}
				activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
				break;
		
			// A registration failure or timeout returns to the form with its fields kept, so the
			// user can submit again.
			case MSG_IC_REGIST_FAIL:
				if(activityRef.get().pd!=null && activityRef.get().pd.isShowing()){
					activityRef.get().pd.dismiss();
				}
				activityRef.get().isRegisting=false;
				activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
				if(activityRef.get().animation.isRunning()){
					activityRef.get().animation.stop();
				}
				activityRef.get().animLayout.setVisibility(View.GONE);
				activityRef.get().infoLayout.setVisibility(View.VISIBLE);
				break;
			// Returns the IcBean, now holding the lock-assigned ID, to the caller as the result
			// extra.
			case MSG_IC_REGIST_SUC:	//提示成功, 关闭页面
				Intent intent=new Intent();
				intent.putExtra("icBean", activityRef.get().icBean);
				activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
				activityRef.get().setResult(RESULT_OK, intent);
				activityRef.get().finish();
				break;
			
			// A successful cancel returns to the form; handlerBackMsg has already cleared
			// isRegisting.
			case MSG_ADD_CANCEL_SUC:
				if(activityRef.get().pd!=null && activityRef.get().pd.isShowing()){
					activityRef.get().pd.dismiss();
				}
				if(activityRef.get().animation.isRunning()){
					activityRef.get().animation.stop();
				}
				activityRef.get().animLayout.setVisibility(View.GONE);
				activityRef.get().infoLayout.setVisibility(View.VISIBLE);
				break;
			// A failed cancel still closes the page, even though isRegisting remains set.
			case MSG_ADD_CANCEL_FAIL:
				if(activityRef.get().pd!=null && activityRef.get().pd.isShowing()){
					activityRef.get().pd.dismiss();
				}
				activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
				//错误的也必须关闭窗口
				activityRef.get().finish();
				break;
			}
			
		}
	}
}
