/*
 * Keeps the launch count, first-launch time, last-shown time and a rated flag in private shared
 * preferences, and shows a rating dialog once enough launches and days have passed. with() returns
 * one process-wide instance that carries the thresholds set by the chained setters. monitor() must
 * run on launches for the count to grow, and the static showIfMeetsConditions() returns false
 * until with() has created the instance.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mp3player.equalizer.musicplayer.R;

/**
 * Asks the user to rate the app once it has been installed for installDays days and launched
 * launchTimes times, and again remindInterval days after it was last shown, until the user rates.
 * Rate opens the store listing; close (or cancel) calls the listener.
 */
public class RatingPrompt {

    private static final String PREFS_NAME = "rating_prompt";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_REMIND_DATE = "remind_date";
    private static final String KEY_AGREE_SHOW = "agree_show";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Created by the first with() call and reused after that, so later contexts are ignored and
     * settings accumulate on this one object.
     */
    private static RatingPrompt instance;

    private final SharedPreferences prefs;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showLaterButton = true;
    private int layout = 0;
    private AdCloseListener listener;

    private RatingPrompt(Context context) {
        // Uses the application context so the long-lived instance does not hold the activity that
        // was passed in.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static RatingPrompt with(Context context) {
        if (instance == null)
            instance = new RatingPrompt(context);
        return instance;
    }

    public RatingPrompt setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public RatingPrompt setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public RatingPrompt setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public RatingPrompt setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    /** 0 shows a plain alert dialog; otherwise the layout with Ids.rateButton and Ids.rateCloseButton. */
    public RatingPrompt setLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public RatingPrompt setListener(AdCloseListener listener) {
        this.listener = listener;
        return this;
    }

    /** Counts this launch and keeps the first launch time as the install date. */
    public void monitor() {
        SharedPreferences.Editor editor = prefs.edit();
        // Zero means no install date yet, so only the first monitored launch stores one.
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0)
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    private boolean meetsConditions() {
        long now = System.currentTimeMillis();
        // All four tests must hold. With no install date stored, it defaults to now, so the day
        // test fails unless installDays is zero or less. With no remind date, it defaults to 0, so
        // the first check passes. Example: installDays 2 with an install date three days back
        // gives now >= install + 172,800,000 ms, which is true.
        return prefs.getBoolean(KEY_AGREE_SHOW, true)
                && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes
                && now >= prefs.getLong(KEY_INSTALL_DATE, now) + installDays * DAY_MILLIS
                && now >= prefs.getLong(KEY_REMIND_DATE, 0) + remindInterval * DAY_MILLIS;
    }

    public static boolean showIfMeetsConditions(Activity activity) {
        if (instance == null || !instance.meetsConditions())
            return false;
        instance.show(activity);
        return true;
    }

    private void show(final Activity activity) {
        // The remind date is stored before the dialog shows, so the next showing waits
        // remindInterval days however this one is left, including through Later.
        prefs.edit().putLong(KEY_REMIND_DATE, System.currentTimeMillis()).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setOnCancelListener(d -> onClose());
        final AlertDialog dialog;
        if (layout == 0) {
            builder.setTitle(R.string.rate_dialog_title)
                    .setMessage(R.string.rate_dialog_message)
                    .setPositiveButton(R.string.rate_dialog_ok, (d, which) -> onRate(activity))
                    .setNegativeButton(R.string.rate_dialog_close, (d, which) -> onClose());
            // Later has no listener: it only dismisses, touching neither the rated flag nor the
            // close listener.
            if (showLaterButton)
                builder.setNeutralButton(R.string.rate_dialog_later, null);
            dialog = builder.create();
        } else {
            View view = activity.getLayoutInflater().inflate(layout, null);
            dialog = builder.setView(view).create();
            // Uses dismiss rather than cancel, so the cancel listener does not call onClose a
            // second time.
            view.findViewById(Ids.rateButton).setOnClickListener(v -> {
                dialog.dismiss();
                onRate(activity);
            });
            view.findViewById(Ids.rateCloseButton).setOnClickListener(v -> {
                dialog.dismiss();
                onClose();
            });
        }
        dialog.show();
    }

    private void onRate(Activity activity) {
        // Clearing this flag makes meetsConditions false from then on, so the prompt never shows
        // again.
        prefs.edit().putBoolean(KEY_AGREE_SHOW, false).apply();
        AppLinks.openStore(activity, activity.getPackageName());
    }

    private void onClose() {
        if (listener != null)
            listener.onAdClosed();
    }
}
