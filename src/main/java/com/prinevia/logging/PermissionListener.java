package com.prinevia.logging;

import android.content.Intent;

import java.util.List;

/**
 * <p>The listener interface for receiving permission check results.
 * The class that is interested in this callback implements this interface
 * and is passed to PermissionChecker2.checkPermissions(...).
 * When the callback is fired, its onPermissionsChecked method is called with
 * succeeded, failed and ignored arguments.
 */
public interface PermissionListener {

    /**
     * Called with the result of the permission check.
     *
     * @param succeeded The granted permissions.
     * @param failed The denied permissions.
     * @param ignored The ignored permissions.
     */
    void onPermissionsChecked(List<String> succeeded, List<String> failed, List<String> ignored);

    /**
     * Returns the justification intent passed to the permission activity; may be null.
     */
    Intent getJustificationIntent();
}
