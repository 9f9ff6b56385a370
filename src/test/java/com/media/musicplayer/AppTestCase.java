package com.media.musicplayer;

import android.app.Application;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.promo.RatingPrompt;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.host.MediaHost;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app's static state reset, the host installed (media provider stand-in,
 * storage permission, PlaybackService), songs written as real files and scanned.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected MediaHost host;
    /** The controller of the last launchMain, to recreate or destroy the activity as the system does. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void installHost() {
        // Static state outlives a test in the same JVM, so each field is set back here to keep one
        // test's queue, flags or sort order from leaking into the next.
        PlayerState.queue.clear();
        PlayerState.shuffleOrder.clear();
        PlayerState.currentListId = -1;
        PlayerState.playingSongId = -1;
        PlayerState.currentIndex = -1;
        PlayerState.listType = 0;
        PlayerState.isServiceBound = false;
        PlayerState.isReloadPending = false;
        PlayerState.isPaused = true;
        PlayerState.isShuffleOn = false;
        PlayerState.isRepeatOne = false;
        PlayerState.isRepeatAll = false;
        Song.sortField = 0;
        Song.sortOrder = 0;
        MediaLibrary.artistAlbumIds.clear();
        MainActivity.mainHandler = null;
        PlaybackService.playbackError = false;
        // RatingPrompt holds its singleton in a static field named "instance"; renaming that field
        // makes every test fail at setup.
        ReflectionHelpers.setStaticField(RatingPrompt.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        host = MediaHost.install(app);
    }

    /** Writes a two-second WAV file as artist/album/title.wav and scans it; returns its id. */
    protected long addSong(String artist, String album, String title) throws IOException {
        File file = MediaHost.writeWav(new File(folder.getRoot(), artist + "/" + album + "/" + title + ".wav"), 2);
        return MediaHost.addSong(app, file, artist, album);
    }

    protected MainActivity launchMain() {
        // setup() takes the activity through create, start and resume before the first idle.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /** Runs the main looper and hands the service what the app started it with, until quiet. */
    protected void idle() {
        // A fixed four passes, not a loop until empty: looper work can start the service and the
        // service can post back, so a chain deeper than four rounds is left undrained.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            host.runStartedServices();
        }
    }

    /** Opens the row's popup and touches the item in the menu shown. */
    protected void popup(View row, int itemId) {
        row.findViewById(R.id.more_action).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Every item with the id is clicked; if none matches, nothing is clicked and no failure is
        // raised here.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    protected void popup(RecyclerView list, int position, int itemId) {
        // The position must already be laid out: an unbound row gives a null holder and a
        // NullPointerException.
        popup(list.findViewHolderForAdapterPosition(position).itemView, itemId);
    }

    /** Idles until the condition holds, for work that runs on background threads (AsyncTask). */
    protected void waitFor(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms sleep plus idling, about five seconds of sleep, before the
        // assertion fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
