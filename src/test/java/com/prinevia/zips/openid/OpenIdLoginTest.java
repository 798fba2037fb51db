package com.prinevia.zips.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.R;
import com.prinevia.zips.StartApp;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.activation.StatusRequest;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * "Sign in with your work email": the locator names the tenant's sign-in server (OpenID through AppAuth, or
 * Ping), the browser (the driver, its user signed in) hands the app a code, the app exchanges it and logs in
 * to the console with the tokens. A code the server refuses leaves the app on Activation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class OpenIdLoginTest {

    @BeforeClass
    public static void signedInBrowser() {
        System.setProperty("start.signin.user", "someone@standin.test");
    }

    /** The app past the EULA and the permission step, on Activation. */
    public static ActivityController<ZipsActivity> started() throws Exception {
        Console.set("http.standins", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ZipsActivity> started = Robolectric.buildActivity(ZipsActivity.class).setup();
        started.get().findViewById(R.id.eula_accept).performClick();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(ZPermissionCheckActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        for (int i = 0; i < 100 && !(started.get().getCurrentFragment() instanceof ActivationFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return started;
    }

    /** "Sign in with your work email"; the driver plays the browser and the rest of Android's part. */
    public static void signIn(ActivityController<ZipsActivity> started, String email) throws Exception {
        askToSignIn(email);
        StartApp driver = StartApp.driving(started);
        for (int i = 0; i < 10 && !(started.get().getCurrentFragment() instanceof DashboardFragment); i++) {
            driver.settle();
        }
    }

    /** The user enters the work e-mail and taps Continue. */
    public static void askToSignIn(String email) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StatusRequest screen = new StatusRequest();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ((EditText) screen.getView().findViewById(R.id.domain_login_email)).setText(email);
        screen.getView().findViewById(R.id.domain_login_continue).performClick();
    }

    @Test
    public void refusedCodeStaysOnActivationAndAGoodOneEndsOnTheDashboard() throws Exception {
        ActivityController<ZipsActivity> app = started();
        Console.set("signin.code.seconds", "-1");
        signIn(app, "someone@mail.standin.test");
        assertTrue(app.get().getCurrentFragment() instanceof ActivationFragment);

        Console.set("signin.code.seconds", "60");
        signIn(app, "someone@mail.standin.test");
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
        assertTrue(app.get().getCurrentFragment() instanceof DashboardFragment);
    }
}
