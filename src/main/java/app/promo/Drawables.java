/*
 * Holds the placeholder drawable resource id as a constant in this package.
 */
package app.promo;

import com.mp3player.equalizer.musicplayer.R;

public class Drawables {
    public static final int placeholder = R.drawable.placeholder;
}
