/*
 * Turns headset-hook presses into playback commands by counting presses within a 500 ms window.
 * The counts are static because each broadcast can reach a new receiver instance. The first press
 * posts a delayed runnable and later presses only raise the count. The runnable then reads the
 * final count, acts on it and resets both counters.
 */
package com.media.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.playback.PlaybackCommands;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    static int keyDownCount = 0;
    static int clickCount = 0;

    public MediaButtonIntentReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent keyEvent = (intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));

        if (null == keyEvent) {
            return;
        }
        final int keyAction = keyEvent.getAction();

        Handler handler = new Handler();

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            int clickInterval = 500; // interval between 2 consecutive clicks (in ms)

            if (keyAction == KeyEvent.ACTION_DOWN) {
                ++keyDownCount;
                ++clickCount;
                Runnable runnable = () -> {
                    // One press within the window calls startPlayback or pausePlayback according
                    // to PlayerState.isPaused. Two or more presses call playNext.
                    if (clickCount == 1) {
                        if (PlayerState.isPaused) {
                            PlaybackCommands.startPlayback(context);
                        } else {
                            PlaybackCommands.pausePlayback(context);
                        }
                    }
                    if (clickCount >= 2) {
                        PlaybackCommands.playNext(context);
                    }
                    //reset count
                    keyDownCount = 0;
                    clickCount = 0;
                };
                // Only the first press of a window posts the runnable. For example, presses at 0
                // and 300 ms leave clickCount at 2 when it fires at 500 ms, so playNext runs.
                if (keyDownCount == 1) {
                    handler.postDelayed(runnable, clickInterval);
                }
            }
        }
        // Runs for every media-button intent that carries a key event, including other keys and
        // key-up events, so lower-priority receivers of the ordered broadcast never see them.
        abortBroadcast();
    }
}
