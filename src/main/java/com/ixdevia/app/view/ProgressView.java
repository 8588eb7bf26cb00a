/*
 * Custom View that animates itself: start sets running and the start time and shows the view,
 * onDraw draws an open arc rotated by the time since start and schedules the next frame, and stop
 * clears running so the next onDraw returns without scheduling another.
 */
package com.ixdevia.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning arc shown while something loads: start() shows it and turns it, stop() hides it.
 */
public class ProgressView extends View {

    private static final int COLOR = 0xFF1E88E5;
    private static final long TURN_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean running;
    private long startTime;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(COLOR);
    }

    public void start() {
        running = true;
        startTime = System.currentTimeMillis();
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stop() {
        running = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running)
            return;
        // A tenth of the shorter side, at least 2 px: a 48 px view gets 4.8, a 10 px view gets 2.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        // One full turn per TURN_MS; e.g. 2250 ms after start gives 2250 % 1000 = 250, and 250 *
        // 360 / 1000 = 90 degrees.
        float angle = (System.currentTimeMillis() - startTime) % TURN_MS * 360f / TURN_MS;
        canvas.drawArc(oval, angle, 270f, false, paint);
        // Scheduling a redraw from onDraw itself is the animation loop.
        postInvalidateOnAnimation();
    }
}
