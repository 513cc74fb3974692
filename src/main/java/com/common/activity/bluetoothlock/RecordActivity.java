/*
 * Shows the lock's stored records of one kind (1 or 2, from the launching intent) in a
 * pull-to-refresh list, and can erase them all. A refresh or load-more sets a flag and sends a
 * record request through BlueProfile. The reply reaches handlerBackMsg, which parses it into
 * recordBeans on the main thread and posts a result code to MyHandle. MyHandle then refreshes the
 * adapter, ends whichever spinner is pending and shows or hides the empty-state layout. The
 * isFreshing and isLoading flags are shared by the list listener, the timeout callback, the back
 * button and MyHandle, and each of them can clear the flags.
 */
package com.common.activity.bluetoothlock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.adpter.RecordAdp;
import com.common.bean.LockDevice;
import com.common.bean.RecordBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecordActivity extends BlueBaseActivity implements View.OnClickListener{
    private static final String TAG = RecordActivity.class.getSimpleName();

    /**
     * These are the result codes that handlerBackMsg and loadmoreDatas post to MyHandle, and each
     * has its own case in MyHandle.handleMessage.
     */
    private static final int MSG_GET_DATA_SUC = 1;
    private static final int MSG_GET_DATA_FAIL = 2;
    private static final int MSG_DELET_ALL_SUC = 3;
    private static final int MSG_DELET_ALL_FAIL = 4;

    /**
     * This is the record kind from the intent extra, or 0 if it is missing; 1 and 2 pick the title
     * in initView, and the value is sent with every get and delete-all request.
     */
    private int recordType;

    private Button backBtn  = null;
    private Button deleteBtn = null;
    private TextView infoTextView = null;
    private TextView titleTv = null;
    private RelativeLayout recordRl = null;
    private ImageView noDataImage = null;
    /**
     * This is the page size asked for in every get request, for refresh and load-more alike.
     */
    private static final int GET_ITEM_NUMBERS = 5;
    private AnimRFRecyclerView animRecyclerView = null;
    private RecordAdp adp = null;
    /**
     * The same list instance is handed to RecordAdp, so changes show only after
     * notifyDataSetChanged; it is only changed on the main thread, in the runOnUiThread block and
     * in MyHandle.
     */
    private ArrayList<RecordBean> recordBeans = null;
    private MyHandle myHandle = null;
    /**
     * This is set when a pull-to-refresh starts and cleared when it ends; while it is set, the
     * next record reply clears the list before appending, so a refresh replaces rather than
     * extends the list.
     */
    private boolean isFreshing = false;
    private boolean isLoading = false;
    private LockDevice lockDevice = null;
    private Dialog dialog = null;

    /**
     * Puts the record kind and the LockDevice into the intent under the keys that onCreate reads
     * back.
     */
    public static void startThisActivity(Activity activity,int recordType, LockDevice lockDevice){
        Intent intent = new Intent(activity,RecordActivity.class);
        intent.putExtra("recordType",recordType);
        intent.putExtra("device",lockDevice);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        recordType = getIntent().getIntExtra("recordType",0);
        lockDevice = (LockDevice) getIntent().getParcelableExtra("device");
        initView();
        myHandle = new MyHandle(this);
        recordBeans = new ArrayList<>();
        // The adapter gets the recordBeans instance itself, which is filled in place later.
        adp = new RecordAdp(this,recordBeans,lockDevice);
        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(this);
        animRecyclerView.setLayoutManager(layoutManager);
        animRecyclerView.setAdapter(adp);

        // This builds a footer row holding a centred small progress bar, which is added below the
        // list items as the load-more indicator.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        linearLayout.addView(progressBar);

        animRecyclerView.addFootView(linearLayout);
        // Each gesture sets its flag before the request goes out, so the reply path knows whether
        // to replace or append and which spinner to end.
        animRecyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isLoading = true;
                loadmoreDatas();
            }
        });

        animRecyclerView.setRefresh(true);

        // Ends any pending refresh or load-more without changing the list, so a request that gets
        // no reply does not leave a spinner running; it is kept in the inherited field and cleared
        // in onDestroy.
        sendMsgTimeoutCallback =  new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                if(isFreshing){
                    animRecyclerView.getAdapter().notifyDataSetChanged();
                    animRecyclerView.refreshComplate();
                    isFreshing = false;
                }

                if(isLoading){
                    isLoading = false;
                    animRecyclerView.getAdapter().notifyDataSetChanged();
                    animRecyclerView.loadMoreComplate();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Queued handler messages are removed so a late result cannot touch the views of a
        // destroyed screen, and the confirmation dialog is dismissed so its window is not left
        // attached.
        sendMsgTimeoutCallback = null;
        if(myHandle != null){
            myHandle.removeCallbacksAndMessages(null);
        }
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Requests the first page, GET_ITEM_NUMBERS records from the fixed start value 65535; the
     * reply replaces the list because isFreshing was set just before.
     */
    private void refreshDatas(){
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetRecords(RunStatus.currentLock.getUserIMEI(),recordType,GET_ITEM_NUMBERS,65535));
        sendMessage();
    }


    /**
     * Requests the next page from one past the id of the last loaded record; for example, a last
     * id of 12 asks from 13. With an empty list no request is sent, and MSG_GET_DATA_SUC only ends
     * the load-more spinner and shows the empty-state layout.
     */
    private void loadmoreDatas(){
        if(recordBeans.size() == 0){
            mySendEmptyMessage(MSG_GET_DATA_SUC);
        }else{
            listBytes =  BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetRecords(RunStatus.currentLock.getUserIMEI(),recordType,GET_ITEM_NUMBERS,recordBeans.get(recordBeans.size()-1).getId()+1));
            sendMessage();
        }
    }

    /**
     * For a recordType other than 1 or 2, the title keeps the text from the layout.
     */
    private void initView(){
        titleTv = (TextView) findViewById(R.id.tv_title);
        backBtn = (Button) findViewById(R.id.btn_back);
        deleteBtn = (Button) findViewById(R.id.btn_clear);
        infoTextView = (TextView) findViewById(R.id.tv_info);
        animRecyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        recordRl = (RelativeLayout) findViewById(R.id.rl_record);
        noDataImage = (ImageView) findViewById(R.id.image_no_data);
        if(recordType == 1){
            titleTv.setText(R.string.str_opt_record);
        }else if(recordType == 2){
            titleTv.setText(R.string.str_warnning_record);
        }

        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(this);
        animRecyclerView.setLayoutManager(layoutManager);
        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
    }

    private void setImageWH(ImageView imageView){
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y / 2;
        int orientation_width = (width < height) ? width : height;
        int image_height = orientation_width/8;
        int image_width = ((width >= height) ? height : width)/2;
        height =  height/3;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = image_width;
        layoutParams.height = height;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Reads a reply with the status at byte 0, the record count at byte 1 and the record kind at
     * byte 2, followed by 33-byte records: 1 type byte, a 2-byte big-endian id, 4 big-endian bytes
     * of seconds, 1 name-length byte and a 25-byte name field. For example, the first record has
     * its type at byte 3, id at 4-5, time at 6-9, length at 10 and name from 11, and the second
     * record starts at 36.
     */
    private void praseData(byte[] data){
        try {
            int currntLen = 1;
            int iCount = data[currntLen++] & 0xff;
            // This local recordType hides the field and holds the kind the reply reports, which is
            // stamped on every parsed record.
            int recordType = data[currntLen++] & 0xff;
            for (int i = 0; i < iCount; ++i) {
                RecordBean recordBean = new RecordBean();
                recordBean.setRecordType(recordType);
                recordBean.setType(data[currntLen++] & 0xff);//类型
                recordBean.setId(((data[currntLen++]  & 0xff) << 8) + (data[currntLen++]  & 0xff));//序号
                recordBean.setTime(Utils.getTimeStringFromTimeStamp(1000L*(((data[currntLen++]  & 0xff) << 24) + ((data[currntLen++]  & 0xff) << 16) + ((data[currntLen++]  & 0xff) << 8) + (data[currntLen++]  & 0xff)),"yyyy.MM.dd HH:mm:ss"));//时间
                int temp = (data[currntLen++] & 0xff);
                // A zero length leaves the name unset; the name bytes are decoded with the
                // platform default charset.
                if (temp > 0) {
                    byte[] imeiStr = new byte[temp];
                    System.arraycopy(data, currntLen, imeiStr, 0, temp);
                    recordBean.setName(new String(imeiStr));
                }
                // The cursor skips the whole 25-byte name field whatever the name length, so it
                // lands on the next record.
                currntLen += 25;

                MyLog.i(TAG,"recordBean.getName() = "+recordBean.getName()+"\n recordBean.getRecordType() = "+recordBean.getRecordType()
                        +"\n recordBean.getType() = "+recordBean.getType() +"\n recordBean.getTime() = "+recordBean.getTime()+"\n recordBean.getId() = "+recordBean.getId());

                recordBeans.add(recordBean);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // The reply's function type tells which request this answers; data[0] is its status, and 0
        // means success.
        byte type = BlueProfileBackData.getInstance().getDataType();
        if(ConstantValue.FUNC_GET_RECORD == type){
            if(data[0] == 0){
                // Parsing works on this reply and is posted to the main thread, so the list and the
                // adapter are only touched there. A refresh clears the list first, while a load-more
                // appends to it.
                final byte[] reply = data;
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isFreshing){
                                    recordBeans.clear();
                                }
                                praseData(reply);
                                mySendEmptyMessage(MSG_GET_DATA_SUC);
                            }
                        });
                    }
                }.start();
            }else{
                mySendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        }else if(ConstantValue.FUNC_CLEAN_RECORD == type){
            if(data[0] == 0){
                mySendEmptyMessage(MSG_DELET_ALL_SUC);
            }else{
                Log.e(TAG,"清除门锁记录失败："+data[0]);
                mySendEmptyMessage(MSG_DELET_ALL_FAIL);
            }
        }
    }

    /**
     * Only one confirmation dialog is kept, because a showing one is dismissed before the field is
     * replaced. On OK the progress dialog opens and a delete-all request for recordType is sent;
     * its FUNC_CLEAN_RECORD reply ends in MyHandle, which closes the progress dialog.
     */
    private void showDeleteAllDialog(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.clean_record), getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                pd.show();
                listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteAllRecords(RunStatus.currentLock.getUserIMEI(),recordType));
                sendMessage();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Pending spinner states are ended before finishing, so the list widget is not
                // left mid-refresh or mid-load.
                if(isLoading){
                    isLoading = false;
                    animRecyclerView.loadMoreComplate();
                }
                if(isFreshing){
                    isFreshing = false;
                    animRecyclerView.refreshComplate();
                }
                finish();
                break;
            case R.id.btn_clear:
                showDeleteAllDialog();
                break;
        }
    }

    private void mySendMessage(Message msg){
        if(myHandle != null){
            myHandle.sendMessage(msg);
        }
    }
    /**
     * Does nothing until onCreate has created the handler.
     */
    private void mySendEmptyMessage(int msgArg){
        if(myHandle != null){
            myHandle.sendEmptyMessage(msgArg);
        }
    }


    /**
     * Holds the activity weakly so queued messages do not keep a finished screen in memory, and it
     * drops every message once the activity has been collected.
     */
    private static class MyHandle extends Handler{
        private WeakReference<RecordActivity> wf = null;
        public MyHandle (RecordActivity recordActivity){
            wf = new WeakReference<RecordActivity>(recordActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(wf.get() == null){
                return;
            }
            switch (msg.what){
                case MSG_GET_DATA_SUC:
                    wf.get().animRecyclerView.getAdapter().notifyDataSetChanged();
                    if(wf.get().isFreshing){
                        wf.get().isFreshing = false;
                        wf.get().animRecyclerView.refreshComplate();
                    }

                    if(wf.get().isLoading){
                        wf.get().isLoading = false;
                        wf.get().animRecyclerView.loadMoreComplate();
                    }
                    // The empty-state layout recordRl is shown only when the list is empty, for
                    // example after a refresh that returned zero records.
                    if(wf.get().recordBeans != null && wf.get().recordBeans.size()>0){
                        wf.get().recordRl.setVisibility(View.GONE);
                    }else{
                        wf.get().recordRl.setVisibility(View.VISIBLE);
                    }
                    break;
                // A failed reply ends whichever spinner is pending and shows a failure toast,
                // leaving the list as it was.
                case MSG_GET_DATA_FAIL:
                    if(wf.get().isFreshing){
                        wf.get().isFreshing = false;
                        wf.get().animRecyclerView.refreshComplate();
                    }

                    if(wf.get().isLoading){
                        wf.get().isLoading = false;
                        wf.get().animRecyclerView.loadMoreComplate();
                    }
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.fail));
                    break;
                // After a successful delete-all, the progress dialog closes and the list is
                // emptied in place, so the adapter shows no rows.
                case MSG_DELET_ALL_SUC:
                    if(wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().recordBeans.clear();
                    wf.get().animRecyclerView.getAdapter().notifyDataSetChanged();
                    break;
                case MSG_DELET_ALL_FAIL:
                    if(wf.get().pd.isShowing()){
                        wf.get().pd.dismiss();
                    }
                    wf.get().showToast(wf.get(),wf.get().getString(R.string.fail));
                    break;
            }
        }
    }
}
