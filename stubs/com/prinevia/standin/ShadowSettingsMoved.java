// Stands in for the settings Android moved from Settings.Secure to Settings.Global: on a device a
// Settings.Secure read of a key in Secure's MOVED_TO_GLOBAL set (adb_enabled,
// development_settings_enabled, ...) answers Global's value. Robolectric keeps the two tables apart,
// so such a read never saw what Global holds. Here the read goes to Global, as Android's does.
package com.prinevia.standin;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@Implements(Settings.Secure.class)
public class ShadowSettingsMoved extends ShadowSettings.ShadowSecure {

    private static boolean moved(String name) {
        return ReflectionHelpers.<Set<String>>getStaticField(Settings.Secure.class, "MOVED_TO_GLOBAL").contains(name);
    }

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return moved(name) ? Settings.Global.getString(resolver, name) : ShadowSettings.ShadowSecure.getString(resolver, name);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        return moved(name) ? Settings.Global.getStringForUser(resolver, name, userHandle)
                : ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle);
    }
}
