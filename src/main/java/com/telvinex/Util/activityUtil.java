/*
 * Sets the brightness of one activity's window without changing the system setting.
 */
package com.telvinex.Util;

import android.app.Activity;
import android.view.WindowManager;

public class activityUtil {
	/** screen brightness of this activity's window, 0 to 255 */
	public static void setLight(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0 to 255 onto 0.0 to 1.0, e.g. 128 gives about 0.5. A negative result tells the
		// window to follow the user's preferred brightness.
		lp.screenBrightness = brightness / 255.0f;
		activity.getWindow().setAttributes(lp);
	}
}
