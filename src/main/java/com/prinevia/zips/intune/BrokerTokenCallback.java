/*
 * Receives the result of an interactive ADAL token request started by InTuneTokenActivity, passes
 * it to the shared InTuneManager and closes the activity.
 */
package com.prinevia.zips.intune;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationResult;

class BrokerTokenCallback implements AuthenticationCallback<AuthenticationResult> {
  final InTuneTokenActivity activity;

  BrokerTokenCallback(InTuneTokenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(AuthenticationResult authenticationResult) {
    InTuneTokenActivity.logMessage("onSuccess(): Response from broker received.");

    activity.manager.onTokenResult(authenticationResult);

    activity.finish();
  }

  @Override
  public void onError(Exception exc) {
    InTuneTokenActivity.logMessage("onError(): Acquire Token Response from broker:" + exc.getMessage());

    // On failure the manager falls back to a stored token if the device is activated; otherwise it
    // reports ERROR with this message.
    activity.manager.restoreStoredToken(exc.getMessage());

    activity.finish();
  }
}
