package com.prinevia.zips.openid;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.prinevia.standin.Console;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.R;
import com.prinevia.zips.StartApp;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.OAuthResultEvent;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.activation.StatusRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A work e-mail whose tenant signs in with OpenID: with the app open, the app sets up AppAuth, which
 * picks among the device's browsers by their signatures, and asks the sign-in server for its configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class OpenIdLoginTest {

    @Test
    public void openIdTenantAsksTheSignInServer() throws Exception {
        Console.set("http.standins", "true");
        // A user past the EULA and the permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ZipsActivity app = Robolectric.buildActivity(ZipsActivity.class).setup().get();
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
        ((EditText) screen.getView().findViewById(R.id.domain_login_email)).setText("someone@mail.standin.test");
        screen.getView().findViewById(R.id.domain_login_continue).performClick();
        for (int i = 0; i < 400 && ZipsBus.getSticky(OAuthResultEvent.class) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // The sign-in server is not rebuilt here: its configuration is not had, which the app reports.
        assertEquals("No configuration for this OpenID client.", ZipsBus.getSticky(OAuthResultEvent.class).getMessage());
    }
}
