package com.prinevia.zips;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
}
