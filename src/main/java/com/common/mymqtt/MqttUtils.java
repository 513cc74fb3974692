/*
 * Builds MQTT topic strings of the form "rollup/<sn><path>" and maps request paths to response
 * paths in both directions. It also builds JSON payload strings for device commands and
 * notifications. The topic converters split a full topic, strip its first two segments, translate
 * the remaining path through the path maps, and rebuild it with getTopic. Most payload builders
 * return "" when sn is null or empty or when JSON building fails. The unbind and data-change
 * builders instead return null on failure and do not check sn.
 */
package com.common.mymqtt;

import com.common.config.RunStatus;
import com.common.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttUtils {

    private static final String TAG = MqttUtils.class.getSimpleName();


    /**
     * Maps a response path to the request path that pairs with it; for example "/device/urc" gives
     * "/request/mooted". An unknown path is logged and returned unchanged, so callers always get a
     * non-null string when the input is non-null.
     */
    public static String getPubPathFromSub(String subPath) {
        String topic = "";
        if (SUB_PATH_INFO.equals(subPath)) {
            topic = PUB_PATH_INFO;
        } else if (SUB_PATH_DEVICE_URC.equals(subPath)) {
            topic = PATH_MOOTED;
        } else if (SUB_PATH_ACTION.equals(subPath)) {
            topic = PUB_PATH_ACTION;
        } else {
            MyLog.e(TAG, "getPubPathFromSub:未找到" + subPath + "对应的发布主题");
            topic = subPath;
        }

        return topic;
    }

    /**
     * Inverse of getPubPathFromSub, except that the lock, unlock and password requests all map to
     * "/device/urc". An unknown path comes back unchanged after an error log.
     */
    public static String getSubPathFromPub(String pubPath) {
        String topic = "";
        if (PUB_PATH_INFO.equals(pubPath)) {
            topic = SUB_PATH_INFO;
        } else if (PUB_PATH_LOCK.equals(pubPath) || PUB_PATH_SET_PSD.equals(pubPath) || PUB_PATH_UNLOCK.equals(pubPath)) {
            topic = SUB_PATH_DEVICE_URC;
        } else if (PUB_PATH_ACTION.equals(pubPath)) {
            topic = SUB_PATH_ACTION;
        } else {
            MyLog.e(TAG, "getSubPathFromSub:未找到" + pubPath + "对应的发布主题");
            topic = pubPath;
        }

        return topic;
    }

    /**
     * Example trace for "rollup/SN1/respons/info": the split gives
     * ["rollup","SN1","respons","info"]. Removing "rollup" and then "SN1" leaves "//respons/info",
     * which the "//" replacement collapses to "/respons/info". That path maps to "/request/info",
     * and the result is "rollup/SN1/request/info". The topic needs at least two segments, or
     * topics[1] throws. Because replace removes every occurrence, the trace holds only when those
     * two segment strings do not recur later in the topic.
     */
    public static String getPubTopicFromSub(String subTopic) {
        String topic = "";

        String [] topics = subTopic.split("/");
        subTopic = subTopic.replace(topics[0],"");
        subTopic = subTopic.replace(topics[1],"");
        subTopic = subTopic.replace("//","/");

        String pubPath = getPubPathFromSub(subTopic);
        topic = getTopic(topics[1],pubPath);
        return topic;
    }

    /**
     * Works the same way as getPubTopicFromSub but in the other direction;
     * "rollup/SN1/request/password" becomes "rollup/SN1/device/urc".
     */
    public static String getSubTopicFromPub(String pubTopic) {
        String topic = "";

        String [] topics = pubTopic.split("/");
        pubTopic = pubTopic.replace(topics[0],"");
        pubTopic = pubTopic.replace(topics[1],"");
        pubTopic = pubTopic.replace("//","/");

        String subPath = getSubPathFromPub(pubTopic);
        topic = getTopic(topics[1],subPath);
        return topic;
    }

    /**
     * The path is expected to start with "/". A null or empty sn gives "rollup/request/info" for
     * path "/request/info", while sn "SN1" gives "rollup/SN1/request/info".
     */
    public static String getTopic(String sn, String path) {
        String topic = "";
        if (sn == null || sn.length() == 0) {
            topic = "rollup" + path;
        } else {
            topic = "rollup/" + sn + path;
        }
        MyLog.i(TAG, "genPath :" + topic);
        return topic;
    }

    /**
     * 发布主题常量
     */
    public static final String PATH_MOOTED = "/request/mooted";
    /**
     * The lock and unlock constants hold the same value, so equality checks cannot tell them
     * apart; the payload's "mode" field ("open" or "close") is what separates the two commands.
     */
    public static final String PUB_PATH_LOCK = "/request/lock";// ->/device/urc
    public static final String PUB_PATH_UNLOCK = "/request/lock";// ->/device/urc
    public static final String PUB_PATH_SET_PSD = "/request/password";// ->/device/urc
    public static final String PUB_PATH_ACTION = "/request/action";// ->/respons/action
    public static final String PUB_PATH_INFO = "/request/info";// ->/respons/info

    /**
     * Produces {"sn":<sn>,"mode":"heartbeat"}. The empty-string return marks bad input or a build
     * failure, so callers must check for it before publishing.
     */
    public static String getContentHeartBeat(String sn){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentHeartBeat 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "heartbeat");
            MyLog.i(TAG, "getContentHeartBeat:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentHeartBeat error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * The mode parameter is stored under "user", while the "mode" field is always the literal
     * "open".
     */
    public static String getContentUnlock(String sn, String mode){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentUnlock 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "open");
            json.put("user", mode);
            MyLog.i(TAG, "getContentUnlock:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentUnlock error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Produces a payload whose "mode" is "doorbell"; its log messages reuse other builders' names.
     */
    public static String getgatReleaseDoorbell(String sn){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentTakeVideo 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "doorbell");
            MyLog.i(TAG, "getContentGetSound:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentGetSound error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Mirrors getContentUnlock with "mode" set to "close"; the caller's mode argument again goes
     * into "user".
     */
    public static String getContentLock(String sn, String mode){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentLock 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "close");
            json.put("user", mode);
            MyLog.i(TAG, "getContentLock:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentLock error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * A zero startTime or endTime is left out of the payload; for example, startTime 0 and endTime
     * 5000 add only "end_time":5000. Bad arguments return "" without the error log the other
     * builders write.
     */
    public static String getContentAddPsd(String sn, String userName, String password, long startTime, long endTime){
        if (sn == null || sn.length() == 0 || userName == null || userName.length() == 0 || password == null || password.length() == 0) {
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "add");
            json.put("name", userName);
            json.put("password", password);
            if(startTime != 0){
                json.put("start_time", startTime);
            }
            if(endTime != 0){
                json.put("end_time", endTime);
            }

            MyLog.i(TAG, "getContentAddPsd:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentAddPsd error!!!");
            return "";
        }
        return json.toString();
    }
    /**
     * Uses mode "query".
     */
    public static String getContentQueryWifiInfo(String sn){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentQueryWifiInfo 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "query");
            MyLog.i(TAG, "getContentQueryWifiInfo:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentQueryWifiInfo error!!!");
            return "";
        }
        return json.toString();
    }
    /**
     * Uses mode "blufi".
     */
    public static String getContentStartBlufiMode(String sn){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentStartBlufiMode 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("mode", "blufi");
            MyLog.i(TAG, "getContentStartBlufiMode:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentStartBlufiMode error!!!");
            return "";
        }
        return json.toString();
    }
    /**
     * Unlike the mode-based builders, the camera commands use the "cmd" key; this one sends
     * "photo".
     */
    public static String getContentTakePic(String sn){
        if (sn == null || sn.length() == 0) {
            MyLog.e(TAG, "getContentTakePic 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("sn", sn);
            json.put("cmd", "photo");
            MyLog.i(TAG, "getContentTakePic:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e(TAG, "getContentTakePic error!!!");
            return "";
        }
        return json.toString();
    }
    /**
     * Sends "cmd":"video".
     */
    public static String getContentTakeVideo(String sn){
        if(sn == null || sn.length()==0){
            MyLog.e(TAG,"getContentTakeVideo 参数异常");
            return "";
        }

        JSONObject json = new JSONObject();
        try{
            json.put("sn",sn);
            json.put("cmd","video");
            MyLog.i(TAG,"getContentTakeVideo:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentTakeVideo error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Sends "cmd":"remote_video".
     */
    public static String getContentTakeRemoteVideo(String sn){
        if(sn == null || sn.length()==0){
            MyLog.e(TAG,"getContentTakeRemoteVideo 参数异常");
            return "";
        }
        JSONObject json = new JSONObject();
        try{
            json.put("sn",sn);
            json.put("cmd","remote_video");
            MyLog.i(TAG,"getContentTakeRemoteVideo:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentTakeRemoteVideo error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Requests the current audio settings with mode "audio_get".
     */
    public static String getContentGetSound(String sn){
        if(sn == null || sn.length()==0){
            MyLog.e(TAG,"getContentTakeVideo 参数异常");
            return "";
        }
        JSONObject json = new JSONObject();
        try{
            json.put("sn",sn);
            json.put("mode","audio_get");
            MyLog.i(TAG,"getContentGetSound:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentGetSound error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Shares mode "audio_set" with getContentSetAlarmSound; the receiver can tell them apart only
     * by which ring and volume keys are present.
     */
    public static String getContentSetDoorbellSound(String sn,int ring,int value){
        if(sn == null || sn.length()==0){
            MyLog.e(TAG,"getContentSetDoorbellSound 参数异常");
            return "";
        }
        JSONObject json = new JSONObject();
        try{
            json.put("sn",sn);
            json.put("mode","audio_set");
            json.put("doorbell_ring",ring);
            json.put("doorbell_volume",value);
            MyLog.i(TAG,"getContentSetDoorbellSound:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentSetDoorbellSound error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Writes the alarm_ring and alarm_volume keys instead of the doorbell ones.
     */
    public static String getContentSetAlarmSound(String sn,int ring,int value){
        if(sn == null || sn.length()==0){
            MyLog.e(TAG,"getContentSetAlarmSound 参数异常");
            return "";
        }
        JSONObject json = new JSONObject();
        try{
            json.put("sn",sn);
            json.put("mode","audio_set");
            json.put("alarm_ring",ring);
            json.put("alarm_volume",value);
            MyLog.i(TAG,"getContentSetAlarmSound:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentSetAlarmSound error!!!");
            return "";
        }
        return json.toString();
    }

    /**
     * Reads the user id from RunStatus.userInfo, which must already be set; for id 42 the topic is
     * "server/42/urc".
     */
    public static String getShareMsgTopic(){
        String topic = "server/"+RunStatus.userInfo.id+"/urc";
        MyLog.i(TAG,"getShareMsgTopic:"+topic);
        return topic;
    }

    /**
     * Uses the same user id source as getShareMsgTopic and builds "rollup/<id>/login_notify".
     */
    public static String getAppLogoutNotifyTopic(){
        String topic = "rollup/"+ RunStatus.userInfo.id+"/login_notify";
        MyLog.i(TAG,"getAppNotifyTopic:"+topic);
        return topic;
    }

    /**
     * sn is not checked here; string concatenation turns a null sn into the text "null" inside the
     * topic.
     */
    public static String getAppUnbindNotifyTopic(String sn){
        String topic = "rollup/"+ sn+"/unbind_notify";
        MyLog.i(TAG,"getAppNotifyTopic:"+topic);
        return topic;
    }

    /**
     * Uses the "action" key instead of "mode" and returns null, not "", when JSON building fails.
     */
    public static String getContentUnbind(String sn){
        JSONObject json = new JSONObject();
        try{
            json.put("action","unbind");
            json.put("sn",sn);
            MyLog.i(TAG,"getContentUnbind:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentSetAlarmSound error!!!");
            return null;
        }
        return json.toString();
    }

    /**
     * Despite its name, this returns a topic ("rollup/<sn>/data_change_notify"), not a payload;
     * getContentAppUpdateData builds the matching payload.
     */
    public static String getAppUpdateData(String sn){
        String topic = "rollup/"+ sn+"/data_change_notify";
        MyLog.i(TAG,"getAppNotifyTopic:"+topic);
        return topic;
    }

    /**
     * Produces {"action":"data_change","sn":<sn>} and returns null on a JSON error.
     */
    public static String getContentAppUpdateData(String sn){
        JSONObject json = new JSONObject();
        try{
            json.put("action","data_change");
            json.put("sn",sn);
            MyLog.i(TAG,"getContentUnbind:"+json.toString());
        }catch(JSONException e){
            e.printStackTrace();
            MyLog.e(TAG,"getContentSetAlarmSound error!!!");
            return null;
        }
        return json.toString();
    }

    /**
     * 应答主题常量
     */
    public static final String SUB_PATH_INFO = "/respons/info";
    /**
     * These response paths are the other half of the request/response pairs used by
     * getPubPathFromSub and getSubPathFromPub.
     */
    public static final String SUB_PATH_ACTION = "/respons/action";
    public static final String SUB_PATH_DEVICE_URC = "/device/urc";


}
