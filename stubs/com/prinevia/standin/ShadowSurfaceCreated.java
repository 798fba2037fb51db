// Stands in for the system's part in a SurfaceView's life: on Android, once the view is attached to
// a window the system makes its surface and tells the holder's callbacks (surfaceCreated), and tells
// them again when the surface goes (surfaceDestroyed). Robolectric's own ShadowSurfaceView never
// does, so a camera preview waiting for its surface never starts. Registered in
// src/test/resources/robolectric.properties. No pixels are drawn: the surface is the host's fake one.
package com.prinevia.standin;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowSurfaceCreated extends ShadowSurfaceView {

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(getFakeSurfaceHolder());
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(getFakeSurfaceHolder());
        }
    }
}
