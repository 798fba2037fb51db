/*
 * Accepts a TLS host name only when it matches, ignoring case, the host of the URL this GET was
 * built for, and the platform default verifier also accepts it for the session.
 */
package com.prinevia.zips.ping;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class GetHostnameVerifier implements HostnameVerifier {

    final PingHttpRequest request;
    final String getUrl;

    GetHostnameVerifier(PingHttpRequest paramRequest, String paramURL) {
        this.request = paramRequest;
        this.getUrl = paramURL;
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        try {
            URL _url = new URL(this.getUrl);
            this.request.log("\tHostnameVerifier: hostname=" + host + " getUrl=" + _url.getHost());
            return _url.getHost().equalsIgnoreCase(host)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
        } catch (Exception e) {
            // A malformed URL or any other failure is logged through the request and rejects the
            // connection.
            this.request.log("\tException: " + e);
            return false;
        }
    }
}
