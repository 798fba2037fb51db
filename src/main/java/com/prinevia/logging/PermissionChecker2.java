package com.prinevia.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prinevia.JsonException;
import com.prinevia.JsonObject;
import com.prinevia.threat.checks.WifiVulnerabilityCheck;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PermissionChecker2 launches ZPermissionCheckActivity for a list of permissions and
 * reports the result to a PermissionListener.
 *
 * <p>To use the permission checker component, you need to follow the procedure described below:</p>
 * <ol>
 *     <li>Call PermissionChecker2.addPermissions() for all your required permissions.</li>
 *     <li>Call PermissionChecker2.setAlwaysShowJustification(true) to enable the justification dialog.</li>
 *     <li>Call PermissionChecker2.checkPermissions() to start the permissions activity.</li>
 *     <li>Perform all required work in your onPermissionsChecked(...) callback.</li>
 * </ol>
 */
public class PermissionChecker2 {

    /**
     * Set by checkPermissions before the activity starts; startPermissionActivity reads it without
     * a null check.
     */
    PermissionListener          listener;

    private boolean             alwaysShowJustification = false;
    private final ArrayList<String> permissions         = new ArrayList<>();
    /**
     * One receiver instance for the lifetime of this checker, so the same object can be
     * unregistered later.
     */
    private BroadcastReceiver   permissionReceiver      = new PermissionReceiver(this);
    private Context             context;
    private SharedPreferences   prefs;

    public PermissionChecker2(Context context) {
        this.context = context;
        // The "version" preferences file holds only the app launch count used below.
        prefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);
    }

    /**
     * Creates a PermissionChecker2 instance.
     * @param context The context in which it was created.
     * @param incApp True to include application permissions.
     */
    public PermissionChecker2(Context context, boolean incApp) {
        this.context = context;
        prefs = context.getSharedPreferences("version", Context.MODE_PRIVATE);

        if (incApp) {
            // Adds every permission the manifest requests, plus the Knox mock entries when that
            // API is available.
            addPermissions(getRequiredPermissions());
        }
    }

    /**
     * Runs the Wi-Fi vulnerability check, ignoring any failure.
     */
    private void reportPermissions( Context context )
    {
        try
        {
            WifiVulnerabilityCheck wifiCheck = new WifiVulnerabilityCheck();
            wifiCheck.dispatch( context, null );
        }
        catch( Exception ignore ){}
    }

    //=============================================================================================/
    // Report Methods
    //=============================================================================================/

    private void logDebug(String message, Object... args) {
        // The hash code tells apart log lines from several checker instances alive at once.
        Logger.logInfo("ZPermissionChecker(" + hashCode() + "): " + message, args);
    }

    //=============================================================================================/
    // Activate Methods
    //=============================================================================================/

    /**
     * Removes the current broadcast receiver.
     */
    final void removePermissionReceiver() {
        logDebug("removePermissionReceiver()");
        // Unregister the Broadcast Reciever.
        if (context != null) {
            // unregisterReceiver throws when the receiver is not registered, so calling this twice
            // or before registering only logs and returns.
            try {
                context.unregisterReceiver(permissionReceiver);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Registers the broadcast receiver.
     */
    private void registerPermissionReceiver() {
        logDebug("registerPermissionReciever()");
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("permission.check.result");
            // Broadcasts with action "permission.check.result" carry the outcome back to this
            // checker's receiver.
            context.registerReceiver(permissionReceiver, filter);
        }
    }

    /**
     * Returns the number of times a permission was requested.
     * @param permission The permission to look up.
     * @return The number of times the given permission was attempted to be granted by the user.
     */
    public int getPermissionRequestCount(String permission) {
        int result = 0;
        // Counts live as one JSON object string keyed by permission name, for example
        // {"android.permission.CAMERA":2}.
        SharedPreferences pref = context.getSharedPreferences("permission_log", Context.MODE_PRIVATE);
        String permissionsJson = pref.getString("permissions", "{}");
        try {
            JsonObject permissions = new JsonObject(permissionsJson);
            if (permissions.has(permission)) {
                // A permission never requested, or an unparsable stored string, yields 0.
                result = permissions.getInt(permission);
            }
        } catch (JsonException e) {
            logDebug("\tJSONException: " + e);
        }
        logDebug("getPermissionRequestCount(" + permission +"): " + result);
        return result;
    }

    /**
     * Launches the ZPermissionCheckActivity.
     */
    protected void startPermissionActivity() {
        logDebug("Checking Permissions: size=" + permissions.size() + " alwaysShowJustification=" + alwaysShowJustification);

        // Requires a listener; calling this before checkPermissions throws a NullPointerException.
        Intent intent = listener.getJustificationIntent();
        if (intent != null) {
            // The intent extra needs an ArrayList<CharSequence>, so the String list is copied
            // rather than passed directly.
            ArrayList<CharSequence> permissionArray = new ArrayList<>();
            permissionArray.addAll(permissions);
            intent.putCharSequenceArrayListExtra("permissions", permissionArray);
        }

        ZPermissionCheckActivity.launch(context, permissions, intent, alwaysShowJustification);
    }

    /**
     * Adds the permissions you want to request.
     * @param permissions A list of the permissions.
     */
    public void addPermissions(List<String> permissions) {
        // Duplicates are kept and entries are never removed, so repeated calls accumulate.
        this.permissions.addAll(permissions);
    }

    /**
     * Sets whether the justification dialog is always shown.
     * @param prompt Whether or not to show the justification dialog.
     */
    public void setAlwaysShowJustification(boolean prompt) {
        this.alwaysShowJustification = prompt;
    }

    /**
     * Registers the result receiver and launches the permission activity.
     * @param listener The listener.
     * @return Always true.
     */
    public boolean checkPermissions(final PermissionListener listener) {
        logDebug("checkPermissions(): requiredPermission=" + permissions.toString());
        for (String permission : permissions) {
            logDebug("\tChecking: " + permission);
        }
        this.listener = listener;
        logDebug("\tListener: " + this.listener);

        // The receiver is registered before the activity is launched so a result broadcast sent
        // early is not missed.
        registerPermissionReceiver();
        startPermissionActivity();

        return true;
    }

    public boolean checkPermissions(final PermissionListener listener, List<String> permissions) {
        for (String check: permissions) {
            // Unlike addPermissions, this overload skips permissions already in the list.
            if (!this.permissions.contains(check)) {
                this.permissions.add(check);
            }
        }
        return checkPermissions(listener);
    }

    //=============================================================================================/
    // Other API
    //=============================================================================================/
    public int getAppLaunchCount() {
        return prefs.getInt("app_launch_count", 0);
    }

    public void incrementAppLaunchCount() {
        int appLaunchCount = getAppLaunchCount();
        // Missing key counts as 0, so the first call stores 1.
        prefs.edit().putInt("app_launch_count", appLaunchCount + 1).apply();
    }

    /**
     * Increments the number of times a permission was attempted to be granted by the user.
     * @param permission The permission that was requested to be granted by the user.
     */
    public void incrementPermissionRequestCount(String permission) {
        SharedPreferences pref = context.getSharedPreferences("permission_log", Context.MODE_PRIVATE);
        String permissionsJson = pref.getString("permissions", "{}");
        int count = 0;
        try {
            JsonObject permissions = new JsonObject(permissionsJson);
            if (permissions.has(permission)) {
                count = permissions.getInt(permission);
            }
            // With {"android.permission.CAMERA":2} stored, CAMERA becomes 3 and the other keys are
            // written back unchanged.
            permissions.putInt(permission, ++count);

            pref = context.getSharedPreferences("permission_log", Context.MODE_PRIVATE);
            // A JSON failure skips this write, leaving the stored counts as they were.
            pref.edit().putString("permissions", permissions.toString()).apply();
        } catch (JsonException e) {
            logDebug("\tJSONException: " + e);
        }
        logDebug("incrementPermissionRequestCount(" + permission +"): " + count);
    }

    /**
     * Query OS for list of required permissions.
     * @return List of permissions declared in the Manifest, plus the mock permissions when Knox is available.
     */
    public ArrayList<String> getRequiredPermissions() {
            ArrayList<String> permissions            = new ArrayList<>();

        try {
            logDebug("Required Permissions from Manifest:");
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none; the resulting
            // exception is caught and the list stays empty.
            permissions.addAll(Arrays.asList(packageInfo.requestedPermissions));

            for (String permission : permissions) {
                logDebug("\tAdding: " + permission);
            }

        } catch (Exception ex) {
            logDebug("Exception! " + ex);
        }

        // These mock names are added even when reading the manifest failed.
        if (KnoxManager.isApiAvailable()) {
            logDebug("\tAdding: prinevia.mock.permission.deviceadmin");
            permissions.add("prinevia.mock.permission.deviceadmin");
            logDebug("\tAdding: prinevia.mock.permission.knox");
            permissions.add("prinevia.mock.permission.knox");
        }

        return permissions;
    }
}
