/*
 * Shows the signed-in user's payment code as a barcode and a QR image, refreshes it from the
 * server's clock, and polls for a POS scan order to confirm. onCreate checks the login user,
 * registers the scan session, draws a first code, wires the taps, then starts two self-repeating
 * runnables: a code refresh every 30 s and an order poll every 2 s. Both runnables, the back paths
 * and the pay box share the isok flag, the last drawn code in paycodeTemp and the static
 * popupWindow. Leaving the screen clears isok and the app-wide isposscan flag, asks the web view
 * page to reload and finishes, after which onDestroy cancels pending runs and dismisses the box.
 */
package com.telvinex.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvinex.Util.BaseUser;
import com.telvinex.Util.GoogleAuthenticator;
import com.telvinex.Util.HttpProcessor;
import com.telvinex.Util.ImageUtil;
import com.telvinex.Util.activityUtil;
import com.telvinex.custom.BasePopupWindow;
import com.telvinex.custom.PasswordView;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Paymentcode extends Activity{
	private String useridS;
	private String key;
	private Button paymentcodebgtopbar_back;
	private Button paymentcodebgtopbar_flush;
	private Context thiscontext;
	/**
	 * Full code last drawn. Stays null until the first refresh succeeds, so taps on the code views
	 * do nothing before then.
	 */
	private String paycodeTemp;
	private TextView paycode;
	private ImageView barcode;
	private ImageView qrcode;
	/**
	 * Read by both repeating runnables, which stop re-posting once this is false. Set true in
	 * onCreate and false by either back path and by onDestroy.
	 */
	private Boolean isok = null;
	/**
	 * Milliseconds between code refreshes: 30000 ms is 30 s.
	 */
	private int flushpaycodeTIME = 30000;
	private Handler flushpaycodehandler = new Handler();
	/**
	 * Milliseconds between order polls: 2000 ms is 2 s, so the pay box can appear about 2 s after
	 * a scan is recorded.
	 */
	private int checkscanpayTIME = 2000;
	private Handler checkscanpayhandler = new Handler();
	private String payid;
	/**
	 * Static, so the pay box's PasswordView can dismiss it. onDestroy dismisses and clears it, so
	 * each instance of this screen builds its own.
	 */
	public static BasePopupWindow popupWindow = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's contents out of screenshots and screen recordings while
		// the code is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.paymentcode);
		app.getInstance().addActivity(this);
		activityUtil.setLight(this, 240);
		thiscontext = this;
		paymentcodebgtopbar_back = findViewById(R.id.paymentcodebgtopbar_back);
		paymentcodebgtopbar_flush = findViewById(R.id.paymentcodebgtopbar_flush);
		// App-wide flag raised for as long as this screen runs a scan session. Both back paths and
		// the backup dialog lower it again.
		app.getInstance().isposscan = true;
		isok = true;
		paymentcodebgtopbar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isok = false;
				app.getInstance().isposscan = false;
				((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() { 
					@Override  
					public void run() {
						WelcomeViewPager.webshow1.loadUrl("javascript:window.JsInterace.againload()");
					}
				});
				finish();
			}
		});
        paycode = findViewById(R.id.paycode_txt);
        barcode = findViewById(R.id.paycode_barcode);
        qrcode = findViewById(R.id.paycode_qrcode);
        BaseUser user = app.getInstance().getLoginuser();
        // A missing or empty user id or key starts nothing and only shows the backup dialog, since
        // both are needed to build a code.
        if(user==null||user.getCuserid()==null||user.getCuserid().length()==0||user.getKey()==null||user.getKey().length()==0) {
        	backup(this);
        }else {
            try {
            	useridS = user.getCuserid();
            	key = user.getKey();
            	// Fire-and-forget scan registration, then an immediate code, then the taps. The
            	// first poll runs after 2 s and the first timed refresh after 30 s.
            	initPosScan(useridS);
            	flushPaycode(this,useridS,key);
            	setClickEvent(this);
            	checkscanpayhandler.postDelayed(checkscanpayRunnable,checkscanpayTIME);
            	flushpaycodehandler.postDelayed(flushpaycodeRunnable,flushpaycodeTIME);
            }catch (Exception e) {
				e.printStackTrace();
				backup(this);
			}
        }
	}
	/**
	 * Sends appInitPosScan for the user on a worker thread. The reply is ignored, so a failure
	 * goes unnoticed here.
	 */
	private void initPosScan(final String userid) {//初始化POS扫码支付状态
		new Thread(new Runnable(){
			@Override
			public void run() {
				BasicNameValuePair xyjJspname = new BasicNameValuePair("xyjJspname", "PayByPosScan");
				BasicNameValuePair xyjid = new BasicNameValuePair("xyjid", "appInitPosScan");
				BasicNameValuePair useridBasic = new BasicNameValuePair("userid", userid);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(xyjJspname);
				nvps.add(xyjid);
				nvps.add(useridBasic);
				HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), nvps);
			}
		}).start();
	}
	/**
	 * Network call on a worker thread; drawing happens on the UI thread. Nothing changes unless
	 * the reply's first element is "true", so on any error the previous code stays on screen.
	 */
	private void flushPaycode(final Context context,final String userid,final String key) throws Exception {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					BasicNameValuePair xyjJspname = new BasicNameValuePair("xyjJspname", "PayByPosScan");
					BasicNameValuePair xyjid = new BasicNameValuePair("xyjid", "getDbtimestamp");
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(xyjJspname);
					nvps.add(xyjid);
					String response = HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), nvps);
					JSONTokener jsonParser = new JSONTokener(response);
					// Expects a JSON array of the form [flag, timestamp]. Any other shape throws,
					// and the catch below swallows it.
					JSONArray jsonResult = (JSONArray) jsonParser.nextValue();
					if(jsonResult.getString(0).equals("true")){
						final String timestampS = jsonResult.getString(1);
						((Activity)thiscontext).runOnUiThread(new Runnable() { 
				            @Override  
				            public void run() {     
								try {
									// The server's timestamp, not the device clock, feeds the code
									// generator.
									Long timestamp = Long.parseLong(timestampS);
									String paycodeT = generatePaycode(key, timestamp);
									Long useridL = Long.parseLong(userid);
									// "91" + 10-digit complement of the user id + time-based code
									String paycodeS = "91" + String.format("%010d", 10000000000L - useridL)+paycodeT;
									paycodeTemp = paycodeS;
									Bitmap barcodeBitmap = ImageUtil.generateBarcodeBitmap(paycodeS, 1525, 410);
									barcode.setImageBitmap(barcodeBitmap);
									// Only the first four characters show, e.g. "9199 ******
									// 查看数字". The full digits appear only after the warning dialog,
									// on the barcode full screen.
									paycode.setText(paycodeS.substring(0, 4)+" ****** " + "查看数字");
									// The app icon is decoded and overlaid on the QR image.
									InputStream is = thiscontext.getResources().openRawResource(R.drawable.icon);
									BitmapDrawable bmpDraw = new BitmapDrawable(is);
						            Bitmap logobmp = bmpDraw.getBitmap();
						            is.close();
						            Bitmap qrbmp = ImageUtil.generateQrcodeBitmap(paycodeS, 800, 800);
						            Bitmap qrcodeBitmap = ImageUtil.addLogoToBitmap(qrbmp, logobmp);
						            qrcode.setImageBitmap(qrcodeBitmap);
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	/**
	 * The refresh button draws a new code at once without resetting the 30 s timer. Barcode and
	 * text taps go through the warning dialog, while a QR tap opens the QR full screen directly.
	 */
	private void setClickEvent(final Context context) {
		paymentcodebgtopbar_flush.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					flushPaycode(context,useridS,key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		barcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(paycodeTemp!=null&&paycodeTemp.length()>0) {
					alertClickEvent(context,paycodeTemp);
				}
			}
		});
		paycode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(paycodeTemp!=null&&paycodeTemp.length()>0) {
					alertClickEvent(context,paycodeTemp);
				}
			}
		});
		qrcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(paycodeTemp!=null&&paycodeTemp.length()>0) {
					Intent intent = new Intent(Paymentcode.this,PaymentcodeQrFullscreen.class);
					Bundle bundle = new Bundle();
					bundle.putString("paycode", paycodeTemp);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
	@SuppressLint("NewApi")
	private void alertClickEvent(Context context,final String paycodeS) {
		Dialog alertDialog = new AlertDialog.Builder(
				context,R.style.xyjDialogTranslucent).
		setMessage("该数字仅用于付款，请不要发给他人。").
		setNegativeButton("确定", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 	Intent intent = new Intent(Paymentcode.this,PaymentcodeBarFullscreen.class);
		        	 	Bundle bundle = new Bundle();
		        	 	bundle.putString("paycode", paycodeS);
		        	 	intent.putExtras(bundle);
						startActivity(intent);
		         }
		     }).
		create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	/**
	 * How the key and the timestamp become the code is left entirely to
	 * GoogleAuthenticator.generateCode.
	 */
	private String generatePaycode(String key,long timestamp) throws Exception {
      return GoogleAuthenticator.generateCode(key, timestamp);
    }
	/**
	 * Non-cancelable error dialog. Its only button lowers isposscan and finishes. isok is cleared
	 * later by onDestroy.
	 */
	private void backup(Activity context) {
		Dialog alertDialog = new AlertDialog.Builder(
				context).
			setTitle("安全提醒").
			setMessage("系统忙请稍后重试").
			setNegativeButton("确定", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			        	 	app.getInstance().isposscan = false;
			        	 	finish();
			         }
			     }).
			create();
			alertDialog.setCancelable(false);
			alertDialog.show();
	}
	/**
	 * Re-posts itself before refreshing, so the 30 s cycle continues even if the refresh call
	 * throws. It stops re-posting once isok is false.
	 */
	private Runnable flushpaycodeRunnable=new Runnable(){
		public void run() {
			try{
				if(isok){
					flushpaycodehandler.postDelayed(this,flushpaycodeTIME);
					flushPaycode(thiscontext,useridS,key);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Same re-post-first pattern as the refresh, every 2 s, driving checkPosScan.
	 */
	private Runnable checkscanpayRunnable=new Runnable(){
		public void run() {
			try{
				if(isok){
					checkscanpayhandler.postDelayed(this,checkscanpayTIME);
					checkPosScan(useridS);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Skips the request while the pay box is showing, so no new order replaces the one being
	 * confirmed. A reply ["true", {fields}] is flattened into a map of strings and handed to
	 * showpaybox on the UI thread.
	 */
	private void checkPosScan(final String useridS) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(popupWindow==null||!popupWindow.isShowing()) {
						BasicNameValuePair xyjJspname = new BasicNameValuePair("xyjJspname", "PayByPosScan");
						BasicNameValuePair xyjid = new BasicNameValuePair("xyjid", "appCheckPosScanPayOrder");
						BasicNameValuePair useridBasic = new BasicNameValuePair("userid", useridS);
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(xyjJspname);
						nvps.add(xyjid);
						nvps.add(useridBasic);
						String response = HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), nvps);
						JSONTokener jsonParser = new JSONTokener(response);
						JSONArray jsonResult = (JSONArray) jsonParser.nextValue();
						if(jsonResult.getString(0).equals("true")){
							JSONObject jsonObj = jsonResult.getJSONObject(1);
							Iterator<String> iterator = jsonObj.keys();
							// Every value goes through getString, so showpaybox's toString
							// comparisons see the text form of numbers as well.
							Map map = new HashMap();
							while(iterator.hasNext()){ 
							  String key = iterator.next(); 
							  String value = jsonObj.getString(key); 
							  map.put(key, value);
							}
							((Activity)thiscontext).runOnUiThread(new Runnable() { 
								@Override  
								public void run() {     
									try {
										// A reply that comes after the screen was left builds no box on it.
										if(isok) showpaybox(useridS,map);
									}catch(Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Opens the box only for a matching order: ID, CODE and CODETYPE "POS扫码支付" must be present,
	 * STATE must not be "1", POSPAYUSERID must be absent or this user, and POSCONFIRMSTATE must be
	 * absent or "0". For example, STATE "1" shows nothing, and the next poll tries again.
	 */
	private void showpaybox(String useridS,Map map) {
		try {
			if(!map.isEmpty()&&map.get("ID")!=null&&map.get("CODE")!=null&&map.get("CODETYPE")!=null&&map.get("CODETYPE").toString().equals("POS扫码支付")) {
    			if(map.get("STATE")==null||!map.get("STATE").toString().equals("1")) {
    				if(map.get("POSPAYUSERID")==null||map.get("POSPAYUSERID").toString().equals(useridS)) {
    					if(map.get("POSCONFIRMSTATE")==null||map.get("POSCONFIRMSTATE").toString().equals("0")) {
        					// Built once per screen and reused. Later orders only replace the pay info, and
        					// the box is shown again if it was hidden.
        					if(popupWindow==null) {
        						popupWindow = new BasePopupWindow(this); 
        						popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        						popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        						popupWindow.setContentView(LayoutInflater.from(this).inflate(R.layout.paybox, null));
        						popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        						popupWindow.setOutsideTouchable(false);
        						popupWindow.setFocusable(true);
        						PasswordView pwdView = popupWindow.getContentView().findViewById(R.id.pwd_view);
        						pwdView.setPayinfo(map);
        						// Anchored at the bottom centre of the screen's root view,
        						// paymentcodebg.
        						popupWindow.showAtLocation((View) findViewById(R.id.paymentcodebg), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        					}else {
        						PasswordView pwdView = popupWindow.getContentView().findViewById(R.id.pwd_view);
        						pwdView.setPayinfo(map);
        						if(!popupWindow.isShowing()) {
        							popupWindow.showAtLocation((View) findViewById(R.id.paymentcodebg), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        						}
        					}
        				}
    				}
    			}
    		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
    public void onBackPressed(){
		isok = false;
		app.getInstance().isposscan = false;
		((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() { 
			@Override  
			public void run() {
				WelcomeViewPager.webshow1.loadUrl("javascript:window.JsInterace.againload()");
			}
		});
		finish();
        super.onBackPressed();
    }
	@Override
	protected void onDestroy() {
		isok = false;
		flushpaycodehandler.removeCallbacks(flushpaycodeRunnable);
		checkscanpayhandler.removeCallbacks(checkscanpayRunnable);
		if(popupWindow!=null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		super.onDestroy();
	}
}
