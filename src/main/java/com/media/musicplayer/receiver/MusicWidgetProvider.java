/*
 * Builds the home-screen widget's RemoteViews and pushes them to every placed widget. buildViews
 * wires each button to a PendingIntent for the splash activity or PlaybackService. It fills title,
 * artist, art and play/pause state from PlayerState when the current index lies inside the queue,
 * and otherwise from the song whose id is saved in preferences. Shuffle and repeat icons also come
 * from preferences. A request-code counter is read from preferences at the start of each build,
 * written back at the end, and kept in a static field between calls.
 */
package com.media.musicplayer.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.media.musicplayer.activity.SplashActivity;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Shared by every build: it is reloaded from preferences at the start of buildViews and saved
     * back at its end.
     */
    static int requestCode;

    public MusicWidgetProvider() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegates to AppWidgetProvider, which dispatches update broadcasts to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets its own build. With several widgets, the counter advances by seven
            // per widget and the handler message below is sent once per widget.
            RemoteViews views = buildViews(context);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static RemoteViews buildViews(Context context) {
        SharedPreferences preferences = MediaUtils.getDefaultPreferences(context);

        // Request codes advance on every build so the pending intents stay distinct
        requestCode = preferences.getInt("pref_req_code", 10);

        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("action_expanded_panel");
        // With the default 10, the first three codes are 28, 30 and 32. After all seven increments
        // the counter stands at 17, which is the value that gets saved.
        PendingIntent pendingResultIntent = PendingIntent.getActivity(context,
                requestCode++ + 18,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent play = new Intent(context, PlaybackService.class);
        play.setAction("action_play");

        PendingIntent pendingPlayIntent = PendingIntent.getService(context,
                requestCode++ + 19,
                play, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pause = new Intent(context, PlaybackService.class);
        pause.setAction("action_pause");

        PendingIntent pendingPauseIntent = PendingIntent.getService(context,
                requestCode++ + 20,
                pause, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pre = new Intent(context, PlaybackService.class);
        pre.setAction("action_previous");

        PendingIntent pendingPreIntent = PendingIntent.getService(context,
                requestCode++ + 22,
                pre, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent next = new Intent(context, PlaybackService.class);
        next.setAction("action_next");

        PendingIntent pendingNextIntent = PendingIntent.getService(context,
                requestCode++ + 21,
                next, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent shuffle = new Intent(context, PlaybackService.class);
        shuffle.setAction("action_play_shuffle_widget");

        PendingIntent pendingShuffleIntent = PendingIntent.getService(context,
                requestCode++ + 24,
                shuffle, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent repeat = new Intent(context, PlaybackService.class);
        repeat.setAction("action_play_repeat_widget");

        PendingIntent pendingRepeatIntent = PendingIntent.getService(context,
                requestCode++ + 25,
                repeat, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.music_widget_provider_layout);

        remoteViews.setOnClickPendingIntent(R.id.song_thumbnail,
                pendingResultIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_pre_song,
                pendingPreIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_next_song,
                pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_pause,
                pendingPauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_play,
                pendingPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_shuffle,
                pendingShuffleIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_repeat,
                pendingRepeatIntent);

        int currentIndex = PlayerState.currentIndex;
        // A negative index or one past the end of the queue means there is no live track, so the
        // else branch falls back to stored data.
        if (currentIndex >= 0 && currentIndex < PlayerState.queue.size()) {

            // PlayerState.isPaused is true while playback is halted: then the play button shows,
            // and while playing the pause button.
            if (PlayerState.isPaused) {
                remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
            }

            Song song = PlayerState.queue.get(PlayerState.currentIndex);

            String title = song.getTitle();
            // Empty titles read "Song Unknown" only in this branch. The fallback branch shows
            // stored titles as they are.
            title = TextUtils.isEmpty(title) ? "Song Unknown" : title;
            // The artist line shows "Unknown" when it is empty.
            String artist = song.getArtist();
            artist = TextUtils.isEmpty(artist) ? "Unknown" : artist;

            remoteViews.setTextViewText(R.id.song_title, title);
            remoteViews.setTextViewText(R.id.song_artist, artist);

            Bitmap artwork = MediaLibrary.getAlbumArt(context, song.getAlbumId());
            // With no album art, the thumbnail falls back to the bundled default image.
            if (null != artwork) {
                remoteViews.setImageViewBitmap(R.id.song_thumbnail, artwork);
            } else {
                remoteViews.setImageViewResource(R.id.song_thumbnail,
                        R.drawable.default_art);
            }

        } else {

            // The id saved under song_id, or 0 when none is saved, is looked up through
            // MediaLibrary. A null result leads to the placeholder strings.
            long songID = preferences.getLong("song_id", 0);
            Song song = MediaLibrary.getSong(context, songID);

            if (null != song) {

                remoteViews.setTextViewText(R.id.song_title, song.getTitle());
                remoteViews.setTextViewText(R.id.song_artist, song.getArtist());

                Bitmap artwork = MediaLibrary.getAlbumArt(context, song.getAlbumId());
                if (null != artwork) {
                    remoteViews.setImageViewBitmap(R.id.song_thumbnail, artwork);
                } else {
                    remoteViews.setImageViewResource(R.id.song_thumbnail,
                            R.drawable.default_art);
                }
            } else {
                remoteViews.setTextViewText(R.id.song_title,
                        context.getString(R.string.no_song_selected));
                remoteViews.setTextViewText(R.id.song_artist,
                        context.getString(R.string.no_artist));
                remoteViews.setImageViewResource(R.id.song_thumbnail,
                        R.drawable.default_art);
            }
            // Without a live queue position the widget always offers play, whatever isPaused
            // holds.
            remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
        }

        boolean shuffle1 = preferences.getBoolean("pref_shuffle",
                false);
        remoteViews.setImageViewResource(R.id.btn_shuffle, shuffle1 ?
                R.drawable.ic_widget_shuffle_on : R.drawable.ic_widget_shuffle);

        boolean repeat1 = preferences.getBoolean("pref_repeat_one",
                false);
        boolean repeatAll = preferences.getBoolean("pref_repeat_all",
                false);

        // The repeat-one icon needs both flags set. Repeat-all alone gives the repeat-all icon,
        // and every other combination, including repeat-one alone, gives the plain icon.
        remoteViews.setImageViewResource(R.id.btn_repeat, repeat1 && repeatAll ?
                R.drawable.ic_widget_repeat_one :
                repeatAll ?
                        R.drawable.ic_widget_repeat_all :
                        R.drawable.ic_widget_repeat);

        // The service's static handler is used only when it is non-null, so the widget can be
        // built while the service is not running. The message carries what 10 and the repeat-one
        // flag.
        Handler handler = PlaybackService.messageHandler;
        if (handler != null) {
            Message message = handler.obtainMessage(10, Boolean.valueOf(repeat1));
            handler.sendMessage(message);
        }

        // apply writes asynchronously, but the static field already holds the new value for an
        // immediate next build in this process.
        preferences.edit().putInt("pref_req_code", requestCode).apply();

        return remoteViews;
    }

}
