package com.telvinex.smartgas;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands the page's file-chooser requests (input type=file) to the context that implements
 * OpenFileChooserCallBack (WelcomeViewPager, XyjActivity).
 */
public class XyjWebChromeClient extends WebChromeClient {
	private Context mContext;

	public XyjWebChromeClient(Context context) {
		mContext = context;
	}

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		if (!(mContext instanceof OpenFileChooserCallBack)) {
			return false;
		}
		((OpenFileChooserCallBack) mContext).openFileChooserCallBack(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri uri) {
				filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
			}
		}, TextUtils.join(",", fileChooserParams.getAcceptTypes()));
		return true;
	}
}
