/*
 * Robolectric tests that drive PlaybackService through startService intents and check its queue
 * rules on the shadow MediaPlayer. queue fills the static PlayerState queue with three songs,
 * playAt sets the index and sends action_play, and send idles after each intent so state settles
 * before the asserts. finishTrack advances the looper 2.5 s, which the tests rely on to end the
 * current track. assertPlaying checks the index, the data source and the started state together.
 * The player and the media session callback, used to simulate headset presses, are reached by
 * reflection.
 */
package com.media.musicplayer;

import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.service.PlaybackService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: PlaybackService through its intent actions, and the rules it plays the queue by. */
public class PlaybackServiceTest extends AppTestCase {

    /**
     * Set in queue(); the tests read the saved settings from it.
     */
    private SharedPreferences prefs;

    private void queue() throws Exception {
        for (int i = 0; i < 3; i++) {
            addSong("Artist", "Album", "Song" + i);
        }
        // The null argument here yields the three songs just added, which sets the queue length to
        // 3.
        PlayerState.queue.addAll(MediaLibrary.getSongs(app, null));
        prefs = MediaUtils.getDefaultPreferences(app);
    }

    private void send(String action) {
        app.startService(new Intent(app, PlaybackService.class).setAction(action));
        idle();
    }

    /** A tap on a song: the index moves and the service is asked to play. */
    private void playAt(int index) {
        PlayerState.currentIndex = index;
        PlayerState.isPaused = false;
        send("action_play");
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        idle();
    }

    private Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField does not search superclasses, so callers name the declaring class
        // explicitly.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private MediaPlayer player() throws Exception {
        return (MediaPlayer) field(PlaybackService.class, host.service, "mediaPlayer");
    }

    private long id(int index) {
        return PlayerState.queue.get(index).getId();
    }

    /** The player holds the song at index and is playing it. */
    private void assertPlaying(int index) throws Exception {
        assertEquals(index, PlayerState.currentIndex);
        // The player must be loaded from the MediaStore content URI for the song id, not from a
        // file path.
        assertEquals(DataSource.toDataSource(app, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(index))), shadowOf(player()).getDataSource());
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertFalse(PlayerState.isPaused);
    }

    private void pressHeadsetHook(int times) throws Exception {
        // MediaSessionCompat keeps its callback in the internal mImpl; getCallback returns it, so
        // key events reach the service directly.
        Object impl = field(MediaSessionCompat.class, field(PlaybackService.class, host.service, "mediaSession"), "mImpl");
        Method getCallback = impl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(impl);
        for (int i = 0; i < times; i++) {
            // Each press is a key-down headset hook; after 600 ms, one press resumes playback and
            // two presses skip to the next song, from 1 to 2.
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idle();
    }

    @Test
    public void servicePlaysTheQueueSavesItAndAnswersTheSystem() throws Exception {
        queue();
        PlayerState.currentListId = 9;
        PlayerState.listType = 6;
        playAt(0);
        assertPlaying(0);
        // Starting a song saves the list id, song id, position and list type.
        assertEquals(9, prefs.getLong("song_list_id", 0));
        assertEquals(id(0), prefs.getLong("song_id", 0));
        assertEquals(0, prefs.getInt("song_pos", -1));
        assertEquals(6, prefs.getInt("song_type", 0));
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        // The foreground notification's first three actions are previous, pause and next, in that
        // order.
        String[] actions = {"action_previous", "action_pause", "action_next"};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
        }

        finishTrack();
        assertPlaying(1);
        // History is newest first and comma-terminated: after track 0 ends and 1 starts, it reads
        // "id1,id0,".
        assertEquals(id(1) + "," + id(0) + ",", prefs.getString("pref_list_history", ""));

        // A becoming-noisy broadcast pauses both the state flag and the player.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(PlayerState.isPaused);
        assertEquals(State.PAUSED, shadowOf(player()).getState());

        pressHeadsetHook(1);
        assertPlaying(1);
        pressHeadsetHook(2);
        assertPlaying(2);
    }

    @Test
    public void nextAndPreviousWrapOnlyWithRepeatAll() throws Exception {
        queue();
        playAt(0);
        // At index 0 with repeat-all off, previous stays on 0; with it on, previous wraps to 2 and
        // next from 2 wraps to 0.
        send("action_previous");
        assertPlaying(0);
        PlayerState.isRepeatAll = true;
        send("action_previous");
        assertPlaying(2);
        send("action_next");
        assertPlaying(0);
        PlayerState.isRepeatAll = false;
        send("action_pause");
        // Next while paused still moves and starts index 1; at index 2 without repeat-all, next
        // stays on 2.
        send("action_next");
        assertPlaying(1);
        send("action_next");
        send("action_next");
        assertPlaying(2);
    }

    @Test
    public void completionFollowsShuffleAndRepeat() throws Exception {
        queue();
        PlayerState.isShuffleOn = true;
        playAt(0);
        Set<Integer> played = new HashSet<>();
        // With shuffle on, three completions visit all three indexes once, and then playback stops
        // paused.
        for (int i = 0; i < 3; i++) {
            assertFalse(PlayerState.isPaused);
            played.add(PlayerState.currentIndex);
            finishTrack();
        }
        assertEquals(3, played.size());
        assertTrue("shuffle without repeat-all stops when the order is used up", PlayerState.isPaused);

        PlayerState.isShuffleOn = false;
        playAt(2);
        finishTrack();
        // Without shuffle or repeat, finishing the last song pauses.
        assertTrue("the last song stops", PlayerState.isPaused);

        PlayerState.isRepeatAll = true;
        PlayerState.isRepeatOne = true;
        // Repeat-one replays index 1 even when repeat-all is also on.
        playAt(1);
        finishTrack();
        assertPlaying(1);
    }

    @Test
    public void destroyedServiceLeavesNoProgressLoopOrTimerBehind() throws Exception {
        queue();
        playAt(0);
        prefs.edit().putInt("pref_time_countdown", 1).commit();
        send("action_time_countdown");
        host.service.onDestroy();
        // 61 s is past the one-minute countdown; the flag is checked after that time to show that
        // destroy leaves it false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(PlaybackService.serviceRunning);
    }

    @Test
    public void historyIsNewestFirstWithoutDuplicatesAndTrimmed() throws Exception {
        queue();
        // The limit is 2 and a stored entry "9"+id0 ends with id0's digits, so entries must match
        // whole. The steps give "id0,9id0,", then "id0,id1," (id0 moved up, 9id0 trimmed), then
        // "id2,id1,".
        prefs.edit().putInt("pref_num_of_song_history", 2).putString("pref_list_history", "9" + id(0) + ",").commit();
        playAt(0);
        assertEquals(id(0) + ",9" + id(0) + ",", prefs.getString("pref_list_history", ""));
        send("action_next");
        send("action_previous");
        assertEquals(id(0) + "," + id(1) + ",", prefs.getString("pref_list_history", ""));
        send("action_next");
        send("action_next");
        assertEquals(id(2) + "," + id(1) + ",", prefs.getString("pref_list_history", ""));
    }
}
