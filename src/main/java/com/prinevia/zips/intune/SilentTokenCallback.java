/*
 * Receives the result of a silent ADAL token request for the single broker account. On success it
 * reports to InTuneManager and closes InTuneTokenActivity. On error it keeps the activity open and
 * retries interactively with the activity's BrokerTokenCallback, which finishes it.
 */
package com.prinevia.zips.intune;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationResult;

class SilentTokenCallback implements AuthenticationCallback<AuthenticationResult> {
  final InTuneTokenActivity activity;

  SilentTokenCallback(InTuneTokenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(AuthenticationResult authenticationResult) {
    InTuneTokenActivity.logMessage("onSuccess(): Response from broker received.");

    activity.manager.onTokenResult(authenticationResult);

    activity.finish();
  }

  @Override
  public void onError(Exception exception) {
    InTuneTokenActivity.logMessage("onError(): Silent Response from broker:" + exception.getMessage());

    // Failed to get the token silently, prompt for a token.
    InTuneManager manager = activity.manager;

    manager.acquireToken(activity, activity.acquireTokenCallback);
  }
}
