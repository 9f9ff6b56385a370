package app.promo;

import android.app.Activity;

/**
 * Settings the ad loader was started with. The rating prompt goes before the exit ad once the
 * settings are kept and the activity is still running.
 */
public class AdSettings {

    private static String adUnitId;

    /**
     * The activity is not used. Only the ad unit id is kept, in a static field shared by all
     * callers.
     */
    public static void init(Activity activity, String adUnitId) {
        AdSettings.adUnitId = adUnitId;
    }

    /**
     * False until init has been given a non-null id, and while the activity is finishing.
     */
    public static boolean shouldPromptRating(Activity activity) {
        return adUnitId != null && !activity.isFinishing();
    }
}
