/*
 * The host's part of running the app under Robolectric, which is its host here; used by the start
 * (AppStart) and by the tests, never by the app. It does what a device does around the app: the
 * media scanner fills the media provider stand-in (MediaStoreProvider) from files on disk, the
 * decoder tells the player each song's length (Robolectric's MediaPlayer needs a MediaInfo per data
 * source), the user grants storage permission, and the system runs PlaybackService: created once,
 * bound by whoever binds it, and handed each intent the app starts it with.
 */
package com.media.musicplayer.host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.media.musicplayer.service.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

public final class MediaHost {

    /** A length for files whose format Java can't read (mp3 and the like). */
    private static final int UNKNOWN_LENGTH_MS = 180_000;
    /**
     * Each addSong takes the next value as its date added, so a later add always counts as newer.
     */
    private static long clock = 1_600_000_000L;

    public final Application app;
    public final PlaybackService service;
    private final ServiceController<PlaybackService> serviceController;

    private MediaHost(Application app) {
        this.app = app;
        // Created once here; every bind and start command reaches this one instance.
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        service = serviceController.get();
        // Any bindService for PlaybackService gets this binder, which is taken once from
        // onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(null));
    }

    /**
     * Registers the media provider stand-in, grants storage permission as a user would and creates
     * PlaybackService.
     */
    public static MediaHost install(Application app) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return new MediaHost(app);
    }

    /** Hands PlaybackService every intent the app started it with since the last call. */
    public void runStartedServices() {
        Intent intent;
        // Drains the queue; intents for other services are taken off it and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                serviceController.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /**
     * Adds one file as the media scanner would, each song added a second after the one before, and
     * tells the player its length. Returns the song's id.
     */
    public static long addSong(Context context, File file, String artist, String album) {
        int length = lengthOf(file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        // Only the last extension is dropped: "Nanosecond Blues.wav" gives "Nanosecond Blues",
        // "a.b.mp3" gives "a.b", and a name with no dot stays whole.
        values.put(MediaStore.Audio.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, length);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DATE_ADDED, clock++);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The length in ms, with no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
        // Registered under both the content URI and the file path, so the player finds the length
        // whichever source the app sets. Any other source has no MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
        return ContentUris.parseId(uri);
    }

    /** Scans a folder laid out as Artist/Album/Title.ext; returns the ids of the songs added. */
    public static List<Long> scan(Context context, File root) {
        List<Long> ids = new ArrayList<>();
        // Only files exactly three levels down count; loose files at the top or artist level list
        // as nothing and are skipped. Sorting makes ids and dates follow path order.
        for (File artist : sorted(root)) {
            for (File album : sorted(artist)) {
                for (File song : sorted(album)) {
                    if (song.isFile()) {
                        ids.add(addSong(context, song, artist.getName(), album.getName()));
                    }
                }
            }
        }
        return ids;
    }

    /** Writes a silent 8 kHz mono WAV file of the given length. */
    public static File writeWav(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // 8-bit mono at 8 kHz is 8000 bytes a second, so 3 s gives 24000 data bytes.
        int samples = 8000 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // WAV is little-endian while DataOutputStream writes big-endian, hence every
            // reverseBytes.
            out.writeBytes("RIFF");
            // The RIFF size is the 36 header bytes after it plus the data: 24036 for 3 s.
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes per second, 1-byte frames, 8 bits per
            // sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            byte[] silence = new byte[samples];
            // 8-bit PCM is unsigned, so 128 is the zero level.
            Arrays.fill(silence, (byte) 128);
            out.write(silence);
        }
        return file;
    }

    private static int lengthOf(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            // Frames over frame rate, in ms. The product is taken in long so it can't overflow:
            // 24000 frames at 8000 per second gives 3000 ms.
            return (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            return UNKNOWN_LENGTH_MS;
        }
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        // A plain file or an unreadable folder lists as null and is treated as empty.
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
