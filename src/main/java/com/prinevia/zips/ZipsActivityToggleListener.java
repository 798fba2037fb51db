/*
 * Click listener that flips the activity's slide-out menu, closing it when open and opening it
 * otherwise, whichever view was clicked.
 */
package com.prinevia.zips;

import android.view.View;

class ZipsActivityToggleListener implements View.OnClickListener {
   final ZipsActivity activity;

   ZipsActivityToggleListener(ZipsActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View paramView) {
      if (activity.slideOutMenu.isOpen())
         activity.slideOutMenu.close();
      else
         activity.slideOutMenu.open();
   }
}
