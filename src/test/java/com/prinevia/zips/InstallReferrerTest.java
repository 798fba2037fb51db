package com.prinevia.zips;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * An install from a Play Store link carrying a zconfig referrer: before activation the app asks the
 * store for the referrer, takes the tenant and acceptor from it and logs in with the tenant and device id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class InstallReferrerTest {

    @BeforeClass
    public static void installedFromALink() {
        System.setProperty("start.referrer",
                "utm_source=Acceptor.standin.test&utm_medium=imei&utm_campaign=standin-tenant&utm_content=zconfig");
    }

    @Test
    public void zconfigReferrerLogsInWithTenantAndDeviceId() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        assertEquals("standin-tenant", ZDetection2.getTenantId(context));
        assertEquals("https://acceptor.standin.test/srx", ZDetection2.getAcceptor(context));
        // no token, licence or config file: only the tenant and device-id login can log in
        AppStart.await(() -> ZDetection2.getCurrentState().cloudState == ZCloudState.RUNNING);
        assertEquals(ZCloudState.RUNNING, ZDetection2.getCurrentState().cloudState);
    }
}
