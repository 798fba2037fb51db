// Stands in for the device's managed-configuration service: an app no device-management policy
// configures gets an empty restrictions bundle from Android; Robolectric's own shadow answers null.
package com.prinevia.standin;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

@Implements(RestrictionsManager.class)
public class ShadowDeviceRestrictions extends ShadowRestrictionsManager {

    @Implementation
    @Override
    protected Bundle getApplicationRestrictions() {
        Bundle restrictions = super.getApplicationRestrictions();
        return restrictions != null ? restrictions : new Bundle();
    }
}
