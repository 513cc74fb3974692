/*
 * Two background threads post form data with HttpsUtils: one asks for a code for acc, and the
 * other sends the typed code. Each reports back to MyHandler through sendFail or
 * mySendEmptyMessage. The handler makes all the UI changes. It starts the once-per-second
 * countdown after a code is sent, turns the button back on after a failure or when the countdown
 * ends, and after a successful cancellation clears RunStatus.timeCancelCode and starts the logout
 * chain. A new code is requested only while RunStatus.timeCancelCode is not positive, and the end
 * of the countdown resets it to 0.
 */
package com.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.R;
import com.common.application.MainApplication;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Cancels the account: a verification code is sent to the account's phone (or, without one, its
 * email), and the code confirms the cancellation on the server. The app then logs out. The
 * countdown's start lives in RunStatus.timeCancelCode, so reopening the screen resumes it.
 */
public class UserDestroyActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = UserDestroyActivity.class.getSimpleName();

    /**
     * Message kinds for MyHandler. A failure carries an error code in arg1: -1 for an empty reply,
     * -2 for a reply that cannot be read or has no code, and otherwise the server's own code.
     */
    private static final int MSG_GET_VERI_CODE_SUC = 1;
    private static final int MSG_GET_VERI_CODE_FAIL = 2;
    private static final int MSG_DESTROY_SUC = 3;
    private static final int MSG_DESTROY_FAIL = 4;
    private static final int MSG_UPDATE_TIEM = 5;

    /**
     * Length of the countdown before a new code may be requested; the handler counts it down by
     * one for each tick.
     */
    private final int MAX_VERI_CODE_SEC = 60;
    private Button backBtn, veriCodeBtn, okBtn;
    private EditText veriCodeEt;
    private TextView accountTv, verifTipsTv;
    // where the code goes: the phone number, or the email when no phone is bound
    private String acc;
    /**
     * Label for where the code went, either the phone or the email string; it is formatted into
     * the tips text next to acc.
     */
    private String phoneEmailStr;
    private String veriCode;
    /**
     * Countdown steps left. Each tick decrements it before showing it, so a value of 60 first
     * shows 59.
     */
    private int count;
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_destroy);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages stops the countdown ticks. The send time stays in
        // RunStatus.timeCancelCode, so a new instance of this screen picks the countdown up again.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initView() {
        myHandler = new MyHandler(this);
        backBtn = findViewById(R.id.btn_back);
        accountTv = findViewById(R.id.tv_account);
        verifTipsTv = findViewById(R.id.tv_verifTips);
        veriCodeEt = findViewById(R.id.et_verification_code);
        veriCodeBtn = findViewById(R.id.btn_veri_code);
        okBtn = findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        veriCodeBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // The text "null" counts as no phone, as on the account tab.
        acc = SpUtils.getAccount(this);
        if (acc == null || acc.length() == 0 || acc.equals("null")) {
            acc = SpUtils.getEmail(this);
            phoneEmailStr = getString(R.string.emai);
        } else {
            phoneEmailStr = getString(R.string.phone);
        }
        accountTv.setText(acc);

        // A positive send time means a countdown from an earlier visit is still running, so the
        // button stays disabled and the countdown resumes instead of starting over.
        if (RunStatus.timeCancelCode > 0) {
            try {
                getTimeCount(RunStatus.timeCancelCode);
                veriCodeBtn.setClickable(false);
                veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_ver_code_inactive);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes the countdown from the time the last code was sent.
     */
    private void getTimeCount(long time) throws ParseException {
        String format = "yyyyMMddHHmmss";
        // The difference from Utils.getDateDifference between the stored send time and now is
        // taken off the limit. A difference of 20 leaves count at 40, and the first tick shows 39.
        // A difference above the limit makes count negative, so the first tick ends the countdown
        // at once and clears the stored time.
        long v = Utils.getDateDifference(format, time, Utils.getDateFormat(format));
        count = (int) (MAX_VERI_CODE_SEC - v);
        // Uses the same message as a fresh send, so the tips text is shown again along with the
        // ticks.
        mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
    }

    private void getVeriCode() {
        // The button is disabled before the request. Only a failure message or the end of the
        // countdown turns it back on.
        count = MAX_VERI_CODE_SEC;
        veriCodeBtn.setClickable(false);
        veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_ver_code_inactive);
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("user", acc);
                params.put("company_id", "2");
                String res = HttpsUtils.sendPostResquest(UserDestroyActivity.this, HttpsUtils.PATH_GET_VERI_CODE, params, "UTF-8");
                // An empty or missing reply is reported as code -1.
                if (res == null || res.length() == 0) {
                    sendFail(MSG_GET_VERI_CODE_FAIL, -1);
                    return;
                }
                try {
                    JSONObject object = new JSONObject(res);
                    if ("success".equals(object.optString("status"))) {
                        // The send time is stored only on success, so a failed request leaves no
                        // countdown to resume.
                        RunStatus.timeCancelCode = Utils.getDateFormat("yyyyMMddHHmmss");
                        mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
                    } else if (object.has("code")) {
                        // A code that is not numeric throws here and lands in the catch, which
                        // reports -2.
                        sendFail(MSG_GET_VERI_CODE_FAIL, Integer.valueOf(object.getString("code")));
                    } else {
                        sendFail(MSG_GET_VERI_CODE_FAIL, -2);
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, "captcha reply " + res, e);
                    sendFail(MSG_GET_VERI_CODE_FAIL, -2);
                }
            }
        }.start();
    }

    /**
     * Asks once more, then sends the code to cancel the account.
     */
    private void confirmDestroy() {
        veriCode = veriCodeEt.getText().toString();
        // Exactly six digits are accepted. Input such as "12345" or "12a456" shows the format
        // toast, and no dialog opens and no request is sent.
        if (!veriCode.matches("^[0-9]{6}$")) {
            showToast(this, getString(R.string.veri_code_stye_error));
            return;
        }
        DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.user_destroy_confirm),
                getString(R.string.cancel), getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // The cancellation request goes out only after this second confirmation.
                        destroyUser();
                    }
                }).show();
    }

    private void destroyUser() {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                // veriCode was set by confirmDestroy on the main thread before this thread was
                // started.
                params.put("captcha", veriCode);
                String res = HttpsUtils.sendPostResquest(UserDestroyActivity.this, HttpsUtils.PATH_USER_DESTROY, params, "UTF-8");
                if (res == null || res.length() == 0) {
                    sendFail(MSG_DESTROY_FAIL, -1);
                    return;
                }
                try {
                    JSONObject object = new JSONObject(res);
                    if ("success".equals(object.optString("status"))) {
                        mySendEmptyMessage(MSG_DESTROY_SUC);
                    } else if (object.has("code")) {
                        sendFail(MSG_DESTROY_FAIL, Integer.valueOf(object.getString("code")));
                    } else {
                        sendFail(MSG_DESTROY_FAIL, -2);
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, "cancel reply " + res, e);
                    sendFail(MSG_DESTROY_FAIL, -2);
                }
            }
        }.start();
    }

    /**
     * The account is gone: the cloud SDK user logs out, then the app does its local logout.
     */
    private void logout() {
        // The cloud SDK user logs out first. MainApplication.logout then finishes every activity
        // in its list and opens the login screen, whether the SDK call succeeded or not.
        TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
            @Override
            public void onSuccess() {
                MainApplication.getInstance().logout(false);
                finish();
            }

            @Override
            public void onError(String code, String error) {
                MyLog.e(TAG, "TuyaHomeSdk.getUserInstance().logout error:" + error);
                // The failure is passed on as true, and the local logout still runs.
                MainApplication.getInstance().logout(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_veri_code:
                if (Utils.IsHaveInternet(this)) {
                    // While a countdown is running, a tap starts no new request.
                    if (RunStatus.timeCancelCode <= 0) {
                        getVeriCode();
                    }
                } else {
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.btn_ok:
                if (Utils.IsHaveInternet(this)) {
                    confirmDestroy();
                } else {
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity through a weak reference, so queued or delayed messages do not keep a
     * closed screen alive; once the activity is collected, messages are dropped. The handler is
     * built in initView on the main thread, so the results the worker threads post are handled
     * there.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<UserDestroyActivity> wf;

        MyHandler(UserDestroyActivity activity) {
            wf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserDestroyActivity activity = wf.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case MSG_GET_VERI_CODE_SUC:
                    // Starts the ticks right away; each tick then schedules the next one a second
                    // later.
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    activity.verifTipsTv.setVisibility(View.VISIBLE);
                    activity.verifTipsTv.setText(String.format(activity.getString(R.string.user_verifTips),
                            activity.phoneEmailStr, activity.acc));
                    break;
                case MSG_GET_VERI_CODE_FAIL:
                    activity.veriCodeBtn.setClickable(true);
                    activity.veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_veri_code_active);
                    activity.showToast(activity, ErrorCode.getHttpErrorString(activity, msg.arg1));
                    break;
                case MSG_DESTROY_SUC:
                    activity.dismissWaitingDialog();
                    // Clearing the send time lets a later account request a code without waiting.
                    RunStatus.timeCancelCode = 0;
                    activity.logout();
                    break;
                case MSG_DESTROY_FAIL:
                    activity.dismissWaitingDialog();
                    activity.showToast(activity, ErrorCode.getHttpErrorString(activity, msg.arg1));
                    break;
                case MSG_UPDATE_TIEM:
                    activity.count--;
                    if (activity.count > 0) {
                        activity.veriCodeBtn.setText(activity.count + activity.getString(R.string.second));
                        sendEmptyMessageDelayed(MSG_UPDATE_TIEM, 1000);
                    } else {
                        activity.veriCodeBtn.setText(activity.getString(R.string.get_veri_code_again));
                        activity.veriCodeBtn.setClickable(true);
                        activity.veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_veri_code_active);
                        RunStatus.timeCancelCode = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts a failure kind and its error code into one message. MyHandler turns the code into text
     * with ErrorCode.getHttpErrorString.
     */
    private void sendFail(int what, int code) {
        Message message = new Message();
        message.what = what;
        message.arg1 = code;
        mySendMessage(message);
    }

    private void mySendMessage(Message msg) {
        if (myHandler != null)
            myHandler.sendMessage(msg);
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null)
            myHandler.sendEmptyMessage(what);
    }
}
