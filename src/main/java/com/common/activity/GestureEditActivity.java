/*
 * Runs a two-mode gesture-password screen: it either checks an existing gesture or records a new
 * one, picked by the "gesture" intent extra held in gestureSign. Checking uses a
 * GestureContentView whose checkedSuccess and checkedFail callbacks act; recording uses one whose
 * onGestureCodeInput callback collects a first pattern and then a matching second one. Mode
 * switches and results go through MyHandler messages posted by mySendEmptyMessage, so the handler
 * changes SpUtils storage and the activity result. onDestroy clears the handler, after which
 * posting does nothing.
 */
package com.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.R;
import com.common.utils.SpUtils;
import com.common.utils.gestureutils.GestureContentView;
import com.common.utils.gestureutils.GestureDrawline;

import java.lang.ref.WeakReference;

public class GestureEditActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = GestureEditActivity.class.getSimpleName();

    /**
     * Message codes for MyHandler: 0 saves the recorded gesture, 1 builds the recording view, 5
     * clears the stored gesture and turns gesture login off.
     */
    private final static int MSG_GET_GESTURE_SUC = 0;
    private final static int MSG_GET_VERI_CODE_SUC = 1;
    private final static int MSG_GET_LOADING_SUC = 5;

    //顶部显示的状态
    private TextView mTextTip;

    //手势密码容器
    private FrameLayout mGestureContainer;

    //手势密码模块
    private GestureContentView mGestureContentView;

    //重置手势密码
    private TextView mTextReset;

    //标题
    private TextView titleTv;
    /**
     * 0 starts straight in recording mode; any other value checks first, and 2 (the default when
     * the extra is missing) then disables the gesture.
     */
    private int gestureSign;
    private TextView mTextForget;
    private Button backBtn = null;


    /**
     * 第一次输入的密码
     */
    private String mFirstPassword = null;
    private MyHandler myHandler = null;
    private SharedPreferences mSharedPreferences = null;
    /**
     * True while the next valid pattern is the first of the pair; reset sets it back to true.
     */
    private boolean mIsFirstInput = true;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gesture_edit);
        initView();
    }

    /*
    初始界面
     */
    private void initView() {
        gestureSign = getIntent().getIntExtra("gesture", 2);
        backBtn = (Button) findViewById(R.id.btn_back);
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        mTextReset = (TextView) findViewById(R.id.text_reset);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        titleTv = (TextView) findViewById(R.id.tv_title);

        mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
        // Each time a gesture view is built, the "inputCode" key of this store is set to an empty
        // string.
        mSharedPreferences = getSharedPreferences("secret_protect", Context.MODE_PRIVATE);
        // Reset stays unclickable until a first pattern has been accepted in recording mode.
        mTextReset.setClickable(false);
        mTextReset.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        mTextForget.setOnClickListener(this);
        // Built before setInstall, because mode 0 posts a message at once and mySendEmptyMessage
        // drops messages while myHandler is null.
        myHandler = new MyHandler(this);
        setInstall();
    }

    /*
     装载验证或设置手势密码界面
     */
    private void setInstall() {
        // For 0 the recording view is built later by the handler, not here.
        switch (gestureSign) {
            case 0:
                mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
                break;
            default:
                titleTv.setText(getString(R.string.gesture_verification_psd));
                mTextReset.setVisibility(View.GONE);
                mTextForget.setVisibility(View.VISIBLE);
                // Checking view: only checkedSuccess and checkedFail have bodies in it.
                mGestureContentView = new GestureContentView(this, true, new GestureDrawline.GestureCallBack() {
                    @Override
                    public void checkedSuccess() {
                        mGestureContentView.clearDrawlineState(0L);
                        // With gestureSign 2 a correct gesture clears the stored gesture; with 1
                        // or any other non-zero value it leads on to recording a new one.
                        if (gestureSign == 2){
                            mySendEmptyMessage(MSG_GET_LOADING_SUC);
                        } else {
                            mySendEmptyMessage(MSG_GET_VERI_CODE_SUC);
                        }
                    }

                    @Override
                    public void checkedFail() {//手势密码输入错误用抖动动画反馈
                        // The failure path passes 1300L rather than 0L, alongside the shaking
                        // error tip.
                        mGestureContentView.clearDrawlineState(1300L);
                        mTextTip.setVisibility(View.VISIBLE);
                        mTextTip.setText(Html.fromHtml(getString(R.string.gesture_psd_error)));
                        Animation shake = AnimationUtils.loadAnimation(GestureEditActivity.this, R.anim.shake);
                        mTextTip.startAnimation(shake);
                    }

                    @Override
                    public void onGestureCodeInput(String inputCode) {

                    }
                });
                mGestureContentView.setParentView(mGestureContainer);
                mSharedPreferences.edit().putString("inputCode", "").commit();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_reset://重置图案
                // The next valid pattern becomes the new first pattern; the one stored in
                // mFirstPassword is replaced.
                mIsFirstInput = true;
                mTextReset.setText(getString(R.string.set_gesture_pattern_reason));
                break;
            case R.id.text_forget_gesture://忘记手势
                Intent intent = new Intent(this, LoginActivity.class);
                // Sends the user to login with "gestureProving" set to 1.
                intent.putExtra("gestureProving",1);
                startActivity(intent);
                break;
            case R.id.btn_back:
                GestureEditActivity.this.finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so none run after destruction, and nulling the field makes later
        // mySendEmptyMessage calls no-ops.
        if (myHandler != null){
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    private boolean isInputPassValidate(String inputPassword) {
        // Rejects null, empty and any code shorter than four characters: "123" fails, "1235"
        // passes.
        if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
            return false;
        }
        return true;
    }

    private static class MyHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a destroyed activity reachable; every case
         * reads it again through get().
         */
        private WeakReference<GestureEditActivity> activityRef = null;

        public MyHandler(GestureEditActivity obj) {
            activityRef = new WeakReference<GestureEditActivity>(obj);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected, so nothing is done then.
            if (null == activityRef.get()) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_GESTURE_SUC:
                    // Saves the first pattern, which the second entry has matched, as the gesture
                    // password.
                    SpUtils.setGesturePsd(activityRef.get(), activityRef.get().mFirstPassword);
                    SpUtils.setAllowGesture(activityRef.get(), true);
                    activityRef.get().setResult(Activity.RESULT_OK);
                    activityRef.get().finish();
                    break;
                case MSG_GET_VERI_CODE_SUC:
                    // In recording after checking, the title changes to modify and reset and
                    // forget are shown; mode 0 keeps the layout from the file.
                    if (!(activityRef.get().gestureSign == 0)){
                        activityRef.get().titleTv.setText(activityRef.get().getString(R.string.modify_gesture));
                        activityRef.get().mTextReset.setVisibility(View.VISIBLE);
                        activityRef.get().mTextForget.setVisibility(View.VISIBLE);

                    }
                    // Recording view: only onGestureCodeInput has a body in it.
                    activityRef.get().mGestureContentView = new GestureContentView(activityRef.get(), false, new GestureDrawline.GestureCallBack() {

                        @Override
                        public void checkedSuccess() {
                        }

                        @Override
                        public void checkedFail() {
                        }

                        @Override
                        public void onGestureCodeInput(String inputCode) {
                            // A too-short pattern returns before mIsFirstInput changes, so the
                            // same step is asked again.
                            if (!activityRef.get().isInputPassValidate(inputCode)) {
                                activityRef.get().mTextTip.setText(Html.fromHtml(activityRef.get().getString(R.string.gesture_again_four)));
                                activityRef.get().mGestureContentView.clearDrawlineState(0L);
                                return;
                            }
                            // The empty-string test cannot fail here, since isInputPassValidate
                            // already rejected empty input.
                            if (activityRef.get().mIsFirstInput) {
                                if (!"".equals(inputCode)) {
                                    activityRef.get().mFirstPassword = inputCode;
                                    activityRef.get().mGestureContentView.clearDrawlineState(0L);
                                    activityRef.get().mTextReset.setClickable(true);
                                    activityRef.get().mTextReset.setText(activityRef.get().getString(R.string.reset_gesture_code));
                                }
                            } else {
                                // Example: first "1235" then "1235" saves; first "1235" then
                                // "1236" shows the error and keeps waiting for a second entry.
                                if (inputCode.equals(activityRef.get().mFirstPassword)) {
                                    Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.suc), Toast.LENGTH_SHORT).show();
                                    activityRef.get().mGestureContentView.clearDrawlineState(0L);
                                    activityRef.get().mySendEmptyMessage(MSG_GET_GESTURE_SUC);
                                } else {
                                    activityRef.get().mTextTip.setText(Html.fromHtml(activityRef.get().getString(R.string.gesture_again_last)));
                                    Animation shake = AnimationUtils.loadAnimation(activityRef.get(), R.anim.shake);
                                    activityRef.get().mTextTip.startAnimation(shake);
                                    activityRef.get().mGestureContentView.clearDrawlineState(1300L);
                                }
                            }
                            // Runs after each valid pattern, so after a mismatch the next try is
                            // again compared with mFirstPassword, not treated as a new first
                            // pattern.
                            activityRef.get().mIsFirstInput = false;
                        }
                    });
                    activityRef.get().mGestureContentView.setParentView(activityRef.get().mGestureContainer);
                    activityRef.get().mSharedPreferences.edit().putString("inputCode", "").commit();
                    break;
                case MSG_GET_LOADING_SUC:
                    // Turns gesture login off and stores null as the password, then returns
                    // RESULT_OK.
                    SpUtils.setAllowGesture(activityRef.get(), false);
                    SpUtils.setGesturePsd(activityRef.get(), null);
                    activityRef.get().setResult(Activity.RESULT_OK);
                    activityRef.get().finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts through the handler so mode changes run after the current callback returns; does
     * nothing once onDestroy has cleared myHandler.
     */
    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }
}
