/*
 * Opens a ThreatListFragment for the box that was clicked, matched by identity against the
 * fragment's three box views. Category 1 is device, 2 network and 3 apps, passed with the
 * fragment's days and a title. Nothing happens when that category's cursor has not loaded yet or
 * has no rows.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.view.View;

import com.prinevia.zips.R;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.ui.ThreatListFragment;

class BoxClickListener implements View.OnClickListener
{
	final ActivityMonitorDetailsFragment fragment;

	BoxClickListener( ActivityMonitorDetailsFragment fragment )
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick( View v )
	{
		if ( v == fragment.deviceBox )
		{
			if (( fragment.deviceCursor != null ) && ( fragment.deviceCursor.getCount() > 0 ) )
			{
				// The title formats activity_history_x_days with the fragment's days, e.g. 30 for
				// the 30-day page.
				ThreatListFragment fragment1 = ThreatListFragment.newInstance( 1, fragment.days, String.format( fragment.getString( R.string.activity_history_x_days ), fragment.days ) );
				FrameworkUtils.getNavigator().pushFragment( fragment1 );
			}
		}
		else if ( v == fragment.networkBox )
		{
			if (( fragment.networkCursor != null ) && ( fragment.networkCursor.getCount() > 0 ) )
			{
				ThreatListFragment fragment1 = ThreatListFragment.newInstance( 2, fragment.days, String.format( fragment.getString( R.string.activity_history_x_days ), fragment.days ) );
				FrameworkUtils.getNavigator().pushFragment( fragment1 );
			}
		}
		else if ( v == fragment.appsBox )
		{
			if (( fragment.appCursor != null ) && ( fragment.appCursor.getCount() > 0 ) )
			{
				ThreatListFragment fragment1 = ThreatListFragment.newInstance( 3, fragment.days, String.format( fragment.getString( R.string.activity_history_x_days ), fragment.days ) );
				FrameworkUtils.getNavigator().pushFragment( fragment1 );
			}
		}
	}
}
