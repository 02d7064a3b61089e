/*
 * Robolectric tests that call the AppInterace bridge as the page would, with WelcomeViewPager
 * launched against a BackendServer stub. Most calls return a JSON array as a string, either "true"
 * with data or "false" with a message; ok and ERR build the expected strings and data unwraps a
 * success. Calls that answer the page are checked through the web view's last loaded URL, and
 * launchApp is run again to see what survives a restart.
 */
package com.telvinex.javascriptinterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import backend.BackendServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telvinex.network.UdpClient;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.WelcomeViewPager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The page's calls on the AppInterace that the home tab's web view holds. */
@RunWith(RobolectricTestRunner.class)
public class AppInteraceTest {
	/**
	 * The failure reply the bridge gives for bad input, such as a zero divisor, a non-numeric
	 * value or an unknown dialog type.
	 */
	static final String ERR = "[\"false\",\"系统错误\"]";
	BackendServer srv;
	AppInterace b;
	WelcomeViewPager act;

	@Before
	public void launch() throws Exception {
		srv = new BackendServer().start();
		launchApp();
	}

	@After
	public void stop() {
		srv.stop();
	}

	void launchApp() {
		act = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		// Idles the main looper 3 seconds ahead so the start-up work posted with a delay has run
		// and the home tab's web view holds the bridge.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		b = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
	}

	/**
	 * Fails unless the first element is "true"; the second element must be a JSON object.
	 */
	static JSONObject data(String reply) throws Exception {
		JSONArray a = new JSONArray(reply);
		assertEquals("true", a.getString(0));
		return a.getJSONObject(1);
	}

	/**
	 * o is put in as it stands, so a string must be passed already quoted: ok(1) gives ["true",1],
	 * ok("\"OK\"") gives ["true","OK"].
	 */
	static String ok(Object o) {
		return "[\"true\"," + o + "]";
	}

	/**
	 * Idles first, as the bridge posts its loadUrl calls to the main looper.
	 */
	String lastUrl() {
		ShadowLooper.idleMainLooper();
		return shadowOf(TabHome.webshow).getLastLoadedUrl();
	}

	/**
	 * A negative type means no active network; any other type is a connected network of that type.
	 */
	void net(int type) {
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void appAndDeviceCalls() throws Exception {
		net(ConnectivityManager.TYPE_WIFI);
		// The replies: wifi 1, mobile 2, no network 0.
		assertEquals(ok(1), b.GetCurrentNet());
		net(ConnectivityManager.TYPE_MOBILE);
		assertEquals(ok(2), b.GetCurrentNet());
		net(-1);
		assertEquals(ok(0), b.GetCurrentNet());
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// With READ_PHONE_STATE granted, this device id comes back as mobileSID.
		shadowOf((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		JSONObject info = data(b.GetAppInfo());
		assertEquals("860000000000001", info.getString("mobileSID"));
		assertEquals("1", info.getString("companyID"));
		assertEquals("6.2.13", info.getString("appVersion"));
		assertEquals(Build.MODEL, info.getString("mobileModel"));
		assertEquals("35", info.getString("mobileOSSDK"));
		JSONObject server = data(b.getServer());
		assertEquals("1", server.getString("ID"));
		assertEquals("http://127.0.0.1:18086", server.getString("URL"));
		assertEquals(ok("\"file:///android_asset\""), b.Getappurl());
		// xhdpi is density 2, so "10.dp" gives 20 px.
		assertEquals(ok(20), b.dp2px("10.dp"));
	}

	@Test
	public void utilityCalls() throws Exception {
		assertEquals(ok("\"OK\""), b.copyToClipboard("单号 42"));
		assertEquals("单号 42", ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		// Decimal arithmetic: 0.1 + 0.2 gives exactly 0.3 where doubles would give
		// 0.30000000000000004, and 2/3 at scale 2 rounds to 0.67.
		assertEquals(ok(0.3), b.add("0.1", "0.2"));
		assertEquals(ok(0.1), b.sub("1.0", "0.9"));
		assertEquals(ok(3.3), b.mul("1.1", "3"));
		assertEquals(ok(0.67), b.div("2", "3", "2"));
		assertEquals(ERR, b.div("1", "0", "2"));
		assertEquals(ERR, b.add("a", "1"));
		b.SetXyjKey("k", "v");
		// After a restart the key is still there, so it is stored persistently; an unknown key
		// gives an empty string, not a failure.
		launchApp();
		assertEquals(ok("\"v\""), b.getXyjKey("k"));
		assertEquals(ok("\"\""), b.getXyjKey("none"));
		// 2048 bytes show as "2.00KB"; after clearing, "0B".
		new FileOutputStream(new File(act.getCacheDir(), "c")).write(new byte[2048]);
		assertEquals(ok("\"2.00KB\""), b.getCatchSize());
		b.clearCatche();
		assertEquals(ok("\"0B\""), b.getCatchSize());
	}

	@Test
	public void toastAndDialogsCallPage() {
		b.ToastDialog("t", "已保存", "0", null);
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// Type "1" is a one-button dialog; an empty name falls back to the default label, and a
		// click loads the named function.
		b.ToastDialog("t", "m", "1", "{\"yes\":{\"name\":\"\",\"function\":\"Home\"}}");
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:Home()", lastUrl());
		// Type "2" adds the "no" button, again labelled by default when its name is empty; type
		// "0" was a toast, and a non-numeric type gives ERR.
		b.ToastDialog("t", "m", "2", "{\"yes\":{\"name\":\"好\",\"function\":\"Y\"},\"no\":{\"name\":\"\",\"function\":\"N\"}}");
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("好", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("取消", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("javascript:N()", lastUrl());
		assertEquals(ERR, b.ToastDialog("t", "m", "一", null));
	}

	@Test
	public void shakeCallsPageUntilStopped() {
		SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		b.startShakeForCP("shaken");
		// Each event comes 2 s after the last (timestamps in ns): 25 on x or y calls the page, a
		// small move does not, and after stopShakeForCP nothing does. Loading about:blank first
		// means only a new call changes the URL.
		float[][] moves = { { 25, 0, 9.8f }, { 0, 1, 9.8f }, { 0, -25, 9.8f }, { 25, 25, 0 } };
		String[] pages = { "javascript:shaken()", "about:blank", "javascript:shaken()", "about:blank" };
		for (int i = 0; i < 4; i++) {
			if (i == 3) b.stopShakeForCP();
			TabHome.webshow.loadUrl("about:blank");
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(moves[i])
					.setTimestamp(2000000000L * (i + 1)).build());
			assertEquals(pages[i], lastUrl());
		}
	}

	@Test
	public void barAndQrCodesDecodeBack() throws Exception {
		// Each image is read back with ZXing to check both its size and its content.
		assertEquals("6901234567892", decode(b.getBarcodeBase64("6901234567892", "300", "80"), 300, 80));
		assertEquals("付款码:88", decode(b.getQrcodeBase64("付款码:88", "200", "200"), 200, 200));
		// A non-numeric width gives ERR.
		assertEquals(ERR, b.getQrcodeBase64("x", "宽", "200"));
	}

	/**
	 * The second element of the reply is a base64 image; its pixels are read row by row (scan
	 * width w) into the luminance source.
	 */
	static String decode(String reply, int w, int h) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(new JSONArray(reply).getString(1))));
		assertEquals(w, img.getWidth());
		assertEquals(h, img.getHeight());
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}

	@Test
	public void downloadImgSavesIntoPictures() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "智慧燃气");
		// A file the stub does not have gives the failure toast; an existing one is saved as a
		// .png with exactly the stub's bytes.
		b.downloadImg("http://127.0.0.1:18086/files/none.png");
		assertEquals("图片保存失败", toast());
		b.downloadImg("http://127.0.0.1:18086/files/startup.png");
		assertTrue(toast().startsWith("图片已保存至" + dir));
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertArrayEquals(srv.files.get("startup.png"), Files.readAllBytes(saved[0].toPath()));
	}

	/**
	 * The download ends on another thread, so this polls up to 5 s, idling the main looper every
	 * 50 ms for the posted toast; the reset first keeps an earlier toast from counting. Returns
	 * null if none came.
	 */
	static String toast() throws InterruptedException {
		ShadowToast.reset();
		for (long end = System.currentTimeMillis() + 5000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signInKeptThroughRestartUntilLogout() throws Exception {
		String none = "[\"false\",\"当前未发现登录用户\"]";
		assertEquals(none, b.getCurrentUser());
		app.writeConfig(act, "isFirstRun", "1");
		assertEquals(ok("\"1\""), b.getisFirstRun());
		// autologin turns isFirstRun from "1" to "0".
		b.autologin();
		assertEquals(ok("\"0\""), b.getisFirstRun());
		b.login("7", "u7", "张三", "id7", "sig7");
		assertEquals("张三", data(b.getCurrentUser()).getString("username"));
		// Only the in-memory user is cleared; the user returns after a restart and after
		// autologin, so it is also stored.
		app.getInstance().setLoginuser(null);
		launchApp();
		assertEquals("sig7", data(b.getCurrentUser()).getString("usersig"));
		app.getInstance().setLoginuser(null);
		b.autologin();
		assertEquals("7", data(b.getCurrentUser()).getString("cuserid"));
		// logout clears UdpClient's private hasKey, read by reflection, and the stored user, so no
		// user is back after a restart.
		UdpClient.getInstance().setHasKey(true);
		b.logout();
		Field hasKey = UdpClient.class.getDeclaredField("hasKey");
		hasKey.setAccessible(true);
		assertFalse(hasKey.getBoolean(UdpClient.getInstance()));
		assertEquals(none, b.getCurrentUser());
		launchApp();
		assertEquals(none, b.getCurrentUser());
	}
}
