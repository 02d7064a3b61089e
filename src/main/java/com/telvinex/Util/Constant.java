package com.telvinex.Util;

import com.google.gson.Gson;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;

import java.util.ArrayList;
import java.util.List;

public class Constant {
	public static final String loginpage = "file:///android_asset/login.html";
	public static final String myinfopage = "file:///android_asset/myinfo.html";
	public static final String blankpage = "about:blank";
	/** pages under this path need a signed-in user */
	public static final String mustloginstr = "mobile/mobileadmin";

	/** the page's callback and input position of the pending PhotoPick */
	public static String PhotoPickcallback = "";
	public static int PhotoPickcallbackPosition = 0;

	/** the UDP push/forward server: settings R.string.forward_server_ip and R.integer.forward_port */
	public static String ForwardServerIp = app.getInstance().getString(R.string.forward_server_ip);
	public static int ForwardPort = app.getInstance().getResources().getInteger(R.integer.forward_port);

	private static String lastDownloadUrl = null;
	private static long lastDownloadTime = 0;
	private static final long DOWNLOAD_INTERVAL = 3000;

	public static String returnSuccess(Object obj) {
		List<Object> returnlist = new ArrayList<Object>();
		returnlist.add("true");
		returnlist.add(obj);
		return new Gson().toJson(returnlist);
	}

	public static String returnError(String errorMessage) {
		List<Object> returnlist = new ArrayList<Object>();
		returnlist.add("false");
		returnlist.add(errorMessage);
		return new Gson().toJson(returnlist);
	}

	/** false for a repeated tap on the same link within DOWNLOAD_INTERVAL ms */
	public static synchronized boolean isCanDownload(String url) {
		long now = System.currentTimeMillis();
		if (url.equals(lastDownloadUrl) && now - lastDownloadTime < DOWNLOAD_INTERVAL) {
			return false;
		}
		lastDownloadUrl = url;
		lastDownloadTime = now;
		return true;
	}
}
