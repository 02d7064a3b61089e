/*
 * Uploads one file with optional text fields as a multipart/form-data POST on a new thread, and
 * reports progress and outcome to a listener. The body is written by hand: one part per parameter,
 * then the file part, then the closing boundary. The server's JSON array reply decides between the
 * success code and the server-error code. The shared instance holds a single listener, which each
 * upload captures when it starts.
 */
package com.telvinex.Util;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

//multipart/form-data 上传文件;服务器返回 ["true", 服务器路径] 或 ["false", 错误信息]
public class UploadUtil {
	/**
	 * Codes passed to onUploadDone: 1 carries the server path, 2 a missing file, 3 any network,
	 * status or reply failure with a message.
	 */
	public static final int UPLOAD_SUCCESS_CODE = 1;
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	public static final int UPLOAD_SERVER_ERROR_CODE = 3;

	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	private static UploadUtil uploadUtil;
	private OnUploadProcessListener onUploadProcessListener;

	public interface OnUploadProcessListener {
		void initUpload(int fileSize);
		void onUploadProcess(int uploadSize);
		/**
		 * All three callbacks run on the upload thread, not the main thread.
		 */
		void onUploadDone(int responseCode, String message);
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	//在后台线程上传;结果经监听器的 onUploadDone 报告
	public void uploadFile(final String filePath, final String fileKey, final String requestURL, final Map<String, String> params) {
		// Captured now, so setting another listener later does not redirect the callbacks of an
		// upload already running.
		final OnUploadProcessListener listener = onUploadProcessListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(filePath, fileKey, requestURL, params, listener);
			}
		}).start();
	}

	private void toUploadFile(String filePath, String fileKey, String requestURL, Map<String, String> params, OnUploadProcessListener listener) {
		// A null path becomes "", which is not a file, so it is reported as missing.
		File file = new File(filePath == null ? "" : filePath);
		if (!file.isFile()) {
			listener.onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		// A random UUID as boundary is practically never found inside the file bytes.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					// The blank line separates the part headers from the value; values are written
					// as they are, without escaping.
					sb.append(LINE_END).append(entry.getValue()).append(LINE_END);
				}
			}
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END).append(LINE_END);
			out.write(sb.toString().getBytes("UTF-8"));

			listener.initUpload((int) file.length());
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			int uploaded = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				uploaded += len;
				// Progress is the running total of bytes sent, e.g. a 20000-byte file reports
				// 8192, 16384, then 20000.
				listener.onUploadProcess(uploaded);
			}
			in.close();
			// The leading CRLF ends the file data, and the boundary followed by "--" marks the end
			// of the body.
			out.write((LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			out.close();

			// Asking for the code sends the request and waits for the server's reply.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + code);
				return;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((len = is.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			is.close();
			JSONArray result = new JSONArray(body.toString("UTF-8"));
			// A reply whose first element is "true" reports success with its second element as the
			// server path; any other first element passes the second element on as the error.
			if ("true".equals(result.getString(0))) {
				listener.onUploadDone(UPLOAD_SUCCESS_CODE, result.getString(1));
			} else {
				listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, result.getString(1));
			}
		} catch (IOException e) {
			listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：" + e.getMessage());
		} catch (JSONException e) {
			// Covers a body that is not a JSON array or has fewer than two elements.
			listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：服务器返回数据错误");
		}
	}
}
