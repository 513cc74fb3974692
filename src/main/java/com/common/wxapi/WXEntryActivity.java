/*
 * Receives WeChat OpenSDK callbacks for this app. onCreate creates the IWXAPI instance and hands
 * it the launching intent. onNewIntent hands later intents to the same instance. handleIntent
 * dispatches each result to onReq or onResp on this activity. onReq does nothing, and onResp
 * closes the activity for send-message responses.
 */
package com.common.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.utils.MyLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信回调处理
 * 
 */

public class WXEntryActivity extends BlueBaseActivity implements IWXAPIEventHandler {


    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI wxapi;


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer intent.
        setIntent(intent);
        // Relies on wxapi having been created in onCreate.
        wxapi.handleIntent(intent, this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxapi = WXAPIFactory.createWXAPI(this, "WEIXIN_APPID");
        wxapi.handleIntent(getIntent(), this);
    }


    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {

    }


    /**
     * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
     */
    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Send-message responses close the activity on success and on error alike. Other
                // types leave it open.
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    finish();
                }
                break;
            default:
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    // Only non-OK responses log their error code before closing.
                    MyLog.i("WXEntryActivity", ">>>errCode = " + baseResp.errCode);
                    finish();
                }
                break;
        }
    }

}
