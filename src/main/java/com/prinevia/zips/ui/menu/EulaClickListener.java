/*
 * Handles a click on the EULA row. It opens the eula_link URL when openInBrowser is set; otherwise
 * it starts EulaActivity, but only if a EULA body exists.
 */
package com.prinevia.zips.ui.menu;

import android.content.Intent;
import android.view.View;

import com.prinevia.zips.R;
import com.prinevia.zips.ui.eula.EulaActivity;
import com.prinevia.zips.ui.util.FeatureFlags;
import com.prinevia.zips.ui.util.UrlHelper;

class EulaClickListener implements View.OnClickListener {
    final AboutFragment fragment;
    /**
     * AboutFragment passes true here when eula_link is non-empty.
     */
    final boolean openInBrowser;
    /**
     * Not used to choose the branch; it is only passed on as the third UrlHelper argument.
     */
    final boolean browserFlag;

    EulaClickListener(AboutFragment fragment, boolean openInBrowser, boolean browserFlag) {
        this.fragment = fragment;
        this.openInBrowser = openInBrowser;
        this.browserFlag = browserFlag;
    }

    @Override
    public void onClick(View view) {

        if (openInBrowser)  {

            UrlHelper helper = new UrlHelper(fragment.getActivity(),
                                             false,
                                             browserFlag);

            helper.openUrl(fragment.getString(R.string.eula_link));

        } else if (FeatureFlags.hasEulaBody(fragment.getContext()))
            fragment.startActivity(new Intent(fragment.getActivity(), EulaActivity.class));

    }
}
