// Stand-in for Microsoft ADAL's AuthenticationSettings (com.microsoft.aad.adal): process-wide settings.
package com.microsoft.aad.adal;

public enum AuthenticationSettings {
    INSTANCE;

    private boolean useBroker;
    private byte[] secretKeyData;

    public void setUseBroker(boolean useBroker) {
        this.useBroker = useBroker;
    }

    public boolean getUseBroker() {
        return useBroker;
    }

    public byte[] getSecretKeyData() {
        return secretKeyData;
    }

    public void setSecretKey(byte[] rawKey) {
        this.secretKeyData = rawKey;
    }
}
