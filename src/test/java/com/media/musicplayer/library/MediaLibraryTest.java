/*
 * Tests MediaLibrary rules directly against the Robolectric MediaStore. It covers song sorting
 * from preferences, adding to the queue and play-next together with the shuffle order, restoring
 * the queue from saved preferences, trimming history, and playlists matched by name. Tests set
 * PlayerState fields by hand before each call, then compare ids, sets or the latest toast. The
 * small helpers read the default preferences, all song titles, single songs by id and the last
 * toast.
 */
package com.media.musicplayer.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.media.musicplayer.AppTestCase;
import com.media.musicplayer.model.Playlist;
import com.media.musicplayer.model.Song;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class MediaLibraryTest extends AppTestCase {

    private SharedPreferences prefs() {
        return MediaUtils.getDefaultPreferences(app);
    }

    private List<String> titles() {
        List<String> t = new ArrayList<>();
        for (Song s : MediaLibrary.getSongs(app, null)) t.add(s.getTitle());
        return t;
    }

    /**
     * Looks up each id in argument order, so the result order matches the call.
     */
    private List<Song> songs(long... ids) {
        List<Song> list = new ArrayList<>();
        for (long id : ids) list.add(MediaLibrary.getSong(app, id));
        return list;
    }

    private void toast(int resId) {
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songsFollowSortPrefsAndSkipMissingFiles() throws Exception {
        // Titles are added as B, a, c. The default sort gives a, B, c, so title order ignores
        // case, and order 1 reverses it.
        addSong("x", "y", "B");
        addSong("x", "y", "a");
        addSong("x", "y", "c");
        assertEquals(Arrays.asList("a", "B", "c"), titles());
        prefs().edit().putInt("pref_sort_order", 1).commit();
        assertEquals(Arrays.asList("c", "B", "a"), titles());
        // Sort field 1 ascending gives B, a, c, the order the songs were added; descending
        // reverses that.
        prefs().edit().putInt("pref_sort_by", 1).putInt("pref_sort_order", 0).commit();
        assertEquals(Arrays.asList("B", "a", "c"), titles());
        prefs().edit().putInt("pref_sort_order", 1).commit();
        assertEquals(Arrays.asList("c", "a", "B"), titles());
        // Deleting only the file of "a" drops it from the list, even though its MediaStore row was
        // not removed.
        assertTrue(new File(folder.getRoot(), "x/y/a.wav").delete());
        assertEquals(Arrays.asList("c", "B"), titles());
    }

    @Test
    public void addToQueueSkipsDuplicatesAndExtendsShuffleOrder() throws Exception {
        // The queue holds a, so adding a, b, c appends only b and c (size 3), and the shuffle
        // order gains their positions 1 and 2.
        long a = addSong("x", "y", "a"), b = addSong("x", "y", "b"), c = addSong("x", "y", "c");
        Activity main = launchMain();
        PlayerState.queue.clear();
        PlayerState.shuffleOrder.clear();
        PlayerState.queue.addAll(songs(a));
        MediaLibrary.addToQueue(main, songs(a, b, c));
        assertEquals(3, PlayerState.queue.size());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(PlayerState.shuffleOrder));
        toast(R.string.msg_add_to_queue);
        // Adding b again adds nothing and toasts that the songs are queued; an empty list toasts
        // song_list_empty instead.
        MediaLibrary.addToQueue(main, songs(b));
        assertEquals(3, PlayerState.queue.size());
        toast(R.string.msg_songs_in_queue);
        MediaLibrary.addToQueue(main, new ArrayList<>());
        toast(R.string.song_list_empty);
    }

    @Test
    public void playNextPutsSongsAfterCurrent() throws Exception {
        long a = addSong("x", "y", "a"), b = addSong("x", "y", "b"), c = addSong("x", "y", "c");
        long d = addSong("x", "y", "d"), e = addSong("x", "y", "e");
        Activity main = launchMain();
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs(a, b, c, d));
        PlayerState.currentIndex = 2;
        PlayerState.playingSongId = c;
        PlayerState.isShuffleOn = true;
        PlayerState.rebuildShuffleOrder();
        // Queue [a, b, c, d] with c playing at 2. c is skipped, and a leaves index 0, so c moves
        // to index 1. Then e and a are inserted after c in the given order, giving [b, c, e, a,
        // d].
        MediaLibrary.playNext(main, songs(a, e, c));
        List<Long> ids = new ArrayList<>();
        for (Song s : PlayerState.queue) ids.add(s.getId());
        assertEquals(Arrays.asList(b, c, e, a, d), ids);
        assertEquals(1, PlayerState.currentIndex);
        // The new positions 2 and 3 must be among the first three shuffle entries, and the order
        // holds four entries.
        assertTrue(PlayerState.shuffleOrder.subList(0, 3).containsAll(Arrays.asList(2, 3)));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(PlayerState.shuffleOrder));
        toast(R.string.msg_play_next);

        // Queue [a, b] with a playing: playNext(b, a) skips a and leaves b right after it, so the
        // queue is unchanged and the shuffle order is [1].
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs(a, b));
        PlayerState.currentIndex = 0;
        PlayerState.playingSongId = a;
        PlayerState.rebuildShuffleOrder();
        MediaLibrary.playNext(main, songs(b, a));
        ids.clear();
        for (Song s : PlayerState.queue) ids.add(s.getId());
        assertEquals(Arrays.asList(a, b), ids);
        assertEquals(Arrays.asList(1), PlayerState.shuffleOrder);
    }

    @Test
    public void restoreQueueResumesTheSavedSongWhereverItIsNow() throws Exception {
        // Runs before any song or saved pref exists, so restore reports false.
        assertFalse(MediaLibrary.restoreQueue(app));
        addSong("x", "y", "a");
        long b = addSong("x", "y", "b");
        // Read back as the first song in sort order, because the fallback case below expects the
        // first song.
        long a = MediaLibrary.getSongs(app, null).get(0).getId();
        prefs().edit().putLong("song_list_id", 1).putInt("song_type", 6)
                .putLong("song_id", b).putInt("song_pos", 1).commit();
        // Saved positions 1, 0 and 5 (past the end) all resolve to b at index 1, so the saved song
        // id decides over the position.
        for (int pos : new int[]{1, 0, 5}) {
            PlayerState.queue.clear();
            prefs().edit().putInt("song_pos", pos).commit();
            assertTrue(MediaLibrary.restoreQueue(app));
            assertEquals(2, PlayerState.queue.size());
            assertEquals(1, PlayerState.currentIndex);
            assertEquals(b, PlayerState.playingSongId);
        }
        PlayerState.queue.clear();
        // An id not in the library makes restore fall back to index 0 and the first song, a.
        prefs().edit().putLong("song_id", 999).commit();
        assertTrue(MediaLibrary.restoreQueue(app));
        assertEquals(0, PlayerState.currentIndex);
        assertEquals(a, PlayerState.playingSongId);
    }

    @Test
    public void historyKeepsSavedOrderAndIsTrimmed() throws Exception {
        long a = addSong("x", "y", "a"), b = addSong("x", "y", "b"), c = addSong("x", "y", "c");
        // Stored as ids each followed by a comma, kept in saved order. With a limit of 2, reading
        // returns c then a and rewrites the pref without b.
        prefs().edit().putString("pref_list_history", c + "," + a + "," + b + ",")
                .putInt("pref_num_of_song_history", 2).commit();
        List<Song> history = MediaLibrary.getHistory(app);
        assertEquals(2, history.size());
        assertEquals(c, history.get(0).getId());
        assertEquals(a, history.get(1).getId());
        assertEquals(c + "," + a + ",", prefs().getString("pref_list_history", ""));
    }

    @Test
    public void playlistsAreMatchedByNameWithoutDuplicateMembers() throws Exception {
        long a = addSong("x", "y", "a"), b = addSong("x", "y", "b");
        // "rock" adds to the existing "Rock" playlist, so names match ignoring case. "ROCK" with a
        // again returns false and toasts, and id 0 is refused too.
        assertTrue(MediaLibrary.addSongToPlaylist(app, "Rock", a));
        assertTrue(MediaLibrary.addSongToPlaylist(app, "rock", b));
        assertFalse(MediaLibrary.addSongToPlaylist(app, "ROCK", a));
        toast(R.string.song_available_in_playlist);
        assertFalse(MediaLibrary.addSongToPlaylist(app, "Rock", 0));
        // One playlist remains, keeping its first spelling, with two members at play orders 0 and
        // 1.
        List<Playlist> lists = MediaLibrary.getPlaylists(app);
        assertEquals(1, lists.size());
        assertEquals("Rock", lists.get(0).getTitle());
        assertEquals(2, lists.get(0).getSongCount());
        long id = lists.get(0).getId();
        List<Integer> order = new ArrayList<>();
        try (Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (members.moveToNext()) order.add(members.getInt(0));
        }
        assertEquals(Arrays.asList(0, 1), order);
        // Rename and delete each report one row changed, and lookup by "jazz" finds the renamed
        // list.
        assertEquals(1, MediaLibrary.renamePlaylist(app, id, "Jazz"));
        assertEquals(id, MediaLibrary.getPlaylistId(app, "jazz"));
        assertEquals(1, MediaLibrary.deletePlaylist(app, id));
        assertTrue(MediaLibrary.getPlaylists(app).isEmpty());
    }
}
