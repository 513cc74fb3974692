/*
 * Shows the users a device (the addr extra) is shared with and lets the owner revoke each share. A
 * background thread posts to /iot/share_userlist, fills ownerArrayList and sends a message code to
 * MyHandler, which runs on the main thread, dismisses the waiting dialog and copies the list into
 * MyAdp. Deleting a row first removes the matching member from the Tuya home when the device has a
 * Tuya home id, then posts /iot/delete_share. On success the handler drops the row by position and
 * refreshes the cached user info and the MQTT heartbeat. Worker threads reach the UI only through
 * these message codes, and onDestroy cuts that link by nulling the handler.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.common.R;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back and add buttons itself; the per-row delete buttons get their own listeners in
 * MyAdp.
 */
public class ShareListActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ShareListActivity.class.getSimpleName();
    private Button backBtn = null;
    private Button addBtn = null;
    private ListView listView = null;
    /**
     * Device address from the intent; a null value hides the add button and is sent unchanged in
     * the list request.
     */
    private String addr = null;
    private Boolean isGeBlDevice;
    /**
     * Backing list of shared users. Row positions, message arg1 values and delete requests all
     * index into it, while the adapter holds a copy refilled by updateList.
     */
    private ArrayList<String> ownerArrayList = null;
    private MyAdp myAdp = null;
    private MyHandler myHandler = null;

    /**
     * Result codes for MyHandler. In failure messages arg1 carries a server code, -2 from
     * postFail, or 0 when sent as an empty message.
     */
    private static final int MSG_SHARE_USER_LIST_SUC = 0;
    private static final int MSG_SHARE_USER_LIST_FAIL = 1;
    private static final int MSG_SHARE_DEVICE_DELETE_SUC = 2;
    private static final int MSG_TUYA_ERROR = 3;
    private static final int MSG_GET_TUYA_ACC_FAIL = 4;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);

        addr = getIntent().getStringExtra("addr");
        // Read here and only passed on to ShareActivity; it defaults to false when the extra is
        // absent.
        isGeBlDevice = getIntent().getBooleanExtra("isGeBlDevice",false);
        initView();
        initData();
    }

    /**
     * Creates a fresh empty list and a new adapter. It runs again after ShareActivity returns OK,
     * replacing both.
     */
    private void initData() {
        ownerArrayList = new ArrayList<>();
        myAdp = new MyAdp();
        listView.setAdapter(myAdp);
    }

    /**
     * Clear-then-addAll copies the current list into the adapter. It is called only from the
     * handler, so the adapter changes on the main thread.
     */
    private void updateList() {
        myAdp.clear();
        myAdp.addAll(ownerArrayList);
        myAdp.notifyDataSetChanged();
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        addBtn = (Button) findViewById(R.id.btn_add);
        listView = (ListView) findViewById(R.id.listview);
        // Created before getShowShareList below so the worker thread's messages have a target.
        myHandler = new MyHandler(this);

        if (addr == null) {
            addBtn.setVisibility(View.GONE);
        }

        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);

        // Without a network only a toast is shown; no request is made and the list stays empty.
        if (Utils.IsHaveInternet(this)) {
            getShowShareList();
        } else {
            showToast(ShareListActivity.this, getString(R.string.net_unavailable));
        }
    }

    /**
     * A success status with a non-empty userlist appends each entry and sends the success code. An
     * empty userlist only dismisses the dialog and sends no message. Any other status becomes a
     * failure message.
     */
    private void getShowShareList() {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> params = new HashMap<>();
                params.put("device", addr);
                String str = HttpsUtils.sendPostResquest(ShareListActivity.this, "/iot/share_userlist", params, "UTF-8");
                MyLog.i(TAG, "str-->" + str);
                // A null or empty response counts as a failure and reaches the handler with arg1
                // -2.
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if ("success".equals(jsonObject.getString("status"))) {
                            JSONArray deivceList = jsonObject.getJSONArray("userlist");
                            if (deivceList != null && deivceList.length() > 0) {
                                for (int i = 0; i < deivceList.length(); i++) {
                                    // Entries are appended to whatever the list already holds; it
                                    // is not cleared here.
                                    ownerArrayList.add(deivceList.getString(i));
                                }
                                MyLog.i(TAG, "获取设备分享用户列表成功：deivceList=" + deivceList);
                                mySendEmptyMessage(MSG_SHARE_USER_LIST_SUC);
                            } else {
                                MyLog.i(TAG, "获取设备分享用户列表为空：deivceList=" + deivceList);
                                dismissWaitingDialog();
                            }
                        } else {
                            if (jsonObject.has("code")) {
                                // The code arrives as a string, e.g. "code":"401" gives arg1 401,
                                // and the handler shows ErrorCode.getHttpErrorString for 401. A
                                // non-numeric code throws NumberFormatException and falls to
                                // postFail.
                                int code = Integer.valueOf(jsonObject.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_SHARE_USER_LIST_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                                MyLog.i(TAG, "获取设备分享用户列表失败：res="+str);
                            } else {
                                postFail(MSG_SHARE_USER_LIST_FAIL);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                        postFail(MSG_SHARE_USER_LIST_FAIL);
                    }
                } else {
                    postFail(MSG_SHARE_USER_LIST_FAIL);
                    MyLog.i(TAG, "获取设备分享用户列表失败：res="+str);
                }
            }
        }.start();
    }

    /**
     * flag travels as the string "true" or "false" in the type field, and the user is read from
     * ownerArrayList at position on this worker thread. A missing status, a non-success status
     * without a code, or bad JSON all end in a failure message.
     */
    private void getDeviceDelete(final boolean flag, String belAddr,final int position) {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("type", String.valueOf(flag));
                params1.put("device", belAddr);
                params1.put("user", ownerArrayList.get(position));
                String str1 = HttpsUtils.sendPostResquest(ShareListActivity.this, "/iot/delete_share", params1, "UTF-8");
                // An empty reply stops here with arg1 -2, so the MQTT notice and row removal below
                // never happen.
                if (str1 == null || str1.length() <= 0) {
                    postFail(MSG_SHARE_USER_LIST_FAIL);
                    MyLog.i(TAG, "删除分享设备失败：res="+str1);
                    return;
                }

                try {
                    JSONObject jsonObject1 = new JSONObject(str1);
                    if (jsonObject1.has("status")) {
                        if ("success".contentEquals(jsonObject1.getString("status"))) {
                            //flag为true时通知被分享用户解绑
                            if (flag) {
                                // The unbind notice is addressed to the user at this position, so
                                // it has to be sent before the success message, whose handler
                                // removes the entry; flag is true on both delete paths from the list.
                                MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(ownerArrayList.get(position)),
                                        MqttUtils.getContentUnbind(belAddr), 2);
                            }

                            // Removal happens on the main thread when the handler gets this
                            // message, just before it calls updateList.
                            Message sucMsg = new Message();
                            sucMsg.what = MSG_SHARE_DEVICE_DELETE_SUC;
                            // The row index rides in arg1 so the handler removes that entry.
                            sucMsg.arg1 = position;
                            mySendMessage(sucMsg);
                            MyLog.i(TAG, "删除分享设备成功：res="+str1);
                        } else {
                            if (jsonObject1.has("code")) {
                                int code = Integer.valueOf(jsonObject1.getString("code"));
                                Message msg = new Message();
                                msg.what = MSG_SHARE_USER_LIST_FAIL;
                                msg.arg1 = code;
                                mySendMessage(msg);
                            } else {
                                postFail(MSG_SHARE_USER_LIST_FAIL);
                            }
                        }
                    } else {
                        postFail(MSG_SHARE_USER_LIST_FAIL);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    postFail(MSG_SHARE_USER_LIST_FAIL);
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code used when opening ShareActivity. On OK the fetch restarts and
        // the list and adapter are rebuilt; every other result goes to the superclass.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            getShowShareList();
            initData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_add) {
            Intent intent = new Intent(this,ShareActivity.class);
            intent.putExtra("addr",addr);
            intent.putExtra("isGeBlDevice",isGeBlDevice);
            startActivityForResult(intent, 1000);
        }
    }


    /**
     * The item text is read from ownerArrayList by position rather than from the adapter's own
     * items. The row count still comes from what updateList added.
     */
    private class MyAdp extends ArrayAdapter<String> {
        private LayoutInflater inflater = LayoutInflater.from(ShareListActivity.this);
        private int resource = R.layout.item_share_list;

        public MyAdp() {
            super(ShareListActivity.this, R.layout.item_share_list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
            }

            // Sets the text only when the position exists in ownerArrayList.
            if (ownerArrayList != null && position < ownerArrayList.size()) {
                TextView tv = (TextView) convertView.findViewById(R.id.tv_info);
                tv.setText(getString(R.string.share_user_device) + ownerArrayList.get(position));
                setScrollingText(tv);
            }

            Button btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
            // Recycled views get a new tag and a new listener on every bind. The check in onClick
            // compares the tag with the position this listener captured.
            btn_delete.setTag(position);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((int) v.getTag() == position) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Any dialog already open is dismissed first, so only one confirmation is
                        // live; only its confirm button starts a delete.
                        dialog = DialogUtils.get2ButtonDialog(ShareListActivity.this,
                                getString(R.string.tip), getString(R.string.delete_check),
                                getString(R.string.cancel), getString(R.string.ok), null,
                                new DialogUtils.DialogButtonClickListener() {
                                    @Override
                                    public void onClick() {
                                        // getTuyaHomeid returns 0 when addr matches no Tuya
                                        // device, so the plain server delete runs after a network
                                        // check. A positive id goes through the Tuya path first,
                                        // which makes no network check of its own.
                                        long homId = getTuyaHomeid(addr);
                                        if(homId>0){
                                            deleteFromTuya(true, addr, position, homId);
                                        }else{
                                            if (Utils.IsHaveInternet(ShareListActivity.this)) {
                                                getDeviceDelete(true, addr, position);
                                            } else {
                                                showToast(ShareListActivity.this, getString(R.string.net_unavailable));
                                            }
                                        }
                                    }
                                });
                        dialog.show();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * The marquee animates only on a single-line TextView that is selected, which is why all these
     * flags are set together.
     */
    private void setScrollingText(TextView tv) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setSingleLine(true);
        tv.setSelected(true);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; once the activity is collected every message is ignored. Built in initView on the
     * main thread, it handles messages there.
     */
    private static class MyHandler extends Handler {

        private WeakReference<ShareListActivity> activityRef = null;

        public MyHandler(ShareListActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;
            // Dismissed up front for every code; the cases below repeat it.
            activityRef.get().dismissWaitingDialog();

            switch (msg.what) {
                case MSG_SHARE_USER_LIST_SUC:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().updateList();
                    break;
                case MSG_SHARE_USER_LIST_FAIL:
                case MSG_TUYA_ERROR:
                    activityRef.get().dismissWaitingDialog();
                    // postFail gives arg1 -2, which is nonzero and so shows ErrorCode text for -2.
                    // mySendEmptyMessage(MSG_TUYA_ERROR) leaves arg1 at 0 and shows error_tuya. A
                    // server code of "0" would also show error_tuya.
                    if (msg.arg1 != 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    } else {
                        activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.error_tuya));
                    }
                    break;
                case MSG_GET_TUYA_ACC_FAIL:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().showToast(activityRef.get(),activityRef.get().getString(R.string.error_tuya_getacc));
                    break;
                case MSG_SHARE_DEVICE_DELETE_SUC:
                    activityRef.get().dismissWaitingDialog();
                    // arg1 is an int, so this calls List.remove(int index) and not remove(Object).
                    activityRef.get().ownerArrayList.remove(msg.arg1);
                    activityRef.get().updateList();
                    // The RunStatus user-info refresh and the MQTT heartbeat use the network, so
                    // they run on a new thread after the row is already gone from the screen.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            HttpsUtils.updateRunStatusUserInfoDevices(activityRef.get());
                            MqttManager.getInstance().getHeart();
                        }
                    }.start();
                    break;
            }
        }
    }

    /**
     * Messages are dropped once onDestroy has set the handler to null.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * arg1 -2 marks a local failure, such as an empty reply or a parse error, apart from server
     * codes and from 0.
     */
    private void postFail(int what) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = -2;
        mySendMessage(msg);
    }

    /**
     * Asks /iot/extra_info_get for the shared user's Tuya account, lists the home's members and
     * removes the one whose account matches. The server delete then starts from the SDK callback.
     * SDK errors send MSG_TUYA_ERROR; an empty reply or a JSON error sends MSG_GET_TUYA_ACC_FAIL.
     */
    private void deleteFromTuya(final boolean flag, final String belAddr, final int position, final long homId){
        new Thread(){
            @Override
            public void run() {
                super.run();
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("type", "tuya");
                params1.put("user", ownerArrayList.get(position));
                String str1 = HttpsUtils.sendPostResquest(ShareListActivity.this, "/iot/extra_info_get", params1, "UTF-8");
                MyLog.i(TAG, "PATH_EXTRA_INFO_GET 返回："+str1);
                if (str1 != null && str1.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str1);
                        if (jsonObject.has("status") &&
                                "success".equals(jsonObject.getString("status"))) {
                            // A missing tuya_user field throws JSONException and is reported as
                            // MSG_GET_TUYA_ACC_FAIL.
                            String tuyaAcc = jsonObject.getString("tuya_user");
                            TuyaHomeSdk.getMemberInstance().queryMemberList(homId, new ITuyaGetMemberListCallback() {
                                @Override
                                public void onSuccess(List<MemberBean> memberBeans) {
                                    // Stops at the first matching account. The return below skips
                                    // the fallback at the end, so the server delete runs once,
                                    // only after the removal callback succeeds.
                                    for(int i = 0; memberBeans!=null && i<memberBeans.size(); i++){
                                        if(memberBeans.get(i).getAccount().equals(tuyaAcc)){
                                            TuyaHomeSdk.getMemberInstance().removeMember(memberBeans.get(i).getMemberId(), new IResultCallback() {
                                                @Override
                                                public void onError(String s, String s1) {
                                                    mySendEmptyMessage(MSG_TUYA_ERROR);
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    // Reached only after Tuya removal succeeds; on a
                                                    // removal error the share is left in place and an
                                                    // error toast is shown.
                                                    getDeviceDelete(flag, belAddr, position);
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    // No member holds the account, so the server share is deleted
                                    // without touching the Tuya home.
                                    getDeviceDelete(flag, belAddr, position);
                                }

                                @Override
                                public void onError(String s, String s1) {
                                    mySendEmptyMessage(MSG_TUYA_ERROR);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                    }
                } else {
                    mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
                }
            }
        }.start();
    }

    /**
     * Scans RunStatus.userInfo.tuyaHjjdDevBeans for an entry whose sn equals addr and returns its
     * tuyaHomeId. The loop condition also covers a null or empty addr and a null list, which give
     * 0.
     */
    private long getTuyaHomeid(String addr){
        for(int i=0; addr!=null && addr.length()>0 && RunStatus.userInfo.tuyaHjjdDevBeans!=null &&
                i<RunStatus.userInfo.tuyaHjjdDevBeans.size(); i++){
            if(addr.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(i).sn)){
                return RunStatus.userInfo.tuyaHjjdDevBeans.get(i).tuyaHomeId;
            }
        }

        return 0;
    }

    @Override
    protected void onDestroy() {
        if (myHandler != null) {
            // Pending messages are discarded and the field nulled, so results from threads still
            // running are dropped by mySendMessage.
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (myAdp != null) {
            myAdp.clear();
        }
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed before super.onDestroy.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }
}
