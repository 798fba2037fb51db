/*
 * Static helpers that reach the registered activity through
 * ZFrameworkFragmentActivity.currentNavigator and fall back when none is registered.
 */
package com.prinevia.zips.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import com.prinevia.cloud.ZDetection2;

public class FrameworkUtils
{
    public static Intent getLaunchIntent(Context context)
    {
        // Returns null when there is no context or no package manager, so callers must handle a
        // null intent.
        if (context == null)
        {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null)
        {
            return null;
        }
        return pm.getLaunchIntentForPackage(context.getPackageName());
    }

    public static AppCompatActivity getActivity() {
        FragmentNavigator fragmentNavigator = ZFrameworkFragmentActivity.currentNavigator;
        // The cast holds because the only assignment shown stores a ZFrameworkFragmentActivity,
        // which is an AppCompatActivity.
        return (fragmentNavigator != null) ? (AppCompatActivity) fragmentNavigator : null;
    }

    public static Context getContext() {
        if (getActivity() != null) {
            return getActivity();
        }
        else {
            // Used when no activity is registered, for example after the last one was destroyed.
            return ZDetection2.getAppContext();
        }
    }

    public static FragmentNavigator getNavigator()
    {
            FragmentNavigator navigator = ZFrameworkFragmentActivity.currentNavigator;
            // A new no-op instance is created on each call rather than shared.
            return (navigator != null) ? navigator : new FragmentNavigator.NoOpNavigator();
    }
}
