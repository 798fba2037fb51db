package com.prinevia.zips.framework;

/**
 * Lets the top fragment consume back presses before the stack is popped.
 */
public interface BackPressHandler
{
        // Called when the user press the back button in android
        // you need to return true to say you are handling the back button, the system then
        // will not run without executing the default back button behavior
        boolean handleBackPress();
}
