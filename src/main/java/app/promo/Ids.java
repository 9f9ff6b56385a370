/*
 * Copies view ids from the app's generated R class into this package: the ad sheet views, the
 * promo grid and its items, and the two rating buttons that RatingPrompt looks up in a custom
 * layout.
 */
package app.promo;

import com.mp3player.equalizer.musicplayer.R;

public class Ids {
    public static final int adView = R.id.ad_view;
    public static final int closeButton = R.id.close_button;
    public static final int adMedia = R.id.ad_media;
    public static final int adHeadline = R.id.ad_headline;
    public static final int adBody = R.id.ad_body;
    public static final int adCallToAction = R.id.ad_call_to_action;
    public static final int adIcon = R.id.ad_icon;
    public static final int adStars = R.id.ad_stars;
    public static final int adAdvertiser = R.id.ad_advertiser;
    public static final int appGrid = R.id.app_grid;
    public static final int appIcon = R.id.app_icon;
    public static final int appTitle = R.id.app_title;
    public static final int rateButton = R.id.rate_button;
    public static final int rateCloseButton = R.id.rate_close_button;
}
