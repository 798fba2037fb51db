// Stand-in for the Samsung Knox SDK's AppIdentity (com.samsung.android.knox): an app by package
// name and signature.
package com.samsung.android.knox;

import java.util.Objects;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppIdentity && Objects.equals(packageName, ((AppIdentity) o).packageName)
                && Objects.equals(signature, ((AppIdentity) o).signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, signature);
    }
}
