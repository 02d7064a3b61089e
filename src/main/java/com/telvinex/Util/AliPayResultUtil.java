package com.telvinex.Util;

import java.util.Map;

/**
 * The reply map of an Alipay payV2 call: resultStatus ("9000" = paid), result (the signed result string), memo.
 */
public class AliPayResultUtil {
	private String resultStatus;
	private String result;
	private String memo;

	public AliPayResultUtil(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
