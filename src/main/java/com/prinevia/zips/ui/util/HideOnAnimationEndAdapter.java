/*
 * Sets a view to GONE when the animation it is attached to ends, overriding only the end callback
 * of the adapter.
 */
package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideOnAnimationEndAdapter extends AnimatorListenerAdapter {
    final View view;

    HideOnAnimationEndAdapter(View view) {
    this.view = view;
  }

  public void onAnimationEnd(Animator animation) {
    this.view.setVisibility(View.GONE);
  }
}
