/*
 * Passes each tab index from MaterialTabs to the pager adapter's selectPage, which starts the
 * chosen page's counter refresh and stops the other's, and logs the index.
 */
package com.prinevia.zips.ui.activitymonitor;

import io.karim.MaterialTabs;

class TabSelectedListener implements MaterialTabs.OnTabSelectedListener
{
	final ActivityMonitorFragment fragment;
	final ActivityMonitorFragment.ActivityPagerAdapter pagerAdapter;

	TabSelectedListener( ActivityMonitorFragment fragment, ActivityMonitorFragment.ActivityPagerAdapter pagerAdapter )
	{
		this.fragment = fragment;
		this.pagerAdapter = pagerAdapter;
	}

	@Override
	public void onTabSelected( int which )
	{
		ActivityMonitorFragment.logDebug( "onTabSelected: " + which );
		pagerAdapter.selectPage( which );
	}
}
