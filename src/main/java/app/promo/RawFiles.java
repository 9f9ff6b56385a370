/*
 * Holds the raw resource id named cross_apps, copied from the generated R class.
 */
package app.promo;

import com.mp3player.equalizer.musicplayer.R;

public class RawFiles {
    public static final int crossApps = R.raw.cross_apps;
}
