// Stands in for ZIAPInterface, the native library's (libzcloud) table of hidden secrets and key
// aliases asked for by name. Nothing is decoded and no secret is written here: the library's table
// is fixed in its build, the same in every copy of the app (the personal and the work profile's),
// so each name gets a value made from the name and a random key made once per build
// (libzcloud.key, by src/build/aars.sh). What the app encrypts with it (trm.dat, the Knox key, the
// commands URL) reads back on later starts, and both profiles' copies share the profile bridge's keys.
package com.prinevia.zips;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ZIAPInterface {

    private ZIAPInterface() {}

    public static String getSecret(String name) {
        return valueFor("secret:" + name);
    }

    public static String getKeyAlias(String name) {
        return valueFor("alias:" + name);
    }

    private static String valueFor(String key) {
        try (InputStream buildKey = ZIAPInterface.class.getResourceAsStream("/libzcloud.key")) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(buildKey.readAllBytes(), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
