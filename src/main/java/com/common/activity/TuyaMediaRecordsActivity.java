/*
 * Shows a two-column grid of saved photo and video records for one device id, read from the local
 * database on a worker thread. Outside edit mode a tap opens a record in another app; in edit mode
 * the user selects records to delete or to copy into the shared media gallery. Each background job
 * (load, delete, copy) first shows a waiting dialog, then posts a message to MyHandler, which
 * applies the result to datas, the adapter and the mode on the main thread. selectCount must match
 * the isSelected flags in datas, and item taps, select-all and delete completion each keep it in
 * step. Loading starts only once storage permission is granted.
 */
package com.common.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.common.R;
import com.common.adpter.TuyaMediaRecordsAdp;
import com.common.bean.TuyaMediaBean;
import com.common.database.DBUtils;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFGridLayoutManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TuyaMediaRecordsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TuyaMediaRecordsActivity.class.getSimpleName();
    private Button backBtn = null;
    private Button editBtn = null;
    private TextView infoTv = null;
    private AnimRFRecyclerView recyclerView = null;
    private LinearLayout btnLl = null;
    private RelativeLayout seletAllBtn = null;
    private RelativeLayout copyBtn = null;
    private RelativeLayout deleteBtn = null;
    private TextView allTv = null;
    private ImageView editImage = null;

    private TuyaMediaRecordsAdp adp = null;
    /**
     * List the adapter shows; a load or a delete result replaces it as a whole, and taps change
     * only the isSelected flags of its items.
     */
    private ArrayList<TuyaMediaBean> datas = null;
    private MyHandler myHandler = null;
    /**
     * True only while a pull-to-refresh load is pending, so that MSG_UPDATE_DATA knows it must
     * also end the refresh animation.
     */
    private boolean isRefreshing = false;
    /**
     * Number of items in datas whose isSelected is true; isSelectAll compares it with datas.size()
     * to pick the label of the select-all button.
     */
    private int selectCount = 0;
    private Dialog dialog = null;

    /**
     * Codes that MyHandler.handleMessage switches on; they only need to differ from one another.
     */
    private static final int MSG_UPDATE_DATA = 4;
    private static final int MSG_DELETE_COMPLETE = 8;
    private static final int MSG_REFRESH_COMPLATE = 9;
    private static final int MSG_COPY_TO_ALBUM_COMPLETE = 6;
    private String tuayDevId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_media_records);

        // If this extra is absent or empty, loadingDatas leaves datas as the empty list and
        // MSG_UPDATE_DATA shows infoTv.
        tuayDevId = getIntent().getStringExtra("tuya_dev_id");

        initView();

        myHandler = new MyHandler(this);
        datas = new ArrayList<>();
        // The adapter starts with the empty list; later lists reach it through updateData.
        adp = new TuyaMediaRecordsAdp(this,datas);
        adp.setOnItemClickListener(new TuyaMediaRecordsAdp.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                if (!adp.isEditMode()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    String type = "image/*";
                    // Type 1 marks a video; any other value is opened as an image.
                    if (datas.get(position).type == 1) {
                        type = "video/*";
                    }

                    Uri uri = null;
                    if (Build.VERSION.SDK_INT < 24) {
                        uri = Uri.parse("file://" + datas.get(position).path);
                    } else {
                        uri = FileProvider.getUriForFile(TuyaMediaRecordsActivity.this,
                                getPackageName() + ".provider",
                                new File(datas.get(position).path));
                    }

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, type);
                    startActivity(intent);
                } else if (datas != null) {
                    // Toggling the flag and moving the count by one keeps selectCount equal to the
                    // number of selected items; for example, with three selected, tapping one of
                    // them leaves two.
                    datas.get(position).isSelected = !datas.get(position).isSelected;
                    if (datas.get(position).isSelected)
                        selectCount++;
                    else
                        selectCount--;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Once every item is selected, the button offers to deselect all instead.
                    if (isSelectAll())
                        allTv.setText(getString(R.string.all_not));
                    else
                        allTv.setText(getString(R.string.string_select_all));
                }
            }
        });
        recyclerView.setAdapter(adp);
        AnimRFGridLayoutManager manager = new AnimRFGridLayoutManager(this,2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adp);

        // Footer for the load-more area: a small progress bar centred in a full-width row.
        LinearLayout footLl = new LinearLayout(this);
        footLl.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        footLl.setLayoutParams(lp);

        ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleSmall);
        footLl.addView(progressBar);

        recyclerView.addFootView(footLl);// 设置足布局
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                // In edit mode a pull does not reload, since a reload would replace datas while
                // the user is still selecting; the refresh animation just ends after 500 ms.
                if (!adp.isEditMode()) {
                    isRefreshing = true;
                    loadingDatas();
                } else {
                    if (myHandler != null) {
                        myHandler.sendEmptyMessageDelayed(MSG_REFRESH_COMPLATE, 500);
                    }
                }
            }

            @Override
            public void onLoadMore() {
                // Records are not paged, so load-more finishes at once.
                recyclerView.loadMoreComplate();// 完成加载更多
            }
        });

        // When this returns true, loading starts here; otherwise it waits for
        // requestPermissionsOk, and requestPermissionsFail closes the screen.
        if (requestPermissions(permissionsStorage)) {
            loadingDatas();
        }
    }

    @Override
    public void requestPermissionsOk() {
        super.requestPermissionsOk();
        loadingDatas();
    }

    @Override
    public void requestPermissionsFail() {
        super.requestPermissionsFail();
        finish();
    }

    /**
     * Queries the database for the device id on a new thread, assigns the result to datas, then
     * posts MSG_UPDATE_DATA; the handler hands datas to the adapter and hides the waiting dialog.
     */
    private void loadingDatas() {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (tuayDevId != null && tuayDevId.length() > 0)
                    datas = DBUtils.getTuyaMedias(TuyaMediaRecordsActivity.this,tuayDevId);
                mySendEmptyMessage(MSG_UPDATE_DATA);
            }
        }.start();
    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        editBtn = findViewById(R.id.btn_edit);
        infoTv = findViewById(R.id.tv_info);
        btnLl = findViewById(R.id.linearlayout_button);
        seletAllBtn = findViewById(R.id.rl_all);
        copyBtn = findViewById(R.id.rl_copy);
        deleteBtn = findViewById(R.id.rl_del);
        recyclerView = findViewById(R.id.animrfrecyclerview);
        allTv = findViewById(R.id.tv_all);
        editImage = findViewById(R.id.image_edit);
        // Starts with the view-mode icon; changeMode swaps it.
        editImage.setBackground(getDrawable(R.mipmap.edit_blue));

        backBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        copyBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        seletAllBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Toggles edit mode, swaps the icon, shows or hides the bottom button row and redraws so items
     * show or hide their selection state. The edit button calls it, and so do the delete and copy
     * completions, which are reachable only from edit mode and so return the screen to view mode.
     */
    private void changeMode() {
        if (!adp.isEditMode()) {
            adp.setMode(true);
            editImage.setBackground(getDrawable(R.mipmap.edit_complete));
            btnLl.setVisibility(View.VISIBLE);
        } else {
            adp.setMode(false);
            editImage.setBackground(getDrawable(R.mipmap.edit_blue));
            btnLl.setVisibility(View.GONE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Works on a copy of datas so the list on screen is not changed from the worker thread; each
     * selected record is removed from the database and from the copy, and the copy comes back as
     * the new datas.
     */
    private void delete() {
        showWaitingDialog();
        final ArrayList<TuyaMediaBean> remaining = new ArrayList<>(datas);
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < remaining.size(); i++) {
                    if (remaining.get(i).isSelected) {
                        DBUtils.deletTuyaMedia(TuyaMediaRecordsActivity.this,remaining.get(i));
                        // The next item shifts into index i after a removal; for example, with A
                        // and B both selected, removing A at 0 moves B to 0, and the decrement
                        // makes the loop check index 0 again.
                        remaining.remove(i);
                        i--;
                    }
                }
                Message msg = Message.obtain();
                msg.what = MSG_DELETE_COMPLETE;
                msg.obj = remaining;
                mySendMessage(msg);
            }
        }.start();
    }

    /**
     * For each selected record, inserts a row into the external images or videos collection of
     * MediaStore, then streams the file's bytes into the Uri it returns. An exception on one
     * record is printed and the loop goes on to the next.
     */
    private void copyToAlbum() {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                for (TuyaMediaBean bean : datas) {
                    if (bean.isSelected) {
                        // The last three characters of the path serve as the extension, e.g.
                        // "clip.mp4" gives "mp4", used in the display name and the MIME type.
                        String suffix = bean.path.substring(bean.path.length() -3,bean.path.length());
                        Uri parentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                        ContentValues values = new ContentValues();
                        long ts = bean.ts;
                        // The name comes from the record's timestamp: DISPLAY_NAME joins date and
                        // time with "_" and adds the extension, while TITLE joins them with a
                        // space.
                        String date = Utils.getTimeStringFromTimeStamp(ts,"yyyy-MM-dd");
                        String time = Utils.getTimeStringFromTimeStamp(ts,"HH:mm:ss");

                        if (bean.type == 1) {
                            parentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                            values.put(MediaStore.Video.Media.DATE_TAKEN, ts);
                            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, date+"_"+time+"."+suffix);
                            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/"+suffix);
                            values.put(MediaStore.Video.VideoColumns.TITLE, date+" "+time);
                            // RELATIVE_PATH exists only from API 29; there it places the file
                            // under DCIM/Lock, and older systems use the collection's default
                            // location.
                            if (Build.VERSION.SDK_INT >= 29) {
                                values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, "DCIM/Lock");
                            }
                            // DATE_ADDED and DATE_MODIFIED are in seconds, hence the division of
                            // the millisecond clock by 1000; DATE_TAKEN is given the record's ts
                            // unchanged.
                            values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                            values.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        } else {
                            values.put(MediaStore.Images.Media.DATE_TAKEN, ts);
                            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, date+"_"+time+"."+suffix);
                            // A .jpg file's MIME type is image/jpeg (image/jpg is none; MediaStore may refuse it).
                            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/"+suffix.replace("jpg", "jpeg"));
                            values.put(MediaStore.Images.ImageColumns.TITLE, date+" "+time);
                            if (Build.VERSION.SDK_INT >= 29) {
                                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/Lock");
                            }
                            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        }

                        // The inserted row's Uri is the target that openOutputStream writes the
                        // file contents into.
                        Uri uri = getContentResolver().insert(parentUri, values);
                        MyLog.i(TAG, "createFile: url : " + uri);
                        try (InputStream fis = new FileInputStream(bean.path);
                             OutputStream fos = getContentResolver().openOutputStream(uri)) {
                            byte[] bt = new byte[1024]; //复制用的缓冲区
                            // Reads up to 1024 bytes per pass; read returns -1 at end of file,
                            // which ends the loop.
                            for (int len = fis.read(bt); len != -1; len = fis.read(bt)) {
                                fos.write(bt, 0, len); //读多少字节就写多少字节
                            }
                            fis.close(); //关闭读取流,关闭写出流;
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posted once after every selected record has been tried, whether or not each copy
                // succeeded.
                mySendEmptyMessage(MSG_COPY_TO_ALBUM_COMPLETE);
            }
        }.start();
    }

    /**
     * True only when the count equals the list size; an empty list with a count of 0 also gives
     * true.
     */
    private boolean isSelectAll() {
        return datas != null && selectCount == datas.size();
    }

    private boolean hasSelectedItem() {
        return selectCount > 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_edit:
                changeMode();
                break;
            case R.id.rl_all:
                // Select-all toggles between selecting and clearing every item and does nothing on
                // an empty list; the count is set directly to match.
                if (datas != null && datas.size() > 0) {
                    if (!isSelectAll()) {
                        for (int i = 0; datas != null && i < datas.size(); i++) {
                            datas.get(i).isSelected = true;
                        }
                        selectCount = datas.size();
                        allTv.setText(getString(R.string.all_not));
                    } else {
                        for (int i = 0; datas != null && i < datas.size(); i++) {
                            datas.get(i).isSelected = false;
                        }
                        selectCount = 0;
                        allTv.setText(getString(R.string.string_select_all));
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            case R.id.rl_copy:
                // Copy and delete need at least one selected item; otherwise only a toast appears.
                if (hasSelectedItem()) {
                    copyToAlbum();
                } else {
                    showToast(this, getString(R.string.no_select));
                }
                break;
            case R.id.rl_del:
                if (hasSelectedItem()) {
                    // Any earlier confirm dialog is closed before a new one replaces the
                    // reference; only the OK button has a listener, and it runs delete.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tip), getString(R.string.delete_check),
                            getString(R.string.cancel), getString(R.string.ok), null, new DialogUtils.DialogButtonClickListener() {
                                @Override
                                public void onClick() {
                                    delete();
                                }
                            });
                    dialog.show();
                } else {
                    showToast(this, getString(R.string.no_select));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing queued messages and nulling the handler means worker threads that finish after
        // this post nothing, because mySendEmptyMessage and mySendMessage check for null.
        dismissWaitingDialog();
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Created in onCreate, so it runs on the main thread and may touch views; the weak reference
     * keeps queued messages from holding a closed activity in memory.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TuyaMediaRecordsActivity> activityRef = null;

        public MyHandler(TuyaMediaRecordsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected when a late result arrives; then the message
            // is dropped.
            if (activityRef.get() == null) return;

            switch (msg.what) {
                case MSG_UPDATE_DATA:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().adp.updateData(activityRef.get().datas);
                    if (activityRef.get().isRefreshing) {
                        activityRef.get().recyclerView.refreshComplate();
                        activityRef.get().isRefreshing = false;
                    }
                    activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                    activityRef.get().infoTv.setVisibility(View.GONE);
                    // The info text shows when the list is empty or no device id was given.
                    if (activityRef.get().datas == null || activityRef.get().datas.size() <= 0 ||
                            activityRef.get().tuayDevId == null) {
                        activityRef.get().infoTv.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DELETE_COMPLETE:
                    activityRef.get().dismissWaitingDialog();
                    // The list built by the delete thread replaces datas, and the count resets to
                    // 0 because every selected item was removed.
                    activityRef.get().datas = (ArrayList<TuyaMediaBean>) msg.obj;
                    activityRef.get().selectCount = 0;
                    activityRef.get().allTv.setText(activityRef.get().getString(R.string.string_select_all));
                    activityRef.get().adp.updateData(activityRef.get().datas);
                    // Leaves edit mode; changeMode also redraws the grid.
                    activityRef.get().changeMode();
                    break;
                case MSG_COPY_TO_ALBUM_COMPLETE:
                    activityRef.get().dismissWaitingDialog();
                    activityRef.get().changeMode();
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.to_album));
                    break;
                case MSG_REFRESH_COMPLATE:
                    activityRef.get().recyclerView.refreshComplate();
                    activityRef.get().isRefreshing = false;
                    break;
            }
        }
    }

    /**
     * Worker threads post through these wrappers because onDestroy may have nulled myHandler
     * before they finish.
     */
    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }
}
