/*
 * Shows a list of threats read from the detection content provider. The list can be narrowed to
 * app, network or host threats and to the last N days. The detail type comes from the fragment
 * arguments: onStart starts a loader whose id picks the provider URI, onLoadFinished hands the
 * cursor to the inner ThreatAdapter and updates the count label, and onStop destroys the loaders
 * and closes the adapter's cursor. Each row is filled by fillThreatDetails, and mitigated rows can
 * be swiped left to delete them. For the unfiltered list (type 0) the fragment also drives the
 * activity's trash icon, which offers to clear all mitigated threats.
 */
package com.prinevia.zips.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.framework.TitleProvider;
import com.prinevia.zips.ui.util.UiTextHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ThreatListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, TitleProvider {

    /**
     * Shared by every instance. It formats the date line of each row with a fixed year/month/day
     * pattern in the US locale, whatever the device locale is.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    private static void log(String message) {
        Logger.logInfo("ThreatListFragment: " + message);
    }

    /**
     * A single listener instance, attached by showTrashIcon only while mitigated threats exist.
     */
    private final View.OnClickListener clearClickListener = new ThreatListButtonClickListener(this);
    // The type of detail when this ThreatListFragment is first displayed
    private int detailType = -1;

    private final int defaultType = 3;

    /**
     * Every branch of createLoaders sets this to 1. onLoadFinished merges several cursors only
     * when the value is above 1, so each finished load goes through swapCursor.
     */
    private int loaderMode = 0;
    /**
     * The number of days back to show. Zero or negative means onCreateLoader applies no time
     * filter.
     */
    private int daysInList = -1;
    /**
     * Optional title from newInstance. getTitle falls back to the full event log string when this
     * is null or empty.
     */
    private String title = null;

    /**
     * Holds the latest cursor for each loader id. onStop walks its keys to destroy the loaders,
     * and onLoaderReset removes entries.
     */
    private final Map<Integer, Cursor> loadedCursors = new ConcurrentHashMap<>();

    /**
     * Created in onCreateView. onStop and onLoaderReset use it without a null check.
     */
    ThreatAdapter threatAdapter;

    /**
     * Looked up in the host activity's views, not this fragment's layout, and cached after the
     * first successful lookup.
     */
    private ImageView trashIcon;
    private TextView totalLabel;

    /**
     * Days and title are stored in fields, while only the detail type goes into the arguments
     * bundle.
     */
    public static ThreatListFragment newInstance(int detailType, int numberOfDays, String title) {
        ThreatListFragment fragment = newInstanceForType(detailType);
        fragment.setDaysInList(numberOfDays);
        fragment.setTitle(title);
        return fragment;
    }

    /**
     * The type is saved under "detail_type" and read back in onCreateView, where a missing value
     * becomes 0.
     */
    public static ThreatListFragment newInstanceForType(int detailType) {
        ThreatListFragment fragment = new ThreatListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("detail_type", detailType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Binds one threat to a row view: header, severity icon, time, date and summary, then the
     * row's click behaviour and its accessibility description. attackCount and attackTotal are the
     * 1-based row number and the list size shown in that description.
     */
    private void fillThreatDetails(final Context c, View v, final Threat threat, int attackCount, int attackTotal) {
        log("fillThreatDetails: " + threat.getThreatType() + " isMitigated=" + threat.isMitigated());

        TextView header = (TextView) v.findViewById(R.id.threatlist_header);

        TextView detailTime = (TextView) v.findViewById(R.id.threatlist_detail_time);
        TextView detailDate = (TextView) v.findViewById(R.id.threatlist_detail_date);
        TextView extraDetail = (TextView) v.findViewById(R.id.threatlist_extra_detail);
        View detailsContainer = v.findViewById(R.id.threatlist_details_container);
        ImageView threatIndicator = (ImageView) v.findViewById(R.id.threat_indicator);

        header.setText(UiTextHelper.capitalizeWords(threat.getHumanThreatName()));

        // Only CRITICAL and IMPORTANT get their own circle and icon. Every other severity shows
        // the safe pair.
        switch (threat.getThreatSeverity()) {
            case CRITICAL: {
                threatIndicator.setBackgroundResource(R.drawable.critical_circle);
                threatIndicator.setImageResource(R.drawable.dashboard_icon_critical);
                break;
            }
            case IMPORTANT: {
                threatIndicator.setBackgroundResource(R.drawable.elevated_circle);
                threatIndicator.setImageResource(R.drawable.dashboard_icon_elevated);
                break;
            }
            default: {
                threatIndicator.setBackgroundResource(R.drawable.safe_circle);
                threatIndicator.setImageResource(R.drawable.dashboard_icon_safe);
                break;
            }
        }

        // Mitigation replaces only the background circle. The icon chosen by severity stays.
        if (threat.isMitigated()) {
            threatIndicator.setBackgroundResource(R.drawable.mitigated_circle);
        }

        detailTime.setText(DateFormat.format("kk:mm", threat.getAttackTime()));
        // Both formatters treat the attack time as epoch milliseconds.
        detailDate.setText(dateFormat.format(new Date(threat.getAttackTime())));
        extraDetail.setText(threat.getHumanThreatSummary());

        String accessibilityText;
        // Mitigated rows start collapsed, and a tap toggles their details. Active rows always show
        // details, and a tap goes to OpenThreatDetailClickListener with this threat.
        if (threat.isMitigated()) {
            detailsContainer.setVisibility(View.GONE);
            v.setOnClickListener(new ToggleVisibilityClickListener(this, detailsContainer));
        } else {
            detailsContainer.setVisibility(View.VISIBLE);
            v.setOnClickListener(new OpenThreatDetailClickListener(this, threat));
        }

        // Built from the views' current text, so a screen reader hears the same header, date, time
        // and summary that are shown, after the position string.
        accessibilityText = c.getString(R.string.listitem_x_of_y, attackCount, attackTotal)
                + " " + header.getText()
                + " "
                + detailDate.getText()
                + " "
                + detailTime.getText()
                + " "
                + extraDetail.getText();

        v.setContentDescription(accessibilityText);
    }

    /**
     * Also detaches the clear listener, so a later showTrashIcon decides again whether the icon is
     * clickable.
     */
    private void hideTrashIcon() {
        if (trashIcon == null) {
            trashIcon = (ImageView) getActivity().findViewById(R.id.trash_icon_menu_bar);
        }
        if (trashIcon != null) {
            trashIcon.setVisibility(View.GONE);
            trashIcon.setOnClickListener(null);
        }
    }

    /**
     * With no mitigated threats the icon stays visible but half transparent and has no listener.
     * Otherwise it is fully opaque and uses clearClickListener.
     */
    private void showTrashIcon() {
        if (trashIcon == null) {
            trashIcon = (ImageView) getActivity().findViewById(R.id.trash_icon_menu_bar);
        }
        if (trashIcon != null) {
            trashIcon.setVisibility(View.VISIBLE);
            if (ThreatUtil.getAllMitigatedThreats().size() > 0) {
                trashIcon.setAlpha(1.0f);
                trashIcon.setOnClickListener(clearClickListener);
            } else {
                trashIcon.setAlpha(.5f);
                trashIcon.setOnClickListener(null);
            }
        }
    }

    /**
     * Clear the log, it will generate a yes / no dialog to show when there are mitigated threats.
     */
    final void confirmClearLog() {
        // With nothing mitigated, no dialog is shown and the call does nothing. The confirm action
        // receives both this fragment and the dialog.
        if (ThreatUtil.getAllMitigatedThreats().size() > 0) {
            ConfirmDialog confirmDialog = new ConfirmDialog((AppCompatActivity) getActivity());
            confirmDialog.setTitleResId(R.string.clear_event_log);
            confirmDialog.setTextResId(R.string.delete_mitigated_message);
            confirmDialog.setConfirmClickListener(
                    new ClearMitigatedThreatsClickListener(this, confirmDialog));
            confirmDialog.showConfirmDialog();
        }
    }

    /**
     * Get the type descriptions string, based on the detail type.
     *
     * @param type The detail type
     * @return The string that will represent the type.
     */
    private String getDetailTitle(final int type) {
        // Types 3, 2 and 1 map to the app, network and host titles. 0 and any other value fall
        // through to the total title.
        int resId;
        switch (type) {
            case 3: {
                resId = R.string.app_based_threats;
                break;
            }
            case 2: {
                resId = R.string.network_based_threats;
                break;
            }
            case 1: {
                resId = R.string.host_based_threats;
                break;
            }
            default: {
                resId = R.string.total_threats;
            }
        }
        return getString(resId);
    }

    private void setTitle(String title) {
        this.title = title;
    }

    @Override
    public CharSequence getTitle(Context c) {
        if (TextUtils.isEmpty(title)) {
            return c.getString(R.string.full_event_log);
        } else {
            return title;
        }
    }

    private void setDaysInList(int numberOfDaysInList) {
        log("setNumberOfDaysInList(): numberOfDaysInList=" + numberOfDaysInList);
        this.daysInList = numberOfDaysInList;
    }

    /**
     * Maps the detail type to a loader id, which onCreateLoader turns into a URI. Type 3 gives id
     * 0 (apps), 2 gives 1 (network), 1 gives 2 (device), and anything else keeps id 3 (all
     * threats). initLoader reuses an existing loader with the same id instead of creating a new
     * one.
     */
    private void createLoaders(int type) {
        int loaderId = 3;
        log("createLoaders(): type=" + type);

        switch (type) {
            case 1: {
                loaderMode = 1;
                loaderId = 2;
                getLoaderManager().initLoader(loaderId, null, this);
                break;
            }
            case 2: {
                loaderMode = 1;
                loaderId = 1;
                getLoaderManager().initLoader(loaderId, null, this);
                break;
            }
            case 3: {
                loaderMode = 1;
                loaderId = 0;
                getLoaderManager().initLoader(loaderId, null, this);
                break;
            }
            default: {
                loaderMode = 1;
                getLoaderManager().initLoader(loaderId, null, this);
                break;
            }
        }
    }

    @Override
    @TargetApi(21)
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.threatlist, parent, false);
        // detailType must be set here, before onStart passes it to createLoaders. A missing bundle
        // or key gives 0, the unfiltered list.
        detailType = getArguments() == null ? 0 : getArguments().getInt("detail_type", 0);
        RecyclerView listContainer = (RecyclerView) rootView.findViewById(R.id.eventlog);
        listContainer.setHasFixedSize(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        listContainer.setLayoutManager(linearLayoutManager);

        threatAdapter = new ThreatAdapter(getActivity());

        listContainer.setAdapter(threatAdapter);

        //setup the item touch helper
        SwipeCallback swipeCallback = new SwipeCallback();
        // Attaching the helper lets SwipeCallback handle swipe gestures and the drawing behind
        // rows for this list.
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(listContainer);
        // The label names the category this list covers. onLoadFinished reads it again to build
        // the accessibility announcement.
        totalLabel = (TextView) rootView.findViewById(R.id.threat_list_total_threats_label);
        if (totalLabel != null) {
            totalLabel.setText(getDetailTitle(detailType));
        }
        return rootView;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        log("onLoaderReset()");
        // The loader's cursor is going away, so it is dropped from the map and the adapter's
        // cursor is cleared and closed through changeCursor.
        loadedCursors.remove(loader.getId());
        threatAdapter.changeCursor(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the unfiltered list (type 0) shows or hides the trash icon.
        if (detailType == 0) {
            if (hidden) {
                hideTrashIcon();
            } else {
                showTrashIcon();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        log("onLoadFinished(): " + data);
        View v = getView();
        // A result that arrives when there is no view is ignored and not stored in loadedCursors.
        if (v == null) {
            return;
        }
        if (data != null) {
            loadedCursors.put(loader.getId(), data);
            if (loaderMode > 1) {
                final ArrayList<Cursor> finalCopy = new ArrayList<>(loadedCursors.values());
                threatAdapter.mergeCursors(finalCopy);
            } else {
                threatAdapter.swapCursor(data);
            }

            TextView count = (TextView) v.findViewById(R.id.threat_list_total_threats);
            // The count is read from the adapter after the new cursor is in place, so it matches
            // the rows now shown.
            count.setText(Integer.toString(threatAdapter.getItemCount()));
            if (detailType == 0) {
                showTrashIcon();
            }

            // When accessibility is on, the category label and the count are joined into one
            // description and announced.
            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                View viewToSpeak = getActivity().findViewById(R.id.active_count_container);
                if (viewToSpeak != null) {
                    viewToSpeak.setContentDescription(totalLabel.getText() + " " + count.getText());
                    ZipsApp.getInstance().sendAccessibilityAnnouncement(viewToSpeak.getContentDescription().toString());
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String selection;
        final String[] selectionArgs;

        //Whenever a days setting was passed, use it to filter the threatTime.
        if (daysInList > 0) {
            // Example: daysInList 7 gives a cutoff of now minus 604,800,000 ms, and only rows
            // whose threatTime is after that cutoff are returned.
            long time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysInList);
            selectionArgs = new String[] { Long.toString(time) };
            selection = "threatTime > ? ";
        } else {
            selection = null;
            selectionArgs = null;
        }

        Uri resultingUri;
        // Ids 0, 1 and 2 select the app, network and device threat URIs. Any other id, including 3
        // from the default branch of createLoaders, selects all threats.
        switch (id) {
            case 0: {
                resultingUri = ZDetectionProvider.getThreatAppsUri(getActivity());
                break;
            }
            case 1: {
                resultingUri = ZDetectionProvider.getThreatNetworkUri(getActivity());
                break;
            }
            case 2: {
                resultingUri = ZDetectionProvider.getThreatDeviceUri(getActivity());
                break;
            }
            default:
                resultingUri = ZDetectionProvider.getThreatsUri(getActivity());
                break;
        }
        // No projection or sort order is given, so every column comes back in the provider's
        // default order.
        CursorLoader loader = new CursorLoader(getActivity(), resultingUri, null, selection, selectionArgs, null);
        return loader;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loaders are started on every start and torn down again in onStop.
        createLoaders(detailType);
    }

    @Override
    public void onStop() {
        super.onStop();
        // If destroyLoader calls back into onLoaderReset, entries are removed while this loop
        // runs. A ConcurrentHashMap key iterator tolerates that.
        final Set<Integer> keys = loadedCursors.keySet();
        for (Integer loaderKey : keys) {
            getLoaderManager().destroyLoader(loaderKey);
        }

        // A second call after onLoaderReset finds no cursor and closes nothing.
        threatAdapter.changeCursor(null);
        if(detailType == 0) {
            hideTrashIcon();
        }
    }

    /**
     * Enables left swipes on mitigated rows only, paints a red background and a trash icon behind
     * a row while it moves, and deletes the threat once the swipe completes.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        private Drawable background;
        private Drawable trashDrawable;
        private int iconMargin;

        SwipeCallback() {
            // Drawables and the icon margin are resolved once, so the callback must be built while
            // the fragment is attached to an activity.
            background = new ColorDrawable(getResources().getColor(R.color.zips_warning_red));
            trashDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_trash_white);
            // SRC_ATOP with white recolours the icon's opaque pixels and keeps its shape.
            trashDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            iconMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            ThreatAdapter.ThreatViewHolder holder = ((ThreatAdapter.ThreatViewHolder) viewHolder);
            // Returning 0 gives active rows no swipe or drag directions. Mitigated rows get no
            // drag and a left swipe only.
            if(holder.threat.isMitigated()) {
                //Return movement flags if we can swipe
                return makeMovementFlags(0, ItemTouchHelper.LEFT);
            }
            else {
                //Otherwise, disable swipe
                return 0;
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reordering is not supported, so a move is never accepted.
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // The row is disabled for any non-idle state, meaning while swiping or dragging, and
            // re-enabled in clearView when the interaction ends.
            if (viewHolder instanceof ThreatAdapter.ThreatViewHolder) {
                ((ThreatAdapter.ThreatViewHolder) viewHolder).setItemEnabled(
                        actionState != ItemTouchHelper.ACTION_STATE_IDLE);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ThreatAdapter.ThreatViewHolder) {
                ((ThreatAdapter.ThreatViewHolder) viewHolder).setItemEnabled(false);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // notifyDataSetChanged only rebinds rows from the cursor the adapter already holds.
            if (viewHolder instanceof ThreatAdapter.ThreatViewHolder) {
                Threat threat = ((ThreatAdapter.ThreatViewHolder) viewHolder).threat;
                ThreatUtil.deleteThreat(ZipsApp.getInstance().getApplicationContext(), threat);
                threatAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            View itemView = viewHolder.itemView;
            int position = viewHolder.getAdapterPosition();
            if (position < 0) {
                //The view has no adapter position, so no background is drawn.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }

            // The background runs from the row's shifted right edge back to its resting right
            // edge. dX is negative for a left swipe, so a right edge of 1080 with dX -200 paints x
            // 880 to 1080.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);

            int itemHeight = itemView.getBottom() - itemView.getTop();
            int intrinsicWidth = trashDrawable.getIntrinsicWidth();
            int intrinsicHeight = trashDrawable.getIntrinsicHeight();

            // Calculate position of delete icon
            int trashLeft = itemView.getRight() - iconMargin - intrinsicWidth;
            // The icon's right edge sits iconMargin in from the row's right edge, whatever dX is.
            int trashRight = itemView.getRight() - iconMargin;
            // Centres the icon vertically: a 100 px row at top 0 with a 48 px icon gives top 26
            // and bottom 74.
            int trashTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int trashBottom = trashTop + intrinsicHeight;

            // Draw the delete icon
            trashDrawable.setBounds(trashLeft, trashTop, trashRight, trashBottom);
            trashDrawable.draw(c);

            // super applies the row's translation by dX, which reveals the background painted
            // beside it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Adapter over a single Cursor, with one row per cursor position. Each Threat is rebuilt from
     * its row at bind time.
     */
    class ThreatAdapter extends RecyclerView.Adapter<ThreatAdapter.ThreatViewHolder>  {

        /**
         * Used only by mergeCursors to order the combined threats.
         */
        private final Comparator<Threat> threatComparator = new AttackTimeComparator(this);

        private final Context c;
        /**
         * The current data. Null means an empty list.
         */
        private Cursor cursor;

        ThreatAdapter(Context c) {
            super();
            this.c = c;
            log("ThreatAdapter()");
        }

        /**
         * Build a cursor from the passed list, and in a determined projection.
         *
         * @param list    The list of threats.
         * @param columns The columns in the predetermined projection.
         * @return a new cursor build from the resulting list.
         */
        private Cursor buildCursor(List<Threat> list, String[] columns) {
            // Every value is written as a String. Columns other than _id, threatForensicJSON,
            // threatInternalId, threatTime and threatUUID get no value added.
            MatrixCursor matrixCursor = new MatrixCursor(columns, list.size());
            // The raw List cast makes the elements read as db model Threat objects, so each
            // element must be of that class for this loop to run.
            for (com.prinevia.zdetection.db.model.Threat t : (List<com.prinevia.zdetection.db.model.Threat>) (List) list) {
                MatrixCursor.RowBuilder builder = matrixCursor.newRow();
                for (int x = 0; x < columns.length; x++) {
                    String column = columns[x];

                    String castedKey = null;
                    if (TextUtils.equals(column, BaseColumns._ID)) {
                        castedKey = String.valueOf(t._id);
                    } else if (TextUtils.equals(column, "threatForensicJSON")) {
                        castedKey = t.threatForensicJSON;
                    } else if (TextUtils.equals(column, "threatInternalId")) {
                        castedKey = String.valueOf(t.threatInternalId);
                    } else if (TextUtils.equals(column, "threatTime")) {
                        castedKey = Long.toString(t.threatTime);
                    } else if (TextUtils.equals(column, "threatUUID")) {
                        castedKey = t.threatUUID;
                    } else {
                        continue;
                    }
                    builder.add(castedKey);
                }
            }
            return matrixCursor;
        }


        /**
         * Unlike swapCursor, this closes the cursor it replaces, unless that cursor is already
         * closed.
         */
        void changeCursor(Cursor newCursor) {
            log("changeCursor(): " + newCursor);
            Cursor old = swapCursor(newCursor);
            log("\toldCursor=" + old);
            if (old != null && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        public void onBindViewHolder(ThreatViewHolder holder, int position) {
            log("onBindViewHolder: " + position);
            try {
                // The result of moveToPosition is not checked. Any exception from the move or the
                // bind is logged, and the row keeps its previous content instead of crashing the
                // list.
                cursor.moveToPosition(position);
                bindViewHolder(holder, cursor);
            } catch (Exception ex) {
                log("\tException: " + ex);
                Logger.logErrorException("Error setting up view", ex);
            }
        }

        void bindViewHolder(ThreatViewHolder holder, Cursor cursor) {
            log("bindViewInt: position=" + cursor.getPosition());
            // Reads the threat from the cursor's current row, which onBindViewHolder has just set.
            Threat threat = ThreatUtil.getCurrentThreat(cursor);
            holder.threat = threat;

            // The cast requires ThreatUtil to return db model Threat objects. The item number is
            // the 1-based cursor position.
            fillThreatDetails(c, holder.view, (com.prinevia.zdetection.db.model.Threat) threat, cursor.getPosition() + 1, getItemCount());
        }

        /**
         * Merge all cursors into a single list and place it into this adapter.
         *
         * @param cursors The list of cursors.
         */
        void mergeCursors(List<Cursor> cursors) {
            // At least one cursor is needed, because the column names are taken from the first.
            log("mergeCursor(): cursors=" + cursors.size());
            final List<Threat> all = new ArrayList<>();
            for (Cursor c : cursors) {
                // Each cursor is moved to its first row before ThreatUtil reads its threats.
                c.moveToFirst();
                all.addAll(ThreatUtil.getAllThreats(c));
            }

            // The sort happens before the cursor is built, so row order follows threatComparator,
            // not provider order.
            Collections.sort(all, threatComparator);
            Cursor result = buildCursor(all, cursors.get(0).getColumnNames());
            swapCursor(result);
        }

        Cursor swapCursor(Cursor newCursor) {
            log("swapCursor(): " + newCursor);
            Cursor oldCursor = cursor;
            // Returning null for the same cursor stops changeCursor from closing the cursor still
            // in use.
            if (newCursor == oldCursor) {
                return null;
            } else {
                cursor = newCursor;
                // Every real change rebinds all rows, with no per-item change notifications.
                notifyDataSetChanged();
                return oldCursor;
            }
        }

        @Override
        public int getItemCount() {
            // A null cursor yields 0, so the list shows as empty.
            int count = 0;
            if (cursor != null) {
                log("getItemCount(): " + cursor.getCount());
                count = cursor.getCount();
            } else {
                log("getItemCount(): " + count);
            }
            return count;
        }

        @Override
        public ThreatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            log("onCreateViewHolder: type=" + viewType);
            LayoutInflater li = LayoutInflater.from(c);
            // Rows are inflated without attaching them to the parent; RecyclerView attaches them
            // itself.
            View v = li.inflate(R.layout.threatlist_item, parent, false);
            return new ThreatViewHolder(v);
        }

        private class ThreatViewHolder extends RecyclerView.ViewHolder {
            public View view;
            /**
             * Set on each bind, so SwipeCallback can read the row's threat to decide swipability
             * and to delete it.
             */
            public Threat threat;

            ThreatViewHolder(View view) {
                super(view);
                this.view = view;
            }

            // The item is disabled while it is being swiped or dragged
            void setItemEnabled(boolean selected) {
                this.view.setEnabled(!selected);
            }
        }
    }
}
