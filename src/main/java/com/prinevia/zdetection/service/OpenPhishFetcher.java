/*
 * Downloads one public phishing feed page, scrapes link targets from its table rows with a regular
 * expression, and hands the collected entries to the VPN service's getPT. Plain http links are
 * kept whole, while https links are cut down to their host. Any failure along the way is logged,
 * and getPT is then not called.
 */
package com.prinevia.zdetection.service;

import com.prinevia.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OpenPhishFetcher implements Runnable {

  final ZVpnService service;

  OpenPhishFetcher(ZVpnService service) {
    this.service = service;
  }

  @Override
  public void run() {
    try {
      HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://openphish.com/").openConnection();
      try {
        InputStream in = urlConnection.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        ByteArrayOutputStream out = new ByteArrayOutputStream( );
        // read returns -1 at end of stream, which ends the loop.
        while ( (n = in.read(buffer)) > 0 ) {
          out.write(buffer,0,n);
        }
        // Bytes are decoded with the platform default charset.
        String resultData = new String(out.toByteArray());

        // Dot does not match line breaks here, so a match spans a <tr> line and exactly the next
        // line. The greedy group runs to the last quote followed by space and t on that line.
        Pattern pattern = Pattern.compile("<tr>.*\\n.*<td><a href=\"(.*)\" t");
        Matcher matcher = pattern.matcher(resultData);
        Set<String> phishingEntries = new HashSet<String>();
        while (matcher.find()) {
          String url = matcher.group(1);
          Logger.logInfo( "getOP " + url);
          if (url.startsWith("http://")) {
            phishingEntries.add(url);
          } else if (url.startsWith("https://")) {
            URL parsedUrl = new URL(url);
            if (parsedUrl.getHost() != null) {
              phishingEntries.add( parsedUrl.getHost());
            }
          }
        }

        service.getPT(phishingEntries);

      } finally {
        urlConnection.disconnect();
      }

    } catch (Exception ee) {
      Logger.logErrorException("getOP", ee);
    }
  }
}
