package com.common;

import static com.common.BluetoothLockTest.click;
import static com.common.BluetoothLockTest.dialogOk;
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
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.host.Broker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.gateway.Gateway;
import standin.server.LockServer;

/** Issue 11: gateways: add over BluFi, detail, settings, choosing one for a lock, remote control, sounds, server pictures. */
public class GatewayTest extends AppTest {
	static final String GW = "30:AE:A4:10:20:41";

	@Before
	public void phone() {
		new BluetoothLockTest().phone();
	}

	static boolean dialogSays(int text) {
		return AppHost.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView content = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_content);
			return content != null && AppHost.app().getString(text).contentEquals(content.getText());
		}, 10000);
	}

	/** Home "+" → gateway → guide → the Wi-Fi list of the BluFi screen, once the gateway is connected. */
	static ListView gatewayNetworks(Activity main) {
		WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("Home", -50, 2437), network("Office", -40, 5180))));
		click(main, R.id.iv_add);
		click(AppHost.follow(), R.id.btn_wg);
		click(AppHost.follow(), R.id.btn_ok);
		ListView networks = AppHost.follow().findViewById(R.id.listeview);
		assertTrue(AppHost.waitFor(() -> networks.getCount() == 2, 10000));
		return networks;
	}

	@Test
	public void aGatewayAddedOverBlufiJoinsAnnouncesItselfAndIsBound() {
		Gateway gw = new Gateway(GW);
		gw.networks.put("Home", "pass1234");
		Activity main = LoginTest.loggedIn();
		ListView networks = gatewayNetworks(main);
		pick(networks, 1, "wrong");   // the list is sorted by signal: Office, Home
		AppHost.idle(1000);
		assertNull(gw.wifi);
		AppHost.idle(30000);
		assertTrue(dialogSays(R.string.distr_ntwork_timeout_dialog));
		assertNull(LockServer.registered(GW).owner);
		dialogOk();
		assertTrue(AppHost.waitFor(() -> networks.getCount() == 2, 10000));

		pick(networks, 1, "pass1234");
		assertTrue(dialogSays(R.string.add_new_gw_suc));
		assertTrue(gw.online());
		assertEquals("Home", gw.wifi);
		assertTrue(Broker.published.stream().anyMatch(l -> l.startsWith("rollup/device/urc ") && l.contains(GW)));
		LockServer.Device d = LockServer.registered(GW);
		assertEquals(LoginTest.USER, d.owner.mobile);
		String name = AppHost.app().getString(R.string.my_gw) + "-" + GW;
		assertEquals(name, d.name);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.follow() == main, 10000));
		assertNotNull(row(main, name));
	}
}
