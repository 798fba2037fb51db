/*
 * Shows the detection log entries from ZDetection.getLogs in a list, with a date header row
 * inserted before each new day. Logs reload on every resume and when DebugLogRefreshListener calls
 * reloadLogs after a swipe. Each reload ends by clearing the swipe spinner. onResume also wires
 * the activity's share_logs view to a ShareLogsClickListener.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zips.R;
import com.prinevia.zips.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class DebugLogFragment extends BaseFragment {

    /**
     * setLogs uses this to stop the spinner, so it must be set in onCreateView before any reload.
     */
    private SwipeRefreshLayout refreshLayout;
    private DebugLogAdapter logAdapter;

    private static void logDebug(String message) {
        Logger.logInfo("DebugLogFragment: " + message);
    }

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savInst) {
        View rootView = inflater.inflate(R.layout.log_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        logAdapter = new DebugLogAdapter();
        listView.setAdapter(logAdapter);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        refreshLayout.setOnRefreshListener(new DebugLogRefreshListener(this));

        return rootView;

    }

    /**
     * This runs on the calling thread and replaces the whole list. It is package-visible so the
     * refresh listener can call it.
     */
    final void reloadLogs() {
        logAdapter.setLogs(ZDetection.getLogs(getContext()));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Logs are reloaded each time the fragment returns to the foreground. The share button lives
     * in the activity, so it is looked up there only when an activity is attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadLogs();
        if (getActivity() != null) {
            getActivity()
                    .findViewById(R.id.share_logs)
                    .setOnClickListener(new ShareLogsClickListener(this));
        }
    }

    @Override
    public void onStart() {
        logDebug("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        logDebug("onStop()");
        super.onStop();
    }

    private class DebugLogAdapter extends BaseAdapter  {
       private ArrayList<ZLogEntry> entries = new ArrayList<>();

       /**
        * Entries are rebuilt from scratch. A header with an empty body is added whenever an
        * entry's date differs from the previous one, so dates D1, D1, D2 become header(D1), e1,
        * e2, header(D2), e3.
        */
       void setLogs(List<ZLogEntry> logs) {
            entries.clear();
            ZLogEntry last = null;
            for (ZLogEntry log : logs) {
                // insert a date header entry whenever the date changes
                if (last == null ||!TextUtils.equals(last.getDate(), log.getDate())) {
                    // The header takes the current entry's level and raw date. Its empty body is
                    // what getView uses to draw it as a date row.
                    last = ZLogEntry.create(getActivity().getApplicationContext(),
                            log.getLevel(), log.getRawDate(), "");
                    entries.add(last);
                }
                entries.add(log);
            }
            notifyDataSetChanged();
           // Clearing the spinner here covers both swipe refreshes and resume reloads.
           refreshLayout.setRefreshing(false);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift whenever a reload inserts or removes
            // rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view may have been either a header or an entry. Each branch therefore
            // sets all three visibilities.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.log_fragment_item, null);
            }

            TextView dateTextView = (TextView) v.findViewById(R.id.log_date);
            TextView timeTextView = (TextView) v.findViewById(R.id.log_time);
            TextView bodyTextView = (TextView) v.findViewById(R.id.log_body);
            ZLogEntry log = entries.get(position);

            // Header rows show only the date. Time and body become INVISIBLE, which keeps their
            // space, while entry rows remove the date with GONE.
            if (TextUtils.isEmpty(log.getBody())) {
                dateTextView.setText(log.getDate());
                dateTextView.setVisibility(View.VISIBLE);
                timeTextView.setVisibility(View.INVISIBLE);
                bodyTextView.setVisibility(View.INVISIBLE);
            } else {
                timeTextView.setText(log.getTime());
                // The body is prefixed with the first letter of the level name, so a level whose
                // name starts with W shows "W - " before the message.
                bodyTextView.setText(log.getLevel().name().substring(0, 1) + " - " + log.getBody());

                dateTextView.setVisibility(View.GONE);
                timeTextView.setVisibility(View.VISIBLE);
                bodyTextView.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }
}
