package com.alleno.oneshot_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle, centred, ringed by a stroke. Used for the editor's colour swatches.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleColor = Color.WHITE;
    /**
     * Mid grey, so a ring shows on white and black alike and on each of the bright swatches.
     */
    private int strokeColor = Color.GRAY;
    private int circleRadius;
    private int strokeWidth = 1;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setCircleRadius(int radius) {
        circleRadius = radius;
        invalidate();
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, circleRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(cx, cy, circleRadius, paint);
    }
}
