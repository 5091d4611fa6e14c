/*
 * Opens the camera on a preview surface and tries to decode each preview frame as a QR code until
 * one succeeds. Whichever of onResume or surfaceCreated finds the surface ready opens the camera,
 * with hasSurface tracking that state, and onPause releases it. The first decoded text is stored
 * in AppData, and then the activity returns RESULT_OK and closes. Callers read the text from
 * AppData, not from the result Intent.
 */
package com.example.qr_codescan;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.example.classes.AppData;
import com.example.textapp.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：从相机预览帧中识别二维码，识别到后把内容存入
 * AppData.setSuperviseCode，返回 RESULT_OK 并关闭
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed. This lets onResume after a pause reopen
	 * the camera at once on a surface that still exists.
	 */
	private boolean hasSurface = false;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mipca_capture);
		Log.i("MipcaActivityCapture", "MipcaActivityCapture->onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		// 预览界面已创建时直接打开相机，否则等 surfaceCreated
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The preview callback is cleared before stopping so no frame reaches onPreviewFrame
		// during release. The field is nulled so the next resume opens the camera again.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Rotates only the on-screen preview for portrait use; the frame bytes given to
			// onPreviewFrame are not rotated.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure while opening or configuring shows a toast and closes with no result
			// set, so callers get a non-OK result code.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "打开相机失败！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps one camera start per surface lifetime even if onResume registered the
		// callback more than once.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	// 预览帧为 NV21 格式，其前 width*height 字节即亮度数据
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Detaching first stops later frames from being decoded again while the activity
			// finishes.
			cam.setPreviewCallback(null);
			((AppData) getApplication()).setSuperviseCode(text);
			setResult(RESULT_OK);
			finish();
		} catch (ReaderException e) {
			// 本帧未识别到二维码，等待下一帧
		} finally {
			// Runs after every frame, decoded or not, so the reader starts each frame with no
			// state left from the last one.
			reader.reset();
		}
	}
}
