package com.prinevia.cloud;

import com.prinevia.threat.checks.AccessibilityEnabledCheck;
import com.prinevia.threat.checks.DeviceAdminCheck;
import com.prinevia.threat.checks.DirtyCowCheck;

final class BackgroundChecksTask implements Runnable
{

    @Override
    public void run()
    {
        // All three checks share one try block. An exception in one check skips the checks after
        // it.
        try {
            DirtyCowCheck dc = new DirtyCowCheck();
            dc.dispatch(ZDetection2.appContext, null);

            DeviceAdminCheck dac = new DeviceAdminCheck();
            dac.dispatch(ZDetection2.appContext, null);

            AccessibilityEnabledCheck aec = new AccessibilityEnabledCheck();
            aec.dispatch(ZDetection2.appContext, null);
        } catch(Exception e) {
            // failures of the background checks are ignored
        }
    }
}
