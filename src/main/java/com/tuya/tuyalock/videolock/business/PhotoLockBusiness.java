/*
 * Wraps the photo lock's password endpoints as asynchronous calls. Each public method builds an
 * ApiParams from one of the final API-name fields and a fixed version string, then adds its
 * arguments to the POST body under fixed keys. It then hands the params to an inherited async
 * helper along with the result type its listener expects. Online temporary passwords and offline
 * passwords use separate endpoint families. List endpoints go through asyncArrayList, and single
 * results go through asyncRequest or asyncRequestBoolean. The methods keep no state between calls;
 * the only data they share are the API-name strings.
 */
package com.tuya.tuyalock.videolock.business;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.tuyalock.videolock.bean.OfflinePasswordListBean;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.bean.OnlineTempPassword;
import com.tuya.tuyalock.videolock.bean.OnlineTempPasswordListBean;
import com.tuya.tuyalock.videolock.bean.ScheduleBean;
import com.tuya.tuyalock.videolock.enums.OfflinePasswordStatusEnum;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Business, which supplies the asyncRequest, asyncArrayList and asyncRequestBoolean
 * helpers that every method here ends with.
 */
public class PhotoLockBusiness extends Business {

    /**
     * Empty constructor; the API names need no setup because they are final fields set by their
     * initialisers.
     */
    public PhotoLockBusiness() {
    }

    // 创建Online临时密码
    public final String tempPwdCreateApi = "tuya.m.device.lock.temppwd.create";

    // List Online临时密码
    public final String tempPwdListApi = "tuya.m.device.lock.temppwd.list";

    // 删除临时密码
    public final String tempPwdDeleteApi = "tuya.m.device.lock.temppwd.del";

    // 更新临时密码Name
    public final String tempPwdNameUpdateApi = "tuya.m.device.lock.temppwd.name.update";

    // 获取离线密码
    public final String offlinePwdGetApi = "tuya.m.device.lock.offlinepwd.get";

    // 撤销离线密码
    public final String offlinePwdRevokeApi = "tuya.m.device.lock.offlinepwd.revoke";

    // 绑定离线密码
    public final String offlinePwdBindApi = "tuya.m.device.lock.offlinepwd.bind";

    // 查询离线密码列表
    public final String offlinePwdListApi = "tuya.m.device.lock.offlinepwd.list";

    // 查询可以被撤销的离线密码列表
    public final String offlinePwdRevocableApi = "tuya.m.device.lock.offlinepwd.revocable";

    //新增在线临时密码
    public void createTempPassword(String devId, String code, String cCode, String phone, long startTime, long endTime, int allowCount, String name, List<ScheduleBean> scheduleBeans, Business.ResultListener<OnlineTempPassword> resultListener) {
        // Pairs the temppwd.create name with "4.0", while VideoLockBusiness.createTempPasswordBySn
        // pairs the same name with "8.0" and a different set of keys.
        ApiParams apiParams = new ApiParams(tempPwdCreateApi, "4.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("password", code);
        apiParams.putPostData("effectiveTime", startTime);
        apiParams.putPostData("invalidTime", endTime);
        apiParams.putPostData("availTime", allowCount);
        apiParams.putPostData("name", name);
        apiParams.putPostData("phone", phone);
        apiParams.putPostData("countryCode", cCode);
        // fastjson turns the schedule list into a single JSON string, so the schedule field
        // carries text rather than a nested object.
        apiParams.putPostData("schedule", JSON.toJSONString(scheduleBeans));
        // The class argument OnlineTempPassword matches the listener's type parameter, and so
        // fixes what the listener receives.
        asyncRequest(apiParams, OnlineTempPassword.class, resultListener);
    }

    //获取在线密码列表
    public void listTempPasswords(String devId, Business.ResultListener<ArrayList<OnlineTempPasswordListBean>> resultListener) {
        ApiParams apiParams = new ApiParams(tempPwdListApi, "2.0");
        apiParams.putPostData("devId", devId);
        // asyncArrayList is used because the result is a list; OnlineTempPasswordListBean is the
        // type of each entry delivered to the listener.
        asyncArrayList(apiParams, OnlineTempPasswordListBean.class, resultListener);
    }

    //新增离线密码
    public void createOfflinePassword(String devId, long effectiveTime, long invalidTime, OfflineTypeEnum type, String cCodeE164, String pwdName, String name, Business.ResultListener<OfflineTempPasswordBean> resultListener) {
        // Shares the offlinepwd.get API name with VideoLockBusiness.createOfflinePassword but
        // pairs it with "1.0" instead of "3.0".
        ApiParams apiParams = new ApiParams(offlinePwdGetApi, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("gmtStart", effectiveTime);
        apiParams.putPostData("gmtExpired", invalidTime);
        // type.getType() is called here, so a null type throws NullPointerException before any
        // request is issued.
        apiParams.putPostData("pwdType", type.getType());
        apiParams.putPostData("countryCode", cCodeE164);
        apiParams.putPostData("pwdName", pwdName);
        // The name argument is sent under the mobile key, while pwdName carries the password
        // label.
        apiParams.putPostData("mobile", name);
        asyncRequest(apiParams, OfflineTempPasswordBean.class, resultListener);
    }

    //获取离线密码列表
    public void listOfflinePasswords(String devId, OfflineTypeEnum offlineType, int start, int limit, OfflinePasswordStatusEnum status, Business.ResultListener<ArrayList<OfflinePasswordListBean>> resultListener) {
        ApiParams apiParams = new ApiParams(offlinePwdListApi, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("pwdType", offlineType.getType());
        // start goes out as offset and limit as the page size, so reading 20 entries in pages of
        // 10 means one call with start 0 and another with start 10.
        apiParams.putPostData("offset", start);
        apiParams.putPostData("limit", limit);
        // status.getStatus() and offlineType.getType() are both called, so a null for either enum
        // fails with NullPointerException before the request is sent.
        apiParams.putPostData("status", status.getStatus());
        asyncArrayList(apiParams, OfflinePasswordListBean.class, resultListener);
    }

    //列举可撤销的离线密码
    public void listRevocableOfflinePasswords(String devId, Business.ResultListener<ArrayList<OfflineTempPasswordBean>> resultListener) {
        ApiParams apiParams = new ApiParams(offlinePwdRevocableApi, "1.0");
        apiParams.putPostData("devId", devId);
        // Entries arrive as OfflineTempPasswordBean, the same type that createOfflinePassword and
        // revokeOfflinePassword deliver.
        asyncArrayList(apiParams, OfflineTempPasswordBean.class, resultListener);
    }

    //撤回离线密码
    public void revokeOfflinePassword(String devId, String pwdId, Business.ResultListener<OfflineTempPasswordBean> resultListener) {
        ApiParams apiParams = new ApiParams(offlinePwdRevokeApi, "1.0");
        // This lock names the password to revoke by pwdId, whereas
        // VideoLockBusiness.revokeOfflinePassword sends unlockBindingId and pwdName.
        apiParams.putPostData("pwdId", pwdId);
        apiParams.putPostData("devId", devId);
        asyncRequest(apiParams, OfflineTempPasswordBean.class, resultListener);
    }

    //绑定离线密码
    public void bindOfflinePassword(String devId, String pwdId, String pwdName, String name, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(offlinePwdBindApi, "2.0");
        apiParams.putPostData("pwdId", pwdId + "");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("pwdName", pwdName);
        apiParams.putPostData("mobile", name);
        // asyncRequestBoolean takes no result class because its listener is always typed to
        // Boolean.
        asyncRequestBoolean(apiParams, resultListener);
    }

    //删除在线密码
    public void deleteTempPassword(String devId, String pwdId, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(tempPwdDeleteApi, "2.0");
        // Online passwords are deleted by the key id, not by the pwdId key that the bind and
        // rename calls use.
        apiParams.putPostData("id", pwdId);
        apiParams.putPostData("devId", devId);
        // Delivers a Boolean through asyncRequest with Boolean.class, while updateTempPasswordName
        // reaches the same listener type through asyncRequestBoolean.
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    //修改在线临时密码名称
    public void updateTempPasswordName(String devId, String pwdId, String pwdName, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(tempPwdNameUpdateApi, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("pwdId", pwdId);
        // The new label goes under name, the same key createTempPassword uses for the label when
        // creating.
        apiParams.putPostData("name", pwdName);
        asyncRequestBoolean(apiParams, resultListener);
    }
}
