/*
 * Lets the user get a single-use offline password for a Tuya video lock and optionally give it a
 * name. onCreate reads the device id, last effect time and count from the launching intent, builds
 * the view, then creates the IVideoLock manager that the later SDK calls use. The OK button drives
 * a two-step flow keyed on hasGetPsd: the first press fetches the password, and the second saves
 * the optional name and closes. Before a password is fetched, onResume applies a rate limit; after
 * it is fetched, back navigation is blocked so the screen ends through the naming step.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.api.IVideoLock;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

/**
 * 添加一次性密码页面
 */

public class TuyaAdd1PsdActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TuyaAdd1PsdActivity";

    private Button backBtn = null;
    private ImageView backIv = null;
    private TextView psdTv = null;
    private TextView copyTv = null;
    private EditText nameEt = null;
    private RelativeLayout psdNameRl = null;
    private TextView tip1Tv = null;
    private TextView tip2Tv = null;
    private Button okBtn = null;


    //判断是否已经拿到了密码
    private boolean hasGetPsd = false;

    /**
     * Created in initData from tuyaDevId; getPsd and setPsdName both call it, and onCreate sets it
     * before the user can click anything.
     */
    private IVideoLock videoLock = null;

    private static final String KEY_TUYA_DEV_ID = "tuya_dev_id";    //传递的数据的key
    private static final String KEY_LAST_EFFECT_TIME = "last_effect_time";    //传递的数据的key
    private static final String KEY_COUNT = "count";    //传递的数据的key

    private String tuyaDevId = null;
    private String psd = null;

    /**
     * Filled from the fetch result and passed to setOfflineTempPasswordName, so the name is
     * attached to the password that was just obtained.
     */
    private String unlockBindingId = null;     //密码id

    /**
     * Epoch seconds, used with count by canAddCheck; both default to 0 when the extra is missing,
     * and a count of 0 never reaches the limit of 10.
     */
    private long lastEffectTime = 0;
    private int count = 0;

    /**
     * lastEffectTime must be in seconds, because canAddCheck compares it with the current time
     * divided by 1000.
     */
    public static void startThisActivity(Activity activity, String tuyaDevId, long lastEffectTime, int count){
        Intent intent = new Intent(activity, TuyaAdd1PsdActivity.class);
        intent.putExtra(KEY_TUYA_DEV_ID, tuyaDevId);
        intent.putExtra(KEY_LAST_EFFECT_TIME, lastEffectTime);
        intent.putExtra(KEY_COUNT, count);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_add_1_psd);
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_DEV_ID);
        lastEffectTime = getIntent().getLongExtra(KEY_LAST_EFFECT_TIME, 0);
        count = getIntent().getIntExtra(KEY_COUNT,0);

        initView();

        initData();
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Runs only before a password is fetched; afterwards the tip text and OK button belong to
        // the naming step and are not overwritten.
        if(!hasGetPsd){
            canAddCheck();
        }

    }

    //初始化数据
    private void initData(){
        videoLock = TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager();
    }

    //初始化页面
    private void initView(){

        backBtn = findViewById(R.id.btn_back);
        backIv = findViewById(R.id.iv_back);
        psdTv = findViewById(R.id.tv_psd);
        copyTv = findViewById(R.id.tv_copy);
        nameEt = findViewById(R.id.et_psd_name);
        psdNameRl = findViewById(R.id.rl_psd_name);
        tip1Tv = findViewById(R.id.tv_tip1);
        tip2Tv = findViewById(R.id.tv_tip2);
        okBtn = findViewById(R.id.btn_ok);

        backBtn.setOnClickListener(this);
        copyTv.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // The copy link, the name row and the second tip stay hidden until a password arrives,
        // when onSuccess shows them.
        copyTv.setVisibility(View.GONE);
        psdNameRl.setVisibility(View.GONE);
        tip2Tv.setVisibility(View.GONE);
        tip1Tv.setText(getString(R.string.tuya_psd_only_use_1_first_tip));

    }

    /**
     * Blocks fetching when count is 10 or more and fewer than 3600 seconds have passed since
     * lastEffectTime. Example: lastEffectTime 1000, count 10, now 4000: 4000 < 4600, so the tip
     * turns red and shows time 4600 (formatted from 4600000 ms), and OK is disabled; with now 4600
     * or count 9 nothing changes.
     */
    private void canAddCheck(){
        long currentTimestamp = System.currentTimeMillis()/1000;

        if((currentTimestamp < (lastEffectTime + 60 * 60)) && (count >= 10)){
            tip1Tv.setTextColor(getResources().getColor(R.color.text_red));
            tip1Tv.setText(getString(R.string.can_not_get_psd, Utils.getFormatTime((lastEffectTime + 60 * 60) * 1000, "MM-dd HH:mm")));
            okBtn.setEnabled(false);
        }
    }

    private void getPsd(){
        // Requests a SINGLE-type password valid from now until 21600 seconds (6 hours) later, both
        // given in epoch seconds.
        videoLock.getOfflineTempPassword(System.currentTimeMillis() /1000, (6 * 60 * 60) + (System.currentTimeMillis() /1000), OfflineTypeEnum.SINGLE,null,null,null, new ITuyaResultCallback<OfflineTempPasswordBean>() {
            @Override
            public void onSuccess(OfflineTempPasswordBean bean) {
                // A null bean leaves hasGetPsd false and the screen unchanged, so pressing OK
                // again retries the fetch.
                if(bean == null){
                    return;
                }

                hasGetPsd = true;
                // gmtExpired is parsed as epoch seconds; a non-numeric value throws
                // NumberFormatException here, before any view changes.
                long effectTime = Long.valueOf(bean.gmtExpired);
                tip1Tv.setText(getString(R.string.tuya_psd_only_use_1, Utils.getFormatTime(effectTime * 1000, "MM-dd HH:mm")));
                tip2Tv.setVisibility(View.VISIBLE);
                copyTv.setVisibility(View.VISIBLE);
                psdNameRl.setVisibility(View.VISIBLE);
                // Hiding both back controls, together with onBackPressed, leaves OK as the only
                // way off the screen once the password exists.
                backBtn.setVisibility(View.GONE);
                backIv.setVisibility(View.GONE);
                okBtn.setText(R.string.tuya_ok);

                psd = bean.getPwd();
                unlockBindingId = bean.getUnlockBindingId();
                psdTv.setText(psd);
                // Copied right away, so the user has it even without pressing the copy link.
                copyPsdToClipbord(psd);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                showToast(TuyaAdd1PsdActivity.this, getString(R.string.tuya_get_fail) + ":" + errorMsg);
                // A failed fetch shows the SDK message and closes the screen instead of staying
                // for a retry.
                finish();
            }
        });
    }

    //复制密码到剪贴板
    private void copyPsdToClipbord(String content){
        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText(null, content);
        cm.setPrimaryClip(mClipData);
        showToast(TuyaAdd1PsdActivity.this, R.string.tuya_psd_had_copy);
    }

    private void setPsdName(){
        String psdName = nameEt.getText().toString();

        // An empty name skips the SDK call and just closes, leaving the password unnamed.
        if(psdName.length() > 0){
            videoLock.setOfflineTempPasswordName(psdName, unlockBindingId, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    // The screen closes whether renaming fails or succeeds; a failure only adds a
                    // toast with the SDK message.
                    showToast(TuyaAdd1PsdActivity.this, errorMsg);
                    finish();
                }

                @Override
                public void onSuccess() {
                    finish();
                }
            });
        }else{
            finish();
        }

    }

    @Override
    public void onBackPressed(){
        // Back is ignored after the fetch, so the user has to press OK, which runs the naming
        // step.
        if(!hasGetPsd){
            super.onBackPressed();
        }

    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_back) {     //返回
            finish();
        } else if (id == R.id.btn_ok) {      //确定
            // OK has two roles: before the fetch it requests the password, and after it saves the
            // name and closes.
            if(hasGetPsd){
                setPsdName();
            }else{
                getPsd();
            }
        } else if (id == R.id.tv_copy) {      //复制密码
            if(psd != null) {
                copyPsdToClipbord(psd);
            }
        }
    }
}
