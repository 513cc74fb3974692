/*
 * Shared base for the app's activities: on create it relaunches the app's launch activity when
 * MainApplication.killBySystem is -1, otherwise it registers itself with MainApplication and
 * builds one reusable progress dialog. While started, and unless marked as a dialog activity, it
 * is handed to MqttManager as the rollup callback, and mqttUpdate parses JSON from share,
 * login-notify, unbind and data-change topics to open one shared alert dialog at a time, and only
 * when BackService reports it is not running in the background. Start and stop keep a global
 * started-activity counter, and start restarts BackService when the run flag and the real service
 * state disagree. Permission requests go through RequestPermissions, and their outcome reaches the
 * overridable requestPermissionsOk and requestPermissionsFail hooks.
 */
package com.common.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.common.R;
import com.common.application.MainApplication;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.permission.PermissionUtils;
import com.common.permission.request.IRequestPermissions;
import com.common.permission.request.RequestPermissions;
import com.common.permission.requestresult.IRequestPermissionsResult;
import com.common.permission.requestresult.RequestPermissionsResultSetApp;
import com.common.service.BackService;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public class BaseActivity extends AppCompatActivity implements
		MqttManager.RollupMqttCallback {
	private final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Single progress dialog shared by every show and dismiss method. It is created in
	 * initLoginProgress during onCreate, so it stays null if onCreate returned early to relaunch
	 * the app.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Single slot for alert dialogs. Each show method dismisses the dialog currently showing
	 * before replacing it, and onDestroy dismisses whatever is left.
	 */
	private Dialog dialog = null;
	/**
	 * Display labels of the devices matched by the last unbind or data_change message. The slot is
	 * cleared on each such message, and its first entry is inserted into the resulting dialog
	 * text.
	 */
	public volatile ArrayList<String> delSnArraylist = null;
	private boolean isDalogActivity = false;
	public interface ProgressDialogDismissCb  {
		public void doDismiss();
	}
	/**
	 * Read when the dismiss listener runs rather than when it is attached, so a callback set after
	 * onCreate still fires. It fires on any dismissal, including a back-key or outside-touch
	 * cancel.
	 */
	private ProgressDialogDismissCb progerssDialogDismissCb = null;

	/**
	 * 对话框式的activity在onStart中不注册MQTT回调
	 * 
	 * @param bl
	 */
	public void setIsDialogActivity(boolean bl) {
		isDalogActivity = bl;
	}

	public boolean getIsDialogActivity() {
		return isDalogActivity;
	}

	/**
	 * Permission helpers taken from their shared instances. The first issues requests, the second
	 * interprets grant results.
	 */
	private IRequestPermissions requestPermissions = RequestPermissions
			.getInstance();
	private IRequestPermissionsResult requestPermissionsResult = RequestPermissionsResultSetApp
			.getInstance();

	/** 蓝牙锁权限请求列表 **/
	public String[] permissionsBLE = {
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** 网络权限默认请求列表 **/
	public String[] permissionsNet = {
			Manifest.permission.INTERNET };
	/** 存储默认请求列表 **/
	public String[] permissionsStorage = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Builds the shared progress dialog once per activity. The show methods later only change its
	 * message and cancel flags.
	 */
	private void initLoginProgress() {
		mProgressDialog = new ProgressDialog(this);
				mProgressDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (progerssDialogDismissCb != null)
						progerssDialogDismissCb.doDismiss();
				}
			});
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.wait));
	}

	/**
	 * Toast view, text and Toast object are cached across calls. The view is inflated only on the
	 * first showToast call, using that call's context.
	 */
	private View view;
	private TextView textView;
	private Toast mToast;

	public void showToast(Context activity, int resId) {
		showToast(activity, activity.getResources().getString(resId));
	}

	/**
	 * After the first call only the text changes and the same Toast object is shown again, so the
	 * context argument of later calls is not used.
	 */
	public void showToast(Context activity, String info) {
		LayoutInflater inflater;
		if (view == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.common_toastview, null);
			textView = (TextView) view.findViewById(R.id.txt_toast);
		}
		textView.setText(info);
		if (mToast == null) {
			mToast = new Toast(activity);
			mToast.setView(view);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of -1 triggers a fresh launch intent with CLEAR_TOP and NEW_TASK, and this
		// activity finishes. Returning here skips registration with MainApplication and the
		// creation of the progress dialog.
		if (MainApplication.killBySystem == -1) {
			MyLog.w(TAG, "app被意外杀死重启App");
			Intent newIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
			finish();
			return;
		}
		// Adds this activity to MainApplication's activity stack, which dataSynchronized walks
		// through getTopActivity. It is removed again in onDestroy.
		MainApplication.getInstance().addActivity(this);

		initLoginProgress();
	}

	/**
	 * 动态申请权限
	 */
	public boolean requestPermissions(String[] permissions) {
		// Requests with ResultCode1. When the helper returns true, the Ok hook runs at once.
		// Otherwise the outcome arrives later through onRequestPermissionsResult.
		boolean isOK = requestPermissions.requestPermissions(this, permissions,
				PermissionUtils.ResultCode1);
		if (isOK) {
			requestPermissionsOk();
		}
		return isOK;
	}

	/**
	 * Empty hook, meant to be overridden by subclasses that must react once permissions are
	 * granted.
	 */
	public void requestPermissionsOk() {

	}

	/**
	 * Empty hook, meant to be overridden by subclasses that must react to a refused permission
	 * request.
	 */
	public void requestPermissionsFail() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code is not checked, so every permission result is routed to one of the two
		// hooks.
		boolean ret = requestPermissionsResult.doRequestPermissionsResult(this,
				permissions, grantResults);
		if (ret) {
			requestPermissionsOk();
		} else {
			requestPermissionsFail();
		}
	}

	@Override
	protected void onStart() {
		MyLog.i(TAG, "onStart");
		// Dialog-style activities skip this so the activity underneath keeps the MQTT callback.
		if (!isDalogActivity)
			MqttManager.getInstance().setRollupMqttCallback(this);
		super.onStart();

		// Starts BackService again when RunStatus says it should run but the service is not found
		// running.
		if (RunStatus.isBackRunning
				&& !Utils.isServiceRunning(this,
						BackService.class.getName())) {
			MyLog.i(TAG, "isBackRunning==true === restart BackService");
			MainApplication.getInstance().startService();
		}

		// Incremented once per onStart and decremented in onStop, never below zero. Example: A
		// starts (1), B starts (2), A stops (1).
		RunStatus.counStartAcitivty++;
		MyLog.i(TAG, "onStart counStartAcitivty=" + RunStatus.counStartAcitivty);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLog.i(TAG, "onResume-----this====>" + this.toString() + ",taskId=" + getTaskId());
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (RunStatus.counStartAcitivty > 0)
			RunStatus.counStartAcitivty--;
		MyLog.i(TAG, "onStop counStartAcitivty=" + RunStatus.counStartAcitivty);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses any open dialogs so none stays attached to a destroyed activity window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// 关闭对话框
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}

		MainApplication.getInstance().removeActivity(this);
	}

	public void setProgressDialogDismissCb(ProgressDialogDismissCb cb) {
		progerssDialogDismissCb = cb;
	}

	/**
	 * 显示"请稍等"转圈进度框
	 */
	public void showWaitingDialog() {
		// Flags and message are reset on every call because the cannot-cancel variants share this
		// dialog. The field is used before its null check, so onCreate must have built it.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.setMessage(getString(R.string.wait));

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * The cancel flags apply even when the dialog is already showing, but the message is only
	 * replaced when the dialog is not showing.
	 */
	public void showWaitingStrDialog(String msg,
			boolean CancelableOnBacKey, boolean CanceledOnTouchOutside) {
		mProgressDialog.setCancelable(CancelableOnBacKey);
		mProgressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}
	}

	/**
	 * 显示"请稍等"转圈进度框，并且用户不能取消
	 */
	public void showWaitingDialogCannotCancel() {
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.wait));

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * 显示可以自定义提示的转圈进度框，并且用户不能取消
	 */
	public void showWaitingDialogCannotCancel(String msg) {
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(msg);

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Skips dismissal while the activity is finishing or destroyed. In that case onDestroy
	 * dismisses the dialog.
	 */
	public void dismissWaitingDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			if (isValidActivity())
				mProgressDialog.dismiss();
		}
	}

	private boolean isValidActivity() {
		return (!isDestroyed() && !isFinishing());
	}

	// 发送门铃释放消息
	public void gatReleaseDoorbell(String gwToken) {
		MyLog.e(TAG, "gatReleaseDoorbell(String gwToken) == " + gwToken);
		MqttManager.getInstance().noticfication(gwToken,
				"/request/info",
				MqttUtils.getgatReleaseDoorbell(RunStatus.currentLock
						.getDeviceAddr()));
	}

	/**
	 * 消息--小铃铛
	 */
	private void showNewShareDialog() {
		// Two-button dialog. The first button sets hasNewShare, and the second opens
		// ShareReqlistActivity.
		MyLog.i(TAG, "showNewShareDialog-----this==>" + this.toString());
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		dialog = DialogUtils.get2ButtonDialog(BaseActivity.this,
				getString(R.string.tip),
				getString(R.string.new_share_info),
				getString(R.string.known),
				getString(R.string.string_goto),
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						RunStatus.userInfo.hasNewShare = true; // 前台显示
					}
				}, new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						// 跳转到分享申请列表界面
						Intent intent = new Intent(BaseActivity.this,
								ShareReqlistActivity.class);
						startActivity(intent);
					}
				});

		dialog.show();
	}

	/**
	 * 账号在别处登录，提示退出
	 */
	private void showLogoutDialog() {
		// This dialog cannot be cancelled. OK logs out of the Tuya SDK. On success it calls
		// MainApplication.logout(false) and finishes. On error it shows the error text and calls
		// logout(true).
		MyLog.i(TAG, "showLogoutDialog显示");
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
			dialog = null;
		}
		dialog = DialogUtils.get1ButtonDialog(BaseActivity.this,
				getString(R.string.tip),
				getString(R.string.logout_tip),
				getString(R.string.ok),
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
							@Override
							public void onSuccess() {
								MainApplication.getInstance().logout(false);
								finish();
							}

							@Override
							public void onError(String errorCode, String error) {
								MyLog.e(TAG, "TuyaHomeSdk.getUserInstance().logout error:" + error);
								showToast(BaseActivity.this, error);
								MainApplication.getInstance().logout(true);
							}
						});
					}
				});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * App取消分享数据
	 */
	private void showShareCancle() {
		// The message names the first label in delSnArraylist, or the generic device string if the
		// list is null or empty. OK runs dataSynchronized.
		String str_dev = getString(R.string.str_dev);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get1ButtonDialog(BaseActivity.this,
				getString(R.string.tip),
				getString(R.string.shared_cancle, (delSnArraylist != null && delSnArraylist
						.size() > 0) ? delSnArraylist.get(0) : str_dev),
				getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						dataSynchronized();
					}
				});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * App端更新锁数据（App数据发生改变，请更新锁数据）
	 */
	private void showAppUpdateData() {
		// Same structure as showShareCancle but uses the app_update_data text. It is shown for
		// data_change messages.
		String str_dev = getString(R.string.str_dev);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get1ButtonDialog(BaseActivity.this,
				getString(R.string.tip),
				getString(R.string.app_update_data, (delSnArraylist != null && delSnArraylist
						.size() > 0) ? delSnArraylist.get(0) : str_dev),
				getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						dataSynchronized();
					}
				});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 开户用户被注销
	 */
	private void showAppUpdateDataAdministrator(String account) {

		// The message is the account followed by the app_logout_account text and a comma. Like the
		// other sync prompts, it cannot be cancelled.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog.cancel();
		}
		dialog = DialogUtils.get1ButtonDialog(BaseActivity.this,
				getString(R.string.tip),
				getString(R.string.app_update_data_account, account
						+ getString(R.string.app_logout_account) + ","),
				getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						dataSynchronized();
					}
				});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 数据同步的方法
	 */
	private void dataSynchronized() {
		// 关闭MainFragmentActivity之上的所有界面
		while (MainApplication.getInstance().getTopActivity() != null
				&& (!(MainApplication.getInstance().getTopActivity() instanceof MainFragmentActivity))) {
			// Each pass finishes the top activity and removes it from MainApplication's stack, so
			// the surrounding loop stops at the first MainFragmentActivity or an empty stack.
			// Example: a stack of Main, A, B drops B, then A, then stops.
			Activity topAtivity = MainApplication.getInstance().getTopActivity();
			if (topAtivity != null) {
				topAtivity.finish();
			}
			MainApplication.getInstance().removeActivity(
					MainApplication.getInstance().getTopActivity());
		}
		// Brings up MainFragmentActivity. If it is still not on top afterwards, this activity
		// finishes itself.
		MainFragmentActivity.startThisActivity(BaseActivity.this, null, true, false, false);
		if (!(MainApplication.getInstance().getTopActivity() instanceof MainFragmentActivity)) {
			BaseActivity.this.finish();
		}
	}

	/**
	 * Routes messages by topic. The share topic handles the share_confirm and user_logoff events,
	 * the logout-notify topic handles login, and the user's unbind and data-change topics handle
	 * unbind and data_change. State flags are updated even in the background, but dialogs appear
	 * only in the foreground. Malformed JSON is caught and printed.
	 */
	@Override
	public void mqttUpdate(String topic, String jsonString) {
		MyLog.w(TAG, "mqttUpdate==>jsonString:" + jsonString);
		if (topic.equals(MqttUtils.getShareMsgTopic())) { // 前台显示，申请锁
			try {
				JSONObject json = new JSONObject(jsonString);
				if (json.has("event")) {
					// hasNewShare is set even while running in the background. Only the dialog
					// depends on foreground state.
					if ("share_confirm".equals(json.getString("event"))) { // 分享申请
						RunStatus.userInfo.hasNewShare = true;
						if (!BackService.getIsBackRunning()) { // 前台运行
							showNewShareDialog(); // 弹出Dialog
						}
					} else if ("user_logoff".equals(json.getString("event"))) { // 开户用户注销

							if (json.has("user")) {
								String deleteAccount = json.getString("user");
								if (!BackService.getIsBackRunning()) {
									showAppUpdateDataAdministrator(deleteAccount);
								}

							}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (MqttUtils.getAppLogoutNotifyTopic().equals(topic)) { // 账号登录通知
			try {
				JSONObject json = new JSONObject(jsonString);
				if (json.has("action")) {
					if ("login".equals(json.getString("action"))) {
						String loginToken = null;
						if (json.has("token"))
							loginToken = json.getString("token");
						MyLog.i(TAG, "登录token = " + loginToken
								+ "---RunStatus.userInfo.loginToken = "
								+ RunStatus.userInfo.loginToken);
						// 判断是否是本人登录
						if (loginToken != null) {
							// A non-zero compareTo means the token differs from this session's
							// token, which is treated as a login elsewhere.
							// RunStatus.userInfo.loginToken must be non-null here.
							int result = RunStatus.userInfo.loginToken
									.compareTo(loginToken);
							MyLog.i(TAG, "result = " + result);
							if (result != 0) { // 其他登录 ,退出App
								if (!BackService.getIsBackRunning()) {
									showLogoutDialog(); // 弹出Dialog
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Matches the unbind topic for either the email or the account. Each identifier counts
			// only if it is non-null, non-empty and not the literal text "null".
			if ((RunStatus.userInfo.email != null
					&& RunStatus.userInfo.email.length() > 0
					&& !"null".equals(RunStatus.userInfo.email) && topic
					.equals(MqttUtils
							.getAppUnbindNotifyTopic(RunStatus.userInfo.email)))
					|| (RunStatus.userInfo.account != null
							&& RunStatus.userInfo.account.length() > 0 && !"null"
								.equals(RunStatus.userInfo.account) && topic
							.equals(MqttUtils
									.getAppUnbindNotifyTopic(RunStatus.userInfo.account)))) {
				try {
					boolean hasDelLock = false;
					JSONObject json = new JSONObject(jsonString);
					// App取消分享数据
					if (json.has("action")
							&& "unbind".equals(json.getString("action"))) {
						if (json.has("sn")) { // 有指定的锁才发
							String delSn = json.getString("sn");
							if (delSnArraylist == null)
								delSnArraylist = new ArrayList<String>();
							// Rebuilds the labels for devices whose address equals sn. A gateway
							// gets the my_gw text plus "(name addr)". Any other device gets
							// "name(addr)", for example "Door(A1)".
							delSnArraylist.clear();
							if (RunStatus.userInfo.devices != null) {
								for (int i = 0; i < RunStatus.userInfo.devices
										.size(); i++) {
									if (delSn.equals(RunStatus.userInfo.devices
											.get(i).getAddr())) {
										// 类型1为网关
										if (RunStatus.userInfo.devices.get(i)
												.getType() == ConstantValue.TYPE_GW) {
											delSnArraylist
													.add(getString(R.string.my_gw)
															+ "("
															+ RunStatus.userInfo.devices
																	.get(i)
																	.getName()
															+ " "
															+ RunStatus.userInfo.devices
																	.get(i)
																	.getAddr()
															+ ")");
										} else {
											delSnArraylist
													.add(RunStatus.userInfo.devices
															.get(i).getName()
															+ "("
															+ RunStatus.userInfo.devices
																	.get(i)
																	.getAddr()
															+ ")");
										}
										hasDelLock = true;
									}
								}
							}

							// The dialog needs both foreground state and at least one matched
							// device. An unknown sn only leaves the list empty.
							if (!BackService.getIsBackRunning()) {
								if (hasDelLock) {
									showShareCancle();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ((RunStatus.userInfo.email != null
					&& RunStatus.userInfo.email.length() > 0 && !"null"
					.equals(RunStatus.userInfo.email))
					&& topic.equals(MqttUtils
							.getAppUpdateData(RunStatus.userInfo.email))
					|| (RunStatus.userInfo.account != null
							&& RunStatus.userInfo.account.length() > 0 && !"null"
								.equals(RunStatus.userInfo.account))
					&& topic.equals(MqttUtils
							.getAppUpdateData(RunStatus.userInfo.account))) {
				// Mirrors the unbind branch for action data_change. In the topic test above, &&
				// binds tighter than ||, so each identifier check pairs with its own topic
				// comparison.
				try {
					JSONObject json = new JSONObject(jsonString);
					boolean hasSNData = false;
					// App端更新锁数据（App数据发生改变，请更新锁数据）
					if (json.has("action")
							&& "data_change".equals(json.getString("action"))) {
						if (json.has("sn")) {
							String delSn = json.getString("sn");
							if (delSnArraylist == null)
								delSnArraylist = new ArrayList<String>();
							delSnArraylist.clear();
							if (RunStatus.userInfo.devices != null) {
								for (int i = 0; i < RunStatus.userInfo.devices
										.size(); i++) {
									if (delSn.equals(RunStatus.userInfo.devices
											.get(i).getAddr())) {
										// 类型1为网关
										if (RunStatus.userInfo.devices.get(i)
												.getType() == ConstantValue.TYPE_GW) {
											delSnArraylist
													.add(getString(R.string.my_gw)
															+ "("
															+ RunStatus.userInfo.devices
																	.get(i)
																	.getName()
															+ " "
															+ RunStatus.userInfo.devices
																	.get(i)
																	.getAddr()
															+ ")");
										} else {
											delSnArraylist
													.add(RunStatus.userInfo.devices
															.get(i).getName()
															+ "("
															+ RunStatus.userInfo.devices
																	.get(i)
																	.getAddr()
															+ ")");
										}
										hasSNData = true;
									}
								}
							}

							if (!BackService.getIsBackRunning()) {
								if (hasSNData) {
									showAppUpdateData();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * No-op by default. Subclasses can override it to react to an MQTT disconnect.
	 */
	@Override
	public void mqttDisconnect() {

	}

	@Override
	public void mqttRequestTimeout(String token) {

	}
}
