/*
 * Receives one profile lookup's outcome: either a profile or an error.
 */
package com.prinevia.ziap.profile;

public interface ProfileCallback {


    void onProfile(ZiapProfile profile);

    void onError(Exception ex);


}
