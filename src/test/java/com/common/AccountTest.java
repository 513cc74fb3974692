package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.common.activity.CommonProblemActivity;
import com.common.activity.FeedbackActivity;
import com.common.activity.GestureEditActivity;
import com.common.activity.LoadingActivity;
import com.common.activity.LoginActivity;
import com.common.activity.MainFragmentActivity;
import com.common.activity.PermissionsActivity;
import com.common.activity.PrivacyPolicyActivity;
import com.common.activity.RegistActivity;
import com.common.activity.RegistInputVerCodeActivity;
import com.common.activity.UserDestroyActivity;
import com.common.application.MainApplication;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.utils.SpUtils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import standin.server.LockServer;

/** Register, forgot password, binding, security, gesture and fingerprint lock, settings, FAQ, feedback, cancel. */
public class AccountTest extends AppTest {
	static final String USER = LoginTest.USER, PASSWORD = LoginTest.PASSWORD;

	@Before
	public void consent() {
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
	}

	/** Clicks the view as the user would and follows the screens that starts. */
	static Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		return AppHost.follow();
	}

	/** A finger's tap on a switch: pressed while it clicks. */
	static Activity tap(Activity a, int id) {
		View v = a.findViewById(id);
		v.setPressed(true);
		v.performClick();
		v.setPressed(false);
		return AppHost.follow();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits until the app shows a screen of the given class. */
	static Activity reach(Class<? extends Activity> screen) {
		assertTrue(String.valueOf(AppHost.top()), AppHost.waitFor(() -> screen.isInstance(AppHost.follow()), 10000));
		return AppHost.top();
	}

	/** The result a finished screen set goes back to the screen that started it, as Android does. */
	static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppHost.follow();
	}

	/** Types a code into the six boxes, key by key. */
	static void typeCode(Activity a, String code) {
		EditText et = a.findViewById(R.id.et_code);
		for (char c : code.toCharArray()) {
			et.append(String.valueOf(c));
		}
	}

	/** Draws a pattern (points 1 to 9, row by row) with one finger on the gesture pad shown last. */
	static Activity draw(Activity a, String pattern) {
		AppHost.idle(100);
		ViewGroup box = a.findViewById(R.id.gesture_container);
		ViewGroup pad = (ViewGroup) box.getChildAt(box.getChildCount() - 1);
		View line = box.getChildAt(box.getChildCount() - 2);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < pattern.length(); i++) {
			View dot = pad.getChildAt(pattern.charAt(i) - '1');
			float x = (dot.getLeft() + dot.getRight()) / 2f, y = (dot.getTop() + dot.getBottom()) / 2f;
			line.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == pattern.length() - 1) {
				line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		return AppHost.follow();
	}

	private LockServer.Account account;

	/** Logs USER in and opens the account tab. */
	MainFragmentActivity accountTab() {
		AppHost.hosts();
		account = LockServer.addAccount(USER, PASSWORD);
		MainFragmentActivity main = (MainFragmentActivity) LoginTest.login(AppHost.launch(), USER, PASSWORD);
		click(main, R.id.rbtn_account);
		return main;
	}

	/** The code sent to user, or (right false) one that differs from it. */
	static String code(String user, boolean right) {
		String code = LockServer.captchaFor(user);
		return right ? code : (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
	}

	/** Requests a code on the first screen and types it on the second; returns the password screen. */
	static Activity codeScreens(Activity get, String user, boolean right) {
		type(get, R.id.et_account, user);
		click(get, R.id.btn_get_vercode);
		Activity input = reach(RegistInputVerCodeActivity.class);
		typeCode(input, code(user, right));
		return click(input, R.id.btn_next);
	}

	@Test
	public void registerWithCodeAndPasswordLogsIn() {
		AppHost.hosts();
		Activity get = click(AppHost.launch(), R.id.btn_regist);
		((CheckBox) get.findViewById(R.id.checkbox)).setChecked(true);
		Activity regist = codeScreens(get, USER, false);
		assertTrue(regist instanceof RegistActivity);
		type(regist, R.id.et_psd, PASSWORD);
		type(regist, R.id.et_psd_again, "other1");
		click(regist, R.id.btn_regist);
		assertEquals(regist.getString(R.string.new_pas_error), AppHost.toast());
		type(regist, R.id.et_psd_again, PASSWORD);
		click(regist, R.id.btn_regist);
		assertTrue(AppHost.waitFor(() -> regist.getString(R.string.http_error_08).equals(AppHost.toast()), 10000));
		assertTrue(AppHost.top() == regist);

		// back to the boxes: the wrong code is deleted and the right one typed
		Activity input = click(regist, R.id.btn_back);
		EditText et = input.findViewById(R.id.et_code);
		for (int i = 0; i < 6; i++) {
			et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
		typeCode(input, LockServer.captchaFor(USER));
		Activity again = click(input, R.id.btn_next);
		type(again, R.id.et_psd, PASSWORD);
		type(again, R.id.et_psd_again, PASSWORD);
		click(again, R.id.btn_regist);
		reach(MainFragmentActivity.class);
		assertEquals(USER, SpUtils.getAccount(regist));
		assertTrue(SpUtils.getLoginStatus(regist));
	}

	@Test
	public void forgotPasswordSetsNewOneAndLogsIn() {
		AppHost.hosts();
		LockServer.Account account = LockServer.addAccount(USER, PASSWORD);
		Activity regist = codeScreens(click(AppHost.launch(), R.id.tv_forget), USER, true);
		type(regist, R.id.et_psd, "newpass1");
		type(regist, R.id.et_psd_again, "newpass1");
		click(regist, R.id.btn_regist);
		reach(MainFragmentActivity.class);
		assertEquals("newpass1", account.password);
		assertEquals("newpass1", SpUtils.getPsd(regist));
	}

	@Test
	public void bindPhoneShowsOnAccountTab() {
		AppHost.hosts();
		String email = "user@mail.example", phone = "13900000002";
		LockServer.Account account = LockServer.addAccount(email, PASSWORD);
		MainFragmentActivity main = (MainFragmentActivity) LoginTest.login(AppHost.launch(), email, PASSWORD);
		click(main, R.id.rbtn_account);
		assertEquals(email, ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
		SpUtils.setAccount(main, null); // as after signing up by email: no phone stored
		Activity info = click(main, R.id.imageview);
		assertEquals(View.VISIBLE, info.findViewById(R.id.user_bd_phone).getVisibility());
		Activity bind = click(info, R.id.bt_user_bd_phone);
		type(bind, R.id.et_account, phone);
		click(bind, R.id.btn_veri_code);
		assertTrue(AppHost.waitFor(() -> LockServer.captchaFor(phone) != null, 10000));
		type(bind, R.id.et_verification_code, LockServer.captchaFor(phone));
		click(bind, R.id.btn_ok);
		assertTrue(AppHost.waitFor(bind::isFinishing, 10000));
		returnResult(bind, info);
		assertEquals(View.GONE, info.findViewById(R.id.user_bd_phone).getVisibility());
		click(info, R.id.btn_back);
		returnResult(info, main);
		assertEquals(phone, ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
		assertEquals(phone, account.mobile);
	}

	@Test
	public void shareSwitchAndPasswordChangeStick() {
		MainFragmentActivity main = accountTab();
		Activity safe = click(main, R.id.rl_safe);
		assertTrue(((Switch) safe.findViewById(R.id.switch_control_share)).isChecked());
		tap(safe, R.id.switch_control_share);
		assertTrue(AppHost.waitFor(() -> !RunStatus.userInfo.allowshare, 10000));
		assertFalse(account.allowShare);
		click(safe, R.id.btn_back);
		safe = click(main, R.id.rl_safe);
		assertFalse(((Switch) safe.findViewById(R.id.switch_control_share)).isChecked());

		Activity psd = click(safe, R.id.rl_modify_psd);
		type(psd, R.id.et_old_psd, PASSWORD);
		type(psd, R.id.et_new_psd, "newpass1");
		type(psd, R.id.et_new_psd_again, "newpass1");
		click(psd, R.id.btn_ok);
		assertTrue(AppHost.waitFor(psd::isFinishing, 10000));
		assertEquals(psd.getString(R.string.suc), AppHost.toast());
		assertEquals("newpass1", account.password);
		// the next start logs in with the new password
		assertTrue(AppHost.launch() instanceof LoadingActivity);
		reach(MainFragmentActivity.class);
		assertEquals("newpass1", SpUtils.getPsd(psd));
	}

	/** Switches the gesture lock on in security and draws the pattern twice; returns the security screen. */
	Activity setGesture(String pattern) {
		Activity safe = click(accountTab(), R.id.rl_safe);
		Activity edit = tap(safe, R.id.switch_control_gesture);
		assertTrue(edit instanceof GestureEditActivity);
		draw(edit, pattern);
		draw(edit, pattern);
		assertTrue(edit.isFinishing());
		assertTrue(SpUtils.getAllowGesture(edit));
		returnResult(edit, safe);
		return safe;
	}

	@Test
	public void gesturePatternGuardsNextStart() {
		setGesture("1236");
		Activity splash = AppHost.launch();
		assertTrue(splash instanceof LoadingActivity);
		draw(splash, "1478");
		assertEquals(View.VISIBLE, splash.findViewById(R.id.text_tip).getVisibility());
		assertTrue(AppHost.top() == splash);
		AppHost.idle(1500);
		draw(splash, "1236");
		reach(MainFragmentActivity.class);

		// forgot gesture: the login screen; logging in again clears the gesture for the next start
		Activity login = click(AppHost.launch(), R.id.text_forget_gesture);
		assertTrue(login instanceof LoginActivity);
		LoginTest.login(login, USER, PASSWORD);
		reach(MainFragmentActivity.class);
		assertFalse(SpUtils.getAllowGesture(login));
		assertTrue(AppHost.launch() instanceof LoadingActivity);
		reach(MainFragmentActivity.class);
	}

	@Test
	public void gestureModifyAndRemove() {
		Activity safe = setGesture("1236");
		Activity edit = click(safe, R.id.rl_modify_gesture);
		draw(edit, "1236");
		draw(edit, "7895");
		draw(edit, "7895");
		assertEquals("7895", SpUtils.getGesturePsd(edit));
		returnResult(edit, safe);

		edit = tap(safe, R.id.switch_control_gesture);
		draw(edit, "1236");
		assertFalse(edit.isFinishing());
		AppHost.idle(1500);
		draw(edit, "7895");
		assertTrue(edit.isFinishing());
		assertFalse(SpUtils.getAllowGesture(edit));
		assertNull(SpUtils.getGesturePsd(edit));
	}

	@Test
	public void fingerprintGuardsNextStart() {
		android.app.Application app = AppHost.app();
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		Activity safe = click(accountTab(), R.id.rl_safe);
		// no finger enrolled yet: the dialog leads to the phone's enrol page
		tap(safe, R.id.switch_control_finger);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getAction().startsWith("android.settings."));
		assertTrue(SpUtils.getAllowFinger(safe));
		sensor.setDefaultFingerprints(1);

		Activity splash = AppHost.launch();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.rt_finger).getVisibility());
		ShadowBiometricPrompt.failCurrentSessionOnce();
		AppHost.idle(0);
		assertEquals(splash.getString(R.string.finger_discern_not), AppHost.toast());
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		reach(MainFragmentActivity.class);
	}

	@Test
	public void settingsShowVersionPrivacyPermissionsAndLogOut() throws Exception {
		MainFragmentActivity main = accountTab();
		Activity settings = click(main, R.id.rl_my_settings);
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertEquals("v" + version, ((TextView) settings.findViewById(R.id.tv_settings)).getText().toString());
		Activity privacy = click(settings, R.id.rl_privacy_2);
		assertTrue(privacy instanceof PrivacyPolicyActivity);
		privacy.finish();

		shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(AppHost.app()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
		Activity perms = click(settings, R.id.rl_permissions);
		assertTrue(perms instanceof PermissionsActivity);
		assertEquals(perms.getString(R.string.opened), ((TextView) perms.findViewById(R.id.tv_settings_go_1)).getText().toString());
		assertEquals(perms.getString(R.string.ble_to_set), ((TextView) perms.findViewById(R.id.tv_settings_go_4)).getText().toString());
		perms.findViewById(R.id.rl_microphone).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
		perms.finish();

		assertTrue(click(settings, R.id.btn_logout) instanceof LoginActivity);
		assertNull(TuyaHomeSdk.getUserInstance().getUser());
		assertFalse(SpUtils.getLoginStatus(settings));
	}

	@Test
	public void faqExpandsAndFeedbackNeedsValidContact() {
		MainFragmentActivity main = accountTab();
		Activity faq = click(main, R.id.rl_common_problem);
		assertTrue(faq instanceof CommonProblemActivity);
		assertEquals(View.GONE, faq.findViewById(R.id.rl_content_1).getVisibility());
		click(faq, R.id.rl_problem_1);
		assertEquals(View.VISIBLE, faq.findViewById(R.id.rl_content_1).getVisibility());

		Activity feedback = click(faq, R.id.rl_feedback);
		assertTrue(feedback instanceof FeedbackActivity);
		type(feedback, R.id.edit_tips_2, "The door sticks");
		type(feedback, R.id.edit_contact_number, "nobody");
		click(feedback, R.id.btn_submit_feedback);
		assertEquals(feedback.getString(R.string.enter_phone_email), AppHost.toast());
		type(feedback, R.id.edit_contact_number, "me@mail.example");
		click(feedback, R.id.btn_submit_feedback);
		assertTrue(AppHost.waitFor(feedback::isFinishing, 10000));
		String log = LockServer.logs().get(0);
		assertTrue(log, log.startsWith("The door sticks") && log.contains("me@mail.example") && log.endsWith(USER));
	}

	@Test
	public void cancelAccountLogsOutForGood() {
		MainFragmentActivity main = accountTab();
		Activity cancel = click(click(main, R.id.rl_safe), R.id.rl_User_Destroy);
		assertTrue(cancel instanceof UserDestroyActivity);
		click(cancel, R.id.btn_veri_code);
		assertTrue(AppHost.waitFor(() -> LockServer.captchaFor(USER) != null, 10000));
		type(cancel, R.id.et_verification_code, LockServer.captchaFor(USER));
		click(cancel, R.id.btn_ok);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Activity login = reach(LoginActivity.class);
		assertFalse(SpUtils.getLoginStatus(login));
		assertTrue(LoginTest.login(login, USER, PASSWORD) instanceof LoginActivity);
		assertEquals(login.getString(R.string.http_error_02), AppHost.toast());
	}
}
