package com.common.host;

import androidx.core.content.FileProvider;

import com.common.application.MainApplication;
import com.common.bean.LockDevice;
import com.common.bean.UserInfo;
import com.common.bean.VersionInfo;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.tuya.smart.home.sdk.CloudStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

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
		MainApplication.killBySystem = -1;
		RunStatus.userInfo = new UserInfo();
		RunStatus.currentLock = new LockDevice();
		RunStatus.currentHomeId = 0;
		RunStatus.versionInfo = new VersionInfo();
		RunStatus.counStartAcitivty = 0;
		RunStatus.timeObtainCode = RunStatus.timeObtainCodeForget = RunStatus.timeBindingCode = RunStatus.timeCancelCode = 0;
		CloudStandIn.reset();
		forgetFileProviderRoots();
		LockServer.stop();
	}

	/** FileProvider caches its roots statically, and each test has its own file directories. */
	private static void forgetFileProviderRoots() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
