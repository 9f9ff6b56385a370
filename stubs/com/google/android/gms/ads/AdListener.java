/*
 * Plain stand-in for the Google Mobile Ads SDK (play-services-ads), an ad service not rebuilt here.
 * Only the members this app calls, under their real names. No ad ever loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
