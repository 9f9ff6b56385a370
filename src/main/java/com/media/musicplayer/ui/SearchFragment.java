/*
 * Searches songs by title and acts on a chosen result. onViewCreated sets up the toolbar and an
 * expanded SearchView, then runs SearchTask, which fetches songs from MediaLibrary with no
 * selection on a pool thread and passes them to showSongs. allSongs keeps the full result, and
 * displayedSongs, which the adapter shares, holds the current matches. Tapping a row replaces the
 * PlayerState queue with that one song, starts playback and leaves the search. The row menu stores
 * selectedPosition and offers playlist, queue, play-next, details, sharing and ringtone actions.
 * Playlist choices come back through the PlaylistDialogListener callbacks.
 */
package com.media.musicplayer.ui;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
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
import com.media.musicplayer.model.Song;
import com.media.musicplayer.playback.PlaybackCommands;
import com.mp3player.equalizer.musicplayer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements PlaylistDialog.PlaylistDialogListener {
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * The full loaded set. filterSongs rebuilds displayedSongs from it on every query change.
     */
    private List<Song> allSongs;
    /**
     * The adapter was given this list, so the positions it reports index into it and not into
     * allSongs.
     */
    private List<Song> displayedSongs;
    /**
     * Set by showPopupMenu before the popup appears. Every popup action reads the song at this
     * index in displayedSongs.
     */
    private int selectedPosition;
    private SearchView searchView;
    private View loadingLayout;
    private View emptyView;

    // Loads all songs off the main thread; holds the fragment weakly so it is not leaked.
    private static class SearchTask extends AsyncTask<Void, Void, List<Song>> {
        WeakReference<SearchFragment> fragment;

        SearchTask(SearchFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            SearchFragment target = fragment != null ? this.fragment.get() : null;
            // If the fragment is gone the task returns null. onPostExecute then skips the update,
            // and showSongs would treat null as no songs anyway.
            return target != null ? MediaLibrary.getSongs(target.getActivity(), null) : null;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            SearchFragment target = fragment != null ? this.fragment.get() : null;
            // This runs on the main thread, so showSongs can change views directly.
            if (target != null) target.showSongs(songs);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment target = fragment != null ? this.fragment.get() : null;
            if (target != null) target.showLoading();
        }
    }

    private void setupToolbar(View root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    private void setupViews(View root) {
        searchView = root.findViewById(R.id.search);
        // The SearchView opens expanded here; dismissSearch collapses it.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        // Links the SearchView to the activity's searchable configuration obtained from
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Every text change filters again, so the results follow each keystroke.
                        SearchFragment.this.filterSongs(s);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Submit only consumes the event, because the list already matches the
                        // current text.
                        return true;
                    }
                });
        loadingLayout = root.findViewById(R.id.loading_layout);
        emptyView = root.findViewById(R.id.text_no_item);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        allSongs = new ArrayList<>();
        displayedSongs = new ArrayList<>();
        // A row tap plays that song, and the item click listener opens the row's popup menu.
        adapter = new SongAdapter(getActivity(), displayedSongs, this::playSongAt);
        adapter.setItemClickListener(this::showPopupMenu);
        recyclerView.setAdapter(adapter);
    }

    private boolean onPopupItemClick(MenuItem item) {
        handlePopupAction(item);
        return true;
    }

    private void showPopupMenu(View itemView, int position) {
        selectedPosition = position;
        PopupMenu popup = new PopupMenu(requireActivity(), itemView);
        // This menu differs from the album menu and carries the per-song actions that
        // handlePopupAction dispatches.
        popup.getMenuInflater().inflate(R.menu.popup_song_search, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onPopupItemClick);
        popup.show();
    }

    private void onBackClick(View v) {
        dismissSearch();
    }

    private void handlePopupAction(MenuItem item) {
        // Ids not listed here are ignored.
        switch (item.getItemId()) {
            case R.id.popup_song_add_to_playlist:
                addToPlaylist();
                break;
            case R.id.popup_song_add_to_queue:
                addToQueue();
                break;
            case R.id.popup_song_details:
                showSongDetails();
                break;
            case R.id.popup_song_play_next:
                playNext();
                break;
            case R.id.popup_song_send:
                shareSong();
                break;
            case R.id.popup_song_set_as_ring_tone:
                setAsRingtone();
                break;
        }
    }

    private void playSongAt(int position) {
        PlayerState.isPaused = false;
        // The queue becomes this single song at index 0, with list type 6 and list id -1, instead
        // of a song list from the library.
        PlayerState.queue.clear();
        PlayerState.queue.add(displayedSongs.get(position));
        PlayerState.currentIndex = 0;
        PlayerState.listType = 6;
        PlayerState.currentListId = -1;
        // playingSongId is set to the song id here, and playNext and addToQueue compare song ids
        // against it.
        PlayerState.playingSongId = displayedSongs.get(position).getId();
        adapter.notifyDataSetChanged();
        PlaybackCommands.startPlayback(getActivity());
        ((MainActivity) requireActivity()).setPanelState(app.sliding.panel.SlidingPanelLayout.PanelState.EXPANDED);
        // Expands the player panel first, then collapses the search and pops this fragment.
        dismissSearch();
    }

    private void setAsRingtone() {
        // Song actions use selectedPosition from the popup, not the last row that was played.
        MediaUtils.setAsRingtone(getActivity(), displayedSongs.get(selectedPosition));
    }

    private void shareSong() {
        MediaUtils.shareAudioFile(getActivity(), displayedSongs.get(selectedPosition).getPath());
    }

    private void playNext() {
        Song song = displayedSongs.get(selectedPosition);
        // The song whose id is held in playingSongId is refused, with a toast, and the queue is not
        // changed.
        if (song.getId() == PlayerState.playingSongId) {
            ToastUtil.showToastResource(
                    getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        // Drop an existing copy of the song before reinserting it after the current one
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == song.getId()) {
                // Removing an entry before the current song moves the current song down by one.
                // With currentIndex 4 and a copy at index 1, currentIndex becomes 3.
                if (i < PlayerState.currentIndex) --PlayerState.currentIndex;
                // Integer.valueOf makes remove delete the element equal to that value rather than
                // the element at that position.
                PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                PlayerState.queue.remove(i);
                break;
            }
        }

        // The song goes right after the current one. With currentIndex 2 it lands at queue index
        // 3.
        PlayerState.queue.add(PlayerState.currentIndex + 1, song);

        // Shift the queue positions that lie after the insertion point
        for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
            int index = PlayerState.shuffleOrder.get(i);
            // Queue positions after the insertion point move up by one. With currentIndex 2,
            // entries 3 and 4 become 4 and 5.
            if (index > PlayerState.currentIndex) ++index;
            PlayerState.shuffleOrder.set(i, index);
        }
        // The new slot is put first in shuffleOrder.
        PlayerState.shuffleOrder.add(0, PlayerState.currentIndex + 1);
        ((MainActivity) requireActivity()).refreshDragView();
        ToastUtil.showToastResource(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    private void showSongDetails() {
        Song song = displayedSongs.get(selectedPosition);
        // Builds a three-line body of artist, album and path, and the song title becomes the
        // dialog title.
        String msg =
                String.format(
                        "Artist: %s\nAlbum: %s\nPath: %s",
                        song.getArtist(), song.getAlbum(), song.getPath());
        Dialogs.showMessageDialog(getActivity(), song.getTitle(), msg, null);
    }

    private void addToQueue() {
        Song song = displayedSongs.get(selectedPosition);
        if (song.getId() == PlayerState.playingSongId) {
            ToastUtil.showToastResource(
                    getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        } else {
            // A song that is already anywhere in the queue is refused with its own toast and is
            // not added twice.
            for (int index = 0; index < PlayerState.queue.size(); index++) {
                if (PlayerState.queue.get(index).getId() == song.getId()) {
                    ToastUtil.showToastResource(
                            getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                    return;
                }
            }
        }
        PlayerState.queue.add(song);
        // The new last queue index is appended to shuffleOrder. After growing to 6 songs, index 5
        // is added.
        PlayerState.shuffleOrder.add(PlayerState.queue.size() - 1);
        ((MainActivity) requireActivity()).refreshDragView();
        ToastUtil.showToastResource(getActivity(),
                R.string.msg_add_to_queue,
                Toast.LENGTH_SHORT);
    }

    private void addToPlaylist() {
        // Passes the song id and this fragment as the listener, so the dialog reports back through
        // onAddedToExisting or onAddedToNew.
        PlaylistDialog.newInstance(displayedSongs.get(selectedPosition).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onAddedToExisting(long albumId, String albumName, long songId) {
        // Overwriting an existing playlist runs only after the user confirms the dialog.
        Dialogs.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> overwritePlaylist(albumId, albumName, songId));
    }

    @Override
    public void onAddedToNew(String albumName, long songId) {
        MediaLibrary.addSongToPlaylist(getActivity(), albumName, songId);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel instead of on
        // AsyncTask's default serial executor.
        new SearchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void showSongs(List<Song> songs) {
        loadingLayout.setVisibility(View.GONE);
        // With null or no songs, only the empty view is shown and both lists stay as they were.
        if (null == songs || songs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            allSongs.clear();
            allSongs.addAll(songs);
            displayedSongs.clear();
            displayedSongs.addAll(songs);
            adapter.notifyDataSetChanged();
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void overwritePlaylist(long albumId, String albumName, long songId) {
        // The playlist is cleared by id before the song is added under the playlist name.
        MediaLibrary.clearPlaylist(getActivity(), albumId);
        MediaLibrary.addSongToPlaylist(getActivity(), albumName, songId);
    }

    private void dismissSearch() {
        // Collapses the SearchView before the fragment is popped off the back stack.
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void filterSongs(String query) {
        displayedSongs.clear();
        // A blank or whitespace-only query shows every song again.
        if (query.trim().equals("")) {
            displayedSongs.addAll(allSongs);
        } else {
            for (Song song : allSongs)
                if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    displayedSongs.add(song);
                }
        }
        // Shows the empty view in place of the list when nothing matches.
        if (displayedSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }
}
