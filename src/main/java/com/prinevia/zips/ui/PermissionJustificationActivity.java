/*
 * Shows one screen per requested permission, using permissionIndex as a cursor into the list read
 * from the launching intent. onResume and every request result call updatePermissionMessage. That
 * method skips entries already granted by advancing and recursing, and finishes once the cursor
 * passes the end. requestPermission sends each request out. The VPN, device-admin and knox
 * outcomes come back through onActivityResult, which wraps each one as a single-entry result under
 * code 123 and passes it to onRequestPermissionsResult, so every kind of entry moves the cursor in
 * the same way. Request counts stored through PermissionChecker2 decide whether a denial counts as
 * permanent and which warning appears.
 */
package com.prinevia.zips.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.knox.KnoxLicenseReceiver;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsDeviceAdmin;
import com.prinevia.zips.ZipsDeviceAdminReceiver;
import com.prinevia.zips.ui.util.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps through the permissions passed in the "permissions" extra, one screen per entry. Three
 * "prinevia.mock.permission" names (local VPN, device admin, Knox) are not runtime permissions.
 * Their results are fed into the same result path as real ones.
 */
public class PermissionJustificationActivity extends AppCompatActivity {
    /**
     * Cursor value meaning the intro screen is showing and no permission screen has been reached
     * yet.
     */
    final int unsetIndex = -1;
    /**
     * Cursor value of the first permission screen.
     */
    final int startIndex = 0;

    /**
     * Set only in onActivityResult and read by isPermissionGranted, because these mock names
     * cannot be checked with checkSelfPermission; they start false for every new instance of the
     * activity.
     */
    private boolean localVpnGranted = false;
    private boolean deviceAdminGranted = false;
    private boolean knoxGranted = false;

    /**
     * A value of -1 shows the intro screen, 0 to size-1 shows that entry's screen, and size or
     * more finishes; any other negative value shows only the logo.
     */
    int permissionIndex = unsetIndex;
    List<String> permissions = new ArrayList<>();
    /**
     * Attached to the OK button in onCreate only when some listed permission is still missing.
     */
    private final View.OnClickListener clickListener = new PermissionClickListener(this);
    private TextView continueButton;

    /**
     * Treats a permission as permanently denied: on API 23+, requested at least once per the
     * stored count, currently denied, and no rationale to show; for example count 1, denied,
     * rationale false gives true, while count 0 always gives false.
     */
    boolean isPermissionDenied(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                new PermissionChecker2(getApplicationContext(), false).
                        getPermissionRequestCount(permission) > 0 &&
                checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED &&
                !shouldShowRationale(permission);
    }

    /**
     * Stops at the first missing entry; an empty list returns true, so an empty extra finishes the
     * activity straight from onCreate.
     */
    private boolean arePermissionsGranted(List<String> permissions) {
        logDebug("isPermissionGranted() List<String>: " + permissions.size());

        for (String permission : permissions) {
            if (isPermissionGranted(permission) == false) {
                return false;
            }
        }
        return true;
    }

    private void logDebug(String message) {
        Logger.logInfo("PermissionJustificationActivity: " + message);
    }

    /**
     * Mock names answer from the flags filled in by onActivityResult; real permissions count as
     * granted below API 23, where the platform has no runtime check.
     */
    private boolean isPermissionGranted(String permission) {
        logDebug("isPermissionGranted(): permission=" + permission);

        if (TextUtils.equals(permission, "prinevia.mock.permission.localvpn")) {
            return localVpnGranted;
        } else if (TextUtils.equals(permission, "prinevia.mock.permission.deviceadmin")) {
            return deviceAdminGranted;
        } else if (TextUtils.equals(permission, "prinevia.mock.permission.knox")) {
            return knoxGranted;
        } else {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Every branch first bumps the stored request count, which isPermissionDenied and
     * shouldShowRationale later read to tell a first request from a repeat.
     */
    final void requestPermission(String permission) {
        logDebug("requestPermission: " + permission);
        if (TextUtils.equals(permission, "prinevia.mock.permission.localvpn")) {
            new PermissionChecker2(getApplicationContext()).incrementPermissionRequestCount(permission);

            // VpnService.prepare returns null when the app is already prepared, so the OK result
            // is delivered directly instead of launching the system consent screen.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 676);
            } else {
                onActivityResult(676, RESULT_OK, null);
            }
        } else if (TextUtils.equals(permission, "prinevia.mock.permission.deviceadmin")) {
            new PermissionChecker2(getApplicationContext()).incrementPermissionRequestCount(permission);
            // No system screen is opened here; the result is built at once, and onActivityResult
            // takes the grant from ZipsDeviceAdminReceiver.enabled.
            onActivityResult(677, Activity.RESULT_OK, null);
        } else if (TextUtils.equals(permission, "prinevia.mock.permission.knox")) {
            new PermissionChecker2(getApplicationContext()).incrementPermissionRequestCount(permission);

            // With device admin already active, license activation is started and the knox result
            // is reported at once, and onActivityResult reads KnoxLicenseReceiver.licenseActive at
            // that moment.
            if (ZipsDeviceAdmin.isAdminActive(getApplicationContext())) {
                logDebug("Device admin already enabled, only requesting knox");

                Logger.logError("ACTIVATE KNOX LICENSE UI");
                KnoxManager.activateLicense2(this);

                onActivityResult(678, Activity.RESULT_OK, null);
            } else {
                // Otherwise the system add-device-admin screen is opened with an explanation; its
                // result returns under 678 and is therefore recorded as the knox result.
                ComponentName deviceAdmin = new ComponentName(this, ZipsDeviceAdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.zips_device_administration_must_be_enabled_for_zips_to_fully_protect_this_device_));
                startActivityForResult(intent, 678);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {permission};
            new PermissionChecker2(getApplicationContext()).incrementPermissionRequestCount(permissions[0]);
            requestPermissions(permissions, 123);
        }
    }

    /**
     * Called only from isPermissionDenied after its API 23 check. For mock names a rationale
     * counts only before the first request (count 0), so once one has been asked for and its flag
     * is false, it reads as permanently denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRationale(String permission) {
        if (permission.startsWith("prinevia.mock")) {
            return new PermissionChecker2(getApplicationContext()).getPermissionRequestCount(permission) == 0;
        } else {
            return shouldShowRequestPermissionRationale(permission);
        }
    }

    /**
     * Fills the denied-message overlay, fades it in over 100 ms and wires its affirm button to
     * ViewAnimationClickListener; it does nothing when the layout has no such placeholder.
     */
    private void showDeniedMessage(String content) {
        View waitUxPlaceholder = findViewById(R.id.phone_state_denied_message);

        if (waitUxPlaceholder != null) {
            TextView deniedText = (TextView) waitUxPlaceholder.findViewById(R.id.phone_state_denied_error_text);

            deniedText.setText(content);
            ViewAnimator.fadeInView(waitUxPlaceholder, 100L);

            waitUxPlaceholder.findViewById(R.id.affirm_dialog).setOnClickListener(new ViewAnimationClickListener(PermissionJustificationActivity.this, waitUxPlaceholder));
        }
    }

    /**
     * When this stored flag is true the intro screen is skipped and the cursor starts on the first
     * permission.
     */
    private boolean isJustificationShown() {
        return getSharedPreferences("shown", MODE_PRIVATE).getBoolean("permission_justification_shown", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_justification);
        logDebug("onCreate()");

        // Without the extra the list stays empty and the cursor stays at -1, so onResume draws
        // only the intro screen.
        if (getIntent().hasExtra("permissions")) {
            ArrayList<CharSequence> argPermissions = getIntent().getCharSequenceArrayListExtra("permissions");

            for (CharSequence permission : argPermissions) {
                logDebug("\tAdding: " + permission.toString());
                permissions.add(permission.toString());
            }

            // If everything is already granted, the activity returns its result without the OK
            // button getting a listener.
            if (arePermissionsGranted(permissions)) {
                finishWithResult();
            } else {
                View button = findViewById(R.id.ok);

                if (button != null) {
                    button.setOnClickListener(clickListener);
                }
                permissionIndex = isJustificationShown() ? startIndex : unsetIndex;
            }
        }

        // The null check has to come before isSupported, because getBlackberryManager is queried
        // again for each call.
        if (ZipsApp.getInstance().getBlackberryManager() != null &&
                ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(this);
        }

        // This is the same OK view as above, kept for updatePermissionMessage, which runs from
        // onResume after onCreate has set it.
        continueButton = (TextView) findViewById(R.id.ok);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logDebug("onRequestPermissionsResult(): grantResults=" + grantResults.length);

        // Both real results and the mock results forwarded by onActivityResult arrive under this
        // code; any other code goes to the superclass.
        if (requestCode == 123) {
            if (permissions.length > 0) {
                // A denied phone-state request bumps the stored count again and redraws the same
                // screen without advancing. With a count above zero, that screen then shows either
                // the warning overlay or, if the permission is permanently denied, the settings
                // prompt.
                if (TextUtils.equals(permissions[0], Manifest.permission.READ_PHONE_STATE) &&
                        grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    new PermissionChecker2(getApplicationContext()).incrementPermissionRequestCount(Manifest.permission.READ_PHONE_STATE);
                    updatePermissionMessage();
                    return;
                }
            }

            // Finishes when the cursor is already past the end or nothing is missing; otherwise it
            // moves on. For example, with list [A, B], cursor 0 and only B missing, the cursor
            // becomes 1 and B's screen is drawn.
            if (permissionIndex >= this.permissions.size() || arePermissionsGranted(this.permissions)) {
                finishWithResult();
            } else {
                permissionIndex++;
                updatePermissionMessage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume()");
        // Redraws on every resume, so grants made while the activity was in the background, such
        // as on the settings page from openAppSettings, are reflected.
        updatePermissionMessage();
    }

    final void updatePermissionMessage() {
        TextView title = (TextView) findViewById(R.id.permission_title);
        TextView message = (TextView) findViewById(R.id.permission_justification);
        TextView justification = (TextView) findViewById(R.id.permission_justification_more);
        ImageView image = (ImageView) findViewById(R.id.permission_image);
        ImageView logo = (ImageView) findViewById(R.id.logo_image);

        // Hidden by default; only the knox screen makes this extra text visible.
        justification.setVisibility(View.GONE);

        logDebug("setPermissionMessage(): permissionIndex=" + permissionIndex);
        // Any cursor at or past the end falls into this branch and finishes.
        if (permissionIndex >= startIndex) {
            if (permissionIndex >= permissions.size()) {
                logDebug("\tNot more permissions to show... finish.");
                finishWithResult();
            } else {
                logo.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
                message.setTextColor(getResources().getColor(R.color.permission_text_color_2));

                CharSequence permission = permissions.get(permissionIndex);

                // Granted entries are skipped by advancing and recursing, so a run of granted
                // entries is passed in one call, and reaching the end finishes.
                if (isPermissionGranted(permission.toString())) {
                    continueButton.setText(R.string.continue_);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.permission_continue_button));
                    permissionIndex++;
                    updatePermissionMessage();
                } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continueButton.setText(R.string.continue_);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.permission_continue_button));
                    title.setText(R.string.permission_location_title);
                    image.setImageResource(R.drawable.permission_location);
                    // The wifi text is the default; STAT_LOCATION_REQUIRED takes priority over
                    // STAT_DANGERZONE_ENABLED when both are set.
                    int justificationText = R.string.permission_location_wifi_justification;
                    if(StatsStore.getBooleanStat("STAT_LOCATION_REQUIRED", false)){
                        justificationText = R.string.permission_location_threat_justification;
                    } else if(StatsStore.getBooleanStat("STAT_DANGERZONE_ENABLED", false)){
                        justificationText = R.string.permission_location_dangerzone_justification;
                    }
                    message.setText(justificationText);
                } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    title.setText(R.string.permission_phone_state_title);
                    image.setImageResource(R.drawable.permission_phone_state);

                    // When permanently denied, the overlay and message show the required text and
                    // the button turns red with the open-settings label.
                    if (isPermissionDenied(Manifest.permission.READ_PHONE_STATE)) {
                        String waitMessage = Html.fromHtml(getString(R.string.permission_required)).toString();
                        showDeniedMessage(waitMessage);
                        message.setText(Html.fromHtml(getString(R.string.permission_required)));

                        continueButton.setBackgroundColor(getResources().getColor(R.color.zips_warning_red));
                        continueButton.setText(R.string.permission_open_settings);
                    } else {
                        int count = new PermissionChecker2(getApplicationContext()).
                                getPermissionRequestCount(Manifest.permission.READ_PHONE_STATE);
                        // After at least one earlier request the warning overlay appears; on the
                        // first visit only the continue label is set.
                        if (count > 0) {
                            String waitMessage = Html.fromHtml(getString(R.string.permission_justification_required_warning)).toString();
                            showDeniedMessage(waitMessage);
                        } else {
                            continueButton.setText(R.string.continue_);
                        }
                        message.setText(Html.fromHtml(getString(R.string.permission_phone_state_justification)));
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    continueButton.setText(R.string.continue_);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.permission_continue_button));
                    title.setText(R.string.permission_sdcard_title);
                    image.setImageResource(R.drawable.permission_sd_card);
                    message.setText(R.string.permission_sdcard_justification);
                } else if (permission.equals("prinevia.mock.permission.localvpn")) {
                    continueButton.setText(R.string.continue_);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.permission_continue_button));

                    // The phishing variant of the image and text is chosen by the
                    // STAT_PHISHING_LOCAL_VPN stat; the title is hidden on this screen.
                    if (StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false)) {
                        image.setImageResource(R.drawable.phishing_vpn);
                        message.setText(R.string.permission_vpn_justification_phishing);
                    } else {
                        image.setImageResource(R.drawable.permission_vpn);
                        message.setText(R.string.permission_vpn_justification);
                    }

                    title.setVisibility(View.GONE);
                    message.setTextColor(getResources().getColor(R.color.permission_text_color_2));
                } else if (permission.equals("prinevia.mock.permission.deviceadmin")) {
                    continueButton.setText(R.string.continue_);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.permission_continue_button));

                    // This entry has no screen of its own. The synthesized result records
                    // ZipsDeviceAdminReceiver.enabled and, through onRequestPermissionsResult,
                    // advances the cursor and redraws, or finishes.
                    onActivityResult(677, Activity.RESULT_OK, null);
                } else if (permission.equals("prinevia.mock.permission.knox")) {
                    continueButton.setText(R.string.continue_);
                    continueButton.setBackgroundColor(getResources().getColor(R.color.permission_continue_button));

                    image.setImageResource(R.drawable.permission_knox);
                    title.setText(R.string.permission_knox_title);
                    message.setText(R.string.permission_knox_justification);
                    message.setTextColor(getResources().getColor(R.color.permission_text_color_2));
                    justification.setVisibility(View.VISIBLE);
                    justification.setText(R.string.permission_knox_justification_more);
                } else {
                    logDebug("Unrecognized permission: " + permission);
                }
            }
        } else if (permissionIndex == unsetIndex) {
            logo.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);

            image.setImageResource(R.drawable.permission_popup);
            title.setText(R.string.permission_intro_title);

            message.setTextColor(getResources().getColor(R.color.permission_text_color_1));
        } else {
            // Reached only for a cursor below -1, which shows the logo alone.
            image.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back presses are ignored, so within this activity the screen closes through
     * finishWithResult.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returns 500 when the list contains READ_PHONE_STATE and isPermissionDenied reports it as
     * permanently denied, and 99 in every other case, including other denials.
     */
    private void finishWithResult() {
        logDebug("setResultFinish()");
        int result = 99;

        if (permissions.contains(Manifest.permission.READ_PHONE_STATE) && isPermissionDenied(Manifest.permission.READ_PHONE_STATE)) {
            result = 500;
        }

        setResult(result);
        finish();
    }

    /**
     * Opens this package's details page in system settings as a new task that keeps no history and
     * stays out of recents.
     */
    final void openAppSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setData(Uri.parse("package:" + this.getPackageName()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(settingsIntent);
    }

    /**
     * Maps the three request codes to their mock names and forwards a single-entry grant result,
     * so the screen advances just as it does after a runtime request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + " resultCode=" + resultCode + ")");
        String[] permissions;
        int [] grantResults;

        if (requestCode == 676) {
            permissions = new String[]{"prinevia.mock.permission.localvpn"};
            // Only the VPN grant comes from resultCode; the device-admin and knox grants below
            // ignore resultCode and read static flags kept by their receivers.
            localVpnGranted = resultCode == Activity.RESULT_OK;
            grantResults = new int[]{localVpnGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
        } else if (requestCode == 677) {
            deviceAdminGranted = ZipsDeviceAdminReceiver.enabled;
            int _resultCode = deviceAdminGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            permissions = new String[]{"prinevia.mock.permission.deviceadmin"};
            grantResults = new int[]{_resultCode};
        } else if (requestCode == 678) {
            knoxGranted = KnoxLicenseReceiver.licenseActive;
            int _resultCode = knoxGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            permissions = new String[]{"prinevia.mock.permission.knox"};
            grantResults = new int[]{_resultCode};
        } else {
            // Other request codes are passed up and do not move the cursor.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Mock permissions are reported through the regular permission result flow
        onRequestPermissionsResult(123, permissions, grantResults);
    }
}
