/*
 * Plays one voice message at a time through a single static player. When playback ends, it calls
 * the named function in the main web page with the message's position, e.g. callback onEnd and
 * position 3 run onEnd('3').
 */
package com.telvinex.Util;

import android.app.Activity;
import android.media.MediaPlayer;

import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import java.io.IOException;

//播放语音消息,播完后回调页面 callback('position');新的播放会停掉上一条
public class PttMedia {
	private static MediaPlayer mediaPlayer;

	public static synchronized void DisplayPttMsg(String path, final String position, final String callback) throws IOException {
		// Releasing the old player stops any message still playing before the new one starts.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		player.setDataSource(path);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (PttMedia.class) {
					mp.release();
					// The field is cleared only if no newer message has replaced this player
					// meanwhile.
					if (mediaPlayer == mp) {
						mediaPlayer = null;
					}
				}
				((Activity) app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WelcomeViewPager.webshow1.loadUrl("javascript:" + callback + "('" + position + "')");
					}
				});
			}
		});
		// prepare is synchronous, so the calling thread waits until the file is ready. Failures
		// reach the caller as IOException.
		player.prepare();
		player.start();
	}
}
