/*
 * A small menu with a back button and two rows, doorbell and alarm, where both rows open
 * DoorbellSoundActivity. The only difference between the rows is the boolean "isAlarm" extra:
 * false for the doorbell row and true for the alarm row. The MQTT callbacks only hand off to
 * BaseActivity.
 */
package com.common.activity.bluetoothlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.bean.LockDevice;

public class SoundActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = SoundActivity.class.getSimpleName();
    private Button backBtn = null;
    private RelativeLayout doorRl = null;
    private RelativeLayout alarmRl = null;
    /**
     * lockDevice is filled from the "device" Parcelable extra of the starting intent.
     */
    private LockDevice lockDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sound);
        // If the intent has no "device" extra, lockDevice stays null.
        lockDevice = getIntent().getParcelableExtra("device");
        initView();

    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        doorRl = (RelativeLayout) findViewById(R.id.rl_doorbell);
        alarmRl = (RelativeLayout) findViewById(R.id.rl_alarm);
        backBtn.setOnClickListener(this);
        doorRl.setOnClickListener(this);
        alarmRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_doorbell: {
                Intent intent = new Intent(this, DoorbellSoundActivity.class);
                intent.putExtra("isAlarm", false);
                startActivity(intent);
                break;
            }
            case R.id.rl_alarm: {
                Intent intent = new Intent(this, DoorbellSoundActivity.class);
                intent.putExtra("isAlarm", true);
                startActivity(intent);
            }
            default:
                break;
        }
    }

    @Override
    public void mqttUpdate(String topic, String result) {
        super.mqttUpdate(topic, result);

    }

    @Override
    public void mqttRequestTimeout(String topic) {
        super.mqttRequestTimeout(topic);
    }

}
