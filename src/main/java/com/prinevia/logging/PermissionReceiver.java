package com.prinevia.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the "permission.check.result" broadcast of ZPermissionCheckActivity back to its
 * PermissionChecker2: hands the three lists to the checker's listener, then unregisters.
 */
class PermissionReceiver extends BroadcastReceiver {

    private final PermissionChecker2 checker;

    PermissionReceiver(PermissionChecker2 checker) {
        this.checker = checker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checker.listener.onPermissionsChecked(intent.getStringArrayListExtra("granted_key"),
                intent.getStringArrayListExtra("denied_key"),
                intent.getStringArrayListExtra("denied_dont_ask_key"));
        checker.removePermissionReceiver();
    }
}
