/*
 * Binds one device id to a LockBaseAbilityModel and forwards each user, log, sync and latest-log
 * request to it, adding that id as the first argument. This class does no checking or converting
 * of its own. Results and errors arrive asynchronously through the callback the caller passes in,
 * unchanged. The model is created with the manager and lives as long as it does, and onDestroy
 * passes teardown on to it.
 */
package com.tuya.tuyalock.videolock.manager;

import android.util.Pair;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.api.ILockBaseAbilityManager;
import com.tuya.tuyalock.videolock.bean.LatestLogBean;
import com.tuya.tuyalock.videolock.bean.LogsListBean;
import com.tuya.tuyalock.videolock.bean.SyncDataBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserBean;
import com.tuya.tuyalock.videolock.bean.WifiLockUserDetail;
import com.tuya.tuyalock.videolock.model.LockBaseAbilityModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TuyaLockBaseAbilityManager implements ILockBaseAbilityManager {

    /**
     * Owned by this manager alone, since it is built in the constructor and never replaced;
     * onDestroy releases it.
     */
    public final LockBaseAbilityModel model;
    public final String deviceId;

    /**
     * Stores devId as given, with no null or empty check, so every later request goes out with
     * that exact value.
     */
    public TuyaLockBaseAbilityManager(String devId) {
        this.deviceId = devId;
        this.model = new LockBaseAbilityModel();
    }

    @Override
    public void addUser(String userName, File headPath, String gender, Long birthday, Integer height, Integer weight, String heightUnit, ITuyaResultCallback<String> resultCallback) {
        // The avatar File and the nullable boxed birthday, height and weight are passed to the
        // model as they are.
        model.addUser(deviceId, userName, headPath, gender, birthday, height, weight, heightUnit, resultCallback);
    }

    @Override
    public void onDestroy() {
        model.onDestroy();
    }


    @Override
    public void getUserCount(ITuyaResultCallback<Pair<Integer, Integer>> callback) {
        model.getUserCount(deviceId, callback);
    }

    @Override
    public void getUserDetail(String userId, ITuyaResultCallback<WifiLockUserDetail> callback) {
        model.getUserDetail(deviceId, userId, callback);
    }

    @Override
    public void getUsersList(ITuyaResultCallback<ArrayList<WifiLockUserBean>> callback) {
        model.getUsersList(deviceId, callback);
    }

    @Override
    public void syncData(List<String> dpids, ITuyaResultCallback<SyncDataBean> callback) {
        model.syncData(deviceId, dpids, callback);
    }

    /**
     * All ten arguments go through unchanged and in the same order, after the device id.
     */
    @Override
    public void getLogList(String logCategories, String userIds, boolean onlyShowMediaRecord, Long startTime, Long endTime, String lastRowKey, int limit, int userType, String userId, ITuyaResultCallback<LogsListBean> resultCallback) {
        model.getLogList(deviceId, logCategories, userIds, onlyShowMediaRecord, startTime, endTime, lastRowKey, limit, userType, userId, resultCallback);
    }

    @Override
    public void bindUnlockWaysToUser(String uid, String[] unlockIds, IResultCallback resultCallback) {
        // The unlock id array goes to the model as passed, so an empty or null array reaches it as
        // is.
        model.bindUnlockWaysToUser(deviceId, uid, unlockIds, resultCallback);
    }

    @Override
    public void deleteUser(String uid, IResultCallback resultCallback) {
        model.deleteUser(deviceId, uid, resultCallback);
    }

    @Override
    public void updateUser(String userId, String userName, File avatarPath, IResultCallback resultCallback) {
        model.updateUser(deviceId, userId, userName, avatarPath, resultCallback);
    }

    @Override
    public void getLatestLog(int userType, String userId, ITuyaResultCallback<LatestLogBean> callback) {
        model.getLatestLog(deviceId, userType, userId, callback);
    }
}
