/*
 * Robolectric tests of the app's update check against a local BackendServer stub, both the check
 * WelcomeViewPager runs when it starts and the one the page starts through the AppInterace bridge.
 * Each test sets the version the stub reports, drives the update dialog, the permission request
 * and the DownloadManager request, then sends download-complete broadcasts and checks the toasts
 * and the install intent. start and stop reset the static fields on WelcomeViewPager, as they
 * outlive each test.
 */
package com.telvinex.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.WelcomeViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	private BackendServer server;

	@Before
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the check's AsyncTask runs where it is started
		server = new BackendServer().start();
		// Cleared before each test because each one relies on the check that runs when
		// WelcomeViewPager starts.
		WelcomeViewPager.hasAutoCheckUpdate = false;
	}

	@After
	public void stop() {
		server.stop();
		WelcomeViewPager.hasAutoCheckUpdate = false;
		WelcomeViewPager.EasyPermissionsCallback = "";
	}

	/**
	 * The broadcast's receiver runs on the main looper, so idling it lets its work finish before
	 * the caller asserts.
	 */
	private void downloadCompletes(long id) {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idleMainLooper();
	}

	@Test
	public void startFindsNewerVersionDownloadsAndInstalls() {
		// 634 counts as newer than the app, while 633 counts as current, as the second test shows.
		server.version = 634;
		// Both permissions are granted beforehand, so pressing the dialog's positive button starts
		// the download with no permission request.
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(WelcomeViewPager.class).setup();
		idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本！", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertEquals("正在后台为您下载更新...", ShadowToast.getTextOfLatestToast());
		assertEquals(server.downloadpath, shadowOf(downloads.getRequest(0)).getUri().toString());

		// Cleared so that the only started activity looked at below is the one the completion
		// broadcasts cause.
		shadowOf(app).clearNextStartedActivities();
		// Id 7 matches no request the app made, so it must start nothing; only request 0, once
		// marked successful, makes its own broadcast start the installer.
		downloadCompletes(7); // another download
		shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		downloadCompletes(0);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Exactly one install intent: the unrelated id started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bridgeCheckAsksPermissionsAndTellsLatest() {
		WelcomeViewPager activity = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		idleMainLooper();
		// The stub's default version equals the app's, so the check at start shows no toast.
		assertNull(ShadowToast.getLatestToast()); // the start's check: same version, silent
		// The object the home tab's web view exposes to the page under the name "AppInterace".
		AppInterace bridge = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
		server.version = 634;
		bridge.AppUpdate();
		idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		// This check asks for permissions with request code 5 and starts no download until they
		// are answered.
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(5, asked.requestCode);
		assertEquals(0, downloads.getRequestCount());
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// Both results are 0, PERMISSION_GRANTED, which lets the download start.
		activity.onRequestPermissionsResult(5, asked.requestedPermissions, new int[] { 0, 0 });
		idleMainLooper();
		assertEquals(server.downloadpath, shadowOf(downloads.getRequest(0)).getUri().toString());
		shadowOf(app).clearNextStartedActivities();
		// Request 0 is not marked successful this time, so its completion must start no install.
		downloadCompletes(0); // failed: nothing to install
		assertNull(shadowOf(app).getNextStartedActivity());

		server.version = 633;
		bridge.AppUpdate();
		idleMainLooper();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		server.downloadpath = null; // a reply without its download path
		bridge.AppUpdate();
		idleMainLooper();
		assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
		// With the stub stopped the check gets no reply; the toasts are reset first so the failure
		// toast seen must be a new one.
		server.stop();
		ShadowToast.reset();
		activity.AppUpdate(activity); // no reply
		idleMainLooper();
		assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
	}
}
