package com.prinevia.zdetection.api.v1;

public interface PermissionRequiredCallback {
    void onPermissionsRequired(String... permissions);
}
