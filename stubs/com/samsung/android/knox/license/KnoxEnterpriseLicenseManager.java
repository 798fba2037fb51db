// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager (com.samsung.android.knox.license):
// there is no licence server, so activation always refuses (throws), and KnoxManager's policies
// stay off, as on a device without a licence.
package com.samsung.android.knox.license;

import android.content.Context;

public class KnoxEnterpriseLicenseManager {
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        throw new SecurityException("Knox licence activation refused for " + context.getPackageName()
                + (licenseKey == null ? ": no licence key" : ": licence not valid"));
    }
}
