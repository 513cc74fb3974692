package com.common;

import android.app.Activity;

import com.common.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README): runs the app in Robolectric from the manifest's launcher intent,
 * lets the main looper run and saves a PNG of the screen shown to target/screen.png.
 * Not part of the test run (its name matches no test pattern); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity shown = AppHost.launch();
		AppHost.idle(3000);
		shown = AppHost.follow();
		File png = AppHost.screenshot(shown, new File("target/screen.png"));
		System.out.println("Screen shown: " + shown.getClass().getName() + " -> " + png.getAbsolutePath());
	}
}
