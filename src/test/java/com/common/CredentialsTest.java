/*
 * Tests the lock-credential screens against a BleLock that keeps what the app writes to it. Each
 * test binds the lock through BluetoothLockTest and opens its Bluetooth settings or detail screen.
 * It then adds, lists and deletes passwords, cards, fingerprints, vein, faces and irises, and
 * checks both the rows the app shows and lock.credentials. Helpers read rows straight from the
 * list's adapter, set the app's date-time picker dialog and wait for the lock to start enrolling.
 * offline creates offline passwords, and the last test moves the lock's clock with clockOffset to
 * check when it accepts them.
 */
package com.common;

import static com.common.BluetoothLockTest.click;
import static com.common.BluetoothLockTest.dialogOk;
import static com.common.BluetoothLockTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.activity.bluetoothlock.AddVenaActivity;
import com.common.activity.bluetoothlock.FingerPrintConfigActivity;
import com.common.activity.bluetoothlock.PsdShareActivity;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.host.AppHost;
import com.common.host.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.lock.BleLock;

/** Lock credentials (passwords, cards, fingerprints and vein, faces, iris), password sharing, offline passwords. */
public class CredentialsTest extends AppTest {
	static final long HOUR = 3600_000L;

	@Before
	public void phone() {
		// Reuses BluetoothLockTest's phone setup before every test.
		new BluetoothLockTest().phone();
	}

	/** A bound lock with every credential kind and offline passwords; returns its Bluetooth settings screen. */
	static Activity settings(BleLock lock) {
		// Every credential mask is ORed into the feature before binding, so the bound lock offers
		// every list row in its settings.
		lock.feature |= ConstantValue.FEATURE_LOCAL_NUM_PSD_MASK | ConstantValue.FEATURE_FP_MASK | ConstantValue.FEATURE_VEIN_MASK
				| ConstantValue.FEATURE_CARD_MASK | ConstantValue.FEATURE_FACE_MASK | ConstantValue.FEATURE_IRIS_MASK | ConstantValue.FEATURE_OFFLINE_PSD;
		Activity detail = BluetoothLockTest.detail(BluetoothLockTest.bound(lock));
		click(detail, R.id.rl_lock_bluetooth);
		return AppHost.follow();
	}

	/** Opens a credential list from the settings and waits for the lock's first answer. */
	static Activity list(Activity settings, int row) {
		click(settings, row);
		Activity list = AppHost.follow();
		// 1500 ms of looper time lets the lock's first answer fill the list before names are read.
		AppHost.idle(1500);
		return list;
	}

	/** The names the list shows (the adapter between the list's header and footer rows). */
	static List<String> names(Activity list) {
		List<String> names = new ArrayList<>();
		// Two is subtracted for the header and footer rows, and row(i) reads adapter position i +
		// 1. For example, five passwords give 7 items and indices 0 to 4.
		for (int i = 0; i < rows(list).getAdapter().getItemCount() - 2; i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.tv_top)).getText().toString().trim());
		}
		return names;
	}

	static RecyclerView rows(Activity list) {
		return list.findViewById(R.id.animrfrecyclerview);
	}

	static View row(Activity list, int i) {
		RecyclerView.Adapter a = rows(list).getAdapter();
		// Creates and binds a new holder for the position instead of reading laid-out rows, so
		// rows scrolled out of view can be read too.
		RecyclerView.ViewHolder h = a.createViewHolder(rows(list), a.getItemViewType(i + 1));
		a.bindViewHolder(h, i + 1);
		return h.itemView;
	}

	static boolean shows(Activity list, String... names) {
		// Compares the full list in order for up to 10 s; with no names it waits for an empty
		// list.
		return AppHost.waitFor(() -> names(list).equals(Arrays.asList(names)), 10000);
	}

	/** Deletes the row at i, or every row (i < 0), confirming the app's dialog. */
	static void delete(Activity list, int i) {
		// A negative index uses the list's clear button; otherwise it uses the row's delete
		// button. dialogOk confirms in both cases.
		if (i < 0) {
			click(list, R.id.btn_clear);
		} else {
			row(list, i).findViewById(R.id.btn_delete).performClick();
		}
		dialogOk();
	}

	/** The add form for a name; returns it once the lock waits for the user (card, finger, face or eye). */
	static Activity enrol(BleLock lock, Activity list, String name) {
		click(list, R.id.btn_add);
		Activity add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_name)).setText(name);
		click(add, R.id.btn_ok);
		// Waits until the lock is in enrolment, then idles 500 ms more. The form is returned so
		// that tests can press back on it to cancel.
		assertTrue(AppHost.waitFor(() -> lock.enrolling != null, 5000));
		AppHost.idle(500);
		return add;
	}

	/** Sets the picker dialog the view opens to the time and confirms it. */
	static void pick(Activity a, int view, long time) {
		click(a, view);
		// Collects the dialog's NumberPickers depth first, in layout order, and treats the first
		// six as year, month, day, hour, minute and second.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		List<NumberPicker> p = new ArrayList<>();
		pickers(d.getWindow().getDecorView(), p);
		int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
		for (int i = 0; i < 6; i++) {
			// Calendar.MONTH counts from 0 while the picker is set one higher. For example, June
			// is 5 in Calendar and is set as 6.
			p.get(i).setValue(c.get(fields[i]) + (i == 1 ? 1 : 0));
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	static void pickers(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) {
			out.add((NumberPicker) v);
		}
		// The search does not go into a NumberPicker's own children, so only the pickers
		// themselves are collected.
		for (int i = 0; v instanceof ViewGroup && !(v instanceof NumberPicker) && i < ((ViewGroup) v).getChildCount(); i++) {
			pickers(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Tomorrow at the hour, in ms. */
	static long tomorrow(int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// Dropping the milliseconds keeps the value in whole seconds, so tomorrow(h) / 1000 equals
		// the seconds the lock stores in from and to.
		return c.getTimeInMillis() / 1000 * 1000;
	}

	@Test
	public void passwordsAddPermanentAndTimedListPagesDeleteOneAndAll() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		// Six passwords with ids 1 to 6, named p1 to p6.
		for (int i = 1; i <= 6; i++) {
			lock.credentials.get(BleLock.PSD).add(new BleLock.Credential(i, 0, 0, "p" + i, "11111" + i));
		}
		Activity list = list(settings(lock), R.id.rl_psd);
		// The first page shows five. Scrolling to position 6 and then reporting the idle scroll
		// state loads the next page, which adds p6.
		assertTrue(shows(list, "p1", "p2", "p3", "p4", "p5"));
		rows(list).scrollToPosition(6);
		AppHost.idle(100);
		rows(list).onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
		assertTrue(shows(list, "p1", "p2", "p3", "p4", "p5", "p6"));
		delete(list, -1);
		assertTrue(shows(list));
		assertTrue(lock.credentials.get(BleLock.PSD).isEmpty());

		click(list, R.id.btn_add);
		Activity add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_name)).setText("Nanny");
		((EditText) add.findViewById(R.id.et_psd)).setText("246810");
		// rd_no makes the password timed, with a 09:00 to 17:00 window tomorrow that the lock must
		// store in seconds.
		click(add, R.id.rd_no);
		pick(add, R.id.lt_start_time, tomorrow(9));
		pick(add, R.id.lt_end_time, tomorrow(17));
		click(add, R.id.btn_ok);
		// Saving opens the share screen, and back returns to the same list.
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof PsdShareActivity, 5000));
		BleLock.Credential nanny = lock.credentials.get(BleLock.PSD).get(0);
		assertEquals("246810", nanny.psd);
		assertEquals(tomorrow(9) / 1000, nanny.from);
		assertEquals(tomorrow(17) / 1000, nanny.to);
		AppHost.top().onBackPressed();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Nanny"));

		click(list, R.id.btn_add);
		add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_name)).setText("Me");
		((EditText) add.findViewById(R.id.et_psd)).setText("135790");
		click(add, R.id.btn_ok);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof PsdShareActivity, 5000));
		// This form never taps rd_no, so the second password is permanent and its from is 0.
		assertEquals(0, lock.credentials.get(BleLock.PSD).get(1).from);
		AppHost.top().onBackPressed();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Nanny", "Me"));
		// Deleting row 0 removes Nanny on both the screen and the lock.
		delete(list, 0);
		assertTrue(shows(list, "Me"));
		assertEquals(1, lock.credentials.get(BleLock.PSD).size());
	}

	@Test
	public void addFormsRefuseAnEmptyNameAndAnEndBeforeTheStart() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		Activity settings = settings(lock);
		Activity list = list(settings, R.id.rl_psd);
		click(list, R.id.btn_add);
		Activity add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_psd)).setText("246810");
		// The name is checked first: with a password but no name the form shows input_psd_name.
		click(add, R.id.btn_ok);
		assertTrue(toasted(R.string.input_psd_name));
		((EditText) add.findViewById(R.id.et_name)).setText("Nanny");
		click(add, R.id.rd_no);
		// An end of 09:00 before a start of 17:00 is refused with info_time.
		pick(add, R.id.lt_start_time, tomorrow(17));
		pick(add, R.id.lt_end_time, tomorrow(9));
		click(add, R.id.btn_ok);
		assertTrue(toasted(R.string.info_time));
		// A start two hours in the past is refused with must_after_now, even though the end is
		// later.
		pick(add, R.id.lt_start_time, System.currentTimeMillis() - 2 * HOUR);
		pick(add, R.id.lt_end_time, tomorrow(9));
		click(add, R.id.btn_ok);
		assertTrue(toasted(R.string.must_after_now));
		AppHost.idle(1000);
		// After a further second, none of the three attempts has reached the lock.
		assertTrue(lock.credentials.get(BleLock.PSD).isEmpty());
	}

	@Test
	public void sharingAPasswordCopiesItsTextAndOffersSms() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		Activity list = list(settings(lock), R.id.rl_psd);
		click(list, R.id.btn_add);
		Activity add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_name)).setText("Nanny");
		((EditText) add.findViewById(R.id.et_psd)).setText("246810");
		click(add, R.id.btn_ok);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof PsdShareActivity, 5000));
		Activity share = AppHost.top();
		// The share screen copies a text with the password and the lock's name to the clipboard as
		// soon as it opens.
		String text = ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(text, text.contains("246810") && text.contains(RunStatus.currentLock.getDeviceName()));
		assertTrue(toasted(R.string.tuya_psd_had_copy));
		assertEquals(View.GONE, share.findViewById(R.id.btn_weixin).getVisibility());
		click(share, R.id.btn_sms);
		// The SMS intent has no number, only "smsto:", and uses the copied text as its body.
		Intent sms = shadowOf(AppHost.app()).peekNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(text, sms.getStringExtra("sms_body"));
	}

	@Test
	public void cardsAddWhenSwipedListDeleteAndCancelWhileWaiting() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		Activity list = list(settings(lock), R.id.rl_card);
		Activity add = enrol(lock, list, "Blue card");
		// One swipe of a card completes the enrolment and returns to the list.
		lock.present();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Blue card"));

		add = enrol(lock, list, "Red card");
		// The first back cancels the enrolment on the lock, the second leaves the form, and no
		// second card is stored.
		add.onBackPressed();
		assertTrue(AppHost.waitFor(() -> lock.enrolling == null, 5000));
		AppHost.idle(500);
		add.onBackPressed();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertEquals(1, lock.credentials.get(BleLock.CARD).size());
		delete(list, 0);
		assertTrue(shows(list));
		assertTrue(lock.credentials.get(BleLock.CARD).isEmpty());
	}

	@Test
	public void fingerprintsAddPressByPressListDeleteAndCancel() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		Activity list = list(settings(lock), R.id.rl_fp);
		Activity add = enrol(lock, list, "Thumb");
		// Two presses store nothing yet; the third completes the fingerprint, and the lock gives
		// it id 1.
		lock.present();
		lock.present();
		AppHost.idle(500);
		assertTrue(lock.credentials.get(BleLock.FINGER).isEmpty());
		lock.present();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Thumb"));
		assertEquals(1, lock.credentials.get(BleLock.FINGER).get(0).id);

		add = enrol(lock, list, "Index");
		add.onBackPressed();
		assertTrue(AppHost.waitFor(() -> lock.enrolling == null, 5000));
		AppHost.idle(500);
		add.onBackPressed();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		delete(list, 0);
		assertTrue(shows(list));
		assertTrue(lock.credentials.get(BleLock.FINGER).isEmpty());
	}

	@Test
	public void veinAddsThroughTheVideoAndTheVeinListShowsIt() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		Activity list = list(settings(lock), R.id.rl_vein);
		click(list, R.id.btn_add);
		// Vein has a tips screen whose OK leads to the name form.
		click(AppHost.follow(), R.id.btn_ok);
		Activity add = AppHost.follow();
		((EditText) add.findViewById(R.id.et_name)).setText("Left hand");
		click(add, R.id.btn_ok);
		assertTrue(AppHost.waitFor(() -> lock.enrolling != null, 5000));
		AppHost.idle(500);
		// The lock is given as many presses as it asks for, lock.presses, after which the video
		// screen AddVenaActivity opens.
		for (int i = 0; i < lock.presses; i++) {
			lock.present();
		}
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof AddVenaActivity, 5000));
		Activity vena = AppHost.top();
		// btn_go and then btn_yes2 finish the vein and return to the list. The list is the
		// fingerprint list screen, opened with isVein true.
		click(vena, R.id.btn_go);
		click(vena, R.id.btn_yes2);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Left hand"));
		assertTrue(((FingerPrintConfigActivity) list).getIntent().getBooleanExtra("isVein", false));
		delete(list, 0);
		assertTrue(shows(list));
	}

	@Test
	public void facesAddListDelete() {
		credential(R.id.rl_face, BleLock.FACE);
	}

	@Test
	public void irisesAddListDeleteWithTheirOwnIds() {
		credential(R.id.rl_iris, BleLock.IRIS);
	}

	/** Adds two entries of a kind the lock captures in one go, deletes one, then clears the list. */
	static void credential(int row, int kind) {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		Activity list = list(settings(lock), row);
		enrol(lock, list, "Ann");
		// Unlike fingerprints, a face or iris needs one present to be stored.
		lock.present();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Ann"));
		enrol(lock, list, "Ben");
		lock.present();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == list, 5000));
		assertTrue(shows(list, "Ann", "Ben"));
		assertEquals(2, lock.credentials.get(kind).size());
		delete(list, 0);
		assertTrue(shows(list, "Ben"));
		delete(list, -1);
		assertTrue(shows(list));
		assertTrue(lock.credentials.get(kind).isEmpty());
	}

	/** Generates an offline password in a mode (radio button id) and returns the code the share screen shows. */
	static String offline(Activity detail, int mode, Runnable form) {
		click(detail, R.id.rl_offline_psd);
		Activity offline = AppHost.follow();
		click(offline, mode);
		form.run();
		click(offline, R.id.btn_ok);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof PsdShareActivity, 5000));
		// Keeps only the digits of the shown code, which must be 10 long.
		String code = ((TextView) AppHost.top().findViewById(R.id.tv_psd_info_1)).getText().toString().replaceAll("\\D", "");
		assertEquals(10, code.length());
		AppHost.top().onBackPressed();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == detail, 5000));
		return code;
	}

	@Test
	public void offlinePasswordsOpenTheLockOnlyInTheirWindow() {
		BleLock lock = new BleLock(BluetoothLockTest.MAC, "IUPLOCK-2031");
		lock.feature |= ConstantValue.FEATURE_OFFLINE_PSD;
		Activity detail = BluetoothLockTest.detail(BluetoothLockTest.bound(lock));
		// rd_tow gives a code the lock accepts once and refuses after that.
		String once = offline(detail, R.id.rd_tow, () -> { });
		assertTrue(lock.typeOffline(once));
		assertFalse(lock.typeOffline(once));

		click(detail, R.id.rl_offline_psd);
		Activity tooLong = AppHost.follow();
		click(tooLong, R.id.rd_between_days);
		((EditText) tooLong.findViewById(R.id.et_time_long)).setText("99999999999");
		click(tooLong, R.id.btn_ok);
		assertTrue(AppHost.toastShown(R.string.out_range_of_date_time));
		tooLong.onBackPressed();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == detail, 5000));

		// With 2 in the length field, the code opens the lock twice and is refused the third time.
		String twice = offline(detail, R.id.rd_between_days, () -> ((EditText) AppHost.top().findViewById(R.id.et_time_long)).setText("2"));
		assertTrue(lock.typeOffline(twice));
		assertTrue(lock.typeOffline(twice));
		assertFalse(lock.typeOffline(twice));

		long start = tomorrow(10);
		String hours = offline(detail, R.id.rd_between_24, () -> {
			pick(AppHost.top(), R.id.tv_start_time, start);
			pick(AppHost.top(), R.id.tv_end_time, start + 5 * HOUR);
		});
		// The offset is the target time minus now, in seconds, which puts the lock's clock one
		// hour before the window starts and so refuses the code. Adding 3 h brings it to start + 2
		// h, inside the 5 h window, and adding 4 h more brings it to start + 6 h, after the end.
		lock.clockOffset = (start - HOUR) / 1000 - System.currentTimeMillis() / 1000;
		assertFalse(lock.typeOffline(hours));
		lock.clockOffset += 3 * HOUR / 1000;
		assertTrue(lock.typeOffline(hours));
		lock.clockOffset += 4 * HOUR / 1000;
		assertFalse(lock.typeOffline(hours));
		assertEquals(BleLock.BY_OFFLINE_PSD + 2, lock.records.get(BleLock.UNLOCKS).get(3).type);
	}
}
