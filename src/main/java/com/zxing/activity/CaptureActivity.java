/*
 * Opens the camera while the activity is in front, shows its preview on the layout's surface view
 * and hands each preview frame to a ZXing reader. The first frame that decodes ends the activity
 * with the text and the caller's "callback" extra. onResume opens the camera and onPause releases
 * it, while the surface callbacks keep hasSurface, so whichever of onResume or surfaceCreated
 * comes second starts the preview. Frames that hold no code are dropped, and the reader is reset
 * after every frame.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telvinex.smartgas.R;

/**
 * Scans a QR code or barcode from the camera preview. Returns RESULT_OK with the extras "result"
 * (the decoded text) and "callback" (as it was given).
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; startPreview needs both this surface
	 * and an open camera.
	 */
	private boolean hasSurface = false;
	/**
	 * One reader serves every frame: decodeWithState keeps the readers it sets up, and the finally
	 * block resets it after each frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is set only when the device lists it; getSupportedFocusModes may
			// return null, hence the null check before contains.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Turns only the on-screen preview to portrait; the bytes given to onPreviewFrame keep
			// the sensor's orientation.
			camera.setDisplayOrientation(90);
			// When the surface already exists, surfaceCreated has run before the camera was open,
			// so the preview must start here.
			if (hasSurface) {
				startPreview();
			}
		} catch (Exception e) {
			Log.e("CaptureActivity", e.toString());
			releaseCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("CaptureActivity", e.toString());
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				// The callback is cleared before stopping so no frame reaches a released camera;
				// camera is nulled even when release throws, so it is never released twice.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				Log.e("CaptureActivity", e.toString());
			}
			camera = null;
		}
	}

	//预览帧(NV21): 前 width*height 字节是亮度,交给 zxing 解码;没找到码就等下一帧
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame (left 0, top 0, full width and height), not mirrored; a
		// 640x480 preview gives 307200 luminance bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// Throws NotFoundException when the frame holds no code; that case is caught below and
			// the next frame is tried.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			intent.putExtra("callback", getIntent().getStringExtra("callback"));
			setResult(RESULT_OK, intent);
			// Releasing before finish stops further frames, so the result is set only once.
			releaseCamera();
			finish();
		} catch (NotFoundException e) {
			// 等下一帧
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This can come before or after onResume; startPreview returns at once while the camera is
		// still null.
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
