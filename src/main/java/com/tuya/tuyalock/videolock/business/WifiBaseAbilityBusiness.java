/*
 * Groups a Wi-Fi lock's member, history-user, log and sync requests. Each method builds ApiParams
 * from a final API-name field and a version string, then puts its arguments into the POST body. It
 * then calls an inherited async helper with the type its listener expects. Member calls count,
 * list, detail, update, and bind unlock ids to a user; history-user calls add and delete entries.
 * Log calls fetch a filtered page or the latest record, and syncData is the only request here that
 * marks its params as needing a session.
 */
package com.tuya.tuyalock.videolock.business;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.tuyalock.videolock.bean.LatestLogBean;
import com.tuya.tuyalock.videolock.bean.LogsListBean;
import com.tuya.tuyalock.videolock.bean.SyncDataBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserDetail;

import java.util.ArrayList;
import java.util.List;

public class WifiBaseAbilityBusiness extends Business {
    /**
     * Empty constructor; only the final API-name fields exist, and they are set by their
     * initialisers.
     */
    public WifiBaseAbilityBusiness() {
    }

    //    更新成员
    public final String memberUpdateApi = "tuya.m.device.member.update";

    //    删除旧成员
    public final String scaleHistoryUserDeleteApi = "m.smart.scale.history.user.delete";

    //    添加旧成员
    public final String scaleHistoryUserAddApi = "m.smart.scale.history.user.add";

    //    获取锁成员
    public final String memberPanelListApi = "tuya.m.device.member.panel.list";

    //   绑定门锁关联
    public final String userUnlockBindApi = "tuya.m.device.user.unlock.bind";

    //    同步模式
    public final String opmodeSyncRiseApi = "tuya.m.device.opmode.sync.rise";

    //    获取日志
    public final String logListApi = "tuya.m.device.lock.log.list";

    //    获取最新日志
    public final String logLatestApi = "tuya.m.device.lock.log.latest";

    //   获取智能成员数量
    public final String memberCountApi = "tuya.m.device.member.count";

    //   获取智能成员详情
    public final String memberDetailApi = "tuya.m.device.member.detail";

    //    获取最新日志
    public void getLatestLog(String devId, int userType, String userId,ResultListener<LatestLogBean> resultListener){
        ApiParams apiParams = new ApiParams(logLatestApi, "2.0");
        apiParams.putPostData("devId", devId);
        // userType and userId are sent as a pair, the same way listLogs sends them.
        apiParams.putPostData("userType", userType);
        apiParams.putPostData("userId", userId);
        asyncRequest(apiParams, LatestLogBean.class, resultListener);
    }

    //   获取智能成员数量
    public void getMemberCount(String devId, ResultListener<String> resultListener) {
        ApiParams apiParams = new ApiParams(memberCountApi, "1.0");
        apiParams.putPostData("devId", devId);
        // The member count is delivered as a String rather than a number, so callers must parse it
        // themselves.
        asyncRequest(apiParams, String.class, resultListener);
    }

    //   获取智能成员详情
    public void getMemberDetail(String devId,String userId,ResultListener<WifiLockUserDetail> resultListener) {
        ApiParams apiParams = new ApiParams(memberDetailApi, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("userId", userId);
        asyncRequest(apiParams, WifiLockUserDetail.class, resultListener);
    }

    //    获取日志
    public void listLogs(String devId, String logCategoriesStr, String userIds, boolean onlyShowMediaRecord,
                         Long startTime, Long endTime, String lastRowKey, int limit, int userType, String userId, ResultListener<LogsListBean> resultListener) {
        ApiParams apiParams = new ApiParams(logListApi, "2.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("logCategories", logCategoriesStr);
        // logCategoriesStr and userIds are single strings, so the caller must join several
        // categories or users into one value before this call.
        apiParams.putPostData("userIds", userIds);
        apiParams.putPostData("onlyShowMediaRecord", onlyShowMediaRecord);
        // startTime and endTime are boxed Long values, so callers can pass null for either one.
        apiParams.putPostData("startTime", startTime);
        apiParams.putPostData("endTime", endTime);
        // The paging cursor is the string lastRowKey, not a numeric offset, and it is sent
        // together with limit.
        apiParams.putPostData("lastRowKey", lastRowKey);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("userType", userType);
        apiParams.putPostData("userId", userId);
        asyncRequest(apiParams, LogsListBean.class, resultListener);
    }

    //    同步模式
    public void syncData(String devId, List<String> dpListArray, ResultListener<SyncDataBean> resultListener) {
        ApiParams apiParams = new ApiParams(opmodeSyncRiseApi, "2.0");
        apiParams.putPostData("devId", devId);
        // The dp id list is passed as a List object, not JSON-stringified the way the schedule
        // lists are in the password classes.
        apiParams.putPostData("dpIds", dpListArray);
        // setSessionRequire(true) is set before asyncRequest, so the flag is already part of the
        // params when the request starts; no other method in this class sets it.
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, SyncDataBean.class, resultListener);
    }

    //    绑定门锁关联
    public void bindUserUnlocks(String devId, String userId, String[] unlockIds, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(userUnlockBindApi, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("userId", userId);
        // unlockIds is passed directly as a String array, and the outcome is delivered as a
        // Boolean.
        apiParams.putPostData("unlockIds",  unlockIds);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    //   添加锁历史成员
    public void addHistoryUser(String devId, String userName, String avatarUrl, String sex, long birthday, int height,
                               int weight, String heightUnit, ResultListener<String> resultListener)  {
        // The history-user APIs use the m.smart.scale prefix instead of tuya.m.device, and this
        // call delivers a String result.
        ApiParams apiParams = new ApiParams(scaleHistoryUserAddApi, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("name", userName);
        apiParams.putPostData("avatar", avatarUrl);
        apiParams.putPostData("sex", sex);
        apiParams.putPostData("birthday", birthday);
        apiParams.putPostData("height", height);
        apiParams.putPostData("weight", weight);
        // heightUnit is sent under the key locakHeighUnit exactly as written, so renaming that key
        // changes what goes out.
        apiParams.putPostData("locakHeighUnit", heightUnit);
        asyncRequest(apiParams, String.class, resultListener);
    }

    //    更新锁成员信息
    public void updateMember(String devId, String userId, String userName, String avatarUrl, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(memberUpdateApi, "2.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("userId", userId);
        apiParams.putPostData("userName", userName);
        apiParams.putPostData("avatar", avatarUrl);
        // Delivers a Boolean through asyncRequest with Boolean.class rather than through
        // asyncRequestBoolean.
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    //   删除锁历史成员
    public void deleteHistoryUser(String devId, String uuid, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(scaleHistoryUserDeleteApi, "1.0");
        apiParams.putPostData("devId", devId);
        // The uuid parameter is sent under the userId key.
        apiParams.putPostData("userId", uuid);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    //   查询ListMember
    public void listMembers(String devId, ResultListener<ArrayList<WifiLockUserBean>> resultListener) {
        ApiParams apiParams = new ApiParams(memberPanelListApi, "2.0");
        apiParams.putPostData("devId", devId);
        // Each list entry is a WifiLockUserBean, while getMemberDetail delivers a
        // WifiLockUserDetail for a single userId.
        asyncArrayList(apiParams, WifiLockUserBean.class, resultListener);
    }
}
