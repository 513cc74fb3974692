/*
 * Drives the lock app end to end under Robolectric, with BleLock objects the app finds over
 * Bluetooth LE and LockServer holding accounts and bound devices. The @Before method switches on
 * Bluetooth, the LE feature, high-accuracy location and the permissions, and each test then logs
 * in through LoginTest.loggedIn. The static helpers chain in a fixed order: lockRows walks from
 * home to the scan list, bindScreen taps a row and waits for the BLE link, name submits a name
 * form, and bound, open and detail build on these. Each test acts only through views and then
 * checks both the screen (toasts, rows, dialogs) and the state of the BleLock and LockServer.
 */
package com.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.common.activity.bluetoothlock.ActivieDevActivity;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.application.MainApplication;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.host.Broker;
import com.common.utils.SpUtils;
import com.common.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.lock.BleLock;
import standin.server.LockServer;

/** Bluetooth locks: scan and bind, lock detail, records, settings and delete, token error, activation, Wi-Fi. */
public class BluetoothLockTest extends AppTest {
	/**
	 * MAC is the address every test gives the bindable lock, and NAME is the label bound() types;
	 * row() and open() look up the home list by NAME, so a test that renames the lock must search
	 * by the new name.
	 */
	static final String MAC = "C8:47:8C:10:20:31", NAME = "Back door";

	/** A phone with Bluetooth LE on, location on, and the permissions the user grants. */
	@Before
	public void phone() {
		// Sets the privacy-policy flag before the application's onCreate is run again, so start-up
		// sees it already set.
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
		// Each of these four steps supplies one condition of a BLE scan on Android: an enabled
		// adapter, the LE system feature, location services on, and the location permissions.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Settings.Secure.putInt(AppHost.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * findViewById returns null for an id the current layout lacks, so being on the wrong screen
	 * fails here with a NullPointerException.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Acts on whichever dialog was shown last, so it must run right after the action that opens
	 * the intended dialog.
	 */
	static void dialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * Polls for up to 10 s until the latest toast equals the string resource; a timeout returns
	 * false, so the caller's assertTrue fails.
	 */
	static boolean toasted(int text) {
		return AppHost.waitFor(() -> AppHost.app().getString(text).equals(AppHost.toast()), 10000);
	}

	/** Home "+" → lock → without a gateway → bind tips → the rows of the scan screen. */
	static ListView lockRows(Activity main) {
		click(main, R.id.iv_add);
		click(AppHost.follow(), R.id.btn_lock);
		click(AppHost.follow(), R.id.rl_skip);
		// The dialog confirmed here is raised by skipping the gateway; the btn_ok click after it
		// is on the bind-tips screen that follows.
		dialogOk();
		click(AppHost.follow(), R.id.btn_ok);
		ListView rows = AppHost.follow().findViewById(R.id.listview_lock);
		// Waits up to 5 s for at least one scanned row, so a scan that finds nothing fails here
		// and not at a later tap.
		assertTrue(AppHost.waitFor(() -> rows.getCount() > 0, 5000));
		return rows;
	}

	/** Taps the first scanned lock; returns the bind screen once the lock is connected. */
	static Activity bindScreen(ListView rows) {
		rows.performItemClick(null, 0, 0);
		Activity bind = AppHost.follow();
		// Returning before the link reaches BLE_STATUS_READY_SEND_DATA would let the next tap go
		// out with no connection.
		assertTrue(AppHost.waitFor(() -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA, 5000));
		return bind;
	}

	/**
	 * The same field and button ids serve the bind screen and the device info screen, so this
	 * helper fills and submits either.
	 */
	static void name(Activity bind, String name) {
		((EditText) bind.findViewById(R.id.et_name)).setText(name);
		click(bind, R.id.btn_ok);
	}

	/** Logs in and binds the lock as NAME through the app; returns the main screen. */
	static Activity bound(BleLock lock) {
		Activity main = LoginTest.loggedIn();
		name(bindScreen(lockRows(main)), NAME);
		// The bind flow ends by returning to the same main activity; waiting for that lets callers
		// use main at once.
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		return main;
	}

	/** The home list row showing this name, or null. */
	static View row(Activity main, String name) {
		// Builds each row through the adapter with no convertView instead of reading visible
		// children, so rows not on screen or not yet laid out are found too; the first whose
		// tv_addr matches is returned.
		ListView list = main.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = row.findViewById(R.id.tv_addr);
			// The null check skips rows that have no tv_addr view, and contentEquals compares the
			// CharSequence without converting it.
			if (text != null && name.contentEquals(text.getText())) {
				return row;
			}
		}
		return null;
	}

	static DeviceDetailActivity open(Activity main) {
		// Taps without waiting for a connection; if no row shows NAME, row() returns null and this
		// line throws.
		row(main, NAME).findViewById(R.id.rl_addr).performClick();
		return (DeviceDetailActivity) AppHost.follow();
	}

	/** The lock's detail screen, once connected and time-synced (the battery shown). */
	static DeviceDetailActivity detail(Activity main) {
		DeviceDetailActivity detail = open(main);
		// The battery view turning visible marks that the app has connected and synced; tests that
		// expect an error before that point call open() instead.
		assertTrue(AppHost.waitFor(() -> detail.findViewById(R.id.view_battery).getVisibility() == View.VISIBLE, 5000));
		return detail;
	}

	@Test
	public void scanListsOnlyTheBindableLockAndBindingRegistersIt() {
		// Three locks are advertised: this one is bindable, the next has a non-lock name, and the
		// third already holds a token, so only this one should be listed.
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		new BleLock("C8:47:8C:10:20:32", "Speaker");
		new BleLock("C8:47:8C:10:20:33", "IUPLOCK-2033").token = new byte[16];
		Activity main = LoginTest.loggedIn();
		ListView rows = lockRows(main);
		// An extra second of scanning lets any lock that would be wrongly listed late appear
		// before the count is checked.
		AppHost.idle(1000);
		assertEquals(1, rows.getCount());
		assertEquals(MAC, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_addr)).getText().toString());

		Activity bind = bindScreen(rows);
		// A name of one space must be refused with input_name and must leave the lock with no
		// token, showing nothing was written to it.
		name(bind, " ");
		assertTrue(toasted(R.string.input_name));
		assertNull(lock.token);
		name(bind, NAME);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		// The server record must carry the logged-in user as owner, the typed name, the lock's
		// feature bits and the token the lock now stores, compared after Utils.tokenToByte
		// converts the server's string form.
		LockServer.Device d = LockServer.registered(MAC);
		assertEquals(LoginTest.USER, d.owner.mobile);
		assertEquals(NAME, d.name);
		assertEquals(lock.feature, d.feature);
		assertArrayEquals(Utils.tokenToByte(d.token), lock.token);
		assertNotNull(row(main, NAME));
	}

	@Test
	public void detailSyncsTimeShowsBatteryAndOperatesTheLock() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		// Adds the picture and video feature bits that the photo and video steps at the end rely
		// on.
		lock.feature |= BleLock.FEATURE_PIC | BleLock.FEATURE_VIDEO;
		lock.battery = 67;
		Activity main = bound(lock);
		// Set after binding, an hour's offset lets the test see the detail screen correct the
		// lock's clock to within one second.
		lock.clockOffset = 3600;
		DeviceDetailActivity detail = detail(main);
		assertEquals(67, RunStatus.currentLock.getBattery());
		assertTrue(Math.abs(lock.clockOffset) <= 1);

		// A long press on iv_unlock must open the lock, and the app must be recorded as the source
		// of the first UNLOCKS entry.
		detail.findViewById(R.id.iv_unlock).performLongClick();
		assertTrue(toasted(R.string.unlock_suc));
		assertFalse(lock.locked);
		assertEquals(BleLock.BY_APP, lock.records.get(BleLock.UNLOCKS).get(0).type);
		long next = System.currentTimeMillis() + 8000;   // the app allows one lock operation per 8 s
		// Waits out that interval by polling the clock; the 9 s limit leaves one second of margin
		// over the 8 s.
		AppHost.waitFor(() -> System.currentTimeMillis() >= next, 9000);
		// A plain click on the same button now locks the door again.
		click(detail, R.id.iv_unlock);
		assertTrue(toasted(R.string.lock_suc));
		assertTrue(lock.locked);

		click(detail, R.id.btn_take_pic);
		assertTrue(AppHost.waitFor(() -> lock.photos == 1, 5000));
		assertTrue(toasted(R.string.req_suc));
		click(detail, R.id.btn_take_video);
		assertTrue(AppHost.waitFor(() -> lock.videos == 1, 5000));
	}

	@Test
	public void recordsPageThroughTheLockAndClearEmptiesThem() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		// Seven unlock records exceed the first page, which the test expects to hold five.
		for (int i = 0; i < 7; i++) {
			lock.record(BleLock.UNLOCKS, 3, "user" + i);
		}
		DeviceDetailActivity detail = detail(bound(lock));
		click(detail, R.id.rl_open_door_record);
		Activity records = AppHost.follow();
		RecyclerView list = records.findViewById(R.id.animrfrecyclerview);
		// the list shows a header row and a footer row around the records
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2 + 5, 5000));
		// Scrolling to the last item and then reporting the idle scroll state triggers loading of
		// the next page; 2 + 7 items means the last two records arrived.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		AppHost.idle(100);
		list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2 + 7, 5000));

		// Clearing asks for confirmation; afterwards the list holds only its header and footer and
		// the lock's own UNLOCKS list is empty.
		click(records, R.id.btn_clear);
		dialogOk();
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2, 5000));
		assertTrue(lock.records.get(BleLock.UNLOCKS).isEmpty());
	}

	@Test
	public void settingsRenameShowVersionAndDeleteTheLock() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		lock.version = "V3.0.7";
		Activity main = bound(lock);
		// A second account shares the lock, so deleting it must publish an unbind notice on that
		// account's topic.
		LockServer.addAccount("13800000002", "secret2");
		LockServer.share(MAC, "13800000002");
		click(detail(main), R.id.btn_setttings);
		Activity settings = AppHost.follow();
		click(settings, R.id.rl_device_info);
		Activity info = AppHost.follow();
		TextView version = info.findViewById(R.id.tv_version);
		// Only the ending is checked, since the version follows a label and a colon.
		assertTrue(AppHost.waitFor(() -> version.getText().toString().endsWith(":V3.0.7"), 5000));
		// Renaming reuses name() on the info screen, which returns to settings once the server
		// accepts the new name.
		name(info, "Garage");
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == settings, 10000));
		assertEquals("Garage", LockServer.registered(MAC).name);

		click(settings, R.id.btn_delete);
		dialogOk();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		assertNull(LockServer.registered(MAC));
		assertNull(lock.token);
		// Checks the exact topic for the shared user and the JSON payload, whose sn is the lock's
		// MAC.
		assertTrue(AppHost.waitFor(() -> Broker.published.contains(
				"rollup/13800000002/unbind_notify {\"action\":\"unbind\",\"sn\":\"" + MAC + "\"}"), 5000));
		assertNull(row(main, "Garage"));
	}

	@Test
	public void aLockAnsweringTokenErrorIsUnboundOnTheServer() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		Activity main = bound(lock);
		// Changing the lock's token after binding leaves the token the app holds stale.
		lock.token = Utils.tokenToByte("5550001112223334");   // reset and bound by another phone
		DeviceDetailActivity detail = open(main);
		// Polls for a showing dialog whose tv_content reads get_lock_fail; confirming it must
		// remove the lock from the server and from the home list.
		assertTrue(AppHost.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing()
					&& detail.getString(R.string.get_lock_fail).contentEquals(((TextView) d.findViewById(R.id.tv_content)).getText());
		}, 5000));
		dialogOk();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		assertNull(LockServer.registered(MAC));
		assertNull(row(main, NAME));
	}

	@Test
	public void detailKeepsWorkingAfterATapWithNoLinkAndAOneByteLockError() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		lock.feature |= BleLock.FEATURE_PIC;
		DeviceDetailActivity detail = detail(bound(lock));
		BluetoothLeClass.getInstance().clear();   // the link drops, no gateway: the tap can go nowhere
		// This tap has no link; the test only requires that nothing breaks and the screen still
		// works afterwards.
		click(detail, R.id.btn_take_pic);
		AppHost.idle(500);
		// Tapping rl_content_bl reconnects; the 500 ms idles let pending work settle before the
		// next tap.
		click(detail, R.id.rl_content_bl);
		assertTrue(AppHost.waitFor(() -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA, 5000));
		AppHost.idle(500);
		click(detail, R.id.btn_take_pic);
		assertTrue(AppHost.waitFor(() -> lock.photos == 1, 5000));

		lock.token = Utils.tokenToByte("5550001112223334");   // bound by another phone: it answers one status byte
		// The lock must stay locked and the detail screen must stay on top, so the short error
		// reply neither moves the lock nor closes the screen.
		detail.findViewById(R.id.iv_unlock).performLongClick();
		AppHost.idle(1000);
		assertTrue(lock.locked);
		assertEquals(detail, AppHost.top());
	}

	@Test
	public void aNotActivatedLockRefusesUnlockAndEveryActivationCode() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		// With the activation feature set and no activation done, the detail screen offers
		// goto_active in btn_know and refuses unlock with the ble_error_0x85 toast.
		lock.feature |= BleLock.FEATURE_ACTIVATION;
		DeviceDetailActivity detail = open(bound(lock));
		TextView know = detail.findViewById(R.id.btn_know);
		assertTrue(AppHost.waitFor(() -> detail.getString(R.string.goto_active).contentEquals(know.getText()), 5000));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_know).getVisibility());
		detail.findViewById(R.id.iv_unlock).performLongClick();
		assertTrue(toasted(R.string.ble_error_0x85));
		assertTrue(lock.locked);

		// The activation screen must show the lock's barcode; an empty code is refused with
		// input_active_code and 000000 with active_error_14, leaving the lock not activated and
		// the screen open.
		know.performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof ActivieDevActivity, 5000));
		Activity activate = AppHost.top();
		assertEquals(lock.barcode, ((TextView) activate.findViewById(R.id.tv_barcode)).getText().toString());
		((EditText) activate.findViewById(R.id.et_active_code)).setText("");
		click(activate, R.id.btn_ok);
		assertTrue(toasted(R.string.input_active_code));
		((EditText) activate.findViewById(R.id.et_active_code)).setText("000000");
		click(activate, R.id.btn_ok);
		assertTrue(toasted(R.string.active_error_14));
		assertFalse(lock.activated());
		assertEquals(activate, AppHost.top());
	}

	@Test
	public void aWifiLockJoinsTheNetworkPickedFromThePhonesScan() {
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		lock.feature |= BleLock.FEATURE_WIFI;
		// Only Home is known to the lock, and only with pass1234, so that pair alone can join.
		lock.networks.put("Home", "pass1234");
		WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
		// Home is at 2437 MHz, Office at 5180 MHz in the 5 GHz band, and the third has a blank
		// SSID the list is expected to drop, hence a count of 2.
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("Home", -60, 2437), network("Office", -40, 5180), network(" ", -30, 2412))));
		Activity main = LoginTest.loggedIn();
		Activity bind = bindScreen(lockRows(main));
		name(bind, NAME);
		ListView networks = bind.findViewById(R.id.listeview);
		assertTrue(AppHost.waitFor(() -> networks.getCount() == 2, 10000));
		// Office, with the stronger level of -40, is expected first.
		assertEquals("Office", ((ScanResult) networks.getItemAtPosition(0)).SSID);

		// Office is refused for its band; Home with the right password succeeds, and the lock
		// records Home as its network.
		pick(networks, 0, "secret");
		assertTrue(toasted(R.string.not_support_5g));
		pick(networks, 1, "pass1234");
		assertTrue(toasted(R.string.suc));
		assertEquals("Home", lock.wifi);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 5000));
	}

	static ScanResult network(String ssid, int level, int frequency) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.level = level;
		r.frequency = frequency;
		// Every network is marked WPA2-PSK, so each one asks for a password.
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return r;
	}

	/** Taps a network of the list, types its password in the dialog and confirms. */
	static void pick(ListView networks, int position, String password) {
		networks.performItemClick(null, position, position);
		// Takes the latest dialog, so the item click must have opened the password dialog by the
		// time it returns.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The password field is found as the first EditText in the dialog's view tree, not by id.
		editText(dialog.getWindow().getDecorView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static EditText editText(View v) {
		// Depth-first search for the first EditText in v's subtree, or null if there is none.
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}
}
