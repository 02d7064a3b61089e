/*
 * Downloads an image on a new thread into a named subfolder of the public Pictures folder. It then
 * asks the media scanner to index the file and reports the outcome as a toast on the main thread.
 */
package com.telvinex.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//把网络图片保存到相册: Pictures/<dirName>/<fileName>.<扩展名>
public class ImgDonwloadUtil {

	public static void donwloadImg(final Context context, final String imgurl, final String dirName, final String fileName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
				// The mkdirs result is not checked; if the folder cannot be made, opening the file
				// fails inside save, which reports failure.
				dir.mkdirs();
				final File file = new File(dir, fileName + "." + getExt(imgurl));
				boolean ok = save(imgurl, file);
				if (ok) {
					// The scan request is sent only after a complete save.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				}
				final String msg = ok ? "图片已保存至" + file.getPath() : "图片保存失败";
				// A Toast needs a looper thread, so the message is posted to the main looper from
				// the worker.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	private static boolean save(String imgurl, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imgurl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A non-200 status returns before the file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			// A failed transfer deletes the partly written file.
			file.delete();
			return false;
		}
	}

	//取网址文件名的扩展名(如 png),没有时用 jpg
	private static String getExt(String imgurl) {
		String path = Uri.parse(imgurl).getPath();
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		// For example, the path /img/logo.PNG gives "png". A name without a dot, or an extension
		// of more than five characters or with other symbols, gives "jpg".
		return ext.matches("[a-z0-9]{1,5}") ? ext : "jpg";
	}
}
