// Stands in for the platform's permissions in the package manager: on a device getPermissionInfo
// knows every permission the platform (package "android") declares, with its protection level.
// Robolectric's knows a handful. Here a permission Robolectric doesn't know is looked up among those
// the manifest of Debian's framework-res.apk declares (the platform package the build gives aapt,
// src/build/aars.sh), read once with the package manager's own archive parser.
package com.prinevia.standin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPlatformPermissions extends ShadowApplicationPackageManager {

    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private static Map<String, PermissionInfo> platform;

    @RealObject
    private PackageManager packageManager;

    @Implementation
    @Override
    protected PermissionInfo getPermissionInfo(String name, int flags) throws PackageManager.NameNotFoundException {
        try {
            return super.getPermissionInfo(name, flags);
        } catch (PackageManager.NameNotFoundException e) {
            PermissionInfo declared = platform(packageManager).get(name);
            if (declared == null) throw e;
            return new PermissionInfo(declared);
        }
    }

    private static synchronized Map<String, PermissionInfo> platform(PackageManager packageManager) {
        if (platform == null) {
            platform = new HashMap<>();
            PackageInfo android = packageManager.getPackageArchiveInfo(FRAMEWORK_RES, PackageManager.GET_PERMISSIONS);
            if (android != null && android.permissions != null) {
                for (PermissionInfo permission : android.permissions) platform.put(permission.name, permission);
            }
        }
        return platform;
    }
}
