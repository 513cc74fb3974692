/*
 * Handles push-library callbacks and, when a notification's click result arrives, turns its title
 * and content into a message record stored in the local database. Of the callbacks, only the
 * click-result handler does any work; every other one has an empty body. The second
 * space-separated word of the title becomes the device name. The first three words of the content
 * become the error text, date and time. A device serial may also come from the `sn` query
 * parameter of the activity name.
 */
package com.common.receiver;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.common.bean.MsgBean;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.tencent.android.tpush.NotificationAction;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.net.URLDecoder;

/**
 * 自定义接收器
 *
 */
public class MsgReceiver extends XGPushBaseReceiver {
    private static final String TAG = MsgReceiver.class.getSimpleName();


    // 通知被点击
    @Override
    public void onNotificationClickedResult(Context context,
                                            XGPushClickedResult message) {

        MyLog.d(TAG, "广播接收到通知:" + message.toString());

        String title =
                message.getTitle();
        // Splitting on single spaces turns the title "Alarm Pump1" into ["Alarm", "Pump1"], so the
        // device name becomes "Pump1". A title with no space gives one element, and nothing is
        // stored.
        String[] titleAry = title.split(" ");

        /*简单用空格分割字符串*/
        if (titleAry.length > 1) {
            String devOneName = titleAry[1];
            String content = message.getContent();
            // The content needs at least three space-separated words. For "E1 D T" the error is
            // "E1", the date "D" and the time "T". Any words after the third are ignored.
            String[] msgAry = content.split(" ");

            if (msgAry.length > 2) {
                String error = msgAry[0];
                String date = msgAry[1];
                String time = msgAry[2];
                MsgBean msgBean = new MsgBean();
                msgBean.devName = devOneName;
                msgBean.content = error;
                msgBean.date = date;
                msgBean.time = time;

                // The stored account becomes the record's owner unless it is null, empty or the
                // literal text "null". In those cases the stored email is used instead.
                if ((SpUtils.getAccount(context) != null && SpUtils.getAccount(context).length() > 0) && !SpUtils.getAccount(context).equals("null")) {
                    msgBean.user = SpUtils.getAccount(context);
                } else {
                    msgBean.user = SpUtils.getEmail(context);
                }
                // Type 1 marks error text that contains 电量 (battery charge). Any other text is
                // type 0.
                if (error != null && error.contains("电量")) {
                    msgBean.type = 1;
                } else {
                    msgBean.type = 0;
                }

                String activityName = message.getActivityName();

                if (activityName != null) {
                    // The activity name is URL-decoded and parsed as a URI to read its `sn` query
                    // parameter. An activity name ending in "?sn=A1" sets devSn to "A1". Without
                    // that parameter, devSn keeps its default.
                    Uri uri = Uri.parse(URLDecoder.decode(activityName));
                    String deviceSn = uri.getQueryParameter("sn");
                    Log.i(TAG, "解析Uri sn =" + uri.getQueryParameter("sn"));
                    if (deviceSn != null) {
                        msgBean.devSn = deviceSn;
                    }
                }
                // The record is written only when both the title check and the content check pass.
                DBUtils.addMsg(context, msgBean);
                MyLog.i(TAG, "成功增加一条消息");
                MyLog.i(TAG, "存储成功！msgBean msgBean.user = " + msgBean.user + " msgBean.content = " + msgBean.content +
                        " msgBean.time = " + msgBean.time + " msgBean.date = " + msgBean.date + " msgBean.type = " + msgBean.type +
                        " msgBean.devName = " + msgBean.devName + " msgBean.devSn = " + msgBean.devSn + " msgBean.devId = " + msgBean.devId);
            }

        }

        // Separately from storage, the action type chooses the log text: "opened", "cleared", or
        // empty for any other action.
        String result = "";
        if (message != null) {
            if (message.getActionType() == NotificationAction.clicked
                    .getType()) {
                result = "通知被打开 :" + message;
            } else if (message.getActionType() == NotificationAction.delete
                    .getType()) {
                result = "通知被清除 :" + message;
            }
        }
        MyLog.d(TAG, "广播接收到通知:" + result);

    }


    // 通知展示
    @Override
    public void onNotificationShowedResult(Context context,
                                           XGPushShowedResult notifiShowedRlt) {

    }

    /**
     * Text messages, registration, tag, account and attribute results are received here but not
     * acted on.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
    }

    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult message) {

    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode,
                                  String tagName) {

    }

    /* 查询设置的标签列表 */
    @Override
    public void onQueryTagsResult(Context context, int errorCode,
                                  String content, String tagName) {

    }
    
    @Override
    public void onSetAccountResult(Context context, int errorCode,
                                   String accountName) {


    }
    @Override
    public void onDeleteAccountResult(Context context, int errorCode,
                                      String accountName) {

    }

    @Override
    public void onSetAttributeResult(Context context, int errorCode,
                                     String attributeName) {


    }

    @Override
    public void onDeleteAttributeResult(Context context, int errorCode,
                                        String attributeName) {

    }

    /**
     * Returns the index of the last device in the shared user info whose address equals devSn.
     * Later matches overwrite earlier ones. It returns -1 when devSn is null or no device matches.
     */
    private int position(String devSn) {
        int p = -1;
        if (devSn != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (devSn.equals(RunStatus.userInfo.devices.get(i).getAddr())) {
                    p = i;
                }
            }
        }
        return p;
    }
}
