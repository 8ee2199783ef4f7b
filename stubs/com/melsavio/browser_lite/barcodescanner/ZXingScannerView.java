/*
 * Replacement for the barcode scanner library's ZXingScannerView (that library isn't served): a
 * camera preview (android.hardware.Camera; Robolectric's camera shadow in tests) whose frames are
 * decoded by the served ZXing library. The first code found goes to the ResultHandler on the main
 * thread; resumeCameraPreview scans again.
 */
package com.melsavio.browser_lite.barcodescanner;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView preview;
    private final ViewFinder viewFinder;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        viewFinder = createViewFinder(context);
        if (viewFinder instanceof View) {
            addView((View) viewFinder);
        }
    }

    protected ViewFinder createViewFinder(Context context) {
        return new ViewFinderView(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Opens the camera and starts the preview on the calling thread, unlike the library, which
     * opens the camera on a background thread.
     */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            // No camera, or no permission for it: nothing to scan.
            camera = null;
            return;
        }
        if (camera == null) {
            return;
        }
        startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Scans again, with this handler for the next result. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        if (camera != null) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            if (preview.getHolder().getSurface() != null && preview.getHolder().getSurface().isValid()) {
                camera.setPreviewDisplay(preview.getHolder());
            }
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            stopCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        if (result == null) {
            // Nothing in this frame: look at the next one.
            camera.setOneShotPreviewCallback(this);
            return;
        }
        final ResultHandler handler = resultHandler;
        resultHandler = null;
        final Result found = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(found);
            }
        });
    }

    /** Decodes the luminance (Y) plane of an NV21 frame, within the view finder when it is laid out. */
    private Result decode(byte[] data, int width, int height) {
        // Frames are decoded as they arrive, without the rotation the library applies to the frame
        // data when the screen is in portrait.
        Rect area = new Rect(0, 0, width, height);
        Rect frame = viewFinder == null ? null : viewFinder.getFramingRect();
        if (frame != null && !frame.isEmpty() && getWidth() > 0 && getHeight() > 0) {
            area.set(frame.left * width / getWidth(), frame.top * height / getHeight(),
                    frame.right * width / getWidth(), frame.bottom * height / getHeight());
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    area.left, area.top, area.width(), area.height(), false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Does nothing in this stub, so the camera preview is not stopped when the surface goes,
     * unlike the library's preview, which stops it here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
