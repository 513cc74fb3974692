/*
 * Checks a server for a newer app version and reports the outcome. A Builder supplies the Context,
 * a VersionInfo to fill and a listener, and build creates a Handler on the calling thread.
 * checkForUpdates then runs on a new thread: it fetches JSON, copies its fields into the
 * VersionInfo and publishes it as RunStatus.versionInfo, optionally deletes downloaded APKs whose
 * version no longer fits, and classifies the result with isUpdate. No-update and failure results
 * go through the Handler, while an available update calls the listener directly from the worker
 * thread. After setRemoveMessages the handler is gone, and later results are dropped.
 */
package com.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.common.bean.VersionInfo;
import com.common.config.RunStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:
 * app的版本更新检查
 */
public class CheckUpdate {
    private static final String TAG = "CheckUpdate";
    private static final int MSG_NO_UPDATE = 1;
    private static final int MSG_CONNECT_FAIL = 3;
    private static final int MSG_DIALOG_UPDATE = 4;

    private UpdateAppListener updateApp = null;
    /**
     * Null after setRemoveMessages; the worker thread checks it before posting a message or
     * calling the listener.
     */
    private MyHandler myHandler;
    private Context context;
    /**
     * Filled in place by checkForUpdates and then shared as RunStatus.versionInfo, so other code
     * sees this same object.
     */
    private VersionInfo versions;

    public interface UpdateApplicationListener {
        void onUpdateApp(String url,boolean isForces);
    }

    /**
     * Default listener that only logs; callers subclass it and override onUpdateApp, which
     * receives the download URL and true for a forced update.
     */
    public static abstract class UpdateAppListener implements UpdateApplicationListener {
        @Override
        public void onUpdateApp(String url,boolean isForces) {
            MyLog.e(TAG, "DownLoadListener  ==>  onStart");
        }
    }

    // 构造函数
    public CheckUpdate() {
    }

    public CheckUpdate(Builder builder) {
        versions = builder.versions;
        this.context = builder.context;
        this.updateApp = builder.updateApp;
        // A Handler made with the no-argument constructor binds to the Looper of the constructing
        // thread, so build must run on a thread that has one, such as the main thread.
        myHandler = new MyHandler(this);
    }

    /**
     * Drops every pending message and callback and nulls the handler; after this no message is
     * posted and the update listener is not called.
     */
    public void setRemoveMessages() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
    }

    /**
     * 检查更新的主要方法
     */
    public void checkForUpdates() {
        // 开一个线程进行连接
        new Thread() {
            // Any exception, including JSON errors, is printed and swallowed, and a null or empty
            // response ends the thread with no message, so the caller then hears nothing.
            public void run() {
                // 取得服务器的版本信息
                String httpVersions = HttpCheckForUpdates.httpSendGetResquest();
                MyLog.e(TAG, "服务器的版本信息" + httpVersions);
                if(httpVersions!=null&&httpVersions.length()>0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpVersions);
                        if(jsonObject.has("status")){             //https请求返回status字段
                            String status=  jsonObject.getString("status");
                            // Only a success status refreshes the VersionInfo; otherwise the steps
                            // below run on whatever values it already holds.
                            if("success".equals(status)){
                                if (jsonObject.has("android_url")) versions.setUrl(jsonObject.getString("android_url"));
                                // Both letter cases are stripped: "V1.2.0" becomes "v1.2.0" and
                                // then "1.2.0", which matches the bare versionName format used for
                                // comparison.
                                if (jsonObject.has("version")) versions.setVersion(jsonObject.getString("version").replace("V", "v").replace("v", ""));
                                if (jsonObject.has("vconfig")) {
                                    ArrayList<String> vconfigArray = new ArrayList<String>();
                                    String vconfig = jsonObject.getString("vconfig");
                                    MyLog.i(TAG, "vconfig = " + vconfig);
                                    // getString returns a JSON null as the text "null", which is
                                    // why that string is tested; "V1.0.1;v1.0.2" becomes the list
                                    // 1.0.1, 1.0.2 of local versions that must update.
                                    if(vconfig!=null && !vconfig.equals("null")){
                                        String[] strVconfigs = vconfig.split(";");
                                        for(int i=0;i<strVconfigs.length;i++){
                                            String str = strVconfigs[i].replace("V", "v").replace("v", "");
                                            MyLog.i(TAG, "vconfig = "+str);
                                            vconfigArray.add(str);
                                        }
                                        versions.setVconfig(vconfigArray);
                                    }
                                }
                                if (jsonObject.has("company_id")) versions.setCompanyId(jsonObject.getString("company_id"));
                                if (jsonObject.has("content")) versions.setContent(jsonObject.getString("content"));
                                RunStatus.versionInfo = versions;
                            }
                            MyLog.e(TAG,"是否需要删除安装包："+ SpUtils.getDeletingInstallationPackage(context));
                            // Cleanup runs before classification and uses the server and local
                            // versions to decide which saved APKs to remove.
                            if(SpUtils.getDeletingInstallationPackage(context)){
                                deleteStalePackages(Utils.getStorageDir()+"/download/",versions.getVersion(),getVersion());//检测apk文件夹里有没有残留的操作保重包
                            }
                            int updateinfo = isUpdate();
                            if (updateinfo == 2) {// 没有更新
                                mySendEmptyMessage(MSG_NO_UPDATE);
                            } else if (updateinfo == 1 || updateinfo == 3) {
                                // Marks the shared VersionInfo as having an update before the
                                // listener is called.
                                RunStatus.versionInfo.setIsVersion(true);
                                if (myHandler != null) {
                                    // Runs on the worker thread, not the handler's; code 1 passes
                                    // false and code 3 passes true as the forced flag.
                                    updateApp.onUpdateApp(versions.getUrl(),(updateinfo==1 ? false:true));
                                }
                            } else {
                                // Code 0, meaning the server version was empty, is reported as a
                                // connection failure.
                                mySendEmptyMessage(MSG_CONNECT_FAIL);
                            }
                        }else{
                            MyLog.e(TAG,"https请求为返回status字段");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    // 处理线程消息的Handler
    private static class MyHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep the CheckUpdate alive; messages that
         * arrive after it is collected are ignored.
         */
        private WeakReference<CheckUpdate> updateRef = null;

        // 构造方法
        public MyHandler(CheckUpdate update) {
            updateRef = new WeakReference<CheckUpdate>(update);
        }

        // 处理消息
        @Override
        public void handleMessage(Message msg) {
            if (updateRef.get() == null) {
                return;
            }
            // Both handled cases clear the update flag on RunStatus.versionInfo; other codes are
            // ignored.
            switch (msg.what) {
                case MSG_NO_UPDATE:
                    RunStatus.versionInfo.setIsVersion(false);
                    MyLog.i(TAG, "没有更新");
                    break;
                case MSG_CONNECT_FAIL:
                    RunStatus.versionInfo.setIsVersion(false);
                    MyLog.e(TAG, "获取数据失败");
                    break;
            }
        }
    }

    /**
     * <b>功能描述:</b> 判断更新结果函数 <br>
     * <b>使用方法:</b>
     *
     * @return 获取数据失败返回 0<br>
     * 需要更新返回 1<br>
     * 没有更新返回 2<br>
     * 强制更新返回 3
     */
    private int isUpdate() {
        //获取当前版本号
        String version = getVersion();
        //服务器的版本号
        String higherVersion = versions.getVersion();
        // 当前是否需要强制更新
        ArrayList<String> vconfigArray = versions.getVconfig();
        // A missing or empty server version returns 0 before any comparison is made.
        if (higherVersion != null && !higherVersion.contentEquals("")) {
            // 0相等 正数version>higherVersion 负数version<higherVersion
            int result = compareVersionParts(version, higherVersion);
            // The comparison is by dot-separated parts, numerically where both are numbers:
            // "1.10.0" against "1.9.0" is positive.
            MyLog.i(TAG, "当前手机版本号是：" + version);
            MyLog.i(TAG, "服务器上的版本号是：" + higherVersion);
            if (vconfigArray != null)
                MyLog.i(TAG, "服务器上需要强制更新版本号数量：" + vconfigArray.size());

            MyLog.i(TAG, "result:" + result);

            // 不低于服务器版本号
            if (result >= 0) {
                return 2;// 此version>=higherVersion不升级
            }

            // Forced only when the local version exactly matches a vconfig entry: local 1.0.1,
            // server 1.2.0 and vconfig [1.0.1] gives a negative result and returns 3; with vconfig
            // [1.0.0] it returns 1.
            for (int i = 0; vconfigArray != null && i < vconfigArray.size(); i++) {
                MyLog.i(TAG, "vconfigArray:" + vconfigArray.get(i));
                if (vconfigArray.get(i).equals(version)) {
                    return 3;//强制更新版本
                }
            }
        } else {
            return 0; // 获取数据失败
        }
        return 1;//不用强制更新
    }

    /**
     * Compares the two versions part by part and returns the sign of the first difference, padding
     * the shorter one with "0", so "1.2" equals "1.2.0".
     */
    private static int compareVersionParts(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                long la = Long.parseLong(sa);
                long lb = Long.parseLong(sb);
                c = la == lb ? 0 : (la < lb ? -1 : 1);
            } catch (NumberFormatException e) {
                // If either part is not a number, that part falls back to String.compareTo, whose
                // result can be larger than 1; callers only test the sign. For example, "2b"
                // against "10" is positive because '2' sorts after '1'.
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    //获取当前版本号
    private String getVersion() {
        // Reads the versionName of the installed package; if the lookup throws, the fixed "1.0.1"
        // is used so comparisons still have a value.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0.1";
    }

    /**
     * Decides whether a downloaded APK should be deleted: version1 is the server version, version2
     * the APK's and version3 the local one. With local 1.0.1 and server 1.2.0, APK 1.0.0 returns
     * true, 1.2.0 returns false and 1.3.0 returns true, so only APKs from the local to the server
     * version inclusive are kept.
     */
    private boolean getVersionCompare(String version1, String version2, String version3) {
        //安装包版本version2不低于本地版本version3时，再与服务器版本version1比较
        int result1 = compareVersionParts(version2, version3);
        MyLog.e(TAG, "本地app版本号与下载的版本号结果：" + result1);
        if (result1 >= 0) {
            int result2 = compareVersionParts(version2, version1);
            MyLog.e(TAG, "判断服务器本号和已经下载的apk版本号结果：" + result2);
            if (result2 > 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除该目录下版本不符合要求的安装包文件
     **/
    private void deleteStalePackages(String APKFile,String serverVer,String localVer){
        MyLog.e(TAG,"apk安装包路径："+APKFile);
        // Names come back without the .apk extension; each is split on "_" and every part
        // containing an uppercase "V" is taken as a version, so "app_V1.2.0" yields 1.2.0, while a
        // part with only a lowercase "v" is not checked.
        ArrayList<String> apkList = getApkFileNames(APKFile);//检查该目录下的安装包文件
        if (apkList != null && apkList.size() > 0)
            for(int j=0;j<apkList.size();j++) {
                MyLog.e(TAG,"apk安装包文件:"+apkList.get(j));
                String[] sourceStrArray = apkList.get(j).split("_");
                MyLog.e(TAG,"解析apk安装包大小:"+sourceStrArray.length);
                for (int i = 0; i < sourceStrArray.length; i++) {
                    String verson = sourceStrArray[i];
                    MyLog.e(TAG,"解析apk安装包文件名:"+verson);
                    if(verson.contains("V")){
                        verson = verson.replace("V","V");
                        verson = verson.replace("V","");
                        MyLog.e(TAG,"解析apk安装包版本号:"+verson);
                        boolean deleteFlag = getVersionCompare(serverVer,verson,localVer);
                        if(deleteFlag){//要删除的
                            MyLog.e(TAG,"删除apk安装包:"+apkList.get(j));
                            Utils.deleteFile(apkList.get(j));
                        }
                    }
                }
            }
    }

    /**
     * Lists plain files whose trimmed, lower-cased name ends in ".apk" and returns their names
     * without the extension; a missing directory gives an empty list because listFiles then
     * returns null.
     */
    private ArrayList<String> getApkFileNames(String filePath) {
        ArrayList<String> apkList = new ArrayList<String>();
        File f = new File(filePath);
        File[] files = f.listFiles();
        for (int n = 0; files != null && n < files.length; n++) {
            File file = files[n];
            if (!file.isDirectory()) { // 判断是否为文件夹
                String fileName = file.getName();
                if (fileName.trim().toLowerCase().endsWith(".apk")) { // 先将字符全变成小写再进行判断;
                    MyLog.e(TAG,".apk文件："+fileName);
                    apkList.add(Utils.getFileNameNoEx(fileName));
                }
            }
        }
        return apkList;
    }

    private void mySendMessage(Message message) {
        if (myHandler != null) {
            myHandler.sendMessage(message);
        }
    }

    /**
     * Drops the message silently when setRemoveMessages has already cleared the handler.
     */
    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Only the Context constructor is public, so every builder has a Context; versions and the
     * listener are set with chained calls before build.
     */
    public static class Builder {

        private UpdateAppListener updateApp = null;
        private Context context;
        private VersionInfo versions;

        private Builder() {
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder versions(VersionInfo versions) {
            this.versions = versions;
            return this;
        }

        public Builder monitorUpdateApplication(UpdateAppListener updateApp) {
            this.updateApp = updateApp;
            return this;
        }

        public CheckUpdate build() {
            return new CheckUpdate(this);
        }
    }
}
