/*
 * Routes slide-out menu clicks. A tap on the glass pane closes the menu, and any other view's id
 * is handed to SlideOutMenu.handleMenuItem.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

import com.prinevia.zips.R;

class SlideOutMenuClickListener implements View.OnClickListener {
    final SlideOutMenu menu;

    SlideOutMenuClickListener(final SlideOutMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.glassPane) {
            menu.close();
        } else {
            menu.handleMenuItem(v.getId());
        }
    }
}
