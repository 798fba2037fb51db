package com.prinevia.zips.intune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.R;
import com.prinevia.zips.StartApp;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A device enrolled in InTune (its Company Portal an active device admin, its broker signed in): after
 * the EULA and the permission step the app asks the broker for a token and logs in to the console
 * with it, ending on the Dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class InTuneSignInTest {

    @BeforeClass
    public static void enrolledInInTune() {
        System.setProperty("start.admins", "com.microsoft.windowsintune.companyportal/.DeviceAdmin");
        System.setProperty("start.adal.user", "someone@standin.test");
        System.setProperty("start.adal.device", "standin-intune-device");
    }

    private static Intent awaitStarted() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void brokerTokenSignsInToTheDashboard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCOUNT_MANAGER);
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        activity.findViewById(R.id.eula_accept).performClick();
        Robolectric.buildActivity(ZPermissionCheckActivity.class, awaitStarted()).setup();

        Intent signIn = awaitStarted();
        assertEquals(InTuneTokenActivity.class.getName(), signIn.getComponent().getClassName());
        Robolectric.buildActivity(InTuneTokenActivity.class, signIn).setup();
        for (int i = 0; i < 200 && !(activity.getCurrentFragment() instanceof DashboardFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
    }
}
