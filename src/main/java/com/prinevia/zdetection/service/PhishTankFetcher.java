/*
 * Scrapes a second public phishing listing page and adds what it finds to the host set given at
 * construction. It then installs that set as the phishing API's quick lookups. Entries are added
 * to that set in place, so anything it held beforehand is kept. The quick lookups are set even
 * when the download or parsing fails, using whatever the set holds by then.
 */
package com.prinevia.zdetection.service;

import com.prinevia.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PhishTankFetcher implements Runnable {
    final ZVpnService service;
    final Set<String> phishingHosts;

    PhishTankFetcher(ZVpnService ts, Set<String> phishingEntries) {
        this.service = ts;
        this.phishingHosts = phishingEntries;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://www.phishtank.com/").openConnection();
            try {
                InputStream in = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                String resultData = new String(out.toByteArray());

                // The group captures a 70%-wide cell's text before a trailing literal "...". Being
                // greedy and unable to cross line breaks, it stops at the last such ending on the
                // line.
                Pattern pattern = Pattern.compile("<td width=\"70%\">(.*)\\.\\.\\.</td>");
                Matcher matcher = pattern.matcher(resultData);
                while (matcher.find()) {
                    String url = matcher.group(1);
                    Logger.logInfo("getPT " + url);
                    if (url.startsWith("http://")) {
                        phishingHosts.add(url);
                    } else if (url.startsWith("https://")) {
                        URL parsedUrl = new URL(url);
                        if (parsedUrl.getHost() != null) {
                            phishingHosts.add(parsedUrl.getHost());
                        }
                    }
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception ee) {
            Logger.logErrorException("getPT", ee);
        }
        // This sits outside the try, so a failed fetch still publishes the existing set.
        service.phishingApi.setQuickLookups(phishingHosts);
    }
}
