/*
 * Shows the home tab: inflates fragment_tabhome, passes its web view through app.SetWebView, and
 * hands it with the root view to FragmentAdapter.webviewInit, which receives the bundled index
 * page and the TAB_HOME key. The web view sits in a static field, so each new view replaces the
 * last.
 */
package com.telvinex.startopening;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvinex.adapter.FragmentAdapter;
import com.telvinex.custom.XyjWebView;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;

public class TabHome extends Fragment {

	
	public static final String htmlpath = "file:///android_asset/hxsh/dist/index.html";

	
	public static XyjWebView webshow;
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View homeView = layoutInflater.inflate(R.layout.fragment_tabhome, container, false);
		return homeView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		// The view is passed through app.SetWebView before it is stored.
		webshow = app.SetWebView(view.findViewById(R.id.webshow_home));
		// Needs the inflated root view, so it can only run once onViewCreated has it.
		FragmentAdapter.webviewInit(webshow, view, htmlpath, WelcomeViewPager.TAB_HOME);
	}
}
