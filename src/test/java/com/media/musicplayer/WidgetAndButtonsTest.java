/*
 * Checks the home-screen widget and the headset button against PlaybackService. songs seeds two
 * tracks, runningQueue fills PlayerState and sends the service its init action, and placeWidget
 * creates a widget through the shadow AppWidgetManager. tap clicks a widget view, then broadcasts
 * APPWIDGET_UPDATE for that widget id so the view shows the new state before text, icon and button
 * checks read it. The headset test sends ACTION_MEDIA_BUTTON broadcasts and advances the main
 * looper clock.
 */
package com.media.musicplayer;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.receiver.MusicWidgetProvider;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 the home screen widget, J14 the headset button receiver. */
public class WidgetAndButtonsTest extends AppTestCase {

    /**
     * Set by placeWidget; tap, text, icon and assertPlayButton all need it first.
     */
    private int widgetId;
    private View widget;

    /**
     * With the default title sort these come back as Song0 then Song1, and the tests index into
     * that order.
     */
    private List<Song> songs() throws Exception {
        addSong("Artist", "Album", "Song0");
        addSong("Artist", "Album", "Song1");
        return MediaLibrary.getSongs(app, null);
    }

    /** The app is running with its queue, the player readied as the splash screen leaves it. */
    private void runningQueue(List<Song> songs) {
        // Index 0 is Song0, so playback starts there.
        PlayerState.queue.addAll(songs);
        PlayerState.currentIndex = 0;
        app.startService(new Intent(app, PlaybackService.class).setAction("action_init_player"));
        idle();
    }

    private void placeWidget() {
        // getViewFor returns the view the provider last drew for that id, and the readers below
        // query it.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout);
        widget = widgets.getViewFor(widgetId);
    }

    /** Taps a widget button, then lets the launcher redraw the widget. */
    private void tap(int id) {
        widget.findViewById(id).performClick();
        idle();
        // Targets MusicWidgetProvider by class and lists only this widget id, so the provider
        // redraws just this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MusicWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        idle();
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Compares icons as R.drawable ids via the resource the ImageView's drawable was created from.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Play and pause are never both shown: exactly one is VISIBLE and the other GONE.
     */
    private void assertPlayButton(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, widget.findViewById(R.id.btn_play).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, widget.findViewById(R.id.btn_pause).getVisibility());
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsDriveTheService() throws Exception {
        // Before the service runs, the widget shows the song saved under song_id, Song1, with the
        // play button showing.
        List<Song> songs = songs();
        MediaUtils.getDefaultPreferences(app).edit().putLong("song_id", songs.get(1).getId()).commit();
        placeWidget();
        assertEquals("Song1", text(R.id.song_title));
        assertEquals("Artist", text(R.id.song_artist));
        assertPlayButton(true);

        // Once the queue runs from index 0, play shows Song0 and switches to pause. Next and
        // previous move between Song0 and Song1, and pause switches back.
        runningQueue(songs);
        tap(R.id.btn_play);
        assertFalse(PlayerState.isPaused);
        assertEquals("Song0", text(R.id.song_title));
        assertPlayButton(false);
        tap(R.id.btn_next_song);
        assertEquals("Song1", text(R.id.song_title));
        tap(R.id.btn_pre_song);
        assertEquals("Song0", text(R.id.song_title));
        tap(R.id.btn_pause);
        assertTrue(PlayerState.isPaused);
        assertPlayButton(true);
    }

    @Test
    public void widgetPlayAfterAColdStartPlaysTheSavedSong() throws Exception {
        List<Song> songs = songs();
        // No runningQueue here: only saved prefs exist (list -1, type 6, Song1's id, position 1),
        // so play must rebuild the queue from them.
        MediaUtils.getDefaultPreferences(app).edit().putLong("song_list_id", -1).putInt("song_type", 6)
                .putLong("song_id", songs.get(1).getId()).putInt("song_pos", 1).commit();
        placeWidget();
        tap(R.id.btn_play);
        // Read by reflection; the player's data source must be Song1's MediaStore content URI and
        // its state STARTED.
        MediaPlayer player = ReflectionHelpers.getField(host.service, "mediaPlayer");
        assertEquals(DataSource.toDataSource(app, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(1).getId())), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals("Song1", text(R.id.song_title));
    }

    @Test
    public void widgetIconsFollowShuffleAndTheRepeatCycle() throws Exception {
        runningQueue(songs());
        placeWidget();
        assertEquals(R.drawable.ic_widget_shuffle, icon(R.id.btn_shuffle));
        tap(R.id.btn_shuffle);
        assertTrue(PlayerState.isShuffleOn);
        assertEquals(R.drawable.ic_widget_shuffle_on, icon(R.id.btn_shuffle));
        // From off, three taps cycle repeat all, repeat one, then off again, and after the last
        // tap both flags are false.
        int[] repeatIcons = {R.drawable.ic_widget_repeat_all, R.drawable.ic_widget_repeat_one, R.drawable.ic_widget_repeat};
        for (int expected : repeatIcons) {
            tap(R.id.btn_repeat);
            assertEquals(expected, icon(R.id.btn_repeat));
        }
        assertFalse(PlayerState.isRepeatAll || PlayerState.isRepeatOne);
    }

    /**
     * Sends every press before advancing the clock 600 ms, so presses close together are handled
     * as one group. The idle then runs work posted by that handling.
     */
    private void pressHeadsetHook(int times) {
        for (int i = 0; i < times; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idle();
    }

    @Test
    public void headsetHookOnePressTogglesTwoPressesSkip() throws Exception {
        runningQueue(songs());
        pressHeadsetHook(1);
        assertFalse(PlayerState.isPaused);
        pressHeadsetHook(1);
        assertTrue(PlayerState.isPaused);
        pressHeadsetHook(2);
        assertFalse(PlayerState.isPaused);
        assertEquals(1, PlayerState.currentIndex);
    }
}
