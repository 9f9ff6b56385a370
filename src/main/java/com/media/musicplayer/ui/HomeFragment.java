/*
 * Home screen: a five-tab pager (tracks, albums, artists, playlists, favorites) plus buttons that
 * open the navigation drawer or the search screen. Calls from outside about songs are forwarded to
 * whichever page is showing, found by the tag the pager adapter gives it in the child fragment
 * manager. The host is kept only if it is MainActivity, and its drawer state is set in onResume
 * and onStop. viewPager is assigned in onViewCreated, so the public page methods need the view to
 * exist first.
 */
package com.media.musicplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.model.Song;
import com.mp3player.equalizer.musicplayer.R;

public class HomeFragment extends Fragment {

    private MainActivity mainActivity = null;
    private ViewPager viewPager;

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state;
     * the other loaded pages stay started.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; a position past 4 would get null
            // from both.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The tracks and favorites pages are both SongListFragment and differ only in
                    // the numbers and title passed here.
                    return SongListFragment.newInstance(6, getString(R.string.title_all_musics), -1L);
                case 1:
                    return AlbumsFragment.newInstance();
                case 2:
                    return ArtistsFragment.newInstance();
                case 3:
                    return PlaylistFragment.newInstance();
                case 4:
                    return SongListFragment.newInstance(1, getString(R.string.title_all_favorites), -2L);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tracks);
                case 1:
                    return getString(R.string.albums);
                case 2:
                    return getString(R.string.artists);
                case 3:
                    return getString(R.string.playlists);
                case 4:
                    return getString(R.string.title_all_favorites);
            }
            return null;
        }
    }

    // Pages are looked up by the tag the pager adapter gives its fragments.
    private Fragment getPageFragment(int index) {
        // Returns null for a page the adapter has not yet created; callers then fail their
        // instanceof check and do nothing.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    private void onNavigationClicked(View view) {
        mainActivity.openDrawer();
    }

    private void onSearchClicked(View view) {
        // Replaces the whole content area, home included, and adds the change to the back stack so
        // Back returns here.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, SearchFragment.newInstance()).addToBackStack(null).commit();
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivity != null) {
            // Screen state 0 while this screen is resumed and 1 once it stops; both are skipped
            // if the host is not MainActivity.
            mainActivity.lockDrawer(0);
        }
    }

    @Override
    public void onStop() {
        if (mainActivity != null) {
            // Set before super.onStop so it happens while this fragment is still being stopped.
            mainActivity.lockDrawer(1);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_navigation).setOnClickListener(this::onNavigationClicked);
        view.findViewById(R.id.btn_search).setOnClickListener(this::onSearchClicked);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void removeSongFromAdapter(Song song) {
        // Only the visible page is told; if it is the albums, artists or playlists page the call
        // is dropped.
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).removeSongFromAdapter(song);
        }
    }

    public void refreshAlbumsPage() {
        // Only when the tracks tab is showing is page 1, the albums page, reloaded.
        if (viewPager.getCurrentItem() == 0) {
            Fragment fragment = getPageFragment(1);
            if (fragment instanceof AlbumsFragment) {
                ((AlbumsFragment) fragment).reload();
            }
        }
    }

    public void markPlayingSong() {
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).markPlayingSong();
        }
    }

    public void highlightPlayingSongs() {
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).highlightPlayingSongs();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is already available after super.onAttach; other hosts leave mainActivity
        // null.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
