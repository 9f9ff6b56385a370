/*
 * Exercises the song-row popup on the songs tab and the refusals for blank titles, the playing
 * song and songs already queued. openSongsTab seeds three songs and sets the fields that the other
 * steps use, so each test calls it first. The package-visible static helpers read the latest
 * Robolectric dialog or toast, and SearchTest imports them too. Most steps pick a popup item, then
 * check PlayerState.queue, playlists, files under the test folder, started intents or the ringtone
 * setting.
 */
package com.media.musicplayer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J8: the popup on a row of the songs tab, and the rules its actions keep. */
public class SongActionsTest extends AppTestCase {

    private MainActivity activity;
    private RecyclerView list;
    /**
     * Media ids returned by addSong, used to compare queue and playlist contents by id.
     */
    private long alpha, beta, gamma;

    /**
     * The list field is only usable after the wait confirms all three rows are bound.
     */
    private void openSongsTab() throws IOException {
        alpha = addSong("Ann", "First", "Alpha");
        beta = addSong("Bob", "Second", "Beta");
        gamma = addSong("Cy", "Third", "Gamma");
        activity = launchMain();
        list = activity.findViewById(R.id.rv_list_songs);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    /**
     * Always the most recently shown dialog, so every helper acts on whichever dialog opened last.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drains the main looper after the click so work posted by the positive button finishes before
     * the next assertion.
     */
    static void ok() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Requires the latest dialog to contain edit_text; confirming goes through ok, so the looper
     * is drained too.
     */
    static void type(String text) {
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(text);
        ok();
    }

    /**
     * Keeps list order, so queue and playlist order can be compared as List<Long>.
     */
    static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs) ids.add(song.getId());
        return ids;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void tapRow(int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /**
     * MODE_ALLOWED when true, MODE_ERRORED when false, for this uid and package; the ringtone
     * steps use both to reach each path.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void songPopupActions() throws IOException {
        openSongsTab();
        // alpha is added, gamma is added, then beta is placed next, and the queue ends as [alpha,
        // beta, gamma] with beta between the two.
        popup(list, 0, R.id.popup_song_add_to_queue);
        assertEquals(app.getString(R.string.msg_add_to_queue), toast());
        popup(list, 2, R.id.popup_song_add_to_queue);
        popup(list, 1, R.id.popup_song_play_next);
        idle();
        assertEquals(app.getString(R.string.msg_play_next), toast());
        assertEquals(List.of(alpha, beta, gamma), ids(PlayerState.queue));

        popup(list, 0, R.id.popup_song_details);
        String path = new File(folder.getRoot(), "Ann/First/Alpha.wav").getAbsolutePath();
        assertEquals("Artist: Ann\nAlbum: First\nPath: " + path, message());
        ok();

        // "Road" is created holding alpha, then beta is added by picking the first row of the
        // playlist picker, giving [beta, alpha]. Creating "road", which differs only in case,
        // brings up the overwrite prompt. Confirming it leaves the same playlist id holding only
        // gamma.
        popup(list, 0, R.id.popup_song_add_to_playlist);
        dialog().findViewById(R.id.create_new).performClick();
        type("Road");
        long road = MediaLibrary.getPlaylistId(app, "Road");
        popup(list, 1, R.id.popup_song_add_to_playlist);
        idle();
        ((RecyclerView) dialog().findViewById(R.id.rv_playlist)).getChildAt(0).performClick();
        assertEquals(List.of(beta, alpha), ids(MediaLibrary.getPlaylistSongs(app, road)));
        popup(list, 2, R.id.popup_song_add_to_playlist);
        dialog().findViewById(R.id.create_new).performClick();
        type("road");
        assertEquals(app.getString(R.string.msg_overwrite), message());
        ok();
        assertEquals(List.of(gamma), ids(MediaLibrary.getPlaylistSongs(app, road)));

        // Send starts a chooser whose inner ACTION_SEND intent streams the file through a content
        // URI under the app's provider authority.
        popup(list, 1, R.id.popup_song_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.mp3player.equalizer.musicplayer.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Bob/Second/Beta.wav"));

        // With the app op refused, the ringtone action shows a dialog first, and confirming it
        // opens ACTION_MANAGE_WRITE_SETTINGS for this package. Once allowed, no ok is clicked and
        // the ringtone becomes the song's MediaStore content URI.
        allowWriteSettings(false);
        popup(list, 2, R.id.popup_song_set_as_ring_tone);
        ok();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(true);
        popup(list, 2, R.id.popup_song_set_as_ring_tone);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + gamma,
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        // Rename moves the file to the new title in the same folder and updates the library row's
        // title and path; alpha's old path is gone.
        popup(list, 0, R.id.popup_song_rename);
        type("Omega");
        File renamed = new File(folder.getRoot(), "Ann/First/Omega.wav");
        assertTrue(renamed.exists() && !new File(path).exists());
        Song row = MediaLibrary.getSongs(app, "_id = " + alpha).get(0);
        assertEquals("Omega", row.getTitle());
        assertEquals(renamed.getAbsolutePath(), row.getPath());

        // Delete asks for confirmation and then issues an intent-sender request. The test removes
        // the MediaStore row and the file itself before returning RESULT_OK with the request's
        // code. The app then toasts success, drops the row from the list and takes beta out of the
        // queue, leaving [alpha, gamma].
        popup(list, 1, R.id.popup_song_delete);
        assertEquals(app.getString(R.string.msg_confirm_delete_song), message());
        ok();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{"" + beta});
        assertTrue(new File(folder.getRoot(), "Bob/Second/Beta.wav").delete());
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals(app.getString(R.string.msg_delete_song_success), toast());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(List.of(alpha, gamma), ids(PlayerState.queue));
    }

    @Test
    public void blankSongNameIsRefused() throws IOException {
        openSongsTab();
        popup(list, 0, R.id.popup_song_rename);
        type("   ");
        assertEquals(app.getString(R.string.msg_song_title_empty), toast());
        assertTrue(new File(folder.getRoot(), "Ann/First/Alpha.wav").exists());
    }

    @Test
    public void playingSongIsRefused() throws IOException {
        openSongsTab();
        tapRow(0);
        popup(list, 0, R.id.popup_song_delete);
        assertEquals(app.getString(R.string.msg_delete_playing_song), toast());
        popup(list, 0, R.id.popup_song_play_next);
        assertEquals(app.getString(R.string.msg_not_add_play_next), toast());
        popup(list, 0, R.id.popup_song_add_to_queue);
        assertEquals(app.getString(R.string.msg_not_add_play_next), toast());
        assertEquals(List.of(alpha, beta, gamma), ids(PlayerState.queue));
        assertTrue(new File(folder.getRoot(), "Ann/First/Alpha.wav").exists());
    }

    @Test
    public void queuedSongsAreNotAddedTwice() throws IOException {
        openSongsTab();
        tapRow(0);
        popup(list, 1, R.id.popup_song_add_to_queue);
        assertEquals(app.getString(R.string.msg_song_in_queue), toast());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        RecyclerView albums = activity.findViewById(R.id.recycler_view);
        waitFor(() -> albums.getAdapter().getItemCount() == 3);
        popup(albums, 0, R.id.popup_add_to_queue);
        waitFor(() -> app.getString(R.string.msg_songs_in_queue).equals(toast()));
        assertEquals(3, PlayerState.queue.size());
    }
}
