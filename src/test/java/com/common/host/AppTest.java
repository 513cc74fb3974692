package com.common.host;

import androidx.core.content.FileProvider;

import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.application.MainApplication;
import com.common.bean.LockDevice;
import com.common.bean.UserInfo;
import com.common.bean.VersionInfo;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.RunStatus;
import com.common.database.DBHelper;
import com.common.mymqtt.MqttManager;
import com.common.tuya.utils.CameraDoorbellManager;
import com.tuya.smart.home.sdk.CloudStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.gateway.Gateway;
import standin.server.LockServer;

/**
 * Base of the app's tests: each test gets a fresh process state. Robolectric gives each test a new
 * Application, but the app's static state lives on in the sandbox, so a new process is modelled by
 * clearing it, with the stand-ins' state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@After
	public void newProcess() throws Exception {
		Gateway.offAll();
		MqttManager.getInstance().release();
		MainApplication.killBySystem = -1;
		RunStatus.userInfo = new UserInfo();
		RunStatus.currentLock = new LockDevice();
		RunStatus.currentHomeId = 0;
		RunStatus.versionInfo = new VersionInfo();
		RunStatus.counStartAcitivty = 0;
		BluetoothLeClass.getInstance().clear();
		ReflectionHelpers.setStaticField(DeviceDetailActivity.class, "lastOptTimestamps", 0L);
		RunStatus.isBackRunning = false;
		RunStatus.timeObtainCode = RunStatus.timeObtainCodeForget = RunStatus.timeBindingCode = RunStatus.timeCancelCode = 0;
		CameraDoorbellManager.getInstance().deInit();
		CloudStandIn.reset();
		// the app's database helper is a singleton: a new process opens the new data directory's file
		DBHelper db = ReflectionHelpers.getStaticField(DBHelper.class, "mInstance");
		if (db != null) {
			db.close();
			ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
		}
		// FileProvider caches its roots statically, and each test has its own file directories
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		Broker.subscribed.clear();
		LockServer.stop();
	}
}
