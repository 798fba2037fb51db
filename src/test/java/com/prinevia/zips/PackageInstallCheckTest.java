package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The APK install check hands the file on to Android's own installer. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallCheckTest {

    @Test
    public void installOpensAndroidsInstaller() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String type = "application/vnd.android.package-archive";
        File apk = new File(ctx.getCacheDir(), "game.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("an app".getBytes());
        }
        // the device's installer
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType(type);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(installer, filter);

        // as Android starts the check: the APK's intent, resolved to this activity
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), type).setClass(ctx, ZipsPackageInstaller.class);
        ZipsPackageInstaller check = Robolectric.buildActivity(ZipsPackageInstaller.class, view).setup().get();
        View install = check.findViewById(R.id.install_button);
        for (int i = 0; i < 100 && install.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        install.performClick();  // the scan found nothing

        Intent started = shadowOf(check).getNextStartedActivity();
        assertEquals(installer, started.getComponent());
        assertEquals(Uri.fromFile(apk), started.getData());
    }
}
