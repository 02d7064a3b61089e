package com.telvinex.smartgas;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvinex.Util.BaseUser;
import com.telvinex.custom.XyjWebView;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.network.UdpClient;
import com.telvinex.network.UdpClientReceivehandler;
import com.telvinex.network.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: shared state of the running app and its persisted settings (readConfig/writeConfig).
 */
public class app extends Application {
	private static app instance;
	private static final String CONFIG = "config";

	public static String isFirstRun = "1";
	public static String CUSERID = "";
	public static String USERNO = "";
	public static String USERNAME = "";
	public static String IDENTIFIER = "";
	public static String USERSIG = "";
	public static String TOTPKEY = "";
	public static String MOBILESTARTUPIMGVERSION = "0";
	public static String MOBILESTARTUPIMGPATH = "";
	public static String MOBILEHOMEPATH = "";
	public static String MOBILEFIRSTBOOTPSTH = "";
	public static String MOBILEPATHANDROID = "";
	public static String MOBILEPATHANDROIDVERSION = "";
	public static String MOBILEPATHIPHONE = "";
	public static String MOBILEPATHIPHONEVERSION = "";
	public static boolean blockLoadingNetworkImage = false;

	public boolean isposscan = false;
	private Context webviewcontext;
	private BaseUser loginuser;
	private List<String> loginuserForbidList;
	private boolean isCIDupload = false;
	private WifiManager.MulticastLock multicastlock;
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// the app's one push client
		UdpClient.getInstance().setUdpHandler(new UdpClientReceivehandler());
		if (UdpClient.getInstance().getRecvThread() == null) {
			UdpClient.getInstance().start();
		}
	}

	public static app getInstance() {
		return instance;
	}

	public Context getWebviewcontext() {
		return webviewcontext;
	}

	public void setWebviewcontext(Context webviewcontext) {
		this.webviewcontext = webviewcontext;
	}

	public BaseUser getLoginuser() {
		return loginuser;
	}

	public void setLoginuser(BaseUser loginuser) {
		this.loginuser = loginuser;
	}

	public void setLoginuserForbidList(List<String> loginuserForbidList) {
		this.loginuserForbidList = loginuserForbidList;
	}

	public void setIsCIDupload(boolean isCIDupload) {
		this.isCIDupload = isCIDupload;
	}

	public static void readConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		isFirstRun = sp.getString("isFirstRun", "1");
		CUSERID = sp.getString("CUSERID", "");
		USERNO = sp.getString("USERNO", "");
		USERNAME = sp.getString("USERNAME", "");
		IDENTIFIER = sp.getString("IDENTIFIER", "");
		USERSIG = sp.getString("USERSIG", "");
		TOTPKEY = sp.getString("TOTPKEY", "");
		// UpdateAppManager resets the version to "": it reads as 0, so the next image is fetched
		MOBILESTARTUPIMGVERSION = sp.getString("MOBILESTARTUPIMGVERSION", "");
		if (MOBILESTARTUPIMGVERSION.length() == 0) MOBILESTARTUPIMGVERSION = "0";
		MOBILESTARTUPIMGPATH = sp.getString("MOBILESTARTUPIMGPATH", "");
		MOBILEHOMEPATH = sp.getString("MOBILEHOMEPATH", "");
		MOBILEFIRSTBOOTPSTH = sp.getString("MOBILEFIRSTBOOTPSTH", "");
		MOBILEPATHANDROID = sp.getString("MOBILEPATHANDROID", "");
		MOBILEPATHANDROIDVERSION = sp.getString("MOBILEPATHANDROIDVERSION", "");
		MOBILEPATHIPHONE = sp.getString("MOBILEPATHIPHONE", "");
		MOBILEPATHIPHONEVERSION = sp.getString("MOBILEPATHIPHONEVERSION", "");
	}

	public static void writeConfig(Context context, String key, String value) {
		context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putString(key, value).commit();
		readConfig(context);
	}

	public WifiManager.MulticastLock getMulticastlock() {
		if (multicastlock == null) {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			multicastlock = wifi.createMulticastLock("xyjudp");
		}
		return multicastlock;
	}

	public String getBASEURL() {
		return getString(R.string.defulturl);
	}

	public String getIMEI() {
		String id = null;
		try {
			id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted
		}
		if (id == null) {
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
		if (webviewcontext instanceof Activity) {
			((Activity) webviewcontext).finish();
		}
		Process.killProcess(Process.myPid());
	}

	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static boolean GetNetWorkStatus(Context context) {
		return network.isNetworkConnected(context);
	}

	public static XyjWebView SetWebView(XyjWebView view) {
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		return view;
	}

	public static void addJavascriptInterface(XyjWebView view, AppInterace appInterace) {
		view.addJavascriptInterface(appInterace, "AppInterace");
	}

	public static void SetWebChromeClient(XyjWebView view, WebChromeClient client) {
		view.setWebChromeClient(client);
	}

	public static void SetWebViewClient(XyjWebView view, WebViewClient client) {
		view.setWebViewClient(client);
	}

	// remote debugging of the web views only in a debuggable build
	public static void setWebViewDebugable() {
		WebView.setWebContentsDebuggingEnabled((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
}
