/*
 * Supplies the EULA text for a given context; EulaManager implements it by joining two string
 * resources.
 */
package com.prinevia.zips.eula;

import android.content.Context;

public interface EulaTextProvider {
    String getEulaText(Context context);
}
