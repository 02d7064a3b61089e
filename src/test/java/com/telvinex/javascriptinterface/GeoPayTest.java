/*
 * Robolectric tests of the AppInterace bridge's location, geocoding, Alipay, WeChat and share
 * calls, with WelcomeViewPager launched against a BackendServer stub. Places replaces Geocoder
 * with one known address, and PayTask.setPaidForTest decides what Alipay reports. Replies that
 * come back later arrive as javascript: URLs on the home tab's web view, which page waits for.
 * stop resets the static state the tests change: the pay switch, AppInterace.locationManager, the
 * permissions callback and the Alipay query count.
 */
package com.telvinex.javascriptinterface;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import backend.BackendServer;

import com.alipay.sdk.app.PayTask;
import com.telvinex.Util.BaseUser;
import com.telvinex.Util.appAliPayUtil;
import com.telvinex.smartgas.app;
import com.telvinex.smartgas.wxapi.WXPayEntryActivity;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.WelcomeViewPager;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Location and address geocoding; Alipay, WeChat pay and login, share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoPayTest.Places.class)
public class GeoPayTest {

	/** the device's geocoding service: it knows one place, by its address line or its coordinates */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * The one address the shadow knows, set afresh in launch before each test.
		 */
		static Address place;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Exact double comparison: only (30.25, 120.5) finds the place; any other point gives
			// an empty list.
			return lat == place.getLatitude() && lng == place.getLongitude() ? List.of(place) : List.of();
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			// The listener is called at once: the place if the name equals its first address line,
			// else an empty list.
			listener.onGeocode(name.equals(place.getAddressLine(0)) ? List.of(place) : List.of());
		}
	}

	BackendServer backend;
	WelcomeViewPager act;
	AppInterace bridge;

	@Before
	public void launch() throws Exception {
		Places.place = new Address(Locale.CHINA);
		Places.place.setAddressLine(0, "杭州市文三路1号");
		Places.place.setLocality("杭州市");
		Places.place.setLatitude(30.25);
		Places.place.setLongitude(120.5);
		// Cleared so each test's bridge starts without the location manager an earlier test left
		// behind.
		AppInterace.locationManager = null;
		backend = new BackendServer().start();
		act = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// the start-up settings are in: what the home page loads from now on answers the test's calls
		await(() -> act.getSharedPreferences("config", 0).contains("MOBILEHOMEPATH"));
		bridge = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
	}

	@After
	public void stop() {
		backend.stop();
		PayTask.setPaidForTest(false);
		AppInterace.locationManager = null;
		WelcomeViewPager.EasyPermissionsCallback = "";
		appAliPayUtil.getInstance().queryTimes = 5;
	}

	/**
	 * Polls up to 5 s, idling the main looper every 20 ms; on timeout it returns quietly and the
	 * caller's assertion fails.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** the home page's call back to callback, once it came (5 s at most) */
	static String page(String callback) throws InterruptedException {
		// Waits for "callback(" in the URL, then returns the last URL even if the wait ran out.
		await(() -> shadowOf(TabHome.webshow).getLastLoadedUrl().contains(callback + "("));
		return shadowOf(TabHome.webshow).getLastLoadedUrl();
	}

	@Test
	public void currentLocationAsksPermissionThenGivesPlace() throws Exception {
		LocationManager lm = (LocationManager) app.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.5);
		// The last fix has the place's coordinates, so reverse geocoding finds it.
		shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix);
		bridge.CurrentLocation("locA");
		// Without the permission the first call only asks for ACCESS_FINE_LOCATION; the grant is
		// then delivered with request code 2.
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app.getInstance()).grantPermissions(ACCESS_FINE_LOCATION);
		act.onRequestPermissionsResult(2, new String[] {ACCESS_FINE_LOCATION}, new int[] {0});
		// wifi switched on meanwhile: an ordinary status change is no failure
		((Map<TencentLocationListener, ?>) ReflectionHelpers.getField(AppInterace.locationManager, "requests")).keySet().iterator().next().onStatusUpdate("wifi", 1, "");
		String url = page("locA");
		assertTrue(url, url.startsWith("javascript:locA('{") && url.contains("\"flag\":\"true\"")
				&& url.contains("\"latitude\":30.25") && url.contains("\"city\":\"杭州市\""));
		// with the permission the bridge's own listener answers; no fix: flag false and the reason
		bridge.CurrentLocation("locB");
		assertTrue(page("locB").contains("\"addr\":\"杭州市文三路1号\""));
		// With no last known fix the reply has flag false and the reason.
		shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, null);
		bridge.CurrentLocation("locC");
		url = page("locC");
		assertTrue(url, url.contains("\"flag\":\"false\"") && url.contains("\"msg\":\"定位失败:暂无位置信息"));
	}

	@Test
	public void address2geoGivesPlaceOrError() throws Exception {
		// City and street joined give exactly the shadow's address line, so geoA gets its
		// coordinates; an unknown street gets the empty list and the failure reply.
		bridge.address2geo("杭州市", "文三路1号", "geoA");
		assertEquals("javascript:geoA('[\"true\",{\"lng\":120.5,\"lat\":30.25}]')", page("geoA"));
		bridge.address2geo("杭州市", "无此路", "geoB");
		assertEquals("javascript:geoB('[\"false\",\"系统定位失败，请重试\"]')", page("geoB"));
	}

	/**
	 * A user with only cuserid set, which is what the pay calls look at here.
	 */
	static BaseUser user(String id) {
		BaseUser u = new BaseUser();
		u.setCuserid(id);
		return u;
	}

	/**
	 * Builds an order as the page sends it: type, out_trade_no, and orderInfo carrying the same
	 * number and an amount.
	 */
	static String order(String no) {
		return "{\"type\":\"gas\",\"out_trade_no\":\"" + no + "\",\"orderInfo\":\"out_trade_no=" + no + "&total_amount=1.00\"}";
	}

	@Test
	public void alipayPaidOrderIsConfirmedByBackend() throws Exception {
		// Signed in as u1, Alipay reports paid, and the stub holds T1 as paid by u1, so the page
		// gets success.
		app.getInstance().setLoginuser(user("u1"));
		PayTask.setPaidForTest(true);
		backend.alipayPaid("u1", "gas", "T1");
		bridge.alipay(order("T1"), "aliA");
		assertEquals("javascript:window.aliA('[\"true\",\"订单[T1]支付成功\"]')", page("aliA"));
	}

	@Test
	public void alipayUnpaidOrUnconfirmed() throws Exception {
		// Without a signed-in user the reply comes back at once and no callback follows.
		assertEquals("[\"false\",\"用户未登录\"]", bridge.alipay(order("T2"), "aliB"));
		app.getInstance().setLoginuser(user("u1"));
		// Alipay does not report paid here, so the page gets the unpaid message.
		bridge.alipay(order("T2"), "aliB");
		assertEquals("javascript:window.aliB('[\"false\",\"订单[T2]未支付成功，请联系客服确认\"]')", page("aliB"));
		// Alipay says paid, the backend holds the order as another user's: asked queryTimes times, then unpaid
		PayTask.setPaidForTest(true);
		backend.alipayPaid("u2", "gas", "T3");
		appAliPayUtil.getInstance().queryTimes = 2;
		bridge.alipay(order("T3"), "aliC");
		assertEquals("javascript:window.aliC('[\"false\",\"订单[T3]未支付成功，请联系客服确认\"]')", page("aliC"));
		// Counted among the paths the stub has received: two queries, as queryTimes is 2.
		assertEquals(2, Collections.frequency(backend.requests, "Alipay/queryPayResult"));
	}

	@Test
	public void wechatNotInstalledAndPayResultFromWechat() throws Exception {
		app.getInstance().setLoginuser(user("u1"));
		// wxpay returns the failure reply, yet the order W1 and callback wxA it was given are what
		// the pay response below reports to.
		assertEquals("[\"false\",\"系统错误\"]", bridge.wxpay("{\"out_trade_no\":\"W1\",\"prepayid\":\"p1\"}", "wxA"));
		bridge.appLoginWx("wxL");
		assertEquals("javascript:window.wxL('[\"false\",\"未安装微信\"]')", page("wxL"));
		// WeChat opens WXPayEntryActivity with its pay response (a message with the SDK's own checksum)
		Bundle b = new Bundle();
		// A default PayResp has errCode 0, which the entry activity takes as a successful payment.
		new PayResp().toBundle(b);
		Intent wx = new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", "").putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("", 0, "com.tencent.mm"));
		// Starting the entry activity with this intent delivers the response, which answers the
		// page's wxA callback.
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		assertEquals("javascript:window.wxA('[\"true\",\"订单[W1]支付成功\"]')", page("wxA"));
	}

	@Test
	public void shareMsgThroughChooserCallsPageBack() throws Exception {
		// The panel's item 0 starts a chooser whose EXTRA_INTENT has the title as subject and
		// body, link and image joined by newlines; the page then gets sharesuccessback.
		bridge.shareMsg("http://h/a", "标题", "正文", "http://h/a.png");
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("正文\nhttp://h/a\nhttp://h/a.png", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("javascript:window.JsInterace.sharesuccessback()", page("sharesuccessback"));
		// "更多" sends ACTION_SEND itself; cancelling the panel calls sharecancleback
		bridge.shareMsg(null, "标题", "正文", null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(panel).clickOnItem(1);
		Intent more = shadowOf(act).getNextStartedActivity();
		assertEquals("分享到...", more.getStringExtra(Intent.EXTRA_TITLE));
		send = more.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + "正文", send.getAction() + send.getStringExtra(Intent.EXTRA_TEXT));
		// Cancelling the panel, not picking an item, gives sharecancleback.
		panel.cancel();
		assertEquals("javascript:window.JsInterace.sharecancleback()", page("sharecancleback"));
	}
}
