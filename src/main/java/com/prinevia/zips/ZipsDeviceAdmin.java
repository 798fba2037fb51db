/*
 * Requests device-administrator rights for this app and offers static helpers that query that
 * state and lock the device. The activity shows an empty view, launches the system add-admin
 * screen naming ZipsDeviceAdminReceiver, and finishes when that screen returns.
 */
package com.prinevia.zips;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

@SuppressLint("NewApi")
public class ZipsDeviceAdmin extends Activity {
    /**
     * Asks the system on every call instead of caching the answer.
     */
    public static boolean isAdminActive(Context context) {

        boolean result = false;

        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = new ComponentName(context, ZipsDeviceAdminReceiver.class);
        result = manager.isAdminActive(adminReceiver);

        return result;
    }

    /**
     * Locks the screen at once, then sets a new password only when one is given. A null or empty
     * password returns true after the lock alone; otherwise the result of resetPassword is
     * returned. Any exception from these calls passes to the caller.
     */
    public static boolean lockAndResetPassword(Context context, String password) throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.lockNow();
        boolean ret = false;
        if (password != null && password.length() != 0  ) {
            ret = dpm.resetPassword(password, 0);
        } else {
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, so the activity closes whether the user granted or declined.
        if (requestCode == 672) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(new View(this));
        try {
            ComponentName deviceAdmin = new ComponentName(this,
                    ZipsDeviceAdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.zips_device_administration_must_be_enabled_for_zips_to_fully_protect_this_device_));
            startActivityForResult(intent, 672);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
