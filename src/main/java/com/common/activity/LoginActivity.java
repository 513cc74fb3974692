/*
 * Drives the sign-in screen: it checks the account and password fields, then runs a two-step HTTPS
 * login on a background LoginThread. With credentials the server returns, it signs into the Tuya
 * cloud and picks a Tuya home. Results reach the main thread only as messages to MyHandler. On
 * success the handler stores the login state, starts MQTT and opens the main screen; on failure it
 * shows a toast chosen from msg.arg1. RunStatus.userInfo is the shared state: login() writes the
 * typed credentials, the thread fills in server fields and device beans, and the handler reads
 * them. Tuya and push services are initialized only after the privacy dialog is accepted.
 */
package com.common.activity;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.common.R;
import com.common.bean.TuyaHjjdDevBean;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.tuya.utils.FrescoManager;
import com.common.umeng.PushHelper;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.tuya.smart.android.common.utils.log.ILogInterception;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG = LoginActivity.class.getSimpleName();
	private EditText accountEditText = null;//输入账号的编辑框
	private EditText psdEditText = null;//输入密码的编辑框
	private TextView fogotTextView = null;//忘记密码
	private TextView showTextView = null;//相应的输入密码框显示还是隐藏明文
	private Button logoinBtn = null;//登录按钮
	private Button registBtn = null;//注册按钮
	private LinearLayout ll = null;
	private boolean isShowPsd = false;//根据变量值显示还是隐藏明文
	
	private MyHandler myHandler = null;
	
	private static final int MSG_LOGIN_SUCCESS = 1;//登陆成功
	private static final int MSG_LOGIN_ERROR_PSW_OR_ACCOUNT = 2;//密码或用户名错误
	
	private static final int MSG_LOGIN_ERROR_OTHER = 20;//其它错误
	
	/**
	 * Read from the launching intent's "gestureProving" extra in initView. The value 1 makes a
	 * successful login clear the gesture lock and start the main screen in a new task instead of
	 * finishing this one.
	 */
	private int gestureProving = 0;

	/**
	 * Set to false before each home-detail request and to true in both of that request's
	 * callbacks.
	 */
	private boolean tuyaInterfaceHaveReturn = false;//tuya 相关接口是否已经返回，即使失败也认为是已经异步返回

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initView();


		privacyPolicyDialog();


		// Built on the main thread in onCreate, so it posts to the main looper. It must exist
		// before any login starts, because the send helpers drop messages while it is null.
		myHandler = new MyHandler(this);

		// Network permissions are requested first; the storage request's return value is used only
		// for logging.
		requestPermissions(permissionsNet);
		if(requestPermissions(permissionsStorage))
			MyLog.i(TAG, "requestPermissions已授权存储权限");

	}

	private Dialog dialog = null;
	/**
	 * Shows a two-button dialog only while the stored privacy flag is false. Declining stores
	 * false and closes the screen. Agreeing stores true, then initializes the Tuya SDKs and the
	 * push helper and registers for push, so on this path those services start only after consent.
	 */
	private void privacyPolicyDialog() {
		if(!SpUtils.getPrivacyPolicyTip(this)) {
			dialog = DialogUtils.getButton2Dialog2(this, getString(R.string.tip), getString(R.string.privacy_policy_tips), getString(R.string.no_agree),
					getString(R.string.privacy_agree), new DialogUtils.DialogButtonClickListener() {
						@Override
						public void onClick() {
							SpUtils.setPrivacyPolicyTip(LoginActivity.this, false);
							finish();
						}
					}, new DialogUtils.DialogButtonClickListener() {

						@Override
						public void onClick() {
							SpUtils.setPrivacyPolicyTip(LoginActivity.this, true);

							initTuya();
							//初始化友盟
							PushHelper.init(getApplicationContext());
							//注册推送服务
							PushAgent.getInstance(getApplicationContext()).register(new UPushRegisterCallback() {

								@Override
								public void onSuccess(String deviceToken) {
									//注册成功会返回device token
									MyLog.d("MainActivity", "deviceToken:" + deviceToken);
								}

								@Override
								public void onFailure(String s, String s1) {
									//注册失败会返回错误信息
									MyLog.d("MainActivity","code:"+s+" msg:"+s1);
								}
							});
						}
					});
			if (!dialog.isShowing()) {
				dialog.show();
				// Neither touching outside nor pressing back can close it, so the user must pick
				// one of the two buttons.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
			}
		}
	}

	@Override
	protected void onDestroy() {


		// Closes a privacy dialog that is still showing before the activity's window goes away.
		if(dialog!=null) {
			if(dialog.isShowing()) {
				dialog.dismiss();
				dialog.cancel();
				dialog = null;
			}
		}
		// Pending result messages are removed so none of them reaches the handler after destroy.
		// Messages posted later by Tuya callbacks are still guarded by the handler's weak
		// reference.
		if(myHandler!=null){
			if(myHandler.hasMessages(MSG_LOGIN_ERROR_PSW_OR_ACCOUNT))//密码错误或用户不存在
				myHandler.removeMessages(MSG_LOGIN_ERROR_PSW_OR_ACCOUNT);
			if(myHandler.hasMessages(MSG_LOGIN_SUCCESS))//登录成功
				myHandler.removeMessages(MSG_LOGIN_SUCCESS);
			
			if(myHandler.hasMessages(MSG_LOGIN_ERROR_OTHER))//其它错误信息
				myHandler.removeMessages(MSG_LOGIN_ERROR_OTHER);
		
		}
		super.onDestroy();
	}


	/**
	 * 初始化界面所有View
	 */
	private void initView(){
		gestureProving = getIntent().getIntExtra("gestureProving", 0);


		accountEditText = (EditText)findViewById(R.id.et_account);
		psdEditText = (EditText)findViewById(R.id.et_psd);
		fogotTextView = (TextView)findViewById(R.id.tv_forget);
		showTextView = (TextView)findViewById(R.id.tv_show);
		logoinBtn = (Button)findViewById(R.id.btn_login);
		registBtn = (Button)findViewById(R.id.btn_regist);
		ll = (LinearLayout) findViewById(R.id.ll);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int height = dm.heightPixels;
		MyLog.i(TAG, "heightPixels = "+height);
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ll.getLayoutParams();
		// Pushes the form block down by a third of the screen height, e.g. heightPixels 1920 gives
		// topMargin 640.
		layoutParams.topMargin = height/3;
		String account = SpUtils.getAccount(this);
		String email = SpUtils.getEmail(this);
		// The saved account fills the field unless it is empty or the literal string "null", in
		// which case the saved email is used. When no account is saved at all, the field stays
		// empty. Otherwise focus moves to the password, with the cursor at the end of the account.
		if(account!=null) {
			if((account!=null&&account.length()>0)&&!account.equals("null"))
				accountEditText.setText(account);
			else
				accountEditText.setText(email);
			accountEditText.setSelection(accountEditText.getText().length());
			psdEditText.requestFocus();
		}
		fogotTextView.setOnClickListener(this);
		showTextView.setOnClickListener(this);
		logoinBtn.setOnClickListener(this);
		registBtn.setOnClickListener(this);
		// Applies the initial hidden-password state.
		updatePsdShow();
	}


	/**
	 * 初始化 Tuya sdk
	 */
	private void initTuya() {
		//初始化 tuya sdk
		TuyaHomeSdk.init(getApplication());
		// With debug logging on, Tuya debug mode is enabled, and if MyLog writes to a file, Tuya's
		// log output is forwarded to MyLog with a tag prefix. Levels DEBUG and below go to d;
		// INFO, WARN and ERROR go to their own methods; any other level is dropped.
		if(MyLog.isDebugEnable()){
			TuyaHomeSdk.setDebugMode(true);
			if(MyLog.isWriteFile()) {
				TuyaHomeSdk.setLogInterception(Log.VERBOSE, new ILogInterception() {
					@Override
					public void log(int logLevel, String tag, String msg) {
						if (logLevel <= Log.DEBUG)
							MyLog.d("---tuya---" + tag, msg);
						else if (logLevel == Log.INFO)
							MyLog.i("---tuya---" + tag, msg);
						else if (logLevel == Log.WARN) {
							MyLog.w("---tuya---" + tag, msg);
						} else if (logLevel == Log.ERROR) {
							MyLog.e("---tuya---" + tag, msg);
						}

					}
				});
			}
		}else
			TuyaHomeSdk.setDebugMode(false);

		// 初始化创新实验室sdk
		TuyaOptimusSdk.init(this);
		//fresco初始化
		FrescoManager.initFresco(this);

	}



	/**
	 * 根据变量值isShowPsd更新界面上的“显示”或“隐藏”
	 */
	private void updatePsdShow(){
		if(isShowPsd){
			showTextView.setText(R.string.hide);
			psdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			showTextView.setText(R.string.show);
			psdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}	
		// After the transformation method changes, the cursor is moved back to the end of the
		// password.
		psdEditText.setSelection(psdEditText.getText().length());
	}

	/**
	 * 登陆处理
	 */
	private void login(){
		// Empty fields stop here with a toast, so LoginThread never runs without both values.
		if(accountEditText.getText().length()==0){
			showToast(this, getString(R.string.str_account_input_hint));
			return;
		}
		if(psdEditText.getText().length()==0){
			showToast(this, getString(R.string.enter_pass));
			return;
		}
		  
		// The account is trimmed and lower-cased and the password trimmed before being stored in
		// the shared RunStatus.userInfo, which LoginThread reads for the request. The waiting
		// dialog stays up until MyHandler dismisses it on any result.
		RunStatus.userInfo.account = accountEditText.getEditableText().toString().trim().toLowerCase();
		RunStatus.userInfo.psd = psdEditText.getEditableText().toString().trim();
		showWaitingDialog();
		new LoginThread().start();
	}

	/**
	 * Returns true when any device bean from the extra-info response carries this Tuya home id;
	 * beans without a tuya_home_id field hold 0. LoginThread must fill tuyaHjjdDevBeans before the
	 * Tuya home list arrives.
	 */
	private boolean isActivieHomeId(long tuyaHomeId) {
		for(TuyaHjjdDevBean bean: RunStatus.userInfo.tuyaHjjdDevBeans)
			if(bean.tuyaHomeId==tuyaHomeId)
				return true;
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.btn_regist:
			// Register and forgot-password open the same verification-code screen, told apart by
			// the boolean, and this screen is finished.
			RegistGetVerCodeActivity.startActivity(this, false, null);
			finish();
			break;
		case R.id.tv_forget:
			RegistGetVerCodeActivity.startActivity(this, true, null);
			finish();
			break;
		case R.id.tv_show:
			isShowPsd = !isShowPsd;
			updatePsdShow();
			break;
		default:
			MyLog.e(TAG, "click unknown view!!!!");
			break;
		}
	}

	/**
	 * 登陆线程
	 */
	class LoginThread extends Thread{	
		@Override
		public void run() {
			String strLogin = null;
			Message msg = Message.obtain();
			// Stays -2 unless a failure response carries a code. It ends up in msg.arg1, where any
			// non-zero value selects the ErrorCode text in MyHandler.
			int error = -2;//服务器未返回错误码时使用的默认值
			try {
				// Request fields: the typed credentials, fixed push, company and platform ids, and
				// a manufacturer:model:Android-release device string.
				Map<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("user", RunStatus.userInfo.account);
				mapParams.put("password", RunStatus.userInfo.psd);
				mapParams.put("push", "2");
				mapParams.put("company_id", "2");
				mapParams.put("platform_id", "1");
				mapParams.put("info", Build.MANUFACTURER+":"+Build.MODEL+":Android "+Build.VERSION.RELEASE);//设备信息 制造商:型号:系统
				strLogin = HttpsUtils.sendPostResquest(LoginActivity.this, "/iot/login", mapParams, "UTF-8");
				MyLog.i(TAG, "str length-->"+ (strLogin == null ? 0 : strLogin.length()));
				//返回处理
				String status = null;
				if(strLogin!=null&&strLogin.length()>0){
					// A JSONException here is only printed. If it happens after status was read as
					// success, the partial user data is kept and the flow still continues to the
					// Tuya step.
					try {
						JSONObject jsonLogin = new JSONObject(strLogin);
						status = jsonLogin.getString("status");
						JSONObject jsonObjectUser;

						if ("success".equals(status)) {
							jsonObjectUser = jsonLogin.getJSONObject("user");
							if (jsonObjectUser.has("id"))
								RunStatus.userInfo.id = jsonObjectUser.getInt("id");
							if (jsonObjectUser.has("mobile")) {
								// The server's mobile number replaces the typed account, both in
								// RunStatus and in preferences.
								RunStatus.userInfo.account = jsonObjectUser.getString("mobile");
								SpUtils.setAccount(LoginActivity.this, RunStatus.userInfo.account);
							}
							if (jsonObjectUser.has("city")) {
								RunStatus.userInfo.city = jsonObjectUser.getString("city");
								SpUtils.setCity(LoginActivity.this, RunStatus.userInfo.city);
							}
							if (jsonObjectUser.has("email")) {
								RunStatus.userInfo.email = jsonObjectUser.getString("email");
								SpUtils.setEmail(LoginActivity.this, RunStatus.userInfo.email);
							}

							if (jsonObjectUser.has("device_count"))
								RunStatus.userInfo.deviceCount = jsonObjectUser.getInt("device_count");
							if (jsonObjectUser.has("allow_share"))
								RunStatus.userInfo.allowshare = jsonObjectUser.getBoolean("allow_share");

							if (jsonObjectUser.has("user_devices")){
								JSONArray jsonArray = jsonObjectUser.getJSONArray("user_devices");
								HttpsUtils.parseUserdevicelist(LoginActivity.this, jsonArray);
							}

							// hasNewShare records only whether an event key is present, not its
							// value.
							if(jsonObjectUser.has("event"))
								RunStatus.userInfo.hasNewShare = true;
							else
								RunStatus.userInfo.hasNewShare = false;

							if (jsonObjectUser.has("token"))
								RunStatus.userInfo.loginToken = jsonObjectUser.getString("token");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On success the credentials are saved and a second request fetches the Tuya
					// account and device list. Every outcome of this branch reports through the
					// handler itself and returns, so the msg built above is never sent.
					if ("success".equals(status)) {
						SpUtils.setAccount(LoginActivity.this, RunStatus.userInfo.account);
						SpUtils.setPsd(LoginActivity.this, RunStatus.userInfo.psd);
						//获取Tuya用户信息
						Map<String, String> mapExtraInfoGet = new HashMap<String, String>();
						mapExtraInfoGet.put("type", "tuya");
						String strExtraInfoGet = HttpsUtils.sendPostResquest(LoginActivity.this, "/iot/extra_info_get", mapExtraInfoGet, "UTF-8");
						MyLog.i(TAG, "strExtraInfoGet length-->"+ (strExtraInfoGet == null ? 0 : strExtraInfoGet.length()));
						//返回处理
						if(strExtraInfoGet!=null&&strExtraInfoGet.length()>0){
							JSONObject jsonExtraMonitor= new JSONObject(strExtraInfoGet);
							String statusTuya = jsonExtraMonitor.getString("status");
							if("success".equals(statusTuya)){
								RunStatus.userInfo.tuyaAcc = jsonExtraMonitor.getString("tuya_user");
								RunStatus.userInfo.tuyaPsd = jsonExtraMonitor.getString("tuya_pwd");
								// The bean list is rebuilt on every login. sn and
								// tuya_rotation_angle are required for each entry: a missing one
								// throws, and the outer catch turns that into
								// MSG_LOGIN_ERROR_OTHER with arg1 -2. A missing tuya_device gives
								// null, a missing tuya_home_id gives 0, and an explicit null home
								// id keeps the bean's default.
								RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();
								JSONArray jsonArray = jsonExtraMonitor.getJSONArray("devicelist");
								for (int i = 0; jsonArray!=null&&i < jsonArray.length(); i++) {
									TuyaHjjdDevBean tuyaHjjdDevBean = new TuyaHjjdDevBean();
									tuyaHjjdDevBean.sn = jsonArray.getJSONObject(i).getString("sn");
									if (jsonArray.getJSONObject(i).has("tuya_device"))
										tuyaHjjdDevBean.tuyaDevId = jsonArray.getJSONObject(i).getString("tuya_device");
									else
										tuyaHjjdDevBean.tuyaDevId = null;

									if (jsonArray.getJSONObject(i).has("tuya_home_id")) {
										if (!jsonArray.getJSONObject(i).isNull("tuya_home_id")) {
											tuyaHjjdDevBean.tuyaHomeId = jsonArray.getJSONObject(i).getLong("tuya_home_id");
										}
									} else
										tuyaHjjdDevBean.tuyaHomeId = 0;
									RunStatus.userInfo.tuyaHjjdDevBeans.add(tuyaHjjdDevBean);
									tuyaHjjdDevBean.angle = jsonArray.getJSONObject(i).getInt("tuya_rotation_angle");
								}

								//注册tuya账号
								TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", RunStatus.userInfo.tuyaAcc, RunStatus.userInfo.tuyaPsd, false, new IUidLoginCallback() {
									@Override
									public void onSuccess(User user, long homeId) {
										MyLog.i(TAG, "tuya homeId="+homeId);
										// A home is chosen only when none is current yet
										// (currentHomeId 0); otherwise login completes at once.
										if(RunStatus.currentHomeId==0){
											//获取tuya家庭id和家庭名字
											TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
												@Override
												public void onSuccess(List<HomeBean> homeBeans) {
												// Each home that matches a bound device becomes
												// current and has its details requested, so the last
												// matching home in the list wins. A non-matching
												// home whose status is 2 is dismissed. Success is
												// sent after the loop, without waiting for these
												// requests to answer.
												for(HomeBean homeBean: homeBeans) {
													if (isActivieHomeId(homeBean.getHomeId())) {
														tuyaInterfaceHaveReturn = false;
														RunStatus.currentHomeId = homeBean.getHomeId();
														TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).getHomeDetail(new ITuyaHomeResultCallback() {
															@Override
															public void onSuccess(HomeBean bean) {
																tuyaInterfaceHaveReturn = true;
															}

															@Override
															public void onError(String errorCode, String error) {
																MyLog.e(TAG, "TUYA 获取家庭详细信息失败！！！！errorCode="+errorCode+",error="+error);
																tuyaInterfaceHaveReturn = true;
															}
														});
													}
													else if (homeBean.getHomeStatus() == 2) {
														TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).dismissHome(new IResultCallback() {
															@Override
															public void onError(String code, String error) {
																MyLog.e(TAG, "tuya删除家庭失败");
															}

															@Override
															public void onSuccess() {
																MyLog.i(TAG, "tuya 删除家庭成功");
															}
														});


													}
												}
												mySendEmptyMessage(MSG_LOGIN_SUCCESS);
												}

												@Override
												public void onError(String errorCode, String error) {
													MyLog.e(TAG, "TUYA 获取家庭列表失败！！！！errorCode="+errorCode+",error="+error);
													// A home-list failure still counts as a successful
													// login.
													mySendEmptyMessage(MSG_LOGIN_SUCCESS);
												}
											});
										}else
											mySendEmptyMessage(MSG_LOGIN_SUCCESS);
									}

									@Override
									public void onError(String errorCode, String errorMsg) {
										MyLog.e(TAG, "tuya 注册失败，错误码 code:"+errorCode+",错误信息："+errorMsg);
										// A Tuya sign-in failure fails the whole login.
										mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
									}
								});
							}else
								mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
						}else
							mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
						//结果已通过上面的消息或回调发送
						return;
					}else{
						// A failure response maps server code 2 to the wrong account or password
						// message and any other code to the general error. For example, code 2
						// gives msg.what 2 and arg1 2. A missing code throws inside the inner try,
						// giving the general error with error still -2.
						if("failure".equals(status)) {
							JSONObject jsonObject = new JSONObject(strLogin);
							try {
								error = jsonObject.getInt("code");
								if (error == 2)
									msg.what = MSG_LOGIN_ERROR_PSW_OR_ACCOUNT;
								else
									msg.what = MSG_LOGIN_ERROR_OTHER;
							} catch (Exception e) {
								msg.what = MSG_LOGIN_ERROR_OTHER;
							}
						}else
							msg.what = MSG_LOGIN_ERROR_OTHER;//没有失败和成功，那什么
					}
				}else{//没有返回数据
					// A null or empty body leaves arg1 at -2.
					msg.what = MSG_LOGIN_ERROR_OTHER;
				}
			} catch (Exception e) {
				// Any other exception, including network errors and JSON errors outside the first
				// parse, ends as the general error with arg1 -2.
				msg.what = MSG_LOGIN_ERROR_OTHER;
				e.printStackTrace();
			}
			msg.arg1 = error;
			mySendMessage(msg);
		}
	}

	/**
	 * 向主线程发送消息
	 * @param message 发送的消息内容
	 */
	private void mySendMessage(Message message) {
		// Messages are dropped silently while no handler exists.
		if (myHandler != null)
			myHandler.sendMessage(message);
	}

	/**
	 * 向主线程发送消息
	 * @param message 发送的消息类型
	 */
	private void mySendEmptyMessage(int message) {
		// Empty messages carry arg1 0, which MyHandler shows as the generic server error.
		if (myHandler != null)
			myHandler.sendEmptyMessage(message);
	}
	
	/**
	 * Static, holding the activity through a weak reference so queued results do not keep a
	 * finished activity alive. Each message is ignored once the activity has been collected;
	 * otherwise the waiting dialog is closed before the result is handled.
	 */
	private static class MyHandler extends Handler{
		WeakReference<LoginActivity> activityRef = null;

		public MyHandler(LoginActivity activity){
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(activityRef.get()==null)
				return;
			activityRef.get().dismissWaitingDialog();
			
			switch(msg.what) {
			case MSG_LOGIN_SUCCESS:
				 
				SpUtils.setLoginStatus(activityRef.get(), true);
				// MQTT is started with the account unless it is empty or "null", in which case the
				// email is used.
				if(RunStatus.userInfo.account!=null && RunStatus.userInfo.account.length()>0 && !RunStatus.userInfo.account.equals("null"))
					MqttManager.getInstance().init(RunStatus.userInfo.account);
				else
					MqttManager.getInstance().init(RunStatus.userInfo.email);
				// Clears the stored verification-code times and accounts for both the register and
				// forgot-password flows.
				RunStatus.timeObtainCode = 0;
				RunStatus.accountCode = null;
				RunStatus.timeObtainCodeForget = 0;
				RunStatus.accountCodeForget = null;
				// When the screen was opened for gesture verification, the gesture lock is turned
				// off, its password is cleared, and the main screen starts in a new task without
				// finishing this activity. Otherwise the main screen opens and this one finishes.
				if(activityRef.get().gestureProving == 1){
					SpUtils.setAllowGesture(activityRef.get(), false);
					SpUtils.setGesturePsd(activityRef.get(), null);
					MainFragmentActivity.startThisActivityWithNewTask(activityRef.get(), null , false,false, false);//重回主界面，注意这里没有跳转到登录界面
				}else {
					MainFragmentActivity.startThisActivity(activityRef.get(), null , false,false, false);
					activityRef.get().finish();
				}
				break;
			case MSG_LOGIN_ERROR_PSW_OR_ACCOUNT://密码错误
			case MSG_LOGIN_ERROR_OTHER:
	
			default:
				// Both error kinds fall through to here, and this check keeps unknown message
				// codes silent. A non-zero arg1, such as a server code or -2, is translated by
				// ErrorCode; 0, from mySendEmptyMessage, shows the server error string.
				if(msg.what==MSG_LOGIN_ERROR_PSW_OR_ACCOUNT||msg.what==MSG_LOGIN_ERROR_OTHER){
					if(msg.arg1 != 0)
						activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
					else//没有失败和成功，那什么
						activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.server_error));
				}
				break;
			}	
		}	
	}
}
