/*
 * Shows a QR code that a Tuya camera-type device scans to receive Wi-Fi credentials, then waits
 * for the outcome. initView asks the Tuya SDK for an activation token for RunStatus.currentHomeId.
 * The token callback builds and starts a camera activator, and its onQRCodeSuccess supplies the
 * content drawn into tuyaQRImage. SDK results and Bluetooth events from BlueBaseActivity become
 * messages for MyHadler. On success it forwards everything to DeviceGwSearchModeActivity;
 * otherwise it finishes, or shows a dialog that finishes on OK. onDestroy drops pending messages
 * and stops the activator.
 */
package com.common.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.bean.LockDevice;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * 锁连接配网
 */

public class DeviceConfigTuyaQRActivity extends BlueBaseActivity implements View.OnClickListener {
    public static final String TAG = DeviceConfigTuyaQRActivity.class.getSimpleName();

    /**
     * Codes posted to MyHadler. Success forwards to the search screen, failure finishes at once,
     * and the other two show a dialog whose OK finishes.
     */
    private static final int MSG_TUYA_DEVICE_CONFIG_SUC = 1;//配网成功
    private static final int MSG_TUYA_DEVICE_CONFIG_FAIL = 2;//配网失败
    private static final int MSG_SHOW_NETWORK_BL_OFF = 3;//断开连接
    private static final int MSG_NOTIFICATION_FAIL = 4;//二维码配置超时

    private ImageView tuyaQRImage = null;
    private ImageView codeImage = null;
    private Button okBtn = null;
    private Button backBtn = null;

    private String strSsid = null;
    private String strPassword = null;
    private String gw = null;
    private int hotspotWifi;

    private MyHadler myHadler = null;
    private LockDevice lockDevice;
    private String qrcodeUrl = null;
    private boolean isMode = true;
    private boolean gwTuyaDeviceNo = false;
    private boolean networkBl = false;
    //二维码配网结果回调，断开连接
    private boolean networkBlNo = false;
    //二维码回调配网的设备id
    private String tuYaDeviceId = null;
    /**
     * Token from getActivatorToken, kept so the success path can pass it on as the mTokerQR extra.
     */
    private String mTokerQR;
    /**
     * Created only after a token arrives, so it stays null if the token request fails or has not
     * returned; onDestroy checks for that.
     */
    private ITuyaCameraDevActivator mTuyaActivator;
    /**
     * Shared by the timeout and disconnect dialogs; the one showing is dismissed before another is
     * built, so at most one is open.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config_tuya_qr);
        hotspotWifi = getIntent().getIntExtra("hotspotWifi", 0);
        strSsid = getIntent().getStringExtra("strSsid");
        strPassword = getIntent().getStringExtra("strPassword");
        lockDevice = getIntent().getParcelableExtra("device");
        gw = getIntent().getStringExtra("gw");
        gwTuyaDeviceNo = getIntent().getBooleanExtra("gwTuyaDeviceNo", false);
        networkBl = getIntent().getBooleanExtra("networkBl", false);
        // Created on the main thread, so every message posted here from SDK or Bluetooth callbacks
        // is handled on the main thread. It must exist before initView starts the token request
        // that may post to it.
        myHadler = new MyHadler(this);
        initView();
        // Turns off the base class's disconnect toast flag; this screen reports a disconnect
        // through showNetworkBlOffDialog instead.
        setNeedShowDisConnectToast(false);
    }

    private void initView() {
        tuyaQRImage = (ImageView) findViewById(R.id.image_tuya_qr);
        codeImage = (ImageView) findViewById(R.id.image_code);
        okBtn = (Button) findViewById(R.id.btn_ok);
        backBtn = (Button) findViewById(R.id.btn_back);

        // With divisors 5 and 3 on a 1080x2340 screen, half-height is 1170, so the width is 1080 -
        // 1080/5*2 = 648 and the height is 1170/3 = 390.
        setImageWH(codeImage, 5, 3);

        //生成二维码
        setNetworkQR(this, RunStatus.currentHomeId, strSsid, strPassword, 100);

        okBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    /**
     * Same sizing rule as the QR size below: the smaller of width and half-height, minus twice
     * that value divided by codeWidthNum. The height is half the screen height divided by
     * heightNum.
     */
    private void setImageWH(ImageView img, int codeWidthNum, int heightNum) {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        height = height / 2;

        int halfW;
        if (width < height) {
            halfW = width;
        } else {
            halfW = height;
        }
        int codeW;
        if (width >= height) {
            codeW = height;
        } else {
            codeW = width;
        }
        codeW = codeW - halfW / codeWidthNum * 2;
        int codeH = height / heightNum;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
        layoutParams.width = codeW;
        layoutParams.height = codeH;
        img.setLayoutParams(layoutParams);
    }

    /**
     * Computes only the width part of setImageWH so the QR bitmap can be generated square at that
     * size. With 8 on a 1080x2340 screen: 1080 - 135*2 = 810 pixels.
     */
    private int getQRcodeImageW(int codeWidthNum) {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        height = height / 2;
        int halfW;
        if (width < height) {
            halfW = width;
        } else {
            halfW = height;
        }
        int codeW;
        if (width >= height) {
            codeW = height;
        } else {
            codeW = width;
        }
        codeW = codeW - halfW / codeWidthNum * 2;
        return codeW;
    }

    /**
     * Starts tClass with a single boolean extra stored under the given key.
     */
    private void setIntentStart(Class tClass, boolean b, String tag) {
        Intent intent = new Intent(this, tClass);
        intent.putExtra(tag, b);
        startActivity(intent);
    }

    //获取涂鸦配网token
    private void setNetworkQR(Context context, final long homeId, String ssid, String password, long timeOut) {
        // The token is asynchronous; the activator can only be built once it is returned, which is
        // why startTuyaQR is called from onSuccess.
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId,
                new ITuyaActivatorGetToken() {
                    @Override
                    public void onSuccess(String token) {
                        // Left after onDestroy, the activator would start with nothing to stop it.
                        if (isDestroyed()) {
                            return;
                        }
                        mTokerQR = token;
                        Log.e(TAG, "二维码配网token获取成功：" + token + "\tssid=" + ssid + "\ttimeout=" + timeOut);
                        startTuyaQR(context, ssid, password, token, timeOut);
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        // A token failure shows a toast and posts the failure code, which finishes
                        // the activity without a dialog.
                        showToast(DeviceConfigTuyaQRActivity.this, getString(R.string.set_wifi_fail));
                        Log.e(TAG, "errorCode=" + errorCode + "\t\terrorMsg=" + errorMsg + "\t\thomeId = " + homeId);
                        mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                    }
                }
        );
    }


    /**
     * 启动涂鸦配网二维码
     */
    private void startTuyaQR(Context context, String ssid, String password, String token, long timeOut) {
        // Credentials and token are taken from the caller, not from fields. The listener's three
        // callbacks feed the QR image, the timeout dialog and the success path.
        TuyaCameraActivatorBuilder builder = new TuyaCameraActivatorBuilder()
                .setContext(context)
                .setSsid(ssid)
                .setPassword(password)
                .setToken(token)
                .setTimeOut(timeOut)
                .setListener(new ITuyaSmartCameraActivatorListener() {
                    @Override
                    public void onQRCodeSuccess(String qrcodeUrl) {
                        //qrcodeUrl 内容为想要显示二维码的视图来源
                        try {
                            // The bitmap is generated square at getQRcodeImageW(8), the same size
                            // the view would get from setImageWH with a divisor of 8.
                            Bitmap bm = createQRCode(qrcodeUrl, getQRcodeImageW(8));
                            tuyaQRImage.setImageBitmap(bm);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        //配网失败，提供二维码超时处理
                        MyLog.e(TAG, "配网失败 errorCode = " + errorCode + " errorMsg = " + errorMsg);
                        mySendEmptyMessage(MSG_NOTIFICATION_FAIL);
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        //配网成功，devResp为配成网络后的设备相关bean
                        MyLog.e(TAG, "配网成功");
                        networkBlNo = true;
                        //获取二维码配网回调的设备id
                        tuYaDeviceId = devResp.getDevId();
                        mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_SUC);
                    }
                });
        // createQRCode must precede start: it produces the content handed to onQRCodeSuccess,
        // which is what the device has to scan.
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder);
        //生成配网二维码
        mTuyaActivator.createQRCode();
        //开始监听
        mTuyaActivator.start();
    }

    /**
     * 创建二维码位图
     *
     * @param str    二维码字符串
     * @param widthAndHeight 位图的宽和高（宽高相等）
     * @return 二维码位图
     * @throws WriterException if generate fail
     */
    public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
        //配置参数
        Map<EncodeHintType, Object> hst = new Hashtable<>();
        //字符设置
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        //设置空白边界
        hst.put(EncodeHintType.MARGIN, 0);
        // UTF-8 lets non-ASCII SSIDs and passwords encode. A margin of 0 drops the quiet zone, so
        // the code fills the requested square.
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hst);
        //二维矩阵转为一维像素数组（一直横着排）
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // The dimensions are read back from the matrix rather than assumed from widthAndHeight,
        // and pixels are stored row by row. In an 810-wide matrix, module (3, 2) lands at index
        // 2*810+3 = 1623.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Only dark modules are written, as opaque black. The rest keep the array
                    // default 0, which is fully transparent in ARGB, so the view's background
                    // shows through as the light colour.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        // ARGB_8888 keeps the alpha channel, which the transparent light modules depend on.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Shown when the activator reports an error, including its timeout. The previous dialog is
     * dismissed and dropped first so two never stack.
     */
    private void distrNtworkTimeoutDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        // The only way out is the OK button, which finishes the activity; cancel-on-touch and Back
        // are turned off once the dialog is shown.
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.set_wifi_fail),
                getString(R.string.distr_ntwork_timeout_dialog), getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
        if (!dialog.isShowing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (myHadler != null) {
            // Passing null removes every pending message, so none is handled against a destroyed
            // activity after this point.
            myHadler.removeCallbacksAndMessages(null);
        }
        //停止监听状态
        if (mTuyaActivator != null) {
            // Stops the activator's listening. It is skipped when the token never arrived and no
            // activator was built.
            mTuyaActivator.onDestroy();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        // Called for Bluetooth replies parsed by BlueProfileBackData. Only the set-Wi-Fi-mode
        // result is acted on here, and its payload comes from the inherited data array.
        byte blueDataType = BlueProfileBackData.getInstance().getDataType();
        // 其他详细见协议
        MyLog.i(TAG, "配网状态==" + blueDataType);
        if (ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE_RESULT == blueDataType) {
            MyLog.i(TAG, "配网状态值==" + Arrays.toString(data));
            if (data.length > 0) {
                // A first byte of 0 means the lock rejected the mode and the screen finishes. Any
                // other value, or an empty array, is ignored, and the QR flow keeps waiting.
                if (data[0] == 0) {
                    mySendEmptyMessage(MSG_TUYA_DEVICE_CONFIG_FAIL);
                }
            }
        }
    }

    //断开连接时处理
    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        // Routed through the handler so the dialog is built on the main thread.
        mySendEmptyMessage(MSG_SHOW_NETWORK_BL_OFF);
    }

    /**
     * 断开连接
     */
    private void showNetworkBlOffDialog() {
        // Unlike the timeout dialog, the field is not nulled here; it is replaced on the next
        // statement anyway.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = DialogUtils.get1ButtonDialog(this, getString(R.string.tip),
                getString(R.string.rewiring_network),
                getString(R.string.ok), new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void mySendMessage(Message m) {
        if (myHadler != null) {
            myHadler.sendMessage(m);
        }
    }

    /**
     * Posting is skipped if the handler is absent, so callbacks arriving before onCreate sets it
     * are dropped.
     */
    private void mySendEmptyMessage(int msg) {
        if (myHadler != null) {
            myHadler.sendEmptyMessage(msg);
        }
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * in memory.
     */
    private static class MyHadler extends Handler {
        WeakReference<DeviceConfigTuyaQRActivity> activityRef = null;

        public MyHadler(DeviceConfigTuyaQRActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the activity has been collected, the message is dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TUYA_DEVICE_CONFIG_SUC:
                    activityRef.get().isMode = false;
                    Intent intentSuc = new Intent(activityRef.get(), DeviceGwSearchModeActivity.class);
                    intentSuc.putExtra("hotspotWifi", activityRef.get().hotspotWifi);
                    intentSuc.putExtra("strSsid", activityRef.get().strSsid);
                    intentSuc.putExtra("strPassword", activityRef.get().strPassword);
                    intentSuc.putExtra("device", activityRef.get().lockDevice);
                    intentSuc.putExtra("gw", activityRef.get().gw);
                    intentSuc.putExtra("mTokerQR", activityRef.get().mTokerQR);
                    intentSuc.putExtra("gwTuyaDeviceNo", activityRef.get().gwTuyaDeviceNo);
                    //智能锁是否已配置网络
                    intentSuc.putExtra("networkBl", activityRef.get().networkBl);
                    //二维码配网回调的结果
                    if (activityRef.get().networkBlNo) {
                        MyLog.e(TAG, "networkBlNo = " + activityRef.get().networkBlNo + " tuYaDeviceId" + activityRef.get().tuYaDeviceId);
                        intentSuc.putExtra("networkBlNo", activityRef.get().networkBlNo);
                        intentSuc.putExtra("tuYaDeviceId", activityRef.get().tuYaDeviceId);
                    }
                    activityRef.get().startActivity(intentSuc);
                    // Finished so Back from the search screen does not reopen this QR page.
                    activityRef.get().finish();
                    break;
                case MSG_TUYA_DEVICE_CONFIG_FAIL:
                    // Failure ends the screen directly, returning to whatever started it.
                    activityRef.get().isMode = true;
                    activityRef.get().finish();
                    break;
                case MSG_SHOW_NETWORK_BL_OFF:
                    activityRef.get().showNetworkBlOffDialog();
                    break;
                case MSG_NOTIFICATION_FAIL:
                    //配网超时提示
                    activityRef.get().distrNtworkTimeoutDialog();
                    break;
            }
        }
    }
}
