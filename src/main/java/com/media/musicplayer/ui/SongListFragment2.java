/*
 * Shows the live playback queue as a song list, with a popup menu per song for adding to a
 * playlist, deleting, showing details, renaming, sharing and setting as ringtone. The adapter is
 * built on PlayerState.queue itself. Deleting or renaming a file therefore edits that shared
 * queue, and deletion also updates PlayerState.shuffleOrder and currentIndex, before MainActivity
 * is told to refresh its song view. Tapping a song starts or resumes playback through
 * PlaybackCommands. As a PlaylistDialog listener it writes the chosen song into a new playlist or,
 * after confirmation, overwrites an existing one.
 */
package com.media.musicplayer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.adapter.SongAdapter;
import com.media.musicplayer.library.Dialogs;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.library.ToastUtil;
import com.media.musicplayer.listener.ProgressListener;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.playback.PlaybackCommands;
import com.mp3player.equalizer.musicplayer.R;

import java.io.File;
import java.util.List;

public class SongListFragment2 extends Fragment implements PlaylistDialog.PlaylistDialogListener {
    private SongAdapter songAdapter;
    private List<Song> songs;
    /**
     * Row of the last opened popup menu; every menu action reads the song at this index of songs.
     */
    private int selectedPosition = 0;

    private boolean onPopupItemSelected(@NonNull MenuItem menuItem) {
        handleSongMenuItem(menuItem);
        return true;
    }

    private void showSongPopupMenu(@NonNull View view, int position) {
        selectedPosition = position;
        PopupMenu popupMenu = new PopupMenu(requireActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song_trans, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                return onPopupItemSelected(menuItem);
            }
        });
        popupMenu.show();
    }

    /**
     * The queue and the MediaStore entry change only after the file itself is deleted. A missing
     * file still has its MediaStore entry removed, but shows the failure toast.
     */
    private void removeSongFile(@NonNull Song song) {
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                MediaUtils.deleteFromMediaStore(requireContext(), song.getId());
                int i = 0;
                // Matches by id and stops at the first match, so at most one queue entry is
                // removed.
                while (i < PlayerState.queue.size()) {
                    if (song.getId() == PlayerState.queue.get(i).getId()) {
                        // the queue shrinks by one, so its highest index leaves the shuffle order
                        PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                        PlayerState.queue.remove(song);
                        // Keeps currentIndex on the same song when an earlier entry goes. With
                        // queue A,B,C,D and currentIndex 2 (C), deleting A at i 0 gives 1, still
                        // C. Deleting D at i 3 leaves 2.
                        int currentIndex = PlayerState.currentIndex;
                        if (i < currentIndex) {
                            PlayerState.currentIndex = currentIndex - 1;
                            break;
                        }
                        break;
                    }
                    i++;
                }
                ((MainActivity) requireActivity()).updateSongFragment(song, true);
                songAdapter.notifyDataSetChanged();
                ToastUtil.showToastResource(getActivity(), R.string.msg_delete_song_success, 1);
                return;
            }
            // The file exists but could not be deleted: the queue and MediaStore are left as they
            // were, and no message is shown.
            return;
        }
        MediaUtils.deleteFromMediaStore(requireContext(), song.getId());
        ToastUtil.showToastResource(getActivity(), R.string.msg_delete_song_failed, 1);
    }

    private void setupList(@NonNull View view) {
        // The adapter gets the queue list itself, not a copy, so queue edits made here or
        // elsewhere show after a notify call.
        songs = PlayerState.queue;
        // The ProgressListener callback plays the tapped row, while the item click listener opens
        // that row's popup menu.
        SongAdapter songAdapter = new SongAdapter(getActivity(), songs, new ProgressListener() { 
            @Override
            public final void onProgress(int position) {
                playSongAt(position);
            }
        });
        this.songAdapter = songAdapter;
        songAdapter.setItemClickListener((view2, position) -> showSongPopupMenu(view2, position));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_list_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(songAdapter);
    }

    /**
     * songAdapter is null until onViewCreated has run setupList, so a call before then does
     * nothing.
     */
    void refreshList() {
        RecyclerView.Adapter adapter = this.songAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Notifies each row whose id equals the playing id, so a song queued twice is highlighted at
     * every position.
     */
    void highlightPlayingSongs() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.playingSongId) {
                this.songAdapter.notifyPlayingChanged(i);
            }
        }
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_list_musics_trans, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupList(view);
    }

    public static SongListFragment2 newInstance() {
        return new SongListFragment2();
    }

    private void handleSongMenuItem(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.popup_song_add_to_playlist:
                addSongToPlaylist();
                return;
            case R.id.popup_song_delete:
                deleteSelectedSong();
                return;
            case R.id.popup_song_details:
                showSongDetails();
                return;
            case R.id.popup_song_rename:
                renameSelectedSong();
                return;
            case R.id.popup_song_send:
                shareSelectedSong();
                return;
            case R.id.popup_song_set_as_ring_tone:
                setAsRingtone();
                return;
            default:
                return;
        }
    }

    private void addSongToPlaylist() {
        // Passes this fragment as listener, so the dialog's choice comes back through
        // onAddedToExisting or onAddedToNew.
        PlaylistDialog.newInstance(songs.get(selectedPosition).getId(), this).show(requireActivity().getSupportFragmentManager(), null);
    }

    private void deleteSelectedSong() {
        confirmDeleteSong(songs.get(selectedPosition));
    }

    private void confirmDeleteSong(@NonNull final Song song) {
        // The song that is playing cannot be deleted; only other songs reach the confirm dialog.
        if (PlayerState.playingSongId != song.getId()) {
            Dialogs.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song), new Dialogs.ConfirmListener() { 
                @Override
                public final void onConfirm() {
                    deleteSong(song);
                }
            });
        } else {
            ToastUtil.showToastResource(getActivity(), R.string.msg_delete_playing_song, 0);
        }
    }

    private void showSongDetails() {
        Song song = songs.get(selectedPosition);
        Dialogs.showMessageDialog(getActivity(), song.getTitle(), String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    private void renameSelectedSong() {
        showRenameDialog(songs.get(selectedPosition));
    }

    private void shareSelectedSong() {
        MediaUtils.shareAudioFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    private void deleteSong(@NonNull Song song) {
        removeSongFile(song);
    }

    private void setAsRingtone() {
        // Below API 23 no check is needed. From API 23 on, Settings.System.canWrite must be true
        // before the ringtone is set, and otherwise the user is offered the system settings screen
        // to grant it.
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(getActivity())) {
            MediaUtils.setAsRingtone(requireContext(), songs.get(selectedPosition));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.title_need_permissions);
        builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
        builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() { 
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                openWriteSettings(dialogInterface, i);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void openWriteSettings(DialogInterface dialogInterface, int i) {
        // The package: URI opens the write-settings page for this app only.
        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName())));
    }

    private void showRenameDialog(@NonNull final Song song) {
        Dialogs.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty), new Dialogs.InputListener() { 
            @Override
            public final void onInput(String newTitle) {
                renameSong(song, newTitle);
            }
        });
    }

    /**
     * Builds the new name in the same folder and keeps the old extension, e.g. /music/a.mp3 with
     * title b becomes /music/b.mp3; a file name without a dot keeps no extension. The path must
     * contain "/", or substring throws.
     */
    private void renameSong(@NonNull Song song, @NonNull String newTitle) {
        String path = song.getPath();
        String extension = path.lastIndexOf(".") > path.lastIndexOf("/") ? path.substring(path.lastIndexOf(".")) : "";
        String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + newTitle + extension;
        // Song, adapter, MediaStore and queue are updated only if the file rename succeeds;
        // otherwise nothing changes except the failure toast.
        if (new File(path).renameTo(new File(newPath))) {
            song.setTitle(newTitle);
            song.setPath(newPath);
            songAdapter.notifyItemChanged(selectedPosition);
            MediaUtils.renameSongFile(requireContext(), song, extension);
            int i = 0;
            while (true) {
                if (i >= PlayerState.queue.size()) {
                    break;
                } else if (song.getId() == PlayerState.queue.get(i).getId()) {
                    PlayerState.queue.set(i, song);
                    ((MainActivity) requireActivity()).updateSongFragment(song, false);
                    break;
                } else {
                    i++;
                }
            }
            ToastUtil.showToastResource(getActivity(), R.string.msg_rename_success, 1);
            return;
        }
        ToastUtil.showToastResource(getActivity(), R.string.msg_rename_failed, 1);
    }

    private void playSongAt(int position) {
        // Playback is considered when the queue is empty or when position is between 0 and the
        // queue size.
        if (PlayerState.queue.isEmpty() || position >= 0 && position <= PlayerState.queue.size()) {
            // A different song resets the paused flag, moves currentIndex and playingSongId to
            // this row and starts playback. Tapping the song that is already playing restarts it
            // only if it is paused, and otherwise does nothing.
            if (songs.get(position).getId() != PlayerState.playingSongId) {
                PlayerState.isPaused = false;
                PlayerState.currentIndex = position;
                PlayerState.playingSongId = songs.get(position).getId();
                PlaybackCommands.startPlayback(getActivity());
                return;
            }
            if (PlayerState.isPaused) {
                PlaybackCommands.startPlayback(getActivity());
            }
        }
    }

    @Override
    public void onAddedToExisting(final long playlistId, String playlistName, final long songId) {
        // Nothing is overwritten unless the user confirms.
        Dialogs.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), new Dialogs.ConfirmListener() { 
            @Override
            public final void onConfirm() {
                overwritePlaylistEntry(playlistId, playlistName, songId);
            }
        });
    }

    private void overwritePlaylistEntry(long playlistId, @NonNull String playlistName, long songId) {
        // The playlist is emptied by id before the song is added by name, so the clear cannot
        // remove the song just added.
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    @Override
    public void onAddedToNew(@NonNull String playlistName, long songId) {
        // A new playlist needs no confirmation, so the song is added at once.
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
    }
}
