/*
 * Robolectric tests for the home screen's pager tabs, reached by index: 0 songs, 1 albums, 2
 * artists, 3 playlists and 4 favorites. A test adds songs with the inherited addSong and launches
 * the main activity. It then selects a page, waits until the RecyclerView has bound every expected
 * row, and clicks rows or picks items from their popup menus. Results are read from the static
 * PlayerState (queue, index, list type, shuffle flag) and from MediaLibrary. Detail screens opened
 * from a row are left through leaveDetail, which checks that home is back and that no
 * SongListFragment remains.
 */
package com.media.musicplayer;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.host.MediaHost;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.ui.HomeFragment;
import com.media.musicplayer.ui.SongListFragment;
import com.mp3player.equalizer.musicplayer.R;

import app.sliding.panel.SlidingPanelLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTabsTest extends AppTestCase {

    /**
     * Set by each test before the helpers run; page, list, leaveDetail and the row lookups all
     * read it.
     */
    private MainActivity main;

    /**
     * Selects the tab without a scroll animation and returns its fragment, using the tag
     * FragmentPagerAdapter gives its pages: "android:switcher:", the pager id, ":" and the index.
     */
    private Fragment page(int index) {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        ((ViewPager) home.getView().findViewById(R.id.view_pager)).setCurrentItem(index, false);
        idle();
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** fragment null: the detail screen shown. */
    private RecyclerView list(Fragment fragment, int id, int count) {
        idle();
        // With a null fragment, the list comes from the fragment in layout_list_song inside the
        // content fragment, which is where a detail screen places its song list.
        RecyclerView rv = (fragment != null ? fragment : main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().findFragmentById(R.id.layout_list_song)).getView().findViewById(id);
        // Polls until the adapter reports exactly count items and the last position has a bound
        // view holder, so the position-based row lookups that follow don't get null.
        waitFor(() -> rv.getAdapter().getItemCount() == count && rv.findViewHolderForAdapterPosition(count - 1) != null);
        return rv;
    }

    /** Back from a detail screen to home: no song list of the detail is left behind. */
    private void leaveDetail() {
        // The panel is collapsed first so that the back press which follows is aimed at the detail
        // screen.
        main.setPanelState(SlidingPanelLayout.PanelState.COLLAPSED);
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof HomeFragment);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof SongListFragment);
        }
    }

    private View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    /**
     * Scans rows from position 0 until the text in view id equals title; a row with that title
     * must already be bound, because the scan has no upper bound.
     */
    private View row(RecyclerView rv, int id, String title) {
        int i = 0;
        while (!text(rv, i, id).equals(title)) {
            i++;
        }
        return row(rv, i);
    }

    /**
     * Queue ids in order, to compare with the ids addSong returned.
     */
    private List<Long> queueIds() {
        return PlayerState.queue.stream().map(Song::getId).collect(Collectors.toList());
    }

    @Test
    public void songsTabListsExistingSortedTapPlaysFromThere() throws Exception {
        long c = addSong("Ann", "Red", "Cello");
        // Ghost.wav is registered through MediaHost directly, and the expected count of 3 below
        // shows that it is left out of the list.
        MediaHost.addSong(app, new File(folder.getRoot(), "Ghost.wav"), "Ann", "Red");
        long a = addSong("Ann", "Red", "apple");
        long b = addSong("Ann", "Red", "Banjo");
        // The sort settings are written before launch so the list reads them when it starts. The
        // rows come out as Cello, apple, Banjo, the order of addition, which puts apple at
        // position 1.
        MediaUtils.getDefaultPreferences(app).edit().putInt("pref_sort_by", 1).putInt("pref_sort_order", 0).commit();
        main = launchMain();
        RecyclerView rv = list(page(0), R.id.rv_list_songs, 3);
        assertEquals("apple", text(rv, 1, R.id.song_title));

        // Tapping position 1 queues the listed order [c, a, b], sets index 1 and plays a.
        row(rv, 1).performClick();
        idle();
        assertEquals(Arrays.asList(c, a, b), queueIds());
        assertEquals(1, PlayerState.currentIndex);
        assertEquals(a, PlayerState.playingSongId);
        assertEquals(6, PlayerState.listType);
        assertFalse("playing", PlayerState.isPaused);
    }

    @Test
    public void emptyLibraryShowsNoItemText() {
        main = launchMain();
        // With no songs, tabs 0 and 4 both show the no-item text.
        for (int index : new int[]{0, 4}) {
            View view = page(index).getView();
            waitFor(() -> view.findViewById(R.id.text_no_item).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void albumsGridOpensAlbumAndPopupQueuesAndPlays() throws Exception {
        long r1 = addSong("Ann", "Red", "r1");
        long r2 = addSong("Ann", "Red", "r2");
        long b1 = addSong("Bob", "Blue", "b1");
        long g1 = addSong("Cy", "Gold", "g1");
        main = launchMain();
        // Four songs give three albums, because Red holds two.
        RecyclerView rv = list(page(1), R.id.recycler_view, 3);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);

        // Shuffle-play of Red queues its two songs in any order, hence containsAll; the queue
        // changes land later, so waitFor polls.
        popup(row(rv, R.id.album_title, "Red"), R.id.popup_play_shuffle);
        waitFor(() -> PlayerState.queue.size() == 2 && !PlayerState.isPaused);
        assertTrue(queueIds().containsAll(Arrays.asList(r1, r2)));
        assertEquals(5, PlayerState.listType);
        assertTrue(PlayerState.isShuffleOn);
        // Play-next puts Blue's one song right after the current index, while add-to-queue appends
        // Gold's at the end, position 3 of 4.
        popup(row(rv, R.id.album_title, "Blue"), R.id.popup_play_next);
        waitFor(() -> PlayerState.queue.size() == 3);
        assertEquals(b1, PlayerState.queue.get(PlayerState.currentIndex + 1).getId());
        popup(row(rv, R.id.album_title, "Gold"), R.id.popup_add_to_queue);
        waitFor(() -> PlayerState.queue.size() == 4);
        assertEquals(g1, PlayerState.queue.get(3).getId());

        row(rv, R.id.album_title, "Red").performClick();
        // The Red detail lists its two songs with r2 at position 1.
        RecyclerView songs = list(null, R.id.rv_list_songs, 2);
        assertEquals("r2", text(songs, 1, R.id.song_title));
        leaveDetail();
    }

    @Test
    public void artistsOpenArtistAndPopupPlays() throws Exception {
        long r1 = addSong("Ann", "Red", "r1");
        long g1 = addSong("Ann", "Gold", "g1");
        addSong("Bob", "Blue", "b1");
        main = launchMain();
        // Two artists: Ann with songs on two albums, and Bob.
        RecyclerView rv = list(page(2), R.id.recycler_view, 2);

        popup(row(rv, R.id.artist_title, "Ann"), R.id.popup_play_shuffle);
        waitFor(() -> PlayerState.queue.size() == 2 && !PlayerState.isPaused);
        assertTrue(queueIds().containsAll(Arrays.asList(r1, g1)));
        assertEquals(4, PlayerState.listType);

        row(rv, R.id.artist_title, "Ann").performClick();
        RecyclerView songs = list(null, R.id.rv_list_songs, 2);
        // In Ann's detail, g1 comes first although r1 was added first.
        assertEquals("g1", text(songs, 0, R.id.song_title));
        leaveDetail();
    }

    @Test
    public void artistTaskEndingAfterTheAppClosedIsDropped() throws Exception {
        addSong("Ann", "Red", "r1");
        main = launchMain();
        RecyclerView rv = list(page(2), R.id.recycler_view, 1);
        List<Runnable> pending = new ArrayList<>();
        // AsyncTask work is collected in pending instead of run, so the popup's task can finish
        // after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        popup(row(rv, R.id.artist_title, "Ann"), R.id.popup_add_to_queue);
        mainController.pause().stop().destroy();
        // The held work runs only after the destroy; the idle that follows delivers its result,
        // and the queue staying empty shows that a result arriving after the close is dropped.
        pending.forEach(Runnable::run);
        // The default executor is restored before idling so later work runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        idle();
        assertTrue(PlayerState.queue.isEmpty());
    }

    /** Playlists Road (s1, s2) and Gym (s3); the tab listing them. */
    private RecyclerView playlists(long s1, long s2) throws Exception {
        // Road gets s1 and s2, and Gym gets s3, which is created here, so the tab should list
        // exactly two rows.
        MediaLibrary.addSongToPlaylist(app, "Road", s1);
        MediaLibrary.addSongToPlaylist(app, "Road", s2);
        MediaLibrary.addSongToPlaylist(app, "Gym", addSong("Ann", "Red", "s3"));
        main = launchMain();
        return list(page(3), R.id.recycler_view, 2);
    }

    @Test
    public void playlistsOpenPlaylistAndPopupPlays() throws Exception {
        long s1 = addSong("Ann", "Red", "s1");
        long s2 = addSong("Ann", "Red", "s2");
        RecyclerView rv = playlists(s1, s2);

        popup(row(rv, R.id.playlist_title, "Road"), R.id.popup_play_shuffle);
        waitFor(() -> PlayerState.queue.size() == 2 && !PlayerState.isPaused);
        assertTrue(queueIds().containsAll(Arrays.asList(s1, s2)));
        assertEquals(3, PlayerState.listType);

        // Playlists open through the item_playlist view inside the row, while album and artist
        // rows are clicked whole.
        row(rv, R.id.playlist_title, "Road").findViewById(R.id.item_playlist).performClick();
        RecyclerView songs = list(null, R.id.rv_list_songs, 2);
        // The Road detail lists s2 ahead of s1.
        assertEquals("s2", text(songs, 0, R.id.song_title));
        leaveDetail();
    }

    /**
     * Fills edit_text only for a non-null input; null suits confirmation dialogs, which just need
     * the positive button.
     */
    private void answer(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(input);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void playlistRenameRefusesBlankAndDeleteAsksFirst() throws Exception {
        RecyclerView rv = playlists(addSong("Ann", "Red", "s1"), addSong("Ann", "Red", "s2"));
        long road = MediaLibrary.getPlaylistId(app, "Road");

        popup(row(rv, R.id.playlist_title, "Road"), R.id.popup_rename);
        // A whitespace-only name is refused with a toast, and the playlist keeps its id under
        // "Road".
        answer("  ");
        assertEquals(app.getString(R.string.msg_song_title_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(road, MediaLibrary.getPlaylistId(app, "Road"));
        popup(row(rv, R.id.playlist_title, "Road"), R.id.popup_rename);
        // Renaming keeps the same id under the new name, and the list row shows it.
        answer("Trip");
        assertEquals(road, MediaLibrary.getPlaylistId(app, "Trip"));
        assertNotNull(row(rv, R.id.playlist_title, "Trip"));

        popup(row(rv, R.id.playlist_title, "Gym"), R.id.popup_delete);
        // Delete asks first: the count is still 2 until the dialog is confirmed.
        assertEquals(2, MediaLibrary.getPlaylists(app).size());
        answer(null);
        assertEquals(1, MediaLibrary.getPlaylists(app).size());
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void favoritesTabListsLikedSongs() throws Exception {
        long a = addSong("Ann", "Red", "a");
        addSong("Ann", "Red", "b");
        long c = addSong("Ann", "Red", "c");
        // Favorites are stored as comma-terminated ids with c before a, yet the tab lists a first,
        // so the stored order does not set the row order.
        MediaUtils.getDefaultPreferences(app).edit().putString("pref_list_favorites", c + "," + a + ",").commit();
        main = launchMain();
        RecyclerView rv = list(page(4), R.id.rv_list_songs, 2);
        assertEquals("a", text(rv, 0, R.id.song_title));
        assertEquals("c", text(rv, 1, R.id.song_title));
    }
}
