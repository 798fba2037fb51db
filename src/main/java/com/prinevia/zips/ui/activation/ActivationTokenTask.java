/*
 * Background task that turns a scanned QR value into an activation link. doInBackground returns
 * the value unchanged when it already is an activation link; otherwise it requests the value over
 * HTTPS with the pinned certificate store and returns the redirect target. Any failure is kept in
 * the exception field. onPostExecute then runs on the main thread and reports either that failure
 * through onTokenException or the result through onTokenSuccess.
 */
package com.prinevia.zips.ui.activation;

import android.os.AsyncTask;

import com.prinevia.logging.Logger;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.zips.ui.util.SchemeUriParser;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class ActivationTokenTask extends AsyncTask<Void, Void, String> {

    private ActivationTokenListener listener;
    private String url;
    /**
     * Written on the background thread and read in onPostExecute; when non-null, the task reports
     * failure whatever link was returned.
     */
    private Exception exception;

    ActivationTokenTask(String url, ActivationTokenListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /** Requests the url and returns its redirect location, or the url itself when it does not redirect. */
    private String followActivationLink() {
        log("followActivationLink():");

        String returnLink = url;
        HttpsURLConnection connection = null;
        try {
            PinnedCertStore pinnedCertStore = PinnedCertStore.getInstance();

            // For a non-HTTPS URL the cast throws ClassCastException, which is caught below and
            // reported like any other failure.
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setSSLSocketFactory(pinnedCertStore.getSslContext().getSocketFactory());
            connection.setUseCaches(false);
            // Redirects are not followed, so the Location header can be read here. A response
            // other than 301, 302 or 303 leaves the original url as the result, and the listener
            // rejects it unless it parses as an activation link.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            int code = connection.getResponseCode();
            log("\tcode: " + code);
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER) {
                String location = connection.getHeaderField("Location");
                returnLink = location;
            }
        } catch (Exception e) {
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        log("\treturnLink received: " + (returnLink != null));
        log("\texception: " + exception);

        return returnLink;
    }

    @Override
    protected String doInBackground(Void... params) {
        log("doInBackground()");

        String returnUrl;

        SchemeUriParser schemeHelper = new SchemeUriParser(url);
        if (schemeHelper.isActivationUri()) {
            log("isActivationUri: true");
            returnUrl = url;
        }
        else {
            log("isActivationUri: false");
            returnUrl = followActivationLink();
        }

        return returnUrl;
    }

    @Override
    protected void onPostExecute(String result) {
        log("onPostExecute()");

        if (exception != null) {
            log("\tCalling onTokenException()");
            listener.onTokenException(exception);
        } else {
            log("\tCalling onTokenSuccess()");
            listener.onTokenSuccess(result);
        }
    }

    protected void log(String message, Object... args) {
        Logger.logInfo("ActivationTokenTask:" + message, args);
    }
}
