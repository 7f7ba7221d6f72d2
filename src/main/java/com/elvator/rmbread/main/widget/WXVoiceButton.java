/*
 * A TextView that draws its text and, unless cancel is set, a bar along its bottom whose width
 * follows the last volume. updateVolume and setCancel redraw at once; setContent only changes the
 * text.
 */
package com.elvator.rmbread.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The microphone of the voice dialog: it shows what is heard so far and, while listening, a bar
 * as loud as the voice; once listening stops (cancel) the bar goes.
 */
public class WXVoiceButton extends TextView {
    private final Paint paint = new Paint();
    private int volume;
    /**
     * Starts true, so no bar shows until setCancel(false) is called.
     */
    private boolean cancel = true;

    public WXVoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 150, 136));
    }

    /**
     * volume: the recogniser's level, 0 to 100.
     */
    public void updateVolume(int volume) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.volume = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    public void setContent(String content) {
        setText(content);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cancel) {
            // An 8-pixel bar at the bottom, drawn over the text; at volume 50 in a 200-pixel-wide
            // view it ends at x = 100.
            canvas.drawRect(0, getHeight() - 8, getWidth() * volume / 100f, getHeight(), paint);
        }
    }
}
