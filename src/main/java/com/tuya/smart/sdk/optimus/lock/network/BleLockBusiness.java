/*
 * Wraps the lock's server APIs for temporary passwords, lock members, unlock methods, history
 * records and hijacking settings. Every method builds one ApiParams with a fixed API name and
 * version, posts the device id plus its own fields, marks the request as needing a session and
 * sends it asynchronously. Results reach the caller's ResultListener, parsed into a list by
 * asyncArrayList or into a single object by asyncRequest, matching the listener's type. The class
 * keeps no state between calls, so the methods can be called in any order and each request is
 * independent of the others.
 */
package com.tuya.smart.sdk.optimus.lock.network;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.optimus.lock.api.bean.Record;
import com.tuya.smart.sdk.optimus.lock.bean.ble.AddOpmodeResult;
import com.tuya.smart.sdk.optimus.lock.bean.ble.BLELockUser;
import com.tuya.smart.sdk.optimus.lock.bean.ble.CreateTempPasswordResponse;
import com.tuya.smart.sdk.optimus.lock.bean.ble.ScheduleBean;
import com.tuya.smart.sdk.optimus.lock.bean.ble.SyncData;
import com.tuya.smart.sdk.optimus.lock.bean.ble.TempPasswordBeanV3;
import com.tuya.smart.sdk.optimus.lock.bean.ble.UnlockMode;
import com.tuya.smart.sdk.optimus.lock.bean.ble.UnlockModeDetail;
import com.tuya.smart.sdk.optimus.lock.bean.ble.UnlockModePreview;

import java.util.ArrayList;
import java.util.List;

public class BleLockBusiness extends Business {
    /**
     * Post keys shared by most requests. validateTempPwd and removeTempPwd write the same device
     * key as a literal instead of using DEVICE_ID.
     */
    private static final String USER_ID = "userId";
    private static final String DEVICE_ID = "devId";

    private static final String API_STORAGE_UPLOAD_SIGN = "tuya.m.storage.upload.sign";


    /**
     * availTime is posted unchanged, and each list entry is parsed as a TempPasswordBeanV3.
     */
    public void getTempPasswordList(final String devId, int availTime, final ResultListener<ArrayList<TempPasswordBeanV3>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.list", "3.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("availTime", availTime);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, TempPasswordBeanV3.class, listener);
    }

    /**
     * Takes the same input and result type as getInvalidTempPasswordList. Only the API name
     * selects effective rather than invalid passwords; no filtering happens on this side.
     */
    public void getEffectiveTempPasswordList(final String devId, final Business.ResultListener<ArrayList<TempPasswordBeanV3>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.list.effective", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, TempPasswordBeanV3.class, listener);
    }

    public void getInvalidTempPasswordList(final String uuid, final ResultListener<ArrayList<TempPasswordBeanV3>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.list.invalid", "1.0");
        apiParams.putPostData(DEVICE_ID, uuid);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, TempPasswordBeanV3.class, listener);
    }

    /**
     * Every field, including sn and both time bounds, is posted exactly as given, so any encoding
     * of pwd or schedule is up to the caller. The reply is parsed as a CreateTempPasswordResponse.
     */
    public void createTempPassword(final String uuid, final String name, final String pwd, final String schedule, final String phone,
                                   final String countryCode, final int sn, final long effectiveTime, final long invalidTime, final int availTime,
                                   final ResultListener<CreateTempPasswordResponse> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.create", "6.0");
        apiParams.putPostData(DEVICE_ID, uuid);
        apiParams.putPostData("password", pwd);
        apiParams.putPostData("schedule", schedule);
        apiParams.putPostData("phone", phone);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("sn", sn);
        apiParams.putPostData("name", name);
        apiParams.putPostData("invalidTime", invalidTime);
        apiParams.putPostData("effectiveTime", effectiveTime);
        apiParams.putPostData("availTime", availTime);
        apiParams.setSessionRequire(true);

        asyncRequest(apiParams, CreateTempPasswordResponse.class, listener);
    }

    /**
     * Identifies the password by its long id instead of an sn and otherwise posts the same fields
     * as createTempPassword. The reply is a Boolean.
     */
    public void updateTempPassword(final String uuid, final String name, final String pwd, final String schedule,
                                   final String phone, final String countryCode, final long id,
                                   final long effectiveTime, final long invalidTime, final int availTime, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.update", "1.0");
        apiParams.putPostData("id", id);
        apiParams.putPostData(DEVICE_ID, uuid);
        apiParams.putPostData("password", pwd);
        apiParams.putPostData("schedule", schedule);
        apiParams.putPostData("phone", phone);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("name", name);
        apiParams.putPostData("invalidTime", invalidTime);
        apiParams.putPostData("effectiveTime", effectiveTime);
        apiParams.putPostData("availTime", availTime);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);

    }

    /**
     * Posts the create fields without sn and returns a Boolean. Unlike create and update, schedule
     * here is a list of ScheduleBean posted as a list rather than as a string.
     */
    public void validateTempPwd(String uuid, String name, String pwd, List<ScheduleBean> schedule, String phone,
                                String countryCode, long effectiveTime, long invalidTime, int availTime, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.validate", "1.0");
        apiParams.putPostData("devId", uuid);
        apiParams.putPostData("password", pwd);
        apiParams.putPostData("schedule", schedule);
        apiParams.putPostData("phone", phone);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("name", name);
        apiParams.putPostData("invalidTime", invalidTime);
        apiParams.putPostData("effectiveTime", effectiveTime);
        apiParams.putPostData("availTime", availTime);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Posts the same devId and pwdId pair as deleteInvalidTempPassword; only the API name and
     * version differ.
     */
    public void removeTempPwd(final String uuid, int id, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.remove", "1.0");
        apiParams.putPostData("devId", uuid);
        apiParams.putPostData("pwdId", id);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void deleteInvalidTempPassword(final String devId, int id, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.lock.temppwd.del", "3.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("pwdId", id);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Shares the BLELockUser list result with getPanelUsers, and the two differ only in the API
     * called.
     */
    public void getMemberUsers(final String uuid, final ResultListener<ArrayList<BLELockUser>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.list", "1.0");
        apiParams.putPostData(DEVICE_ID, uuid);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, BLELockUser.class, listener);

    }

    public void getPanelUsers(final String devId, final ResultListener<ArrayList<BLELockUser>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.panel.list", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, BLELockUser.class, listener);
    }

    /**
     * Fetches one member by userId, while getCurrentUserDetail calls a separate API and sends no
     * user id.
     */
    public void getUserDetail(final String devId, final String userId, final ResultListener<BLELockUser> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.detail", "2.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, BLELockUser.class, listener);
    }

    public void getCurrentUserDetail(final String devId, final ResultListener<BLELockUser> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.get", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, BLELockUser.class, listener);
    }

    /**
     * Identifies the member by both userId and devId, and sends opmode, avatar, name and both time
     * settings together in one request.
     */
    public void updateUser(String devId, String userId, String userName, String opmode, String timeType, String timeset, String avatarUrl, final Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.update", "1.0");
        apiParams.putPostData(USER_ID, userId);
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("opmode", opmode);
        apiParams.putPostData("avatar", avatarUrl);
        apiParams.putPostData("userName", userName);
        apiParams.putPostData("timesetType", timeType);
        apiParams.putPostData("timeset", timeset);
        apiParams.setSessionRequire(true);

        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Sends no user id, only the new member's name, avatar, opmode and time settings. Success is
     * reported as a Boolean.
     */
    public void addMember(String devId, String userName, String opmode, String timeType, String timeset, String avatarUrl, final Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.add", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("opmode", opmode);
        apiParams.putPostData("avatar", avatarUrl);
        apiParams.putPostData("userName", userName);
        apiParams.putPostData("timeType", timeType);
        apiParams.putPostData("timeset", timeset);
        apiParams.setSessionRequire(true);

        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Names the member to remove by userId on the given device.
     */
    public void deleteUser(String devId, String userId, final Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.remove", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * dps must be non-null because its toString is posted; for a standard list of "1" and "2" this
     * sends the text [1, 2]. The time range is fixed at 0 to 0 and the user filters are fixed as
     * empty strings, so from this side only offset and limit shape the query.
     */
    public void getRecordListWithDp(String devId, List<String> dps, int offset, int limit, final ResultListener<Record> listener) {
        ApiParams apiParams = new ApiParams("m.smart.scale.history.get.list", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("dpIds", dps.toString());
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("startTime", 0);
        apiParams.putPostData("endTime", 0);
        apiParams.putPostData("userName", "");
        apiParams.putPostData("userId", "");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Record.class, listener);
    }

    /**
     * Posts the same fields as getRecordListWithDp plus a fixed homeId of 0, to a different API.
     */
    public void getRecordList(String devId, List<String> dps, int offset, int limit, final ResultListener<Record> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.scale.history.list", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("dpIds", dps.toString());
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("startTime", 0);
        apiParams.putPostData("endTime", 0);
        apiParams.putPostData("userName", "");
        apiParams.putPostData("userId", "");
        apiParams.putPostData("homeId", 0);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Record.class, listener);
    }

    /**
     * Sends the same fields as getRecordListWithDp, including the fixed time range and user
     * filters, to the API for hijacking records.
     */
    public void getHijackingRecord(String devId, List<String> dps, int offset, int limit, final ResultListener<Record> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.scale.history.get.hijacking", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("dpIds", dps.toString());
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("startTime", 0);
        apiParams.putPostData("endTime", 0);
        apiParams.putPostData("userName", "");
        apiParams.putPostData("userId", "");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Record.class, listener);
    }

    /**
     * Unlike the record queries, dps is posted as the list itself rather than as its toString
     * text.
     */
    public void syncData(String devId, List<String> dps, final ResultListener<SyncData> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.opmode.sync.rise", "2.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("dpIds", dps);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, SyncData.class, listener);
    }


    /**
     * Preview and detail look up by userId, while getUnlockModeList filters by opmode instead.
     */
    public void getUnlockModePreview(String devId, String userId, final ResultListener<ArrayList<UnlockModePreview>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.opmode.preview", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, UnlockModePreview.class, listener);
    }

    public void getUnlockModeList(String devId, String opmode, final ResultListener<ArrayList<UnlockMode>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.opmode.list", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("opmode", opmode);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, UnlockMode.class, listener);
    }

    public void getUnlockModeDetail(String devId, String userId, final ResultListener<UnlockModeDetail> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.opmode.get", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, UnlockModeDetail.class, listener);
    }

    /**
     * Adds an unlock method by unlockId for the given user, and the reply is parsed as an
     * AddOpmodeResult rather than a Boolean.
     */
    public void addUnlockMode(String devId, String unlockId, String userId, String unlockName, final ResultListener<AddOpmodeResult> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.opmode.add", "3.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("unlockId", unlockId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.putPostData("unlockName", unlockName);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, AddOpmodeResult.class, listener);
    }

    /**
     * Update and delete address an existing unlock method by opmodeId together with the owning
     * userId.
     */
    public void updateUnlockMode(String devId, String opmodeId, String userId, String unlockName, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.opmode.update", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("opmodeId", opmodeId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.putPostData("unlockName", unlockName);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void deleteUnlockMode(String devId, String opmodeId, String userId, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.opmode.remove", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("opmodeId", opmodeId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Set and remove post the same dpId and dpValue pair and differ only in the API name.
     */
    public void setHijackingConfig(String devId, String dpId, String hijackingValue, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.scale.hijacking.add.config", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("dpId", dpId);
        apiParams.putPostData("dpValue", hijackingValue);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void removeHijackingConfig(String devId, String dpId, String hijackingValue, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.scale.hijacking.remove.config", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData("dpId", dpId);
        apiParams.putPostData("dpValue", hijackingValue);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * The reply is parsed as a plain String rather than a bean.
     */
    public void getLockUserId(String devId, String userId, final ResultListener<String> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.member.lockid", "1.0");
        apiParams.putPostData(DEVICE_ID, devId);
        apiParams.putPostData(USER_ID, userId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, String.class, listener);
    }


}
