/*
 * Shows the IC cards stored on the connected Bluetooth lock, fetches them from the lock in pages,
 * and deletes one card or all of them. Pull-to-refresh and load-more build a card query with
 * BlueProfile, store it in the inherited listBytes and call sendMessage. The lock's reply arrives
 * in handlerBackMsg, which parses the data bytes into IcBean entries in ics, the list shared with
 * the adapter. It then posts MSG_UPDATE_LIST to MyHandler, which notifies the adapter and ends the
 * refresh or load animation. isSysWithDev is cleared when a query starts or times out and set when
 * a reply arrives; the add button checks it.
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
import com.common.adpter.IcConfigAdp;
import com.common.bean.IcBean;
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

public class IcConfigActivity extends BlueBaseActivity implements IcConfigAdp.OnDelete, View.OnClickListener {

    private final String TAG = IcConfigActivity.class.getSimpleName();

    /**
     * Message codes handled by MyHandler: list changed, card query failed, delete failed.
     */
    private static final int MSG_UPDATE_LIST = 1;
    private static final int MSG_UPDATE_FAIL = 2;
    private static final int MSG_GET_DELETE_FAIL = 3;

    /**
     * Request code for AddIcActivity; onActivityResult matches it before refreshing.
     */
    private final int REQEST_CODE = 1000;
    private final int REQEST_RESULT = 1001;

    private RelativeLayout noMessageSharRl = null;
    private TextView infoTV = null;
    private Button backBtn = null;
    private Button addBtn = null;
    private Button clearBtn = null;
    private AnimRFRecyclerView recyclerView = null;

    private IcConfigAdp adp = null;
    private ArrayList<IcBean> ics = null;
    private MyHandler myHandler = null;
    /**
     * Set by the confirm callbacks before a delete is sent, then read and reset to -1 when the
     * delete reply arrives.
     */
    private int deletingPosition = -1;  //点击删除的位置(-1表示删除所有)
    /**
     * Cleared while a query is outstanding or after a timeout, set once the lock answers; the add
     * button refuses to open AddIcActivity while it is false.
     */
    private boolean isSysWithDev = false;  //锁是否与手机同步
    private boolean isFreshing = false;  //是否在刷新
    private boolean isLoading = false;  //是否在加载
    /**
     * Taken from the two header bytes of each query reply, lowered by deletes, and compared with
     * MAX_IC_NUMS before adding.
     */
    private int totolCount = 0;  //总共ic卡数
    /**
     * Holds the single confirmation dialog; a new one dismisses any that is still showing.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ic_config);
        noMessageSharRl = (RelativeLayout) findViewById(R.id.rl_no_message_shar);
        infoTV = (TextView) findViewById(R.id.tv_info);
        backBtn = (Button) findViewById(R.id.btn_back);
        addBtn = (Button) findViewById(R.id.btn_add);
        clearBtn = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        infoTV.setOnClickListener(this);

        // The adapter renders this same list, so every change to ics is followed by a
        // notifyDataSetChanged.
        ics = new ArrayList<>();
        adp = new IcConfigAdp(this, ics, this);
        recyclerView.setAdapter(adp);

        myHandler = new MyHandler(this);
        // When the lock does not answer in time, mark the list unsynced and stop whichever
        // animation is running, so the spinner does not stay up.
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

        AnimRFLinearLayoutManager layoutManager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adp);
        // Footer with a small spinner, shown by the recycler view during load-more.
        LinearLayout footView = new LinearLayout(IcConfigActivity.this);
        footView.setGravity(Gravity.CENTER);
        footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footView.addView(new ProgressBar(IcConfigActivity.this, null, android.R.attr.progressBarStyleSmall));
        recyclerView.addFootView(footView);
        // Both callbacks clear the sync flag and record which mode is active; handlerBackMsg reads
        // isFreshing to decide whether to replace or append.
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isSysWithDev = false;
                MyLog.w(TAG, "增加IC卡结果 设置刷新更多数据的监听 isSysWithDev =" + isSysWithDev);
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isSysWithDev = false;
                MyLog.w(TAG, "增加IC卡结果 设置刷新更多数据的监听 isSysWithDev =" + isSysWithDev);
                isLoading = true;
                loadmoreDatas();
            }
        });
        // Starts the list in the refreshing state when the screen opens, as tapping tv_info and a
        // successful add also do.
        recyclerView.setRefresh(true);
    }

    /**
     * Requests the first page of type-5 cards; because isFreshing is set, the reply replaces ics
     * instead of extending it.
     */
    private void refreshDatas() {
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIcs(RunStatus.currentLock.getUserIMEI(), 0xFFFF, (byte) 5));
        sendMessage();
    }

    /**
     * Continues after the last card shown: if the last id is 12, the request starts at 13. With an
     * empty list there is nothing to continue from, so load-more ends at once and, with no request
     * pending, the list counts as synced.
     */
    private void loadmoreDatas() {
        if (ics.size() != 0)  //之前有数据才可以加载更多
        {
            listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIcs(RunStatus.currentLock.getUserIMEI(), ics.get(ics.size() - 1).getId() + 1, (byte) 5));
            sendMessage();
        } else {
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSysWithDev = true;
        }
    }

    /**
     * Same query as refreshDatas but with a caller-chosen card type.
     */
    private void queryAssignmentBytes(byte icType /* IC类型 */) {
        //请求查询IC卡
        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentGetIcs(RunStatus.currentLock.getUserIMEI(), 0xFFFF, icType));
        sendMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Dropping the timeout callback and pending handler messages keeps late events from touching
     * views of a destroyed screen; the dialog is dismissed so its window is not left attached.
     */
    @Override
    protected void onDestroy() {
        sendMsgTimeoutCallback = null;
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Dispatches a lock reply by the type from BlueProfileBackData. For a card query, data[0] is
     * the status, data[1..2] the total count, data[3] the number of records in this reply, and
     * records follow.
     */
    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte returnDataType = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_GET_CARD == returnDataType) {
            MyLog.w(TAG, "增加IC卡结果=" + data[0]);
            isSysWithDev = true;
            MyLog.w(TAG, "增加IC卡结果 handlerBackMsg isSysWithDev =" + isSysWithDev);
            // Length above 3 guarantees data[3] exists before it is read as the record count.
            if (0x00 == data[0] && data.length > 3)  //成功
            {
                MyLog.i(TAG, "信息类型：" + data[1]);
                byte icsCount = data[3];
                MyLog.i(TAG, "解析密码列表数：" + icsCount);
                if (icsCount > 0)  //有数据
                {
                    // The flag and payload are captured now because the runnable runs later, by
                    // which time isFreshing or data may have changed.
                    final boolean replace = isFreshing;
                    final byte[] reply = data.clone();

                    noMessageSharRl.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The list is changed on the main thread from a copy of the reply; the adapter
                    // is notified through the handler, which runs on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (replace)  //刷新
                            {
                                ics.clear();
                            }
                            phaseIcs(reply);
                            mySendEmptyMessage(MSG_UPDATE_LIST);
                        }
                    });
                } else  //没有数据
                {
                    // A refresh that returns no cards must clear rows left from an earlier fetch.
                    if (ics != null && isFreshing) {
                        ics.clear();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    if (ics.size() == 0) {
                        noMessageSharRl.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        infoTV.setText(R.string.no_ic);
                        infoTV.setOnClickListener(null);
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                    // Posted even with no data so MyHandler ends the refresh or load animation.
                    mySendEmptyMessage(MSG_UPDATE_LIST);
                }
            } else  //失败
            {
                // Status is passed unsigned, e.g. byte 0x85 becomes 133, so MyHandler can look up
                // its error text.
                Message message = new Message();
                message.what = MSG_UPDATE_FAIL;
                message.arg1 = data[0] & 0xFF;
                if (myHandler != null) {
                    mySendMessage(message);
                }
            }
        } else if (ConstantValue.FUNC_DEL_CARD == returnDataType) {
            MyLog.i(TAG, "FUNC_DEL_CARD---删除结果：" + data[0]);
            if (0x00 == data[0]) {
                showToast(this, getString(R.string.suc));
                // A position of zero or more means one row was deleted; -1 means the whole set was
                // cleared.
                if (deletingPosition >= 0) {
                    ics.remove(deletingPosition);
                    deletingPosition = -1;
                    totolCount--;
                } else {
                    ics.clear();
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
            // The progress dialog shown by the confirm callback closes whatever the outcome.
            pd.dismiss();

            MyLog.w(TAG, "FUNC_DEL_CARD---删除结果 handlerBackMsg isSysWithDev =" + isSysWithDev);
            // Any delete reply proves the lock is reachable, so adding is allowed again.
            isSysWithDev = true;
        } else {
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
        }
    }

    /**
     * Parses card records into ics. Each record is 36 bytes: 2-byte id, 4-byte start time, 4-byte
     * end time, 1 length byte and a 25-byte number field, all big-endian. Parsing stops at the
     * first incomplete or oversized record, keeping the cards read so far.
     */
    private void phaseIcs(byte[] rawData) {
        int sum = 4;
        if (rawData == null || rawData.length < sum) {
            return;
        }
        // Big-endian total, e.g. bytes 0x01, 0x02 give 258.
        totolCount = ((rawData[1] & 0xFF) << 8) + (rawData[2] & 0xFF);
        byte number = rawData[3];

        for (int i = 0; i < number; i++) {
            // Stops if the remaining bytes cannot hold a whole 36-byte record.
            if (sum + 2 + 4 + 4 + 26 > rawData.length) {
                break;
            }
            int id = ((rawData[sum++] & 0xFF) << 8) + (rawData[sum++] & 0xFF);
            long startTime = ((rawData[sum++] & 0xFF) << 24) + ((rawData[sum++] & 0xFF) << 16) + ((rawData[sum++] & 0xFF) << 8) + (rawData[sum++] & 0xFF);
            long endTime = ((rawData[sum++] & 0xFF) << 24) + ((rawData[sum++] & 0xFF) << 16) + ((rawData[sum++] & 0xFF) << 8) + (rawData[sum++] & 0xFF);
            int icNumberLength = rawData[sum++] & 0xFF;
            // The number field holds at most 25 bytes; a larger length stops parsing.
            if (icNumberLength > 26 - 1) {
                break;
            }
            byte[] icNumber = new byte[icNumberLength];
            System.arraycopy(rawData, sum, icNumber, 0, icNumberLength);
            sum += icNumberLength;
            // Skips the padding so the next record starts on its 36-byte boundary: length 8 copies
            // 8 bytes and skips 17.
            sum += (26 - 1 - icNumberLength);

            String startTimeStr = null;
            String endTimeStr = null;
            String numberStr = null;
            int stateType = 1;
            // A zero start time leaves both times null with stateType 1; otherwise the
            // second-based times are turned into milliseconds and formatted, and stateType becomes
            // 0.
            if (startTime != 0) {
                startTimeStr = Utils.getTimeStringFromTimeStamp(startTime * 1000, "yyyy.MM.dd HH:mm:ss");
                endTimeStr = Utils.getTimeStringFromTimeStamp(endTime * 1000, "yyyy.MM.dd HH:mm:ss");
                stateType = 0;
            }
            // Decoded with the platform default charset.
            numberStr = new String(icNumber);
            IcBean icBean = new IcBean(id, null, numberStr, startTimeStr, endTimeStr, stateType);
            ics.add(icBean);
        }
    }

    /**
     * Closes the progress dialog so it is not left open while the screen is hidden.
     */
    @Override
    protected void onStop() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }

    /**
     * After AddIcActivity reports success, the list is refreshed from the lock so the new card
     * appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---回调");
        if (requestCode == REQEST_CODE && resultCode == RESULT_OK) {
            MyLog.i(TAG, "回调成功");
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Asks for confirmation, then records the position and sends a delete for that card's id; the
     * reply removes that same index, so ics must not change between the tap and the reply.
     */
    @Override
    public void delete(final int position) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = DialogUtils.get2ButtonDialog(IcConfigActivity.this,
                getString(R.string.tip), getString(R.string.delete_check),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        deletingPosition = position;
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteIc(RunStatus.currentLock.getUserIMEI(), ics.get(position).getId()));
                        sendMessage();
                    }
                });
        dialog.show();
    }

    /**
     * Sends a delete with 0xFFFF and position -1, so the reply clears the whole list and resets
     * the count.
     */
    private void cleanCardCheck() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = DialogUtils.get2ButtonDialog(IcConfigActivity.this,
                getString(R.string.tip), getString(R.string.clean_card_check),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        deletingPosition = -1;
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance().contentDeleteIc(RunStatus.currentLock.getUserIMEI(), 0xFFFF));
                        sendMessage();
                    }
                });
        dialog.show();
    }

    /**
     * Routes clicks from the back, add and clear buttons and the info text.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_clear) {
            cleanCardCheck();
        } else if (id == R.id.btn_add) {
            MyLog.w(TAG, "增加IC卡结果 isSysWithDev= " + isSysWithDev);
            // Adding is allowed only after the lock has answered and while the card count is below
            // the limit.
            if (!isSysWithDev) {
                showToast(this, getString(R.string.not_syn_with_lock));
                return;
            }
            if (totolCount >= ConstantValue.MAX_IC_NUMS) {
                showToast(this, getString(R.string.reach_the_max));
                return;
            }
            Intent intent = new Intent(this, AddIcActivity.class);
            startActivityForResult(intent, REQEST_CODE);
        } else if (id == R.id.tv_info) {
            recyclerView.setRefresh(true);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; created in onCreate, it handles messages on the main thread.
     */
    private static class MyHandler extends Handler {
        private WeakReference<IcConfigActivity> activityRef = null;

        public MyHandler(IcConfigActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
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
                // With no cards shown, a failure turns the empty view into a tap-to-retry message;
                // MSG_UPDATE_LIST is then posted to stop the animations.
                case MSG_UPDATE_FAIL:
                    if (activityRef.get().ics.size() == 0) {
                        activityRef.get().noMessageSharRl.setVisibility(View.VISIBLE);
                        activityRef.get().infoTV.setText(R.string.error_and_retry);
                        activityRef.get().infoTV.setBackgroundColor(activityRef.get().getResources().getColor(R.color.bg_color));
                        activityRef.get().infoTV.setOnClickListener(activityRef.get());
                        if (activityRef.get().pd.isShowing()) {
                            activityRef.get().pd.dismiss();
                        }

                        // A status of 0 gives no toast; only nonzero codes are shown.
                        if (msg.arg1 > 0) {
                            activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                        }
                    }
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                // A failed delete keeps the list as it is and only reports the error.
                case MSG_GET_DELETE_FAIL:
                    if (msg.arg1 > 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getBleErrorString(activityRef.get(), msg.arg1));
                    }
                    break;
            }
        }
    }

    /**
     * Both send helpers skip the send when the handler is null.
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


    /**
     * Posts finish to the main thread so it runs there whichever thread the Bluetooth callback
     * comes from.
     */
    private void finishActivityOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Closes the screen when Bluetooth is turned off, since the list can no longer be synced.
     */
    @Override
    public void blClosed() {
        super.blClosed();
        finishActivityOnUiThread();
    }

    /**
     * Closes the screen when the lock disconnects.
     */
    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }

}
