/*
 * Checks how push notices reach the app. Each scenario logs in a fresh account owning the lock
 * "Gate", linked to cloud device tdev1, then injects messages through the push libraries' entry
 * points: PushAgent, XGPushManager and BaseNotifyClickActivity. It then checks the notification
 * shown, the MsgBean rows that DBUtils stores, and the screen a tap opens. The history test
 * reaches MsgActivity through the device detail screen and clears it through its dialog. The last
 * test sends a WeChat share response to WXEntryActivity.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.common.activity.MainFragmentActivity;
import com.common.activity.MsgActivity;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.application.MainApplication;
import com.common.bean.MsgBean;
import com.common.config.RunStatus;
import com.common.database.DBUtils;
import com.common.host.AppHost;
import com.common.host.AppTest;
import com.common.utils.SpUtils;
import com.common.utils.Utils;
import com.common.wxapi.WXEntryActivity;
import com.taobao.agoo.BaseNotifyClickActivity;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.umeng.message.PushAgent;
import com.vivo.push.PushClient;

import org.android.agoo.control.NotifManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;

import standin.server.LockServer;

/** Push registration, push messages stored and opened, the message history, the WeChat callback. */
public class PushTest extends AppTest {
	/**
	 * SN is the lock's address, which stored messages carry as devSn. The same address is named in
	 * the Tencent click URL.
	 */
	static final String USER = LoginTest.USER, SN = "AA:BB:CC:00:00:09";

	/**
	 * Same preparation as LoginTest.consent: the privacy-policy flag is stored, then the
	 * application's onCreate runs again.
	 */
	@Before
	public void consent() {
		SpUtils.setPrivacyPolicyTip(AppHost.app(), true);
		((MainApplication) AppHost.app()).onCreate();
	}

	/** Logs in as a fresh account owning the lock "Gate" (cloud device tdev1); returns the main screen. */
	private static Activity loggedInWithGate(String user) {
		AppHost.hosts();
		LockServer.addAccount(user, LoginTest.PASSWORD);
		// Setting tuyaDevice links the server's lock to the cloud device id tdev1, which the Umeng
		// alarm names.
		LockServer.addDevice(user, SN, 2, "Gate").tuyaDevice = "tdev1";
		Activity main = LoginTest.login(AppHost.launch(), user, LoginTest.PASSWORD);
		assertTrue(String.valueOf(main), main instanceof MainFragmentActivity);
		return main;
	}

	/** A cloud alarm for tdev1 as it comes through Umeng. */
	private static String umengAlarm(long ts, String text) throws Exception {
		String custom = "tuyasmart://message?ts=" + ts + "&link=" + URLEncoder.encode("tuyasmart://panel?devId=tdev1", "UTF-8");
		// The text is pasted into the JSON unescaped, so callers pass text without quotes or
		// backslashes.
		return "{\"display_type\":\"notification\",\"body\":{\"title\":\"Gate\",\"text\":\"" + text + "\",\"custom\":\""
				+ URLEncoder.encode(custom, "UTF-8") + "\"}}";
	}

	/**
	 * Delivers a tapped Tencent notification whose custom content names the lock by SN, then idles
	 * 100 ms so the app's handler runs.
	 */
	private static void tencentClick(String title, String content) {
		XGPushManager.deliverNotificationClick(AppHost.app(), title, content, "hjjd://msg?sn=" + SN);
		AppHost.idle(100);
	}

	@Test
	public void mainScreenRegistersPushChannelsAndSwitchesCloudPushOff() throws Exception {
		// The manufacturer is set before login, so the app registers with the vivo channel and
		// reports its token as VIVO_TOKEN.
		ShadowBuild.setManufacturer("vivo");
		Context main = loggedInWithGate("13800000061");
		AppHost.idle(500);
		PushAgent agent = PushAgent.getInstance(main);
		assertFalse(agent.getRegistrationId().isEmpty());
		// The Umeng alias of type TUYA_SMART must equal the cloud account held in
		// RunStatus.userInfo.tuyaAcc.
		assertEquals(RunStatus.userInfo.tuyaAcc, agent.getAlias("TUYA_SMART"));
		assertTrue(XGPushManager.getAccounts().contains("13800000061"));
		assertNotNull(NotifManager.getReportedToken("VIVO_TOKEN"));
		assertEquals(PushClient.getInstance(main).getRegId(), NotifManager.getReportedToken("VIVO_TOKEN"));
		// A click intent carrying the vivo_payload extra is routed to the vivo branch.
		assertEquals("vivo", BaseNotifyClickActivity.deliverClick(main, new Intent().putExtra("vivo_payload", umengAlarm(1, "x"))));
		// All three stored cloud push status flags must be true once the main screen has run.
		assertTrue(SpUtils.getTuyaFamilyPushStatus(main) && SpUtils.getTuyaMarketPushStatus(main) && SpUtils.getTuyaNotifyPushStatus(main));
	}

	@Test
	public void umengLockAlarmIsStoredAndTapOpensLockDetail() throws Exception {
		loggedInWithGate(USER);
		// A fixed timestamp. The stored date and time, joined by a space, must equal that instant
		// formatted as "yyyy-MM-dd HH:mm".
		long ts = 1700000000000L;
		String alarm = umengAlarm(ts, "Gate: door opened");
		PushAgent.deliverMessage(AppHost.app(), alarm);
		AppHost.idle(100);
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// One delivered message yields exactly one notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// Tapping the same payload has to resolve tdev1 back to the lock, making it
		// RunStatus.currentLock, and open its detail screen.
		PushAgent.deliverNotificationClick(AppHost.app(), alarm);
		assertTrue(AppHost.waitFor(() -> AppHost.follow() instanceof DeviceDetailActivity, 10000));
		assertEquals(SN, RunStatus.currentLock.getDeviceAddr());
		// The query is filtered by device name "Gate" and by user. The row must carry both the
		// lock's address and the cloud id.
		List<MsgBean> msgs = DBUtils.getAllMsg(AppHost.app(), "Gate", USER);
		assertEquals(1, msgs.size());
		MsgBean m = msgs.get(0);
		assertEquals("Gate: door opened", m.content);
		assertEquals(Utils.getFormatTime(ts, "yyyy-MM-dd HH:mm"), m.date + " " + m.time);
		assertEquals(SN, m.devSn);
		assertEquals("tdev1", m.devId);
	}

	@Test
	public void tencentClickStoresMessageFromTitleAndContent() {
		// Only the account is stored, with no login, so messages are filed under USER.
		SpUtils.setAccount(AppHost.app(), USER);
		// The title's device name "Gate" follows "Alarm ". The content's first word becomes the
		// content, and the next two words become the date and time. The trailing "ignored" is
		// dropped, the type becomes 1, and SN comes from the click URL.
		tencentClick("Alarm Gate", "低电量 2024-05-06 07:08 ignored");
		// A title with no device name after a space, and content with no date, must store nothing.
		// Hence the count of 1 below.
		tencentClick("NoDeviceName", "a b c");
		// The query passes null for the device name.
		List<MsgBean> msgs = DBUtils.getAllMsg(AppHost.app(), null, USER);
		assertEquals(1, msgs.size());
		MsgBean m = msgs.get(0);
		assertEquals("Gate 低电量 2024-05-06 07:08 1 " + SN, m.devName + " " + m.content + " " + m.date + " " + m.time + " " + m.type + " " + m.devSn);
	}

	@Test
	public void historyListsTheDevicesMessagesNewestFirstAndClears() {
		Activity main = loggedInWithGate(USER);
		// Two messages for Gate one minute apart: "opened" at 07:08 and "closed" at 07:09.
		tencentClick("Alarm Gate", "opened 2024-05-06 07:08");
		tencentClick("Alarm Gate", "closed 2024-05-06 07:09");
		// A message for the device "Door" is written straight into the database. It must appear
		// neither in Gate's history nor be removed by clearing it.
		MsgBean other = new MsgBean();
		other.devName = "Door";
		other.user = USER;
		DBUtils.addMsg(AppHost.app(), other);
		AppHost.idle(500);
		// Tapping rl_addr on the home screen opens the detail screen of the only device, Gate.
		main.findViewById(R.id.rl_addr).performClick();
		Activity detail = AppHost.follow();
		assertTrue(String.valueOf(detail), detail instanceof DeviceDetailActivity);
		detail.findViewById(R.id.rl_message_record).performClick();
		Activity history = AppHost.follow();
		assertTrue(String.valueOf(history), history instanceof MsgActivity);
		ListView list = history.findViewById(R.id.listview);
		// Exactly 2 rows, because Door's message is excluded.
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
		TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content);
		// The first row is the 07:09 message, so the newest comes first. Its text is the device
		// name and content joined by a comma.
		assertEquals("Gate,closed", first.getText().toString());

		// Clear asks for confirmation in a dialog. Only its OK button deletes.
		history.findViewById(R.id.btn_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(AppHost.waitFor(() -> history.findViewById(R.id.rl_no_data).isShown(), 5000));
		assertEquals(0, list.getAdapter().getCount());
		// Clearing removes only this device's messages: Door's row is still in the database.
		assertEquals(1, DBUtils.getAllMsg(AppHost.app(), "Door", USER).size());
	}

	@Test
	public void wechatShareResponseFinishesTheCallbackScreen() {
		AppHost.launch(); // the app runs: the share was sent from it
		// A cancelled share response, packed into a Bundle the way the WeChat SDK carries it to
		// the app.
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		// Aims the message at this package's WXEntryActivity. send returns true once the intent is
		// started.
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = AppHost.app().getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.bundle = bundle;
		assertTrue(MMessageActV2.send(AppHost.app(), args));
		// WeChat marks its own replies with its token
		Intent fromWx = shadowOf(AppHost.app()).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		Activity wx = Robolectric.buildActivity(WXEntryActivity.class, fromWx).setup().get();
		// Even a cancelled reply makes the callback screen finish at once.
		assertTrue(wx.isFinishing());
	}
}
