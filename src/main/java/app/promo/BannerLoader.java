/*
 * Builds a standard-size banner AdView for an activity and loads it into a container. Call create,
 * then setAdUnitId, before load, because load reads the stored unit id.
 */
package app.promo;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** Puts a banner AdView into the given container and loads it. */
public class BannerLoader {

    private final Activity activity;
    private final FrameLayout container;
    private String adUnitId;

    private BannerLoader(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public static BannerLoader create(Activity activity, FrameLayout container) {
        return new BannerLoader(activity, container);
    }

    public BannerLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public void load() {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        // Clearing the container first means a repeated load replaces the earlier banner instead
        // of stacking a second one beside it.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
