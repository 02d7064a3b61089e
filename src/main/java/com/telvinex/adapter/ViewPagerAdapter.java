/*
 * Pages a fixed list of views, each view being its own page object. Instantiating the page that
 * maps to case 1 sets up the home web view in WelcomeViewPager.webshow1, giving it a JavaScript
 * interface, chrome and web view clients with a loading dialog, and a key listener. It then loads
 * the login page, or a saved offline page from the intent. While WelcomeViewPager.isloaddialog is
 * true, positions are shifted up by one, so the first page gets that setup. saveState and
 * restoreState keep nothing, so pager state is not persisted.
 */
package com.telvinex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvinex.Util.Constant;
import com.telvinex.custom.XyjWebView;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.network.SavedNetData;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.XyjWebChromeClient;
import com.telvinex.smartgas.XyjWebViewClient;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

	// 界面列表
	private ArrayList<View> pageViews;
	private Context mContext;
	protected Handler handler = new Handler();

	public ViewPagerAdapter(Context context, ArrayList<View> views) {
		this.pageViews = views;
		mContext = context;
	}

	@Override
	public int getCount() {
		// The page count is the list size, fixed by the list passed to the constructor.
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity comparison matches a page to
		// its key.
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	/**
	 * The view is only detached from the pager; it stays in pageViews and is added again on the
	 * next instantiateItem.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pageViews.get(position));
	}

	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(View container, int position) {
		View view = pageViews.get(position);
		
		// With isloaddialog true, position 0 becomes 1 and gets the web view setup, while position
		// 1 becomes 2, which has no case.
		if (WelcomeViewPager.isloaddialog) {
			position = position + 1;
		}
		switch (position) {
		case 0:
			break;
		case 1:
			// The page's layout must contain R.id.webshow_home; the field is then replaced by
			// whatever app.SetWebView returns.
			WelcomeViewPager.webshow1 = view
					.findViewById(R.id.webshow_home);
			WelcomeViewPager.webshow1 = app.SetWebView(WelcomeViewPager.webshow1);
			// Remote debugging is turned on only on KitKat or later and only in a debuggable
			// build.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			AppInterace jsinterface = new AppInterace(mContext);
			app.addJavascriptInterface(WelcomeViewPager.webshow1, jsinterface);
			XyjWebChromeClient xyjwcc = new XyjWebChromeClient(mContext);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.loading_dialog, null);

			final LinearLayout layout = v
					.findViewById(R.id.loading_dialog);
			ImageView loadingImage = v
					.findViewById(R.id.loading_img);

			Animation loadingAnimation = AnimationUtils.loadAnimation(
					mContext, R.anim.loading_animation);
			loadingImage.startAnimation(loadingAnimation);
			final Dialog loadDialog = new Dialog(mContext, R.style.loading_dialog);
			loadDialog.setCancelable(false);
			loadDialog.setContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));

			app.SetWebChromeClient(WelcomeViewPager.webshow1, xyjwcc);
			XyjWebViewClient xyjwvc = new XyjWebViewClient(handler);
			xyjwvc.setLoadDialog(loadDialog);
			xyjwvc.setJSInterace(jsinterface);
			app.SetWebViewClient(WelcomeViewPager.webshow1, xyjwvc);

			// Returns false for every key, so back presses on this view go to the default
			// handling.
			WelcomeViewPager.webshow1.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return false;
				}
			});

			WelcomeViewPager.webshow1.setXyjScrollChanged(new XyjWebView.onXyjScrollChanged() {

				@Override
				public void XyjScrollChanged(int l, int t, int oldl, int oldt) {
					int webViewContentHeight = (int) (WelcomeViewPager.webshow1.getContentHeight() * WelcomeViewPager.webshow1
							.getScale());// webview的高度
					int webViewCurrentHeight = WelcomeViewPager.webshow1.getHeight()
							+ WelcomeViewPager.webshow1.getScrollY();// 当前webview的高度
					if ((webViewContentHeight - webViewCurrentHeight) < 200
							&& webViewCurrentHeight > oldt) {// 大于老的t表示是下滑动，小于老的t表示是上滑动。
					} else if (WelcomeViewPager.webshow1.getScrollY() == 0 && t < oldt) {
					}

				}
			});
			
			// The context must be an Activity for the cast below; a saved offline URL from the
			// intent replaces the login page just loaded.
			WelcomeViewPager.webshow1.loadUrl(Constant.loginpage);
			Intent intent = ((Activity) mContext).getIntent();
			SavedNetData savednetdata = intent
					.getParcelableExtra("savednetdata");
			if (savednetdata != null) { // 如果访问为离线网页,应先打开离线网页
				WelcomeViewPager.webshow1.loadUrl(savednetdata.getSavedUrl());
			}
			break;
		}
		((ViewPager) container).addView(view);
		return view;

	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

	}

	@Override
	public Parcelable saveState() {
		// Returning null saves no pager state, and restoreState above ignores what it is given.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {

	}

	@Override
	public void finishUpdate(View arg0) {

	}
}
