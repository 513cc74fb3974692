/*
 * Lets the user pick an inclined tongue reset time from 100 to 700 in steps of 100 and send it to
 * the current lock as a level from 2 to 8, one more than value / 100. The stored SpUtils level
 * sets the starting value through getValueFromLevel. OK converts the value back with
 * getLevelFromValue and sends a BlueProfile reset-time command through the base class. Only a
 * reply of the matching type with status 0 writes the level back to SpUtils and closes the screen.
 * A Bluetooth close or disconnect finishes the activity on the UI thread.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.SpUtils;

public class SettingsInclinedTongueResetActivity extends BlueBaseActivity implements View.OnClickListener {

    private final String TAG = SettingsInclinedTongueResetActivity.class.getSimpleName();
    private Button backBtn = null;
    private Button okBtn = null;
    private Button addBtn = null;
    private Button reduceBtn = null;
    private TextView valueTv = null;
    /**
     * level uses the lock's 2–8 scale and value is the shown number. They are converted only at
     * load and when OK is pressed.
     */
    private int level, value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_inclinedtonguereset);

        initView();
        setListener();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        addBtn = (Button) findViewById(R.id.btn_add);
        reduceBtn = (Button) findViewById(R.id.btn_reduce);
        valueTv = (TextView) findViewById(R.id.tv_value);
        // An unknown stored level, such as 1 or 9, shows 400, and pressing OK without changes then
        // saves it as 5.
        level = SpUtils.getInclinedTongueReset(this);
        value = getValueFromLevel(level);
        updateValueShow();
    }

    private void setListener() {
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        reduceBtn.setOnClickListener(this);
    }

    /**
     * Sends the level field, so onClick converts the current value into level before calling this
     * method. pd is cleared in handlerBackMsg or onDestroy.
     */
    private void sendRequest() {
        //设置
        pd.show();
        Log.i(TAG, "setOnCheckedChangeListener level=" + level);
        // currentLock is used without a null check, so a lock must already be chosen.
        String imei = RunStatus.currentLock.getUserIMEI();
        byte[] contents = BlueProfile.getInstance().contentSetInclinedTongueResetTime(imei, level);
        listBytes = BlueProfile.getInstance().requestData(contents);
        sendMessage();
    }

    private void addValue() {
        // The cap is 700 here, not 1000: 600 becomes 700, and a further press is ignored, which
        // keeps the level at 8 or below.
        if (value < 700) {
            value += 100;
        }
    }

    private void reduceValue() {
        // The floor of 100 keeps the level at 2 or above.
        if (value > 100) {
            value -= 100;
        }
    }

    private void updateValueShow() {
        valueTv.setText(value + getString(R.string.mils));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // The conversion is one step off from the release screen: 400 → 5 here, where it
                // gives 4 there.
                this.level = getLevelFromValue(value);
                sendRequest();
                break;
            case R.id.btn_add:
                addValue();
                updateValueShow();
                break;
            case R.id.btn_reduce:
                reduceValue();
                updateValueShow();
                break;
            default:
                break;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME == dataType) {
            Log.i(TAG, "FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME---imei匹配：" + data[0]);
            // Status 0 stores the level and closes the screen. Any other code shows the ErrorCode
            // message and stays open.
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                SpUtils.setInclinedTongueReset(this, level);
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }

            // pd is dismissed after both outcomes.
            if (pd.isShowing()) {
                pd.dismiss();
            }

        } else {
            // A reply of another type is logged as an error, and pd is still cleared.
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }


    @Override
    protected void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Wraps finish in runOnUiThread so blClosed and onDisconnect can call it from any thread.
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
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }

    /**
     * Returns value / 100 + 1 for 100…700, so 100 → 2 and 700 → 8. Any other value gives 5, the
     * level for 400.
     */
    private int getLevelFromValue(int value) {
        int level = 5;
        switch (value) {
            case 100: {
                level = (byte) 2;
                break;
            }
            case 200: {
                level = (byte) 3;
                break;
            }
            case 300: {
                level = (byte) 4;
                break;
            }
            case 400: {
                level = (byte) 5;
                break;
            }
            case 500: {
                level = (byte) 6;
                break;
            }
            case 600: {
                level = (byte) 7;
                break;
            }
            case 700: {
                level = (byte) 8;
                break;
            }
        }
        return level;
    }

    /**
     * Inverse of getLevelFromValue, so 3 → 200 and 8 → 700. Level 5 has no case and takes the 400
     * default, as do 1, 9 and other unknown levels.
     */
    private int getValueFromLevel(int level) {
        int value = 400;
        switch (level) {
            case 2: {
                value = 100;
                break;
            }
            case 3: {
                value = 200;
                break;
            }
            case 4: {
                value = 300;
                break;
            }
            case 6: {
                value = 500;
                break;
            }
            case 7: {
                value = 600;
                break;
            }
            case 8: {
                value = 700;
                break;
            }
        }
        return value;
    }
}
