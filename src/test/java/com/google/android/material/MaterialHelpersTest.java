/*
 * Robolectric checks of two Material Components helpers: how ThemeOverlayWrapper picks an overlay
 * from view attributes or a default style, and how TextPaintHelper caches text width and applies a
 * text appearance.
 */
package com.google.android.material;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.internal.TextPaintHelper;
import com.google.android.material.resources.TextAppearance;
import com.google.android.material.theme.overlay.ThemeOverlayWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelpersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * isLightTheme resolves to a nonzero value in light themes, so zero means the theme in effect
     * is dark.
     */
    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void overlayFromAttrsOrStyleIsAppliedUnderExplicitTheme() {
        Context base = new ContextThemeWrapper(app, R.style.Theme_MaterialComponents_Light);
        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build();
        Context dark = ThemeOverlayWrapper.wrapWithOverlay(base, overlay, 0, 0);
        assertFalse(isLight(dark));
        // Wrapping the already wrapped context again with the same overlay returns it unchanged
        // instead of stacking another layer.
        assertSame(dark, ThemeOverlayWrapper.wrapWithOverlay(dark, overlay, 0, 0));
        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.MaterialComponents.Light").build();
        // When both attributes are set, the android:theme value wins over the overlay.
        assertTrue(isLight(ThemeOverlayWrapper.wrapWithOverlay(base, both, 0, 0)));
        AttributeSet none = Robolectric.buildAttributeSet().build();
        // With no attributes and no default style there is nothing to apply, so the base context
        // itself comes back.
        assertSame(base, ThemeOverlayWrapper.wrapWithOverlay(base, none, 0, 0));
        Context styled = ThemeOverlayWrapper.wrapWithOverlay(base, none, 0, R.style.Widget_MaterialComponents_BottomAppBar_Colored);
        // The overlay then comes from the default style, here the bottom app bar's primary
        // overlay.
        assertEquals(R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary, ((ContextThemeWrapper) styled).getThemeResId());
    }

    @Test
    public void textWidthCachedUntilDirtyAndFontAppliedFromTextAppearance() {
        int[] changes = {0};
        TextPaintHelper helper = new TextPaintHelper(new TextPaintHelper.StatefulView() {
            public int[] getState() { return new int[0]; }
            public void onTextStateChanged() { changes[0]++; }
            public boolean onStateChange(int[] stateSet) { return false; }
        });
        float ab = helper.getTextWidth("ab");
        // Until the helper is marked dirty, the first measured width is returned for any text, so
        // six characters report the width of two.
        assertEquals(ab, helper.getTextWidth("abcdef"), 0);
        helper.setDirty(true);
        assertEquals(helper.getTextPaint().measureText("abcdef"), helper.getTextWidth("abcdef"), 0);
        assertNotEquals(ab, helper.getTextWidth("abcdef"), 0);
        TextAppearance headline = new TextAppearance(app, R.style.TextAppearance_MaterialComponents_Headline1);
        // Applying the appearance sets its text size on the paint and causes the next width
        // request to be measured again.
        helper.setFont(headline, app);
        assertEquals(headline.textSize, helper.getTextPaint().getTextSize(), 0);
        assertEquals(helper.getTextPaint().measureText("a"), helper.getTextWidth("a"), 0);
        helper.setFont(headline, app);
        // Across setDirty and both setFont calls with the same appearance, the state-change
        // callback ran only once.
        assertEquals(1, changes[0]);
    }
}
