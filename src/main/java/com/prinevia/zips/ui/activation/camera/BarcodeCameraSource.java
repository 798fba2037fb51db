package com.prinevia.zips.ui.activation.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and hands its frames to the detector on a background thread. A frame
 * that arrives while the previous one is still being decoded is dropped.
 */
@SuppressWarnings("deprecation")
public class BarcodeCameraSource {
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private String flashMode;
    private String focusMode;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30f;

    private Camera camera;
    private Camera.Size previewSize;
    private HandlerThread frameThread;
    private Handler frameHandler;
    private boolean decoding;

    private BarcodeCameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera facing the chosen way and starts the preview on the given surface.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        camera = openCamera();
        Camera.Parameters parameters = camera.getParameters();
        previewSize = closestSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        previewSize = camera.getParameters().getPreviewSize();

        frameThread = new HandlerThread("BarcodeCameraSource");
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        final int width = previewSize.width;
        final int height = previewSize.height;
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera previewCamera) {
                onFrame(data, previewCamera, width, height);
            }
        });
        int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    private void onFrame(final byte[] data, final Camera previewCamera, final int width, final int height) {
        synchronized (this) {
            if (decoding || frameHandler == null) {
                previewCamera.addCallbackBuffer(data);
                return;
            }
            decoding = true;
        }
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .build());
                } finally {
                    synchronized (BarcodeCameraSource.this) {
                        decoding = false;
                        if (camera == previewCamera) {
                            previewCamera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        });
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                Camera opened = Camera.open(id);
                if (opened != null) {
                    return opened;
                }
            }
        }
        throw new IOException("No camera facing " + facing);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /** Camera fps ranges are in thousandths of a frame per second. */
    private int[] closestFpsRange(List<int[]> ranges) {
        int wanted = (int) (requestedFps * 1000f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Zooms by a pinch's scale factor: 2 moves the zoom up by the whole zoom range, 0.5 down by half.
     */
    public synchronized void zoom(float scale) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int max = parameters.getMaxZoom();
        int zoom = Math.round(parameters.getZoom() + (scale - 1f) * max);
        parameters.setZoom(Math.max(0, Math.min(max, zoom)));
        camera.setParameters(parameters);
    }

    /**
     * Stops the preview and closes the camera; start can open it again.
     */
    public synchronized void stop() {
        if (frameThread != null) {
            frameThread.quit();
            frameThread = null;
            frameHandler = null;
        }
        decoding = false;
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and releases the detector for good.
     */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final BarcodeCameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new BarcodeCameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public BarcodeCameraSource build() {
            return source;
        }
    }
}
