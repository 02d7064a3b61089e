/*
 * Hands a URL to the system download manager, which saves the file under the public Downloads
 * folder. When autoinstall is set, it waits for that download's completion broadcast and then
 * opens the package installer on the result. The singleton keeps no state; each call builds its
 * own request and receiver.
 */
package com.telvinex.Util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

import com.telvinex.smartgas.app;

//系统下载管理器下载文件到公共 Download 目录;autoinstall 时下载完成后打开安装界面
public class DownloadManagerUtil {
	private static DownloadManagerUtil instance;

	public static synchronized DownloadManagerUtil getInstance() {
		if (instance == null) {
			instance = new DownloadManagerUtil();
		}
		return instance;
	}

	public void startDownload(String url, String title, String desc, boolean autoinstall) {
		final Context context = app.getInstance();
		final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(title);
		request.setDescription(desc);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file name is guessed from the URL alone, so two URLs ending in the same name target
		// the same file.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
		final long downloadId = manager.enqueue(request);
		if (!autoinstall) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Completion broadcasts arrive for every download in the system, so only the one
				// matching this id is handled. The receiver stays registered until its own id
				// arrives.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
					return;
				}
				context.unregisterReceiver(this);
				Uri apk = manager.getUriForDownloadedFile(downloadId);
				if (apk == null) { //下载失败
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(apk, "application/vnd.android.package-archive");
				// NEW_TASK is required to start an activity from the application context. The read
				// grant lets the installer open the content Uri of the downloaded file.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(install);
			}
		};
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
