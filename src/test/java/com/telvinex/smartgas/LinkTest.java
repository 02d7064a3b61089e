/*
 * Checks how the launcher's web views route links, serve mapped requests from assets, react to
 * page errors and a missing network, and handle downloads. Each test builds WelcomeViewPager and
 * idles it for 3 s so that TabHome.webshow and its WebViewClient exist. link() reads the static
 * webshow1 at every call, so each URL goes to whichever web view it holds at that moment. Results
 * are read from the pager's current tab, the bars' visibility, the last loaded URLs and the
 * activities started.
 */
package com.telvinex.smartgas;

import static com.telvinex.startopening.WelcomeViewPager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvinex.Util.BaseUser;
import com.telvinex.Util.Constant;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.network.SavedNetData;
import com.telvinex.network.offline_activity;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.WelcomeViewPager;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * JS lies under a path that the client maps to a bundled asset; other paths under SERVER are
	 * not mapped.
	 */
	static final String SERVER = "http://127.0.0.1:18086/", JS = SERVER + "hxsh/dist/app.js";
	WelcomeViewPager act;
	WebView web;
	WebViewClient client;

	@Before
	public void start() {
		act = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		web = TabHome.webshow;
		client = shadowOf(web).getWebViewClient();
	}

	/**
	 * Returns true when the client handles the URL itself instead of letting the web view load it.
	 */
	static boolean link(String url) {
		WebView v = webshow1;
		return shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, url);
	}

	/** the next started activity, past the start-up settings' "networkmust" screen (no backend runs here) */
	Intent next() {
		// Empties the queue of "appdata" intents and returns null once no other intent is left.
		Intent i;
		while ((i = shadowOf(act).getNextStartedActivity()) != null && i.hasExtra("appdata"));
		return i;
	}

	@Test
	public void linksFollowTheRules() throws Exception {
		assertTrue(link("alipays://platformapi/startapp"));
		// The alipays link is handled while the pager stays on the home tab.
		assertEquals(TAB_HOME, viewPager.getCurrentItem());
		assertTrue(link("tel:10086"));
		Intent call = next();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals(Uri.parse("tel:10086"), call.getData());
		// The tel link started exactly one activity.
		assertNull(next());
		shadowOf(act.getApplication()).checkActivities(true); // no app on the device handles the link: the page stays
		assertTrue(link("sms:10086"));
		// Resets the check so later activity starts succeed again.
		shadowOf(act.getApplication()).checkActivities(false);

		// A server page opens in the first waiting tab, with the back bar shown and the main
		// navigation hidden.
		link(SERVER + "page");
		assertEquals(TAB_WAIT1, viewPager.getCurrentItem());
		assertEquals(SERVER + "page", shadowOf(webshow1).getLastLoadedUrl());
		assertEquals(View.VISIBLE, backbar.getVisibility());
		assertEquals(View.GONE, main_nav.getVisibility());
		// An asset page moves to the second waiting tab, and there the back bar is hidden.
		link("file:///android_asset/demo.html");
		assertEquals(TAB_WAIT2, viewPager.getCurrentItem());
		assertEquals(View.GONE, backbar.getVisibility());
		// signed out: an admin page leads to the login page, the server's login page to the bundled one
		WebView wait2 = webshow1;
		String admin = SERVER + "mobile/mobileadmin/a.html", login = SERVER + "mobile/mobilenologin/login.html";
		assertTrue(link(admin));
		// goby carries the original URL, encoded with the single-argument URLEncoder.encode, which
		// uses the platform's default charset.
		assertEquals(Constant.loginpage + "?goby=" + URLEncoder.encode(admin), shadowOf(wait2).getLastLoadedUrl());
		link(login);
		assertEquals("file:///android_asset/login.html?goby=" + URLEncoder.encode(login), shadowOf(wait2).getLastLoadedUrl());
		// With any BaseUser set, a link to the login page is replaced by the user's info page.
		app.getInstance().setLoginuser(new BaseUser());
		link(Constant.loginpage);
		assertEquals(Constant.myinfopage, shadowOf(wait2).getLastLoadedUrl());
		assertEquals(TAB_WAIT2, viewPager.getCurrentItem());

		AppInterace bridge = (AppInterace) shadowOf(web).getJavascriptInterface("AppInterace");
		// goUrl from the home page's bridge loads into the current waiting web view.
		bridge.goUrl(SERVER + "goto");
		assertEquals(SERVER + "goto", shadowOf(wait2).getLastLoadedUrl());
	}

	@Test
	public void mappedRequestsServedFromAssets() throws Exception {
		// The mapped request is answered from the asset with a JavaScript MIME type and UTF-8,
		// while the same file name under another path returns null, so the web view fetches it
		// itself.
		WebResourceResponse r = client.shouldInterceptRequest(web, JS);
		assertEquals("application/x-javascript", r.getMimeType());
		assertEquals("UTF-8", r.getEncoding());
		assertEquals(text(act.getAssets().open("hxsh/dist/app.js")), text(r.getData()));
		assertNull(client.shouldInterceptRequest(web, SERVER + "other/app.js"));
		assertEquals("application/x-javascript", client.shouldInterceptRequest(web, request(JS, "GET")).getMimeType());
		// Only GET requests are mapped, and a POST to the same URL is not intercepted.
		assertNull(client.shouldInterceptRequest(web, request(JS, "POST")));
	}

	static String text(java.io.InputStream in) {
		// The "\\A" delimiter makes next() return the whole stream as one token; an empty stream
		// throws NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static WebResourceRequest request(String url, String method) {
		// The proxy answers getUrl with the parsed URI and every other call with the method
		// string, which covers getMethod.
		return (WebResourceRequest) Proxy.newProxyInstance(LinkTest.class.getClassLoader(), new Class[] {WebResourceRequest.class},
				(p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : method);
	}

	@Test
	public void offlineErrorsAndDownloads() {
		client.onPageStarted(web, SERVER + "ok", null);
		// Network images are blocked while a page loads and unblocked when it finishes, and
		// neither step starts an activity.
		assertTrue(web.getSettings().getBlockNetworkImage());
		client.onPageFinished(web, SERVER + "ok");
		assertFalse(web.getSettings().getBlockNetworkImage());
		assertNull(next());
		client.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", SERVER + "error");
		assertOffline(SERVER + "error");
		// With no active network, a page start alone leads to the offline screen.
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		client.onPageStarted(web, SERVER + "offline", null);
		assertOffline(SERVER + "offline");

		// a second tap on the same link is stopped
		String apk = SERVER + "files/nav.apk";
		for (int i = 0; i < 2; i++) shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "", 10);
		ShadowDownloadManager dm = shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
		// Two starts for the same URL queue one download request, for that URL.
		assertEquals(1, dm.getRequestCount());
		assertEquals(Uri.parse(apk), shadowOf(dm.getRequest(0)).getUri());
		assertTrue(ShadowToast.showedToast("离成功越来越近，再点我一次吧"));
	}

	void assertOffline(String url) {
		// The next intent must open offline_activity with a SavedNetData that keeps the failed
		// URL, so it can be loaded again.
		Intent i = next();
		assertEquals(offline_activity.class.getName(), i.getComponent().getClassName());
		assertEquals(url, ((SavedNetData) i.getParcelableExtra("savednetdata")).getSavedUrl());
	}
}
