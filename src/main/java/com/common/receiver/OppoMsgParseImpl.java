package com.common.receiver;

import android.content.Intent;

import com.taobao.accs.utl.ALog;
import com.taobao.agoo.BaseNotifyClickActivity;

public class OppoMsgParseImpl implements BaseNotifyClickActivity.INotifyListener {
    private static final String TAG = "OppoPush";

    /**
     * Returns the "oppo_payload" extra, or null when the intent is null, the extra is absent, or
     * reading it throws.
     */
    @Override
    public String parseMsgFromIntent(Intent intent) {
        if (intent == null) {
            ALog.e(TAG, "parseMsgFromIntent null");
            return null;
        }
        String accsMsg = null;
        try {
            accsMsg = intent.getStringExtra("oppo_payload");
            ALog.i(TAG, "parseMsgFromIntent", "msg", accsMsg);
        } catch (Throwable e) {
            ALog.e(TAG, "parseMsgFromIntent", e);
        }
        return accsMsg;
    }

    @Override
    public String getMsgSource() {
        return "oppo";
    }
}
