/*
 * Handles the last step of sign-up or password reset: the user enters a new password twice, and
 * the screen sends it with the account and verification code that the previous screen passed in.
 * On submit, regist or forgetPsd posts the form on a worker thread and copies the returned user
 * fields into the shared RunStatus.userInfo and preferences. It then runs LoginThread on another
 * thread, which logs in, fetches the linked Tuya credentials and device list, and logs into the
 * Tuya SDK. Results reach the UI thread as MyHandler messages: success stores the credentials,
 * starts MQTT and opens MainFragmentActivity, and failure shows a toast. The handler exists from
 * onCreate until onDestroy, and messages sent outside that window are dropped.
 */
package com.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.common.R;
import com.common.bean.TuyaHjjdDevBean;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Introduction： 注册界面
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = RegistActivity.class.getSimpleName();

    /**
     * Message codes shared by regist, forgetPsd and LoginThread. MSG_REGIST_FAIL is used in both
     * modes because sign-up and password reset report through the same handler.
     */
    private static final int MSG_REGIST_SUC = 1;  //注册成功
    private static final int MSG_REGIST_FAIL = 2;  //注册失败

    /**
     * Set by the launching screen. True sends the password to the reset endpoint in forgetPsd,
     * false sends it to sign-up in regist, and doBack passes the value back unchanged.
     */
    private boolean isFromForgotPsd;
    /**
     * Bound in initView; each eye button toggles masking of the password field that goes with it.
     */
    private Button backBtn;
    private Button registBtn;
    private Button eye1Btn;
    private Button eye2Btn;
    private EditText psdEt;
    private EditText againPsdEt;

    /**
     * account and verCode arrive as intent extras and are posted with the form. psd is read from
     * the first field on submit, then read later by the worker threads and by the success handler.
     */
    private String account;
    private String verCode;
    private String psd;

    /**
     * Null before onCreate and after onDestroy. mySendMessage and mySendEmptyMessage check it, so
     * worker threads that finish late post nothing.
     */
    private MyHandler myHandler = null;

    /**
     * Bound to the main thread's looper and holds the activity only weakly, so a pending network
     * thread does not keep a closed screen reachable through this handler.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RegistActivity> activityRef = null;

        public MyHandler(RegistActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is ignored. Every message
            // dismisses the waiting dialog shown on submit, whatever its kind.
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().dismissWaitingDialog();
            switch (msg.what) {
                case MSG_REGIST_SUC:
                    activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.suc));

                    // Stores the password just typed and marks the user as logged in, both in
                    // memory and in preferences, before deciding where the account goes.
                    RunStatus.userInfo.psd = activityRef.get().psd;
                    SpUtils.setPsd(activityRef.get(), activityRef.get().psd);
                    SpUtils.setLoginStatus(activityRef.get(), true);
                    // The entered account is filed as account when userInfo.account (set from the
                    // server's mobile field by regist, forgetPsd and LoginThread) is non-empty and
                    // not the literal text null. Otherwise it is filed as email. For example, if
                    // no reply carried mobile and userInfo.account is empty, the typed text is
                    // saved as the email.
                    if (RunStatus.userInfo.account != null && RunStatus.userInfo.account.length() > 0 && !RunStatus.userInfo.account.equals("null")) {
                        RunStatus.userInfo.account = activityRef.get().account;
                        SpUtils.setAccount(activityRef.get(), activityRef.get().account);
                        MyLog.i(activityRef.get().TAG, "登录MQTT服务器 account = " + RunStatus.userInfo.account);
                    } else {
                        RunStatus.userInfo.email = activityRef.get().account;
                        SpUtils.setEmail(activityRef.get(), activityRef.get().account);
                        MyLog.i(activityRef.get().TAG, "登录MQTT服务器 email = " + RunStatus.userInfo.email);
                    }
                    // MQTT is started with the entered account, whichever field it was filed under
                    // above.
                    MqttManager.getInstance().init(activityRef.get().account);

                    // Clears the stored code request times and code accounts of both the sign-up
                    // flow and the forgot-password flow after a successful finish.
                    RunStatus.timeObtainCode = 0;
                    RunStatus.accountCode = null;
                    RunStatus.timeObtainCodeForget = 0;
                    RunStatus.accountCodeForget = null;

                    // This screen finishes after opening the main screen, so pressing back there
                    // does not return here.
                    MainFragmentActivity.startThisActivity(activityRef.get(), null, false, false, false);
                    activityRef.get().finish();
                    break;

                case MSG_REGIST_FAIL:
                    // arg1 holds the server's code, -1 for an empty reply or -2 for a malformed
                    // one, and these are mapped through ErrorCode. An arg1 of 0 comes from
                    // mySendEmptyMessage in LoginThread's Tuya and extra-info failures and shows
                    // the generic server error text.
                    if (msg.arg1 != 0) {
                        activityRef.get().showToast(activityRef.get(), ErrorCode.getHttpErrorString(activityRef.get(), msg.arg1));
                    } else {
                        activityRef.get().showToast(activityRef.get(), activityRef.get().getString(R.string.server_error));
                    }
                    break;
            }

        }
    }


    /**
     * Builds the launch intent. The extra keys isFromForgotPsd, acc and verCode must match the
     * ones onCreate reads.
     */
    public static void startActivity(Activity activity, boolean isFromForgotPsd, String account, String verCode) {
        Intent intent = new Intent(activity, RegistActivity.class);
        intent.putExtra("isFromForgotPsd", isFromForgotPsd);
        intent.putExtra("acc", account);
        intent.putExtra("verCode", verCode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_regist);

        // Missing extras leave the mode as sign-up and leave account and verCode null; a null
        // account is then put into the form map as it is.
        isFromForgotPsd = getIntent().getBooleanExtra("isFromForgotPsd", false);
        account = getIntent().getStringExtra("acc");
        verCode = getIntent().getStringExtra("verCode");

        initView();

        // The no-argument Handler constructor binds to the looper of the current thread, which
        // here is the main thread.
        myHandler = new MyHandler(this);
    }

    /**
     * Looks up the six views of activity_regist and routes all four buttons to onClick.
     */
    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        registBtn = (Button) findViewById(R.id.btn_regist);
        eye1Btn = (Button) findViewById(R.id.btn_eye1);
        eye2Btn = (Button) findViewById(R.id.btn_eye2);
        psdEt = (EditText) findViewById(R.id.et_psd);
        againPsdEt = (EditText) findViewById(R.id.et_psd_again);

        backBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        eye1Btn.setOnClickListener(this);
        eye2Btn.setOnClickListener(this);
    }

    /**
     * Posts the sign-up form on a new thread so the network call stays off the main thread. A
     * success reply fills RunStatus.userInfo and preferences, then hands off to LoginThread; every
     * other result is reported as MSG_REGIST_FAIL.
     */
    private void regist() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("user", account);
                paramsMap.put("password", psd);
                paramsMap.put("captcha", verCode);
                // company_id is sent as the fixed value 2, the same value LoginThread sends.
                paramsMap.put("company_id", "2");
                String str = HttpsUtils.sendPostResquest(RegistActivity.this, "/iot/signup", paramsMap, "UTF-8");
                // A null or empty reply is treated as a network failure and reported with arg1 -1
                // in the last else.
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {
                            if ("success".equals(jsonObject.getString("status"))) {
                                // On success the user object is required: if it is missing,
                                // getJSONObject throws and the JSONException branch reports -2.
                                // Each field below is optional and copied only when present. Note
                                // that allowshare is read under that spelling here, while
                                // LoginThread reads allow_share.
                                JSONObject userObj = jsonObject.getJSONObject("user");
                                if (userObj.has("id")) {
                                    RunStatus.userInfo.id = userObj.getInt("id");
                                }
                                if (userObj.has("mobile")) {
                                    RunStatus.userInfo.account = userObj.getString("mobile");
                                    SpUtils.setAccount(RegistActivity.this, RunStatus.userInfo.account);
                                }
                                if (userObj.has("city")) {
                                    RunStatus.userInfo.city = userObj.getString("city");
                                    SpUtils.setCity(RegistActivity.this, RunStatus.userInfo.city);
                                }
                                if (userObj.has("email")) {
                                    RunStatus.userInfo.email = userObj.getString("email");
                                    SpUtils.setEmail(RegistActivity.this, RunStatus.userInfo.email);
                                }
                                if (userObj.has("device_count")) {
                                    RunStatus.userInfo.deviceCount = userObj.getInt("device_count");
                                }
                                if (userObj.has("allowshare")) {
                                    RunStatus.userInfo.allowshare = userObj.getBoolean("allowshare");
                                }
                                if (userObj.has("user_devices")) {
                                    JSONArray deviceArr = userObj.getJSONArray("user_devices");
                                    HttpsUtils.parseUserdevicelist(RegistActivity.this, deviceArr);
                                }

                                // Login runs on its own thread, and this thread ends right after
                                // starting it. The final result comes back through the handler
                                // from LoginThread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        LoginThread(account, psd);
                                    }
                                }.start();

                            } else {
                                if (jsonObject.has("code")) {
                                    // The code is read as a string and parsed with
                                    // Integer.valueOf. For example, code "1003" becomes arg1 1003.
                                    // A non-numeric code throws NumberFormatException, which the
                                    // generic catch below reports as -2.
                                    int httpErrorCode = Integer.valueOf(jsonObject.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_REGIST_FAIL;
                                    msg.arg1 = httpErrorCode;
                                    mySendMessage(msg);
                                } else {
                                    // -2 marks a reply that parsed but lacked a field the flow
                                    // needs.
                                    MyLog.e(TAG, "https请求为返回code字段");
                                    Message msg = new Message();
                                    msg.what = MSG_REGIST_FAIL;
                                    msg.arg1 = -2;
                                    mySendMessage(msg);
                                }
                            }
                        } else {
                            // A reply without status is handled like a malformed one.
                            MyLog.e(TAG, "https请求为返回status字段");
                            Message msg = new Message();
                            msg.what = MSG_REGIST_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.arg1 = -1;
                    msg.what = MSG_REGIST_FAIL;
                    mySendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Same flow as regist, but against the password reset endpoint: the new password goes under
     * new_password and no company_id is sent. Unlike regist, a success reply without a user object
     * is accepted and login still starts.
     */
    private void forgetPsd() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("user", account);
                paramsMap.put("new_password", psd);
                paramsMap.put("captcha", verCode);
                String str = HttpsUtils.sendPostResquest(RegistActivity.this, "/iot/forget_pwd", paramsMap, "UTF-8");
                if (str != null && str.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("status")) {
                            if ("success".equals(jsonObject.getString("status"))) {
                                if (jsonObject.has("user")) {
                                    JSONObject userObj = jsonObject.getJSONObject("user");
                                    if (userObj.has("id")) {
                                        RunStatus.userInfo.id = userObj.getInt("id");
                                    }
                                    if (userObj.has("mobile")) {
                                        RunStatus.userInfo.account = userObj.getString("mobile");
                                        SpUtils.setAccount(RegistActivity.this, RunStatus.userInfo.account);
                                    }
                                    if (userObj.has("city")) {
                                        RunStatus.userInfo.city = userObj.getString("city");
                                        SpUtils.setCity(RegistActivity.this, RunStatus.userInfo.city);
                                    }
                                    if (userObj.has("email")) {
                                        RunStatus.userInfo.email = userObj.getString("email");
                                        SpUtils.setEmail(RegistActivity.this, RunStatus.userInfo.email);
                                    }
                                    if (userObj.has("device_count")) {
                                        RunStatus.userInfo.deviceCount = userObj.getInt("device_count");
                                    }
                                    if (userObj.has("allowshare")) {
                                        RunStatus.userInfo.allowshare = userObj.getBoolean("allowshare");
                                    }
                                    if (userObj.has("user_devices")) {
                                        JSONArray deviceArr = userObj.getJSONArray("user_devices");
                                        HttpsUtils.parseUserdevicelist(RegistActivity.this, deviceArr);
                                    }
                                }
                                // Login uses the new password, so a successful reset signs the
                                // user straight in.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        LoginThread(account, psd);
                                    }
                                }.start();

                            } else {
                                // Failure replies are decoded the same way as in regist: a numeric
                                // code goes to arg1, and anything else gives -2.
                                if (jsonObject.has("code")) {
                                    int httpErrorCode = Integer.valueOf(jsonObject.getString("code"));
                                    Message msg = new Message();
                                    msg.what = MSG_REGIST_FAIL;
                                    msg.arg1 = httpErrorCode;
                                    mySendMessage(msg);
                                } else {
                                    MyLog.e(TAG, "https请求为返回code字段");
                                    Message msg = new Message();
                                    msg.what = MSG_REGIST_FAIL;
                                    msg.arg1 = -2;
                                    mySendMessage(msg);
                                }
                            }
                        } else {
                            MyLog.e(TAG, "https请求为返回status字段");
                            Message msg = new Message();
                            msg.what = MSG_REGIST_FAIL;
                            msg.arg1 = -2;
                            mySendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = MSG_REGIST_FAIL;
                        msg.arg1 = -2;
                        mySendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.arg1 = -1;
                    msg.what = MSG_REGIST_FAIL;
                    mySendMessage(msg);
                }
            }
        }.start();
    }


    /**
     * Tells, by linear scan, whether a Tuya home id belongs to any device in tuyaHjjdDevBeans.
     * LoginThread rebuilds that list before the Tuya login starts, so the list is set when the
     * home-list callback calls this. An empty list gives false for every home.
     */
    private boolean isActivieHomeId(long tuyaHomeId) {
        for (TuyaHjjdDevBean tuyaHjjdDevBean : RunStatus.userInfo.tuyaHjjdDevBeans) {
            if (tuyaHjjdDevBean.tuyaHomeId == tuyaHomeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs into the app server and then into the Tuya SDK, blocking the calling worker thread for
     * two HTTP requests. Success is never posted directly: it is posted from the Tuya callbacks
     * with mySendEmptyMessage. Server failures that carry a code are written into msg and posted
     * once at the end.
     */
    private void LoginThread(String acc, String pwd) {
        String str = null;
        String status = null;
        String platformId = "1";
        String clientType = "2";
        // msg.what starts at 0 and is set only on the failure paths that carry a code. The final
        // check posts msg only in that case, because every other path posts its own message,
        // either directly or from a Tuya callback.
        Message msg = Message.obtain();
        try {
            HashMap<String, String> paramsMap = new HashMap<>();
            if (acc != null) {
                paramsMap.put("user", acc);
            }

            paramsMap.put("password", pwd);
            // push, platform_id and company_id are fixed values sent as given. info describes the
            // device as manufacturer:model:Android release, taken from android.os.Build.
            paramsMap.put("push", clientType);
            paramsMap.put("company_id", "2");
            paramsMap.put("platform_id", platformId);
            paramsMap.put("info", Build.MANUFACTURER + ":" + Build.MODEL + ":Android " + Build.VERSION.RELEASE);
            str = HttpsUtils.sendPostResquest(this, "/iot/login", paramsMap, "UTF-8");
            // the response carries the login token, so only its length is logged
            MyLog.i(TAG, "str length-->" + (str == null ? 0 : str.length()));
            if (str != null && str.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // getString throws when status is missing; the inner catch then leaves status
                    // null, which falls to the final else and reports -2. Because status is
                    // assigned before the user fields are read, a parse error among those fields
                    // still leaves status as success, and the flow continues with the fields
                    // copied so far.
                    status = jsonObject.getString("status");
                    if ("success".equals(status)) {
                        JSONObject userObj = jsonObject.getJSONObject("user");
                        if (userObj.has("id")) {
                            RunStatus.userInfo.id = userObj.getInt("id");
                        }
                        if (userObj.has("mobile")) {
                            RunStatus.userInfo.account = userObj.getString("mobile");
                        }
                        if (userObj.has("city")) {
                            RunStatus.userInfo.city = userObj.getString("city");
                        }
                        if (userObj.has("email")) {
                            RunStatus.userInfo.email = userObj.getString("email");
                        }
                        if (userObj.has("device_count")) {
                            RunStatus.userInfo.deviceCount = userObj.getInt("device_count");
                        }
                        if (userObj.has("allow_share")) {
                            RunStatus.userInfo.allowshare = userObj.getBoolean("allow_share");
                        }
                        if (userObj.has("user_devices")) {
                            JSONArray deviceArr = userObj.getJSONArray("user_devices");
                            HttpsUtils.parseUserdevicelist(this, deviceArr);
                        }
                        // hasNewShare depends only on whether an event key is present, not on its
                        // value.
                        if (userObj.has("event")) {
                            RunStatus.userInfo.hasNewShare = true;
                        } else {
                            RunStatus.userInfo.hasNewShare = false;
                        }
                        // The login token is kept in memory only. Unlike regist, this method
                        // writes none of these user fields to preferences.
                        if (userObj.has("token")) {
                            RunStatus.userInfo.loginToken = userObj.getString("token");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The second request is made only after a successful login and fetches the linked Tuya
            // credentials and device list. A reply that is empty or not success posts
            // MSG_REGIST_FAIL with arg1 0.
            if ("success".equals(status)) {
                HashMap<String, String> paramsExtraInfoGet = new HashMap<>();
                paramsExtraInfoGet.put("type", "tuya");
                String strExtraInfoGet = HttpsUtils.sendPostResquest(this, "/iot/extra_info_get", paramsExtraInfoGet, "UTF-8");
                // the response carries the tuya password, so only its length is logged
                MyLog.i(TAG, "strExtraInfoGet length-->" + (strExtraInfoGet == null ? 0 : strExtraInfoGet.length()));
                if (strExtraInfoGet != null && strExtraInfoGet.length() > 0) {
                    JSONObject jsonObjectExtraInfoGet = new JSONObject(strExtraInfoGet);
                    if ("success".equals(jsonObjectExtraInfoGet.getString("status"))) {
                        RunStatus.userInfo.tuyaAcc = jsonObjectExtraInfoGet.getString("tuya_user");
                        RunStatus.userInfo.tuyaPsd = jsonObjectExtraInfoGet.getString("tuya_pwd");
                        // The device list is replaced, not merged, so isActivieHomeId sees only
                        // this login's devices. A missing devicelist key makes getJSONArray throw,
                        // which is reported below as -2 after the credentials are already set.
                        RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();
                        JSONArray devicelist = jsonObjectExtraInfoGet.getJSONArray("devicelist");
                        for (int i = 0; devicelist != null && i < devicelist.length(); i++) {
                            TuyaHjjdDevBean tuyaHjjdDevBean = new TuyaHjjdDevBean();
                            // sn and tuya_rotation_angle are required in each entry and throw if
                            // absent, which ends the flow with -2. tuya_device may be absent and
                            // then gives null.
                            tuyaHjjdDevBean.sn = devicelist.getJSONObject(i).getString("sn");
                            if (devicelist.getJSONObject(i).has("tuya_device")) {
                                tuyaHjjdDevBean.tuyaDevId = devicelist.getJSONObject(i).getString("tuya_device");
                            } else {
                                tuyaHjjdDevBean.tuyaDevId = null;
                            }
                            // The home id has three cases: present and non-null is read as a long;
                            // present but JSON null leaves the field as the bean was built; absent
                            // sets 0. For example, {"tuya_home_id": 123} gives 123 and a missing
                            // key gives 0.
                            if (devicelist.getJSONObject(i).has("tuya_home_id")) {
                                if (!devicelist.getJSONObject(i).isNull("tuya_home_id")) {
                                    tuyaHjjdDevBean.tuyaHomeId = devicelist.getJSONObject(i).getLong("tuya_home_id");
                                }
                            } else {
                                tuyaHjjdDevBean.tuyaHomeId = 0;
                            }
                            tuyaHjjdDevBean.angle = devicelist.getJSONObject(i).getInt("tuya_rotation_angle");
                            MyLog.i("tuyaDevId", TAG + "\t\tbean.sn" + tuyaHjjdDevBean.sn + "\t\ttuyaDevId-->" + tuyaHjjdDevBean.tuyaDevId);

                            RunStatus.userInfo.tuyaHjjdDevBeans.add(tuyaHjjdDevBean);
                        }

                        // Logs into, or registers, the Tuya account with the fetched credentials;
                        // the first argument and the boolean are passed as given. The result
                        // arrives in the callbacks below, which post the handler message.
                        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", RunStatus.userInfo.tuyaAcc, RunStatus.userInfo.tuyaPsd, false, new IUidLoginCallback() {
                            @Override
                            public void onSuccess(User user, long homeId) {
                                MyLog.i(TAG, "tuya homeId=" + homeId);
                                // Homes are reconciled only while no current home is chosen;
                                // otherwise success is posted at once.
                                if (RunStatus.currentHomeId == 0) {
                                    TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
                                        @Override
                                        public void onSuccess(List<HomeBean> homeBeanList) {
                                            // Each listed home that holds a device from this
                                            // account becomes the current home, so with several
                                            // matches the last one in the list wins. Its details
                                            // are then requested, and only an error is logged. A
                                            // home with no such device is dismissed when its
                                            // status is 2.
                                            for (HomeBean homeBean : homeBeanList) {
                                                if (isActivieHomeId(homeBean.getHomeId())) {
                                                    RunStatus.currentHomeId = homeBean.getHomeId();
                                                    TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).getHomeDetail(new ITuyaHomeResultCallback() {
                                                        @Override
                                                        public void onSuccess(HomeBean bean) {

                                                        }

                                                        @Override
                                                        public void onError(String errorCode, String errorMsg) {
                                                            MyLog.e(TAG, "TUYA 获取家庭详细信息失败！！！！errorCode=" + errorCode + ",error=" + errorMsg);
                                                        }
                                                    });
                                                } else {
                                                    if (homeBean.getHomeStatus() == 2) {
                                                        TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).dismissHome(new IResultCallback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                MyLog.i(TAG, "tuya 删除家庭成功");
                                                            }

                                                            @Override
                                                            public void onError(String code, String error) {
                                                                MyLog.e(TAG, "tuya删除家庭失败");
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            // Success is posted after the loop without waiting for
                                            // the detail or dismiss calls, whose results go only
                                            // to the log.
                                            mySendEmptyMessage(MSG_REGIST_SUC);
                                        }

                                        @Override
                                        public void onError(String errorCode, String error) {
                                            MyLog.e(TAG, "TUYA 获取家庭列表失败！！！！errorCode=" + errorCode + ",error=" + error);
                                            // Failing to list the homes does not fail the sign-in;
                                            // the user still proceeds as successful.
                                            mySendEmptyMessage(MSG_REGIST_SUC);
                                        }
                                    });

                                } else {
                                    mySendEmptyMessage(MSG_REGIST_SUC);
                                }
                            }

                            @Override
                            public void onError(String code, String error) {
                                MyLog.e(TAG, "tuya 注册失败，错误码 code:" + code + ",错误信息：" + error);
                                // A Tuya login error fails the whole flow with arg1 0, so the user
                                // sees the generic server error text.
                                mySendEmptyMessage(MSG_REGIST_FAIL);
                            }
                        });
                    } else {
                        mySendEmptyMessage(MSG_REGIST_FAIL);
                    }
                } else {
                    mySendEmptyMessage(MSG_REGIST_FAIL);
                }
            } else if ("failure".equals(status)) {
                JSONObject jsonObjectFailure = new JSONObject(str);
                try {
                    int errorCode = jsonObjectFailure.getInt("code");
                    msg.what = MSG_REGIST_FAIL;
                    msg.arg1 = errorCode;
                } catch (Exception e) {
                    msg.what = MSG_REGIST_FAIL;
                    msg.arg1 = -2;
                }
            } else {
                // Covers a null status, as after an empty reply or a reply without status. So an
                // empty login reply reports -2 here, not the -1 that regist uses.
                msg.what = MSG_REGIST_FAIL;
                msg.arg1 = -2;
            }
        } catch (Exception e) {
            // Any exception from either request, or from parsing the extra-info reply, ends here
            // as -2.
            msg.what = MSG_REGIST_FAIL;
            msg.arg1 = -2;
            e.printStackTrace();
        }


        if (msg.what != 0) {
            mySendMessage(msg);
        }
    }


    /**
     * Posts through the handler only while it exists. After onDestroy sets it to null, results
     * from worker threads are dropped and the Message is never sent.
     */
    private void mySendMessage(Message msg) {
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Sends a message with arg1 0, which the handler shows as the generic server error text when
     * the message is a failure.
     */
    private void mySendEmptyMessage(int what) {
        if (myHandler != null) {
            myHandler.sendEmptyMessage(what);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Dismisses the dialog and clears every pending message before dropping the handler, so a
     * queued success cannot open the main screen after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        doBack();
    }


    /**
     * Both the back key and the back button reopen the code-input screen with the same mode,
     * account and code, then finish this screen, so the user can change the code without retyping
     * the account.
     */
    private void doBack() {
        RegistInputVerCodeActivity.startActivity(this, isFromForgotPsd, account, verCode);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                doBack();
                break;
            case R.id.btn_eye1:
                // Only the exact visible-password type switches back to hidden; any other type,
                // including the layout's initial one, switches to visible. The sum TYPE_CLASS_TEXT
                // + TYPE_TEXT_VARIATION_PASSWORD equals their bitwise or, 0x01 + 0x80 = 0x81,
                // because the bits do not overlap.
                if (psdEt.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    psdEt.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eye1Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    psdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eye1Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.btn_eye2:
                // Same toggle for the confirmation field and its own eye button.
                if (againPsdEt.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    againPsdEt.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eye2Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_closed));
                } else {
                    againPsdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eye2Btn.setBackground(getResources().getDrawable(R.mipmap.eyes_open));
                }
                break;
            case R.id.btn_regist:
                // Nothing is sent without a network connection, and the passwords are read only
                // after this check passes.
                boolean isHaveInternet = Utils.IsHaveInternet(this);
                if (isHaveInternet) {
                    psd = psdEt.getText().toString();
                    String againPsd = againPsdEt.getText().toString();
                    if (psd != null && againPsd != null) {
                        // The checks run in order: the two entries must match, then the password
                        // must be 6 to 16 word characters (letters, digits or underscore). For
                        // example, abc12 fails on length and abc-1234 fails on the hyphen, while
                        // abc_1234 passes.
                        if (!psd.equals(againPsd)) {
                            showToast(this, getString(R.string.new_pas_error));
                        } else if (!psd.matches("^\\w{6,16}$")) {
                            showToast(this, getString(R.string.match_pass));
                        } else {
                            // The handler dismisses this dialog on the first message it handles,
                            // whether success or failure.
                            showWaitingDialog();
                            if (isFromForgotPsd) {
                                forgetPsd();
                            } else {
                                regist();
                            }
                        }
                    } else {
                        showToast(RegistActivity.this, getString(R.string.enter_pass));
                    }
                } else {
                    showToast(RegistActivity.this, getString(R.string.net_unavailable));
                }
                break;
        }
    }
}
