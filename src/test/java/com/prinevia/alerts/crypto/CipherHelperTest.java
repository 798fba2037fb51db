package com.prinevia.alerts.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.prinevia.zips.ZIAPInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class CipherHelperTest {

    @Test
    public void aStoredValueReadsBackOnlyWithItsKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String alias = ZIAPInterface.getSecret("ThreatResponseManager:s");
        assertEquals(alias, ZIAPInterface.getSecret("ThreatResponseManager:s"));

        String sealed = CipherHelper.encrypt(CipherHelper.deriveKey(context, alias), "https://commands.example/url");
        assertNotEquals("https://commands.example/url", sealed);
        SecretKey again = CipherHelper.deriveKey(context, ZIAPInterface.getSecret("ThreatResponseManager:s"));
        assertEquals("https://commands.example/url", CipherHelper.decrypt(again, sealed));

        try {
            CipherHelper.decrypt(CipherHelper.deriveKey(context, ZIAPInterface.getSecret("ThreatResponseManager")), sealed);
            fail("read back with another key");
        } catch (GeneralSecurityException expected) {
        }
    }
}
