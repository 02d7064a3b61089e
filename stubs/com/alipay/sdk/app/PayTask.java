// Stand-in for the Alipay SDK's PayTask (no registry serves the SDK). No payment can be made here, so payV2
// answers like an order the user left unpaid (resultStatus "6001"), in the SDK's reply form (resultStatus,
// result, memo). Only a test may make it answer paid ("9000"), through setPaidForTest.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {

	private static boolean paidForTest = false;

	// Finds out_trade_no in the order string, as a k=v field or inside the biz_content JSON.
	private static final Pattern OUT_TRADE_NO = Pattern.compile("out_trade_no\"?\\s*[=:]\\s*\"?([^\"&,}]+)");

	public PayTask(Activity activity) {
	}

	// For tests only: nothing in the app calls this.
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	// showLoading is not used: the answer comes at once, with nothing to wait for.
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		String env = EnvUtils.isSandbox() ? "沙箱环境" : "正式环境";
		if (!paidForTest) {
			result.put("resultStatus", "6001");
			result.put("result", "");
			result.put("memo", "用户中途取消（" + env + "）");
			return result;
		}
		String order = orderInfo;
		try {
			order = URLDecoder.decode(orderInfo, "UTF-8");
		} catch (Exception e) {
			// not URL-encoded: search it as it is
		}
		Matcher m = OUT_TRADE_NO.matcher(order);
		Map<String, String> response = new HashMap<String, String>();
		response.put("out_trade_no", m.find() ? m.group(1) : "");
		response.put("trade_status", "TRADE_SUCCESS");
		result.put("resultStatus", "9000");
		result.put("result", new JSONObject(response).toString());
		result.put("memo", "支付成功（" + env + "）");
		return result;
	}
}
