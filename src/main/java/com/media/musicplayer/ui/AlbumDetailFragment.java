/*
 * Shows the songs of one album below a toolbar titled with the album name. newInstance stores the
 * album id and name in the arguments, and onViewCreated reads them back, wires the toolbar's back
 * icon and menu, and places a SongListFragment for that album in the child fragment manager. The
 * menu either opens search on the activity back stack or tells that nested list to shuffle play
 * and then asks MainActivity for an interstitial ad.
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

public class AlbumDetailFragment extends Fragment {

    private void onBackClick(View view) {
        // Pops the activity-level back stack, which returns to the screen that pushed this one
        // with addToBackStack.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Search replaces the main content area and goes on the back stack, so back returns to
            // this album.
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_layout, SearchFragment.newInstance());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }
        if (item.getItemId() == R.id.action_shuffle) {
            Fragment fragment = getChildFragmentManager()
                    .findFragmentById(R.id.layout_list_song);
            if (fragment instanceof SongListFragment)
                ((SongListFragment) fragment).shufflePlay();
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
        // Shuffle reports false here, as any unmatched item does.
        return false;
    }

    /**
     * Arguments are kept when the fragment is recreated, which is why onViewCreated reads the id
     * and name from the bundle.
     */
    public static AlbumDetailFragment newInstance(long albumId, String albumName) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("albumId", albumId);
        bundle.putString("albumName", albumName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_album_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String album = getArguments().getString("albumName");
        long id = getArguments().getLong("albumId");
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(album);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(menuItem -> onMenuItemClick(menuItem));
        // The nested list is this screen's own child, so it goes when the screen goes.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.layout_list_song,
                SongListFragment.newInstance(5, album, id));
        fragmentTransaction.commit();
    }
}
