package com.prinevia.zips.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zips.StartApp;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A work e-mail whose tenant signs in with Ping: the browser's code (PKCE) is exchanged and the app logs in to the Dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class PingLoginTest {

    @Test
    public void pingDomainSignsInToTheDashboard() throws Exception {
        System.setProperty("start.signin.user", "someone@standin.test");
        ActivityController<ZipsActivity> app = OpenIdLoginTest.started();
        OpenIdLoginTest.signIn(app, "someone@pingfed.test");
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
        assertTrue(app.get().getCurrentFragment() instanceof DashboardFragment);
    }

    @Test
    public void theBrowserIsNotHandedTheClientSecret() throws Exception {
        OpenIdLoginTest.started();
        OpenIdLoginTest.askToSignIn("someone@pingfed.test");
        String page = "";
        for (int i = 0; i < 100 && !page.contains("/as/authorization.oauth2"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            page = next == null ? page : String.valueOf(next.getDataString());
        }
        assertTrue(page.contains("/as/authorization.oauth2?client_id="));
        assertFalse(page.contains("client_secret"));
    }
}
