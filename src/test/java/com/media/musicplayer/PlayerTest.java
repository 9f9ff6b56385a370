/*
 * Robolectric tests for the now-playing panel in MainActivity and for the sleep timer dialog.
 * start fills PlayerState's queue with no song chosen and launches the main screen, which takes
 * the first song; click presses views inside the dragView panel and idles. Results are read from
 * PlayerState, from saved preferences, and from the resource id a button's drawable was created
 * from, via icon. Progress and timer checks advance the main looper's clock so periodic updates
 * and the countdown run.
 */
package com.media.musicplayer;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.sliding.panel.SlidingPanelLayout;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.host.MediaHost;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.ui.PlaybackFragment;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 the now-playing panel (mini bar, expanded player, queue page), J11 the sleep timer. */
public class PlayerTest extends AppTestCase {

    private MainActivity main;
    private SharedPreferences prefs;

    /** The queue holds the songs, none chosen yet: the panel picks the first and readies the player. */
    private void start(int songs) throws Exception {
        for (int i = 0; i < songs; i++) {
            addSong("Artist", "Album", "Song" + i);
        }
        PlayerState.queue.addAll(MediaLibrary.getSongs(app, null));
        prefs = MediaUtils.getDefaultPreferences(app);
        main = launchMain();
    }

    private void click(int id) {
        // The lookup is limited to the dragView panel so that clicks reach the player controls.
        main.findViewById(R.id.dragView).findViewById(id).performClick();
        idle();
    }

    private int icon(int id) {
        // Compares icons by the resource id they were created from, not by the drawable instance.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private long playing() {
        return PlayerState.queue.get(PlayerState.currentIndex).getId();
    }

    @Test
    public void nowPlayingControlsDriveTheService() throws Exception {
        start(3);
        TextView title = main.findViewById(R.id.playback_song_title);
        // Before anything plays, the panel already shows the first queued song.
        assertEquals("Song0", title.getText().toString());

        click(R.id.ll_playback_control);
        SlidingPanelLayout panel = main.findViewById(R.id.sliding_layout);
        assertEquals(SlidingPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        click(R.id.btn_play_pause);
        assertFalse(PlayerState.isPaused);
        assertEquals(PlayerState.playingSongId, playing());
        ProgressBar progress = main.findViewById(R.id.song_progress_normal);
        // 1.1 s of playback moves the mini progress bar to 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(50, progress.getProgress());

        click(R.id.btn_next_song);
        assertEquals(1, PlayerState.currentIndex);
        assertEquals("Song1", title.getText().toString());
        click(R.id.btn_pre_song);
        assertEquals(0, PlayerState.currentIndex);

        // The playback page is the pager child tagged for index 0.
        PlaybackFragment page = (PlaybackFragment) main.getSupportFragmentManager().findFragmentById(R.id.dragView)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        SeekBar seek = main.findViewById(R.id.seek_bar_duration);
        // After previous, progress is back at 0; the seek bar is then moved to 50.
        assertEquals(0, progress.getProgress());
        seek.setProgress(50);
        // setProgress alone fires only onProgressChanged, so the stop-tracking callback is called
        // directly to seek; the progress bar follows to 50.
        page.onStopTrackingTouch(seek);
        idle();
        assertEquals(50, progress.getProgress());

        click(R.id.btn_shuffle);
        assertTrue(PlayerState.isShuffleOn);
        assertEquals(R.drawable.ic_shuffle, icon(R.id.btn_shuffle));

        click(R.id.btn_play_pause);
        assertTrue(PlayerState.isPaused);

        // The queue page lists all three songs, and only the current song's row, index 0, shows
        // ic_selected.
        RecyclerView list = main.findViewById(R.id.rv_list_songs);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_selected).getVisibility());
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(2)
                .findViewById(R.id.ic_selected).getVisibility());
    }

    @Test
    public void repeatCyclesOffAllOneOffWithIcons() throws Exception {
        start(2);
        // Presses step repeat off, then all, then one, then off; flags holds isRepeatAll and
        // isRepeatOne for each step, and both are saved to prefs.
        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_non_repeat};
        boolean[][] flags = {{true, false}, {true, true}, {false, false}};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_repeat);
            assertEquals(icons[i], icon(R.id.btn_repeat));
            assertEquals(flags[i][0], PlayerState.isRepeatAll);
            assertEquals(flags[i][1], PlayerState.isRepeatOne);
            assertEquals(flags[i][0], prefs.getBoolean("pref_repeat_all", false));
            assertEquals(flags[i][1], prefs.getBoolean("pref_repeat_one", false));
        }
    }

    @Test
    public void likeTogglesTheSongInFavorites() throws Exception {
        start(2);
        click(R.id.btn_like);
        // Favorites are comma-terminated ids: liking appends the current id, and liking again
        // removes it.
        assertEquals(playing() + ",", prefs.getString("pref_list_favorites", ""));
        assertEquals(R.drawable.ic_favorite_enable, icon(R.id.btn_like));
        long first = playing();
        click(R.id.btn_next_song);
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.btn_like));
        click(R.id.btn_like);
        assertEquals(first + "," + playing() + ",", prefs.getString("pref_list_favorites", ""));
        click(R.id.btn_like);
        assertEquals(first + ",", prefs.getString("pref_list_favorites", ""));
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.btn_like));

        // "9" plus the current id ends with that id's digits; the button must still show unliked,
        // and liking appends rather than counting it as present.
        String other = "9" + playing() + ",";
        prefs.edit().putString("pref_list_favorites", other).commit();
        // Stepping back and forward reloads the like icon from the stored list.
        click(R.id.btn_pre_song);
        click(R.id.btn_next_song);
        assertEquals(R.drawable.ic_favorite_border, icon(R.id.btn_like));
        click(R.id.btn_like);
        assertEquals(other + playing() + ",", prefs.getString("pref_list_favorites", ""));
    }

    @Test
    public void sleepTimerStopsPlaybackAndClearsItsPrefs() throws Exception {
        // A longer song is written with writeWav and registered; start(0) adds nothing more, so
        // the queue holds just this song.
        MediaHost.addSong(app, MediaHost.writeWav(new File(folder.getRoot(), "A/B/Long.wav"), 90), "A", "B");
        start(0);
        click(R.id.btn_play_pause_playback);
        assertFalse(PlayerState.isPaused);
        main.findViewById(R.id.nav_timer).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar minutes = dialog.findViewById(R.id.seek_bar_timer);
        SwitchCompat enable = dialog.findViewById(R.id.btn_enable_timer);
        // Six remove-one presses reach 0, which disables the enable switch; one add-one enables it
        // again.
        assertEquals(180, minutes.getMax());
        for (int i = 0; i < 6; i++) {
            dialog.findViewById(R.id.btn_remove_one).performClick();
        }
        assertEquals(0, minutes.getProgress());
        assertFalse(enable.isEnabled());
        dialog.findViewById(R.id.btn_add_one).performClick();
        assertTrue(enable.isEnabled());
        enable.performClick();
        idle();
        assertTrue(prefs.getBoolean("pref_enable_timer", false));
        assertEquals(1, prefs.getInt("pref_time_countdown", 0));

        // 61 s passes the one-minute countdown: playback pauses, and both timer prefs are reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle();
        assertTrue(PlayerState.isPaused);
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
        assertEquals(0, prefs.getInt("pref_time_countdown", -1));
    }
}
