package com.prinevia.zips;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.ui.PermissionJustificationActivity;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** For tests: the app started with the README's login link, through the EULA and the permission check to the Dashboard. */
public final class AppStart {

    private AppStart() {
    }

    /** Runs the main looper until done holds (bounded, about 5 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    /** The permissions asked for at the start are granted beforehand, as by a user who granted them already. */
    public static ZipsActivity toDashboard() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zips://fgnaqva-npgvingvba-8?rh-8"))).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.eula_accept).performClick();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(ZPermissionCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> activity.getCurrentFragment() instanceof DashboardFragment);
        return activity;
    }

    /** The app's VPN permission check (the next activity it starts) answered by a user who reads any justification and gives the VPN consent. */
    public static void grantVpn() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent consent = new Intent(Settings.ACTION_VPN_SETTINGS);
        ShadowVpnService.setPrepareResult(consent); // no VPN consent yet
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ZPermissionCheckActivity check = Robolectric.buildActivity(ZPermissionCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Activity asker = check;
        ShadowActivity.IntentForResult asked = shadowOf(check).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult justification = asked.intent.equals(consent) ? null : asked;
        if (justification != null) {
            asker = Robolectric.buildActivity(PermissionJustificationActivity.class, justification.intent).setup().get();
            asker.findViewById(R.id.ok).performClick();
            asker.findViewById(R.id.ok).performClick();
            asked = shadowOf(asker).getNextStartedActivityForResult();
        }
        ShadowVpnService.setPrepareResult(null);
        shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_OK, null);
        if (justification != null) {
            shadowOf(check).receiveResult(justification.intent, shadowOf(asker).getResultCode(), shadowOf(asker).getResultIntent());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        if (request != null) { // Android denies, without a dialog, a permission the system doesn't define
            int[] denied = new int[request.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        }
    }
}
