package com.media.musicplayer.library;

import com.media.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared, process-wide playback state held in static fields with no synchronisation.
 */
public class PlayerState {
    public static boolean isServiceBound;

    public static List<Song> queue = new ArrayList<>();            // QueueList
    public static List<Integer> shuffleOrder = new ArrayList<>();  // Random QueueList
    public static long currentListId = -1;
    public static long playingSongId = -1;
    public static int currentIndex = -1;                    // Index för QueueList
    public static int listType = 0;

    public static boolean isReloadPending = false;          // inaktiv som default.
    public static boolean isPaused = true;                  // boolean för att visa om musiken spelas eller pausas.
    public static boolean isShuffleOn = false;              // boolean som visar om Shuffle är aktiv.
    public static boolean isRepeatOne = false;              // boolean för repeatläget.
    public static boolean isRepeatAll = false;              // boolean som visar om repeat all är aktiv.

    // Bygger om den slumpade ordningen; nuvarande index tas bort ur listan.
    public static void rebuildShuffleOrder() {
        if (isShuffleOn) {
            shuffleOrder.clear();
            for (int i = 0; i < queue.size(); i++) {
                shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder);
            // Removes the current index by value, not by position, so the playing song is not
            // picked again from the shuffle order; -1 means no song is current.
            if (currentIndex != -1) shuffleOrder.remove((Integer) currentIndex);
        } else {
            shuffleOrder.clear();
        }
    }
}
