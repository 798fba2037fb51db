/*
 * Short-lived screen whose job is to obtain an Intune token. It takes the shared InTuneManager
 * from the app and asks for a token silently when exactly one broker account is known, and
 * interactively otherwise. The callbacks report to the manager and close the activity, except
 * after a silent failure, which retries interactively instead.
 */
package com.prinevia.zips.intune;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.UserInfo;
import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;

public class InTuneTokenActivity extends AppCompatActivity {

  InTuneManager manager;

  /**
   * Package-visible so that SilentTokenCallback can reuse it for the interactive retry.
   */
  final AuthenticationCallback<AuthenticationResult> acquireTokenCallback =
      new BrokerTokenCallback(this);

  private final AuthenticationCallback<AuthenticationResult> silentTokenCallback =
      new SilentTokenCallback(this);

  static void logMessage(String message) {
    Logger.logInfo("InTuneTokenActivity: " + message);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Interactive ADAL sign-in returns here, so the result must be forwarded for the acquireToken
    // callback to fire.
    if (manager != null) manager.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.intune_token_activity);

    manager = ZipsApp.getInstance().getIntuneManager();

    AppCompatActivity activity = this;

    // turn off the transition animation
    overridePendingTransition(0, 0);

    // Accounts are non-null only after TokenAccountsLoader has run, and requestToken launches this
    // activity only after that point.
    logMessage("onCreate() Users: " + manager.getAccounts().size());

    if (manager.getAccounts().size() > 0 && manager.getAccounts().size() == 1) {

      // Get our only account
      UserInfo onlyUser = manager.getAccounts().get(0);

      manager.acquireSilentToken(onlyUser, silentTokenCallback);
    } else {
      // No single broker user, acquire a token interactively
      manager.acquireToken(activity, acquireTokenCallback);
    }
  }
}
