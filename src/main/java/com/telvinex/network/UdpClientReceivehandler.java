/*
 * Turns each datagram from UdpClient into an action on the Handler's thread. It decodes the GBK
 * bytes, strips a trailing $_ marker, and parses a JSON array of status, data and type. Forward
 * and forwardback messages become JavaScript calls loaded into the web view. Forward pushes
 * addressed to the logged-in user also raise a notification. Kick shows a forced-logout dialog,
 * and register, ping or unknown types are ignored. The last decoded message stays readable through
 * the getters.
 */
package com.telvinex.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvinex.Util.BaseUser;
import com.telvinex.Util.Constant;
import com.telvinex.Util.PushUtil;
import com.telvinex.javascriptinterface.JsInterace;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UdpClientReceivehandler extends Handler {
	private String receiveInfo;
	private byte[] receiveInfoByte;
	public byte[] getReceiveInfoByte() {
		return receiveInfoByte;
	}

	public String getReceiveInfo() {
		return receiveInfo;
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	@Override
	public void handleMessage(final Message msg) {
		
		Bundle bundle = msg.getData();
		receiveInfoByte = bundle.getByteArray("data");
		try {
			// The encoding name comes from UdpClient. UnsupportedEncodingException is caught at
			// the end of the method.
			receiveInfo = new String(receiveInfoByte,UdpClient.encodetype);
			if(receiveInfo!=null)
			{
				// Example: a payload ending in ]$_ loses its last two characters before JSON
				// parsing.
				if(receiveInfo.endsWith("$_"))
				{
					receiveInfo = receiveInfo.substring(0, receiveInfo.length()-2);
				}
				JSONArray jsonResult;
				JSONTokener jsonParser = new JSONTokener(receiveInfo);
				try {
					// Expected shape is [status, data, type]. Any status other than the string
					// false is processed.
					jsonResult = (JSONArray) jsonParser.nextValue();
					
					if (!jsonResult.getString(0).equals("false")) {
						String datatype = jsonResult.getString(2);
						final String data = jsonResult.getString(1);
						String call = "";
						if(XyjpushDataType.REGISTER.equals(datatype)){
							return;
						} else if (XyjpushDataType.PING.equals(datatype)) {
							return;
						} else if(XyjpushDataType.FORWARDBACK.equals(datatype)){
							call = JsInterace.forward_back.replace("{data}", escapeJsString(data));
						} else if(XyjpushDataType.FORWARD.equals(datatype)){
							try {
								JSONObject jsonData = new JSONObject(data);
								// Only data with both pushid and pushuserid is treated as a push.
								// It is shown only if pushuserid matches the logged-in user;
								// otherwise the whole message is dropped and the page is not
								// called.
								if(jsonData.has("pushid")&&jsonData.has("pushuserid")){
									BaseUser u = app.getInstance().getLoginuser();
									if(u!=null&&(app.getInstance().getLoginuser().getCuserid().equals(jsonData.getString("pushuserid")))){
										jsonData.getString("pushid");
										String pushtitle = app.getInstance().getWebviewcontext().getResources().getString(R.string.app_name);
										String pushinfo = jsonData.getString("pushinfo");
										String pushContent = "";
										// pushinfo may be a JSON object with an optional title and
										// content, or plain text that becomes the content. The
										// title defaults to the app name.
										try {
											JSONObject jsonmsg = new JSONObject(pushinfo);
											if (jsonmsg.has("title")) {
												pushtitle = jsonmsg.getString("title");
											}
											if (jsonmsg.has("content")) {
												pushContent = jsonmsg.getString("content");
											}
										} catch (JSONException e) {
											pushContent = pushinfo;
										}
										PushUtil.PushNotify(pushtitle,pushContent, app.getInstance().getWebviewcontext());
									}else{
										return;
									}
								}
							} catch (Exception e) {
								// If data is not a JSON object or a push field is missing, the raw
								// data is shown under a generic system title and is still passed
								// to the page.
								PushUtil.PushNotify("系统消息",data, app.getInstance().getWebviewcontext());
							}
							call = JsInterace.forward_recv.replace("{data}", escapeJsString(data));
						} else if(XyjpushDataType.KICK.equals(datatype)){
							((Activity) app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The dialog cannot be cancelled. On confirm it clears the
									// login user and the CID upload flag, then sends the web view
									// to the login page with the current URL, URL-encoded, as
									// goby.
									Dialog alertDialog = new AlertDialog.Builder(app.getInstance().getWebviewcontext()).setTitle("提醒").setMessage("您的账号在其他设备登陆，您被迫下线").setNegativeButton("确定",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											app.getInstance().setLoginuser(null);
                                            app.getInstance().setIsCIDupload(false);
											Context mcontext = app.getInstance().getWebviewcontext();
											String currentUrl = ((WelcomeViewPager) mcontext).webshow1.getUrl();
											String jsFindData = "javascript:window.location.href='" + Constant.loginpage+"?goby="+URLEncoder.encode(currentUrl)+"';";
											((WelcomeViewPager) mcontext).webshow1.loadUrl(jsFindData);
										}
									}).create();
									alertDialog.setCancelable(false);
									alertDialog.show();
								}
							});
							// Kick returns here, so no JavaScript callback runs for it.
							return;
						}else
						{
							return;
						}
						final String call2 = call;
						// Empty data skips the web view call. loadUrl is posted through
						// runOnUiThread because the WebView must be used on the UI thread.
						if (data.length() > 0) {
							// 将数据加载到js
							((Activity) app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WelcomeViewPager.webshow1.loadUrl(call2);
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
					// This debug log also runs after a JSON error and shows the stripped payload.
					if(UdpClient.isdebugprint){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String now = sdf.format(new Date());
					Log.i("UdpClientReceivehandler",now+"---"+receiveInfo);
					}
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
}
