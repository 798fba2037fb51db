package com.prinevia.zips.ui.activitymonitor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The activity monitor's pager. Swiping is off: pages change only through the tabs, whose
 * listener also tells the adapter which page refreshes.
 */
public class ActivityViewPager extends ViewPager {

    public ActivityViewPager(Context context) {
        super(context);
    }

    public ActivityViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
