package com.telvinex.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

import backend.ForwardServer;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.javascriptinterface.JsInterace;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.WelcomeViewPager;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's UDP client against the forward server stub, with a plain socket in the test as another user. */
@RunWith(RobolectricTestRunner.class)
public class UdpForwardTest {
	private ForwardServer server;
	private DatagramSocket peer;
	private AppInterace bridge;

	@Before
	public void setUp() throws Exception {
		server = new ForwardServer().start();
		peer = new DatagramSocket();
		peer.setSoTimeout(5000);
		Robolectric.buildActivity(WelcomeViewPager.class).setup();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		bridge = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
		beat(300); // the heartbeat's 150 s period: a test can't wait for it
	}

	@After
	public void tearDown() throws Exception {
		beat(150000);
		peer.close();
		server.stop();
	}

	private static void beat(int ms) throws Exception {
		Field f = UdpClient.class.getDeclaredField("beatHeartTime");
		f.setAccessible(true);
		f.setInt(UdpClient.getInstance(), ms);
		UdpClient.getInstance().getHeartbeatSendThread().interrupt();
	}

	private void peerSend(String... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
		byte[] b = o.toString().getBytes("GBK");
		peer.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), ForwardServer.PORT));
	}

	/** the next packet of this type the test's user gets (others skipped; bounded by the socket timeout) */
	private JSONArray peerRecv(String type) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			peer.receive(p);
			JSONArray a = new JSONArray(new String(p.getData(), 0, p.getLength(), "GBK").replace("$_", ""));
			if (a.getString(2).equals(type)) return a;
		}
	}

	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String url() {
		return shadowOf(WelcomeViewPager.webshow1).getLastLoadedUrl();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static int locks() {
		return shadowOf((WifiManager) app.getInstance().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
	}

	@Test
	public void forwardPushAndKickBetweenAppAndAnotherUser() throws Exception {
		bridge.login("ua", "1", "A", "", "");
		await(() -> server.users.containsKey("ua"));
		peerSend("type", "register", "cid", "ub", "deviceid", "pb", "custome", "r");
		peerRecv("register");

		assertEquals("[\"true\",\"OK\"]", bridge.forwardData("ub", "你好", "b1"));
		assertEquals("你好", peerRecv("forward").getString(1));
		await(() -> JsInterace.forward_back.replace("{data}", "b1").equals(url()));

		String push = new JSONObject().put("pushid", "7").put("pushuserid", "ua")
				.put("pushinfo", new JSONObject().put("title", "标题").put("content", "内容").toString()).toString();
		peerSend("type", "forward", "from", "ub", "to", "ua", "data", push, "custome", "c1");
		assertEquals("c1", peerRecv("forwardback").getString(1));
		await(() -> url().startsWith(JsInterace.prefix + "forward_recv('\\u007b\\u0022pushid\\u0022\\u003a\\u00227"));
		assertEquals("标题", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("内容", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// the user signs in on another device: the app is kicked; its dialog signs out and opens the login page
		peerSend("type", "register", "cid", "ua", "deviceid", "pb2", "custome", "r");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(app.getInstance().getLoginuser());
		assertTrue(url().startsWith("javascript:window.location.href='file:///android_asset/login.html?goby="));
		// signing in again registers the app again, which kicks the other device
		bridge.login("ua", "1", "A", "", "");
		peerRecv("kick");
	}

	@Test
	public void errorsAndOtherUsersPacketsDoNothing() throws Exception {
		int locks = locks();
		assertEquals("[\"false\",\"系统错误\"]", bridge.forwardData("ub", "x", "b1"));
		assertEquals("multicast lock released", locks, locks());
		Thread.sleep(700);
		assertEquals("nothing sent while signed out", 0, server.packets.size());

		bridge.login("ua", "1", "A", "", "");
		await(() -> server.users.containsKey("ua"));
		peerSend("type", "register", "cid", "ub", "deviceid", "pb", "custome", "r");
		peerRecv("register");
		String before = url();
		assertEquals("[\"true\",\"OK\"]", bridge.forwardData("nobody", "x", "b2")); // the server answers "false"
		peerSend("type", "forward", "from", "ub", "to", "ua", "custome", "c",
				"data", new JSONObject().put("pushid", "1").put("pushuserid", "uz").put("pushinfo", "p").toString());
		Thread.sleep(500); // pings and their answers go on meanwhile
		ShadowLooper.idleMainLooper();
		assertEquals(before, url());
		assertEquals(0, notifications().size());

		peerSend("type", "forward", "from", "ub", "to", "ua", "data", "hello", "custome", "c");
		await(() -> JsInterace.forward_recv.replace("{data}", "hello").equals(url()));
		assertEquals("系统消息", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		// the server gone: each ping fails the client's receive, which still gives the multicast lock back
		server.stop();
		Thread.sleep(1000);
		assertTrue("multicast lock released", locks() <= 1);
	}
}
