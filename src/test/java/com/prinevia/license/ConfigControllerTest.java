package com.prinevia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigControllerTest {

    private static byte[] jwt(String claims) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return (Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.getBytes(), flags) + ".c2ln").getBytes();
    }

    @Test
    public void anEndedLicenseIsRefusedAndReplacesNone() {
        Context context = RuntimeEnvironment.getApplication();
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        assertTrue(ConfigController.setLicenseKey(context, jwt("{\"acceptor\":\"https://a/srx\",\"exp\":" + inAnHour + "}")));
        assertTrue(ConfigController.isLicenseValid());

        try {
            ConfigController.setLicenseKey(context, jwt("{\"acceptor\":\"https://b/srx\",\"exp\":1000}"));
            fail("an ended license was taken");
        } catch (LicenseException expected) {
        }
        assertFalse(ConfigController.isLicenseValid());
        assertNull(ConfigController.getJwt());
        assertEquals("https://a/srx", ConfigController.getAcceptor());
        assertFalse(ConfigController.loadSavedLicense(context));
    }
}
