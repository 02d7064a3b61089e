/*
 * Tests WelcomeViewPager's start-up settings round trip against the BackendServer stub on
 * loopback, or with no server at all. launch() builds a pager, waits up to 5 s for one new request
 * at the stub, then 300 ms more and one looper pass. Each test therefore checks state after the
 * reply, or its failure, has been handled. Within a test, launches build on each other: a saved
 * image version decides whether welcomeIntentServices starts, and the offline screen's retry
 * starts a new pager. Each new pager's home tab shows the settings' home path unless its intent
 * carries a saved page.
 */
package com.telvinex.startopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import backend.BackendServer;

import com.telvinex.custom.XyjWebView;
import com.telvinex.network.AppConnData;
import com.telvinex.network.SavedNetData;
import com.telvinex.network.network;
import com.telvinex.network.offline_activity;
import com.telvinex.network.welcomeIntentServices;
import com.telvinex.smartgas.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * The one application context behind the preferences, the started-service queue and the
	 * connectivity shadow.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/** launches the pager and lets the start-up settings reply (or its failure) reach WelcomeHandle */
	private ActivityController<WelcomeViewPager> launch(BackendServer backend, Intent intent) throws InterruptedException {
		WelcomeViewPager.hasAutoCheckUpdate = true; // its reply blanks the image settings in a race with this one (UpdateAppManagerTest)
		// Counting requests first lets the loop wait for the first new one. With no backend, seen
		// is 0 and the loop never runs, leaving only the 300 ms sleep.
		int seen = backend == null ? 0 : backend.requests.size();
		ActivityController<WelcomeViewPager> activity = Robolectric.buildActivity(WelcomeViewPager.class, intent).setup();
		// Waits at most 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && backend != null && backend.requests.size() == seen; i++) Thread.sleep(100);
		Thread.sleep(300);
		// Runs only tasks already due on the main looper; it does not advance the clock.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void settingsReplyIsSavedAndOnlyANewerImageIsFetchedAndShown() throws Exception {
		BackendServer backend = new BackendServer().start();
		try {
			// The stub replies with its startup map as it stands, so this replaces its default
			// home path.
			backend.startup.put("MOBILEHOMEPATH", "file:///android_asset/demo.html");
			// A fresh test has no saved image version. After the first launch, the preferences
			// hold the reply's path and the stub's default version "1", and the download service
			// has been started.
			launch(backend, null).destroy();
			SharedPreferences config = context.getSharedPreferences("config", 0);
			assertEquals("file:///android_asset/demo.html", config.getString("MOBILEHOMEPATH", null));
			assertEquals("1", config.getString("MOBILESTARTUPIMGVERSION", null));
			Intent service = shadowOf(context).getNextStartedService();
			assertEquals(welcomeIntentServices.class.getName(), service.getComponent().getClassName());

			// Robolectric only records started services, so this one is built and started by hand.
			// The loop then waits up to 5 s for the image file.
			Robolectric.buildService(welcomeIntentServices.class, service).create().startCommand(0, 1);
			for (int i = 0; i < 50 && !welcomeIntentServices.startupImage(context).exists(); i++) Thread.sleep(100);
			launch(backend, null);
			// the same version again: no download
			assertNull(shadowOf(context).getNextStartedService());
			ImageView welcome = (ImageView) WelcomeViewPager.viewPager.findViewById(R.id.welcome_img);
			// 72 is the width of the solidPng(72, 128, …) image the stub serves as startup.png. So
			// the welcome image shown is the downloaded file.
			assertEquals(72, ((BitmapDrawable) welcome.getDrawable()).getBitmap().getWidth());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void withoutServerOfflineScreenOpensAndRetryReopensTheSavedPage() throws Exception {
		ActivityController<WelcomeViewPager> controller = launch(null, null);
		WelcomeViewPager activity = controller.get();
		// With no server the offline screen starts later, so this polls for up to 5 s, idling the
		// looper each turn.
		for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		Intent offline = shadowOf(activity).getNextStartedActivity();
		assertEquals(offline_activity.class.getName(), offline.getComponent().getClassName());
		assertEquals("networkmust", ((AppConnData) offline.getParcelableExtra("appdata")).getAppCon());

		SavedNetData saved = new SavedNetData();
		saved.setSavedUrl("file:///android_asset/demo.html?page=2");
		Intent failed = new Intent(context, offline_activity.class).putExtra("savednetdata", saved);
		offline_activity screen = Robolectric.buildActivity(offline_activity.class, failed).setup().get();
		// With no active network, retry starts nothing.
		shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.offline_retry).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());

		// A connected Wi-Fi network is checked through network.isNetworkConnected first, so the
		// next click reopens WelcomeViewPager.
		shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		assertTrue(network.isNetworkConnected(context));
		screen.findViewById(R.id.offline_retry).performClick();
		Intent reopen = shadowOf(screen).getNextStartedActivity();
		assertEquals(WelcomeViewPager.class.getName(), reopen.getComponent().getClassName());
		controller.destroy();
		BackendServer backend = new BackendServer().start();
		try {
			launch(backend, reopen);
			// The intent's saved page is loaded in the home tab as soon as the reopened pager is
			// set up.
			assertEquals("file:///android_asset/demo.html?page=2", shadowOf(TabHome.webshow).getLastLoadedUrl());
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// past the welcome page only the tab's own call follows: the settings' page does not replace the saved one
			assertEquals("javascript:window.JsInterace.againload()", shadowOf(TabHome.webshow).getLastLoadedUrl());
		} finally {
			backend.stop();
		}
	}

	@Test
	public void settingsHomePageIsShownAfterTheWelcomePageOfEachNewPager() throws Exception {
		BackendServer backend = new BackendServer().start();
		try {
			XyjWebView closed = null;
			// Each run uses its own home path, and closed keeps the web view of the pager just
			// destroyed.
			for (String home : new String[] {"file:///android_asset/demo.html?from=run1", "file:///android_asset/myinfo.html?from=run2"}) {
				backend.startup.put("MOBILEHOMEPATH", home);
				ActivityController<WelcomeViewPager> pager = launch(backend, null);
				ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
				// After 2 s of looper time, each new pager's home tab last loaded that run's path.
				assertEquals(home, shadowOf(TabHome.webshow).getLastLoadedUrl());
				pager.destroy();
				closed = TabHome.webshow;
			}
			// the offline screen's retry: the reply reaches the new pager's home tab, not the closed one's
			backend.startup.put("MOBILEHOMEPATH", "file:///android_asset/myinfo.html?back=online");
			// An offline screen built with "networkmust" app data; its retry starts the pager
			// intent passed on to launch.
			AppConnData must = new AppConnData();
			must.setAppCon("networkmust");
			offline_activity screen = Robolectric.buildActivity(offline_activity.class,
					new Intent(context, offline_activity.class).putExtra("appdata", must)).setup().get();
			screen.findViewById(R.id.offline_retry).performClick();
			launch(backend, shadowOf(screen).getNextStartedActivity());
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertEquals("file:///android_asset/myinfo.html?back=online", shadowOf(TabHome.webshow).getLastLoadedUrl());
			// The run-2 pager's web view still ends at run 2's path after the new reply.
			assertEquals("file:///android_asset/myinfo.html?from=run2", shadowOf(closed).getLastLoadedUrl());
		} finally {
			backend.stop();
		}
	}
}
