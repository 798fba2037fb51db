/*
 * Handles two cloud status commands for device administration. onReady checks whether device admin
 * is active and, if it is not, starts the ZipsDeviceAdmin component from the application context.
 * lockDevice shows a dialog carrying the lock message, then asks ZipsDeviceAdmin to lock the
 * screen and reset the password. onReady catches any exception around all of its work. lockDevice
 * catches exceptions only around the lock call, so a failure while starting the dialog still
 * propagates.
 */
package com.prinevia.zips;

import android.content.Intent;
import android.text.TextUtils;

import com.prinevia.cloud.StatusListener;
import com.prinevia.logging.Logger;
import com.prinevia.zips.ui.BackgroundDialogActivity;

class DeviceAdminCommandCallback implements StatusListener
{
    final ZipsApp app;

    DeviceAdminCommandCallback(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onReady()
    {
        try
        {
            final boolean adminActive = ZipsDeviceAdmin.isAdminActive(app.getApplicationContext());
            // When admin is already active nothing is started, so repeated onReady calls only log.
            if (adminActive)
            {
                ZipsApp.logDebug("Device admin already enabled");
            }
            else
            {
                ZipsApp.logDebug("Got command: Enabling device admin");
                Intent intent = new Intent(app.getApplicationContext(), ZipsDeviceAdmin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Starting from a non-activity context
                app.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            Logger.logErrorException("Error enabling device admin", e);
        }
    }

    @Override
    public void lockDevice(String message, String password)
    {
        ZipsApp.logDebug("Running command: Lock Device Screen");

        Intent intent = new Intent(app.getApplicationContext(), BackgroundDialogActivity.class);
        // A null or empty message falls back to the default locked-by-admin text; the title is
        // always the lock-device string.
        String body = TextUtils.isEmpty(message)
                ? app.getString(R.string.device_locked_by_admin)
                : message;

        intent.putExtra("bg_body_text", body);
        intent.putExtra("bg_title_text", app.getString(R.string.zips_lock_device));
        intent.putExtra("bg_timer", "0");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Starting from a non-activity context
        app.startActivity(intent);

        try
        {
            // The dialog has already been started at this point, so it stays up even when this
            // call returns false or throws.
            boolean success = ZipsDeviceAdmin.lockAndResetPassword(app.getApplicationContext(), password);
            ZipsApp.logDebug("Lock Device Screen: success + " + success);
        }
        catch (Exception e)
        {
            Logger.logErrorException("Error locking device screen", e);
        }
    }
}
