/*
 * Exposes JavaScript-callable methods through which a page in the app's WebView reaches native
 * features: network and device info, dialogs, scanning, photo picking, location, audio recording,
 * payments, sharing, login state, barcode images and decimal arithmetic. Each bridge method
 * returns a JSON array string built by returnSuccess or returnError: "true" or "false", followed
 * by a payload. Most of them catch exceptions and turn them into that error form. Results that
 * arrive later (dialog buttons, location, geocoding, Alipay, shake, share) are delivered by
 * loading a "javascript:" URL that names a page callback into the activity's WebView, posted on
 * the UI thread. Static fields hold the recorder, its file and timing, the location manager and
 * the location callback name, and recording expects startVoice before cancelVoice or saveVoice.
 */
package com.telvinex.javascriptinterface;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Address2GeoParam;
import com.tencent.lbssearch.object.result.Address2GeoResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.telvinex.Util.AliPayResultUtil;
import com.telvinex.Util.BaseUser;
import com.telvinex.Util.Constant;
import com.telvinex.Util.DataCleanManager;
import com.telvinex.Util.DisplayUtil;
import com.telvinex.Util.ImageUtil;
import com.telvinex.Util.ImgDonwloadUtil;
import com.telvinex.Util.MathUtil;
import com.telvinex.Util.PttMedia;
import com.telvinex.Util.ShakeListener;
import com.telvinex.Util.SharedPreferencesHelper;
import com.telvinex.Util.UpdateAppManager;
import com.telvinex.Util.UrlFilterUtil;
import com.telvinex.Util.appAliPayUtil;
import com.telvinex.Util.appWxPayUtil;
import com.telvinex.hardware.XyjActivity;
import com.telvinex.network.UdpClient;
import com.telvinex.network.network;
import com.telvinex.pay.Paymentcode;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;
import com.zxing.activity.CaptureActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance is bound to a single Context. Many methods cast that Context to Activity and to
 * WelcomeViewPager to reach its webshow1 WebView, so the instance must be created with that
 * activity.
 */
public class AppInterace {
	/**
	 * Static, so it is shared by every instance. It is null when no recorder is prepared:
	 * startVoice creates it, and cancelVoice stops it, releases it and sets it back to null.
	 */
	public static  MediaRecorder mRecorder=null;
	private String errorCode = null;
	private String description = null;
	private String failingUrl = null;
	/**
	 * Read only by Dialog, which appends it to the toast text.
	 */
	private String barcode;
	private String menuId;
	private Context mContext;
	private int recordCount = 0;
	/**
	 * Each startShakeForCP call replaces this reference, so stopShakeForCP stops only the most
	 * recently created listener.
	 */
	private ShakeListener mShakeListenerCP; 

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFailingUrl() {
		return failingUrl;
	}

	public void setFailingUrl(String failingUrl) {
		this.failingUrl = failingUrl;
	}
	
	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}


	/**
	 * The context must be the WelcomeViewPager activity, because later calls cast it to that type.
	 */
	public AppInterace(Context mContext) {
		this.mContext = mContext;
	}

	// JS调试
	public void Dialog(String string) {
		// The barcode is joined after a comma, so "hi" with barcode "123" shows "hi,123". With no
		// barcode set, Java string concatenation shows "hi,null".
		string = string + "," + this.barcode;

		Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();

	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	/**
	 * Gson turns the list, map or bean into JSON text. A new Gson is built on each call.
	 */
	protected String toJson(Object list) {
		Gson gson = new Gson();
		 
		return gson.toJson(list);
	}

	/**
	 * Wraps the payload as a two-element array: returnSuccess(1) gives ["true",1], and a map gives
	 * ["true",{...}]. The first element is the string "true", not a boolean, and saveVoice
	 * compares against it as a string.
	 */
	protected String returnSuccess(Object obj){
		List<Object> returnlist = new ArrayList<Object>();
		returnlist.add("true");
		returnlist.add(obj);
		return toJson(returnlist);
	}
	/**
	 * Mirrors returnSuccess with "false" first and the message second, for example
	 * ["false","系统错误"].
	 */
	protected String returnError(String errorMessage){
		List<Object> returnlist = new ArrayList<Object>();
		returnlist.add("false");
		returnlist.add(errorMessage);
		return toJson(returnlist);
	}
	
	@JavascriptInterface
	//获取当前网络状态
	public String  GetCurrentNet(){
		try {
			 // The reply codes are 0 for no connection, 1 for Wi-Fi without mobile, and 2 for
			 // mobile without Wi-Fi. A connection that reports both, or neither, falls through to
			 // the error reply.
			 if(!network.isNetworkConnected(mContext)){
				 return returnSuccess(0);
			 }
			 else if(network.isWifiConnected(mContext)&&!network.isMobileConnected(mContext)){
				 return returnSuccess(1);
			 } else if(!network.isWifiConnected(mContext)&&network.isMobileConnected(mContext)){
				 return returnSuccess(2);
			 }
			return returnError("网络状态获取失败"); 
		} catch (Exception e) {
			return returnError("网络状态获取失败");
		}
	}
	
	//获取app信息
	@JavascriptInterface
	public String GetAppInfo(){
		 
		 // The ID map is built field by field. A failure in the outer block, such as a package
		 // lookup, makes the whole call return an error.
		 try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("companyID", mContext.getResources().getString(R.string.companyID));
			try { 
			  String[] perms = {Manifest.permission.READ_PHONE_STATE};
		      // The device ID is added only when READ_PHONE_STATE is already granted. Otherwise
		      // permission is requested with request code 0, and this reply simply lacks
		      // "mobileSID", so the page must call again after the user grants it.
		      if(EasyPermissions.hasPermissions(mContext, perms)){
		    	  TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    	  map.put("mobileSID", tm.getDeviceId());
		      }else {
		    	    EasyPermissions.requestPermissions((Activity)mContext, "应用正在请求必要的权限，请允许", 0, perms);
		      }
			} catch (Exception e) {
				// Any exception while reading the device ID leaves "mobileSID" as an empty string
				// instead of failing the whole call.
				map.put("mobileSID","");
			} 
			map.put("mobileMaker", Build.MANUFACTURER);
			map.put("mobileModel",Build.MODEL);
			map.put("mobileOS", Build.VERSION.RELEASE);
			// Build.VERSION.SDK is the API level in string form.
			map.put("mobileOSSDK",Build.VERSION.SDK);
			map.put("appType", "Android");
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			map.put("appVersion",pi.versionName);
			return returnSuccess(map);
		} catch (Exception e) {
			return returnError("系统信息获取失败");
		}
	}
	
	 
	
	@JavascriptInterface
	//消息对话框
	 //callback 格式: {"yes":{"name":"确认","function":"Home"},"no":{"name":"取消","function":"top"}}
	 //type 0 自动 1 只有确定 2 有确定与取消
	public String ToastDialog(String title, String message,String typeT,String callback){
		try {
			if (title==null) title="";
			if (message==null) message="";
			if (callback == null)
				callback="";
			// typeT must parse as an integer, or the NumberFormatException is caught and the
			// generic error is returned. Types other than 0, 1 and 2 show nothing but still return
			// success.
			int type = Integer.parseInt(typeT);
			switch (type) {
			case 0:
				Toast.makeText(mContext, message,Toast.LENGTH_LONG).show();
				break;
			case 1: {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(message);
				builder.setTitle(title);
				// When callback is not blank it must be a JSON object with a "yes" object.
				// getJSONObject throws if that key is missing, and the exception jumps to the
				// catch before any dialog is shown.
				if (callback.trim().length()>0){ 	
				    JSONObject mJsonObj = new JSONObject(callback);
				    final JSONObject yesJsonObj = mJsonObj.getJSONObject("yes");
				    String name = "";
				    if (yesJsonObj!=null){
				    	name = yesJsonObj.getString("name");
					} 
				    // An empty "name" falls back to the default confirm label.
				    if (name.length()<=0){
				    	name = "确定";
				    }
					builder.setPositiveButton(name,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (yesJsonObj!=null){
										try {
											String functionName=yesJsonObj.getString("function");
											if (functionName.length()>0){ 
												// Runs the named page function with no arguments: a
												// "function" of "Home" loads "javascript:Home()". An
												// empty function name only dismisses the dialog.
												final String jsFindData = "javascript:"
														+ functionName
														+ "()";
												((WelcomeViewPager) mContext).webshow1
														.loadUrl(jsFindData);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
									dialog.dismiss();
								}
							});
				}else {
					// With no callback JSON, the dialog gets a plain confirm button that only
					// dismisses it.
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				builder.create().show();
			}	
			break;
			case 2:{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(message);
				builder.setTitle(title);
				if (callback.trim().length()>0){ 	  
				    JSONObject  mJsonObj = new JSONObject(callback);
					final JSONObject yesJsonObj = mJsonObj.getJSONObject("yes");
					// Type 2 needs both "yes" and "no" objects in the callback JSON; a missing key
					// throws and goes to the catch.
					final JSONObject noJsonObj = mJsonObj.getJSONObject("no");
					String yesname = "";
					String noname = "";
					if (yesJsonObj!=null){
						yesname = yesJsonObj.getString("name");
					} 
					if (noJsonObj!=null){
						 noname= noJsonObj.getString("name");
					}
					if (yesname.length()<=0){
						yesname = "确定";
					}
					builder.setPositiveButton(yesname,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							if (yesJsonObj!=null){
								try {
									String functionName=yesJsonObj.getString("function");
									if (functionName.length()>0){ 
										final String jsFindData = "javascript:"+ functionName+ "()";
										((WelcomeViewPager) mContext).webshow1
												.loadUrl(jsFindData);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
							dialog.dismiss();
						}
					});
					// An empty "no" name falls back to the default cancel label, just as the
					// confirm label does above.
					if (noname.length()<=0){
						noname = "取消";
					}
					builder.setNegativeButton(noname,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (noJsonObj!=null){
										try {
											String functionName=noJsonObj.getString("function");
											if (functionName.length()>0){ 
												final String jsFindData = "javascript:"
														+ functionName
														+ "()";
												((WelcomeViewPager) mContext).webshow1
														.loadUrl(jsFindData);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
									dialog.dismiss();
								}
							});
				} else {
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
				builder.create().show();
			}
			break;
			default:
				break;
			} 
		
			// Returns as soon as the toast or dialog is shown. The user's button choice reaches
			// the page only through the JS function call, never through this return value.
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}
	}

	@JavascriptInterface
	//打开二维扫描
	public String Scan(String callback) { 
		try { 
			String[] perms = {Manifest.permission.CAMERA};
		      // With camera permission, opens CaptureActivity with the callback in its extras, and
		      // the result returns to the activity under REQUEST_CODE_SCAN_AFTER.
		      if(EasyPermissions.hasPermissions(mContext, perms)){
		    	    Intent openCameraIntent = new Intent(mContext,CaptureActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("callback", callback);
					openCameraIntent.putExtras(bundle);
					((Activity) mContext).startActivityForResult(openCameraIntent, WelcomeViewPager.REQUEST_CODE_SCAN_AFTER); 
		      }else {
			    	  // Without permission, the callback is parked in a static field and the
			    	  // camera permission is requested with code 1. No scan starts in this call,
			    	  // but success is still returned.
			    	  WelcomeViewPager.EasyPermissionsCallback = callback;
		    	      EasyPermissions.requestPermissions((Activity)mContext, "应用正在申请打开您的摄像头，请允许", 1, perms);
		      }
			 return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}
	}
	
	
	@JavascriptInterface
	//选择照片
	public String PhotoPick(final String positionT,final String callback) {
	  try {
			// The callback and position are kept in static fields because the picked image arrives
			// later in the activity, not in this call. They are stored before positionT is parsed,
			// so a bad position leaves the callback stored even though an error is returned.
			Constant.PhotoPickcallback = callback;
			Constant.PhotoPickcallbackPosition = Integer.parseInt(positionT);

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					mContext);
			// The item index decides the action: 0 takes a photo, 1 opens the gallery, and 2
			// (cancel) falls to the default branch and does nothing.
			String[] strs = new String[] { "拍照上传", "相册选取", "取消" };
			builder.setItems(strs, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {
						String[] perms = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
					      if(EasyPermissions.hasPermissions(mContext, perms)){
					    	  Intent intent = ImageUtil.takeBigPicture(); 
							   // The launched intent is also kept in
							   // WelcomeViewPager.mSourceIntent, next to the request code, for the
							   // activity to use when the result comes back.
							   WelcomeViewPager.mSourceIntent = intent;
							   ((Activity) mContext).startActivityForResult(intent, WelcomeViewPager.REQUEST_CODE_IMAGE_CAPTURE);
					      }else {
						     WelcomeViewPager.EasyPermissionsCallback = Constant.PhotoPickcallback;
					    	 EasyPermissions.requestPermissions((Activity)mContext, "应用正在申请打开您的摄像头，请允许", 3, perms);
					      } 
						  break;
					}
					case 1: {
						Intent intentFromGallery = new Intent(
								Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						WelcomeViewPager.mSourceIntent = intentFromGallery;
						((Activity) mContext).startActivityForResult(intentFromGallery,WelcomeViewPager.REQUEST_CODE_PICK_IMAGE);
						break;
					}
					default:
						break;
					}
				}
			});
			// The dialog cannot be dismissed by back or an outside touch, so it closes only when
			// an item is chosen.
			builder.setCancelable(false);
			builder.create().show();
		
		return returnSuccess("OK");
	} catch (Exception e) {
		return returnError(errStr);
	}
	}
	
	/**
	 * The message code that the Alipay worker thread sends and that mHandler matches.
	 */
	private static final int SDK_PAY_FLAG = 1;
	
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds this instance. The Alipay worker thread hands its payV2 result here.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case SDK_PAY_FLAG: {
					// msg.obj is the result map from PayTask.payV2, sent by the thread started in
					// alipay().
					@SuppressWarnings("unchecked")
					AliPayResultUtil payResult = new AliPayResultUtil((Map<String, String>) msg.obj);
					/**
					 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
					 */
					payResult.getResult();// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					// The order number was stored in the appAliPayUtil singleton by alipay()
					// before the payment thread started.
					String out_trade_no = appAliPayUtil.getInstance().getOut_trade_no();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
						appAliPayUtil.getInstance().doQueryPayRLoop();
					} else {
						// 该笔订单真实的支付结果，需要依赖服务端的异步通知。 
						
						 final List<String> list = new ArrayList<String>();
				         // The failure reply uses the same ["false", message] shape as
				         // returnError, with the order number included in the message.
				         list.add("false");
				         list.add("订单["+out_trade_no+"]未支付成功，请联系客服确认");
				         ((Activity)mContext).runOnUiThread( new Runnable() {  
							@Override
							public void run() {
								// Calls window.<callback> with the JSON wrapped in single quotes,
								// using the callback name registered through setAlipayInfo.
								final String jsFindData = "javascript:window."+appAliPayUtil.getInstance().getCallback()+"('"+toJson(list)+"')";
								 ((WelcomeViewPager) mContext).webshow1.loadUrl(jsFindData);
							}
						 });
						 

					}
					break;
				}

				default:
					break;
			}
		};
	};
	
	
	@JavascriptInterface
	//定位
	public String CurrentLocation(String callback){
		try {
			String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};//权限
		      if(EasyPermissions.hasPermissions(mContext, perms)){
			      // The callback name goes into a static field so the shared listener can find it.
			      // A second call made before the first fix arrives replaces it, so the fix goes
			      // to the newer name.
			      CurrentLocationCallback= callback;
				  TencentLocationRequest request = TencentLocationRequest.create();  
				  request.setRequestLevel(3);
				  request.setInterval(1000);  //更新时间1s
				  // The location manager is created once and then shared through the static field.
				  if(locationManager == null){
					  locationManager = TencentLocationManager.getInstance(mContext);
				  }
				  // Although an update interval is set, the listener removes itself on its first
				  // callback, so each call produces a single reply.
				  locationManager.requestLocationUpdates(request, locationListener);
		      }else {
			      WelcomeViewPager.EasyPermissionsCallback = callback;
		    	  EasyPermissions.requestPermissions((Activity)mContext, "应用正在请求位置权限，请允许", 2, perms);
		      } 
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}
	}
	
	@JavascriptInterface
	//App自动升级
	public String AppUpdate(){ 
	     try {
		    	// Starts the update check and returns OK at once; its outcome is not reported back
		    	// to the page through this call.
		    	UpdateAppManager updateAppManager = new UpdateAppManager(mContext, true);
		    	updateAppManager.getUpdateMsg();
	    	    return  returnSuccess("OK");
			 } catch (Exception e) {
				return returnError(errStr);
			 }
	} 
	
	@JavascriptInterface
	//服务器地址与公司ID
	public String getServer(){
		Map<String,String> map = new HashMap<String,String>();
		// Removes every "/ServletIn" occurrence from the configured URL, so a value ending in
		// ".../app/ServletIn" becomes ".../app". There is no try/catch here, so a missing resource
		// throws to the caller.
		String serverurl = mContext.getResources().getString(R.string.defulturl).replace("/ServletIn", "");
		map.put("ID",mContext.getResources().getString(R.string.companyID));
		map.put("URL",serverurl); 
		return  returnSuccess(map);
	}
	
	@JavascriptInterface
	public String Getappurl() {
		try {
			// The asset base prefix lets the page build file URLs for bundled assets.
			return returnSuccess("file:///android_asset");
		} catch (Exception e) {
			return returnError(errStr);
		}
		
	}
	
	/**
	 * Set by CurrentLocation and read by the listener when the location arrives.
	 */
	public static String CurrentLocationCallback;
	/**
	 * Shared by every instance; CurrentLocation creates it on first use.
	 */
	public static TencentLocationManager locationManager = null;
	//腾讯定位监听器
	public TencentLocationListener locationListener = new TencentLocationListener() {
		@Override
		public void onLocationChanged(TencentLocation location, int error,
				String reason) {
			// Unregisters first, so every CurrentLocation request yields exactly one callback,
			// whether it succeeds or fails.
			locationManager.removeUpdates(this);
			final Map<String, Object> map = new HashMap<String, Object>();  
			// On success the map carries flag "true", the coordinates and the address parts. On
			// any other error code it carries flag "false" and a message that includes the SDK's
			// reason.
			if(error == TencentLocation.ERROR_OK){
				map.put("flag", "true");
				map.put("latitude", location.getLatitude());
				map.put("longitude", location.getLongitude());
				map.put("addr", location.getAddress());
				map.put("country", location.getNation());
				map.put("province", location.getProvince());
				map.put("city", location.getCity());
				map.put("district", location.getDistrict());
				map.put("street", location.getStreet());
			}else{
				map.put("flag", "false");
				map.put("msg", "定位失败:"+reason);
			}
			((Activity) mContext).runOnUiThread( new Runnable() {  
				 public void run() {
					 // The map is serialized with Gson and passed in single quotes, so the page
					 // callback receives a JSON string to parse, for example
					 // {"flag":"false","msg":"..."}.
					 final String jsFindData = "javascript:"+CurrentLocationCallback+"('"+toJson(map)+"')"; 
					 // The script is skipped when the WebView is not set.
					 if (((WelcomeViewPager) mContext).webshow1!=null){
						 ((WelcomeViewPager) mContext).webshow1.loadUrl(jsFindData); 
					 }
				}
			});
			
		}
		@Override
		public void onStatusUpdate(String name, int status, String desc) {
			// 当GPS或wifi状态改变时回调此函数，可根据相关状态给用户提示
			Map<String, String> map = new HashMap<String, String>();
			map.put("flag", "false");
			if (status == 2) {  
				map.put("msg", "定位权限被禁用!");
			}
		}
		
	};
		
	
	@JavascriptInterface
	//开始录音
	public  String startVoice(){
		MediaRecorder before = mRecorder; // a recording already under way is left as it is
		try {
			String[] perms = {Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};//权限
		    if(EasyPermissions.hasPermissions(mContext, perms)){
		    	// Permission covers both the microphone and storage, because the recording is
		    	// written to a file.
		    	File file = new File("record_tmp.mp3");
		        if (file.exists()) {
		        	Log.d("startVoice", "file exist");
		        	file.delete();
		        }
		        // A new recorder is built only when none exists.
		        if (mRecorder == null) {
		            // createTempFile puts the file in the default temp directory with a generated
		            // name. Its path is kept in the static mPttFile so saveVoice can read the file
		            // later.
		            mPttFile = File.createTempFile("record_tmp", ".mp3");
		            mRecorder = new MediaRecorder();
		            // MediaRecorder needs these calls in this order (source, format, output file,
		            // encoder, then prepare) before start, or it throws IllegalStateException.
		            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		            mRecorder.setOutputFile(mPttFile.getAbsolutePath());
		            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		            mRecorder.setPreviewDisplay(null);
		            mRecorder.prepare();
		        }
		        // Stores the start time in milliseconds; cancelVoice later turns it into a
		        // duration.
		        mPttRecordTime = System.currentTimeMillis();
		        // On a recorder error, cancelVoice stops and releases the recorder and a toast
		        // shows the error code.
		        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() { 
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						cancelVoice();
						Toast.makeText(mContext,
									"录音发生错误:" + what, Toast.LENGTH_SHORT)
									.show();
						}
		           });
		            
		        mRecorder.start();

		    }else {
			      // Without permission, the pending callback is taken from
			      // Constant.PhotoPickcallback and recording permission is requested with code 4.
			      // Nothing is recorded, yet success is returned.
			      WelcomeViewPager.EasyPermissionsCallback = Constant.PhotoPickcallback;
		    	  EasyPermissions.requestPermissions((Activity)mContext, "应用正在申请必要的录音权限，请允许", 4, perms);
		    } 
			
			return  returnSuccess("OK");
		} catch (Exception e) {
			if (mRecorder != before) { // a recorder set up here that failed is not kept: the next start sets up a new one
				mRecorder.release();
				mRecorder = null;
			}
			return returnError(errStr);
		}

	}

	@JavascriptInterface
	//保存录音 返回PTT消息
	public String saveVoice(String callback){
		try {
			// Stops the recording first. cancelVoice replies in the same array form, so its first
			// element shows whether stopping worked.
			String content= cancelVoice();
			JSONArray jsonArray = new JSONArray(content);
			// A "false" reply from cancelVoice is passed back unchanged. Otherwise the file is
			// checked through sendFile with type "Sound", so the reply carries the duration.
			if (jsonArray.getString(0).equals("false"))
				return jsonArray.toString();		
			else
				return sendFile(mPttFile.getAbsolutePath(), "Sound", callback);
		} catch (Exception e) {
			return returnError(errStr);
		}
	}

	@JavascriptInterface
	//关闭录音
	public String  cancelVoice() {
		try {
			if (mRecorder != null) {
					// The error listener is removed before stop, so a stop failure cannot re-enter
					// cancelVoice through onError.
					mRecorder.setOnErrorListener(null);
					try{
						// stop throws when no valid audio was captured, for example when stop
						// follows start too quickly. Both catch branches release the recorder so
						// it is never left half-stopped.
						mRecorder.stop();
					} catch (IllegalStateException e) {
						Log.e("cancelVoice", "stop Record error:"+e.getMessage());
						mRecorder.release();
						mRecorder = null;
						return returnError(errStr);
					}catch (Exception e) {
						Log.e("cancelVoice", "stop Record Exception:"+e.getMessage());
						mRecorder.release();
						mRecorder = null;
						return returnError(errStr);
					}
						
				mRecorder.release();
				mRecorder = null;
			}
			
			// Turns the start timestamp into the elapsed milliseconds.
			mPttRecordTime = System.currentTimeMillis() - mPttRecordTime;
			// The limit is 600000 ms, which is 10 minutes. Over it, the call returns an error and
			// mPttRecordTime stays in milliseconds.
			if (mPttRecordTime>600000){
				Toast.makeText(mContext, "录音时间不能超过10分钟!",  Toast.LENGTH_SHORT).show();
				return  returnError("录音时间不能超过10分钟!");
			}
			Log.d("cancelVoice", "time:"+SystemClock.elapsedRealtime());
			// Integer division to whole seconds: 12,345 ms becomes 12.
			mPttRecordTime = mPttRecordTime / 1000;
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}

	}
	 
	@JavascriptInterface
	//读取文件，录音时返回时长
	public String sendFile(String path, String type,String callback) {
		try {
			Log.d("sendFile", "ready send  msg");
			// The network check comes first, so an offline device fails before the file is
			// touched.
			if (!app.GetNetWorkStatus(mContext)) {
				Toast.makeText(mContext, "网络不可用，请检查网络设置!", Toast.LENGTH_LONG).show();
				return returnError("网络不可用，请检查网络设置!");
			}  
			if (path.length() == 0) {
				return returnError("文件路径不存在");
			}
			File file = new File(path);
			Log.d("sendFile", "file len:" + file.length());
			// File.length returns 0 for a missing file as well as an empty one, so both cases end
			// here.
			if (file.length() == 0) {
				Log.e("sendFile", "file empty!");
				return returnError("file empty!");
			}  
			// The size is cast to int and the whole file is read into memory with readFully. A
			// short or failed read goes to the IOException branch.
			byte[] array = new byte[(int) file.length()];
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(new FileInputStream(file));
				stream.readFully(array);
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return returnError("文件不存在");
			} catch (IOException e) {
				e.printStackTrace();
				stream.close();
				return returnError("IOException");
			}
			// For "Sound" the reply carries the duration in seconds left by cancelVoice, for
			// example ["true",{"time":12}]. Any other type returns a plain OK.
			if (type.equals("Sound")){
				Map<String,Object> timeMap =  new HashMap<String,Object>(); 
				timeMap.put("time", mPttRecordTime);
				return returnSuccess(timeMap);
			} else {
				return returnSuccess("OK");
			}
			
		} catch (Exception e) {
			return returnError(errStr);
		}

	 }
	 
	 @JavascriptInterface
	 public String Display(String path,String positionT,String callbackT) {
		try {
			PttMedia.DisplayPttMsg(path, positionT, callbackT);
			 return  returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}
	}

   @JavascriptInterface
	public String getCurrentUser() {
		if (app.getInstance().getLoginuser()!=null){
			  // Gson serializes the BaseUser bean's fields as the payload.
			  return returnSuccess(app.getInstance().getLoginuser()); 			 
		}
		else {
		  return returnError("当前未发现登录用户");
		}
	} 

   @JavascriptInterface
   /*
    *返回缓存大小
    */
   public String getCatchSize(){
	   try{
		   // The payload is whatever DataCleanManager reports for the application context.
		   return returnSuccess(DataCleanManager.getMyApplicationCacheSize(app.getInstance().getApplicationContext()));
	   }
	   catch(Exception e){
		   return returnError(errStr);
	   }
   }
   
	 /*
	  *清除缓存
	  */
   @JavascriptInterface
   public String clearCatche(){
	   try{
		   DataCleanManager.cleanMyApplicationData(app.getInstance().getApplicationContext());
		   return returnSuccess("OK");
	   }
	   catch(Exception e){
		   return returnError(errStr); 
	   }
   }
   

   @JavascriptInterface
	public String GoBack() {
	   try {
		   UrlFilterUtil.handleBackWebview();
		   return returnSuccess("OK");
	} catch (Exception e) {
		return returnError(errStr);
	}
    } 
   
   @JavascriptInterface
	public String setNavbarVisiable(final String typeT) {
	   try {
		   ((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// "0" hides the navbar and "1" shows it. Any other value does nothing but still
				// returns success, since the switch runs later on the UI thread.
				if (typeT.equals("0")) {
					WelcomeViewPager.setNavVisiable(false);
				} else if (typeT.equals("1")) {
					WelcomeViewPager.setNavVisiable(true);
				} 
			}  
	      });
		   return returnSuccess("OK");
	} catch (Exception e) { 
		return returnError(errStr);
	}
   }  

   @JavascriptInterface
	public String SetXyjKey(String key, String value) {
	   try {
		   // The preferences helper is initialized on each call with the WebView's context before
		   // its singleton is used.
		   SharedPreferencesHelper.init(app.getInstance().getWebviewcontext());
		   SharedPreferencesHelper appData = SharedPreferencesHelper.getInstance();
		   appData.saveData(key, value);
		   return returnSuccess("OK"); 
		} catch (Exception e) {
			return returnError(errStr);
		}
	} 

  @JavascriptInterface
	public String getXyjKey(String key) {
	try {
		 SharedPreferencesHelper.init(app.getInstance().getWebviewcontext());
		 // A missing key yields an empty string, and the stored value is returned through
		 // toString.
		 return returnSuccess(SharedPreferencesHelper.getInstance().getData(key,"").toString());
	} catch (Exception e) {
	     return returnError(errStr);
	}
 	}
  
  @JavascriptInterface
	public  String goUrl(final String url) {
	  // The load is posted to the UI thread, so success means the load was queued, not that the
	  // page loaded.
	  try {
		  ((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((WelcomeViewPager) mContext).webshow1.loadUrl(url);

				}
			});
		  return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}
	}

   
   @JavascriptInterface
	public String startShakeForCP(final String callback) {
	   try{
		   // Each call creates a new shake listener, and only the latest one is kept for
		   // stopShakeForCP.
		   mShakeListenerCP = new ShakeListener(mContext);
			mShakeListenerCP.setOnShakeListener(new ShakeListener.OnShakeListener() {
				public void onShake() {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
						     // Every shake calls the named page function with no arguments on the
						     // UI thread.
						     final String jsFindData = "javascript:"+callback+"()";
							 ((WelcomeViewPager) mContext).webshow1.loadUrl(jsFindData);
						}
					});

				}
			});
			return returnSuccess("OK");
	   }catch(Exception e){
		   return returnError(errStr);
	   }
	}


   @JavascriptInterface
	public String stopShakeForCP() {
	   try {
		   if (mShakeListenerCP!=null){
			     mShakeListenerCP.stop();
		       }
		   return returnSuccess("OK");
	      } catch (Exception e) {
			return returnError(errStr);
	      }
	}
   
   @JavascriptInterface
   public String paymentCode() {
	   try {
		   // The payment-code screen opens only when app.isposscan is false. Either way the call
		   // returns OK.
		   if(!app.getInstance().isposscan) {
			   Intent paymentcodeIntent = new Intent(mContext,Paymentcode.class);
			  ((Activity) mContext).startActivity(paymentcodeIntent);
		   }
		   return returnSuccess("OK");
	      } catch (Exception e) {
			return returnError(errStr);
	      }
   }
   

   @JavascriptInterface
   public String forwardData(String target, String data,String backid) {
	   try {
		   // The reply follows the boolean from UdpClient.send, with false mapped to the generic
		   // error.
		   if (UdpClient.getInstance().send(target, data,backid)){
			   return returnSuccess("OK");
			} else {
				return returnError(errStr);
			}
	   } catch (Exception e) {
			return returnError(errStr);
	      }
   }
 
   @JavascriptInterface
    //由字符串生成条形码的base64
   public String getBarcodeBase64(String data,String widthS,String heightS){
	   try {
		// Sizes are parsed as doubles and truncated with intValue, so "200.7" becomes 200 pixels;
		// non-numeric input returns the error.
		Double width = Double.parseDouble(widthS);
		Double height = Double.parseDouble(heightS);
		Bitmap barcodeBitmap = ImageUtil.generateBarcodeBitmap(data,width.intValue(),height.intValue()) ;
		String base64 = ImageUtil.bitmapToBase64(barcodeBitmap);
		return  returnSuccess(base64);
	} catch (Exception e) {
			return returnError(errStr);
	}
   }
   
   @JavascriptInterface
   //生成二维码的base64
    public String getQrcodeBase64(String data,String widthS,String heightS){
	   try {
		   Double width = Double.parseDouble(widthS);
		   Double height = Double.parseDouble(heightS);
		   Bitmap qrbmp = ImageUtil.generateQrcodeBitmap(data,width.intValue(),height.intValue());
		   String base64 = ImageUtil.bitmapToBase64(qrbmp);
		   return  returnSuccess(base64);
		} catch (Exception e) {
				return returnError(errStr);
		}
	} 
    
    @JavascriptInterface
    //设置当前选中的index
	public String setTab(String index){
    	try {
			 Integer indexI=Integer.parseInt(index);
			 // Only indexes 0 to 3 are accepted: "4" returns the index error, and "abc" fails in
			 // parseInt and returns the generic error.
			 if (indexI>=0&&indexI<=3){
				 ((Activity) app.getInstance().getWebviewcontext())
				.runOnUiThread(new Runnable() {
					public void run() {
						// Each index clicks its matching static tab view, on the UI thread of the
						// WebView's context.
						switch (indexI) {
						case 0:
							WelcomeViewPager.main_tab_home.performClick();
							break;
						case 1:
							WelcomeViewPager.main_tab_1.performClick();
							break;
						case 2:
							WelcomeViewPager.main_tab_2.performClick();
							break;
						case 3:
							WelcomeViewPager.main_tab_3.performClick();
							break; 
						default:
							break;
						}
					};
				 
				});
				 return returnSuccess("OK");
			 }else {
				 return returnError("index索引值错误");
			 }
		} catch (Exception e) {
			return returnError(errStr);
		}
		
	}
    
    
    
    @JavascriptInterface
	public String address2geo(String city,String address,final String callback){
    	try {
			TencentSearch tencentSearch = new TencentSearch(mContext);
			Address2GeoParam param = new Address2GeoParam().
					address(address).region(city);
			// The lookup is asynchronous, so this call returns OK before any result arrives. The
			// result reaches the page callback later, in single quotes.
			tencentSearch.address2geo(param, new HttpResponseListener() {
				//地址解析成功后回调经纬度
	            @Override
	            public void onSuccess(int statusCode, final BaseObject object) { 
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Address2GeoResultObject geoResult = (Address2GeoResultObject) object;
						    // A response without a result object is reported as a failure, just
						    // like onFailure.
						    if (geoResult.result!=null){
						    	 Map<String,Object> map = new HashMap<String,Object>();
								 map.put("lat", geoResult.result.location.lat);
								 map.put("lng", geoResult.result.location.lng);
						    	 // The callback gets the same ["true",{"lat":..,"lng":..}] string
						    	 // that returnSuccess builds.
						    	 final String jsFindData = "javascript:"+callback+"('"+returnSuccess(map)+"')"; 
								 ((WelcomeViewPager) mContext).webshow1.loadUrl(jsFindData);
							}else {
								final String jsFindData = "javascript:"+callback+"('"+returnError("系统定位失败，请重试")+"')"; 
								 ((WelcomeViewPager) mContext).webshow1.loadUrl(jsFindData);
							} 
						}
					});
	            } 
	            @Override
	            public void onFailure(int statusCode, String responseString, Throwable throwable) { 
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final String jsFindData = "javascript:"+callback+"('"+returnError("系统定位失败，请重试")+"')"; 
							 ((WelcomeViewPager) mContext).webshow1.loadUrl(jsFindData);
						}
					});
	            }
	        });
			return returnSuccess("OK");
		} catch (Exception e) {
			 return returnError(errStr);
		}
	}
    
    @JavascriptInterface
   	public String dp2px(String dp){
    	try {
			// A ".dp" suffix is stripped before parsing, so "16.dp" becomes 16.0 and is then
			// converted to pixels.
			return returnSuccess(DisplayUtil.dp2px(mContext, Float.parseFloat(dp.replace(".dp", ""))));
		} catch (Exception e) {
			return returnError(errStr);
		}
		
    }
    
    @JavascriptInterface
   	public String downloadImg(String imgurl){
    	try {
			// The file name comes from the current time in milliseconds, so repeated downloads get
			// distinct names.
			ImgDonwloadUtil.donwloadImg(mContext, imgurl, app.getInstance().getAppName(mContext), String.valueOf(System.currentTimeMillis()));
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr); 
		}
    }
    
    @JavascriptInterface
	public String alipay(String aliinfo,String callback) {
		try {
			// aliinfo must be JSON object text. Anything else fails the cast or the parse and
			// returns the generic error.
			JSONTokener jsonParser = new JSONTokener(aliinfo);
			JSONObject jsonR = (JSONObject) jsonParser.nextValue();
			BaseUser user = app.getInstance().getLoginuser();
			// Payment needs a logged-in user, whose ID goes along with the order.
			if (user==null)
				return  returnError("用户未登录");
			else { 
				String userid = user.getCuserid();
				String type = jsonR.optString("type");
				String out_trade_no = jsonR.optString("out_trade_no");
				final String orderInfo = jsonR.optString("orderInfo");				
				// The user, type, order number and callback are stored in the singleton before the
				// thread starts, so mHandler can find the order number and callback when the
				// result comes back.
				appAliPayUtil.getInstance().setAlipayInfo(userid, type, out_trade_no,callback);
				  final Context mContextT=((Activity) mContext);
				  // payV2 blocks until the payment UI finishes, so it runs on a new thread and
				  // this call returns OK immediately.
				  new Thread(new Runnable() { 
					@Override
					public void run() {
						// A static flag on appAliPayUtil chooses between the live and sandbox
						// environments before each payment.
						if (appAliPayUtil.isOnline){
							EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE); 
						}else {
							EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX); 
						}  
						PayTask alipay = new PayTask((Activity) mContextT);
						Map<String, String> result = alipay.payV2(orderInfo, true);
						Log.i("alipay同步通知", result.toString());

						// The result map is posted to mHandler, which checks the status and
						// reports failures to the page.
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG; 
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				}).start();
				return returnSuccess("OK");
			}
		} catch (Exception e) {
			 return returnError(errStr);
		}
	}
    
    @JavascriptInterface
   	public String wxpay(String wxinfo,String callback) {
		try {
			JSONTokener jsonParser = new JSONTokener(wxinfo);
			JSONObject jsonR = (JSONObject) jsonParser.nextValue();
			BaseUser user = app.getInstance().getLoginuser();
			if (user==null)
				return  returnError("用户未登录");
			else { 
				String userid = user.getCuserid();
				String type = jsonR.optString("type");
				String out_trade_no = jsonR.optString("out_trade_no");
				String partnerid = jsonR.optString("partnerid");
				String prepayid = jsonR.optString("prepayid");
				String wxpaykey = jsonR.optString("wxpaykey");	
				// Succeeds only when appWxpay returns true; otherwise the generic error is
				// returned.
				Boolean wxpayflag =   appWxPayUtil.getInstance().appWxpay(userid, type, out_trade_no, partnerid, prepayid, null, wxpaykey,callback);  
				if (wxpayflag){
					return returnSuccess("OK");
				} else {
					return  returnError(errStr);
				} 
				
			} 
		} catch (Exception e) {
			 return  returnError(errStr);
		} 
   	}
    
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public String copyToClipboard(String text) {
         
        try {
        	 // Uses the clipboard service from the WebView's context, not mContext. The clip label
        	 // is "text".
        	 ClipboardManager cm = (ClipboardManager)app.getInstance().getWebviewcontext().getSystemService(Context.CLIPBOARD_SERVICE);

        	 final ClipData clipData = ClipData.newPlainText("text", text);  
        	 cm.setPrimaryClip(clipData);
      	     return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr); 
		}
        
    } 
    
    @JavascriptInterface
    public String add(String  numS1,String numS2) {
    	try {
			// Operands are parsed as doubles before MathUtil is called, so non-numeric input
			// returns the generic error; sub, mul and div below follow the same pattern.
			Double num1 = Double.parseDouble(numS1);
			Double num2 = Double.parseDouble(numS2);
			return returnSuccess(MathUtil.add(num1, num2)); 
		} catch (Exception e) {
			return returnError(errStr);
		}
	}
    
    @JavascriptInterface
    public String sub(String  numS1,String numS2) {
    	try {
			Double num1 = Double.parseDouble(numS1);
			Double num2 = Double.parseDouble(numS2);
			return returnSuccess(MathUtil.sub(num1, num2)); 
		} catch (Exception e) {
			return returnError(errStr);
		}
	}
    
    @JavascriptInterface
    public String mul(String  numS1,String numS2) {
    	try {
			Double num1 = Double.parseDouble(numS1);
			Double num2 = Double.parseDouble(numS2);
			return returnSuccess(MathUtil.mul(num1, num2)); 
		} catch (Exception e) {
			return returnError(errStr);
		}
	}
    
    
    @JavascriptInterface
    public String div(String  numS1,String numS2,String scaleS) {
    	try {
			Double num1 = Double.parseDouble(numS1);
			Double num2 = Double.parseDouble(numS2);
			// The scale must parse as an integer and is passed unchanged to MathUtil.div.
			Integer scale=Integer.parseInt(scaleS);
			return returnSuccess(MathUtil.div(num1, num2, scale));
		} catch (Exception e) {
			return returnError(errStr); 
		}    
	}
    
    
    @JavascriptInterface
   	public String appLoginWx(String wxlogincallback) {
		try {
			appWxPayUtil.getInstance().appLoginWx(wxlogincallback);       
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr); 
		}  
	}
    
    @JavascriptInterface
   	public String setTitlebarVisiable(String t) {
		try { 
            // Only the exact string "1" shows the title bar. Any other value, including null,
            // hides it.
            if ("1".equals(t)){
            	WelcomeViewPager.setTitlebarVisiable(true);
            }else {
            	WelcomeViewPager.setTitlebarVisiable(false);
            }
            
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr); 
		}  
	}
    
    @JavascriptInterface
	public String login(String cuserid, String userno,String username,String identifier,String usersig) {
		try {
			// The config is loaded before the in-memory user is replaced.
			app.readConfig(mContext); 
			if (app.getInstance().getLoginuser()!=null)
				app.getInstance().setLoginuser(null);
			BaseUser loginuser = new BaseUser();
			loginuser.setCuserid(cuserid);
			loginuser.setUserno(userno);
			loginuser.setUsername(username);
			loginuser.setIdentifier(identifier);
			loginuser.setUsersig(usersig);  
			// The user is set in memory, and the same five fields are written to the config so
			// autologin can restore them after a restart.
			app.getInstance().setLoginuser(loginuser);
			app.writeConfig(mContext, "CUSERID", cuserid);
			app.writeConfig(mContext, "USERNO", userno);
			app.writeConfig(mContext, "USERNAME",username);
			app.writeConfig(mContext, "IDENTIFIER", identifier);
			app.writeConfig(mContext, "USERSIG", usersig);	 
			return returnSuccess("OK");
		} catch (Exception e) { 
			return returnError(errStr); 
		}
    }

    
    @JavascriptInterface
    public String logout() {
		try {
			app.getInstance().setLoginuser(null);
			// Also clears the user's forbid list held by app.
			app.getInstance().setLoginuserForbidList(null);
			app.writeConfig(mContext, "CUSERID", "");
			app.writeConfig(mContext, "USERNO", "");
			app.writeConfig(mContext, "USERNAME", "");
			// TOTPKEY is blanked here as well, although login does not write it.
			app.writeConfig(mContext, "TOTPKEY", "");
			app.writeConfig(mContext, "IDENTIFIER", "");
			app.writeConfig(mContext, "USERSIG", "");
  			// Resets UdpClient's key flag along with the user data.
  			UdpClient.getInstance().setHasKey(false);
  			return returnSuccess("OK");
		} catch (Exception e) { 
			return returnError(errStr); 
		}
    }
    
    
    
    @JavascriptInterface
    public String autologin() {
		try {
			app.readConfig(mContext);
			// The first call that finds the flag at "1" writes "0", so later runs are no longer
			// first runs.
			if (app.isFirstRun.equals("1"))
				app.writeConfig(mContext, "isFirstRun", "0");
			// Restores the saved user only when nobody is logged in and a non-empty CUSERID was
			// loaded from the config.
			if (app.getInstance().getLoginuser()==null&&app.CUSERID.length()>0)
				login( app.CUSERID, app.USERNO,app.USERNAME,app.IDENTIFIER,app.USERSIG);
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr);
		}
	}
    
    
    
    @JavascriptInterface
    
    public String getisFirstRun() {
		try {
			app.readConfig(mContext);
			// Returns the flag as loaded from the config; autologin sets it from "1" to "0".
			return returnSuccess(app.isFirstRun);
		} catch (Exception e) {
			return returnError(errStr);
		}
	} 
    
    /**
     * The generic message that most catch blocks return. As an instance field it is set when the
     * object is built, before any method runs.
     */
    private String errStr="系统错误";
    
    @JavascriptInterface
	public String shareMsg(String url, String msgTitle, String msgText,
			String imgPath) {
    	try {
			// Each null argument leaves its share field unset. The chooser returns at once, and
			// its outcome goes to fixed page functions, not to a callback passed in.
			final OnekeyShare oks = new OnekeyShare();
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();

			// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
			if (msgTitle != null) {
				oks.setTitle(msgTitle);
			}

			// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
			if (url != null) {
				oks.setTitleUrl(url); 
				oks.setUrl(url);
				oks.setSiteUrl(url);
			}

			// text是分享文本，所有平台都需要这个字段
			if (msgText != null) {
				oks.setText(msgText);
			}
		 
			if (imgPath != null) {
				if (imgPath.contains("http://")||imgPath.contains("https://")){
					oks.setImageUrl(imgPath);
				}
				else {
					oks.setImagePath(imgPath);// 本地的路径
				}
							 
			}

			// site是分享此内容的网站名称，仅在QQ空间使用
			oks.setSite(mContext.getString(R.string.app_name));

			// Adds an extra share option whose listener opens the system share chooser.
			Bitmap logo = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.more);
			String label = "更多";  
			View.OnClickListener 
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					// The file is attached as an image stream only when imgPath names an existing
					// file. Otherwise the intent is sent as plain text with the title and message.
					if (imgPath!=null&&!imgPath.equals("")){
						File f = new File(imgPath);
						if (f != null && f.exists() && f.isFile()) {
							intent.setType("image/*");
							Uri u = Uri.fromFile(f);
							intent.putExtra(Intent.EXTRA_STREAM, u);
						} else {
							intent.setType("text/plain");
						}
					}
					else {
						intent.setType("text/plain");
					}
				
					intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
					intent.putExtra(Intent.EXTRA_TEXT, msgText); 
					// The new-task flag lets startActivity launch the chooser even when the
					// context is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(Intent.createChooser(intent,
							"分享到..."));

				}
			};
			// Each share outcome (error, complete, cancel) calls its own fixed function under
			// window.JsInterace. These callbacks use the WebView's context held by app, not
			// mContext.
			oks.setCallback(new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					  ((Activity) app.getInstance().getWebviewcontext()).runOnUiThread( new Runnable() {  
						public void run() {
							final String jsFindData = "javascript:window.JsInterace.shareerrorback()";
							 if (((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1!=null){
								 ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
							 }
						}
				     });
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					 ((Activity) app.getInstance().getWebviewcontext()).runOnUiThread( new Runnable() {  
							public void run() {
								final String jsFindData = "javascript:window.JsInterace.sharesuccessback()";
								 if (((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1!=null){
									 ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
								 } 
							}
					     });
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					((Activity) app.getInstance().getWebviewcontext()).runOnUiThread( new Runnable() {  
						public void run() {
							final String jsFindData = "javascript:window.JsInterace.sharecancleback()";
							 if (((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1!=null){
								 ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
							 }
						}
				     });
				}
			});
			
			oks.setCustomerLogo(logo, label, listener);
			      
			// 启动分享GUI
			oks.show(mContext);
			
			return returnSuccess("OK");
		} catch (Exception e) {
			return returnError(errStr); 
		}
	}
  
	/**
	 * Holds a pending WebView file-chooser callback; it is answered once and then cleared.
	 */
	public static  ValueCallback<Uri> mUploadMsg = null; 
	
	public static  File mPttFile = null;						// 录音文件
    /**
     * During a recording it holds the start timestamp; cancelVoice turns it into elapsed
     * milliseconds and then, on success, whole seconds.
     */
    public static  long mPttRecordTime = 0;						// 录音时长
    
   // 取消时向上传回调返回空值
   	private class ReOnCancelListener implements DialogInterface.OnCancelListener {
   			@Override
   		   public void onCancel(DialogInterface dialogInterface) {
   			    // Sends null so the page's pending upload gets an answer when the dialog is
   			    // cancelled, then clears the field so it is not answered twice.
   			    if (mUploadMsg!=null){
   			    	mUploadMsg.onReceiveValue(null);
   			    	mUploadMsg=null;
   			    }
   		  }
   	 }

}
