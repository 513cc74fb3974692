/*
 * Shows the passwords stored on the connected lock in a pull-to-refresh list, and lets the user
 * add one, delete one or clear them all. Refresh and load-more send a get-passwords request, and
 * handlerBackMsg reads each reply. On success it hands the bytes to phasePsds, which appends
 * PsdBean rows to psds, and it sends failures to MyHandler as messages that update the screen. A
 * delete records deletingPosition before sending, so the reply knows whether to drop one row or
 * every row. The add button is refused until a reply has marked the screen as synced, and losing
 * Bluetooth or the link finishes the screen.
 */
package com.common.activity.bluetoothlock;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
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
import com.common.adpter.PsdConfigAdp;
import com.common.bean.LockDevice;
import com.common.bean.PsdBean;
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
import java.util.Timer;

public class PsdConfigActivity extends BlueBaseActivity implements PsdConfigAdp.OnDelete,View.OnClickListener {
    private final String TAG = PsdConfigActivity.class.getSimpleName();
    private final int REQEST_CODE = 1000;
    private final int REQEST_RESULT = 1001;
    private RelativeLayout noMessageSharRl = null;
    private TextView infoTV = null;
    private Button backBtn = null;
    private Button addBtn = null;
    private Button clearBtn = null;
    private AnimRFRecyclerView recyclerView = null;
    private PsdConfigAdp adp;
    private ArrayList<PsdBean> psds;
    private MyHandler myHandler;
    /**
     * -1 marks a clear-all; a value of 0 or more is the row removed from psds once the lock
     * confirms the delete.
     */
    private int deletingPosition = -1;//正在删除的position
    private static final int MSG_UPDATE_LIST = 1;
    private static final int MSG_GET_PSDS_FAIL = 2;
    private static final int MSG_GET_DELETE_FAIL = 3;
    /**
     * isSysWithDev gates the add button: it starts false, is cleared on each refresh, load-more or
     * timeout, and is set after a get or delete reply. isFreshing and isLoading record which
     * spinner MSG_UPDATE_LIST must stop.
     */
    private boolean isSysWithDev = false, isFreshing = false, isLoading = false;
    /**
     * Read from bytes 1 and 2 of a list reply, lowered by one per single delete and zeroed on
     * clear; the add button compares it to MAX_PSD_NUMS.
     */
    private int totolCount = 0;//总数，最多100
    private Timer TimeoutTimer = null;

    /**
     * Runs the UI updates for replies; the weak reference lets the activity be collected while
     * messages are queued, and handleMessage returns once it is gone.
     */
    private static class MyHandler extends Handler {
        private WeakReference<PsdConfigActivity> activityRef = null;

        public MyHandler(PsdConfigActivity activity) {
            activityRef = new WeakReference<PsdConfigActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {

                // Redraws the list and ends whichever of the refresh or load-more animations is
                // active, clearing its flag.
                case MSG_UPDATE_LIST:
                    activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if (activityRef.get().isFreshing) {
                        activityRef.get().isFreshing = false;
                        activityRef.get().recyclerView.refreshComplate();
                    }
                    if (activityRef.get().isLoading) {
                        activityRef.get().isLoading = false;
                        activityRef.get().recyclerView.loadMoreComplate();
                    }
                    break;
                case MSG_GET_PSDS_FAIL:
                    // The error placeholder only replaces an empty list; rows already shown stay
                    // on screen.
                    if (activityRef.get().psds.size() == 0) {
                        activityRef.get().noMessageSharRl.setVisibility(View.VISIBLE);
                        activityRef.get().infoTV.setText(R.string.error_and_retry);
                        activityRef.get().infoTV.setBackgroundColor(activityRef.get().getResources().getColor(R.color.bg_color));
                    }
                    if (activityRef.get().pd.isShowing()) {
                        activityRef.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    }
                    // Posting MSG_UPDATE_LIST also stops any refresh or load-more spinner left
                    // running by the failed request.
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                case MSG_GET_DELETE_FAIL:
                    if (msg.arg1 > 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    }
                    break;
            }
        }
    }

    private LockDevice lockDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psd_config);
        lockDevice = getIntent().getParcelableExtra("device");
        noMessageSharRl = findViewById(R.id.rl_no_message_shar);
        infoTV = findViewById(R.id.tv_info);
        backBtn = findViewById(R.id.btn_back);
        addBtn = findViewById(R.id.btn_add);
        clearBtn = findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);

        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        psds = new ArrayList<>();
        adp = new PsdConfigAdp(this, psds, this);
        recyclerView.setAdapter(adp);

        myHandler = new MyHandler(this);

        // On timeout the spinners stop and isSysWithDev stays false, so adding remains blocked
        // until a later reply arrives.
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                isSysWithDev = false;
                if (isFreshing) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.refreshComplate();
                    isFreshing = false;
                }
                if (isLoading) {
                    isLoading = false;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.loadMoreComplate();
                }
            }
        };

        AnimRFLinearLayoutManager animRFLinearLayoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(animRFLinearLayoutManager);
        recyclerView.setAdapter(adp);
        LinearLayout foot = new LinearLayout(this);
        foot.setGravity(Gravity.CENTER);
        foot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        foot.addView(progressBar);
        // This footer with a small progress bar serves as the load-more indicator.
        recyclerView.addFootView(foot);
        //监听下拉刷新，加载更多
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isSysWithDev = false;
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isSysWithDev = false;
                isLoading = true;
                loadmoreDatas();
            }
        });

        recyclerView.setRefresh(true);
    }

    private void refreshDatas() {
        // Refresh passes 0xFFFF as the start id and 5 as the last argument; because isFreshing is
        // set, the reply replaces psds instead of appending to it.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetPsds(RunStatus.currentLock.getUserIMEI(), 0xFFFF, (byte) 5));
        sendMessage();
    }


    private void loadmoreDatas() {
        // With nothing loaded there is no last id to continue from, so the spinner stops without a
        // request and the screen counts as synced.
        if (psds.size() == 0) {
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSysWithDev = true;
            return;
        } else {
            // Continues from the id after the last row; for example, a last id of 12 asks from 13.
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetPsds(RunStatus.currentLock.getUserIMEI(), psds.get(psds.size() - 1).getId() + 1, (byte) 5));
            sendMessage();

        }
    }

    private void queryAssignmentBytes(byte segt) {
        // Same request as a refresh but with the caller's last argument; onActivityResult passes
        // 1.
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetPsds(RunStatus.currentLock.getUserIMEI(), 0xFFFF, segt));
        sendMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Dropping the timeout callback and the queued messages keeps them from touching views
        // after the activity is destroyed.
        sendMsgTimeoutCallback = null;
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        MyLog.d(TAG, "指纹 dataType结果=" + dataType);
        if (ConstantValue.FUNC_GET_PSD == dataType) {
            MyLog.d(TAG, "解析密码结果=" + (data[0] & 0xFF));
            if (data[0] == 0) {
                // Byte 3 is the entry count; a reply of 3 bytes or fewer counts as zero entries.
                byte totolCnt = data.length > 3 ? data[3] : 0;
                MyLog.d(TAG, "解析密码列表数=" + totolCnt);
                if (totolCnt > 0) {
                    // Only a refresh clears the list first; a load-more appends to the rows
                    // already held.
                    if (isFreshing) {
                        psds.clear();
                    }
                    noMessageSharRl.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Parsing runs on the UI thread, next to the list it fills. The redraw is
                    // handed back through myHandler.
                    final byte[] reply = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            phasePsds(reply);
                            mySendEmptyMessage(MSG_UPDATE_LIST);
                        }
                    });
                } else {
                    // An empty refresh still empties the list; an empty load-more leaves it as it
                    // is.
                    if (psds != null && isFreshing) {
                        psds.clear();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    if (psds.size() == 0) {
                        noMessageSharRl.setVisibility(View.VISIBLE);
                        infoTV.setText(R.string.no_psd);
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                    mySendEmptyMessage(MSG_UPDATE_LIST);
                }
            } else {
                // The status byte goes into arg1 as an unsigned value, so 0xF0 becomes 240, and
                // MyHandler turns it into an error toast.
                Message message = new Message();
                message.what = MSG_GET_PSDS_FAIL;
                message.arg1 = data[0] & 0xFF;
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
            // Any get-passwords reply, success or failure, marks the screen as synced.
            isSysWithDev = true;
        } else if (ConstantValue.FUNC_DEL_PSD == dataType) {
            MyLog.i(TAG, "FUNC_DEL_FINGER_PRINT---删除结果：" + data[0]);
            if (data[0] == 0) {
                showToast(this, getString(R.string.suc));
                // A position of 0 or more means a single delete; -1 comes from cleanPsdCheck and
                // clears everything.
                if (deletingPosition >= 0) {
                    psds.remove(deletingPosition);
                    deletingPosition = -1;
                    if (totolCount > 0) totolCount--;
                } else {
                    psds.clear();
                    totolCount = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Message message = new Message();
                message.what = MSG_GET_DELETE_FAIL;
                message.arg1 = data[0] & 0xFF;
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
            pd.dismiss();
            isSysWithDev = true;
        } else {
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Decodes a list reply: byte 0 is the status, bytes 1 and 2 a big-endian total, byte 3 the
     * entry count, then 47-byte entries. It stops early, keeping the entries already added, when
     * an entry would run past the array.
     */
    private void phasePsds(byte[] data) {
        int index = 0;
        if (data == null || data.length < 4) {
            return;
        }
        // For example, bytes 0x00 0x07 give a totolCount of 7.
        totolCount = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
        byte count = data[index + 3];
        index += 4;
        for (int i = 0; i < count; i++) {
            // each entry occupies 2 + 11 + 4 + 4 + 1 + 25 bytes
            if (index + 47 > data.length) {
                // Needs 47 bytes from the entry start; the first entry therefore needs a reply of
                // at least 4 + 47 = 51 bytes.
                break;
            }
            // Two-byte big-endian id: 0x01 0x2C gives 300.
            int id = (data[index] & 0xFF) << 8;
            index++;
            id += (data[index] & 0xFF);
            index++;

            StringBuffer accountSb = new StringBuffer();
            // Reads the account from at most the first 10 of its 11 bytes, ending at the first
            // zero byte, and takes each byte as one char.
            for (int j = 0; j < 10; j++) {
                if (data[index + j] == 0x00) {
                    break;
                }
                accountSb.append((char) data[index + j]);
            }
            index += 11;
            // Start and end are 4-byte big-endian Unix seconds, multiplied by 1000 below for
            // formatting in milliseconds.
            long startStamp = (data[index] & 0xFF) << 24;
            index++;
            startStamp += (data[index] & 0xFF) << 16;
            index++;
            startStamp += (data[index] & 0xFF) << 8;
            index++;
            startStamp += (data[index] & 0xFF);
            index++;

            long endStamp = (data[index] & 0xFF) << 24;
            index++;
            endStamp += (data[index] & 0xFF) << 16;
            index++;
            endStamp += (data[index] & 0xFF) << 8;
            index++;
            endStamp += (data[index] & 0xFF);
            index++;
            int contentLength = data[index] & 0xFF;
            index++;
            // A declared content length that runs past the array ends parsing.
            if (index + contentLength > data.length) {
                break;
            }
            // Only contentLength bytes become the password, while the index then skips the full
            // 25-byte field.
            byte[] contentBytes = new byte[contentLength];
            for (int j = 0; j < contentLength; j++) {
                contentBytes[j] = data[index + j];
            }
            // the password content occupies a fixed-size field
            index += 25;
            int flag = 0;
            String startTime = null;
            String endTime = null;
            // A zero start time sets flag 1 and leaves both time strings null; the end time is not
            // checked in that case.
            if (startStamp == 0) {
                flag = 1;
            } else {
                startTime = Utils.getTimeStringFromTimeStamp(startStamp * 1000, "yyyy.MM.dd HH:mm:ss");
                endTime = Utils.getTimeStringFromTimeStamp(endStamp * 1000, "yyyy.MM.dd HH:mm:ss");
            }
            // Decoded with the platform default charset.
            String currentPsdStr = new String(contentBytes);
            PsdBean psdBean = new PsdBean(id, currentPsdStr, accountSb.toString(), startTime, endTime, flag);
            psds.add(psdBean);
        }
    }

    @Override
    protected void onStop() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---回调");
        switch (requestCode) {
            case REQEST_CODE:
                if (resultCode == RESULT_OK) {
                    MyLog.i(TAG, "回调成功");
                    // After a successful add, the list is requested again with 1 as the last
                    // argument, and the view is put into the refresh state.
                    queryAssignmentBytes((byte) 1);
                    recyclerView.setRefresh(true);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void delete(final int position) {
        // Only one dialog is kept; any dialog on screen is dismissed before the new one replaces
        // it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        // Stored before sending so handlerBackMsg knows which row to remove when
                        // the reply comes.
                        deletingPosition = position;
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeletePsd(RunStatus.currentLock.getUserIMEI(), psds.get(position).getId()));
                        sendMessage();
                    }
                });
        dialog.show();
    }

    private Dialog dialog = null;

    private void cleanPsdCheck() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.clean_psd_check), getString(R.string.cancel), getString(R.string.ok), null,
                new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        deletingPosition = -1;
                        // 0xFFFF as the id together with deletingPosition -1 is the clear-all
                        // path; a success reply empties psds and resets totolCount.
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeletePsd(RunStatus.currentLock.getUserIMEI(), 0xFFFF));
                        sendMessage();
                    }
                });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add:
                // Adding is refused until a reply has synced the screen, and also when the total
                // already reaches MAX_PSD_NUMS.
                if (!isSysWithDev) {
                    showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                }
                if (totolCount >= ConstantValue.MAX_PSD_NUMS) {
                    showToast(this, getString(R.string.reach_the_max));
                    return;
                }
                Intent intent = new Intent(PsdConfigActivity.this, AddPsdActivity.class);
                intent.putExtra("device", lockDevice);
                startActivityForResult(intent, REQEST_CODE);
                break;
            case R.id.btn_clear:
                cleanPsdCheck();
                break;
        }
    }

    /**
     * Both helpers send only when myHandler is set.
     */
    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    private void finishActivityOnUiThread() {
        // Posting finish to the main thread lets the Bluetooth callbacks below close the screen
        // whichever thread calls them.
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
