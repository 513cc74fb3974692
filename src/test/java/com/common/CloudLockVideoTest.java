/*
 * Drives the app's cloud-lock video screens in Robolectric. Each test logs in an account whose
 * lock sits under a gateway and is also in the account's cloud home, then opens a live-video,
 * doorbell, ring-panel or local-media screen. cloudLockLoggedIn fills the server, the cloud and
 * RunStatus.currentLock. gatewaySeesLock and wakeRequests work on broker topics built from the
 * gateway's token, while dp and media read back the cloud dps and the saved media rows.
 * Main-looper time is advanced with AppHost.idle and waitFor, and waitReal is used where the app
 * needs wall-clock time to pass.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.common.activity.TuyaCloudMediasActivity;
import com.common.activity.TuyaMediaRecordsActivity;
import com.common.activity.tuyaT31.TuyaCameraDoorBellActivity;
import com.common.activity.tuyaT31.TuyaCameraT31Activity;
import com.common.activity.tuyawbru.TuyaCameraActivity;
import com.common.activity.tuyawbru.TuyaCameraPanelActivity;
import com.common.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import com.common.application.MainApplication;
import com.common.bean.TuyaMediaBean;
import com.common.bean.UserDevice;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.host.Broker;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.CloudStandIn;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.gateway.Gateway;
import standin.lock.BleLock;
import standin.server.LockServer;

/** Cloud lock video, doorbell calls and the local media they record. */
public class CloudLockVideoTest extends AppTest {
	/** DEV is the cloud id that the lock stand-in at SN knows itself by. */
	static final String SN = "AA:BB:CC:00:00:01", GW = "AA:BB:CC:00:00:02", DEV = "devaabbcc000001";

	/**
	 * Runs before each test. The privacy-policy flag is set first and only then is onCreate called
	 * again, so the application starts up with consent already recorded.
	 */
	@Before
	public void consent() {
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
	}

	/** Logs in an account whose lock under a gateway (camera lock 0x40000, else Wi-Fi video lock 0x20000) the cloud knows too. */
	static Activity cloudLockLoggedIn(boolean camera) {
		AppHost.hosts();
		LockServer.Account a = LockServer.addAccount(LoginTest.USER, LoginTest.PASSWORD);
		// The lock is added with type 2 and the gateway with type 1; after login, device(SN) and
		// device(GW) find them again by address.
		LockServer.Device lock = LockServer.addDevice(LoginTest.USER, SN, 2, "Front door");
		LockServer.addDevice(LoginTest.USER, GW, 1, "Hall gateway");
		// The home id that addUser returns is used both for the cloud lock and for the server
		// record, so the server and the cloud agree on which home holds DEV.
		long home = CloudStandIn.addUser(a.tuyaUser, a.tuyaPwd);
		CloudStandIn.addLock(home, DEV, "Front door", camera);
		// Feature, gateway, cloud id and home are set on the server record before login, so the
		// device list the app fetches at login already carries them.
		lock.feature = camera ? BleLock.FEATURE_CLOUD_CAMERA : BleLock.FEATURE_CLOUD_VIDEO;
		lock.boundGwSn = GW;
		lock.tuyaDevice = DEV;
		lock.tuyaHomeId = home;
		Activity main = LoginTest.login(AppHost.launch(), LoginTest.USER, LoginTest.PASSWORD);
		// Waits for the cloud user to exist after the server login, since later steps read and
		// change DEV's cloud dps through that session.
		assertTrue(AppHost.waitFor(() -> TuyaHomeSdk.getUserInstance().getUser() != null, 10000));
		// the lock detail screen makes the lock the current one
		UserDevice d = device(SN);
		// Copies the lock's address, token (as IMEI) and feature into RunStatus.currentLock, with
		// status 3. openCamera later passes this same object as the "device" extra.
		RunStatus.currentLock.setDeviceAddr(SN);
		RunStatus.currentLock.setUserIMEI(d.getToken());
		RunStatus.currentLock.setFeature(d.getFeature());
		RunStatus.currentLock.setStatus(3);
		return main;
	}

	/**
	 * Searches the logged-in user's devices by address and returns null when none matches. Callers
	 * such as gatewaySeesLock call getToken on the result directly, so a missing address ends in a
	 * NullPointerException.
	 */
	static UserDevice device(String sn) {
		for (UserDevice d : RunStatus.userInfo.devices) {
			if (d.getAddr().equals(sn)) return d;
		}
		return null;
	}

	/** The gateway reports the lock online through its heartbeat. */
	static void gatewaySeesLock() {
		// The topic carries the gateway's token. The wait makes sure the app has subscribed before
		// the heartbeat is published on it.
		String topic = "rollup/" + device(GW).getToken() + "/device/urc";
		assertTrue(AppHost.waitFor(() -> Broker.subscribed.contains(topic), 10000));
		// The heartbeat lists SN as online, and the wait after it checks that the app turns this
		// into isOnline == 1 on the lock's device.
		Broker.publish(topic, "{\"sn\":\"" + GW + "\",\"mode\":\"heartbeat\",\"locklist\":[{\"sn\":\"" + SN + "\",\"status\":\"online\"}]}");
		assertTrue(AppHost.waitFor(() -> device(SN).getIsOnline() == 1, 10000));
	}

	/** Opens a video screen as the lock detail screens do. */
	static Activity openCamera(Class<? extends Activity> screen) {
		// Passes the same extras the detail screens pass: the cloud id, online flag, gateway
		// token, the current lock, isTuyaAwack false and angle 0. AppHost.start returns the
		// started screen.
		return AppHost.start(new Intent(AppHost.app(), screen).putExtra("tuya_dev_id", DEV).putExtra("isOnline", true)
				.putExtra("gwToken", device(GW).getToken()).putExtra("device", RunStatus.currentLock)
				.putExtra("isTuyaAwack", false).putExtra("angle", 0));
	}

	static long wakeRequests() {
		// Counts the broker publishes that start with the gateway's request/action topic and
		// mention both remote_video and SN. The trailing space is part of the prefix each entry is
		// matched against. In the WBRU test the failed open and the successful one add one each,
		// which is why 2 is expected there.
		String topic = "rollup/" + device(GW).getToken() + "/request/action ";
		return Broker.published.stream().filter(p -> p.startsWith(topic) && p.contains("remote_video") && p.contains(SN)).count();
	}

	/**
	 * After the click, 300 ms of main-looper time pass, then AppHost.follow is called, the same
	 * call the tests use to reach a screen a click has started.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.idle(300);
		AppHost.follow();
	}

	/** Lets wall-clock time pass (the app's Timers and throttles use it), the main looper running a fifth as fast. */
	static void waitReal(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Checks done before each round and stops once it holds or ms have passed. With () ->
		// false the full time always runs: 4000 ms is about 40 rounds, which gives the looper
		// about 800 ms.
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			AppHost.idle(20);
		}
	}

	/**
	 * Compares the newest toast with the resource's text, retrying for up to 5 s.
	 */
	static boolean toastIs(Activity a, int res) {
		return AppHost.waitFor(() -> a.getString(res).equals(AppHost.toast()), 5000);
	}

	/**
	 * String.valueOf turns a missing dp into "null" and a boolean into "true" or "false", so tests
	 * compare plain strings.
	 */
	static String dp(String id) {
		return String.valueOf(CloudStandIn.dps(DEV).get(id));
	}

	/**
	 * Media rows the app has saved in its database for DEV.
	 */
	static List<TuyaMediaBean> media() {
		return DBUtils.getTuyaMedias(AppHost.app(), DEV);
	}

	@Test
	public void t31LiveVideoWakesTalksSavesMediaUnlocksAndPromptsBeforeTheEnd() throws Exception {
		cloudLockLoggedIn(true);
		gatewaySeesLock();
		Activity cam = openCamera(TuyaCameraT31Activity.class);
		// Opening the screen must send exactly one wake request through the gateway.
		assertTrue(AppHost.waitFor(() -> wakeRequests() == 1, 5000));
		// rl_pic becomes enabled once the preview runs, and the capture steps below need it.
		assertTrue("preview", AppHost.waitFor(() -> cam.findViewById(R.id.rl_pic).isEnabled(), 10000));

		// talk asks for the microphone first, then sends the microphone's audio to the lock
		click(cam, R.id.rl_speak);
		// The first tap on talk only asks for the microphone. Both permissions are granted before
		// the second tap, which starts talking, and the third tap stops it.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(cam).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(cam, R.id.rl_speak);
		assertTrue(toastIs(cam, R.string.microphone_suc));
		assertTrue(AppHost.waitFor(() -> CloudStandIn.heard(DEV) > 0, 5000));
		click(cam, R.id.rl_speak);
		click(cam, R.id.rl_voice);
		assertTrue(toastIs(cam, R.string.voice_suc));

		click(cam, R.id.rl_pic);
		assertTrue(toastIs(cam, R.string.photograph_suc));
		click(cam, R.id.rl_video);
		waitReal(4000, () -> false); // taps on record within 4 s are ignored
		click(cam, R.id.rl_video);
		assertTrue(toastIs(cam, R.string.video_record_recording_suc));
		// One row for the photo and one for the video. Each path lies under the storage dir's
		// TuyaMedia/DEV folder and exists as a file, and the type is 1 for a .mp4 and 0 otherwise.
		List<TuyaMediaBean> saved = media();
		assertEquals(2, saved.size());
		for (TuyaMediaBean m : saved) {
			assertTrue(m.path, m.path.startsWith(Utils.getStorageDir() + "/TuyaMedia/" + DEV + "/") && new File(m.path).isFile());
			assertEquals(m.path.endsWith(".mp4") ? 1 : 0, m.type);
		}

		cam.findViewById(R.id.imgview_unlock).performLongClick();
		assertTrue(toastIs(cam, R.string.unlock_suc));

		// 30 s before the 300 s session ends it asks whether to go on; "no" ends it
		AppHost.idle(271000);
		assertEquals(View.VISIBLE, cam.findViewById(R.id.rl_tpic).getVisibility());
		// btn_clear is the "no" answer, and it finishes the screen.
		click(cam, R.id.btn_clear);
		assertTrue(cam.isFinishing());
	}

	@Test
	public void t31DoorbellCallOpensTheCallScreenToAnswerRefuseOrLoseToAnotherPhone() {
		cloudLockLoggedIn(true);
		// ringDoorbell returns the call's id, and callState reads that call's state back from the
		// cloud.
		String call = CloudStandIn.ringDoorbell(DEV);
		Activity ring = AppHost.follow();
		assertTrue(String.valueOf(ring), ring instanceof TuyaCameraDoorBellActivity);
		// While the call rings, both the cover and the still image are hidden, which means the
		// preview is visible.
		assertTrue("preview while ringing", AppHost.waitFor(() -> ring.findViewById(R.id.rl_mantle).getVisibility() == View.GONE
				&& ring.findViewById(R.id.img_video).getVisibility() == View.GONE, 10000));
		click(ring, R.id.btn_accept);
		assertEquals("answered", CloudStandIn.callState(call));
		assertEquals(View.VISIBLE, ring.findViewById(R.id.rr_2).getVisibility());
		// Refusing after answering also ends the call in the cloud and closes the screen.
		click(ring, R.id.btn_refuse);
		assertTrue(ring.isFinishing());
		assertEquals("ended", CloudStandIn.callState(call));

		String refused = CloudStandIn.ringDoorbell(DEV);
		Activity ring2 = AppHost.follow();
		// Each new call opens a new call-screen instance, not the one that has already finished.
		assertTrue(String.valueOf(ring2), ring2 instanceof TuyaCameraDoorBellActivity && ring2 != ring);
		click(ring2, R.id.btn_refuse);
		assertTrue(ring2.isFinishing());
		assertEquals("ended", CloudStandIn.callState(refused));

		String elsewhere = CloudStandIn.ringDoorbell(DEV);
		Activity ring3 = AppHost.follow();
		assertTrue(String.valueOf(ring3), ring3 instanceof TuyaCameraDoorBellActivity && ring3 != ring2);
		// When another phone answers the call, this screen must close on its own within 500 ms.
		CloudStandIn.answerCallElsewhere(elsewhere);
		AppHost.idle(500);
		assertTrue(ring3.isFinishing());
	}

	@Test
	public void wbruLiveVideoIsWokenThroughTheGatewayThenViewsUnlocksAndEnds() throws Exception {
		Activity main = cloudLockLoggedIn(false);
		BleLock lock = new BleLock(SN, "IUPLOCK-0001");
		lock.feature = BleLock.FEATURE_CLOUD_VIDEO;
		// Arrays.copyOf cuts the server token's bytes to 16, or pads them with zeros if shorter,
		// for the lock's key.
		lock.token = Arrays.copyOf(LockServer.registered(SN).token.getBytes(), 16);
		// reach holds the locks this gateway can contact; removing SN below makes the gateway
		// report the lock as out of reach.
		Gateway gw = new Gateway(GW).joined("Home");
		gw.reach.put(SN, lock);
		assertTrue(Broker.appSessionUp());
		GatewayTest.pull(main);
		assertTrue(AppHost.waitFor(() -> device(SN).getIsOnline() == 1, 10000));
		// The lock's detail screen is opened from the gateway's row, through rl_1.
		BluetoothLockTest.row(main, "Hall gateway").findViewById(R.id.rl_1).performClick();
		Activity detail = AppHost.follow();
		assertTrue(String.valueOf(detail), detail instanceof TuyaWbruDeviceDetailActivity);

		// out of the gateway's reach: the gateway says so and the screen ends
		gw.reach.remove(SN);
		click(detail, R.id.rl_tuya_video);
		// After the failure toast, the video screen closes and the detail screen is on top again.
		assertTrue(toastIs(detail, R.string.fail_connect));
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == detail, 5000));

		gw.reach.put(SN, lock);
		click(detail, R.id.rl_tuya_video);
		Activity cam = AppHost.top();
		assertTrue(String.valueOf(cam), cam instanceof TuyaCameraActivity);
		// 2, because the failed attempt above had already published one wake request.
		assertTrue(AppHost.waitFor(() -> wakeRequests() == 2, 5000));
		assertTrue("preview", AppHost.waitFor(() -> cam.findViewById(R.id.rl_pic).isEnabled(), 10000));
		// dp 63 reads "03000000" while the preview runs. The unlock below sets dp 50 to true and
		// moves dp 63 back to "0101".
		assertEquals("03000000", dp("63"));

		cam.findViewById(R.id.imgview_unlock).performLongClick();
		assertTrue(toastIs(cam, R.string.unlock_suc));
		assertEquals("true", dp("50"));
		assertEquals("0101", dp("63"));

		// the lock starts a session again; leaving ends it
		lock.videoSession();
		// A new session from the lock shows up in dp 63 again, and leaving the screen resets it to
		// "0101".
		assertTrue(AppHost.waitFor(() -> "03000000".equals(dp("63")), 5000));
		click(cam, R.id.btn_back);
		assertTrue(cam.isFinishing());
		assertEquals("0101", dp("63"));
	}

	/** Opens the ring panel as the lock detail screen does on dp 63 "00000101". */
	static Activity ringPanel(int seconds) {
		// The ring sets dp 63. The panel is then started directly with dp63Time as its countdown
		// in seconds.
		CloudStandIn.ringDoorbell(DEV);
		assertEquals("00000101", dp("63"));
		return AppHost.start(new Intent(AppHost.app(), TuyaCameraPanelActivity.class).putExtra("intent_devId", DEV).putExtra("dp63Time", seconds));
	}

	static void slide(Activity panel, int... steps) {
		// Sets each progress in order, then idles 200 ms. Rising values such as 61 to 91 unlock,
		// and falling values such as 41 to 1 reject.
		SeekBar bar = panel.findViewById(R.id.seekbar_lock);
		for (int p : steps) bar.setProgress(p);
		AppHost.idle(200);
	}

	@Test
	public void wbruRingPanelCountsDownViewsAndSlidesToUnlockOrReject() {
		cloudLockLoggedIn(false);
		// With no answer, a 5 s panel has finished after 5.5 s of looper time.
		Activity ignored = ringPanel(5);
		AppHost.idle(5500);
		assertTrue(ignored.isFinishing());

		Activity panel = ringPanel(60);
		// btn_yes_go_video starts the preview inside the panel, which the dp 63 wait confirms.
		click(panel, R.id.btn_yes_go_video);
		assertTrue("preview", AppHost.waitFor(() -> "03000000".equals(dp("63")), 10000));
		slide(panel, 61, 71, 81, 91);
		assertTrue(toastIs(panel, R.string.unlock_suc));
		assertTrue(panel.isFinishing());
		assertEquals("true", dp("50"));

		// dp 50 is reset to false so that the later check shows the reject left the lock shut.
		CloudStandIn.setDps(DEV, "{\"50\":false}");
		Activity rejected = ringPanel(60);
		slide(rejected, 41, 31, 21, 11, 1);
		assertTrue(rejected.isFinishing());
		assertEquals("0101", dp("63"));
		AppHost.idle(1000);
		// A second later, dp 50 must still be false, so rejecting did not unlock.
		assertEquals("false", dp("50"));
	}

	@Test
	public void localMediaListsOpensCopiesToTheAlbumAndDeletes() throws Exception {
		cloudLockLoggedIn(true);
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = new File(Utils.getStorageDir() + "/TuyaMedia/" + DEV);
		dir.mkdirs();
		// Writes two files: type 0 gives 1000.jpg with "media 0", and type 1 gives 1001.mp4 with
		// "media 1". Each is also added to the media database for DEV.
		for (int type = 0; type < 2; type++) {
			TuyaMediaBean m = new TuyaMediaBean();
			m.type = type;
			m.tuyaDevId = DEV;
			m.path = new File(dir, (1000 + type) + (type == 0 ? ".jpg" : ".mp4")).getPath();
			m.ts = System.currentTimeMillis();
			try (FileOutputStream out = new FileOutputStream(m.path)) {
				out.write(("media " + type).getBytes());
			}
			DBUtils.addTuyaMedia(AppHost.app(), m);
		}
		Activity album = AppHost.start(new Intent(AppHost.app(), TuyaCloudMediasActivity.class).putExtra("tuya_dev_id", DEV));
		click(album, R.id.rl_local_media);
		Activity local = AppHost.follow();
		assertTrue(String.valueOf(local), local instanceof TuyaMediaRecordsActivity);
		androidx.recyclerview.widget.RecyclerView list = local.findViewById(R.id.animrfrecyclerview);
		// 4 = a header row, the two files and a footer row; file rows begin at adapter position 1.
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 4, 5000)); // header, 2 files, footer

		// mp4 sorts first (path desc): it opens as a video through the file provider
		item(list, 1).performClick();
		Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.common.hjjd.provider", view.getData().getAuthority());

		// the system album takes the copies
		ShadowContentResolver resolver = shadowOf(local.getContentResolver());
		// Insert ids start at 1, so the video, inserted first, gets video/media/1 and the photo
		// gets images/media/2. These are the URIs whose output streams are registered, so the
		// copied bytes can be checked.
		resolver.setNextDatabaseIdForInserts(1);
		ByteArrayOutputStream video = new ByteArrayOutputStream(), photo = new ByteArrayOutputStream();
		resolver.registerOutputStream(Uri.parse("content://media/external/video/media/1"), video);
		resolver.registerOutputStream(Uri.parse("content://media/external/images/media/2"), photo);
		// Edit mode, select all, then copy to the system album.
		click(local, R.id.btn_edit);
		click(local, R.id.rl_all);
		click(local, R.id.rl_copy);
		assertTrue(toastIs(local, R.string.to_album));
		assertEquals("media 1", video.toString());
		assertEquals("media 0", photo.toString());
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		assertEquals(2, inserts.size());
		for (ShadowContentResolver.InsertStatement s : inserts) {
			assertEquals("DCIM/Lock", s.getContentValues().getAsString("relative_path"));
		}
		// The first insert is the mp4, which matches the path-descending order of the list.
		assertEquals("video/mp4", inserts.get(0).getContentValues().getAsString("mime_type"));

		// In edit mode again, deleting all and confirming must empty the database and leave only
		// the header and footer rows (2).
		click(local, R.id.btn_edit);
		click(local, R.id.rl_del);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> media().isEmpty() && list.getAdapter().getItemCount() == 2, 5000));
	}

	static View item(androidx.recyclerview.widget.RecyclerView list, int position) {
		// Idles first so that the RecyclerView has laid out its rows.
		// findViewHolderForAdapterPosition returns null for a position with no laid-out holder,
		// and the chained call would then throw.
		AppHost.idle(100);
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_main);
	}
}
