package app.promo;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Loads a native ad on build. show() puts it up in a NativeAdFragment sheet; with no ad loaded it
 * calls the dismiss listener at once and returns false.
 */
public class AdPresenter {

    /**
     * Passed to the sheet, and also called at once from show() when no ad has loaded.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    public static class Builder {
        private AppCompatActivity activity;
        private String adUnitId;
        private OnDismissListener listener;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        // compact, maxCount and dialog change nothing: there is one sheet layout here.
        public Builder setCompact(boolean compact) {
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            return this;
        }

        public Builder setDialog(boolean dialog) {
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.listener = listener;
            return this;
        }

        public AdPresenter build() {
            return new AdPresenter(this);
        }
    }

    private final AppCompatActivity activity;
    private final OnDismissListener listener;
    private UnifiedNativeAd nativeAd;

    private AdPresenter(Builder builder) {
        activity = builder.activity;
        listener = builder.listener;
        // The load starts here and finishes later on its callback. Until then nativeAd stays null
        // and show() returns false.
        new com.google.android.gms.ads.AdLoader.Builder(activity, builder.adUnitId)
                .forUnifiedNativeAd(ad -> nativeAd = ad)
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public boolean show() {
        if (nativeAd == null) {
            if (listener != null)
                listener.onDismiss();
            return false;
        }
        // nativeAd is never cleared, so each later call puts up the same loaded ad again.
        NativeAdFragment.newInstance(nativeAd, listener).show(activity.getSupportFragmentManager(), "native_ad");
        return true;
    }
}
