/*
 * A menu screen for a lock's temporary passwords that hands the device id from its intent to
 * TuyaTempPsdListActivity. The two rows differ only in the number passed with it, 8 or 3.
 */
package com.common.activity.tuyatemppsd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.activity.BaseActivity;

/**
 * 涂鸦锁门锁临时密码界面
 */
public class TuyaTempPsdActivity extends BaseActivity implements View.OnClickListener {
    private static final String KEY_TUYA_DEV_ID = "tuya_dev_id";

    private Button backBtn = null;
    private RelativeLayout psd1Rl = null;
    private RelativeLayout psdManyRl = null;

    /**
     * Read once from the intent and forwarded unchanged; it may be null if the caller left out the
     * extra.
     */
    private String tuyadeviId = null;


    /**
     * 启动本活动
     */
    public static void startThisActivity(Activity activity, String tuyadeviId) {
        Intent intent = new Intent(activity, TuyaTempPsdActivity.class);
        intent.putExtra(KEY_TUYA_DEV_ID, tuyadeviId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_temp_psd);

        tuyadeviId = getIntent().getStringExtra(KEY_TUYA_DEV_ID);

        initView();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        psd1Rl = (RelativeLayout) findViewById(R.id.rl_1_psd);
        psdManyRl = (RelativeLayout) findViewById(R.id.rl_many_psd);

        backBtn.setOnClickListener(this);
        psd1Rl.setOnClickListener(this);
        psdManyRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_1_psd:
                // The single-password row passes 8 and the many-password row passes 3.
                // TuyaTempPsdListActivity decides what each number selects.
                TuyaTempPsdListActivity.startThisActivity(this, tuyadeviId, 8);
                break;
            case R.id.rl_many_psd:
                TuyaTempPsdListActivity.startThisActivity(this, tuyadeviId, 3);
                break;
            default:
                break;
        }
    }
}
