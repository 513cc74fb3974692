/*
 * Changes the signed-in user's password. The three fields are checked on the main thread, then a
 * background thread posts the old and new password to the server and turns the JSON reply into a
 * Message for MyHandler, which updates the screen on the UI thread. MyHandler holds the activity
 * only weakly, and onDestroy nulls the field, so mySendMessage drops a reply that arrives after
 * the screen is gone. On success the new password is read again from its field and stored in
 * RunStatus.userInfo and in SpUtils before the screen closes. The tv_show text switches all three
 * fields between masked and plain text.
 */
package com.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.R;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPsdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ModifyPsdActivity.class.getSimpleName();

    private Button backBtn = null;
    private Button okBtn = null;
    private TextView showTv = null;
    private EditText oldPsdEt = null;
    private EditText newPsdEt = null;
    private EditText newAgainPsdEt = null;
    /**
     * False means the fields are masked; each tv_show click flips it before updatePsdShow applies
     * it.
     */
    private boolean isShowPsd = false;

    private MyHandler myHandler = null;
    /**
     * Values for Message.what. A FAIL message carries an error code in arg1 for
     * ErrorCode.getHttpErrorString, where -2 marks an empty reply, an unparsable reply or a reply
     * with no usable code.
     */
    private final static int MSG_MODIFY_PSD_SUC = 1;
    private final static int MSG_MODIFY_PSD_FAIL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_psd);
        initView();

        // Created on the main thread, so handleMessage runs on the thread that owns the views even
        // though results are posted from a worker thread.
        myHandler = new MyHandler(this);
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        okBtn = findViewById(R.id.btn_ok);
        showTv = findViewById(R.id.tv_show);
        oldPsdEt = findViewById(R.id.et_old_psd);
        newPsdEt = findViewById(R.id.et_new_psd);
        newAgainPsdEt = findViewById(R.id.et_new_psd_again);

        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        showTv.setOnClickListener(this);
    }

    /**
     * The label names the action the next tap performs: "hide" while the text is plain, "show"
     * while it is masked.
     */
    private void updatePsdShow() {
        if (isShowPsd) {
            showTv.setText(R.string.hide);
            oldPsdEt.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            newPsdEt.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            newAgainPsdEt.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        } else {
            showTv.setText(R.string.show);
            oldPsdEt.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            newPsdEt.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            newAgainPsdEt.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        }

        // Puts each cursor back at the end of its text after the transformation changes, so typing
        // continues after what is already entered.
        oldPsdEt.setSelection(oldPsdEt.getText().length());
        newPsdEt.setSelection(newPsdEt.getText().length());
        newAgainPsdEt.setSelection(newAgainPsdEt.getText().length());
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty new password, empty
     * confirmation, mismatch (shown as an error on the confirmation field), then new equal to the
     * cached current one. The old password is not checked here and is left to the server.
     */
    private void modify() {
        final String oldPsd = oldPsdEt.getText().toString();
        final String password = newPsdEt.getText().toString();
        String newAgainPsd = newAgainPsdEt.getText().toString();

        if ("".equals(password)) {
            showToast(ModifyPsdActivity.this, getString(R.string.enter_pass));
            return;
        }

        if ("".equals(newAgainPsd)) {
            showToast(ModifyPsdActivity.this, getString(R.string.enter_pass));
            return;
        }

        if (!password.equals(newAgainPsd)) {
            newAgainPsdEt.setError(getString(R.string.new_pas_error));
            return;
        }

        // Compares against the password cached in RunStatus.userInfo. For example, with "abc123"
        // cached and "abc123" entered twice, a toast is shown and no request is sent.
        if (password.equals(RunStatus.userInfo.psd)) {
            showToast(ModifyPsdActivity.this, getString(R.string.error_same_psd));
            return;
        }

        showWaitingDialog();
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                // Starts as a failure with -2, so any reply that never reaches the success branch
                // is reported as a generic error. JSON with no "status", or a non-success status
                // with no "code", stays at FAIL/-2.
                Message message = new Message();
                message.what = MSG_MODIFY_PSD_FAIL;
                message.arg1 = -2;

                HashMap<String, String> maps = new HashMap<>();
                maps.put("old_password", oldPsd);
                maps.put("new_password", password);

                // Sends old_password and new_password as UTF-8 form fields; a null or empty result
                // is treated as a failed request below.
                String res = HttpsUtils.sendPostResquest(ModifyPsdActivity.this,
                        "/iot/password",
                        maps, "UTF-8");

                if (res != null && res.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(res);

                        if (object.has("status")) {
                            String status = object.getString("status");

                            // Only the exact status "success" counts. Any other status that has a
                            // code passes it through, so {"status":"fail","code":"1003"} gives
                            // arg1 = 1003.
                            if ("success".contentEquals(status)) {
                                message.what = MSG_MODIFY_PSD_SUC;
                            } else {
                                if (object.has("code")) {
                                    // The code is read as a string and parsed. A non-numeric value
                                    // throws NumberFormatException, which the catch below turns
                                    // into -2.
                                    int code = Integer.valueOf(object.getString("code"));
                                    message.what = MSG_MODIFY_PSD_FAIL;
                                    message.arg1 = code;
                                    MyLog.i(TAG, "修改密码失败：res=" + res);
                                }
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        message.what = MSG_MODIFY_PSD_FAIL;
                        message.arg1 = -2;
                        e.printStackTrace();
                    } finally {
                        // Once the reply is non-empty, the finally block sends exactly one message
                        // whether parsing succeeded or threw.
                        mySendMessage(message);
                    }
                } else {
                    // Null or empty reply: report the generic failure.
                    message.what = MSG_MODIFY_PSD_FAIL;
                    message.arg1 = -2;
                    mySendMessage(message);
                }
            }
        };
        thread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_ok:
                // The connectivity check comes first, so no waiting dialog or thread is started
                // while offline.
                if (Utils.IsHaveInternet(this)) {
                    modify();
                } else {
                    showToast(this, getString(R.string.net_unavailable));
                }
                break;

            case R.id.tv_show:
                isShowPsd = !isShowPsd;
                updatePsdShow();
                break;
        }
    }

    @Override
    protected void onDestroy() {

        // Drops queued results and nulls the field so the worker thread's later mySendMessage call
        // sends nothing.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    private void mySendMessage(Message message) {
        // Copied to a local so the null check and the send use the same reference even if
        // onDestroy nulls the field between them.
        MyHandler handler = myHandler;
        if (handler != null)
            handler.sendMessage(message);
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null)
            myHandler.sendEmptyMessage(what);
    }

    private static class MyHandler extends Handler {
        private WeakReference<ModifyPsdActivity> wf = null;

        public MyHandler(ModifyPsdActivity activity) {
            wf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity has been collected, so the result is ignored.
            if (wf.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_MODIFY_PSD_FAIL:
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_MODIFY_PSD_SUC:
                    // The password is taken from the field when the message is handled, not from
                    // the value sent, then kept in memory and in preferences.
                    RunStatus.userInfo.psd = wf.get().newPsdEt.getText().toString();
                    SpUtils.setPsd(wf.get(), RunStatus.userInfo.psd);
                    wf.get().dismissWaitingDialog();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    wf.get().finish();
                    break;

            }
        }
    }
}
