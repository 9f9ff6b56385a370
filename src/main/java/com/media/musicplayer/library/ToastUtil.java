/*
 * Shows a toast at once from either a string resource id or a literal string, using the caller's
 * Toast duration constant.
 */
package com.media.musicplayer.library;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToastResource(Context context, int message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

}
