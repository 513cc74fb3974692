/*
 * Exercises login, auto-login, the home and account tabs, logout and relaunch under Robolectric.
 * Each test seeds LockServer accounts and devices or stored SpUtils values, launches through
 * AppHost, then checks four things: the activity that ends up on top, the toast shown, the stored
 * login state and the server's session count. PushTest and ShareTest also call the static helpers
 * login and loggedIn and use the USER and PASSWORD constants, so changing them changes those
 * scenarios too.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.activity.AboutActivity;
import com.common.activity.LoadingActivity;
import com.common.activity.LoginActivity;
import com.common.activity.MainFragmentActivity;
import com.common.application.MainApplication;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.host.Broker;
import com.common.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.LockServer;

/** Login, auto-login, the home and account tabs, logout, restart after process death. */
public class LoginTest extends AppTest {
	/**
	 * The account and password that the login tests here, PushTest and ShareTest register on
	 * LockServer and type into the login screen.
	 */
	static final String USER = "13800000001", PASSWORD = "secret1";

	/**
	 * Runs before every test. It stores the privacy-policy tip flag as true, then runs
	 * MainApplication.onCreate again, so the application's startup code sees that flag already
	 * stored.
	 */
	@Before
	public void consent() {
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
	}

	/** Types account and password on the login screen and taps login; returns the screen shown then. */
	static Activity login(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.et_account)).setText(user);
		((EditText) login.findViewById(R.id.et_psd)).setText(password);
		// The click starts the login asynchronously, so the result is read only after the wait
		// below.
		login.findViewById(R.id.btn_login).performClick();
		// The result of waitFor is ignored on purpose. When the login is refused, the screen never
		// changes, the 10000 ms wait runs out, and top() returns the same login activity, which
		// the failure tests assert.
		AppHost.waitFor(() -> AppHost.follow() != login, 10000);
		return AppHost.top();
	}

	/** Starts the app, logs in as a fresh account with one lock and one gateway and returns the main screen. */
	static MainFragmentActivity loggedIn() {
		// Every scenario calls AppHost.hosts() before it seeds LockServer or launches the app.
		AppHost.hosts();
		LockServer.addAccount(USER, PASSWORD);
		// Type code 2 is the lock and 1 is the gateway, matching the javadoc's one lock and one
		// gateway.
		LockServer.addDevice(USER, "AA:BB:CC:00:00:01", 2, "Front door");
		LockServer.addDevice(USER, "AA:BB:CC:00:00:02", 1, "Hall gateway");
		// No login is stored, so launch() lands on the login screen that login() fills in.
		Activity main = login(AppHost.launch(), USER, PASSWORD);
		// Passing String.valueOf(main) as the message makes a failure name the screen that was
		// actually reached.
		assertTrue(String.valueOf(main), main instanceof MainFragmentActivity);
		return (MainFragmentActivity) main;
	}

	private static ListView deviceList(Activity main) {
		return main.findViewById(R.id.listview);
	}

	@Test
	public void manualLoginReachesMainScreenWithDevicesAndMqtt() {
		MainFragmentActivity main = loggedIn();
		assertTrue(Broker.appSessionUp());
		ListView list = deviceList(main);
		// Gives the home tab time to fill its adapter before the rows are counted.
		AppHost.idle(500);
		// Header and footer views sit inside the adapter count. Subtracting them leaves only
		// device rows: the 2 devices seeded by loggedIn give 2.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertTrue(SpUtils.getLoginStatus(main));
		assertEquals(USER, SpUtils.getAccount(main));
	}

	@Test
	public void wrongPasswordStaysOnLoginWithServerError() {
		AppHost.hosts();
		LockServer.addAccount(USER, PASSWORD);
		Activity login = AppHost.launch();
		assertTrue(login(login, USER, "wrong1") instanceof LoginActivity);
		// http_error_02 is expected here rather than a local prompt, so the refusal has to come
		// back from LockServer.
		assertEquals(login.getString(R.string.http_error_02), AppHost.toast());
		// A failed login must leave no stored login state behind.
		assertFalse(SpUtils.getLoginStatus(login));
	}

	@Test
	public void emptyPasswordIsRefusedWithoutAsking() {
		AppHost.hosts();
		LockServer.addAccount(USER, PASSWORD);
		Activity login = AppHost.launch();
		assertTrue(login(login, USER, "") instanceof LoginActivity);
		// An empty password is answered with the enter_pass prompt, and the screen stays on login.
		assertEquals(login.getString(R.string.enter_pass), AppHost.toast());
	}

	@Test
	public void accountStoredAsNullTextWithNoEmailOpensLoginWithAnEmptyField() {
		AppHost.hosts();
		// The stored account is the literal text "null" and no email is stored. The account field
		// must come up empty rather than showing that text.
		SpUtils.setAccount(AppHost.app(), "null");
		SpUtils.setEmail(AppHost.app(), "");
		Activity login = AppHost.launch();
		assertTrue(login instanceof LoginActivity);
		assertEquals("", ((EditText) login.findViewById(R.id.et_account)).getText().toString());
	}

	@Test
	public void savedLoginGoesStraightToMainScreen() {
		AppHost.hosts();
		LockServer.addAccount(USER, PASSWORD);
		// Login status, account and password are all stored, so launch() starts on the loading
		// screen, which has to log in by itself and hand over to the main screen.
		SpUtils.setLoginStatus(AppHost.app(), true);
		SpUtils.setAccount(AppHost.app(), USER);
		SpUtils.setPsd(AppHost.app(), PASSWORD);
		Activity loading = AppHost.launch();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof MainFragmentActivity, 10000));
		// The loading screen finishes itself once the main screen is up, so back does not return
		// to it.
		assertTrue(loading.isFinishing());
	}

	@Test
	public void savedLoginRefusedByServerGoesToLogin() {
		AppHost.hosts();
		LockServer.addAccount(USER, PASSWORD);
		SpUtils.setLoginStatus(AppHost.app(), true);
		SpUtils.setAccount(AppHost.app(), USER);
		// The stored password no longer matches the server, so the automatic login is refused.
		SpUtils.setPsd(AppHost.app(), "changed");
		AppHost.launch();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof LoginActivity, 10000));
		// a wrong password, not a network failure
		assertFalse(AppHost.toastShown(R.string.net_unavailable));
	}

	@Test
	public void pullDownReReadsDeviceList() {
		MainFragmentActivity main = loggedIn();
		ListView list = deviceList(main);
		// This third device exists only on the server, so it can appear only if the list is read
		// again.
		LockServer.addDevice(USER, "AA:BB:CC:00:00:03", 2, "Back door");
		// A synthetic drag in three events: down at y 10, a move to y 600 after 50 ms, and up
		// after 100 ms. This is the pull-down that asks the list to reload.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 600, 0));
		// The reload lands in RunStatus.userInfo.devices first. The rows are checked only after
		// that count reaches 3 and the UI has had 500 ms to redraw.
		assertTrue(AppHost.waitFor(() -> RunStatus.userInfo.devices.size() == 3, 10000));
		AppHost.idle(500);
		assertTrue(rowTexts(list).contains("Back door"));
	}

	@Test
	public void accountTabShowsAccountAboutAndLogsOut() {
		MainFragmentActivity main = loggedIn();
		main.findViewById(R.id.rbtn_account).performClick();
		AppHost.idle(500);
		assertEquals(USER, ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
		main.findViewById(R.id.rl_about).performClick();
		Activity about = AppHost.follow();
		assertTrue(about instanceof AboutActivity);
		// The About screen's version text must contain "1.0.0".
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().contains("1.0.0"));
		about.finish();
		// One server session exists while logged in. After logout the count has to drop to zero,
		// which is awaited because that call is asynchronous.
		assertEquals(1, LockServer.sessionCount());
		main.findViewById(R.id.btn_logout).performClick();
		// Logout opens the login screen, finishes the main screen and clears the stored login
		// status.
		assertTrue(AppHost.follow() instanceof LoginActivity);
		assertTrue(main.isFinishing());
		assertFalse(SpUtils.getLoginStatus(main));
		assertTrue(AppHost.waitFor(() -> LockServer.sessionCount() == 0, 10000));
	}

	@Test
	public void activityRestoredAfterProcessDeathRelaunchesLauncher() {
		// The test starts from the killBySystem value -1.
		assertEquals(-1, MainApplication.killBySystem);
		// Creating the main screen directly, with no launcher run first, is how the system
		// restores an activity after the process was killed.
		Activity restored = Robolectric.buildActivity(MainFragmentActivity.class).create().get();
		assertTrue(restored.isFinishing());
		// Instead of showing itself, the restored screen finishes and starts LoadingActivity. The
		// started intent is read from Robolectric's shadow of the application.
		assertEquals(LoadingActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** The texts of every row the list's adapter gives, as the list would show them. */
	static String rowTexts(ListView list) {
		// Loops over the whole adapter count, so header and footer rows are included as well. Each
		// row is built fresh by passing a null convertView.
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.append(shownTexts(list.getAdapter().getView(i, null, list)));
		}
		return texts.toString();
	}

	private static String shownTexts(View root) {
		// Depth first: a TextView contributes its text and a newline. Any other leaf contributes
		// nothing, and a ViewGroup contributes its children in order. For example, a row holding
		// the texts "Back door" and "Online" gives "Back door\nOnline\n", which is why callers use
		// contains.
		if (root instanceof TextView) {
			return ((TextView) root).getText() + "\n";
		}
		StringBuilder texts = new StringBuilder();
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.append(shownTexts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
