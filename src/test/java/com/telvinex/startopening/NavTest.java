/*
 * Drives WelcomeViewPager under Robolectric through three inputs: the JavaScript bridge, link
 * clicks fed to a web view client, and the title bar's back button. After each input it reads the
 * pager's current item and the views WelcomeViewPager holds as static fields. start() builds the
 * activity and runs three seconds of main-looper time so the welcome page gives way. It then takes
 * the bridge registered on the home tab's web view as "AppInterace". link() always goes through
 * whatever webshow1 holds at that moment, so where a link lands depends on the calls before it.
 */
package com.telvinex.startopening;

import static com.telvinex.startopening.WelcomeViewPager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.telvinex.Util.Constant;
import com.telvinex.Util.WaitWebviewHelper;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.smartgas.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavTest {
	/**
	 * OK is the bridge's success reply for "OK", built by Constant.returnSuccess. VUE_BACK is the
	 * script URL a web view loads last when it handles back inside its own page.
	 */
	static final String OK = Constant.returnSuccess("OK"), VUE_BACK = "javascript:window.JsInterace.vue_back()";
	WelcomeViewPager act;
	AppInterace bridge;

	@Before
	public void start() {
		act = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		bridge = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
	}

	static int page() {
		return viewPager.getCurrentItem();
	}

	/**
	 * Calls shouldOverrideUrlLoading as a click inside the current web view would, and ignores its
	 * return value; only the pager state afterwards is asserted.
	 */
	static void link(String url) {
		WebView v = webshow1;
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, url);
	}

	@Test
	public void tabsAndBars() {
		// The second tab's click must also make webshow1 that tab's web view, reload it through
		// againload, and record the tab in WaitWebviewHelper's tab_nav.
		main_tab_2.performClick();
		assertEquals(TAB_2, page());
		assertEquals(Tab2Fragment.webshow, webshow1);
		assertEquals("javascript:window.JsInterace.againload()", shadowOf(Tab2Fragment.webshow).getLastLoadedUrl());
		assertEquals(TAB_2, WaitWebviewHelper.getInstance().getTab_nav().getTab());

		// Hiding the bottom nav with "0" does not last past a tab switch, because setTab shows
		// main_nav again. Index "4" is rejected with the error reply and leaves the pager on tab
		// 3.
		assertEquals(OK, bridge.setNavbarVisiable("0"));
		assertEquals(View.GONE, main_nav.getVisibility());
		assertEquals(OK, bridge.setTab("3"));
		assertEquals(TAB_3, page());
		assertEquals(View.VISIBLE, main_nav.getVisibility());
		assertEquals(Constant.returnError("index索引值错误"), bridge.setTab("4"));
		assertEquals(TAB_3, page());
		bridge.setTab("0");
		assertEquals(TAB_HOME, page());

		// For the title bar, "1" shows backbar and "0" hides it.
		bridge.setTitlebarVisiable("1");
		assertEquals(View.VISIBLE, backbar.getVisibility());
		bridge.setTitlebarVisiable("0");
		assertEquals(View.GONE, backbar.getVisibility());
	}

	@Test
	public void backThroughWaitViews() throws Exception {
		View back = act.findViewById(R.id.title_back);
		// a blank wait view is skipped on the way back
		link("http://127.0.0.1:18086/p0");
		bridge.goUrl("about:blank");
		link("http://127.0.0.1:18086/p1");
		assertEquals(TAB_WAIT2, page());
		back.performClick();
		assertEquals(TAB_HOME, page());
		// the fifth link reuses the first wait view; back then shows the fourth page
		for (int i = 1; i <= 5; i++) link("http://127.0.0.1:18086/p" + i);
		assertEquals(TAB_WAIT1, page());
		back.performClick();
		assertEquals(TAB_WAIT4, page());
		// Three clicks take TAB_WAIT4 back to home, through wait 3 and wait 2. So the walk back is
		// shorter than the five links, because the reused first wait view no longer holds p1.
		// Reaching home shows main_nav again and hides backbar.
		for (int i = 0; i < 3; i++) back.performClick();
		assertEquals(TAB_HOME, page());
		assertEquals(View.VISIBLE, main_nav.getVisibility());
		assertEquals(View.GONE, backbar.getVisibility());
		// a bundled page goes back inside itself
		link(Tab1Fragment.htmlpath);
		// The bundled page opened in TAB_WAIT1, and GoBack returns OK without changing the pager.
		// It only loads VUE_BACK in that wait view's web view.
		assertEquals(OK, bridge.GoBack());
		assertEquals(TAB_WAIT1, page());
		assertEquals(VUE_BACK, shadowOf(Wait1Fragment.webshow).getLastLoadedUrl());
	}

	@Test
	public void backKeyTwiceOnTabExits() throws Exception {
		// Puts TabHome's own page in its web view before the key presses.
		bridge.goUrl(TabHome.htmlpath);
		// the web view hands its keys to View's listener; Robolectric's web view does not
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(TabHome.webshow, "mListenerInfo"), "mOnKeyListener");
		// A single ACTION_DOWN event is reused for both presses.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press is consumed and shows the toast. The second press finishes the activity,
		// and Robolectric's process shadow records the kill.
		assertTrue(keys.onKey(TabHome.webshow, KeyEvent.KEYCODE_BACK, down));
		assertTrue(ShadowToast.showedToast("再按一次退出程序"));
		keys.onKey(TabHome.webshow, KeyEvent.KEYCODE_BACK, down);
		assertTrue(act.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// the first press is handled as back after 600 ms (a timer thread)
		for (long end = System.currentTimeMillis() + 5000; !VUE_BACK.equals(shadowOf(TabHome.webshow).getLastLoadedUrl())
				&& System.currentTimeMillis() < end; ShadowLooper.idleMainLooper()) Thread.sleep(50);
		// The loop above polls for up to 5 s in 50 ms steps. It idles the main looper each turn so
		// work posted by the timer thread can run.
		assertEquals(VUE_BACK, shadowOf(TabHome.webshow).getLastLoadedUrl());
	}

	@Test
	public void badges() {
		String[] keys = {"C2C_NOTIFY", "GROUP_NOTIFY", "GROUP_TIPS", "SYSTEM_NOTIFY", "FORUM_REPLY", "INFOR_REPLY",
				"YY_REPLY", "YM_REPLY", "RZ_REPLY", "C2C_INFO_FRIEND", "C2C_INFO_NONE", "GROUP_INFO"};
		// Each of the twelve keys gets "1" in counts, a two-element list in lists and 0 in zero.
		// change sets only two keys.
		Map counts = new HashMap(), lists = new HashMap(), zero = new HashMap(), change = new HashMap();
		for (String k : keys) {
			counts.put("MSG_" + k, "1");
			lists.put("MSG_" + k, Arrays.asList(1, 2));
			zero.put("MSG_" + k, 0);
		}
		change.put("MSG_C2C_INFO_FRIEND", 2);
		change.put("MSG_GROUP_INFO", 3);
		updateMsgNav(0, counts);
		// Counts of one per key give tab3 "5" and tab4 "4". So five of the keys add to tab3, four
		// to tab4, and three to neither.
		assertBadges("5", "4");
		updateMsgNav(1, lists);
		// The expected values read as 15 = 5 + 5×2 and 12 = 4 + 4×2, so mode 1 adds each list's
		// size on top of what is shown. Mode 2 then adds 2 + 3 to tab3 only: 15 + 5 = 20.
		assertBadges("15", "12");
		updateMsgNav(2, change);
		assertBadges("20", "12");
		updateMsgNav(0, zero);
		assertEquals(View.GONE, main_tab_new_message_tab3.getVisibility());
		assertEquals(View.GONE, main_tab_new_message_tab4.getVisibility());
	}

	/**
	 * Only tab3's visibility is checked; tab4's badge is checked by its text alone.
	 */
	static void assertBadges(String tab3, String tab4) {
		assertEquals(View.VISIBLE, main_tab_new_message_tab3.getVisibility());
		assertEquals(tab3, main_tab_new_message_tab3.getText().toString());
		assertEquals(tab4, main_tab_new_message_tab4.getText().toString());
	}
}
