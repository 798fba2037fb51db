/*
 * Shows, for a window of `days` days, how many security checks ran and how many threats were found
 * in three categories: device, network and apps. onCreateView binds the three boxes and starts
 * loaders 0, 1 and 2. Their callbacks fill the cursor fields and the threat indicators. While this
 * page is the selected tab, a Handler runs CounterRefresher every 5 seconds. Each run re-reads the
 * check counts from StatsStore and rebuilds the accessibility descriptions. setDays has to run
 * before the view is created, because both the loader filter and the counters read `days`.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.StatsStore;
import com.prinevia.logging.Logger;
import com.prinevia.zips.R;

public class ActivityMonitorDetailsFragment extends Fragment
{
	private final String tag = "ActivityMonitorDetailsFragment";

	/**
	 * Defaults to 0 and is read by onCreateLoader, updateCounters and the threat-list title, so a
	 * value set after the loaders start is not applied to their time filter.
	 */
	int days = 0;
	/**
	 * Set by ThreatCountLoaderCallbacks when each load finishes and null until then; the row count
	 * of each cursor is the category's threat count, used for descriptions and to decide whether a
	 * box click navigates.
	 */
	Cursor deviceCursor = null;
	Cursor appCursor = null;
	Cursor networkCursor = null;

	/**
	 * Remembers whether this page is the visible tab, so onResume can restart the refresh loop
	 * after a pause.
	 */
	private boolean selected = false;

	TextView deviceThreatCount;
	TextView appThreatCount;
	TextView networkThreatCount;

	ImageView deviceArrow;
	ImageView appsArrow;
	ImageView networkArrow;

	/**
	 * Created in onCreateView, so setSelected before then only records the flag and starts
	 * nothing.
	 */
	Handler handler;

	View deviceBox;
	View networkBox;
	View appsBox;

	private TextView deviceCheckCount;
	private TextView networkCheckCount;
	private TextView appCheckCount;

	/**
	 * A single shared instance, so removeCallbacks can cancel whatever post of it is pending.
	 */
	final Runnable refreshRunnable = new CounterRefresher( this );

	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new ThreatCountLoaderCallbacks( this );

	private final View.OnClickListener clickListener = new BoxClickListener( this );

	/**
	 * Each description joins the box label, the security-checks text, the current check-count text
	 * and the threats_detected string formatted with the cursor's row count; before a load
	 * finishes the count is 0. The null checks on the boxes skip everything before onCreateView,
	 * which binds the count TextViews together with their boxes.
	 */
	final void updateThreatDescriptions()
	{
		if ( appsBox != null )
		{
			appsBox.setContentDescription(
					getString( R.string.apps )
							+ " " + getString( R.string.activity_monitor_security_checks )
							+ " " + appCheckCount.getText() + " " +
							getString( R.string.threats_detected,
									appCursor == null ? 0 : appCursor.getCount() ) );
		}
		if ( deviceBox != null )
		{
			deviceBox.setContentDescription(
					getString( R.string.activity_monitor_device )
							+ " " + getString( R.string.activity_monitor_security_checks )
							+ " " + deviceCheckCount.getText() + " " +
							getString( R.string.threats_detected,
									deviceCursor == null ? 0 : deviceCursor.getCount() ) );
		}
		if ( networkBox != null )
		{
			networkBox.setContentDescription(
					getString( R.string.networks )
							+ " " + getString( R.string.activity_monitor_security_checks )
							+ " " + networkCheckCount.getText() + " " +
							getString( R.string.threats_detected,
									networkCursor == null ? 0 : networkCursor.getCount() ) );
		}
	}

	void logDebug( String text )
	{
		final String message = "ActivityMonitorDetailsFragment(" +
				days + "): " + text;
		Logger.logInfo( message );
	}

	/**
	 * Dereferences the check-count views, so it must only run after onCreateView; descriptions are
	 * rebuilt last so they include the new counts.
	 */
	final void updateCounters()
	{
		logDebug( "updateCounters()" );
		deviceCheckCount.setText( StatsStore.formatCount( StatsStore.getDeviceScanCount( days ) ) );
		networkCheckCount.setText( StatsStore.formatCount( StatsStore.getNetworkScanCount( days ) ) );
		appCheckCount.setText( StatsStore.formatCount( StatsStore.getMalwareScanCount( days ) ) );
		updateThreatDescriptions();
	}

	/**
	 * Selecting posts the refresher at once; it then reposts itself every 5 s. Deselecting removes
	 * the pending post, which ends the loop.
	 */
	protected void setSelected( boolean selected )
	{
		logDebug( "setSelected(" + selected + " )" );
		this.selected = selected;
		if ( handler != null )
		{
			if ( selected )
				handler.post( refreshRunnable );
			else
				handler.removeCallbacks( refreshRunnable );
		}
	}

	void setDays( int days )
	{
		this.days = days;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		logDebug( "onCreateView()" );
		View view = inflater.inflate( R.layout.activity_monitor_detail, container, false );

		deviceBox = view.findViewById( R.id.device_box );
		deviceBox.setOnClickListener( clickListener );
		deviceThreatCount = (TextView)deviceBox.findViewById( R.id.device_threat_count );
		deviceArrow = (ImageView)deviceBox.findViewById( R.id.device_arrow );
		deviceCheckCount = (TextView)deviceBox.findViewById( R.id.device_check_count );

		networkBox = view.findViewById( R.id.network_box );
		networkBox.setOnClickListener( clickListener );
		networkThreatCount = (TextView)networkBox.findViewById( R.id.network_threat_count );
		networkArrow = (ImageView)networkBox.findViewById( R.id.network_arrow );
		networkCheckCount = (TextView)networkBox.findViewById( R.id.network_check_count );

		appsBox = view.findViewById( R.id.apps_box );
		appsBox.setOnClickListener( clickListener );
		appCheckCount = (TextView)appsBox.findViewById( R.id.app_check_count );
		appThreatCount = (TextView)appsBox.findViewById( R.id.app_threat_count );
		appsArrow = (ImageView)appsBox.findViewById( R.id.apps_arrow );

		// Ids follow ThreatCountLoaderCallbacks: 1 network, 0 apps, 2 device; initLoader reuses a
		// loader that already exists for the id.
		getLoaderManager().initLoader( 1, null, loaderCallbacks );
		getLoaderManager().initLoader( 0, null, loaderCallbacks );
		getLoaderManager().initLoader( 2, null, loaderCallbacks );

		// A no-argument Handler binds to the current thread's Looper, here the main thread, so
		// refresh runs can touch views.
		handler = new Handler();

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the refresh loop so counters are not updated while the page is paused.
		if ( handler != null )
			handler.removeCallbacks( refreshRunnable );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes once immediately, then re-applies the saved selection, which restarts the 5 s
		// loop only for the selected page.
		updateCounters();
		setSelected( selected );
	}
}
