/*
 * Fetches a clear code for an existing temporary lock password and shows it to the user. onCreate
 * takes the device id, the password's unlockBindingId and name, and its start and end times from
 * the intent. It fills in the name and validity range, then creates the IVideoLock manager used by
 * getPsd. The first OK press requests the code, which is shown and copied to the clipboard on
 * arrival; once hasGetPsd is set, OK closes the screen.
 */
package com.common.activity.tuyatemppsd;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.tuyalock.videolock.api.IVideoLock;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;

/**
 * 创建清空代码页面
 */

public class TuyaAddClearPsdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TuyaAddClearPsdActivity";

    private Button backBtn = null;
    private ImageView backIv = null;
    private TextView clearPsdTitleTv = null;
    private TextView psdNameTv = null;
    private TextView effectiveTv = null;
    private TextView psdTv = null;
    private TextView copyTv = null;
    private TextView info1Tv = null;
    private TextView info2Tv = null;
    private Button okBtn = null;

    private static final String KEY_TUYA_DEV_ID = "tuya_dev_id";    //传递的数据的key
    private static final String KEY_TUYA_TMP_PSD_ID = "tuya_tmp_psd_id";    //传递的数据的key
    private static final String KEY_TUYA_PSD_NAME = "tuya_psd_name";    //传递的数据的key
    private static final String KEY_TUYA_START_TIME = "start_time";    //传递的数据的key
    private static final String KEY_TUYA_END_TIME = "end_time";    //传递的数据的key

    private String tuyaDevId = null;
    /**
     * Identifies which temporary password the clear code is for; getClearCode receives it together
     * with psdName.
     */
    private String unlockBindingId = null;
    private String psdName = null;
    /**
     * startTime and endTime are epoch seconds, multiplied by 1000 for formatting; a missing extra
     * defaults to 0.
     */
    private long startTime = 0;
    private long endTime = 0;

    private IVideoLock videoLock = null;

    //判断是否已经拿到了密码
    private boolean hasGetPsd = false;

    private String psd = null;

    /**
     * Both times must be given in seconds, because initView multiplies them by 1000 before
     * formatting.
     */
    public static void startThisActivity(Activity activity, String tuyaDevId, String unlockBindingId, String psdName, long startTime, long endTime){
        Intent intent = new Intent(activity, TuyaAddClearPsdActivity.class);
        intent.putExtra(KEY_TUYA_DEV_ID, tuyaDevId);
        intent.putExtra(KEY_TUYA_TMP_PSD_ID, unlockBindingId);
        intent.putExtra(KEY_TUYA_PSD_NAME, psdName);
        intent.putExtra(KEY_TUYA_START_TIME, startTime);
        intent.putExtra(KEY_TUYA_END_TIME, endTime);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tuya_add_clear_psd);


        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_DEV_ID);
        unlockBindingId = getIntent().getStringExtra(KEY_TUYA_TMP_PSD_ID);
        psdName = getIntent().getStringExtra(KEY_TUYA_PSD_NAME);
        startTime = getIntent().getLongExtra(KEY_TUYA_START_TIME, 0);
        endTime = getIntent().getLongExtra(KEY_TUYA_END_TIME, 0);

        initView();

        initData();
    }

    //初始化页面
    private void initView(){

        backBtn = findViewById(R.id.btn_back);
        backIv = findViewById(R.id.iv_back);
        clearPsdTitleTv = findViewById(R.id.tv_clear_psd_title);
        psdNameTv = findViewById(R.id.tv_name);
        effectiveTv = findViewById(R.id.tv_effective);
        psdTv = findViewById(R.id.tv_psd);
        copyTv = findViewById(R.id.tv_copy);
        info1Tv = findViewById(R.id.tv_tip1);
        info2Tv = findViewById(R.id.tv_tip2);
        okBtn = findViewById(R.id.btn_ok);

        psdNameTv.setText(psdName);
        // Example: a startTime of 60 becomes 60000 ms, is formatted as yyyy-MM-dd HH:mm, and is
        // joined to the formatted end time with " ~ ".
        effectiveTv.setText(Utils.getFormatTime(startTime * 1000, "yyyy-MM-dd HH:mm") +
                " ~ " + Utils.getFormatTime(endTime * 1000, "yyyy-MM-dd HH:mm"));

        // The copy link and second tip stay hidden until a code is fetched, and OK starts out
        // labelled to fetch one.
        copyTv.setVisibility(View.GONE);
        info2Tv.setVisibility(View.GONE);
        okBtn.setText(R.string.tuya_get_temp_psd);

        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        copyTv.setOnClickListener(this);

    }

    //初始化数据
    private void initData(){
        videoLock = TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager();
    }

    private void getPsd(){
        videoLock.getClearCode(psdName, unlockBindingId, new ITuyaResultCallback<OfflineTempPasswordBean>() {
            @Override
            public void onSuccess(OfflineTempPasswordBean bean) {
                if(bean == null){
                    return;
                }

                hasGetPsd = true;
                info2Tv.setVisibility(View.VISIBLE);
                copyTv.setVisibility(View.VISIBLE);
                // The on-screen back controls disappear after the fetch, but no onBackPressed
                // override exists here, so system back still closes the screen.
                backBtn.setVisibility(View.GONE);
                backIv.setVisibility(View.GONE);
                okBtn.setText(R.string.tuya_ok);

                // Reads the bean's public pwd field; the same value is shown and copied.
                psd = bean.pwd;
                psdTv.setText(psd);
                copyPsdToClipbord(psd);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // On error the screen stays open with hasGetPsd false, so pressing OK again
                // retries getClearCode.
                showToast(TuyaAddClearPsdActivity.this, getString(R.string.tuya_get_fail) + ":" + errorMsg);
            }
        });
    }

    //复制密码到剪贴板
    private void copyPsdToClipbord(String content){
        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null; only the text content is placed on the clipboard.
        ClipData mClipData = ClipData.newPlainText(null, content);
        cm.setPrimaryClip(mClipData);
        showToast(TuyaAddClearPsdActivity.this, R.string.tuya_psd_had_copy);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_back) {     //返回
            finish();
        } else if (id == R.id.btn_ok) {      //确定
            // After a code is fetched, OK only closes the screen; before that, it starts the
            // fetch.
            if(hasGetPsd){
                finish();
            }else{
                getPsd();
            }
        } else if (id == R.id.tv_copy) {      //复制密码
            // The copy link is hidden before a fetch, and this check also keeps a click from
            // copying a null password.
            if(psd != null) {
                copyPsdToClipbord(psd);
            }
        }
    }
}
