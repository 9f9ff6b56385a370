/*
 * Drives the search screen end to end. Songs are added, the main activity is launched, search is
 * opened from the toolbar and queries are typed into the SearchView; the test then checks the
 * filtered list, its row popup actions, back navigation and tapping a result. It borrows the
 * dialog, message, ok, type and ids helpers statically from SongActionsTest. The state it inspects
 * is PlayerState.queue, the playlists, the system ringtone setting and the default preferences.
 */
package com.media.musicplayer;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.ui.HomeFragment;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.sliding.panel.SlidingPanelLayout;

import static com.media.musicplayer.SongActionsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J7: the search screen opened from the home toolbar. */
public class SearchTest extends AppTestCase {

    /**
     * Set by the test before openSearch runs, because openSearch reads it; launchMain must come
     * first.
     */
    private MainActivity activity;

    /**
     * Opens search, waits until the unfiltered list shows all songs, then sets the query without
     * submitting it (false) and idles so the filtered result is in place before the list is
     * returned.
     */
    private RecyclerView openSearch(String query) {
        activity.findViewById(R.id.btn_search).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Expects exactly three songs in the library, so a test that seeds a different count stops
        // here.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        ((SearchView) activity.findViewById(R.id.search)).setQuery(query, false);
        idle();
        return list;
    }

    @Test
    public void searchFiltersPlaysAndCloses() throws IOException {
        long anthem = addSong("Ann", "First", "Rock Anthem");
        long moon = addSong("Bob", "Second", "Blue Moon");
        long rocket = addSong("Cy", "Third", "Rocket");
        activity = launchMain();
        // "zzz" matches none of the three titles, so the list is empty and the no-item text is
        // shown instead.
        RecyclerView list = openSearch("zzz");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_item).getVisibility());
        ((SearchView) activity.findViewById(R.id.search)).setQuery("", false);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_item).getVisibility());
        ((SearchView) activity.findViewById(R.id.search)).setQuery("ROCK", false);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());

        popup(list, 0, R.id.popup_song_details);
        String path = new File(folder.getRoot(), "Ann/First/Rock Anthem.wav").getAbsolutePath();
        assertEquals("Artist: Ann\nAlbum: First\nPath: " + path, message());
        ok();
        // Rocket is queued first, then Rock Anthem is placed next; the idle lets play-next finish
        // before the queue is read as [rocket, anthem].
        popup(list, 1, R.id.popup_song_add_to_queue);
        popup(list, 0, R.id.popup_song_play_next);
        idle();
        assertEquals(List.of(rocket, anthem), ids(PlayerState.queue));
        // Creating "Mix" from the add-to-playlist dialog puts the row's song into the new
        // playlist, so it holds only anthem.
        popup(list, 0, R.id.popup_song_add_to_playlist);
        dialog().findViewById(R.id.create_new).performClick();
        type("Mix");
        assertEquals(List.of(anthem), ids(MediaLibrary.getPlaylistSongs(app, MediaLibrary.getPlaylistId(app, "Mix"))));
        popup(list, 1, R.id.popup_song_send);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Cy/Third/Rocket.wav"));
        popup(list, 0, R.id.popup_song_set_as_ring_tone);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + anthem,
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        // Back from search leaves HomeFragment in the content layout.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof HomeFragment);

        // "moon" leaves one row, Blue Moon. Tapping it makes the queue that song alone, writes the
        // history pref as its id plus a trailing comma, expands the player panel and keeps home in
        // the content layout.
        list = openSearch("moon");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(List.of(moon), ids(PlayerState.queue));
        assertEquals(moon + ",", MediaUtils.getDefaultPreferences(app).getString("pref_list_history", ""));
        assertEquals(SlidingPanelLayout.PanelState.EXPANDED,
                ((SlidingPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof HomeFragment);
    }
}
