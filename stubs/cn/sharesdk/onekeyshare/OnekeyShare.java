// Stand-in for ShareSDK's one-key share panel (no registry serves the SDK). show() opens a small chooser:
// "分享" hands what was set on to Android's own ACTION_SEND chooser and reports onComplete (onError if it
// cannot start), the custom logo item calls its listener, and cancelling the chooser reports onCancel.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.util.HashMap;

public class OnekeyShare {

	private String title;
	private String titleUrl;
	private String url;
	private String siteUrl;
	private String text;
	private String imageUrl;
	private String imagePath;
	private String site;
	private PlatformActionListener callback;
	private Bitmap logo;
	private String logoLabel;
	private View.OnClickListener logoListener;

	// There is no sign-on step in this stand-in: sharing always goes through the system chooser.
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	// The site name titles the chooser.
	public void setSite(String site) {
		this.site = site;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
		this.logo = logo;
		this.logoLabel = label;
		this.logoListener = listener;
	}

	// Callers may be on the JavaScript bridge thread, so the chooser is shown from the main looper.
	public void show(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showChooser(context);
			}
		});
	}

	private void showChooser(final Context context) {
		final Platform platform = new Platform("SystemShare");
		ArrayAdapter<String> items = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] {"分享", logoLabel}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setCompoundDrawablesWithIntrinsicBounds(position == 1 && logo != null
						? new BitmapDrawable(context.getResources(), logo) : null, null, null, null);
				return item;
			}
		};
		new AlertDialog.Builder(context)
				.setTitle(site)
				.setAdapter(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 1) {
							logoListener.onClick(((AlertDialog) dialog).getListView());
						} else {
							share(context, platform);
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onCancel(platform, 0);
					}
				})
				.show();
	}

	private void share(Context context, Platform platform) {
		Intent send = new Intent(Intent.ACTION_SEND);
		File image = imagePath == null ? null : new File(imagePath);
		if (image != null && image.isFile()) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		} else {
			send.setType("text/plain");
		}
		// The text carries the link and a web image's address, the receiving app shows what it can.
		StringBuilder body = new StringBuilder(text == null ? "" : text);
		String link = url != null ? url : (titleUrl != null ? titleUrl : siteUrl);
		for (String line : new String[] {link, imageUrl}) {
			if (line != null) {
				body.append(body.length() > 0 ? "\n" : "").append(line);
			}
		}
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(chooser);
		} catch (RuntimeException e) {
			callback.onError(platform, 0, e);
			return;
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("title", title);
		res.put("text", body.toString());
		callback.onComplete(platform, 0, res);
	}
}
