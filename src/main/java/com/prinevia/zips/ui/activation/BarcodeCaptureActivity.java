/*
 * Scans QR codes with the camera and passes each detection to BarcodeResultRunnable on the UI
 * thread. A BarcodeDetector limited to QR codes sends results through a MultiProcessor to trackers
 * built by BarcodeTrackerFactory, which is given this activity as its listener. The detector
 * drives a BarcodeCameraSource, which CameraSourcePreview starts in onResume and stops in onPause.
 * The camera permission decides the setup path, and a refused request ends the activity with
 * result code 16. A pinch applies its zoom to the camera once the gesture ends.
 */
package com.prinevia.zips.ui.activation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prinevia.zips.R;
import com.prinevia.zips.ui.activation.camera.BarcodeCameraSource;
import com.prinevia.zips.ui.activation.camera.CameraSourcePreview;

import java.io.IOException;

/**
 * Activity that scans a QR code with the camera.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeTracker.BarcodeUpdateListener {

    private static final String TAG = "BarcodeCaptureActivity";

    // request code for the camera permission
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * This field stays null until permission is granted and createCameraSource runs, and it is set
     * back to null when the preview fails to start, so onResume builds it again.
     */
    private BarcodeCameraSource cameraSource;
    private CameraSourcePreview preview;
    /**
     * This detector is created at the end of onCreate, and onTouchEvent uses it for every touch.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);

        preview = (CameraSourcePreview) findViewById(R.id.preview);

        // With permission already granted the source is built here, and onResume starts it;
        // otherwise it is built later in onRequestPermissionsResult or onResume.
        if (hasCameraPermission()) {
            createCameraSource();
        }
        else {
            requestCameraPermission();
        }

        findViewById(R.id.back_arrow).setOnClickListener(new FinishOnClickListener(this));

        scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());
    }

    /**
     * Handles the requesting of the camera permission. Shows the decline message
     * if a rationale should be shown, otherwise sends the request.
     */
    private void requestCameraPermission() {

        final String permission = Manifest.permission.CAMERA;

        // Android returns false here both on the first request and after "don't ask again", so
        // those cases go to the system dialog; the result arrives in onRequestPermissionsResult
        // with code 2.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // start the permission request.
            ActivityCompat.requestPermissions(this, new String[]{permission}, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // we are in a state were the user has declined permission at least once.

        showPermissionDenied();
    }

    /**
     * Opens the application details page in the system settings.
     */
    final void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI points the settings screen at this app, and the three flags keep that
        // screen out of this task's back stack and out of recents.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    private void showPermissionDenied() {

        View popupView = findViewById(R.id.camera_decline_message);
        // Each lookup is null-checked, so a layout without the decline panel or its text view
        // shows nothing and does not crash.
        if (popupView != null) {
            TextView permissionErrorText = (TextView) popupView.findViewById(R.id.camera_permission_error_text);
            if (permissionErrorText != null) {
                // The app name fills both format arguments of camera_decline_message.
                permissionErrorText.setText(getString(R.string.camera_decline_message, getString(R.string.app_name), getString(R.string.app_name)));
            }
            popupView.setVisibility(View.VISIBLE);

            popupView.findViewById(R.id.cancel_dialoag).setOnClickListener(
                    new CancelOnClickListener(BarcodeCaptureActivity.this));

            popupView.findViewById(R.id.launch_permission_settings).setOnClickListener(
                    new HideOnClickListener(BarcodeCaptureActivity.this, popupView));
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the QR code detector and the camera source.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {

        // The detector and camera source are built with the application context, not the activity.
        Context context = getApplicationContext();

        // A barcode detector is created to track QR codes. The multi-processor passes the
        // detection results to the trackers made by the factory.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(
                Barcode.QR_CODE).build();

        BarcodeTrackerFactory tracker = new BarcodeTrackerFactory(this);


        MultiProcessor.Builder builder = new MultiProcessor.Builder<>(tracker);
        barcodeDetector.setProcessor(builder.build());

        // isOperational() is false while the detector's dependencies are not yet on the device;
        // the camera source is still built below, but no codes are reported until they are.
        if (!barcodeDetector.isOperational()) {
            logMessage("Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver returns the current sticky low-storage
            // broadcast, or null when storage is not low, so a non-null result means storage is
            // low now.
            boolean haveLowstorage = registerReceiver(null, lowstorageFilter) != null;

            if (haveLowstorage) {
                Toast.makeText(this, "Low Storage", Toast.LENGTH_LONG)
                        .show();
            }
        }

        BarcodeCameraSource.Builder builder1 = new BarcodeCameraSource.Builder(getApplicationContext(), barcodeDetector);
        builder1.setFacing(0);
        builder1.setFlashMode("auto");
        builder1.setRequestedPreviewSize(1600, 1024);
        builder1.setRequestedFps((float) 15);
        builder1.setFocusMode("continuous-picture");
        builder1.setFlashMode("auto");
        cameraSource = builder1.build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (hasCameraPermission()) {
            // The source can be null here if permission was granted in settings while paused, or
            // after a failed start, so it is created before the preview starts.
            if (cameraSource == null) {
                createCameraSource();
            }
            startCameraPreview();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraPreview() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // If Play Services is unavailable an error dialog is shown, and dismissing it finishes the
        // activity; the camera start below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
            dlg.setOnDismissListener(new FinishOnDismissListener(this));
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            }
            catch (IOException e) {
                // On failure the activity finishes and the source is released and nulled, so a
                // later onResume would build a fresh one.
                logMessage("Unable to start camera source. " + e);
                finish();
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Callback for the result of the camera permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the camera request code 2 is handled; any other code is ignored.
        if (requestCode == RC_HANDLE_CAMERA_PERM) {
            logMessage("Got unexpected permission result: " + requestCode);

            // An empty result array means the request was interrupted, and the activity then stays
            // open without a camera.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    logMessage("Camera permission granted - initialize the camera source");
                    // Because this callback comes before onResume, the preview starts there with
                    // the source just built.
                    createCameraSource();
                }
                else {
                    // A refusal ends the scanner with result code 16 and an empty intent.
                    setResult(16, new Intent());
                    finish();
                }
            }
            else {
                logMessage("Permission not granted: results len = " + grantResults.length + " Result code = (empty)");
            }
        }
    }

    /**
     * Hands the detected barcode over to the UI thread.
     *
     * @param barcode the barcode object that we detected.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Each detection posts its own runnable, so several quick detections can queue several
        // results.
        runOnUiThread(new BarcodeResultRunnable(this, barcode));
    }

    /**
     * Touch event handler. Passes events to the scale gesture detector first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // The scale detector sees every event first, and super.onTouchEvent runs only when it
        // returns false, because of the short-circuit ||.
        boolean b = scaleDetector.onTouchEvent(e);

        return (b || super.onTouchEvent(e));
    }

    private static void logMessage(String msg) {
        Log.i(TAG, msg);
    }

    private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector measuring from the gesture's start, so at the end
            // getScaleFactor covers the whole pinch.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true makes the detector track this gesture, so onScale and onScaleEnd are
            // delivered.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                // Zoom is applied once per pinch: fingers that start 200 px apart and end 400 px
                // apart give a factor of 2.0.
                cameraSource.zoom(detector.getScaleFactor());
            }
        }
    }
}
