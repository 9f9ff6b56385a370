/*
 * Dialog that lets the user pick a playlist for one song or type a name for a new one, reporting
 * the choice to a listener instead of changing playlists itself. The song id comes from the
 * arguments in onCreate; the playlist list is loaded in onCreateDialog and reused both by the list
 * clicks and by the typed-name check. A typed name that matches an existing title, ignoring case,
 * goes to onAddedToExisting; any other name goes to onAddedToNew.
 */
package com.media.musicplayer.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.adapter.PlaylistAdapter;
import com.media.musicplayer.library.Dialogs;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.model.Playlist;
import com.mp3player.equalizer.musicplayer.R;

import java.util.List;

public class PlaylistDialog extends DialogFragment {

    private long songId;
    private PlaylistDialogListener listener;
    private List<Playlist> playlists;

    /**
     * Matching stops at the first hit: typing "rock" with a playlist titled "Rock" reports that
     * playlist's id and the typed name through onAddedToExisting.
     */
    private void addToPlaylist(String name) {
        for(Playlist playlist : playlists) {
            if (name.equalsIgnoreCase(playlist.getTitle())) {
                if (listener != null) {
                    listener.onAddedToExisting(playlist.getId(), name, songId);
                }
                return;
            }
        }
        if (listener != null) {
            listener.onAddedToNew(name, songId);
        }
    }
    
    /**
     * index is the adapter position into playlists; the chosen playlist's title is passed to
     * onAddedToNew and its id is not passed.
     */
    private void onPlaylistClicked(int index) {
        if (listener != null) {
            listener.onAddedToNew(playlists.get(index).getTitle(), songId);
        }
        dismiss();
    }

    private void onCreateNewClicked(View view) {
        MediaUtils.hideSoftKeyboard(getActivity());
        // This dialog is dismissed right after, so addToPlaylist runs later from the edit dialog's
        // callback, using the playlists loaded here.
        Dialogs.showEditDialog(getActivity(), getString(R.string.create_new), "Playlist name cannot empty", this::addToPlaylist);
        dismiss();
    }

    public static PlaylistDialog newInstance(long songId, PlaylistDialogListener listener) {
        PlaylistDialog playlistChooser = new PlaylistDialog();
        Bundle args = new Bundle();
        // The song id goes in the arguments so onCreate can read it back when the fragment is recreated.
        args.putLong("song_id", songId);
        playlistChooser.setArguments(args);
        playlistChooser.listener = listener;
        return playlistChooser;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
         View view = inflater.inflate(R.layout.dialog_choose_playlist, null);
        RecyclerView recyclerView = view.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Stored in the field because both click handlers read it after the dialog is built.
        playlists = MediaLibrary.getPlaylists(getActivity());
        recyclerView.setAdapter(new PlaylistAdapter(
                getActivity(), playlists, 2, this::onPlaylistClicked));
        view.findViewById(R.id.create_new).setOnClickListener(this::onCreateNewClicked);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // A null listener makes Cancel just close the dialog.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only set when the dialog is built through newInstance, so that is the
        // required way to create it.
        songId = getArguments().getLong("song_id");
    }

    public interface PlaylistDialogListener {
        void onAddedToNew(String name, long fromSong);
        void onAddedToExisting(long id, String name, long fromSong);
    }
}
