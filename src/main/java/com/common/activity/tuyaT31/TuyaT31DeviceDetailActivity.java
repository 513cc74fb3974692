/*
 * Shows a lock detail screen that falls back to a paired Tuya cloud doorbell/lock device when
 * Bluetooth is not ready and the gateway is offline, covering status, wake-up and remote unlock.
 * onCreate finds the Tuya device and home ids by matching the lock's address in
 * RunStatus.userInfo.tuyaHjjdDevBeans. It then loads the home detail, registers a device listener
 * and, if the device is online, wakes it and opens a P2P session. Data-point pushes, P2P callbacks
 * and Timer tasks run off the main thread and report back through MyHandler messages, which redraw
 * the lock view and show unlock results. The flags isTuyaAwack, isTuyaAwacking and p2pConnected
 * are shared by all these paths; onStop releases the session and onStart wakes it again.
 */
package com.common.activity.tuyaT31;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.common.R;
import com.common.activity.DeviceGwNetworkModeActivity;
import com.common.activity.TuyaCloudMediasActivity;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.application.MainApplication;
import com.common.bean.UserDevice;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.tuya.utils.CameraDoorbellManager;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the Bluetooth lock detail screen and overrides unlock, updateLockView and onClick. Each
 * override takes the cloud path only while isNotConnectBtAndNoGwOnline() is true and otherwise
 * defers to the base class.
 */
public class TuyaT31DeviceDetailActivity extends DeviceDetailActivity
{
	private static String TAG = "TuyaT31DeviceDetailActivity";
	/**
	 * Used only by startReleaseWakeTimer, as 60 * 1000 = 60000 ms.
	 */
	private final int WAKE_RELASE_TIME = 60;//释放唤醒的延时时间(秒)
	/**
	 * Used by tuyaWakeup, as 15 * 1000 = 15000 ms.
	 */
	private final int WAKE_TIME_OUT = 15;//调用休眠唤醒API后无唤醒响应超时时间(秒)
	private RelativeLayout remoteVideoRl = null;
	private View remoteVideoView = null;
	private TextView remoteVideoTv = null;
	private Animation rotateAnimation = null;
	private TuyaT31DeviceDetailActivity.MyHandler myHandler = null;
	private Timer tuyaUnlockTimer = null;
	private Timer tuyaReleaseWakeTimer = null;
	private ITuyaIPCDoorbell tuyaIPCDoorbell = null;
	private String tuyaDeviceId = null;
	/**
	 * Stays 0 when no bean matches the lock's address; customUpdateTip reports hasNet only when
	 * this is greater than 0.
	 */
	private long tuyaHomeId = 0;
	/**
	 * -1 means the camera rotation is unknown, and initAngleIfneed queries the cloud only in that
	 * case. The value is passed to TuyaCameraT31Activity and kept across recreation.
	 */
	private int tuyaAngle = -1;
	private boolean isTuyaAwack = false;//是否已唤醒
	private boolean isTuyaAwacking = false;//是否正在唤醒
	/**
	 * Limits the remote unlock command to one retry. The first error raises it from 0 to 1 and
	 * retries after 1 s; the next error resets it to 0 and reports the failure.
	 */
	private int retryCount = 0;
	private boolean hasNet = false;
	private static String KEY_MSG_CALL_ID = "tuya_call_message_id";
	private static String KEY_MSG_CALL_TS = "tuya_msg_call_ts";
	private static String KEY_MSG_CALL_TYPE = "tuya_msg_call_type";
	private static String KEY_IS_APP_RESTART = "is_app_restart";
	private static String KEY_MSG_ERROR = "msg_error";
	/**
	 * The call id, timestamp, type and restart flag come from the intent, or from saved state
	 * after recreation. MSG_START_DOORBELL_CALL_ACTIVITY reads them to replay a doorbell call.
	 */
	private String tuyaCallMsgId = null;
	private long tuyaCallTs = 0;
	private String tuyaCallType = null;
	private boolean isAppRestart = false;
	private Timer wakeupTimeoutTimer = null;//调用唤醒方法后接收不到wakeup命令延时任务
	/**
	 * Set true by a successful connect, and false by a non-zero session status or by
	 * tuyaReleaseWakeup; setConnectTuya skips connecting while it is true.
	 */
	private boolean p2pConnected = false;
	/**
	 * Cleared by tuyaReleaseWakeup, which removes the listener, so the next tuyaKeepWakeup
	 * registers a fresh listener on the same P2P object.
	 */
	private boolean p2pListenerRegistered = false;

	/**
	 * Message codes handled by MyHandler.handleMessage; each value only has to be distinct from
	 * the others.
	 */
	private final static int MSG_UPDATE_LOCK = 1;
	private final static int MSG_UNLOCK_SUC = 3;
	private final static int MSG_TUYA_P2P_CONNECT_RETRY = 2;
	private final static int MSG_UNLOCK_FAIL = 4;
	private static final int MSG_TUYA_DEVICE_INIT_OK = 5;
	private static final int MSG_TUYA_DEVICE_INIT_ERROR = 6;
	private final static int MSG_TUYA_RETRY_UNLOCK = 7;
	private final static int MSG_START_DOORBELL_CALL_ACTIVITY = 8;
	private final static int MSG_ERROR_DEVICE_NOT_EXIST = 9;
	private ITuyaDevice tuyaDevice;
	private ITuyaSmartCameraP2P mCameraP2P;

	private static final String KEY_LOCK_POS = "lock_pos";
	private static final String KEY_GW_POS = "gw_pos";

	/**
	 * Packs the lock and gateway positions plus the doorbell call data into the intent. onCreate
	 * reads the call extras back only when there is no saved state.
	 */
	public static void startThisActivity(Activity activity, int lockPos, int gwPos, String callMsgId, String callType,
										 long callTs, boolean isAppRestart) {
		Intent intent = new Intent(activity, TuyaT31DeviceDetailActivity.class);
		intent.putExtra(KEY_LOCK_POS, lockPos);
		intent.putExtra(KEY_GW_POS, gwPos);
		intent.putExtra(KEY_MSG_CALL_ID, callMsgId);
		intent.putExtra(KEY_MSG_CALL_TS, callTs);
		intent.putExtra(KEY_MSG_CALL_TYPE, callType);
		intent.putExtra(KEY_IS_APP_RESTART, isAppRestart);
		activity.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A non-null saved bundle also stops onCreate from replaying the doorbell call a second
		// time.
		super.onSaveInstanceState(outState);
		MyLog.i(TAG, "----onSaveInstanceState");
		outState.putString(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_ID, tuyaCallMsgId);
		outState.putLong(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_TS, tuyaCallTs);
		outState.putString(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_TYPE, tuyaCallType);
		outState.putBoolean(TuyaT31DeviceDetailActivity.KEY_IS_APP_RESTART, isAppRestart);
		outState.putInt("tuyaAngle", tuyaAngle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "-----onCreate");
		// Leaves at once for locks without the FEATURE_TUYA_T31 bit, before the handler or any SDK
		// object is created; onDestroy's null checks cover this early exit.
		if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) == 0) {
			MyLog.e(TAG, "RunStatus.currentLock.getFeature() error");
			finish();
			return;
		}
		if (savedInstanceState != null) {
			tuyaCallMsgId = savedInstanceState.getString(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_ID);
			tuyaCallTs = savedInstanceState.getLong(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_TS);
			tuyaCallType = savedInstanceState.getString(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_TYPE);
			isAppRestart = savedInstanceState.getBoolean(TuyaT31DeviceDetailActivity.KEY_IS_APP_RESTART);
			tuyaAngle = savedInstanceState.getInt("tuyaAngle");
			MyLog.i(TAG, "savedInstanceState --- tuyaAngle = " + tuyaAngle);
		} else {
			tuyaCallMsgId = getIntent().getStringExtra(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_ID);
			tuyaCallTs = getIntent().getLongExtra(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_TS, 0);
			tuyaCallType = getIntent().getStringExtra(TuyaT31DeviceDetailActivity.KEY_MSG_CALL_TYPE);
			isAppRestart = getIntent().getBooleanExtra(TuyaT31DeviceDetailActivity.KEY_IS_APP_RESTART, false);
		}
		// initData must run before initTuya, because the SDK callbacks started there post through
		// myHandler and skip their work while it is null.
		initData();
		initView();
		// The lock's address serves as the serial that is matched against the Tuya device beans.
		initTuya(getUserDevice(lockPos).getAddr());
		if (savedInstanceState == null && tuyaCallMsgId != null && tuyaCallMsgId.length() > 0 && tuyaCallTs > 0 && tuyaCallType != null) {
			// The doorbell call is replayed only when the id, type and a positive timestamp are
			// all present, and only on first creation. It runs 1 s after creation.
			myHandler.sendEmptyMessageDelayed(MSG_START_DOORBELL_CALL_ACTIVITY, 1000);
		}
	}

	private void initData() {
		// Created inside onCreate, so it is bound to the main thread's looper and every message
		// runs there.
		myHandler = new TuyaT31DeviceDetailActivity.MyHandler(this);
	}

	private void initView() {
		remoteVideoRl = (RelativeLayout) findViewById(R.id.rl_tuya_video);
		remoteVideoView = findViewById(R.id.view_tuya_video);
		remoteVideoTv = (TextView)findViewById(R.id.tv_faraway);
		if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0) {
			remoteVideoRl.setVisibility(View.VISIBLE);
		} else {
			remoteVideoRl.setVisibility(View.GONE);
		}
		// Clicks on the video row are handled by the rl_tuya_video branch of onClick.
		remoteVideoRl.setOnClickListener(this);
	}

	private boolean isAdmin() {
		// True when the lock at lockPos lists the signed-in user as its master user.
		return RunStatus.userInfo.devices.get(lockPos).getMasterUserId() == RunStatus.userInfo.id;
	}

	/**
	 * Runs on every onResume. With a known Tuya device id, it removes the custom tip and button
	 * handler so the base updateTip uses its defaults. Without one, the tip invites the user to
	 * set up networking, and the button opens DeviceGwNetworkModeActivity for an admin whose
	 * Bluetooth is ready to send.
	 */
	private void customUpdateTip() {
		if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
			setOnIKnowBtnClick(null);
			setOnCustomUpdateTip(null);
		} else {
			setOnCustomUpdateTip(new OnCustomUpdateTip() {
				@Override
				public void customUpdateTip() {
					tipRl.setVisibility(View.VISIBLE);
					tipTv.setText(getString(R.string.network_go_to));
					int color;
					// Below API 23 the color is read through ResourcesCompat with no theme; from
					// API 23 on ContextCompat resolves the same color resource.
					if (Build.VERSION.SDK_INT < 23) {
						color = ResourcesCompat.getColor(getResources(), R.color.tab_text_color_unselector, null);
					} else {
						color = ContextCompat.getColor(TuyaT31DeviceDetailActivity.this, R.color.tab_text_color_unselector);
					}
					tipTv.setTextColor(color);
					knowBtn.setText(getString(R.string.distribution_network));
					setOnIKnowBtnClick(new OnIKnowBtnClick() {
						@Override
						public void iKnowBtnClick() {
							if (!isAdmin()) {
								showToast(TuyaT31DeviceDetailActivity.this, R.string.cannot_set_wifi);
								return;
							}
							if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA) {
								String gwId = null;
								// A negative gwPos means there is no gateway, so gwId stays null.
								if (gwPos >= 0) {
									gwId = getUserDevice(gwPos).getAddr();
								}
								// The network flag passed on only shows whether a home id was
								// found, for example 0 gives false.
								if (tuyaHomeId > 0) {
									hasNet = true;
								} else {
									hasNet = false;
								}
								DeviceGwNetworkModeActivity.startThisActivity(TuyaT31DeviceDetailActivity.this, RunStatus.currentLock, gwId, hasNet, false);
							} else {
								showToast(TuyaT31DeviceDetailActivity.this, R.string.connect_bt_first_tip);
							}
						}
					});
				}
			});
		}
		updateTip();
	}

	/**
	 * Swaps the icon and text color and enables or disables clicks on the video row together, so
	 * the row's look always matches whether it can be clicked.
	 */
	private void setRemoteVideoEnable(boolean enable) {
		if (enable) {
			remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record);
			remoteVideoTv.setTextColor(getResources().getColor(R.color.black));
		} else {
			remoteVideoView.setBackgroundResource(R.mipmap.ic_open_void_record_dis);
			remoteVideoTv.setTextColor(getResources().getColor(R.color.dis_text_color));
		}
		remoteVideoRl.setEnabled(enable);
	}

	/**
	 * Replaces any pending timer with a single-shot task that fires after 60 s on the Timer's own
	 * thread and then releases the wake-up.
	 */
	private void startReleaseWakeTimer() {
		if (tuyaReleaseWakeTimer != null) {
			stopReleaseWakeTimer();
		}
		tuyaReleaseWakeTimer = new Timer();
		tuyaReleaseWakeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The reference is cleared before releasing, so a later stopReleaseWakeTimer does
				// not cancel a timer that has already fired.
				tuyaReleaseWakeTimer= null;
				tuyaReleaseWakeup();
			}
		}, WAKE_RELASE_TIME * 1000);
	}

	private void stopReleaseWakeTimer() {
		if (tuyaReleaseWakeTimer != null) {
			tuyaReleaseWakeTimer.cancel();
			tuyaReleaseWakeTimer = null;
		}
	}

	/**
	 * The row is enabled when a Tuya device id exists and either Bluetooth or the gateway is
	 * available, or status is 3. For example, with Bluetooth disconnected and the gateway offline,
	 * status 3 enables the row and status 0 disables it.
	 */
	private void updateRemoteVideoItem(){
		if (tuyaDeviceId != null && tuyaDeviceId.length() > 0) {
			if (isNotConnectBtAndNoGwOnline() //蓝牙没有连接并且网关也不在线
					&& RunStatus.currentLock.getStatus() != 3//不是直连模式
					) {
				setRemoteVideoEnable(false);
			} else {
				setRemoteVideoEnable(true);
			}
		} else {
			setRemoteVideoEnable(false);
		}
	}

	private long getTuyaHomeid(String sn) {
		// Linear scan that returns the first matching bean's home id, and 0 when sn is null, the
		// list is null or nothing matches.
		for (int i = 0; (sn != null && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++) {
			if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
				return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
			}
		}
		return 0;
	}

	private void initTuya(String sn) {
		// Uses the same first-match scan. With no match, tuyaDeviceId stays null and no SDK object
		// is created, so the later Tuya paths such as tuyaKeepWakeup do nothing.
		for (int i = 0; (sn != null && RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++) {
			if (sn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)) {
				tuyaDeviceId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
				tuyaHomeId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
				break;
			}
		}
		if(tuyaDeviceId != null && tuyaDeviceId.length() > 0){
			// 涂鸦门铃
			tuyaIPCDoorbell = TuyaIPCSdk.getDoorbell();
			tuyaDevice = TuyaHomeSdk.newDeviceInstance(tuyaDeviceId);
			// The dialog cannot be cancelled and stays up until either home-detail callback
			// dismisses it.
			showWaitingDialogCannotCancel();
			TuyaHomeSdk.newHomeInstance(tuyaHomeId).getHomeDetail(new ITuyaHomeResultCallback() {
				@Override
				public void onSuccess(HomeBean bean) {
					dismissWaitingDialog();
					// The result can arrive after onDestroy has nulled myHandler or after another
					// screen has come to the front; in those cases only the dialog is dismissed.
					if (myHandler != null && MainApplication.getInstance().isTuyaT31DeviceDetailActivityTop()) {
						initAngleIfneed();
						// This is the only place the listener is registered, so data-point pushes
						// start only after the home detail has loaded.
						tuyaDevice.registerDevListener(iDevListener);
						List<DeviceBean> beans = bean.getDeviceList();
						for (DeviceBean deviceBean : beans) {
							MyLog.i(TAG, TAG + "\t\ttuyaDevId-->deviceBean.devId--->" + deviceBean.devId);
							MyLog.i(TAG, TAG + "\t\ttuyaDevId-->tuyaDeviceId--->" + tuyaDeviceId);
							if (deviceBean.devId.equals(tuyaDeviceId)) {
								// An online device is marked status 3 and woken. An offline one
								// has both wake flags cleared. Either way the lock view is then
								// redrawn.
								if (deviceBean.getIsOnline()) {
									RunStatus.currentLock.setStatus(3);
									tuyaKeepWakeup();
								} else {
									updateAwackStatus(false, false);
									MyLog.i(TAG, "isTuyaAwack = false;");
								}
								mySendEmptyMessage(TuyaT31DeviceDetailActivity.MSG_UPDATE_LOCK);
							}
						}
					}
				}

				@Override
				public void onError(String s, String s1) {
					dismissWaitingDialog();
					// On failure the SDK's message text is shown and the screen closes.
					showToast(TuyaT31DeviceDetailActivity.this, s1);
					finish();
				}
			});
		}
	}

	/**
	 * Marking the device awake cancels any pending wake timeout so that it cannot later reset the
	 * flags. Marking it asleep leaves that timer running.
	 */
	private void updateAwackStatus(boolean isAwack, boolean isAwacking) {
		isTuyaAwack = isAwack;
		isTuyaAwacking = isAwacking;
		if (isTuyaAwack) {
			if (wakeupTimeoutTimer != null) {
				wakeupTimeoutTimer.cancel();
				wakeupTimeoutTimer = null;
			}
		}
	}

	private void tuyaKeepWakeup() {
		// Proceeds only when Bluetooth is not ready and the gateway is offline, the device id is
		// known, this screen is on top, and the device is neither awake nor already waking.
		// Callers are onStart, P2P retries, a tap on the unlock icon, and the home-detail result.
		if (isNotConnectBtAndNoGwOnline()//蓝牙没有连接并且网关也不在线
				&& tuyaDeviceId != null && tuyaDeviceId.length() > 0
				&& MainApplication.getInstance().isTuyaT31DeviceDetailActivityTop()
				&& !isTuyaAwack && !isTuyaAwacking) {
			ITuyaIPCCore coreInstance = TuyaIPCSdk.getCameraInstance();
			if (coreInstance != null) {
				// A low-power device has to be woken with wirelessWake. Any other device, or a
				// missing camera core, is treated as awake at once.
				if (coreInstance.isLowPowerDevice(tuyaDeviceId)) {
					MyLog.i(TAG, "tuya低功耗ipc设备");
					tuyaWakeup();
				} else {
					updateAwackStatus(true, isTuyaAwacking);//高功耗ipc（不需要调用唤醒API）
				}
			} else {
				updateAwackStatus(true, isTuyaAwacking);
			}
			// The P2P object is created once and reused across onStop and onStart; its listener
			// is registered again after a release. onDestroy destroys it.
			if ((mCameraP2P == null || !p2pListenerRegistered) && coreInstance != null) {
				if (mCameraP2P == null) {
					mCameraP2P = coreInstance.createCameraP2P(tuyaDeviceId);
				}
				AbsP2pCameraListener cameraP2PListener = new AbsP2pCameraListener() {
					@Override
					public void onSessionStatusChanged(Object customData, int sessionId, int sessionStatus) {
						super.onSessionStatusChanged(customData, sessionId, sessionStatus);
						// Any non-zero session status is treated as a lost session. The retry
						// message reruns tuyaKeepWakeup, and its guard skips the work while
						// isTuyaAwack is still true.
						if (sessionStatus != 0) {
							p2pConnected = false;
							if (myHandler != null) {
								mySendEmptyMessage(MSG_TUYA_P2P_CONNECT_RETRY);
							}
						}
					}
				};
				if (mCameraP2P != null) {
					mCameraP2P.registerP2PCameraListener(cameraP2PListener);
					p2pListenerRegistered = true;
				}
			}
			// Runs after the listener is in place, so session changes on the new connection are
			// reported.
			setConnectTuya();
		}
	}

	private void setConnectTuya() {
		// Connects only when the P2P object exists and no connection is in progress or
		// established, which avoids opening a second session.
		if (mCameraP2P != null && !mCameraP2P.isConnecting() && !p2pConnected) {
			mCameraP2P.connect(tuyaDeviceId, new OperationDelegateCallBack() {
				@Override
				public void onSuccess(int sessionId, int requestId, String data) {

					p2pConnected = true;
					// If the user has already left this screen when the connection completes, the
					// session is released straight away.
					if (!MainApplication.getInstance().isTuyaT31DeviceDetailActivityTop()) {
						//如果离开涂鸦锁界面后，释放唤醒
						tuyaReleaseWakeup();
					} else {
						//p2p连接成功即视为已唤醒
						updateAwackStatus(true, false);
						if (myHandler != null) {
							mySendEmptyMessage(MSG_UPDATE_LOCK);
						}
					}
				}

				@Override
				public void onFailure(int sessionId, int requestId, int errCode) {
					if (myHandler != null) {
						// A failed connect posts a retry that reruns tuyaKeepWakeup on the main
						// thread.
						mySendEmptyMessage(MSG_TUYA_P2P_CONNECT_RETRY);
					}
				}
			});
		}
	}

	/**
	 * Removes the listener, asks for a disconnect whose failure is only logged, resets both wake
	 * flags and redraws. The P2P object is kept for reuse until onDestroy. Called from onStop,
	 * from the release timer, and after an off-screen connect.
	 */
	private void tuyaReleaseWakeup() {
		if (mCameraP2P != null) {
			mCameraP2P.removeOnP2PCameraListener();
			p2pListenerRegistered = false;
			mCameraP2P.disconnect(new OperationDelegateCallBack() {
									  @Override
									  public void onSuccess(int sessionId, int requestId, String data) {

									  }

									  @Override
									  public void onFailure(int sessionId, int requestId, int errCode) {
										  MyLog.e(TAG, "tuya p2p release fail, errcode=" + errCode);
									  }
								  }
			);
		}
		p2pConnected = false;
		updateAwackStatus(false, false);
		mySendEmptyMessage(MSG_UPDATE_LOCK);
	}

	private void tuyaWakeup() {
		if(tuyaIPCDoorbell != null){
			MyLog.i(TAG, "tuyaWakeup");
			// Keeps the current awake flag and marks the device as waking, so updateLockView shows
			// the spinning connecting state.
			updateAwackStatus(isTuyaAwack, true);
			tuyaIPCDoorbell.wirelessWake(tuyaDeviceId);
			//提供15秒定时器，当调用wirelessWake后,倘若没有收到任何成功或失败的回调，就调用updateLockView接口
			if (wakeupTimeoutTimer != null) {
				wakeupTimeoutTimer.cancel();
				wakeupTimeoutTimer = null;
			}
			// If no awake data point cancels this timer within 15 s, for example after a wake
			// started at t=0 goes unanswered until t=15 s, both flags are cleared and the view
			// returns to the sleep state.
			final Timer timeoutTimer = new Timer();
			wakeupTimeoutTimer = timeoutTimer;
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer cancels itself after its one run so that its background thread
					// ends.
					timeoutTimer.cancel();
					updateAwackStatus(false, false);
					//更新锁状态
					if (myHandler != null) {
						mySendEmptyMessage(MSG_UPDATE_LOCK);
					}
					wakeupTimeoutTimer = null;
				}
			}, WAKE_TIME_OUT * 1000);
		}
	}

	@Override
	protected void unlock() {
		if (isNotConnectBtAndNoGwOnline() && isTuyaAwack) {
			if (!checkCanUnlock()) {
				return;
			}
			// The progress dialog is closed later by MSG_UNLOCK_SUC, MSG_UNLOCK_FAIL or
			// MSG_ERROR_DEVICE_NOT_EXIST.
			pd.show();
			tuyaOptlock(true);
		} else {
			super.unlock();
		}
	}

	private void tuyaOptlock(boolean lock) {
		// A 20 s watchdog replaces any earlier one. If it fires, MSG_UNLOCK_FAIL is sent without
		// an error text, and the handler then shows the overtime message.
		if (tuyaUnlockTimer != null) {
			tuyaUnlockTimer.cancel();
		}
		final Timer unlockTimer = new Timer();
		tuyaUnlockTimer = unlockTimer;
		unlockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				unlockTimer.cancel();
				tuyaUnlockTimer = null;
				if (myHandler != null) {
					mySendEmptyMessage(MSG_UNLOCK_FAIL);
				}
			}
		}, 20000);
		// The SDK's onSuccess only confirms that the command was sent. The unlock counts as done
		// only when iDevListener receives data point 10 while this watchdog is still pending.
		TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDeviceId).remoteLock(true, true,
				new IResultCallback() {
					@Override
					public void onError(String code, String error) {
						MyLog.e(TAG, "tuya开锁命令发送失败 code = " + code + " error = " + error + " retrycount=" + retryCount);
						// Example: the first error raises retryCount from 0 to 1 and schedules
						// MSG_TUYA_RETRY_UNLOCK in 1 s, which calls tuyaOptlock again with a new
						// watchdog. A second error resets the count, cancels the watchdog and
						// reports the failure.
						if (retryCount < 1) {
							if (myHandler != null) {
								retryCount++;
								myHandler.sendEmptyMessageDelayed(MSG_TUYA_RETRY_UNLOCK, 1000);
							}
						} else {
							retryCount = 0;
							if (tuyaUnlockTimer != null) {
								tuyaUnlockTimer.cancel();
								tuyaUnlockTimer = null;
							}
							// A missing cloud device is sent to unbindCheck in the base class
							// rather than shown as an unlock failure.
							if ("DEVICE_NOT_EXIST".equals(code)) {
								// 涂鸦设备不存在
								mySendEmptyMessage(MSG_ERROR_DEVICE_NOT_EXIST);
							} else if (myHandler != null) {
								Message message = new Message();
								message.what = MSG_UNLOCK_FAIL;
								Bundle bundle = new Bundle();
								bundle.putString(KEY_MSG_ERROR, error);
								message.setData(bundle);
								mySendMessage(message);
							}
						}
					}

					@Override
					public void onSuccess() {
						retryCount = 0;
						MyLog.i(TAG, "tuya开锁命令发送成功");
					}
				});
	}

	private boolean isNotConnectBtAndNoGwOnline() {
		// This gate decides between the cloud and base paths everywhere. It is true when Bluetooth
		// is not ready to send and the lock's isOnline is anything but 1.
		return instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_READY_SEND_DATA
				&& getUserDevice(lockPos).getIsOnline() != 1;
	}

	@Override
	protected void updateLockView() {
		// The cloud view needs both the gate and status 3. It then shows one of three states,
		// checked in order: awake, waking with a spinning icon, or asleep.
		updateRemoteVideoItem();

		// Any running spin is stopped first, so the spin only continues where the waking branch
		// starts it again.
		if (rotateAnimation != null && rotateAnimation.hasStarted()) {
			rotateAnimation.cancel();
		}
		if (isNotConnectBtAndNoGwOnline()
				&& RunStatus.currentLock.getStatus() == 3
				) {
			statusView.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			setBtItemsClickEnable(false);
			if (isTuyaAwack) {
				// While awake the unlock icon is enabled, and its second argument follows
				// isUnlockStatus().
				if(isUnlockStatus()){
					updateUnlockIv(true, true);
				}
				else {
					updateUnlockIv(true, false);
				}
				statusView.setBackground(getDrawable(R.mipmap.tuya_wifi_connect));
				statusTv.setText(R.string.online);
			}else if(isTuyaAwacking){
				// The rotation is loaded once with a linear interpolator and reused each time the
				// waking state is drawn.
				if(rotateAnimation == null){
					rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
					LinearInterpolator lin = new LinearInterpolator();
					rotateAnimation.setInterpolator(lin);
				}
				updateUnlockIv(false, false);
				statusView.setBackground(getDrawable(R.mipmap.bl_connecting));
				statusTv.setText(R.string.awacking);
				statusView.startAnimation(rotateAnimation);
			}else {
				// When asleep, the unlock icon is disabled only if Bluetooth is disconnected or
				// the lock's isOnline is 0; otherwise it keeps its current look.
				if (instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT
						|| RunStatus.userInfo.devices.get(lockPos).getIsOnline() == 0) {
					updateUnlockIv(false, false);
				}
				statusView.setBackground(getDrawable(R.mipmap.bl_disconnect));
				statusTv.setText(R.string.has_sleep);
			}
			isLockConnectBt();
		} else {
			super.updateLockView();
		}
	}

	/**
	 * Receives SDK pushes on the SDK's threads. Pushes for other device ids are ignored, and any
	 * state change is posted to the handler for redrawing.
	 */
	private IDevListener iDevListener = new IDevListener() {
		@Override
		public void onDpUpdate(String devId, String dpStr) {
			Log.i(TAG, "onDpUpdate------devId=" + devId + "------dpStr=" + dpStr);
			if (devId.equals(tuyaDeviceId)) {
				try {
					JSONObject json = new JSONObject(dpStr);
					if (json.has("149")) {
						boolean isAwacke = json.getBoolean("149");//type：bool
						// Key 149 is acted on only when it is the sole key or is true, so a false
						// value bundled with other keys is ignored. For example,
						// {"149":false,"45":80} leaves the wake flags unchanged and only updates
						// the battery.
						if (json.length() == 1 || isAwacke) {
							// Only a change from the current flag does any work. Waking starts the
							// P2P connect and clears the waking flag, while going to sleep keeps
							// the waking flag as it is.
							if(isAwacke != isTuyaAwack){
								if (isAwacke) {//已唤醒
									setConnectTuya();
									updateAwackStatus(isAwacke, false);
								} else {
									updateAwackStatus(isAwacke, isTuyaAwacking);
								}
								if (myHandler != null) {
									mySendEmptyMessage(TuyaT31DeviceDetailActivity.MSG_UPDATE_LOCK);
								}
							}
						}
					}
					// Key 10 counts as unlock success only when it is the only key and an unlock
					// watchdog is pending; the key's value itself is not read.
					if (json.length() == 1 && json.has("10")) {//unlock : true
						if(tuyaUnlockTimer != null){
							tuyaUnlockTimer.cancel();
							tuyaUnlockTimer=null;
							if (myHandler != null) {
								mySendEmptyMessage(TuyaT31DeviceDetailActivity.MSG_UNLOCK_SUC);
							}
						}
					}
					if(json.has("45")){//电量
						int battery = json.getInt("45");
						setBatteryLevel(battery);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRemoved(String devId) {

		}

		@Override
		public void onStatusChanged(String devId, boolean isOnline) {
			Log.i(TAG, "onStatusChanged------devId=" + devId + ",online=" + isOnline);
			if (devId.equals(tuyaDeviceId)) {
				// Online sets status 3. Offline copies the lock's own isOnline into the status and
				// clears the wake flags.
				if (isOnline) {
					RunStatus.currentLock.setStatus(3);
				} else  {
					RunStatus.currentLock.setStatus(getUserDevice(lockPos).getIsOnline());
					updateAwackStatus(false, false);
				}

				if (myHandler != null) {
					mySendEmptyMessage(TuyaT31DeviceDetailActivity.MSG_UPDATE_LOCK);
				}
			}
		}

		@Override
		public void onNetworkStatusChanged(String devId, boolean status) {
			Log.i(TAG, "onNetworkStatusChanged------devId=" + devId + ",status=" + status);
			// Only loss of network is handled here, by setting status 0. Getting the network back
			// changes nothing in this method.
			if (!status) {
				RunStatus.currentLock.setStatus(0);
				if (myHandler != null) {
					mySendEmptyMessage(TuyaT31DeviceDetailActivity.MSG_UPDATE_LOCK);
				}
			}
		}

		@Override
		public void onDevInfoUpdate(String devId) {
			Log.i(TAG, "onNetworkStatusChanged------devId=" + devId);
		}
	};

	/**
	 * Finds the bean whose sn equals the lock's address and takes its stored angle. When that
	 * angle is -1, it asks the cloud for it, saves the result to the server for the user's own
	 * devices, and stops scanning; the dialog closes through INIT_OK or INIT_ERROR.
	 */
	private void initAngleIfneed() {
		for (int i = 0; (RunStatus.userInfo.tuyaHjjdDevBeans != null && i < RunStatus.userInfo.tuyaHjjdDevBeans.size()); i++) {
			if (RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn.equals(getUserDevice(lockPos).getAddr())) {
				tuyaAngle = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).angle;
				String sn = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn;
				String tuyaId = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaDevId;
				long tuyaHomeid = RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
				MyLog.i(TAG, "摄像头旋转角度: " + tuyaAngle);
				if (tuyaAngle == -1) {
					showWaitingDialogCannotCancel();
					TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaId).getDevicePhotoRotateAngel(new ITuyaResultCallback<com.alibaba.fastjson.JSONObject>() {
						@Override
						public void onSuccess(com.alibaba.fastjson.JSONObject result) {
							MyLog.i(TAG, "getDevicePhotoRotateAngel==" + result.toString());
							// A response without the "angle" field is treated as an initialization
							// failure.
							if (result.containsKey("angle")) {
								tuyaAngle = result.getInteger("angle");
								// Devices shared from another user skip the server upload, but the
								// dialog is still closed.
								if(myHandler != null && !isSharedDevFromOther()){
									HashMap params = new HashMap<String, String>();
									params.put("type", "tuya");
									params.put("device", sn);
									params.put("tuya_home_id", tuyaHomeid + "");
									params.put("tuya_rotation_angle", tuyaAngle + "");
									// The post returns its result synchronously, so it and the
									// extra-info refresh run on a new thread rather than the main
									// thread.
									new Thread() {
										@Override
										public void run() {
											super.run();
											String jsonResult =
													HttpsUtils.sendPostResquest(TuyaT31DeviceDetailActivity.this,
															"/iot/extra_info_set", params, "UTF-8");
											HttpsUtils.updateExtraInfo(TuyaT31DeviceDetailActivity.this);
											MyLog.i(TAG, "PATH_EXTRA_INFO_SET 结果：" + jsonResult);
											mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
										}
									}.start();
								} else {
									mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_OK);
								}
							} else {
								MyLog.e(TAG, "获取视频旋转角度失败，没有旋转角度字段");
								if (myHandler != null) {
									mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
								}
							}
						}

						@Override
						public void onError(String code, String error) {
							MyLog.e(TAG, "获取视频旋转角度失败，错误码：" + code);
							if (myHandler != null) {
								mySendEmptyMessage(MSG_TUYA_DEVICE_INIT_ERROR);
							}
						}
					});
					break;
				}
			}
		}
	}

	private UserDevice getUserDevice(int pos) {
		// Expects a valid index into RunStatus.userInfo.devices; callers pass lockPos or a gwPos
		// already checked to be non-negative.
		return RunStatus.userInfo.devices.get(pos);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyLog.i(TAG, TAG + "=====>onStart");
		// If no home id is set here but a bean for this lock now has one, for example after the
		// beans changed since initTuya ran, only the video row is refreshed and no wake-up is
		// tried.
		if (tuyaHomeId <= 0 && getTuyaHomeid(getUserDevice(lockPos).getAddr()) != 0) {
			updateRemoteVideoItem();
			return;
		}
		tuyaKeepWakeup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLog.i(TAG, TAG + "=====>onResume");
		// Called on each resume so the tip matches the current tuyaDeviceId.
		customUpdateTip();
	}

	@Override
	protected void onPause() {
		MyLog.i(TAG, TAG + "=====>onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyLog.i(TAG, TAG + "=====>onStop");
		// Every stop drops the P2P session and the wake flags; tuyaKeepWakeup in onStart restores
		// them.
		tuyaReleaseWakeup();
	}

	@Override
	protected void onDestroy() {
		MyLog.i(TAG, TAG + "=====>onDestroy");

		// Teardown cancels both timers and nulls the handler, so late SDK or timer callbacks that
		// post through mySend* do nothing. It then unregisters the device listener and destroys
		// the P2P object.
		dismissWaitingDialog();
		if (tuyaUnlockTimer != null) {
			tuyaUnlockTimer.cancel();
			tuyaUnlockTimer = null;
		}
		if (wakeupTimeoutTimer != null) {
			wakeupTimeoutTimer.cancel();
			wakeupTimeoutTimer = null;
		}
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		if (tuyaDevice != null) {
			tuyaDevice.unRegisterDevListener();
		}
		if (mCameraP2P != null) {
			mCameraP2P.destroyP2P();
			mCameraP2P = null;
		}
		if (rotateAnimation != null && rotateAnimation.hasStarted()) {
			rotateAnimation.cancel();
			rotateAnimation = null;
		}
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_meida) {
			TuyaCloudMediasActivity.startThisActivity(this, tuyaDeviceId);
			return;
		}
		if (v.getId() == R.id.rl_tuya_video) {
			// Opening the video needs internet. It passes the gateway's token as gwId, together
			// with the current awake flag and the camera angle.
			if (Utils.IsHaveInternet(this)) {
				boolean isOnline = getUserDevice(lockPos).getIsOnline() == 1;
				String gwId = null;
				if (gwPos >= 0) {
					gwId = getUserDevice(gwPos).getToken();
				}
				TuyaCameraT31Activity.startThisActivity(this, tuyaDeviceId, isOnline, gwId, RunStatus.currentLock, isTuyaAwack, tuyaAngle);
			} else {
				showToast(this, getString(R.string.net_unavailable));
			}
			return;
		}
		if (v.getId() == R.id.iv_unlock) {
			// Tapping the unlock icon while the cloud device sleeps only starts a wake-up and
			// redraws the waking state. The tap always returns here without calling the base
			// onClick.
			if (isNotConnectBtAndNoGwOnline() && !isTuyaAwack && RunStatus.currentLock.getStatus() == 3) {
				tuyaKeepWakeup();
				updateLockView();
			}
			return;
		}
		super.onClick(v);
	}

	private void mySendMessage(Message msg) {
		// Posting is skipped once onDestroy has nulled the handler.
		if (myHandler != null) {
			myHandler.sendMessage(msg);
		}
	}

	private void mySendEmptyMessage(int msgWhat) {
		if (myHandler != null) {
			myHandler.sendEmptyMessage(msgWhat);
		}
	}

	// 防止内存泄漏
	private static class MyHandler extends Handler {
		/**
		 * Holds only a weak reference, so a queued message never keeps a destroyed activity in
		 * memory.
		 */
		private WeakReference<TuyaT31DeviceDetailActivity> activityRef = null;

		public MyHandler(TuyaT31DeviceDetailActivity activity) {
			activityRef = new WeakReference<TuyaT31DeviceDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the activity has been collected are dropped.
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
				case MSG_UPDATE_LOCK:
					activityRef.get().updateLockView();
					// A lock refresh also redraws the battery, since setBatteryLevel may have
					// changed it.
					activityRef.get().updateBatteryView();
					break;
				case MSG_TUYA_P2P_CONNECT_RETRY:
					activityRef.get().tuyaKeepWakeup();
					break;
				case MSG_UNLOCK_SUC:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_suc));
					activityRef.get().unlockStatusReset();
					activityRef.get().updateUnlockIv(true, true);
					break;
				case MSG_UNLOCK_FAIL:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					// An error text is present only when it comes from the SDK error path; the
					// watchdog sends an empty message, which leads to the overtime text.
					Bundle data = msg.getData();
					if (data != null && data.getString(KEY_MSG_ERROR) != null) {
						String msgErr = data.getString(KEY_MSG_ERROR);
						activityRef.get().showToast(activityRef.get(), msgErr);
					} else {
						activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_overtime));
					}
					activityRef.get().updateUnlockIv(true, false);
					break;
				case MSG_TUYA_DEVICE_INIT_OK:
					activityRef.get().dismissWaitingDialog();
					break;
				case MSG_TUYA_DEVICE_INIT_ERROR:
					activityRef.get().dismissWaitingDialog();
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.init_fail));
					break;
				case MSG_TUYA_RETRY_UNLOCK:
					activityRef.get().tuyaOptlock(true);
					break;
				case MSG_START_DOORBELL_CALL_ACTIVITY:
					MyLog.w(TAG, "MSG_START_DOORBELL_CALL_ACTIVITY");
					// The receive status is reset before the call is rebuilt from the stored
					// device id, call type, message id and timestamp.
					CameraDoorbellManager.getInstance().resetReceiveStatus();
					TuyaIPCSdk.getDoorbell().getIPCDoorBellManagerInstance().generateCallModel(activityRef.get().tuyaDeviceId, activityRef.get().tuyaCallType, activityRef.get().tuyaCallMsgId, activityRef.get().tuyaCallTs);
					break;
				case MSG_ERROR_DEVICE_NOT_EXIST:
					if (activityRef.get().pd.isShowing()) {
						activityRef.get().pd.dismiss();
					}
					// The progress dialog is closed first, then unbindCheck in the base class
					// handles the missing cloud device.
					activityRef.get().unbindCheck();
					break;
			}
		}
	}
}
