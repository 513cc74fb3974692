/*
 * Shows the iris users stored on the connected lock as a pull-to-refresh, load-more list, and lets
 * the user add one, delete one or clear all of them. Each request is built by BlueProfile, stored
 * in the inherited listBytes and sent with the inherited sendMessage(). Replies come back through
 * handlerBackMsg, which reads the inherited data array and branches on the reply's data type.
 * Parsed rows go into iriss on the main thread, and MyHandler then refreshes the adapter, stops
 * the list spinners and shows error text. isSysWithDev and totolCount decide whether adding is
 * allowed, and a Bluetooth close or disconnect finishes the screen.
 */
package com.common.activity.bluetoothlock;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.adpter.IrisConfigAdp;
import com.common.bean.IrisBean;
import com.common.bean.LockDevice;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 已授权Iris
 */
public class IrisConfigActivity extends BlueBaseActivity implements IrisConfigAdp.OnDelete, View.OnClickListener{

    private final String TAG=IrisConfigActivity.class.getSimpleName();
    private Context mContext;
    private final  int REQEST_CODE=1000;
    private final int REQEST_RESULT=1001;
    private RelativeLayout noMessageSharRl=null;
    private TextView infoTV=null;
    private Button backBtn=null;
    private Button addBtn=null;
    private Button clearBtn=null;
    private AnimRFRecyclerView recyclerView=null;
    private IrisConfigAdp adp=null;
    private ArrayList<IrisBean> iriss=null;
    private  MyHandler myHandler=null;
    /**
     * Index of the row whose delete reply is awaited; -1 means a clear-all, so a successful delete
     * reply empties the whole list instead of removing one row.
     */
    private int deletingPosition=-1;
    /**
     * Becomes true only after a list or delete reply has been handled, or after a load-more on an
     * empty list. It is reset at each refresh or load-more and stays false after a timeout, and
     * the add button refuses while it is false.
     */
    private boolean isSysWithDev=false;
    private boolean isFreshing=false;
    private boolean isLoading=false;
    private static final int MSG_UPDATE_LIST=1;
    private static final int MSG_UPDATE_FAIL=2;
    private static final int MSG_GET_DELETE_FAIL=3;
    /**
     * Total number of iris users as reported by the lock in bytes 1 and 2 of a list reply; it is
     * compared with MAX_IRIS_NUM before adding.
     */
    private int totolCount=0;
    private LockDevice lockDevice=null;
    private Dialog dialog=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iris_config);
        mContext=this;
        lockDevice=getIntent().getParcelableExtra("device");
        noMessageSharRl=(RelativeLayout)findViewById(R.id.rl_no_message_shar);
        infoTV=(TextView)findViewById(R.id.tv_info);
        backBtn=(Button) findViewById(R.id.btn_back);
        addBtn=(Button)findViewById(R.id.btn_add);
        clearBtn=(Button)findViewById(R.id.btn_clear);
        recyclerView=findViewById(R.id.animrfrecyclerview);
        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        infoTV.setOnClickListener(this);
        iriss=new ArrayList<>();
        adp=new IrisConfigAdp(this,iriss,this);

        recyclerView.setAdapter(adp);
        myHandler=new MyHandler(this);
        // Called when the lock does not answer in time. It stops whichever spinner is running so
        // the list is not left hanging, and it leaves isSysWithDev false so adding stays blocked.
        sendMsgTimeoutCallback=new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                isSysWithDev=false;
                if(isFreshing){
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.refreshComplate();
                    isFreshing=false;
                }
                if (isLoading){
                   isLoading=false;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.loadMoreComplate();
                }
            }
        };
        AnimRFLinearLayoutManager layoutManager=new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adp);

        // Footer row with a small progress bar, shown while a load-more request is pending.
        LinearLayout footView=new LinearLayout(this);
        footView.setGravity(Gravity.CENTER);
        footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footView.addView(new ProgressBar(this,null,android.R.attr.progressBarStyleSmall));
        recyclerView.addFootView(footView);
        // Refresh and load-more both clear isSysWithDev and set their own flag before sending, so
        // the reply handler knows whether to replace the list or append to it.
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isSysWithDev=false;
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isSysWithDev=false;
                isLoading=true;
                loadmoreDatas();
            }
        });
        // Puts the list into its refresh state on open; the retry text and a successful return
        // from AddIrisActivity use the same call.
        recyclerView.setRefresh(true);

    }

    private void refreshDatas(){
        // Refresh passes 65535 as the start argument, and load-more passes an id instead; both
        // pass 5 as the last argument.
        listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIrisUser(RunStatus.currentLock.getUserIMEI(),65535,(byte)5));
        sendMessage();
    }

    private void loadmoreDatas(){

        if(iriss.size()!=0){
             // Paging continues after the last shown row: if the last id is 12, the request starts
             // at 13.
             listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIrisUser(RunStatus.currentLock.getUserIMEI(),iriss.get(iriss.size()-1).getId()+1,(byte)5));
             sendMessage();
        }else{
            recyclerView.loadMoreComplate();
            isLoading=false;
            isSysWithDev=true;
        }
    }

    private void queryAssignmentBytes(byte postion) {
        listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIrisUser(RunStatus.currentLock.getUserIMEI(),65535,postion));
        sendMessage();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Drops the timeout callback and every pending handler message, so no late callback
        // touches the views of a destroyed activity.
        sendMsgTimeoutCallback=null;
        if(myHandler!=null) myHandler.removeCallbacksAndMessages(null);
        if(dialog!=null&&dialog.isShowing())dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte tmpDataType= BlueProfileBackData.getInstance().getDataType();
        if(ConstantValue.FUNC_GET_IRIS_USER==tmpDataType){

            // data[0] is the result code, and 0 means success.
            if(data[0]==0){
                // data[3] is the number of entries in this reply. It is a signed byte, so a value
                // above 127 reads as negative and takes the empty branch.
                if(data[3]>0){
                    noMessageSharRl.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Parsing works on a copy of the reply and is posted to the main thread, so the
                    // list and the adapter are only touched there. The total is taken at once.
                    final byte[] reply=data.clone();
                    // Big-endian 16-bit total: the bytes 0x01, 0x02 give 258.
                    totolCount=((reply[1]&0xff)<<8)+(reply[2]&0xff);
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On refresh the old rows are dropped before parsing, so the
                                    // page replaces the list; on load-more the page is appended.
                                    if(isFreshing){
                                        iriss.clear();
                                    }
                                    phaseIris(reply);
                                    mySendEmptyMessage(MSG_UPDATE_LIST);
                                }
                            });
                        }
                    }.start();
                }else{

                    // A reply with no entries still ends the spinners through MSG_UPDATE_LIST. If
                    // the list is then empty, the info text shows the no-iris message and is not
                    // clickable.
                    if(isFreshing){
                        iriss.clear();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    mySendEmptyMessage(MSG_UPDATE_LIST);
                    if(iriss.size()==0){
                        noMessageSharRl.setVisibility(View.VISIBLE);
                        infoTV.setText(getString(R.string.str_no_iris));
                        infoTV.setOnClickListener(null);
                        if(pd.isShowing()) pd.dismiss();
                    }
                }
            }else{
                // The result code is passed unsigned, so MyHandler can turn any non-zero code into
                // an error string.
                Message msg=new Message();
                msg.what=MSG_UPDATE_FAIL;
                msg.arg1=(data[0]&0xff);
                if(myHandler!=null)mySendMessage(msg);
            }
            isSysWithDev=true;
        }else if(ConstantValue.FUNC_DEL_IRIS_USER==tmpDataType){

            MyLog.i(TAG, "FUNC_DEL_IRIS_USER---删除结果："+data[0]);
            if(data[0]==0){
                showToast(mContext,getString(R.string.suc));
                // A single delete removes the row at the remembered index and lowers the total,
                // never below zero.
                if(deletingPosition>=0){
                    iriss.remove(deletingPosition);
                    deletingPosition=-1;
                    if(totolCount>0)totolCount--;
                }else{
                    iriss.clear();
                    totolCount=0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }else{
                Message msg=new Message();
                msg.what=MSG_GET_DELETE_FAIL;
                msg.arg1=(data[0]&0xff);
                if(myHandler!=null)mySendMessage(msg);
            }
            isSysWithDev=true;
            // The progress dialog was shown when the delete was confirmed, so it is dismissed
            // whatever the result.
            pd.dismiss();
        }else{
            MyLog.e(TAG,"handlerBackMsg  ERROR!!!!");
            if(pd.isShowing()) pd.dismiss();
        }
    }

    /**
     * Each record is a 2-byte id, a 4-byte start time, a 4-byte end time, a 1-byte name length and
     * a 25-byte name area, 36 bytes in all. Parsing stops early when a record's header or name
     * would run past the array. For the first record, the id is at 4–5, the start time at 6–9, the
     * end time at 10–13, the length at 14, the name from 15, and the next record begins at 40.
     */
    private void phaseIris(byte[] datas){
        if(datas==null||datas.length<4){
            return;
        }
        totolCount=((datas[1]&0xff)<<8)+(datas[2]&0xff);
        byte needToAdd=datas[3];
        int startIndex=4;
        for(byte i=0;i<needToAdd;i++){
            if(startIndex+11>datas.length){
                break;
            }
            int id = ((datas[startIndex++] & 0xff) << 8) + (datas[startIndex++] & 0xff);
            long startTime=((datas[startIndex++]&0xff)<<24)+
                    ((datas[startIndex++]&0xff)<<16)+
                    ((datas[startIndex++]&0xff)<<8)+
                    (datas[startIndex++]&0xff);
            long endTime=((datas[startIndex++]&0xff)<<24)+
                    ((datas[startIndex++]&0xff)<<16)+
                    ((datas[startIndex++]&0xff)<<8)+
                    (datas[startIndex++]&0xff);

            int name_len=datas[startIndex++]&0xff;
            if(name_len>datas.length-startIndex){
                break;
            }
            byte[] name=new byte[name_len];
            System.arraycopy(datas,startIndex,name,0,name_len);
            // Skips the whole fixed name area, whatever the actual name length.
            startIndex+=25;
            int status=1;
            String startTimeString=null;
            String endTimeString=null;
            // A zero start time gives status 1 with no time strings. Any other value gives status
            // 0 and both times, formatted from seconds scaled to milliseconds.
            if(startTime!=0){
                status=0;
                startTimeString= Utils.getTimeStringFromTimeStamp(startTime*1000L,"yyyy.MM.dd HH:mm:ss");
                endTimeString= Utils.getTimeStringFromTimeStamp(endTime*1000L,"yyyy.MM.dd HH:mm:ss");

            }
            // The name bytes are decoded with the platform default charset.
            String strName=new String(name);
            IrisBean irisBean = new IrisBean(id,strName, startTimeString, endTimeString, status);
            iriss.add(irisBean);
        }
    }

    @Override
    protected void onStop() {

        if(pd.isShowing()) pd.dismiss();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---回调");
        // Only a successful return from AddIrisActivity reloads the list, so a new entry shows up.
        if(requestCode==REQEST_CODE&&resultCode==Activity.RESULT_OK){
            MyLog.i(TAG, "回调成功");
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void delete(final int position) {

        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        dialog=DialogUtils.get2ButtonDialog(mContext, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                pd.show();
                deletingPosition=position;
                listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteIrisUser(RunStatus.currentLock.getUserIMEI(),iriss.get(position).getId()));
                sendMessage();
            }
        });
        dialog.show();
    }

    private void cleanIrisCheck() {
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        dialog=DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.clean_iris_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                pd.show();
                // clearing all: the delete result must not be applied to a single position
                deletingPosition=-1;
                // Sends the delete with 65535 in place of a row id. Because deletingPosition is
                // -1, a success reply empties the list and sets the total to 0.
                listBytes=BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteIrisUser(RunStatus.currentLock.getUserIMEI(),65535));
                sendMessage();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {

            switch (v.getId()){
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_add:
                    // Adding needs a handled reply, so the total is known, and a total below
                    // MAX_IRIS_NUM.
                    if(!isSysWithDev){
                        showToast(this,getString(R.string.not_syn_with_lock));
                        return;
                    }
                    if(totolCount>=ConstantValue.MAX_IRIS_NUM) {
                        showToast(this, getString(R.string.reach_the_max));
                        return;
                    }
                    Intent i=new Intent(this,AddIrisActivity.class);
                    i.putExtra("device",lockDevice);
                    startActivityForResult(i,REQEST_CODE);
                    break;
                case R.id.btn_clear:
                    cleanIrisCheck();
                    break;
                // Only clickable while the retry text is shown, since MSG_UPDATE_FAIL sets this
                // listener; it starts a new refresh.
                case R.id.tv_info:
                    recyclerView.setRefresh(true);
                    break;
            }

    }

    /**
     * Holds the activity through a weak reference so queued messages do not keep it alive; every
     * message is dropped once it is gone.
     */
    private static class MyHandler extends Handler {

        private WeakReference<IrisConfigActivity> wf=null;

        public MyHandler(IrisConfigActivity activity){
            wf=new WeakReference<IrisConfigActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(wf.get()==null)return;

            switch (msg.what){
                // Ends whichever of refresh or load-more is running and clears its flag.
                case MSG_UPDATE_LIST:
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if(wf.get().isFreshing){
                        wf.get().isFreshing = false;
                        wf.get().recyclerView.refreshComplate();
                    }
                    if (wf.get().isLoading){
                        wf.get().isLoading = false;
                        wf.get().recyclerView.loadMoreComplate();
                    }
                    break;
                case MSG_UPDATE_FAIL:
                    // A failed refresh empties the list. If no rows remain, it shows clickable
                    // retry text and a toast for any non-zero code, and it then queues
                    // MSG_UPDATE_LIST to stop the spinners.
                    if(wf.get().iriss!=null&&wf.get().isFreshing){
                        wf.get().iriss.clear();
                        wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    if(wf.get().iriss.size()==0){
                        wf.get().noMessageSharRl.setVisibility(View.VISIBLE);
                        wf.get().infoTV.setText(R.string.error_and_retry);
                        wf.get().infoTV.setBackgroundColor(wf.get().getResources().getColor(R.color.bg_color));
                        wf.get().infoTV.setOnClickListener(wf.get());
                        if(wf.get().pd.isShowing()) wf.get().pd.dismiss();
                        if(msg.arg1>0){

                            wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                        }
                    }
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                // A failed delete leaves the list unchanged and only reports the code.
                case MSG_GET_DELETE_FAIL:

                    if(msg.arg1>0){
                        wf.get().showToast(wf.get(),ErrorCode.getBleErrorString(wf.get(),msg.arg1));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends only while the handler exists.
     */
    private void mySendMessage(Message m){
        if(myHandler!=null)myHandler.sendMessage(m);
    }
    private void mySendEmptyMessage(int what){

        if(myHandler!=null)myHandler.sendEmptyMessage(what);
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
