/*
 * Acts as the startup screen, choosing from stored preferences whether to re-check the user by
 * fingerprint or gesture, log in again with saved credentials, or open the login page. After
 * permissions are granted, requestPermissionsOk picks the fingerprint check, the gesture view or
 * LoginThread directly. A passed check posts MSG_GET_VERI_CODE_SUC, which starts LoginThread.
 * LoginThread calls /iot/login and /iot/extra_info_get, fills the shared RunStatus.userInfo, logs
 * into the Tuya SDK and picks a current home. Every outcome reaches MyHandler as a message, and
 * the handler opens the next screen and finishes this activity.
 */
package com.common.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.common.R;
import com.common.application.MainApplication;
import com.common.bean.TuyaHjjdDevBean;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.callbackfinger.SimpleFingerCallback;
import com.common.utils.gestureutils.GestureContentView;
import com.common.utils.gestureutils.GestureDrawline;
import com.common.utils.utilsfinger.FingerManager;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

	/**
	 * Built from LoginActivity's class, so log lines from this screen appear under the login
	 * page's tag.
	 */
	private final static String TAG = LoginActivity.class.getSimpleName();
	/**
	 * These are the what codes handled by MyHandler. Each one ends in a screen change except
	 * MSG_GET_VERI_CODE_SUC, which starts LoginThread.
	 */
	private static final int MSG_GET_VERI_CODE_SUC = 4;// 验证成功
	private static final int MSG_LOGIN_ERROR_PSW_OR_ACCOUNT = 2;// 账号密码错误
	private static final int MSG_LOGIN_SUCCESS = 1;// 登录成功
	private static final int MSG_GOTO_LOGIN = 3;//跳转到登录页面
	private static final int MSG_LOGIN_ERROR_OTHER = 20;// 其他的错误信息
	private static final int MSG_GET_PROVING_SUC = 6;//手势页面点击切换
	private RelativeLayout fingerRl;// 指纹验证页面
	private FrameLayout mGestureContainer;// 手势加锁界面
	private LinearLayout forgetGestureLt;// 忘记手势布局
	private LinearLayout gestureTipLt1;// 手势提示布局1
	private TextView mTextOther, mTextForget;// 切换用户和忘记手势
	private RelativeLayout gestureRl;//手势加锁界面
	private TextView mTextTip;// 手势设置提示
	private TextView mTextPhoneNumber;//手机号或者邮箱地址 对应手势设置
	private int gestureSign = 0;//手势标志
	/**
	 * Only fingerView sets this to 0, when fingerprint and gesture are both allowed; the click
	 * handler on mTextForget reads it and flips it back to 1.
	 */
	private int switchBl = 1;// 切换标志 0：点击切换到手势 1：点击为忘记手势
	private ConstraintLayout loadingMainClt;
	private GestureContentView mGestureContentView;// 手势图案
	private MyHandler myHandler = null;
	/**
	 * Holds the activity only weakly. It is created in onCreate on the main thread, so LoginThread
	 * and SDK callbacks can post here and have the screen changes run on the main thread.
	 */
	private static class MyHandler extends Handler {
		WeakReference<LoadingActivity> activityRef = null;
		//避免内存泄漏
		public MyHandler(LoadingActivity activity) {
			this.activityRef = new WeakReference<LoadingActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			if (activityRef.get() == null) {
				return;
				}
            switch (msg.what){
				case MSG_LOGIN_SUCCESS:
						// The MQTT id follows the same rule as LoginThread's user parameter: use
						// the account unless it is empty or the literal text "null", otherwise use
						// the email.
						if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0&& !RunStatus.userInfo.account.equals("null")) {
								MqttManager.getInstance().init(RunStatus.userInfo.account);
								} else {
                                MqttManager.getInstance().init(RunStatus.userInfo.email);
				                }

						// UMessage comes from the launching intent. The last flag is true only
						// when UMessage is present.
						if(activityRef.get().UMessage !=null){
							MainFragmentActivity.startThisActivity(activityRef.get(),activityRef.get().UMessage,false,false,true);
						}else{
							MainFragmentActivity.startThisActivity(activityRef.get(),null,false,false,false);

						}
					// Finishing here means Back from the main screen does not return to this
					// loading screen.
					activityRef.get()
							.finish();
					break;
				case MSG_LOGIN_ERROR_OTHER:
					// Every failure other than wrong credentials lands here, including a failed
					// Tuya login, and shows the network-unavailable toast before opening the login
					// page.
					activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.net_unavailable));
					Intent intent= new Intent(activityRef.get(), LoginActivity.class);
					activityRef.get().startActivity(intent);
					activityRef.get().finish();
					break;
				case MSG_GET_VERI_CODE_SUC:
					// Verification callbacks only post this code; the blocking login then runs on
					// a new background thread.
					activityRef.get().new LoginThread().start();
					break;
				case MSG_GOTO_LOGIN:
					Intent intent1 =new Intent(activityRef.get(),LoginActivity.class);
					activityRef.get().startActivity(intent1);
					activityRef.get().finish();
					break;
				// Wrong credentials open the login page without a toast; the server code in arg1
				// is not read here.
				case MSG_LOGIN_ERROR_PSW_OR_ACCOUNT:
					Intent intent2 =new Intent(activityRef.get(),LoginActivity.class);
					activityRef.get().startActivity(intent2);
					activityRef.get().finish();
					break;
				case MSG_GET_PROVING_SUC:
					Intent intent3 = new Intent(activityRef.get(),LoginActivity.class);
					// The login page receives gestureProving = 1 for this path, as from
					// GestureEditActivity's forgot path, and clears the gesture after logging in.
					intent3.putExtra("gestureProving",1);
					activityRef.get().startActivity(intent3);
					activityRef.get().finish();

			        break;
            }

		}
	}
	/**
	 * Both send helpers skip posting while myHandler is null. onCreate assigns it before initView
	 * sets up any listener.
	 */
	private void mySendMessage(Message msg){
		if(myHandler!=null){
			myHandler.sendMessage(msg);

		}
	}
	private void mySendEmptyMessage(int what){
		if(myHandler!=null){
			myHandler.sendEmptyMessage(what);

		}
	}


	/**
	 * Reset to false before each home-detail request and set to true when that request answers, on
	 * success or on error.
	 */
	private boolean tuyaInterfaceHaveReturn = false;
	/**
	 * Null when the launching intent carries no "UMessage" extra.
	 */
	private String UMessage = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		MainApplication.killBySystem = 0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		UMessage = getIntent().getStringExtra("UMessage");
		// Created before initView and the permission request, so every path that posts messages
		// finds it already set.
		myHandler = new MyHandler(this);
		 initView();
		// The login flow itself continues in requestPermissionsOk; a true return here only writes
		// a log line.
		if(requestPermissions(permissionsNet)){
			MyLog.i(TAG,"requestPermissions"+"已授权存储权限");
		}
	}

	@Override
	public void requestPermissionsOk() {
		super.requestPermissionsOk();
		MyLog.i(TAG,"requestPermissionsOk"+"请求存储权限成功");

		// Without a saved login, the user goes to the login page. With one, fingerprint takes
		// priority over gesture, and if neither is enabled the stored credentials are used at
		// once.
		if(SpUtils.getLoginStatus(this))
		{
			if(SpUtils.getAllowFinger(this))
			{
				check();
			}else if(SpUtils.getAllowGesture(this))
			{
				// Only builds the gesture view; the result arrives later through its callback.
				GestureVerifyActivity();
			}else
			{
				new LoginThread().start();

			}
		}else{
			mySendEmptyMessage(MSG_GOTO_LOGIN);
		}
	}
	@Override
	public void requestPermissionsFail(){
		super.requestPermissionsFail();
		// If permissions are denied, the screen closes without any login attempt.
		finish();
	}

	/**
	 * Starts with the logo background. When gesture unlock is allowed, it shows the gesture panel
	 * on white and labels it with the account, or with the email when the account is empty or
	 * "null". A null account leaves the label unchanged.
	 */
	private void obtainExtraData() {
		loadingMainClt.setBackground(getDrawable(R.mipmap.welcomce_logo));
		if (SpUtils.getAllowGesture(this)) {
			gestureRl.setVisibility(View.VISIBLE);
			gestureTipLt1.setVisibility(View.VISIBLE);
			forgetGestureLt.setVisibility(View.VISIBLE);
			loadingMainClt.setBackground(getDrawable(R.color.white));
			if(SpUtils.getAccount(this) != null){
				if((SpUtils.getAccount(this) == null||SpUtils.getAccount(this).length()<=0)||SpUtils.getAccount(LoadingActivity.this).equals("null"))
			    {
                    mTextPhoneNumber.setText(SpUtils.getEmail(this));
				}else{
                    mTextPhoneNumber.setText(SpUtils.getAccount(this));
				}

			}

		}
	}

	/**
	 * initView calls this after obtainExtraData. When both methods are enabled it hides the
	 * gesture panel again and shows the fingerprint panel. The forget link then becomes a
	 * switch-to-gesture link, and with fingerprint alone the link is hidden.
	 */
	private void fingerView() {
		if(SpUtils.getAllowFinger(this)) {
			loadingMainClt.setBackground(getDrawable(R.color.login_background));
			fingerRl.setVisibility(View.VISIBLE);
			gestureRl.setVisibility(View.GONE);
			forgetGestureLt.setVisibility(View.VISIBLE);
			if(SpUtils.getAllowGesture(this))
			{
				mTextForget.setText(getText(R.string.other_gesture_loading));
				switchBl = 0;
			}else{
				mTextForget.setVisibility(View.GONE);
			}
		}
	}

	private void initView() {
		 gestureSign = getIntent().getIntExtra("gesture", 1);
		 fingerRl = (RelativeLayout) findViewById(R.id.rt_finger);
		 gestureRl = (RelativeLayout) findViewById(R.id.rt_gesture);
		 mTextPhoneNumber = (TextView) findViewById(R.id.text_phone_number);
		 mTextTip = (TextView) findViewById(R.id.text_tip);
		 mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		 forgetGestureLt = (LinearLayout) findViewById(R.id.lt_forget_gesture);
		 gestureTipLt1 = (LinearLayout) findViewById(R.id.gesture_tip_layout1);
		 loadingMainClt = (ConstraintLayout) findViewById(R.id.ctl_loading_main);
		 mTextOther = (TextView) findViewById(R.id.text_other_account);
		 mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
		 // The order matters: fingerView must run second so its visibility settings override the
		 // gesture layout.
		 obtainExtraData();
		fingerView();
		 setUpListeners();
	}

	private void setUpListeners() {
		// Tapping the fingerprint panel starts a new check, for example after the prompt was
		// cancelled.
		fingerRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check();

			}
		});

		// While switchBl is 1, a tap means forgotten gesture and leads to the login page. While it
		// is 0, a tap hides the fingerprint panel, shows the gesture panel through
		// obtainExtraData, builds the gesture view and sets switchBl to 1, so the next tap means
		// forgotten gesture.
		mTextForget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 忘记手势，跳转到登录页面
				if (switchBl != 0) {
					mySendEmptyMessage(MSG_GET_PROVING_SUC);
				} else {
					// 切换到手势
					fingerRl.setVisibility(View.GONE);
					obtainExtraData();
					GestureVerifyActivity();
					mTextForget.setText(getText(R.string.forget_gesture_code));
					switchBl = 1;
				}
			}
		});

		mTextOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching account simply opens the login page and finishes this screen.
				mySendEmptyMessage(MSG_GOTO_LOGIN);

			}
		});
	}

	// 指纹验证
	private void check() {
		// Below API 23 this method does nothing and posts no message.
		if (Build.VERSION.SDK_INT >= 23) {
			switch (FingerManager.checkSupport(LoadingActivity.this)){
				// 硬件不支持
				case DEVICE_UNSUPPORTED:
				// For these three results the fingerprint option is switched off in preferences
				// before opening the login page, so later launches no longer try fingerprint.
				case SUPPORT_WITHOUT_KEYGUARD:
				case SUPPORT_WITHOUT_DATA://无指纹数据
					SpUtils.setAllowFinger(this, false);
					mySendEmptyMessage(MSG_GOTO_LOGIN);
					break;
				case  SUPPORT:
					// 开始指纹识别
					FingerManager.build().setApplication(getApplication())
							.setTitle(getString(R.string.fingerprint_authenticate))
							.setDes(getString(R.string.press_fingerprint))
							.setNegativeText(getString(R.string.cancel))
							.setFingerCallback(new SimpleFingerCallback() {
								// A recognised finger posts MSG_GET_VERI_CODE_SUC, which makes the
								// handler start LoginThread.
								@Override
								public void onSucceed() {
									showToast(getString(R.string.suc));
									mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
								}

								@Override
								public void onFailed() {
									// A failed match only shows a toast; nothing is posted, so the
									// user stays on this screen.
									showToast(getString(R.string.finger_discern_not));
								}

								@Override
								public void onChange() {
									// When the enrolled fingerprints have changed, the stored
									// fingerprint data is refreshed and check runs again, which
									// checks support again and starts a new listener.
									FingerManager.updateFingerData(LoadingActivity.this);
									check();
								}
							})
							.create().startListener(this);
					break;

			}

		}
	}
	private void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onDestroy() {
		// Removes queued messages for these four codes before the activity goes away;
		// MSG_GET_VERI_CODE_SUC and MSG_GET_PROVING_SUC are not removed.
		if(myHandler!=null){
			myHandler.removeMessages(MSG_GOTO_LOGIN);
			myHandler.removeMessages(MSG_LOGIN_ERROR_OTHER);
			myHandler.removeMessages(MSG_LOGIN_ERROR_PSW_OR_ACCOUNT);
			myHandler.removeMessages(MSG_LOGIN_SUCCESS);
		}
		super.onDestroy();
	}
	/**
	 * Runs the blocking HTTPS calls off the main thread and writes into the shared
	 * RunStatus.userInfo. Every path posts exactly one handler message, either through
	 * mySendMessage at the end or from the Tuya callbacks after an early return.
	 */
	class LoginThread extends Thread
	{
		@Override
		public void run() {
			// Copies the saved credentials into RunStatus first, so MyHandler's MQTT setup sees
			// them even when the server response adds nothing.
			RunStatus.userInfo.account = SpUtils.getAccount(LoadingActivity.this);
			RunStatus.userInfo.psd = SpUtils.getPsd(LoadingActivity.this);
			RunStatus.userInfo.email = SpUtils.getEmail(LoadingActivity.this);
			Message msg =Message.obtain();
			try{
				Map<String,String> params = new HashMap<String,String>();
                // If the account is null, no user entry is added at all. Otherwise the account is
                // used unless it is empty or "null", in which case the email is used.
                if(RunStatus.userInfo.account!=null){
					if(!RunStatus.userInfo.account.equals("null")&&(RunStatus.userInfo.account!=null&&RunStatus.userInfo.account.length()>0))
					{
						params.put("user", RunStatus.userInfo.account);
					}else{
						params.put("user", RunStatus.userInfo.email);
					}
				}

                params.put("password",RunStatus.userInfo.psd);
                params.put("push", "2");
                params.put("company_id", "2");
                params.put("platform_id", "1");
				// The info field has the form MANUFACTURER:MODEL:Android RELEASE.
				String info = Build.MANUFACTURER + ":" + Build.MODEL + ":Android "+ Build.VERSION.RELEASE;
				params.put("info", info);
				String str = HttpsUtils.sendPostResquest(LoadingActivity.this,"/iot/login", params,"UTF-8");
				MyLog.i(TAG, "str length-->"+(str!=null?str.length():0));
				// A null or empty response skips all parsing and ends in MSG_LOGIN_ERROR_OTHER.
				if(str!=null&&str.length()>0)
				{

					String status = null;
					JSONObject jsonRoot = null;
					// A JSONException here is only printed, and status keeps any value already
					// read. So a "success" status with a missing user object still goes on to the
					// extra-info step with userInfo only partly filled.
					try{
						jsonRoot = new JSONObject(str);
						status = jsonRoot.getString("status");
						if("success".equals(status))
						{
							// Each field overwrites userInfo only when its key is present;
							// "mobile" replaces the stored account.
							JSONObject jsonObject = jsonRoot.getJSONObject("user");
							if(jsonObject.has("id"))
							{
								RunStatus.userInfo.id = jsonObject.getInt("id");
							}
							if(jsonObject.has("mobile"))
							{
								RunStatus.userInfo.account = jsonObject.getString("mobile");
							}
							if(jsonObject.has("city"))
							{
								RunStatus.userInfo.city = jsonObject.getString("city");
							}
							if(jsonObject.has("email"))
							{
								RunStatus.userInfo.email = jsonObject.getString("email");
							}
							if(jsonObject.has("device_count"))
							{
								RunStatus.userInfo.deviceCount = jsonObject.getInt("device_count");
							}

							if(jsonObject.has("allow_share")){
								RunStatus.userInfo.allowshare = jsonObject.getBoolean("allow_share");
							}
							if(jsonObject.has("user_devices"))
							{
								JSONArray jsonArray = jsonObject.getJSONArray("user_devices");
								HttpsUtils.parseUserdevicelist(LoadingActivity.this,jsonArray);
							}
							// The presence of the "event" key alone sets hasNewShare, whatever its
							// value.
							if(jsonObject.has("event")){
								RunStatus.userInfo.hasNewShare = true;
							}else{
								RunStatus.userInfo.hasNewShare = false;
							}
							if(jsonObject.has("token"))
							{
								RunStatus.userInfo.loginToken = jsonObject.getString("token");
							}

						}
					}catch(JSONException e)
					{
						e.printStackTrace();
					}

							// The second request, with type tuya, returns the Tuya credentials and
							// the device list that decides which Tuya home is current.
							if("success".equals(status))
							{
								Map<String,String> params2 = new HashMap<String,String>();
								params2.put("type", "tuya");

								String strExtraInfoGet = HttpsUtils.sendPostResquest(LoadingActivity.this,"/iot/extra_info_get", params2,"UTF-8");
								MyLog.i(TAG, "strExtraInfoGet length-->"+(strExtraInfoGet!=null?strExtraInfoGet.length():0));
								JSONObject jsonExtraInfoGet  = null;
								if(strExtraInfoGet !=null&&strExtraInfoGet.length()> 0)
								{
									// Unlike the first parse, a JSONException here reaches the
									// outer catch and ends in MSG_LOGIN_ERROR_OTHER.
									jsonExtraInfoGet = new JSONObject(strExtraInfoGet);
									status = jsonExtraInfoGet.getString("status");
									if("success".equals(status))
									{
										RunStatus.userInfo.tuyaAcc = jsonExtraInfoGet.getString("tuya_user");
										RunStatus.userInfo.tuyaPsd = jsonExtraInfoGet.getString("tuya_pwd");
										// The list is replaced on every login; isActivieHomeId
										// scans it later from the home-list callback.
										RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();
										JSONArray jsonArray = jsonExtraInfoGet.getJSONArray("devicelist");
										for(int i=0; jsonArray!=null&&i<jsonArray.length(); i++)
										{
											TuyaHjjdDevBean bean = new TuyaHjjdDevBean();

                                            bean.sn = jsonArray.getJSONObject(i).getString("sn");//获取对应的sn信息

											// tuyaDevId is null when the entry has no tuya_device
											// key.
											if(jsonArray.getJSONObject(i).has("tuya_device")){bean.tuyaDevId = jsonArray.getJSONObject(i).getString("tuya_device");} else bean.tuyaDevId = null;

                                            // A missing key sets tuyaHomeId to 0. A key that is
                                            // present but JSON null leaves the field unassigned
                                            // here.
                                            if(jsonArray.getJSONObject(i).has("tuya_home_id")){
												if(!jsonArray.getJSONObject(i).isNull("tuya_home_id"))
												{
													bean.tuyaHomeId = jsonArray.getJSONObject(i).getLong("tuya_home_id");
												}
											} else {bean.tuyaHomeId = 0L;}

											// tuya_rotation_angle is required: if it is missing,
											// getInt throws and the whole login ends as
											// MSG_LOGIN_ERROR_OTHER.
											bean.angle = jsonArray.getJSONObject(i).getInt("tuya_rotation_angle");
											MyLog.i("tuyaDevId", TAG + "\t\tbean.sn"+ bean.sn+ "\t\ttuyaDevId-->"+bean.tuyaDevId);
											RunStatus.userInfo.tuyaHjjdDevBeans.add(bean);
										}
										//login
										TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", RunStatus.userInfo.tuyaAcc, RunStatus.userInfo.tuyaPsd, false,
												new IUidLoginCallback() {
													@Override
													public void onSuccess(User user, long homeId) {
														MyLog.i(TAG,"tuya homeId="+ homeId);
														// Homes are queried only while
														// RunStatus.currentHomeId is still 0; otherwise
														// success is posted at once.
														if(RunStatus.currentHomeId == 0L)
														{
															TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback(){

																@Override
																public void onSuccess(List<HomeBean> homeBeans) {
																	// A home whose ID matches a device bean becomes
																	// currentHomeId, and with several matches the last
																	// one wins; its details are fetched only for
																	// logging. Homes that do not match and whose
																	// getHomeStatus() is 2 are dismissed.
																	for(HomeBean homeBean : homeBeans)
																	{
																		if(isActivieHomeId(homeBean.getHomeId()))
																		{
																			tuyaInterfaceHaveReturn = false;
																			RunStatus.currentHomeId = homeBean.getHomeId();
																			MyLog.i(TAG,"TUYA  RunStatus.currentHomeId = homeBean.getHomeId() ==> "
																					+ "HomeId="+ homeBean.getHomeId());
																			TuyaHomeSdk.newHomeInstance(homeBean.getHomeId())
																					.getHomeDetail(new ITuyaHomeResultCallback() {
																				@Override
																				public void onSuccess(HomeBean bean) {
																					MyLog.i(TAG,"TUYA 获取家庭详细信息成功==> "
																							+ "HomeId="+ bean.getHomeId() +" HomeStatus = "
																									+ bean.getHomeStatus() + " isAdmin = "
																									+ bean.isAdmin() +" getDeviceList().size() = "+bean.getDeviceList().size());
																					for(int i=0; i<bean.getDeviceList().size(); i++)
																					{
																						MyLog.i(TAG,"TUYA 获取家庭详细信息成功 ==> " + "getDeviceList.devId = " + bean.getDeviceList().get(i).devId);
																						MyLog.i(TAG,"TUYA 获取家庭详细信息成功 ==> " + "getDeviceList.name = " + bean.getDeviceList().get(i).name);
																					}
																					tuyaInterfaceHaveReturn = true;
																				}

																				@Override
																				public void onError(String errorCode, String errorMessage) {
																					MyLog.e(TAG,"TUYA 获取家庭详细信息失败！！！！errorCode=" + errorCode + ",error="+ errorMessage );
																					tuyaInterfaceHaveReturn = true;
																				}
																			});
																		}
																		else
																		{
																			if(homeBean.getHomeStatus() == 2)
																			{
																				TuyaHomeSdk.newHomeInstance(homeBean.getHomeId())
																						.dismissHome(new IResultCallback() {
																							@Override
																							public void onSuccess() {
																								MyLog.i(TAG,"tuya 删除家庭成功");
																							}
																							@Override
																							public void onError(String errorCode, String error) {
																								MyLog.e(TAG,"tuya删除家庭失败");
																							}
																						});
																			}
																		}
																	}
																	// Posted once the loop ends, without waiting for the
																	// getHomeDetail or dismissHome callbacks.
																	mySendEmptyMessage(MSG_LOGIN_SUCCESS);
																}

																@Override
																public void onError(String errorCode, String error) {
																	MyLog.e(TAG,"TUYA 获取家庭列表失败！！！！errorCode=" + errorCode + ",error="+ error );
																	// A failure to list homes still counts as a
																	// successful login.
																	mySendEmptyMessage(MSG_LOGIN_SUCCESS);
																}
															});


														}
														else
														{
															mySendEmptyMessage(MSG_LOGIN_SUCCESS);
														}
													}

													@Override
													public void onError(String code, String error) {
														MyLog.e(TAG,"tuya 注册失败，错误码 code:"+code+",错误信息："+ error);
														// A failed Tuya login sends the user back to the
														// login page with the network toast.
														mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
													}
												}
										);
										// The return skips the final mySendMessage, because the
										// callbacks above post the result instead.
										return;
									}
									else{
										mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
										return;
									}

								}

								else{
									mySendEmptyMessage(MSG_LOGIN_ERROR_OTHER);
									return;
								}
							}else{
								if("failure".equals(status))
								{
									// The response is parsed again because jsonRoot may still be
									// null if the first parse failed.
									jsonRoot =  new JSONObject(str);
									try {
										int erCode = jsonRoot.getInt("code");
										// Code 2 is the wrong-credentials case, as on the login
										// page. Any other code, or a missing code, becomes the
										// generic error.
										if(erCode == 2)//用户名和密码不匹配
										{
											msg.what = MSG_LOGIN_ERROR_PSW_OR_ACCOUNT;
										}
										else
											msg.what = MSG_LOGIN_ERROR_OTHER;
										// For example, code 5 gives MSG_LOGIN_ERROR_OTHER with
										// arg1 set to 5.
										msg.arg1 = erCode;
									} catch (Exception e) {
										msg.what = MSG_LOGIN_ERROR_OTHER;
									}

								}
								else {
									// Any other status, including null after a parse failure, is
									// treated as a generic error.
									msg.what = MSG_LOGIN_ERROR_OTHER;
								}

							}

						}
						else
						{
							msg.what = MSG_LOGIN_ERROR_OTHER;
						}

			}catch (Exception e)
			{
				e.printStackTrace();
				// Network failures and required JSON fields that are missing all end here as the
				// generic error.
				msg.what = MSG_LOGIN_ERROR_OTHER;
			}
			mySendMessage(msg);
		}

	}

	/**
	 * Linear scan over the device beans. For example, with bean home IDs {0, 123}, the value 123
	 * returns true and 456 returns false.
	 */
	private boolean isActivieHomeId(long homeId)
	{
		for(TuyaHjjdDevBean bean : RunStatus.userInfo.tuyaHjjdDevBeans)
		{
			if(bean.tuyaHomeId == homeId)return true;
		}
		return false;
	}
	/*****
	 *显示手势验证界面
	 */
	private void GestureVerifyActivity() {

		// Each call builds a new gesture view and attaches it to mGestureContainer. On success the
		// drawn line is cleared with 0 and MSG_GET_VERI_CODE_SUC is posted; on failure it is
		// cleared with 1300L and the error tip is shown with a shake animation.
		mGestureContentView = new GestureContentView(this, true,new GestureDrawline.GestureCallBack() {
					@Override
					public void checkedSuccess() {
						mGestureContentView.clearDrawlineState(0);
						Toast.makeText(LoadingActivity.this,getString(R.string.suc),Toast.LENGTH_SHORT).show();
						mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
					}

					@Override
					public void checkedFail() {
						mGestureContentView.clearDrawlineState(1300L);
						mTextTip.setVisibility(View.VISIBLE);
						mTextTip.setText(Html.fromHtml(getString(R.string.gesture_psd_error)));
						Animation animation = AnimationUtils.loadAnimation(LoadingActivity.this,R.anim.shake);
						mTextTip.startAnimation(animation);
					}

					@Override
					public void onGestureCodeInput(String inputCode) {

					}
				}

		);
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
	}
}
