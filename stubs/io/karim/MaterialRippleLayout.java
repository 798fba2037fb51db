// Stand-in for io.karim's MaterialRippleLayout (the library's own class; its helper pieces a_2, b_2,
// c_2, d and e are the first commit's, in src/main/java/io/karim). Wraps one child: a touch on it
// draws a ripple spreading from the touch point (radius and alpha animated with nineoldandroids
// through the a_2 and d properties), and the child's click runs when the ripple ends (i set) or at
// once (i clear). A long press goes to the child through the gesture listener e.
package io.karim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class MaterialRippleLayout extends FrameLayout {
    private static final int DURATION = 350;
    private static final int FADE_DURATION = 75;

    /** the one child */
    View p;
    /** the ripple stays drawn after it has spread */
    boolean k_2;
    /** the ripple's alpha when it starts, 0..255 */
    int h = 51;
    /** the child's click runs when the ripple ends */
    boolean i = true;
    /** a long press was performed in this gesture */
    boolean B;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final RadiusProperty radiusProperty = new RadiusProperty(this, Float.class, "radius");
    private final RippleAlphaProperty alphaProperty = new RippleAlphaProperty(this, Integer.class, "rippleAlpha");
    private final Runnable pressedOff = new ClearPressedRunnable(this);
    private AnimatorSet rippleAnimator;
    private float touchX;
    private float touchY;
    private float radius;

    public MaterialRippleLayout(Context context) {
        this(context, null);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.BLACK);
        paint.setAlpha(h);
        gestureDetector = new GestureDetector(context, new LongPressListener(this));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("MaterialRippleLayout can host only one child");
        }
        p = child;
        super.addView(child, index, params);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public int getRippleAlphaInt() {
        return paint.getAlpha();
    }

    public void setRippleAlphaInt(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return p != null && p.isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (p == null || !p.isEnabled()) {
            return super.onTouchEvent(event);
        }
        boolean inside = event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight();
        touchX = event.getX();
        touchY = event.getY();
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(pressedOff);
                p.setPressed(true);
                setBackgroundColor(Color.argb(h / 2, 0, 0, 0));
                break;
            case MotionEvent.ACTION_UP:
                if (!B && inside) {
                    startRipple(new Runnable() {
                        @Override
                        public void run() {
                            p.performClick();
                        }
                    });
                }
                postDelayed(pressedOff, ViewConfiguration.getPressedStateDuration());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    c();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                c();
                break;
            default:
                break;
        }
        return true;
    }

    /** Cancels the pressed state of the child. */
    void c() {
        removeCallbacks(pressedOff);
        p.setPressed(false);
        setBackgroundColor(Color.TRANSPARENT);
    }

    static void access$2000(MaterialRippleLayout layout, Runnable endAction) {
        layout.startRipple(endAction);
    }

    private void startRipple(Runnable endAction) {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        float endRadius = (float) Math.max(Math.hypot(touchX, touchY), Math.hypot(getWidth() - touchX, getHeight() - touchY));
        endRadius = (float) Math.max(endRadius, Math.max(Math.hypot(getWidth() - touchX, touchY), Math.hypot(touchX, getHeight() - touchY)));
        setRippleAlphaInt(h);
        rippleAnimator = new AnimatorSet();
        ObjectAnimator spread = ObjectAnimator.ofFloat(this, radiusProperty, 0f, endRadius);
        spread.setDuration(DURATION);
        if (k_2) {
            rippleAnimator.play(spread);
        } else {
            ObjectAnimator fade = ObjectAnimator.ofInt(this, alphaProperty, h, 0);
            fade.setDuration(FADE_DURATION);
            fade.setStartDelay(DURATION - FADE_DURATION);
            rippleAnimator.playTogether(spread, fade);
        }
        rippleAnimator.addListener(new RippleEndListener(this, endAction));
        rippleAnimator.start();
        if (!i && endAction != null) {
            endAction.run();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (radius > 0) {
            canvas.drawCircle(touchX, touchY, radius, paint);
        }
    }
}
