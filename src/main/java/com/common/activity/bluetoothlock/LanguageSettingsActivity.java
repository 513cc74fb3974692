/*
 * Reads the lock's language setting, Chinese or English, when the screen opens, and lets the user
 * pick one and save it. The query and the save are sent through the inherited listBytes and
 * sendMessage(), and handlerBackMsg decodes each reply and posts a message to MyHandle. MyHandle
 * updates the radio buttons, shows results and finishes the screen after a failed read or a
 * successful save. A failed save keeps the screen open, and a Bluetooth close or disconnect
 * finishes it.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.lang.ref.WeakReference;

public class LanguageSettingsActivity extends BlueBaseActivity implements View.OnClickListener{

    private final static String TAG=DoorbellSettingsActivity.class.getSimpleName();
    private final int CHINESE=0;
    private final int ENGLISH=1;
    private Button backBtn=null;
    private RadioGroup radioGroup=null;
    private RadioButton chineseRbtn=null;
    private RadioButton englishRbtn=null;
    private Button okBtn=null;
    /**
     * Current choice: set from the radio listener and from the lock's reply, and sent on OK. It
     * starts as CHINESE, matching the preselected button.
     */
    private int language=CHINESE;
    private MyHandle myHandle=null;
    private static final int MSG_GET_INFO_SUC=1;
    private static final int MSG_GET_INFO_FAIL=2;
    private static final int MSG_SET_INFO_SUC=3;
    private static final int MSG_SET_INFO_FAIL=4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        backBtn=(Button)findViewById(R.id.btn_back);
        okBtn=(Button)findViewById(R.id.btn_ok);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        radioGroup=(RadioGroup)findViewById(R.id.radiogroup);
        chineseRbtn=(RadioButton)findViewById(R.id.rbtn_chinese);
        chineseRbtn.setChecked(true);
        englishRbtn=(RadioButton)findViewById(R.id.rbtn_english);
        // Maps the checked button to the language value; any other id leaves it unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rbtn_chinese:
                        language=CHINESE;
                        break;
                    case R.id.rbtn_english:
                        language=ENGLISH;
                        break;
                }
            }
        });
        myHandle=new MyHandle(this);
        // Queries the lock once on open, showing the progress dialog until a reply arrives.
        sendGetStatusCmd();
    }
    private void sendGetStatusCmd(){

        listBytes= BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetLanguage(RunStatus.currentLock.getUserIMEI()));
        sendMessage();
        pd.show();
    }
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType= BlueProfileBackData.getInstance().getDataType();
        if(ConstantValue.FUNC_SETTINGS_GET_LANGUAGE==dataType){
            if(data[0]==0){
                // Only the value 1 means English; any other value, such as 0 or 5, is treated as
                // Chinese.
                language=(data[1]==ENGLISH)?ENGLISH:CHINESE;
                mySendEmptyMessage(MSG_GET_INFO_SUC);
            }else{
                Message msg=new Message();
                msg.what=MSG_GET_INFO_FAIL;
                // The signed result code goes to arg1, so a code above 127 arrives negative.
                msg.arg1=data[0];
                mySendMessage(msg);
            }
        }else if(ConstantValue.FUNC_SETTINGS_SET_LANGUAGE==dataType){
            if(data[0]==0){
                mySendEmptyMessage(MSG_SET_INFO_SUC);
            }else{
                Message msg=new Message();
                msg.what=MSG_SET_INFO_FAIL;
                msg.arg1=data[0];
                mySendMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {

        myHandle.removeCallbacksAndMessages(null);
        if(myHandle!=null)myHandle.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // Sends the currently selected language and shows the progress dialog until the
                // lock answers.
                listBytes= BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentSetLanguage(RunStatus.currentLock.getUserIMEI(),language));
                sendMessage();
                pd.show();
                break;
        }
    }
    /**
     * Holds the activity weakly; messages that arrive after it is gone are ignored.
     */
    private static class MyHandle extends Handler{

        private WeakReference<LanguageSettingsActivity> wf=null;
        public MyHandle(LanguageSettingsActivity activity){
            wf=new WeakReference<LanguageSettingsActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            if(wf.get()==null){
                return;
            }
            switch (msg.what){
                case MSG_GET_INFO_SUC:
                    wf.get().pd.dismiss();
                    // Checking a button also fires the change listener, which stores the same
                    // value again.
                    if(wf.get().language==wf.get().ENGLISH){
                        wf.get().englishRbtn.setChecked(true);
                    }else{
                        wf.get().chineseRbtn.setChecked(true);
                    }
                    break;
                // Without the current value there is nothing to edit, so the screen closes after
                // the error toast; a zero code falls back to a generic message.
                case MSG_GET_INFO_FAIL:
                    wf.get().pd.dismiss();
                    if(msg.arg1!=0){
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(),msg.arg1));
                    }else{
                        wf.get().showToast(wf.get(),wf.get().getString(R.string.get_param_fail));
                    }
                    wf.get().finish();
                    break;
                case MSG_SET_INFO_SUC:
                    wf.get().pd.dismiss();
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.suc));
                    wf.get().finish();
                    break;
                // Stays open after a failed save so the user can try again.
                case MSG_SET_INFO_FAIL:
                    wf.get().pd.dismiss();
                    wf.get().showToast(wf.get(),ErrorCode.getBleErrorString(wf.get(),msg.arg1));
                    break;
            }
        }
    }
    private void mySendMessage(Message m){
        if(myHandle!=null)myHandle.sendMessage(m);
    }
    private void mySendEmptyMessage(int what){

        if(myHandle!=null)myHandle.sendEmptyMessage(what);
    }
    /**
     * Posts finish() to the main thread, so the Bluetooth callbacks below can call it.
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
}
