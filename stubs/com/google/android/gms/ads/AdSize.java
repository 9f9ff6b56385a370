/*
 * Plain stand-in for the Google Mobile Ads SDK (play-services-ads), an ad service not rebuilt here.
 * Only the members this app calls, under their real names. No ad ever loads.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
