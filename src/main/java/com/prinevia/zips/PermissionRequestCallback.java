/*
 * Filters the requested permission names and hands the survivors to PermissionChecker2. A name is
 * kept only if the manifest's required-permission list contains it or it begins with
 * "prinevia.mock". Kept names are deduplicated in request order. If nothing survives, the request
 * is only logged; otherwise the checker runs with a PermissionResultCallback.
 */
package com.prinevia.zips;

import com.prinevia.logging.PermissionChecker2;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PermissionRequestCallback implements PermissionRequiredCallback
{
    final ZipsApp app;

    PermissionRequestCallback(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onPermissionsRequired(String... permissions)
    {
        ZipsApp.logDebug("requestPermission: " + Arrays.toString(permissions));

        PermissionChecker2 checker = new PermissionChecker2(
                ZipsApp.getInstance().getApplicationContext(),
                false);

        ArrayList<String> manifest = checker.getRequiredPermissions();
        List<String> deduped = new ArrayList<>();

        for (String name : permissions)
        {
            // Names starting with "prinevia.mock" skip the manifest check; other undeclared names
            // are dropped.
            if (manifest.contains(name) ||
                    name.startsWith("prinevia.mock"))
            {
                // First-seen order is kept; a name passed twice is requested once.
                if (!deduped.contains(name)) deduped.add(name);
                int requestCount = checker.getPermissionRequestCount(name);
                // The flag is set on the checker as a whole, so one never-requested name turns on
                // justification for the entire request.
                if (requestCount <= 0) checker.setAlwaysShowJustification(true);
            }
        }

        if (!deduped.isEmpty())
        {
            checker.checkPermissions(new PermissionResultCallback(this), deduped);
        }
        else
        {
            ZipsApp.logDebug("\t" + Arrays.toString(permissions) + " is not in the Manifest - can't request.");
        }
    }
}
