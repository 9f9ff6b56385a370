/*
 * Lists the device's playlists in a RecyclerView and lets the user open, delete, rename or play
 * one. Loading is split across AsyncListFragment hooks: initViews creates the playlists list and
 * adapter, prepareLoad empties the list, loadInBackground refills it from MediaLibrary, and
 * onLoading and onLoaded switch between the progress bar, the empty message and the list. Opening
 * a row's popup menu stores that row in selectedIndex. The delete, rename, song-loading and
 * playback methods then read selectedIndex, so each acts on the row whose menu was opened last.
 */
package com.media.musicplayer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.adapter.PlaylistAdapter;
import com.media.musicplayer.library.Dialogs;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.ToastUtil;
import com.media.musicplayer.listener.ProgressListener;
import com.media.musicplayer.model.Playlist;
import com.mp3player.equalizer.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends AsyncListFragment {
    private PlaylistAdapter playlistAdapter;
    private RecyclerView playlistRecycler;
    private ProgressBar progressBar;
    private TextView emptyText;
    private List<Playlist> playlists;
    /**
     * Row of the last opened popup menu, and an index into playlists; it stays at 0 until a menu
     * is opened.
     */
    private int selectedIndex;

    private boolean onPopupItemSelected(@NonNull MenuItem menuItem) {
        handlePlaylistMenuItem(menuItem);
        return true;
    }

    private void showPlaylistPopupMenu(@NonNull View view, int position) {
        // Stored before the menu is shown, because the menu actions run later and only know the
        // row through this field.
        selectedIndex = position;
        PopupMenu popupMenu = new PopupMenu(requireActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_playlist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                return onPopupItemSelected(menuItem);
            }
        });
        popupMenu.show();
    }

    private void deletePlaylist() {
        // The in-memory list is changed only when MediaLibrary reports at least one deleted row,
        // so the list never drops a playlist that is still stored.
        int deletedCount = MediaLibrary.deletePlaylist(requireActivity(), playlists.get(selectedIndex).getId());
        if (deletedCount > 0) {
            playlists.remove(selectedIndex);
            playlistAdapter.notifyDataSetChanged();
            ToastUtil.showToast(getActivity(), getString(R.string.msg_delete_playlist_success), 0);
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.msg_delete_playlist_failed), 0);
        }
    }

    private void renamePlaylist(String newTitle) {
        // As with delete, the title shown is updated only when the store reports a changed row; a
        // result of 0 leaves the old title and shows the failure toast.
        if (MediaLibrary.renamePlaylist(requireContext(), playlists.get(selectedIndex).getId(), newTitle) > 0) {
            playlists.get(selectedIndex).setTitle(newTitle);
            playlistAdapter.notifyDataSetChanged();
            ToastUtil.showToast(getActivity(), getString(R.string.msg_rename_playlist_success), 0);
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.msg_rename_playlist_failed), 0);
        }
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_playlists, viewGroup, false);
    }

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    /**
     * Each known menu id hands off to one action, and any other id is ignored; the popup listener
     * returns true either way.
     */
    private void handlePlaylistMenuItem(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.popup_add_to_queue:
                startAddToQueueTask();
                return;
            case R.id.popup_delete:
                confirmDeletePlaylist();
                return;
            case R.id.popup_play_next:
                startPlayNextTask();
                return;
            case R.id.popup_play_shuffle:
                startShufflePlayTask();
                return;
            case R.id.popup_rename:
                showRenamePlaylistDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Deletion waits for the user to confirm, so dismissing the dialog leaves the playlist
     * untouched.
     */
    private void confirmDeletePlaylist() {
        Dialogs.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_playlist), new Dialogs.ConfirmListener() { 
            @Override
            public final void onConfirm() {
                deletePlaylist();
            }
        });
    }

    private void showRenamePlaylistDialog() {
        Dialogs.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty), new Dialogs.InputListener() { 
            @Override
            public final void onInput(String newTitle) {
                renamePlaylist(newTitle);
            }
        });
    }

    /**
     * Id and title are read before the transaction, from the row that was tapped, not from
     * selectedIndex.
     */
    private void openPlaylist(int position) {
        long id = playlists.get(position).getId();
        String title = playlists.get(position).getTitle();
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(id, title));
        // Adding to the back stack lets Back return to this list instead of leaving the screen.
        transaction.addToBackStack(null);
        // The cast that follows the commit requires this fragment to be hosted by MainActivity, or
        // it throws ClassCastException.
        transaction.commit();
        ((MainActivity) requireActivity()).showInterstitialAd();
    }

    @Override
    protected void prepareLoad() {
        // Clearing first keeps a reload from appending a second copy of every playlist.
        playlists.clear();
    }

    @Override
    protected void loadInBackground() {
        // Dereferences playlists, so initViews must have run before this.
        playlists.addAll(MediaLibrary.getPlaylists(getActivity()));
    }

    @Override
    protected void initViews(@NonNull View view) {
        // This is the same list the adapter displays, so later clear, addAll and remove calls show
        // after notifyDataSetChanged.
        playlists = new ArrayList();
        // A row's ProgressListener callback opens that playlist's detail screen, while the item
        // click listener below opens its popup menu.
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(getActivity(), playlists, 1, new ProgressListener() { 
            @Override
            public final void onProgress(int position) {
                openPlaylist(position);
            }
        });
        this.playlistAdapter = playlistAdapter;
        playlistAdapter.setItemClickListener((view2, position) -> showPlaylistPopupMenu(view2, position));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.playlistRecycler = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.playlistRecycler.setAdapter(this.playlistAdapter);
        this.emptyText = (TextView) view.findViewById(R.id.text_no_item);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    @Override
    protected void runInBackground() {
        // Songs of the playlist at selectedIndex replace the previous contents, for
        // onRefreshRequested to play.
        songs.clear();
        songs.addAll(MediaLibrary.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void onLoaded() {
        // 8 is View.GONE and 0 is View.VISIBLE; an empty result shows the message, and the list
        // stays hidden as onLoading left it.
        this.progressBar.setVisibility(8);
        if (playlists.isEmpty()) {
            this.emptyText.setText(R.string.no_have_playlist);
            this.emptyText.setVisibility(0);
        } else {
            this.playlistRecycler.setVisibility(0);
            this.playlistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoading() {
        this.emptyText.setVisibility(8);
        this.progressBar.setVisibility(0);
        this.playlistRecycler.setVisibility(8);
    }

    @Override
    protected void onRefreshRequested() {
        // Plays the songs loaded by runInBackground together with the id of the playlist at
        // selectedIndex, which must still be the same row.
        MediaLibrary.playSongs(getActivity(), songs, playlists.get(selectedIndex).getId(), 3);
    }
}
