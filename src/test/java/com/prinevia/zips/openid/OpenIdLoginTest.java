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

    private static ZipsActivity signIn(String email) throws Exception {
        Console.set("http.standins", "true");
        // A user past the EULA and the permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ZipsActivity> started = Robolectric.buildActivity(ZipsActivity.class).setup();
        ZipsActivity app = started.get();
        app.findViewById(R.id.eula_accept).performClick();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(ZPermissionCheckActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        for (int i = 0; i < 100 && !(app.getCurrentFragment() instanceof ActivationFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StatusRequest screen = new StatusRequest();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ((EditText) screen.getView().findViewById(R.id.domain_login_email)).setText(email);
        screen.getView().findViewById(R.id.domain_login_continue).performClick();
        StartApp.driving(started).settle();
        for (int i = 0; i < 100 && !(app.getCurrentFragment() instanceof DashboardFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return app;
    }

    @Test
    public void openIdDomainSignsInToTheDashboard() throws Exception {
        ZipsActivity app = signIn("someone@mail.standin.test");
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
        assertTrue(app.getCurrentFragment() instanceof DashboardFragment);
    }

    @Test
    public void pingDomainSignsInToTheDashboard() throws Exception {
        ZipsActivity app = signIn("someone@pingfed.test");
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
        assertTrue(app.getCurrentFragment() instanceof DashboardFragment);
    }

    @Test
    public void refusedCodeStaysOnActivation() throws Exception {
        Console.set("signin.code.seconds", "-1");
        ZipsActivity app = signIn("someone@mail.standin.test");
        assertTrue(app.getCurrentFragment() instanceof ActivationFragment);
    }
}
