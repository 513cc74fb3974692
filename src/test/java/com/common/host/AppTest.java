package com.common.host;

import com.common.bean.LockDevice;
import com.common.bean.UserInfo;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.tuya.smart.home.sdk.CloudStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.LockServer;

/**
 * Base of the app's tests: each test gets a fresh process state. Robolectric gives each test a new
 * Application, but the app's static state lives on in the sandbox, so a new process is modelled by
 * clearing it, with the stand-ins' state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@After
	public void newProcess() {
		MqttManager.getInstance().release();
		RunStatus.userInfo = new UserInfo();
		RunStatus.currentLock = new LockDevice();
		RunStatus.currentHomeId = 0;
		RunStatus.counStartAcitivty = 0;
		RunStatus.isBackRunning = false;
		RunStatus.timeObtainCode = RunStatus.timeObtainCodeForget = RunStatus.timeBindingCode = RunStatus.timeCancelCode = 0;
		CloudStandIn.reset();
		LockServer.stop();
	}
}
