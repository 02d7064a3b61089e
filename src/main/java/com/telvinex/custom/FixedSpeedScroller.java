package com.telvinex.custom;

import android.content.Context;
import android.widget.Scroller;

/**
 * Set into ViewPager.mScroller by WelcomeViewPager, so every page switch takes mDuration ms.
 */
public class FixedSpeedScroller extends Scroller {

	private int mDuration = 300;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
