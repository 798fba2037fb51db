package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.os.Build;

import com.prinevia.alerts.FeatureFlags;
import com.prinevia.zips.Zcloud;

/**
 * Whether the device's Android release is vulnerable: its security patch level is older than the
 * engine's cut-off. Asked only while the console has the vulnerable-OS feature on.
 */
public class VulnerableOsCommand {

    public boolean isVulnerable(Context context) {
        if (!FeatureFlags.isEnabled(FeatureFlags.Feature.VULNERABLE_OS)) {
            return false;
        }
        // No patch level is known before Android 6.0: such a release counts as vulnerable.
        String patch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "";
        return Zcloud.isOSVulnerable(patch, Build.VERSION.RELEASE);
    }
}
