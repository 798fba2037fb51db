/*
 * Backs the tutorial ViewPager with a fixed list of fragments, answering the page count and the
 * fragment at each position straight from that list. The list is stored by reference, so later
 * changes to the caller's list show through.
 */
package com.prinevia.zips.ui.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    TutorialPagerAdapter(final FragmentManager fm, final List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(final int position) {
        return fragments.get(position);
    }
}
