/*
 * Plain stand-in for the Google Mobile Ads SDK (play-services-ads), an ad service not rebuilt here.
 * Only the members this app calls, under their real names. No ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Banner view: loading never succeeds, so it stays empty. */
public final class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * No check here; the real AdView throws unless ad size and unit id were set first.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
