package com.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.common.activity.DownloadActivity;
import com.common.activity.MySettingsActivity;
import com.common.application.MainApplication;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.service.DownloadService;
import com.common.utils.SpUtils;
import com.common.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.server.LockServer;

/** The update check on the main screen and in Settings, the APK download and its install. */
public class UpdateTest extends AppTest {
	/**
	 * The MIME type the install intent must carry for the APK.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	@Before
	public void consent() {
		// Consent must be saved before onCreate runs again, as in a later start of the process, so
		// the SDKs start without the consent dialog.
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
	}

	/** Waits for the update dialog ("apply_updates <version>") and returns it. */
	private static Dialog updateDialog(String title) {
		// The answer comes from a background request, so the looper keeps running while this polls
		// for up to 10 s of real time; dialogs without a tv_title are skipped, and contentEquals
		// compares the title whatever CharSequence type it has.
		assertTrue(AppHost.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.tv_title) != null
					&& title.contentEquals(((TextView) d.findViewById(R.id.tv_title)).getText());
		}, 10000));
		return ShadowDialog.getLatestDialog();
	}

	/** The device allows installs and names no brand, so "download now" downloads in the app, not in a store. */
	private static void inAppDownload() {
		shadowOf(AppHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
		ShadowBuild.setBrand("");
	}

	/** Runs the download service the app started, as the system would; returns the DownloadActivity it starts. */
	private static Activity download() {
		// Other services may be queued before it: each one is taken off the queue until
		// DownloadService's intent turns up, and an empty queue fails the test.
		Intent service;
		do {
			service = shadowOf(AppHost.app()).getNextStartedService();
			assertNotNull(service);
		} while (!DownloadService.class.getName().equals(service.getComponent().getClassName()));
		// Robolectric starts no service itself, so the service is built with the app's intent and
		// given one start command (flags 0, start id 1); the download then runs in the background
		// while DownloadActivity is awaited for up to 10 s.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof DownloadActivity, 10000));
		// follow() inside the lambda already started the activity, but its result was not kept, so
		// the top is read again.
		return AppHost.top();
	}

	/** Taps "install" on DownloadActivity; checks the installer gets the APK through the FileProvider. */
	private static void install(Activity downloaded, File apk) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(downloaded.getString(R.string.apply_installation_tips), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		d.findViewById(R.id.btn_ok).performClick();
		// Taking the intent off the queue keeps a later follow() from seeing it again.
		Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK_TYPE, install.getType());
		// The content URI carries the app's FileProvider authority, and the read grant lets the
		// installer open it.
		assertEquals("com.common.hjjd.provider", install.getData().getAuthority());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the resolver proves the URI maps back to the same file on disk.
		try (InputStream in = AppHost.app().getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
		}
	}

	/** Account tab, then its settings row. */
	private static Activity openSettings(Activity main) {
		main.findViewById(R.id.rbtn_account).performClick();
		// Lets the tab switch run on the looper before the settings row is clicked.
		AppHost.idle(200);
		main.findViewById(R.id.rl_my_settings).performClick();
		Activity settings = AppHost.follow();
		assertTrue(settings instanceof MySettingsActivity);
		return settings;
	}

	private static byte[] served(String version) throws Exception {
		try (InputStream in = new URL(LockServer.updateUrl() + "download/app_" + version + ".apk").openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void newerVersionShowsForcedDialogOnMainScreen() {
		// Announces V1.0.1 with 1.0.0 and 0.9.0 listed as forced and the notes fixes; the dialog
		// title drops the V, giving apply_updates 1.0.1.
		LockServer.setAppVersion("V1.0.1", "1.0.0;0.9.0", "fixes");
		Activity main = LoginTest.loggedIn();
		Dialog d = updateDialog(main.getString(R.string.apply_updates) + " 1.0.1");
		// 1.0.0 (this build) is listed as forced: no cancel, no "don't prompt again"
		assertEquals(View.GONE, d.findViewById(R.id.btn_cancel).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.radio_button).getVisibility());
		assertTrue(RunStatus.versionInfo.getIsVersion());
		// on a branded phone "download now" opens the brand's store at this app
		shadowOf(AppHost.app().getPackageManager()).setCanRequestPackageInstalls(true);
		// With a brand set, ok opens that brand's store app with a market URI for this package
		// instead of downloading.
		ShadowBuild.setBrand("Xiaomi");
		d.findViewById(R.id.btn_ok).performClick();
		Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals("market://details?id=com.common.hjjd", store.getDataString());
		assertEquals("com.xiaomi.market", store.getPackage());
	}

	@Test
	public void sameVersionShowsNothing() {
		// The announced version equals this build's, with no forced list and empty notes.
		LockServer.setAppVersion("V1.0.0", null, "");
		Activity main = LoginTest.loggedIn();
		// Nothing is shown, so the stored version is the only sign the check has answered; it
		// holds 1.0.0, without the V.
		assertTrue(AppHost.waitFor(() -> "1.0.0".equals(RunStatus.versionInfo.getVersion()), 10000));
		Activity settings = openSettings(main);
		Dialog d = ShadowDialog.getLatestDialog();
		// Passes if there is no dialog, a dismissed one, or one without an ok button.
		assertTrue(d == null || !d.isShowing() || d.findViewById(R.id.btn_ok) == null);
		assertEquals(settings.getString(R.string.apply_latest_version),
				((TextView) settings.findViewById(R.id.tv_check_updates)).getText().toString());
		// When the app is up to date, the row reads apply_latest_version and takes no clicks.
		assertFalse(settings.findViewById(R.id.rl_check_updates).isClickable());
	}

	@Test
	public void downloadNowResumesPartialApkAndInstalls() throws Exception {
		LockServer.setAppVersion("V1.0.1", null, "fixes");
		Activity main = LoginTest.loggedIn();
		Dialog d = updateDialog(main.getString(R.string.apply_updates) + " 1.0.1");
		// Without a forced list, the user may cancel.
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_cancel).getVisibility());
		// an earlier download stopped after a few bytes; a marker head shows they are kept
		byte[] full = served("V1.0.1");
		// A 7-byte .tmp file is left as an interrupted download. Resuming keeps those bytes and
		// fetches from byte 7 on, so the result is the served APK with its first 7 bytes replaced
		// by partial. This needs the served file to be at least 7 bytes, or arraycopy throws.
		byte[] head = "partial".getBytes();
		File dir = new File(Utils.getStorageDir(), "download");
		dir.mkdirs();
		Files.write(new File(dir, "app_V1.0.1.apk.tmp").toPath(), head);
		inAppDownload();
		d.findViewById(R.id.btn_ok).performClick();
		Activity downloaded = download();

		File apk = new File(dir, "app_V1.0.1.apk");
		byte[] expected = full.clone();
		System.arraycopy(head, 0, expected, 0, head.length);
		assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
		// The finished file loses the .tmp suffix, and its path is the one the install step reads
		// back.
		assertEquals(apk.getAbsolutePath(), RunStatus.versionInfo.getInstallationPath());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification shows received/total, both formatted by Utils.getFormatSize, so
		// two equal sizes mean the whole file arrived.
		String size = Utils.getFormatSize(full.length);
		assertEquals("正在下载 " + size + "/" + size,
				shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		install(downloaded, apk);
	}

	@Test
	public void settingsRowChecksDownloadsAndReopensInstall() throws Exception {
		LockServer.setAppVersion("V1.0.1", null, "fixes");
		Activity main = LoginTest.loggedIn();
		// The main-screen dialog is cancelled, so Settings is opened with the update still
		// pending.
		updateDialog(main.getString(R.string.apply_updates) + " 1.0.1").findViewById(R.id.btn_cancel).performClick();
		Activity settings = openSettings(main);
		View row = settings.findViewById(R.id.rl_check_updates);
		// With a newer version known, the row reads apply_discovering_new_version and is
		// clickable; clicking it brings the update dialog back.
		assertEquals(settings.getString(R.string.apply_discovering_new_version),
				((TextView) settings.findViewById(R.id.tv_check_updates)).getText().toString());
		assertTrue(row.isClickable());
		row.performClick();
		// Must be set before ok is clicked, since that click starts the download.
		inAppDownload();
		updateDialog(settings.getString(R.string.apply_updates) + " 1.0.1").findViewById(R.id.btn_ok).performClick();
		Activity downloaded = download();
		File apk = new File(RunStatus.versionInfo.getInstallationPath());
		// The saved APK equals the served bytes in full.
		assertArrayEquals(served("V1.0.1"), Files.readAllBytes(apk.toPath()));
		install(downloaded, apk);

		// with the package on disk the row opens the install screen again
		downloaded.finish();
		AppHost.idle(200);
		assertTrue(row.isClickable());
		row.performClick();
		assertTrue(AppHost.follow() instanceof DownloadActivity);
	}
}
