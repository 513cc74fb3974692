/*
 * Binds an email address or phone number to the current user in two network steps: request a
 * verification code for the typed account, then submit the six-digit code. The "phone_email" extra
 * picks the mode (1 for email, other values for phone), and a value of 2 sends the binding request
 * without an account field. Both requests run on plain background threads and report back only
 * through MyHandler messages, which update the views on the main thread. A 60-second resend
 * countdown is driven by MSG_UPDATE_TIEM ticks. The send time and account are kept in RunStatus,
 * so reopening the screen resumes the countdown. A successful binding stores the account and
 * returns RESULT_OK.
 */
package com.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBindingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = UserBindingActivity.class.getSimpleName();

    //message
    private static final int MSG_GET_VERI_CODE_SUC = 1;
    private static final int MSG_GET_VERI_CODE_FAIL = 2;
    private static final int MSG_PHONE_EMAIL_SUC = 3;
    private static final int MSG_PHONE_EMAIL_FAIL = 4;
    private static final int MSG_UPDATE_TIEM = 5;
    /**
     * 1 selects email, 2 sends no account with the binding request, and any other value selects
     * phone.
     */
    private int phoneEmail;
    private Button veriCodeBtn, backBtn, okBtn;
    private EditText accEt;
    private EditText veriCodeEt;
    private TextView verifTipsTv;
    private TextView titleTv;
    /**
     * Account last sent for a code. It is also restored from RunStatus on resume and sent with the
     * binding request.
     */
    private String acc;
    /**
     * Localized email or phone label set by viewPhoneEmail and used in the hint and the tip text.
     */
    private String phoneEmailStr;
    private String veriCode;

    private final int MAX_VERI_CODE_SEC = 60;//verification code send time
    private int count;//remaining verification code countdown, seconds
    private RelativeLayout psdRl = null;
    private RelativeLayout UserDt = null;
    private String regexEmail = "[_a-zA-Z\\d\\-\\./]+@[_a-zA-Z\\d\\-]+(\\.[_a-zA-Z\\d\\-]+)+";//mailbox match
    private MyHandler myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_binding);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Without this, pending countdown ticks would keep rescheduling themselves against this
        // activity after it closes.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initView() {
        // The handler is created first because getTimeCount below may post to it straight away.
        myHandler = new MyHandler(this);
        phoneEmail = getIntent().getIntExtra("phone_email", 0);
        accEt = (EditText) findViewById(R.id.et_account);
        veriCodeEt = (EditText) findViewById(R.id.et_verification_code);
        veriCodeBtn = (Button) findViewById(R.id.btn_veri_code);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);

        veriCodeEt = (EditText) findViewById(R.id.et_verification_code);
        verifTipsTv = (TextView) findViewById(R.id.tv_verifTips);
        titleTv = (TextView) findViewById(R.id.tv_title);

        //Click Listen
        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        veriCodeBtn.setOnClickListener(this);
        viewPhoneEmail();
        // A positive RunStatus.timeBindingCode means a code was sent and the countdown has not yet
        // cleared it, so the button is locked and the countdown resumes from the elapsed time.
        if (RunStatus.timeBindingCode > 0) {
            try {
                getTimeCount(RunStatus.timeBindingCode);
                veriCodeBtn.setClickable(false);
                veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_ver_code_inactive);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * View Mobile Number | Mailbox
     */
    private void viewPhoneEmail() {
        // The title is the same in both branches; only the label used for the hint and the tips
        // changes.
        if (phoneEmail == 1) {
            titleTv.setText(getString(R.string.user_binding));
            phoneEmailStr = getString(R.string.emai);
        } else {
            titleTv.setText(getString(R.string.user_binding));
            phoneEmailStr = getString(R.string.phone);
        }
        // str_account_input_phone is a format string that takes the label.
        accEt.setHint(String.format(getString(R.string.str_account_input_phone), phoneEmailStr));
    }

    /**
     * Get verification code time
     * @param time Get verification code time
     * @throws ParseException
     */
    private void getTimeCount(long time) throws ParseException {
        // count is MAX_VERI_CODE_SEC minus the difference between the stored send time and now.
        // For example, a difference of 15 leaves 45. MSG_GET_VERI_CODE_SUC
        // restarts the ticks and restores the account. If count is already 0 or less, the first
        // tick resets the button and clears RunStatus.
        String format = "yyyyMMddHHmmss";
        long v = Utils.getDateDifference(format, time, Utils.getDateFormat(format));
        count = (int) (MAX_VERI_CODE_SEC - v);
        mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
    }

    /**
     * Get verification code
     */
    private void getVeriCode() {
        // acc is read on the main thread, so the worker thread and later the handler use the same
        // value.
        acc = accEt.getText().toString();
        if (phoneEmail == 1) {
            if (!Utils.isEmailAddr(acc)) {
                showToast(UserBindingActivity.this, getString(R.string.enter_email));
                return;
            }
        } else {
            if (!Utils.isPhoneNum(acc)) {
                showToast(UserBindingActivity.this, getString(R.string.enter_phone));
                return;
            }
        }

        // The countdown starts full at 60 and the button is locked before the request, so a double
        // tap cannot send two requests; a failure message unlocks it.
        count = MAX_VERI_CODE_SEC;
        veriCodeBtn.setClickable(false);
        veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_ver_code_inactive);


        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("user", acc);
                // company_id is a fixed value sent with every code request.
                params.put("company_id", "2");
                String res = HttpsUtils.sendPostResquest(UserBindingActivity.this, "/iot/captcha", params, "UTF-8");
                // A "success" status stores the account and send time in RunStatus and posts
                // MSG_GET_VERI_CODE_SUC. A failure with a "code" field forwards that code in arg1.
                // Incomplete or unparsable replies go through postFail with arg1 -2.
                if (res != null && res.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(res);
                        if (object.has("status")) {
                            String status = object.getString("status");
                            if ("success".equals(status)) {
                                RunStatus.accountBindingCode = acc;
                                // The send time is stored in the yyyyMMddHHmmss pattern that
                                // getTimeCount parses.
                                RunStatus.timeBindingCode = Utils.getDateFormat("yyyyMMddHHmmss");
                                mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
                            } else {
                                if (object.has("code")) {
                                    // A non-numeric code throws and is caught below as a generic
                                    // failure.
                                    Integer code = Integer.valueOf(object.getString("code"));
                                    Message message = new Message();
                                    message.what = MSG_GET_VERI_CODE_FAIL;
                                    message.arg1 = code;
                                    mySendMessage(message);
                                } else {
                                    MyLog.e(TAG, "https请求为返回code字段");
                                    postFail(MSG_GET_VERI_CODE_FAIL);
                                }
                            }
                        } else {
                            MyLog.e(TAG, "https请求为返回status字段");
                            postFail(MSG_GET_VERI_CODE_FAIL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postFail(MSG_GET_VERI_CODE_FAIL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        postFail(MSG_GET_VERI_CODE_FAIL);
                    }
                } else {
                    // A null or empty reply is reported with arg1 -1, distinct from the -2 that
                    // postFail uses for replies it cannot use.
                    Message message = new Message();
                    message.arg1 = -1;
                    message.what = MSG_GET_VERI_CODE_FAIL;
                    mySendMessage(message);
                }

            }
        }.start();
    }

    private void getBindingPE() {

        veriCode = veriCodeEt.getText().toString();
        // Only exactly six digits pass: "012345" is accepted, while "12345" or "12345a" is
        // rejected before any network call.
        if (!veriCode.matches("^[0-9]{6}$")) {
            showToast(UserBindingActivity.this, getString(R.string.veri_code_stye_error));
            return;
        }
        // The handler dismisses this dialog on every message it receives except countdown ticks.
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> params = new HashMap<>();
                params.put("captcha", veriCode);
                // With mode 2 only the captcha is sent; the other modes add acc under "email" or
                // "mobile".
                if (phoneEmail != 2) {
                    if (phoneEmail == 1) {
                        params.put("email", acc);
                    } else {
                        params.put("mobile", acc);
                    }
                }
                String res = HttpsUtils.sendPostResquest(UserBindingActivity.this, "/iot/association", params, "UTF-8");
                if (res != null && res.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(res);
                        if (object.has("status")) {
                            String status = object.getString("status");
                            if ("success".contentEquals(status)) {
                                mySendEmptyMessage(MSG_PHONE_EMAIL_SUC);
                            } else {
                                if (object.has("code")) {
                                    Integer code = Integer.valueOf(object.getString("code"));
                                    Message message = new Message();
                                    message.what = MSG_PHONE_EMAIL_FAIL;
                                    message.arg1 = code;
                                    mySendMessage(message);
                                    MyLog.i(TAG, "绑定失败：res=" + res);
                                } else {
                                    postFail(MSG_PHONE_EMAIL_FAIL);
                                }
                            }
                        } else {
                            postFail(MSG_PHONE_EMAIL_FAIL);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        postFail(MSG_PHONE_EMAIL_FAIL);
                        MyLog.i(TAG, "绑定失败：res=" + res);
                    }
                } else {
                    postFail(MSG_PHONE_EMAIL_FAIL);
                    MyLog.i(TAG, "绑定失败：res=" + res);
                }

            }
        }.start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                //binding phone number | email
                if (Utils.IsHaveInternet(UserBindingActivity.this)) {
                    getBindingPE();
                } else {
                    showToast(UserBindingActivity.this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.btn_veri_code:
                //get verification code
                if (Utils.IsHaveInternet(UserBindingActivity.this)) {
                    // While a countdown is active the tap is ignored. timeBindingCode is reset
                    // only when the countdown ends or binding succeeds.
                    if (RunStatus.timeBindingCode <= 0) {
                        getVeriCode();
                    }
                } else {
                    showToast(UserBindingActivity.this, getString(R.string.net_unavailable));
                }
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Holds the activity weakly, so pending ticks and network results do not keep a closed screen
     * alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<UserBindingActivity> wf = null;

        public MyHandler(UserBindingActivity activity) {
            wf = new WeakReference<UserBindingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null)
                return;
            // This runs for every message except countdown ticks.
            if (msg.what != MSG_UPDATE_TIEM)
                wf.get().dismissWaitingDialog();
            switch (msg.what) {
                case MSG_GET_VERI_CODE_SUC://access to verification code success
                    // Starts the ticks at once. The first tick decrements count before showing it,
                    // so a full 60 first shows 59.
                    sendEmptyMessage(MSG_UPDATE_TIEM);
                    wf.get().verifTipsTv.setVisibility(View.VISIBLE);
                    // When resuming from RunStatus, the field and acc are restored to the account
                    // the code was sent to.
                    if (RunStatus.timeBindingCode > 0) {
                        wf.get().acc = RunStatus.accountBindingCode;
                        wf.get().accEt.setText(RunStatus.accountBindingCode);
                    }
                    wf.get().verifTipsTv.setText(String.format(wf.get().getString(R.string.user_verifTips), wf.get().phoneEmailStr, wf.get().acc));
                    break;
                case MSG_GET_VERI_CODE_FAIL://failed to get verification code
                    // A failed request unlocks the button so the user can try again at once.
                    wf.get().veriCodeBtn.setClickable(true);
                    wf.get().veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_veri_code_active);
                    // arg1 carries the server code, or -1 or -2 from this class, and ErrorCode
                    // turns it into text.
                    wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_PHONE_EMAIL_SUC://Binding success
                    wf.get().dismissWaitingDialog();
                    if (wf.get().phoneEmail != 2) {
                        if (wf.get().phoneEmail == 1) { //binding email
                            // The saved value is acc, the account sent with the binding request.
                            RunStatus.userInfo.email = wf.get().acc;
                            SpUtils.setEmail(wf.get(), RunStatus.userInfo.email);
                        } else {
                            RunStatus.userInfo.account = wf.get().acc;
                            SpUtils.setAccount(wf.get(), RunStatus.userInfo.account);
                        }
                    }
                    // Clearing the RunStatus pair removes the resend lock for the next visit.
                    RunStatus.timeBindingCode = 0;
                    RunStatus.accountBindingCode = null;
                    wf.get().setResult(Activity.RESULT_OK);
                    wf.get().finish();

                    break;
                case MSG_PHONE_EMAIL_FAIL:
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_UPDATE_TIEM:
                    // Each tick decrements first: count 45 shows 44 with the seconds label and
                    // schedules the next tick in 1000 ms. At 0 or below the button is reset
                    // instead and no further tick is scheduled.
                    wf.get().count--;
                    if (wf.get().count > 0) {
                        String str = wf.get().count + wf.get().getString(R.string.second);
                        wf.get().veriCodeBtn.setText(str);
                        sendEmptyMessageDelayed(MSG_UPDATE_TIEM, 1000);
                    } else {
                        wf.get().veriCodeBtn.setText(wf.get().getString(R.string.get_veri_code_again));
                        wf.get().veriCodeBtn.setClickable(true);
                        wf.get().veriCodeBtn.setBackgroundResource(R.mipmap.btn_get_veri_code_active);
                        // Clearing timeBindingCode lets onClick call getVeriCode again.
                        RunStatus.timeBindingCode = 0;
                        RunStatus.accountBindingCode = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void mySendMessage(Message msg) {
        if (myHandler != null)
            myHandler.sendMessage(msg);
    }

    private void mySendEmptyMessage(int msgId) {
        if (myHandler != null)
            myHandler.sendEmptyMessage(msgId);
    }

    /**
     * arg1 -2 marks a reply that arrived but could not be used.
     */
    private void postFail(int what) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = -2;
        mySendMessage(msg);
    }

}
