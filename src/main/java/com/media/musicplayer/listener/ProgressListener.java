/*
 * Single-method callback that receives one int argument on progress.
 */
package com.media.musicplayer.listener;

public interface ProgressListener {
    void onProgress(int duration);
}
