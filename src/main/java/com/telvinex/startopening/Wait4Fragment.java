/*
 * Shows the fourth wait tab: inflates fragment_wait4, passes its web view through app.SetWebView,
 * and hands it with the root view, htmlpath and TAB_WAIT4 to FragmentAdapter.webviewInit. The web
 * view sits in a static field, so each new view replaces the last.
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

public class Wait4Fragment extends Fragment {

	
	/**
	 * Mutable static; the value it holds when onViewCreated runs is what webviewInit receives, so
	 * assign it before the view is created.
	 */
	public static String htmlpath = "";

	public static XyjWebView webshow;

	public Wait4Fragment() {

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View wait4View = layoutInflater.inflate(R.layout.fragment_wait4, container, false);
		return wait4View;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is passed through app.SetWebView first.
        webshow = app.SetWebView(view.findViewById(R.id.webshow_wait4));
		FragmentAdapter.webviewInit(webshow, view, htmlpath, WelcomeViewPager.TAB_WAIT4);
	}
}
