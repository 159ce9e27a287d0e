/*
 * Draws a filled pie chart from the values passed to setDataPoints, which keeps the array and asks
 * for a redraw. On each draw, scale turns the values into sweeps in degrees in proportion to their
 * sum. The arcs are laid end to end in a square as wide as the view, and each is colored from a
 * fixed palette by its index.
 */
package com.braratec.wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieChartView extends View {

    private Paint slicePaint;
    private float dataPoints[];
    /**
     * Slice i takes color i, so the order of this palette fixes which value gets which color.
     */
    private int sliceColors[] = {

            Color.argb(255, 66, 133, 244),
            Color.argb(255, 52, 168, 83),
            Color.argb(255, 251, 188, 5),
            Color.argb(255, 234, 67, 53),
            Color.argb(255, 66, 101, 167)};




    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.slicePaint = new Paint();
        this.slicePaint.setAntiAlias(true);
        this.slicePaint.setDither(true);
        this.slicePaint.setStyle(Paint.Style.FILL);

    }

    protected void onDraw(Canvas canvas) {

        // Until setDataPoints is called there is nothing to draw, and the view stays blank.
        if (this.dataPoints == null)
            return;
        int top = 0;
        int left = 0;
        int right = this.getWidth();
        // Bottom uses the width as well, so the pie is a circle whose diameter equals the view's
        // width.
        int bottom = this.getWidth();
        RectF boundingRect = new RectF(left, top, right, bottom);
        float scaledPoints[] = this.scale();
        float startPoint = 0f;
        for (int i = 0 ; i < scaledPoints.length; i++) {

            this.slicePaint.setColor(sliceColors[i]);
            canvas.drawArc(boundingRect, startPoint, scaledPoints[i], true,
                    slicePaint);
            startPoint += scaledPoints[i];
        }
    }

    public void setDataPoints(float[] dataPoints) {
        this.dataPoints = dataPoints;
        invalidate();
    }

    /**
     * Each value becomes its share of 360 degrees. For example, {1, 1, 2} totals 4 and gives
     * sweeps of 90, 90 and 180.
     */
    private float[] scale() {
        float retval[] = new float[this.dataPoints.length];
        float total = this.getTotal();
        for (int i = 0 ; i < this.dataPoints.length ; i++) {
            retval[i] = (this.dataPoints[i]/ total) * 360;
        }
        return retval;
    }

    private float getTotal() {
        float retval = 0;
        for (float val:this.dataPoints) {
            retval+=val;
        }
        return retval;
    }
}
