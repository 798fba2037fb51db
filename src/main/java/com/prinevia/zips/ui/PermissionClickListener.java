package com.prinevia.zips.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

/**
 * Listener displays first run dialog(s) or proceeds with the permission requests.
 */
class PermissionClickListener implements View.OnClickListener {

    final PermissionJustificationActivity activity;

    PermissionClickListener(final PermissionJustificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Index -1 means only the justification text has been shown. The first tap moves to the
        // first permission and stores a flag in the "shown" prefs.
        if (activity.permissionIndex == -1) {
            activity.permissionIndex = 0;
            activity.updatePermissionMessage();

            //store flag to say we've seen the info
            final SharedPreferences sharedPreferences = activity.getSharedPreferences("shown", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("permission_justification_shown", true).apply();
        } else {//prompt for permission

            String permission = activity.permissions.get(activity.permissionIndex);
            // A READ_PHONE_STATE that was already denied goes to app settings instead of a second
            // request.
            if (TextUtils.equals(permission, Manifest.permission.READ_PHONE_STATE) && activity.isPermissionDenied(Manifest.permission.READ_PHONE_STATE)) {
                //don't allow requesting twice; force to settings
               activity.openAppSettings();
            } else {
                activity.requestPermission(permission);
            }
        }
    }
}
