/*
 * Used by doPost: accepts a TLS host name only when it matches, ignoring case, the host of the URL
 * being posted to, and the platform default verifier also accepts it. A malformed URL or any
 * exception is logged and rejects the connection.
 */
package com.prinevia.zips.ping;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PostHostnameVerifier implements HostnameVerifier {
    final PingHttpRequest request;
    final String postUrl;
    PostHostnameVerifier(PingHttpRequest paramRequest, String paramURL) {
        this.request = paramRequest;
        this.postUrl = paramURL;
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        try {
            URL _stringUrl = new URL(this.postUrl);
            this.request.log("\tHostnameVerifier: hostname=" + host + " postUrl=" + _stringUrl.getHost());
            return _stringUrl.getHost().equalsIgnoreCase(host)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
        } catch (Exception e) {
            this.request.log("\tException: " + e);
            return false;
        }
    }
}
