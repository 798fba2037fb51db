package com.prinevia.zips.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Base64;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zips.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The activation screen's QR path: the camera sees a QR code holding an activation link, and the
 * app logs in with it as it does with the link itself.
 */
@RunWith(RobolectricTestRunner.class)
public class QrActivationTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        ZDetection2.logout(context);
        CloudManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
    }

    /** A camera picture (NV21) of a QR code holding the text. */
    private static byte[] qrPicture(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    /** A licence JWT ending in an hour, whose signature no vendor key verifies. */
    private static String licence() {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String claims = "{\"acceptor\":\"https://acceptor.test/srx\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.getBytes(), flags) + ".c2ln";
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void scannedActivationLinkGoesToTheLicenceLoginAsTheLinkDoes() throws Exception {
        String licence = licence();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ActivationFragment fragment = new ActivationFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        fragment.activateButton.performClick();
        ShadowActivity.IntentForResult scanRequest = shadowOf(host.get()).getNextStartedActivityForResult();
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanRequest.intent).setup().get();

        // The preview surface appeared with the window; the camera started and shows a QR code.
        Camera camera = (Camera) field(field(capture, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrPicture("zips://activation?token=" + licence, size.width, size.height));
        for (int i = 0; i < 200 && !capture.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).getResultCode());

        // Back on the activation screen, which takes the scanned value when it resumes.
        shadowOf(host.get()).receiveResult(scanRequest.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        host.pause().resume();
        // As with the link, the token is the licence login's: a licence no vendor key verifies is refused.
        for (int i = 0; i < 200 && CloudManager.getInstance().getDetectionState().errorState != ZErrorState.LICENSE_INVALID; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(ZErrorState.LICENSE_INVALID, CloudManager.getInstance().getDetectionState().errorState);
    }

    @Test
    public void scannerPreviewsOnceTheCameraGrantResumesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // The permission dialog pauses the scanner; the user grants, and the scanner resumes.
        scanner.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        scanner.resume();
        assertTrue(shadowOf((Camera) field(field(scanner.get(), "cameraSource"), "camera")).isPreviewing());
    }
}
