/*
 * Main screen. It hosts a navigation drawer, a sliding panel holding NowPlayingFragment, and a
 * content area that starts with HomeFragment. The activity binds PlaybackService from onStart to
 * onStop, starting it as well, and exposes itself to other code through the static mainHandler.
 * Messages on that handler refresh the now-playing view, the visible song list and progress. An
 * interstitial, a banner and a native AdLoader are set up in onCreate, and the native loader gates
 * the last step of back handling.
 */
package com.media.musicplayer.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.promo.AdLoader;
import app.promo.BannerLoader;
import app.sliding.panel.SlidingPanelLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.media.musicplayer.library.Dialogs;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.ToastUtil;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.service.PlaybackService;
import com.media.musicplayer.ui.HomeFragment;
import com.media.musicplayer.ui.NowPlayingFragment;
import com.media.musicplayer.ui.SongListFragment;
import com.mp3player.equalizer.musicplayer.R;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so other classes can post to it without a reference to the activity. It is set in
     * onCreate and cleared in onDestroy, so callers must check it for null.
     */
    public static MainHandler mainHandler;
    private AdLoader nativeAd;
    private DrawerLayout drawerLayout;
    private SlidingPanelLayout slidingPanel;
    private NowPlayingFragment dragFragment;
    /**
     * Set only once the service connects; getAudioSessionId depends on it.
     */
    private PlaybackService playbackService;
    private SharedPreferences preferences;
    private InterstitialAd interstitialAd;
    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only because PlaybackService returns its LocalBinder, an in-process
            // binder.
            PlaybackService.LocalBinder b = (PlaybackService.LocalBinder) binder;
            playbackService = b.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Copies the three saved playback modes into the static PlayerState fields, each defaulting to
     * false.
     */
    private void loadPlaybackPrefs() {
        PlayerState.isShuffleOn = preferences.getBoolean("pref_shuffle", false);
        PlayerState.isRepeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlayerState.isRepeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is only registered as a drawer listener, and both overrides just call super.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // All four drawer items are handled by onClick.
        findViewById(R.id.nav_equalizer).setOnClickListener(this);
        findViewById(R.id.nav_timer).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
    }

    private void showContentFragment() {
        Fragment f = HomeFragment.newInstance();
        // commitAllowingStateLoss lets the replace happen even after state has been saved, at the
        // cost of losing the transaction if state is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, f).commitAllowingStateLoss();
    }

    private void setupSlidingPanel() {
        slidingPanel = (SlidingPanelLayout) findViewById(R.id.sliding_layout);
        // The panel opens expanded only for an intent with that action while the queue holds songs
        // and a current index is set. An empty queue gives the collapsed default.
        final boolean shouldExpanded = getIntent() != null
                && "action_expanded_panel".equals(getIntent().getAction())
                && !PlayerState.queue.isEmpty()
                && PlayerState.currentIndex != -1;

        if (shouldExpanded) {
            slidingPanel.setPanelState(SlidingPanelLayout.PanelState.EXPANDED);
            dragFragment = NowPlayingFragment.newExpandedInstance(true);
        } else {
            dragFragment = NowPlayingFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, dragFragment).commit();
        slidingPanel.addPanelSlideListener(new SlidingPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                dragFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingPanelLayout.PanelState previousState,
                    SlidingPanelLayout.PanelState newState) {
                // While the panel is expanded the drawer is locked closed, so a swipe cannot pull
                // it over the now-playing view.
                drawerLayout.setDrawerLockMode(newState == SlidingPanelLayout.PanelState.EXPANDED
                        ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                        : DrawerLayout.LOCK_MODE_UNLOCKED);
                dragFragment.setPanelState(newState);
            }

        });
    }

    /**
     * drawerLayout is assigned in setupDrawer, and both the panel's state listener and
     * onBackPressed use it.
     */
    private void initViews() {
        setupDrawer();
        loadPlaybackPrefs();
        setupSlidingPanel();

    }

    private void setupAds() {
        // The first interstitial is requested right away, and onAdClosed requests the next, so one
        // is usually ready when showInterstitialAd runs.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        BannerLoader.create(this, (FrameLayout) findViewById(R.id.ad_banner_container))
                .setAdUnitId(getString(R.string.ad_banner_id))
                .load();
    }

    /**
     * A Song in obj updates one row. Null obj reloads the whole list. When the content is not the
     * home screen, the song list fragment the content holds in layout_list_song is tried instead.
     */
    private void handleFragmentMessage(Message msg) {
        // The now-playing view is refreshed before any list, whatever the message holds.
        dragFragment.updateNowPlaying();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof HomeFragment) {
            HomeFragment homeFragment = (HomeFragment) fragment;
            // On the home screen, a Song in obj is removed from the adapter, while a null obj only
            // re-marks the playing song.
            if (msg.obj != null) {
                homeFragment.removeSongFromAdapter((Song) msg.obj);
            } else {
                homeFragment.markPlayingSong();
            }
        } else if (fragment != null) {
            // For any other content fragment, the song list is looked up in that fragment's child
            // manager under layout_list_song.
            fragment = fragment.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if ((fragment instanceof SongListFragment)) {
                SongListFragment songListFragment = (SongListFragment) fragment;
                if (msg.obj != null) {
                    songListFragment.updateSong((Song) msg.obj);
                } else {
                    songListFragment.markPlayingSong();
                }
            }
        }
    }

    private void updateProgress(long[] progress) {
        dragFragment.updateProgress(progress);
    }

    /**
     * Same lookup as handleFragmentMessage, but it only re-highlights the playing songs.
     */
    private void refreshFragments() {
        dragFragment.refreshPlaybackViews();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof HomeFragment) {
            HomeFragment homeFragment = (HomeFragment) fragment;
            homeFragment.highlightPlayingSongs();
        } else if (fragment != null) {
            fragment = fragment.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if ((fragment instanceof SongListFragment)) {
                SongListFragment songListFragment = (SongListFragment) fragment;
                songListFragment.highlightPlayingSongs();
            }
        }
    }

    /**
     * Requires the service to be connected, because playbackService is null until then.
     */
    public int getAudioSessionId() {
        return playbackService.getAudioSessionId();
    }

    public void openDrawer(){
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void refreshDragView() {
        dragFragment.updateNowPlaying();
    }

    /**
     * Only acts when the content layout holds a SongListFragment. delete selects
     * removeSongFromAdapter, otherwise updateSong.
     */
    public void updateSongFragment(Song song, boolean delete) {
        dragFragment.updateNowPlaying();

        // Unlike handleFragmentMessage, this looks only at the content layout itself and not at a
        // child song list.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (f instanceof SongListFragment) {
            SongListFragment songListFragment = (SongListFragment) f;
            if (delete) {
                songListFragment.removeSongFromAdapter(song);
            } else {
                songListFragment.updateSong(song);
            }
        }
    }

    public void lockDrawer(int mode) {
        drawerLayout.setDrawerLockMode(mode);
    }

    public void setPanelState(SlidingPanelLayout.PanelState state) {
        slidingPanel.setPanelState(state);
    }

    /**
     * When no ad is loaded, a load is requested instead, so a later call may show one.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the drawer, collapse the panel, pop the back stack,
        // and finally show an interstitial when nativeAd.canShow(). If none of these applies, this
        // method does nothing further. The activity's finish is the callback given to the native
        // AdLoader in onCreate.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingPanelLayout.PanelState.COLLAPSED);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (nativeAd.canShow()) {
            showInterstitialAd();
        }
    }

    @Override
    public void onClick(View v) {
        // Whichever item was clicked, the drawer closes afterwards.
        switch (v.getId()) {
            case R.id.nav_timer:
                Dialogs.showTimerDialog(this);
                showInterstitialAd();
                break;
            case R.id.nav_equalizer:
                try {
                    // Asks the system audio effect panel to act on the playback session. If no app
                    // handles the intent, ActivityNotFoundException is caught and a toast is
                    // shown.
                    Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
                    startActivityForResult(intent, 666);
                } catch (ActivityNotFoundException anf) {
                    ToastUtil.showToastResource(this, R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.nav_feedback:
                MediaUtils.sendFeedbackEmail(this, getString(R.string.app_name), "feedback@mail.example");
                break;
            case R.id.nav_rate:
                MediaUtils.openInMarket(this, getPackageName());
                break;
        }
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The light status bar flag exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // this::finish is handed to the native loader as its callback, and test mode and compact
        // layout are off.
        nativeAd = new AdLoader.Builder(this, getString(R.string.ad_native_id), this::finish)
                .setTestMode(false)
                .setCompact(false)
                .build();

        setupAds();

        preferences = MediaUtils.getDefaultPreferences(this);
        initViews();
        // Created after initViews, so dragFragment and drawerLayout exist before any message is
        // handled. Created on the main thread, the handler uses that thread's looper.
        mainHandler = new MainHandler(this);

        showContentFragment();
    }

    @Override
    protected void onDestroy() {
        mainHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only when a list is set, playback is paused and the service is running does this post
        // message 9 to the service's handler.
        if (PlayerState.currentListId != -1 && PlayerState.isPaused && PlaybackService.serviceRunning) {
            PlaybackService.messageHandler.sendEmptyMessage(9);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, PlaybackService.class);
        // Binding with BIND_AUTO_CREATE creates the service, and startService keeps it running
        // after onStop unbinds.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // serviceBound is true from a successful bind request, connected yet or not, and it guards
        // against unbinding a connection that is not bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive.
     */
    public static class MainHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 11 passes the message to handleFragmentMessage, 12 and 13 refresh the
            // fragments, and 14 carries a long[] of progress; any other value is ignored.
            switch (msg.what) {
                case 11:
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().handleFragmentMessage(msg);
                    }
                    break;
                case 12:
                case 13:
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().refreshFragments();
                    }
                    break;
                case 14:
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().updateProgress((long[]) msg.obj);
                    }
                    break;
            }
        }
    }
}
