/*
 * Lets the user step an inclined tongue release value from 100 to 1000 in steps of 100 and send it
 * to the current lock over Bluetooth as a level from 1 to 10. On load, the level stored in SpUtils
 * is turned into a value by getValueFromLevel. On OK, getLevelFromValue turns the value back into
 * a level, BlueProfile builds the command, and the base class sends it through listBytes and
 * sendMessage. handlerBackMsg reads the reply type and status byte, and saves the level to SpUtils
 * only when the lock answers 0. A Bluetooth close or disconnect finishes the screen on the UI
 * thread.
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

public class SettingsInclinedTongueReleaseActivity extends BlueBaseActivity implements View.OnClickListener {

    private final String TAG = SettingsInclinedTongueReleaseActivity.class.getSimpleName();
    private Button backBtn = null;
    private Button okBtn = null;
    private Button addBtn = null;
    private Button reduceBtn = null;
    private TextView valueTv = null;
    /**
     * level is the 1–10 code shared with SpUtils and the lock, and value is its shown form, level
     * × 100. The two are synced only at load and on OK, so level keeps the old code while the user
     * presses +/-.
     */
    private int level, value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_inclinedtonguerelease);

        initView();
        setListener();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        addBtn = (Button) findViewById(R.id.btn_add);
        reduceBtn = (Button) findViewById(R.id.btn_reduce);
        valueTv = (TextView) findViewById(R.id.tv_value);
        // A stored level outside 1–10 falls back to the 400 default in getValueFromLevel, so 0 is
        // shown as 400.
        level = SpUtils.getInclinedTongueRelease(this);
        value = getValueFromLevel(level);
        updateValueShow();
    }

    private void updateValueShow() {
        // The number is joined directly to the mils string, so 300 shows as "300" followed by that
        // text.
        valueTv.setText(value + getString(R.string.mils));
    }

    private void setListener() {
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        reduceBtn.setOnClickListener(this);
    }

    /**
     * pd stays up until handlerBackMsg or onDestroy dismisses it. This method sends the level
     * field, so the caller must set level from value first.
     */
    private void sendRequest() {
        //设置
        pd.show();
        Log.i(TAG, "setOnCheckedChangeListener level=" + level);
        // currentLock is dereferenced with no null check, so a lock must already be selected
        // before OK is pressed.
        String imei = RunStatus.currentLock.getUserIMEI();
        byte[] contents = BlueProfile.getInstance().contentSetInclinedTongueReleaseLevel(imei, level);
        // sendMessage sends whatever listBytes holds, so it has to be assigned before that call.
        listBytes = BlueProfile.getInstance().requestData(contents);
        sendMessage();
    }

    private void addValue() {
        // The bound is checked before adding, which caps the value at 1000: 900 becomes 1000, and
        // a further press leaves 1000.
        if (value < 1000) {
            value += 100;
        }
    }

    private void reduceValue() {
        // The floor is 100: 200 becomes 100, and a further press leaves 100, so the level never
        // goes below 1.
        if (value > 100) {
            value -= 100;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // The conversion happens here so that the level sent matches the last +/- presses,
                // for example 600 → 6.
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
        // The base handlerBackMsg runs first. The reply type then comes from the
        // BlueProfileBackData singleton, and data[0] is read as the status byte.
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL == dataType) {
            Log.i(TAG, "FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL---imei匹配：" + data[0]);
            // Status 0 means success: a toast is shown, the new level is stored, and the screen
            // closes. Any other status shows the ErrorCode text and leaves the screen open for
            // another try.
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                SpUtils.setInclinedTongueRelease(this, level);
                finish();
            } else {
                showToast(this, ErrorCode.getBleErrorString(this, data[0]));
            }

            // pd is dismissed after either status, so the indicator started in sendRequest does
            // not stay up.
            if (pd.isShowing()) {
                pd.dismiss();
            }

        } else {
            // A reply of some other type is only logged, but pd is still dismissed.
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // pd is null-checked here and then closed before teardown.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        super.onDestroy();
    }

    /**
     * finish is posted through runOnUiThread, so the Bluetooth callbacks below can call this
     * method whatever thread they run on.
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
     * Maps 100…1000 to 1…10, that is value / 100, so 700 → 7. Any other value returns 4. The
     * (byte) casts widen back to the same int, because 1–10 fit in a byte.
     */
    private int getLevelFromValue(int value) {
        int level = 4;
        switch (value) {
            case 100: {
                level = 1;
                break;
            }
            case 200: {
                level = (byte) 2;
                break;
            }
            case 300: {
                level = (byte) 3;
                break;
            }
            case 400: {
                level = (byte) 4;
                break;
            }
            case 500: {
                level = (byte) 5;
                break;
            }
            case 600: {
                level = (byte) 6;
                break;
            }
            case 700: {
                level = (byte) 7;
                break;
            }
            case 800: {
                level = (byte) 8;
                break;
            }
            case 900: {
                level = (byte) 9;
                break;
            }
            case 1000: {
                level = (byte) 10;
                break;
            }
        }
        return level;
    }

    /**
     * Inverse of getLevelFromValue: level × 100, so 9 → 900. Level 4 has no case and, like any
     * unknown level such as 0, gets the 400 default.
     */
    private int getValueFromLevel(int level) {
        int value = 400;
        switch (level) {
            case 1: {
                value = 100;
                break;
            }
            case 2: {
                value = 200;
                break;
            }
            case 3: {
                value = 300;
                break;
            }
            case 5: {
                value = 500;
                break;
            }
            case 6: {
                value = 600;
                break;
            }
            case 7: {
                value = 700;
                break;
            }
            case 8: {
                value = 800;
                break;
            }
            case 9: {
                value = 900;
                break;
            }
            case 10: {
                value = 1000;
                break;
            }
        }
        return value;
    }
}
