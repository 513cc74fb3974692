/*
 * Lets the user choose one of two motor rotation directions, 0 or 1, with a radio group and send
 * the choice to the current lock over Bluetooth. The stored SpUtils direction pre-selects a
 * button. onCheckedChanged updates value as the selection changes, and OK builds a BlueProfile
 * command with that value and sends it through the base class. A reply of the matching type with
 * status 0 saves value to SpUtils and closes the screen. Bluetooth close or disconnect finishes it
 * on the UI thread.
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

public class SettingsRotationDirectionActivity extends BlueBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private final String TAG = SettingsInclinedTongueResetActivity.class.getSimpleName();
    private RadioButton rBtn1 = null;
    private RadioButton rBtn2 = null;
    private RadioGroup radioGroup = null;
    private Button backBtn = null;
    private Button okBtn = null;
    /**
     * value is the direction code, 0 for rbtn_1 and 1 for rbtn_2. It is both sent to the lock and
     * stored.
     */
    private int value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_rotationdirection);

        initView();
        setListener();
    }

    private void initView() {
        rBtn1 = (RadioButton) findViewById(R.id.rbtn_1);
        rBtn2 = (RadioButton) findViewById(R.id.rbtn_2);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        // toggle runs before setListener attaches the change listener, so the preselection does
        // not go through onCheckedChanged, and value already holds the stored code. A stored code
        // other than 0 or 1 checks no button, and OK sends that code unchanged.
        value = SpUtils.getMotorRotationDirection(this);
        switch (value) {
            case 0: {
                rBtn1.toggle();
                break;
            }
            case 1: {
                rBtn2.toggle();
                break;
            }
        }
    }

    private void setListener() {
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Pressing OK with no change resends the stored direction.
     */
    private void sendRequest() {
        //设置
        pd.show();
        Log.i(TAG, "setOnCheckedChangeListener value=" + value);
        // currentLock must be non-null here, because it is used without a check.
        String imei = RunStatus.currentLock.getUserIMEI();
        byte[] contents = BlueProfile.getInstance().contentSetMotorRotationDirection(imei, value);
        listBytes = BlueProfile.getInstance().requestData(contents);
        sendMessage();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves value unchanged.
        switch (checkedId) {
            case R.id.rbtn_1:
                value = 0;
                break;
            case R.id.rbtn_2:
                value = 1;
                break;
            default:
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
            default:
                break;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_SET_ROTATION_DIRECTION == dataType) {
            Log.i(TAG, "FUNC_SETTINGS_SET_SOUND_LEVEL---imei匹配：" + data[0]);
            // Status 0 persists the new direction and closes the screen. Any other status shows an
            // ErrorCode message and keeps it open.
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                SpUtils.setMotorRotationDirection(this, value);
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

        } else {
            // A reply of another type only logs, and the indicator is still dismissed.
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * finish is posted to the UI thread, so blClosed and onDisconnect can call this method.
     */
    private void finishActivityOnUiThread() {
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
    protected void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }
}
