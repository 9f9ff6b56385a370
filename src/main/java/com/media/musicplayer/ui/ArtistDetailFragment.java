package com.media.musicplayer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.media.musicplayer.activity.MainActivity;
import com.mp3player.equalizer.musicplayer.R;

/**
 * Artist screen: toolbar with search and shuffle over a nested song list for one artist.
 */
public class ArtistDetailFragment extends Fragment {

    private void onBackClick(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_layout, SearchFragment.newInstance());
            // Added to the back stack so back returns from search to this artist.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }
        if (item.getItemId() == R.id.action_shuffle) {
            Fragment fragment = getChildFragmentManager()
                    .findFragmentById(R.id.layout_list_song);
            if (fragment instanceof SongListFragment) {
                ((SongListFragment) fragment).shufflePlay();
            }
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
        // Shuffle still returns false; only search reports the click as consumed.
        return false;
    }

    public static ArtistDetailFragment newInstance(long artistId, String artistName) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("artistId", artistId);
        bundle.putString("artistName", artistName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artist_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keys must match those written in newInstance.
        String artistName = getArguments().getString("artistName");
        long artistId = getArguments().getLong("artistId");
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(artistName);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(menuItem -> onMenuItemClick(menuItem));
        // The nested list is this screen's own child, so it goes when the screen goes.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.layout_list_song,
                SongListFragment.newInstance(4, artistName, artistId));
        fragmentTransaction.commit();
    }
}
