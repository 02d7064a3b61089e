package com.telvinex.custom;

import android.content.Context;
import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {

	public BasePopupWindow(Context context) {
		super(context);
	}
}
