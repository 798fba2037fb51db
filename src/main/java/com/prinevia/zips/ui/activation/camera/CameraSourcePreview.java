package com.prinevia.zips.ui.activation.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview of a BarcodeCameraSource. The source starts once both start() was
 * called and the preview surface exists; the preview fills the view, cropped to the camera's
 * aspect ratio.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private BarcodeCameraSource cameraSource;
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    stop();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(BarcodeCameraSource source) throws IOException {
        if (source == null) {
            stop();
        }
        cameraSource = source;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
            requestLayout();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        Camera.Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        if (size == null || width == 0 || height == 0) {
            surfaceView.layout(0, 0, width, height);
            return;
        }
        // The camera's landscape size is shown in portrait, so width and height swap.
        float scale = Math.max(width / (float) size.height, height / (float) size.width);
        int childWidth = Math.round(size.height * scale);
        int childHeight = Math.round(size.width * scale);
        int x = (width - childWidth) / 2;
        int y = (height - childHeight) / 2;
        surfaceView.layout(x, y, x + childWidth, y + childHeight);
    }
}
