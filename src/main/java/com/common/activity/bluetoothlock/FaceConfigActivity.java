/*
 * Shows the face users stored on the connected lock over Bluetooth, and lets the user page through
 * them, add one, delete one or clear them all. Each action builds a request with BlueProfile,
 * stores it in listBytes and calls sendMessage. The reply arrives in handlerBackMsg, which
 * branches on the returned command type, parses query results into the shared faces list and posts
 * MSG_ constants to MyHandler to redraw the list and end the refresh or load-more spinner. The
 * isFreshing and isLoading flags record which pull gesture is in flight, and isSynWithDevice
 * blocks adding until the lock has answered.
 */
package com.common.activity.bluetoothlock;

import android.app.Dialog;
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
import com.common.adpter.FaceConfigAdp;
import com.common.bean.FaceBean;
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
 * 获得人脸用户列表的activity。
 */
public class FaceConfigActivity extends BlueBaseActivity
        implements FaceConfigAdp.OnDelete, View.OnClickListener {

    private final String TAG = FaceConfigActivity.class.getSimpleName();
    private static final int MSG_UPDATE_LIST = 1;
    private static final int MSG_UPDATE_FAIL = 2;
    private static final int MSG_GET_DELETE_FAIL = 3;
    private final int REQEST_CODE = 1000;
    private final int REQEST_RESULT = 1001;
    private RelativeLayout ll_no_message_shared;
    private TextView info_tv;
    private Button back_btn;
    private Button add_btn;
    private Button clear_btn;
    private AnimRFRecyclerView recyclerView;
    private FaceConfigAdp adp;
    private ArrayList<FaceBean> faces;
    private MyHandler mhandler;
    /**
     * Index in faces of the record whose delete is pending; -1 marks the pending delete as the
     * clear-all request, and handlerBackMsg uses this to choose between removing one row and
     * emptying the list.
     */
    private int deletingPosition = -1;
    /**
     * Set when the lock answers a query or delete, and reset on every new refresh, load-more or
     * timeout, so btn_add refuses to open the add screen while the list may be stale.
     */
    private boolean isSynWithDevice = false;
    private boolean isFreshing = false;
    private boolean isLoading = false;
    /**
     * Number of faces the lock reports as used, read from bytes 1 and 2 of a query reply and
     * adjusted locally on delete; it is compared with ConstantValue.MAX_FACE_NUMS before adding.
     */
    private int totolCount = 0;
    private Context mContext;
    private LockDevice lockDevice;
    private Dialog dialog;

    {
        ll_no_message_shared = null;
        info_tv = null;
        back_btn = null;
        add_btn = null;
        clear_btn = null;
        recyclerView = null;
        adp = null;
        faces = null;
        mhandler = null;
        lockDevice = null;
        dialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_config);
        mContext = this;

        //获得传递过来的单品锁数据对象
        lockDevice = getIntent().getParcelableExtra("device");

        ll_no_message_shared = (RelativeLayout) findViewById(R.id.rl_no_message_shar);
        info_tv = (TextView) findViewById(R.id.tv_info);
        back_btn = (Button) findViewById(R.id.btn_back);
        add_btn = (Button) findViewById(R.id.btn_add);
        clear_btn = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);

        back_btn.setOnClickListener(this);
        add_btn.setOnClickListener(this);
        clear_btn.setOnClickListener(this);
        info_tv.setOnClickListener(this);

        faces = new ArrayList<FaceBean>();
        adp = new FaceConfigAdp(this, faces, this);
        recyclerView.setAdapter(adp);
        mhandler = new MyHandler(this);

        // If the lock does not answer in time, the spinner for the pending gesture is closed and
        // the screen stays unsynced, so adding stays blocked until a later reply arrives.
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                isSynWithDevice = false;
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

        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adp);

        // A small progress bar is attached as the list footer and shown while more records are
        // fetched.
        LinearLayout footView = new LinearLayout(this);
        footView.setGravity(Gravity.CENTER);
        footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footView.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
        recyclerView.addFootView(footView);
        // Pull-down restarts the list from the top and pull-up continues after the last loaded id;
        // both clear the sync flag until the lock replies.
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                isSynWithDevice = false;
                isFreshing = true;
                refreshDatas();
            }

            @Override
            public void onLoadMore() {
                isSynWithDevice = false;
                isLoading = true;
                loadmoreDatas();
            }
        });
        recyclerView.setRefresh(true);
    }

    /**
     * 去锁上面刷新数据
     */
    private void refreshDatas() {
        //请求指定编号处所有的用户
        listBytes = BlueProfile.getInstance().
                requestData(
                        BlueProfile.getInstance()
                                .contentGetFaceUser(
                                        RunStatus.currentLock.getUserIMEI(),
                                        65535,
                                        (byte) 5));
        // 65535 is passed as the starting id, the same value the clear-all delete uses, with
        // option 5; because isFreshing is set, handlerBackMsg replaces the list with the reply.
        sendMessage();
    }

    /**
     * 去锁上面加载更多
     */
    private void loadmoreDatas() {
        // With nothing loaded there is no last id to continue from, so the load-more spinner is
        // closed at once and the screen counts as synced.
        if (faces.size() == 0) {
            recyclerView.loadMoreComplate();
            isLoading = false;
            isSynWithDevice = true;
        } else {
            //请求指定编号处所有的用户(在原有基础id+1)
            listBytes = BlueProfile.getInstance()
                    .requestData(
                            BlueProfile.getInstance()
                                    .contentGetFaceUser(
                                            RunStatus.currentLock.getUserIMEI(),
                                            faces.get(faces.size() - 1).getId() + 1,
                                            (byte) 5));
            // The request starts at the last shown id plus one, so after ids 3 and 7 it asks from
            // 8; isLoading keeps faces intact, so the reply is appended without repeating rows.
            sendMessage();
        }
    }

    /**
     * 去锁上面查询指定内容
     *
     * @param optionType 查询类型
     */
    private void queryAssignmentBytes(byte optionType) {
        // Sends the same request as refreshDatas, but with an option byte chosen by the caller
        // instead of 5.
        listBytes = BlueProfile.getInstance().
                requestData(
                        BlueProfile.getInstance()
                                .contentGetFaceUser(
                                        RunStatus.currentLock.getUserIMEI(),
                                        65535,
                                        optionType)
                );
        sendMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Dropping the timeout callback and all queued handler messages keeps late timeouts or
        // replies from touching the views of a destroyed screen; the open dialog is dismissed so
        // its window is not leaked.
        sendMsgTimeoutCallback = null;
        if (mhandler != null) {
            mhandler.removeCallbacksAndMessages(null);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // data holds the payload of the latest reply; data[0] is the status byte, where 0 means
        // success and any other value is forwarded as an error code in msg.arg1.
        byte cmdtype = BlueProfileBackData.getInstance().getDataType();
        if (ConstantValue.FUNC_GET_FACE_USER == cmdtype) {//返回查询结果
            if (data[0] == 0) {//指令执行成功
                // Byte 3 holds the number of records in this reply, and a reply of three bytes or
                // fewer counts as empty; since a Java byte is signed, a value above 0x7F reads as
                // negative and also takes the empty branch.
                int count = data.length > 3 ? data[3] : 0;
                if (count > 0) {//有人脸.
                    if (isFreshing) {
                        // Only a refresh discards the old rows; a load-more keeps them so
                        // phaseFace appends the next page.
                        faces.clear();
                    }
                    ll_no_message_shared.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Parsed on the main thread, next to the list it fills.
                    phaseFace(data);
                    mySendEmptyMessage(MSG_UPDATE_LIST);

                } else {//查询结果，没有人脸用户
                    // An empty refresh clears stale rows while an empty load-more leaves them, so
                    // the empty hint appears only when nothing at all is loaded; tapping info_tv
                    // does nothing while this hint shows.
                    if (faces != null && isFreshing) {
                        faces.clear();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    if (faces.size() == 0) {
                        ll_no_message_shared.setVisibility(View.VISIBLE);//提示语所在容器
                        info_tv.setText(getString(R.string.str_no_face));
                        info_tv.setOnClickListener(null);
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                    mySendEmptyMessage(MSG_UPDATE_LIST);
                }

            } else {//指令执行失败
                Message msg = new Message();
                msg.what = MSG_UPDATE_FAIL;
                // Masking with 0xFF turns the signed status byte into 1..255, so a status byte of
                // -2 becomes 254 and the handler's arg1 > 0 check passes for every failure.
                msg.arg1 = data[0] & 0xFF;
                if (mhandler != null) {
                    mySendMessage(msg);
                }
            }
            // Any query reply, success or failure, marks the screen synced and so re-enables
            // btn_add.
            isSynWithDevice = true;
        } else if (ConstantValue.FUNC_DEL_FACE_USER == cmdtype) {//执行了删除操作
            if (data[0] == 0) {//指令执行成功
                showToast(mContext, getString(R.string.suc));
                // A single delete removes the remembered row and lowers the total without going
                // below zero; the clear-all path empties both the list and the total.
                if (deletingPosition >= 0) {
                    faces.remove(deletingPosition);
                    deletingPosition = -1;
                    if (totolCount > 0) totolCount--;
                } else {
                    faces.clear();
                    totolCount = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {//指令执行失败
                Message msg = new Message();
                msg.what = MSG_GET_DELETE_FAIL;
                msg.arg1 = data[0] & 0xFF;
                if (mhandler != null) {
                    mySendMessage(msg);
                }
            }
            isSynWithDevice = true;
            // Closes the progress dialog that was shown when the delete was confirmed, whether the
            // delete succeeded or failed.
            pd.dismiss();
        } else {
            // Replies of any other command type are only logged, and the progress dialog is closed
            // so the screen is not left blocked.
            MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }


    /**
     * Parses a successful face-user query reply and appends one FaceBean per record to faces; it
     * does not clear the list or notify the adapter, which handlerBackMsg and MSG_UPDATE_LIST do.
     */
    private void phaseFace(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        // Bytes 1 and 2 form a big-endian total, so 0x00 0x03 gives 3.
        totolCount = ((data[1] & 0xff) << 8) + (data[2] & 0xff);//使用的数量
        byte count = data[3];//内容的条数
        int index = 4;
        // Each record takes 36 bytes starting at offset 4: a 2-byte id, a 4-byte start time, a
        // 4-byte end time, a 1-byte name length and a 25-byte name area, so the second record
        // starts at 40. The loop stops early when a full header no longer fits, and a negative
        // count skips it.
        for (int i = 0; i < count; i++) {
            //每条记录的头部（编号、起止时间、名称长度）共11字节
            if (index + 11 > data.length) {
                break;
            }
            // Each index++ consumes the next byte in order, so the id is read high byte first;
            // 0x01 0x02 gives 258.
            int id = ((data[index++] & 0xFF) << 8) + (data[index++] & 0xFF);
            // Start and end times are four bytes each, high byte first, in seconds, which is why
            // they are multiplied by 1000 before formatting.
            long starttimestamp = ((data[index++] & 0xFF) << 24) + ((data[index++] & 0xFF) << 16)
                    + ((data[index++] & 0xFF) << 8) + (data[index++] & 0xFF);
            long endtimestamp = ((data[index++] & 0xFF) << 24) + ((data[index++] & 0xFF) << 16)
                    + ((data[index++] & 0xFF) << 8) + (data[index++] & 0xFF);
            int nameLen = (data[index++] & 0xFF);
            // The declared name length is cut to the bytes left in the reply, so a length of 20
            // with 12 bytes remaining copies only 12 and arraycopy stays inside the array.
            if (nameLen > data.length - index) {
                nameLen = data.length - index;
            }
            byte[] name = new byte[nameLen];
            System.arraycopy(data, index, name, 0, nameLen);
            //跳过名称区域，每条记录的名称区域固定为25字节
            index += 25;
            // A start time of 0 marks a face with no time limit: it gets isAlwaysEnable 1 and null
            // start and end strings, and its end time is ignored.
            int isAlwaysEnable = 0;
            String startTime = null;
            String endTime = null;
            if (starttimestamp != 0) {//有期限时间
                isAlwaysEnable = 0;
                startTime = Utils.getTimeStringFromTimeStamp(
                        starttimestamp * 1000,
                        "yyyy.MM.dd HH:mm:ss");
                endTime = Utils.getTimeStringFromTimeStamp(endtimestamp * 1000,
                        "yyyy.MM.dd HH:mm:ss");
            } else {
                isAlwaysEnable = 1;//永久有效
            }
            // The name bytes are decoded with the platform default charset.
            String nameText = new String(name);//名称
            FaceBean bean = new FaceBean(id, nameText, startTime, endTime, isAlwaysEnable);
            faces.add(bean);
        }
    }

    @Override
    protected void onStop() {
        // Closes the progress dialog when the screen is no longer visible, so it is not left
        // showing.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(TAG, "onActivityResult---\u56de\u8c03");
        if (requestCode == REQEST_CODE && resultCode == RESULT_OK) {
            MyLog.i(TAG, "\u56de\u8c03\u6210\u529f");
            // After AddFaceActivity returns RESULT_OK, the lock is queried with option 1 and the
            // list is set to refreshing so the new face can appear.
            queryAssignmentBytes((byte) 1);
            recyclerView.setRefresh(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void delete(final int position) {
        // Any dialog still open is closed before a new one replaces the reference, so only one
        // confirmation shows at a time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(mContext, getString(R.string.tip),
                getString(R.string.delete_check),
                getString(R.string.cancel), getString(R.string.ok),
                null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        // The row's position is kept for handlerBackMsg, while the lock is asked
                        // to delete the record's id, not its position.
                        deletingPosition = position;
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                                .contentDeleteFaceUser(
                                        RunStatus.currentLock.getUserIMEI(),
                                        faces.get(position).getId()));//删除指定ID的记录
                        sendMessage();
                    }
                });
        dialog.show();
    }

    private void cleanFaceCheck() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.get2ButtonDialog(this,
                getString(R.string.tip),
                getString(R.string.clean_face_check),
                getString(R.string.cancel), getString(R.string.ok),
                null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        pd.show();
                        // -1 tells handlerBackMsg that this reply belongs to the clear-all
                        // request, which is sent with id 65535.
                        deletingPosition = -1;
                        listBytes = BlueProfile.getInstance().requestData(BlueProfile.getInstance()
                                .contentDeleteFaceUser(
                                        RunStatus.currentLock.getUserIMEI(),
                                        65535));//删除所有
                        sendMessage();
                    }
                });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_add) {
            // Adding needs a completed sync, so totolCount reflects the lock before it is compared
            // with the limit.
            if (!isSynWithDevice) {
                showToast(this, getString(R.string.not_syn_with_lock));
            } else {
                //人脸总数不超过100
                if (totolCount >= ConstantValue.MAX_FACE_NUMS) {
                    showToast(this, getString(R.string.reach_the_max));
                } else {
                    Intent intent = new Intent(this, AddFaceActivity.class);
                    intent.putExtra("device", lockDevice);
                    startActivityForResult(intent, REQEST_CODE);
                }
            }
        } else if (id == R.id.btn_clear) {
            cleanFaceCheck();
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_info) {
            // Tapping the hint text starts a new refresh; MSG_UPDATE_FAIL turns the hint into this
            // retry button.
            recyclerView.setRefresh(true);
        }
    }

    /**
     * Both helpers drop the message when there is no handler.
     */
    private void mySendMessage(Message message) {
        if (mhandler != null) {
            mhandler.sendMessage(message);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (mhandler != null) {
            mhandler.sendEmptyMessage(what);
        }
    }

    /**
     * Holds the activity only through a WeakReference so queued messages do not keep a finished
     * screen in memory; each message returns early once the reference has been cleared.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FaceConfigActivity> wf = null;

        public MyHandler(FaceConfigActivity pa) {
            wf = new WeakReference<FaceConfigActivity>(pa);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    wf.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if (wf.get().isFreshing) {
                        wf.get().isFreshing = false;
                        wf.get().recyclerView.refreshComplate();
                    }
                    if (wf.get().isLoading) {
                        wf.get().isLoading = false;
                        wf.get().recyclerView.loadMoreComplate();
                    }
                    break;
                case MSG_UPDATE_FAIL:
                    // With no rows to show, the hint container becomes a tappable retry message.
                    if (wf.get().faces.size() == 0) {
                        wf.get().ll_no_message_shared.setVisibility(View.VISIBLE);//提示语所在容器
                        wf.get().info_tv.setText(R.string.error_and_retry);
                        wf.get().info_tv.setBackgroundColor(wf.get().getResources().getColor(R.color.bg_color));
                        wf.get().info_tv.setOnClickListener(wf.get());
                    }
                    if (wf.get().pd.isShowing()) {
                        wf.get().pd.dismiss();
                    }
                    if (msg.arg1 > 0)
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    // Posting MSG_UPDATE_LIST afterwards redraws the list and closes whichever
                    // spinner was open.
                    sendEmptyMessage(MSG_UPDATE_LIST);
                    break;
                case MSG_GET_DELETE_FAIL:
                    // A failed delete only shows the lock's error text; the row stays and
                    // deletingPosition keeps its value.
                    if (msg.arg1 > 0)
                        wf.get().showToast(wf.get(), ErrorCode.getBleErrorString(wf.get(), msg.arg1));
                    break;
            }
        }
    }



}
