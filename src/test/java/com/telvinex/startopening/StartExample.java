/*
 * Runs the manifest's launcher activity against both loopback stub servers and reports what it
 * renders. start() waits for the start-up settings request and lets the looper run. It then draws
 * the decor view into a bitmap and passes the same root to print(), which walks the visible view
 * tree depth-first.
 */
package com.telvinex.startopening;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;
import backend.ForwardServer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (README): starts the stub backend and the UDP forward server, launches the app's
 * launcher activity from the manifest, lets the welcome page pass, prints what the screen shows and
 * saves target/start.png.
 * Run only by: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Both servers start before the activity so its first requests find them. finally stops
		// both even when building, drawing or saving fails.
		BackendServer backend = new BackendServer().start();
		ForwardServer forward = new ForwardServer().start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The activity class is read from the launch intent, so the example follows whichever
			// activity the manifest names. The intent is passed in so the activity sees that same
			// intent.
			Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			// Polls for up to 30 × 100 ms = 3 s for the settings request and moves on without
			// failing if none arrives. The extra 300 ms gives the reply time to come back before 3
			// s of looper time run.
			for (int i = 0; i < 30 && !backend.requests.contains("MobileSetting/getStartupSetting"); i++) {
				Thread.sleep(100);
			}
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode
			// lets draw fill it with real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
			print(root, "");
			// The path is relative to the working directory; try-with-resources closes the file
			// even if compress throws.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== window saved to target/start.png");
		} finally {
			backend.stop();
			forward.stop();
		}
	}

	private static void print(View view, String indent) {
		// a web view has no size here: it shows where its page does
		if (!view.isShown() || !(view instanceof WebView || view.getGlobalVisibleRect(new Rect()))) return;
		// Ids of zero or below, such as View.NO_ID (-1), print no "#" part. Otherwise the resource
		// entry name is shown, e.g. "#title_back".
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String line = indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id);
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof WebView) line += " url=" + ((WebView) view).getUrl();
		System.out.println(line);
		if (view instanceof ViewGroup) {
			// Each level indents two more spaces. A hidden child returns at the first check, so
			// its whole subtree is left out.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
