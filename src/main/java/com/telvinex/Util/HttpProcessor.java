/*
 * Sends form-encoded POSTs or plain GETs with 10-second connect and read timeouts, and reads the
 * reply body as UTF-8. Exceptions and non-200 statuses both end in "", so callers see no
 * difference between a failed call and an empty body.
 */
package com.telvinex.Util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls to the backend; both answer the reply's body, or "" when the call fails.
 */
public class HttpProcessor {
	private static final int TIMEOUT = 10000;

	public static String doHttpRequest(String url, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair nvp : params) {
				// Each pair is URL-encoded and the pairs are joined with '&'; a null value becomes
				// empty. For example, ("a b", "x&y") and ("k", null) give "a+b=x%26y&k=".
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(nvp.getValue() == null ? "" : nvp.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			// Closing the stream completes the request body before read asks for the response
			// code.
			os.close();
			return read(conn);
		} catch (Exception e) {
			Log.e("HttpProcessor", "POST " + url + ": " + e);
			return "";
		}
	}

	public static String doHttpGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return read(conn);
		} catch (Exception e) {
			Log.e("HttpProcessor", "GET " + url + ": " + e);
			return "";
		}
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try {
			// Any status other than 200 returns "" without reading the body. The finally block
			// disconnects on every path, including exceptions, which pass on to the caller's
			// catch.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
			is.close();
			return bos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
