package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.prinevia.logging.Logger;
import com.prinevia.zips.ZipsApp;

/**
 * TextView that switches between minLines and maxLinesExpanded visible lines. Clicks on expandView
 * toggle it through ExpandableClickListener, and the animation end adjusts scrolling.
 */
public class ExpandableTextView extends AppCompatTextView {
    boolean expandable = true;
    private int expandedIconRes;
    private int minimizedIconRes;
    private ImageView stateIndicator;
    private View expandView;

    private int maxLinesExpanded;
    int minLines;

    private View minimizedIndicator;

    static void log(String format, Object... args) {
        Logger.logInfo("ExpandableTextView: " + format, args);
    }

    private final OnClickListener clickListener = new ExpandableClickListener(this);
    private String savedDescription = "";

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /* package */ final Animator.AnimatorListener animationListener = new ExpandAnimationListener(this);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void updateMinimizedIndicator() {
        if (minimizedIndicator != null) {
            // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
            // when it hides.
            minimizedIndicator.setVisibility(getLineCount() <= getMaxLines() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setStateIndicator(boolean expanded) {
        if (stateIndicator != null) {
            stateIndicator.setImageResource(expanded ? expandedIconRes : minimizedIconRes);
        }
    }

    /**
     * Sets the Line limits the view can expand.
     *
     * @param minLines Minimum number of lines
     * @param maxLinesExpanded Maximum number of lines
     */
    public void setLineLimits(int minLines, int maxLinesExpanded) {
        this.minLines = minLines;
        this.maxLinesExpanded = maxLinesExpanded;

        // A zero minimum hides the view while collapsed; the click listener shows it again before
        // expanding.
        if (minLines == 0) {
            setVisibility(View.GONE);
        }

        setMaxLines(minLines);
        setOnClickListener(clickListener);
        // Resets the toggle view to this one, so call this before setOnExpandViewClick() or a
        // custom toggle view is replaced. expand() and minimize() need expandView to be set.
        expandView = this;
    }

    /**
     * Sets an Image state indicator when it is expanded or retracted.
     * @param stateIndicator image view showing the state
     * @param minimizedRes image shown while minimized
     * @param expandedRes image shown while expanded
     */
    public void bindStateIndicator(ImageView stateIndicator, int minimizedRes, int expandedRes) {
        log("setStateIndicator()");
        log("\tisMinimized=" + isMinimized());

        this.stateIndicator = stateIndicator;
        this.minimizedIconRes = minimizedRes;
        this.expandedIconRes = expandedRes;

        if (this.stateIndicator != null) {
            stateIndicator.setImageResource(isMinimized() ? minimizedIconRes : expandedIconRes);
        }
    }

    /**
     * Animates the growth of the View to fill all the available lines.
     */
    public void expand() {
        log("expand()");

        setStateIndicator(true);

        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "maxLines", maxLinesExpanded);
        objectAnimator.addListener(animationListener);
        objectAnimator.setDuration(300).start();

        // The description is saved only while still collapsed, so repeated expands do not stack
        // the text onto it.
        if (isMinimized() && !TextUtils.isEmpty(expandView.getContentDescription())) {
            savedDescription = expandView.getContentDescription().toString();
        }

        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            if (isMinimized() && !TextUtils.isEmpty(expandView.getContentDescription())) {
                savedDescription = expandView.getContentDescription().toString();
            }

            // The full text is appended to the saved description; minimize() puts the saved one
            // back.
            expandView.setContentDescription(savedDescription + getText().toString());

            ZipsApp.getInstance().sendAccessibilityAnnouncement(getText().toString());
        }
    }

    @TargetApi(16)
    public boolean isExpanded() {
        // State is read from the current maxLines, so during an animation the view is neither
        // expanded nor minimized.
        return getMaxLines() == maxLinesExpanded;
    }

    @TargetApi(16)
    public boolean isMinimized() {
        return getMaxLines() == minLines;
    }

    /**
     * Animates the TextView to return back to the initial state.
     */
    public void minimize() {
        log("minimize()");

        setStateIndicator(false);
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "maxLines", minLines);
        objectAnimator.addListener(animationListener);
        objectAnimator.setDuration(300).start();

        // The description is restored only if the view was fully expanded when this was called.
        if (ZipsApp.getInstance().isAccessibilityEnabled() && isExpanded()) {
            if (!TextUtils.isEmpty(savedDescription)) {
                expandView.setContentDescription(savedDescription);
            } else {
                expandView.setContentDescription(null);
            }
        }
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * Links an ImageView or a TextView that is visible only when the TextView needs to be expanded
     * to show more Text.
     * @param minimizedIndicator view shown while more text is available
     */
    public void setMinimizedIndicator(View minimizedIndicator) {
        this.minimizedIndicator = minimizedIndicator;
    }

    /**
     * In case you want a different view to expand/collapse the TextView.
     * @param expandView view that toggles the TextView when clicked
     */
    public void setOnExpandViewClick(View expandView) {
        this.expandView = expandView;
        this.expandView.setOnClickListener(clickListener);
    }

    /**
     * Posts a task that sets the text and recomputes the line limits.
     * @param text text to show
     */
    public void setText(final String text) {
        // Runs on a later pass of the UI message queue; getText() right after this call still
        // returns the old text.
        this.post(new SetTextTask(this, text));

    }
}
