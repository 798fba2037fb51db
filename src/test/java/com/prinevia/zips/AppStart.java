package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zdetection.threats.ThreatUtil;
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

    /** Waits for the detection's round trip through the engine stand-in: count active threats of type. */
    public static void awaitActive(ThreatType type, int count) throws InterruptedException {
        await(() -> ThreatUtil.getActiveThreats(type).size() == count);
        assertEquals(type.name(), count, ThreatUtil.getActiveThreats(type).size());
    }

    /** Started as by a user who has granted the permissions asked for at the start already. */
    public static ZipsActivity toDashboard() throws InterruptedException {
        ZipsActivity activity = Launch.start("zips://fgnaqva-npgvingvba-8?rh-8");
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
