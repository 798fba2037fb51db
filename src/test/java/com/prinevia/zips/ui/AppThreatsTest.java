package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.RefreshThreatEvent;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.ui.scanner.DetailAppFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The app's background scan (started as after a login) reports apps and downloaded APKs; their
 * threats are classified for the Apps screens and acted on from the threat detail.
 */
@RunWith(RobolectricTestRunner.class)
public class AppThreatsTest {
    @After
    public void tearDown() {
        Console.set("files.blacklist", "");
        Console.set("trm.collect", "*");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Logged in as the app logs in, then the background scan a first login starts. */
    static void loginAndScan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ZDetection2.loginWithActivationLink(ctx, "standin-activation-1", "https://acceptor.test/srx");
        await(() -> CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING);
        Console.awaitIdle();
        ZDetection2.startScan(ctx);
    }

    static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    private static String sha256(File file) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))));
    }

    /** A sideloaded app: its APK lies in the cache. */
    static PackageInfo install(String packageName) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.sourceDir = write(new File(ctx.getCacheDir(), packageName + ".apk"), packageName).getPath();
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        return pkg;
    }

    static <F extends Fragment> F open(F fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static Threat find(ThreatType type, String packageName) {
        for (Threat threat : ThreatUtil.getActiveThreats(type)) {
            if (packageName.equals(threat.getPackageName())) {
                return threat;
            }
        }
        return null;
    }

    /** A blacklisted installed app and a blacklisted download: both active, the download deleted from its detail. */
    @Test
    public void blacklistedAppAndDownloadAreActive() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Console.set("trm.collect", "APK_SUSPECTED");
        PackageInfo app = install("com.example.bad");
        File download = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game.apk"), "a download");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.game";
        shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(download.getPath(), archive);
        Console.set("files.blacklist", sha256(new File(app.applicationInfo.sourceDir)) + "," + sha256(download));

        loginAndScan();
        await(() -> ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED).size() == 2);

        AppThreatClassification apps = new AppThreatClassifier(ctx).calculate();
        assertEquals(Collections.singletonList("com.example.bad"), apps.getInstalledMalware());
        assertEquals(Collections.singletonList(download), apps.getDownloadedMalware());
        assertEquals(2, apps.getActiveThreats(ThreatSeverity.IMPORTANT).size());

        Threat threat = find(ThreatType.APK_SUSPECTED, "com.example.game");
        ThreatDetailFragment detail = open(ThreatDetailFragment.newInstance(threat, "Apps"));
        View delete = detail.getView().findViewById(R.id.apps_detail_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertFalse(download.exists());
        assertTrue(ThreatUtil.getThreat(ctx, threat.getThreatUUID()).isMitigated());
    }
}
