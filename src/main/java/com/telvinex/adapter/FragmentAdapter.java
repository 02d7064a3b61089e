/*
 * Builds the nine pager fragments by position and provides webviewInit, the shared setup that each
 * fragment's web view runs through. webviewInit attaches a JavaScript interface, a chrome client
 * and a web view client holding a non-cancelable loading dialog. It also installs back-key and
 * download handling, then loads the requested page, or a saved offline page carried by the
 * activity's intent. Back presses share the static isExit flag across every web view set up here.
 * A first press sets it and starts a 600 ms timer that clears it and calls
 * UrlFilterUtil.handleBackWebview. A second press inside that window exits the app on the home tab
 * and tabs 1 to 3, and steps back otherwise.
 */
package com.telvinex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvinex.Util.BaseUser;
import com.telvinex.Util.Constant;
import com.telvinex.Util.DownloadManagerUtil;
import com.telvinex.Util.UrlFilterUtil;
import com.telvinex.custom.XyjWebView;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.network.SavedNetData;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.XyjWebChromeClient;
import com.telvinex.smartgas.XyjWebViewClient;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.Tab1Fragment;
import com.telvinex.startopening.Tab2Fragment;
import com.telvinex.startopening.Tab3Fragment;
import com.telvinex.startopening.TabHome;
import com.telvinex.startopening.Wait1Fragment;
import com.telvinex.startopening.Wait2Fragment;
import com.telvinex.startopening.Wait3Fragment;
import com.telvinex.startopening.Wait4Fragment;
import com.telvinex.startopening.WelcomeFragment;
import com.telvinex.startopening.WelcomeViewPager;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentAdapter extends FragmentPagerAdapter {

	/**
	 * getItem has a case for nine WelcomeViewPager positions; any position without a case yields
	 * null.
	 */
	public static final int TAB_COUNT = 9;

	/**
	 * True from a first back press until the 600 ms timer clears it, across every web view set up
	 * by webviewInit.
	 */
	static Boolean isExit = false;

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case WelcomeViewPager.TAB_HOME:
			fragment = new TabHome();
			break;
		case WelcomeViewPager.TAB_WELCOME:
			fragment = new WelcomeFragment();
			break;
		case WelcomeViewPager.TAB_2:
			fragment = new Tab2Fragment();
			break;
		case WelcomeViewPager.TAB_3:
			fragment = new Tab3Fragment();
			break;
		case WelcomeViewPager.TAB_1:
			fragment = new Tab1Fragment();
			break;
		case WelcomeViewPager.TAB_WAIT1:
			fragment = new Wait1Fragment();
			break;
		case WelcomeViewPager.TAB_WAIT2:
			fragment = new Wait2Fragment();
			break;
		case WelcomeViewPager.TAB_WAIT3:
			fragment = new Wait3Fragment();
			break;
		case WelcomeViewPager.TAB_WAIT4:
			fragment = new Wait4Fragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}

	/**
	 * The view's context is cast to Activity further down, htmlpath must be non-null for the trim
	 * call, and new Handler() needs a Looper on the calling thread.
	 */
	@SuppressLint("NewApi")
	public static void webviewInit(final XyjWebView webshow, final View view,
			final String htmlpath, int tab) {

		final Handler handler = new Handler();

		final Context mContext = view.getContext();
		app.setWebViewDebugable();
		AppInterace jsinterface = new AppInterace(mContext);
		app.addJavascriptInterface(webshow, jsinterface);
		XyjWebChromeClient xyjwcc = new XyjWebChromeClient(mContext);
		LayoutInflater inflater = LayoutInflater.from(view.getContext());
		// The loading dialog is only built here and is handed to the web view client.
		View v = inflater.inflate(R.layout.loading_dialog, null);

		final LinearLayout layout = v
				.findViewById(R.id.loading_dialog);
		ImageView loadingImage = v.findViewById(R.id.loading_img);

		Animation loadingAnimation = AnimationUtils.loadAnimation(
				mContext, R.anim.loading_animation);
		loadingImage.startAnimation(loadingAnimation);
		final Dialog loadDialog = new Dialog(mContext, R.style.loading_dialog);
		loadDialog.setCancelable(false);
		loadDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		app.SetWebChromeClient(webshow, xyjwcc);
		XyjWebViewClient xyjwvc = new XyjWebViewClient(handler);
		xyjwvc.setLoadDialog(loadDialog);
		xyjwvc.setJSInterace(jsinterface);
		app.SetWebViewClient(webshow, xyjwvc);

			webshow.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the back key's ACTION_DOWN is handled; every other event returns false
					// and goes to default handling.
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						if (isExit == false) {
							isExit = true;
							// The exit hint is shown only when the home tab is on the hxsh index
							// page, or tab 1, 2 or 3 is on demo.html.
							if ((WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_HOME && ((WebView) v)
									.getUrl() != null&& ((WebView) v)
									.getUrl().equals("file:///android_asset/hxsh/dist/index.html"))
											|| (WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_1 && ((WebView) v)
											.getUrl() != null&& ((WebView) v)
											.getUrl().equals("file:///android_asset/demo.html"))
											|| (WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_2 && ((WebView) v)
													.getUrl() != null&& ((WebView) v)
													.getUrl().equals("file:///android_asset/demo.html"))
											|| (WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_3 && ((WebView) v)
															.getUrl() != null&& ((WebView) v)
															.getUrl().equals("file:///android_asset/demo.html"))
								) {
								Toast.makeText(
										app.getInstance().getWebviewcontext(),
										"再按一次退出程序", Toast.LENGTH_SHORT).show();
							}
							// The timer task runs on the Timer's own thread, so handleBackWebview
							// is called off the UI thread after 600 ms, whether or not a second
							// press came.
							final Timer tExit = new Timer();
							tExit.schedule(new TimerTask() {
								@Override
								public void run() {
									isExit = false;
									// 取消退出
						            UrlFilterUtil.handleBackWebview();
									tExit.cancel(); // the timer's thread ends with its one task
								}
							}, 600);
							return true;
						} else {
							// A second press within 600 ms: on the home tab or tabs 1 to 3 the app
							// exits and false is returned; elsewhere the web view steps back.
							if (WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_HOME ||
									WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_1 || 
									WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_2 || 
									WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_3 ) {
								app.getInstance().exit();
							}else{	
								UrlFilterUtil.handleBackWebview();
								return true;
							}
						}
					}
					return false;
				}
			});

		webshow.setXyjScrollChanged(new XyjWebView.onXyjScrollChanged() {

			@Override
			public void XyjScrollChanged(int l, int t, int oldl, int oldt) {
				int webViewContentHeight = (int) (webshow.getContentHeight() * webshow
						.getScale());// webview的高度
				int webViewCurrentHeight = webshow.getHeight()
						+ webshow.getScrollY();// 当前webview的高度
				if ((webViewContentHeight - webViewCurrentHeight) < 200
						&& webViewCurrentHeight > oldt) {// 大于老的t表示是下滑动，小于老的t表示是上滑动。
				} else if (webshow.getScrollY() == 0 && t < oldt) {
				}
			}
		});

		webshow.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// URLs rejected by Constant.isCanDownload are not downloaded; the user is only
				// shown a toast.
				if (Constant.isCanDownload(url)) {
					String appname = mContext.getResources().getString(
							R.string.app_name);
					String title = appname + "正在帮您下载：";
					// lastIndexOf(".") looks at the whole URL, host included. For a URL ending in
					// /files/app.apk, title and desc both become app.apk; with no dot at all, the
					// title keeps the app-name prefix and desc stays empty.
					int dotindex = url.lastIndexOf("."); 
					String desc = "";
					if (dotindex < 0) {
						desc = "";
					}else {
						title = url.substring(url.lastIndexOf("/") + 1);
						desc = title;
					}
					Boolean isautoinstall = false; //下载后是否自动安装apk
					DownloadManagerUtil.getInstance().startDownload(url, title, desc, isautoinstall);
					
				} else {
					Toast.makeText(mContext,
							"离成功越来越近，再点我一次吧", Toast.LENGTH_SHORT).show();
				}

			}
		});
		// A blank or all-space htmlpath loads nothing here.
		if (htmlpath.trim().length()>0)
		{
			String newurl = htmlpath;
			// With no user in memory, the stored config is read and the first-run flag is cleared.
			// A login-only URL is rewritten through HandleUrl when no user id is stored, and any
			// Throwable leaves the original URL.
			if (app.getInstance().getLoginuser()  == null ) {
				app.readConfig(mContext);
				if (app.isFirstRun.equals("1")) {
					app.writeConfig(mContext, "isFirstRun", "0");
				}
				if ( app.CUSERID.length() == 0 ) {
					if (htmlpath.contains(Constant.mustloginstr)) {
						try {
							newurl= UrlFilterUtil.HandleUrl(mContext, htmlpath);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}else {
					// Rebuilds the logged-in user from the stored config fields, so later
					// getLoginuser calls return it instead of null.
					BaseUser loginuser =new BaseUser();
					loginuser.setCuserid(app.CUSERID);
					loginuser.setUserno(app.USERNO);
					loginuser.setUsername(app.USERNAME);
					loginuser.setIdentifier(app.IDENTIFIER);
					loginuser.setUsersig(app.USERSIG);
					app.getInstance().setLoginuser(loginuser);
				}
				
			}
			webshow.loadUrl(newurl);
		}
		
		// This runs after the htmlpath load, so a saved offline page from the intent replaces it.
		Intent intent = ((Activity) mContext).getIntent();
		SavedNetData savednetdata = intent.getParcelableExtra("savednetdata");
		if (savednetdata != null) { // 如果访问为离线网页,应先打开离线网页
			webshow.loadUrl(savednetdata.getSavedUrl());
		}
		
	}

}
