/*
 * Shows the active important and critical threats from the latest ThreatEvent as a list, narrowed
 * to the category given through newInstance. onCreateView must run first: it reads the category
 * argument and creates the adapter that every later update uses. onResume registers this fragment
 * with ZipsBus and onPause unregisters it, so onEvent, a sticky main-thread subscriber, is called
 * only while the fragment is in the foreground. Each event goes through onThreatsUpdated. That
 * method gathers and sorts the threats, updates the count and the adapter, and may announce the
 * count for accessibility. ThreatListAdapter then binds each threat to a row.
 */
package com.prinevia.zips.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.TitleProvider;
import com.prinevia.zips.ui.util.UiTextHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActiveThreatListFragment extends BaseFragment implements TitleProvider {
    /**
     * Created in onCreateView. It stays null until then, so a threat update arriving before the
     * view exists would fail.
     */
    private ThreatListAdapter threatAdapter;
    /**
     * UNKNOWN means every category is shown. Any other value shows only that category's threats.
     */
    private ThreatCategory category;

    @Override
    public boolean isActionContainerVisible() {
        return false;
    }

    /**
     * The count view is looked up through the activity rather than this fragment's own view. The
     * full new list replaces whatever the adapter held before.
     */
    protected void onThreatsUpdated(ThreatEvent event) {
        List<Threat> threats = collectThreats(event);
        TextView threatText = (TextView) getActivity().findViewById(R.id.threat_list_total_threats);
        threatText.setText(Integer.toString(threats.size()));
        threatAdapter.setThreats(threats);

        // The content description is the active_issues string, a space, then the count, so 3
        // threats give "<active_issues> 3". The same text is sent as an announcement, and nothing
        // happens if the container is missing.
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            View container = getActivity().findViewById(R.id.active_count_container);
            if (container != null) {
                container.setContentDescription(getString(R.string.active_issues) +
                        " " + threats.size());
                ZipsApp.getInstance().sendAccessibilityAnnouncement(container
                        .getContentDescription().toString());
            }
        }
    }

    /**
     * Threats are appended app first, then device, then network, and then sorted by attack time.
     * Collections.sort is stable, so threats whose times compare equal keep that order. For
     * example, DEVICE pulls in only host threats, and a category that is neither UNKNOWN nor one
     * of the three yields an empty list.
     */
    private List<Threat> collectThreats(ThreatEvent event) {
        List<Threat> retThreats = new ArrayList<>();
        if (category == ThreatCategory.UNKNOWN || category == ThreatCategory.APPLICATION) {
            retThreats.addAll(collectApplicationThreats(event));
        }

        if (category == ThreatCategory.UNKNOWN || category == ThreatCategory.DEVICE) {
            retThreats.addAll(collectDeviceThreats(event));
        }

        if (category == ThreatCategory.UNKNOWN || category == ThreatCategory.NETWORK) {
            retThreats.addAll(collectNetworkThreats(event));
        }
        Collections.sort(retThreats, new ThreatAttackTimeComparator(this));
        return retThreats;
    }

    /**
     * A null event gives an empty collection. Only IMPORTANT and CRITICAL active threats are
     * taken, so lower severities never reach the list.
     */
    private Collection<? extends Threat> collectNetworkThreats(ThreatEvent event) {
        List<Threat> threats = new ArrayList<>();
        if (event != null) {
            threats.addAll(event.getThreatStatus().getNetworkThreats().getActiveThreats(ThreatSeverity.IMPORTANT));
            threats.addAll(event.getThreatStatus().getNetworkThreats().getActiveThreats(ThreatSeverity.CRITICAL));
        }
        return threats;
    }

    /**
     * Device threats come from the host threat set, with the same null rule and severity filter as
     * the network case.
     */
    private Collection<? extends Threat> collectDeviceThreats(ThreatEvent event) {
        List<Threat> threats = new ArrayList<>();
        if (event != null) {
            threats.addAll(event.getThreatStatus().getHostThreats().getActiveThreats(ThreatSeverity.IMPORTANT));
            threats.addAll(event.getThreatStatus().getHostThreats().getActiveThreats(ThreatSeverity.CRITICAL));
        }
        return threats;
    }

    /**
     * The application case keeps the same null rule and the same IMPORTANT and CRITICAL filter.
     */
    private Collection<? extends Threat> collectApplicationThreats(ThreatEvent event) {
        List<Threat> threats = new ArrayList<>();
        if (event != null) {
            threats.addAll(event.getThreatStatus().getAppThreats().getActiveThreats(ThreatSeverity.IMPORTANT));
            threats.addAll(event.getThreatStatus().getAppThreats().getActiveThreats(ThreatSeverity.CRITICAL));
        }
        return threats;
    }

    class ThreatListAdapter extends RecyclerView.Adapter<ThreatListAdapter.ThreatViewHolder> {
        final ActiveThreatListFragment fragment = ActiveThreatListFragment.this;

        public class ThreatViewHolder extends RecyclerView.ViewHolder {
            /**
             * This is the inflated threatlist_item row. bindThreatDetails looks up all its child
             * views from it on every bind.
             */
            public View rootView;

            ThreatViewHolder(View v) {
                super(v);
                rootView = v;
            }
        }

        private final Context context;
        private List<Threat> threats = new ArrayList<>();
        /**
         * The fixed pattern and Locale.US keep the date text in the same digits and order whatever
         * the device locale.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

        ThreatListAdapter(Context context) {
            this.context = context;
        }

        /**
         * This method fills one row. Severity picks the indicator, the mitigated state changes its
         * background and click action, and the spoken description is built from the texts just
         * set.
         */
        @SuppressWarnings("RedundantCast")
        private void bindThreatDetails(Context context, View view, Threat threat,
                                       int position, int size) {
            logDebug("fillThreatDetails: " + threat.getThreatType() + " isMitigated=" +
                    threat.isMitigated());

            TextView header = (TextView) view.findViewById(R.id.threatlist_header);
            TextView time = (TextView) view.findViewById(R.id.threatlist_detail_time);
            TextView date = (TextView) view.findViewById(R.id.threatlist_detail_date);
            TextView extraDetails = (TextView) view.findViewById(R.id.threatlist_extra_detail);
            View detailsContainer = view.findViewById(R.id.threatlist_details_container);
            ImageView statusIndicator = (ImageView) view.findViewById(R.id.threat_indicator);

            header.setText(UiTextHelper.capitalizeWords(threat.getHumanThreatName()));
            ThreatSeverity threatSeverity = threat.getThreatSeverity();
            // CRITICAL and IMPORTANT get their own circle and icon. Every other severity falls
            // through to the safe pair.
            switch (threatSeverity) {
                case CRITICAL:
                    statusIndicator.setBackgroundResource(R.drawable.critical_circle);
                    statusIndicator.setImageResource(R.drawable.dashboard_icon_critical);
                    break;
                case IMPORTANT:
                    statusIndicator.setBackgroundResource(R.drawable.elevated_circle);
                    statusIndicator.setImageResource(R.drawable.dashboard_icon_elevated);
                    break;
                default:
                    statusIndicator.setBackgroundResource(R.drawable.safe_circle);
                    statusIndicator.setImageResource(R.drawable.dashboard_icon_safe);
                    break;
            }

            // For a mitigated threat only the background is replaced, so the icon still shows its
            // severity.
            if (threat.isMitigated()) {
                //set a mitigated background
                statusIndicator.setBackgroundResource(R.drawable.mitigated_circle);
            }

            // Attack time is in epoch milliseconds. The time shows as 24-hour hours and minutes,
            // and the date uses the adapter's fixed pattern.
            time.setText(DateFormat.format("kk:mm", threat.getAttackTime()));
            date.setText(dateFormat.format(new Date(threat.getAttackTime())));
            extraDetails.setText(threat.getHumanThreatSummary());

            // Mitigated rows start with the details hidden and get a VisibilityToggleListener
            // holding the details container. Active rows show the details and get a
            // ThreatReportListener holding the threat.
            if (threat.isMitigated()) {
                detailsContainer.setVisibility(View.GONE);
                view.setOnClickListener(new VisibilityToggleListener(this,
                        detailsContainer));
            } else {
                detailsContainer.setVisibility(View.VISIBLE);
                view.setOnClickListener(new ThreatReportListener(this, threat));

            }
            // This step must come after the texts are set because it reads them back from the
            // views. Position 0 of 5 passes 1 and 5 to listitem_x_of_y, followed by header, date,
            // time and summary separated by spaces.
            view.setContentDescription(context.getString(R.string.listitem_x_of_y,
                    position + 1, size) +
                    " " + header.getText() +
                    " " + date.getText() +
                    " " + time.getText() +
                    " " + extraDetails.getText()
            );
        }

        @Override
        public void onBindViewHolder(ThreatViewHolder holder, int position) {
            bindThreatDetails(context, holder.rootView, threats.get(position),
                    position, getItemCount());
        }

        /**
         * The list reference is kept as is, not copied. A full data-set change redraws every row,
         * including the position numbers in the descriptions.
         */
        void setThreats(List<Threat> newThreats) {
            threats = newThreats;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return threats.size();
        }

        @Override
        public ThreatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but not attaching lets the row take the parent's layout
            // params while RecyclerView attaches it itself.
            View v = LayoutInflater.from(context).inflate(R.layout.threatlist_item, parent, false);
            ThreatViewHolder vh = new ThreatViewHolder(v);
            return vh;
        }
    }

    /**
     * Missing arguments or a missing "category" key both give UNKNOWN. A stored name that is not
     * an enum constant makes valueOf throw IllegalArgumentException.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savInst) {
        View view = inflater.inflate(R.layout.threatlist, container, false);

        final FragmentActivity activity = getActivity();
        Bundle args = getArguments();
        category = args == null ? ThreatCategory.UNKNOWN :
                ThreatCategory.valueOf(args.getString("category",
                        ThreatCategory.UNKNOWN.name()));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.eventlog);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        threatAdapter = new ThreatListAdapter(activity                );
        recyclerView.setAdapter(threatAdapter);
        TextView listTitleView = (TextView) view.findViewById(R.id.threat_list_total_threats_label);
        listTitleView.setText(R.string.active_issues_title);

        return view;
    }

    /**
     * The category travels as its enum name so onCreateView can restore it with valueOf. A null
     * category throws here.
     */
    public static ActiveThreatListFragment newInstance(ThreatCategory category) {
        final ActiveThreatListFragment container = new ActiveThreatListFragment();
        Bundle args = new Bundle();
        args.putString("category", category.name());
        container.setArguments(args);
        return container;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.active_issues_title);
    }

    /**
     * Messages are logged at info level with the class name as a prefix.
     */
    private static void logDebug(String message, Object... args) {
        Logger.logInfo("ActiveThreatListFragment: " + message, args);
    }

    /**
     * Unregistering here stops threat events from reaching a fragment that is no longer in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        logDebug("onPause()");

        ZipsBus.unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume()");
        ZipsBus.register(this);
    }

    /**
     * Runs on the main thread, and sticky delivery can supply the last posted ThreatEvent right
     * after registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        logDebug("onEvent:" + event.toString());
        onThreatsUpdated(event);
    }

}
