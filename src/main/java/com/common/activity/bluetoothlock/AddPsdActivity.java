/*
 * Screen for adding a password to a lock over Bluetooth, with a name, a six-character password,
 * and either a permanent flag or a start and end time. The two date pickers fill startTime and
 * endTime, and onClick checks the input, builds psdBean and listBytes, calls the inherited
 * sendMessage() and shows pd. The reply arrives in handlerBackMsg, which posts to MyHandle; on
 * success the handler opens PsdShareActivity with psdBean and lockDevice, sets RESULT_OK and
 * finishes. Bluetooth shutdown or disconnect finishes the screen on the UI thread.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bean.LockDevice;
import com.common.bean.PsdBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * 添加密码
 */
public class AddPsdActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = AddPsdActivity.class.getSimpleName();

    /**
     * Message codes for MyHandle; a failure message carries the lock's status byte in arg1.
     */
    private static final int MSG_PSD_SET_SUC    = 1;
    private static final int MSG_PSD_SET_FAIL   = 2;

    private static final int REQEST_RESULT = 1001;

    private EditText nameET     = null;
    private EditText psdET      = null;
    private TextView startTV    = null;
    private TextView endTV      = null;
    private Button   backBtn    = null;
    private Button   okBtn      = null;
    private TimePickerView startTimePickerView = null;                         //时间选择器
    private TimePickerView endTimePickerView   = null;                         //时间选择器
    private PsdBean psdBean = null;
    private RadioGroup radioGroup = null;
    private RadioButton yesRbtn = null;
    private RelativeLayout endTimeLt    = null;
    private RelativeLayout ll2          = null;
    private RelativeLayout startTimeLt  = null;
    private MyHandle myHandle = null;
    /**
     * 1 means permanent and 0 means time-limited; the value is also sent to the lock unchanged.
     */
    private int isPermanent = 1;                            //默认永久密码
    /**
     * Holds the text from Utils.getFormatTime; onClick compares these strings directly, so the
     * order checks follow the text of that format.
     */
    private String startTime = null;
    private String endTime = null;
    private LockDevice lockDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_psd);
        // lockDevice is only passed on to PsdShareActivity after a success.
        lockDevice = getIntent().getParcelableExtra("device");

        initView();

        // Created after initView; until it exists, mySendMessage and mySendEmptyMessage drop
        // messages.
        myHandle = new MyHandle(this);

        // Placeholder so psdBean is non-null before the first submit; onClick replaces it on every
        // submit.
        if(null == psdBean){
            psdBean = new PsdBean();
        }
    }


    private void initView(){
        nameET      = (EditText) findViewById(R.id.et_name);
        psdET       = (EditText) findViewById(R.id.et_psd);
        startTV     = (TextView) findViewById(R.id.tv_start_time);
        endTV       = (TextView) findViewById(R.id.tv_end_time);
        backBtn     = (Button) findViewById(R.id.btn_back);
        okBtn       = (Button) findViewById(R.id.btn_ok);
        radioGroup  = (RadioGroup) findViewById(R.id.radiogroup);
        yesRbtn     = (RadioButton) findViewById(R.id.rd_yes);
        ll2         = (RelativeLayout) findViewById(R.id.ll_2);
        startTimeLt = (RelativeLayout) findViewById(R.id.lt_start_time);
        endTimeLt   = (RelativeLayout) findViewById(R.id.lt_end_time);

        // Reads the radio button checked in the layout so isPermanent and the visibility of the
        // time rows (ll2) match before the user touches the group.
        if(yesRbtn.isChecked()){
            isPermanent = 1;
            ll2.setVisibility(View.GONE);
        }else{
            isPermanent = 0;
            ll2.setVisibility(View.VISIBLE);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.rd_no:
                        isPermanent = 0;
                        ll2.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rd_yes:
                        isPermanent = 1;
                        ll2.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Shows year, month, day, hour and minute, without seconds; a pick stores the plain
        // formatted time in startTime and shows a labelled copy in startTV.
        startTimePickerView = new TimePickerBuilder(AddPsdActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String formatTime = Utils.getFormatTime(date.getTime());
                MyLog.i(TAG, "生效时间：" + formatTime);
                startTime = formatTime;
                formatTime = getString(R.string.offpsd_start_time)
                        + ":\t\t" + formatTime;
                startTV.setText(formatTime);
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})// 年月日时分秒 的显示与否，不设置则默认全部显示
                .setLabel(".", ".", "    ", ":", " ", " ")
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();

        // Same as the start picker, but fills endTime and endTV.
        endTimePickerView = new TimePickerBuilder(AddPsdActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                String formatTime = Utils.getFormatTime(date.getTime());
                MyLog.i(TAG, "失效时间：" + formatTime);
                endTime = formatTime;
                formatTime = getString(R.string.offpsd_end_time)
                        + ":\t\t" + formatTime;
                endTV.setText(formatTime);
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})// 年月日时分秒 的显示与否，不设置则默认全部显示
                .setLabel(".", ".", "    ", ":", " ", " ")
                .isCenterLabel(true)
                .setOutSideCancelable(true)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .build();

        startTimeLt.setOnClickListener(this);
        endTimeLt.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);


    }


    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // The reply type comes from the shared BlueProfileBackData singleton; only FUNC_ADD_PSD
        // replies are handled here, others are left to the base class.
        byte dataType = BlueProfileBackData.getInstance().getDataType();

        if(ConstantValue.FUNC_ADD_PSD == dataType){
            // A status byte of 0 is success, and the next two bytes hold the new id high byte
            // first. For example, 0x01 and 0x2C give 256 + 44 = 300. The 0xFF masks stop sign
            // extension, so a byte 0x9C counts as 156 and not -100.
            if(0 == data[0]){//成功
                mySendEmptyMessage(MSG_PSD_SET_SUC);
                if(null != psdBean){
                    psdBean.setId((data[1]&0xFF) << 8 | (data[2]&0xFF));
                }

            }else{//失败
                Message msg = new Message();
                msg.what = MSG_PSD_SET_FAIL;
                // arg1 gets the signed status byte, which ErrorCode.getBleErrorString turns into
                // the message shown.
                msg.arg1 = data[0];
                mySendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_ok:
                // The name is trimmed but the password is not, so spaces count toward its required
                // length of exactly 6.
                String psdNamae = nameET.getText().toString().trim();
                String psd = psdET.getText().toString();
                if(null == psdNamae || 0 == psdNamae.length()){
                    showToast(this, getString(R.string.input_psd_name));
                    return;
                }

                if(null == psd || 6 != psd.length()){
                    showToast(this, getString(R.string.input_psd));
                    return;
                }

                // Start and end times are required only for a time-limited password.
                if(0 == isPermanent){//判断开始和结束时间
                    if(null == startTime || 0 == startTime.length()){//开始时间为空
                        showToast(this, getString(R.string.select_start));
                        return;
                    }
                }

                if(0 == isPermanent){
                    if(null == endTime || 0 == endTime.length()){//结束时间为空
                        showToast(this, getString(R.string.select_start));
                        return;
                    }
                }

                // Both times are non-empty here. Equal times are rejected along with an end
                // earlier than the start.
                if(0 == isPermanent &&
                        endTime.compareToIgnoreCase(startTime) <= 0){//结束时间要大于开始时间
                    showToast(this, getString(R.string.info_time));
                    return;
                }

                // A start earlier than the current time, formatted to the minute, is rejected.
                if(0 == isPermanent &&
                        startTime.compareToIgnoreCase(Utils.getFormatTimeYMDHM(System.currentTimeMillis())) < 0){//开始时间不能早于当前时间
                    showToast(this, getString(R.string.must_after_now));
                    return;
                }

                // For a permanent password, startTime and endTime may be null, or may keep earlier
                // picks if the user chose times and then switched back to permanent.
                psdBean = new PsdBean();
                psdBean.setName(psdNamae);
                psdBean.setPsd(psd);
                psdBean.setStartTime(startTime);
                psdBean.setEndTime(endTime);
                psdBean.setIsPermanent(isPermanent);
                // The lock is addressed by RunStatus.currentLock's IMEI, not by lockDevice.
                // contentAddPsd builds the payload and requestData wraps it into the inherited
                // listBytes before sendMessage() is called.
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentAddPsd(RunStatus.currentLock.getUserIMEI(), psdNamae, psd,
                        startTime, endTime, isPermanent));
                sendMessage();
                // The progress dialog stays up until MyHandle dismisses it when a reply is
                // handled, or until the screen finishes.
                pd.show();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.lt_start_time:
                startTimePickerView.show();
                break;
            case R.id.lt_end_time:
                endTimePickerView.show();
                break;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed activity
     * alive. Each case reads wf.get() again.
     */
    private static class MyHandle extends Handler{

        private WeakReference<AddPsdActivity> wf = null;

        public MyHandle(AddPsdActivity activity){
            wf = new WeakReference<AddPsdActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the message if the activity has already been collected.
            if(null == wf.get()){
                return;
            }
            switch (msg.what){
                case MSG_PSD_SET_FAIL:
                    if(null != wf.get().pd && wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    break;
                // On success the share screen gets the bean, including the id set in
                // handlerBackMsg, and this screen reports RESULT_OK and closes.
                case MSG_PSD_SET_SUC:
                    if(null != wf.get().pd && wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(), wf.get().getString(R.string.suc));
                    Intent intent = new Intent(wf.get(), PsdShareActivity.class);
                    intent.putExtra("psdBean", wf.get().psdBean);
                    intent.putExtra("device", wf.get().lockDevice);
                    wf.get().startActivity(intent);
                    wf.get().setResult(RESULT_OK);
                    wf.get().finish();
                    break;
            }
        }
    }


    /**
     * Silently drops the message if the handler has not been created yet.
     */
    private void mySendMessage(Message msg){
        if(null != myHandle){
            myHandle.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int msgType){
        if(null != myHandle){
            myHandle.sendEmptyMessage(msgType);
        }
    }


    /**
     * blClosed and onDisconnect can be called from Bluetooth callback threads, so finish() is
     * posted to the main thread.
     */
    private void finishActivityOnUiThread(){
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

    @Override
    protected void onDestroy() {
        // Clears pending messages so a late success cannot start the share screen after this
        // activity is destroyed.
        if(null != myHandle){
            myHandle.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
