/*
 * Sends the video lock's password, DP serial-number and authorization requests. Each method builds
 * ApiParams from a final API-name field and a fixed version string, then adds its arguments as
 * POST data. It then passes the params to an inherited async helper with the type its listener
 * expects. Temporary passwords are created with an int sn, which is the type getDpSn delivers. The
 * update, rename and remove calls each take a uuid that is sent as unlockBindingId. The symbolic
 * and dpTunnel values travel with the create, update and remove calls, and no field changes after
 * construction.
 */
package com.tuya.tuyalock.videolock.business;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.tuyalock.videolock.bean.OfflineTempPasswordBean;
import com.tuya.tuyalock.videolock.bean.ScheduleBean;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;
import com.tuya.tuyalock.videolock.enums.OfflineTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频门锁HomeSDK接口请求类
 **/
public class VideoLockBusiness extends Business {

    /**
     * Empty constructor; all API names are final fields set by their initialisers.
     */
    public VideoLockBusiness() {
    }

    //获取SN序列号
    public final String dpSnGetApi = "tuya.m.device.dp.sn.get";

    //创建离线密码
    public final String offlinePwdGetApi = "tuya.m.device.lock.offlinepwd.get";

    //撤销离线密码
    public final String offlinePwdRevokeApi = "tuya.m.device.lock.offlinepwd.revoke";

    //修改离线密码名称
    public final String offlinePwdNameUpdateApi = "tuya.m.device.lock.offlinepwd.name.update";

    //新增临时密码
    public final String tempPwdCreateApi = "tuya.m.device.lock.temppwd.create";

    //修改临时密码
    public final String tempPwdUpdateApi = "tuya.m.device.lock.temppwd.update";

    //修改临时密码名称
    public final String tempPwdNameApi = "tuya.m.device.lock.temppwd.name";

    //删除临时密码
    public final String tempPwdRemoveApi = "tuya.m.device.lock.temppwd.remove";

    //获取可视对讲门锁的授权列表
    public final String authListApi = "tuya.m.device.lock.auth.list";

    //获取DP指令序列号
    public void getDpSn(String devId, String dpCode, ResultListener<Integer> resultListener) {
        // Pairs the dp.sn.get name with "1.0"; the request carries only the device and the DP
        // code.
        ApiParams apiParams = new ApiParams(dpSnGetApi, "1.0");
        apiParams.putPostData("devId", devId);
        // dpCode is a String but is sent under the dpId key.
        apiParams.putPostData("dpId", dpCode);
        // The listener receives an Integer, the same type as the sn parameter of
        // createTempPasswordBySn.
        asyncRequest(apiParams, Integer.class, resultListener);
    }

    //修改离线密码名称
    public void updateOfflinePasswordName(String devId, String pwdName, String uuid, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(offlinePwdNameUpdateApi, "2.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("pwdName", pwdName);
        // The uuid parameter is sent as unlockBindingId, the same key the temporary-password
        // update, rename and remove calls use.
        apiParams.putPostData("unlockBindingId", uuid);
        // Parameter order differs from updateTempPasswordName: here pwdName comes before uuid,
        // there uuid comes first. Swapped arguments still compile but put each value under the
        // other key.
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    //修改临时密码名称
    public void updateTempPasswordName(String devId, String uuid, String pwdName, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(tempPwdNameApi, "1.0");
        apiParams.putPostData("unlockBindingId", uuid);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("name", pwdName);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    //新增临时密码
    public void createTempPasswordBySn(String devId, int sn, String pwd, long effectTime, long invalidTime,
                                       int availTime, String pwdName, boolean symbolic,int dpTunnel,
                                       List<ScheduleBean> schedule, Business.ResultListener<String> resultListener) {
        // Uses "8.0" with the temppwd.create name that PhotoLockBusiness pairs with "4.0"; this
        // variant adds sn, symbolic and dpTunnel and sends no phone or countryCode.
        ApiParams apiParams = new ApiParams(tempPwdCreateApi, "8.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("sn", sn);
        apiParams.putPostData("password", pwd);
        apiParams.putPostData("effectiveTime", effectTime);
        apiParams.putPostData("invalidTime", invalidTime);
        apiParams.putPostData("availTime", availTime);
        apiParams.putPostData("name", pwdName);
        apiParams.putPostData("symbolic", symbolic);
        apiParams.putPostData("dpTunnel", dpTunnel);
        // The schedule list is serialized into one JSON string by fastjson, the same way as in
        // updateTempPassword.
        apiParams.putPostData("schedule", JSON.toJSONString(schedule));
        // The result is delivered as a plain String rather than a bean.
        asyncRequest(apiParams, String.class, resultListener);
    }

    //修改临时密码
    public void updateTempPassword(String devId,String uuid, String pwd, long effectTime, long invalidTime,
                                   String pwdName, boolean symbolic, int dpTunnel, int phase,
                                   List<ScheduleBean> schedule, Business.ResultListener<Boolean> resultListener){
        // Unlike creation, this call sends a phase value and no availTime or sn.
        ApiParams apiParams = new ApiParams(tempPwdUpdateApi, "4.0");
        apiParams.putPostData("unlockBindingId", uuid);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("password", pwd);
        apiParams.putPostData("effectiveTime", effectTime);
        apiParams.putPostData("invalidTime", invalidTime);
        apiParams.putPostData("name", pwdName);
        apiParams.putPostData("symbolic", symbolic);
        apiParams.putPostData("dpTunnel", dpTunnel);
        apiParams.putPostData("phase", phase);
        apiParams.putPostData("schedule", JSON.toJSONString(schedule));
        // The Boolean result comes through asyncRequestBoolean, so no result class is passed.
        asyncRequestBoolean(apiParams, resultListener);
    }

    //删除临时密码
    public void removeTempPassword(String devId,String uuid,boolean symbolic,int dpTunnel,Business.ResultListener<Boolean> resultListener){
        // The caller must supply symbolic and dpTunnel again, because nothing in this class keeps
        // them from the create call.
        ApiParams apiParams = new ApiParams(tempPwdRemoveApi, "5.0");
        apiParams.putPostData("unlockBindingId", uuid);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("symbolic", symbolic);
        apiParams.putPostData("dpTunnel", dpTunnel);
        asyncRequestBoolean(apiParams, resultListener);
    }

    //获取可视对讲门锁的授权列表
    public void listAuthorizedUsers(String devId,Business.ResultListener<ArrayList<VideoLockTempPasswordBean>> resultListener){
        ApiParams apiParams = new ApiParams(authListApi, "1.0");
        apiParams.putPostData("devId", devId);
        // Each element of the delivered list is a VideoLockTempPasswordBean.
        asyncArrayList(apiParams, VideoLockTempPasswordBean.class, resultListener);
    }


    //创建离线密码
    public void createOfflinePassword(String devId, long gmtStart, long gmtExpired, OfflineTypeEnum pwdType,
                                      String countryCode, String pwdName, String mobile, Business.ResultListener<OfflineTempPasswordBean> resultListener) {
        // Uses the same API name and body keys as PhotoLockBusiness.createOfflinePassword, but
        // with "3.0" and with mobile taken from a parameter of that name.
        ApiParams apiParams = new ApiParams(offlinePwdGetApi, "3.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("gmtStart", gmtStart);
        apiParams.putPostData("gmtExpired", gmtExpired);
        // pwdType.getType() is called here, so a null pwdType throws NullPointerException before
        // the request is issued.
        apiParams.putPostData("pwdType", pwdType.getType());
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("pwdName", pwdName);
        apiParams.putPostData("mobile", mobile);
        asyncRequest(apiParams, OfflineTempPasswordBean.class, resultListener);
    }

    //撤销离线密码
    public void revokeOfflinePassword(String devId,String pwdName,String unlockBindingId,Business.ResultListener<OfflineTempPasswordBean> resultListener){
        // Revocation is keyed by unlockBindingId and pwdName instead of the pwdId that
        // PhotoLockBusiness sends; the result is still an OfflineTempPasswordBean.
        ApiParams apiParams = new ApiParams(offlinePwdRevokeApi, "2.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("pwdName", pwdName);
        apiParams.putPostData("unlockBindingId", unlockBindingId);
        asyncRequest(apiParams, OfflineTempPasswordBean.class, resultListener);
    }
}
