/*
 * Full-screen QR image of the pay code passed in the "paycode" extra, opened by tapping the QR on
 * the pay code screen. The window is secure, which keeps the code out of screenshots. The image is
 * drawn at 800 by 800 with the app icon overlaid, matching the main screen. An empty code or a
 * failure while decoding or drawing shows a non-cancelable dialog that closes the screen. Touches
 * on the root layout feed a gesture detector, and a single tap anywhere closes it.
 */
package com.telvinex.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvinex.Util.ImageUtil;
import com.telvinex.Util.activityUtil;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;

import java.io.InputStream;

@SuppressLint("ClickableViewAccessibility")
public class PaymentcodeQrFullscreen extends Activity implements OnGestureListener,OnTouchListener {  
	 private GestureDetector mGestureDetector;  
	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
	  super.onCreate(savedInstanceState);  
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  
	  setContentView(R.layout.paymentcode_qrfullscreen);  
	  app.getInstance().addActivity(this);
	  // The activity serves as its own gesture listener. Of the listener callbacks, only
	  // onSingleTapUp acts.
	  mGestureDetector = new GestureDetector(this);
	  RelativeLayout paymentcodeqrfullscreen = findViewById(R.id.paymentcodeqrfullscreen);
	  // Every touch on the root layout is routed through onTouch to the detector.
	  paymentcodeqrfullscreen.setOnTouchListener(this);
	  activityUtil.setLight(this, 240);
	  Bundle bundle = this.getIntent().getExtras();
      String paycodeS = bundle.getString("paycode");
      ImageView qrcode = findViewById(R.id.paycode_fullqrcode);
      // An empty code cannot be encoded, so the dialog closes the screen instead.
      if(paycodeS.length()>0) {
    	  try {
    		  // The icon stream is closed once the bitmap is decoded. If decoding throws, the
    		  // catch shows the dialog.
    		  InputStream is = getResources().openRawResource(R.drawable.icon);
    		  BitmapDrawable bmpDraw = new BitmapDrawable(is);
			  Bitmap logobmp = bmpDraw.getBitmap();
			  is.close();
    		  Bitmap qrbmp = ImageUtil.generateQrcodeBitmap(paycodeS, 800, 800);
    		  Bitmap qrcodeBitmap = ImageUtil.addLogoToBitmap(qrbmp, logobmp);
    		  qrcode.setImageBitmap(qrcodeBitmap);
    	  }catch (Exception e) {
    		  backup(this);
    	  }
      }else {
    	  backup(this);
      }
	 } 
	 /**
	  * Non-cancelable, so the screen ends only through the dialog's single button.
	  */
	 private void backup(Activity context) {
   		Dialog alertDialog = new AlertDialog.Builder(
				context).
			setTitle("安全提醒").
			setMessage("系统异常，请稍后重试").
			setNegativeButton("确定", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			        	 PaymentcodeQrFullscreen.this.finish();
			         }
			     }).
			create();
			alertDialog.setCancelable(false);
			alertDialog.show();
	 }
	 @Override  
	 public boolean onDown(MotionEvent e) {  
	    return false;  
	 }  
	 @Override  
	 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
	   float velocityY) {  
	    return false;  
	 }  
	 @Override  
	 public void onLongPress(MotionEvent e) {   
	 }  
	 @Override  
	 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
	   float distanceY) {  
	    return false;  
	 }  
	 @Override  
	 public void onShowPress(MotionEvent e) {   
	 }  
	 @Override  
	 public boolean onSingleTapUp(MotionEvent e) { 
		finish();
	    return true;  
	 }  
	 @Override  
	 public boolean onTouch(View v, MotionEvent event) {  
	     mGestureDetector.onTouchEvent(event);  
	  return true;  
	 }  
	}
