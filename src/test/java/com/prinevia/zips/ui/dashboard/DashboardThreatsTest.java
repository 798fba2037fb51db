package com.prinevia.zips.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.app.KeyguardManager;
import android.widget.TextView;

import com.prinevia.standin.Console;
import com.prinevia.threat.checks.PasscodeCheck;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The open Dashboard follows the stored threats: the provider notifies its threats URI, and the
 * app's observer on the app-threats URI below it refreshes the shield, its text and the tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardThreatsTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Console.awaitIdle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dashboardChangesWhenAThreatArrivesAndWhenItIsMitigated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // the README's login link, then the EULA and the permission check
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zips://fgnaqva-npgvingvba-8?rh-8"))).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.eula_accept).performClick();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(ZPermissionCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> activity.getCurrentFragment() instanceof DashboardFragment);
        TextView status = activity.findViewById(R.id.sheild_item).findViewById(R.id.status_text);
        String protectedText = app.getString(R.string.zips_is_protecting_your_device_);
        assertEquals(protectedText, status.getText().toString());

        // the user removes the screen lock, and later sets one again
        shadowOf(keyguard).setIsDeviceSecure(false);
        new PasscodeCheck().dispatch(app, null);
        String detected = app.getString(R.string.threats_detected, 1);
        await(() -> detected.equals(status.getText().toString()));
        assertEquals(detected, status.getText().toString());

        shadowOf(keyguard).setIsDeviceSecure(true);
        new PasscodeCheck().dispatch(app, null);
        await(() -> protectedText.equals(status.getText().toString()));
        assertEquals(protectedText, status.getText().toString());
    }
}
