/*
 * Collects account, name, city and email for a password reset and posts them to the server's
 * forget-password endpoint. A reset click checks connectivity; resetPassword then validates the
 * fields, shows a waiting dialog and starts a worker thread. That thread sends the request and
 * posts the raw response to a handler that holds the activity only weakly. The handler dismisses
 * the dialog and parses the reply with Utils.praseJson: "success" confirms and closes the screen,
 * while "failure" or an unparsed reply shows a failure toast. onDestroy removes pending messages
 * so none arrive after the screen is gone.
 */
package com.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.common.R;
import com.common.utils.HttpsUtils;
import com.common.utils.SpUtils;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FogotPsdActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = FogotPsdActivity.class.getSimpleName();
    private EditText accountET, nameET, cityET, emailET;
    private Button backBtn, resetBtn;
    /**
     * Written on the main thread in resetPassword before the worker starts, so the thread sees
     * these values through the ordering of Thread.start.
     */
    private String account, name, city, email;
    private MyHandler myHandler = null;

    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fogotpsd);
        myHandler = new MyHandler(this);

        accountET = (EditText) findViewById(R.id.id_reg);
        nameET = (EditText) findViewById(R.id.username_reg);
        cityET = (EditText) findViewById(R.id.city_reg);
        emailET = (EditText) findViewById(R.id.edittext_email);

        // Each field gets a single emoji-rejecting filter; setFilters replaces any filters set in
        // the layout.
        nameET.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});
        cityET.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});
        emailET.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});
        accountET.setFilters(new InputFilter[]{new Utils.EmojiInputFilter()});

        // Pre-fills the name field with the stored account value.
        nameET.setText(SpUtils.getAccount(this));

        backBtn = (Button) findViewById(R.id.back_reg);
        resetBtn = (Button) findViewById(R.id.btn_reset);
        backBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        dismissWaitingDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_reg) {
            this.finish();
        } else if (id == R.id.btn_reset) {
            if (Utils.IsHaveInternet(this)) {
                resetPassword();
            } else {
                showToast(this, getString(R.string.net_unavailable));
            }
        }

    }


    public void resetPassword() {
        account = accountET.getText().toString().trim();
        name = nameET.getText().toString().trim();
        city = cityET.getText().toString().trim();
        email = emailET.getText().toString().trim();
        // Checks stop at the first failing field, so only one error shows at a time; the email
        // format check runs before the name and city checks.
        if (TextUtils.isEmpty(account)) {
            accountET.setError(getString(R.string.match_phone));

        } else if (TextUtils.isEmpty(email)) {
            emailET.setError(getString(R.string.string_input_email));

        } else if (!email.matches("[_a-zA-Z\\d\\-\\./]+@[_a-zA-Z\\d\\-]+(\\.[_a-zA-Z\\d\\-]+)+")) {
            showToast(this, getString(R.string.string_email_error));
        } else if (TextUtils.isEmpty(name)) {
            nameET.setError(getString(R.string.enter_name));
        } else if (TextUtils.isEmpty(city)) {
            cityET.setError(getString(R.string.enter_city));
        } else {
            showWaitingDialog();
            new ResetPsdThread().start();
        }
    }

    class ResetPsdThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // A message with what left at 0; the handler reads only obj.
                Message msg = Message.obtain();
                Map<String, String> param = new HashMap<>();
                param.put("user", account);
                param.put("name", name);
                param.put("city", city);
                param.put("email", email);

                // A blocking network call on this worker thread; if it throws, no message is sent.
                String resetStr = HttpsUtils.sendPostResquest(FogotPsdActivity.this, "/iot/forget_pwd", param, "UTF-8");
                msg.obj = resetStr;
                mySendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private static class MyHandler extends Handler {
        private WeakReference<FogotPsdActivity> wf = null;

        public MyHandler(FogotPsdActivity activity) {
            wf = new WeakReference<FogotPsdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            wf.get().dismissWaitingDialog();
            // A null parse result counts as failure; a result other than "success" or "failure"
            // shows nothing, though the dialog is already closed.
            String result = Utils.praseJson((String) msg.obj);
            if (result != null) {
                if (result.equals("success")) {
                    wf.get().showToast(wf.get(), R.string.string_find_pswd_suc);
                    wf.get().finish();

                } else if (result.equals("failure")) {
                    wf.get().showToast(wf.get(), R.string.string_find_pswd_fail);

                }
            } else {
                wf.get().showToast(wf.get(), R.string.string_find_pswd_fail);

            }

        }
    }


}
