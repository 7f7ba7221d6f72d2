/*
 * Draws one filled shape that covers the whole view and moves to the next shape on each
 * changeShape call. The shape field picks both the colour and the geometry in onDraw. paint and
 * path are reused on every draw rather than made anew.
 */
package com.elvator.rmbread.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shape that bounces in LoadingView: a triangle, a square or a circle, each in its own
 * colour; changeShape moves on to the next one.
 */
public class ShapeLoadingView extends View {
    public enum Shape {
        SHAPE_TRIANGLE, SHAPE_RECT, SHAPE_CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Shape shape = Shape.SHAPE_TRIANGLE;

    public ShapeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Shape getShape() {
        return shape;
    }

    public void changeShape() {
        // Steps through the enum in order and wraps around: from SHAPE_CIRCLE, ordinal (2 + 1) % 3
        // is 0, which is SHAPE_TRIANGLE.
        shape = Shape.values()[(shape.ordinal() + 1) % Shape.values().length];
        // Requests a redraw so the new shape shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        switch (shape) {
            case SHAPE_TRIANGLE:
                paint.setColor(Color.rgb(0xE8, 0x5D, 0x04));
                // The path is reset first so earlier outlines don't remain; the apex sits at the
                // top middle and the base runs along the bottom edge.
                path.reset();
                path.moveTo(w / 2f, 0);
                path.lineTo(w, h);
                path.lineTo(0, h);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case SHAPE_RECT:
                paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
                canvas.drawRect(0, 0, w, h, paint);
                break;
            default:
                paint.setColor(Color.rgb(0x43, 0xA0, 0x47));
                // The radius is half the shorter side, so in a 40 by 60 view the circle is 40
                // across and centred.
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
                break;
        }
    }
}
