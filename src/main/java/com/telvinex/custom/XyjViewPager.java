package com.telvinex.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XyjViewPager extends ViewPager {

	/**
	 * While false, touches are not taken, so pages change only through setCurrentItem.
	 */
	private boolean isScroll = true;

	public XyjViewPager(Context context) {
		super(context);
	}

	public XyjViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScroll(boolean scroll) {
		isScroll = scroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isScroll && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isScroll && super.onInterceptTouchEvent(ev);
	}
}
