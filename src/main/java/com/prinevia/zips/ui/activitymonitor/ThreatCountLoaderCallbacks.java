/*
 * Loads, per category, the threats recorded within the owning details fragment's `days` window and
 * shows the count with a colored indicator. onCreateLoader picks the content URI by loader id and
 * filters on threatTime after now minus `days`. onLoadFinished stores the cursor in the fragment,
 * takes severity from the sticky ThreatEvent, updates the count text and icon, then rebuilds the
 * descriptions. The ids 0 apps, 1 network and 2 device must match the fragment's initLoader calls.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsThreatClassification;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.events.ZipsBus;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class ThreatCountLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
{
	final ActivityMonitorDetailsFragment fragment;

	ThreatCountLoaderCallbacks( ActivityMonitorDetailsFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * A zero count always shows mitigated_circle, whatever the severity. Otherwise CRITICAL maps
	 * to critical_circle, IMPORTANT to elevated_circle and anything else to safe_circle. For
	 * example, count 3 with IMPORTANT gives elevated_circle and text "3".
	 */
	private void applyThreatIndicator( ThreatSeverity severity, int count, TextView text, ImageView icon )
	{
		int iconResource = count == 0 ? R.drawable.mitigated_circle : ( severity == ThreatSeverity.CRITICAL ? R.drawable.critical_circle : ( severity == ThreatSeverity.IMPORTANT ? R.drawable.elevated_circle : R.drawable.safe_circle ) );
		icon.setBackgroundResource( iconResource );
		icon.setImageResource( R.drawable.ic_arrow_right );
		text.setText( Integer.toString( count ) );
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor data )
	{
		// A null cursor counts as 0 threats.
		final int count = data != null ? data.getCount() : 0;
		final int id = loader.getId();
		// Read from the bus rather than subscribed, so severity reflects the last event posted
		// before this load; with no event, severity stays LOW and a nonzero count shows
		// safe_circle.
		final ThreatEvent threatStatus = ZipsBus.getSticky( ThreatEvent.class );
		final ZipsThreatClassification threatClassification = threatStatus != null ? threatStatus.getThreatStatus() : null;
		ThreatSeverity severity = ThreatSeverity.LOW;

		fragment.logDebug( "onThreatCount: ID=" + id + " count=" + count );
		// Loader ids: 0 = apps, 1 = network, 2 = device
		switch ( id )
		{
			case 0:
				fragment.appCursor = data;
				// CRITICAL is checked first and takes precedence; apps query hasActiveThreat,
				// while network and device test whether the active-threat lists are non-empty.
				if ( threatClassification != null && threatClassification.getAppThreats() != null )
					if ( threatClassification.getAppThreats().hasActiveThreat( ThreatSeverity.CRITICAL ) )
						severity = ThreatSeverity.CRITICAL;
					else if ( threatClassification.getAppThreats().hasActiveThreat( ThreatSeverity.IMPORTANT ) )
						severity = ThreatSeverity.IMPORTANT;
				applyThreatIndicator( severity, count, fragment.appThreatCount, fragment.appsArrow );
				break;
			case 1:
				fragment.networkCursor = data;
				if ( threatClassification != null && threatClassification.getNetworkThreats() != null )
					if ( threatClassification.getNetworkThreats().getActiveThreats( ThreatSeverity.CRITICAL ).size() > 0 )
						severity = ThreatSeverity.CRITICAL;
					else if ( threatClassification.getNetworkThreats().getActiveThreats( ThreatSeverity.IMPORTANT ).size() > 0 )
						severity = ThreatSeverity.IMPORTANT;
				applyThreatIndicator( severity, count, fragment.networkThreatCount, fragment.networkArrow );
				break;
			case 2:
				fragment.deviceCursor = data;
				if ( threatClassification != null && threatClassification.getHostThreats() != null )
					if ( threatClassification.getHostThreats().getActiveThreats( ThreatSeverity.CRITICAL ).size() > 0 )
						severity = ThreatSeverity.CRITICAL;
					else if ( threatClassification.getHostThreats().getActiveThreats( ThreatSeverity.IMPORTANT ).size() > 0 )
						severity = ThreatSeverity.IMPORTANT;
				applyThreatIndicator( severity, count, fragment.deviceThreatCount, fragment.deviceArrow );
				break;
		}
		// Runs for every finished load, so each box description picks up the newest cursor count.
		fragment.updateThreatDescriptions();
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader )
	{

	}

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args )
	{
		String where = "threatTime > ? ";
		// Cutoff in epoch milliseconds, e.g. 7 days is now minus 604800000, passed as a string
		// argument for threatTime.
		long time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis( fragment.days );
		String[] whereArgs = { Long.toString( time ) };
		fragment.logDebug( "Time filter: " + new Date( System.currentTimeMillis() - TimeUnit.DAYS.toMillis( fragment.days ) ) );
		Uri uri;
		switch ( id )
		{
			case 0:
				uri = ZDetectionProvider.getThreatAppsUri( fragment.getActivity() );
				break;
			case 1:
				uri = ZDetectionProvider.getThreatNetworkUri( fragment.getActivity() );
				break;
			case 2:
				uri = ZDetectionProvider.getThreatDeviceUri( fragment.getActivity() );
				where = "threatTime > ?";
				break;
			// Ids outside 0–2 query all threats; the details fragment only starts 0, 1 and 2.
			default:
				uri = ZDetectionProvider.getThreatsUri( fragment.getActivity() );
				break;
		}
		// A null projection returns all columns, and a null sort order leaves ordering to the
		// provider.
		return new CursorLoader( fragment.getActivity(), uri, null, where, whereArgs, null );
	}
}
