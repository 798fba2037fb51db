/*
 * Drives the activation screen: processVisible runs on each resume and on each detection-state,
 * wifi or activation-link event, reads the app's DetectionState and the sticky SetUIEvent, and
 * picks one branch that sets the buttons, the message and the ActivationLoadingView. When
 * detection is not running and no license is valid, processNotRunning tries activation sources in
 * a fixed order: a scanned QR barcode, a sticky activation link, the work-profile request, then a
 * link found on the clipboard. A QR value goes through ActivationTokenTask, which reports back
 * through onTokenSuccess or onTokenException, and a usable link ends in ZDetection2.login. Bus
 * events arrive only between onResume and onPause, and onResume builds the loading view before its
 * first processVisible call.
 */
package com.prinevia.zips.ui.activation;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.prinevia.alerts.WifiHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.license.ConfigController;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.R;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.DetectionStateChangedEvent;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.events2.SubscriptionEvent;
import com.prinevia.zips.events2.WifiChangedEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.network.NetworkUtils;
import com.prinevia.zips.intune.InTuneStateEvent;
import com.prinevia.zips.ui.util.SchemeUriParser;
import com.prinevia.zips.ui.util.ViewAnimator;

import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/***
 This fragment is used to display progress while attempting activation.
 In processVisible(), the detection state and the current SetUIEvent are used
 to determine which of several ways the activation process can proceed.  */
public class ActivationFragment extends BaseFragment implements ActivationTokenListener {

    /**
     * Static, so a barcode delivered to one instance through onActivityResult is still there for
     * processNotRunning, which starts a token task with its raw value and then sets it back to
     * null so each scan is used once.
     */
    private static Barcode qrBarcode = null;

    View activateButton;
    View domainLoginButton;
    TextView activateButtonText;
    TextView messageView;
    View cancelButton;
    ActivationLoadingView loadingView;

    /**
     * Link that processLoggedOut uses for the license key and the new login; it is set back to
     * null once that login is made.
     */
    SchemeUriParser schemeHelper = null;

    /**
     * Token of the last activation link used for a login or posted from the clipboard; the
     * clipboard check skips a link whose token equals it, so the same copied link does not start
     * another login on every pass.
     */
    private String stickyAcceptor = "";
    /**
     * Compared with ConfigController's acceptor in processLoggedOut; when they differ, stored
     * threats and related stats are cleared.
     */
    String oldAcceptor = "";
    /**
     * True when PermissionChecker2's required-permissions list contains CAMERA; set in
     * onCreateView, it decides whether the activate button gets its click listeners.
     */
    boolean cameraPermitted = true;

    protected void log(String message, Object... args) {
        Logger.logInfo("ActivationFragment:" + message, args);
    }

    @Override
    public boolean isTopBarShown() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 9001 is handled here. A SUCCESS result with data stores the "Barcode"
        // extra, the key BarcodeResultRunnable writes; SUCCESS without data leaves the stored
        // barcode as it was; any other result code drops it. Every other request code goes to the
        // base class.
        if(requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    qrBarcode = data.getParcelableExtra("Barcode");

                    log("\tQR value received");
                }
            } else {
                qrBarcode = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");

        View v = inflater.inflate(R.layout.activation_fragment, null);

        cameraPermitted = new PermissionChecker2(getContext()).getRequiredPermissions().contains(Manifest.permission.CAMERA);

        activateButton = v.findViewById(R.id.activate_button);

        // When neither condition holds, the button is faded out and, by the matching check below,
        // gets no click listener.
        if (!cameraPermitted && !ZipsApp.getInstance().getSubscriptionManager().isLicensed()) {
            ViewAnimator.fadeOut(activateButton);
        }

        domainLoginButton = v.findViewById(R.id.domain_login);
        // Domain login is offered only when the locator manager reports support; otherwise the
        // button is set to GONE, so it takes no space in the layout.
        if(ZipsApp.getInstance().getLocatorManager().isSupported()) {
            domainLoginButton.setOnClickListener(new RefreshClickListener(this));
        } else {
            domainLoginButton.setVisibility(View.GONE);
        }

        messageView = (TextView) v.findViewById(R.id.activation_message);
        activateButtonText = (TextView) v.findViewById(R.id.activate_button_text);

        cancelButton = v.findViewById(R.id.cancel_activation);
        cancelButton.setOnClickListener(cancelClickListener);

        View logo = v.findViewById(R.id.input_logo);
        logo.setOnTouchListener(logoTouchListener);

        if (cameraPermitted || ZipsApp.getInstance().getSubscriptionManager().isLicensed()) {
            activateButton.setOnClickListener(activateClickListener);
        }
        messageView.setText(R.string.activation_message);

        return v;
    }

    /**
     * Updates the UI from the current detection state. Called on resume and whenever
     * the detection state, the wifi or an activation link changes.
     */
    final void processVisible() {
        log("processVisible(): ");

        DetectionState detectionState = ZipsApp.getInstance().getDetectionState();
        log("\tDetectionState: " + detectionState);

        // A null detection state skips every branch and goes straight to processNotRunning, as
        // does NOT_RUNNING with no error. Any cloud state other than the three named here returns
        // and leaves the screen unchanged.
        if (detectionState != null) {
            ZCloudState state = detectionState.cloudState;
            if (ZCloudState.RUNNING == state) {
                processRunning();
                return;
            } else if (ZCloudState.AUTHENTICATING == state) {
                processAuthenticating();
                return;
            } else if (ZCloudState.NOT_RUNNING == state) {
                // The sticky UI event wins over the error state. For example, NOT_RUNNING with
                // SUBSCRIPTION_ERROR shows the failure text and a Retry button even when
                // errorState is CONNECTION_ERROR.
                SetUIEvent uiEvent = currentUiEvent();
                if (uiEvent == SetUIEvent.SUBSCRIPTION_ERROR) {
                    messageView.setText(R.string.activationFailed);
                    activateButton.setEnabled(true);
                    domainLoginButton.setEnabled(true);
                    activateButtonText.setText(R.string.retry);
                    return;
                } else if (uiEvent == SetUIEvent.DISCONNECT_WIFI) {
                    // Once wifi is off, the subscription is reset and cleared and the app posts
                    // SPLASH; while wifi is still connected, the user is asked to leave the
                    // current SSID. A later WifiChangedEvent re-enters here, so turning wifi off
                    // afterwards reaches the first branch.
                    if (!NetworkUtils.isWifiConnected(getContext())) {
                        ZipsApp.getInstance().getSubscriptionManager().reset();
                        ZipsApp.getInstance().getSubscriptionManager().clear();
                        ZipsBus.postSticky(SetUIEvent.SPLASH);
                        ZipsApp.getInstance().postStateCommand();
                    } else {
                        messageView.setText(getString(R.string.disconnect_from_S_wifi, WifiHelper.getSsid(getContext())));
                        domainLoginButton.setEnabled(true);
                        activateButton.setEnabled(true);
                        activateButtonText.setText(R.string.retry);
                    }
                    return;
                } else if (uiEvent == SetUIEvent.SUBSCRIPTION_ENDED) {
                    messageView.setText(R.string.activationExpired);
                    domainLoginButton.setEnabled(true);
                    activateButton.setEnabled(true);
                    activateButtonText.setText(R.string.register);
                    return;
                }
                // The label goes back to Activate before the error checks, replacing any Retry or
                // Register text left from an earlier pass.
                activateButtonText.setText(R.string.activate);

                ZErrorState errorState = detectionState.errorState;
                if (errorState == ZErrorState.LOGGED_OUT) {
                    processLoggedOut();
                    return;
                }
                // LOGIN_CANCELLED is handled like NO_ERROR: the button is re-enabled and control
                // continues to processNotRunning instead of showing an error.
                if (errorState != ZErrorState.NO_ERROR && errorState != ZErrorState.LOGIN_CANCELLED) {
                    if(cameraPermitted) {
                        ViewAnimator.enable(activateButton);
                    }
                    processError(detectionState);
                    return;
                } else {
                    if(cameraPermitted) {
                        ViewAnimator.enable(activateButton);
                    }
                }
            } else {
                return;
            }
        }
        processNotRunning();
    }

    /**
     * Both buttons are disabled and the spinner is shown before the profile is requested;
     * ActivationCallback receives the result of that request.
     */
    private void processAfwActivation() {
        log("processAfwActivation()");

        ViewAnimator.disable(activateButton);
        ViewAnimator.disable(domainLoginButton);

        loadingView.showSpinner();
        ZDetection2.requestProfile(new ActivationCallback(this));
    }

    /**
     * Returns the sticky SetUIEvent, or ACTIVATION when none has been posted.
     */
    final SetUIEvent currentUiEvent() {
        SetUIEvent uiEvent = ZipsBus.getSticky(SetUIEvent.class);
        if (uiEvent != null) {
            return uiEvent;
        }
        return SetUIEvent.ACTIVATION;
    }

    private void processNotRunning() {
        log("processNotRunning() hasLicense: ");

            // With Intune enabled, none of the activation sources below is tried: the screen only
            // offers Retry, hides domain login and clears the message.
            if (ZipsApp.getInstance().getIntuneManager().isIntuneEnabled()) {
                activateButton.setEnabled(true);
                loadingView.hideLoading();
                activateButtonText.setText(R.string.retry);
                domainLoginButton.setVisibility(View.GONE);
                messageView.setText("");
            } else {
            // Without a valid license, the sources are tried in priority order, and the first one
            // found starts activation and returns. If none applies, control falls through to the
            // end, which enables the button and hides the loading view.
            if (!ConfigController.isLicenseValid()) {
                log("\tConfigController does not have a license.");

                log("\tqrCodeResult: " + qrBarcode);
                if (qrBarcode != null) {
                    activateButton.setEnabled(false);
                    loadingView.showSpinner();
                    new ActivationTokenTask(qrBarcode.rawValue, this).execute();
                    // Cleared once the task has started, so the same scan is not sent again on the
                    // next processVisible.
                    qrBarcode = null;
                    return;
                }


                SchemeUriParser zipsSchemeHelper = ZipsBus.getSticky(SchemeUriParser.class);
                if (zipsSchemeHelper != null && zipsSchemeHelper.isActivationUri()) {
                    log("\tAttempting the sticky ZipsSchemeHelper");
                    stickyAcceptor = zipsSchemeHelper.getToken();
                    // The sticky link is removed before the login, so the processVisible calls
                    // that follow each state change do not log in with it a second time.
                    ZipsBus.removeSticky(zipsSchemeHelper);
                    activateButton.setEnabled(false);
                    loadingView.showSpinner();
                    ZDetection2.login(getContext(), zipsSchemeHelper.getToken(), zipsSchemeHelper.getMdmId());
                    return;
                }
                if(ZDetection2.isWorkProfileConfigured() && ZDetection2.isPersonalProfile()) {
                    log("\tProcessing the AFW path");
                    processAfwActivation();
                    return;
                }

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                log("\tClipboardManager: " + clipboard.hasText());

                // A new clipboard link is posted as sticky; onEvent(SchemeUriParser) then logs in
                // with it at once through the sticky-link branch above, and this pass ends.
                if (clipboard.hasText()) {
                    String clipText = clipboard.getText().toString();
                    log("\tClip length: " + clipText.length());
                    SchemeUriParser clipHelper = new SchemeUriParser(clipText);
                    if (clipHelper.isActivationUri()) {
                        // Returning after the sticky post leaves the rest to
                        // onEvent(SchemeUriParser); a clipboard link whose token equals
                        // stickyAcceptor falls through to the enable step instead.
                        if (!TextUtils.equals(stickyAcceptor, clipHelper.getToken())) {
                            stickyAcceptor = clipHelper.getToken();
                            ZipsBus.postSticky(clipHelper);
                            return;
                        }
                    }
                }
            } else {
                // With a valid license, an activation link triggers a new login only when its
                // token differs from the stored JWT. A link with the same token is just removed,
                // and the method returns with the controls left as they are.
                SchemeUriParser zipsSchemeHelper = ZipsBus.getSticky(SchemeUriParser.class);
                if (zipsSchemeHelper != null && zipsSchemeHelper.isActivationUri()) {
                    ZipsBus.removeSticky(zipsSchemeHelper);
                    if (TextUtils.equals(zipsSchemeHelper.getToken(), ConfigController.getJwt())) {
                        return;
                    }
                    activateButton.setEnabled(false);
                    loadingView.showSpinner();
                    ZDetection2.login(getContext(), zipsSchemeHelper.getToken(), zipsSchemeHelper.getMdmId());
                    return;
                }
            }
            // Common end of both license branches when nothing was started, for example when there
            // is no link or the clipboard link was already used.
            activateButton.setEnabled(true);
            loadingView.hideLoading();
        }
    }

    private void processLoggedOut() {
        log("processLoggedOut()");

        activateButton.setEnabled(false);
        domainLoginButton.setEnabled(false);

        // Any exception inside this block is logged and the rest of the block is skipped, but the
        // login or processNotRunning call after it still runs.
        try {
            Zcloud.clearUserData();
            ZDetection2.setTrackingId1("");
            ZDetection2.setTrackingId("");
            ZDetection.setLicenseKey(getContext(), "".getBytes());
            ZDetection.setLicenseKey(getContext(), schemeHelper.getToken().getBytes());

            log("\tOld Acceptor: " + oldAcceptor);
            log("\tNew Acceptor: " + ConfigController.getAcceptor());

            // When the acceptor has changed, threats in the provider are deleted and the acceptor
            // stat and two malware stats are reset; an unchanged acceptor keeps them.
            if(!TextUtils.equals(oldAcceptor, ConfigController.getAcceptor())) {
                log("\tClearing out old threats...");
                getContext().getContentResolver().delete(ZDetectionProvider.getThreatsUri(getContext()), null, null);
                StatsStore.setStringStat("STAT_CURRENT_ACCEPTOR", "");
                StatsStore.setLongStat("STAT_MALWARE_START", 0);
                StatsStore.setLongStat("STAT_MANUAL_MALWARE_DATE", 0);
            }
        }
        catch (Exception e) {
            log("\tException: " + e);
        }

        // With no link to log in with, the screen falls back to the normal not-running handling.
        if (schemeHelper != null) {
            log("\tLogging in with new token...");
            ZDetection2.login(getContext(), schemeHelper.getToken(), schemeHelper.getMdmId());
            schemeHelper = null;
        }
        else {
            processNotRunning();
        }
    }

    private void processRunning() {
        log("processRunning");

        boolean showLogoutWarning;
        SchemeUriParser sticky = ZipsBus.getSticky(SchemeUriParser.class);
        log("\tzipsSchemeHelper: " + sticky);

        // While already running, a sticky activation link counts as a conflicting activation when
        // its token differs from the stored JWT or its MDM id differs from the current one. For
        // example, the same token with a new MDM id still shows the warning.
        if((sticky != null) && (sticky.isActivationUri())) {
            log("\t ZDetection2.getMdmId(getContext()):" + ZDetection2.getMdmId(getContext()));
            log("\t zipsSchemeHelper.getMdmId():" + sticky.getMdmId());

            showLogoutWarning =
                    !TextUtils.equals(ConfigController.getJwt(), sticky.getToken())
                            || !TextUtils.equals(ZDetection2.getMdmId(getContext()), sticky.getMdmId());
        } else {
            showLogoutWarning = false;
        }

        // The warning hides domain login, shows the cancel button and, only when cameraPermitted,
        // switches the activate button to warningClickListener; the sticky link is not removed
        // here.
        if(showLogoutWarning) {
            loadingView.hideLoading();
            activateButton.setEnabled(true);
            messageView.setText(R.string.activation_warning);
            activateButtonText.setText(R.string.activation_warning_button);
            if(cameraPermitted) {
                activateButton.setOnClickListener(warningClickListener);
            }
            domainLoginButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            // With no conflicting link, the fragment hands over to the dashboard through a normal,
            // non-sticky post.
            loadingView.showSpinner();
            ZipsBus.post(SetUIEvent.DASHBOARD);
        }
    }

    private void processAuthenticating() {
        log("processAuthenticating");

        activateButton.setEnabled(false);
        domainLoginButton.setEnabled(false);

        loadingView.showSpinner();
        activateButtonText.setText(R.string.activating);

        ViewAnimator.disable(activateButton);
        ViewAnimator.disable(domainLoginButton);
    }

    /** Shows the error that matches the error state of the given detection state. */
    private void processError(DetectionState detectionState) {
        log("processError(): " + detectionState);

        // Four of these errors (AUTH_FAILED, LICENSE_INVALID, LICENSE_LIMIT_EXCEEDED and
        // LICENSE_EXPIRED) also clear ConfigController; CONNECTION_ERROR only shows its message
        // and keeps the configuration.
        ZErrorState errorState = detectionState.errorState;
        if (errorState == ZErrorState.LOGGED_OUT) {
            log("\tlogged out...");
        } else if (errorState == ZErrorState.AUTH_FAILED) {
            activateButton.setEnabled(false);
            loadingView.showError(getString(R.string.activationFailed));
            ConfigController.clear(getContext());
        } else if (errorState == ZErrorState.LICENSE_INVALID) {
            activateButton.setEnabled(false);
            loadingView.showError(getString(R.string.activationInvalid));
            ConfigController.clear(getContext());
        } else if (errorState == ZErrorState.CONNECTION_ERROR) {
            activateButton.setEnabled(false);
            loadingView.showError(getString(R.string.activationConnectedError));
        } else if (errorState == ZErrorState.LICENSE_LIMIT_EXCEEDED) {
            activateButton.setEnabled(false);
            loadingView.showError(getString(R.string.activationLimitReached));
            ConfigController.clear(getContext());
        } else if (errorState == ZErrorState.LICENSE_EXPIRED) {
            activateButton.setEnabled(false);
            loadingView.showError(getString(R.string.activationExpired));
            ConfigController.clear(getContext());
        } else {
            // An Intune error is shown first but can be replaced below, because each later
            // showError call overwrites the same error text.
            if (ZipsApp.getInstance().getIntuneManager().getState() == InTuneStateEvent.State.ERROR) {
                activateButton.setEnabled(false);
                loadingView.showError(ZipsApp.getInstance().getIntuneManager().getErrorMessage());
            }

            SubscriptionEvent sticky = ZipsBus.getSticky(SubscriptionEvent.class);
            // Without a SubscriptionEvent, the error state itself is formatted into the
            // error_code_ string, except LOGIN_CANCELLED, which shows nothing.
            if (sticky == null) {
                if (detectionState.errorState != ZErrorState.LOGIN_CANCELLED) {
                    activateButton.setEnabled(false);
                    loadingView.showError(String.format(getString(R.string.error_code_), detectionState.errorState));
                }
                return;
            }

            // Subscription errors are checked before the subscription state. An event with no
            // matching error but a SUBSCRIBED or TRIAL state is reported as an unsupported device,
            // and anything else as an ended subscription.
            if (sticky.getError() == SubscriptionEvent.SubscriptionError.COULDNT_LOAD) {
                activateButton.setEnabled(false);
                loadingView.showError(getString(R.string.carrier_not_supported));
            } else if (sticky.getError() == SubscriptionEvent.SubscriptionError.ACTIVATION_EXPIRED) {
                activateButton.setEnabled(false);
                loadingView.showError(getString(R.string.activationExpired));
            } else if (sticky.getError() == SubscriptionEvent.SubscriptionError.ACTIVATION_FAILED ||
                    sticky.getError() == SubscriptionEvent.SubscriptionError.DEACTIVATION_FAILED) {
                activateButton.setEnabled(false);
                loadingView.showError(getString(R.string.activationFailed));
            } else if (sticky.getState() == SubscriptionEvent.SubscriptionState.SUBSCRIBED ||
                    sticky.getState() == SubscriptionEvent.SubscriptionState.TRIAL) {
                activateButton.setEnabled(false);
                loadingView.showError(getString(R.string.device_not_supported));
            } else {
                activateButton.setEnabled(false);
                loadingView.showError(getString(R.string.subscription_ended));
            }
        }
    }

    /** Pushes the domain login (StatusRequest) onto the navigator. */
    final void sendStatusRequest() {
        FrameworkUtils.getNavigator().pushFragment(new StatusRequest());
    }

    @Override
    public void onTokenException(Exception exception) {
        log("onTokenException: " + exception);

        // The UI is changed only while the fragment is resumed, because the task can finish after
        // it has paused; the configuration is cleared in every case. An IOException maps to the
        // connection message, and any other exception maps to the invalid-activation message.
        if (isResumed()) {
            activateButton.setEnabled(false);
            domainLoginButton.setEnabled(false);

            if (exception instanceof IOException) {
                loadingView.showError(ZipsApp.getInstance().getString(R.string.activationConnectedError));
            } else {
                loadingView.showError(ZipsApp.getInstance().getString(R.string.activationInvalid));
            }
        }
        ConfigController.clear(ZipsApp.getInstance().getApplicationContext());
    }

    @Override
    public void onTokenSuccess(String activationLink) {
        log("onTokenSuccess");

        // The link is either the scanned value itself or its redirect target; if it is still not
        // an activation link, it is handled as invalid through onTokenException. The login uses
        // the application context, so it is made even when the fragment is no longer resumed.
        SchemeUriParser parser = new SchemeUriParser(activationLink);
        if (parser.isActivationUri()) {
            if (isResumed()) {
                domainLoginButton.setEnabled(false);
                activateButton.setEnabled(false);
                loadingView.showSpinner();
            }
            ZDetection2.login(ZipsApp.getInstance().getApplicationContext(), parser.getToken(), parser.getMdmId());
        } else {
            onTokenException(new Exception(ZipsApp.getInstance().getString(R.string.activationInvalid)));
        }
    }

    /**
     * activateClickListener is attached in onCreateView, and warningClickListener replaces it in
     * processRunning when a conflicting link is found; each holds this fragment.
     */
    final View.OnClickListener activateClickListener = new ActivateClickListener(this);
    private final View.OnClickListener warningClickListener = new ReActivateClickListener(this);
    private final View.OnClickListener cancelClickListener = new ActivationResetClickListener(this);
    private final View.OnTouchListener logoTouchListener = new DebugTapListener(this);

    /**
     * Every detection-state change re-runs processVisible on the main thread.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(DetectionStateChangedEvent event) {
        log("onEvent: " + event);

        processVisible();
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(WifiChangedEvent event) {
        log("onEvent: " + event);

        // Wifi changes matter only on the disconnect-wifi screen, where processVisible checks
        // whether wifi is now off.
        if (currentUiEvent() == SetUIEvent.DISCONNECT_WIFI) {
            processVisible();
        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(SchemeUriParser eventHelper) {
        log("onEvent: " + eventHelper);

        // Only activation links re-run processVisible; a link posted as sticky from the clipboard
        // arrives here while the fragment is registered.
        if (eventHelper.isActivationUri()) {
            processVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        log("onPause");

        // While paused, no bus events reach the fragment; onResume registers again and re-runs
        // processVisible to pick up changes made in between.
        ZipsBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        log("onResume");

        // A new loading view is built on every resume, before registering and before
        // processVisible, because the process methods call into it.
        loadingView = new ActivationLoadingView((AppCompatActivity) getActivity(), (ViewGroup) getView());
        loadingView.setErrorClickListener(new UiThreadClickListener(this));

        ZipsBus.register(this);
        processVisible();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null when the fragment stops without ever having resumed.
        if (loadingView != null) {
            loadingView.hideLoading();
        }
    }

}
