/*
 * Shows one smart lock's detail screen and sends lock, unlock, photo, video and activation
 * requests over a Bluetooth LE link or through an MQTT gateway, using Bluetooth whenever its
 * status is ready to send data. The position extras from startThisActivity select the lock and
 * gateway entries in RunStatus.userInfo.devices, and initCurrentLock copies the lock's fields into
 * RunStatus.currentLock, which every request and view here reads. Results come from handlerBackMsg
 * for Bluetooth frames, mqttUpdate for gateway topics, and worker threads for the HTTPS unbind and
 * share calls; most are turned into message codes posted to MyHandler, which updates the screen.
 * Each gateway lock, unlock, photo or video request is guarded by a 75 second timer, and lock
 * operations are throttled to one per 8 seconds through a static timestamp.
 */
package com.common.activity.bluetoothlock;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.activity.MediaRecordsActivity;
import com.common.activity.MsgActivity;
import com.common.activity.OfflinePsdActivity;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.common.view.BatteryLevelView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailActivity extends BlueBaseActivity implements View.OnClickListener  {
	private static final String	TAG 					= DeviceDetailActivity.class.getSimpleName();

	// 接收消息
	private static final int SYSN_TIME_SUC          =   10;
	/**
	 * These codes and SYSN_TIME_SUC above share MyHandler's one switch with the MSG_ constants
	 * below, so a new code needs a value that neither group already uses.
	 */
	private static final int ERROR_TOKEN            =   11;
	private static final int MSG_DEV_NOT_ACTIVE     =   12;

	// 发送消息
	private static final int MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC = 1;
	/**
	 * Posted by the share-removal request and by a gateway device_noexist report; MyHandler treats
	 * arg1 25 as a completed share removal and shows the HTTP error text for any other non-zero
	 * arg1.
	 */
	private static final int MSG_HTTP_UNBIND_FAIL = 2;
	private static final int MSG_DELETE_LOCK_FROM_RUBY_SUC = 3;
	private static final int MSG_DELETE_LOCK_FROM_RUBY_FAIL = 4;
	private static final int MSG_UPDATE_LOCK = 5;
	private static final int MSG_UNLOCK_SUC = 6;
	private static final int MSG_LOCK_SUC = 7;
	private static final int MSG_UNLOCK_FAIL = 8;
	private static final int MSG_LOCK_FAIL = 9;
	private static final int MSG_TAKE_PIC_SUC = 13;
	private static final int MSG_TAKE_PIC_FAIL = 14;
	private static final int MSG_TAKE_VIDEO_SUC = 15;
	private static final int MSG_TAKE_VIDEO_FAIL = 16;
	private static final int MSG_GET_ACTIVE_SUC = 17;
	private static final int MSG_GET_ACTIVE_FAIL = 18;
	/**
	 * Posted by the mqttOverTimer task once LOCK_OVERTIME seconds pass with no matching gateway
	 * reply.
	 */
	private static final int MSG_MQTT_TIMEOUT = 19;
	private static final int MSG_RECONNECT_BT = 20;
	private static final int MSG_STOP_TAKE_PIC_ANIM = 21;
	private static final int MSG_SHARE_DEVICE_DELETE_SUC = 22;
	private static final int MSG_SHARE_DEVICE_LIST_FAIL = 23;
	/**
	 * Delayed retry of the gateway info query queued in onStart; onStop and setBatteryLevel remove
	 * it, so a pending retry is dropped once the screen hides or a battery value arrives.
	 */
	private static final int MSG_MQTT_SEND_REQUEST_TIME = 24;
	/**
	 * Posted at once when sendMqttRequest returns a positive code; arg1 carries that code to
	 * ErrorCode.getAppErrorString.
	 */
	private static final int MSG_PSD_SEND_MQTT_REQUEST_ERROR = 25;

	private BatteryLevelView batteryView = null;
	private ImageView batteryImage=null;
	protected  ImageView unLockVIv = null;
	private Button backBtn = null;
	private RelativeLayout offlinePsdRl = null;
	private RelativeLayout mediaRl = null;
	private TextView offlinePsdTv = null;
	private View offlinePsdView = null;
	private Button settingsBtn = null;
	private Button picBtn = null;
	private Button videoBtn = null;
	protected View statusView = null;
	protected TextView statusTv = null;
	private TextView titleTv = null;
	protected RelativeLayout tipRl = null;
	protected TextView knowBtn = null;
	private RelativeLayout openDoorRecLl = null;
	private TextView openDoorRecTv = null;
	private RelativeLayout optRecLl = null;
	private TextView optRecTv = null;
	private RelativeLayout warnRecLl = null;
	private TextView warnRecTv = null;

	private LinearLayout lockRecordLt = null;
	protected TextView tipTv = null;
	private TextView lockTipTv = null;
	private TextView retryTv = null;
	private TextView equipmentTv = null;
	private ImageView picImage = null;
	private AnimationDrawable takePicAnimationDrawable;

	private RelativeLayout msgRl = null;
	private LinearLayout itemListLl = null;
	private RelativeLayout lockBluetoothRl = null;
	private TextView moreSetTv = null;
	private RelativeLayout moreSetRl = null;
	private RelativeLayout contentBlRl = null;
	private ImageView image = null;
	private TextView connectBtTv = null;
	private View openDoorView = null;
	private View optView = null;
	private View warnningView = null;
	private View moreView = null;

	/**
	 * Created in initData on the thread running onCreate, so its messages are handled on the UI
	 * thread; mySendMessage and mySendEmptyMessage drop messages while it is still null.
	 */
	private DeviceDetailActivity.MyHandler myHandler = null;

	/**
	 * Filled from an activation reply with up to 15 characters and passed to ActivieDevActivity
	 * when the lock is not yet active.
	 */
	private String barcode = null;
	/**
	 * Byte 1 of an activation reply; MyHandler treats 1 as already active and any other value as
	 * needing activation.
	 */
	private int activeStatus = 0;
	/**
	 * True while a photo request may be sent; a photo tap clears it and MSG_STOP_TAKE_PIC_ANIM
	 * sets it again. onDestroy writes the pic state back to the device entry only while it is
	 * false.
	 */
	private boolean picBL = true;
	private String account = null;
	/**
	 * Set by a sync-time reply whose code is 133 and cleared by a successful sync or an activation
	 * result; it switches the tip bar to the activation prompt and limits which items are
	 * clickable.
	 */
	private boolean isNotActiveStatus = false;
	/**
	 * Makes onDestroy call RunStatus.notifyDataChange after an unbind or a settings screen that
	 * returned RESULT_OK.
	 */
	private boolean lockDeleted = false;
	/**
	 * Accounts that getSharedUser found sharing this lock; notifyShareUers sends each of them an
	 * unbind notice.
	 */
	private ArrayList<String> shareUsers = null;
	/**
	 * Static, so the 8 second lock throttle in checkCanUnlock carries over between instances of
	 * this screen; unlockStatusReset also restamps it when an unlock succeeds.
	 */
	private static long lastOptTimestamps = 0;
	/**
	 * Index into RunStatus.userInfo.devices; a missing extra gives -1, which makes onCreate
	 * finish.
	 */
	protected int lockPos = -1;
	/**
	 * Index of the gateway entry whose token addresses every MQTT request here; -1 when no gateway
	 * was given, which isWithSharedGw checks before indexing.
	 */
	protected int gwPos = -1;
	/**
	 * Holds at most one help, Bluetooth or unbind dialog; each show method dismisses the current
	 * one before replacing it.
	 */
	private Dialog dialog = null;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Non-null while a gateway lock, unlock, photo or video request waits for its reply;
	 * mqttUpdate ignores lock, Bluetooth and action reports while it is null.
	 */
	private Timer mqttOverTimer = null;
	/**
	 * Seconds; startMqttOverTimer multiplies by 1000, so 75 becomes a 75000 ms delay.
	 */
	private static final int LOCK_OVERTIME = 75; // 75秒
	private static final int REQEST_CODE_SET_BLE = 1002;
	/**
	 * Its presence also marks the unlocked state for isUnlockStatus; when its task fires it clears
	 * the field and posts MSG_LOCK_SUC with arg1 -1 to show the locked icon again.
	 */
	protected Timer unlockRestTimer = null; //在8秒之内不发送解锁请求

	/**
	 * Set through setOnIKnowBtnClick; called when knowBtn is pressed while it does not show the
	 * activation text.
	 */
	private OnIKnowBtnClick onIKnowBtnClick = null;
	/**
	 * Set through setOnCustomUpdateTip; when present, updateTip lets it draw the tip for an active
	 * lock instead of hiding the bar.
	 */
	private OnCustomUpdateTip onCustomUpdateTip = null;
	private static final String KEY_LOCK_POS = "lock_pos";
	private static final String KEY_GW_POS = "gw_pos";
	/**
	 * The animation currently running on the connection image; startAnim stops any earlier one
	 * before taking the new background.
	 */
	private AnimationDrawable btConAnimDrawabel;
	private static final int REQUEST_SETTINGS = 1000;
	private static final int REQUEST_ACTIVE	= 1001;

	/**
	 * Both positions index RunStatus.userInfo.devices; onCreate finishes on a negative lock
	 * position and onStart on one at or past the list end.
	 */
	public static void startThisActivity(Activity activity, int lockPos  ,int gwPos) {
		MyLog.i(TAG, "lockPos = " + lockPos  + " gwPos = " + gwPos );
		Intent intent = new Intent(activity, DeviceDetailActivity.class);
		intent.putExtra(KEY_LOCK_POS, lockPos);
		intent.putExtra(KEY_GW_POS, gwPos);
		activity.startActivity(intent);
	}

	/**
	 * initData must run before initView, because initView reads RunStatus.currentLock as filled by
	 * initCurrentLock and relies on the handler and adapter set up there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "---onCreate");

		setContentView(R.layout.activity_device_detail);
		lockPos = getIntent().getIntExtra(KEY_LOCK_POS, -1);
		gwPos = getIntent().getIntExtra(KEY_GW_POS, -1);
		MyLog.i(TAG, "onCreate----lockPos=" + lockPos);
		MyLog.i(TAG, "onCreate----gwPos=" + gwPos);
		// Returning here skips initData and initView, so myHandler stays null and no message is
		// ever posted from this instance.
		if(lockPos < 0) {
			this.finish();
			return ;
		}
		initData();
		initView();
	}

	/**
	 * Loads the selected lock into RunStatus.currentLock, chooses the account name sent with
	 * gateway lock commands, creates the handler and gets the Bluetooth adapter.
	 */
	private void initData() {
		initCurrentLock();
		account = RunStatus.userInfo.account;
		// Falls back to the e-mail when the account is null, empty or the literal text "null"; the
		// chosen value goes into every gateway lock and unlock request.
		if (account == null || account.equals("null") || account.equals("") ||account.length() <= 0){
			account = RunStatus.userInfo.email;
		}

		myHandler = new DeviceDetailActivity.MyHandler(this);

		// On hardware without Bluetooth the adapter is null; LockConnectBt and blClosed check for
		// that before using it.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		setNeedShowDisConnectToast(false);
		shareUsers = new ArrayList<>();
	}

	/**
	 * Binds views and click listeners, then applies the lock's feature bits: record items, the
	 * offline password row and the media row are shown or hidden, and an unfinished photo
	 * animation resumes.
	 */
	private void initView() {
		batteryView = (BatteryLevelView)findViewById(R.id.view_battery);
		batteryImage=(ImageView)findViewById(R.id.image_battery);
		backBtn = (Button)findViewById(R.id.btn_back);
		unLockVIv = (ImageView)findViewById(R.id.iv_unlock);
		offlinePsdTv = (TextView)findViewById(R.id.tv_offline_psd);
		offlinePsdView = findViewById(R.id.view_offline_psd);
		offlinePsdRl = (RelativeLayout)findViewById(R.id.rl_offline_psd);
		mediaRl = (RelativeLayout)findViewById(R.id.rl_meida);
		settingsBtn = (Button)findViewById(R.id.btn_setttings);
		picBtn = (Button)findViewById(R.id.btn_take_pic);
		videoBtn = (Button)findViewById(R.id.btn_take_video);

		statusView = findViewById(R.id.view_status);
		statusTv = (TextView)findViewById(R.id.tv_status);
		titleTv = (TextView)findViewById(R.id.tv_title);

		tipRl = (RelativeLayout)findViewById(R.id.rl_know);
		knowBtn = (TextView)findViewById(R.id.btn_know);

		openDoorRecLl = (RelativeLayout)findViewById(R.id.rl_open_door_record);
		openDoorRecTv = (TextView)findViewById(R.id.tv_open_door_record);

		optRecLl = (RelativeLayout)findViewById(R.id.rl_opt_record);
		optRecTv = (TextView)findViewById(R.id.tv_opt_record);

		warnRecLl = (RelativeLayout)findViewById(R.id.rl_warnning_record);
		warnRecTv = (TextView)findViewById(R.id.tv_warnning_record);
		lockRecordLt = (LinearLayout)findViewById(R.id.lt_lock_record);
		tipTv = (TextView)findViewById(R.id.tv_tip);
		lockTipTv = (TextView)findViewById(R.id.tv_lock_tip);
		equipmentTv = (TextView)findViewById(R.id.tv_equipment);
		retryTv = (TextView)findViewById(R.id.tv_retry);
		picImage = (ImageView)findViewById(R.id.image_take_pic);
		msgRl = (RelativeLayout)findViewById(R.id.rl_message_record);
		itemListLl = (LinearLayout)findViewById(R.id.lt_list);
		lockBluetoothRl = (RelativeLayout)findViewById(R.id.rl_lock_bluetooth);
		moreSetTv = (TextView)findViewById(R.id.tv_more_set);
		moreSetRl = (RelativeLayout)findViewById(R.id.rl_more_set);
		contentBlRl = (RelativeLayout)findViewById(R.id.rl_content_bl);
		image = (ImageView) findViewById(R.id.image);
		connectBtTv = (TextView)findViewById(R.id.tv_connect_bt);

		openDoorView = findViewById(R.id.view_open_door_record);
		optView = findViewById(R.id.view_opt_record);
		warnningView = findViewById(R.id.view_warnning);
		moreView = findViewById(R.id.view_more_set);

		connectBtTv.setText(R.string.click_connect_bluetooth);

		lockTip();
		updateTip();
		titleTv.setText(RunStatus.userInfo.devices.get(lockPos).getName());
		// The device_iv_unlock drawable serves as the photo-in-progress animation; whether it is
		// running is what showPicBtn, the photo button and MSG_STOP_TAKE_PIC_ANIM check.
		takePicAnimationDrawable = (AnimationDrawable) getResources().getDrawable( R.drawable.device_iv_unlock);
		picImage.setImageDrawable(takePicAnimationDrawable);

		// Pic state 1 is what startTakePicAnim stores, so a photo still pending when the screen
		// was last left restarts its animation, but only if the gateway is online or Bluetooth is
		// ready.
		if (RunStatus.currentLock.getPicState() == 1) {
			if (!takePicAnimationDrawable.isRunning()) {
				if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) {
					//主拍时，wifi在线
					startTakePicAnim();
				} else if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
					//次拍时，蓝牙就绪
					startTakePicAnim();
				}
			}
		}

		// The three record items show only when the FEATURE_L10_MV bit is clear.
		if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_L10_MV) == 0) {
			showBlLockRecordItmes(true);
		} else {
			showBlLockRecordItmes(false);
		}

		// The offline password row is only hidden here; when the bit is set it keeps its layout
		// visibility.
		if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_OFFLINE_PSD) == 0){
			showOfflinePsd(false);
		}

		// The media row is hidden only when all four picture and video bits are clear; for example
		// a lock with only FEATURE_TUYA_T31 set still shows it.
		if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) == 0) && ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) == 0)
				&& ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) == 0) && ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0)) {
			mediaRl.setVisibility(View.GONE);
		} else {
			mediaRl.setVisibility(View.VISIBLE);
		}

		setImageWH();
		updateBatteryView();

		unLockVIv.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		offlinePsdRl.setOnClickListener(this);
		settingsBtn.setOnClickListener(this);
		picBtn.setOnClickListener(this);
		videoBtn.setOnClickListener(this);
		knowBtn.setOnClickListener(this);
		openDoorRecLl.setOnClickListener(this);
		optRecLl.setOnClickListener(this);
		warnRecLl.setOnClickListener(this);
		mediaRl.setOnClickListener(this);
		msgRl.setOnClickListener(this);
		lockBluetoothRl.setOnClickListener(this);
		contentBlRl.setOnClickListener(this);

		// A long press unlocks through unlock() and its throttle, while a plain click on the same
		// icon runs the lock branch of onClick.
		unLockVIv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				unlock();
				return true;
			}
		});
		// Any dismissal of the progress dialog then also cancels a pending gateway timeout.
		setOnDlgDismissListener();
	}

	/**
	 * 检查能否进行锁操作
	 */
	protected boolean checkCanUnlock(){
		// Refuses an operation less than 8000 ms after the last accepted one and otherwise stamps
		// now, so passing the check also starts the next window. Example: accepted at t=10000 ms,
		// a tap at 15000 gives span 5000 and is refused, while one at 18000 gives 8000 and passes.
		long now = System.currentTimeMillis();
		long span = now - lastOptTimestamps;
		if (span < 8000) {
			return false;
		}
		lastOptTimestamps = now;
		return true;
	}

	/**
	 * Bluetooth is tried first; with no ready link the gateway path runs only if the lock is
	 * online, and with neither the call ends after the throttle has been stamped.
	 */
	protected void unlock(){
		if(!checkCanUnlock()){
			return;
		}
		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
			pd.show();
			btUnlock();
		} else if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) { //解锁、关锁
			pd.show();
			pd.setMessage(getString(R.string.request));
			// The timer starts before publishing so that mqttOverTimer is already set when the
			// reply arrives; mqttUpdate drops lock reports while it is null.
			startMqttOverTimer(LOCK_OVERTIME);
			int retCode = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/lock",
					MqttUtils.getContentUnlock(RunStatus.currentLock.getDeviceAddr(), account));
			// A positive return code means the publish failed; the error message dismisses the
			// progress dialog, whose dismiss listener then stops the timer just started.
			if(retCode > 0 && myHandler != null){ //mqtt 发布请求失败，马上弹丢失和超时
				Message msg = new Message();
				msg.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
				msg.arg1 = retCode;
				mySendMessage(msg);
			}

		}
	}

	/**
	 * Builds the unlock request from the lock token with BlueProfile and passes it to the
	 * inherited sendMessage through listBytes; the answer is handled in handlerBackMsg under
	 * FUNC_BT_LOCK_OPT.
	 */
	private void btUnlock(){
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentUnlock(RunStatus.currentLock.getUserIMEI()));
		sendMessage();
	}

	/**
	 * Sets the layout to the full screen width and a height of one third of the screen height
	 * divided by y. Example: a 1920 px tall screen with y 2 gives 1920/3/2 = 320 px.
	 */
	private void setImageWH(RelativeLayout relativeLayout, int x, int y) {
		Point outSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(outSize);
		int width = outSize.x;
		int height = outSize.y;
		int min = 0;
		int padding = 0;

		if (width < height/2) {
			min = width;
		} else {
			min = height/2;
		}
		min = min/x;
		padding = height/3/y;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = padding;
		relativeLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 竖屏要将开锁图标居中
	 */
	private  void setImageWH() {
		// Sizes and centres the unlock icon as a square taken from the smaller of the width and
		// half the height, reserving two fifths of that as side margin.
		int width = getResources().getDisplayMetrics().widthPixels;
		int height= getResources().getDisplayMetrics().heightPixels;
		MyLog.i(TAG,"w = " + width);
		MyLog.i(TAG,"h = " + height);
		int min = 0;
		int padding = 0 ;
		int maring = 0;
		// Example A, 1080 x 1920: half height 960, so min is 960 and padding becomes 960/5*2 =
		// 384. Example B, 720 x 1600: half height 800, min 720, padding 144*2 = 288.
		if (width < height/2) {
			min = width;
		} else {
			min = height/2;
		}
		padding= min/5;
		padding = padding*2;

		// A wide screen gets no top offset and a margin of at least the reserved padding; in
		// example A 384 exceeds 1080-960 = 120, so the margin is 384. A tall screen keeps the
		// padding as margin and centres vertically: in example B the top offset is (800-720)/2 =
		// 40.
		if (width > height/2) {
			if (padding > width - height/2) {
				maring = padding;
			} else {
				maring = width - height/2;
			}
			padding = 0;
		} else {
			maring = padding;
			padding = (height/2 - width)/2;
		}
		if(maring<=0)
			maring=0;
		// The icon size is what is left after the margin: example A gives 960-384 = 576 px with
		// 192 px on each side, example B gives 720-288 = 432 px with 144 px each side.
		min = min - maring;
		int padding_h=(int)(min/1.0f);//高度
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)unLockVIv.getLayoutParams();
		layoutParams.leftMargin = maring/2;
		layoutParams.rightMargin = maring/2;
		layoutParams.topMargin = padding;
		layoutParams.width = min;
		layoutParams.height = padding_h;
		unLockVIv.setLayoutParams(layoutParams);
	}

	private void setBattery(int value) {
		batteryView.setPower(value);
	}

	/**
	 * Called with the byte from a Bluetooth sync reply or the value from a gateway query reply; it
	 * first drops the pending query retry, then stores and redraws the level.
	 */
	protected void setBatteryLevel(int level){
		if(myHandler != null){
			myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
		}
		RunStatus.currentLock.setBattery(level);
		updateBatteryView();
	}

	/**
	 * Once GATT services are discovered, the first request is a time sync carrying the lock token;
	 * its reply in handlerBackMsg sets the activation state and may carry the battery level.
	 */
	@Override
	public void onServiceDiscover(BluetoothGatt gatt) {
		listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetTime(RunStatus.currentLock.getUserIMEI()));
		sendMessage();
	}

	/**
	 * Posting MSG_UPDATE_LOCK redraws through the handler, switching the screen to the gateway or
	 * offline state.
	 */
	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		MyLog.i(TAG, "---onDisconnect");
		if(RunStatus.currentLock != null){
			mySendEmptyMessage(MSG_UPDATE_LOCK);
		}
	}

	/**
	 * Reads the frame type from BlueProfileBackData and the payload from the inherited data array,
	 * where byte 0 is a result code and 0 means success for each type handled here; every outcome
	 * is posted to the handler instead of touching views here.
	 */
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();

		MyLog.i(TAG, "---handlerBackMsg");

		byte dataType = BlueProfileBackData.getInstance().getDataType();
		MyLog.i(TAG,"蓝牙 == dataType = " + dataType );
		// Byte 1 gives the direction of a lock operation, 0 for unlock and anything else for lock:
		// a frame {0, 0} posts MSG_UNLOCK_SUC, {0, 1} posts MSG_LOCK_SUC, and a one-byte frame is
		// only logged.
		if(ConstantValue.FUNC_BT_LOCK_OPT == dataType) {
			if(data[0] != 0)  { //有错误
				MyLog.i(TAG, "蓝牙开关锁 == dataType = " + dataType + "  data[1] = " + (data.length > 1 ? data[1] : "-") + " data[0] = " + data[0]);
				// On failure byte 0 becomes arg1, so {3, 0} posts MSG_UNLOCK_FAIL with arg1 3 and
				// {3, 1} posts MSG_LOCK_FAIL with arg1 3.
				if(data.length > 1 && data[1] == 0) {
					Message msg = new Message();
					msg.what = MSG_UNLOCK_FAIL;
					msg.arg1 = data[0];
					mySendMessage(msg);
				}else if(data.length > 1){ //异常参数
					Message msg = new Message();
					msg.what = MSG_LOCK_FAIL;
					msg.arg1 = data[0];
					mySendMessage(msg);
				}else {
					MyLog.e(TAG, "锁操作返回参数错误！！！！！！");
				}
			}else{
				if(data.length > 1 && data[1] == 0) { //解锁
					MyLog.i(TAG, "开锁返回");
					mySendEmptyMessage(MSG_UNLOCK_SUC);
				}else if(data.length > 1){ //关锁
					MyLog.i(TAG, "关锁返回");
					mySendEmptyMessage(MSG_LOCK_SUC);
				}else {
					MyLog.e(TAG, "锁操作返回参数错误");
				}
			}
		}else if(ConstantValue.FUNC_SYN_TIME == dataType) {
			// On success the optional byte 1 carries the battery level.
			if(data[0] == 0) {
				MyLog.i(TAG, "同步时间成功");
				if(data.length > 1) {
					/* 获取蓝牙状态返回的设备电量*/
					MyLog.i(TAG, "蓝牙状态获取的设备电量：" + data[1]);
					setBatteryLevel(data[1]);
				}
				mySendEmptyMessage(SYSN_TIME_SUC);
			}else {
				MyLog.i(TAG, "同步时间失败");
				// Masking with 0xff reads the signed byte as 0 to 255, so a byte of -1 compares
				// equal to 255. Any code other than 255 and 133 is handled like a successful sync,
				// which also clears the inactive state.
				if ((data[0] & 0xff) == 255) { //Token错误
					mySendEmptyMessage(ERROR_TOKEN);
				} else if ((data[0] & 0xff) == 133) { //设备未激活
					mySendEmptyMessage(MSG_DEV_NOT_ACTIVE);
				} else {
					mySendEmptyMessage(SYSN_TIME_SUC);
				}
			}
		}else if(ConstantValue.FUNC_TAKE_PIC == dataType) {
			if(data[0] == 0) {
				MyLog.i(TAG, "请求拍照成功");
				mySendEmptyMessage(MSG_TAKE_PIC_SUC);
			}else {
				MyLog.e(TAG, "请求拍照失败");
				mySendEmptyMessage(MSG_TAKE_PIC_FAIL);
			}
		}else if(ConstantValue.FUNC_TAKE_VIDEO == dataType) {
			if(data[0] == 0) {
				MyLog.i(TAG, "请求录像成功");
				mySendEmptyMessage(MSG_TAKE_VIDEO_SUC);
			}else {
				MyLog.e(TAG, "请求录像失败");
				mySendEmptyMessage(MSG_TAKE_VIDEO_FAIL);
			}
		}else if(ConstantValue.FUNC_GET_ACTIVATION == dataType) {
			// Byte 1 holds the activation status and bytes 2 to 16 hold an ASCII barcode that ends
			// at the first zero byte, so it has at most 15 characters; without an earlier zero the
			// frame has to hold at least 17 bytes.
			if(data[0] == 0) {
				activeStatus = (data[1] & 0xff);
				MyLog.i(TAG, "设备激活状态：" + activeStatus);

				StringBuffer sb = new StringBuffer();
				for (int i = 2; i < 17; i++) {
					if (data[i] == 0) {
						break;
					}
					sb.append((char) data[i]);
				}
				barcode = sb.toString();

				mySendEmptyMessage(MSG_GET_ACTIVE_SUC);
			}else {
				Message msg = new Message();
				msg.what = MSG_GET_ACTIVE_FAIL;
				msg.arg1 = (data[0] & 0xff);
				mySendMessage(msg);
			}
		}
	}

	/**
	 * Calls clear() on the inherited Bluetooth instance; used on back press, destroy, Bluetooth
	 * switching off and before leaving after an unbind or settings result.
	 */
	private void closeBt(){
		this.instance.clear();
	}
	
	/**
	 * Runs on every return to the screen: checks the lock position against a list that may have
	 * shrunk, asks the gateway for battery data when the lock is online, redraws, tries a
	 * Bluetooth connection and registers a connection-failure callback that onStop removes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		MyLog.i(TAG, "---onStart");

		//防止lockPos下标越界
		if (lockPos >= RunStatus.userInfo.devices.size()){
			MyLog.e(TAG, "lockPos=" + lockPos + ", RunStatus.userInfo.devices.size()=" + RunStatus.userInfo.devices.size() );
			this.finish();
			return;
		}

		//使用mqtt方式查询电池电量
        if(RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1){
			// sendMqttRequest returning a value above 0 is treated as a failed publish. One retry
			// is then queued 2 s later. onStop removes it, and so does a battery report arriving
			// through setBatteryLevel.
			if (MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/info",
					MqttUtils.getContentQueryWifiInfo(RunStatus.currentLock.getDeviceAddr())) > 0 &&
              myHandler != null){
				//发送失败，2秒后重新查询
				myHandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME, 2000);
            }
        }

		titleTv.setText(RunStatus.userInfo.devices.get(lockPos).getName());
		mySendEmptyMessage(MSG_UPDATE_LOCK);
		// Starts a connection only from the disconnected state, so coming back while connected
		// leaves the link alone.
		LockConnectBt();
		// The offline icon is drawn first; the MSG_UPDATE_LOCK posted above is handled after
		// onStart returns and replaces it with the right icon.
		updateUnlockIv(false, false);

		// The callback opens the help dialog that suggests restarting Bluetooth when a connection
		// attempt fails.
		instance.setOnConnectionFailed(new BluetoothLeClass.OnConnectionFailed() {
			@Override
			public void OnConnectionFailed() {
				MyLog.e(TAG, "触发蓝牙连接处理133错误,弹出需要关闭蓝牙重新启动");
				showBtHelpDialog();
			}
		});
	}

	/**
	 * Removing the callback keeps the help dialog from opening while the screen is hidden, and the
	 * pending info-query retry is dropped.
	 */
	@Override
	protected void onStop() {
		MyLog.i(TAG, "---onStop");
		instance.setOnConnectionFailed(null);
		if(myHandler != null){
			myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
		}
		super.onStop();
	}

	/**
	 * Tears down in order: Bluetooth, the dialog, all queued handler messages, the photo
	 * animation, the connection animation and any gateway timer, so results already queued are not
	 * handled after destroy.
	 */
	@Override
	protected void onDestroy() {
		MyLog.i(TAG, TAG + "=====>onDestroy");

		closeBt();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		if(myHandler != null){
			myHandler.removeCallbacksAndMessages(null);
		}

		if (takePicAnimationDrawable != null && takePicAnimationDrawable.isRunning()) {
			picBtn.setVisibility(View.VISIBLE);
			picImage.setVisibility(View.GONE);
			takePicAnimationDrawable.stop();
			takePicAnimationDrawable = null;
		}

		stopAnim();

		//如果未接收到返回，或者异常要停止超时器，否则会有异常
		if(mqttOverTimer != null) {
			stopMqttoverTimer();
			pd.setMessage(getString(R.string.wait));
			if(pd.isShowing())
				pd.dismiss();
			MyLog.e(TAG, "onDestroy ===> overtime.cancel() ==>结束超时操作");
		}

		// picBL false means a photo request was still open, so the current pic state, 1 from
		// startTakePicAnim, goes back to the device entry; initView reads it next time to resume
		// the animation.
		if (!picBL) {
			RunStatus.userInfo.devices.get(lockPos).setPicState(RunStatus.currentLock.getPicState());
		}

		// Set after an unbind or a settings result so other screens rebuild from the changed
		// device list.
		if(lockDeleted) {
			RunStatus.notifyDataChange();
		}

		if(shareUsers != null && shareUsers.size() > 0) {
			shareUsers.clear();
			shareUsers = null;
		}
		super.onDestroy();
	}

	/**
	 * When Bluetooth is switched off the link is cleared and the view redrawn; the adapter check
	 * skips both on hardware without Bluetooth.
	 */
	@Override
	public void blClosed() {
		MyLog.i(TAG, "---blClosed");
		if (mBluetoothAdapter != null) {
			closeBt();
			mySendEmptyMessage(MSG_UPDATE_LOCK);
		}
	}

	@Override
	public void requestPermissionsOk() {
		super.requestPermissionsOk();
	}

	/**
	 * The screen cannot work without the requested permissions, so it closes.
	 */
	@Override
	public void requestPermissionsFail() {
		super.requestPermissionsFail();
		MyLog.w(TAG, "requestPermissionsFail, FINSIH ACTIVITY");
		finish();
	}

	/**
	 * A battery of -1 is the default from initCurrentLock and means no reading yet, which shows
	 * the image instead of the numeric view; any reading from the Bluetooth sync or the gateway
	 * query switches to the numeric view.
	 */
	protected void updateBatteryView(){
		if (RunStatus.currentLock != null && RunStatus.currentLock.getBattery() != -1) { //电量数字
			batteryView.setVisibility(View.VISIBLE);
			batteryImage.setVisibility(View.GONE);
			setBattery(RunStatus.currentLock.getBattery());
		}else{ //电量格数
			batteryView.setVisibility(View.GONE);
			batteryImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * While the photo animation runs, the animated image stands in for the button; the online flag
	 * only picks which icon the button shows.
	 */
	private void showPicBtn(boolean show,boolean online) {
		if(show) {
			if (takePicAnimationDrawable.isRunning()) {
				picBtn.setVisibility(View.GONE);
				picImage.setVisibility(View.VISIBLE);
			} else {
				picBtn.setVisibility(View.VISIBLE);
			}
			if (online) {
				picBtn.setBackgroundResource(R.mipmap.icon_take_pic);
			} else {
				picBtn.setBackgroundResource(R.mipmap.icon_take_pic_offile);
			}
		}else {
			picBtn.setVisibility(View.GONE);
			picImage.setVisibility(View.GONE);
		}
	}
	private  void showVideoBtn(boolean show,boolean online) {
		if(show){
			videoBtn.setVisibility(View.VISIBLE);
			if (online) {
				videoBtn.setBackgroundResource(R.mipmap.icon_video);
			} else {
				videoBtn.setBackgroundResource(R.mipmap.icon_video_offline);
			}
		}else {
			videoBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据蓝牙或网关在线状态更新拍照、录像按钮
	 */
	protected void updateMeidaBtn(){
		// Either a ready Bluetooth link or an online gateway counts as online for the icons. A
		// button shows only when its feature bit is set and the current user owns the lock, so a
		// lock shared by someone else never shows photo or video buttons.
		if(instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA ||
				RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1){
			// 拍照功能
			if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) != 0 && !isSharedDevFromOther()) {
				showPicBtn(true, true);
			} else {
				showPicBtn(false, true);
			}
			// 录像功能
			if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) != 0 && !isSharedDevFromOther()) {
				showVideoBtn(true, true);
			} else {
				showVideoBtn(false, true);
			}
		}else{
			// 拍照功能
			if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) != 0 && !isSharedDevFromOther()) {
				showPicBtn(true, false);
			} else {
				showPicBtn(false, false);
			}
			// 录像功能
			if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) != 0 && !isSharedDevFromOther()) {
				showVideoBtn(true, false);
			} else {
				showVideoBtn(false, false);
			}
		}
	}

	private void showBlLockRecordItmes(boolean show) {
		if (show) {
			openDoorRecLl.setVisibility(View.VISIBLE);
			optRecLl.setVisibility(View.VISIBLE);
			warnRecLl.setVisibility(View.VISIBLE);
		} else {
			openDoorRecLl.setVisibility(View.GONE);
			optRecLl.setVisibility(View.GONE);
			warnRecLl.setVisibility(View.GONE);
		}
	}

	protected void showOfflinePsd(boolean show) {
		if (show) {
			offlinePsdRl.setVisibility(View.VISIBLE);
		} else {
			offlinePsdRl.setVisibility(View.GONE);
		}
	}

	/**
	 * 激活前的可点击的项目
	 */
	private void setActivationClickEnable(boolean cannNotActivie) {
		// Unlike setBtItemsClickEnable, the more-settings item is enabled in both branches, so an
		// inactive lock keeps its Bluetooth settings reachable while the three record items follow
		// the flag.
		if (cannNotActivie) {

			openDoorRecLl.setClickable(true);
			openDoorRecTv.setTextColor(getResources().getColor(R.color.black));
			openDoorView.setBackgroundResource(R.mipmap.ic_open_lock_record);
			optRecLl.setClickable(true);
			optRecTv.setTextColor(getResources().getColor(R.color.black));
			optView.setBackgroundResource(R.mipmap.ic_opt_record);
			warnRecLl.setClickable(true);
			warnRecTv.setTextColor(getResources().getColor(R.color.black));
			warnningView.setBackgroundResource(R.mipmap.ic_warnning);
		} else {
			openDoorRecLl.setClickable(false);
			openDoorRecTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			openDoorView.setBackgroundResource(R.mipmap.ic_open_lock_record_dis);
			optRecLl.setClickable(false);
			optRecTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			optView.setBackgroundResource(R.mipmap.ic_opt_record_dis);
			warnRecLl.setClickable(false);
			warnRecTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			warnningView.setBackgroundResource(R.mipmap.ic_warnning_dis);
		}

		lockBluetoothRl.setClickable(true);
		moreSetTv.setTextColor(getResources().getColor(R.color.black));
		moreView.setBackgroundResource(R.mipmap.ic_more_set);
	}

	protected  void setOfflinePsdClickEnable(boolean isEnable) {
		if (isEnable) {
			offlinePsdRl.setClickable(true);
			offlinePsdTv.setTextColor(getResources().getColor(R.color.black));
			offlinePsdView.setBackgroundResource(R.mipmap.offline_psd_lock);
		} else {
			offlinePsdRl.setClickable(false);
			offlinePsdTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			offlinePsdView.setBackgroundResource(R.mipmap.offline_psd_lock_dis);
		}
	}

	/**
	 * Toggles the more-settings item and the three record items together; updateLockView enables
	 * them only on a ready Bluetooth link for an active lock.
	 */
	protected void setBtItemsClickEnable(boolean isEnable) {
		if (isEnable) {
			lockBluetoothRl.setClickable(true);
			moreSetTv.setTextColor(getResources().getColor(R.color.black));
			moreView.setBackgroundResource(R.mipmap.ic_more_set);

			openDoorRecLl.setClickable(true);
			openDoorRecTv.setTextColor(getResources().getColor(R.color.black));
			openDoorView.setBackgroundResource(R.mipmap.ic_open_lock_record);
			optRecLl.setClickable(true);
			optRecTv.setTextColor(getResources().getColor(R.color.black));
			optView.setBackgroundResource(R.mipmap.ic_opt_record);
			warnRecLl.setClickable(true);
			warnRecTv.setTextColor(getResources().getColor(R.color.black));
			warnningView.setBackgroundResource(R.mipmap.ic_warnning);
		} else {
			lockBluetoothRl.setClickable(false);
			moreSetTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			moreView.setBackgroundResource(R.mipmap.ic_more_set_dis);

			openDoorRecLl.setClickable(false);
			openDoorRecTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			openDoorView.setBackgroundResource(R.mipmap.ic_open_lock_record_dis);
			optRecLl.setClickable(false);
			optRecTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			optView.setBackgroundResource(R.mipmap.ic_opt_record_dis);
			warnRecLl.setClickable(false);
			warnRecTv.setTextColor(getResources().getColor(R.color.dis_text_color));
			warnningView.setBackgroundResource(R.mipmap.ic_warnning_dis);
		}
	}

	/**
	 * The second flag is true while the unlock rest timer runs and then selects the unlocked
	 * image; without a connection the offline image shows whatever the flag.
	 */
	protected void updateUnlockIv(boolean connect, boolean lock) {
		if(connect){
			if(!lock){
				unLockVIv.setImageResource(R.mipmap.lock);
			}else{
				unLockVIv.setImageResource(R.mipmap.unlock);
			}
		}else{
			unLockVIv.setImageResource(R.mipmap.lock_offline);
		}
	}

	/**
	 * The rest timer doubles as the unlocked state: it exists for 8 seconds after a successful
	 * unlock.
	 */
	protected boolean isUnlockStatus() {
		return (unlockRestTimer != null);
	}

	/**
	 * A ready Bluetooth link takes priority over the gateway. With only the gateway online, the
	 * Bluetooth line shows connecting or not connected through isLockConnectBt and the
	 * Bluetooth-only items stay disabled; with neither link, only the Bluetooth line and the item
	 * states are refreshed.
	 */
	protected void updateLockView() {
		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {//蓝牙优先
			statusView.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			retryTv.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);

			// A one-shot animation is left to finish; a looping connecting animation is stopped
			// before the completed image replaces it.
			stopAnimIfNotOneshot();
			image.setBackground(getDrawable(R.mipmap.bt_connect_complete_36));
			statusView.setBackground(getDrawable(R.mipmap.bt_connect));
			statusTv.setText(R.string.lock_connect);
			connectBtTv.setText(R.string.has_connected);

			if(isUnlockStatus()){
				updateUnlockIv(true,true);
			}else{
				updateUnlockIv(true,false);
			}

			if (isNotActiveStatus) {//如果未激活设备，未激活前只有一些选项可点击
				setActivationClickEnable(false);
			} else {
				setBtItemsClickEnable(true);
			}
		} else if (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) { //Mqtt
			statusView.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			isLockConnectBt();
			if(isUnlockStatus()){
				updateUnlockIv(true,true);
			}else{
				updateUnlockIv(true,false);
			}

			statusView.setBackground(getDrawable(R.mipmap.wifi_connect));
			statusTv.setText(R.string.online);
			setBtItemsClickEnable(false);
		} else {
			isLockConnectBt();
			setBtItemsClickEnable(false);
		}

		updateMeidaBtn();
	}

	/**
	 * 是否连接蓝牙
	 */
	protected void isLockConnectBt() {
		// Connecting and connected-but-not-ready both show the looping connecting animation; any
		// other state stops it, hides the image and shows the retry text.
		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_CONNECTING || instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_CONNECTED) {
			statusView.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			connectBtTv.setText(R.string.bt_info_connect);
			retryTv.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			image.setBackground(getDrawable(R.drawable.bt_connect));
			startAnim(image,false);
		}else{
			stopAnim();
			connectBtTv.setText(R.string.bt_not_connected);
			retryTv.setVisibility(View.VISIBLE);
			image.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The know_info text needs both the T31 and WBRU bits; with only one of them, or neither,
	 * know_info2 is used.
	 */
	private void lockTip() {
		if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0 &&
				(RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0) {
			lockTipTv.setText(R.string.know_info);
		} else {
			lockTipTv.setText(getString(R.string.know_info2));
		}

		equipmentTv.setText(RunStatus.userInfo.devices.get(lockPos).getName());
	}

	/**
	 * For an inactive lock the bar shows the red activation prompt, and knowBtn's text then
	 * doubles as the mode: onClick compares it with goto_active to choose between activation and
	 * the onIKnowBtnClick hook. For an active lock the custom hook draws the tip if set, otherwise
	 * the bar is hidden.
	 */
	protected void updateTip(){
		if (isNotActiveStatus) {
			tipRl.setVisibility(View.VISIBLE);
			tipTv.setText(getString(R.string.goto_active_tip));

			int c = 0;
			int version = Build.VERSION.SDK_INT;
			// Below API 23 the colour comes through ResourcesCompat, from API 23 on through
			// ContextCompat.
			if (version < Build.VERSION_CODES.M) {
				c = ResourcesCompat.getColor(getResources(), R.color.text_red, null);

			} else {
				c = ContextCompat.getColor(this, R.color.text_red);
			}
			tipTv.setTextColor(c);
			knowBtn.setText(getString(R.string.goto_active));
		} else {
			if(onCustomUpdateTip != null){
				onCustomUpdateTip.customUpdateTip();
			}else{
				tipRl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 蓝牙连接很快失败，弹出帮助提示框
	 */
	private void showBtHelpDialog(){
		// Replaces any open dialog; it cannot be cancelled by touch or back, so only its button
		// closes it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), getString(R.string.ble_connect_fall_tips),
				getString(R.string.known), null);
		if(dialog != null && !dialog.isShowing()) {
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * Offered when the adapter is off; the second button opens the system Bluetooth settings, and
	 * a failure to start them is only printed.
	 */
	private void showBtDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get2ButtonDialog(this,getString(R.string.tip),
				getString(R.string.open_BL),getString(R.string.cancel),
				getString(R.string.setting_bl),null, new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						Intent intent = new Intent();
						intent.setAction("android.settings.BLUETOOTH_SETTINGS");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivityForResult(intent, REQEST_CODE_SET_BLE);
						} catch (ActivityNotFoundException  e) {
							e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});
		if(dialog != null && !dialog.isShowing()) {
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * 判断是否是其他人的共享设备
	 */
	protected boolean isSharedDevFromOther() {
		// The lock counts as shared from another account when its master user id differs from the
		// logged-in user's id; this hides the media buttons and changes what unbindCheck does.
		return RunStatus.userInfo.devices.get(lockPos).getMasterUserId() != RunStatus.userInfo.id;
	}

	/**
	 * 判断是否是其他人的共享网关
	 */
	private boolean isWithSharedGw(){
		// -1 means no gateway, which counts as not shared and keeps the list from being indexed
		// with -1.
		return gwPos != -1 && RunStatus.userInfo.devices.get(gwPos).getMasterUserId() != RunStatus.userInfo.id;
	}

	/**
	 * Copies the selected device entry into RunStatus.currentLock, which every request and view
	 * here reads; the battery reset makes updateBatteryView show the image until a new reading
	 * arrives.
	 */
	private void initCurrentLock() {
		if(RunStatus.userInfo.devices == null){
			MyLog.w(TAG, "RunStatus.userInfo.devices==NULL finish!!");
			finish();
			return ;
		}
		RunStatus.currentLock.setUserIMEI(RunStatus.userInfo.devices.get(lockPos).getToken());
		RunStatus.currentLock.setDeviceAddr(RunStatus.userInfo.devices.get(lockPos).getAddr());
		RunStatus.currentLock.setDeviceName(RunStatus.userInfo.devices.get(lockPos).getName());
		RunStatus.currentLock.setFeature(RunStatus.userInfo.devices.get(lockPos).getFeature());
		RunStatus.currentLock.setPicState(RunStatus.userInfo.devices.get(lockPos).getPicState());
		RunStatus.currentLock.setStatus(RunStatus.userInfo.devices.get(lockPos).getIsOnline());
		RunStatus.currentLock.setBattery(-1);  //默认电量是-1
	}

	/**
	 * Runs the removal POST on a worker thread and reports only failures: an empty response posts
	 * arg1 -2, a non-success status with a code posts that code, and success is only logged.
	 * Malformed JSON or a non-numeric code is printed and nothing is posted.
	 */
	private void deleteSharedDevFromOther(final String deviceAddr, final String account) {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<>();
				param.put("type", "false");
				param.put("device", deviceAddr);
				param.put("user", account);

				String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/delete_share", param, "UTF-8");

				if(str == null || str.length() <= 0) {
					Message msg = new Message();
					msg.what = MSG_HTTP_UNBIND_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
					MyLog.i(TAG, "删除分享设备失败：res=" + str);
				}else {
					try {
						JSONObject jObj = new JSONObject(str);
						if (jObj.has("status")) {
							if ("success".contentEquals(jObj.getString("status"))) {
								MyLog.i(TAG, "删除分享设备成功：res=" + str);
							}else {
								if (jObj.has("code")) {
									int error = Integer.valueOf(jObj.getString("code"));
									Message msg = new Message();
									msg.what = MSG_HTTP_UNBIND_FAIL;
									msg.arg1 = error;
									mySendMessage(msg);
									MyLog.i(TAG, "删除分享设备失败：res=" + str);
								}
							}
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Reached through MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC once the share list has been read; without
	 * network it shows a toast and stops there.
	 */
	public void deleteDev(){
		if(Utils.IsHaveInternet(this)){
			pd.show();
			setNeedShowDisConnectToast(false);
			unbindToRuby();
		}else{
			showToast(this, getString(R.string.net_unavailable));
		}
	}

	/**
	 * Shown after a token error. For a lock shared from another account the button only closes the
	 * screen; for an owned lock the chain is getSharedUser, then MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC,
	 * deleteDev, unbindToRuby and finally MSG_DELETE_LOCK_FROM_RUBY_SUC, which notifies the
	 * sharers and closes.
	 */
	protected void unbindCheck() {
		String msg = getString(R.string.get_lock_fail);
		if(isSharedDevFromOther()) {
			msg = getString(R.string.shared_dev_rest_tip);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip), msg,
				getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						if(isSharedDevFromOther()) {
							DeviceDetailActivity.this.finish();
						}else {
							getSharedUser(RunStatus.userInfo.devices.get(lockPos).getAddr());
						}
					}
				});
		if(dialog != null && !dialog.isShowing()) {
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
	}

	/**
	 * Sends the unbind on a worker thread. On success the device list refresh and getHeart run on
	 * that thread before the success message is posted; a failure posts the server code, and an
	 * empty reply posts -2.
	 */
	private void unbindToRuby(){
		showWaitingDialog();
		new Thread(){
			@Override
			public void run() {
				super.run();
				HashMap<String, String> param = new HashMap<>();
				param.put("device", RunStatus.currentLock.getDeviceAddr());
				String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/unbind", param, "UTF-8");

				MyLog.i(TAG, "unbindToRuby res=" + str);

				if(str == null || str.length() <=0){
					Message msg = new Message();
	    			msg.what = MSG_DELETE_LOCK_FROM_RUBY_FAIL;
		    		msg.arg1 = -2;
	    			mySendMessage(msg);
				}else{
					try {
						JSONObject jObj = new JSONObject(str);
						if(jObj.has("status")){
							if("success".equals(jObj.getString("status"))){
								//前台接口从后台获取一下基础数据,
		   	    				HttpsUtils.updateRunStatusUserInfoDevices(DeviceDetailActivity.this);
								MqttManager.getInstance().getHeart();
		   	    				mySendEmptyMessage(MSG_DELETE_LOCK_FROM_RUBY_SUC);
							}else{
								if(jObj.has("code")){
									int error =Integer.valueOf( jObj.getString("code"));

									Message msg = new Message();
									msg.what = MSG_DELETE_LOCK_FROM_RUBY_FAIL;
									msg.arg1 = error;
									mySendMessage(msg);
								}
							}
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Each call creates a new Timer and stores it in the field; time is in seconds, so
	 * LOCK_OVERTIME schedules at 75000 ms. When it fires it posts MSG_MQTT_TIMEOUT and clears the
	 * field, so mqttUpdate ignores later replies.
	 */
	private void startMqttOverTimer(long time){
		mqttOverTimer = new Timer();
		mqttOverTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mySendEmptyMessage(MSG_MQTT_TIMEOUT);
				mqttOverTimer = null;
			}
		}, time * 1000);
	}

	/**
	 * Reports an unlock success only while a gateway request is waiting, so open reports for
	 * unlocks not requested from this screen produce no toast.
	 */
	protected void unlockSucNotifyIfMqttReq(){
		if(myHandler == null){
			return;
		}
		if (mqttOverTimer != null) { //超时时器在运行,要发送解锁成功消息
			mySendEmptyMessage(MSG_UNLOCK_SUC);
		}
	}

	/**
	 * 停止超时器
	 */
	private void stopMqttoverTimer(){
		// A second call finds the field null and does nothing; the first cancels the timer and
		// puts the progress text back to the wait text in place of the request states set by
		// parseUnlockResult.
		if(mqttOverTimer != null){
			mqttOverTimer.cancel();
			mqttOverTimer = null;
			if(pd != null){
				pd.setMessage(getString(R.string.wait));
			}
		}
	}

	protected void setOnIKnowBtnClick(OnIKnowBtnClick onIKnowBtnClick) {
		this.onIKnowBtnClick = onIKnowBtnClick;
	}

	protected void setOnCustomUpdateTip(OnCustomUpdateTip onCustomUpdateTip) {
		this.onCustomUpdateTip = onCustomUpdateTip;
	}

	/**
	 * The Bluetooth link is cleared before leaving through back.
	 */
	@Override
	public void onBackPressed() {
		closeBt();
		super.onBackPressed();
	}

	/**
	 * Lets a subclass handle knowBtn when it is not showing the activation text.
	 */
	public interface OnIKnowBtnClick {
		void iKnowBtnClick();
	}

	/**
	 * Lets a subclass draw its own tip for an active lock in place of hiding the tip bar.
	 */
	public interface OnCustomUpdateTip {
		void customUpdateTip();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a closed screen alive, and returns
	 * early once the activity has been collected. Messages come from Bluetooth callbacks, MQTT
	 * callbacks, timers and worker threads, and are all handled on the thread that created the
	 * handler.
	 */
	static private class MyHandler extends Handler {
		private WeakReference<DeviceDetailActivity> activityRef = null;

		public MyHandler(DeviceDetailActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (this.activityRef.get() == null) {
				return;
			}
			switch (msg.what){
				case MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC :
					activityRef.get().deleteDev();
					break;
				case MSG_HTTP_UNBIND_FAIL:
					// arg1 0 is silent, 25 is passed on as MSG_SHARE_DEVICE_DELETE_SUC, and every
					// other value shows the HTTP error text; the gateway device_noexist report
					// arrives here with 5.
					if (msg.arg1 != 0) {
						if(msg.arg1 == 25){
							this.sendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
						}else {
							activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
						}
					}
					break;
				// arg1 -2 marks an empty reply or a parse error and goes through
				// getHttpErrorString like any other non-zero code; only 0 shows the generic
				// failure text.
				case MSG_SHARE_DEVICE_LIST_FAIL :
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					if (msg.arg1 != 0) {
						activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
					} else {
						activityRef.get().showToast(activityRef.get(), R.string.fail);
					}
					break;
				// Order matters: the sharers are notified while shareUsers is still filled, since
				// onDestroy clears it, then Bluetooth is closed, and lockDeleted makes onDestroy
				// broadcast the data change.
				case MSG_DELETE_LOCK_FROM_RUBY_SUC :
					activityRef.get().dismissWaitingDialog();
					activityRef.get().notifyShareUers();
					activityRef.get().closeBt();
					activityRef.get().lockDeleted = true;
					activityRef.get().finish();
					break;
				case MSG_DELETE_LOCK_FROM_RUBY_FAIL :
					activityRef.get().dismissWaitingDialog();
					// The test matches 255 and also any code whose low byte is 255, such as -1 or
					// 511; those go through unbindCheck instead of a toast.
					if ((msg.arg1 & 0xff) == 255 || msg.arg1 == 255) { //Token错误
						this.sendEmptyMessage(ERROR_TOKEN);
					} else {
						String res = ErrorCode.getBleErrorString(activityRef.get(), msg.arg1);
						activityRef.get().showToast(activityRef.get(), res);
					}
					break;
				case MSG_UPDATE_LOCK :
					activityRef.get().updateLockView();
					activityRef.get().updateBatteryView();
					break;
				// The 8 second rest timer started here marks the unlocked state; its expiry posts
				// MSG_LOCK_SUC with arg1 -1 to turn the icon back.
				case MSG_UNLOCK_SUC:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					activityRef.get().stopMqttoverTimer();
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_suc));
					activityRef.get().unlockStatusReset();
					activityRef.get().updateUnlockIv(true, true);
					break;
				case MSG_LOCK_SUC:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					// A real lock reply carries arg1 0, so only it stops the timer and shows the
					// toast; both kinds draw the locked icon.
					if (msg.arg1 != -1) { //重置状态时，不执行
						activityRef.get().stopMqttoverTimer();
						activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.lock_suc));
					}
					activityRef.get().updateUnlockIv(true, false);
					break;
				case MSG_UNLOCK_FAIL:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					activityRef.get().stopMqttoverTimer();
					// arg1 0 comes from a gateway failure without errcode and gets the plain
					// unlock failure text.
					if(msg.arg1 != 0) {
						if ((msg.arg1 & 0xff) == 255 || msg.arg1 == 255) { //Token错误
							this.sendEmptyMessage(ERROR_TOKEN);
						}else {
							String res = ErrorCode.getBleErrorString(activityRef.get(), msg.arg1);
							activityRef.get().showToast(activityRef.get(), res);
						}
					}else{
						activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_fail));
					}
					activityRef.get().updateUnlockIv(true, false);
					break;
				case MSG_LOCK_FAIL:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					activityRef.get().stopMqttoverTimer();
					if(msg.arg1 != 0) {
						if ((msg.arg1 & 0xff) == 255 || msg.arg1 == 255) { //Token错误
							this.sendEmptyMessage(ERROR_TOKEN);
						}else {
							String res = ErrorCode.getBleErrorString(activityRef.get(), msg.arg1);
							activityRef.get().showToast(activityRef.get(), res);
						}
					}else{
						activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.lock_fail));
					}
					break;
				// Also reached for sync failure codes other than 255 and 133.
				case SYSN_TIME_SUC:
					activityRef.get().isNotActiveStatus = false;//同步时间成功，则认为激活成功
					this.sendEmptyMessage(MSG_UPDATE_LOCK);
					break;
				case ERROR_TOKEN:
					activityRef.get().unbindCheck();
					break;
				// updateTip runs before the redraw so knowBtn already shows the activation text by
				// the time updateLockView limits the clickable items.
				case MSG_DEV_NOT_ACTIVE:
					activityRef.get().isNotActiveStatus = true;
					activityRef.get().updateTip();
					this.sendEmptyMessage(MSG_UPDATE_LOCK);
					break;
				// Success and failure both end the photo animation, and a video result does the
				// same; MSG_STOP_TAKE_PIC_ANIM acts only while the animation runs.
				case MSG_TAKE_VIDEO_SUC:
				case MSG_TAKE_PIC_SUC:
					this.sendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.req_suc));
					break;
				case MSG_TAKE_VIDEO_FAIL:
				case MSG_TAKE_PIC_FAIL:
					this.sendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.req_fail));
					break;
				// activeStatus 1 only shows a toast; otherwise a non-empty barcode opens
				// ActivieDevActivity for REQUEST_ACTIVE, whose RESULT_OK clears the inactive state
				// in onActivityResult.
				case MSG_GET_ACTIVE_SUC:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					if (activityRef.get().activeStatus == 1) { //已经激活状态
						activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.has_actived));
					} else {
						if (activityRef.get().barcode == null || activityRef.get().barcode.length() <= 0) {
							activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.no_barcode));
						} else {
							Intent intent = new Intent(activityRef.get(), ActivieDevActivity.class);
							intent.putExtra("barcode", activityRef.get().barcode);
							activityRef.get().startActivityForResult(intent, REQUEST_ACTIVE);
						}
					}
					break;
				case MSG_GET_ACTIVE_FAIL:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					if ((msg.arg1 & 0xff) == 255 || msg.arg1 == 255) { //Token错误
						this.sendEmptyMessage(ERROR_TOKEN);
					} else {
						String res = ErrorCode.getBleErrorString(activityRef.get(), msg.arg1);
						activityRef.get().showToast(activityRef.get(), res);
					}
					break;
				// Unlock, lock and video requests show the progress dialog, so dismissing it ends
				// their wait; a photo request runs without it, so the else branch stops the photo
				// animation instead. Both paths show the timeout toast.
				case MSG_MQTT_TIMEOUT: //超时
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}else{
						this.sendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
						MyLog.e(TAG, "MSG_MQTT_TIMEOUT ==> MSG_lOCK_OVERTIME ==  停止超时");
					}
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.time_out));
					break;
				// Connects only when the adapter is on, a lock address is known and the link is
				// still disconnected, then redraws in every case.
				case MSG_RECONNECT_BT:
					if(activityRef.get().mBluetoothAdapter != null &&
							activityRef.get().mBluetoothAdapter.isEnabled() &&
							RunStatus.currentLock != null && RunStatus.currentLock.getDeviceAddr() != null){
						if (activityRef.get().instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
							activityRef.get().instance.connect(RunStatus.currentLock.getDeviceAddr());
						}
					}
					this.sendEmptyMessage(MSG_UPDATE_LOCK);
					break;
				// Stores pic state 2 so initView does not restart the animation, since it restarts
				// only on 1, and sets picBL so the next photo tap is accepted.
				case MSG_STOP_TAKE_PIC_ANIM:
					if (activityRef.get().takePicAnimationDrawable.isRunning()) {
						activityRef.get().takePicAnimationDrawable.stop();
						activityRef.get().picBL = true;
						activityRef.get().picImage.setVisibility(View.GONE);
						activityRef.get().picBtn.setVisibility(View.VISIBLE);
						RunStatus.currentLock.setPicState(2);
						MyLog.e(TAG, "takePicAnimationDrawable.stop()==>停止");
					}
					break;
				// Refreshes the device list off the UI thread, then finishes and shows the success
				// toast back on the UI thread.
				case MSG_SHARE_DEVICE_DELETE_SUC:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					new Thread(){
						@Override
						public void run() {
							super.run();

							//前台接口从后台获取一下基础数据,
							HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
							MqttManager.getInstance().getHeart();

							activityRef.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activityRef.get().finish();
									activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
								}
							});
						}
					}.start();
					break;
				// The retry ignores its return code, so each onStart leads to at most one retry.
				case MSG_MQTT_SEND_REQUEST_TIME:
					MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(activityRef.get().gwPos).getToken(),
							"/request/info",
							MqttUtils.getContentQueryWifiInfo(RunStatus.currentLock.getDeviceAddr()));
					break;
				// arg1 holds the return code of sendMqttRequest and is looked up with
				// getAppErrorString.
				case MSG_PSD_SEND_MQTT_REQUEST_ERROR:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					if(msg.arg1 != 0) {
						String res = ErrorCode.getAppErrorString(activityRef.get(), msg.arg1);
						activityRef.get().showToast(activityRef.get(), res);
					}else{
						activityRef.get().showToast(activityRef.get(), R.string.fail);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Any dismissal of the progress dialog, whether by a result, an error message or the user,
	 * cancels a pending gateway timeout, which also makes mqttUpdate ignore later lock and action
	 * reports.
	 */
	private void setOnDlgDismissListener(){
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
				if(mqttOverTimer != null) {
					stopMqttoverTimer();
					pd.setMessage(getString(R.string.wait));
				}
            }
        });
	}

	/**
	 * Posts the extra-info request for the given token with a fixed type and a home id of "0" on a
	 * worker thread, logs the result and then closes the waiting dialog.
	 */
	private void setPathExtraInfo(final String token) {
		new Thread() {
			public void run() {
				super.run();
				HashMap<String, String> param = new HashMap<>();
				param.put("type", "tuya");
				param.put("device", token);
				MyLog.i(TAG, "device = gw = " + token);
				param.put("tuya_home_id", "0");

				String result = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/extra_info_set", param, "UTF-8");
				MyLog.i(TAG,"PATH_EXTRA_INFO_SET 结果：" + result);
				dismissWaitingDialog();
			}
		}.start();

	}

	/**
	 * The view's background must be an AnimationDrawable, so callers set R.drawable.bt_connect as
	 * background first; any earlier animation is stopped and dropped.
	 */
	private void startAnim(ImageView image,boolean oneShot){
		if(btConAnimDrawabel != null){
			btConAnimDrawabel.stop();
			btConAnimDrawabel = null;
		}
		btConAnimDrawabel = (AnimationDrawable) image.getBackground();
		btConAnimDrawabel.setOneShot(oneShot);
		btConAnimDrawabel.start();
	}

	/**
	 * Drops the reference only while the animation is running, so a one-shot that has finished
	 * keeps its reference.
	 */
	private void stopAnim(){
		if(btConAnimDrawabel!= null && btConAnimDrawabel.isRunning()){
			btConAnimDrawabel.stop();
			btConAnimDrawabel = null;
		}
	}

	/**
	 * Leaves a one-shot animation alone and stops any other through stopAnim.
	 */
	private void stopAnimIfNotOneshot(){
		if(btConAnimDrawabel!= null && btConAnimDrawabel.isOneShot()){
			return;
		}
		stopAnim();
	}

	/**
	 * Restamps lastOptTimestamps so the next lock command is refused for 8 s from the success
	 * rather than from the request. Example: request at t=0 and success at t=5000 ms refuse taps
	 * until t=13000. The task runs on the Timer's thread, so it only clears the field and posts to
	 * the handler.
	 */
	protected void unlockStatusReset(){
		//8秒之内，接收到的开解锁信息，不能发开解锁操作命令
		final long rest = 8000;
		lastOptTimestamps = System.currentTimeMillis();
		unlockRestTimer = new Timer();
		unlockRestTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				unlockRestTimer = null;
				Message msg = new Message();
				msg.what = MSG_LOCK_SUC;
				msg.arg1 = -1;
				mySendMessage(msg);
			}
		}, rest);
	}

	/**
	 * Routes each clickable view: the lock icon, photo, video and activation send requests, while
	 * the list rows open other screens with RunStatus.currentLock.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.btn_back :
				finish();
				break;
			case R.id.btn_know :
				// The button's text selects the mode; the activation query needs a ready Bluetooth
				// link and is answered in handlerBackMsg under FUNC_GET_ACTIVATION.
				if (knowBtn.getText().equals(getString(R.string.goto_active))) { //激活
					if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
						pd.show();
						listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetActiveStatus(RunStatus.currentLock.getUserIMEI()));
						sendMessage();
					} else {
						showToast(this, R.string.connect_bt_first_tip);
					}
				} else {
					if (onIKnowBtnClick != null) {
						onIKnowBtnClick.iKnowBtnClick();
					}
				}
				break;
			case R.id.btn_setttings :
				// A RESULT_OK from this screen is handled in onActivityResult by closing Bluetooth
				// and finishing.
				Intent intent = new Intent(this,LockSettingsActivity.class);
				intent.putExtra("device",RunStatus.currentLock);
				intent.putExtra("position", lockPos);
				startActivityForResult(intent,REQUEST_SETTINGS);
				break;
			case R.id.btn_take_pic :
				// picBL blocks repeated taps until MSG_STOP_TAKE_PIC_ANIM sets it back to true, or
				// at once when neither BLE nor the gateway can take the request.
				if (picBL) {
					picBL = false;
					if(instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
						//次拍
						listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentTakePic(RunStatus.currentLock.getUserIMEI()));
						sendMessage();
					} else if(RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1){ //主拍
						startMqttOverTimer(LOCK_OVERTIME);
						int retCode = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/action",
								MqttUtils.getContentTakePic(RunStatus.currentLock.getDeviceAddr()));
						if(retCode > 0 && myHandler != null){ //mqtt 发布请求失败，马上弹丢失和超时
							Message msg = new Message();
							msg.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
							msg.arg1 = retCode;
							mySendMessage(msg);
						}
					} else {
						picBL = true;
					}
					// The animation starts for either link; when neither is up, picBL has already
					// been reset and nothing starts.
					if (!takePicAnimationDrawable.isRunning() && (RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1 ||
                            (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA))) {
						startTakePicAnim();
					}
				}
				break;
			case R.id.btn_take_video :
				//次拍
				if(instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
					// Video requests wait behind the progress dialog instead of the photo
					// animation; mqttUpdate dismisses it when the video result comes in.
					pd.show();
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentTakeVideo(RunStatus.currentLock.getUserIMEI()));
					sendMessage();
				} else if(RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1) { //主拍
					pd.show();
					startMqttOverTimer(LOCK_OVERTIME);
					int retCode = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/action",
							MqttUtils.getContentTakeVideo(RunStatus.currentLock.getDeviceAddr()));
					if(retCode > 0 && myHandler != null){ //mqtt 发布请求失败，马上弹丢失和超时
						Message msg = new Message();
						msg.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
						msg.arg1 = retCode;
						mySendMessage(msg);
					}
				}
				break;
			case R.id.iv_unlock:
				// A plain click sends the lock command under the same 8 second throttle as unlock;
				// when all type bits under FEATURE_LOCK_TYPE_MASK are zero the click is ignored
				// after the throttle window has started.
				if(!checkCanUnlock()){
					return;
				}
				if((RunStatus.userInfo.devices.get(lockPos).getFeature() & ConstantValue.FEATURE_LOCK_TYPE_MASK) == 0){
					return ;
				}
				if(instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
					pd.show();
					listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentLock(RunStatus.currentLock.getUserIMEI()));
					sendMessage();
				} else if(RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 1){ //解锁、关锁
					pd.show();
					pd.setMessage(getString(R.string.request));

					startMqttOverTimer(LOCK_OVERTIME);
					int retCode = MqttManager.getInstance().sendMqttRequest(RunStatus.userInfo.devices.get(gwPos).getToken(), "/request/lock",
							MqttUtils.getContentLock(RunStatus.currentLock.getDeviceAddr(), account));
					if(retCode > 0 && myHandler != null){ //mqtt 发布请求失败，马上弹丢失和超时
						Message msg = new Message();
						msg.what = MSG_PSD_SEND_MQTT_REQUEST_ERROR;
						msg.arg1 = retCode;
						mySendMessage(msg);
					}
				}
				break;
			case R.id.rl_offline_psd:
				Intent i1 = new Intent(this, OfflinePsdActivity.class);
				i1.putExtra("device", RunStatus.currentLock);
				startActivity(i1);
				break;
			case R.id.rl_open_door_record:
				// The second argument is 0, 1 or 2 for the open-door, operation and warning rows
				// respectively.
				RecordActivity.startThisActivity(this, 0, RunStatus.currentLock);
				break;
			case R.id.rl_opt_record:
				RecordActivity.startThisActivity(this, 1, RunStatus.currentLock);
				break;
			case R.id.rl_warnning_record:
				RecordActivity.startThisActivity(this, 2, RunStatus.currentLock);
				break;
			case R.id.rl_meida:
				Intent i2 = new Intent(this, MediaRecordsActivity.class);
				startActivity(i2);
				break;
			case R.id.rl_message_record:
				Intent i3 = new Intent(this, MsgActivity.class);
				i3.putExtra("device", RunStatus.currentLock);
				startActivity(i3);
				break;
			case R.id.rl_lock_bluetooth:
				Intent i4 = new Intent(this, BtLockSeetingsActivity.class);
				i4.putExtra("device", RunStatus.currentLock);
				i4.putExtra("position",lockPos);
				// isActiveStatus carries isNotActiveStatus, so true here means the lock is not
				// active.
				i4.putExtra("isActiveStatus",isNotActiveStatus);
				startActivity(i4);
				break;
			case  R.id.rl_content_bl:
				LockConnectBt();
				break;
			default:
				break;
		}
	}

	/**
	 * Acts only when disconnected. Without an adapter only the status text changes, with Bluetooth
	 * off the settings dialog opens, and otherwise the connecting animation starts and, once
	 * requestPermissions(permissionsBLE) returns true, MSG_RECONNECT_BT performs the connect on
	 * the handler.
	 */
	private void LockConnectBt(){
		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
			if (mBluetoothAdapter == null) {
				statusTv.setText(R.string.not_support_bl);
			}else if (!mBluetoothAdapter.isEnabled()) {
				showBtDialog();
			} else {
				connectBtTv.setText(R.string.bt_info_connect);
				retryTv.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				image.setBackground(getDrawable(R.drawable.bt_connect));
				startAnim(image,false);

				if (requestPermissions(permissionsBLE)) {
					if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) {
						mySendEmptyMessage(MSG_RECONNECT_BT);
					}
				}
			}
		}
	}

	/**
	 * Stores pic state 1, which onDestroy writes back while picBL is false and initView uses to
	 * resume the animation.
	 */
	private void startTakePicAnim(){
		picBtn.setVisibility(View.GONE);
		picImage.setVisibility(View.VISIBLE);
		RunStatus.currentLock.setPicState(1);
		takePicAnimationDrawable.start();
	}

	/**
	 * REQUEST_SETTINGS with RESULT_OK is handled like an unbind: Bluetooth is closed and
	 * lockDeleted set before finishing. REQUEST_ACTIVE with RESULT_OK restores the tip bar and the
	 * record items.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.i(TAG, "---onActivityResult");
		switch(requestCode){
			case REQUEST_SETTINGS:
				if(resultCode == Activity.RESULT_OK){
					closeBt();
					lockDeleted = true;
					finish();
				}
				break;
			case REQUEST_ACTIVE:
				if (resultCode == RESULT_OK) {
					isNotActiveStatus = false; //激活设备成功
					updateTip();
					setActivationClickEnable(true);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Scans locklist for entries whose sn equals the current lock address and returns true if any
	 * of them has status online; null, empty or malformed input returns false.
	 */
	private boolean parseLockIsOnline(String string) {
		boolean isOnline = false;
		try {
			JSONObject jObj = null;
			if (string != null && string.length() > 0) {
				jObj = new JSONObject(string);
				if (jObj.has("locklist")) {
					JSONArray jArray = jObj.getJSONArray("locklist");

					if (jArray != null) {
						for (int i = 0; i < jArray.length(); i++) {
							jObj = jArray.getJSONObject(i);
							if (jObj != null) {
								if (jObj.has("sn")) {
									String sn = jObj.getString("sn");
									if (RunStatus.currentLock.getDeviceAddr().equals(sn)) { //找到对应的设备
										if (jObj.has("status")) {
											String status = jObj.getString("status");
											if ("online".equals(status)) {
												isOnline = true;
											}
										}
									}
								}
							}
						}

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isOnline;
	}

	/**
	 * Uses the reply only when its sn matches the device entry's address; a non-numeric battery
	 * makes getInt throw, which is caught and printed.
	 */
	private void parseLockIsBattery(String string) {
		MyLog.w(TAG, "网关下获取设备电量 JSON=" + string);

		try {
			JSONObject jObj = null;
			if (string != null && string.length() > 0) {
				jObj = new JSONObject(string);
				if (jObj.has("sn") && jObj.getString("sn").equals(RunStatus.userInfo.devices.get(lockPos).getAddr())) {
					if (jObj.has("battery")) {
						int battery = jObj.getInt("battery");
                        setBatteryLevel(battery);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles lock_msg reports for the current lock. Both open and close map success, failure,
	 * waiting_connect and waiting_response, and the waiting states only change the progress text;
	 * a failure's errcode becomes arg1, or 0 without one. A missing status makes getString throw,
	 * which is caught below.
	 */
	private void parseUnlockResult(String string) {
		try {
			JSONObject jObj = null;
			if (string != null) {
				jObj = new JSONObject(string);
				if (jObj.has("sn") && jObj.getString("sn").equals(RunStatus.currentLock.getDeviceAddr())) {
					if (jObj.has("type") && ("lock_msg").equals(jObj.getString("type"))) {
						if (jObj.has("sub_type")) {
							String subType = jObj.getString("sub_type");
							String status = jObj.getString("status");
							if ("open".equals(subType)) { //开锁
								if ("success".equals(status)) {
									unlockSucNotifyIfMqttReq();
								} else if ("failure".equals(status)) {
									//开锁失败
									if (myHandler != null) {
										Message msg = new Message();
										msg.what = DeviceDetailActivity.MSG_UNLOCK_FAIL;
										msg.arg1 = 0;
										if (jObj.has("errcode")) {
											int error = jObj.getInt("errcode");
											msg.arg1 = error;
										}
										mySendMessage(msg);
									}
								} else if ("waiting_connect".equals(status)) { //设备待连接
									pd.setMessage(getString(R.string.connect));
								} else if ("waiting_response".equals(status)) { //等待响应
									pd.setMessage(getString(R.string.response));
								}
							} else if ("close".equals(subType)) { //关锁
								if ("success".equals(status)) {
									if (myHandler != null) {
										this.mySendEmptyMessage(DeviceDetailActivity.MSG_LOCK_SUC);
									}
								} else if ("failure".equals(status)) {
									//关锁失败
									if (myHandler != null) {
										Message msg = new Message();
										msg.what = DeviceDetailActivity.MSG_LOCK_FAIL;
										msg.arg1 = 0;
										if (jObj.has("errcode")) {
											int error = jObj.getInt("errcode");
											msg.arg1 = error;
										}
										mySendMessage(msg);
									}
								} else if ("waiting_connect".equals(status)) { //设备待连接
									pd.setMessage(getString(R.string.connect));
								} else if ("waiting_response".equals(status)) { //等待响应
									pd.setMessage(getString(R.string.response));
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Three topic families are handled: /respons/info for heartbeat and battery query replies,
	 * /device/urc for online changes and lock or Bluetooth reports, and /respons/action for photo
	 * and video results. Lock, Bluetooth and action reports are acted on only while mqttOverTimer
	 * is set.
	 */
	@Override
	public void mqttUpdate(String Topic, String jsonString){
		MyLog.w(TAG, "mqttUpdate==>jsonString:" + jsonString);
        super.mqttUpdate(Topic, jsonString);
		if(Topic == null){
			return ;
		}

        // Topics containing the lock's own token are skipped here; a heartbeat only redraws, while
        // a query reply may carry the battery level.
        if (Topic.contains("/respons/info") && !Topic.contains(RunStatus.currentLock.getUserIMEI()) ) { // 设备上报信息
			try {
				JSONObject jObj = new JSONObject(jsonString);

                if (jObj.has("mode") && ("heartbeat").equals(jObj.getString("mode"))) {
					mySendEmptyMessage(MSG_UPDATE_LOCK);
				} else if (jObj.has("mode") && ("query").equals(jObj.getString("mode"))) {
                    parseLockIsBattery(jsonString);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(Topic.contains("/device/urc")){ //设备上报
			try {
				JSONObject jObj = new JSONObject(jsonString);
				if (jObj.has("type") && "lwt_msg".equals(jObj.getString("type"))) {
					mySendEmptyMessage(MSG_UPDATE_LOCK);
				} else {
					// Reports that arrive without a waiting request, apart from online changes,
					// are ignored.
					if (this.mqttOverTimer != null) { //超时时器在运行
						if (jObj.has("type") && "lock_msg".equals(jObj.getString("type"))) {
							parseUnlockResult(jsonString);
						} else if (jObj.has("type") && "ble_msg".equals(jObj.getString("type")) &&
								"connect_failure".equals(jObj.getString("status"))) {
							// When the gateway cannot reach the lock but this phone has a ready
							// Bluetooth link, the unlock is sent over Bluetooth instead and the
							// timer keeps running.
							if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
								btUnlock();
							} else {
								stopMqttoverTimer();
								if (pd.isShowing()) {
									pd.dismiss();
								}
								showToast(this, getString(R.string.fail_connect));
							}
						} else if (jObj.has("type") && "ble_msg".equals(jObj.getString("type")) && "device_busy".equals(jObj.getString("status"))) {
							stopMqttoverTimer();
							if (pd.isShowing()) {
								pd.dismiss();
							}
							showToast(this, getString(R.string.device_fail_connect));
						}else if (jObj.has("type") && "ble_msg".equals(jObj.getString("type")) && "device_noexist".equals(jObj.getString("status"))) {
							stopMqttoverTimer();
							if (pd.isShowing()) {
								pd.dismiss();
							}
							Message msg = new Message();
							msg.what = MSG_HTTP_UNBIND_FAIL;
							// arg1 5 goes through MSG_HTTP_UNBIND_FAIL and shows the HTTP error
							// text for that code.
							msg.arg1 = 5;
							mySendMessage(msg);
						} else {
							MyLog.w(TAG, "jsonString:" + jsonString);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(Topic.contains("/respons/action") && this.mqttOverTimer != null) { //超时时器在运行
			try {
				JSONObject jObj = new JSONObject(jsonString);
				String cmd = "";
				if( jObj.has("cmd")) {
					cmd = jObj.getString("cmd");
					if ("photo".equals(cmd)) {
						String sn = jObj.getString("sn");
						String statusString = jObj.getString("status");
						// A result for a different lock leaves the timer running, so the wait goes
						// on for the right one.
						if (sn.equals(RunStatus.currentLock.getDeviceAddr())) {
							stopMqttoverTimer();
							if ("success".equals(statusString)) {
								mySendEmptyMessage(MSG_TAKE_PIC_SUC);
							}else if ("connect_failure".equals(statusString)) {
								mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
								showToast(this, getString(R.string.fail_connect));
							}else if ("device_busy".equals(statusString)) {
								mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
								showToast(this, getString(R.string.device_fail_connect));
							}else {
								mySendEmptyMessage(MSG_TAKE_PIC_FAIL);
							}
						}
					} else if ("video".equals(cmd)) {
						String sn = jObj.getString("sn");
						String statusString = jObj.getString("status");
						if (sn.equals(RunStatus.currentLock.getDeviceAddr())) {
							stopMqttoverTimer();
							pd.dismiss();   // the video request waits behind the progress dialog
							if ("success".equals(statusString)) {
								mySendEmptyMessage(MSG_TAKE_VIDEO_SUC);
							}else if ("connect_failure".equals(statusString)) {
								mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
								showToast(this, getString(R.string.fail_connect));
							}else if ("device_busy".equals(statusString)) {
								mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
								showToast(this, getString(R.string.device_fail_connect));
							}else {
								mySendEmptyMessage(MSG_TAKE_VIDEO_FAIL);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Losing the broker ends any pending gateway wait and redraws; the photo animation stops only
	 * when Bluetooth is also down, so a photo sent over Bluetooth keeps its animation.
	 */
	@Override
	public void mqttDisconnect(){
        stopMqttoverTimer();
		mySendEmptyMessage(MSG_UPDATE_LOCK);

		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) { //停止图片 动画
			mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
		}
    }

    /**
     * Ends the pending gateway wait; as in mqttDisconnect, the photo animation stops only when
     * Bluetooth is down.
     */
    @Override
    public void mqttRequestTimeout(String topic){
		MyLog.i(TAG, "mqttRequestTimeout:topic=" + topic);
		stopMqttoverTimer();
		if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT) { //停止图片 动画
			mySendEmptyMessage(MSG_STOP_TAKE_PIC_ANIM);
		}
    }

	/**
	 * Fetches the whole share list and adds to shareUsers the user of each entry whose sn matches;
	 * no matches still continue to deleteDev. Failures post MSG_SHARE_DEVICE_LIST_FAIL with the
	 * server code, or -2 for an empty reply, a missing code or a parse error.
	 */
	private void getSharedUser(final String sn){
		new Thread(){
			@Override
			public void run() {
				super.run();
				HashMap<String, String> param = new HashMap<>();
				param.put("type", String.valueOf(true));
				String str = HttpsUtils.sendPostResquest(DeviceDetailActivity.this, "/iot/share_devicelist", param, "UTF-8");
				MyLog.i(TAG,"str-->" + str);
				if(str == null || str.length() <=0){
					Message msg = new Message();
					msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
					msg.arg1 = -2;
					mySendMessage(msg);
					MyLog.i(TAG, "获取分享设备列表失败：res=" + str);
				}else{
					try {
						JSONObject jObj = new JSONObject(str);
						if("success".equals(jObj.getString("status"))){
							JSONArray deivceList = jObj.getJSONArray("deivcelist");

							if(deivceList != null && deivceList.length() > 0){
								for(int i = 0; i< deivceList.length();i++){
									jObj = deivceList.getJSONObject(i);
									ArrayList<String> users = shareUsers;
									if(users != null && jObj.has("sn")){
										if(jObj.getString("sn").equals(sn)){
											users.add(jObj.getString("user"));
										}
									}
								}
								MyLog.i(TAG, "获取分享设备列表为：deivceList=" + deivceList);
							}else{
								MyLog.i(TAG, "获取分享设备列表为空：deivceList=" + deivceList);
							}

							mySendEmptyMessage(MSG_SHARE_DEVE_DEL_FROM_RUBY_SUC);
						}else{
							if (jObj.has("code")) {
								int error = Integer.valueOf(jObj.getString("code"));
								Message msg = new Message();
								msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
								msg.arg1 = error;
								mySendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
								msg.arg1 = -2;
								mySendMessage(msg);
							}
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
						msg.arg1 = -2;
						mySendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Publishes one unbind notice on each collected user's notify topic; with an empty or null
	 * list nothing is sent.
	 */
	private void notifyShareUers(){
		int i = 0;
		while (shareUsers != null && i < shareUsers.size()){
			MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)),
					MqttUtils.getContentUnbind(RunStatus.userInfo.devices.get(lockPos).getAddr()));
			i++;
		}
	}

	/**
	 * Every message here is posted through this helper or the one below, and both drop the message
	 * when the handler was never created.
	 */
	private void mySendMessage(Message msg){
		if (myHandler != null) {
			myHandler.sendMessage(msg);
		}
	}

	private void mySendEmptyMessage(int msgWhat){
		if (myHandler != null) {
			myHandler.sendEmptyMessage(msgWhat);
		}
	}
}
