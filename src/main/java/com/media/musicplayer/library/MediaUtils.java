/*
 * Static helpers used across the player: time and percentage arithmetic for playback positions,
 * soft-keyboard control, and thin wrappers that build intents or MediaStore updates for store
 * links, feedback mail, sharing, ringtones, deletion and renaming. The methods keep no state of
 * their own. Each takes a Context or Activity and works directly on system services, the content
 * resolver or shared preferences. formatTime, percentage and scaleByPercent all truncate to whole
 * seconds, so positions passed between them lose any sub-second part.
 */
package com.media.musicplayer.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.media.musicplayer.model.Song;
import com.mp3player.equalizer.musicplayer.R;

import java.io.File;

public class MediaUtils {

    /**
     * Obtain a duration and return it as H:MM:SS, the hours part omitted when zero
     *
     * @param duration in milliseconds
     * @return formatted time string
     */
    public static String formatTime(long duration) {
        // Each unit comes from the whole duration by integer division. For example, 3725000 ms
        // gives sec 5, min 62 % 60 = 2 and hrs 1, formatted as "1:02:05".
        long sec  =  (duration / 1000)%60;
        long min =  (duration / (1000 * 60)) % 60;
        long hrs =  (duration / (1000 * 60 * 60));

        String secs =  sec < 10 ? "0"+sec : ""+sec;
        String mins =  min < 10 ? "0"+min : ""+min;
        String hours = hrs+"";

        // Hours get no zero padding and vanish below one hour, while minutes and seconds always
        // have two digits, so 65000 ms gives "01:05".
        if(hrs>0) {
            hours += ":";
        }else {
            hours = "";
        }
        return hours + mins + ":" + secs;
    }

    /**
     * Converts a millisecond duration to a percentage
     *
     * @param milliseconds Current position in milliseconds
     * @param duration     Total duration in milliseconds
     * @return the percentage the milliseconds represent
     */
    public static int percentage(final long milliseconds, final long duration) {
        // Both values are cut to whole seconds before dividing, and the result is truncated: 90500
        // of 181999 ms is 90 / 181 = 0.497, which gives 49.
        return (int) (((int) (milliseconds / 1000) / (double) (int) (duration / 1000)) * 100);
    }

    /**
     * Get shared preference
     *
     * @param context application context
     * @return default shared preference
     */
    public static SharedPreferences getDefaultPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Hide or show soft keyboard
     *
     * @param context application context
     */
    public static void toggleSoftKeyboard(final Context context) {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Hide soft keyboard
     *
     * @param activity the {@link Activity} to hide the keyboard from
     */
    public static void hideSoftKeyboard(final Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void openInMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // This is the fallback when no app handles the market scheme. This second start is
            // outside the try, so its own ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static int scaleByPercent(int progress, int duration) {
        // This is the inverse of percentage, also at whole-second resolution: progress 50 of
        // 181999 ms takes 0.5 × 181 = 90.5, truncates it to 90 and returns 90000 ms.
        return (int) ((progress / 100D) * (duration / 1000)) * 1000;
    }

    public static void deleteFromMediaStore(Context context, long songId) {
        Uri sArtworkUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removes the single row whose _id matches songId from the external audio table, with the
        // id passed as a bound argument.
        context.getContentResolver()
                .delete(sArtworkUri, "_id=?",
                        new String[]{String.valueOf(songId)});
    }

    public static void sendFeedbackEmail(Context context, String appName, String emails) {
        // emails becomes the address part of the mailto URI, so ACTION_SENDTO offers only mail
        // apps in the chooser.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emails, null));
        i.putExtra(Intent.EXTRA_SUBJECT, appName + ": Feedback");
        context.startActivity(Intent.createChooser(i, "Feedback"));
    }

    public static boolean setAsRingtone(Context context, Song song) {

        try {

            ContentValues values = new ContentValues();
            values.put("_id", Long.valueOf(song.getId()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.TRUE);

            // Flags the song's row as a ringtone before it is made the default ringtone below.
            context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values,
                    "_id=" + song.getId(),
                    null);

            // The URI points at the same row as the update, built from the song id.
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), song.getId());
            Logger.logWithTag("Uri", uri+"");

            RingtoneManager.
                    setActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_RINGTONE,
                            uri);

            ToastUtil.showToastResource(context,
                    R.string.msg_set_as_ring_tone_success,
                    Toast.LENGTH_SHORT);

            return true;

        } catch (Throwable ignore) {
            // Any Throwable from the update, the URI building or setActualDefaultRingtoneUri lands
            // here, so the caller sees only false plus the failure toast.
            ToastUtil.showToastResource(context, R.string.msg_cannot_set_ringtone,
                    Toast.LENGTH_SHORT);
            return false;
        }
    }

    public static void shareAudioFile(Context c, String path) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("audio/*");
        // Lets the app picked in the chooser read the content URI put in EXTRA_STREAM.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = FileUriUtil.getFileUri(c, new File(path));

        share.putExtra(Intent.EXTRA_STREAM, uri);
        c.startActivity(Intent.createChooser(share, c.getString(R.string.share_to)));
    }

    public static void renameSongFile(Context context, Song song, String ext) {

        ContentValues contentValues = new ContentValues();
        // The title plus ext becomes the new display name, so "Song" and ".mp3" give "Song.mp3".
        // DATA is written with the path the Song already holds.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, song.getTitle() + ext);
        contentValues.put(MediaStore.MediaColumns.DATA, song.getPath());

        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                contentValues, "_id=?", new String[]{String.valueOf(song.getId())});
    }
}
