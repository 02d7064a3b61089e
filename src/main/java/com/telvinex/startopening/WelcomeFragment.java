package com.telvinex.startopening;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvinex.network.welcomeIntentServices;
import com.telvinex.smartgas.R;

import java.io.File;

/**
 * Page 0: shows the start-up image that welcomeIntentServices saved (else the placeholder), then
 * moves to the home tab after showtime ms.
 */
public class WelcomeFragment extends Fragment {

	private int showtime = 2000;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable toHome = new Runnable() {
		@Override
		public void run() {
			// Only while the welcome page is still the one shown.
			// onPageSelected does the tab's bookkeeping; the home web view then gets the start-up
			// settings' page if their reply came during the welcome page (a saved offline page stays).
			if (WelcomeViewPager.viewPager.getCurrentItem() == WelcomeViewPager.TAB_WELCOME) {
				WelcomeViewPager.viewPager.setCurrentItem(WelcomeViewPager.TAB_HOME);
				((WelcomeViewPager) getActivity()).loadParkedStartupPage();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.fragment_welcome, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView welcomeImg = view.findViewById(R.id.welcome_img);
		File img = welcomeIntentServices.startupImage(view.getContext());
		Bitmap bitmap = img.exists() ? BitmapFactory.decodeFile(img.getPath()) : null;
		if (bitmap != null) {
			welcomeImg.setImageBitmap(bitmap);
		} else {
			welcomeImg.setImageResource(R.drawable.welcome);
		}
		handler.postDelayed(toHome, showtime);
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(toHome);
		super.onDestroyView();
	}
}
