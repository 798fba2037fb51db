// Stands in for ZIAPInterface, the native library's (libzcloud) table of hidden secrets and key
// aliases asked for by name. Nothing is decoded and no secret is written here: each name gets a
// random value, made once per install and kept in the app's private storage, so that what the
// app encrypts with it (trm.dat, the Knox key, the commands URL) reads back on later starts.
package com.prinevia.zips;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public final class ZIAPInterface {

    private ZIAPInterface() {}

    public static String getSecret(String name) {
        return valueFor("secret:" + name);
    }

    public static String getKeyAlias(String name) {
        return valueFor("alias:" + name);
    }

    private static synchronized String valueFor(String key) {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("ziap_secrets", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
