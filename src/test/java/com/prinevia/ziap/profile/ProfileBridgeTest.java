package com.prinevia.ziap.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.UserHandle;

import com.prinevia.zips.AppStart;
import com.prinevia.zips.StartApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's copy in the work profile (user 10) answers the personal copy's request over the profile
 * bridge: with its activation only when the device's management lets it share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Device.class)
public class ProfileBridgeTest {

    @BeforeClass
    public static void workProfileCopy() {
        System.setProperty("start.work.profile", "10");
        System.setProperty("start.user", "10");
        System.setProperty("start.restrictions", "tenantid=standin-tenant,share_activation_data=true");
    }

    @Test
    public void workCopySharesItsActivationOnlyWhenAllowed() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowProcess.setUid(UserHandle.getUid(0, android.os.Process.myUid())); // the personal copy, user 0
        ZiapServer personal = new ZiapServer(app, null);
        try {
            ZiapProfile shared = ask(personal);
            assertTrue(shared.isEnrollPersonal());
            assertEquals("standin-tenant", shared.getTenantId());
            assertFalse(shared.getDeviceId().isEmpty());

            Bundle notShared = new Bundle();
            notShared.putString("tenantid", "standin-tenant");
            notShared.putBoolean("share_activation_data", false);
            shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(notShared);
            ZiapProfile kept = ask(personal);
            assertFalse(kept.isEnrollPersonal());
            assertEquals("", kept.getTenantId());
        } finally {
            personal.stop();
        }
    }

    private static ZiapProfile ask(ZiapServer personal) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        personal.requestProfile(new ProfileCallback() {
            @Override
            public void onProfile(ZiapProfile profile) {
                answer.set(profile);
            }

            @Override
            public void onError(Exception ex) {
                answer.set(ex);
            }
        });
        AppStart.await(() -> answer.get() != null);
        return (ZiapProfile) answer.get();
    }
}
