/*
 * Lets the user pick one of three motor torque levels for the connected lock and send that level
 * over Bluetooth. The level saved in SpUtils preselects a radio button. Changing the radio group
 * only updates value, and the OK button builds a set-torque request for the current lock's IMEI.
 * handlerBackMsg then reads the reply: a zero status byte saves value locally and closes the
 * screen, and any other status shows an error toast. Losing Bluetooth or the link finishes the
 * activity.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.SpUtils;

/**
 * 电机扭力
 */
public class MotorTorqueActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private final String TAG = SettingsInclinedTongueResetActivity.class.getSimpleName();
    private RadioButton rBtn2 = null;
    private RadioButton rBtn3 = null;
    private RadioButton rBtn4 = null;
    private RadioGroup radioGroup = null;
    private Button backBtn = null;
    private Button okBtn = null;
    /**
     * Torque level 0, 1 or 2, matching rbtn_2, rbtn_3 and rbtn_4; it holds the saved level until
     * the user picks another.
     */
    private int value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motor_torque);
        // initView runs before setListener, so checking the saved button does not reach
        // onCheckedChanged.
        initView();
        setListener();
    }

    private void initView() {
        rBtn2 = findViewById(R.id.rbtn_2);
        rBtn3 = findViewById(R.id.rbtn_3);
        rBtn4 = findViewById(R.id.rbtn_4);
        radioGroup = findViewById(R.id.radiogroup);
        backBtn = findViewById(R.id.btn_back);
        okBtn = findViewById(R.id.btn_ok);
        value = SpUtils.getMotorTorque(this);
        // A saved level outside 0 to 2 leaves no button checked, but value still keeps it and OK
        // would send it.
        switch (value) {
            case 0:
                rBtn2.toggle();
                break;
            case 1:
                rBtn3.toggle();
                break;
            case 2:
                rBtn4.toggle();
                break;
        }
    }

    private void setListener() {
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
    }

    private void sendRequest() {
        // The progress dialog stays up until handlerBackMsg dismisses it when the reply arrives.
        pd.show();
        Log.i(TAG, "setOnCheckedChangeListener value=" + value);
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetMotorTorque(RunStatus.currentLock.getUserIMEI(), value));
        sendMessage();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_2:
                value = 0;
                break;
            case R.id.rbtn_3:
                value = 1;
                break;
            case R.id.rbtn_4:
                value = 2;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                sendRequest();
                break;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        if (pd.isShowing()) {
            pd.dismiss();
        }
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_SET_MOTOR_TORQUE == dataType) {
            Log.i(TAG, "FUNC_SETTINGS_SET_MOTOR_TORQUE---imei匹配：" + (data[0] & 0xFF));
            // The level is stored only after the lock reports status 0, so a failed write keeps
            // the old saved value.
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                SpUtils.setMotorTorque(this, value);
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }
        } else {
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
        }
    }

    private void finishActivityOnUiThread() {
        // Posting finish to the main thread lets the Bluetooth callbacks below close the screen
        // whichever thread calls them.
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
}
