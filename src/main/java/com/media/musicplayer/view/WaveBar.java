package com.media.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The playing indicator in song rows: a few vertical bars that rise and fall while playing and
 * hold their heights while paused.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;
    /**
     * Time of the last frame drawn while playing. It is kept while paused, so the bars hold the
     * heights they had.
     */
    private long frameTime;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF5722);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (playing) {
            frameTime = SystemClock.uptimeMillis();
            // Asks for the next frame only while playing. After setPlaying(false), one more draw
            // happens and the loop stops.
            postInvalidateOnAnimation();
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 100 px wide gives 25 px slots, a 6.25 px gap and bars 18.75 px wide, centred in
        // each slot.
        float slot = width / BAR_COUNT;
        float gap = slot / 4;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar swings between 20% and 100% of the height with its own phase.
            double phase = frameTime / 180.0 + i * 1.3;
            float barHeight = height * (0.6f + 0.4f * (float) Math.sin(phase));
            float left = getPaddingLeft() + i * slot + gap / 2;
            float bottom = getPaddingTop() + height;
            canvas.drawRect(left, bottom - barHeight, left + slot - gap, bottom, paint);
        }
    }
}
