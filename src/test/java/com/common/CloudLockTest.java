package com.common;

import static com.common.BluetoothLockTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.common.activity.DeviceConfigTuyaAPActivity;
import com.common.activity.DeviceConfigTuyaEZActivity;
import com.common.activity.DeviceConfigTuyaQRActivity;
import com.common.activity.DeviceGwSearchModeActivity;
import com.common.activity.MainFragmentActivity;
import com.common.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import com.common.activity.tuyawbru.TuyaCameraPanelActivity;
import com.common.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.tuya.smart.home.sdk.CloudStandIn;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import standin.lock.BleLock;
import standin.server.LockServer;

/** Cloud Wi-Fi locks: pairing (AP, EZ, QR), the T31 and WBRU lock detail screens. */
public class CloudLockTest extends AppTest {
	static final String SSID = "Home", WIFI_PASSWORD = "pass1234";

	/** The phone of BluetoothLockTest, on the router the cloud locks can reach. */
	@Before
	public void phone() {
		new BluetoothLockTest().phone();
		CloudStandIn.setWifi(SSID, WIFI_PASSWORD);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Binds the lock through the app; returns the bind screen at its network step. */
	static Activity bound(ListView rows, String name) {
		Activity bind = BluetoothLockTest.bindScreen(rows);
		BluetoothLockTest.name(bind, name);
		assertTrue(AppHost.waitFor(() -> bind.findViewById(R.id.lt_network).getVisibility() == View.VISIBLE, 10000));
		return bind;
	}

	/** Home "+" → lock → the user's gateway → bind tips → the rows of the scan screen. */
	static ListView lockRowsThroughGateway(Activity main) {
		click(main, R.id.iv_add);
		click(AppHost.follow(), R.id.btn_lock);
		Activity choice = AppHost.follow();
		click(choice, R.id.btn_skip_existing);
		((RadioButton) choice.findViewById(R.id.rbtn_gw_1)).setChecked(true);
		click(choice, R.id.btn_ok);
		click(AppHost.follow(), R.id.btn_ok);
		ListView rows = AppHost.follow().findViewById(R.id.listview_lock);
		assertTrue(AppHost.waitFor(() -> rows.getCount() > 0, 5000));
		return rows;
	}

	/**
	 * From the network step picks a mode (btn_hotspot: AP; btn_wifi: EZ, or QR for a camera lock)
	 * and confirms the Wi-Fi password; returns the screen shown then.
	 */
	static Activity pair(Activity bind, int modeButton) {
		click(bind, R.id.btn_distribution_network);
		return choose(AppHost.follow(), modeButton, WIFI_PASSWORD);
	}

	static Activity choose(Activity modes, int modeButton, String password) {
		click(modes, modeButton);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof DeviceConfigTuyaAPActivity
				|| AppHost.top() instanceof DeviceConfigTuyaEZActivity, 10000));
		Activity config = AppHost.top();
		assertEquals(SSID, ((TextView) config.findViewById(R.id.etSsid)).getText().toString());
		((EditText) config.findViewById(R.id.etPassword)).setText(password);
		click(config, R.id.btnSearch);
		return AppHost.follow();
	}

	static boolean backOnMain(Activity search) {
		return AppHost.waitFor(() -> search.isFinishing() && AppHost.follow() instanceof MainFragmentActivity, 20000);
	}

	/** AP: the search screen shows the hotspot steps; OK takes a token, "retry" starts the activator. */
	@Test
	public void pairedByApALockJoinsTheCloudUnderItsNameWithItsShareUsers() {
		BleLock lock = new BleLock("C8:47:8C:10:20:41", "IUPLOCK-2041");
		lock.feature |= BleLock.FEATURE_CLOUD_VIDEO;
		Activity bind = bound(BluetoothLockTest.lockRows(LoginTest.loggedIn()), "Porch");
		List<LockServer.Account> others = new ArrayList<>();
		for (int i = 2; i <= 6; i++) {   // five share users; their members are added in any order
			LockServer.Account other = LockServer.addAccount("1380000000" + i, "secret" + i);
			CloudStandIn.addUser(other.tuyaUser, other.tuyaPwd);
			LockServer.share(lock.mac, "1380000000" + i);
			others.add(other);
		}
		Activity search = pair(bind, R.id.btn_hotspot);
		// one is a member of the home already
		TuyaHomeSdk.getMemberInstance().addMember(new MemberWrapperBean.Builder().setHomeId(RunStatus.currentHomeId)
				.setAccount(others.get(4).tuyaUser).setAdmin(true).setAutoAccept(true).build(), new ITuyaDataCallback<MemberBean>() {
			@Override
			public void onSuccess(MemberBean member) {
			}

			@Override
			public void onError(String code, String msg) {
				fail(code);
			}
		});
		AppHost.idle(0);
		click(search, R.id.btn_ok);
		AppHost.idle(100);
		click(search, R.id.btn_determine);
		assertTrue(backOnMain(search));
		assertEquals(AppHost.app().getString(R.string.network_suc), AppHost.toast());
		assertPaired(lock, "Porch");
		for (LockServer.Account other : others) {
			assertTrue(members(LockServer.registered(lock.mac).tuyaHomeId).contains(other.tuyaUser));
		}
	}

	@Test
	public void apRetryTappedAgainRestartsTheOneCountdown() {
		BleLock lock = new BleLock("C8:47:8C:10:20:41", "IUPLOCK-2041");
		lock.feature |= BleLock.FEATURE_CLOUD_VIDEO;
		Activity bind = bound(BluetoothLockTest.lockRows(LoginTest.loggedIn()), "Porch");
		click(bind, R.id.btn_distribution_network);
		Activity search = choose(AppHost.follow(), R.id.btn_hotspot, "wrong");   // nothing joins
		click(search, R.id.btn_ok);
		AppHost.idle(100);
		click(search, R.id.btn_determine);
		AppHost.idle(1000);
		click(search, R.id.btn_determine);
		AppHost.idle(10000);
		String left = ((TextView) search.findViewById(R.id.tv_time)).getText().toString();
		assertTrue(left, left.compareTo("01:48") >= 0);
	}

	@Test
	public void pairedByEzOrQrALockJoinsTheCloud() {
		BleLock ez = new BleLock("C8:47:8C:10:20:42", "IUPLOCK-2042");
		ez.feature |= BleLock.FEATURE_CLOUD_VIDEO;
		BleLock qr = new BleLock("C8:47:8C:10:20:43", "IUPLOCK-2043");
		qr.feature |= BleLock.FEATURE_CLOUD_CAMERA;
		qr.token = new byte[16];   // bound elsewhere: not offered yet
		Activity bind = bound(BluetoothLockTest.lockRows(LoginTest.loggedIn()), "Garden");
		click(bind, R.id.btn_distribution_network);
		Activity modes = AppHost.follow();

		// a wrong Wi-Fi password: no lock joins, the activator times out and the search ends
		Activity search = choose(modes, R.id.btn_wifi, "wrong");
		AppHost.idle(101000);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals(modes.getString(R.string.set_wifi_fail), ((TextView) failed.findViewById(R.id.tv_title)).getText().toString());
		assertNull(TuyaHomeSdk.getDataInstance().getDeviceBean(ez.cloudId));
		BluetoothLockTest.dialogOk();
		assertTrue(search.isFinishing());
		assertTrue(AppHost.follow() == modes);

		assertTrue(backOnMain(choose(modes, R.id.btn_wifi, WIFI_PASSWORD)));
		assertPaired(ez, "Garden");

		// QR, through the gateway: the lock is told a gateway is bound (0xC8), the gateway joins the home
		qr.token = null;
		Activity code = pair(bound(lockRowsThroughGateway(AppHost.top()), "Gate"), R.id.btn_wifi);
		assertTrue(code instanceof DeviceConfigTuyaQRActivity);
		assertNotNull(((ImageView) code.findViewById(R.id.image_tuya_qr)).getDrawable());
		qr.tell(BleLock.CLOUD_WIFI_MODE_RESULT, 1); // a result of one byte: logged, not acted on
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof DeviceGwSearchModeActivity, 10000));
		assertTrue(backOnMain(AppHost.top()));
		assertPaired(qr, "Gate");
		assertTrue(qr.gatewayBound);
		assertEquals(LockServer.registered(qr.mac).tuyaHomeId, LockServer.registered("AA:BB:CC:00:00:02").tuyaHomeId);
	}

	static final String MAC = "C8:47:8C:10:20:51", DEV = "devcloud51", NAME = "Front gate";

	/**
	 * Logs in an account whose lock (with this feature) is on its cloud home, its camera angle not
	 * yet known (-1); returns the lock's detail screen, opened from the home list.
	 */
	static Activity detail(int feature) {
		AppHost.hosts();
		LockServer.Account me = LockServer.addAccount(LoginTest.USER, LoginTest.PASSWORD);
		LockServer.Device d = LockServer.addDevice(LoginTest.USER, MAC, 2, NAME);
		d.feature = feature | 0x11;
		d.tuyaDevice = DEV;
		d.tuyaHomeId = CloudStandIn.addUser(me.tuyaUser, me.tuyaPwd);
		d.tuyaAngle = -1;
		CloudStandIn.addLock(d.tuyaHomeId, DEV, NAME, feature == BleLock.FEATURE_CLOUD_CAMERA);
		return open(LoginTest.login(AppHost.launch(), LoginTest.USER, LoginTest.PASSWORD));
	}

	static Activity open(Activity main) {
		BluetoothLockTest.row(main, NAME).findViewById(R.id.rl_addr).performClick();
		return AppHost.follow();
	}

	static boolean status(Activity detail, int text) {
		return AppHost.waitFor(() -> detail.getString(text).contentEquals(((TextView) detail.findViewById(R.id.tv_status)).getText()), 10000);
	}

	@Test
	public void t31DetailWakesTheLockShowsItsBatteryAndUnlocksThroughTheCloud() {
		Activity detail = detail(BleLock.FEATURE_CLOUD_CAMERA);
		assertTrue(detail instanceof TuyaT31DeviceDetailActivity);
		assertTrue(status(detail, R.string.online));   // woken on opening
		assertTrue(AppHost.waitFor(() -> LockServer.registered(MAC).tuyaAngle == 0, 10000));
		CloudStandIn.setDps(DEV, "{\"45\":64}");
		assertTrue(AppHost.waitFor(() -> RunStatus.currentLock.getBattery() == 64, 5000));

		CloudStandIn.setDps(DEV, "{\"149\":false}");   // it falls asleep: the open screen wakes it again
		assertTrue(AppHost.waitFor(() -> Boolean.TRUE.equals(TuyaHomeSdk.getDataInstance().getDeviceBean(DEV).getDps().get("149")), 10000));
		assertTrue(status(detail, R.string.online));
		detail.findViewById(R.id.iv_unlock).performLongClick();
		assertTrue(BluetoothLockTest.toasted(R.string.unlock_suc));
		assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(DEV).getDps().get("10"));
	}

	@Test
	public void wbruDetailOpensTheRingPanelForALiveOrMissedCallAndOffersOfflinePasswords() {
		Activity detail = detail(BleLock.FEATURE_CLOUD_VIDEO);
		assertTrue(detail instanceof TuyaWbruDeviceDetailActivity);
		assertTrue(detail.findViewById(R.id.rl_offline_psd).isClickable());
		assertTrue(AppHost.waitFor(() -> LockServer.registered(MAC).tuyaAngle == 0, 10000));
		assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());

		// a live dp 63 "00000101" starts the ring panel (which comes with the video screens)
		CloudStandIn.ringDoorbell(DEV);
		assertTrue(AppHost.waitFor(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 10000));
		Intent live = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(TuyaCameraPanelActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(60, live.getIntExtra("dp63Time", 0));

		// a call while the screen is closed: opening it finds the call in the cloud
		detail.onBackPressed();
		Activity main = AppHost.follow();
		CloudStandIn.ringDoorbell(DEV);
		open(main);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof TuyaCameraPanelActivity, 10000));
		Intent panel = AppHost.top().getIntent();
		assertEquals(DEV, panel.getStringExtra("intent_devId"));
		int left = panel.getIntExtra("dp63Time", 0);
		assertTrue(String.valueOf(left), left > 0 && left <= 60);
	}

	/** The lock is in its cloud home under its name, and the server and the app hold its cloud id. */
	static void assertPaired(BleLock lock, String name) {
		LockServer.Device d = LockServer.registered(lock.mac);
		assertEquals(lock.cloudId, d.tuyaDevice);
		assertEquals(name, TuyaHomeSdk.getDataInstance().getDeviceBean(lock.cloudId).getName());
		assertTrue(RunStatus.userInfo.tuyaHjjdDevBeans.stream().anyMatch(b -> lock.mac.equals(b.sn) && lock.cloudId.equals(b.tuyaDevId)
				&& b.tuyaHomeId == d.tuyaHomeId));
	}

	static List<String> members(long homeId) {
		List<String> accounts = new ArrayList<>();
		TuyaHomeSdk.getMemberInstance().queryMemberList(homeId, new ITuyaGetMemberListCallback() {
			@Override
			public void onSuccess(List<MemberBean> list) {
				list.forEach(m -> accounts.add(m.getAccount()));
			}

			@Override
			public void onError(String code, String msg) {
			}
		});
		AppHost.idle(0);
		return accounts;
	}
}
