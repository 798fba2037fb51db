/*
 * Updates the fragment's counters and reposts itself on the fragment's handler after 5000 ms,
 * forming a loop that setSelected(false) and onPause cancel.
 */
package com.prinevia.zips.ui.activitymonitor;

class CounterRefresher implements Runnable
{
	final ActivityMonitorDetailsFragment fragment;

	CounterRefresher( ActivityMonitorDetailsFragment fragment )
	{
		this.fragment = fragment;
	}

	@Override
	public void run()
	{
		fragment.updateCounters();
		fragment.handler.postDelayed( fragment.refreshRunnable, 5000 );
	}
}
