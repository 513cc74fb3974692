/*
 * Adds an iris user to the current Bluetooth lock in two stages. The user enters a name and picks
 * either permanent access or a start and end time. doOk checks the input and sends the add
 * command. handlerBackMsg sorts the lock's replies by data type into messages, and MyHandle
 * handles them on the main thread. An accepted add switches to the animated registration view and
 * starts a 30-second timer. A registration result, a failure, a cancel reply or the timeout then
 * either returns the bean as the activity result or brings back the input view. While isRegisting
 * is set, back actions cancel the registration instead of closing the screen.
 */
package com.common.activity.bluetoothlock;

import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.IrisBean;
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

/**
 * The fields data, listBytes and pd, and the methods sendMessage and showToast, are not declared
 * here, so they come from BlueBaseActivity. sendMessage transmits whatever listBytes holds at that
 * moment.
 */
public class AddIrisActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = AddIrisActivity.class.getSimpleName();
    private static final int MSG_IRIS_SET_SUC = 1;       // add command accepted
    private static final int MSG_IRIS_SET_FAIL = 2;      // add command rejected
    private static final int MSG_IRIS_REGIST_SUC = 3;    // registration succeeded
    private static final int MSG_IRIS_REGIST_FAIL = 4;   // registration failed
    /**
     * This value only needs to differ from the other what codes so that MyHandle's switch can tell
     * the messages apart.
     */
    private static final int MSG_IRIS_REGIST_TIMEOUT = 17;   // registration timed out
    private RelativeLayout rl = null;        // input view
    private RelativeLayout ll = null;        // registration animation view
    private RelativeLayout ll2 = null;       // time selection view
    private EditText nameET = null;
    private TextView startTV = null;
    private TextView endTV = null;
    private Button okBtn = null;
    private Button backBtn = null;
    private RadioGroup radioGroup = null;
    private RadioButton yesRbtn = null;
    private TimePickerView startTimePicker = null;
    private TimePickerView endTimePicker = null;
    private AnimationsContainer.FramesSequenceAnimation animation;
    private ImageView animView;
    private MyHandle myHandle = null;
    private IrisBean irisBean = null;        // user data being added
    private int isPermanent = 1;             // 1 = permanent (default), 0 = limited time range
    private String startTime = null;
    private String endTime = null;
    private final static int REQEST_RESULT = 1001;
    /**
     * The TimerTask runs on the Timer's own thread, so it only posts MSG_IRIS_REGIST_TIMEOUT and
     * leaves all view changes to MyHandle.
     */
    private Timer registTimeoutTimer = null;  // registration timeout, 30 seconds
    private boolean isRegisting = false;       // registration in progress
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iris);
        initView();
        myHandle = new MyHandle(this);
        // The chosen date is kept in startTime as the formatted string that doOk compares and puts
        // in the command. The label gets the same string with a prefix.
        startTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String tailString = Utils.getFormatTime(date.getTime());    // time string used by the command
                MyLog.i(TAG,"\u751f\u6548\u65f6\u95f4\uff1a" + tailString);
                startTime = tailString;
                tailString = getString(R.string.offpsd_start_time) + ":\t\t" + tailString;
                startTV.setText(tailString);
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel(".", ".", "    ", ":", " ", " ")
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();
        // Mirrors the start picker, but writes endTime and endTV instead.
        endTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String tailString = Utils.getFormatTime(date.getTime());    // time string used by the command
                MyLog.i(TAG,"\u5931\u6548\u65f6\u95f4\uff1a" + tailString);
                endTime = tailString;
                tailString = getString(R.string.offpsd_end_time) + ":\t\t" + tailString;
                endTV.setText(tailString);
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel(".", ".", "    ", ":", " ", " ")
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();
        // The bean is created once per activity instance, and the same object is filled by doOk
        // and given its id by handlerBackMsg.
        if (irisBean == null) {
            irisBean = new IrisBean();
        }
    }


    private void initView() {
        animView = (ImageView)findViewById(R.id.view_animation);
        rl = (RelativeLayout)findViewById(R.id.rl_info);
        ll = (RelativeLayout)findViewById(R.id.ll);
        ll2 = (RelativeLayout)findViewById(R.id.ll_2);
        nameET = (EditText)findViewById(R.id.et_name);
        startTV = (TextView)findViewById(R.id.tv_start_time);
        endTV = (TextView)findViewById(R.id.tv_end_time);
        okBtn = (Button)findViewById(R.id.btn_ok);
        backBtn = (Button)findViewById(R.id.btn_back);
        radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
        yesRbtn = (RadioButton)findViewById(R.id.rd_yes);


        // Syncs isPermanent and the time panel with the radio's initial checked state, because the
        // change listener only fires on later changes.
        if (yesRbtn.isChecked()) {
            isPermanent = 1;
            ll2.setVisibility(View.GONE);
        } else {
            isPermanent = 0;
            ll2.setVisibility(View.VISIBLE);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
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
        // size the animation view from the shorter screen side
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // Keeps the shorter side of the screen. For example, 1080x1920 gives 1080, and after
        // subtracting 400 the animation view becomes a 680x680 square.
        width = width >= height ? height : width;
        width -= 400;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animView.getLayoutParams();
        params.width = width;
        params.height = width;
        animView.setLayoutParams(params);
        if (animation == null) {
            animation = AnimationsContainer.getInstance(R.array.iris_anim, 40).createProgressDialogAnim(animView);
        }
        startTV.setOnClickListener(this);
        endTV.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    /**
     * Starts the animation if the registration view is visible.
     */
    private void startAnimation() {
        // Does nothing unless the registration view is visible. For this reason startRegist makes
        // ll visible before calling this method.
        if(ll.getVisibility() == View.VISIBLE) {
            if (!animation.isRunning()) {
                animation.start();
            }
        }
    }

    /**
     * Stops the animation.
     */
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
        // Drops queued lock replies and cancels any pending timeout, so nothing is handled for
        // this screen after it is destroyed.
        if (myHandle != null) {
            myHandle.removeCallbacksAndMessages(null);
        }
        if (registTimeoutTimer != null) {
            registTimeoutTimer.cancel();
            registTimeoutTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // By the time the super call returns, it has filled data with the reply payload. The data
        // type decides which stage the reply belongs to.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (dataType == ConstantValue.FUNC_ADD_IRIS_USER) {
            // A status byte of 0 means the lock accepted the add. Any other value is passed in
            // arg1 so ErrorCode can turn it into a message.
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_IRIS_SET_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_IRIS_SET_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
        } else if ((dataType == ConstantValue.FUNC_ADD_IRIS_RESULT)) {
            if (ll.getVisibility() == View.VISIBLE) {  // only handle the result while registration is shown
                if ((data[0] & 0xff) == 0) {
                    // The user id is read big-endian from bytes 1 and 2. For example, 0x01 and
                    // 0x2C give 256 + 44 = 300.
                    int id = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
                    irisBean.setId(id);
                    mySendEmptyMessage(MSG_IRIS_REGIST_SUC);

                } else {
                    Message message = new Message();
                    message.what = MSG_IRIS_REGIST_FAIL;
                    message.arg1 = data[0];
                    mySendMessage(message);
                }
            }

        } else if (dataType == ConstantValue.FUNC_CANCEL_IRIS_REGIST) {
            // Any cancel reply, whatever its status, ends registration and restores the input
            // view. This call is made directly here and does not go through MyHandle.
            irisRegistFail();
        }
    }

    /**
     * Cancels a running registration.
     */
    private void cancelIrisRegist() {
        // A cancel is sent only while registration is running. The lock's FUNC_CANCEL_IRIS_REGIST
        // reply then resets the screen through irisRegistFail.
        if (isRegisting) {
            listBytes = BlueProfile.getInstance()
                    .requestData(BlueProfile.getInstance().contentCancelIrisRegist(RunStatus.currentLock.getUserIMEI()));
            sendMessage();
            pd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // During registration, back asks the lock to cancel and keeps the screen open until the
        // reply arrives.
        if (isRegisting) {
            cancelIrisRegist();
        } else {
            super.onBackPressed();
        }
    }

    private void doOk() {
        String name = nameET.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces counts as empty.
        if (name == null || name.length() == 0) {
            showToast(this, getString(R.string.input_ic_name));
            return;
        }
        if (isPermanent == 0 && (startTime == null || startTime.length() == 0)) {
            showToast(this, getString(R.string.select_start));
            return;
        }

        if (isPermanent == 0 && (endTime == null || endTime.length() == 0)) {
            showToast(this, getString(R.string.select_start));
            return;
        }
        // The formatted strings are compared as text, not as dates. An end time equal to the start
        // time is rejected as well.
        if (isPermanent == 0 && endTime.compareToIgnoreCase(startTime) <= 0) {
            showToast(this, getString(R.string.info_time));
            return;
        }
        // start time must not be before now
        if (isPermanent == 0 && (startTime.compareToIgnoreCase(Utils.getFormatTimeYMDHM(System.currentTimeMillis())) < 0)) {
            showToast(this, getString(R.string.must_after_now));
            return;
        }
        // In permanent mode, startTime and endTime are copied exactly as they are, which may be
        // null or an earlier pick. isPermanent tells the command which mode applies.
        irisBean.setName(name);
        irisBean.setStartTime(startTime);
        irisBean.setEndTime(endTime);
        irisBean.setIsPermanent(isPermanent);
        // Builds the add request for the current lock's user IMEI and sends it, then shows the
        // progress dialog until handlerBackMsg receives a reply.
        listBytes = BlueProfile.getInstance()
                .requestData(BlueProfile.getInstance().contentAddIrisUser(RunStatus.currentLock.getUserIMEI(), irisBean.getName(),
                irisBean.getIsPermanent(),irisBean.getStartTime(), irisBean.getEndTime()));
        sendMessage();
        pd.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                doOk();
                break;
            case R.id.btn_back:
                if (isRegisting) {
                    cancelIrisRegist();
                } else {
                    finish();
                }

                break;
            case R.id.tv_start_time:
                startTimePicker.show();
                break;
            case R.id.tv_end_time:
                endTimePicker.show();
                break;
        }
    }

    /**
     * Returns to the input view after a failed operation.
     */
    private void irisSetFail() {
        // Used when the add command itself is rejected. Registration has not started at that
        // point, so isRegisting and the timer are left as they are.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        stopAnimation();
        ll.setVisibility(View.GONE);
        rl.setVisibility(View.VISIBLE);
    }

    /**
     * Ends registration and returns to the input view.
     */
    private void irisRegistFail() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        stopAnimation();
        // Clearing isRegisting makes back and btn_back close the screen again. Cancelling the
        // timer prevents a later timeout message.
        isRegisting = false;
        ll.setVisibility(View.GONE);
        rl.setVisibility(View.VISIBLE);
        if (registTimeoutTimer != null) {
            registTimeoutTimer.cancel();
            registTimeoutTimer = null;
        }

    }

    /**
     * Shows the registration view and starts the timeout timer.
     */
    private void startRegist() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        isRegisting = true;
        ll.setVisibility(View.VISIBLE);
        rl.setVisibility(View.GONE);
        startAnimation();
        // Any earlier timer is cancelled, so only the most recent registration can time out.
        if (registTimeoutTimer != null) {
            registTimeoutTimer.cancel();
        }
        registTimeoutTimer = new Timer();
        // The task captures its own Timer in a local variable, so it cancels that timer even if
        // the field has since been replaced or set to null.
        final Timer timer = registTimeoutTimer;
        registTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the Timer after it fires once ends its background thread.
                timer.cancel();
                mySendEmptyMessage(MSG_IRIS_REGIST_TIMEOUT);
            }
        }, 30 * 1000);
    }

    /**
     * Posts only when the handler exists, so a message sent before onCreate has created it is
     * silently dropped.
     */
    private void mySendMessage(Message msg) {
        if (myHandle != null) {
            myHandle.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int id) {
        if (myHandle != null) {
            myHandle.sendEmptyMessage(id);
        }
    }

    private void finishActivityOnUiThread() {
        // finish is posted to the UI thread, so blClosed and onDisconnect can close the screen
        // from whatever thread calls them.
        this.runOnUiThread(new Runnable() {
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
    /**
     * The handler holds the activity only through a WeakReference, so pending messages do not keep
     * a finished activity alive. Each message is ignored once the reference has been cleared.
     */
    private static class MyHandle extends Handler {
        private WeakReference<AddIrisActivity> wf = null;
        public MyHandle(AddIrisActivity addIrisActivity) {
            wf = new WeakReference<AddIrisActivity>(addIrisActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (wf.get() == null)
                return;
            switch (msg.what) {
                case MSG_IRIS_SET_SUC:
                    wf.get().startRegist();
                    break;
                case MSG_IRIS_SET_FAIL:
                    // The progress dialog is dismissed here, and irisSetFail checks and dismisses
                    // it again. That second dismiss is harmless because of its isShowing check.
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    wf.get().irisSetFail();
                    break;
                case MSG_IRIS_REGIST_FAIL:
                    wf.get().irisRegistFail();
                    // The view is reset before the toast, which shows the lock's status byte from
                    // arg1 as an error text.
                    wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    break;
                case MSG_IRIS_REGIST_SUC:
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    Intent intent = new Intent();
                    // The caller gets the bean, now holding its lock id, under the key "fpBean"
                    // together with RESULT_OK.
                    intent.putExtra("fpBean", wf.get().irisBean);
                    wf.get().setResult(Activity.RESULT_OK, intent);
                    wf.get().finish();
                    break;
                case MSG_IRIS_REGIST_TIMEOUT:
                    // A timeout resets the screen the same way a failure does. It shows no toast
                    // and sends no cancel command to the lock.
                    wf.get().irisRegistFail();
                    break;
            }
        }
    }

}
