package com.prinevia.zips.ui.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.WindowManager;

import com.prinevia.logging.Logger;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.FrameworkUtils;

public class ActivityOrientation {
    /**
     * Fixes the activity to the orientation that matches the current display rotation. Any other
     * rotation value leaves the request unchanged.
     */
    public static void lockOrientationToRotation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_0:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Requests the given orientation for the activity, if there is one.
     *
     * @param activity Activity to lock or unlock the screen .
     * @param orientation one of the {@link ActivityInfo} screen orientation values.
     */
    public static void setOrientation(Activity activity, int orientation) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Enables or disables an Activity.
     * @param activityClass Activity to enable/disable
     * @param enabled if true it enables the activity.
     */
    public static void setActivityEnabled(Class<? extends AppCompatActivity> activityClass, boolean enabled) {
        logMessage("setEnabled(" + activityClass + "," + enabled +")");
        PackageManager packageManager = ZipsApp.getInstance().getPackageManager();
        if (packageManager != null) {
            // DONT_KILL_APP keeps the app process running. The package manager stores the
            // component state, and it persists across restarts.
            packageManager.setComponentEnabledSetting(
                    new ComponentName(ZipsApp.getInstance().getApplicationContext(), activityClass),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static void logMessage(String format) {
        Logger.logInfo("ActivityHelper: " + format);
    }

    /**
     * Returns true if an Activity is enabled.
     * @param activityClass Activity Class
     * @return true if it is in the ENABLED state.
     */
    public static boolean isActivityEnabled(Class<? extends AppCompatActivity> activityClass) {
        PackageManager packageManager = FrameworkUtils.getContext().getPackageManager();
        ComponentName component = new ComponentName(ZipsApp.getInstance().getApplicationContext(), activityClass);
        int state = packageManager.getComponentEnabledSetting(component);

        // An explicit state counts as set. A component never changed here reports DEFAULT, so
        // the manifest value decides.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try {
                return packageManager.getActivityInfo(component, 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static void toggleActivityEnabled(Class<? extends AppCompatActivity> activityClass) {
        logMessage("toggleEnabled(" + activityClass + ")");
        // For a component never changed here, the first toggle flips the manifest value.
        setActivityEnabled(activityClass, !isActivityEnabled(activityClass));
    }
}
