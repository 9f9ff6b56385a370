/*
 * Drives the now-playing panel: a collapsed mini control bar plus a two-page pager holding a
 * PlaybackFragment at position 0 and a SongListFragment2 queue at position 1. It reads and writes
 * the shared static PlayerState (queue, currentIndex, shuffle, repeat, paused) and stores shuffle,
 * repeat and favorites in default SharedPreferences. Play, pause, next and previous go through
 * PlaybackCommands, and repeat-one changes go straight to PlaybackService's handler. The host
 * calls updateNowPlaying, updateProgress, refreshPlaybackViews, setPanelState and onPanelSlide,
 * which update this view and forward to the pager pages found by tag. onCreate must run before the
 * views are built, since it loads the prefs and the panelExpanded flag that initViews uses.
 */
package com.media.musicplayer.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.sliding.panel.SlidingPanelLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.playback.PlaybackCommands;
import com.media.musicplayer.receiver.MusicWidgetProvider;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

import me.relex.circleindicator.CircleIndicator;

public class NowPlayingFragment extends Fragment implements View.OnClickListener {

    private TextView playbackSongArtist;
    private TextView playbackSongTitle;
    private View playbackControls;

    /**
     * Set from the "panelExpanded" argument in onCreate; when true, initViews hides the mini
     * controls at once as if the panel were already expanded.
     */
    private boolean panelExpanded = false;

    private ImageView playbackPlayPauseImage;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView likeButton;
    private ImageView playbackSongThumbnail;
    private ImageView playPauseImage;
    private ProgressBar songProgress;

    /**
     * Built in onViewCreated just before initViews, because initViews calls updateNowPlaying,
     * which applies these options to the mini thumbnail.
     */
    private RequestOptions glideOptions;
    private SharedPreferences prefs;

    //Update repeat button icon
    private void updateRepeatIcon() {
        // Repeat-one shows only when both flags are set, matching toggleRepeat, which enters
        // repeat-one only from repeat-all; isRepeatOne alone with isRepeatAll false falls through
        // to the no-repeat icon.
        int iconId = R.drawable.ic_non_repeat;
        if (PlayerState.isRepeatOne && PlayerState.isRepeatAll) {
            iconId = R.drawable.ic_repeat_one;
        } else if (PlayerState.isRepeatAll) {
            iconId = R.drawable.ic_repeat_all;
        }
        repeatButton.setImageResource(iconId);
    }

    //Update shuffle button icon
    private void updateShuffleIcon() {
        int iconId = R.drawable.ic_shuffle;
        if (!PlayerState.isShuffleOn) {
            iconId = R.drawable.ic_no_shuffle;
        }
        shuffleButton.setImageResource(iconId);
    }

    private SongListFragment2 getQueueFragment() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 1 is the queue page; null is returned before the adapter has created it or if
        // it is another type.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        if (fragment instanceof SongListFragment2) {
            return (SongListFragment2) fragment;
        }
        return null;
    }

    private PlaybackFragment getPlaybackFragment() {
        // Same tag scheme as getQueueFragment, position 0 being the PlaybackFragment page; callers
        // must handle null.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        if (fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    private void initViews(final View view) {

        ViewPager pager = view.findViewById(R.id.view_pager);
        // The adapter uses the child fragment manager, which is why both page getters search
        // getChildFragmentManager for the pages.
        pager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));

        CircleIndicator indicator = view.findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(pager);

        playPauseImage = view.findViewById(R.id.iv_play_pause);
        playbackPlayPauseImage = view.findViewById(R.id.iv_play_pause_playback);

        playbackSongTitle = view.findViewById(R.id.playback_song_title);
        playbackSongArtist = view.findViewById(R.id.playback_song_artist);
        playbackSongThumbnail = view.findViewById(R.id.playback_song_thumbnail);

        playbackControls = view.findViewById(R.id.playback_controls_layout);
        songProgress = view.findViewById(R.id.song_progress_normal);

        likeButton = view.findViewById(R.id.btn_like);
        shuffleButton = view.findViewById(R.id.btn_shuffle);
        repeatButton = view.findViewById(R.id.btn_repeat);

        //Set onclick listeners
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);

        view.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        view.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        view.findViewById(R.id.ll_playback_control).setOnClickListener(this);

        // Runs only after every view field above is assigned, since updateNowPlaying writes to
        // them.
        updateNowPlaying();

        if (panelExpanded) {
            setPanelState(SlidingPanelLayout.PanelState.EXPANDED);
        }
        // updateNowPlaying already sets this icon when the queue has a valid song; this call also
        // covers an empty queue, leaving the border icon.
        updateFavoriteIcon();
    }

    /**
     * Favorites are one comma-joined string of song ids, e.g. "12,40,". A trailing comma ends each
     * id, and a comma put before the string starts each, so "2," never matches inside "12,".
     */
    private void toggleFavorite() {
        // Precondition: currentIndex must be a valid index into the queue, as get throws
        // otherwise. The id gets its trailing comma here to match the stored format.
        String songId = PlayerState.queue.get(PlayerState.currentIndex).getId() + ",";

        String favorites = prefs.getString("pref_list_favorites", "");

        boolean addedToFavorites;

        // An empty store just becomes this one id, e.g. "40,".
        if ("".equals(favorites)) {
            favorites = songId;
            addedToFavorites = true;
        } else if (("," + favorites).contains("," + songId)) {
            favorites = ("," + favorites).replace("," + songId, ",").substring(1);
            addedToFavorites = false;

        } else {
            favorites = favorites + songId;
            addedToFavorites = true;
        }

        // The icon follows the branch taken rather than re-reading the store.
        likeButton.setImageResource(addedToFavorites ? R.drawable.ic_favorite_enable : R.drawable.ic_favorite_border);

        // apply writes to disk in the background, while reads through prefs see the new string at
        // once.
        prefs.edit().putString("pref_list_favorites", favorites).apply();
    }


    /**
     * Passes no arguments, so panelExpanded stays false.
     */
    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }

    public static NowPlayingFragment newExpandedInstance(boolean panelExpanded) {

        Bundle args = new Bundle();
        // Key read back by onCreate.
        args.putBoolean("panelExpanded", panelExpanded);

        NowPlayingFragment fragment = new NowPlayingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateFavoriteIcon() {
        ImageView img = likeButton;
        int imgResource = R.drawable.ic_favorite_border;
        // Both bounds are checked, so a -1 index or an empty queue leaves the border icon instead
        // of throwing.
        if (PlayerState.currentIndex >= 0 && PlayerState.currentIndex < PlayerState.queue.size()) {
            String songId = PlayerState.queue.get(PlayerState.currentIndex).getId() + ",";

            String favorites = prefs.getString("pref_list_favorites", "");
            // Same leading-comma match as toggleFavorite, so "2," is not found inside "12,".
            if (("," + favorites).contains("," + songId)) {
                imgResource = R.drawable.ic_favorite_enable;
            }
        }
        img.setImageResource(imgResource);
    }

    /**
     * Cycles none -> repeat-all -> repeat-one (both flags) -> none. Message 10 goes to the service
     * only on the steps that change isRepeatOne.
     */
    private void toggleRepeat() {
        if (PlayerState.isRepeatAll) {
            if (PlayerState.isRepeatOne) {
                PlayerState.isRepeatAll = false;
                PlayerState.isRepeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.messageHandler.sendMessage(
                        PlaybackService.messageHandler.obtainMessage(10, false));

            } else {
                PlayerState.isRepeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.messageHandler.sendMessage(
                        PlaybackService.messageHandler.obtainMessage(10, true));

            }

        } else {
            // Entering repeat-all from none sends no message and leaves isRepeatOne as it was;
            // only PlayerState, prefs and widgets change.
            PlayerState.isRepeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }

        // Both flags are written after every step, so the stored pair always matches PlayerState.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlayerState.isRepeatOne);
        editor.putBoolean("pref_repeat_all", PlayerState.isRepeatAll);
        editor.apply();

        notifyWidgets();
    }


    //Toggle shuffle state
    private void toggleShuffle() {
        PlayerState.isShuffleOn = !PlayerState.isShuffleOn;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_shuffle", PlayerState.isShuffleOn);
        editor.apply();

        // Called after the flag flips, so it runs with the new shuffle state.
        PlayerState.rebuildShuffleOrder();
        updateShuffleIcon();
        notifyWidgets();
    }

    //Update play pause image
    private void updatePlayPauseIcon() {
        int iconId;
        if (PlayerState.isPaused) {
            iconId = R.drawable.ic_pause;
        } else {
            iconId = R.drawable.ic_play;
        }
        // The mini bar and the panel button get the same icon so the two stay in step.
        playPauseImage.setImageResource(iconId);
        playbackPlayPauseImage.setImageResource(iconId);
    }

    //Notify home screen widget with updated data
    private void notifyWidgets() {
        // Builds an APPWIDGET_UPDATE broadcast listing every placed MusicWidgetProvider id so all
        // instances redraw; requireActivity throws if the fragment is detached.
        ComponentName thisWidget = new ComponentName(requireActivity(), MusicWidgetProvider.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(getActivity());
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

        Intent refreshIntent = new Intent(getActivity(), MusicWidgetProvider.class);
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        requireActivity().sendBroadcast(refreshIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // PlayerState is static and can change while this fragment is paused, so the icons are
        // refreshed on each resume.
        updateShuffleIcon();
        updateRepeatIcon();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Mini thumbnail is decoded at 200x200 with 24-pixel rounded corners.
        glideOptions = new RequestOptions().override(200, 200).transform(new RoundedCorners(24));
        initViews(view);
    }

    //Show or hide the playback controls, depending on state of playback panel
    public void setPanelState(SlidingPanelLayout.PanelState newState) {
        // Expanded hides the mini controls fully, GONE so they neither take space nor get touches;
        // collapsed only restores opacity, since onPanelSlide has already made them visible again.
        if (newState == SlidingPanelLayout.PanelState.EXPANDED) {
            playbackControls.setAlpha(0f);
            playbackControls.setVisibility(View.GONE);
        } else if (newState == SlidingPanelLayout.PanelState.COLLAPSED) {
            playbackControls.setAlpha(1f);
        }
    }

    public void onPanelSlide(float slideOffset) {
        // Any slide first makes the controls visible, then fades them as the panel opens: offset
        // 0.25 gives alpha 0.75, offset 1 gives 0.
        if (playbackControls.getVisibility() == View.GONE) {
            playbackControls.setVisibility(View.VISIBLE);
        }
        playbackControls.setAlpha(1 - slideOffset);
    }

    //Update things like title, artist, album art for currently playing song
    public void updateNowPlaying() {
        // Runs only for a non-empty queue with the index below its size; a negative index means
        // nothing is chosen yet, so it snaps to the first song, records its id and starts the
        // service with action_init_player.
        if (!PlayerState.queue.isEmpty() && PlayerState.currentIndex < PlayerState.queue.size()) {
            if (PlayerState.currentIndex < 0) {
                PlayerState.currentIndex = 0;
                PlayerState.playingSongId = PlayerState.queue.get(0).getId();
                Intent playIntent = new Intent(getActivity(), PlaybackService.class);
                playIntent.setAction("action_init_player");
                requireActivity().startService(playIntent);
            }
            Song song = PlayerState.queue.get(PlayerState.currentIndex);
            playbackSongTitle.setText(song.getTitle());
            playbackSongArtist.setText(song.getArtist());

            PlaybackFragment fragment = getPlaybackFragment();
            // The album art URI is built from getAlbumId(); PlaybackFragment.loadThumbnail gets
            // the same value as its albumId.
            Glide.with(getContext())
                    .asBitmap()
                    .load(MediaLibrary.getAlbumArtUri(song.getAlbumId()))
                    .apply(glideOptions)
                    .into(playbackSongThumbnail);

            // The playback page may not exist yet; it loads its own song from PlayerState when its
            // view is created.
            if (fragment != null) {
                fragment.loadThumbnail(song.getAlbumId());
                fragment.updateSongInfo(song);
            }

            updatePlayPauseIcon();
            updateFavoriteIcon();
            updateShuffleIcon();
        }

        // Sits outside the queue check, so the queue page refreshes even when the queue is empty
        // or the index is out of range.
        SongListFragment2 fragment = getQueueFragment();

        if (fragment != null) {
            fragment.refreshList();
        }
    }

    /**
     * The array holds elapsed time at index 0 and track length at index 1, as PlaybackFragment
     * shows them; it must have at least two entries.
     */
    public void updateProgress(long[] progress) {
        PlaybackFragment fragment = getPlaybackFragment();
        if (fragment != null) {
            fragment.updateProgress(progress);
        }

        int percentage = MediaUtils.percentage(progress[0], progress[1]);
        songProgress.setProgress(percentage);
    }

    /**
     * Lighter than updateNowPlaying: re-marks playing rows and refreshes the three state icons,
     * leaving title, artist and art alone.
     */
    public void refreshPlaybackViews() {
        SongListFragment2 fragment = getQueueFragment();
        if (fragment != null) {
            fragment.highlightPlayingSongs();
        }

        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.ll_playback_control:
                // Expanding is allowed only with a MainActivity host and a non-empty queue, so an
                // empty player can't be opened.
                if (getActivity() instanceof MainActivity && !PlayerState.queue.isEmpty()) {
                    ((MainActivity) getActivity()).setPanelState(SlidingPanelLayout.PanelState.EXPANDED);
                }
                break;

            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // The command is chosen from isPaused at click time; this method changes neither
                // the flag nor the icon itself.
                if (PlayerState.isPaused) {
                    PlaybackCommands.startPlayback(getActivity());
                } else {
                    PlaybackCommands.pausePlayback(getActivity());
                }
                break;

            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackCommands.playNext(getActivity());
                break;

            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackCommands.playPrevious(getActivity());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null for instances made by newInstance, which keeps panelExpanded false.
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean("panelExpanded");
        }
        prefs = MediaUtils.getDefaultPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }


    /**
     * Two fixed pages; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches
     * the resumed state. Positions must stay in step with the ":0" and ":1" tags the page getters
     * look for.
     */
    private static class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager m) {
            super(m, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PlaybackFragment.newInstance();
                case 1:
                    return SongListFragment2.newInstance();
                default:
                    // Not reached, since getCount limits positions to 0 and 1.
                    return null;
            }
        }
    }

}
