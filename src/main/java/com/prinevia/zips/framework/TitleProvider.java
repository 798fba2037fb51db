package com.prinevia.zips.framework;

import android.content.Context;

/**
 * Fragments that do not implement this show an empty title.
 */
public interface TitleProvider
{

        // Will be called if a fragment that implements this interface is
        // logically attached to a ZFrameworkFragmentActivity and the framework determines
        // that its title should be set.
        public CharSequence getTitle(Context context);
}
