/*
 * A small working replacement for the sliding-up panel layout (the served library needs the old
 * support library, which no registry here serves). Only what this app calls: the first child is
 * the main content, the second the drag panel; collapsed, the panel shows its top panelHeight at
 * the bottom, expanded it covers the whole layout. The panel moves by setPanelState only (no touch
 * dragging); listeners get the slide offset (0 collapsed, 1 expanded) and the state change.
 */
package app.sliding.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingPanelLayout extends ViewGroup {

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;

    public enum PanelState {
        EXPANDED,
        COLLAPSED
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> panelSlideListeners = new ArrayList<>();
    private final int panelHeight;
    private PanelState panelState = PanelState.COLLAPSED;

    public SlidingPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        if (state == panelState) {
            return;
        }
        PanelState previousState = panelState;
        panelState = state;
        requestLayout();
        View panel = getChildAt(1);
        // Listeners get only the end offset, 0 or 1, never the values in between that a dragged or
        // animated panel reports.
        float slideOffset = state == PanelState.EXPANDED ? 1f : 0f;
        for (PanelSlideListener listener : panelSlideListeners) {
            listener.onPanelSlide(panel, slideOffset);
        }
        for (PanelSlideListener listener : panelSlideListeners) {
            listener.onPanelStateChanged(panel, previousState, state);
        }
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        panelSlideListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        getChildAt(0).measure(exactWidth,
                MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        getChildAt(1).measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View main = getChildAt(0);
        main.layout(0, 0, width, main.getMeasuredHeight());
        int panelTop = panelState == PanelState.EXPANDED ? 0 : height - panelHeight;
        getChildAt(1).layout(0, panelTop, width, panelTop + height);
    }
}
