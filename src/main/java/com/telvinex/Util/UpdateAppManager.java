/*
 * Checks a server for a newer build of the app and starts fetching it. getUpdateMsg runs an HTTP
 * GET on the configured version URL in the background, keeps the reply only if it is a JSON
 * object, stores its download path and version in config and compares that version with the
 * installed versionCode. A higher remote version opens a dialog whose confirm button calls
 * showDownloadDialog, which hands the apk URL to DownloadManagerUtil or first asks for
 * permissions. The fields apk_path and update_versionCode carry state from the check to these
 * later steps. A separate task class streams the apk into the public Downloads folder, reports
 * percent progress, then opens the package installer and exits the app.
 */
package com.telvinex.Util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pub.devrel.easypermissions.EasyPermissions;

public class UpdateAppManager {
	private static final int INSTALL_TOKEN = 1;

	private static final String TAG = "Update_log";
	//公共的下载路径--外部存储，需有读取权限
	private static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS+"/";
	/**
	 * Full apk target, the Downloads folder plus the package name plus ".apk"; the download task
	 * writes this path and installApp reads the same one, so both stay in step.
	 */
	private static final String FILE_NAME = FILE_PATH + app.getInstance().getPackageName() + ".apk";

	//检测更新-------------------------------------------------
	private String version_path = app.getInstance().getString(R.string.version_path);//检测版本（设置 version_path）
	private Context context;
	private boolean showNew;//是否提示最新版本
	private String apk_path;//服务器apk路径
	/**
	 * Kept as a double so it compares directly with getCurrentVersion; it is set only in the
	 * check's onPostExecute.
	 */
	private Double update_versionCode;//apk新版本号
	private String update_describe;//新版本描述
	private ProgressDialog progressDialog;

	/**
	 * showNew false gives a quiet check that shows nothing when no newer version exists.
	 */
	public UpdateAppManager(Context context,Boolean showNew_){
		this.context = context;
		showNew= showNew_;
	}

	/**
	 * @return当前应用的版本号
	 */
	private Double getCurrentVersion() {
		// Stays 0.0 if the lookup fails, so any positive remote version then counts as newer.
		Double versionCode = 0.0;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = (double) info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "获取当前版本号出错");
		}
		return versionCode;
	}

	/**
	 * 向服务器发送请求，获取服务器端当前APP版本号等信息
	 */
	public void getUpdateMsg() {
		class CheckUpdateTask extends
				AsyncTask<String, Integer, String> {//执行异步任务 共3个参数AsyncTask<String,Integer,String>
			@Override
			protected String doInBackground(String... params) {
				// Only a non-empty reply is parsed; anything else ends in null, which
				// onPostExecute reports as a failed check.
				String serverjson = HttpProcessor.doHttpGet(params[0]);
				if (serverjson.length() > 0) {
					JSONTokener jsonParser = new JSONTokener(serverjson);

					JSONObject jsonResult = null;
					try {
						// nextValue returns the first JSON value, so a reply that is an array or
						// plain string throws ClassCastException and falls through to null; the
						// object is turned back into a string to reach onPostExecute.
						jsonResult = (JSONObject) jsonParser.nextValue();
						return jsonResult.toString();
					} catch (JSONException | ClassCastException e) { // an error page is no JSON object
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				Log.e(TAG, "异步消息处理反馈--" + result);

				if (result == null || result.length()==0) {
					Toast.makeText(context, "检查更新失败", Toast.LENGTH_LONG).show(); // no reply, or no JSON object
				} else {
					//处理版本
					try {
						JSONObject jsnUpdate= new JSONObject(result);

						// The config keys are written before the fields are read, so a reply whose
						// version isn't numeric still leaves the stored path and version updated
						// when getDouble throws below.
						app.writeConfig(context,"MOBILESTARTUPIMGPATH","");
						app.writeConfig(context,"MOBILESTARTUPIMGVERSION","");
						app.writeConfig(context,"MOBILEPATHANDROID",jsnUpdate.getString("downloadpath"));
						app.writeConfig(context,"MOBILEPATHANDROIDVERSION",jsnUpdate.getString("version"));

						apk_path = jsnUpdate.getString("downloadpath");//服务器apk路径
						// getDouble also accepts a numeric string, so "12" becomes 12.0.
						update_versionCode = jsnUpdate.getDouble("version");//apk新版本号
						Log.e(TAG, "新版本号--" + update_versionCode);
						Log.e(TAG, "新版本描述--\n" + update_describe);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "检查更新失败", Toast.LENGTH_LONG).show(); // no download path or version in the reply
						return;
					}

					// Strictly greater: remote 12.0 against installed 11 shows the dialog, while
					// an equal version takes the up-to-date branch.
					if (update_versionCode > getCurrentVersion()) {
						//判断当前版本号，提示更新
						Log.e(TAG, "提示更新！");
						showNoticeDialog();
					} else {
						Log.e(TAG, "已是最新版本！");
						if (showNew) {
							Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
		CheckUpdateTask task = new CheckUpdateTask();
		task.execute(version_path);
	}

	/**
	 * 提示更新
	 */
	private void showNoticeDialog() {
		// Without a description the message embeds the double, so version 12 shows as 12.0.
		String showtipinfo = (update_describe!=null)?update_describe:"发现新的app版本【"+update_versionCode+"】，请及时更新";
		AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialog)
				.setTitle("检测到新版本！")
				.setMessage(showtipinfo)
				.setNegativeButton("暂不更新",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								showDownloadDialog();
							}
						}).create();

		// Not cancelable, so only the two buttons close the dialog.
		dialog.setCancelable(false);// 设置点击屏幕不会消失
		dialog.show();
	}

	/**
	 * 显示下载对话框
	 */
	public void showDownloadDialog() {
		try {
			// Both permissions must be held before the system download is started.
			String[] perms = {Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			if (EasyPermissions.hasPermissions(context, perms)) {
				//有权限,则执行系统下载文件
				DownloadManagerUtil.getInstance().startDownload(apk_path, app.getInstance().getAppName(context), "正在为您下载更新...", true);
				Toast.makeText(context, "正在后台为您下载更新...", Toast.LENGTH_LONG).show();
			} else {
				//无权限,重新请求权限
				WelcomeViewPager.EasyPermissionsCallback = apk_path;//下载路径
				// The apk URL is left in a static WelcomeViewPager field, and request code 5 goes
				// with the prompt; the cast needs context to be an Activity, otherwise the catch
				// below shows the failure toast.
				EasyPermissions.requestPermissions((Activity) context, "应用正在请求必要的权限，请允许", 5, perms);
			}
		} catch (Exception e) {
			Toast.makeText(context, "下载更新失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 执行URL下载任务
	 */
	private class downloadAsyncTask extends
			AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			Log.e(TAG, "执行至--onPreExecute");
			progressDialog.show();//显示下载进度
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Log.e(TAG, "执行至--doInBackground");
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apk_path);
				conn = (HttpURLConnection) url.openConnection();

				is = conn.getInputStream();
				// The Content-Length value drives both the percentage and the early stop in the
				// loop.
				long fileSize = conn.getContentLength();//根据响应获取文件大小
				File file_path = new File(FILE_PATH);
				if (!file_path.exists()) {
					// mkdir creates only the last directory level.
					file_path.mkdir();
				}
				fos = new FileOutputStream(new File(FILE_NAME));

				byte[] buf = new byte[1024 * 1024 * 1];
				long readLength = 0;//累计下载
				int len = 0;
				int curProgress = 0;
				Log.e(TAG, "执行至--readLength = 0");
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
					readLength += len;
					// Example: 524288 bytes read of 2097152 gives (524288 / 2097152) * 100 = 25.
					curProgress = (int) (((float) readLength / fileSize) * 100);
					Log.e(TAG, "当前下载进度：" + curProgress);
					//更新进度
					publishProgress(curProgress);

					// The loop stops once the declared length is reached instead of waiting for
					// read to return -1.
					if (readLength >= fileSize) {
						Log.e(TAG, "执行至--readLength >= fileLength");
						break;
					}
				}
				fos.flush();
				// 1 marks success; any exception leads to null after the finally block has closed
				// the file, the stream and the connection.
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();//关闭此 HttpURLConnection 以释放已分配的资源。
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.e(TAG, "异步更新进度接收到的值：" + progress[0]);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// Runs whatever the result; installApp returns early when no file exists.
			installApp();
		}
	}

	/**
	 * 安装应用
	 */
	private void installApp() {
		File appFile = new File(FILE_NAME);
		if (!appFile.exists()) {
			return;
		}
		// 跳转到系统的安装页面进行安装
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A file URI with the package-archive MIME type opens the system installer on the
		// downloaded apk.
		intent.setDataAndType(Uri.parse("file://" + appFile.toString()), "application/vnd.android.package-archive");
		context.startActivity(intent);
		// The app exits right after the installer is started.
		killProcess();
	}

	/**
	 * 关闭过程
	 */
	private void killProcess() {
		app.getInstance().exit();
	}

}
