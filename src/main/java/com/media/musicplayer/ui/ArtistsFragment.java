/*
 * Lists the device's artists using the load steps inherited from AsyncListFragment. initViews
 * builds the list and the adapter that shares it, onLoading shows the spinner, loadInBackground
 * fills the list from MediaLibrary.getArtists, and onLoaded shows either the rows or an empty
 * message. Tapping an artist opens ArtistDetailFragment. An artist's menu button stores
 * selectedPosition and shows a popup whose items start the inherited queue, play-next or shuffle
 * tasks. runInBackground and onRefreshRequested read that position to fetch the artist's songs and
 * to hand them to MediaLibrary.playSongs.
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
import com.media.musicplayer.adapter.ArtistAdapter;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.model.Year;
import com.mp3player.equalizer.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends AsyncListFragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    /**
     * Holds the artist rows. initViews assigns a new list here and gives that same object to the
     * adapter.
     */
    private List<Year> artists = new ArrayList<>();
    /**
     * Row of the artist whose popup was opened last. The popup tasks and the song query both index
     * artists with it.
     */
    private int selectedPosition;
    private ProgressBar progressBar;
    private TextView emptyText;

    private boolean onPopupItemClick(MenuItem item) {
        handlePopupAction(item);
        // Returning true marks the popup click as handled.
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
        // Any other menu id does nothing.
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

    private void openArtistAt(int position) {
        // position indexes artists, the list the adapter draws from.
        long artistId = artists.get(position).getId();
        String artistName = artists.get(position).getTitle();
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // The detail screen is pushed on the activity back stack, so back returns here.
        fragmentTransaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(artistId, artistName));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        ((MainActivity) requireActivity()).showInterstitialAd();
    }

    @Override
    protected void prepareLoad() {
        // Clears the list that loadInBackground appends to, so loading again does not duplicate
        // artists.
        artists.clear();
    }

    @Override
    protected void loadInBackground() {
        artists.addAll(MediaLibrary.getArtists(requireActivity()));
    }

    @Override
    protected void initViews(View root) {
        // The adapter gets this exact list, so whatever loadInBackground adds becomes its rows
        // after notifyDataSetChanged.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, this::openArtistAt);
        adapter.setItemClickListener(this::showPopupMenu);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        emptyText = root.findViewById(R.id.text_no_item);
        progressBar = root.findViewById(R.id.progress_bar);
    }

    @Override
    protected void runInBackground() {
        // Rebuilds the inherited songs list for the selected artist. An artist id of 7 gives the
        // selection "artist_id = 7".
        songs.clear();
        songs.addAll(MediaLibrary.getSongs(getActivity(),
                "artist_id = " + artists.get(selectedPosition).getId()));
    }

    @Override
    protected void onLoaded() {
        progressBar.setVisibility(View.GONE);
        // If the load found no artists, the list stays hidden from onLoading and only the text is
        // shown.
        if (artists.isEmpty()) {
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
        // Hands over the artist id with list type 4, the same value ArtistDetailFragment gives its
        // nested song list.
        MediaLibrary.playSongs(getActivity(),
                songs, artists.get(selectedPosition).getId(), 4);
    }

    public static ArtistsFragment newInstance() {
        return new ArtistsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        return layoutInflater.inflate(R.layout.fragment_artists, viewGroup, false);
    }
}
