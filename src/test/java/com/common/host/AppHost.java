package com.common.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.LockServer;

/**
 * Host set-up for running the app under Robolectric: what Android's activity manager would do
 * (launch from the manifest's launcher intent, start each activity the app asks for, run the
 * main looper) and a screen capture. No app logic lives here.
 */
public final class AppHost {
	private static final List<Entry> started = new ArrayList<>();

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The manifest's normal permissions, which Android grants at install. */
	private static final String[] NORMAL_PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.BLUETOOTH",
			"android.permission.BLUETOOTH_ADMIN", "android.permission.USE_FINGERPRINT", "android.permission.USE_BIOMETRIC",
			"android.permission.WAKE_LOCK", "android.permission.VIBRATE"};

	/**
	 * Starts the stand-in server and the broker (once per JVM) and binds the Paho MQTT service the
	 * way Android would, since Robolectric does not run bound services.
	 */
	public static void hosts() {
		try {
			LockServer.start();
			Broker.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		MqttService service = Robolectric.buildService(MqttService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class),
				service.onBind(new Intent(app(), MqttService.class)));
	}

	/** Starts the launcher activity named by the manifest, then follows the activities it starts. */
	public static Activity launch() {
		hosts();
		shadowOf(app()).grantPermissions(NORMAL_PERMISSIONS);
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launch);
	}

	/** Starts the activity an intent names, as the system would, then follows what it starts. */
	public static Activity start(Intent intent) {
		open(intent, -1);
		return follow();
	}

	/**
	 * Starts an activity over the current top one, which stops first (so the screen in front is the
	 * last to take the app's shared listeners, whatever the frozen clock says).
	 */
	private static void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				// an instance already running: the ones above it finish and it gets the intent
				for (int i = started.size() - 1; i >= 0; i--) {
					Activity a = started.get(i).controller.get();
					if (a.getClass() == cls && a.getApplication() == app() && !a.isFinishing() && !a.isDestroyed()) {
						for (Entry e : started.subList(i + 1, started.size())) {
							e.controller.get().finish();
						}
						started.get(i).controller.newIntent(intent);
						return;
					}
				}
			}
			Entry caller = entry(top());
			if (caller != null && !caller.stopped) {
				caller.controller.pause().stop();
				caller.stopped = true;
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			started.add(new Entry(controller, caller == null ? null : caller.controller.get(), intent, requestCode));
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper and starts every activity the app asked for meanwhile; ends the ones that
	 * finished (their results go to the activity that asked) and brings the one below back to the
	 * front; returns the top one.
	 */
	public static Activity follow() {
		for (boolean changed = true; changed; ) {
			idle(0);	// first in each round: a start or finish it lets run is followed before the top is read
			changed = false;
			Intent next;
			while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
				ShadowActivity.IntentForResult asked;
				do {	// the same start, as the list of starts for a result holds it
					asked = started.isEmpty() ? null : shadowOf(started.get(0).controller.get()).getNextStartedActivityForResult();
				} while (asked != null && asked.intent != next);
				if (next.getComponent() != null) {
					open(next, asked == null ? -1 : asked.requestCode);
				}
				changed = true;
			}
			for (Entry e : new ArrayList<>(started)) {
				Activity a = e.controller.get();
				if (a.getApplication() == app() && a.isFinishing() && !a.isDestroyed()) {
					if (!e.stopped) {
						e.controller.pause().stop();
					}
					e.controller.destroy();
					if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
						shadowOf(e.caller).receiveResult(e.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					}
					changed = true;
				}
			}
			Entry top = entry(top());
			if (top != null && top.stopped) {
				top.controller.restart().resume();
				top.stopped = false;
				changed = true;
			}
		}
		return top();
	}

	/** The user leaves the app (Home key): each of its running activities is paused and stopped. */
	public static void leave() {
		for (Entry e : started) {
			if (e.controller.get().getApplication() == app() && !e.controller.get().isDestroyed() && !e.stopped) {
				e.controller.pause().stop();
				e.stopped = true;
			}
		}
		idle(0);
	}

	/** The user comes back to the app: follow() restarts and resumes its top activity. */
	public static Activity comeBack() {
		return follow();
	}

	/** The most recently started activity that is not finishing, or null. */
	public static Activity top() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Activity a = started.get(i).controller.get();
			if (a.getApplication() == app() && !a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	private static Entry entry(Activity a) {
		for (Entry e : started) {
			if (e.controller.get() == a) {
				return e;
			}
		}
		return null;
	}

	/** A started activity, the one that started it and the request code it asked a result with (-1: none). */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		final int requestCode;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/** Lets the main looper run for the given time of app clock, while background threads run in real time. */
	public static void idle(long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, Math.max(0, end - SystemClock.uptimeMillis()))));
			shadowOf(Looper.getMainLooper()).idle();
		} while (SystemClock.uptimeMillis() < end);
	}

	/** Waits (up to a real-time limit) until the condition holds, running the main looper meanwhile. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long realMillis) {
		long end = System.currentTimeMillis() + realMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			idle(50);
		}
		return true;
	}

	/** The text of the latest toast (the app's own toast view, or a plain one). */
	public static String toast() {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View text = toast.getView() == null ? null : toast.getView().findViewById(com.common.R.id.txt_toast);
		return text != null ? ((android.widget.TextView) text).getText().toString() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** Whether a toast with this text was shown (a later one, such as the analytics SDK's, may cover it). */
	public static boolean toastShown(int text) {
		return org.robolectric.Shadows.shadowOf(app()).getShownToasts().stream().anyMatch(t -> t.getView() != null
				&& app().getString(text).contentEquals(((android.widget.TextView) t.getView().findViewById(com.common.R.id.txt_toast)).getText()));
	}

	/** Draws the activity's window and the latest dialog shown over it into a PNG file. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dv = dialog.getWindow().getDecorView();
			canvas.drawColor(0x66000000);
			canvas.save();
			canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
