// Stand-in for io.karim's MaterialTabs (the library's own class; its helper pieces g and h are the
// first commit's, in src/main/java/io/karim). One tab per page of the ViewPager, titled by the
// adapter and wrapped in a MaterialRippleLayout; a tap tells the OnTabSelectedListener and moves the
// pager; the strip scrolls with the pager and draws an indicator under the current tab.
package io.karim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialTabs extends HorizontalScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    OnTabSelectedListener f;
    OnTabReselectedListener g;
    /** the tabs */
    final LinearLayout i;
    ViewPager j;
    /** current position and how far the pager has moved on from it */
    int l;
    float m;
    /** pad both sides so that the first tab is centred */
    boolean A;
    /** left and right padding */
    int w;
    int x;
    /** how far from the left edge the current tab is kept */
    int E;

    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;

    public MaterialTabs(Context context) {
        this(context, null);
    }

    public MaterialTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        i = new LinearLayout(context);
        i.setOrientation(LinearLayout.HORIZONTAL);
        addView(i, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        w = getPaddingLeft();
        x = getPaddingRight();
        indicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(Color.WHITE);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        f = listener;
    }

    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        j = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                l = position;
                m = positionOffset;
                View tab = i.getChildAt(position);
                a(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateSelection(position);
            }
        });
        i.removeAllViews();
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        for (int position = 0; position < pager.getAdapter().getCount(); position++) {
            TextView title = new TextView(getContext());
            title.setText(pager.getAdapter().getPageTitle(position));
            title.setGravity(Gravity.CENTER);
            title.setPadding(pad, 0, pad, 0);
            title.setOnClickListener(new TabClickListener(this, position));
            MaterialRippleLayout tab = new MaterialRippleLayout(getContext());
            tab.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            i.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener(this));
    }

    /** Scrolls so that the tab at position, moved on by offset pixels, sits E from the left edge. */
    void a(int position, int offset) {
        View tab = i.getChildAt(position);
        if (tab == null) {
            return;
        }
        int scrollX = tab.getLeft() + offset;
        if (position > 0 || offset > 0) {
            scrollX -= E;
        }
        scrollTo(scrollX, 0);
    }

    private void updateSelection(int position) {
        for (int k = 0; k < i.getChildCount(); k++) {
            i.getChildAt(k).setSelected(k == position);
        }
    }

    private void notSelected(View tab) {
        if (tab != null) {
            tab.setSelected(false);
        }
    }

    static void access$5100(MaterialTabs tabs, View tab) {
        tabs.notSelected(tab);
    }

    static void access$5600(MaterialTabs tabs, int position) {
        tabs.updateSelection(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = i.getChildAt(l);
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = i.getChildAt(l + 1);
        if (m > 0f && next != null) {
            left = m * next.getLeft() + (1f - m) * left;
            right = m * next.getRight() + (1f - m) * right;
        }
        canvas.drawRect(i.getLeft() + left, getHeight() - indicatorHeight, i.getLeft() + right, getHeight(), indicatorPaint);
    }
}
