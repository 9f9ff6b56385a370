/*
 * Builds the media-style playback notification for the current queue entry and pushes that song's
 * metadata and play/pause state into the given MediaSession. It reads PlayerState.queue,
 * currentIndex and isPaused, and loads album art synchronously, falling back to a default
 * drawable. Previous, play-or-pause, next and stop buttons get PendingIntents aimed at
 * PlaybackService, and the content intent opens MainActivity. A static request-code counter,
 * restored from and saved back to default preferences, gives each PendingIntent its own code
 * across calls.
 */
package com.media.musicplayer.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.service.PlaybackService;
import com.mp3player.equalizer.musicplayer.R;

public class NotificationHelper {

    /**
     * Next PendingIntent request code; buildNotification overwrites it from preferences before
     * createActionIntent uses it.
     */
    private static int requestCode = 10;

    public static Notification buildNotification(Context context, MediaSessionCompat session) {

        // Must be loaded before any PendingIntent is made. Each build takes five codes, so a
        // stored 10 uses 10 to 14 and saves 15.
        requestCode = (MediaUtils.getDefaultPreferences(context))
                .getInt("pref_req_code", 10);

        /*B1: Tiến hành dựng mấy cái thông tin
         */

        int playbackState = PlayerState.isPaused ?
                PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;

        // Requires currentIndex to be a valid position in queue; otherwise List.get throws
        // IndexOutOfBoundsException.
        Song song = PlayerState.queue.get(PlayerState.currentIndex);
        Uri songCover = MediaLibrary.getAlbumArtUri(song.getAlbumId());
        // loadImageSync blocks the calling thread until the art loads or fails; a null result
        // triggers the default art below.
        Bitmap cover = ImageLoader.getInstance().loadImageSync(songCover.toString());

        //Nếu tag ko có thì trả về Song Unknown
        String title = song.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = "Song Unknown";
        }

        //Nếu file không có ảnh --> Sử dụng ảnh mặc định
        if (cover == null) {
            cover = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_art);
        }

        String artist = song.getArtist(); //Nếu tag ko có thì trả về Unknown
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown";
        }

        /*
        B2: Dựng MediaSession
         Thêm 3 thuộc tính:
         - Ảnh
         - Tên
         - Nội dung
         rồi lưu vào Metaliệu
         */
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .build());


          /*
        B3: Dựng trạng thái phát nhạc và các hành động được hỗ trợ
         */
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE)
                .build());


        // B4 dựng một cái Intent
        Intent panelIntent = new Intent(context, MainActivity.class);
        panelIntent.setAction("action_expanded_panel");
        // Post-increment gives this intent the current code and advances the counter for the
        // action intents that follow.
        PendingIntent pendingIntentPanel = PendingIntent.getActivity(context, requestCode++,
                panelIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        //B5 --> Dựng giao diện của notification
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context,
                "music_channel");

        //tiêu đề notification
        builder.setContentTitle(song.getTitle()).setContentText(song.getArtist())
                .setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(pendingIntentPanel)
                .addAction(R.drawable.ic_widget_pre, "", createActionIntent(context, "action_previous"));

        // Only one branch of each ternary runs, so exactly one play or pause intent is created,
        // and the button shows the action available next.
        builder.setLargeIcon(cover).addAction(PlayerState.isPaused ?
                        R.drawable.ic_widget_play :
                        R.drawable.ic_widget_pause, "",
                PlayerState.isPaused ?
                        createActionIntent(context, "action_play") :
                        createActionIntent(context, "action_pause"))
                .addAction(R.drawable.ic_widget_next, "", createActionIntent(context, "action_next"))
                .setShowWhen(false);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // Indices follow addAction order (0 previous, 1 play/pause, 2 next), so the compact view
        // shows play/pause and next.
        style.setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(1, 2) // compact hiển thị 2 nút media
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent(context, "action_stop"));

        builder.setStyle(style);
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.ic_song_default
                : R.mipmap.ic_launcher);

        // Persists the advanced counter so the next call, even after a process restart, continues
        // where this one stopped.
        MediaUtils.getDefaultPreferences(context)
                .edit()
                .putInt("pref_req_code", requestCode)
                .apply();

        return builder.build();
    }

    /**
     * Targets PlaybackService with the given action and consumes one request code per call.
     */
    private static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode++, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }
}
