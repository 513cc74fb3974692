/*
 * Lists the stored messages for one lock device and the current user. It loads them from the local
 * database on a worker thread and shows them through MsgAdp, or shows a no-data panel when there
 * are none. Each load starts with a MSG_GET_DATA message delayed one second, sent from onCreate
 * and again from onNewIntent; a pending one is removed first, so intents arriving within that
 * second lead to a single load. MyHandler runs on the main thread, holds the activity weakly and
 * is nulled in onDestroy. Clearing asks for confirmation, deletes the rows for the device name and
 * username used by the last load, then empties the list.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.adpter.MsgAdp;
import com.common.bean.LockDevice;
import com.common.bean.MsgBean;
import com.common.database.DBUtils;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MsgActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MsgActivity.class.getSimpleName();

    /**
     * Message.what values handled by MyHandler. A load goes GET_DATA → loadingDatas → UPDATE_DATA;
     * a clear sends CLEAR_DATA once deletion ends.
     */
    public final static int MSG_CLEAR_DATA = 1;
    public final static int MSG_UPDATE_DATA = 2;
    public final static int MSG_GET_DATA = 3;

    private Button backBtn = null;
    private Button clearBtn = null;
    private ListView listView = null;
    private RelativeLayout noDataRl = null;
    private ImageView noDataImage = null;
    private MsgAdp msgAdp = null;
    public MyHandler myHandler = null;
    private ArrayList<MsgBean> msgBeans = null;
    /**
     * names holds the device name taken once in onCreate. username is set by each load and reused
     * by the clear, so both always target the same rows.
     */
    private String names = null;
    private String username = null;
    private LockDevice lockDevice = null;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);

        // The "device" extra must be present, because getDeviceName is called on it further down.
        lockDevice = getIntent().getParcelableExtra("device");

        Uri uri = getIntent().getData();
        MyLog.i(TAG, "onNewIntent get data uri: " + uri);
        if (uri != null) {
            String host = uri.toString();
            String param1 = uri.getQueryParameter("param1"); //获取url的query参数
            String param2 = uri.getQueryParameter("param2"); //获取url的query参数
        }

        initView();

        msgBeans = new ArrayList<>();
        // The adapter starts with an empty list and receives the loaded list through updateData
        // when MSG_UPDATE_DATA is handled.
        msgAdp = new MsgAdp(this, msgBeans);
        listView.setAdapter(msgAdp);

        myHandler = new MyHandler(this);

        names = lockDevice.getDeviceName();

        // The waiting dialog stays up through the delay and the load, and is dismissed when
        // MSG_UPDATE_DATA is handled.
        showWaitingDialog();
        if (myHandler.hasMessages(MSG_GET_DATA))
            myHandler.removeMessages(MSG_GET_DATA);

        myHandler.sendEmptyMessageDelayed(MSG_GET_DATA, 1000);
    }

    private void loadingDatas(final String devicename) {
        showWaitingDialog();
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();

                username = null;

                if (SpUtils.getAccount(getApplicationContext()) == null
                        || SpUtils.getAccount(getApplicationContext()).length() <= 0
                        || SpUtils.getAccount(getApplicationContext()).equals("null")) {
                    username = SpUtils.getEmail(getApplicationContext());
                } else {
                    username = SpUtils.getAccount(getApplicationContext());
                }

                // Replaces the list reference with the query result. The handler then reads
                // msgBeans on the main thread after MSG_UPDATE_DATA.
                msgBeans = DBUtils.getAllMsg(MsgActivity.this, devicename, username);

                mySendEmptyMessage(MSG_UPDATE_DATA);
            }
        };
        thread.start();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        clearBtn = findViewById(R.id.btn_clear);
        listView = findViewById(R.id.listview);
        noDataRl = findViewById(R.id.rl_no_data);
        noDataImage = findViewById(R.id.image_no_data);
        // Hidden until the first load reports whether there is any data.
        noDataRl.setVisibility(View.GONE);

        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
    }

    private void setImageWH(ImageView imageView) {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int widthTmp = point.x;
        int heightTmp = point.y;
        int width = 0;
        int height = 0;
        width = widthTmp / 2;
        height = heightTmp / 4;

        if (widthTmp >= (heightTmp / 1)) {
            width = heightTmp / 4;
            height = heightTmp / 4;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.topMargin = height;
        imageView.setLayoutParams(params);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        MyLog.i(TAG, "onNewIntent get data uri: " + uri);
        if (uri != null) {
            String host = uri.toString();
            String param1 = uri.getQueryParameter("param1"); //获取url的query参数
            String param2 = uri.getQueryParameter("param2"); //获取url的query参数

        }

        showWaitingDialog();
        if (myHandler.hasMessages(MSG_GET_DATA))
            myHandler.removeMessages(MSG_GET_DATA);

        // Reloads for the same device name; the new intent's extras are not read, only its data
        // URI is logged.
        myHandler.sendEmptyMessageDelayed(MSG_GET_DATA, 1000);
    }

    /**
     * Any open confirmation is closed before a new one is built, so at most one is on screen.
     */
    private void cleanCheck() {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog.cancel();
            }
        }

        // The listener given here starts the deletion after the dialog is confirmed; the other
        // button has no listener.
        dialog = DialogUtils.get2ButtonDialog(this,
                getString(R.string.tip),
                getString(R.string.check_clear),
                getString(R.string.cancel),
                getString(R.string.ok),
                null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        showWaitingDialog();
                        Thread thread = new Thread() {

                            @Override
                            public void run() {
                                super.run();
                                // The rows listed for this device and user. The in-memory list
                                // is emptied afterwards, on the main thread, to match.
                                DBUtils.deletAllMsg(MsgActivity.this, names, username);
                                mySendEmptyMessage(MSG_CLEAR_DATA);
                            }
                        };
                        thread.start();
                    }
                });

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_clear:
                // A clear is offered only when the last load found messages; otherwise only a
                // toast is shown.
                if (msgBeans != null && msgBeans.size() > 0) {
                    cleanCheck();
                } else {
                    showToast(this, R.string.no_msg);
                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Closes dialogs and drops the handler so a load or delete finishing later posts nothing.
        dismissWaitingDialog();

        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }

        super.onDestroy();
    }

    private void mySendMessage(Message message) {
        if (myHandler != null)
            myHandler.sendMessage(message);
    }

    private void mySendEmptyMessage(int what) {
        if (myHandler != null)
            myHandler.sendEmptyMessage(what);
    }

    public static class MyHandler extends Handler {
        private WeakReference<MsgActivity> wf = null;

        public MyHandler(MsgActivity activity) {
            wf = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wf.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_DATA:
                    // A null or empty result shows the no-data panel and hides the list; otherwise
                    // the adapter gets the loaded list.
                    if (wf.get().msgBeans == null || wf.get().msgBeans.size() == 0) {
                        wf.get().noDataRl.setVisibility(View.VISIBLE);
                        wf.get().listView.setVisibility(View.GONE);
                    } else {
                        wf.get().noDataRl.setVisibility(View.GONE);
                        wf.get().listView.setVisibility(View.VISIBLE);
                        wf.get().msgAdp.updateData(wf.get().msgBeans);
                    }
                    wf.get().dismissWaitingDialog();
                    break;

                case MSG_CLEAR_DATA:
                    // The list is emptied in place and the adapter is given the empty list,
                    // matching the rows just deleted.
                    wf.get().noDataRl.setVisibility(View.VISIBLE);
                    wf.get().msgBeans.clear();
                    wf.get().msgAdp.updateData(wf.get().msgBeans);
                    wf.get().dismissWaitingDialog();
                    break;

                case MSG_GET_DATA:
                    // Runs on the main thread and starts the background load for the device name
                    // from onCreate.
                    wf.get().loadingDatas(wf.get().names);
                    break;
            }
        }
    }
}
