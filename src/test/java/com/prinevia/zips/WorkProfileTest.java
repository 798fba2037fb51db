package com.prinevia.zips;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;

import com.prinevia.cloud.ZDetection2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a device with a work profile, the app's start (the engine's initialisation) makes the bridge
 * to the work profile: the personal app sees the work profile configured, which Activation's
 * work-profile branch and the work-profile tutorial ask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WorkProfileTest.WorkProfileDevice.class)
public class WorkProfileTest {

    /** The app on a device whose owner has set up a work profile (user 10) before it starts. */
    public static class WorkProfileDevice extends ZipsApp {
        @Override
        public void onCreate() {
            shadowOf((UserManager) getSystemService(Context.USER_SERVICE)).addProfile(0, 10, "Work", 0);
            super.onCreate();
        }
    }

    @Test
    public void engineStartMakesTheWorkProfileBridge() {
        assertTrue(ZDetection2.isPersonalProfile());
        assertTrue(ZDetection2.isWorkProfileConfigured());
    }
}
