package com.prinevia.zips.ui.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;

import com.prinevia.logging.StatsStore;
import com.prinevia.standin.Console;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.AppStart;
import com.prinevia.zips.R;
import com.prinevia.zips.services.ScanState;

import org.junit.After;
import org.junit.Before;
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

/**
 * The scanner screen runs a manual scan of the installed apps through MalwareScanService; the
 * engine stand-in flags the APKs on the console's blacklist, naming the family the entry gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualScanTest {
    private Context context;
    private File apk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        apk = new File(context.getCacheDir(), "sample.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("a sample app".getBytes());
        }
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.sample";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(pkg);
        // the console's policy collects suspicious apps
        StatsStore.setBooleanStat("COLLECT_" + ThreatType.APK_SUSPECTED.getValue(), true);
    }

    @After
    public void tearDown() {
        Console.set("files.blacklist", "");
    }

    private ScannerFragment scan() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScannerFragment fragment = new ScannerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        for (int i = 0; i < 400 && fragment.scanState.ordinal() < ScanState.COMPLETE_NOTHING_FOUND.ordinal(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @Test
    public void flaggedAppIsListed() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
        Console.set("files.blacklist", String.format("%064x", new BigInteger(1, hash)) + "|Android.Trojan.Standin");

        ScannerFragment fragment = scan();

        assertEquals(ScanState.COMPLETE_MALICIOUS_FOUND, fragment.scanState);
        assertEquals(1, fragment.scanResults.size());
        assertEquals("com.example.sample", fragment.scanResults.get(0).getPackageName());
        assertEquals(context.getString(R.string.one_threat_detected), fragment.resultsText.getText().toString());
        // the engine's report names the family
        AppStart.await(() -> !ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED).isEmpty());
        assertEquals("com.example.sample is malware of the family Android.Trojan.Standin. Uninstall it.",
                ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED).get(0).getHumanThreatSummary().toString());
    }

    @Test
    public void cleanScanFindsNothing() throws Exception {
        ScannerFragment fragment = scan();

        assertEquals(ScanState.COMPLETE_NOTHING_FOUND, fragment.scanState);
        assertEquals(0, fragment.scanResults.size());
        assertEquals(context.getString(R.string.no_malicious_apps_found), fragment.resultsText.getText().toString());
        // the finished scan's progress: every app scanned
        assertEquals("100%", text(fragment, R.id.zscanner_progress_detail));
        assertEquals(text(fragment, R.id.zscanner_appscount_total), text(fragment, R.id.zscanner_appscount_progress));
    }

    private static String text(ScannerFragment fragment, int id) {
        return ((android.widget.TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
