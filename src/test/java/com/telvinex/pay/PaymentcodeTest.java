/*
 * Drives the pay code screen end to end under Robolectric against a local BackendServer stub,
 * which records every request path in stub.requests and holds users' keys, pay passwords and POS
 * orders. Each test signs in through the home page's JavaScript bridge, opens Paymentcode from the
 * intent that the launcher started, and then checks the shown code, its dialogs and full-screen
 * views, the timestamp refresh loop, the POS payment box, and that polling stops once the screen
 * is gone. idle advances only the main looper's virtual clock, while await also sleeps in real
 * time so the stub's replies can arrive.
 */
package com.telvinex.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvinex.Util.GoogleAuthenticator;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.WelcomeViewPager;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentcodeTest {
	private BackendServer stub;
	private WelcomeViewPager welcome;
	private AppInterace bridge;

	@Before
	public void start() throws Exception {
		// popupWindow is static and outlives each activity, so it is cleared before and after
		// every test to stop one test seeing another's box.
		Paymentcode.popupWindow = null;
		stub = new BackendServer().start();
		welcome = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		// Three virtual seconds let the launcher finish start-up, so that TabHome.webshow exists
		// with its bridge registered.
		idle(3);
		bridge = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
	}

	@After
	public void stop() {
		stub.stop();
		Paymentcode.popupWindow = null;
	}

	@Test
	public void signedInUserSeesPayCodeFullscreenRefreshAndBack() throws Exception {
		Paymentcode pc = signInAndOpen("1001").get();
		bridge.paymentCode();
		// While a pay code screen is open, a second paymentCode call from the page starts no new
		// activity.
		assertNull("not while a pay code screen is open", shadowOf(welcome).getNextStartedActivity());
		TextView txt = pc.findViewById(R.id.paycode_txt);
		// The text is filled only after the stub's reply arrives, so the test waits for it instead
		// of reading it at once.
		await(() -> txt.getText().length() > 0);
		assertEquals("9199 ****** 查看数字", txt.getText().toString());
		assertNotNull(((ImageView) pc.findViewById(R.id.paycode_barcode)).getDrawable());
		assertNotNull(((ImageView) pc.findViewById(R.id.paycode_qrcode)).getDrawable());

		txt.performClick();
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("该数字仅用于付款，请不要发给他人。", shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		Intent bar = shadowOf(pc).getNextStartedActivity();
		String code = bar.getStringExtra("paycode");
		// t is the 30 s time step, and both t and t-1 are accepted because the step can roll over
		// between building and checking; for example, a code built at 59 999 ms (step 1) and
		// checked at 60 001 ms (t = 2) matches t-1.
		long t = System.currentTimeMillis() / 30000;
		String key = stub.keys.get("1001");
		// The expected code is this fixed twelve-digit head followed by the time-based code
		// derived from the user's key.
		String head = "91" + "9999998999";
		assertTrue(code, code.equals(head + GoogleAuthenticator.generateCode(key, t))
				|| code.equals(head + GoogleAuthenticator.generateCode(key, t - 1)));
		// The full-screen activity is built from the very intent the pay code screen started,
		// carrying the same "paycode" extra.
		Activity full = Robolectric.buildActivity(PaymentcodeBarFullscreen.class, bar).setup().get();
		assertEquals(code, ((TextView) full.findViewById(R.id.paycode_fulltxt)).getText().toString());
		tap(full, R.id.paymentcodebarfullscreen);

		pc.findViewById(R.id.paycode_qrcode).performClick();
		Intent qr = shadowOf(pc).getNextStartedActivity();
		assertEquals(PaymentcodeQrFullscreen.class.getName(), qr.getComponent().getClassName());
		assertEquals(code, qr.getStringExtra("paycode"));
		full = Robolectric.buildActivity(PaymentcodeQrFullscreen.class, qr).setup().get();
		assertNotNull(((ImageView) full.findViewById(R.id.paycode_fullqrcode)).getDrawable());
		tap(full, R.id.paymentcodeqrfullscreen);

		// The refresh button must cause one timestamp request at once, and 30 virtual seconds
		// later the loop must send exactly one more.
		int n = count("PayByPosScan/getDbtimestamp");
		pc.findViewById(R.id.paymentcodebgtopbar_flush).performClick();
		await(() -> count("PayByPosScan/getDbtimestamp") == n + 1);
		idle(30);
		await(() -> count("PayByPosScan/getDbtimestamp") == n + 2);

		// Leaving the screen must finish it, clear isposscan and make the home page reload through
		// againload.
		pc.onBackPressed();
		assertTrue(pc.isFinishing());
		assertFalse(app.getInstance().isposscan);
		idle(0);
		assertEquals("javascript:window.JsInterace.againload()", shadowOf(TabHome.webshow).getLastLoadedUrl());
		// The real sleeps let any background request still in flight reach the stub, so the counts
		// before and after 60 idle seconds prove that nothing is still polling.
		Thread.sleep(300);
		int all = stub.requests.size();
		idle(60);
		Thread.sleep(300);
		assertEquals("both loops stopped", all, stub.requests.size());
	}

	@Test
	public void posScanOrderShowsPayBoxAndPayPasswordConfirmsIt() throws Exception {
		stub.payPasswords.put("1002", "123456");
		Paymentcode pc = signInAndOpen("1002").get();
		// The order is placed only after the screen's appInitPosScan, because a screen that starts
		// clears a waiting order, as the last test shows.
		await(() -> stub.requests.contains("PayByPosScan/appInitPosScan"));
		String id = stub.placePosOrder("1002", "88.50");
		idle(2);
		await(() -> Paymentcode.popupWindow != null && Paymentcode.popupWindow.isShowing());
		View box = Paymentcode.popupWindow.getContentView();
		assertTrue(((TextView) box.findViewById(R.id.pwd_payinfo)).getText().toString().contains("金额：88.50元"));

		// A wrong password shows an error toast, leaves the box open and keeps POSCONFIRMSTATE at
		// "0".
		type(box, "111111");
		await(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Paymentcode.popupWindow.isShowing());
		assertEquals("0", stub.posOrders.get(id).get("POSCONFIRMSTATE"));

		// The 9 is deleted, so the entered digits end up as 123456, the password that the stub
		// holds.
		type(box, "1239");
		box.findViewById(R.id.pwd_key_del).performClick();
		type(box, "456");
		await(() -> !Paymentcode.popupWindow.isShowing());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", stub.posOrders.get(id).get("POSCONFIRMSTATE"));

		// After confirmation, a later check poll must not open the box again for the same order.
		int n = count("PayByPosScan/appCheckPosScanPayOrder");
		idle(2);
		await(() -> count("PayByPosScan/appCheckPosScanPayOrder") > n);
		Thread.sleep(300);
		idle(0);
		assertFalse("a confirmed order shows no box", Paymentcode.popupWindow.isShowing());
		pc.onBackPressed();
	}

	@Test
	public void withoutKeyShowsBusyAndCloses() {
		// No one is signed in, so there is no key, and the screen shows the busy dialog and closes
		// when its negative button is pressed.
		bridge.paymentCode();
		Paymentcode pc = Robolectric.buildActivity(Paymentcode.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		AlertDialog busy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("系统忙请稍后重试", shadowOf(busy).getMessage().toString());
		busy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(pc.isFinishing());
		assertFalse(app.getInstance().isposscan);
	}

	@Test
	public void screenBuiltAgainStopsOldLoopsAndShowsBoxOnItself() throws Exception {
		ActivityController<Paymentcode> c = signInAndOpen("1003");
		await(() -> stub.requests.contains("PayByPosScan/appInitPosScan"));
		stub.placePosOrder("1003", "9.00");
		idle(2);
		await(() -> Paymentcode.popupWindow != null && Paymentcode.popupWindow.isShowing());
		android.widget.PopupWindow box = Paymentcode.popupWindow;
		// Recreating the screen must dismiss the old screen's box.
		c.recreate(); // e.g. the screen turned: the system destroys it and builds a new one
		assertFalse("the old screen's box is gone", box.isShowing());
		await(() -> count("PayByPosScan/appInitPosScan") == 2); // the new screen clears the waiting order
		stub.placePosOrder("1003", "9.00");
		idle(2);
		await(() -> Paymentcode.popupWindow != null && Paymentcode.popupWindow.isShowing());
		// The new box must belong to the new activity, not to the destroyed one.
		assertSame(c.get(), Paymentcode.popupWindow.getContentView().getContext());
		c.get().onBackPressed();
		c.pause().stop().destroy();
		Thread.sleep(300);
		int all = stub.requests.size();
		idle(60);
		Thread.sleep(300);
		assertEquals("all loops stopped", all, stub.requests.size());
	}

	/**
	 * Signs in through the bridge, waits until the stub's key for this user is stored on the login
	 * user, then opens the screen; it returns the controller so callers can recreate the activity.
	 */
	private ActivityController<Paymentcode> signInAndOpen(String userid) throws Exception {
		bridge.login(userid, "u" + userid, "用户", "id", "sig");
		await(() -> app.getInstance().getLoginuser().getKey() != null);
		assertEquals(stub.keys.get(userid), app.getInstance().getLoginuser().getKey());
		bridge.paymentCode();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		return Robolectric.buildActivity(Paymentcode.class, intent).setup();
	}

	private static void type(View box, String digits) {
		for (char c : digits.toCharArray()) {
			// The keypad buttons are found by the resource names pwd_key0 to pwd_key9, one click
			// for each character.
			box.findViewById(box.getResources().getIdentifier("pwd_key" + c, "id", box.getContext().getPackageName())).performClick();
		}
	}

	/** one tap on the full-screen layout closes the screen */
	private static void tap(Activity full, int layout) {
		// A down and an up at the same point 50 ms apart make one tap.
		long now = SystemClock.uptimeMillis();
		View v = full.findViewById(layout);
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(full.isFinishing());
	}

	private int count(String request) {
		return Collections.frequency(stub.requests, request);
	}

	private static void idle(int seconds) {
		// Runs main-looper tasks that fall due within the given virtual time; background threads
		// are not waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** idles the main looper until cond holds, failing after 6 s */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		// Idles the looper, checks the condition, then sleeps 50 ms of real time so background
		// replies can land, failing once 6 real seconds have passed.
		long end = System.currentTimeMillis() + 6000;
		while (true) {
			idle(0);
			if (cond.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
