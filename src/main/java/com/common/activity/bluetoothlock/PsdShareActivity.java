/*
 * Shows the details of one lock password, lets the user share them by SMS or WeChat, and copies a
 * text version to the clipboard as soon as the screen opens. The password comes from intent extras
 * as either an online PsdBean or an OfflinePsdBean, and the lock comes from RunStatus.currentLock.
 * onCreate binds the views, fills five info rows through getPsdInfo, then builds the share text
 * with getSendContent. That text is rebuilt on every button press, so the clipboard copy, the SMS
 * body and the WeChat message always carry the same content.
 */
package com.common.activity.bluetoothlock;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.bean.LockDevice;
import com.common.bean.OfflinePsdBean;
import com.common.bean.PsdBean;
import com.common.config.RunStatus;
import com.common.utils.Utils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 密码分享界面
 */

public class PsdShareActivity extends BaseActivity implements View.OnClickListener {




    private Button backBtn = null;

    private Button smsBtn = null;
    private Button weixinBtn = null;

    /**
     * Rows 3 and 4 each have a label view (Tv) and a value view (Tv1). Rows 1, 2 and 5 put label
     * and value into a single TextView.
     */
    private TextView psdInfo1Tv;
    private RelativeLayout psdInfo1Lt;

    private TextView psdInfo2Tv;
    private RelativeLayout psdInfo2Lt;

    private TextView psdInfo3Tv;
    private TextView psdInfo3Tv1;
    private RelativeLayout psdInfo3Lt;

    private TextView psdInfo4Tv;
    private TextView psdInfo4Tv1;
    private RelativeLayout psdInfo4Lt;

    private TextView psdInfo5Tv = null;
    private RelativeLayout psdInfo5Lt = null;

    /**
     * Read from the "psdBean" extra. When it is non-null it takes precedence over offlinePsdBean,
     * both for the rows on screen and for the shared text.
     */
    private PsdBean psd = null;

    private OfflinePsdBean offlinePsdBean = null;

    /**
     * Its position and device name are used on screen and in the message. A null position is
     * treated as an empty string in both places.
     */
    private LockDevice lockDevice = null;

    private IWXAPI wxapi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psd_share);
        psd = getIntent().getParcelableExtra("psdBean");
        offlinePsdBean = getIntent().getParcelableExtra("offlinePsdBean");
        lockDevice = RunStatus.currentLock;
        // initView must run before getPsdInfo, because getPsdInfo writes into the bound views and
        // toggles psdInfo4Lt.
        initView();
        getPsdInfo();

        wxapi = WXAPIFactory.createWXAPI(this, "WEIXIN_APPID");
        // Without an installed WeChat client the button is set to GONE, so it cannot be clicked
        // and sendWeixin is reached only when the app is present.
        if (wxapi.isWXAppInstalled() == false) {
            weixinBtn.setVisibility(View.GONE);
        }

        // The text is copied right away, so the user can paste it anywhere without pressing a
        // share button; copyPsdToClipbord also shows a confirming toast.
        String shareContent = getSendContent();
        copyPsdToClipbord(shareContent);
    }

    /**
     * Builds a label and value for each row from whichever bean is present. Strings left null by a
     * branch end up shown as empty text.
     */
    private void getPsdInfo() {
        String psdInfo5 = getString(R.string.lock_info);
        psdInfo5 += (lockDevice.getPosition() == null ? "" : lockDevice.getPosition()) + " " + lockDevice.getDeviceName();


        String psdInfo1 = null;
        String psdInfo2 = null;
        String psdInfo3 = null;
        String psdInfo4 = null;
        String psdInfo3Data = null;
        String psdInfo4Data = null;
        if (psd != null) {
            psdInfo2 = getString(R.string.psd_name) + ": " + psd.getName();
            psdInfo1 = getString(R.string.psd) + ": " + psd.getPsd();
            psdInfo3 = getString(R.string.active_time);
            psdInfo4 = getString(R.string.offpsd_end_time) + ":";
            // Only the value 1 counts as permanent: row 3 shows the permanent label and row 4 is
            // hidden. Any other value shows the start time in row 3 and the end time in row 4.
            if (psd.getIsPermanent() == 1) {
                psdInfo3Data = getString(R.string.permanent);
                psdInfo4Lt.setVisibility(View.GONE);
            } else {
                psdInfo4Lt.setVisibility(View.VISIBLE);
                psdInfo3Data = psd.getStartTime();
                psdInfo4Data = psd.getEndTime();
            }

        } else if (offlinePsdBean != null) {
            psdInfo1 = getString(R.string.psd) + ": " + offlinePsdBean.psd;
            psdInfo2 = getString(R.string.offline_psd_type) + ":";

            switch (offlinePsdBean.type) {
                // 单次密码
                case 0:
                    psdInfo2 += getString(R.string.once_in_tow_hours);
                    psdInfo3 = getString(R.string.effactive_times) + "1" + getString(R.string.times);
                    psdInfo4 = getString(R.string.offline_psd_effctive_long);
                    // The one-time and limited-count types show a validity text built from today's
                    // date, passed as a format argument to the string resource.
                    String prefix = Utils.getCurrentTime("yyyy.MM.dd");
                    psdInfo4Data = getString(R.string.offline_psd_effctive_data, prefix);
                    break;
                // 限次数密码
                case 2:
                    psdInfo2 += getString(R.string.between_day);
                    psdInfo3 = getString(R.string.effactive_times) + offlinePsdBean.count + getString(R.string.times);
                    psdInfo4 = getString(R.string.offline_psd_effctive_long);
                    String prefix1 = Utils.getCurrentTime("yyyy.MM.dd");
                    psdInfo4Data = getString(R.string.offline_psd_effctive_data, prefix1);
                    break;
                // 按小时限时密码
                case 1:
                    psdInfo2 += getString(R.string.between_time);
                    psdInfo3 = getString(R.string.offpsd_start_time) + ":";
                    psdInfo4 = getString(R.string.offpsd_end_time) + ":";

                    psdInfo3Data = offlinePsdBean.startTime;
                    // Ends a whole number of hours after the parsed start. For example, count 3
                    // adds 3*60*60*1000 = 10,800,000 ms.
                    psdInfo4Data = Utils.getFormatTimeYMDHM(Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm") + offlinePsdBean.count * 60 * 60 * 1000);

                    break;
                // 按天限时密码
                case 3:
                    psdInfo2 += getString(R.string.between_time);
                    psdInfo3 = getString(R.string.offpsd_start_time) + ":";
                    psdInfo4 = getString(R.string.offpsd_end_time) + ":";
                    // The start is parsed once and reused, so row 3 shows it reformatted with the
                    // same pattern. The end adds count days in long arithmetic; count 2 adds
                    // 172,800,000 ms.
                    long time =  Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm");
                    psdInfo3Data = Utils.getTimeStringFromTimeStamp(time, "yyyy.MM.dd HH:mm");
                    psdInfo4Data = Utils.getTimeStringFromTimeStamp(time + offlinePsdBean.count * 24L * 60L * 60L * 1000L, "yyyy.MM.dd HH:mm");

                    break;
                // An unrecognised type leaves rows 3 and 4 null, which shows as empty.
                default:
                    break;
            }

        }
        psdInfo1Tv.setText(psdInfo1);
        psdInfo2Tv.setText(psdInfo2);
        psdInfo3Tv.setText(psdInfo3);
        psdInfo3Tv1.setText(psdInfo3Data);
        psdInfo4Tv.setText(psdInfo4);
        psdInfo4Tv1.setText(psdInfo4Data);
        psdInfo5Tv.setText(psdInfo5);
    }

    /**
     * Looks up every row and button by id and routes all three buttons to this activity's onClick.
     */
    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        smsBtn = (Button) findViewById(R.id.btn_sms);
        weixinBtn = (Button) findViewById(R.id.btn_weixin);

        psdInfo1Lt = (RelativeLayout) findViewById(R.id.lt_psd_info_1);
        psdInfo1Tv = (TextView) findViewById(R.id.tv_psd_info_1);

        psdInfo2Lt = (RelativeLayout) findViewById(R.id.lt_psd_info_2);
        psdInfo2Tv = (TextView) findViewById(R.id.tv_psd_info_2);

        psdInfo3Lt = (RelativeLayout) findViewById(R.id.lt_psd_info_3);
        psdInfo3Tv = (TextView) findViewById(R.id.tv_psd_info_3);
        psdInfo3Tv1 = (TextView) findViewById(R.id.tv_psd_info_3_1);

        psdInfo4Lt = (RelativeLayout) findViewById(R.id.lt_psd_info_4);
        psdInfo4Tv = (TextView) findViewById(R.id.tv_psd_info_4);
        psdInfo4Tv1 = (TextView) findViewById(R.id.tv_psd_info_4_1);

        psdInfo5Lt = (RelativeLayout) findViewById(R.id.lt_psd_info_5);
        psdInfo5Tv = (TextView) findViewById(R.id.tv_psd_info_5);

        backBtn.setOnClickListener(this);
        smsBtn.setOnClickListener(this);
        weixinBtn.setOnClickListener(this);
    }


    /**
     * "smsto:" has no recipient, so the messaging app opens with the body pre-filled and the user
     * picks who receives it.
     */
    private void sendSMS(String msg) {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
        intent.putExtra("sms_body", msg);
        startActivity(intent);
    }

    /**
     * Sends the text as a WeChat text message. WXSceneSession targets a chat conversation, and the
     * transaction tag "text" is returned with the SDK's response to this request.
     */
    private void sendWeixin(String shareContent) {

        if (wxapi != null) {
            WXTextObject textObject = new WXTextObject();
            textObject.text = shareContent;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObject;
            msg.description = shareContent;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            String transaction = "text";
            req.transaction = transaction;
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            wxapi.sendReq(req);
        }
    }

    /**
     * Requires a non-null offlinePsdBean; getSendContent calls it only in that case. It builds the
     * same facts as getPsdInfo as newline-separated lines, but appends the start time as received
     * instead of reformatting it. For an unknown type only the password line and the type label
     * remain.
     */
    private String getSendPsdInfo() {
        String psdInfoMsg;
        psdInfoMsg = getString(R.string.psd) + ": " + offlinePsdBean.psd + "\n";
        psdInfoMsg += getString(R.string.offline_psd_type) + ":";
        String endTime;
        switch (offlinePsdBean.type) {
            // 单次密码
            case 0:
                psdInfoMsg += getString(R.string.once_in_tow_hours) + "\n";
                psdInfoMsg += getString(R.string.effactive_times) + "1" + getString(R.string.times) + "\n";
                psdInfoMsg += getString(R.string.offline_psd_effctive_long);
                String prefix = Utils.getCurrentTime("yyyy.MM.dd");
                psdInfoMsg += getString(R.string.offline_psd_effctive_data, prefix);
                break;
            // 限次数密码
            case 2:
                psdInfoMsg += getString(R.string.between_day) + "\n";
                psdInfoMsg += getString(R.string.effactive_times) + offlinePsdBean.count + getString(R.string.times) + "\n";
                psdInfoMsg += getString(R.string.offline_psd_effctive_long);
                String prefix1 = Utils.getCurrentTime("yyyy.MM.dd");
                psdInfoMsg += getString(R.string.offline_psd_effctive_data, prefix1);
                break;
            // 按小时限时密码
            case 1:
                endTime = Utils.getFormatTimeYMDHM(Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm") + offlinePsdBean.count * 60 * 60 * 1000);
                psdInfoMsg += getString(R.string.between_time) + "\n";
                psdInfoMsg += getString(R.string.offpsd_start_time) + ":" + offlinePsdBean.startTime + "\n";
                psdInfoMsg += getString(R.string.offpsd_end_time) + ":" + endTime;
                break;
            // 按天限时密码
            case 3:
                // Days are converted to milliseconds in long arithmetic, then added to the parsed
                // start.
                endTime = Utils.getFormatTimeYMDHM(Utils.getMsTimeStamp(offlinePsdBean.startTime, "yyyy.MM.dd HH:mm") + offlinePsdBean.count * 24L * 60L * 60L * 1000L);
                psdInfoMsg += getString(R.string.between_time) + "\n";
                psdInfoMsg += getString(R.string.offpsd_start_time) + ":" + offlinePsdBean.startTime + "\n";
                psdInfoMsg += getString(R.string.offpsd_end_time) + ":" + endTime;
                break;
            default:
                break;
        }

        return psdInfoMsg;
    }

    /**
     * Layout of the message: the title line, the password block, a lock line, a blank line, then
     * the closing share text. The active period of a non-permanent online password is written as
     * start-end.
     */
    private String getSendContent() {
        String psdInfoMsg;
        psdInfoMsg = getString(R.string.share_info_title) + "\n";

        if (psd != null) {
            psdInfoMsg += getString(R.string.psd) + ": " + psd.getPsd() + "\n";
            psdInfoMsg += getString(R.string.active_time);

            if (psd.getIsPermanent() == 1) {
                psdInfoMsg += getString(R.string.permanent);
            } else {
                psdInfoMsg += psd.getStartTime() + "-" + psd.getEndTime();
            }
        } else if (offlinePsdBean != null) {
            psdInfoMsg += getSendPsdInfo();
        }


        // The position and device name are joined directly, with no separator.
        String position = lockDevice.getPosition() == null ? "" : lockDevice.getPosition();
        psdInfoMsg += "\n" + getString(R.string.lock_info) + position + lockDevice.getDeviceName() + "\n\n";

        psdInfoMsg += getString(R.string.share_info);
        return psdInfoMsg;
    }


    @Override
    public void onClick(View v) {
        // Each button is identified by its view id. Both share buttons rebuild the content at the
        // moment of the click.
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_sms) {
            sendSMS(getSendContent());
        } else if (id == R.id.btn_weixin) {
            sendWeixin(getSendContent());
        }
    }

    private void finishActivityOnUiThread() {
        // Posting finish through runOnUiThread lets code running on a background thread close the
        // screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }


    //拷贝密码到剪切板
    private void copyPsdToClipbord(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // The clip has a null label and replaces whatever the system clipboard held before.
        ClipData mClipData = ClipData.newPlainText(null, text);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);
        showToast(this, R.string.tuya_psd_had_copy);
    }


}
