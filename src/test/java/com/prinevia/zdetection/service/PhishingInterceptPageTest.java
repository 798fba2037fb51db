package com.prinevia.zdetection.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinevia.zips.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The VPN writes its blocked-page screen from the app's asset, filled with the app's texts, each
 * time it reloads its sinkhole settings (the service is not created: its tun builder needs Android's
 * InetAddress.parseNumericAddress, which the host lacks).
 */
@RunWith(RobolectricTestRunner.class)
public class PhishingInterceptPageTest {

    @Test
    public void sinkholeReloadWritesTheBlockedPage() throws Exception {
        ZVpnService vpn = Robolectric.buildService(ZVpnService.class).get();
        File page = new File(vpn.getFilesDir(), "phishing_intercept.html");

        new SinkholeReloader2(vpn).run();

        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>" + vpn.getString(R.string.phishingHtmlTitle) + "</title>"));
        for (int text : new int[]{R.string.phishingHtmlBody, R.string.phishingHtmlButtonBack,
                R.string.phishingHtmlButtonContinue, R.string.phishingHtmlCheckbox}) {
            assertTrue(html.contains(vpn.getString(text)));
        }
        assertFalse(html, html.contains("#"));
    }
}
