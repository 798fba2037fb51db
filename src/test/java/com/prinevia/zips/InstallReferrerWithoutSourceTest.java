package com.prinevia.zips;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.prinevia.cloud.ZDetection2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A zconfig referrer that names no acceptor (utm_source): the app takes its tenant and keeps its own acceptor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class InstallReferrerWithoutSourceTest {

    @BeforeClass
    public static void installedFromALink() {
        System.setProperty("start.referrer", "utm_medium=imei&utm_campaign=standin-tenant&utm_content=zconfig");
    }

    @Test
    public void referrerWithoutSourceKeepsTheAcceptor() {
        Context context = RuntimeEnvironment.getApplication();
        String acceptor = ZDetection2.getAcceptor(context);
        ShadowLooper.idleMainLooper();
        assertEquals("standin-tenant", ZDetection2.getTenantId(context));
        assertEquals(acceptor, ZDetection2.getAcceptor(context));
    }
}
