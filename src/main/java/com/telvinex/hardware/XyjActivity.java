/*
 * Base activity that answers a web page's file-chooser request with a list of capture options and
 * routes activity results to hook methods. openFileChooserCallBack keeps the page's upload
 * callback and the launched intent in static fields and starts the chosen activity with request
 * code 2, 3 or 4. onActivityResult then passes that code's result to the matching hook. The hooks
 * are empty here, and a subclass overriding them receives the result intent.
 */
package com.telvinex.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import com.telvinex.Util.ImageUtil;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.XyjWebChromeClient;

import java.io.File;

public class XyjActivity extends Activity implements XyjWebChromeClient.OpenFileChooserCallBack {
	/**
	 * These fields are static, so the pending callback and intent are shared by every instance of
	 * this activity type.
	 */
	public static Intent mSourceIntent = null;
	public static ValueCallback<Uri> mUploadMsg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes other than 1 to 4 fall through the switch and are ignored.
		switch (requestCode) {
		case 1: // 扫码
			OnScanAfter(data);
			break;
		case 2:
			OnChooseAfter(data);
			break;
		case 3:
			OnCaptureAfter(data);
			break;
		case 4:
			OnMovieAfter(data);
			break;
		}
	}

	public void OnScanAfter(Intent data) {
	}

	public void OnChooseAfter(Intent data) {
	}

	public void OnCaptureAfter(Intent data) {
	}
	
	public void OnMovieAfter(Intent data){
		
	}
	
	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
		try {
			XyjActivity.mUploadMsg = uploadMsg;
			fixDirPath();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setOnCancelListener(new ReOnCancelListener());
			// Item positions map to request codes: 0 opens the image gallery (2), 1 the
			// ImageUtil.takeBigPicture intent (3), and 2 the ImageUtil.takeMovie intent (4).
			alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                if (which == 0) {

	                    XyjActivity.mSourceIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                    startActivityForResult(XyjActivity.mSourceIntent, 2);

	                } else if (which == 1) {

	                	XyjActivity.mSourceIntent = ImageUtil.takeBigPicture();
	                	startActivityForResult(XyjActivity.mSourceIntent, 3);

	                }else if(which==2){
	                	XyjActivity.mSourceIntent = ImageUtil.takeMovie();
	                	startActivityForResult(XyjActivity.mSourceIntent, 4);
	                }
	            }
	        });
			alertDialog.show();
		} catch (Exception ex) {
			// Any failure while building or showing the list is only logged, and mUploadMsg stays
			// set.
			Log.e("openFileChooserCallBack", ex.toString());
		}
	}

	// 确保图片目录存在
	private void fixDirPath() {
		String path = ImageUtil.getDirPath();
		File file = new File(path);
		if (!(file.exists())) {
			file.mkdirs();
		}
	}

	private class ReOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			// Cancelling the list answers the pending upload with null and clears it, so the
			// page's request is not left waiting.
			if (mUploadMsg != null) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}

		}
	}
}
