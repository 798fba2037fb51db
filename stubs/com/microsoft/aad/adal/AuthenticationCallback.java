// Stand-in for Microsoft ADAL's AuthenticationCallback (com.microsoft.aad.adal).
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
