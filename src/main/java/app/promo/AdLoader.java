/*
 * Sets up app promotion: the builder gathers the ad unit, listener and flags, and the private
 * constructor applies them in order, covering global ad request settings, ad settings, a
 * background refresh of the promo app list, a rating prompt and, unless test mode is on, an
 * interstitial presenter. canShow then chooses between the rating prompt and the interstitial, and
 * the listener hears onAdClosed when the interstitial is dismissed, or at once when there is none.
 */
package app.promo;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

public class AdLoader {

    /**
     * Only compact and testMode have setters here; every other field keeps its initial value when
     * build() runs.
     */
    public static class Builder {
        private AppCompatActivity activity;
        private String adUnitId;
        private boolean testMode = false;
        private boolean compact = true;
        private int maxCount = 0;
        private AdCloseListener listener;
        private boolean dialog;
        private int style = 0;
        private boolean persistent = false;
        private String adTag = "T";

        public Builder(AppCompatActivity activity, String adUnitId, AdCloseListener listener) {
            this.activity = activity;
            this.adUnitId = adUnitId;
            this.listener = listener;
        }

        public Builder setCompact(boolean compact) {
            this.compact = compact;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private AppCompatActivity activity;
    private AdCloseListener listener;
    private AdPresenter interstitial;
    private boolean disabled;
    private boolean inline;

    private AdLoader(Builder builder) {
        activity = builder.activity;
        listener = builder.listener;
        disabled = builder.testMode;
        inline = builder.persistent;
        // This changes the process-wide MobileAds configuration, so the adTag rating cap also
        // binds every later ad request in the app.
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setMaxAdContentRating(builder.adTag).build());
        AdSettings.init(builder.activity, builder.adUnitId);
        PromoDialogFragment.fetchAppList(activity);
        RatingPrompt.with(activity).setInstallDays(0).setLaunchTimes(1).setRemindInterval(90).setShowLaterButton(false).setLayout(inline ? Layouts.rateDialog : builder.style).setListener(listener).monitor();
        if ( !disabled)
            interstitial = new AdPresenter.Builder(activity).setAdUnitId(builder.adUnitId).setCompact(builder.compact).setMaxCount(builder.maxCount).setDialog(builder.dialog).setOnDismissListener(() -> notifyListener()).build();
    }

    private void notifyListener() {
        if (listener != null)
            listener.onAdClosed();
    }

    /**
     * With no interstitial, the listener is told onAdClosed right away and false is returned, so
     * callers that wait for the close still go on.
     */
    private boolean tryShow() {
        if (interstitial == null || disabled) {
            if (listener != null)
                listener.onAdClosed();
            return false;
        } else {
            return interstitial.show();
        }
    }

    public boolean canShow() {
        // The rating prompt takes precedence over the ad when it is allowed and actually shown.
        if (inline || AdSettings.shouldPromptRating(activity)) {
            // If not inline and the prompt appears, the result is true; if inline and it appears,
            // false; if it does not appear, the interstitial's result.
            if (RatingPrompt.showIfMeetsConditions(activity))
                return !inline;
            return tryShow();
        } else {
            return tryShow();
        }
    }

}
