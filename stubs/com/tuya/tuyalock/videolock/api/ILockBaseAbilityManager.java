// Stands in for the cloud SDK (members, unlock bindings and logs of a lock).
package com.tuya.tuyalock.videolock.api;

import android.util.Pair;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.bean.LatestLogBean;
import com.tuya.tuyalock.videolock.bean.LogsListBean;
import com.tuya.tuyalock.videolock.bean.SyncDataBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface ILockBaseAbilityManager {
    void addUser(String userName, File headPath, String gender, Long birthday, Integer height, Integer weight,
                 String heightUnit, ITuyaResultCallback<String> callback);

    void onDestroy();

    void getUserCount(ITuyaResultCallback<Pair<Integer, Integer>> callback);

    void getUserDetail(String userId, ITuyaResultCallback<WifiLockUserDetail> callback);

    void getUsersList(ITuyaResultCallback<ArrayList<WifiLockUserBean>> callback);

    void syncData(List<String> dpIds, ITuyaResultCallback<SyncDataBean> callback);

    void getLogList(String logCategories, String userIds, boolean onlyShowMediaRecord, Long startTime, Long endTime,
                    String lastRowKey, int limit, int userType, String userId, ITuyaResultCallback<LogsListBean> callback);

    void bindUnlockWaysToUser(String userId, String[] unlockIds, IResultCallback callback);

    void deleteUser(String userId, IResultCallback callback);

    void updateUser(String userId, String userName, File avatarPath, IResultCallback callback);

    void getLatestLog(int userType, String userId, ITuyaResultCallback<LatestLogBean> callback);
}
