/*
 * Exercises the cloud lock's temporary passwords and cloud album through the app's own screens,
 * after CloudLockVideoTest.cloudLockLoggedIn logs in with device DEV. The @Before method re-runs
 * application start and then replaces Fresco's setup with a Java-only decoding pipeline, which the
 * album's picture step needs. The password test creates codes on screen, types them with
 * CloudStandIn.typeCode to check what the lock accepts, and finally reaches the hourly limit by
 * calling the cloud API directly. Small helpers read text, the clipboard, list rows and nested
 * views so the assertions can see past what is drawn.
 */
package com.common;

import static com.common.CloudLockVideoTest.DEV;
import static com.common.CloudLockVideoTest.click;
import static com.common.CloudLockVideoTest.cloudLockLoggedIn;
import static com.common.CloudLockVideoTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.common.activity.TuyaCloudMediasActivity;
import com.common.activity.TuyaPicActivity;
import com.common.activity.TuyaVideoActivity;
import com.common.activity.tuyatemppsd.TuyaTempPsdActivity;
import com.common.application.MainApplication;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.tuya.smart.home.sdk.CloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Cloud lock temporary passwords and the cloud album. */
public class CloudLockPasswordsAlbumTest extends AppTest {
	@Before
	public void consent() {
		// Sets the privacy-policy flag before onCreate runs again, so start-up sees it already
		// set.
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
		// Fresco's native decoders do not load on a desktop JVM: decode in Java
		Fresco.shutDown();
		// Buffer memory chunks, the Java transcoder and disabled native code keep decoding off
		// native libraries; initialize must follow shutDown so this config replaces any earlier
		// one.
		Fresco.initialize(AppHost.app(), ImagePipelineConfig.newBuilder(AppHost.app()).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment().setNativeCodeDisabled(true).build(), null, false);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String clipboard() {
		// Reads the first item of the primary clip; if nothing has been copied yet, this throws.
		return ((ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** Opens a password list from the offline password screen; returns it once loaded. */
	static ListView list(Activity psd, int row) {
		// The list opens as the top activity; the half-second idle gives it time to load before
		// its ListView is returned.
		click(psd, row);
		Activity list = AppHost.top();
		AppHost.idle(500);
		return list.findViewById(R.id.listview);
	}

	static int rows(ListView list) {
		// The adapter also counts the footer, which is the link to invalid passwords, so
		// subtracting it leaves only password rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static <T extends View> T find(View root, Class<T> type, int[] index) {
		// index is a shared counter decremented at each match, so recursion across subtrees keeps
		// counting; the post-decrement compares the old value, so {0} returns the first match and
		// {1} the second.
		if (type.isInstance(root) && index[0]-- == 0) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, index);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void temporaryPasswordsOneTimeManyTimesClearCodeInvalidAndLimits() {
		cloudLockLoggedIn(false);
		Activity psd = AppHost.start(new Intent(AppHost.app(), TuyaTempPsdActivity.class).putExtra("tuya_dev_id", DEV));

		// one-time: made for the next 6 h, copied; left unnamed it is not renamed
		ListView once = list(psd, R.id.rl_1_psd);
		assertEquals(0, rows(once));
		click(AppHost.top(), R.id.btn_add);
		Activity add1 = AppHost.top();
		// The first btn_ok generates the code; the second, with no name typed, closes the screen.
		click(add1, R.id.btn_ok);
		String oneTime = text(add1, R.id.tv_psd);
		// A code is ten digits, and the app puts it on the clipboard at once.
		assertTrue(oneTime, oneTime.matches("\\d{10}"));
		assertEquals(oneTime, clipboard());
		click(add1, R.id.btn_ok);
		assertTrue(add1.isFinishing());
		once = list(psd, R.id.rl_1_psd);
		assertEquals(1, rows(once));
		assertEquals("", ((TextView) row(once, 0).findViewById(R.id.tv_name)).getText().toString());

		// many-times: for a window picked up to a year ahead, named
		list(psd, R.id.rl_many_psd);
		click(AppHost.top(), R.id.btn_add);
		Activity many = AppHost.top();
		// btn_ok stays disabled until an end time is picked.
		assertFalse(many.findViewById(R.id.btn_ok).isEnabled());
		click(many, R.id.rl_end_time);
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The first NumberPicker in the date dialog is taken as the year; its maximum gives the
		// furthest date allowed.
		NumberPicker year = find(picker, NumberPicker.class, new int[]{0});
		year.setValue(year.getMaxValue());
		// button1 is the dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		AppHost.idle(300);
		click(many, R.id.btn_ok);
		String manyTimes = text(many, R.id.tv_psd);
		assertTrue(manyTimes, manyTimes.matches("\\d{10}"));
		((EditText) many.findViewById(R.id.et_psd_name)).setText("Cleaner");
		click(many, R.id.btn_ok);
		assertTrue(many.isFinishing());
		ListView manyList = list(psd, R.id.rl_many_psd);
		assertEquals(1, rows(manyList));
		assertEquals("Cleaner", ((TextView) row(manyList, 0).findViewById(R.id.tv_name)).getText().toString());

		// its clear code
		manyList.performItemClick(row(manyList, 0), 0, 0);
		AppHost.idle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Activity clear = AppHost.follow();
		click(clear, R.id.btn_ok);
		String clearCode = text(clear, R.id.tv_psd);
		// The clear code is its own ten-digit code, distinct from the password it clears.
		assertTrue(clearCode, clearCode.matches("\\d{10}") && !clearCode.equals(manyTimes));
		assertTrue(toastIs(clear, R.string.tuya_psd_had_copy));
		click(clear, R.id.btn_ok);
		manyList = list(psd, R.id.rl_many_psd);
		// Back on the list, tv_status shows on a row whose password has a clear code.
		assertEquals(View.VISIBLE, row(manyList, 0).findViewById(R.id.tv_status).getVisibility());

		// on the lock: the one-time password opens once, the clear code drops the many-times one
		assertTrue(CloudStandIn.typeCode(DEV, manyTimes));
		assertTrue(CloudStandIn.typeCode(DEV, oneTime));
		assertFalse(CloudStandIn.typeCode(DEV, oneTime));
		assertFalse(CloudStandIn.typeCode(DEV, clearCode));
		assertFalse(CloudStandIn.typeCode(DEV, manyTimes));
		// The voided password leaves this list; the invalid list behind the footer then holds two,
		// the used one-time and the cleared many-times password.
		manyList = list(psd, R.id.rl_many_psd);
		assertEquals(0, rows(manyList));
		click(AppHost.top(), R.id.tv); // the footer
		ListView invalid = AppHost.top().findViewById(R.id.listview);
		AppHost.idle(300);
		assertEquals(2, rows(invalid));

		// ten one-time passwords this hour (from another phone too) are the most: no more until the next hour
		for (int i = 0; i < 10; i++) {
			// Each call asks the cloud API for a one-time password (type 1) valid for six hours
			// from now, as another phone would.
			Map<String, Object> params = new HashMap<>();
			params.put("devId", DEV);
			params.put("gmtStart", System.currentTimeMillis() / 1000);
			params.put("gmtExpired", System.currentTimeMillis() / 1000 + 6 * 3600);
			params.put("pwdType", 1);
			try {
				CloudStandIn.api("tuya.m.device.lock.offlinepwd.get", "3.0", params);
			} catch (CloudStandIn.CloudError e) {
				// A refusal before ten means the limit is lower than expected, so it fails the
				// test.
				throw new AssertionError(e);
			}
		}
		list(psd, R.id.rl_1_psd);
		click(AppHost.top(), R.id.btn_add);
		Activity refused = AppHost.top();
		assertFalse(refused.findViewById(R.id.btn_ok).isEnabled());
		// Start of the next whole hour in seconds: at 7,250 s, 7,250 / 3600 = 2, plus 1 gives 3 ×
		// 3600 = 10,800 s.
		long nextHour = (System.currentTimeMillis() / 1000 / 3600 + 1) * 3600;
		// The tip must name that hour, formatted as MM-dd HH:mm from milliseconds.
		assertEquals(refused.getString(R.string.can_not_get_psd, Utils.getFormatTime(nextHour * 1000, "MM-dd HH:mm")), text(refused, R.id.tv_tip1));
	}

	@Test
	public void cloudAlbumListsEventsOpensADecryptedPictureAndPlaysAVideo() {
		cloudLockLoggedIn(false);
		// One photo and one doorbell ring give two album entries; the grid is expected to show the
		// ring first.
		CloudStandIn.photograph(DEV, 0);
		CloudStandIn.ringDoorbell(DEV);
		Activity album = AppHost.start(new Intent(AppHost.app(), TuyaCloudMediasActivity.class).putExtra("tuya_dev_id", DEV));
		GridView grid = album.findViewById(R.id.gridview);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 2, 5000));
		View ring = grid.getAdapter().getView(0, null, grid), alarm = grid.getAdapter().getView(1, null, grid);
		// Only the ring entry shows the play icon as a video; the photo entry ends with the
		// anti_prying_alarm label.
		assertEquals(View.VISIBLE, ring.findViewById(R.id.imageview_play).getVisibility());
		assertEquals(View.GONE, alarm.findViewById(R.id.imageview_play).getVisibility());
		assertTrue(((TextView) alarm.findViewById(R.id.tv)).getText().toString().endsWith(album.getString(R.string.anti_prying_alarm)));

		// the picture, decrypted: the lock's grey frame
		grid.performItemClick(alarm, 1, 1);
		Activity pic = AppHost.follow();
		assertTrue(String.valueOf(pic), pic instanceof TuyaPicActivity);
		View image = pic.findViewById(R.id.decrypt_image_view);
		// Polls until the decoded image has been drawn with the expected colour.
		assertTrue("decoded", AppHost.waitFor(() -> grey(image), 10000));
		// Tapping the image closes the viewer.
		click(pic, R.id.decrypt_image_view);
		assertTrue(pic.isFinishing());

		// the clip plays, can be unmuted, and closes at its end
		grid.performItemClick(ring, 0, 0);
		AppHost.idle(300);
		Activity video = AppHost.follow();
		assertTrue(String.valueOf(video), video instanceof TuyaVideoActivity);
		// The progress bar hiding marks that playback has started.
		assertTrue(AppHost.waitFor(() -> video.findViewById(R.id.camera_cloud_video_progressbar).getVisibility() == View.GONE, 5000));
		click(video, R.id.camera_mute);
		// Mute starts selected, so one click unmutes.
		assertFalse(video.findViewById(R.id.camera_mute).isSelected());
		// After 5 s the clip has ended and the screen has finished itself.
		AppHost.idle(5000);
		assertTrue(video.isFinishing());
	}

	/** Whether the view shows the stand-in's grey frame (rgb 96, 104, 112) left of its centre. */
	static boolean grey(View v) {
		// A view not yet laid out has width 0, and createBitmap would throw; returning false lets
		// waitFor keep polling.
		if (v.getWidth() == 0) return false;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Samples one pixel an eighth of the way across and halfway down; each channel must be
		// within 7 of its target.
		int c = b.getPixel(v.getWidth() / 8, v.getHeight() / 2);
		return Math.abs(Color.red(c) - 96) < 8 && Math.abs(Color.green(c) - 104) < 8 && Math.abs(Color.blue(c) - 112) < 8;
	}
}
