/*
 * Shows where the code was sent, takes the code through a Verificationcode view, and passes the
 * account and code to RegistActivity once input is complete. It reads the same per-flow RunStatus
 * account and send time as RegistGetVerCodeActivity. It runs its own once-per-second countdown on
 * the resend link, which stays unclickable until the countdown ends and then clears that flow's
 * RunStatus. The back button and both resend links return to RegistGetVerCodeActivity with the
 * account and finish this screen.
 */
package com.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.common.R;
import com.common.config.RunStatus;
import com.common.utils.Utils;
import com.common.view.Verificationcode;

import java.lang.ref.WeakReference;
import java.text.ParseException;

public class RegistInputVerCodeActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG = RegistInputVerCodeActivity.class.getSimpleName();

	private static final int MSG_UPDATE_TIEM = 5;

	private Verificationcode verificationcode =null;
	private Button backBtn = null;
	private Button nextBtn = null ;
	private TextView noReciveBtn = null;
	private TextView infoTv = null;
	private TextView goGetVercodeTv = null;
	private boolean isFromForgotPsd = false;
	private int count = 0;

	private String acc;
	private String verCode;

	private MyHandler myHandler = null;

	/**
	 * verCode prefills the code view when non-null; RegistGetVerCodeActivity passes null, so the
	 * view starts empty.
	 */
	public static void startActivity(Activity activity, boolean isFromForgotPsd, String acc , String verCode) {
		Intent intent = new Intent(activity, RegistInputVerCodeActivity.class);
		intent.putExtra("isFromForgotPsd", isFromForgotPsd);
		intent.putExtra("acc", acc);
		intent.putExtra("verCode", verCode);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_inputvercode);
		// The handler is created before initView, because initView may call getTimeCount, which
		// posts to it.
		myHandler = new MyHandler(this);

		isFromForgotPsd = getIntent().getBooleanExtra("isFromForgotPsd",false);
		acc = getIntent().getStringExtra("acc");
		verCode = getIntent().getStringExtra("verCode");
		initView();
		if (verCode != null){
			verificationcode.setCode(verCode);
		}
	}

	private void initView() {
		verificationcode =  (Verificationcode)findViewById(R.id.verification_code);
		backBtn = (Button)findViewById(R.id.btn_back);
		nextBtn = (Button)findViewById(R.id.btn_next);
		infoTv = (TextView)findViewById(R.id.tv_phone_info);
		goGetVercodeTv = (TextView)findViewById(R.id.tv_to_getcode);
		noReciveBtn = (TextView)findViewById(R.id.tv_to_getcode_info);
		String type = getString(R.string.phone);

		// The account shown and passed on is the stored account of this flow, when set,
		// overriding the intent extra.
		String stored = isFromForgotPsd ? RunStatus.accountCodeForget : RunStatus.accountCode;
		if (stored != null) {
			acc = stored;
		}

		// The email label is chosen if the account shown is an email.
		if (Utils.isEmailAddr(acc)){
			type = getString(R.string.emai);
		}
		infoTv.setText(getString(R.string.user_verifTips, type,acc));
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		goGetVercodeTv.setOnClickListener(this);
		noReciveBtn.setOnClickListener(this);

		// verCode is set only when the view reports a complete code and is reset on any further
		// input. As a result, Next is visible just while a full code is held.
		verificationcode.setOnInputListener(new Verificationcode.OnInputListener() {
			@Override
			public void onSucess(String code) {
				verCode = code;
				if (nextBtn.getVisibility() != View.VISIBLE){
					nextBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onInput() {
				verCode = null;
				if (nextBtn.getVisibility() == View.VISIBLE){
					nextBtn.setVisibility(View.GONE);
				}
			}
		});
		// Next starts hidden until the first complete code is entered.
		nextBtn.setVisibility(View.GONE);
		// When this flow has a pending send time, the resend link is greyed and made unclickable,
		// and the countdown starts from that time.
		if (isFromForgotPsd){
			if (RunStatus.timeObtainCodeForget > 0) {
				try {
					goGetVercodeTv.setClickable(false);
					goGetVercodeTv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
					getTimeCount(RunStatus.timeObtainCodeForget);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}else {
			if (RunStatus.timeObtainCode > 0){
				try {
					goGetVercodeTv.setClickable(false);
					goGetVercodeTv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
					getTimeCount(RunStatus.timeObtainCode);
				} catch (ParseException e) {
					e.printStackTrace();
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
		// This uses the same arithmetic as the other screen: for example, a reported difference of
		// 20 gives 40, and the first tick shows 39.
		count = (int) (60 - Utils.getDateDifference(formatStr, time, endTime));
		if(myHandler != null) {
			myHandler.sendEmptyMessage(MSG_UPDATE_TIEM);
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	private void doBack(){
		// The current acc is passed back so the previous screen prefills it and ticks the privacy
		// checkbox.
		RegistGetVerCodeActivity.startActivity(this,isFromForgotPsd , acc);
		finish();
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()){
			case R.id.btn_back:{
				doBack();
			}
			break;
			case R.id.btn_next:{
				// verCode is non-null here because Next becomes visible only after onSucess.
				RegistActivity.startActivity(this,isFromForgotPsd,acc,verCode);
				finish();
			}
			break;
			case R.id.tv_to_getcode:{
				doBack();
			}
			break;
			case R.id.tv_to_getcode_info:{
				doBack();
			}
			break;
			default:
		}
	}

	@Override
	protected void onDestroy() {
		// Removing queued ticks stops the countdown from running on a destroyed screen.
		if(myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly so pending ticks do not keep a finished screen alive.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<RegistInputVerCodeActivity> activityRef = null;

		public MyHandler(RegistInputVerCodeActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (this.activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
				case MSG_UPDATE_TIEM: {
					// Each tick lowers count and reschedules itself one second later while count
					// stays positive. At zero, the link is re-enabled and this flow's RunStatus is
					// cleared, so going back leads to a fresh request.
					activityRef.get().count--;
					if (activityRef.get().count > 0) {
						String btnStr = activityRef.get().getString(R.string.get_veri_code_again)+"("+activityRef.get().count+activityRef.get().getString(R.string.second)+")";
						activityRef.get().goGetVercodeTv.setText(btnStr);
						this.sendEmptyMessageDelayed(MSG_UPDATE_TIEM, 1000);
					} else {
						RegistInputVerCodeActivity activity = activityRef.get();
						activity.goGetVercodeTv.setText(activityRef.get().getString(R.string.get_veri_code_again));
						activity.goGetVercodeTv.setClickable(true);
						activity.goGetVercodeTv.setTextColor(activity.getResources().getColor(R.color.tab_text_color_selector));
						if (!activity.isFromForgotPsd){
							RunStatus.timeObtainCode = 0;
							RunStatus.accountCode = null;
						}else {
							RunStatus.accountCodeForget = null;
							RunStatus.timeObtainCodeForget = 0;
						}
					}
				}
			}
		}
	}
}
