/*
 * Hosts the activity monitor as two pager tabs, each an ActivityMonitorDetailsFragment: 7 days and
 * 30 days. The adapter keeps references to both detail pages. TabSelectedListener forwards each
 * tab change to selectPage, which turns counter refreshing on for the chosen page and off for the
 * other. While registered on the bus, from onResume to onStop, a sticky ThreatEvent updates the
 * overall status area of this view.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.logging.Logger;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.ui.util.StatusUIHelper;

import io.karim.MaterialTabs;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityMonitorFragment extends BaseFragment
{
	/**
	 * Prefixes the text and forwards the format arguments to Logger.logInfo; TabSelectedListener
	 * logs tab changes through it.
	 */
	static void logDebug( String text, Object... args )
	{
		final String message = "ActivityMonitorDetailsFragment: " + text;
		Logger.logInfo( message, args );
	}


	@Override
	public CharSequence getTitle( Context context )
	{
		return context.getString( R.string.activity_monitor );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.activity_monitor_tabs, container, false );

		ActivityViewPager pager = (ActivityViewPager)view.findViewById( R.id.pager );
		MaterialTabs tabs = (MaterialTabs)view.findViewById( R.id.material_tabs );

		// The child fragment manager makes the detail pages children of this fragment, so they
		// follow its lifecycle.
		ActivityPagerAdapter pagerAdapter = new ActivityPagerAdapter( getChildFragmentManager() );

		pager.setAdapter( pagerAdapter );
		tabs.setViewPager( pager );
		tabs.setOnTabSelectedListener( new TabSelectedListener( this, pagerAdapter ) );
		// Marks the 7-day page selected before its view exists; the flag is stored and takes
		// effect when that page resumes.
		pagerAdapter.selectPage( 0 );

		return view;
	}

	/**
	 * Sticky delivery hands over the last posted ThreatEvent as soon as this registers; MAIN keeps
	 * the view updates on the UI thread.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent( ThreatEvent event )
	{
		StatusUIHelper suh = new StatusUIHelper( getView() );
		suh.setIconVisible( false );
		suh.updateStatus( StatusUIHelper.ThreatScope.ALL, event.getThreatStatus() );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ZipsBus.register( this );
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ZipsBus.unregister( this );
	}

	/**
	 * Maps position 0 to the 7-day page and 1 to the 30-day page, and tracks which one is
	 * selected.
	 */
	class ActivityPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Both pages are created up front and kept (or replaced by the instances the fragment manager
		 * restores), so selectPage can reach them even before they are attached.
		 */
		ActivityMonitorDetailsFragment sevenDayFragment = new ActivityMonitorDetailsFragment();
		ActivityMonitorDetailsFragment thirtyDayFragment;
		/**
		 * Mirrors the last selectPage argument, so instances restored by the fragment manager get
		 * the right selection in instantiateItem.
		 */
		private int selectedPage = 0;

		ActivityPagerAdapter( FragmentManager fragmentManager )
		{
			super( fragmentManager );
			sevenDayFragment.setDays( 7 );
			thirtyDayFragment = new ActivityMonitorDetailsFragment();
			thirtyDayFragment.setDays( 30 );
		}

		/**
		 * For example, selectPage(1) stops the 7-day page's refresh loop and starts the 30-day
		 * one.
		 */
		void selectPage( int page )
		{
			selectedPage = page;
			sevenDayFragment.setSelected( page == 0 );
			thirtyDayFragment.setSelected( page == 1 );
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public Fragment getItem( int position )
		{
			return position == 0 ? sevenDayFragment : thirtyDayFragment;
		}

		/**
		 * The superclass may return a fragment the manager restored instead of the one from
		 * getItem. In that case it gets its days and selection here, and replaces the stored
		 * reference so later selectPage calls reach the attached page.
		 */
		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			ActivityMonitorDetailsFragment fragment = (ActivityMonitorDetailsFragment)super.instantiateItem( container, position );
			if( fragment != ( position == 0 ? sevenDayFragment : thirtyDayFragment ) )
			{
				fragment.setDays( position == 0 ? 7 : 30 );
				fragment.setSelected( position == selectedPage );
				if( position == 0 )
				{
					sevenDayFragment = fragment;
				}
				else
				{
					thirtyDayFragment = fragment;
				}
			}
			return fragment;
		}

		/**
		 * Both titles format activity_x_days, with 7 for position 0 and 30 otherwise.
		 */
		@Override
		public CharSequence getPageTitle( int position )
		{
			return position == 0 ? String.format( getString( R.string.activity_x_days ), 7 ) :
					String.format( getString( R.string.activity_x_days ), 30 );
		}
	}
}
