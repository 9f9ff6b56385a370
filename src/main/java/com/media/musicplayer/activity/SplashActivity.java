/*
 * Holds the launch screen until storage permission is granted. It then restores the playback queue
 * in the background and runs a one-second timer at the same time, opening the main screen 300 ms
 * after whichever finishes last. The scan result and the timer each set their own flag, scanDone
 * or delayElapsed, and call tryNavigate, which goes on only once both are set. A refused
 * permission shows a dialog that either finishes the activity or opens the app's settings page,
 * and returning from that page asks again.
 */
package com.media.musicplayer.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

/**
 * The activity is itself the Runnable posted for the one-second delay, so run marks the delay as
 * elapsed.
 */
public class SplashActivity extends AppCompatActivity implements Runnable {
    private io.reactivex.disposables.Disposable scanDisposable;
    private boolean delayElapsed = false;
    private boolean scanDone = false;
    private int initCounter = 0;
    private boolean isResumed = true;
    /**
     * Created with the activity on the main thread, so the delay and the navigation run there;
     * onDestroy removes everything still posted to it.
     */
    private final Handler handler = new Handler();

    private boolean hasAllPermissions(String... permissions) {
        // Below API 23 permissions are granted at install, so nothing needs checking; an empty
        // argument list also yields true.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        boolean hasAll = true;
        for (String p : permissions)
            hasAll = hasAll && ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        return hasAll;
    }

    private void tryNavigate() {
        // Whichever of scan and delay finishes second passes this check; for example, a scan
        // ending at 400 ms waits for the delay at 1000 ms, and navigation follows at 1300 ms.
        if (!scanDone || !delayElapsed)
            return;
        handler.postDelayed(this::openMainScreen, 300);
    }

    private void markScanDone() {
        scanDone = true;
        tryNavigate();
    }

    private void startScan() {
        // The restore runs on an io thread and its result is delivered on the main thread, where
        // onScanResult reads it; the disposable is kept so onDestroy can cancel it.
        scanDisposable = io.reactivex.Observable.fromCallable(this::scanMediaFiles)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onScanResult);
    }

    private Boolean scanMediaFiles() {
        // The queue is restored from storage only when it is empty in memory; otherwise false is
        // returned and no service init follows.
        if (PlayerState.queue.isEmpty()) {
            //Load the queue at startup
            return MediaLibrary.restoreQueue(this);
        }
        return false;
    }

    private void onScanResult(Boolean isRestored) {
        //If the app restored the player state, then init the service
        if (isRestored) {
            Intent intent = new Intent(this, PlaybackService.class);
            intent.setAction("action_init_player");
            startService(intent);
        }
        markScanDone();
    }

    private void scheduleDelay() {
        handler.postDelayed(this, 1000);
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Request code 0x20 is what onActivityResult matches to ask for permissions again when the
        // user comes back from settings.
        startActivityForResult(intent, 0x20);
    }

    private void onPermissionsResult(Boolean isGranted) {
        // RxPermissions emits one Boolean for the whole request, true only when every listed
        // permission was granted.
        if (isGranted) {
            startScan();
            scheduleDelay();
        } else {
            showPermissionDialog();
        }
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        openAppSettings();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_need_permissions);
        builder.setMessage(R.string.msg_need_permission);
        builder.setPositiveButton(R.string.goto_settings, this::onSettingsClicked);
        builder.setNegativeButton(android.R.string.cancel, this::onCancelClicked);
        // Not cancelable, so the user must pick settings or cancel, and cancel finishes the
        // activity.
        builder.setCancelable(false);
        builder.show();
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        // The expanded-panel action of the launching intent is passed on to MainActivity.
        if (getIntent() != null && "action_expanded_panel".equals(getIntent().getAction())) {
            intent.setAction("action_expanded_panel");
        }
        scanDone = false;
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the settings page re-runs the check, whatever resultCode is, since the
        // user may or may not have granted access there.
        if ( requestCode == 0x20 ) {
            requestStoragePermissions();
        }
    }

    private void requestStoragePermissions() {
        String[] permissions;
        // From API 30 only read access is requested; earlier versions ask for write and read
        // together.
        if (Build.VERSION.SDK_INT >= 30) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        if (hasAllPermissions(permissions)) {
            startScan();
            scheduleDelay();
        } else {
            // The one-second delay runs from the grant, also when asking again on return from
            // settings, so the main screen opens once, after both the scan and the delay.
            delayElapsed = false;
            new com.tbruyelle.rxpermissions2.RxPermissions(SplashActivity.this).request(permissions)
                    .subscribe(this::onPermissionsResult);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        requestStoragePermissions();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a scan that is still running from calling back into a finished activity,
        // and the delay and navigation still posted are dropped with it.
        if (scanDisposable != null)
            scanDisposable.dispose();
        // A null token removes every callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void run() {
        delayElapsed = true;
        tryNavigate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
    }
}
