/*
 * Collects a phone number or email address, asks the server at /iot/captcha to send a verification
 * code to it, and then opens RegistInputVerCodeActivity. The same screen serves both the sign-up
 * flow and the forgotten-password flow, chosen by the isFromForgotPsd extra. The request runs on a
 * background thread and reports back through MyHandler, which also drives a once-per-second resend
 * countdown on the button. Static RunStatus fields hold the account and send time of the last
 * successful request for each flow. While that time is non-zero, the same account skips a new
 * request, until the countdown clears those fields.
 */
package com.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistGetVerCodeActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG = RegistGetVerCodeActivity.class.getSimpleName();

	/**
	 * These are the message codes posted to MyHandler. MSG_GET_VERI_CODE_FAIL carries an error
	 * code in arg1: -1 when there is no response body, and -2 when the body lacks the expected
	 * fields or fails to parse; otherwise it is the server's numeric code.
	 */
	private static final int MSG_GET_VERI_CODE_SUC = 1;
	private static final int MSG_GET_VERI_CODE_FAIL = 2;
	private static final int MSG_UPDATE_TIEM = 5;
	private EditText accountEt = null;
	/**
	 * Holds the account only while the field text looks like an email or phone number, because the
	 * text watcher resets it to null otherwise. The click handler re-reads it from the field
	 * before use.
	 */
	private String account = null;
	private Button getVerCodeBtn = null;
	private CheckBox checkBox = null;
	private TextView privacyTv = null;
	private TextView titleTv = null;
	private RelativeLayout privacyRl = null;
	private Button backBtn = null;
	private MyHandler myHandler = null;
	private boolean isFromForgotPsd = false;
	/**
	 * Seconds left in the resend countdown; getTimeCount sets it and each MSG_UPDATE_TIEM lowers
	 * it by one.
	 */
	private int count = 0;

	/**
	 * A non-null account prefills the field and ticks the privacy checkbox;
	 * RegistInputVerCodeActivity passes its account here when going back.
	 */
	public  static void startActivity(Activity activity, boolean isFromForgotPsd , String account){
		Intent intent = new Intent(activity, RegistGetVerCodeActivity.class);
		intent.putExtra("isFromForgotPsd", isFromForgotPsd);
		intent.putExtra("acc", account);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist_getvercode);

		isFromForgotPsd = getIntent().getBooleanExtra("isFromForgotPsd" , false);
		account = getIntent().getStringExtra("acc");

		accountEt = (EditText)findViewById(R.id.et_account);
		backBtn = (Button)findViewById(R.id.btn_back);
		getVerCodeBtn = (Button)findViewById(R.id.btn_get_vercode);
		checkBox = (CheckBox)findViewById(R.id.checkbox);
		privacyTv = (TextView)findViewById(R.id.tv_privacy);
		titleTv = (TextView)findViewById(R.id.tv_title);
		privacyRl = (RelativeLayout)findViewById(R.id.rl_privacy);
		// In the forgotten-password flow the screen is retitled and the privacy row is hidden, and
		// getGetVercode and onClick skip the checkbox check.
		if (isFromForgotPsd){
			titleTv.setText(getString(R.string.forget));
			privacyRl.setVisibility(View.GONE);
		}
		// The button starts disabled; checkEditStatus, run from the text watcher and from onStart,
		// enables it once the account is valid or already has a pending code.
		getVerCodeBtn.setEnabled(false);
		getVerCodeBtn.setClickable(false);
		/*
		 *  上一个页面输入了账号返回时就带上上次的账号
		  */
		getTimeDownCode();
		privacyTv.setOnClickListener(this);
		getVerCodeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		// myHandler must exist before onStart, whose checkEditStatus call may post or remove
		// countdown messages.
		myHandler = new MyHandler(this);

	}



	/**
	 * 填充账号输入框并监听账号输入
     */
	private void getTimeDownCode() {
		// With no account passed in, the field is refilled from the current flow's RunStatus
		// account when its send time is non-zero. This way a return within the countdown shows the
		// same account.
		if (account == null){
			checkBox.setChecked(false);
			if (!isFromForgotPsd) {
				if (RunStatus.timeObtainCode > 0){
					accountEt.setText(RunStatus.accountCode);
					account = RunStatus.accountCode;
				}else {
					accountEt.setText("");
					getVerCodeBtn.setText(getText(R.string.get_veri_code));
				}
			}else {
				if (RunStatus.timeObtainCodeForget > 0){
					accountEt.setText(RunStatus.accountCodeForget);
					account = RunStatus.accountCodeForget;
				}else {
					accountEt.setText("");
					getVerCodeBtn.setText(getText(R.string.get_veri_code));
				}
			}
			getVerCodeBtn.setText(getText(R.string.next));
		}else {
			checkBox.setChecked(true);
			accountEt.setText(account);
		}
		// The watcher is attached after the field is filled, so the setText calls above do not
		// trigger it.
		accountEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (Utils.isEmailAddr(accountEt.getText().toString()) ||Utils.isPhoneNum(accountEt.getText().toString())) {
					account = accountEt.getText().toString();
				}else {
					account = null;
				}
				// The raw text is passed on because account may already have been reset to null
				// for invalid input.
				checkEditStatus(s.toString());
			}
		});
	}

	/**
	 * Sets the button state for the current flow. If a code is pending and the account matches,
	 * the button becomes an enabled Next and the countdown stops. If a code is pending for a
	 * different valid account, the button is disabled and the countdown restarts from the stored
	 * time. With no code pending, the button is enabled exactly when the text is an email or phone
	 * number. Example: after a code is sent to A, typing B disables the button, and retyping A
	 * turns it back into Next.
	 */
	private void checkEditStatus(String s) {
		if (!isFromForgotPsd) {
			if (RunStatus.timeObtainCode > 0){
				if (RunStatus.accountCode.equals(account)){
					getVerCodeBtn.setEnabled(true);
					getVerCodeBtn.setText(getText(R.string.next));
					getVerCodeBtn.setTextColor(getResources().getColor(R.color.title_bg_color));
					// Removing queued ticks stops the countdown from overwriting the Next label.
					myHandler.removeMessages(MSG_UPDATE_TIEM);
				}else {
					try {
						getVerCodeBtn.setEnabled(false);
						getVerCodeBtn.setTextColor(getResources().getColor(R.color.white));
						if (Utils.isEmailAddr(account) ||Utils.isPhoneNum(account)) {
							getTimeCount(RunStatus.timeObtainCode);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}else {
				if (Utils.isEmailAddr(s) ||Utils.isPhoneNum(s)){
					getVerCodeBtn.setEnabled(true);
					getVerCodeBtn.setOnClickListener(this);
					getVerCodeBtn.setTextColor(getResources().getColor(R.color.title_bg_color));
				}else {
					getVerCodeBtn.setEnabled(false);
					getVerCodeBtn.setTextColor(getResources().getColor(R.color.white));
				}
			}
		}else {
			if (RunStatus.timeObtainCodeForget > 0){
				if (RunStatus.accountCodeForget.equals(account)){
					getVerCodeBtn.setEnabled(true);
					getVerCodeBtn.setText(getText(R.string.next));
					getVerCodeBtn.setTextColor(getResources().getColor(R.color.title_bg_color));
					myHandler.removeMessages(MSG_UPDATE_TIEM);
				}else {
					try {
						getVerCodeBtn.setEnabled(false);
						getVerCodeBtn.setTextColor(getResources().getColor(R.color.white));
						if (Utils.isEmailAddr(account) ||Utils.isPhoneNum(account)) {
							getTimeCount(RunStatus.timeObtainCodeForget);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}else {
				if (Utils.isEmailAddr(s) ||Utils.isPhoneNum(s)){
					getVerCodeBtn.setEnabled(true);
					getVerCodeBtn.setTextColor(getResources().getColor(R.color.title_bg_color));
				}else {
					getVerCodeBtn.setEnabled(false);
					getVerCodeBtn.setTextColor(getResources().getColor(R.color.white));
				}
			}
		}
	}

	/**
	 * 计算剩余时间
	 * @param time 获取验证码的时间
     */
	private void getTimeCount(long time) throws ParseException {
		String formatStr = "yyyyMMddHHmmss";
		long endTime = Utils.getDateFormat(formatStr);
		// count is 60 minus the difference Utils.getDateDifference reports between the stored send
		// time and now. For example, a difference of 20 gives 40, and the first tick shows 39.
		count = (int) (60 - Utils.getDateDifference(formatStr, time, endTime));
		// The first tick is posted immediately, and the handler decrements before showing the
		// value.
		mySendEmptyMessage(MSG_UPDATE_TIEM);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Re-evaluates the button every time the screen becomes visible, because the countdown
        // here or on the code-entry screen may have cleared RunStatus in the meantime.
        checkEditStatus(account);
    }

    @Override
	protected void onDestroy() {
		dismissWaitingDialog();
		// Removes queued messages and nulls the handler. After this, the worker thread's late
		// results are dropped by mySendMessage instead of reaching a finished activity.
		if(myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * 判断发送验证码的账号发送验证码
	 */
	private void getGetVercode(){
		// Stops before any network work when the privacy box is unticked in sign-up, or when no
		// valid account is held.
		if (!isFromForgotPsd && !checkBox.isChecked()){
			showToast(this,getString(R.string.read_privacy));
			return;
		}
		if (account == null || account.length() <= 0){
			showToast(this, R.string.str_account_input_hint);
			return;
		}
		showWaitingDialog();
		// The network call runs off the main thread. Each outcome, success or failure, is posted
		// to the handler so that the views are touched only on the thread that created it.
		new Thread(){
			@Override
			public void run() {
				HashMap<String,String> jsonMap = new HashMap<>();
				jsonMap.put("user",account);
				jsonMap.put("company_id","2");
				String result = HttpsUtils.sendPostResquest(RegistGetVerCodeActivity.this,"/iot/captcha",jsonMap,"UTF-8");
				if (result != null && result.length() > 0){
					try {
						JSONObject json = new JSONObject(result);
                        if (json.has("status")) {
                            // Only a status of "success" records the send time and account for the
                            // current flow. These RunStatus writes happen on the worker thread
                            // before the success message is posted.
                            if ("success".equals(json.getString("status"))) {
								if (isFromForgotPsd){
									RunStatus.timeObtainCodeForget =  Utils.getDateFormat("yyyyMMddHHmmss");
									RunStatus.accountCodeForget = account;
								}else {
									RunStatus.timeObtainCode =  Utils.getDateFormat("yyyyMMddHHmmss");
									RunStatus.accountCode = account;
								}
                                mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);

                            } else {
                                if (json.has("code")) {
                                    // A non-numeric code makes Integer.valueOf throw, and the
                                    // generic catch below reports it as -2.
                                    int res = Integer.valueOf(json.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_GET_VERI_CODE_FAIL;
                                    msg.arg1 = res;
                                    mySendMessage(msg);
                                } else {
                                    MyLog.e(TAG, "https请求为返回code字段");
									Message msg = new Message();
                                    msg.what = MSG_GET_VERI_CODE_FAIL;
                                    msg.arg1 = -2;
                                    mySendMessage(msg);
                                }
                            }
						} else {
                            MyLog.e(TAG, "https请求为返回status字段");
							Message msg = new Message();
                            msg.what = MSG_GET_VERI_CODE_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = MSG_GET_VERI_CODE_FAIL;
						msg.arg1 = -2;
						mySendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();

						Message msg = new Message();
						msg.what = MSG_GET_VERI_CODE_FAIL;
						msg.arg1 = -2;
						mySendMessage(msg);
					}
				}else {
					// A null or empty response is reported as -1.
					int errorCode = -1;
					Message msgg = new Message();
					msgg.arg1 = errorCode;
					msgg.what = MSG_GET_VERI_CODE_FAIL;
					mySendMessage(msgg);
				}
			}
		}.start();

	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	/**
	 * Back always opens LoginActivity and finishes this screen, instead of returning to whatever
	 * screen came before.
	 */
	private void doBack(){
		Intent intent = new Intent(RegistGetVerCodeActivity.this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){

			case R.id.btn_get_vercode: {
				if (Utils.IsHaveInternet(this)) {
					if (!isFromForgotPsd && !checkBox.isChecked()){
						showToast(this,getString(R.string.read_privacy));
						return;
					}
					account = accountEt.getText().toString();
					if (!Utils.isEmailAddr(account) && !Utils.isPhoneNum(account)) {
						showToast(this, R.string.enter_phone_email);
						return;
					}
					// If the same flow already has a pending code for this account, the server
					// call is skipped and the app goes straight to code entry.
					if ((RunStatus.timeObtainCodeForget > 0 && RunStatus.accountCodeForget.equals(account) && isFromForgotPsd) || (RunStatus.timeObtainCode > 0 && RunStatus.accountCode.equals(account) && !isFromForgotPsd)){
						mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
						return;
					}
					getGetVercode();
				}else {
					showToast(this,getString(R.string.net_unavailable));
				}
			}
			break;
			case R.id.btn_back:{
				doBack();
			}
			break;
			case R.id.tv_privacy:{
				Intent intent = new Intent(RegistGetVerCodeActivity.this,PrivacyPolicyActivity.class);
				startActivity(intent);
			}
			break;
			default:
		}
	}

	/**
	 * Copying the field into a local keeps a concurrent onDestroy from nulling it between the
	 * check and the send; once the handler is null, messages are dropped.
	 */
	private void mySendMessage(final Message msg) {
		MyHandler myHandler = this.myHandler;
		if (myHandler != null) {
			myHandler.sendMessage(msg);
		}
	}
	private void mySendEmptyMessage(final int what) {
		MyHandler myHandler = this.myHandler;
		if (myHandler != null) {
			myHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive. Every
	 * message dismisses the waiting dialog first.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<RegistGetVerCodeActivity> activityRef = null;

		public MyHandler(RegistGetVerCodeActivity activity) {
			this.activityRef = new WeakReference<RegistGetVerCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (this.activityRef.get() == null) {
				return;
			}
			activityRef.get().dismissWaitingDialog();
			switch (msg.what) {
				case MSG_GET_VERI_CODE_SUC: {
					RegistInputVerCodeActivity.startActivity(activityRef.get(), activityRef.get().isFromForgotPsd , activityRef.get().account,null);
					activityRef.get().finish();
				}
				break;
				case MSG_GET_VERI_CODE_FAIL: {
					// After a failure the button becomes clickable again, and ErrorCode turns arg1
					// into the toast text.
					activityRef.get().getVerCodeBtn.setClickable(true);
					activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
				}
				break;
				case MSG_UPDATE_TIEM: {
					// Clearing queued ticks before rescheduling leaves only one tick pending, even
					// if getTimeCount posted another while one was queued.
					activityRef.get().myHandler.removeMessages(MSG_UPDATE_TIEM);
					activityRef.get().count--;
					// While count stays positive, the label shows the seconds left and another
					// tick is scheduled one second later; for example, 40 becomes 39.
					if (activityRef.get().count > 0) {
						String btnStr = activityRef.get().getString(R.string.get_veri_code_again)+"("+activityRef.get().count+activityRef.get().getString(R.string.second)+")";
						activityRef.get().getVerCodeBtn.setText(btnStr);
						this.sendEmptyMessageDelayed(MSG_UPDATE_TIEM, 1000);
					} else {
						RegistGetVerCodeActivity activity = activityRef.get();
						activity.getVerCodeBtn.setText(activityRef.get().getString(R.string.get_veri_code_again));
						activity.getVerCodeBtn.setEnabled(true);
						activity.getVerCodeBtn.setTextColor(activity.getResources().getColor(R.color.title_bg_color));
						// Ending the countdown clears this flow's RunStatus, so the next tap sends
						// a new request instead of skipping to code entry.
						if (!activity.isFromForgotPsd){
							RunStatus.timeObtainCode = 0;
							RunStatus.accountCode = null;
						}else {
							RunStatus.accountCodeForget = null;
							RunStatus.timeObtainCodeForget = 0;
						}
					}
				}
				break;
				default:{
                }break;
			}
		}
	}
}
