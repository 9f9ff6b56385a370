/*
 * Shows one list of songs, chosen by the fragment arguments: favorites, history, a playlist, one
 * artist's or album's songs, or the whole library. It lets the user play that list or act on one
 * song. initViews builds the adapter over the shared songs list and starts LoadSongsTask, which
 * queries in the background and fills songs on the main thread. Tapping a row goes to playSong,
 * which copies the list into PlayerState's queue, while a row's popup menu records
 * selectedPosition and dispatches actions that all read songs at that position. Queue edits keep
 * PlayerState.queue, currentIndex and shuffleOrder in step, then ask MainActivity to refresh its
 * drag view.
 */
package com.media.musicplayer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.adapter.SongAdapter;
import com.media.musicplayer.playback.PlaybackCommands;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.library.Dialogs;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.library.ToastUtil;
import com.mp3player.equalizer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to toolbar menu clicks to open search, and to PlaylistDialog callbacks to add the
 * selected song to a new or existing playlist.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener, PlaylistDialog.PlaylistDialogListener {
    private RecyclerView songRecyclerView;
    private SongAdapter adapter;
    private List<Song> songs;
    private View emptyView;
    private String title;
    /**
     * Holds the playlist, artist or album id for list types 3, 4 and 5; playSong copies it into
     * PlayerState.currentListId when this list becomes the queue.
     */
    private long songListId;
    private int musicListType = 0;
    /**
     * Stays 0 until LoadSongsTask runs, which sets it to a value from 1 to 6 matching the query it
     * picked.
     */
    private int sourceType = 0;
    private SharedPreferences prefs;
    private View loadingView;
    /**
     * Records the row whose popup was opened last; every popup action indexes songs with it, so it
     * must still point at a valid row when the action runs.
     */
    private int selectedPosition = 0;
    /**
     * Keeps the song across the system delete request so onActivityResult knows which song to
     * remove once the user approves.
     */
    private Song pendingDeleteSong;

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static SongListFragment newInstance(int list, String title, long id) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt("music_list", list);
        args.putString("title", title);
        args.putLong("song_list_id", id);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so type 0 loads all songs and the id
        // is 0.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            songListId = getArguments().getLong("song_list_id");
            musicListType = getArguments().getInt("music_list");
        }

        prefs = MediaUtils.getDefaultPreferences(getActivity());
        // Copies the stored shuffle flag into the shared player state each time the fragment is
        // created.
        PlayerState.isShuffleOn = prefs.getBoolean("pref_shuffle", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Matches by id, replaces only the first match and redraws just that row; nothing happens when
     * no row matches. songs is created in initViews, so this needs the view to exist.
     */
    public void updateSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * List.remove(Object) relies on Song's equals, and the whole list is redrawn afterwards.
     */
    public void removeSongFromAdapter(Song song) {
        songs.remove(song);
        adapter.notifyDataSetChanged();
    }

    protected void initViews(View rootView) {
        emptyView = rootView.findViewById(R.id.text_no_item);
        songRecyclerView = rootView.findViewById(R.id.rv_list_songs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songRecyclerView.setLayoutManager(layoutManager);
        // The adapter receives this same list object, so later clearing, adding and notifying is
        // how it sees new data.
        songs = new ArrayList<>();
        // A plain tap plays the row; the separate item click listener opens the popup menu for it.
        adapter = new SongAdapter(getActivity(), songs, this::playSong);
        adapter.setItemClickListener(this::showPopupMenu);
        songRecyclerView.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loading_layout);
        loadSongs();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code deleteSongFile passes with the system delete request. RESULT_OK
        // means the user approved, and only then is the song taken out of the queue and the list.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                removeSong(pendingDeleteSong);
            }
        }
    }

    private void loadSongs() {
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting in
        // the serial default executor.
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_search) {
            // Search is added over content_layout and pushed on the back stack, so Back returns to
            // this list.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, SearchFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return false;
    }

    @Override
    public void onAddedToExisting(long playlistId, String playlistName, long songId) {
        // Overwriting needs confirmation; on confirm, addSongToPlaylist empties the playlist and
        // then adds the song.
        Dialogs.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> addSongToPlaylist(playlistId, playlistName, songId));
    }

    @Override
    public void onAddedToNew(String playlistName, long songId) {
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {
        @Override
        protected List<Song> doInBackground(Void... voids) {
            // musicListType comes from the "music_list" argument. It selects the query, and
            // sourceType records it so playSong can tell whether the player queue already holds
            // this list. Unknown values fall back to all songs with type 6. A screen closed before
            // the load runs has no context, and the queries then give empty lists.
            switch (musicListType) {
                case 1:
                    sourceType = 1;
                    return MediaLibrary.getFavorites(getContext());
                case 2:
                    sourceType = 2;
                    return MediaLibrary.getHistory(getContext());
                case 3:
                    sourceType = 3;
                    return MediaLibrary.getPlaylistSongs(getContext(), songListId);
                case 4:
                    sourceType = 4;
                    // The id is concatenated into the selection, giving a clause such as
                    // "artist_id = 42".
                    return MediaLibrary.getSongs(getContext(), MediaStore.Audio.Media.ARTIST_ID + " = " + songListId);
                case 5:
                    sourceType = 5;
                    return MediaLibrary.getSongs(getContext(), MediaStore.Audio.Media.ALBUM_ID + " = " + songListId);
                default:
                    sourceType = 6;
                    return MediaLibrary.getSongs(getContext(), null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, showing only the loading view.
            loadingView.setVisibility(View.VISIBLE);
            songRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Song> songEntities) {
            loadingView.setVisibility(View.GONE);

            // A null or empty result shows only the empty text and leaves songs as it was, which
            // is empty on the first load.
            if (songEntities == null || songEntities.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                songRecyclerView.setVisibility(View.VISIBLE);
                // Clearing first makes a reload replace the list rather than append to it.
                songs.clear();
                songs.addAll(songEntities);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void showPopupMenu(View view, int position) {
        // The popup callbacks receive only the MenuItem, so the row is recorded before the menu
        // opens.
        selectedPosition = position;
        PopupMenu popupMenu = new PopupMenu(requireActivity(), view);
        // Android 11 (R) and later inflate a different menu resource from earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            popupMenu.getMenuInflater().inflate(R.menu.popup_song_11, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.popup_song, popupMenu.getMenu());
        }
        popupMenu.setOnMenuItemClickListener(this::onPopupItemSelected);
        popupMenu.show();
    }

    private boolean onPopupItemSelected(MenuItem item) {
        dispatchPopupAction(item);
        // Returns true for every item, including ids that dispatchPopupAction does not handle.
        return true;
    }

    private void dispatchPopupAction(MenuItem item) {
        // Each handled action works on songs.get(selectedPosition); item ids without a case do
        // nothing.
        switch (item.getItemId()) {
            case R.id.popup_song_add_to_queue:
                addToQueue();
                break;
            case R.id.popup_song_add_to_playlist:
                showAddToPlaylist();
                break;
            case R.id.popup_song_play_next:
                playNext();
                break;
            case R.id.popup_song_delete:
                confirmDeleteSong();
                break;
            case R.id.popup_song_details:
                showDetails();
                break;
            case R.id.popup_song_rename:
                startRename();
                break;
            case R.id.popup_song_set_as_ring_tone:
                setAsRingtone();
                break;
            case R.id.popup_song_send:
                shareSong();
                break;
        }
    }

    private void shareSong() {
        MediaUtils.shareAudioFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    private void setAsRingtone() {
        // Before Android 6 (M) writing system settings is not a per-app toggle, so it counts as
        // granted; from M on, Settings.System.canWrite decides.
        boolean systemWritePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getActivity()); // is Permission Granted?
        // Without the permission the dialog only offers the settings page, and the ringtone is not
        // set; the user has to choose the action again after granting.
        if (!systemWritePermission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            MediaUtils.setAsRingtone(requireContext(), songs.get(selectedPosition));
        }
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        // The "package:" URI opens the write-settings page for this app itself.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
        startActivity(intent);
    }

    private void showAddToPlaylist() {
        // The dialog reports the choice back through onAddedToNew or onAddedToExisting on this
        // fragment.
        PlaylistDialog dialog = PlaylistDialog.newInstance(songs.get(selectedPosition).getId(), this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
        // An interstitial ad is shown only when the current millisecond count is even.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    private void addToQueue() {
        Song song = songs.get(selectedPosition);
        int message = R.string.msg_add_to_queue;

        // The playing song is never queued again, and a song already in the queue only gets a
        // message instead of a second entry.
        if (song.getId() == PlayerState.playingSongId) {
            message = R.string.msg_not_add_play_next;
        } else {
            for (int i = 0; i < PlayerState.queue.size(); i++) {
                if (PlayerState.queue.get(i).getId() == song.getId()) {
                    message = R.string.msg_song_in_queue;
                    break;
                }
            }

            if (message == R.string.msg_add_to_queue) {
                // The song goes to the end of the queue and its new index is appended to
                // shuffleOrder so shuffled playback reaches it too; a queue of 4 songs adds index
                // 4.
                PlayerState.queue.add(song);
                PlayerState.shuffleOrder.add(PlayerState.queue.size() - 1);

                ((MainActivity) requireActivity()).refreshDragView();
            }
        }

        ToastUtil.showToastResource(getActivity(), message, Toast.LENGTH_SHORT);
    }

    private void addSongToPlaylist(long playlistId, String playlistName, long songId) {
        // Clearing first leaves the existing playlist holding only this song.
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    private void deleteSongAfterConfirm(Song song) {
        deleteSongFile(song);
    }

    private void confirmDeleteSong() {
        deleteSong(songs.get(selectedPosition));
    }

    private void deleteSong(Song song) {
        // The playing song cannot be deleted; any other song needs confirmation before
        // deleteSongAfterConfirm runs.
        if (PlayerState.playingSongId == song.getId()) {
            ToastUtil.showToastResource(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            Dialogs.showConfirmDialog(getActivity(),
                    getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song),
                    () -> deleteSongAfterConfirm(song));
        }
    }

    private void showDetails() {
        Song song = songs.get(selectedPosition);
        // The details text uses fixed English labels for artist, album and path.
        Dialogs.showMessageDialog(getActivity(), song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    private void playNext() {
        Song song = songs.get(selectedPosition);
        int message = R.string.msg_play_next;

        // The playing song is rejected; otherwise every queued copy of the song is removed before
        // it is placed after the current one.
        if (song.getId() == PlayerState.playingSongId) {
            message = R.string.msg_not_add_play_next;
        } else {
            for (int i = 0; i < PlayerState.queue.size(); i++) {
                if (PlayerState.queue.get(i).getId() == song.getId()) {
                    // Removing an entry before the current one shifts the playing song down by
                    // one, so currentIndex follows it.
                    if (i < PlayerState.currentIndex) {
                        PlayerState.currentIndex--;
                    }
                    // Each removal shrinks the queue by one, so the value equal to the last queue
                    // index is dropped from shuffleOrder first.
                    PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                    PlayerState.queue.remove(i);
                }
            }
            // The song is placed right after the current one. If an earlier copy sat before
            // currentIndex, currentIndex was first moved down by one so it still points at
            // the playing song.
            PlayerState.queue.add(PlayerState.currentIndex + 1, song);
            // Every shuffle index past the current position moves up by one to account for the
            // inserted entry. For example, with currentIndex 2, index 5 becomes 6 and index 2
            // stays 2.
            for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
                Integer index = PlayerState.shuffleOrder.get(i);
                if (index > PlayerState.currentIndex) {
                    PlayerState.shuffleOrder.set(i, index + 1);
                }
            }
            // The new entry's index goes to the front of shuffleOrder so shuffle mode also plays
            // it next; with currentIndex 2, index 3 is placed first.
            PlayerState.shuffleOrder.add(0,PlayerState.currentIndex + 1);
            ((MainActivity) requireActivity()).refreshDragView();
        }

        ToastUtil.showToastResource(getActivity(), message, Toast.LENGTH_SHORT);
    }

    private void startRename() {
        showRenameDialog(songs.get(selectedPosition));
    }

    private void deleteSongFile(Song song) {
        // Set before branching; only the Android 11 and later path needs it, when the result comes
        // back in onActivityResult.
        pendingDeleteSong = song;
        File file = new File(song.getPath());
        if (file.exists()) {
            // Before Android 11 the file is deleted directly and then its media store row removed.
            // A failed delete returns without any toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (file.delete()) {
                    MediaUtils.deleteFromMediaStore(requireContext(), song.getId());
                    removeSong(song);
                }
                return;
            } else {
                List<Uri> trashList = new ArrayList<>();
                // From Android 11 the delete goes through MediaStore.createDeleteRequest on the
                // content URI built from the song id, and the system asks the user. A successful
                // launch returns early, and removal waits for onActivityResult.
                Uri mediaStoreUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
                trashList.add(mediaStoreUri);
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(getActivity().getContentResolver(), trashList);
                try {
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 111, null, 0, 0, 0, null);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // When the file is already gone only the media store row is removed; the song stays in
            // the list and the failure toast still shows.
            MediaUtils.deleteFromMediaStore(requireContext(), song.getId());
        }

        // Reached when the file was missing or the delete request could not be launched.
        ToastUtil.showToastResource(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
    }

    private void removeSong(Song song) {
        // Only the first queue entry with the same id is removed. currentIndex moves down when
        // that entry sat before it, so with currentIndex 3 and a match at 1 it becomes 2 and still
        // names the playing song.
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (song.getId() == PlayerState.queue.get(i).getId()) {
                PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                PlayerState.queue.remove(song);
                if (i < PlayerState.currentIndex) {
                    PlayerState.currentIndex--;
                }
                break;
            }
        }
        ((MainActivity) requireActivity()).refreshDragView();
        songs.remove(song);
        adapter.notifyDataSetChanged();
        // The albums page is refreshed only when this list is nested in HomeFragment.
        Fragment parent = getParentFragment();
        if (parent instanceof HomeFragment) {
            ((HomeFragment) parent).refreshAlbumsPage();
        }
        ToastUtil.showToastResource(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
    }

    private void renameSong(Song song, String name) {
        String srcPath = song.getPath();
        // The extension keeps its dot, for example ".mp3", and a file name without a dot has none.
        // The new name goes in the same folder: "/music/a.mp3" renamed to "b" gives "/music/b.mp3".
        String ext = srcPath.lastIndexOf(".") > srcPath.lastIndexOf("/") ? srcPath.substring(srcPath.lastIndexOf(".")) : "";
        String newPath = srcPath.substring(0, srcPath.lastIndexOf("/")) + "/" + name + ext;
        File srcFile = new File(srcPath);
        File newFile = new File(newPath);
        // renameTo returns false on failure, and then nothing is changed and the failure toast
        // shows. On success the Song object is changed in place, so the entry in songs shows the
        // new title and path, and MediaUtils.renameSongFile receives the kept extension.
        if (srcFile.renameTo(newFile)) {
            song.setTitle(name);
            song.setPath(newPath);
            adapter.notifyItemChanged(selectedPosition);
            MediaUtils.renameSongFile(requireContext(), song, ext);
            // The first queue entry with the same id is replaced by the renamed object so the
            // player uses the new path.
            for (int i = 0; i < PlayerState.queue.size(); i++) {
                if (song.getId() == PlayerState.queue.get(i).getId()) {
                    PlayerState.queue.set(i, song);

                    ((MainActivity) requireActivity()).refreshDragView();
                    break;
                }
            }
            ToastUtil.showToastResource(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
        } else {
            ToastUtil.showToastResource(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
    }

    private void showRenameDialog(Song song) {
        // The song is captured when the dialog opens, and the typed name is passed to renameSong
        // for it.
        Dialogs.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty), s -> renameSong(song, s));
    }

    /**
     * Positions outside the list are ignored. Tapping the playing song while it plays does
     * nothing, and tapping it while paused resumes playback. Tapping any other song replaces the
     * queue with this list and starts at that row.
     */
    private void playSong(int position) {
        if (position < songs.size() && position >= 0) {
            if (songs.get(position).getId() == PlayerState.playingSongId) {
                if (PlayerState.isPaused) {
                    // The queue is rebuilt only when it came from a different list. For example, a
                    // song paused from favorites (type 1) and tapped in the all-songs list (type
                    // 6) rebuilds it.
                    if (PlayerState.listType != sourceType || songListId != PlayerState.currentListId) {
                        PlayerState.queue.clear();
                        PlayerState.queue.addAll(songs);

                        PlayerState.currentListId = songListId;
                        PlayerState.currentIndex = position;
                        PlayerState.playingSongId = songs.get(position).getId();
                        PlayerState.listType = sourceType;

                        PlayerState.shuffleOrder.clear();
                        PlayerState.rebuildShuffleOrder();
                        // After the shuffle order is rebuilt, the current position is removed from
                        // it so shuffle does not pick the playing song again.
                        PlayerState.shuffleOrder.remove(Integer.valueOf(position));

                        ((MainActivity) requireActivity()).refreshDragView();

                        PlayerState.currentListId = songListId;
                        PlayerState.listType = sourceType;

                        // Only this resume path saves the list id, position and type to
                        // preferences.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("song_list_id", PlayerState.currentListId);
                        editor.putInt("song_pos", PlayerState.currentIndex);
                        editor.putInt("song_type", PlayerState.listType);
                        editor.apply();
                    }
                    PlaybackCommands.startPlayback(getActivity());
                }
            } else {
                // A different song replaces the queue and clears isPaused; shuffleOrder is left as
                // it was and nothing is saved to preferences.
                PlayerState.queue.clear();
                PlayerState.queue.addAll(songs);
                PlayerState.currentListId = songListId;
                PlayerState.isPaused = false;
                PlayerState.currentIndex = position;
                PlayerState.playingSongId = songs.get(position).getId();
                PlayerState.listType = sourceType;
                // The tapped row is highlighted before playback starts.
                adapter.notifyPlayingChanged(position);
                PlaybackCommands.startPlayback(getActivity());
            }
        }
    }

    /**
     * Turns shuffle on and saves it, copies the list into the queue and empties shuffleOrder
     * before asking PlaybackCommands to play shuffled with songListId.
     */
    public void shufflePlay() {
        PlayerState.isShuffleOn = true;

        prefs.edit().putBoolean("pref_shuffle", true).apply();
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs);
        PlayerState.shuffleOrder.clear();

        PlaybackCommands.playShuffled(getActivity(), songListId);
    }

    /**
     * Notifies every row whose id matches the playing song, duplicates included; when none match,
     * nothing is redrawn.
     */
    public void highlightPlayingSongs() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.playingSongId) {
                adapter.notifyPlayingChanged(i);
            }
        }
    }

    /**
     * Stops at the first matching row. With no match the whole list is redrawn, which clears a
     * highlight left from an earlier song.
     */
    public void markPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.playingSongId) {
                adapter.notifyPlayingChanged(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
