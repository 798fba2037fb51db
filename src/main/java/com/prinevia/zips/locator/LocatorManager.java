/*
 * Finds which tenant and sign-in methods apply to an email address by posting the email's domain
 * to a locator service over HTTPS on a background thread. requestLocator queues the email to a
 * LocatorHandler, which calls handleRequest to derive the domain, send the request and store the
 * LocatorResponse. Progress is published as sticky LocatorStateEvents (NOT_SUPPORTED or IDLE, then
 * REQUESTING, then COMPLETE), and callers read the result with getLastResponse once COMPLETE
 * arrives; reset returns to the starting state.
 */
package com.prinevia.zips.locator;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.logging.Logger;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.ui.util.FeatureFlags;

import java.io.DataOutputStream;
import java.net.URL;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class LocatorManager {
    private Context context;
    private String locatorUrl;
    private Handler handler;
    /**
     * Message code that requestLocator both checks and sends, and that LocatorHandler matches, so
     * a queued request blocks duplicates.
     */
    int requestMessageId = 0;
    private LocatorResponse lastResponse;

    public LocatorManager(Context context) {
        this.context = context;
        // Debug builds use the test URL resource; an empty resource means the build has no
        // locator.
        this.locatorUrl = FeatureFlags.isDebugBuild() ? context.getResources().getString(R.string.locator_test_url) :
                          context.getResources().getString(R.string.locator_service_url);

        LocatorStateEvent.LocatorState state;
        if (TextUtils.isEmpty(locatorUrl)) {
            // Locator is not available for this build
            state = LocatorStateEvent.LocatorState.NOT_SUPPORTED;
        } else {
            // The background thread and its handler exist only when a URL is set; otherwise
            // handler stays null.
            HandlerThread thread = new HandlerThread("LocatorManagerThread");
            thread.start();
            handler = new LocatorHandler(this, thread.getLooper());
            lastResponse = null;
            state = LocatorStateEvent.LocatorState.IDLE;
        }
        // Posted sticky so subscribers registered later still receive the starting state.
        ZipsBus.postSticky(LocatorStateEvent.of(state));
    }

    private LocatorResponse sendRequest(String theLocator, String postData) {
        LocatorResponse response = null;
        HttpsURLConnection conn = null;

        log("request()");
        log("\tlocatorUrl: " + theLocator);
        log("\tpostBody: " + postData);

        try {
            PinnedCertStore store = PinnedCertStore.getInstance();
            URL url = new URL(theLocator);
            conn = (HttpsURLConnection)url.openConnection();
            // TLS for this connection goes through the SSL context held by PinnedCertStore instead
            // of the platform default socket factory.
            conn.setSSLSocketFactory(store.getSslContext().getSocketFactory());

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.connect();

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            try {
                wr.writeBytes(postData);
                wr.flush();
            } finally {
                wr.close();
            }

            // The status code is read before the body; readResponse catches its own errors, so a
            // body that fails to read or parse still leaves this code in the result.
            response = new LocatorResponse(conn.getResponseCode());
            log("\tGot response code: " + response.getCode());
            response.readResponse(conn);

            conn.disconnect();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Any exception before the response object exists, e.g. an unreachable host, yields a
        // response with code -1, so callers get a non-null result whose isSuccess() is false.
        return response != null ? response : new LocatorResponse(-1);
    }

    final void handleRequest(String uri) {
        log("handleLocatorRequest: uri=" + uri);

        // The domain, not the full email, is what gets posted as the request body.
        String domain = parseDomain(uri);

        log("\tusing the domain: " + domain);

        // Runs before sendRequest so an email marker suffix switches the service URL for this very
        // request.
        overrideLocatorForEmail(uri);

        LocatorResponse response = sendRequest(locatorUrl, domain);
        response.setEmail(uri);
        // The result is stored before COMPLETE is posted so subscribers reacting to COMPLETE can
        // fetch it.
        lastResponse = response;
        // COMPLETE is posted whether or not the request succeeded; subscribers tell the cases
        // apart with getLastResponse().isSuccess() or getCode().
        ZipsBus.postSticky(LocatorStateEvent.of(LocatorStateEvent.LocatorState.COMPLETE));
    }

    public void requestLocator(String email) {
        log("requestLocator(" + email + ")");
        // hasMessages sees only requests still waiting in the queue, so a call while one is
        // waiting is dropped, while a request already being handled does not block a new one.
        if (!handler.hasMessages(requestMessageId)) {
            ZipsBus.postSticky(LocatorStateEvent.of(LocatorStateEvent.LocatorState.REQUESTING));
            // The email travels as msg.obj and is read back by LocatorHandler.
            handler.sendMessage(handler.obtainMessage(requestMessageId, email));
        }
    }


    private void log(String message) {
        Logger.logInfo("LocatorManager: " + message);
    }

    public LocatorResponse getLastResponse() {
        return lastResponse;
    }

    public boolean isSupported() {
        return !TextUtils.isEmpty(locatorUrl);
    }

    protected String parseDomain(String uri) {
        String[] split = uri.split("@");
        String res = "";

        log("parseDomain: uri=" + uri);

        if (split.length >= 2) {
            log("\tsplitting up the domain: " + split[1]);
            String[] secondSplit = split[1].split(Pattern.quote("."));
            log("\tlength: " + secondSplit.length);

            res = (secondSplit.length >= 2) ? secondSplit[secondSplit.length - 2] + "." + secondSplit[secondSplit.length - 1] : split[1];
        }
        log("\tReturning: " + res);
        return res;
    }

    public void reset() {
        // Clears the stored result and reposts the starting state; locatorUrl, including any
        // override from an email marker, is left as it is.
        lastResponse = null;
        ZipsBus.postSticky(LocatorStateEvent.of(TextUtils.isEmpty(locatorUrl) ?
                LocatorStateEvent.LocatorState.NOT_SUPPORTED : LocatorStateEvent.LocatorState.IDLE));
    }

    private void overrideLocatorForEmail(String email) {
        log("setLocatorFromEmail(): " + email);
        if (!TextUtils.isEmpty(email)) {
            // Text ending in "@live" picks the production URL and "@dev" or "@test" the test URL,
            // with a toast; the choice stays in locatorUrl for all later requests.
            if (email.endsWith("@live")) {
                Toast.makeText(context, "Using the production locator", Toast.LENGTH_SHORT).show();
                this.locatorUrl = context.getString(R.string.locator_service_url);
                log("\tOveriding to use production locator: " + this.locatorUrl);
            } else if (email.endsWith("@dev") || email.endsWith("@test")) {
                Toast.makeText(context, "Using the test locator", Toast.LENGTH_SHORT).show();
                this.locatorUrl = context.getString(R.string.locator_test_url);
                log("\tOveriding to use test locator: " + this.locatorUrl);
            }
        }
    }
}
