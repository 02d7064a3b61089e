package com.telvinex.Util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * WeChat pay and login through the WeChat SDK (app id: R.string.wx_app_id), the pay result reported to
 * the page, and the device's IP address.
 */
public class appWxPayUtil {
	private static appWxPayUtil instance;

	private String out_trade_no;
	private String callback;

	public static synchronized appWxPayUtil getInstance() {
		if (instance == null) {
			instance = new appWxPayUtil();
		}
		return instance;
	}

	/** false when WeChat is not installed or the request could not be sent; the result comes to WXPayEntryActivity */
	public Boolean appWxpay(String userid, String type, String out_trade_no, String partnerid, String prepayid,
			String noncestr, String wxpaykey, String callback) throws Exception {
		this.out_trade_no = out_trade_no;
		this.callback = callback;
		IWXAPI api = registerWx();
		if (!api.isWXAppInstalled()) {
			return false;
		}
		PayReq req = new PayReq();
		req.appId = app.getInstance().getString(R.string.wx_app_id);
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = noncestr != null ? noncestr : nonce();
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// sign: MD5 of the fields sorted by name as k=v&..., then &key=<merchant key>, upper case
		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("appid", req.appId);
		fields.put("noncestr", req.nonceStr);
		fields.put("package", req.packageValue);
		fields.put("partnerid", req.partnerId);
		fields.put("prepayid", req.prepayId);
		fields.put("timestamp", req.timeStamp);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		sb.append("key=").append(wxpaykey);
		StringBuilder sign = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
			sign.append(String.format("%02X", b));
		}
		req.sign = sign.toString();
		return api.sendReq(req);
	}

	public void appLoginWx(String callback) {
		IWXAPI api = registerWx();
		if (!api.isWXAppInstalled()) {
			callPage(callback, "false", "未安装微信");
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = nonce();
		if (!api.sendReq(req)) {
			callPage(callback, "false", "微信登录请求失败");
		}
	}

	/** WeChat's pay response (errCode 0 = paid, -2 = cancelled), reported to the callback of the last appWxpay */
	public void reportPayResult(int errCode) {
		if (errCode == BaseResp.ErrCode.ERR_OK) {
			callPage(callback, "true", "订单[" + out_trade_no + "]支付成功");
		} else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			callPage(callback, "false", "订单[" + out_trade_no + "]已取消支付");
		} else {
			callPage(callback, "false", "订单[" + out_trade_no + "]未支付成功，请联系客服确认");
		}
	}

	/** the first non-loopback IPv4 address of the device, "" when there is none */
	public static String getAppIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// no interfaces to list (SocketException, or none at all)
		}
		return "";
	}

	private IWXAPI registerWx() {
		String appId = app.getInstance().getString(R.string.wx_app_id);
		IWXAPI api = WXAPIFactory.createWXAPI(app.getInstance(), appId, true);
		api.registerApp(appId);
		return api;
	}

	private static String nonce() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void callPage(String callback, String flag, String message) {
		List<String> list = new ArrayList<String>();
		list.add(flag);
		list.add(message);
		final String jsFindData = "javascript:window." + callback + "('" + new Gson().toJson(list) + "')";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (WelcomeViewPager.webshow1 != null) {
					WelcomeViewPager.webshow1.loadUrl(jsFindData);
				}
			}
		});
	}
}
