/*
 * Pauses playback through PlaybackCommands when the system reports that audio is becoming noisy,
 * as when output is about to move to the speaker.
 */
package com.media.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.media.musicplayer.playback.PlaybackCommands;

/** Registered by PlaybackService: pauses playback when the headphones are unplugged. */
public class NoisyAudioReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            PlaybackCommands.pausePlayback(context);
        }
    }
}
