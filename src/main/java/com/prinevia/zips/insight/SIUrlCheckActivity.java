/*
 * Intercepts a link, has it scanned, then warns, shows a safe screen, or opens it in a browser.
 * onCreate takes the URL from the intent data or shared text and unwraps a google.com "q"
 * redirect. It loads the saved default browser, then shows the threat screen at once, starts
 * ZDetection.scanUrl, or feeds the tutorial link straight to the scan callback. ScanResultCallback
 * routes the outcome to processSafeUrl, showThreatScreen or showScanError. The helper listeners
 * call back into continueToUrl and launchBrowser, which pick a browser package or build a chooser
 * with findBrowser. Package-visible fields exist because those helper classes read or set them.
 */
package com.prinevia.zips.insight;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsPreferences;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.util.CircularProgressHelper;
import com.prinevia.zips.ui.util.ViewAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scans a link before it is opened in a browser.
 */
public class SIUrlCheckActivity extends AppCompatActivity {

    /**
     * Stays empty when onCreate finishes early for lack of a host; otherwise it is set once there,
     * before any scan starts.
     */
    String url = "";

    // This is the default browser or package chosen by the user
    private String browserPackage = "";

    // Whether the safe URL screen is always shown
    private boolean showSafeUrl = false;

    // The URL was flagged by the scanner
    boolean urlFlagged = false;

    // These are used in several scenarios
    private CheckBox ignoreUrlBox;
    /**
     * May be null if the layout lacks site_insight_exit, which is why every use checks for null.
     */
    private View exitButton;
    /**
     * Assigned late in onCreate, after the early finish for a missing host. It is both the panel
     * the result screens reveal and the view the spinner helper draws into.
     */
    private View messageContainer;

    // Widget used to show the scanner in progress
    private CircularProgressHelper spinner;

    /**
     * Faded in by showSpinner and faded out by ScanResultCallback when a result or an error
     * arrives.
     */
    View spinnerContainer;

    /**
     * Source of default-browser and installed-browser facts. It is set in onCreate before
     * loadDefaultBrowser or any scan path can use it.
     */
    private SiteInsightManager browserInfo;

    /**
     * Prefixes each message with the activity name; the helper classes in this package log through
     * it too.
     */
    static void log(String message) {
        Logger.logInfo("SIUrlCheckActivity: " + message);
    }

    /**
     * Sets the default package to use
     */
    private void setBrowserPackage(String browserPackage) {
        this.browserPackage = browserPackage;
    }

    /**
     * Sets the default browser into this object
     */
    private void loadDefaultBrowser() {
        // Reads the package saved by the chooser's checkbox. An empty or missing value leaves
        // browserPackage untouched.
        String browser = ZipsPreferences.getString("default_browser");
        if (!TextUtils.isEmpty(browser)) {
            if (browserInfo.isPackageInstalled(browser)) {
                log("Saving default: " + browser);
            } else {
                // The saved package is no longer installed, so the preference is cleared as well.
                // The chooser then appears next time instead of targeting an absent app.
                log("Clearing default: " + browser + " since it does not exist");
                browser = "";
                ZipsPreferences.setString("default_browser", "");
            }

            setBrowserPackage(browser);
        }
    }

    /**
     * Shared by the exit button, the safe button's initial and OK states, and the threat screen's
     * go-back button. It closes the screen without opening the URL.
     */
    final View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Default handler for the risky button: it reports the URL if flagged, then continues to it.
     */
    final View.OnClickListener riskyListener = new ReportClickListener(this);

    /**
     * Set on the risky button only when the intent marks the URL as already detected.
     */
    final View.OnClickListener whitelistListener = new WhitelistClickListener(this);

    /**
     * Opens the URL once the user chose to proceed. The saved browserPackage wins if set.
     * Otherwise the system default browser is used, unless this app is the default or the default
     * is empty or this app's own package; in those cases findBrowser asks. Example: nothing saved
     * and another browser is the default, so that package is launched.
     */
    final void continueToUrl() {
        log("continueToUrl: default=" + browserInfo.getDefaultBrowser());
        log("\tisZipsDefault=" + browserInfo.isZipsDefaultBrowser());
        log("\thttpPackages=" + Arrays.toString(browserInfo.getHttpBrowserPackages().toArray()));
        log("\tbrowserPackage=" + browserPackage);

        final String packageToUse;
        if (TextUtils.isEmpty(browserPackage)) {
            if (browserInfo.isZipsDefaultBrowser()) {
                // user has selected this app as the default, we need to show a selection screen
                findBrowser();
                return;
            } else {
                final String packageName = browserInfo.getDefaultBrowser();
                if (!TextUtils.isEmpty(packageName) &&
                        !TextUtils.equals(packageName, getPackageName())) {
                    packageToUse = packageName;
                } else {
                    // The default is empty or this app, show a selection screen
                    findBrowser();
                    return;
                }
            }
        } else {
            packageToUse = browserPackage;
        }

        launchBrowser(packageToUse);
    }

    /**
     * Looks for a browser to handle 'intent' and shows a chooser if more than one installed.
     */
    private void findBrowser() {
        log("findBrowser()");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Removing this app's package keeps the size checks below from counting it as a browser.
        List<String> httpPackages = browserInfo.getHttpBrowserPackages();
        httpPackages.remove(getPackageName());

        if (httpPackages.size() == 0) {
            // In theory we should not get in here, it means there are no HTTP apps in the device.
            // We let the user know.
            Toast.makeText(this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (httpPackages.size() == 1) {
            // User only has 1 app installed to handle http requests, we open it without
            // asking the user.
            launchBrowser(httpPackages.get(0));
        } else {
            // User has more than one app installed to handle http requests, we need to show
            // the chooser
            ((TextView) findViewById(R.id.insight_title)).setText(R.string.site_insight_select_browser);
            findViewById(R.id.ic_site_danger_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.phish_pane).setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.insight_message)).setVisibility(View.GONE);

            final CheckBox setAsDefault = (CheckBox) findViewById(R.id.use_as_default);
            setAsDefault.setVisibility(View.VISIBLE);

            final LinearLayout vectorContainer = (LinearLayout) findViewById(R.id.insight_button_container);
            // Old buttons are removed so the row holds only browser icons, laid out side by side.
            vectorContainer.removeAllViews();
            vectorContainer.setOrientation(LinearLayout.HORIZONTAL);
            vectorContainer.requestLayout();

            final LayoutInflater factory = LayoutInflater.from(this);

            for (String packageName : httpPackages) {
                if (TextUtils.equals(packageName, getPackageName())) continue;

                // A failure for one package, such as an icon lookup throwing for a package that is
                // gone, is logged and that package is left out. The other packages still appear.
                try {
                    final PackageManager pm = FrameworkUtils.getContext().getPackageManager();
                    final View item2 = factory.inflate(R.layout.site_insight_browser_choose_item, vectorContainer, false);

                    ((ImageView) item2.findViewById(R.id.app_icon)).setImageDrawable(
                            pm.getApplicationIcon(packageName));

                    // Each item gets its own intent aimed at one package. The listener reads that
                    // package both to save the default and to launch.
                    final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.setPackage(packageName);

                    item2.setOnClickListener(new BrowserChoiceClickListener(this, setAsDefault, intent2));
                    vectorContainer.addView(item2);
                } catch (Exception e) {
                    log("Exception: " + e);
                }
            }
        }
    }

    final void processSafeUrl() {
        // Runs when the scan found nothing dangerous. With showSafeUrl set, it stays on a safe
        // screen whose button either returns to the tutorial or just closes. Otherwise it opens
        // the link at once: the saved browser first, then the system default, then findBrowser.
        log("processSafeUrl: " + url);
        log("\tshowSafeUrlScreen=" + showSafeUrl);

        if (showSafeUrl) {
            // User should always see this screen so he can cancel out of the URL
            if (exitButton != null) {
                exitButton.setVisibility(View.GONE);
            }

            findViewById(R.id.phish_pane).setVisibility(View.VISIBLE);

            TextView toolbarTitle = (TextView) findViewById(R.id.insight_title);
            if (toolbarTitle != null) {
                toolbarTitle.setText(R.string.site_insight_threat_safe_title);
            }

            ImageView icon = (ImageView) findViewById(R.id.ic_site_danger_icon);
            if (icon != null) {
                icon.setImageResource(R.drawable.ic_site_safe);
            }

            TextView insightMessage = (TextView) findViewById(R.id.insight_message);
            if (insightMessage != null) {
                // Long URLs are shortened for display. Over 30 characters keeps the first 20 plus
                // "...", so a 45-character URL shows as 23 characters; 30 or fewer show in full.
                // The text is HTML-escaped before being wrapped in underline tags.
                String urlParse = url.length() > 30 ? url.substring(0, 20) + "..." : url;
                insightMessage.setText(Html.fromHtml(getString(R.string.site_insight_safe_message,
                        "<u>" + TextUtils.htmlEncode(urlParse) + "</u>")));
                messageContainer.setVisibility(View.VISIBLE);
            }

            TextView riskyButton = (TextView) findViewById(R.id.risky_button);
            if (riskyButton != null) {
                riskyButton.setVisibility(View.GONE);
            }

            TextView safeButton = (TextView) findViewById(R.id.safe_button);
            if (safeButton != null) {
                safeButton.setEnabled(true);
                safeButton.setVisibility(View.VISIBLE);
                View.OnClickListener listener;
                if (TextUtils.equals(url, getString(R.string.tutorial_link))) {
                    // this is the tutorial link
                    safeButton.setText(R.string.return_to_tutorial);
                    // For the tutorial link, the button posts a RUNNING tutorial event before
                    // closing, instead of only closing.
                    listener = new SafeExitClickListener(this);
                } else {
                    safeButton.setText(R.string.ok);
                    listener = okListener;
                }

                safeButton.setOnClickListener(listener);
            }
        } else {
            // A saved package whose name contains this app's package name is not used, so the link
            // is never handed back to this app here.
            if (!TextUtils.isEmpty(getBrowserPackage()) && !getBrowserPackage().contains(getPackageName())) {
                // The user selected a browser, we just launch.
                findViewById(R.id.phish_pane).setVisibility(View.GONE);

                launchBrowser(getBrowserPackage());

                finish();
            } else if (!browserInfo.isZipsDefaultBrowser() &&
                    !TextUtils.isEmpty(browserInfo.getDefaultBrowser())) {
                // There is a default browser and the URL is NOT flagged, so we just open the
                // browser without showing the warning popup.
                findViewById(R.id.phish_pane).setVisibility(View.GONE);

                String defaultBrowser = browserInfo.getDefaultBrowser();
                // startActivity throws ActivityNotFoundException when the package has no matching
                // activity, which makes findBrowser the fallback below.
                try {
                    launchBrowser(defaultBrowser);
                    finish();
                    return;
                } catch (ActivityNotFoundException ignored) {
                }

                // fall through  if the URL cannot be opened
                findBrowser();
            } else {
                // there is no default browser, let's look for one
                findBrowser();
            }
        }
    }

    final void showSpinner() {
        // The progress helper is created only on the first call, drawing into messageContainer;
        // later calls reuse it. RetryClickListener calls this before each rescan.
        log("showSpinner()");
        if (spinner == null) {
            spinner = new CircularProgressHelper(
                    messageContainer,
                    getResources().getInteger(R.integer.dangerZoneSpinnerWidth),
                    R.id.splash_outline,
                    R.color.loading_ring_bg_outline_color,
                    R.color.loading_ring_bg_color,
                    R.id.splash_progress,
                    R.color.loading_ring_fg_outline_color,
                    R.color.loading_ring_fg_color);
        }

        spinner.show(60 * 60);
        ViewAnimator.fadeIn(spinnerContainer);
    }

    /**
     * One callback instance serves the first scan, every retry and the tutorial shortcut, and it
     * works on this activity's views.
     */
    final UrlScanResultIF scanCallback = new ScanResultCallback(this);

    /**
     * Builds the failure screen: the exit button is shown and the title and message name the
     * shortened URL in red. The safe button becomes a retry through RetryClickListener.
     * phish_pane, insight_title and insight_message are used without null checks, so the layout
     * must contain them.
     */
    protected void showScanError(Exception error) {
        // Show the scan failure screen
        View phishPane = findViewById(R.id.phish_pane);
        phishPane.setVisibility(View.VISIBLE);

        if (exitButton != null) {
            exitButton.setVisibility(View.VISIBLE);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.insight_title);
        toolbarTitle.setText(R.string.site_insight_threat_failure_title);

        TextView instructions = (TextView) findViewById(R.id.insight_message);

        String urlParse = url.length() > 30 ? url.substring(0, 20) + "..." : url;
        instructions.setText(Html.fromHtml(getString(R.string.site_insight_failure_message,
                "<font color=\"red\"><u>" + TextUtils.htmlEncode(urlParse) + "</u></font>")));

        messageContainer.setVisibility(View.VISIBLE);

        TextView safeButton = (TextView) findViewById(R.id.safe_button);
        if (safeButton != null) {
            safeButton.setEnabled(true);
            safeButton.setText(R.string.retry);
            safeButton.setOnClickListener(new RetryClickListener(this, safeButton));
        }
    }

    void launchBrowser(String packageName) {
        // Sends the URL to exactly the given package, then closes this screen. If startActivity
        // throws ActivityNotFoundException, finish is not reached and the exception goes to the
        // caller; processSafeUrl catches it.
        log("launchBrowser: " + url);
        log("\t: packageToUse=" + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setPackage(packageName);
        startActivity(intent);

        finish();
    }

    String getBrowserPackage() {
        return browserPackage;
    }

    protected void showThreatScreen() {
        // Warning screen for flagged scans and for URLs already marked as detected. The safe
        // button becomes a go-back that closes without opening the URL.
        if (exitButton != null) {
            exitButton.setVisibility(View.GONE);
        }

        View phishPane = findViewById(R.id.phish_pane);
        phishPane.setVisibility(View.VISIBLE);

        TextView toolbarTitle = (TextView) findViewById(R.id.insight_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.site_insight_threat_title);
        }

        TextView titleView = (TextView) findViewById(R.id.safe_button);
        if (titleView != null) {
            titleView.setEnabled(true);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.site_insight_go_back);
            titleView.setOnClickListener(okListener);
        }

        // When showSafeUrl is true, the risky button is not made visible here. A caller may
        // already have shown it, as onCreate does for already-detected URLs.
        if (!showSafeUrl) {
            TextView riskyButton = (TextView) findViewById(R.id.risky_button);
            if (riskyButton != null) {
                riskyButton.setVisibility(View.VISIBLE);
            }
        }

        TextView titleMessage = (TextView) findViewById(R.id.insight_message);
        // Uses the same 30/20 shortening as processSafeUrl, drawn in red.
        String urlParse = url.length() > 30 ? url.substring(0, 20) + "..." : url;
        titleMessage.setText(Html.fromHtml(getString(R.string.site_insight_message,
                "<font color=\"red\"><u>" + TextUtils.htmlEncode(urlParse) + "</u></font>")));
        messageContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade transition replaces the default animation when back closes the screen.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.site_insight_alert);

        spinnerContainer = findViewById(R.id.site_insight_spinner_container);

        // get information about the browser objects and related variables
        browserInfo = ZipsApp.getInstance().getInsightManager();

        // The exit button starts hidden; only the scan failure screen reveals it.
        exitButton = findViewById(R.id.site_insight_exit);
        if (exitButton != null) {
            exitButton.setOnClickListener(okListener);
            exitButton.setVisibility(View.GONE);
        }

        // Until a result arrives, the safe button just closes the screen.
        View safeButton = findViewById(R.id.safe_button);
        if (safeButton != null) {
            safeButton.setOnClickListener(okListener);
        }

        TextView riskyButton = (TextView) findViewById(R.id.risky_button);
        if (riskyButton != null) {
            riskyButton.setOnClickListener(riskyListener);
        }

        ignoreUrlBox = (CheckBox) findViewById(R.id.ignore_url);
        if (ignoreUrlBox != null) {
            ignoreUrlBox.setVisibility(View.GONE);
        }

        // The URL comes from the intent data or, failing that, the EXTRA_TEXT of a share. Both
        // paths set showSafeUrl to false, so a clean result opens the browser right away.
        Uri data = getIntent().getData();
        if (data == null) {
            // No intent data: take the URL from the shared text
            String extra = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if (extra == null) {
                showSafeUrl = true;
                try {
                    data = Uri.parse(getIntent().getStringExtra(Intent.EXTRA_TEXT));
                } catch (Exception e) {
                    data = null;
                }
            } else {
                // the URL was shared as text
                data = Uri.parse(extra);
                showSafeUrl = false;
            }
        } else {
            // the URL came in as the intent data
            showSafeUrl = false;
        }

        // Text with no host, such as "hello", gives a Uri whose host is null. The screen then ends
        // before any preference is read or any scan starts.
        if (data == null || TextUtils.isEmpty(data.getHost())) {
            // can't determine host, nothing to check
            log("\tUser passed in a non-URL to check. Finishing.");
            finish();
            return;
        }

        // load the saved default browser
        loadDefaultBrowser();

        String q = data.getQueryParameter("q");
        if (data.getHost().contains("google.com") &&
                !TextUtils.isEmpty(q) && URLUtil.isValidUrl(q)) {
            url = q;
        } else {
            url = data.toString();
        }

        log("onCreate: url=" + url);

        // this is the tutorial, always show the safe URL screen
        if (TextUtils.equals(url, getString(R.string.tutorial_link))) {
            showSafeUrl = true;
        }

        messageContainer = findViewById(R.id.siteinsight_message_container);

        if (ZipsApp.getInstance().getBlackberryManager() != null && ZipsApp.getInstance().getBlackberryManager().isSupported()) {
            ZipsApp.getInstance().getBlackberryManager().bindActivity(SIUrlCheckActivity.this);
        }

        // The URL was already detected as phishing
        if (getIntent().getBooleanExtra("com.prinevia.phishing.already_detected", false)) {
            // Scanning is skipped here. The risky button becomes a whitelist button that adds the
            // URL to the VPN service's whitelist and continues. urlFlagged stays false, so no
            // opened-threat report is sent. Without a risky button in the layout, no threat screen
            // is shown.
            if (riskyButton != null) {
                // show the button
                riskyButton.setVisibility(View.VISIBLE);
                riskyButton.setOnClickListener(whitelistListener);
                riskyButton.setText(R.string.site_insight_whitelist);
                showThreatScreen();
            }
        } else if (!TextUtils.equals(url, getString(R.string.tutorial_link))) {
            // scan the URL
            ZDetection.scanUrl(url, true, scanCallback);
        } else {
            // this is from the tutorial
            List<String> safe = new ArrayList<>();
            // The tutorial link never reaches the scanner. A one-item safe list and an empty
            // dangerous list send the callback down the safe path. With showSafeUrl set, that path
            // shows the return-to-tutorial screen.
            safe.add(url);
            scanCallback.onResult(safe, new ArrayList<String>());
        }
    }
}
