package com.prinevia.zips;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts ZipsActivity as the launcher (null) or a zips:// link does, for a user who has granted the
 * permissions and accepts the EULA when it shows; the permission check the app then starts is run.
 */
public final class Launch {
    private Launch() {}

    public static ZipsActivity start(String link) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class, intent.setClass(app, ZipsActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View accept = activity.findViewById(R.id.eula_accept);
        if (accept != null && accept.isShown()) {
            accept.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent check = shadowOf(app).getNextStartedActivity();
        if (check != null && ZPermissionCheckActivity.class.getName().equals(check.getComponent().getClassName())) {
            Robolectric.buildActivity(ZPermissionCheckActivity.class, check).setup();
        }
        return activity;
    }

    /** Runs the main looper while the app's background work goes on, until done (at most 5 s). */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Assert.assertTrue(what, done.getAsBoolean());
    }

    /** Logged in as the app logs in with the login link's activation id; the console's policy has arrived. */
    public static void loggedIn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The app's context, as ZDetection2 holds it once started (reset from an earlier test).
        java.lang.reflect.Field appContext = ZDetection2.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, ctx);
        ZDetection2.loginWithActivationLink(ctx, "standin-activation-1", "https://acceptor.test/srx");
        await("logged in", () -> CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING);
        Console.awaitIdle();
    }

    public static void loggedOut() {
        ZDetection2.logout(RuntimeEnvironment.getApplication());
        CloudManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
    }
}
