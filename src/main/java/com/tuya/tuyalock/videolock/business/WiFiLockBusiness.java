/*
 * Issues remote-unlock and media requests for a Wi-Fi lock. Each method builds ApiParams from a
 * final API-name field and a version string, then adds devId and any extra arguments. It then
 * passes the params to an inherited async helper with the result type its listener is typed to.
 * The class holds no state beyond these API names, so the calls can be made in any order.
 */
package com.tuya.tuyalock.videolock.business;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.tuyalock.videolock.bean.AlbumBean;
import com.tuya.tuyalock.videolock.bean.FileBucketInfoBean;
import com.tuya.tuyalock.videolock.bean.RemoteMediaBean;

/**
 * WiFi锁Homesdk接口请求类
 */
public class WiFiLockBusiness extends Business {
    /**
     * Empty constructor; the API names are set by their field initialisers.
     */
    public WiFiLockBusiness() {
    }

    //    远程开锁
    public final String remoteUnlockApi = "tuya.m.device.lock.remote.unlock";

    //    查询图片和视频是否列表
    public final String mediaPathApi = "tuya.m.device.lock.media.path";

    //    查询最新图片和视频列表
    public final String mediaPathLatestApi = "tuya.m.device.lock.media.path.latest";

    //    获取设备旋转角度
    public final String mediaRotateGetApi = "tuya.m.device.lock.media.rotate.get";

    //    获取相册列表
    public final String albumMediaListApi = "tuya.m.device.lock.album.media.list";

    //    远程开锁
    public void remoteUnlock(String devId, boolean open, boolean confirm, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(remoteUnlockApi, "2.0");
        apiParams.putPostData("devId", devId);
        // open and confirm are sent as two separate booleans, and the outcome reaches the listener
        // as a Boolean through asyncRequestBoolean.
        apiParams.putPostData("open", open);
        apiParams.putPostData("confirm", confirm);
        asyncRequestBoolean(apiParams, resultListener);
    }

    //      获取设备旋转角度
    public void getMediaRotate(String devId,ResultListener<JSONObject> resultListener){
        ApiParams apiParams = new ApiParams(mediaRotateGetApi, "1.0");
        apiParams.putPostData("devId", devId);
        // The rotation comes back as a raw fastjson JSONObject rather than a bean, so callers read
        // its values by key.
        asyncRequest(apiParams, JSONObject.class, resultListener);
    }

    //   查询图片和视频是否列表
    public void getMediaPath(String devId, String bucket, String filePath, String mediaBucket,String mediaPath, ResultListener<RemoteMediaBean> resultListener) {
        ApiParams apiParams = new ApiParams(mediaPathApi, "2.0");
        apiParams.putPostData("devId", devId);
        // Two bucket-and-path pairs are sent: bucket with filePath, and mediaBucket with
        // mediaPath.
        apiParams.putPostData("bucket", bucket);
        apiParams.putPostData("filePath", filePath);
        apiParams.putPostData("mediaBucket", mediaBucket);
        apiParams.putPostData("mediaPath", mediaPath);
        asyncRequest(apiParams, RemoteMediaBean.class, resultListener);
    }
    //   查询最新图片和视频列表
    public void getLatestMediaPath(String devId, int fileType, ResultListener<FileBucketInfoBean> resultListener) {
        ApiParams apiParams = new ApiParams(mediaPathLatestApi, "1.0");
        apiParams.putPostData("devId", devId);
        // fileType is passed through as an int, and the single result is a FileBucketInfoBean.
        apiParams.putPostData("fileType", fileType);
        asyncRequest(apiParams, FileBucketInfoBean.class, resultListener);
    }

    //  查询相册
    public void listAlbumMedia(String devId,ResultListener<AlbumBean> resultListener){
        ApiParams apiParams = new ApiParams(albumMediaListApi, "1.0");
        apiParams.putPostData("devId", devId);
        // The whole album arrives as one AlbumBean through asyncRequest, not as a list through
        // asyncArrayList.
        asyncRequest(apiParams, AlbumBean.class, resultListener);
    }
}
