/*
 * Runs a polling thread that tracks whether the app has any started activities and reacts each
 * time that flips between foreground and background. onCreate takes the Bluetooth adapter and the
 * BLE singleton, then starts a thread that every 500 ms compares the computed state with the
 * shared RunStatus.isBackRunning. Going to the background drops a live BLE link, marks it for
 * reconnection and clears the MQTT rollup callback. Returning to the foreground reconnects to the
 * current lock once, rechecks MQTT and opens CheckStatusActivity. onDestroy clears the loop flag
 * so the thread exits after its current sleep.
 */
package com.common.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.common.R;
import com.common.activity.CheckStatusActivity;
import com.common.application.MainApplication;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.MyLog;

public class BackService extends Service {
    private String TAG = BackService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeClass instance;
    /**
     * Volatile so that the write made by stopMonitorThread on the main thread is seen by the
     * polling thread.
     */
    private volatile boolean runningMonitor = false;
    /**
     * Set only by stopBtConnection and cleared only by startBtConnection, so a reconnect happens
     * only after this service itself dropped the link.
     */
    private static boolean needReconnectBt;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.i(TAG, "-------------BackService onCreate----------");
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        instance = BluetoothLeClass.getInstance();
        startMonitorThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopMonitorThread();
        super.onDestroy();
        MyLog.i(TAG, "-------------BackService onDestroy----------");
    }

    /**
     * 重新连接蓝牙
     */
    private void startBtConnection() {
        // Every check must pass; the flag is cleared before connecting so that a later call, from
        // the screen-on receiver or the next transition, issues no second connect.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && RunStatus.currentLock != null
                && RunStatus.currentLock.getDeviceAddr() != null
                && RunStatus.currentLock.getDeviceAddr().length() > 0
                && instance.getBleStatus() == BluetoothLeClass.BLE_STATUS_DISCONNECT
                && MainApplication.getInstance().hasInstanceOfMainFragmentActivity()
                && needReconnectBt){
            needReconnectBt = false;
            instance.connect(RunStatus.currentLock.getDeviceAddr());
        }
    }

    /**
     * 断开蓝牙连接
     */
    private void stopBtConnection() {
        // Skipped when already disconnected, so needReconnectBt is raised only when there is a
        // link to restore.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && instance.getBleStatus() != BluetoothLeClass.BLE_STATUS_DISCONNECT) {
            needReconnectBt = true;
            instance.clear();
        }
    }

    /**
     * 启动应用运行切换到前台或后台运行监控线程
     */
    private void startMonitorThread(){
        runningMonitor = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (runningMonitor) {
                    boolean run = isThisAppBackground() ? true : false;
                    // Acts only on a change: when the counter drops from 1 to 0, run becomes true
                    // while isBackRunning is still false, so the background branch runs once and
                    // later ticks see equal values and do nothing.
                    if (RunStatus.isBackRunning != run) {
                        if (run) {
                            MyLog.i(TAG, getString(R.string.app_name) + "切换到后台运行");
                            stopBtConnection();
                            MqttManager.getInstance().setRollupMqttCallback(null);
                        } else {
                            MyLog.i(TAG, getString(R.string.app_name) + "切换到前台运行");
                            startBtConnection();
                            MqttManager.getInstance().mqttCheckConnection();
                        }
                        RunStatus.isBackRunning = run;
                        // Opens the status screen only when coming to the foreground and some
                        // activity is on top.
                        if (!RunStatus.isBackRunning
                                && MainApplication.getInstance().getTopActivity() != null){
                            Intent intent = new Intent(BackService.this, CheckStatusActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    // An interrupt is only logged; the loop ends solely when runningMonitor is
                    // false.
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 停止应用运行切换到前台或后台运行监控线程
     */
    private void stopMonitorThread(){
        runningMonitor = false;
    }
    /**
     * 判断当前APP是否在后台运行
     *
     * @return true 在后台运行
     */
    private boolean isThisAppBackground() {
        // True exactly when RunStatus.counStartAcitivty is zero.
        return (RunStatus.counStartAcitivty == 0);
    }

    /**
     * 获得当前应用是否在后台运行
     * @return true 在后台运行
     */
    public static boolean getIsBackRunning() {
        return RunStatus.isBackRunning;
    }

    /**
     * Screen-on tries a reconnect under the same checks as a foreground return; screen-off is only
     * logged.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                MyLog.i(TAG, "screen on");
                startBtConnection();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                MyLog.i(TAG, "screen off");
            }
        }
    };
}
