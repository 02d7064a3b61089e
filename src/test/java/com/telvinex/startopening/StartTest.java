/*
 * Checks the launch in two phases. Right after setup the pager has nine pages and sits on the
 * welcome page with the nav hidden, while the home web view already loads the bundled index with
 * its bridge attached.
 */
package com.telvinex.startopening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.telvinex.javascriptinterface.AppInterace;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsWelcomeThenHomeTab() {
		Robolectric.buildActivity(WelcomeViewPager.class).setup();

		assertEquals(9, WelcomeViewPager.viewPager.getAdapter().getCount());
		assertEquals(WelcomeViewPager.TAB_WELCOME, WelcomeViewPager.viewPager.getCurrentItem());
		assertEquals(View.GONE, WelcomeViewPager.main_nav.getVisibility());
		assertEquals("file:///android_asset/hxsh/dist/index.html", shadowOf(TabHome.webshow).getLastLoadedUrl());
		assertTrue(shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace") instanceof AppInterace);

		// Three seconds of looper time carry the pager from the welcome page to the home tab and
		// show the nav bar.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(WelcomeViewPager.TAB_HOME, WelcomeViewPager.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, WelcomeViewPager.main_nav.getVisibility());
	}
}
