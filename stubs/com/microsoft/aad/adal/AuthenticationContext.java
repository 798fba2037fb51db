// Stand-in for Microsoft ADAL's AuthenticationContext (com.microsoft.aad.adal). No sign-in service is
// reached: the "broker" is the shared preferences file "adal_broker", which a run can set:
// "user_id", "displayable_id", "identity_provider" (the one broker account, if user_id is set) and
// "access_token" (the token the broker hands out; none set means every request fails).
// Requests answer through their callback on the main thread, as ADAL does.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationContext {
    private final SharedPreferences broker;
    private final String authority;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.broker = context.getSharedPreferences("adal_broker", Context.MODE_PRIVATE);
        this.authority = authority;
    }

    public UserInfo[] getBrokerUsers() {
        String userId = broker.getString("user_id", null);
        if (!AuthenticationSettings.INSTANCE.getUseBroker() || TextUtils.isEmpty(userId)) {
            return new UserInfo[0];
        }
        return new UserInfo[]{new UserInfo(userId, broker.getString("displayable_id", userId),
                broker.getString("identity_provider", authority))};
    }

    /** The interactive request: the broker's account signs in without a prompt. */
    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
            String loginHint, PromptBehavior prompt, String extraQueryParameters,
            AuthenticationCallback<AuthenticationResult> callback) {
        answer("acquireToken", resource, clientId, null, callback);
    }

    public void acquireTokenSilentAsync(String resource, String clientId, String userId,
            AuthenticationCallback<AuthenticationResult> callback) {
        answer("acquireTokenSilent", resource, clientId, userId, callback);
    }

    /** Nothing is pending: no broker activity is ever started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(String api, String resource, String clientId, String userId,
            final AuthenticationCallback<AuthenticationResult> callback) {
        final String token = broker.getString("access_token", null);
        final String error;
        if (TextUtils.isEmpty(resource) || TextUtils.isEmpty(clientId)) {
            error = "resource and clientId are required";
        } else if (userId != null && !userId.equals(broker.getString("user_id", null))) {
            error = "No broker account for user " + userId;
        } else if (TextUtils.isEmpty(token)) {
            error = "The broker returned no token";
        } else {
            error = null;
        }
        Map<String, String> event = new HashMap<>();
        event.put("Microsoft.ADAL.api_id", api);
        event.put("Microsoft.ADAL.is_successful", String.valueOf(error == null));
        Telemetry.getInstance().dispatch(event);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                callback.onSuccess(new AuthenticationResult(token));
            } else {
                callback.onError(new Exception(error));
            }
        });
    }
}
