/*
 * Lets the user pick a start hour and an end hour, within one year from now, and fetch a multi-use
 * offline temporary password for one lock over that span. It then shows the password, copies it to
 * the clipboard, and lets the user name it before the screen closes. The two time pickers write
 * the shared startTime and endTime fields, in milliseconds, and getPsd sends them to the lock
 * manager in seconds. The hasGetPsd flag splits the screen into two phases: before success the OK
 * button fetches a password, and after success it saves the name while the back key is ignored.
 */
package com.common.activity.tuyatemppsd;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BaseActivity;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.api.IVideoLock;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.Calendar;
import java.util.Date;

/**
 * 多次涂鸦锁门锁临时密码界面
 */
public class TuyaAddManyPsdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TuyaAddManyPsdActivity.class.getSimpleName();

    /**
     * Intent extra key for the lock's device id; TuyaTempPsdActivity uses the same string when it
     * puts its own extra.
     */
    private static final String KEY_TUYA_DEV_ID = "tuya_dev_id";

    private Button backBtn = null;
    private ImageView backIv = null;
    private TextView psdTv = null;
    private TextView copyTv = null;
    private EditText nameEt = null;
    private RelativeLayout psdNameRl = null;
    private TextView tip1Tv = null;
    private TextView tip2Tv = null;
    private Button okBtn = null;

    private RelativeLayout startTimeRl = null;
    private TextView startTimeTv = null;
    private RelativeLayout endTimeRl = null;
    private TextView endTimeTv = null;

    private View arraw1View = null;
    private View arraw2View = null;

    private TimePickerView startTimePicker = null;
    private TimePickerView endTimePicker = null;

    private boolean hasGetPsd = false;//是否已经获取过密码
    private IVideoLock videoLock = null;
    private String tuyaDevId = null;
    private String psd = null;//临时密码
    /**
     * Filled only by a successful fetch; setPsdName needs it to attach the typed name to this
     * password.
     */
    private String unlockBindingId = null;
    private long startTime = 0;//生效时间
    private long endTime = 0;//失效时间


    /**
     * 启动本活动
     */
    public static void startThisActivity(Activity activity, String tuyadeviId) {
        Intent intent = new Intent(activity, TuyaAddManyPsdActivity.class);
        intent.putExtra(KEY_TUYA_DEV_ID, tuyadeviId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_add_many_psd);

        // May be null if the caller left out the extra; it is passed unchanged to the SDK in
        // initData.
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_DEV_ID);

        initView();
        initData();
    }

    private void initData() {
        // Runs after initView. Every later SDK call uses this lock manager, built for the device
        // id from the intent.
        videoLock = TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        backIv = (ImageView) findViewById(R.id.iv_back);
        psdTv = (TextView) findViewById(R.id.tv_psd);
        copyTv = (TextView) findViewById(R.id.tv_copy);
        nameEt = (EditText) findViewById(R.id.et_psd_name);
        psdNameRl = (RelativeLayout) findViewById(R.id.rl_psd_name);
        tip1Tv = (TextView) findViewById(R.id.tv_tip1);
        tip2Tv = (TextView) findViewById(R.id.tv_tip2);
        okBtn = (Button) findViewById(R.id.btn_ok);
        startTimeRl = (RelativeLayout) findViewById(R.id.rl_start_time);
        startTimeTv = (TextView) findViewById(R.id.tv_start_time);
        endTimeRl = (RelativeLayout) findViewById(R.id.rl_end_time);
        endTimeTv = (TextView) findViewById(R.id.tv_end_time);
        arraw1View = findViewById(R.id.view_arraw1);
        arraw2View = findViewById(R.id.view_arraw2);

        backBtn.setOnClickListener(this);
        copyTv.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        startTimeRl.setOnClickListener(this);
        endTimeRl.setOnClickListener(this);

        copyTv.setVisibility(View.GONE);
        psdNameRl.setVisibility(View.GONE);
        psdTv.setVisibility(View.GONE);
        tip2Tv.setVisibility(View.GONE);
        tip1Tv.setText(getString(R.string.tuya_add_many_psd_tip1));

        // Truncates now to a whole hour since the epoch: 1700003700123 ms becomes 1700003700 s,
        // then 472223 h by integer division, then 1700002800000 ms. The end time starts at 0 and
        // counts as not chosen.
        startTime = (System.currentTimeMillis() / 1000) / 3600 * 1000 * 3600;
        startTimeTv.setText(Utils.getFormatTime(startTime, "yyyy-MM-dd HH:mm"));
        okBtn.setText(R.string.tuya_select_time);
        // Stays disabled until an end time is picked, because only startTime has a default.
        okBtn.setEnabled(false);

        Calendar nowTimeCalendar = Calendar.getInstance();//如果不指定时间 默认就是当前时间
        long time = System.currentTimeMillis();
        nowTimeCalendar.setTimeInMillis(time);
        int nowYear = nowTimeCalendar.get(Calendar.YEAR);
        // The picker range runs from this moment to the same moment one year later, since
        // maxTimeCalendar keeps the current time and only its year moves.
        int maxYear = nowYear + 1;
        Calendar maxTimeCalendar = Calendar.getInstance();
        maxTimeCalendar.set(Calendar.YEAR, maxYear);
        startTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                long millis = date.getTime();
                // Uses the same hour truncation as the default start, so both fields always hold
                // whole-hour values.
                long timeMillis = (millis / 1000) / 3600 * 1000 * 3600;
                String timeStr = Utils.getFormatTime(timeMillis, "yyyy-MM-dd HH:mm");
                MyLog.i(TAG, "生效时间：" + timeStr);
                startTime = timeMillis;
                startTimeTv.setText(timeStr);

                // Enables fetching only once an end time has also been picked; endTime is still 0
                // until the end picker has fired.
                if (endTime != 0) {
                    okBtn.setEnabled(true);
                    okBtn.setText(getString(R.string.tuya_get_temp_psd));
                    tip1Tv.setTextColor(getResources().getColor(R.color.gray_text));
                    tip1Tv.setText(R.string.tuya_add_many_psd_tip2);
                    // Reserves the password slot, which stays empty until a fetch succeeds.
                    psdTv.setVisibility(View.VISIBLE);
                }
            }
        })
                .setType(new boolean[]{true, true, true, true, false, false})// 只显示年月日时
                .setLabel(".", ".", "    ",getString(R.string.tuya_h), " ", " ")
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideCancelable(true)//点击外部dismiss default true
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(nowTimeCalendar, maxTimeCalendar)
                .build();

        endTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                long millis = date.getTime();
                long timeMillis = (millis / 1000) / 3600 * 1000 * 3600;
                String timeStr = Utils.getFormatTime(timeMillis, "yyyy-MM-dd HH:mm");
                MyLog.i(TAG, "失效时间：" + timeStr);
                endTime = timeMillis;
                endTimeTv.setText(timeStr);

                // Enabled without a check, because startTime always has a value, either the
                // default hour or a picked one.
                okBtn.setEnabled(true);
                okBtn.setText(getString(R.string.tuya_get_temp_psd));
                tip1Tv.setTextColor(getResources().getColor(R.color.gray_text));
                tip1Tv.setText(R.string.tuya_add_many_psd_tip2);
                psdTv.setVisibility(View.VISIBLE);
            }
        })
                .setType(new boolean[]{true, true, true, true, false, false})// 只显示年月日时
                .setLabel(".", ".", "    ",getString(R.string.tuya_h), " ", " ")
                .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                .setOutSideCancelable(true)//点击外部dismiss default true
                .setRangDate(nowTimeCalendar, maxTimeCalendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();
    }

    /**
     * 获取临时密码
     */
    private void getPsd() {
        // Both bounds are divided by 1000 because the SDK takes seconds; with the example start,
        // the value 1700002800 is sent.
        videoLock.getOfflineTempPassword(startTime / 1000, endTime / 1000, OfflineTypeEnum.MULTIPLE, null, null, null, new ITuyaResultCallback<OfflineTempPasswordBean>() {
            @Override
            public void onSuccess(OfflineTempPasswordBean offlineTempPasswordBean) {
                // A null result leaves hasGetPsd false and the screen unchanged, so pressing OK
                // again retries the fetch.
                if (offlineTempPasswordBean == null) {
                    return;
                }

                // From here OK means save the name. The back button and icon are hidden, and
                // onBackPressed ignores the key, so the only way out is setPsdName.
                hasGetPsd = true;
                tip1Tv.setTextColor(getResources().getColor(R.color.gray_text));
                tip1Tv.setText(getString(R.string.tuya_add_many_psd_tip2));
                tip2Tv.setVisibility(View.VISIBLE);
                copyTv.setVisibility(View.VISIBLE);
                psdNameRl.setVisibility(View.VISIBLE);

                backBtn.setVisibility(View.GONE);
                backIv.setVisibility(View.GONE);
                okBtn.setText(R.string.tuya_ok);
                arraw1View.setVisibility(View.INVISIBLE);
                arraw2View.setVisibility(View.INVISIBLE);

                psd = offlineTempPasswordBean.getPwd();
                unlockBindingId = offlineTempPasswordBean.getUnlockBindingId();
                psdTv.setText(psd);

                // The password is copied right away; the copy link that is now visible can copy it
                // again.
                copyPsdToClipbord(psd);
            }

            @Override
            public void onError(String s, String s1) {
                // Shows the SDK's error message in red and disables OK until the user picks
                // another time, which re-enables it.
                tip1Tv.setText(s1);
                tip1Tv.setTextColor(getResources().getColor(R.color.text_red));
                okBtn.setEnabled(false);
            }
        });
    }

    /**
     * 把密码复制到剪切板
     */
    private void copyPsdToClipbord(String psd) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets a null label and holds only the password text.
        ClipData mClipData = ClipData.newPlainText(null, psd);
        cm.setPrimaryClip(mClipData);

        showToast(this, R.string.tuya_psd_had_copy);
    }

    /**
     * 设置临时密码名字
     */
    private void setPsdName() {
        String name = nameEt.getText().toString();
        // An empty name skips the rename and closes the screen. If the rename fails, the screen
        // stays open with a toast so the user can edit the name and retry.
        if (name.length() > 0) {
            videoLock.setOfflineTempPasswordName(name, unlockBindingId, new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    showToast(TuyaAddManyPsdActivity.this, R.string.tuya_psd_rename_fail);
                }

                @Override
                public void onSuccess() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {//返回键
        // Once a password is obtained, the hardware back key does nothing, which forces the user
        // through the OK button.
        if (!hasGetPsd) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // The one button has two roles, chosen by whether a fetch has succeeded yet.
                if (hasGetPsd) {
                    setPsdName();
                } else {
                    getPsd();
                }
                break;
            case R.id.rl_start_time:
                startTimePicker.show();
                break;
            case R.id.rl_end_time:
                endTimePicker.show();
                break;
            case R.id.tv_copy:
                // The copy link is hidden until a fetch succeeds, and psd is set in that same
                // callback.
                if (psd != null) {
                    copyPsdToClipbord(psd);
                }
            default:
                break;
        }
    }
}
