package com.prinevia.zips.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsThreatClassification;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.util.StatusUIHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Share screen that shows the overall threat status and sends a text message through the system
 * chooser.
 */
public class ShareFragment extends BaseFragment {

    private StatusUIHelper statusPanel;

    //When this is true, we will navigate away from the share fragment when it becomes visible
    boolean sharePending = false;

    public ShareFragment() {
        //required constructor
    }

    @Override
    public CharSequence getTitle(final Context context) {
        return context.getString(R.string.share_menu_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView()");

        View rootView = inflater.inflate(R.layout.share_fragment, container, false);

        statusPanel = new StatusUIHelper(rootView.findViewById(R.id.status_container));

        View button = rootView.findViewById(R.id.share_button);
        // The share button is optional in the layout.
        if (button != null) {
            button.setOnClickListener(new ShareClickListener(this));
        }

        return rootView;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final ThreatEvent event) {
        log("onEvent:" + event.toString());

        ZipsThreatClassification status = event.getThreatStatus();
        // Sticky, so the latest ThreatEvent arrives on registration. Only the ALL scope is updated
        // here.
        statusPanel.updateStatus(StatusUIHelper.ThreatScope.ALL, status);
    }

    /*
     * React to the main view being shown. If the share was
     * initiated by this view, and we arrive here, then we will
     * close this view since it no longer needs to be visible.
     *
     * @param hidden
     * @see android.app.Fragment#onHiddenChanged(boolean)
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        log("isHiddenChanged(" + hidden + ")");

        // Checked here and in onResume so whichever callback runs when the screen returns after a
        // share leaves it.
        if (!hidden && sharePending) {
            FrameworkUtils.getNavigator().popFragment(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause()");
        // Unregistered in onPause to match the registration in onResume.
        ZipsBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
        ZipsBus.register(this);

        // Same check as onHiddenChanged, for the case where the fragment resumes rather than being
        // unhidden.
        if (sharePending) {
            FrameworkUtils.getNavigator().popFragment(false);
        }
    }

    /**
     * Prefixes the class name and passes the format args on to Logger.
     */
    private static void log(final String message, final Object... args) {
        Logger.logInfo("ShareFragment: " + message, args);
    }
}
