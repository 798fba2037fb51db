package com.prinevia.zips.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zips.StartApp;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
}
