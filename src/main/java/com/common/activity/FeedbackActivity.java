/*
 * Collects a free-text feedback message and a contact (email or phone), then posts them with the
 * user's account to the server's log endpoint. A text watcher keeps a character-count label
 * current while typing. The submit click checks connectivity, text length and contact format, then
 * uploads on a background thread. When the upload returns, that thread posts MSG_SUBMIT_SUC to a
 * static handler that holds the activity only weakly; the handler dismisses any waiting dialog and
 * closes the screen. onDestroy clears pending messages so nothing reaches a finished activity.
 */
package com.common.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.R;
import com.common.config.RunStatus;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = FeedbackActivity.class.getSimpleName();

    private TextView tips2Edit = null;
    private TextView tips3Tv = null;
    private TextView contactNumberEdit = null;

    /**
     * Created in onCreate and used by the upload thread to get back onto the main thread; the send
     * helpers null-check it.
     */
    private MyHandler myHandler;

    private Button submitFeedbackBtn = null;
    private Button backBtn = null;
    /**
     * Sent once the upload call returns, whatever the server answered.
     */
    private static final int MSG_SUBMIT_SUC = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        myHandler = new MyHandler(this);
        initView();

    }

    private void initView() {

        tips2Edit = (EditText)findViewById(R.id.edit_tips_2);
        tips3Tv = (TextView)findViewById(R.id.tv_tips_3);
        contactNumberEdit = (EditText)findViewById(R.id.edit_contact_number);

        submitFeedbackBtn = (Button)findViewById(R.id.btn_submit_feedback);
        backBtn = (Button)findViewById(R.id.btn_back);

        backBtn.setOnClickListener(this);
        submitFeedbackBtn.setOnClickListener(this);

        setEditTextFeed();
    }
    private void setEditTextFeed(){

        // Starts the counter at zero, since the watcher only fires on later edits.
        tips3Tv.setText(getString(R.string.problem_number, 0));
        //设置成多行输入的方式
        tips2Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Together with the multi-line input type, these make long text wrap onto new lines
        // instead of scrolling sideways.
        tips2Edit.setSingleLine(false);
        tips2Edit.setHorizontallyScrolling(false);
        tips2Edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                MyLog.i(TAG, "输入框中改变后 tips3Tv = " + s.length() + "/300");
                // Uses s.length(), the full text length after the change, not the number of
                // inserted characters; typing the 12th character shows 12 through the
                // problem_number format.
                String number = getString(R.string.problem_number, s.length());
                tips3Tv.setText(number);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
    }

    private void submitFeedback(){

        if(!Utils.IsHaveInternet(this)){
            showToast(this, getString(R.string.net_unavailable));
            return;
        }

        String account;
        // Prefers the account name; an empty account or the literal text "null" falls back to the
        // email.
        if(RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 && !"null".equals(RunStatus.userInfo.account)) {
            account =  RunStatus.userInfo.account;
        }
        else{
            account =  RunStatus.userInfo.email;
        }

        String contact;
        if(contactNumberEdit.getText().toString() != null && contactNumberEdit.getText().toString().length() > 0) {
            contact =  contactNumberEdit.getText().toString();
        }
        else{
            // The literal word "null" stands in the message when the contact field is empty.
            contact = "null";
        }

        // Built on the main thread and captured as final, so the worker thread reads a fixed
        // snapshot of message, contact label, contact, account label and account.
        final String content = tips2Edit.getText().toString() + getString(R.string.contact_information) + contact +
                getString(R.string.user_acc)+ account;
        // Accepts at most 299 characters; a text of exactly 300 gets the limit toast.
        if (tips2Edit.getText().length() < 300) {
            if (Utils.isEmailAddr(contactNumberEdit.getText().toString()) || Utils.isPhoneNum(contactNumberEdit.getText().toString())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("log", content);
                        // A blocking POST, which is why it runs off the main thread; the response
                        // is only logged, and the screen closes regardless of its content.
                        String resp = HttpsUtils.sendPostResquest(FeedbackActivity.this, "/iot/write_log", map, "UTF-8");
                        MyLog.i(TAG, "反馈信息上传结果："+resp);
                        mySendEmptyMessage(MSG_SUBMIT_SUC);
                    }
                }).start();

            } else {
                showToast(FeedbackActivity.this, R.string.enter_phone_email);
            }
        } else {
            showToast(FeedbackActivity.this, getString(R.string.problem_number_tips));
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_submit_feedback) {
            submitFeedback();
        }
    }


    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        if(myHandler != null){
            // Drops a queued MSG_SUBMIT_SUC so the handler does not act after destruction.
            myHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void mySendMessage(Message msg){
        if(myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what){
        if(myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Static with a weak reference, so a queued message does not keep a destroyed activity alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FeedbackActivity> wf = null;

        public MyHandler(FeedbackActivity activity) {
            wf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected by the time the upload ends; the message is
            // then ignored.
            if(wf.get() == null){
                return;
            }
            wf.get().dismissWaitingDialog();
            switch (msg.what) {

                case MSG_SUBMIT_SUC:
                    wf.get().finish();
                    break;

                default:
                    break;
            }
        }
    }
}
