/*
 * Collects a name and an optional validity window, asks the connected Bluetooth lock to start
 * enrolling a fingerprint or finger vein, and then shows progress until the lock reports success,
 * failure, a cancel or a 30-second timeout. doOk validates the form and sends the add request.
 * handlerBackMsg reads each lock reply and posts a message code to MyHandle. MyHandle then runs
 * startRegist, fpSetFail or fpRegistFail, or returns the result. Shared state ties these together:
 * isRegisting, the single registTimeoutTimer, fpBean, and which panel (rl, ll or rrVein) is
 * visible. Closing Bluetooth or a dropped connection finishes the screen.
 */
package com.common.activity.bluetoothlock;

import android.app.Activity;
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
import android.widget.VideoView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.FingerPrintBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AddFingerPrintActivity extends BlueBaseActivity implements View.OnClickListener {
	private final String TAG = AddFingerPrintActivity.class.getSimpleName();
	private final int REQEST_CODE = 1000;
	private static final int REQEST_RESULT = 1001;
	/**
	 * Message codes posted to MyHandle, so that reply parsing and timer callbacks change the UI
	 * only when the handler processes them.
	 */
	private static final int MSG_FP_SET_SUC = 1;
	private static final int MSG_FP_SET_FAIL = 2;
	private static final int MSG_FP_REGIST_SUC = 3;
	private static final int MSG_FP_REGIST_FAIL = 4;
	private static final int MSG_FP_REGIST_TIMEOUT = 5;
	private View animView = null;
	private RelativeLayout rl = null;
	private RelativeLayout rrVein = null;
	private RelativeLayout ll = null;
	private RelativeLayout ll2 = null;
	private EditText nameET = null;
	private TextView startTV = null;
	private TextView endTV = null;
	private Button okBtn = null;
	private Button backBtn = null;
	private RadioGroup radioGroup = null;
	private RadioButton yesRbtn = null;
	private TimePickerView startTimePicker = null;
	private TimePickerView endTimePicker = null;
	private FingerPrintBean fpBean = null;
	private MyHandle myHandle = null;
	/**
	 * 1 means no time window, as when the yes radio is checked; 0 means doOk requires startTime
	 * and endTime and validates them.
	 */
	private int isPermanent = 1;
	private String startTime = null;
	private String endTime = null;
	private Timer registTimeoutTimer = null;
	/**
	 * Set by startRegist and cleared by fpRegistFail; while it is true, both back paths send a
	 * cancel command instead of leaving.
	 */
	private boolean isRegisting = false;
	/**
	 * Taken from the "isVein" extra; it selects the title, the progress panel (rrVein or ll) and
	 * what happens on success.
	 */
	private boolean isVein = false;
	/**
	 * Holds data[1] from an accepted start reply; it is reset in doOk and onDestroy.
	 */
	private int conStr = 0;
	private int numberStr = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_finger_print);
		// Must be read before initView, which uses it to pick the title.
		isVein = this.getIntent().getBooleanExtra("isVein", false);
		initView();
		setImageWH();
		// Created before the pickers and replies can post; mySendMessage and mySendEmptyMessage
		// drop messages while this is null.
		myHandle = new MyHandle(this);
		startTimePicker = new TimePickerBuilder(AddFingerPrintActivity.this,
				new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						// The formatted string is stored as is; doOk orders times by comparing
						// these strings, so it depends on this format sorting in time order.
						String str = Utils.getFormatTime(date.getTime());
						MyLog.i(TAG, "生效时间：" + str);
						startTime = str;
						str = getString(R.string.offpsd_start_time) + ":\t\t" + str;
						startTV.setText(str);
					}
				}).setType(new boolean[] { true, true, true, true, true, false})
				.setLabel(".", ".", "    ", ":", " ", " ")
				.isCenterLabel(true).setOutSideCancelable(true)
				.setCancelText(getString(R.string.cancel))
				.setSubmitText(getString(R.string.ok)).build();
		
		endTimePicker = new TimePickerBuilder(AddFingerPrintActivity.this,
				new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						String str = Utils.getFormatTime(date.getTime());
						MyLog.i(TAG, "失效时间：" + str);
						endTime = str;
						str = getString(R.string.offpsd_end_time) + ":\t\t" + str;
						endTV.setText(str);
					}
				}).setType(new boolean[] {true, true, true, true, true, false})
				.setLabel(".", ".", "    ", ":", " ", " ")
				.isCenterLabel(true).setOutSideCancelable(true)
				.setCancelText(getString(R.string.cancel))
				.setSubmitText(getString(R.string.ok)).build();
		

		// The bean gets its fields in doOk and its id from the success reply, then is returned to
		// the caller.
		if (fpBean == null){
			fpBean = new FingerPrintBean();
		}
	}
	
	private void initView(){
		animView = this.findViewById(R.id.view_animation);
		rl = (RelativeLayout) this.findViewById(R.id.rl_info);
		ll = (RelativeLayout) this.findViewById(R.id.ll);
		ll2 = (RelativeLayout) this.findViewById(R.id.ll_2);
		nameET = (EditText) this.findViewById(R.id.et_name);
		startTV = (TextView) this.findViewById(R.id.tv_start_time);
		endTV = (TextView) this.findViewById(R.id.tv_end_time);
		okBtn = (Button) this.findViewById(R.id.btn_ok);
		backBtn = (Button) this.findViewById(R.id.btn_back);
		radioGroup = (RadioGroup) this.findViewById(R.id.radiogroup);
		yesRbtn = (RadioButton) this.findViewById(R.id.rd_yes);
		rrVein = (RelativeLayout) findViewById(R.id.rr_vein);
		veinLockImg = (ImageView) findViewById(R.id.img_vein_lock);
		if(isVein){
			TextView titleTV = (TextView) findViewById(R.id.tv_title);
			titleTV.setText(getString(R.string.vina_reg));
		}
		// The starting mode follows the layout's default check; the listener below keeps
		// isPermanent and ll2's visibility in step after that.
		if(yesRbtn.isChecked()){
			isPermanent = 1;
			ll2.setVisibility(View.GONE);
		}else{
			isPermanent = 0;
			ll2.setVisibility(View.VISIBLE);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rd_no:
					isPermanent = 0;
					ll2.setVisibility(View.VISIBLE);
					break;
				case R.id.rd_yes:
					isPermanent = 1;
					ll2.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
			
		});
		
		Display d = getWindowManager().getDefaultDisplay();
		Point p =new Point();
		d.getSize(p);
		int widthScreen = p.x;
		int heightScreen = p.y;

		// The animation is sized from the shorter screen side at a 520:700 ratio. For example,
		// 1080x1920 gives min 1080, x = 680 and y = 700*680/520 = 915 after integer division.
		int min = (widthScreen < heightScreen ? widthScreen : heightScreen);
		int x=min-400;
		int y = 700*x/520;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animView.getLayoutParams();
		lp.width = x;
		lp.height= y;
		animView.setLayoutParams(lp);
		startTV.setOnClickListener(this);
		endTV.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears queued messages and stops the timer so a late reply or timeout does not act on a
		// destroyed screen.
		if (myHandle != null) {
			myHandle.removeCallbacksAndMessages(null);
		}
		if (registTimeoutTimer != null) {
			registTimeoutTimer.cancel();
			registTimeoutTimer = null;
		}
		conStr = 0;
		super.onDestroy();
	}

	private VideoView videoVena;
	private ImageView veinLockImg;
	//设置imageview的长宽
	private void setImageWH() {
		Display d = getWindowManager().getDefaultDisplay();
		Point p =new Point();
		d.getSize(p);
		int widthScreen = p.x;
		int heightScreen = p.y;

		// Example for 1080x1920: halfHeight 960, min 960, width = 960 - 120*2 = 720, height =
		// 1920/3 = 640.
		int halfHeight = heightScreen / 2;
		int min = (widthScreen < halfHeight ? widthScreen : halfHeight);
		
		
		int width = min-min/8*2;
		int height = heightScreen/3/1;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) veinLockImg.getLayoutParams();
		params.width = width;
		params.height = height;
		veinLockImg.setLayoutParams(params);
	
	}
	
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();
		// Replies are told apart by the data type recorded by BlueProfileBackData; the payload
		// bytes are read from data.
		byte dataType = BlueProfileBackData.getInstance().getDataType();

		if (dataType == ConstantValue.FUNC_ADD_FINGER_PRINT) {
			MyLog.e(TAG, "指静脉注册启动 返回值data[0]=" + (data[0]&0xff));
			// A status byte of 0 means the lock accepted the start; data[1] is read only when the
			// reply is long enough to hold it.
			if (data[0] == 0) {
				if (data.length >= 2) {
					conStr = (int) data[1];
					MyLog.e(TAG, "指静脉注册次数 返回值=" + conStr);
				}
				mySendEmptyMessage(MSG_FP_SET_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_FP_SET_FAIL;
				// arg1 gets the signed byte, so a status above 127 arrives at ErrorCode as a
				// negative number.
				msg.arg1 = data[0];
				mySendMessage(msg);
			}

		} else if(dataType == ConstantValue.FUNC_ADD_FP_RESULT) {
			// Result replies count only while a progress panel is showing, which is after
			// startRegist, or after doOk for vein.
			if(ll.getVisibility() == View.VISIBLE || rrVein.getVisibility() == View.VISIBLE){
				MyLog.e(TAG, "指静脉注册返回值data[0]=" + (data[0]&0xff));
				if(data[0] == 0) {
					// The id is big-endian in data[1..2]; for example 0x01, 0x2C gives 256 + 44 =
					// 300.
					fpBean.setId(((data[1]& 0xff) << 8) + (data[2] & 0xff));
					mySendEmptyMessage(MSG_FP_REGIST_SUC);
				}else if((data[0] & 0xff)>= 225 && (data[0] & 0xff) <= 233 ) {
					if((data[0] & 0xff) == 225){
						animView.setBackgroundResource(R.mipmap.finger_10);
					}else if((data[0] & 0xff) == 226){
						animView.setBackgroundResource(R.mipmap.finger_20);
					}else if((data[0] & 0xff) == 227){
						animView.setBackgroundResource(R.mipmap.finger_30);
					}else if((data[0] & 0xff) == 228){
						animView.setBackgroundResource(R.mipmap.finger_40);
					}else if((data[0] & 0xff) == 229){
						animView.setBackgroundResource(R.mipmap.finger_50);
					}else if((data[0] & 0xff) == 230){
						animView.setBackgroundResource(R.mipmap.finger_60);
					}else if((data[0] & 0xff) == 231){
						animView.setBackgroundResource(R.mipmap.finger_70);
					}else if((data[0] & 0xff) == 232){
						animView.setBackgroundResource(R.mipmap.finger_80);
					}else{
						animView.setBackgroundResource(R.mipmap.finger_90);
					}
				}else {
					Message msg = new Message();
					msg.what = MSG_FP_REGIST_FAIL;
					msg.arg1 = data[0];
					MyLog.e(TAG, "指纹/指静脉注册失败错误码：" + (data[0] & 0xff));
					mySendMessage(msg);
				}
			}
		}
		// This is a separate check, not part of the chain above; the reply to cancelFPRegist
		// returns the screen to the form.
		if(dataType == ConstantValue.FUNC_CANCEL_FP_REGIST){
			fpRegistFail();
		}
	}

	private void cancelFPRegist(){ //此处是发送指纹取消指令
		// Sends only during registration; the dialog shown here is dismissed by fpRegistFail when
		// the cancel reply arrives.
		if(isRegisting == true){
			listBytes = BlueProfile.getInstance().requestData(
					BlueProfile.getInstance().contentCancelFPRegist(RunStatus.currentLock.getUserIMEI()));
			sendMessage();
			pd.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// During registration, back cancels on the lock instead of leaving; the screen stays until
		// the cancel reply resets it.
		if(isRegisting){
			cancelFPRegist();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

		
	}

	private void doOk(){
		conStr = 0;
		String name = nameET.getText().toString().trim();
		// trim makes a name of only spaces fail; toString never returns null, so the check that
		// matters is the length.
		if(name == null || name.length() == 0){
			showToast(AddFingerPrintActivity.this, getString(R.string.input_ic_name));
			return;
		}
		// Checks for time-limited entries, in order: start chosen, end chosen, end after start,
		// start not before now; the first one that fails shows a toast and stops.
		if(isPermanent == 0){
			if(startTime == null || startTime.length() == 0){
				showToast(AddFingerPrintActivity.this, getString(R.string.select_start));
				return;
			}
		}
		
		if(isPermanent == 0){
			if(endTime == null || endTime.length() == 0){
				showToast(AddFingerPrintActivity.this, getString(R.string.select_start));
				return;
			}
		}
		
		if(isPermanent == 0){
			if(endTime.compareToIgnoreCase(startTime) <= 0){
				showToast(AddFingerPrintActivity.this, getString(R.string.info_time));
				return;
			}
		}
		
		if(isPermanent == 0){
			if(startTime.compareToIgnoreCase(Utils.getFormatTimeYMDHM(System.currentTimeMillis())) < 0){
				showToast(AddFingerPrintActivity.this, getString(R.string.must_after_now));
				return;
			}
		}
		
		// For permanent entries, startTime and endTime may be null or left over from an earlier
		// pick, and are sent as they are.
		fpBean.setName(name);
		fpBean.setStartTime(startTime);
		fpBean.setEndTime(endTime);
		fpBean.setIsPermanent(isPermanent);
		// Vein switches to its progress panel at once; fingerprint waits for the start reply,
		// where startRegist shows ll.
		if(isVein){
			rl.setVisibility(View.GONE);
			rrVein.setVisibility(View.VISIBLE);
			isRegisting = false;
		}else{
			ll.setVisibility(View.GONE);
		}
		
		// requestData builds the packet into listBytes, and sendMessage sends it; the dialog stays
		// up until a reply or timeout.
		listBytes = BlueProfile.getInstance().requestData(
				BlueProfile.getInstance().contentAddFingerPrint(RunStatus.currentLock.getUserIMEI(),
						fpBean.getName(), fpBean.getIsPermanent(), fpBean.getStartTime(), fpBean.getEndTime()));
		sendMessage();
		pd.show();
		// Any earlier timer is cancelled so only one timeout is pending; startRegist starts a new
		// 30-second window once the lock accepts.
		if (registTimeoutTimer != null) {
			registTimeoutTimer.cancel();
			registTimeoutTimer = null;
		}
		final Timer timer = new Timer();
		registTimeoutTimer = timer;
		// The task runs on the Timer's own thread, so it posts to the handler instead of touching
		// views, then cancels its timer after the single run.
		registTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mySendEmptyMessage(MSG_FP_REGIST_TIMEOUT);
				timer.cancel();
			}
		}, 30000);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			doOk();
			break;

		case R.id.btn_back:
			if(isRegisting){
				cancelFPRegist();
			}else{
				finish();
			}
			break;

		case R.id.tv_start_time:
			startTimePicker.show();
			break;

		case R.id.tv_end_time:
			endTimePicker.show();
			break;
		}
	}
	
	/**
	 * Used when the lock refuses to start; the handler finishes the screen right after.
	 */
	private void fpSetFail(){
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		ll.setVisibility(View.GONE);
		rl.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shared reset for a failure, a timeout and a cancel: it restores the form, resets the
	 * fingerprint image and stops the timer so no second timeout fires.
	 */
	private void fpRegistFail(){
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		isRegisting = false;
		if(!isVein){
			animView.setBackgroundResource(R.mipmap.finger_0);
			ll.setVisibility(View.GONE);
		}else{
			rrVein.setVisibility(View.GONE);
		}
		rl.setVisibility(View.VISIBLE);
		if (registTimeoutTimer != null) {
			registTimeoutTimer.cancel();
			registTimeoutTimer = null;
		}
	}
	
	/**
	 * Runs on the main thread once the lock accepts. It starts the image at 0%, shows the progress
	 * panel and restarts the 30-second timeout.
	 */
	private void startRegist(){
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		isRegisting = true;
		animView.setBackgroundResource(R.mipmap.finger_0);
		if(isVein){
			rrVein.setVisibility(View.VISIBLE);
		}else{
			ll.setVisibility(View.VISIBLE);
		}
		rl.setVisibility(View.GONE);
		if (registTimeoutTimer != null) {
			registTimeoutTimer.cancel();
			registTimeoutTimer = null;
		}
		final Timer timer = new Timer();
		registTimeoutTimer = timer;
		registTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mySendEmptyMessage(MSG_FP_REGIST_TIMEOUT);
				timer.cancel();
			}
		}, 30000);
	}
	
	/**
	 * Posting through the handler makes reply and timer events run on the thread that created it,
	 * which is the UI thread in onCreate.
	 */
	private void mySendMessage(Message msg){
		if(myHandle != null){
			myHandle.sendMessage(msg); 
		}
	}
	
	private void mySendEmptyMessage(int what){
		if(myHandle != null){
			myHandle.sendEmptyMessage(what);
		}
	}
	
	/**
	 * Static with a weak reference, so queued messages do not keep a finished screen alive;
	 * messages are ignored once it is collected.
	 */
	private static class MyHandle extends Handler {
		private WeakReference<AddFingerPrintActivity> wf = null;

		public MyHandle(AddFingerPrintActivity activity) {
			wf = new WeakReference<AddFingerPrintActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (wf.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_FP_SET_SUC:
				wf.get().startRegist();
				break;
			
			case MSG_FP_SET_FAIL:
				if (wf.get().pd.isShowing()) {
					wf.get().pd.dismiss();
				}
				wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				wf.get().fpSetFail();
				wf.get().finish();
				break;
			
			case MSG_FP_REGIST_TIMEOUT:
			// A timeout has arg1 0, so it resets without a toast; a failure carries the non-zero
			// status and shows its error text.
			case MSG_FP_REGIST_FAIL:
				wf.get().fpRegistFail();
				if(msg.arg1 != 0){
					wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
				}
				break;
				
			case MSG_FP_REGIST_SUC:
				// Vein opens AddVenaActivity and sets no result; fingerprint shows 100% and
				// returns fpBean with RESULT_OK. Both then finish.
				if(wf.get().isVein){
					Intent intent = new Intent(wf.get(), AddVenaActivity.class);
					wf.get().startActivity(intent);
				}else{
					wf.get().animView.setBackgroundResource(R.mipmap.finger_100);
					Intent data = new Intent();
					data.putExtra("fpBean", wf.get().fpBean);
					wf.get().setResult(Activity.RESULT_OK, data);
				}
				wf.get().finish();
				break;

			default:
				break;
			}
		}

	}
	/**
	 * Posts finish to the UI thread, so it can be called from any thread.
	 */
	private void finishActivityOnUiThread(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	
	/**
	 * Losing Bluetooth or the lock connection ends the screen, since no reply can arrive after
	 * that.
	 */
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
