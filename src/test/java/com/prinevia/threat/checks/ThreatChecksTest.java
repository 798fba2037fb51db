package com.prinevia.threat.checks;

import static com.prinevia.zips.AppStart.awaitActive;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.Launch;
import com.prinevia.zips.ZipsDeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSystemProperties;


/**
 * Each check, dispatched as the program dispatches it, reports its threat on a bad setting (the
 * engine stand-in stores the detection) and mitigates it once the setting is mended.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatChecksTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    @Before
    public void appStarted() throws Exception {
        Launch.loggedIn();
    }

    @After
    public void loggedOut() {
        Launch.loggedOut();
    }

    private void roundTrip(ThreatCheck check, ThreatType type, Runnable bad, Runnable good) throws InterruptedException {
        bad.run();
        check.dispatch(ctx, null);
        awaitActive(type, 1);
        check.dispatch(ctx, null);  // reported once while the threat is active
        awaitActive(type, 1);
        good.run();
        check.dispatch(ctx, null);
        awaitActive(type, 0);
    }

    private Runnable global(String name, int value) {
        return () -> Settings.Global.putInt(cr, name, value);
    }

    @Test
    public void settingsChecks() throws InterruptedException {
        roundTrip(new UsbDebuggingCheck(), ThreatType.USB_DEBUGGING_ON, global("adb_enabled", 1), global("adb_enabled", 0));
        roundTrip(new DeveloperModeCheck(), ThreatType.DEVELOPER_OPTIONS_ON,
                global("development_settings_enabled", 1), global("development_settings_enabled", 0));
        roundTrip(new GoogleVerifyAppsCheck(), ThreatType.GOOGLE_PLAY_PROTECT_DISABLED,
                global("package_verifier_user_consent", 0), global("package_verifier_user_consent", 1));
        roundTrip(new AdbPackageVerificationCheck(), ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED,
                global("package_verifier_include_adb", 0), global("package_verifier_include_adb", 1));
        roundTrip(new OtaUpdatesDisabledCheck(), ThreatType.OVER_THE_AIR_UPDATES_DISABLED,
                global("ota_disable_automatic_update", 1), global("ota_disable_automatic_update", 0));
        roundTrip(new AlwaysOnVpnCheck(), ThreatType.ALWAYS_ON_VPN_APP_SET,
                () -> Settings.Secure.putString(cr, "always_on_vpn_app", "com.example.vpn"),
                () -> Settings.Secure.putString(cr, "always_on_vpn_app", ""));
    }

    @Test
    public void unlockChecks() throws InterruptedException {
        KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        roundTrip(new PasscodeCheck(), ThreatType.PASSCODE_NOT_ENABLED,
                () -> shadowOf(keyguard).setIsDeviceSecure(false), () -> shadowOf(keyguard).setIsDeviceSecure(true));
        roundTrip(new EncryptionCheck(), ThreatType.ENCRYPTION_NOT_ENABLED,
                () -> ShadowSystemProperties.override("ro.crypto.state", "unencrypted"),
                () -> ShadowSystemProperties.override("ro.crypto.state", "encrypted"));
    }

    /** The app's own admin is no threat, on a later check either. */
    @Test
    public void deviceAdminCheck() throws InterruptedException {
        DevicePolicyManager policy = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ShadowDevicePolicyManager admins = shadowOf(policy);
        admins.setActiveAdmin(new ComponentName(ctx, ZipsDeviceAdminReceiver.class));
        ComponentName other = new ComponentName("com.example.admin", "com.example.admin.Admin");
        roundTrip(new DeviceAdminCheck(), ThreatType.DEVICE_ADMIN_ENABLED_APP,
                () -> admins.setActiveAdmin(other), () -> policy.removeActiveAdmin(other));
    }
}
