/*
 * Keeps one anti-aliased TextPaint configured from a TextAppearance and caches the width of the
 * last text it measured. setFont pushes the appearance's measure and draw state into the paint,
 * marks the cache dirty and notifies the weakly held StatefulView. Fonts that arrive later come
 * through fontCallback, which also marks the cache dirty and notifies the view. While the cache is
 * clean, getTextWidth returns the stored width whatever string it is given, so a new string is
 * measured only after setDirty(true) or a font change.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;
import com.google.android.material.resources.TextAppearance;

import java.lang.ref.WeakReference;

/**
 * Caches the measured width of text drawn with a TextAppearance-configured TextPaint. The dirty flag
 * forces the next getTextWidth call to measure again.
 */
public class TextPaintHelper {
    /**
     * Result of the last measurement; it is only meaningful while dirty is false.
     */
    private float textWidth;
    private TextAppearance font;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int retrieveReason) {
            dirty = true;
            StatefulView delegate = (StatefulView) viewRef.get();
            if (delegate != null) {
                delegate.onTextStateChanged();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // When a font resolves synchronously during setFont, setFont itself marks the cache
            // dirty and notifies the view once both update calls return, so doing it here too
            // would only repeat the notification.
            if (fontResolvedSynchronously) {
                return;
            }
            dirty = true;
            StatefulView delegate = (StatefulView) viewRef.get();
            if (delegate != null) {
                delegate.onTextStateChanged();
            }
        }
    };
    /**
     * Starts true so that the first getTextWidth call measures instead of returning the initial 0.
     */
    private boolean dirty = true;
    /**
     * Held weakly so the helper does not keep the view alive, and it starts empty so notifications
     * do nothing until a delegate is set. Each get() may return null once the view is collected,
     * which is why every use checks for null.
     */
    private WeakReference<StatefulView> viewRef = new WeakReference<>(null);

    public TextAppearance getFont() {
        return font;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * For example, a first call with "abc" measures, say 30f, stores it and clears dirty; a later
     * call with "abcdef" still returns 30f until something sets dirty again.
     */
    public float getTextWidth(String text) {
        if (!dirty) {
            return textWidth;
        }
        float textWidth = measureTextWidth(text);
        this.textWidth = textWidth;
        dirty = false;
        return textWidth;
    }

    /**
     * A null text measures as 0; otherwise the whole sequence from 0 to its length is measured.
     */
    private float measureTextWidth(CharSequence text) {
        if (text == null) {
            return 0.0f;
        } else {
            return textPaint.measureText(text, 0, text.length());
        }
    }

    public TextPaintHelper(StatefulView delegate) {
        setDelegate(delegate);
    }

    public void setDelegate(StatefulView delegate) {
        viewRef = new WeakReference<>(delegate);
    }

    public void setFont(TextAppearance font, Context context) {
        // The check compares references, so passing the same TextAppearance instance again does
        // nothing even if its contents changed. Passing null clears the font and notifies the view
        // but leaves the paint and the dirty flag as they were.
        if (this.font != font) {
            this.font = font;
            if (font != null) {
                font.updateMeasureState(context, textPaint, fontCallback);
                StatefulView delegate = (StatefulView) viewRef.get();
                if (delegate != null) {
                    // The paint gets the view's current state before updateDrawState runs, so
                    // state-dependent values resolve against it.
                    textPaint.drawableState = delegate.getState();
                }
                font.updateDrawState(context, textPaint, fontCallback);
                dirty = true;
            }
            // The view is told about the change even when the font was set to null, and it then
            // gets its current state back through onStateChange.
            StatefulView delegate2 = (StatefulView) viewRef.get();
            if (delegate2 != null) {
                delegate2.onTextStateChanged();
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * font must already be set or this call throws. Only the draw state is refreshed, so the
     * measure state and the cached width stay as they are.
     */
    public void refreshFont(Context context) {
        font.updateDrawState(context, textPaint, fontCallback);
    }

    /**
     * View side of the helper: it supplies the drawable state for the paint and receives change
     * notifications.
     */
    public interface StatefulView {
        int[] getState();

        void onTextStateChanged();

        boolean onStateChange(int[] stateSet);
    }
}
