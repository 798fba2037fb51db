// Stand-in for Microsoft ADAL's PromptBehavior (com.microsoft.aad.adal).
package com.microsoft.aad.adal;

public enum PromptBehavior {
    Auto
}
