/*
 * Checks the app's first and later start around the privacy consent. AppHost.launch starts the
 * manifest's launcher activity and follows whatever it starts. The tests then read the consent
 * dialog or click its buttons or link. They check the flag saved in SpUtils, whether Fresco is
 * initialized and which activity is on top. Each test starts from the state AppTest's cleanup
 * leaves, so consent is unsaved unless a test saves it.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.common.activity.LoginActivity;
import com.common.activity.PrivacyPolicyActivity;
import com.common.application.MainApplication;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.utils.SpUtils;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The app's start and the privacy consent. */
public class StartTest extends AppTest {

	/**
	 * The latest dialog may still be returned after it is dismissed, so only a showing one counts;
	 * null lets tests assert that no consent dialog is up.
	 */
	private static Dialog consentDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void firstStartReachesLoginWithConsentDialog() {
		Activity top = AppHost.launch();
		assertTrue(String.valueOf(top), top instanceof LoginActivity);
		Dialog dialog = consentDialog();
		TextView content = dialog.findViewById(R.id.tv_content);
		assertEquals(top.getString(R.string.privacy_policy_tips), content.getText().toString());
		// Fresco is not started until consent is given.
		assertFalse(Fresco.hasBeenInitialized());
	}

	@Test
	public void agreeSavesConsentAndStartsSdks() {
		Activity login = AppHost.launch();
		consentDialog().findViewById(R.id.btn_ok).performClick();
		// Runs the looper and any start the click caused, so the saving, the SDK start and the
		// dialog's dismissal have all happened before the checks.
		AppHost.follow();
		assertTrue(SpUtils.getPrivacyPolicyTip(login));
		assertTrue(Fresco.hasBeenInitialized());
		assertNull(consentDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void disagreeSavesNothingAndCloses() {
		Activity login = AppHost.launch();
		consentDialog().findViewById(R.id.btn_cancel).performClick();
		assertFalse(SpUtils.getPrivacyPolicyTip(login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void linkInConsentTextOpensPrivacyPolicy() {
		AppHost.launch();
		TextView content = consentDialog().findViewById(R.id.tv_content);
		ClickableSpan[] links = ((Spannable) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
		links[0].onClick(content);
		// Peeking leaves the intent queued, so follow() below still starts it.
		Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
		assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(AppHost.follow() instanceof PrivacyPolicyActivity);
	}

	@Test
	public void laterStartWithConsentStartsSdksWithoutDialog() {
		// Consent is saved and Fresco shut down first, so the check below shows that onCreate
		// itself started Fresco again.
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		Fresco.shutDown();
		// the next process start: the Application is created again with the consent saved
		((MainApplication) AppHost.app()).onCreate();
		assertTrue(Fresco.hasBeenInitialized());
		assertTrue(AppHost.launch() instanceof LoginActivity);
		assertNull(consentDialog());
	}
}
