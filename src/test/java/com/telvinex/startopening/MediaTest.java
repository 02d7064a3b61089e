package com.telvinex.startopening;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import backend.BackendServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvinex.Util.Constant;
import com.telvinex.javascriptinterface.AppInterace;
import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Scan, PhotoPick and upload, the page's file chooser, voice: from the launcher and the home page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private final BackendServer backend;
	private WelcomeViewPager activity;
	private AppInterace bridge;

	public MediaTest() throws Exception {
		backend = new BackendServer().start();
		clearFileProviderRoots();
	}

	/** FileProvider keeps the first files dir it saw; Robolectric gives each test its own */
	private static void clearFileProviderRoots() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	@After
	public void reset() {
		backend.stop();
		clearFileProviderRoots();
		if (AppInterace.mRecorder != null) AppInterace.mRecorder.release();
		AppInterace.mRecorder = null;
		if (AppInterace.mPttFile != null) AppInterace.mPttFile.delete();
		WelcomeViewPager.mUploadMsg = null;
		WelcomeViewPager.mSourceIntent = null;
		WelcomeViewPager.EasyPermissionsCallback = "";
		Constant.PhotoPickcallback = "";
		Constant.PhotoPickcallbackPosition = 0;
	}

	private void launch(String... granted) {
		activity = Robolectric.buildActivity(WelcomeViewPager.class).setup().get();
		shadowOf(activity).grantPermissions(granted);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		bridge = (AppInterace) shadowOf(TabHome.webshow).getJavascriptInterface("AppInterace");
	}

	private String page() {
		return shadowOf(WelcomeViewPager.webshow1).getLastLoadedUrl();
	}

	/** the page's callback reply, once the upload thread has answered */
	private JSONArray awaitReply(String callback) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!page().startsWith("javascript:" + callback) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return new JSONArray(page().substring(page().indexOf('\'') + 1, page().lastIndexOf('\'')));
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void scanReturnsTheCodeEscapedToThePage() throws Exception {
		launch(Manifest.permission.CAMERA);
		bridge.Scan("cb");
		Intent scan = started();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		Camera camera = Camera.open();
		Camera.Size s = camera.getParameters().getPreviewSize();
		byte[] nv21 = new byte[s.width * s.height * 3 / 2];
		capture.onPreviewFrame(nv21.clone(), camera);
		assertFalse(capture.isFinishing());

		BitMatrix qr = new QRCodeWriter().encode("A'1", BarcodeFormat.QR_CODE, s.width, s.height);
		for (int i = 0; i < s.width * s.height; i++) nv21[i] = (byte) (qr.get(i % s.width, i / s.width) ? 0 : 255);
		capture.onPreviewFrame(nv21, camera);
		assertTrue(capture.isFinishing());
		shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("javascript:cb('A\\u00271')", page());
	}

	/** Android's answer to the last permission request */
	private void answer(int result) {
		ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[r.requestedPermissions.length];
		Arrays.fill(results, result);
		activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
	}

	@Test
	public void permissionAnswersRunTheRequestedJob() {
		launch();
		bridge.Scan("cb");
		answer(PackageManager.PERMISSION_GRANTED);
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("cb", scan.getStringExtra("callback"));
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		bridge.PhotoPick("0", "pcb");
		pick(0);
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().getAction());

		bridge.startVoice();
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(AppInterace.mRecorder).getState());
	}

	@Test
	public void photoPickUploadsThePictureAndAnswersThePage() throws Exception {
		launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		bridge.PhotoPick("2", "pcb");
		pick(0);
		Intent camera = started();
		try (OutputStream os = activity.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		JSONArray reply = awaitReply("pcb");
		assertEquals("true", reply.get(0));
		byte[] stored = backend.files.get(reply.getJSONObject(1).getString("serverpath").substring(7));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(stored, 0, stored.length, o);
		assertEquals(1280, o.outWidth);
		assertTrue(new File(Uri.parse(reply.getJSONObject(1).getString("localpath")).getPath()).isFile());

		bridge.PhotoPick("1", "gcb");
		pick(1);
		Intent gallery = started();
		Uri picked = Uri.parse("content://gallery/picture/7");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("picture".getBytes()));
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		reply = awaitReply("gcb");
		assertEquals("picture", new String(backend.files.get(reply.getJSONObject(1).getString("serverpath").substring(7))));

		bridge.PhotoPick("1", "ecb");
		pick(1);
		shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
		assertEquals("[\"false\",\"文件不存在\"]", awaitReply("ecb").toString());
	}

	@Test
	public void fileChooserAnswersThePageInputAndCancelGivesNull() throws Exception {
		launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		WebChromeClient chrome = shadowOf(TabHome.webshow).getWebChromeClient();
		final Object[] answer = new Object[1];
		ValueCallback<Uri[]> input = v -> answer[0] = v == null ? "null" : Arrays.asList(v);
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		};
		File file = new File(activity.getCacheDir(), "p.jpg");
		Files.write(file.toPath(), "x".getBytes());
		Uri uri = Uri.fromFile(file);

		assertTrue(chrome.onShowFileChooser(TabHome.webshow, input, params));
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		pick(0);
		shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(Arrays.asList(uri), answer[0]);
		// the path goes into the script with letters and digits as they are, other characters as unicode escapes
		String path = file.getPath().chars().mapToObj(c -> Character.isLetterOrDigit(c) ? "" + (char) c : String.format("\\u%04x", c)).collect(Collectors.joining());
		assertEquals("javascript:window.JsInterace.callbackInputFileBtnPath('file://" + path + "')", page());

		chrome.onShowFileChooser(TabHome.webshow, input, params);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals("null", answer[0]);

		answer[0] = null;
		chrome.onShowFileChooser(TabHome.webshow, input, params);
		pick(1);
		shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
		assertEquals("null", answer[0]);
		// the cancelled chooser leaves no callback behind: PhotoPick uploads again
		bridge.PhotoPick("1", "pcb");
		pick(1);
		shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("true", awaitReply("pcb").get(0));
	}

	@Test
	public void voiceIsRecordedSentWithItsTimeAndPlayed() throws Exception {
		launch(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		bridge.startVoice();
		assertEquals(AppInterace.mPttFile.getPath(), shadowOf(AppInterace.mRecorder).getOutputPath());
		Files.write(AppInterace.mPttFile.toPath(), "voice".getBytes());
		assertTrue(bridge.saveVoice("vcb").matches("\\[\"true\",\\{\"time\":\\d\\}]"));
		assertNull(AppInterace.mRecorder);
		String path = AppInterace.mPttFile.getPath();

		bridge.startVoice();
		assertEquals("[\"false\",\"file empty!\"]", bridge.saveVoice("vcb"));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
		bridge.Display(path, "3", "dcb");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("javascript:dcb('3')", page());

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("[\"false\",\"网络不可用，请检查网络设置!\"]", bridge.sendFile(path, "Sound", "vcb"));
		new File(path).delete();
	}

	/** the device's recorder: prepare fails while the microphone is busy; start runs only from prepared */
	@Implements(MediaRecorder.class)
	public static class BusyMic extends ShadowMediaRecorder {
		static int busy;

		@Implementation
		protected void prepare() {
			if (busy-- > 0) throw new IllegalStateException("busy");
			super.prepare();
		}

		@Implementation
		protected void start() {
			if (getState() != STATE_PREPARED) throw new IllegalStateException();
			super.start();
		}
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void aBusyMicrophoneFailsOnlyThatStart() throws Exception {
		launch();
		BusyMic.busy = 1;
		bridge.startVoice();
		answer(PackageManager.PERMISSION_GRANTED);
		assertTrue(ShadowToast.showedToast("录音发生错误"));
		bridge.startVoice();
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(AppInterace.mRecorder).getState());

		bridge.cancelVoice();
		shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		BusyMic.busy = 1;
		assertEquals("false", new JSONArray(bridge.startVoice()).get(0));
		assertEquals("true", new JSONArray(bridge.startVoice()).get(0));
		// a second start while recording fails, and the recording keeps its file
		File recording = AppInterace.mPttFile;
		bridge.startVoice();
		assertEquals(recording, AppInterace.mPttFile);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(AppInterace.mRecorder).getState());
	}
}
