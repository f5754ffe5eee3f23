/*
 * The native QR scanner that MainActivity.openScanner starts. It shows the camera preview, reads
 * QR codes from the preview frames with ZXing and returns the text as the extra "text" with
 * RESULT_OK. The button, a refused camera permission or a missing camera return "manual" = true,
 * so the page turns to its typed form instead.
 */
package ru.zaldaza.kidcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Сканер QR-кода подключения. */
public class ScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Request code for the camera prompt; onRequestPermissionsResult ignores answers that carry
     * any other code.
     */
    private static final int REQ_CAMERA = 1;

    /**
     * One reader serves every preview frame, and the finally block in onPreviewFrame resets it
     * after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView preview;
    /**
     * Non-null only between a successful startCamera and stopCamera, so startCamera uses it as the
     * guard against opening twice.
     */
    private Camera camera;
    /**
     * The preview needs both an open camera and a created surface; whichever of startCamera and
     * surfaceCreated comes second calls showPreview.
     */
    private boolean surfaceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button manual = new Button(this);
        manual.setText("Ввести код вручную");
        manual.setOnClickListener(v -> finishManual());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = 48;
        root.addView(manual, lp);
        setContentView(root);
        // Without permission the camera is not opened here: a grant reaches startCamera through
        // onRequestPermissionsResult, and an existing grant reaches it through onResume.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (req != REQ_CAMERA) return;
        // Без разрешения камеры остаётся только ввод кода руками.
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) finishManual();
        else startCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released before the activity leaves the foreground, and onResume opens it
        // again.
        stopCamera();
        super.onPause();
    }

    private void startCamera() {
        // isFinishing stops a camera from being opened after a result has already been set.
        if (camera != null || isFinishing()) return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            // Camera.open throws when the camera is busy and returns null when there is no back
            // camera; both cases fall back to manual entry.
            camera = null;
        }
        if (camera == null) {
            finishManual(); // камеры нет или она занята
            return;
        }
        // Turns only the on-screen preview for portrait; the frame bytes passed to onPreviewFrame
        // are not rotated.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceReady) showPreview();
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            finishManual();
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        // The callback is cleared first so that no frame is delivered to a camera that is being
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; }

    /** Кадр предпросмотра в NV21: яркость — первые width×height байт. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can still arrive after a decode has called finish; this check keeps the first
        // result as the only one set.
        if (data == null || isFinishing()) return;
        // The whole frame is the crop area; at 640×480 the decoder reads the first 307200 bytes,
        // which are the Y plane.
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("text", text));
            finish();
        } catch (ReaderException | IllegalArgumentException e) {
            // в кадре нет кода — ждём следующий
        } finally {
            reader.reset();
        }
    }

    private void finishManual() {
        // The "manual" extra marks a deliberate switch, unlike the Back key, which returns
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED, new Intent().putExtra("manual", true));
        finish();
    }
}
