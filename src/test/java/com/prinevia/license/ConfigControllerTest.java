package com.prinevia.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
    public void aLicenseNoVendorKeyVerifiesIsRefusedAndNoneStays() {
        Context context = RuntimeEnvironment.getApplication();
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        try {
            ConfigController.setLicenseKey(context, jwt("{\"acceptor\":\"https://b/srx\",\"exp\":" + inAnHour + "}"));
            fail("an unverified license was taken");
        } catch (LicenseException expected) {
        }
        assertFalse(ConfigController.isLicenseValid());
        assertNull(ConfigController.getJwt());
        assertFalse(ConfigController.loadSavedLicense(context));
    }
}
