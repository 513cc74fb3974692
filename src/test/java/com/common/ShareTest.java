/*
 * Tests device sharing between LockServer accounts. It covers sending a share from a lock's share
 * list, accepting and rejecting share requests, an owner revoking a user, and the all-shares
 * screen with its mine and shared-to-me tabs. It also covers the cloud home membership path, the
 * re-check BackService starts when the app returns to the foreground, and MQTT notices published
 * through Broker. The static helpers find views by exact text, click and follow the screens
 * started, and read or press the latest dialog. Several tests hold LockServer's class lock so
 * server replies arrive after the user has moved on. The fields me, door and backService are
 * filled during a test, and stopBackService tears the service down afterwards.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.activity.CheckStatusActivity;
import com.common.activity.LoginActivity;
import com.common.activity.MainFragmentActivity;
import com.common.activity.ShareListActivity;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.host.Broker;
import com.common.service.BackService;
import com.common.utils.SpUtils;
import com.tuya.smart.home.sdk.CloudStandIn;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.LockServer;

/** Sharing devices, share requests, the foreground re-check and the MQTT notices. */
public class ShareTest extends AppTest {
	/**
	 * OTHER is the second account. LOCK is the address of USER's "Front door", as seeded by
	 * LoginTest.loggedIn, and DOOR is OTHER's lock.
	 */
	static final String OTHER = "13800000002", LOCK = "AA:BB:CC:00:00:01", DOOR = "AA:BB:CC:00:00:09";

	@Before
	public void consent() {
		// Reuses LoginTest's preparation through a fresh instance, because that method is an
		// instance method.
		new LoginTest().consent();
	}

	/** The first view under root (depth first) showing text, or null. */
	static View find(View root, String text) {
		// Matches the whole text exactly, not a substring. The root itself is tested before its
		// children.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		// The instanceof check in the loop condition ends the loop at once for leaves that are not
		// groups, which then yield null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static View find(Activity a, String text) {
		// Searches from the decor view so the whole activity window is covered. A dialog has its
		// own window, so dialog texts are read through dialogText instead.
		return find(a.getWindow().getDecorView(), text);
	}

	/** Clicks the view and follows the activities started. */
	static Activity click(View v) {
		// Fails the test at the view that cannot be tapped, instead of later at a wait.
		assertTrue(v.isClickable());
		v.performClick();
		// Returns whatever AppHost.follow() reports after the click. For a click that starts
		// nothing, that is the current screen.
		return AppHost.follow();
	}

	/** The text of the app's dialog on screen, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog still showing counts, so a dismissed dialog gives null. The text is read
		// from the tv_content view of the app's dialog layout.
		TextView text = d != null && d.isShowing() ? d.findViewById(R.id.tv_content) : null;
		return text != null ? text.getText().toString() : null;
	}

	/** Clicks the dialog's button (R.id.btn_ok or btn_cancel) and follows the activities started. */
	static Activity dialogClick(int button) {
		return click(ShadowDialog.getLatestDialog().findViewById(button));
	}

	static int rows(ListView list) {
		// Header and footer views are excluded, leaving only data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view with this id in the row (an ancestor of v) that holds v. */
	static View rowView(View v, int id) {
		// Climbs from v itself through its parents and stops at the first ancestor that contains
		// the id. For a row label found by text, asking for btn_delete returns the delete button
		// of that same row, not of another row.
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	/**
	 * The server account of USER, kept so a test can change its loginToken.
	 */
	private LockServer.Account me;
	/**
	 * OTHER's "Owner door", kept so tests can clear its sharedWith or drop its gateway field.
	 */
	private LockServer.Device door;
	/**
	 * Set only by the foreground re-check test. Null otherwise, so teardown skips it.
	 */
	private ServiceController<BackService> backService;

	@After
	public void stopBackService() throws InterruptedException {
		// Only a test that created the service destroys it.
		if (backService != null) {
			backService.destroy();
			Thread.sleep(600); // its monitor thread ends within one round (500 ms)
		}
	}

	/** Logs in as USER (me, lock "Front door") while OTHER's "Owner door" (door) is shared with USER. */
	Activity loggedInWithShare() {
		// After this, USER owns LOCK and also sees OTHER's DOOR through a share, so the home list
		// starts with two devices.
		AppHost.hosts();
		me = LockServer.addAccount(LoginTest.USER, LoginTest.PASSWORD);
		LockServer.addAccount(OTHER, "secret2");
		LockServer.addDevice(LoginTest.USER, LOCK, 2, "Front door");
		door = LockServer.addDevice(OTHER, DOOR, 2, "Owner door");
		LockServer.share(DOOR, LoginTest.USER);
		return LoginTest.login(AppHost.launch(), LoginTest.USER, LoginTest.PASSWORD);
	}

	/** From the home list: the lock's screen, its settings, its share list. */
	static Activity shareList(Activity main) {
		// Home list row "Front door", then the lock's detail screen, then its settings, then the
		// share entry. Each click yields the next screen.
		Activity detail = click(find(main.findViewById(R.id.listview), "Front door"));
		Activity list = click(click(detail.findViewById(R.id.btn_setttings)).findViewById(R.id.rl_share));
		assertTrue(String.valueOf(list), list instanceof ShareListActivity);
		return list;
	}

	@Test
	public void shareLockToAnotherAccountRefusingSelfMalformedAndUnknown() {
		// USER is logged in with Front door, and OTHER exists on the server.
		Activity main = LoginTest.loggedIn();
		LockServer.Account other = LockServer.addAccount(OTHER, "secret2");
		Activity share = click(shareList(main).findViewById(R.id.btn_add));
		EditText account = share.findViewById(R.id.et_account);
		// Sharing to one's own account is refused with cannot_share_to_self.
		account.setText(LoginTest.USER);
		click(share.findViewById(R.id.btn_ok));
		assertEquals(share.getString(R.string.cannot_share_to_self), AppHost.toast());
		// A malformed account is refused locally with name_match_pass_error.
		account.setText("1380000x");
		click(share.findViewById(R.id.btn_ok));
		assertEquals(share.getString(R.string.name_match_pass_error), AppHost.toast());
		// An account the server does not know comes back as http_error_15. That error arrives
		// asynchronously, hence the wait.
		account.setText("13800000009");
		click(share.findViewById(R.id.btn_ok));
		assertTrue(AppHost.waitFor(() -> share.getString(R.string.http_error_15).equals(AppHost.toast()), 10000));
		// A valid recipient: the share screen finishes on success.
		account.setText(OTHER);
		click(share.findViewById(R.id.btn_ok));
		assertTrue(AppHost.waitFor(share::isFinishing, 10000));
		// The share_confirm event goes to the recipient's urc topic, which is keyed by the server
		// account id, not the phone number.
		assertTrue(Broker.published.contains("server/" + other.id + "/urc {\"event\":\"share_confirm\"}"));
	}

	@Test
	public void recipientGetsNoticeThenAcceptsOneRequestAndRejectsTheOther() {
		Activity main = LoginTest.loggedIn();
		// The MQTT session must be up first, because the share-request notice reaches the app
		// through it.
		assertTrue(Broker.appSessionUp());
		LockServer.addAccount(OTHER, "secret2");
		LockServer.Device door = LockServer.addDevice(OTHER, DOOR, 2, "Owner door");
		LockServer.Device back = LockServer.addDevice(OTHER, "AA:BB:CC:00:00:0A", 2, "Owner back door");
		// Two requests from OTHER, which the app announces in a dialog with new_share_info.
		LockServer.requestShare(door.sn, LoginTest.USER);
		LockServer.requestShare(back.sn, LoginTest.USER);
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.new_share_info).equals(dialogText()), 10000));
		Activity reqs = dialogClick(R.id.btn_ok);
		// Both requests give the same row text, so find returns the first row. After that request
		// is accepted, the same text finds the remaining one.
		String row = reqs.getString(R.string.come) + reqs.getString(R.string.user) + " " + OTHER + " " + reqs.getString(R.string.share_info_end);
		assertTrue(AppHost.waitFor(() -> find(reqs, row) != null, 10000));
		click(rowView(find(reqs, row), R.id.rl_item));
		dialogClick(R.id.btn_ok);
		// Accepting the request adds the shared lock: 2 devices plus Owner door make 3.
		assertTrue(AppHost.waitFor(() -> RunStatus.userInfo.devices.size() == 3, 10000));
		click(rowView(find(reqs, row), R.id.rl_item));
		// Cancel rejects the second request. With none left, the request screen finishes.
		dialogClick(R.id.btn_cancel);
		assertTrue(AppHost.waitFor(reqs::isFinishing, 10000));
		// Only the first request, for door, was accepted. Neither lock has a request pending.
		assertEquals(1, door.sharedWith.size());
		assertTrue(back.requests.isEmpty() && back.sharedWith.isEmpty() && door.requests.isEmpty());
		assertEquals(3, rows(main.findViewById(R.id.listview)));
	}

	@Test
	public void ownerListsUsersOfALockAndRevokesOne() {
		Activity main = LoginTest.loggedIn();
		LockServer.addAccount(OTHER, "secret2");
		// The share exists on the server before the share list opens, so the list loads it.
		LockServer.share(LOCK, OTHER);
		// once the app's MQTT session is up, which carries the notice to the revoked user
		assertTrue(Broker.appSessionUp());
		Activity list = shareList(main);
		// The share-list row text is share_user_device followed by the user's account.
		String row = list.getString(R.string.share_user_device) + OTHER;
		assertTrue(AppHost.waitFor(() -> find(list, row) != null, 10000));
		click(rowView(find(list, row), R.id.btn_delete));
		dialogClick(R.id.btn_ok);
		// Revoking publishes an unbind notice with the lock's address on the revoked user's rollup
		// topic, which is keyed by phone number.
		String notice = "rollup/" + OTHER + "/unbind_notify {\"action\":\"unbind\",\"sn\":\"" + LOCK + "\"}";
		assertTrue(AppHost.waitFor(() -> Broker.published.contains(notice), 10000));
		assertTrue(AppHost.waitFor(() -> find(list, row) == null, 10000));
	}

	@Test
	public void allSharesShowMineAndSharedToMeAndLeavingOneRemovesIt() {
		Activity main = loggedInWithShare();
		// Front door is now shared with OTHER and with a third account, so the mine tab has two
		// rows. Owner door still shares in the other direction.
		LockServer.share(LOCK, OTHER);
		LockServer.addAccount("13800000003", "secret3");
		LockServer.share(LOCK, "13800000003");
		click(main.findViewById(R.id.rbtn_account));
		final Activity all;
		synchronized (LockServer.class) { // the replies wait while the user taps to the other tab and back
			all = click(main.findViewById(R.id.rl_share));
			click(all.findViewById(R.id.rbtn_verification_others));
			click(all.findViewById(R.id.rbtn_verification));
		}
		// A mine row names the device kind, device name and recipient. Only the recipient tells
		// the two rows apart.
		String mine = all.getString(R.string.share_user_device_list_smart_lock, all.getString(R.string.smart_lock), "Front door", OTHER);
		String third = all.getString(R.string.share_user_device_list_smart_lock, all.getString(R.string.smart_lock), "Front door", "13800000003");
		// Waits for the third row, the last to show, before any delete.
		assertTrue(AppHost.waitFor(() -> find(all, third) != null, 10000));
		click(rowView(find(all, mine), R.id.btn_delete)); // the first of two rows
		dialogClick(R.id.btn_ok);
		ListView list = all.findViewById(R.id.listview);
		// Deleting OTHER's share leaves exactly the third account's row.
		assertTrue(AppHost.waitFor(() -> rows(list) == 1 && find(all, mine) == null, 10000));
		assertTrue(find(all, third).isShown());
		click(all.findViewById(R.id.rbtn_verification_others));
		// A shared-to-me row names the owner and the device kind. The device name "Owner door"
		// shows in its own view.
		String others = all.getString(R.string.share_user_device_list_smart_lock_wg, OTHER, all.getString(R.string.smart_lock));
		assertTrue(AppHost.waitFor(() -> find(all, others) != null, 10000));
		assertTrue(find(all, "Owner door").isShown());
		click(rowView(find(all, others), R.id.btn_delete));
		dialogClick(R.id.btn_ok);
		// Leaving the share of Owner door drops it from the device list, leaving only Front door.
		assertTrue(AppHost.waitFor(() -> RunStatus.userInfo.devices.size() == 1, 10000));
		assertEquals(0, ((ListView) all.findViewById(R.id.listview_others)).getAdapter().getCount());
	}

	@Test
	public void allSharesListAndDeleteAroundDevicesThisPhoneHasNotLoaded() {
		Activity main = loggedInWithShare();
		LockServer.share(LOCK, OTHER);
		// registered returns the server's device for an address. Here the shares list gets entries
		// lacking a gateway field.
		LockServer.registered(LOCK).boundGwSn = null;   // entries with no gateway field
		door.boundGwSn = null;
		// bound and shared since this phone loaded its devices
		LockServer.share(LockServer.addDevice(LoginTest.USER, "AA:BB:CC:00:00:03", 2, "Back door").sn, OTHER);
		LockServer.share(LockServer.addDevice(OTHER, "AA:BB:CC:00:00:0A", 2, "Owner back door").sn, LoginTest.USER);
		click(main.findViewById(R.id.rbtn_account));
		Activity all = click(main.findViewById(R.id.rl_share));
		String mine = all.getString(R.string.share_user_device_list_smart_lock, all.getString(R.string.smart_lock), "Front door", OTHER);
		assertTrue(AppHost.waitFor(() -> find(all, mine) != null, 10000));
		click(all.findViewById(R.id.rbtn_verification_others));
		String others = all.getString(R.string.share_user_device_list_smart_lock_wg, OTHER, all.getString(R.string.smart_lock));
		assertTrue(AppHost.waitFor(() -> find(all, others) != null, 10000));

		// Going back to the mine tab, the row must be found again and shown before its delete
		// button is tapped.
		click(all.findViewById(R.id.rbtn_verification));
		assertTrue(AppHost.waitFor(() -> find(all, mine) != null && find(all, mine).isShown(), 10000));
		click(rowView(find(all, mine), R.id.btn_delete));
		dialogClick(R.id.btn_ok);
		// The delete reaches the server: Front door is shared with nobody afterwards.
		assertTrue(AppHost.waitFor(() -> LockServer.registered(LOCK).sharedWith.isEmpty(), 10000));
	}

	@Test
	public void cloudHomeLockShareAddsMemberAcceptJoinsAndLeavingRemovesMember() {
		AppHost.hosts();
		me = LockServer.addAccount(LoginTest.USER, LoginTest.PASSWORD);
		LockServer.Account other = LockServer.addAccount(OTHER, "secret2");
		LockServer.Device lock = LockServer.addDevice(LoginTest.USER, LOCK, 2, "Front door");
		// Front door belongs to a cloud home created for USER's cloud login. OTHER gets a cloud
		// login too, so the share goes through home membership.
		lock.tuyaHomeId = CloudStandIn.addUser(me.tuyaUser, me.tuyaPwd);
		CloudStandIn.addUser(other.tuyaUser, other.tuyaPwd);
		Activity main = LoginTest.login(AppHost.launch(), LoginTest.USER, LoginTest.PASSWORD);
		Activity share = click(shareList(main).findViewById(R.id.btn_add));
		((EditText) share.findViewById(R.id.et_account)).setText(OTHER);
		// Shares Front door to OTHER, and the share screen finishes on success.
		click(share.findViewById(R.id.btn_ok));
		assertTrue(AppHost.waitFor(share::isFinishing, 10000));

		// the recipient logs in on this phone: the request waits behind the home screen's button
		while (AppHost.top() != main) { // back to the main screen
			AppHost.top().finish();
			AppHost.follow();
		}
		click(main.findViewById(R.id.rbtn_account));
		// Logout opens the login screen, where OTHER logs in. main becomes OTHER's main screen.
		main = LoginTest.login(click(main.findViewById(R.id.btn_logout)), OTHER, "secret2");
		Activity reqs = click(main.findViewById(R.id.btn_share_req));
		String row = reqs.getString(R.string.come) + reqs.getString(R.string.user) + " " + LoginTest.USER + " " + reqs.getString(R.string.share_info_end);
		assertTrue(AppHost.waitFor(() -> find(reqs, row) != null, 10000));
		click(rowView(find(reqs, row), R.id.rl_item));
		dialogClick(R.id.btn_ok);
		assertTrue(AppHost.waitFor(reqs::isFinishing, 10000));
		// Accepting makes OTHER a user of the server-side lock.
		assertTrue(lock.sharedWith.contains(other));

		// With the request screen finished, the main screen is on top again.
		assertEquals(main, AppHost.follow());
		click(main.findViewById(R.id.rbtn_account));
		Activity all = click(main.findViewById(R.id.rl_share));
		assertTrue(AppHost.waitFor(all.findViewById(R.id.rl_no_message_shar)::isShown, 10000)); // none of mine shared
		click(all.findViewById(R.id.rbtn_verification_others));
		// Front door appears on OTHER's shared-to-me tab under its owner, USER.
		String shared = all.getString(R.string.share_user_device_list_smart_lock_wg, LoginTest.USER, all.getString(R.string.smart_lock));
		assertTrue(AppHost.waitFor(() -> find(all, shared) != null, 10000));
		click(rowView(find(all, shared), R.id.btn_delete));
		dialogClick(R.id.btn_ok);
		// Leaving the share clears the lock's share list on the server.
		assertTrue(AppHost.waitFor(lock.sharedWith::isEmpty, 10000));
		// A one-element array because the anonymous callback can only capture effectively final
		// locals. It receives the member count on success or the error code on failure, and the
		// wait polls it because the callback may come later.
		String[] members = new String[1];
		TuyaHomeSdk.getMemberInstance().queryMemberList(lock.tuyaHomeId, new ITuyaGetMemberListCallback() {
			@Override
			public void onSuccess(List<MemberBean> list) {
				members[0] = String.valueOf(list.size());
			}

			@Override
			public void onError(String code, String message) {
				members[0] = code;
			}
		});
		assertTrue(AppHost.waitFor(() -> "PERMISSION_DENIED".equals(members[0]), 5000)); // no longer a member
	}

	/** The user leaves the app; BackService's monitor notices it. */
	static void background() {
		AppHost.leave();
		// Waits up to 5000 ms for the monitor to set RunStatus.isBackRunning.
		assertTrue(AppHost.waitFor(() -> RunStatus.isBackRunning, 5000));
	}

	/** The user comes back; BackService's monitor starts the re-check screen. */
	static void foreground() {
		AppHost.comeBack();
		// Waits for the monitor to open CheckStatusActivity.
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof CheckStatusActivity, 5000));
	}

	@Test
	public void comingBackFromBackgroundRechecksSharesDevicesAndToken() {
		Activity main = loggedInWithShare();
		Intent service;
		// Robolectric records startService intents but creates no service. The recorded intents
		// are drained until BackService's is found, and that service is created by hand so its
		// monitor thread runs.
		do {
			service = shadowOf(AppHost.app()).getNextStartedService();
		} while (!BackService.class.getName().equals(service.getComponent().getClassName()));
		backService = Robolectric.buildService(BackService.class, service).create();
		background();
		door.sharedWith.clear(); // meanwhile the owner takes the share back and asks again
		LockServer.requestShare(DOOR, LoginTest.USER);
		// The re-check finds Owner door gone and says so in a shared_cancle dialog naming it with
		// its address in parentheses.
		foreground();
		String removed = main.getString(R.string.shared_cancle, "Owner door(" + DOOR + ")");
		assertTrue(AppHost.waitFor(() -> removed.equals(dialogText()), 10000));
		assertEquals(main, dialogClick(R.id.btn_ok));
		// Only Front door remains on the home list. The new request from OTHER sets hasNewShare.
		assertEquals(1, rows(main.findViewById(R.id.listview)));
		assertTrue(RunStatus.userInfo.hasNewShare);

		background();
		// Once the server's token differs, the next re-check shows logout_tip. Its OK leads to
		// login with the stored login status cleared.
		me.loginToken = "elsewhere"; // the account logs in on another phone
		foreground();
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.logout_tip).equals(dialogText()), 10000));
		Activity login = dialogClick(R.id.btn_ok);
		assertTrue(String.valueOf(login), login instanceof LoginActivity);
		assertFalse(SpUtils.getLoginStatus(login));
	}

	@Test
	public void mqttNoticesOnAnyScreenResyncOrLogOut() {
		Broker.subscribed.clear(); // this login's subscriptions only
		Activity main = loggedInWithShare();
		// Publishes below only reach the app once it has subscribed to its own rollup topics.
		assertTrue(AppHost.waitFor(() -> Broker.subscribed.contains("rollup/" + LoginTest.USER + "/data_change_notify"), 10000));
		click(main.findViewById(R.id.rbtn_account));
		// The notices must act from a screen other than home, here the all-shares screen.
		Activity screen = click(main.findViewById(R.id.rl_share));
		door.sharedWith.clear(); // the owner takes the share back; his app tells USER
		Broker.publish("rollup/" + LoginTest.USER + "/unbind_notify", "{\"action\":\"unbind\",\"sn\":\"" + DOOR + "\"}");
		String removed = main.getString(R.string.shared_cancle, "Owner door(" + DOOR + ")");
		// The unbind notice for DOOR shows shared_cancle naming Owner door with its address.
		assertTrue(AppHost.waitFor(() -> removed.equals(dialogText()), 10000));
		Activity synced = dialogClick(R.id.btn_ok);
		assertTrue(screen.isFinishing() && synced == main); // singleTask: the main screen comes back to the front
		synchronized (LockServer.class) { // the home tab resyncs; the user is back on the account tab before the reply
			click(main.findViewById(R.id.rbtn_home));
			click(main.findViewById(R.id.rbtn_account));
		}
		// Waits until no dialog is left showing before going back to the home tab.
		assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		click(main.findViewById(R.id.rbtn_home));
		// After the resync the device list holds only Front door, both in RunStatus and on screen.
		assertTrue(AppHost.waitFor(() -> RunStatus.userInfo.devices.size() == 1, 10000));
		assertEquals(1, rows(synced.findViewById(R.id.listview)));

		synchronized (LockServer.class) { // the user pulls the home list, then taps the account tab before the reply
			GatewayTest.pull(main);
			click(main.findViewById(R.id.rbtn_account));
		}
		// A data_change notice for LOCK arrives while the pull's reply is held and the account tab
		// is showing.
		Broker.publish("rollup/" + LoginTest.USER + "/data_change_notify", "{\"action\":\"data_change\",\"sn\":\"" + LOCK + "\"}");
		String changed = main.getString(R.string.app_update_data, "Front door(" + LOCK + ")");
		// The notice shows app_update_data naming Front door with its address. OK returns to the
		// main screen.
		assertTrue(AppHost.waitFor(() -> changed.equals(dialogText()), 10000));
		assertTrue(dialogClick(R.id.btn_ok) instanceof MainFragmentActivity);

		// login_notify goes to the topic keyed by the account id. Another login's token there
		// shows logout_tip, and OK opens login with the stored status cleared.
		Broker.publish("rollup/" + me.id + "/login_notify", "{\"action\":\"login\",\"token\":\"elsewhere\"}");
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.logout_tip).equals(dialogText()), 10000));
		Activity login = dialogClick(R.id.btn_ok);
		assertTrue(String.valueOf(login), login instanceof LoginActivity);
		assertFalse(SpUtils.getLoginStatus(login));
	}
}
