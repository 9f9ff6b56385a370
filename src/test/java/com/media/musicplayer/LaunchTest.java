/*
 * Robolectric tests for SplashActivity's start: the storage permission, the restore of the saved
 * queue, the player init and a delayed hand-off to MainActivity. launchSplash makes RxJava's io
 * scheduler run inline so the restore ends during setup, and run advances the main looper's clock
 * so the delay before MainActivity opens can be measured. The tests cover permission granted at
 * launch, permission granted at the prompt, back during the splash, and the denial dialog with its
 * settings and cancel buttons. resetRx removes the scheduler hook after every test.
 */
package com.media.musicplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.activity.SplashActivity;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

    @After
    public void resetRx() {
        // Removes the io override set by launchSplash so it does not reach later tests.
        RxJavaPlugins.reset();
    }

    private static void run(long ms) {
        // Runs main-looper tasks due within ms milliseconds of virtual time; run(0) runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<SplashActivity> splashController;

    private SplashActivity launchSplash() {
        // The restore runs at once; its result still comes through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The tests expect this action to be passed on unchanged to MainActivity.
        Intent intent = new Intent(app, SplashActivity.class).setAction("action_expanded_panel");
        splashController = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        run(0);
        return splashController.get();
    }

    @Test
    public void grantedRestoresQueueInitsPlayerOpensMainAfterOneSecond() throws Exception {
        long a = addSong("Ann", "Red", "Alpha");
        long b = addSong("Ann", "Red", "Beta");
        // Saved state before launch: list id -1, type 6, song b at position 1; the restore
        // rebuilds the queue [a, b] with index 1 and b playing.
        MediaUtils.getDefaultPreferences(app).edit().putLong("song_list_id", -1).putInt("song_type", 6)
                .putLong("song_id", b).putInt("song_pos", 1).commit();
        SplashActivity splash = launchSplash();

        assertEquals(2, PlayerState.queue.size());
        assertEquals(a, PlayerState.queue.get(0).getId());
        assertEquals(1, PlayerState.currentIndex);
        assertEquals(b, PlayerState.playingSongId);
        // The restore also starts PlaybackService with action_init_player.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_init_player", service.getAction());

        // Nothing opens at 999 ms but MainActivity has opened by 1399 ms, so the delay lies in
        // that range.
        run(999);
        assertNull(shadowOf(splash).getNextStartedActivity());
        run(400);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("action_expanded_panel", main.getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedAtThePromptOpensMainOnceAfterOneSecond() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = launchSplash();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Drops the intent recorded for the system prompt so the next started activity checked is
        // MainActivity.
        shadowOf(splash).clearNextStartedActivities(); // the system's permission prompt
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        run(999);
        assertNull(shadowOf(splash).getNextStartedActivity());
        run(400);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Another 2000 ms with nothing started shows that the grant opens MainActivity only once.
        run(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        SplashActivity splash = launchSplash();
        splash.onBackPressed();
        // After back and destroy, 2000 ms pass with nothing started, so the pending hand-off was
        // dropped.
        splashController.pause().stop().destroy();
        run(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Denies the storage request, then clicks a button of the dialog shown. */
    private void denyAndClick(SplashActivity splash, int button) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Takes the recorded prompt intent off the queue so that only the settings intent remains
        // for the test to read.
        shadowOf(splash).getNextStartedActivityForResult(); // the system's permission prompt
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial dialog is posted, so the looper runs before it is read.
        run(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_need_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        run(0);
    }

    @Test
    public void deniedShowsDialogSettingsReasksCancelFinishes() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = launchSplash();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        denyAndClick(splash, AlertDialog.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for a result under the request code the activity uses,
        // 0x20.
        assertEquals(0x20, settings.requestCode);
        // Returning from settings makes the splash ask again, and assertNotSame shows that a new
        // request object was made.
        shadowOf(splash).receiveResult(settings.intent, 0, null);
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());

        // A second denial answered with the negative button finishes the splash.
        denyAndClick(splash, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }
}
