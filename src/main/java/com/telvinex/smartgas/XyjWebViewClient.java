/*
 * Hosts the app's web pages, deciding how each navigation is handled, answering some http(s)
 * requests from bundled asset files, and driving a loading dialog around page loads. URL rules are
 * read lazily from UrlFilter.xml into the static UrlFilterUtil.UrlFilter list, which all three
 * routing callbacks share, and UrlFilterUtil.HandleUrl rewrites each URL before it is judged. A
 * navigation is either left to the WebView, handed to another app, reloaded as a rewritten URL or
 * dropped. Page start blocks network images and checks connectivity, opening offline_activity with
 * the URL when there is none; page finish unblocks images and dismisses the dialog. The dialog and
 * the JavaScript interface come from setters, and the error and dialog paths do nothing without
 * them.
 */
package com.telvinex.smartgas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvinex.Util.Constant;
import com.telvinex.Util.LocalWebview;
import com.telvinex.Util.UrlFilterUtil;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.network.SavedNetData;
import com.telvinex.network.network;
import com.telvinex.network.offline_activity;
import com.telvinex.startopening.WelcomeViewPager;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;

public class XyjWebViewClient extends WebViewClient {
	/**
	 * Replaced on each page start that passes the dialog and login checks; onPageFinished
	 * dismisses the dialog only when a timer exists.
	 */
	private Timer timer;
	private Handler handler = null;
	private AppInterace appInterace = null;
	/**
	 * When null, onReceivedError does nothing and onPageStarted shows no dialog.
	 */
	private Dialog loadDialog = null;// 加载对话框
	private int timeout = 100000;
	public XyjWebViewClient(Handler handler) {
		super();
		this.handler = handler;
	}
	public Dialog getLoadDialog() {
		return loadDialog;
	}

	public void setLoadDialog(Dialog loadDialog) {
		this.loadDialog = loadDialog;
	}
	
	/**
	 * Optional; when set, onReceivedError copies the error code, description and failing URL into
	 * it.
	 */
	public void setJSInterace(AppInterace jsInterace) {
		appInterace = jsInterace;
	}

	/**
	 * Acts only when a loading dialog is set: dismisses it, hands the error details to the JS
	 * interface if present, then opens offline_activity with the failing URL stored in a
	 * SavedNetData under "savednetdata".
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		if (this.getLoadDialog() != null) {
			this.loadDialog.dismiss();
			if (appInterace != null) {
				appInterace.setErrorCode(String.valueOf(errorCode));
				appInterace.setDescription(description);
				appInterace.setFailingUrl(failingUrl);
			}
			Context cxt = view.getContext();
			Activity act = null;
			if(cxt instanceof Activity)
			{
				act =(Activity)cxt;
			}
			Bundle bd = new Bundle();
			SavedNetData savedNet= new SavedNetData();
			savedNet.setSavedUrl(failingUrl);
			bd.putParcelable("savednetdata",savedNet);
			Intent intent = new Intent();
			intent.setClass(cxt, offline_activity.class);
			intent.putExtras(bd);
			act.startActivity(intent);
		}
	}

	/**
	 * 重新加载此类方法
	 * */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Returning false for these paths lets the WebView load the URL it was given itself, so
		// the rewritten url is only used for the match, not for loading.
		String[] UrlFilterConstant0 = { "mobile/mobilenologin/x_v_f.html",
				"mobile/mobilenologin/x_v_z.html",
				"mobile/mobilenologin/y_n_f.html",
				"mobile/mobilenologin/y_n_z.html" };
		// 需要拦截的h5标签。
		String[] UrlFilterConstant_H5Api = {"tel:", "TEL:", "sms:","SMS:", "qqmap","QQMAP:", "androidamap", "ANDROIDAMAP:",
				"bdapp:", "BDAPP:"};
		// Each scheme is listed in both cases because contains() is case-sensitive.
		// Rules are read from UrlFilter.xml on first use; a failed read is only logged, so an
		// empty list is retried on the next call.
		if (UrlFilterUtil.UrlFilter.size() == 0) {
			// 初始化Url加载策略
			try {
				UrlFilterUtil.getUrlFilter(view.getContext(), "UrlFilter.xml");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		try {
			// If the rewrite throws, the original url is kept and the checks below run on it.
			url = UrlFilterUtil.HandleUrl(view.getContext(), url);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// 支付宝
		if (url.contains("alipays://")) {
			return true;
		}
		for (int i = 0; i < UrlFilterConstant0.length; i++) {
			if (url.contains(UrlFilterConstant0[i])) {
				return false;
			}
		}
		// Matching uses contains, so the scheme may appear anywhere: an http URL whose query holds
		// "tel:" is also sent to an external app instead of loading.
		for (int i = 0; i < UrlFilterConstant_H5Api.length; i++) {
			if (url.contains(UrlFilterConstant_H5Api[i])) {
				// Started from the Activity that app stores as the web view context, not from the
				// view's own context.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					((Activity)app.getInstance().getWebviewcontext()).startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace(); // no app on the device handles this link
				}
				// True is returned even when no app handled the intent, so the WebView never tries
				// to load these schemes itself.
				return true;
			}
		}

		// When handleGoWebview returns false, the rewritten URL is loaded in this same WebView;
		// returning true in every case stops the WebView from also loading the un-rewritten one.
		boolean gowebview = UrlFilterUtil.handleGoWebview(view.getOriginalUrl(), url);
		if (!gowebview) {
			view.loadUrl(url);
		}
		return true;
	}

	/**
	 * 重新加载此类方法
	 * */
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);

	}

	/**
	 * 重新加载此类方法
	 * */
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest(WebView view,
			WebResourceRequest request) {
		// Same lazy load of the URL rules as in shouldOverrideUrlLoading.
		if (UrlFilterUtil.UrlFilter.size() == 0) {
			// 初始化Url加载策略
			try {
				UrlFilterUtil.getUrlFilter(view.getContext(), "UrlFilter.xml");
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
		WebResourceResponse r = null;
		try {
			if (request != null) {
				if (request.getUrl() != null) {
					if (request.getMethod().equalsIgnoreCase("get")) {
						String scheme = request.getUrl().getScheme()
								.trim();
						if (scheme.equalsIgnoreCase("http")
								|| scheme.equalsIgnoreCase("https")) {
							// 如果加载https或http
							String newUrl = UrlFilterUtil.HandleUrl(view.getContext(),
									request.getUrl().toString());
							if (newUrl.contains("file:///android_asset/")) {
								// The returned map must hold both "mimeType" and "encoding" keys,
								// which become the response's content type and charset.
								Map mimeInfo = UrlFilterUtil.getMimeType(newUrl);
								String mimeType = mimeInfo.get("mimeType")
										.toString();
								String encoding = mimeInfo.get("encoding")
										.toString();
								String urlnew = newUrl.replace(
										"file:///android_asset/", "");
								InputStream inputmain = view.getContext()
										.getAssets().open(urlnew);
								r = new WebResourceResponse(mimeType, encoding,
										inputmain);

							}

						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, such as a missing asset or map key, is only logged and null is
			// returned, so the request falls back to the network.
			Log.e("shouldInterceptRequestAPI21", e.toString());
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * 重新加载此类方法
	 * */
	@Override
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The string-only variant applies the same asset mapping but cannot see the HTTP method,
		// so any http(s) URL qualifies, not only GET.
		if (UrlFilterUtil.UrlFilter.size() == 0) {
			// 初始化Url加载策略
			try {
				UrlFilterUtil.getUrlFilter(view.getContext(), "UrlFilter.xml");
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
		}
		WebResourceResponse r = null;
		try {
			// Uri.parse gives a null scheme for scheme-less strings, which are skipped here
			// instead of failing on trim.
			if (!TextUtils.isEmpty(url) && Uri.parse(url).getScheme() != null) {
				String scheme = Uri.parse(url).getScheme().trim();
				if (scheme.equalsIgnoreCase("http")
						|| scheme.equalsIgnoreCase("https")) {
					// 如果加载https或http
					String newUrl = UrlFilterUtil.HandleUrl(view.getContext(), url);
					if (newUrl.contains("file:///android_asset/")) {
						Map mimeInfo = UrlFilterUtil.getMimeType(newUrl);
						String mimeType = mimeInfo.get("mimeType").toString();
						String encoding = mimeInfo.get("encoding").toString();
						String urlnew = newUrl.replace(
								"file:///android_asset/", "");
						InputStream inputmain = view.getContext().getAssets()
								.open(urlnew);
						r = new WebResourceResponse(mimeType, encoding,
								inputmain);

					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		return r;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Network images stay blocked while the page loads; onPageFinished lifts the block and the
        // LocalWebview flag records it.
        view.getSettings().setBlockNetworkImage(true);
    	LocalWebview.setblockLoadingNetworkImage(true);
		super.onPageStarted(view, url, favicon);
		Context cxt = view.getContext();
		Activity act = null;
		if(cxt instanceof Activity)
		{
			act =(Activity)cxt;
		}
		// When offline, the URL is saved for offline_activity and the dialog and login checks
		// below are skipped.
		if(!network.isNetworkConnected(cxt))
		{
			//网络未连接
			Bundle bd = new Bundle();
			SavedNetData savedNet= new SavedNetData();
			savedNet.setSavedUrl(url);
			bd.putParcelable("savednetdata",savedNet);
			Intent intent = new Intent();
			intent.setClass(cxt, offline_activity.class);
			intent.putExtras(bd);
			act.startActivity(intent);
		}
		else
		{
			// The dialog appears only when one is set and WelcomeViewPager.isloaddialog is true;
			// otherwise nothing more happens here.
			if (this.getLoadDialog() != null && WelcomeViewPager.isloaddialog) {
				this.loadDialog.show();
				// Example: with no logged-in user, a URL containing "mobile/mobileadmin" loads
				// Constant.loginpage with the target URL-encoded in goby, e.g. ":" becoming "%3A".
				if (app.getInstance().getLoginuser() == null&&url.contains("mobile/mobileadmin"))
				{
					//先登陆
					String newurl =  Constant.loginpage+ "?goby=" +URLEncoder.encode(url);
					view.loadUrl(newurl);
				}
				else
				{
					// Cancelling before replacing keeps at most one timer alive per client.
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					if (url.length() > 0) {
						Log.d("HandleUrl", "newurl=" + url);
					}
					super.onPageStarted(view, url, favicon);
				}
			}
		}
	}

	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The test reduces to "flag is null or true"; only then are images unblocked and
		// app.blockLoadingNetworkImage cleared.
		if(LocalWebview.getblockLoadingNetworkImage() ==null || (LocalWebview.getblockLoadingNetworkImage()!=null && LocalWebview.getblockLoadingNetworkImage()))
		{
			view.getSettings().setBlockNetworkImage(false);
			app.blockLoadingNetworkImage = false;
		}
		super.onPageFinished(view, url);
		// Dismissal needs both a dialog and a timer, and the timer is only created in
		// onPageStarted's non-login branch.
		if (this.getLoadDialog() != null) {
			if(timer!=null)
			{
				timer.cancel();
				timer.purge();
				this.loadDialog.dismiss();
			}
		}
	}


	
	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}
	


}
