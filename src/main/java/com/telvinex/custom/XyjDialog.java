/*
 * Dialog subclass that sizes its window as fractions of the screen and can pin it to the top-right
 * corner. Each call reads the window's current layout attributes, changes them and writes them
 * back, using the context kept at construction for screen metrics.
 */
package com.telvinex.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telvinex.smartgas.R;

public class XyjDialog extends Dialog  
{  
	 private Context context;
	 public XyjDialog(Context context) 
	{
	  super(context, R.style.xyjDialog);
	  this.context=context;
	}
	public XyjDialog(Context context, int theme)
	{
      super(context, theme);
      this.context=context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	 super.onCreate(savedInstanceState);
	}
	
	/**
	 *款 高
	 */
	public void setWidth_height(double width,double height)
	{
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		// The arguments are fractions of the screen. A width of 0.8 on a 1080-pixel-wide display
		// gives (int)(1080*0.8)=864 pixels, and the cast truncates.
		lp.height = (int)(dm.heightPixels * height);  
		lp.width = (int) (dm.widthPixels * width); 
		dialogWindow.setAttributes(lp);
	}
	
	/**
	 *款 高
	 */
	public WindowManager.LayoutParams setWidth_Height(double width,double height)
	{
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		lp.height = (int)(dm.heightPixels * height);  
		lp.width = (int) (dm.widthPixels * width); 
		dialogWindow.setAttributes(lp);

		return lp;
	}
	
	public void SetRightTop()
	{
		  Window win = this.getWindow();
		  WindowManager.LayoutParams lp = win.getAttributes();
		  lp.gravity = Gravity.RIGHT | Gravity.TOP;
		  // With top gravity, y is an offset in pixels down from the top edge.
		  lp.y=76;
		  win.setAttributes(lp);
	}
	
	public interface Dialogcallback
	{
       public void onClickItems(View view);
	}
}
