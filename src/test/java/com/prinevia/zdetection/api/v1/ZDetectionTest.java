package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The SDK's own checks: USB debugging on counts as debugged; an APK's privacy score weighs its dangerous permissions. */
@RunWith(RobolectricTestRunner.class)
public class ZDetectionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void usbDebuggingOnIsDebugged() {
        assertFalse(ZDetection.isDebugged(ctx));
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(ZDetection.isDebugged(ctx));
    }

    @Test
    public void privacyScoreWeighsDangerousPermissions() throws Exception {
        // an APK asking for three dangerous permissions and a normal one, packed as the build packs the app (aapt)
        File dir = Files.createTempDirectory("asker").toFile();
        StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.asker\">"
                + "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"30\"/>");
        for (String permission : new String[]{"CAMERA", "READ_CONTACTS", "ACCESS_FINE_LOCATION", "INTERNET"}) {
            manifest.append("<uses-permission android:name=\"android.permission.").append(permission).append("\"/>");
        }
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), manifest.append("</manifest>").toString().getBytes());
        File apk = new File(dir, "asker.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());

        assertEquals(70, ZDetection.getPrivacyScore(apk.getPath()));
    }
}
