/*
 * Builds the About screen: it inflates the layout, writes fixed version and build text, and joins
 * them into one spoken description for the container. Between onResume and onPause the fragment is
 * registered on ZipsBus, and the sticky ThreatEvent subscription refreshes the status area through
 * StatusUIHelper. In onStart, each of the EULA, privacy and impressum rows is shown only when its
 * FeatureFlags check passes. Each shown row gets a content description and a click listener that
 * either opens a URL through UrlHelper or starts an in-app activity.
 */
package com.prinevia.zips.ui.menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.ui.util.FeatureFlags;
import com.prinevia.zips.ui.util.StatusUIHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutFragment extends BaseFragment {

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.about_fragment_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View result = inflater.inflate(R.layout.about_zips,
                                       container,
                                       false);

        TextView buildID = result.findViewById(R.id.version_buildid);
        TextView versionName = result.findViewById(R.id.version_name);

        // Fixed strings; the content description below reads them back from these views, so a
        // change here reaches both places.
        buildID.setText("8043");
        versionName.setText("4.10.1");

        View containerView = result.findViewById(R.id.aboutContainer);

        // The description is set only when the layout has an aboutContainer view; without this
        // check a layout lacking it would throw here.
        if (containerView != null)  {

            // Produces "<about_zips> <version> 4.10.1 <build_id> 8043", with each resource string
            // in angle brackets and single spaces between parts, so a screen reader speaks the
            // whole block as one phrase.
            StringBuilder builder = new StringBuilder();

            builder.append(getString(R.string.about_zips));
            builder.append(" ");
            builder.append(getString(R.string.version));
            builder.append(" ");
            builder.append(versionName.getText());
            builder.append(" ");
            builder.append(getString(R.string.build_id));
            builder.append(" ");
            builder.append(buildID.getText());

            containerView.setContentDescription(builder.toString());

        }

        return result;
    }

    /**
     * Sticky delivery means registering in onResume at once hands over the last posted
     * ThreatEvent. MAIN mode runs the handler on the UI thread, where the views may be touched.
     */
    @Subscribe(sticky = true,
               threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {

        // Works on the fragment's current root view, which exists while the fragment is registered
        // between onResume and onPause.
        StatusUIHelper helper = new StatusUIHelper(getView());
        helper.updateStatus(StatusUIHelper.ThreatScope.ALL,
                        event.getThreatStatus());

    }

    @Override
    public void onPause() {

        super.onPause();
        // Pairs with register in onResume, so events reach this fragment only while it is in the
        // foreground.
        ZipsBus.unregister(this);

    }

    @Override
    public void onResume() {

        super.onResume();
        ZipsBus.register(this);

        // Announces the screen title on every resume, but only when accessibility is on.
        if (ZipsApp.getInstance().isAccessibilityEnabled())
            ZipsApp.getInstance().sendAccessibilityAnnouncement(getString(R.string.about_fragment_title));

    }

    @Override
    public void onStart() {

        super.onStart();

        // The rows are looked up in the activity's whole view hierarchy, not in the fragment's own
        // root view.
        View view = getActivity().findViewById(R.id.about_eula);
        // This value reaches each listener as its browserFlag, which is handed on to UrlHelper.
        boolean openInBrowser = FeatureFlags.usesChromeTabs(getActivity());

        if(FeatureFlags.hasEulaLink(getContext()))
        {
            view.setVisibility(View.VISIBLE);

            // True when the eula_link resource is non-empty. The listener takes it as
            // openInBrowser: true opens that link, false starts EulaActivity only if a EULA body
            // exists.
            boolean openInApp = !TextUtils.isEmpty(getString(R.string.eula_link));

            view.setContentDescription(openInApp
                                       ? getString(R.string.view_url_in_browser,
                                                   getString(R.string.license_agreement))
                                       : getString(R.string.license_agreement));

            view.setOnClickListener(new EulaClickListener(this,
                                                          openInApp,
                                                          openInBrowser));

        } else
            view.setVisibility(View.GONE);

        view = getActivity().findViewById(R.id.about_privacy);

        if (FeatureFlags.hasPrivacyLink(getContext()))
        {
            view.setVisibility(View.VISIBLE);

            // True when there is no privacy body, so the listener opens privacy_link; when a body
            // exists it starts PrivacyActivity.
            boolean openInApp = !FeatureFlags.hasPrivacyBody(getContext());

            view.setContentDescription(openInApp
                                       ? getString(R.string.view_url_in_browser,
                                                   getString(R.string.privacy_policy))
                                       : getString(R.string.privacy_policy));

            view.setOnClickListener(new PrivacyClickListener(this,
                                                             openInApp,
                                                             openInBrowser));

        } else
            view.setVisibility(View.GONE);

        view = getActivity().findViewById(R.id.about_impressum);

        if (FeatureFlags.hasImpressumLink(getContext())) {

            view.setVisibility(View.VISIBLE);

            // The impressum is always opened as a URL, so its description always uses the
            // view-in-browser form.
            view.setContentDescription(getString(R.string.view_url_in_browser,
                                                 getString(R.string.impressum)));

            view.setOnClickListener(new ImpressumClickListener(this, openInBrowser));

        } else
            view.setVisibility(View.GONE);

    }

}
