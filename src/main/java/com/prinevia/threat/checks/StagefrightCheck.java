package com.prinevia.threat.checks;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Stagefright (libstagefright media parsing) vulnerabilities: each one counts as fixed when the
 * device's security patch level is at least the date of the bulletin that fixed it.
 */
public class StagefrightCheck {

    private static final String[][] FIXES = {
            {"CVE-2015-1538", "2015-08-01"}, {"CVE-2015-1539", "2015-08-01"},
            {"CVE-2015-3824", "2015-08-01"}, {"CVE-2015-3826", "2015-08-01"},
            {"CVE-2015-3827", "2015-08-01"}, {"CVE-2015-3828", "2015-08-01"},
            {"CVE-2015-3829", "2015-08-01"}, {"CVE-2015-3864", "2015-09-01"},
            {"CVE-2015-6602", "2015-10-01"}, {"CVE-2015-3876", "2015-10-01"},
    };

    /** Puts one entry per vulnerability into results: true when the device is vulnerable to it. */
    public static void runChecks(HashMap<String, Boolean> results, Context context) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String patch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH
                : getSystemProperty("ro.build.version.security_patch");
        // Without a patch level (before Android 6.0, most builds) no fix can be shown.
        Date patchDate = patch == null || patch.isEmpty() ? null : format.parse(patch);
        for (String[] fix : FIXES) {
            results.put(fix[0], patchDate == null || patchDate.before(format.parse(fix[1])));
        }
    }

    private static String getSystemProperty(String name) throws Exception {
        Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
        return (String) get.invoke(null, name, "");
    }
}
