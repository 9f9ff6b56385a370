/*
 * Builds the Context a Material view inflates with. The materialThemeOverlay attribute, resolved
 * from the view's attributes and its default style, selects a ContextThemeWrapper. An explicit
 * android:theme or app theme on the same view is then applied over that wrapper. The caller's
 * context comes back unchanged when no overlay is set or it is already wrapped with that overlay.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlayWrapper {

    /**
     * getThemeOverlayId reads these by position: index 0 is android:theme, index 1 is the app
     * theme attribute.
     */
    private static final int[] themeAttrs = new int[] {
            android.R.attr.theme,
            R.attr.theme
    };
    private static final int[] overlayAttrs = new int[] { R.attr.materialThemeOverlay };

    /**
     * For example, with android:theme absent (0) and the app theme set to X, the result is X; when
     * both are set, android:theme wins.
     */
    private static int getThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        int overlayId = a.getResourceId(1, 0);
        a.recycle();

        // If the theme id was not set explicitly, we'll just use the overlay id instead
        return themeId == 0 ? overlayId : themeId;
    }

    /**
     * Unlike getThemeOverlayId, this lookup also consults defStyleAttr and defStyleRes, so a style
     * can provide the overlay; 0 means none.
     */
    private static int getAttrThemeId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int attrThemeId = a.getResourceId(0, 0);
        a.recycle();
        return attrThemeId;
    }

    public static Context wrapWithOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayId = getAttrThemeId(context, attrs, defStyleAttr, defStyleRes);
        // The already-wrapped check stops each call from nesting another wrapper carrying the same
        // overlay.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper &&
                ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId == 0 || alreadyWrapped) {
            // Short circuit for no overlay or the context is already wrapped
            return context;
        }
        Context wrappedContext = new ContextThemeWrapper(context, overlayId);

        int themeId = getThemeOverlayId(context, attrs);
        if (themeId != 0) {
            // force = true lets the view's own theme values replace the ones the overlay set.
            wrappedContext.getTheme().applyStyle(themeId, true);
        }
        return wrappedContext;
    }
}
