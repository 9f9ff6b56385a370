/*
 * Shows one playlist: a toolbar titled with its name, a back button, a search and shuffle menu,
 * and a SongListFragment embedded in layout_list_song for its songs. The playlist id and name come
 * from arguments that newInstance sets; onViewCreated reads them with no null check, so the
 * fragment must be built through newInstance.
 */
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

public class PlaylistDetailFragment extends Fragment {

    private void navigateBack(View v) {
        // Pops the activity's back stack, returning to whatever was shown before this screen was
        // added.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Search replaces the whole content area and joins the back stack, so back returns to
            // this playlist.
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, SearchFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        } else if (item.getItemId() == R.id.action_shuffle) {
            // Looks up the embedded list by container id in the child manager, where onViewCreated
            // placed it.
            Fragment innerFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);

            if (innerFragment instanceof SongListFragment) {
                ((SongListFragment) innerFragment).shufflePlay();
            }
            ((MainActivity) requireActivity()).showInterstitialAd();
        }

        // Shuffle and unknown items return false; only search reports the click as handled.
        return false;
    }

    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong("playlistId", playlistId);
        args.putString("playlistName", playlistName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String playlistName = getArguments().getString("playlistName");
        long playlistId = getArguments().getLong("playlistId");

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(playlistName);
        toolbar.setNavigationOnClickListener(this::navigateBack);
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(this::handleMenuItem);
        // The inner list goes into R.id.layout_list_song through this screen's child fragment
        // manager, so it goes when the screen goes; the shuffle item finds it there by that id.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The list gets 3, the playlist name and id as given.
        transaction.replace(R.id.layout_list_song, SongListFragment.newInstance(3, playlistName, playlistId));
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist_detail, container, false);
    }
}
