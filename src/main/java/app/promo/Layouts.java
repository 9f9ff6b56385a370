/*
 * Layout resource ids for the native ad sheet, the promo dialog, its grid item and the rating
 * dialog.
 */
package app.promo;

import com.mp3player.equalizer.musicplayer.R;

public class Layouts {
    public static final int nativeAdSheet = R.layout.native_ad_sheet;
    public static final int promoDialog = R.layout.promo_dialog;
    public static final int appItem = R.layout.promo_app_item;
    public static final int rateDialog = R.layout.rate_dialog;
}
