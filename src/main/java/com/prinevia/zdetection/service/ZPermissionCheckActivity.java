/*
 * Runs a permission check whose outcome is reported as a "permission.check.result" broadcast.
 * launch() starts the activity with a permission list and an optional justification intent.
 * onCreate keeps the permissions not yet granted and may first show the justification screen or
 * the VPN consent screen before asking the platform. On the paths shown, the check ends in
 * sendStatusBroadcasts, which re-reads each permission's state, sorts it into granted, denied and
 * denied-without-asking lists, and finishes. requestedPermissions holds the full list from the
 * intent, while broadcastSent and justificationShown let onStop send the result if the user leaves
 * early.
 */
package com.prinevia.zdetection.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.prinevia.zips.R;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;

import java.util.ArrayList;
import java.util.List;

// Requests runtime and mock permissions, then broadcasts which of them were granted or denied.
public class ZPermissionCheckActivity extends AppCompatActivity {

    /**
     * Request codes tell apart the platform permission dialog, the justification screen and the
     * VPN consent screen when their results come back.
     */
    private static final int REQUEST_CODE = 123;
    private static final int JUSTIFICATION_CODE = 124;
    private static final int VPN_PERMISSION_CODE = 125;

    /**
     * Stays null unless the launching intent carried one; requiresJustification then always
     * answers false.
     */
    private Intent justificationIntent;

    private boolean alwaysShowJustification = false;

    /**
     * The full list from the launching intent, not only the ungranted ones; every broadcast
     * reports on this whole list.
     */
    private final List<String> requestedPermissions = new ArrayList<>();

    /**
     * Set by sendStatusBroadcasts before it broadcasts, so onStop does not report a second time.
     */
    boolean broadcastSent = false;
    /**
     * While true, onStop holds back its fallback broadcast, because the justification screen
     * covering this activity also stops it.
     */
    boolean justificationShown = false;

    /**
     * On M and above a permission is kept when checkSelfPermission does not return granted. Below
     * M only the three mock names are considered, so any platform permission in the list is
     * dropped.
     */
    private List<String> getPermissionsToRequest(List<String> permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }
        } else {
            // if under android M we will only handle some mocked permissions
            if(permissions.contains("prinevia.mock.permission.localvpn")) {
                permissionsToRequest.add("prinevia.mock.permission.localvpn");
            }

            if(permissions.contains("prinevia.mock.permission.deviceadmin")) {
                permissionsToRequest.add("prinevia.mock.permission.deviceadmin");
            }

            if(permissions.contains("prinevia.mock.permission.knox")) {
                permissionsToRequest.add("prinevia.mock.permission.knox");
            }
        }

        log("getPermissionsToRequest() count=" + permissionsToRequest.size());
        return permissionsToRequest;
    }

    /**
     * The permissions list must not be null, since its size is logged. FLAG_ACTIVITY_NEW_TASK lets
     * a non-activity context start this screen.
     */
    public static void launch(Context context, ArrayList<String> permissions, Intent justificationIntent, boolean alwaysShowJustification) {
        Intent i = new Intent(context, ZPermissionCheckActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putStringArrayListExtra("permissions", permissions);

        if(justificationIntent != null) {
            i.putExtra("justificationIntent", justificationIntent);
            i.putExtra("alwaysShowJustification", alwaysShowJustification);
        }
        else {
            // Without a justification intent the always-show flag is forced to false, whatever the
            // caller passed.
            i.putExtra("alwaysShowJustification", false);
        }

        log("Checking Permissions: size=" + permissions.size());
        context.startActivity(i);
    }

    private static void log(String msg) {
        Logger.logInfo("ZPermissionCheckActivity: " + msg);
    }

    /**
     * Mock permissions have no platform rationale. For them a rationale counts as needed only when
     * their request count is still zero, meaning they have never been requested; other permissions
     * defer to the platform check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowPermissionRationale(String permission) {
        boolean shouldShowPermissionRationale;
        if(permission.startsWith("prinevia.mock")){
            int j = new PermissionChecker2(this.getApplicationContext()).getPermissionRequestCount(permission);
            shouldShowPermissionRationale = j == 0;
        }
        else {
            shouldShowPermissionRationale = shouldShowRequestPermissionRationale(permission);
        }

        return shouldShowPermissionRationale;

    }

    // Decides whether the justification screen is shown before requesting the permissions.
    // A denied permission that was already requested and needs no rationale ends the check with false;
    // a permission needing a rationale, or never requested while alwaysShowJustification is set, ends it with true.
    private boolean requiresJustification(List<String> permissions){

        // Stays true when the loop breaks on a permission that needs a rationale or was never
        // requested with alwaysShowJustification set.
        boolean result = true;

        if(justificationIntent == null) {
            log("permissionsRequireJustification(): " + false);
            return false;
        }

        boolean alwaysShowJustification2 = alwaysShowJustification;

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            boolean decided = false;
            for (String requestedPermission : permissions) {

                // The first READ_PHONE_STATE in the list decides alone by returning the
                // always-show flag, and later entries are not examined.
                if (android.text.TextUtils.equals(android.Manifest.permission.READ_PHONE_STATE, requestedPermission)) {
                    return alwaysShowJustification2;
                }

                // Example: CAMERA is denied, has been requested twice and shows no rationale, so
                // result becomes false and no justification is shown.
                if ((checkSelfPermission(requestedPermission) == PackageManager.PERMISSION_DENIED) &&
                        (new PermissionChecker2(this.getApplicationContext()).getPermissionRequestCount(requestedPermission) > 0) &&
                        !shouldShowPermissionRationale(requestedPermission))
                {
                    result = false;
                    decided = true;
                    break;
                }

                if(shouldShowPermissionRationale(requestedPermission) ||
                        (alwaysShowJustification && ((new PermissionChecker2(this.getApplicationContext()).getPermissionRequestCount(requestedPermission)) == 0)))
                {
                    decided = true;
                    break;
                }
            }
            // When no entry decided, for example when each entry is denied with a rationale
            // pending elsewhere, the always-show flag decides.
            if (!decided) {
                result = alwaysShowJustification2;
            }
        }
        else {
            result = alwaysShowJustification2;
        }


        log("permissionsRequireJustification(): " + result);
        return result;
    }

    private List<String> getPermissionsFromIntent(Intent intent) {
        List<String> permissions = intent.getStringArrayListExtra("permissions");
        if(permissions == null)
            permissions = new ArrayList<>();

        log("getPermissionsFromIntent() count=" + permissions.size());

        return permissions;
    }

    // the request counter is incremented for every permission requested
    private void requestPhonePermissions(List<String> permissions) {
        // Counts are incremented before the dialog opens. Later rationale checks can then tell a
        // permission never asked from one asked and silently refused.
        log("requestPhonePermissions(): count=" + permissions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionChecker2 pc = new PermissionChecker2(this.getApplicationContext());
            for(String permission : permissions) {
                pc.incrementPermissionRequestCount(permission);
            }

            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        } else {
            // Below M no dialog exists, so the result is broadcast at once. Because the status
            // checks only run on M and above, every permission is then reported as granted.
            sendStatusBroadcasts(requestedPermissions);
        }
    }

    // sends the status result of the permissions check requested
    private void sendStatusBroadcasts(List<String> requestedPermissions) {
        // Set before anything else, so a later onStop does not trigger a second broadcast.
        broadcastSent = true;

        log("sendStatusBroadcasts(): " + requestedPermissions.size());
        Intent intent = new Intent("permission.check.result");
        ArrayList<String> deniedPermissions = new ArrayList<>();
        ArrayList<String> grantedPermissions = new ArrayList<>();
        ArrayList<String> deniedPermissionsNotAskAgain = new ArrayList<>();

        for (String permission : requestedPermissions) {
            // Defaults to granted, so below M every permission lands in the granted list.
            int value = PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                log("\tPermission: " + permission);
                if (TextUtils.equals("prinevia.mock.permission.localvpn", permission)) {
                    // VpnService.prepare returns null once the user has already consented to this
                    // app's VPN, which is treated here as granted.
                    value = VpnService.prepare(this) == null ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                } else {
                    value = checkSelfPermission(permission);
                }

                log("\tvalue=" + value);
                if (value != PackageManager.PERMISSION_GRANTED) {
                    // A denied permission that was requested before and no longer shows a
                    // rationale is taken as refused permanently. It goes into both lists, so
                    // denied_key always contains every entry of denied_dont_ask_key.
                    if((value == PackageManager.PERMISSION_DENIED) &&
                            (new PermissionChecker2(this.getApplicationContext(),false).getPermissionRequestCount(permission) > 0) &&
                            !shouldShowPermissionRationale(permission))
                    {
                        deniedPermissions.add(permission);
                        deniedPermissionsNotAskAgain.add(permission);
                    }else {
                        deniedPermissions.add(permission);
                    }
                    continue;
                }
            }
            grantedPermissions.add(permission);
        }

        intent.putStringArrayListExtra("granted_key", grantedPermissions);
        intent.putStringArrayListExtra("denied_key", deniedPermissions);
        intent.putStringArrayListExtra("denied_dont_ask_key", deniedPermissionsNotAskAgain);

        sendBroadcast(intent);
        // Finishing after the broadcast ends the check.
        finish();
    }

    /**
     * Pins the requested orientation to the display's current rotation, so turning the device does
     * not rotate this screen.
     */
    public void applyDisplayRotation() {
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {

            // Portrait
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            // Landscape
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            // Reverse Portrait
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

        }
    }

    @Override
    public void finish() {
        super.finish();
        log("finish()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        log("onActivityResult: requestCode="+requestCode+" resultCode="+resultCode);

        // The VPN result code is ignored. Whether the VPN was allowed is read again through
        // VpnService.prepare when the status is broadcast.
        switch (requestCode) {
            case JUSTIFICATION_CODE:
                // A declined justification skips the platform dialog and reports the current
                // states, so ungranted permissions come back denied.
                if(resultCode != RESULT_OK) {
                    sendStatusBroadcasts(requestedPermissions);
                    break;
                }
                // justification accepted: ask for VPN consent if needed, then continue with the permission request
                if (requestedPermissions.contains("prinevia.mock.permission.localvpn")) {
                    Intent localVpnIntent = VpnService.prepare(this);
                    if (localVpnIntent != null) {
                        log("\tRequesting VPN permission.");
                        startActivityForResult(localVpnIntent, VPN_PERMISSION_CODE);
                        break;
                    }
                }
            // Falls through from an accepted justification when no VPN consent screen is needed.
            // The platform request then covers the whole requestedPermissions list, not only the
            // filtered one.
            case VPN_PERMISSION_CODE:
                requestPhonePermissions(requestedPermissions);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permissioncheck);
        // Disables the enter animation, matching the NO_ANIMATION flag set by launch.
        overridePendingTransition(0, 0);

        log("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);

        if (getIntent().hasExtra("justificationIntent")) {
            this.justificationIntent = getIntent().getParcelableExtra("justificationIntent");
            log("\tWill launch: " + this.justificationIntent + " when justification required.");
        }

        if (getIntent().hasExtra("alwaysShowJustification")) {
            this.alwaysShowJustification = getIntent().getBooleanExtra("alwaysShowJustification", false);
        }

        log("\talwaysShowJustification: " + this.alwaysShowJustification);

        // Clears first, so the list holds only this intent's permissions.
        this.requestedPermissions.clear();
        this.requestedPermissions.addAll(getPermissionsFromIntent(getIntent()));

        List<String> permissions = getPermissionsToRequest(this.requestedPermissions);

        log("\tRequesting permissions: ");

        boolean vpn = false;
        for(String requestedPermission : permissions) {
            if(android.text.TextUtils.equals(requestedPermission, "prinevia.mock.permission.localvpn")) {
                vpn = true;
            }

            log("    " + requestedPermission);
        }

        // When everything is already granted, the result is broadcast immediately with no dialog.
        if (permissions.size() > 0) {

            if(requiresJustification(permissions)) {
                log("\tNeed to show permission justifications..");
                // Set before starting the justification screen, because the onStop it causes
                // checks this flag.
                justificationShown = true;
                startActivityForResult(justificationIntent, JUSTIFICATION_CODE);
            }
            else {
                // When a justification is shown, the VPN consent screen is launched after it is
                // accepted.
                if (vpn) {
                    // Launch intent to create local VPN in order to grant permission to service
                    Intent localVpnIntent = VpnService.prepare(this);
                    if (localVpnIntent != null) {
                        log("\tRequesting VPN permission.");
                        startActivityForResult(localVpnIntent, VPN_PERMISSION_CODE);
                        // Returns so the platform request waits. onActivityResult with
                        // VPN_PERMISSION_CODE continues it once the consent screen closes.
                        return;
                    }
                }
                // On this path the activity moves straight to the platform dialog, with no
                // justification screen covering it.
                justificationShown = false;
                requestPhonePermissions(permissions);
            }

        } else {
            sendStatusBroadcasts(requestedPermissions);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        log("onRequestPermissionsResult(): grantResults=" + grantResults.length);

        // The grant results are not read. sendStatusBroadcasts queries each permission again,
        // which also sorts out permanently refused ones.
        if (requestCode == REQUEST_CODE) {
            sendStatusBroadcasts(requestedPermissions);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Orientation is fixed again on each start, taking the rotation at that moment.
        applyDisplayRotation();
        log("onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop(): hasBroadcastResult=" + broadcastSent);

        // report the result now unless it was already sent or the justification screen is showing
        if(!broadcastSent) {
            if(!justificationShown) {
                sendStatusBroadcasts(requestedPermissions);
            }
        }
    }
}
