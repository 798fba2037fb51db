/*
 * Callbacks ActivationTokenTask makes from onPostExecute, one per completed run.
 */
package com.prinevia.zips.ui.activation;

public interface ActivationTokenListener {
    void onTokenException(Exception exception);
    void onTokenSuccess(String activationLink);
}
