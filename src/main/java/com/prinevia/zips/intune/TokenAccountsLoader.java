/*
 * Background thread that copies the broker's user accounts into InTuneManager.accounts and then
 * sets the manager to IDLE, which lets requestToken proceed.
 */
package com.prinevia.zips.intune;

import com.microsoft.aad.adal.UserInfo;

import java.util.ArrayList;
import java.util.List;

class TokenAccountsLoader extends Thread {
  final InTuneManager manager;
  final List accounts;

  TokenAccountsLoader(InTuneManager manager, List accounts) {
    super();
    this.manager = manager;
    this.accounts = accounts;
  }

  @Override
  public void run() {

    ArrayList<UserInfo> users =
        new ArrayList<>();

    // A broker error is logged and keeps whatever users were collected before it, possibly none.
    // With an empty list, requestToken still proceeds and InTuneTokenActivity falls back to
    // interactive sign-in.
    try {
      for (UserInfo userInfo : manager.authContext.getBrokerUsers()) {

        users.add(userInfo);

        InTuneManager.log(
            "Display: "
                + userInfo.getDisplayableId()
                + " ID: "
                + userInfo.getUserId()
                + " ID Provider "
                + userInfo.getIdentityProvider());
      }
    } catch (Exception e) {
      InTuneManager.log("Error getting accounts from broker: " + e.getMessage());
    }

    manager.accounts = new ArrayList<>();

    if (users.size() > 0) {

      manager.accounts.addAll(users);
    }

    manager.setState(InTuneStateEvent.State.IDLE);
  }
}
