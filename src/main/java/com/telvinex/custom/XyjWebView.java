/*
 * WebView that forwards each scroll change to one optional listener, which is set through
 * setXyjScrollChanged.
 */
package com.telvinex.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class XyjWebView extends WebView {
	
	public XyjWebView(Context context) {
		super(context);
	}

	public XyjWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XyjWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private onXyjScrollChanged XyjScrollChanged=null;
	
	public onXyjScrollChanged getXyjScrollChanged() {
		return XyjScrollChanged;
	}

	public void setXyjScrollChanged(onXyjScrollChanged xyjScrollChanged) {
		XyjScrollChanged = xyjScrollChanged;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener runs after the WebView has handled the scroll. It gets the new left and top
		// offsets, then the previous ones. With no listener set, nothing is forwarded.
		super.onScrollChanged(l, t, oldl, oldt);
		if (getXyjScrollChanged() != null) {
			getXyjScrollChanged().XyjScrollChanged(l, t, oldl, oldt);
		}
	}
	
	public interface onXyjScrollChanged {	
		public void XyjScrollChanged(int l, int t, int oldl, int oldt);
	}
}
