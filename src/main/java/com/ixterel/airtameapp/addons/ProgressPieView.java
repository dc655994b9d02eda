/*
 * Circular progress indicator drawn as a white disc with a blue wedge sized by an integer
 * percentage.
 */
package com.ixterel.airtameapp.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Progress pie: a white circle filled clockwise from the top in blue for the progress (0..100). */
public class ProgressPieView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressPieView(Context context) {
        this(context, null);
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.WHITE);
        piePaint.setColor(0xFF2196F3);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0; invalidate() schedules the
        // redraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The disc is the largest square inside the padding, anchored top-left, so a wide view
        // leaves empty space on the right.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        canvas.drawOval(bounds, backgroundPaint);
        // Starts at -90 degrees, 12 o'clock, and useCenter makes a wedge; progress 25 sweeps 90
        // degrees, to 3 o'clock.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, true, piePaint);
    }
}
