/*
 * Sends playback commands to PlaybackService as started-service intents. Each method builds an
 * explicit Intent for the service, sets an action string naming the command and calls startService
 * on the given Context. The class keeps no state, so its methods can be called in any order; what
 * each action does is settled by the service.
 */
package com.media.musicplayer.playback;

import android.content.Context;
import android.content.Intent;

import com.media.musicplayer.service.PlaybackService;

public class PlaybackCommands {

    public static void playNext(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_next");
        context.startService(intent);
    }

    public static void pausePlayback(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_pause");
        context.startService(intent);
    }


    public static void startPlayback(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play");
        context.startService(intent);
    }

    public static void playPrevious(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_previous");
        context.startService(intent);

    }

    public static void startSleepTimer(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_time_countdown");
        context.startService(intent);
    }

    /**
     * The only command that carries data: the song list id goes in the "song_list_id" extra next
     * to the action.
     */
    public static void playShuffled(Context context, long songListId) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_shuffle");
        intent.putExtra("song_list_id", songListId);
        context.startService(intent);
    }
}
