/*
 * Lets the user add a face user to the current Bluetooth lock: a form collects a name and, unless
 * the user is permanent, a start and end time. doOk checks the form and sends an add-face-user
 * request. The handlerBackMsg override reads each lock response and posts a message to MyHandle,
 * which moves the screen along on the main thread. A successful request leads to startRegist,
 * which shows the enrollment animation and starts a 30-second timeout. The final result either
 * returns faceBean to the caller or restores the form through fpRegistFail. The isRegisting flag,
 * the timer and the visibility of ll and rl hold this state; while registering, going back sends a
 * cancel request instead of leaving.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.FaceBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.AnimationsContainer;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AddFaceActivity extends BlueBaseActivity implements View.OnClickListener {

    private ImageView animView;
    private final String TAG = AddFaceActivity.class.getSimpleName();
    private AnimationsContainer.FramesSequenceAnimation animation;
    private RelativeLayout rl = null;
    private RelativeLayout ll = null;
    private RelativeLayout ll2 = null;
    private RelativeLayout startTimeLt = null;
    private RelativeLayout endTimeLt = null;
    private EditText nameET = null;
    private TextView startTV = null;
    private TextView endTV = null;
    private Button okBtn = null;
    private Button backBtn = null;

    private RadioGroup radioGroup = null;
    private RadioButton yesRbtn = null;

    private TimePickerView startTimePicker = null;
    private TimePickerView endTimePicker = null;

    private FaceBean faceBean = null;
    private MyHandle myHandle = null;
    /**
     * 1 means permanent; 0 means start and end times are required. It is kept in step with the
     * radio group and copied into faceBean and the request in doOk.
     */
    private int isPermanent = 1; // 1永久
    /**
     * Formatted time strings set by the pickers and still null until a time is picked; doOk
     * compares them as strings.
     */
    private String startTime = null;
    private String endTime = null;
    /**
     * Timeout timer started by startRegist and cancelled by fpRegistFail and onDestroy.
     */
    private Timer registTimeoutTimer = null;
    /**
     * True from startRegist until fpRegistFail; it decides whether back and the back button cancel
     * enrollment or close the screen.
     */
    private boolean isRegisting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_face);

        initView();
        myHandle = new MyHandle(this);
        // 创建日期选择器
        startTimePicker = new TimePickerBuilder(
                AddFaceActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View view) {
                String str = Utils.getFormatTime(date.getTime());
                MyLog.i(TAG, "生效时间：" + str);
                startTime = str;
                str = getString(R.string.offpsd_start_time) + ":\t\t" + str;
                startTV.setText(str);
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel(".", ".", "    ", ":", " ", " ")
                .isCenterLabel(true) //是否只显示中间的label文字，false则每项item全部都带有label。
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();
        endTimePicker = new TimePickerBuilder(
                AddFaceActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View view) {
                String str = Utils.getFormatTime(date.getTime());
                MyLog.i(TAG, "失效时间：" + str);
                endTime = str;
                str = getString(R.string.offpsd_end_time) + ":\t\t" + str;
                endTV.setText(str);
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel(".", ".", "    ", ":", " ", " ")
                .isCenterLabel(true) //是否只显示中间的label文字，false则每项item全部都带有label。
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();

        // Created once here; doOk fills its fields and a successful enrollment result sets its id.
        if (faceBean == null) {
            faceBean = new FaceBean();
        }

    }

    private void initView() {
        animView = (ImageView) findViewById(R.id.view_animation);
        rl = (RelativeLayout) findViewById(R.id.rl_info);
        ll = (RelativeLayout) findViewById(R.id.ll);
        ll2 = (RelativeLayout) findViewById(R.id.ll_2);
        nameET = (EditText) findViewById(R.id.et_name);
        startTV = (TextView) findViewById(R.id.tv_start_time);
        endTV = (TextView) findViewById(R.id.tv_end_time);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn = (Button) findViewById(R.id.btn_back);

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        yesRbtn = (RadioButton) findViewById(R.id.rd_yes);
        startTimeLt = (RelativeLayout) findViewById(R.id.lt_start_time);
        endTimeLt = (RelativeLayout)findViewById(R.id.lt_end_time);

        // Applies the radio button's initial state before the listener is attached, so isPermanent
        // and the time rows in ll2 match the layout from the start.
        if (yesRbtn.isChecked()) {
            isPermanent = 1;
            ll2.setVisibility(View.GONE);
        } else {
            isPermanent = 0;
            ll2.setVisibility(View.VISIBLE);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rd_yes:
                        isPermanent = 1;
                        ll2.setVisibility(View.GONE);
                        break;
                    case R.id.rd_no:
                        isPermanent = 0;
                        ll2.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Makes the animation a square of the shorter screen side minus 400 px. For example,
        // 1080x1920 gives 1080 - 400 = 680 px per side.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width >= height) {
            width = height;
        }
        width = width - 400;

        // The cast requires animView's parent to be a LinearLayout; any other parent throws
        // ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) animView.getLayoutParams();
        params.width = width;
        params.height = width;
        animView.setLayoutParams(params);

        // The frame animation is built only once; start and stop below check isRunning so repeated
        // calls do nothing.
        if (animation == null) {
            animation = AnimationsContainer.getInstance(R.array.face_anim, 10).createProgressDialogAnim(animView);
        }

        startTimeLt.setOnClickListener(this);
        endTimeLt.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    private void startAnimation() {
        if (!animation.isRunning()) {
            animation.start();
        }
    }

    private void stopAnimation() {
        if (animation.isRunning()) {
            animation.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages and the timeout so nothing touches the activity after it is
        // destroyed.
        if (myHandle != null) {
            myHandle.removeCallbacksAndMessages(null);
        }
        if (registTimeoutTimer != null) {
            registTimeoutTimer.cancel();
            registTimeoutTimer = null;
        }

        super.onDestroy();
    }

    private static final int REQEST_RESULT = 1001;

    private static final int MSG_FACE_SET_SUC = 1; // 添加面容成功
    private static final int MSG_FACE_SET_FAIL = 2; //添加面容失败

    private static final int MSG_FACE_REGIST_SUC = 3;// 添加面容结果
    private static final int MSG_FACE_REGIST_FAIL = 4;// 添加面容结果

    private static final int MSG_FACE_REGIST_TIMEOUT = 17;

    /**
     * Holds the activity weakly so queued messages don't keep a finished activity alive. Every
     * case reads it through wf.get().
     */
    private static class MyHandle extends Handler {
        private WeakReference<AddFaceActivity> wf = null;

        public MyHandle(AddFaceActivity faceActivity) {
            wf = new WeakReference<>(faceActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity has already been collected, so the message is ignored.
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FACE_SET_SUC:
                    // The lock accepted the new user, so the screen switches to the enrollment
                    // stage.
                    wf.get().startRegist();
                    break;
                case MSG_FACE_SET_FAIL: {
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    // arg1 carries the lock's status code, which ErrorCode turns into the toast
                    // text.
                    wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    wf.get().fpSetFail();
                    break;
                }
                case MSG_FACE_REGIST_SUC:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    Intent intent = new Intent();
                    // The caller receives faceBean, now holding the id from the lock, under the
                    // key "fpBean".
                    intent.putExtra("fpBean", wf.get().faceBean);
                    wf.get().setResult(RESULT_OK, intent);
                    wf.get().finish();
                    break;
                case MSG_FACE_REGIST_FAIL:
                    wf.get().fpRegistFail();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.face_regist_error9));
                    break;
                case MSG_FACE_REGIST_TIMEOUT:
                    // On timeout, a cancel request is sent if enrollment is still running, and
                    // then the form is restored.
                    wf.get().cancelFaceRegist();
                    wf.get().fpRegistFail();
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.face_regist_error9));
                    break;
            }
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Dispatches on the response type; in each branch data[0] is the status, where 0x00 means
        // success.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (type == ConstantValue.FUNC_ADD_FACE_USER) {
            // 添加人脸用户
            if (data[0] == 0x00) {
                mySendEmptyMessage(MSG_FACE_SET_SUC);
            } else {
                Message msg = new Message();
                msg.what = MSG_FACE_SET_FAIL;
                msg.arg1 = data[0];
                mySendMessage(msg);
            }
        } else if (type == ConstantValue.FUNC_ADD_FACE_RESULT) {
            // 人脸录入结果
            if (ll.getVisibility() == View.VISIBLE) {
                if (data[0] == 0x00) {
                    // The face id is built big-endian from two bytes; for example 0x01 and 0x2C
                    // give 256 + 44 = 300.
                    int id = ((data[1] & 0xff) << 8) + ((data[2] & 0xff));
                    faceBean.setId(id);
                    mySendEmptyMessage(MSG_FACE_REGIST_SUC);
                } else {
                    mySendEmptyMessage(MSG_FACE_REGIST_FAIL);
                }
            }
        } else if(type == ConstantValue.FUNC_CANCEL_FACE_REGIST){
            // The lock acknowledged the cancel, so the progress dialog shown by cancelFaceRegist
            // is dismissed and the form returns.
            fpRegistFail();
        }
    }

    /**
     * Does nothing unless enrolling. The progress dialog stays up until the cancel acknowledgement
     * reaches fpRegistFail.
     */
    private void cancelFaceRegist() {
        if(isRegisting){
            // listBytes must be set before sendMessage, which sends the inherited buffer.
            listBytes = BlueProfile.getInstance().requestData(
                    BlueProfile.getInstance().contentCancelFaceRegist(RunStatus.currentLock.getUserIMEI()));
            sendMessage();
            pd.show();
        }
    }

    private void finishActivityOnUiThread() {
        // Posts finish to the main thread, whatever thread the Bluetooth callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void blClosed() {
        super.blClosed();
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }

    @Override
    public void onBackPressed() {
        // Back press during enrollment cancels it on the lock instead of leaving the screen.
        if (isRegisting) {
            cancelFaceRegist();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                if (isRegisting) {
                    cancelFaceRegist();
                } else {
                    finish();
                }
                break;
            case R.id.btn_ok:
                doOk();
                break;

            case R.id.lt_start_time:
                startTimePicker.show();
                break;
            case R.id.lt_end_time:
                endTimePicker.show();
                break;
        }
    }

    private void doOk() {
        // Validation runs in order and stops at the first failure with a toast, so nothing is sent
        // for an invalid form.
        String name = nameET.getText().toString().trim();
        if (name == null || name.length() == 0) {
            showToast(AddFaceActivity.this, getString(R.string.input_ic_name));
            return;
        }
        // Time checks apply only to non-permanent users.
        if (isPermanent == 0) {
            if (startTime == null || startTime.length() == 0) {
                showToast(AddFaceActivity.this, getString(R.string.select_start));
                return;
            }
        }
        if (isPermanent == 0) {
            if (endTime == null || endTime.length() == 0) {
                showToast(AddFaceActivity.this, getString(R.string.select_start));
                return;
            }
        }
        if (isPermanent == 0) {
            // The end must come strictly after the start. The strings are compared
            // lexicographically, so equal times are rejected.
            if (endTime.compareToIgnoreCase(startTime) <= 0) {
                showToast(AddFaceActivity.this, getString(R.string.info_time));
                return;
            }
        }
        if (isPermanent == 0) {
            // The start may not be earlier than the current time, which is formatted by
            // Utils.getFormatTimeYMDHM for the comparison.
            if (startTime.compareToIgnoreCase(Utils.getFormatTimeYMDHM(System.currentTimeMillis())) < 0) {
                showToast(AddFaceActivity.this, getString(R.string.must_after_now));
                return;
            }
        }

        // For a permanent user the times may still be null or hold stale picks; they are stored
        // and sent as they are.
        faceBean.setName(name);
        faceBean.setStartTime(startTime);
        faceBean.setEndTime(endTime);
        faceBean.setIsPermanent(isPermanent);

        // Builds and sends the add-face-user request. The progress dialog is dismissed by
        // startRegist on success or by the MSG_FACE_SET_FAIL case on failure.
        listBytes = BlueProfile.getInstance().requestData(
                BlueProfile.getInstance().contentAddFaceUser(RunStatus.currentLock.getUserIMEI(),
                        faceBean.getName(),
                        faceBean.getIsPermanent(),
                        faceBean.getStartTime(), faceBean.getEndTime()));
        sendMessage();
        pd.show();
    }

    // ==================== 添加面容 =============================

    private void fpSetFail() {
        // The lock refused the add request, so the animation stops and the form comes back;
        // isRegisting was never set.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        stopAnimation();
        ll.setVisibility(View.GONE);
        rl.setVisibility(View.VISIBLE);
    }

    /**
     * Ends enrollment of any kind (failure, timeout or cancel acknowledgement): clears
     * isRegisting, restores the form and cancels the timeout so it cannot fire later.
     */
    private void fpRegistFail() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        stopAnimation();
        isRegisting = false;
        stopAnimation();
        ll.setVisibility(View.GONE);
        rl.setVisibility(View.VISIBLE);

        if (registTimeoutTimer != null) {
            registTimeoutTimer.cancel();
            registTimeoutTimer = null;
        }
    }

    private void startRegist() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // isRegisting is set before the views switch, so back presses from here on send a cancel.
        isRegisting = true;
        ll.setVisibility(View.VISIBLE);
        rl.setVisibility(View.GONE);

        startAnimation();
        // Cancels any earlier timeout so only one is ever pending.
        if (registTimeoutTimer != null) {
            registTimeoutTimer.cancel();
        }
        // The task keeps its own timer reference, so it can cancel that timer even after the field
        // is replaced or cleared.
        final Timer timer = new Timer();
        registTimeoutTimer = timer;
        registTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the timeout is posted to the handler to do UI work
                // on the main thread.
                mySendEmptyMessage(MSG_FACE_REGIST_TIMEOUT);
                timer.cancel();
            }
        }, 30000L);
    }

    /**
     * Both send helpers quietly drop messages if the handler was never created.
     */
    private void mySendMessage(Message msg) {
        if (myHandle != null) {
            myHandle.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandle != null) {
            myHandle.sendEmptyMessage(what);
        }
    }

}
