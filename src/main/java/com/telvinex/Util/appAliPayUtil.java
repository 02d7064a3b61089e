package com.telvinex.Util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The Alipay order being paid, and the check with the backend once Alipay answers "paid":
 * the app trusts only the backend's record of the order, then tells the page through its callback.
 */
public class appAliPayUtil {
	/** false: the sandbox, as no merchant account of the production Alipay is set up for this build */
	public static boolean isOnline = false;

	public int queryTimes = 5;
	public long queryPause = 2000;

	private static appAliPayUtil instance;

	private String userid;
	private String type;
	private String out_trade_no;
	private String callback;

	public static synchronized appAliPayUtil getInstance() {
		if (instance == null) {
			instance = new appAliPayUtil();
		}
		return instance;
	}

	public void setAlipayInfo(String userid, String type, String out_trade_no, String callback) {
		this.userid = userid;
		this.type = type;
		this.out_trade_no = out_trade_no;
		this.callback = callback;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getCallback() {
		return callback;
	}

	/** asks the backend (Alipay/queryPayResult) up to queryTimes times, queryPause apart, until it answers ["true", ...] */
	public void doQueryPayRLoop() {
		final String useridT = userid;
		final String typeT = type;
		final String tradeNo = out_trade_no;
		final String callbackT = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("xyjJspname", "Alipay"));
				nvps.add(new BasicNameValuePair("xyjid", "queryPayResult"));
				nvps.add(new BasicNameValuePair("userid", useridT));
				nvps.add(new BasicNameValuePair("type", typeT));
				nvps.add(new BasicNameValuePair("out_trade_no", tradeNo));
				boolean paid = false;
				for (int i = 0; i < queryTimes && !paid; i++) {
					if (i > 0) {
						try {
							Thread.sleep(queryPause);
						} catch (InterruptedException e) {
							break;
						}
					}
					try {
						JSONArray reply = new JSONArray(HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), nvps));
						paid = "true".equals(reply.getString(0));
					} catch (Exception e) {
						// no reply or not a JSON array: ask again
					}
				}
				List<String> list = new ArrayList<String>();
				if (paid) {
					list.add("true");
					list.add("订单[" + tradeNo + "]支付成功");
				} else {
					list.add("false");
					list.add("订单[" + tradeNo + "]未支付成功，请联系客服确认");
				}
				final String jsFindData = "javascript:window." + callbackT + "('" + new Gson().toJson(list) + "')";
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (WelcomeViewPager.webshow1 != null) {
							WelcomeViewPager.webshow1.loadUrl(jsFindData);
						}
					}
				});
			}
		}).start();
	}
}
