package com.prinevia.zips;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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
}
