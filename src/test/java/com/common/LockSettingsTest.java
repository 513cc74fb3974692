package com.common;

import static com.common.BluetoothLockTest.MAC;
import static com.common.BluetoothLockTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.common.activity.BlueBaseActivity;
import com.common.activity.bluetoothlock.LockBodySettingsActivity;
import com.common.config.ConstantValue;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;

import standin.lock.BleLock;

/** The Bluetooth lock's settings screens change the lock's settings, and the menu shows them when read again. */
public class LockSettingsTest extends AppTest {

	@Before
	public void phone() {
		new BluetoothLockTest().phone();
	}

	/** Binds the lock, opens its detail screen and from there the Bluetooth settings menu. */
	static Activity menu(BleLock lock) {
		click(BluetoothLockTest.detail(BluetoothLockTest.bound(lock)), R.id.rl_lock_bluetooth);
		return AppHost.follow();
	}

	/** The menu's lock-body row: the app reads every setting from the lock, then shows the lock-body screen. */
	static Activity body(Activity menu) {
		click(menu, R.id.rl_lock_body);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof LockBodySettingsActivity, 5000));
		return AppHost.top();
	}

	/** Clicks a view and waits for the lock's answer. */
	static void send(Activity screen, int id) {
		click(screen, id);
		assertTrue(AppHost.waitFor(() -> !((BlueBaseActivity) screen).pd.isShowing(), 5000));
	}

	/** Opens a row of the lock-body screen; once the screen has read what it shows from the lock. */
	static Activity open(Activity body, int row) {
		click(body, row);
		Activity screen = AppHost.follow();
		assertTrue(AppHost.waitFor(() -> !((BlueBaseActivity) screen).pd.isShowing(), 5000));
		return screen;
	}

	/** Opens a row, clicks the given choices and OK; the screen closes once the lock took it. */
	static void choose(Activity body, int row, int... choices) {
		Activity screen = open(body, row);
		for (int id : choices) {
			click(screen, id);
		}
		click(screen, R.id.btn_ok);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == body, 5000));
	}

	/** Back to the menu, which reads the settings again. */
	static Activity again(Activity body) {
		click(body, R.id.btn_back);
		return body(AppHost.follow());
	}

	static boolean checked(Activity screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	/** Opens a row, tells whether the given choice shows as checked, and goes back. */
	static boolean shown(Activity body, int row, int id) {
		Activity screen = open(body, row);
		boolean checked = checked(screen, id);
		click(screen, R.id.btn_back);
		AppHost.follow();
		return checked;
	}

	@Test
	public void lockBodySwitchesReachTheLockAndShowWhenReadAgain() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		lock.feature = ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_FACE_MASK | ConstantValue.FEATURE_BODY_SENSOR;   // lock type 0 (keep-open)
		lock.pick = 1;
		Activity menu = menu(lock);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_psd).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_face).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.rl_card).getVisibility());
		Activity body = body(menu);
		assertTrue(checked(body, R.id.switch_pick));
		assertEquals(View.GONE, body.findViewById(R.id.rl4).getVisibility());   // self-firing: not on lock type 0

		send(body, R.id.switch_psd_multi);
		send(body, R.id.switch_body_sensor);
		send(body, R.id.switch_pick);
		send(body, R.id.switch_keep_open);
		assertEquals(1, lock.psdMulti);
		assertEquals(0, lock.bodySensor);
		assertEquals(0, lock.pick);
		assertEquals(1, lock.keepOpen);
		assertEquals(0, SpUtils.getPickStatus(body));   // keep-open is stored under its own key
		assertEquals(1, SpUtils.getKeepOpen(body));

		lock.face = 0;   // changed at the lock
		body = again(body);
		assertTrue(checked(body, R.id.switch_psd_multi));
		assertFalse(checked(body, R.id.switch_body_sensor));
		assertFalse(checked(body, R.id.switch_face));
		assertFalse(checked(body, R.id.switch_pick));
		assertTrue(checked(body, R.id.switch_keep_open));
	}

	@Test
	public void singleChoiceScreensSetTheLockAndShowWhenReadAgain() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		Activity body = body(menu(lock));
		choose(body, R.id.rl_auto_lock, R.id.rbtn_2);
		choose(body, R.id.rl_inclined_tongue_release, R.id.btn_add, R.id.btn_add);
		choose(body, R.id.rl_inclined_tongue_reset_time, R.id.btn_reduce);
		choose(body, R.id.rl_rotation_direction, R.id.rbtn_2);
		choose(body, R.id.rl_sound_level, R.id.rbtn_4);
		choose(body, R.id.rl_motorTorque, R.id.rbtn_4);
		assertEquals(30, lock.autoLock);
		assertEquals(5, lock.releaseLevel);   // 300 → 500 mils
		assertEquals(2, lock.resetTime);      // 200 → 100 mils
		assertEquals(1, lock.direction);
		assertEquals(3, lock.sound);
		assertEquals(2, lock.torque);

		body = again(body);
		assertTrue(shown(body, R.id.rl_auto_lock, R.id.rbtn_2));
		assertTrue(shown(body, R.id.rl_rotation_direction, R.id.rbtn_2));
		assertTrue(shown(body, R.id.rl_sound_level, R.id.rbtn_4));
		assertTrue(shown(body, R.id.rl_motorTorque, R.id.rbtn_4));
		String mils = body.getString(R.string.mils);
		Activity release = open(body, R.id.rl_inclined_tongue_release);
		assertEquals("500" + mils, ((TextView) release.findViewById(R.id.tv_value)).getText().toString());
		click(release, R.id.btn_back);
		AppHost.follow();
		Activity reset = open(body, R.id.rl_inclined_tongue_reset_time);
		assertEquals("100" + mils, ((TextView) reset.findViewById(R.id.tv_value)).getText().toString());
	}

	@Test
	public void languageAndDoorbellAreReadFromTheLockAndSet() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		lock.feature |= BleLock.FEATURE_PIC | BleLock.FEATURE_VIDEO;
		lock.language = 1;
		Activity body = body(menu(lock));
		assertTrue(shown(body, R.id.rl_language, R.id.rbtn_english));
		choose(body, R.id.rl_language, R.id.rbtn_chinese);
		assertEquals(0, lock.language);
		assertTrue(shown(body, R.id.rl_doorbell, R.id.rbtn_pic));
		choose(body, R.id.rl_doorbell, R.id.rbtn_video);
		assertEquals(1, lock.doorbellAction);

		body = again(body);
		assertTrue(shown(body, R.id.rl_language, R.id.rbtn_chinese));
		assertTrue(shown(body, R.id.rl_doorbell, R.id.rbtn_video));
	}
}
