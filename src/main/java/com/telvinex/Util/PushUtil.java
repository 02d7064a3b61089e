/*
 * Shows each push message as its own notification; tapping it brings up the welcome activity.
 */
package com.telvinex.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telvinex.smartgas.R;
import com.telvinex.startopening.WelcomeViewPager;

//推送消息显示为通知,点击打开应用
public class PushUtil {
	private static final String CHANNEL_ID = "push";
	private static int notifyId = 0;

	public static void PushNotify(String title, String content, Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists has no further effect, so this runs on
			// every push.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息推送", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int id;
		synchronized (PushUtil.class) {
			// Incremented under the lock, so each notification gets a new id. The same number is
			// used as the request code, so each PendingIntent stays separate. The counter starts
			// again at 1 when the process restarts.
			id = ++notifyId;
		}
		Intent intent = new Intent(context, WelcomeViewPager.class);
		// SINGLE_TOP reuses the activity if it is already on top instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		manager.notify(id, builder.build());
	}
}
