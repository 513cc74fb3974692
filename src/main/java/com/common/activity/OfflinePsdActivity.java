/*
 * Screen where the user picks one of three validity modes for an offline lock password; the OK
 * button checks that mode's input and generates the password with OffPsd.genPsd. The radio group
 * sets postion and shows the matching input rows, and the two time pickers fill startTime and
 * endTime as whole-hour strings. checkAndGenPsd turns the mode into a type and count and takes a
 * start moment and the device's user IMEI digits. It then starts PsdShareActivity with the result
 * and finishes this screen. The LockDevice must be passed in as the "device" extra.
 */
package com.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.OffPsd;
import com.common.R;
import com.common.activity.bluetoothlock.PsdShareActivity;
import com.common.bean.LockDevice;
import com.common.bean.OfflinePsdBean;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * offline pwd generation interface离线密码生成界面
 */

public class OfflinePsdActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = OfflinePsdActivity.class.getSimpleName();
    /**
     * Used to parse startTime and endTime back to milliseconds in checkAndGenPsd.
     */
    private final String TIME_FORMAT = "yyyy.MM.dd HH:mm";
    private Button backBtn = null;
    private Button okBtn = null;
    private RadioGroup radioGroup = null;
    private RadioButton towHoursRbtn = null;//Validity period 2 hours
    private RadioButton timeRbtn = null;//Valid within the specified time period
    private RadioButton dayRbtn = null;//Valid for a number of days
    private TimePickerView startTimePickerView = null;
    private TimePickerView endTimePickerView = null;
    private TextView startTV = null;//Start time
    private TextView endTv = null;//End time
    private EditText timeEt = null;//number of valid days
    private LinearLayout ll2 = null;//LinearLayout2
    private LinearLayout ll3 = null;//LinearLayout3
    private LinearLayout info1Ll = null;//The first password instruction
    private LinearLayout info2Ll = null;//Second password description
    private LinearLayout info3Ll = null;//Third password description
    private LockDevice lockDevice = null;
    /**
     * Set only by the start picker, as a whole-hour string; null until a time is picked.
     */
    private String startTime = null;
    private String endTime = null;
    private int postion = 0;//Selected validity mode
    //Validity Period=0: 2 hours
    //Validity Period=1: from start time to end time, 1 hour to 60 days
    //Validity Period=2: 1 to 60 days

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_psd);
        Intent intent = getIntent();
        // Required, because checkAndGenPsd reads its user IMEI and forwards the same object to the
        // share screen.
        lockDevice = intent.getParcelableExtra("device");
        initView();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        okBtn = findViewById(R.id.btn_ok);
        towHoursRbtn = findViewById(R.id.rd_tow);
        timeRbtn = findViewById(R.id.rd_between_24);
        dayRbtn = findViewById(R.id.rd_between_days);
        radioGroup = findViewById(R.id.radiogroup);
        ll2 = findViewById(R.id.ll_2);
        ll3 = findViewById(R.id.ll_3);
        startTV = findViewById(R.id.tv_start_time);
        endTv = findViewById(R.id.tv_end_time);
        timeEt = findViewById(R.id.et_time_long);
        info1Ll = findViewById(R.id.ll_info1);
        info2Ll = findViewById(R.id.ll_info2);
        info3Ll = findViewById(R.id.ll_info3);

        // The initial state matches the two-hour mode: only its description is shown and both the
        // time and day rows are hidden, in line with postion starting at 0.
        info1Ll.setVisibility(View.VISIBLE);
        info2Ll.setVisibility(View.GONE);
        info3Ll.setVisibility(View.GONE);

        towHoursRbtn.setChecked(true);
        ll2.setVisibility(View.GONE);
        ll3.setVisibility(View.GONE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch shows only the rows and description for the chosen mode, highlights
                // its button and records the mode in postion, which checkAndGenPsd switches on.
                switch (checkedId) {
                    case R.id.rd_tow:
                        ll2.setVisibility(View.GONE);
                        ll3.setVisibility(View.GONE);
                        info2Ll.setVisibility(View.GONE);
                        info3Ll.setVisibility(View.GONE);
                        info1Ll.setVisibility(View.VISIBLE);
                        towHoursRbtn.setTextColor(getResources().getColor(R.color.colorAccent));
                        timeRbtn.setTextColor(getResources().getColor(R.color.black));
                        dayRbtn.setTextColor(getResources().getColor(R.color.black));
                        postion = 0;
                        break;
                    case R.id.rd_between_24:
                        info1Ll.setVisibility(View.GONE);
                        ll2.setVisibility(View.VISIBLE);
                        info2Ll.setVisibility(View.VISIBLE);
                        ll3.setVisibility(View.GONE);
                        info3Ll.setVisibility(View.GONE);
                        towHoursRbtn.setTextColor(getResources().getColor(R.color.black));
                        timeRbtn.setTextColor(getResources().getColor(R.color.colorAccent));
                        dayRbtn.setTextColor(getResources().getColor(R.color.black));
                        postion = 1;
                        break;
                    case R.id.rd_between_days:
                        info1Ll.setVisibility(View.GONE);
                        ll2.setVisibility(View.GONE);
                        info2Ll.setVisibility(View.GONE);
                        ll3.setVisibility(View.VISIBLE);
                        info3Ll.setVisibility(View.VISIBLE);
                        towHoursRbtn.setTextColor(getResources().getColor(R.color.black));
                        timeRbtn.setTextColor(getResources().getColor(R.color.black));
                        dayRbtn.setTextColor(getResources().getColor(R.color.colorAccent));
                        postion = 2;
                        break;
                }
            }
        });

        // Both pickers share this range. calendar is the current moment, so earlier times cannot
        // be selected.
        Calendar calendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December and the range ends at 23:59:59 on the
        // last day of the following year.
        endCalendar.set(calendar.get(Calendar.YEAR) + 1, 11, 31, 23, 59, 59);
        //Effective time, select the year to the hour
        startTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//Selected the time callback
                // Minutes are dropped, so a picked 14:37 is stored as 14:00.
                String selectTime = wholeHour(date.getTime());
                MyLog.i(TAG, "生效时间：" + selectTime);
                startTime = selectTime;
                String text = getString(R.string.offpsd_start_time) + ":\t\t" + selectTime;
                startTV.setText(text);
            }
        }).setType(new boolean[]{true, true, true, true, false, false})// Display year, month, day, hour
                .setLabel("年 ", "月 ", "日  ", "时 ", " ", " ")// Change the suffix of the corresponding content
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(calendar, endCalendar) //Selectable range: now until the end of next year
                .build();
        //End Time, select the year to the hour
        endTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//Selected the time callback
                String selectTime = wholeHour(date.getTime());
                MyLog.i(TAG, "失效时间：" + selectTime);
                endTime = selectTime;
                String text = getString(R.string.offpsd_end_time) + ":\t\t" + selectTime;
                endTv.setText(text);
            }
        }).setType(new boolean[]{true, true, true, true, false, false})// Display year, month, day, hour
                .setLabel("年 ", "月 ", "日  ", "时 ", " ", " ")// Change the suffix of the corresponding content
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setRangDate(calendar, endCalendar) //Selectable range: now until the end of next year
                .build();

        startTV.setOnClickListener(this);
        endTv.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

    }

    /**
     * Validates the chosen mode and derives genPsd's type and count. Mode 0 keeps type 1 and count
     * 1, starting now. Mode 1 gives type 3 with whole days or type 2 with whole hours, starting at
     * startTime. Mode 2 keeps type 1 with count set to the typed number of days, starting now. A
     * failed check shows a toast and returns without generating.
     */
    private void checkAndGenPsd() {
        int type = 1;//default type and count
        int count = 1;
        // Default start moment, replaced only in mode 1.
        Date date = new Date(System.currentTimeMillis());
        switch (postion) {
            case 0:
                break;
            case 1:
                if ((startTime == null || startTime.length() == 0)
                        || (endTime == null || endTime.length() == 0)) {
                    showToast(this, getString(R.string.select_start));
                    return;
                } else { //Check validity period
                    //1 beginning after the current time
                    if (startTime.compareToIgnoreCase(Utils.getFormatTimeYMDHM(System.currentTimeMillis())) < 0) {
                        showToast(this, getString(R.string.must_after_now));
                        return;
                    }
                    //2 between 1 hour and 60 days
                    long startT = Utils.getMsTimeStamp(startTime, TIME_FORMAT);
                    long endT = Utils.getMsTimeStamp(endTime, TIME_FORMAT);

                    // Duration in seconds. The allowed span is 3600 to 5,184,000 seconds with both
                    // ends included, that is 1 hour to 60 days.
                    long t = (endT - startT) / 1000;
                    if (t <= 0) {
                        showToast(this, getString(R.string.info_time));
                        return;
                    } else if (t < 60 * 60) {
                        showToast(this, getString(R.string.must_after_1_hour));
                        return;
                    } else if (t > 60 * 24 * 60 * 60) {
                        showToast(this, getString(R.string.must_less_than_60));
                        return;
                    }
                    // The same span in milliseconds, floored to whole days or whole hours. 26
                    // hours is 93,600,000 ms, at least 86,400,000, so count is 1 and type 3, and
                    // the extra 2 hours are dropped. 5 hours gives count 5 and type 2.
                    long tDay = (endT - startT);
                    if (tDay >= 24 * 60 * 60 * 1000) {
                        count = (int) (tDay / (24 * 60 * 60 * 1000));
                        type = 3;
                    } else {
                        count = (int) (tDay / (60 * 60 * 1000));
                        type = 2;
                    }
                    // In this mode the password starts at the picked start time rather than now.
                    date = Utils.getDateFromYMDHM(startTime);
                }
                break;
            case 2:
                //检查输入 valid period
                if (timeEt.getText().toString().length() == 0) {
                    showToast(this, getString(R.string.must_intpu_time_long));
                    return;
                }
                // Input that is not an integer, including numbers too large for int, shows the
                // out-of-range toast.
                try {
                    count = Integer.valueOf(timeEt.getText().toString());
                } catch (NumberFormatException e) {
                    showToast(this, getString(R.string.out_range_of_date_time));
                    return;
                }
                // The accepted range is 1 to 60 days inclusive, so both 0 and 61 are rejected.
                if (count <= 0 || count > 60) {
                    showToast(this, getString(R.string.out_range_of_date_time));
                    return;
                }
                date = new Date(System.currentTimeMillis());
                break;
            default:
                break;
        }

        //gen password, current time, the beginning of the time
        MyLog.i(TAG, "DATE month:" + date.getMonth() + " day:" + date.getDay());
        Date now = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; May reads 4 and becomes 5. Only
        // month, day, hour and minute reach genPsd, not the year.
        int month_a = calendar.get(Calendar.MONTH) + 1;
        int day_a = calendar.get(Calendar.DAY_OF_MONTH);
        int hour_a = calendar.get(Calendar.HOUR_OF_DAY);
        int minute_a = calendar.get(Calendar.MINUTE);

        // Each of the first 10 IMEI characters is turned from an ASCII digit into its value by
        // subtracting 0x30, so '7' becomes 7. The IMEI must have at least 10 characters or charAt
        // throws.
        byte[] iemi = new byte[10];
        String userIMEI = lockDevice.getUserIMEI();
        for (int i = 0; i < 10; i++) {
            iemi[i] = (byte) (userIMEI.charAt(i) - 0x30);
        }
        // Each calendar field is narrowed to a byte, which holds it since the largest value is 59.
        byte[] pwd_seq = OffPsd.genPsd(iemi, iemi.length, (byte) month_a, (byte) day_a, (byte) hour_a, (byte) minute_a, type, count); //离线密码生成
        String psd = Utils.bytesToString(pwd_seq);
        MyLog.i(TAG, "offline psd:" + psd);

        OfflinePsdBean bean = new OfflinePsdBean();
        bean.psd = psd;
        // bean.type is 3 for a mode-1 span of a day or more and otherwise the mode number. A
        // mode-1 span under a day is therefore stored as 1 even though genPsd got type 2.
        if (type == 3) {
            bean.type = 3;
        } else {
            bean.type = postion;//password type
        }
        // startTime is copied whatever the mode. Outside mode 1 it may be null or a value picked
        // before the mode was switched.
        bean.startTime = startTime;
        bean.count = count;

        Intent intent = new Intent(OfflinePsdActivity.this, PsdShareActivity.class);
        intent.putExtra("offlinePsdBean", bean);
        intent.putExtra("device", lockDevice);
        // Finishing here means back from the share screen does not return to this form.
        startActivity(intent);
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok://生成离线密码gen offline psd
                checkAndGenPsd();
                break;
            case R.id.tv_start_time:
                startTimePickerView.show();
                break;
            case R.id.tv_end_time:
                endTimePickerView.show();
                break;
        }
    }


    /** The time rounded down to a whole hour in the local zone, formatted as the pickers show it. */
    private static String wholeHour(long time) {
        Calendar hourCal = Calendar.getInstance();
        hourCal.setTimeInMillis(time);
        // Clearing minute, second and millisecond rounds down, e.g. 14:37:12.500 becomes
        // 14:00:00.000.
        hourCal.set(Calendar.MINUTE, 0);
        hourCal.set(Calendar.SECOND, 0);
        hourCal.set(Calendar.MILLISECOND, 0);
        return Utils.getFormatTimeYMDHM(hourCal.getTimeInMillis());
    }
}
