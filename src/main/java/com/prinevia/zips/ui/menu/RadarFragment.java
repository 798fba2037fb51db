/*
 * Draws a radar with a rotating sweep and places threat markers on it while Wi-Fi is connected.
 * The fragment listens on the event bus only between onResume and onPause. Sticky ThreatEvent and
 * WifiChangedEvent deliveries both go through updateUI. That method either posts marker-building
 * work to the points holder or hides the detail panel and removes every marker. Each RadarPoint
 * gets a fixed angle and radius from its threat's attack time and severity, and lays out two
 * overlapping spinning icons at that polar position. It pulses them once when the sweep passes its
 * angle, then stays quiet until reset. The sweep animator is created in onCreateView and torn down
 * in onDestroyView.
 */
package com.prinevia.zips.ui.menu;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.R;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ThreatEvent;
import com.prinevia.zips.events2.WifiChangedEvent;
import com.prinevia.zips.framework.BaseFragment;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.NetworkUIHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles displaying the network monitor radar.
 */
public class RadarFragment extends BaseFragment {

    /**
     * Panel for a threat's title and summary. It starts GONE, but hideDetailView uses INVISIBLE,
     * so once hidden that way it keeps its layout space.
     */
    private View detailContainer;
    private TextView detailTitleText;
    private ExpandableTextView detailText;
    private View radarSpinning;
    /**
     * Kept so onDestroyView can strip its listeners and cancel it. Otherwise the infinite animator
     * would keep running after the view is gone, with listeners built around this fragment.
     */
    private ObjectAnimator rotationAnimation;
    FrameLayout radarPointsHolder;
    /**
     * Package-private. When Wi-Fi is not connected it is replaced with a new empty list rather
     * than cleared in place, so any other holder of the old list keeps its contents.
     */
    List<RadarPoint> points = new ArrayList<>();

    static void log(final String text, final Object... values) {
        Logger.logInfo("RadarFragment: " + text, values);
    }

    /**
     * Takes the last two decimal digits of the attack time as a fraction, so a time of 12345 gives
     * 45 / 100 = 0.45. The range is 0 to 0.99 for non-negative times; a negative time gives a
     * negative fraction because Java's % keeps the dividend's sign.
     */
    private static float attackTimeHundredths(final Threat threat) {
        return ((threat.getAttackTime() % 100)) / 100.0f;
    }

    /**
     * Same idea with the last three digits: 12345 gives 345 / 1000 = 0.345.
     */
    private static float attackTimeThousandths(final Threat threat) {
        return ((threat.getAttackTime() % 1000)) / 1000.0f;
    }

    @Override
    public CharSequence getTitle(final Context context) {
        return context.getString(R.string.network_monitor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.radar, container, false);
        log("onCreateView() ");

        radarPointsHolder = (FrameLayout) v.findViewById(R.id.radar_points_holder);
        radarSpinning = v.findViewById(R.id.radar_spinning);
        radarSpinning.setDrawingCacheEnabled(true);
        // Must come after radarSpinning is looked up, because the animator targets that view's
        // rotation property.
        startRadarAnimation();

        detailContainer = v.findViewById(R.id.radar_detail_container);
        detailText = (ExpandableTextView) v.findViewById(R.id.radar_detail_text);
        detailText.setLineLimits(10, 20);
        detailText.setMinimizedIndicator(v.findViewById(R.id.more_indicator));
        detailText.setOnExpandViewClick(v.findViewById(R.id.radar_detail_container));
        detailTitleText = (TextView) v.findViewById(R.id.radar_detail_title_text);

        // Hidden until showThreatDetail is called; GONE means it takes no space at first.
        detailContainer.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume() ");
        // The handlers below are sticky subscribers, so once registered they can receive the most
        // recently posted ThreatEvent and WifiChangedEvent, not only later ones.
        ZipsBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause() ");
        ZipsBus.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart() ");
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before cancel, so AnimationListener gets no cancel or end callback
        // from this teardown. Nulling the field makes a second call skip the block.
        if (rotationAnimation != null) {
            rotationAnimation.removeAllUpdateListeners();
            rotationAnimation.removeAllListeners();
            rotationAnimation.cancel();
            rotationAnimation = null;
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @SuppressWarnings("unused")
    public void onEvent(final ThreatEvent event) {
        log("onEvent:" + event.toString());
        updateUI(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @SuppressWarnings("unused")
    public void onEvent(final WifiChangedEvent event) {
        log("onEvent:" + event.toString());
        // A Wi-Fi change carries no threats, so the latest sticky ThreatEvent is re-read and
        // redrawn against the new connection state, once one has been posted.
        final ThreatEvent theEvent = ZipsBus.getSticky(ThreatEvent.class);
        if (theEvent != null) {
            updateUI(theEvent);
        }
    }

    private void updateUI(final ThreatEvent event) {
        log(" updateUI --> ");
        // Markers are drawn only while Wi-Fi is connected. Otherwise the detail panel is hidden
        // and every marker view is removed from the holder.
        if (NetworkUIHelper.isWifiConnected()) {
            log("    Wifi is connected. Adding points.");
            addThreatsForCurrentNetwork(event);
        } else {
            log("    Wifi not connected. Removing points.");
            hideDetailView();
            points = new ArrayList<>();
            radarPointsHolder.removeAllViews();
        }
        log(" <-- updateUI");
    }

    private void addThreatsForCurrentNetwork(final ThreatEvent threatEvent) {
        log("addThreatsForCurrentNetwork()");
        // View.post runs the runnable later on the main thread, after events already queued. Note
        // that attachToView needs the holder's real size.
        radarPointsHolder.post(new RadarThreatsRunnable(this, threatEvent));
    }

    final void showThreatDetail(final Threat threat) {
        detailContainer.setVisibility(View.VISIBLE);
        detailTitleText.setText(threat.getHumanThreatName());
        detailText.setText(threat.getHumanThreatSummary().toString());
    }

    final void hideDetailView() {
        log("hideDetailView()");
        detailContainer.setVisibility(View.INVISIBLE);
    }

    private void startRadarAnimation() {
        log("startRadarAnimation() ");
        rotationAnimation = ObjectAnimator.ofFloat(
                radarSpinning, "rotation", 0f, 360f);
        // One full turn every 5000 ms, repeated forever. The linear interpolator keeps the sweep
        // speed constant, so rotation maps evenly onto elapsed time.
        rotationAnimation.setDuration(5000);
        rotationAnimation.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimation.setInterpolator(new LinearInterpolator());
        rotationAnimation.addUpdateListener(new AnimationUpdateListener(this));
        rotationAnimation.addListener(new AnimationListener(this));
        rotationAnimation.start();
    }

    /**
     * One threat's marker: two stacked icons at a polar position fixed by the threat, plus a flag
     * that limits pulses to one until reset. As an inner class it reaches the fragment through
     * radar.
     */
    class RadarPoint implements View.OnClickListener {
        final RadarFragment radar = RadarFragment.this;

        Threat threat;
        ImageView primaryIcon;
        ImageView secondaryIcon;
        private float angle;
        private float radius;
        private boolean pulsing;

        RadarPoint(Threat threat) {
            this.threat = threat;
            // A fraction of a full turn, from 0.5 up to just under 1.0 for non-negative times;
            // 12345 gives 0.345 / 2 + 0.5 = 0.6725. Half a turn to a full turn is π to 2π radians,
            // where sine is not positive, so markers sit on or above the horizontal centre line.
            this.angle = ((attackTimeThousandths(threat) / 2) + 0.5f);

            // Critical threats get a radius of 0.3 to 0.498 of the half-size; everything else gets
            // 0.6 to 0.798, so critical markers sit nearer the centre. For 12345, 0.45 × 0.2 =
            // 0.09, giving 0.39 if critical and 0.69 otherwise.
            this.radius = (float) (threat.getThreatSeverity() == ThreatSeverity.CRITICAL ?
                    (attackTimeHundredths(threat) * 0.2f) + 0.3
                    :
                    (attackTimeHundredths(threat) * 0.2f) + 0.6);

            pulsing = false;
        }

        private void playPulse() {
            // Both icons swell to 3.5× and step back down to 1× together. The set's 250 ms
            // duration overrides each child's own duration.
            final ObjectAnimator primaryX = ObjectAnimator.ofFloat(primaryIcon, "scaleX", 1, 3.5f,
                    2.5f, 1.5f, 1);
            final ObjectAnimator primaryY = ObjectAnimator.ofFloat(primaryIcon, "scaleY", 1, 3.5f,
                    2.5f, 1.5f, 1);
            final ObjectAnimator secondaryX = ObjectAnimator.ofFloat(secondaryIcon, "scaleX", 1,
                    3.5f, 2.5f, 1.5f, 1);
            final ObjectAnimator secondaryY = ObjectAnimator.ofFloat(secondaryIcon, "scaleY", 1,
                    3.5f, 2.5f, 1.5f, 1);
            final AnimatorSet pulse = new AnimatorSet();
            pulse.setDuration(250);
            pulse.play(primaryX).with(primaryY).with(secondaryX).with(secondaryY);
            pulse.start();
        }

        void reset() {
            pulsing = false;
        }

        @SuppressWarnings("SuspiciousNameCombination")
        void onSweep(float angle) {
            // Once pulsed, further sweep updates are ignored until reset clears the flag.
            if (pulsing) {
                return;
            }

            // The sweep value is compared directly with the stored turn fraction, so it must be on
            // that same 0 to 1 scale. Any value above the marker's angle triggers the pulse.
            if (angle > this.angle) {
                playPulse();
                pulsing = true;
            }
        }

        void attachToView(FrameLayout radarPointsHolder) {
            RadarFragment.log("attachToView: " + threat.getThreatSeverity());
            primaryIcon = new ImageView(radarPointsHolder.getContext());
            primaryIcon.setScaleType(ImageView.ScaleType.CENTER);

            secondaryIcon = new ImageView(radarPointsHolder.getContext());
            secondaryIcon.setScaleType(ImageView.ScaleType.CENTER);

            // Any severity other than CRITICAL or IMPORTANT, including null, gets the site icon.
            if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                primaryIcon.setImageResource(R.drawable.asset_node_critical);
                secondaryIcon.setImageResource(R.drawable.asset_node_critical);
            } else if (threat.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
                primaryIcon.setImageResource(R.drawable.asset_node_low);
                secondaryIcon.setImageResource(R.drawable.asset_node_low);
            } else {
                primaryIcon.setImageResource(R.drawable.asset_node_site);
                secondaryIcon.setImageResource(R.drawable.asset_node_site);
            }

            primaryIcon.setOnClickListener(this);
            secondaryIcon.setOnClickListener(this);

            // Uses the holder's current size, so before the holder is laid out both sizes are 0
            // and every marker lands at margins -100, -100. The smaller side bounds the radar, so
            // a radius of 1 stays inside it.
            final float width = radarPointsHolder.getWidth();
            final float height = radarPointsHolder.getHeight();
            final float usable = width > height ? height : width;

            // Converts the turn fraction to radians: 0.6725 × 2π ≈ 4.225 rad, about 242°.
            final double trueAngle = 2 * Math.PI * angle;

            // Example: a 1000 × 800 holder has usable 800 and centre (500, 400). At 242° with
            // radius 0.39 the offset is 156 px, so x ≈ 500 − 73 = 427 and y ≈ 400 − 138 = 262.
            // Screen y grows downward, so the negative sine moves the marker up.
            final double pointX = (width / 2) + (Math.cos(trueAngle) * (usable / 2) * radius);
            final double pointY = (height / 2) + (Math.sin(trueAngle) * (usable / 2) * radius);

            // A 200 px square icon box. Subtracting 100 from each margin centres it on the
            // computed point, giving left 327 and top 162 in the example above.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200);

            params.topMargin = ((int) pointY) - 100;
            params.leftMargin = ((int) pointX) - 100;

            // Both icons share the same params, so they overlap exactly.
            radarPointsHolder.addView(primaryIcon, params);
            radarPointsHolder.addView(secondaryIcon, params);

            // The primary icon flips about its X axis, while the secondary flips about Y starting
            // at -90°, a quarter turn out of step. Both take 1.8 s per turn and repeat forever.
            final ObjectAnimator primaryRotation = ObjectAnimator.ofFloat(primaryIcon, "rotationX",
                    0f, 360f);
            primaryRotation.setDuration(1800);
            primaryRotation.setRepeatCount(ValueAnimator.INFINITE);
            primaryRotation.setInterpolator(new LinearInterpolator());
            primaryRotation.start();

            final ObjectAnimator secondaryRotation = ObjectAnimator.ofFloat(secondaryIcon,
                    "rotationY", -90f, 270f);
            secondaryRotation.setDuration(1800);
            secondaryRotation.setRepeatCount(ValueAnimator.INFINITE);
            secondaryRotation.setInterpolator(new LinearInterpolator());
            secondaryRotation.start();
        }

        @Override
        public void onClick(final View v) {
            v.post(new ThreatRunnable(this));
        }
    }
}
