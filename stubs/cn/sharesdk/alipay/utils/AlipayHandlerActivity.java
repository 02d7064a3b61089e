// Stand-in for ShareSDK's Alipay share callback screen (no registry serves the SDK). It is the entry point the
// Alipay app returns to after a share; with no share SDK behind it there is nothing to hand on, so it closes at once.
package cn.sharesdk.alipay.utils;

import android.app.Activity;
import android.os.Bundle;

public class AlipayHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
