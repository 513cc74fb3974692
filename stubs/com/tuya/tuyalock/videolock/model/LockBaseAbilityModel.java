// Stands in for the cloud SDK's lock member/log model: each call goes through the app's
// WifiBaseAbilityBusiness and hands its answer to the callback.
package com.tuya.tuyalock.videolock.model;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.bean.LatestLogBean;
import com.tuya.tuyalock.videolock.bean.LogsListBean;
import com.tuya.tuyalock.videolock.bean.SyncDataBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserDetail;
import com.tuya.tuyalock.videolock.business.WifiBaseAbilityBusiness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LockBaseAbilityModel {
    private final WifiBaseAbilityBusiness business = new WifiBaseAbilityBusiness();

    private static <T> Business.ResultListener<T> listener(ITuyaResultCallback<T> callback) {
        return new Business.ResultListener<T>() {
            @Override
            public void onFailure(BusinessResponse response, T t, String apiName) {
                if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, T t, String apiName) {
                if (callback != null) callback.onSuccess(t);
            }
        };
    }

    private static Business.ResultListener<Boolean> listener(IResultCallback callback) {
        return new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean ok, String apiName) {
                if (callback != null) callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean ok, String apiName) {
                if (callback != null) callback.onSuccess();
            }
        };
    }

    /** The avatar goes by its file path. */
    public void addUser(String devId, String userName, File headPath, String gender, Long birthday, Integer height,
                        Integer weight, String heightUnit, ITuyaResultCallback<String> callback) {
        business.addHistoryUser(devId, userName, headPath == null ? null : headPath.getPath(), gender,
                birthday == null ? 0 : birthday, height == null ? 0 : height, weight == null ? 0 : weight,
                heightUnit, listener(callback));
    }

    public void onDestroy() {
        business.onDestroy();
    }

    /** The count answer is JSON {"familyCount":n,"lockCount":m}, handed on as the pair (n, m). */
    public void getUserCount(String devId, ITuyaResultCallback<Pair<Integer, Integer>> callback) {
        business.getMemberCount(devId, listener(new ITuyaResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject counts = JSON.parseObject(result);
                callback.onSuccess(new Pair<>(counts.getInteger("familyCount"), counts.getInteger("lockCount")));
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        }));
    }

    public void getUserDetail(String devId, String userId, ITuyaResultCallback<WifiLockUserDetail> callback) {
        business.getMemberDetail(devId, userId, listener(callback));
    }

    public void getUsersList(String devId, ITuyaResultCallback<ArrayList<WifiLockUserBean>> callback) {
        business.listMembers(devId, listener(callback));
    }

    public void syncData(String devId, List<String> dpIds, ITuyaResultCallback<SyncDataBean> callback) {
        business.syncData(devId, dpIds, listener(callback));
    }

    public void getLogList(String devId, String logCategories, String userIds, boolean onlyShowMediaRecord, Long startTime,
                           Long endTime, String lastRowKey, int limit, int userType, String userId,
                           ITuyaResultCallback<LogsListBean> callback) {
        business.listLogs(devId, logCategories, userIds, onlyShowMediaRecord, startTime, endTime, lastRowKey, limit,
                userType, userId, listener(callback));
    }

    public void bindUnlockWaysToUser(String devId, String userId, String[] unlockIds, IResultCallback callback) {
        business.bindUserUnlocks(devId, userId, unlockIds, listener(callback));
    }

    public void deleteUser(String devId, String userId, IResultCallback callback) {
        business.deleteHistoryUser(devId, userId, listener(callback));
    }

    public void updateUser(String devId, String userId, String userName, File avatarPath, IResultCallback callback) {
        business.updateMember(devId, userId, userName, avatarPath == null ? null : avatarPath.getPath(), listener(callback));
    }

    public void getLatestLog(String devId, int userType, String userId, ITuyaResultCallback<LatestLogBean> callback) {
        business.getLatestLog(devId, userType, userId, listener(callback));
    }
}
