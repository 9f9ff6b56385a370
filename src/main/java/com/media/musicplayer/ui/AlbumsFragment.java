/*
 * Lists the device's albums using the load steps inherited from AsyncListFragment. initViews
 * builds the list and the adapter that shares it, onLoading shows the spinner, loadInBackground
 * fills the list from MediaLibrary, and onLoaded shows either the rows or an empty message.
 * Tapping an album opens AlbumDetailFragment. An album's menu button stores selectedPosition and
 * shows a popup whose items start the inherited queue, play-next or shuffle tasks. runInBackground
 * and onRefreshRequested both read selectedPosition, to fetch that album's songs and to pass them
 * to MediaLibrary.playSongs.
 */
package com.media.musicplayer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.adapter.AlbumAdapter;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.model.AlbumTrack;
import com.mp3player.equalizer.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends AsyncListFragment {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private List<AlbumTrack> albums;
    /**
     * Row of the album whose popup was opened last. It is read by the popup actions,
     * runInBackground and onRefreshRequested.
     */
    private int selectedPosition;
    private ProgressBar progressBar;
    private TextView emptyText;

    private boolean onPopupItemClick(MenuItem item) {
        handlePopupAction(item);
        // Returning true tells the popup that the click was handled.
        return true;
    }

    private void showPopupMenu(View itemView, int position) {
        selectedPosition = position;
        PopupMenu popup = new PopupMenu(requireActivity(), itemView);
        popup.getMenuInflater().inflate(R.menu.popup_album, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onPopupItemClick);
        popup.show();
    }

    private void handlePopupAction(MenuItem item) {
        // Menu ids other than these three fall through without any action.
        switch (item.getItemId()) {
            case R.id.popup_add_to_queue:
                startAddToQueueTask();
                break;
            case R.id.popup_play_next:
                startPlayNextTask();
                break;
            case R.id.popup_play_shuffle:
                startShufflePlayTask();
                break;
        }
    }

    private void openAlbumAt(int position) {
        // position is an adapter position in albums, which the adapter was built on.
        long albumId = albums.get(position).getId();
        String albumName = albums.get(position).getTitle();
        // The detail screen replaces the main content and goes on the back stack, so back returns
        // to this list.
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(albumId, albumName));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        ((MainActivity) requireActivity()).showInterstitialAd();
    }

    @Override
    protected void prepareLoad() {
        // Empties the list that loadInBackground appends to, so a repeated load does not show each
        // album twice.
        albums.clear();
    }

    @Override
    protected void loadInBackground() {
        // requireActivity throws if the fragment is detached. getActivity would return null
        // instead.
        albums.addAll(MediaLibrary.getAlbums(requireActivity()));
    }

    @Override
    protected void initViews(View root) {
        albums = new ArrayList<>();
        // The adapter receives this same list object, so albums added later are the rows it draws
        // once onLoaded calls notifyDataSetChanged.
        adapter = new AlbumAdapter(getActivity(), albums, this::openAlbumAt);
        adapter.setItemClickListener(this::showPopupMenu);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        emptyText = root.findViewById(R.id.text_no_item);
        progressBar = root.findViewById(R.id.progress_bar);
    }

    @Override
    protected void runInBackground() {
        // Replaces the inherited songs with the selected album's tracks. For an album id of 12 the
        // selection becomes "album_id = 12".
        songs.clear();
        songs.addAll(MediaLibrary.getSongs(getActivity(),
                "album_id = " + albums.get(selectedPosition).getId()));
    }

    @Override
    protected void onLoaded() {
        progressBar.setVisibility(View.GONE);
        // With no albums the list stays hidden, as onLoading left it, and only the message shows.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoading() {
        emptyText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void onRefreshRequested() {
        // Passes the album id with list type 5, the value the album detail list also uses.
        MediaLibrary.playSongs(getActivity(),
                songs, albums.get(selectedPosition).getId(), 5);
    }

    public static AlbumsFragment newInstance() {
        return new AlbumsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums, container, false);
    }
}
