/*
 * Runs the lock-body settings screen, which shows or hides rows by the lock's feature bits, sets
 * its toggles from stored values, and turns each toggle flip into a Bluetooth settings command. A
 * flipped switch builds the command through BlueProfile, sends it and starts a 20-second timer.
 * The lock's reply reaches handlerBackMsg, which checks the reply type, posts a success or failure
 * message to MyHandler and cancels the timer. MyHandler runs on the main thread: it saves the new
 * value on success, flips the switch back on failure, and on timeout resets every switch from
 * stored values. The shared isFailReturn flag keeps a flip-back from sending a new command; the
 * other rows open their own screens, and Bluetooth closing or disconnecting finishes the screen.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.LockDevice;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 门锁体设置页面
 */
public class LockBodySettingsActivity extends BlueBaseActivity implements View.OnClickListener {
    private static final String TAG=LockBodySettingsActivity.class.getSimpleName();

    /**
     * Message codes come in success/failure pairs, one pair per switch; handlerBackMsg posts them
     * and MyHandler.handleMessage reads them, so a new switch needs a new pair in both places.
     */
    private static final int MSG_SET_POWER_SAVING_MODE_SUC = 0x0001;
    private static final int MSG_SET_POWER_SAVING_MODE_FAIL = 0x0002;
    private static final int MSG_SETTINGS_SET_PSD_MULTI_SUC = 0x0003;
    private static final int MSG_SETTINGS_SET_PSD_MULTI_FAIL = 0x0004;
    private static final int MSG_SETTINGS_SET_BODY_SENSOR_SUC = 0x0005;
    private static final int MSG_SETTINGS_SET_BODY_SENSOR_FAIL = 0x0006;
    private static final int MSG_SETTINGS_SET_FACE_STATUS_SUC = 0x0007;
    private static final int MSG_SETTINGS_SET_FACE_STATUS_FAIL = 0x0008;
    private static final int MSG_SETTINGS_SET_SELF_FIRING_SUC = 0x0009;
    private static final int MSG_SETTINGS_SET_SELF_FIRING_FAIL = 0x000a;
    private static final int MSG_SETTINGS_SET_PICK_SUC = 0x000b;
    private static final int MSG_SETTINGS_SET_PICK_FAIL = 0x000c;
    private static final int MSG_SETTINGS_SET_KEEP_OPEN_SUC = 0x000d;
    private static final int MSG_SETTINGS_SET_KEEP_OPEN_FAIL = 0x000e;
    /**
     * Posted from the timer thread when no reply arrives before the delay passed to
     * lockExerciseTimedOut.
     */
    private static final int MSG_EXERCISE_TIMEOUT = 0x000f;

    /**
     * Each settings row is a RelativeLayout with a divider View next to it, so hiding a row in
     * functionDisplay also means hiding its divider.
     */
    private RelativeLayout switchPowerRl = null;
    private Switch savingPowerSwitch = null;
    private View switchPowerView = null;
    private Switch psdMultiSwitch = null;
    private View psdMultiView = null;
    private RelativeLayout bodySensorRl = null;
    private Switch bodySensorSwitch = null;
    private View view2 = null;
    private RelativeLayout faceRl = null;
    private Switch faceSwitch = null;
    private View view3 = null;
    private RelativeLayout selfFiringRl = null;
    private Switch selfFiringSwitch = null;
    private View view10 = null;
    private RelativeLayout pickRl = null;
    private Switch pickSwitch = null;
    private View keepOpenView = null;
    private RelativeLayout keepOpenRl = null;
    private Switch keepOpenSwitch = null;

    private View view4 = null;
    private RelativeLayout inclinedTongueReleaseRl = null;


    private View view5 = null;
    private RelativeLayout autoLockRl = null;
    private View view6 = null;
    private RelativeLayout soundRl = null;
    private View view7 = null;
    private RelativeLayout directionRl = null;
    private View view8 = null;
    private RelativeLayout inclinedTongueResetRl = null;
    private View view9 = null;
    private RelativeLayout doorbellRl = null;
    private View doorbellLineView = null;
    private RelativeLayout languageRl = null;
    private View languageView = null;
    private RelativeLayout motorTorqueRl = null;
    private View view11 = null;
    private Button backBtn = null;
    /**
     * Set by MyHandler just before it flips a switch back after a failed command; the switch's
     * listener sees it, clears it and sends nothing. Without it the flip-back would send the
     * opposite command to the lock.
     */
    private boolean isFailReturn = false;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main thread even
     * when posted from the timer or Bluetooth callbacks.
     */
    private MyHandler myHandler = null;
    /**
     * The one pending timeout timer; each new command replaces it, and it is cleared when a reply
     * arrives, when it fires, or in onDestroy.
     */
    private Timer lockExerciseTime = null;
    /**
     * Read from the "device" intent extra; it may be null, and functionDisplay checks for that.
     */
    private LockDevice lockDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockbody_settings);
        // Used only by functionDisplay; the doorbell, body-sensor and face checks read
        // RunStatus.currentLock instead.
        lockDevice = getIntent().getParcelableExtra("device");

        // Must exist before any command is sent, because replies and timeouts reach the UI only
        // through this handler; mySendMessage and mySendEmptyMessage drop messages while it is
        // null.
        myHandler = new MyHandler(this);
        initView();
    }

    /**
     * Looks up every row, then sets visibility and switch states, and only then attaches
     * listeners.
     */
    private void initView() {
        switchPowerRl = findViewById(R.id.rl_switch_power);
        savingPowerSwitch = findViewById(R.id.switch_power);
        switchPowerView = findViewById(R.id.view_switch_power);
        psdMultiSwitch = findViewById(R.id.switch_psd_multi);
        psdMultiView = findViewById(R.id.view1);
        bodySensorRl = findViewById(R.id.rl2);
        bodySensorSwitch = findViewById(R.id.switch_body_sensor);
        view2 = findViewById(R.id.view2);
        faceRl = findViewById(R.id.rl3);
        faceSwitch = findViewById(R.id.switch_face);
        view3 = findViewById(R.id.view3);
        selfFiringRl = findViewById(R.id.rl4);
        selfFiringSwitch = findViewById(R.id.switch_self_firing_lock);
        view10 = findViewById(R.id.view_pick);
        pickRl = findViewById(R.id.rl_pick);
        pickSwitch = findViewById(R.id.switch_pick);
        keepOpenView = findViewById(R.id.view_keep_open);
        keepOpenRl = findViewById(R.id.rl_keep_open);
        keepOpenSwitch = findViewById(R.id.switch_keep_open);

        view4 = findViewById(R.id.view4);
        inclinedTongueReleaseRl = findViewById(R.id.rl_inclined_tongue_release);

        view5 = findViewById(R.id.view5);
        autoLockRl = findViewById(R.id.rl_auto_lock);
        view6 = findViewById(R.id.view6);
        soundRl = findViewById(R.id.rl_sound_level);
        view7 = findViewById(R.id.view7);
        directionRl = findViewById(R.id.rl_rotation_direction);
        view8 = findViewById(R.id.view8);
        inclinedTongueResetRl = findViewById(R.id.rl_inclined_tongue_reset_time);
        view9 = findViewById(R.id.view9);
        doorbellRl = findViewById(R.id.rl_doorbell);
        doorbellLineView = findViewById(R.id.view_doorbell);
        languageRl = findViewById(R.id.rl_language);
        languageView = findViewById(R.id.view_language);
        motorTorqueRl = findViewById(R.id.rl_motorTorque);
        view11 = findViewById(R.id.view_motorTorque);
        backBtn = findViewById(R.id.btn_back);

        // Both calls run before setSwichCCheckedChangeListner, so the setChecked calls in
        // displayfunction fire no listener and send no command on startup.
        functionDisplay();
        displayfunction();

        // The switches are click listeners only so they share onClick; onClick sends them to its
        // default branch, and their real work is done by the checked-change listeners.
        savingPowerSwitch.setOnClickListener(this);
        psdMultiSwitch.setOnClickListener(this);
        bodySensorSwitch.setOnClickListener(this);
        faceSwitch.setOnClickListener(this);
        pickSwitch.setOnClickListener(this);
        selfFiringSwitch.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        // Rows that open separate settings screens; onClick maps each layout id to an activity.
        inclinedTongueReleaseRl.setOnClickListener(this);
        autoLockRl.setOnClickListener(this);
        soundRl.setOnClickListener(this);
        directionRl.setOnClickListener(this);
        inclinedTongueResetRl.setOnClickListener(this);
        doorbellRl.setOnClickListener(this);
        languageRl.setOnClickListener(this);
        motorTorqueRl.setOnClickListener(this);

        // Attached last so that setting the first switch states sends nothing to the lock.
        setSwichCCheckedChangeListner();
    }

    /**
     * 功能显示
     */
    private void functionDisplay() {
        // The power-saving row and its divider are hidden here in every case, though
        // savingPowerSwitch still gets its state and listener.
        switchPowerRl.setVisibility(View.GONE);
        switchPowerView.setVisibility(View.GONE);

        // When the device's lock-type bits are all zero, most motor-related rows and their
        // dividers are hidden and keep-open stays visible. Any non-zero type, or a null device,
        // takes the else branch, which hides only the keep-open row.
        if (lockDevice != null && (lockDevice.getFeature() & ConstantValue.FEATURE_LOCK_TYPE_MASK) == 0) {
            view3.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
            view6.setVisibility(View.GONE);
            view7.setVisibility(View.GONE);
            view8.setVisibility(View.GONE);
            view9.setVisibility(View.GONE);
            view10.setVisibility(View.GONE);
            view11.setVisibility(View.GONE);
            faceRl.setVisibility(View.GONE);
            selfFiringRl.setVisibility(View.GONE);
            inclinedTongueReleaseRl.setVisibility(View.GONE);
            autoLockRl.setVisibility(View.GONE);
            directionRl.setVisibility(View.GONE);
            inclinedTongueResetRl.setVisibility(View.GONE);
            motorTorqueRl.setVisibility(View.GONE);
        } else {
            // Keep-open is shown only for devices whose lock-type bits are zero.
            keepOpenView.setVisibility(View.GONE);
            keepOpenRl.setVisibility(View.GONE);
        }

        /*处理门铃显示*/
        if (((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_PIC) != 0) && ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_TAKE_VIDEO) != 0)) {
            // The doorbell row is shown only when the current lock has both the picture bit and
            // the video bit set; with just one of them the row and its divider are hidden.
            doorbellRl.setVisibility(View.VISIBLE);
        } else {
            doorbellLineView.setVisibility(View.GONE);
            doorbellRl.setVisibility(View.GONE);
        }

        // Body-sensor row and divider follow the body-sensor feature bit on RunStatus.currentLock.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_BODY_SENSOR) != 0) {
            view2.setVisibility(View.VISIBLE);
            bodySensorRl.setVisibility(View.VISIBLE);
        } else {
            view2.setVisibility(View.GONE);
            bodySensorRl.setVisibility(View.GONE);
        }
        // This check runs after the lock-type branch, so when the face bit is set it makes faceRl
        // visible again even if that branch hid it; view3 is only ever hidden, never shown, here.
        if ((RunStatus.currentLock.getFeature() & ConstantValue.FEATURE_FACE_MASK) != 0) {
            faceRl.setVisibility(View.VISIBLE);
        } else {
            view3.setVisibility(View.GONE);
            faceRl.setVisibility(View.GONE);
        }
    }

    /**
     * 显示功能
     */
    private void displayfunction() {
        // Copies stored values into the switches: 1 means on for power mode, and for the other
        // toggles any non-zero value means on.
        if (SpUtils.getPowerMode(this) == 1) {
            savingPowerSwitch.setChecked(true);
        } else {
            savingPowerSwitch.setChecked(false);
        }
        // Only 0 and 1 are handled; any other stored value leaves the switch in its layout
        // default.
        if (SpUtils.getPsdMulti(this) == 0) {
            psdMultiSwitch.setChecked(false);
        } else if (SpUtils.getPsdMulti(this) == 1) {
            psdMultiSwitch.setChecked(true);
        }
        if (SpUtils.getBodySensor(this) == 0) {
            bodySensorSwitch.setChecked(false);
        } else {
            bodySensorSwitch.setChecked(true);
        }
        if (SpUtils.getFace(this) == 0) {
            faceSwitch.setChecked(false);
        } else {
            faceSwitch.setChecked(true);
        }
        if (SpUtils.getSelfFiringLock(this) == 0) {
            selfFiringSwitch.setChecked(false);
        } else {
            selfFiringSwitch.setChecked(true);
        }
        if (SpUtils.getPickStatus(this) == 0) {
            pickSwitch.setChecked(false);
        } else {
            pickSwitch.setChecked(true);
        }
        // Same rule as the other toggles: 0 is off, any other value is on.
        keepOpenSwitch.setChecked(SpUtils.getKeepOpen(this) != 0);
    }

    /**
     * Registers one listener per switch, all built the same way: skip once if isFailReturn is set,
     * otherwise show the progress dialog, build the command for the current lock's user IMEI and
     * the new state, send it and arm the timeout. The timeout handler also calls this method to
     * attach the listeners again.
     */
    private void setSwichCCheckedChangeListner() {
        savingPowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a flip-back made by MyHandler after a failure takes the else branch, which
                // just clears the flag.
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    // listBytes is an inherited field; requestData wraps the command content, and
                    // the base class's sendMessage() sends whatever listBytes holds.
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetPowerSavingMode(RunStatus.currentLock.getUserIMEI(), isChecked));
                    sendMessage();
                    // 20 seconds; lockExerciseTimedOut multiplies by 1000, so the timer fires
                    // after 20000 ms unless a reply cancels it.
                    lockExerciseTimedOut(20L);
                } else {
                    isFailReturn = false;
                }
            }
        });
        psdMultiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetPsdMulti(RunStatus.currentLock.getUserIMEI(), isChecked));
                    sendMessage();
                    lockExerciseTimedOut(20L);
                } else {
                    isFailReturn = false;
                }
            }
        });
        bodySensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetBodySensor(RunStatus.currentLock.getUserIMEI(), isChecked));
                    sendMessage();
                    lockExerciseTimedOut(20L);
                } else {
                    isFailReturn = false;
                }
            }
        });
        faceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetFace(RunStatus.currentLock.getUserIMEI(), isChecked));
                    sendMessage();
                    lockExerciseTimedOut(20L);

                } else {
                    isFailReturn = false;
                }
            }
        });
        selfFiringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetSeltFiringLock(RunStatus.currentLock.getUserIMEI(), isChecked));
                    sendMessage();
                    lockExerciseTimedOut(20L);
                } else {
                    isFailReturn = false;
                }
            }
        });
        pickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "pickSwitch.setOnCheckedChangeListener isChecked==" + isChecked);
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetPickStatus(RunStatus.currentLock.getUserIMEI(), isChecked));
                    sendMessage();
                    lockExerciseTimedOut(20L);
                } else {
                    isFailReturn = false;
                }
            }
        });
        keepOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isFailReturn) {
                    LockBodySettingsActivity.this.pd.show();
                    Log.i(TAG, "keepOpenSwitch.setOnCheckedChangeListener isChecked==" + isChecked);
                    // Keep-open takes an int rather than a boolean, so checked becomes 1 and
                    // unchecked 0.
                    listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetKeepOpen(RunStatus.currentLock.getUserIMEI(), isChecked ? 1 : 0));
                    sendMessage();
                    lockExerciseTimedOut(20L);
                } else {
                    isFailReturn = false;
                }
            }
        });
    }

    /**
     * Stops the pending timer and drops the reference; calling it with no timer set does nothing.
     */
    private void cancelLockExerciseTimedOut() {
        if (lockExerciseTime != null) {
            lockExerciseTime.cancel();
            lockExerciseTime = null;
        }
    }

    /**
     * Detaches every switch listener so the switch states can be changed without sending commands.
     */
    private void clearSwitchListeners() {
        savingPowerSwitch.setOnCheckedChangeListener(null);
        psdMultiSwitch.setOnCheckedChangeListener(null);
        bodySensorSwitch.setOnCheckedChangeListener(null);
        faceSwitch.setOnCheckedChangeListener(null);
        selfFiringSwitch.setOnCheckedChangeListener(null);
        pickSwitch.setOnCheckedChangeListener(null);
        keepOpenSwitch.setOnCheckedChangeListener(null);
    }

    // 超时（秒）后发送超时消息
    private void lockExerciseTimedOut(long delay) {
        // Only one timeout may run at a time; a second flip before a reply replaces the first
        // timer, so the 20 seconds restart from the latest command.
        cancelLockExerciseTimedOut();
        // Held in a final local so the task can check, from the UI thread, whether this timer is
        // still the current one.
        final Timer timer = new Timer();
        lockExerciseTime = timer;
        // The delay is in seconds and is turned into milliseconds for Timer.schedule.
        lockExerciseTime.schedule(new TimerTask() {
                                      @Override
                                      public void run() {
                                          // Cancels its own Timer so the timer's background thread
                                          // ends after this single run.
                                          timer.cancel();
                                          runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  // Clears the field only if no newer timer has
                                                  // replaced this one; without the check a late run
                                                  // could drop a newer command's timer. The field is
                                                  // changed on the UI thread, as the other code that
                                                  // touches it does.
                                                  if (lockExerciseTime == timer) {
                                                      lockExerciseTime = null;
                                                  }
                                              }
                                          });
                                          // Posted straight from the timer thread; the handler
                                          // delivers it on the main thread.
                                          mySendEmptyMessage(MSG_EXERCISE_TIMEOUT);
                                          MyLog.e(TAG, "tuya 超时 getOvertime==> MSG_MQTT_TIMEOUT");
                                      }
                                  }
                , delay * 1000);
    }


    /**
     * 蓝牙数据回调
     */
    @Override
    public void handlerBackMsg() {
        // The base class fills the inherited data buffer and reply state before this method reads
        // data[0].
        super.handlerBackMsg();
        // The reply type chooses the branch; data[0] is the result byte, where 0 means success and
        // any other value is an error code.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SET_POWER_SAVING_MODE == type) {
            Log.i(TAG, "FUNC_SET_POWER_SAVING_MODE---imei匹配：" + (data[0] & 0x0FF));
            // Every known type uses the same pattern: result 0 posts the success code, anything
            // else posts the failure code with the raw byte in arg1.
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SET_POWER_SAVING_MODE_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SET_POWER_SAVING_MODE_FAIL;
                // arg1 gets the signed byte while the log above prints it masked with 0xFF, so a
                // result byte of 0x85 logs as 133 but reaches ErrorCode as -123.
                message.arg1 = data[0];
                mySendMessage(message);
            }
            // Each branch cancels the timeout so a late timer does not reset switches after the
            // reply has been handled.
            cancelLockExerciseTimedOut();
        } else if (ConstantValue.FUNC_SETTINGS_SET_PSD_MULTI == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_PSD_MULTI---imei匹配：" + (data[0] & 0x0FF));
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SETTINGS_SET_PSD_MULTI_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SETTINGS_SET_PSD_MULTI_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
            cancelLockExerciseTimedOut();
        } else if (ConstantValue.FUNC_SETTINGS_SET_BODY_SENSOR == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_BODY_SENSOR---imei匹配：" + (data[0] & 0x0FF));
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SETTINGS_SET_BODY_SENSOR_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SETTINGS_SET_BODY_SENSOR_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
            cancelLockExerciseTimedOut();
        } else if (ConstantValue.FUNC_SETTINGS_SET_FACE_STATUS == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_FACE_STATUS---imei匹配：" + (data[0] & 0x0FF));
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SETTINGS_SET_FACE_STATUS_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SETTINGS_SET_FACE_STATUS_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
            cancelLockExerciseTimedOut();
        } else if (ConstantValue.FUNC_SETTINGS_SET_SELF_FIRING_LOCK == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_SELF_FIRING_LOCK---imei匹配：" + (data[0] & 0x0FF));
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SETTINGS_SET_SELF_FIRING_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SETTINGS_SET_SELF_FIRING_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
            cancelLockExerciseTimedOut();
        } else if (ConstantValue.FUNC_SETTINGS_SET_PICK == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_PICK---操作结果：" + (data[0] & 0x0FF));
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SETTINGS_SET_PICK_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SETTINGS_SET_PICK_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
            cancelLockExerciseTimedOut();
        } else if (ConstantValue.FUNC_SETTINGS_SET_KEEP_OPEN == type) {
            Log.i(TAG, "FUNC_SETTINGS_SET_KEEP_OPEN---操作结果：" + (data[0] & 0x0FF));
            if (data[0] == 0) {
                mySendEmptyMessage(MSG_SETTINGS_SET_KEEP_OPEN_SUC);
            } else {
                Message message = new Message();
                message.what = MSG_SETTINGS_SET_KEEP_OPEN_FAIL;
                message.arg1 = data[0];
                mySendMessage(message);
            }
            cancelLockExerciseTimedOut();
        } else {
            // An unknown reply type still cancels the timeout, but no message is posted, so the
            // progress dialog stays up until another message reaches the handler.
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
            cancelLockExerciseTimedOut();
        }
    }

    @Override
    public void onClick(View v) {
        // Back finishes the screen; each navigation row starts its own settings activity with no
        // extras.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_inclined_tongue_release:
                startActivity(new Intent(LockBodySettingsActivity.this, SettingsInclinedTongueReleaseActivity.class));
                break;
            case R.id.rl_auto_lock:
                startActivity(new Intent(LockBodySettingsActivity.this, SettingsAutoLockActivity.class));
                break;
            case R.id.rl_sound_level:
                startActivity(new Intent(LockBodySettingsActivity.this, SettingsSoundActivity.class));
                break;
            case R.id.rl_rotation_direction:
                startActivity(new Intent(LockBodySettingsActivity.this, SettingsRotationDirectionActivity.class));
                break;
            case R.id.rl_inclined_tongue_reset_time:
                startActivity(new Intent(LockBodySettingsActivity.this, SettingsInclinedTongueResetActivity.class));
                break;
            case R.id.rl_language:
                startActivity(new Intent(LockBodySettingsActivity.this, LanguageSettingsActivity.class));
                break;
            case R.id.rl_doorbell:
                startActivity(new Intent(LockBodySettingsActivity.this, DoorbellSettingsActivity.class));
                break;
            case R.id.rl_motorTorque:
                startActivity(new Intent(LockBodySettingsActivity.this, MotorTorqueActivity.class));
                break;
            // The switches fall through to here; their clicks are handled by the checked-change
            // listeners.
            default:
                break;
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep a finished activity in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<LockBodySettingsActivity> activityRef = null;

        public MyHandler(LockBodySettingsActivity activity) {
            activityRef = new WeakReference<LockBodySettingsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the message if the activity has already been collected.
            if (activityRef.get() == null) {
                return;
            }
            // Every message, success, failure or timeout, ends the wait, so the progress dialog is
            // dismissed before the switch.
            if (activityRef.get().pd != null && activityRef.get().pd.isShowing()) {
                activityRef.get().pd.dismiss();
            }

            switch (msg.what) {
                // Success cases save the switch's current checked state as 1 or 0, so the next
                // displayfunction shows what the lock accepted.
                case MSG_SET_POWER_SAVING_MODE_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().savingPowerSwitch.isChecked()) {
                        SpUtils.setPowerMode(activityRef.get(), 1);
                    } else {
                        SpUtils.setPowerMode(activityRef.get(), 0);
                    }
                    break;

                case MSG_SET_POWER_SAVING_MODE_FAIL:
                    // The flag must be set before setChecked, because setChecked calls the
                    // listener at once and the listener must see the flag to skip sending.
                    activityRef.get().isFailReturn = true;
                    // Flips the switch back to its state before the user's tap; nothing is saved,
                    // so stored values keep the last accepted setting.
                    activityRef.get().savingPowerSwitch.setChecked(!activityRef.get().savingPowerSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_SETTINGS_SET_PSD_MULTI_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().psdMultiSwitch.isChecked()) {
                        SpUtils.setPsdMulti(activityRef.get(), 1);
                    } else {
                        SpUtils.setPsdMulti(activityRef.get(), 0);
                    }
                    break;

                case MSG_SETTINGS_SET_PSD_MULTI_FAIL:
                    activityRef.get().isFailReturn = true;
                    activityRef.get().psdMultiSwitch.setChecked(!activityRef.get().psdMultiSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_SETTINGS_SET_BODY_SENSOR_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().bodySensorSwitch.isChecked()) {
                        SpUtils.setBodySensor(activityRef.get(), 1);
                    } else {
                        SpUtils.setBodySensor(activityRef.get(), 0);
                    }
                    break;

                case MSG_SETTINGS_SET_BODY_SENSOR_FAIL:
                    activityRef.get().isFailReturn = true;
                    activityRef.get().bodySensorSwitch.setChecked(!activityRef.get().bodySensorSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;
                case MSG_SETTINGS_SET_FACE_STATUS_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().faceSwitch.isChecked()) {
                        SpUtils.setFace(activityRef.get(), 1);
                    } else {
                        SpUtils.setFace(activityRef.get(), 0);
                    }
                    break;

                case MSG_SETTINGS_SET_FACE_STATUS_FAIL:
                    activityRef.get().isFailReturn = true;
                    activityRef.get().faceSwitch.setChecked(!activityRef.get().faceSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;
                case MSG_SETTINGS_SET_SELF_FIRING_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().selfFiringSwitch.isChecked()) {
                        SpUtils.setSelfFiringLock(activityRef.get(), 1);
                    } else {
                        SpUtils.setSelfFiringLock(activityRef.get(), 0);
                    }
                    break;

                case MSG_SETTINGS_SET_SELF_FIRING_FAIL:
                    activityRef.get().isFailReturn = true;
                    activityRef.get().selfFiringSwitch.setChecked(!activityRef.get().selfFiringSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_SETTINGS_SET_PICK_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().pickSwitch.isChecked()) {
                        SpUtils.setPickStatus(activityRef.get(), 1);
                    } else {
                        SpUtils.setPickStatus(activityRef.get(), 0);
                    }
                    break;

                case MSG_SETTINGS_SET_PICK_FAIL:
                    activityRef.get().isFailReturn = true;
                    activityRef.get().pickSwitch.setChecked(!activityRef.get().pickSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_SETTINGS_SET_KEEP_OPEN_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    if (activityRef.get().keepOpenSwitch.isChecked()) {
                        SpUtils.setKeepOpen(activityRef.get(), 1);
                    } else {
                        SpUtils.setKeepOpen(activityRef.get(), 0);
                    }
                    break;

                case MSG_SETTINGS_SET_KEEP_OPEN_FAIL:
                    activityRef.get().isFailReturn = true;
                    activityRef.get().keepOpenSwitch.setChecked(!activityRef.get().keepOpenSwitch.isChecked());
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    break;

                case MSG_EXERCISE_TIMEOUT:
                    // On timeout no reply says which switch changed, so every switch is reset from
                    // stored values instead of flipping one back; the flag is cleared first so a
                    // stale true from an earlier failure cannot swallow the next real flip.
                    activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), 2));
                    // The listeners are detached while the switches are restored from stored
                    // values, so no restored switch sends a request, and then registered again.
                    activityRef.get().isFailReturn = false;
                    activityRef.get().clearSwitchListeners();
                    activityRef.get().displayfunction();
                    activityRef.get().setSwichCCheckedChangeListner();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts finish() to the main thread, whichever thread the base class's Bluetooth callback runs
     * on.
     */
    private void finishActivityOnUiThread() {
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
        // With Bluetooth off no command can finish, so the screen closes.
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        // Closes the screen after the base class has handled the lost connection.
        finishActivityOnUiThread();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer first so it cannot post a timeout after teardown.
        cancelLockExerciseTimedOut();

        if (myHandler != null) {
            // Removes every queued reply and timeout message so none are handled after the
            // activity is gone.
            myHandler.removeCallbacksAndMessages(null);
        }

        // Dismissed here so the dialog's window does not outlive the activity.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Null-guarded so callbacks that arrive before the handler exists are dropped without error.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    /**
     * Same guard as mySendMessage, for messages that need no arguments.
     */
    private void mySendEmptyMessage(int type) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(type);
        }
    }
}
