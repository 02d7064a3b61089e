/*
 * Builds camera and video capture intents that write into the app's external Pictures folder. It
 * also resolves the path of a captured or picked file, shrinks images into a size-limited JPEG,
 * and draws barcodes and QR codes as bitmaps. Capture shares static state between two steps:
 * takeBigPicture or takeMovie records the target in capturepath or moviepath, and retrievePath
 * returns that same path when the camera finishes. The intent must therefore be built before its
 * result is read. Picked content is copied into the same folder, and CompressIMG writes its output
 * there too.
 */
package com.telvinex.Util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.telvinex.smartgas.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageUtil {
	//拍照、录像的保存路径(takeBigPicture/takeMovie 时生成)
	public static String capturepath = null;
	/**
	 * Each field holds only the latest request; building a second capture intent before the first
	 * result arrives replaces the path.
	 */
	public static String moviepath = null;

	private static final int MAX_SIDE = 1280; //压缩后图片的最长边

	//图片、视频目录: 应用的外部文件目录 Pictures/
	public static String getDirPath() {
		// Captures, copies of picked files and compressed images all land in this one folder.
		return app.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/";
	}

	//拍照,照片写到 capturepath
	public static Intent takeBigPicture() {
		capturepath = getDirPath() + "IMG_" + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes straight into this file. The write grant lets it open the content
		// Uri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(capturepath));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	//录像,视频写到 moviepath
	public static Intent takeMovie() {
		moviepath = getDirPath() + "VID_" + System.currentTimeMillis() + ".mp4";
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(moviepath));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	//相机应用写文件用的 content:// 地址(file:// 地址在 Android 7 以上不能交给别的应用)
	private static Uri getFileUri(String path) {
		// Needs a FileProvider registered under this authority whose paths include getDirPath();
		// otherwise getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(app.getInstance(), app.getInstance().getPackageName() + ".fileprovider", new File(path));
	}

	//取得选取或拍摄的文件路径; content:// 的内容复制到 getDirPath() 下
	public static String retrievePath(Context context, Intent sourceIntent, Intent data) throws IOException {
		String action = sourceIntent == null ? null : sourceIntent.getAction();
		// Capture results are recognised by the intent that started them rather than by the
		// returned data, since with EXTRA_OUTPUT the camera may return no data.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			return capturepath;
		}
		if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
			return moviepath;
		}
		Uri uri = data.getData();
		// A file Uri already names a readable path and is returned as it is.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The extension comes from the content's MIME type, e.g. image/png gives png. An unknown
		// type falls back to jpg.
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
		File file = new File(getDirPath(), "PICK_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("无法读取文件: " + uri);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed even if copying fails; the exception then reaches the caller
			// and the partial copy stays on disk.
			in.close();
			out.close();
		}
		return file.getPath();
	}

	//按比例缩小并压缩成 JPEG,返回新文件路径;失败返回 ""
	public static String CompressIMG(String path) {
		if (path == null || !new File(path).isFile()) { //进程被回收后 capturepath 为 null
			return "";
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode reads the width and height without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return "";
		}
		int sample = 1;
		// Doubles the sample while a halved long side would still reach MAX_SIDE. For 4000x3000:
		// 4000/2 = 2000 gives sample 2, then 4000/4 = 1000 stops, so the image decodes at
		// 2000x1500.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) {
			return "";
		}
		// Continuing the example, 1280/2000 = 0.64 scales the image to 1280x960. An image already
		// within 1280 keeps its size but is still re-encoded.
		float scale = (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
			bmp.recycle();
			bmp = scaled;
		}
		// The name is derived from the source file, so compressing the same file twice overwrites
		// the earlier result.
		File out = new File(getDirPath(), "compress_" + new File(path).getName());
		try {
			FileOutputStream fos = new FileOutputStream(out);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (IOException e) {
			return "";
		} finally {
			bmp.recycle();
		}
		return out.getPath();
	}

	//条形码 CODE_128
	public static Bitmap generateBarcodeBitmap(String content, int width, int height) throws WriterException {
		return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height));
	}

	//二维码(高容错,中间可放 logo)
	public static Bitmap generateQrcodeBitmap(String content, int width, int height) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Level H lets the code survive about 30% of damaged modules, which is what allows
		// addLogoToBitmap to cover the centre.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// Keeps a quiet border of one module around the code.
		hints.put(EncodeHintType.MARGIN, 1);
		return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints));
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels are stored row by row at index y*w+x, the layout setPixels expects with
				// stride w.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP produces a single line with no newlines inside the string.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	//logo 画在二维码中央,边长为二维码的 1/5
	public static Bitmap addLogoToBitmap(Bitmap qr, Bitmap logo) {
		int w = qr.getWidth();
		int h = qr.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(qr, 0, 0, null);
		int lw = w / 5;
		int lh = h / 5;
		// The logo is stretched into the middle fifth; a 500x500 code gets a 100x100 logo spanning
		// (200,200) to (300,300).
		canvas.drawBitmap(logo, null, new Rect((w - lw) / 2, (h - lh) / 2, (w + lw) / 2, (h + lh) / 2), null);
		return out;
	}
}
