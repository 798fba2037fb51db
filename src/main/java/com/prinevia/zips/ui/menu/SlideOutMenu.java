package com.prinevia.zips.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.MenuItemSelectedEvent;

/**
 * In essence this is an extension of a RelativeLayout. It's used to represent the slide out menu
 */
public class SlideOutMenu extends RelativeLayout implements Animation.AnimationListener {

    /**
     * Set as soon as an animation starts, so it holds the target state while the slide is still
     * running.
     */
    private boolean opened = false;
    private final OnClickListener clickListener = new SlideOutMenuClickListener(this);

    private final OnLongClickListener longClickListener = new SlideOutMenuLongClickListener(this);

    Context context;

    /**
     * Public constructor.
     * 
     * @param context
     *            The Context the view is running in, through which it can access the current theme,
     *            resources, etc. See {@link View} for detail.
     * @param attr
     *            The attributes of the XML tag that is inflating the view.
     */
    public SlideOutMenu(Context context, AttributeSet attr) {
        super(context, attr);

        this.context = context;

        // Starts hidden; open() makes it visible.
        setVisibility(GONE);
    }

    /**
     * Handle MenuItem
     * 
     * @param menuItem
     *            ID of the Menu Item that was selected
     */
    void handleMenuItem(int menuItem) {
        
        // Maps each view id to one menu item for the bus event.
        MenuItemSelectedEvent.MenuItem item = null;

        if (menuItem == R.id.menuAboutZips) {
            item = MenuItemSelectedEvent.MenuItem.ABOUT;
        } else if (menuItem == R.id.menuFullEventLog) {
            item = MenuItemSelectedEvent.MenuItem.FULL_LOGS;
        } else if (menuItem == R.id.menuClearFullEventLog) {
            item = MenuItemSelectedEvent.MenuItem.CLEAR_LOG;
        } else if (menuItem == R.id.menuNetworkScan) {
            item = MenuItemSelectedEvent.MenuItem.NETWORK_MONITOR;
        } else if (menuItem == R.id.menuHelp) {
            item = MenuItemSelectedEvent.MenuItem.HELP;
        } else if (menuItem == R.id.menuRateApp) {
            item = MenuItemSelectedEvent.MenuItem.RATE_APP;
        } else if (menuItem == R.id.menuFAQ) {
            item = MenuItemSelectedEvent.MenuItem.FAQ;
        } else if (menuItem == R.id.menuTerms) {
            item = MenuItemSelectedEvent.MenuItem.TERMS_CONDITION;
        } else if (menuItem == R.id.menuShare) {
            item = MenuItemSelectedEvent.MenuItem.SHARE;
        } else if (menuItem == R.id.menuTutorial) {
            item = MenuItemSelectedEvent.MenuItem.TUTORIAL;
        } else if (menuItem == R.id.menuSiteInsight) {
            item = MenuItemSelectedEvent.MenuItem.SITE_INSIGHT;
        } else {
            // Ids with no mapped item return without posting anything.
            return;
        }

        ZipsBus.post(MenuItemSelectedEvent.of(item));
    }

    /**
     * Close menu
     */
    public void close() {
        Logger.logInfo("SlideOutMenu: close()");
        // Does nothing when the menu is already closed or closing.
        if (isOpen()) {

            // Setup animation
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.z_slide_out_end);
            animation.setAnimationListener(this);

            // Execute animation
            startAnimation(animation);

            // update state
            opened = false;
        }
    }

    /**
     * Same as close(), but the slide-out starts after delayMillis. The state flips to closed at
     * once, so a second close in the meantime is ignored.
     */
    public void closeAfterDelay(long delayMillis) {
        Logger.logInfo("SlideOutMenu: close()");
        if (isOpen()) {

            // Setup animation
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.z_slide_out_end);
            animation.setAnimationListener(this);
            animation.setStartOffset(delayMillis);

            // Execute animation
            startAnimation(animation);

            // update state
            opened = false;
        }
    }

    /**
     * @return true when menu is open
     */
    public boolean isOpen() {
        return opened;
    }

    /**
     * Open menu
     */
    public void open() {
        Logger.logInfo("SlideOutMenu: open()");
        if (!isOpen()) {

            // Made visible before the animation starts so that the slide-in is drawn.
            setVisibility(VISIBLE);

            // Show the tutorial button only when there are tokens
            int tokens = ZipsApp.getInstance().getTokenStore().getSupportedTutorials(getContext()).size();
            // The tutorial item is shown only when at least one token is stored.
            if (tokens > 0) {
                findViewById(R.id.menuTutorial).setVisibility(VISIBLE);
            } else {
                findViewById(R.id.menuTutorial).setVisibility(GONE);
            }

            boolean allowUserControl = StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false);
            boolean dynamicLocalVPN = StatsStore.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false)
                    && !StatsStore.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false);
            // Site insight is hidden only when users may not control the local VPN and the VPN is
            // not on with blocking off. Either condition alone shows it.
            if (!allowUserControl && !dynamicLocalVPN)
            {
                findViewById(R.id.menuSiteInsight).setVisibility(GONE);
            }
            else {
                findViewById(R.id.menuSiteInsight).setVisibility(VISIBLE);
            }

            // Setup animation
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.z_slide_in_end);
            animation.setAnimationListener(this);

            // Execute animation
            startAnimation(animation);

            // update state
            opened = true;
        }
    }

    /**
     * Runs for both directions; the opened flag tells which one finished.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        // If the menu is opened, then set the click listeners
        if (opened) {
            // Click listeners are attached only after the slide-in ends, so taps during the
            // animation are not handled.
            findViewById(R.id.menuNetworkScan).setOnClickListener(clickListener);

            findViewById(R.id.menuAboutZips).setOnClickListener(clickListener);
            findViewById(R.id.menuAboutZips).setOnLongClickListener(longClickListener);

            findViewById(R.id.menuFullEventLog).setOnClickListener(clickListener);
            findViewById(R.id.menuClearFullEventLog).setOnClickListener(clickListener);
            findViewById(R.id.menuHelp).setOnClickListener(clickListener);
            findViewById(R.id.menuShare).setOnClickListener(clickListener);
            findViewById(R.id.menuTerms).setOnClickListener(clickListener);
            findViewById(R.id.menuRateApp).setOnClickListener(clickListener);
            findViewById(R.id.menuFAQ).setOnClickListener(clickListener);
            findViewById(R.id.menuTutorial).setOnClickListener(clickListener);


            findViewById(R.id.menuSiteInsight).setOnClickListener(clickListener);

            // Consume touches made on the content panel
            findViewById(R.id.contentPanel).setOnTouchListener(new MenuTouchBlocker(this));

            // Fade in the glass pane; a tap on it is handled by the click listener
            final View glassPane = findViewById(R.id.glassPane);
            // Starts fully transparent and fades to opaque over 30 ms.
            glassPane.setAlpha(0f);
            glassPane.setVisibility(VISIBLE);
            glassPane.animate().alpha(1f).setDuration(30).start();
            glassPane.setOnClickListener(clickListener);

            // Announces the menu only when accessibility is on.
            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                ZipsApp.getInstance().sendAccessibilityAnnouncement(
                        context.getString(R.string.menu_button_descriptor));
            }

        } else {
            // After the slide-out, the menu is set to GONE so it takes no space and receives no
            // touches.
            setVisibility(GONE);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Runs for both directions; the glass pane stays hidden while the menu moves.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // Hide the glass pane while the animation runs
        findViewById(R.id.glassPane).setVisibility(GONE);

        if (opened) {
            setVisibility(View.VISIBLE);
            // Brings the menu above its siblings so it draws over the content while sliding in.
            bringToFront();
        }

    }

}
