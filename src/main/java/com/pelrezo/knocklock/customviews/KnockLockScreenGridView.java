/*
 * Draws the grid hint over the knock area as one vertical and one horizontal line through its
 * centre, so the four quarters match the areas A to D that the knock screens use. It repaints from
 * its current size on every draw, so the lines follow any resize.
 */
package com.pelrezo.knocklock.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The grid hint: lines that split the knock area into its four parts, A to D.
 */
public class KnockLockScreenGridView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KnockLockScreenGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xB3FFFFFF);
        // The width is 3 density-independent pixels turned into pixels, so a density of 2 gives a
        // 6-pixel line.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Hidden again until the hint is needed.
     */
    public void reset() {
        setVisibility(GONE);
        // invalidate requests a redraw so the change shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Both lines go through the centre, so the view is split into four equal quarters whatever
        // its size.
        canvas.drawLine(width / 2, 0, width / 2, height, paint);
        canvas.drawLine(0, height / 2, width, height / 2, paint);
    }
}
