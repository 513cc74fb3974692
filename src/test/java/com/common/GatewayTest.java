/*
 * Robolectric tests that drive the app's screens against simulated gateways, Bluetooth locks, a
 * lock server and an MQTT broker, then check the effects on those simulations. Most tests build
 * their world with mainWithGateway, which registers the account and devices on the server before
 * login, then waits for the app's MQTT session and a home-list refresh before returning. The
 * fields gw and lock are set there and shared by each test's later steps. Screen navigation reuses
 * the static helpers of BluetoothLockTest, and the @Before step prepares the phone first.
 */
package com.common;

import static com.common.BluetoothLockTest.MAC;
import static com.common.BluetoothLockTest.NAME;
import static com.common.BluetoothLockTest.bindScreen;
import static com.common.BluetoothLockTest.click;
import static com.common.BluetoothLockTest.dialogOk;
import static com.common.BluetoothLockTest.name;
import static com.common.BluetoothLockTest.network;
import static com.common.BluetoothLockTest.pick;
import static com.common.BluetoothLockTest.row;
import static com.common.BluetoothLockTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.common.activity.BlueBaseActivity;
import com.common.activity.MainFragmentActivity;
import com.common.activity.MediaRecordsActivity;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.activity.bluetoothlock.PsdShareActivity;
import com.common.bean.UserDevice;
import com.common.bluetooth.BluetoothLeClass;
import com.common.config.RunStatus;
import com.common.fragment.HomeFragment;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.host.Broker;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import standin.gateway.Gateway;
import standin.lock.BleLock;
import standin.server.LockServer;

/** Gateways: add over BluFi, detail, settings, choosing one for a lock, remote control, sounds, server pictures. */
public class GatewayTest extends AppTest {
	/**
	 * Serials of the gateway and the lock, used as device addresses on the server and in broker
	 * topics and payloads.
	 */
	static final String GW = "30:AE:A4:10:20:41", LOCK = "C8:47:8C:10:20:51";
	/**
	 * Set by each test or by mainWithGateway; tests change its Wi-Fi credentials, reach and sound
	 * values to steer the app.
	 */
	Gateway gw;
	BleLock lock;

	/**
	 * Reuses BluetoothLockTest's phone setup, so both test classes start from the same simulated
	 * phone.
	 */
	@Before
	public void phone() {
		new BluetoothLockTest().phone();
	}

	/**
	 * A missing or hidden latest dialog counts as false, so waitFor keeps checking until the text
	 * matches or 10000 ms pass.
	 */
	static boolean dialogSays(int text) {
		return AppHost.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView content = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_content);
			return content != null && AppHost.app().getString(text).contentEquals(content.getText());
		}, 10000);
	}

	/** Home "+" → gateway → guide → the Wi-Fi list of the BluFi screen, once the gateway is connected. */
	static ListView gatewayNetworks(Activity main) {
		click(main, R.id.iv_add);
		click(AppHost.follow(), R.id.btn_wg);
		return networks(AppHost.follow());
	}

	/** Guide OK → the Wi-Fi list of the BluFi screen (the phone sees Office on 5 GHz, Home on 2.4 GHz), once the gateway is connected. */
	static ListView networks(Activity guide) {
		// Scan results have to be in place before OK is clicked: Home at -50 dBm on 2437 MHz,
		// Office at -40 dBm on 5180 MHz.
		WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("Home", -50, 2437), network("Office", -40, 5180))));
		click(guide, R.id.btn_ok);
		ListView networks = AppHost.follow().findViewById(R.id.listeview);
		// The BluFi list fills in asynchronously, so callers get the ListView only once both
		// networks are listed.
		assertTrue(AppHost.waitFor(() -> networks.getCount() == 2, 10000));
		return networks;
	}

	@Test
	public void aGatewayAddedOverBlufiJoinsAnnouncesItselfAndIsBound() {
		gw = new Gateway(GW);
		// The simulated gateway joins Home only with this password, so the first attempt below,
		// using "wrong", cannot succeed.
		gw.networks.put("Home", "pass1234");
		Activity main = LoginTest.loggedIn();
		ListView networks = gatewayNetworks(main);
		pick(networks, 1, "wrong");   // the list is sorted by signal: Office, Home
		AppHost.idle(1000);
		// One second after the wrong password the gateway has joined no network.
		assertNull(gw.wifi);
		// A further 30 s pass, and the app must then report a network-setup timeout.
		AppHost.idle(30000);
		assertTrue(dialogSays(R.string.distr_ntwork_timeout_dialog));
		// A failed join leaves the server record without an owner.
		assertNull(LockServer.registered(GW).owner);
		dialogOk();
		// After the dialog is dismissed, the same list shows both networks again for a retry.
		assertTrue(AppHost.waitFor(() -> networks.getCount() == 2, 10000));

		// Index 1 is still Home (Office at -40 dBm sorts ahead of Home at -50 dBm).
		pick(networks, 1, "pass1234");
		assertTrue(dialogSays(R.string.add_new_gw_suc));
		assertTrue(gw.online());
		assertEquals("Home", gw.wifi);
		// Broker.published holds "topic payload" lines; the gateway must have published on
		// rollup/device/urc with its own serial.
		assertTrue(Broker.published.stream().anyMatch(l -> l.startsWith("rollup/device/urc ") && l.contains(GW)));
		LockServer.Device d = LockServer.registered(GW);
		assertEquals(LoginTest.USER, d.owner.mobile);
		// The default name is the my_gw string, a dash and the serial.
		String name = AppHost.app().getString(R.string.my_gw) + "-" + GW;
		assertEquals(name, d.name);
		// Cancelling the success dialog must return the app to the main screen, where the new
		// gateway shows as a row.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		assertNotNull(row(main, name));

		LockServer.addDevice(LoginTest.USER, "30:AE:A4:10:20:43", 1, "Attic gateway");   // a third one, bound elsewhere
		pull(main);
		// The home list only knows the extra gateway after the pull, so the limit check below runs
		// against the refreshed list.
		assertTrue(AppHost.waitFor(() -> device("30:AE:A4:10:20:43") != null, 5000));
		click(main, R.id.iv_add);
		click(AppHost.follow(), R.id.btn_wg);
		// With that extra gateway on the account, the add flow stops at the gateway-limit toast
		// rather than opening the guide.
		assertTrue(toasted(R.string.no_add_limit_gw));
	}

	/** Logs in an account owning gateway GW ("Porch gateway", online on "Home") and lock LOCK bound to it, which the gateway reaches. */
	Activity mainWithGateway() {
		AppHost.hosts();
		LockServer.addAccount(LoginTest.USER, LoginTest.PASSWORD);
		LockServer.addDevice(LoginTest.USER, GW, 1, "Porch gateway");
		LockServer.Device d = LockServer.addDevice(LoginTest.USER, LOCK, 2, NAME);
		// Binds the lock to the gateway on the server side.
		d.boundGwSn = GW;
		lock = new BleLock(LOCK, "IUPLOCK-2051");
		// Picture and video features are set on the lock and copied to the server record, so both
		// sides agree.
		lock.feature |= BleLock.FEATURE_PIC | BleLock.FEATURE_VIDEO;
		d.feature = lock.feature;
		// Arrays.copyOf truncates the server token's bytes to 16, or pads them with zero bytes if
		// they are shorter.
		lock.token = Arrays.copyOf(d.token.getBytes(), 16);
		gw = new Gateway(GW).joined("Home");
		// The gateway can relay to the lock only while it is in reach; one test clears reach to
		// cut that path.
		gw.reach.put(LOCK, lock);
		Activity main = LoginTest.login(AppHost.launch(), LoginTest.USER, LoginTest.PASSWORD);
		// once the app's MQTT session is up (its subscriptions are made on connect)
		assertTrue(Broker.appSessionUp());
		pull(main);
		// Returns only once the refreshed list shows the gateway online (getIsOnline() == 1).
		assertTrue(AppHost.waitFor(() -> device(GW) != null && device(GW).getIsOnline() == 1, 10000));
		return main;
	}

	/** The user pulls the home list down: the devices are read again and heartbeats go out. */
	static void pull(Activity main) {
		// Calls onDownPullRefresh on every attached HomeFragment; if none is attached, nothing
		// happens.
		for (Fragment f : ((MainFragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeFragment) {
				((HomeFragment) f).onDownPullRefresh();
			}
		}
	}

	static UserDevice device(String sn) {
		// Iterates over a copy, so the app changing the list meanwhile cannot disturb the loop;
		// returns the first address match, or null.
		for (UserDevice d : new ArrayList<>(RunStatus.userInfo.devices)) {
			if (d.getAddr().equals(sn)) {
				return d;
			}
		}
		return null;
	}

	static Activity gatewayDetail(Activity main) {
		row(main, "Porch gateway").findViewById(R.id.rl_addr).performClick();
		return AppHost.follow();
	}

	@Test
	public void gatewayDetailShowsHeartbeatStateAndItsLocksAndRenames() throws Exception {
		Activity detail = gatewayDetail(mainWithGateway());
		assertEquals(detail.getString(R.string.online), ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
		assertEquals(1, device(LOCK).getIsOnline());
		ListView locks = detail.findViewById(R.id.listview);
		assertEquals(1, locks.getCount());
		// The single row of the detail's lock list is the lock bound through mainWithGateway.
		assertEquals(NAME, ((TextView) locks.getAdapter().getView(0, null, locks).findViewById(R.id.tv_addr)).getText().toString());

		click(detail, R.id.btn_gw_name);
		((EditText) detail.findViewById(R.id.edit_gw_name)).setText("Garden gateway");
		// The same button is clicked before and after typing; only after the second click are the
		// toast and the server's name checked.
		click(detail, R.id.btn_gw_name);
		assertTrue(toasted(R.string.suc));
		assertEquals("Garden gateway", LockServer.registered(GW).name);
		assertEquals("Garden gateway", ((TextView) detail.findViewById(R.id.tv_gw_name)).getText().toString());

		gw.off();   // its last will tells the app
		assertTrue(AppHost.waitFor(() -> device(GW).getIsOnline() == 0, 5000));
	}

	@Test
	public void gatewaySettingsShowItsWifiAndDeleteUnbindsItAndTellsShareUsers() {
		Activity main = mainWithGateway();
		LockServer.addAccount("13800000002", "secret2");
		// A second account shares the gateway, so deleting it must notify that account over MQTT.
		LockServer.share(GW, "13800000002");
		click(gatewayDetail(main), R.id.btn_setttings);
		Activity settings = AppHost.follow();
		TextView wifi = settings.findViewById(R.id.tv_wifi_name);
		assertTrue(AppHost.waitFor(() -> "Home".contentEquals(wifi.getText()), 5000));

		click(settings, R.id.btn_delete);
		dialogOk();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		assertNull(LockServer.registered(GW).owner);
		// The notify payload is JSON with action "unbind" and the gateway serial, on that
		// account's own topic.
		assertTrue(Broker.published.contains("rollup/13800000002/unbind_notify {\"action\":\"unbind\",\"sn\":\"" + GW + "\"}"));
		assertNull(device(GW));
		assertNull(row(main, "Porch gateway"));
	}

	@Test
	public void aNewLockGoesUnderTheChosenGatewayAndAFullOneCannotBeChosen() {
		String full = "30:AE:A4:10:20:42";
		AppHost.hosts();
		LockServer.addAccount(LoginTest.USER, LoginTest.PASSWORD);
		LockServer.addDevice(LoginTest.USER, full, 1, "Full gateway");
		// Three locks are bound to the "full" gateway, which makes it unselectable in the choice
		// below.
		for (int i = 0; i < 3; i++) {
			LockServer.addDevice(LoginTest.USER, "C8:47:8C:10:30:4" + i, 2, "Lock " + i).boundGwSn = full;
		}
		LockServer.addDevice(LoginTest.USER, GW, 1, "Porch gateway");
		BleLock lock = new BleLock(MAC, "IUPLOCK-2031");
		Activity main = LoginTest.login(AppHost.launch(), LoginTest.USER, LoginTest.PASSWORD);
		click(main, R.id.iv_add);
		click(AppHost.follow(), R.id.btn_lock);
		Activity choice = AppHost.follow();
		assertEquals(choice.getString(R.string.use_existing_gw), ((TextView) choice.findViewById(R.id.btn_skip_existing)).getText().toString());
		click(choice, R.id.btn_skip_existing);
		// The first radio button (the full gateway) is disabled, and the second (Porch) comes
		// preselected.
		assertFalse(choice.findViewById(R.id.rbtn_gw_1).isEnabled());
		assertTrue(((CompoundButton) choice.findViewById(R.id.rbtn_gw_2)).isChecked());
		click(choice, R.id.btn_ok);
		click(AppHost.follow(), R.id.btn_ok);
		ListView rows = AppHost.follow().findViewById(R.id.listview_lock);
		assertTrue(AppHost.waitFor(() -> rows.getCount() > 0, 5000));
		name(bindScreen(rows), NAME);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		// The newly bound lock is recorded on the server under the chosen gateway.
		assertEquals(GW, LockServer.registered(MAC).boundGwSn);
		assertNotNull(lock.token);
	}

	@Test
	public void aLockOutOfPhoneRangeIsOperatedThroughItsGateway() {
		Activity main = mainWithGateway();
		// With the lock out of phone range, the unlock, photo and video requests below can only
		// succeed through the gateway.
		lock.nearPhone = false;
		Activity detail = lockDetail(main);
		// Unlocking from this screen is a long click; the later plain click runs with the
		// gateway's reach cleared and must fail.
		detail.findViewById(R.id.iv_unlock).performLongClick();
		assertTrue(toasted(R.string.unlock_suc));
		assertFalse(lock.locked);
		click(detail, R.id.btn_take_pic);
		assertTrue(AppHost.waitFor(() -> lock.photos == 1, 5000));
		assertTrue(toasted(R.string.req_suc));
		ShadowToast.reset();
		click(detail, R.id.btn_take_video);
		assertTrue(AppHost.waitFor(() -> lock.videos == 1, 5000));
		assertTrue(toasted(R.string.req_suc));
		// The progress dialog is closed once both requests have been answered.
		assertFalse(((BlueBaseActivity) detail).pd.isShowing());

		gw.reach.clear();   // the lock is out of the gateway's range too
		// Zeroes DeviceDetailActivity's static lastOptTimestamps before the next unlock, so the
		// time recorded by the earlier operations does not carry over.
		ReflectionHelpers.setStaticField(DeviceDetailActivity.class, "lastOptTimestamps", 0L);
		click(detail, R.id.iv_unlock);
		assertTrue(toasted(R.string.fail_connect));
		// The failed attempt leaves the lock unlocked, as the earlier unlock left it.
		assertFalse(lock.locked);
	}

	@Test
	public void serverPicturesAreSyncedCopiedToTheAlbumAndDeleted() {
		Activity main = mainWithGateway();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG serves as the picture content; the video upload (type 1) is 16 zero bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		LockServer.upload(LOCK, 0, "2026-12-01 10:20:30", "pic_1.png", png.toByteArray());
		LockServer.upload(LOCK, 0, "2026-12-02 08:00:00", "pic_2.png", png.toByteArray());
		LockServer.upload(LOCK, 1, "2026-12-02 08:00:05", "vid_1.mp4", new byte[16]);
		click(lockDetail(main), R.id.rl_meida);
		MediaRecordsActivity media = (MediaRecordsActivity) AppHost.follow();
		ListView list = media.findViewById(R.id.animrfrecyclerview);
		media.onDownPullRefresh();   // the user pulls the list down
		// After three uploads the list shows two rows once the pull refresh finishes.
		assertTrue(AppHost.waitFor(() -> rows(list) == 2, 10000));

		click(media, R.id.btn_edit);
		click(media, R.id.rl_all);
		click(media, R.id.rl_copy);
		// Copying every selected row ends with the to_album toast.
		assertTrue(shown(R.string.to_album));

		click(media, R.id.btn_edit);
		click(media, R.id.rl_all);
		click(media, R.id.rl_del);
		dialogOk();
		assertTrue(AppHost.waitFor(() -> rows(list) == 0, 10000));
		// Three files were uploaded; after every shown row is deleted, one is left on the server.
		assertEquals(1, LockServer.files().size());
	}

	/** Whether a toast with this text is shown within 10 s. */
	static boolean shown(int text) {
		return AppHost.waitFor(() -> AppHost.toastShown(text), 10000);
	}

	/**
	 * Counts data rows only, for example 4 items with one header and one footer gives 2.
	 */
	static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void gatewaySettingsMoveTheGatewayToAnotherNetworkOverBlufi() {
		Activity main = mainWithGateway();
		// The gateway now rejects the old password, so it rejoins Home only with the one picked
		// below.
		gw.networks.put("Home", "pass5678");   // the router's password changed
		click(gatewayDetail(main), R.id.btn_setttings);
		click(AppHost.follow(), R.id.btn_update_net);
		ListView networks = networks(AppHost.follow());
		// Index 1 is Home, because the list is sorted by signal.
		pick(networks, 1, "pass5678");
		assertTrue(toasted(R.string.suc));
		assertEquals("Home", gw.wifi);
		assertTrue(gw.online());
	}

	/** The detail screen of the lock under the gateway's row. */
	static Activity lockDetail(Activity main) {
		row(main, "Porch gateway").findViewById(R.id.rl_1).performClick();
		return AppHost.follow();
	}

	@Test
	public void doorbellAndAlarmSoundsAreReadAndSetThroughTheGateway() {
		Activity main = mainWithGateway();
		// With these values the screen shows doorbell volume 2 as rd_level_3 and ring 2 at spinner
		// position 1.
		gw.doorbellRing = 2;
		gw.doorbellVolume = 2;
		click(lockDetail(main), R.id.btn_setttings);
		click(AppHost.follow(), R.id.rl_sound);
		Activity sounds = AppHost.follow();
		click(sounds, R.id.rl_doorbell);
		Activity doorbell = AppHost.follow();
		assertTrue(AppHost.waitFor(() -> ((CompoundButton) doorbell.findViewById(R.id.rd_level_3)).isChecked(), 5000));
		assertEquals(1, ((Spinner) doorbell.findViewById(R.id.spinner)).getSelectedItemPosition());
		click(doorbell, R.id.rd_level_1);
		click(doorbell, R.id.btn_ok);
		assertTrue(toasted(R.string.suc));
		// Choosing rd_level_1 sets volume 0, one below the level's number; the alarm volume of 3
		// shows as rd_level_4.
		assertEquals(0, gw.doorbellVolume);
		assertEquals(3, gw.alarmVolume);

		click(doorbell, R.id.btn_back);
		AppHost.follow();
		click(sounds, R.id.rl_alarm);
		Activity alarm = AppHost.follow();
		assertTrue(AppHost.waitFor(() -> ((CompoundButton) alarm.findViewById(R.id.rd_level_4)).isChecked(), 5000));
		click(alarm, R.id.rd_level_2);
		click(alarm, R.id.btn_ok);
		// rd_level_2 on the alarm screen gives alarm volume 1, by the same offset.
		assertTrue(AppHost.waitFor(() -> gw.alarmVolume == 1, 5000));
	}

	@Test
	public void theLocksDoorbellReleaseIsRelayedToItsGateway() {
		Activity main = mainWithGateway();
		lockDetail(main);
		// The lock's message is only sent once the phone's Bluetooth link is ready to send data.
		assertTrue(AppHost.waitFor(() -> BluetoothLeClass.getInstance().getBleStatus() == BluetoothLeClass.BLE_STATUS_READY_SEND_DATA, 5000));
		lock.tell(0x09);
		assertTrue(AppHost.waitFor(() -> gw.doorbells.contains(LOCK), 5000));
	}

	@Test
	public void aPasswordAddedThroughTheGatewayIsStoredByTheLock() {
		Activity main = mainWithGateway();
		lock.nearPhone = false;
		click(lockDetail(main), R.id.btn_setttings);
		click(AppHost.follow(), R.id.rl_psd);
		Activity add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_name)).setText(" Guest ");
		((EditText) add.findViewById(R.id.et_psd)).setText("24681");
		click(add, R.id.btn_ok);
		// A five-digit password is rejected with the input_psd toast, and nothing reaches the
		// lock.
		assertTrue(toasted(R.string.input_psd));
		((EditText) add.findViewById(R.id.et_psd)).setText("246810");
		click(add, R.id.btn_ok);
		assertTrue(toasted(R.string.suc));
		BleLock.Credential guest = lock.credentials.get(BleLock.PSD).get(0);
		// The stored name is trimmed of the spaces typed around it, and its "to" value is 0.
		assertEquals("Guest 246810 0", guest.name + " " + guest.psd + " " + guest.to);
		// After a password is saved, the app moves on to the sharing screen.
		assertTrue(AppHost.follow() instanceof PsdShareActivity);
	}
}
