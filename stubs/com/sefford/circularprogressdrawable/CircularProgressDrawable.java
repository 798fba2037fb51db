// Stand-in for sefford's CircularProgressDrawable (com.sefford.circularprogressdrawable): a ring with
// an outline. Determinate, the ring covers progress (0..1) of the circle from the top; indeterminate,
// progress is the angle in degrees where a quarter-circle arc starts, so an animator on "progress"
// turns it.
package com.sefford.circularprogressdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircularProgressDrawable extends Drawable {
    private static final float INDETERMINATE_SWEEP = 90f;

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final int ringWidth;
    private float progress;
    private boolean indeterminate;

    CircularProgressDrawable(int outlineColor, int ringColor, int ringWidth) {
        this.ringWidth = ringWidth;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(Math.max(1, ringWidth / 4f));
        outlinePaint.setColor(outlineColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(ringColor);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = ringWidth / 2f;
        arcBounds.set(getBounds());
        float size = Math.min(arcBounds.width(), arcBounds.height());
        arcBounds.set(arcBounds.centerX() - size / 2 + inset, arcBounds.centerY() - size / 2 + inset,
                arcBounds.centerX() + size / 2 - inset, arcBounds.centerY() + size / 2 - inset);
        canvas.drawOval(arcBounds, outlinePaint);
        if (indeterminate) {
            canvas.drawArc(arcBounds, progress % 360f, INDETERMINATE_SWEEP, false, ringPaint);
        } else {
            canvas.drawArc(arcBounds, -90f, 360f * Math.max(0f, Math.min(1f, progress)), false, ringPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        outlinePaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        outlinePaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int outlineColor;
        private int ringColor;
        private int ringWidth;

        public Builder setOutlineColor(int outlineColor) {
            this.outlineColor = outlineColor;
            return this;
        }

        public Builder setRingColor(int ringColor) {
            this.ringColor = ringColor;
            return this;
        }

        public Builder setRingWidth(int ringWidth) {
            this.ringWidth = ringWidth;
            return this;
        }

        public CircularProgressDrawable create() {
            return new CircularProgressDrawable(outlineColor, ringColor, ringWidth);
        }
    }
}
