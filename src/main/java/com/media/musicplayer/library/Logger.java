/*
 * Static logging entry points; as written, both methods return without output.
 */
package com.media.musicplayer.library;

public final class Logger {
    public static void log(String strLog) {
    }

    public static void logWithTag(String tag, String strLog) {
    }

}
