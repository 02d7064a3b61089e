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

public class Tab3Fragment extends Fragment {

	/**
	 * Bundled page that loads into this tab's web view (the one tabClickAssist loads).
	 */
	public static final String htmlpath = "file:///android_asset/demo.html";

	/**
	 * Static, so it holds the view from the latest onViewCreated and is replaced each time.
	 */
	public static XyjWebView webshow;
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View tab3View = layoutInflater.inflate(R.layout.fragment_tab3, container, false);
		return tab3View;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		// The view is passed through app.SetWebView before it is stored.
		webshow = app.SetWebView(view.findViewById(R.id.webshow_tab3));
		FragmentAdapter.webviewInit(webshow, view, htmlpath, WelcomeViewPager.TAB_3);
	}
}
