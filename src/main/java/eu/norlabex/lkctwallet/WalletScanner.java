/*
 * Shows the camera preview on a full-screen SurfaceView and decodes QR codes from preview frames
 * with ZXing, returning the first valid address. The camera opens when the surface is created, or
 * on resume with a valid surface. It is released on pause or when the surface is destroyed. A
 * non-null camera field makes open a no-op. Frames are decoded at most once per 160 ms. An
 * optional lkct: prefix is stripped, and text accepted by WalletExtras.valid is returned as the
 * "address" extra.
 */
package eu.norlabex.lkctwallet;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/** Bounded in-process QR scanner for wallet addresses. */
public final class WalletScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  private final QRCodeReader reader = new QRCodeReader();
  private SurfaceView view;
  private Camera camera;
  /**
   * This holds the earliest elapsed-realtime millisecond at which the next frame is decoded.
   */
  private long next;
  /**
   * Once set, no frame is decoded and the camera is not reopened.
   */
  private boolean finished;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    view = new SurfaceView(this);
    view.getHolder().addCallback(this);
    setContentView(view);
  }
  @Override public void surfaceCreated(SurfaceHolder holder) { open(holder); }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
  @Override protected void onPause() { release(); super.onPause(); }
  /**
   * This covers resume while the surface stays valid, and open ignores a second call while a
   * camera is held.
   */
  @Override protected void onResume() { super.onResume(); if (view != null && view.getHolder().getSurface().isValid()) open(view.getHolder()); }

  private void open(SurfaceHolder holder) {
    if (camera != null || finished) return;
    try {
      // Camera.open() returns null without a back-facing camera, and the resulting exception lands
      // in the catch below.
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      List<String> focus = parameters.getSupportedFocusModes();
      if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      Camera.Size best = null;
      // The widest size within 960x720 is chosen, so from 1280x720, 960x720 and 640x480 it picks
      // 960x720. If none fits, the default stays.
      for (Camera.Size size : parameters.getSupportedPreviewSizes())
        if (size.width <= 960 && size.height <= 720 && (best == null || size.width > best.width)) best = size;
      if (best != null) parameters.setPreviewSize(best.width, best.height);
      camera.setParameters(parameters);
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(0, info);
      // The display rotation constant times 90 gives degrees. For a sensor at 90 with rotation 3,
      // 90-270 is -180, and the line below makes that 180.
      int degrees = info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90;
      camera.setDisplayOrientation((degrees + 360) % 360);
      camera.setPreviewDisplay(holder);
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (Exception e) {
      release();
      Toast.makeText(this, WalletExtras.label(this, "Kamera nen\u00ed dostupn\u00e1.",
          "Camera unavailable.", "Kamera nicht verf\u00fcgbar."), Toast.LENGTH_LONG).show();
      finish();
    }
  }

  private void release() {
    if (camera != null) {
      // The callback is cleared before stopping so no frame reaches a released camera.
      camera.setPreviewCallback(null);
      try { camera.stopPreview(); } catch (RuntimeException ignored) {}
      camera.release();
      camera = null;
    }
  }

  @Override public void onPreviewFrame(byte[] data, Camera camera) {
    long now = SystemClock.elapsedRealtime();
    if (finished || data == null || now < next) return;
    // Throttling happens before the costly parameter read and decode.
    next = now + 160;
    Camera.Size size = camera.getParameters().getPreviewSize();
    try {
      // The first width*height bytes are used as luminance over the full frame, unreversed.
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
          new PlanarYUVLuminanceSource(data, size.width, size.height,
          0, 0, size.width, size.height, false)));
      // When no code is found, decode throws a ReaderException subtype, which is ignored until the
      // next frame.
      String text = reader.decode(bitmap).getText().trim();
      // The match ignores case, so "LKCT:" is stripped too.
      if (text.regionMatches(true, 0, "lkct:", 0, 5)) text = text.substring(5);
      if (WalletExtras.valid(text)) {
        // This is set before finish because further preview frames can still arrive.
        finished = true;
        setResult(Activity.RESULT_OK, new Intent().putExtra("address", text));
        finish();
      }
    } catch (ReaderException ignored) {
    } finally { reader.reset(); }
  }
}
