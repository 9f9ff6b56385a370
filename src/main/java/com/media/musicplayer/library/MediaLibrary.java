package com.media.musicplayer.library;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.model.AlbumTrack;
import com.media.musicplayer.model.Playlist;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.model.Year;
import com.media.musicplayer.playback.PlaybackCommands;
import com.mp3player.equalizer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MediaLibrary {

    /**
     * Shared across calls and filled by getAlbums, mapping an artist name to one album id.
     */
    public static HashMap<String, Long> artistAlbumIds = new HashMap<>();

    /**
     * Adds a song to the specified playlist. If the playlist doesn't exist, it creates a new one.
     * Handles song existence validation and duplicate checks.
     *
     * @param context      Application context for content resolver access
     * @param playlistName Name of the target playlist
     * @param songId      ID of the song to add
     * @return boolean indicating success of the operation
     */
    public static boolean addSongToPlaylist(Context context, String playlistName, long songId) {
        // Validate input parameters
        if (songId == 0) {
            ToastUtil.showToastResource(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        long playlistId = 0;

        // First attempt to find existing playlist
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                    // Names are compared case-insensitively, so "Rock" and "rock" resolve to the
                    // same playlist and the first match wins.
                    if (name.equalsIgnoreCase(playlistName)) {
                        playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Create new playlist if doesn't exist
        Uri uri = null;
        if (playlistId == 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());

            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The insert result is not used; the new playlist's id is looked up again by name, so
            // if the name is not found the id passed here is 0.
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", getPlaylistId(context, playlistName));
            Logger.log("Added Playlist: " + uri);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        if (uri != null) {
            // Check for duplicate songs
            cursor = resolver.query(uri, null, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                    new String[]{String.valueOf(songId)}, null);

            // A non-empty result means this audio id is already a member, so the song is not added
            // twice.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ToastUtil.showToastResource(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursor.close();
                return false;
            }
            if (cursor != null) cursor.close();

            // Any exception while sizing or inserting falls through to the failure toast below and
            // returns false.
            try {
                // Get current size of playlist
                int size = 0;
                Cursor cursorSize = null;
                String[] proSize = {"count(*)"};

                if (Build.VERSION.SDK_INT >= 29) {
                    // From API 29 the size comes from the row count of a full member query instead
                    // of a count(*) projection.
                    cursorSize = resolver.query(uri, null, null, null, null);
                } else {
                    // Before API 29 the member table accepts a count(*) projection, so one row
                    // with one column holds the size.
                    cursorSize = resolver.query(uri, proSize, null, null, null);
                }

                if (cursorSize != null) {
                    cursorSize.moveToFirst();
                    if (Build.VERSION.SDK_INT >= 29) {
                        // On API 29 and above the size is the number of returned rows; below it is
                        // the single count(*) value read from column 0.
                        size = cursorSize.getCount();
                    } else {
                        size = cursorSize.getInt(0);
                    }
                    cursorSize.close();

                    // Add song to playlist
                    ContentValues values = new ContentValues();
                    // The play order written here is the member count, so with 4 members the new row
                    // gets play order 4, right after the last one.
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, size);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                    resolver.insert(uri, values);

                    ToastUtil.showToast(context, context.getString(R.string.add_to_playlist_success, playlistName), Toast.LENGTH_SHORT);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ToastUtil.showToastResource(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Adds a list of songs to the current playing queue.
     * Handles duplicate checks and shuffle order maintenance.
     *
     * @param activity   Main activity instance for UI updates
     * @param songs      List of songs to add to the queue
     */
    public static void addToQueue(Activity activity, List<Song> songs) {
        // Check if song list is empty
        if (songs.isEmpty()) {
            // An empty input list only shows a message and leaves the queue untouched.
            ToastUtil.showToastResource(activity, R.string.song_list_empty, Toast.LENGTH_SHORT);
            return;
        } else {
            // Flag to track if any new songs were added
            boolean added = false;

            // Iterate through each song in the provided list
            for (Song song : songs) {
                boolean save = false;  // Flag to track if song should be added

                // Check if song is already in the queue
                for (Song song2 : PlayerState.queue) {
                    if (song2.getId() == song.getId()) {
                        save = true;  // Song exists in queue
                    }
                }

                // Add song to queue if not a duplicate
                if (!save) {
                    // Add song to queue and corresponding shuffle order position
                    PlayerState.queue.add(song);
                    // Each new song's shuffle entry is its queue index, taken after the add, so a
                    // queue that grows from 3 to 4 items records index 3.
                    PlayerState.shuffleOrder.add(PlayerState.queue.size() - 1);
                    added = true;
                }
            }

            // Process based on whether any songs were added
            int resId;
            // When every song was already queued nothing changes and a different message is shown.
            if (added) {
                // The complete shuffle order is reshuffled whenever at least one song was added,
                // not only the new entries.
                Collections.shuffle(PlayerState.shuffleOrder);
                ((MainActivity) activity).refreshDragView();
                resId = R.string.msg_add_to_queue;
            } else {
                resId = R.string.msg_songs_in_queue;
            }
            ToastUtil.showToastResource(activity, resId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Deletes a playlist by its ID.
     *
     * @param context    Application context
     * @param playlistId ID of the playlist to delete
     * @return Number of rows affected
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null) return 0;

        // The id is passed as a selection argument and the returned count is 0 when no playlist
        // has it.
        return context.getContentResolver().delete(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(playlistId)}
        );
    }

    /**
     * Clears all songs from a playlist.
     *
     * @param context    Application context
     * @param playlistId ID of the playlist to clear
     */
    public static void clearPlaylist(Context context, long playlistId) {
        // An id of 0 is taken as no playlist, so nothing is deleted.
        if (context == null || playlistId == 0) return;

        // A null selection deletes every member row of the playlist but keeps the playlist itself.
        context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                null, null
        );
    }

    /**
     * Retrieves album art bitmap from the given URI.
     *
     * @param context Application context
     * @param albumId ID of the album
     * @return Bitmap of album art or null if not found
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        if (context == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap albumArt = null;

        try {
            Uri uri = getAlbumArtUri(albumId);
            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null) {
                albumArt = BitmapFactory.decodeFileDescriptor(
                        pfd.getFileDescriptor(), null, options
                );
                pfd.close();
            }
        } catch (Error | Exception ignored) {}

        return albumArt;
    }

    /**
     * Retrieves all albums from the device's media library.
     *
     * @param context Application context
     * @return List of AlbumTrack objects
     */
    public static List<AlbumTrack> getAlbums(Context context) {
        List<AlbumTrack> albums = new ArrayList<>();
        if (context == null) return albums;

        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC"
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String album = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                // Empty album or artist names are replaced with "Unknown" so the model never holds
                // null or blank labels.
                if (android.text.TextUtils.isEmpty(album)) album = "Unknown";
                String artist = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                if (android.text.TextUtils.isEmpty(artist)) artist = "Unknown";
                String artworkUri = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                int count = cursor.getInt(
                        cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

                albums.add(new AlbumTrack(id, album, artist, artworkUri, count, 0));
                // One entry per artist is kept, so an artist with several albums ends up mapped to
                // the last album the cursor returns.
                artistAlbumIds.put(artist, id);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return albums;
    }

    /**
     * Retrieves all artists from the device's media library.
     *
     * @param context Application context
     * @return List of Year objects representing artists
     */
    public static List<Year> getArtists(Context context) {
        List<Year> artists = new ArrayList<>();
        if (context == null) return artists;

        String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Artists.ARTIST + " ASC"
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                String artist = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                if (android.text.TextUtils.isEmpty(artist)) artist = "Unknown";

                int albums = cursor.getInt(
                        cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                int songs = cursor.getInt(
                        cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

                artists.add(new Year(id, artist, albums, songs, 0));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return artists;
    }

    /**
     * Converts an album ID to its album art URI.
     *
     * @param albumId Album ID
     * @return URI pointing to the album art
     */
    public static Uri getAlbumArtUri(long albumId) {
        // The album art URI is the albumart content path with the album id appended, so album 42
        // becomes ".../audio/albumart/42".
        return ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Restores the playback queue from shared preferences
     *
     * Retrieves saved song ID, list ID and list type from preferences, then loads
     * the corresponding song list (favorites, history, playlist, album, etc.)
     * and attempts to restore playback position.
     *
     * @param context Application context to access preferences and content resolver
     * @return boolean indicating success of queue restoration
     */
    public static boolean restoreQueue(Context context) {
        // Check null context
        if (context == null) return false;

        // Get default preferences instance
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(context);

        // Retrieve saved song list ID, song type and current song ID
        List<Song> listSong = null;
        long songListId = prefs.getLong("song_list_id", 0);
        int songType = prefs.getInt("song_type", 0);
        long currentSongId = prefs.getLong("song_id", 0);

        int index = -1;

        // Return false if invalid IDs
        if (songListId == 0 || songType == 0) {
            return false;
        } else {
            // Set current list ID and list type from preferences
            PlayerState.currentListId = songListId;
            PlayerState.listType = songType;

            // Load appropriate song list based on type
            switch (songType) {
                case 1:
                    listSong = getFavorites(context);
                    break;
                case 2:
                    listSong = getHistory(context);
                    break;
                case 3:
                    listSong = getPlaylistSongs(context, songListId);
                    break;
                case 5:
                    listSong = getSongs(context, MediaStore.Audio.Media.ALBUM_ID + " = " + songListId);
                    break;
                case 4:
                    listSong = getSongs(context, MediaStore.Audio.Media.ARTIST_ID + " = " + songListId);
                    break;
                default:
                    listSong = getSongs(context, null);
            }

            // Find current song position in list
            if (listSong != null && !listSong.isEmpty()) {
                PlayerState.isServiceBound = true;
                // The loaded list is appended to whatever queue already exists rather than
                // replacing it.
                PlayerState.queue.addAll(listSong);

                for (int i = 0; i < listSong.size(); i++) {
                    if (currentSongId == listSong.get(i).getId()) {
                        index = i;
                        break;
                    }
                }

                // Update current position and song index if found
                if (index != -1) {
                    PlayerState.playingSongId = currentSongId;
                    // Playback resumes at the saved song where it is now, even when the list
                    // changed since it was saved.
                    PlayerState.currentIndex = index;
                } else {
                    // If current song not found, start from beginning
                    PlayerState.currentIndex = 0;
                    PlayerState.playingSongId = listSong.get(0).getId();
                }

                return true;
            }
        }

        // An empty or null list leaves the state unchanged apart from the id and mode set above,
        // and reports failure.
        return false;
    }

    /**
     * Retrieves a single song by its ID
     *
     * @param context Application context to access content resolver
     * @param songId ID of song to retrieve
     * @return Song object if found, null otherwise
     */
    public static Song getSong(Context context, long songId) {
        // An id of 0 is never looked up and returns null.
        if (context == null || songId == 0) return null;

        Song song = null;

        // Define columns to query
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED
        };

        // Query media store for song with given ID
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media._ID + "=" + songId,
                null,
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            // Get cursor indices
            int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int albumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int pathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int durationIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dateIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);

            // Get song details
            long id = cursor.getLong(idIdx);
            String title = cursor.getString(titleIdx);
            String album = cursor.getString(albumIdx);
            String artist = cursor.getString(artistIdx);
            String path = cursor.getString(pathIdx);
            long albumId = cursor.getLong(albumIdIdx);
            long artistId = cursor.getLong(artistIdIdx);
            long duration = cursor.getLong(durationIdx);
            long dateAdded = cursor.getLong(dateIdx);

            // Create song if path is valid
            if (!TextUtils.isEmpty(path)) {
                title = stripExtension(title);
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                song = new Song(id, title, album, artist, path,
                        albumId, artistId, duration, dateAdded);
            }
        }
        if (cursor != null) cursor.close();

        return song;
    }

    /**
     * Retrieves list of favorite songs from preferences
     *
     * @param context Application context to access preferences and content resolver
     * @return List of favorite songs, null if none are saved
     */
    public static List<Song> getFavorites(Context context) {
        if (context == null) return new ArrayList<>();

        // Get default preferences instance
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(context);

        // Get favorite song IDs string
        String ids = prefs.getString("pref_list_favorites", "");

        // Return null if no favorites
        if ("".equals(ids)) return null;

        // Remove trailing comma
        ids = ids.substring(0, ids.length() - 1);

        // Construct selection string
        String selection = MediaStore.Audio.Media._ID + " IN (" + ids + ")";

        // Query for favorite songs
        return getSongs(context, selection);
    }

    /**
     * Retrieves list of recently played songs from preferences
     *
     * @param context Application context to access preferences and content resolver
     * @return List of history songs, null if no history is saved
     */
    public static List<Song> getHistory(Context context) {
        List<Song> songs = new ArrayList<>();
        if (context == null) return songs;

        // Get default preferences instance
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(context);

        // Get history song IDs string
        String ids = prefs.getString("pref_list_history", "");

        // Return null if no history
        if ("".equals(ids)) return null;

        // Get max number of songs to keep in history
        int maxSongs = prefs.getInt("pref_num_of_song_history", 50);

        // Remove trailing comma
        ids = ids.substring(0, ids.length() - 1);

        // Query for history songs
        List<Song> cursorSongs = getSongs(context, MediaStore.Audio.Media._ID + " IN (" + ids + ")");

        // Split IDs string into array
        String[] idArray = ids.split(",");

        // Trim history if exceeding max songs
        if (idArray.length > maxSongs) {
            ids = "";
            for (int i = 0; i < maxSongs; i++) {
                ids += idArray[i] + ",";
            }
            // The rebuilt string keeps its trailing comma for storage, and split drops the empty
            // last piece.
            idArray = ids.split(",");

            // Save trimmed history
            prefs.edit()
                    .putString("pref_list_history", ids)
                    .apply();
        }

        // Match songs with IDs to maintain order
        for (String id : idArray) {
            for (int i = 0; i < cursorSongs.size(); i++) {
                if (cursorSongs.get(i).getId() == Long.parseLong(id)) {
                    songs.add(cursorSongs.get(i));
                    // A matched song is removed so the inner scan gets shorter and a repeated id
                    // cannot pick it twice.
                    cursorSongs.remove(i);
                    break;
                }
            }
        }

        return songs;
    }

    /**
     * Gets the ID of a playlist by its name
     * @param context The application context
     * @param playlistName Name of the playlist to find
     * @return Playlist ID if found, 0 otherwise
     */
    public static long getPlaylistId(Context context, String playlistName) {
        if (context == null) return 0;

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                    // Matching is case-insensitive and the first matching row's id is returned; 0
                    // means no playlist has this name.
                    if (name.equalsIgnoreCase(playlistName)) {
                        long id = cursor.getLong(
                                cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                        cursor.close();
                        return id;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return 0;
    }

    /**
     * Gets all available playlists
     * @param context The application context
     * @return List of all playlists
     */
    public static List<Playlist> getPlaylists(Context context) {
        return getPlaylistsLimited(context, 0);
    }

    /**
     * Gets playlists with optional limit
     * @param context The application context
     * @param limit Maximum number of playlists to return (0 for no limit)
     * @return List of playlists meeting criteria
     */
    public static List<Playlist> getPlaylistsLimited(Context context, int limit) {
        List<Playlist> playlists = new ArrayList<>();
        if (context == null) return playlists;

        String[] projection = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;

        // Query with or without limit, newest first
        if (limit == 0) {
            cursor = resolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    projection, null, null,
                    MediaStore.Audio.Playlists.DATE_ADDED + " DESC"
            );
        } else {
            cursor = resolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    projection, null, null,
                    MediaStore.Audio.Playlists.DATE_ADDED + " DESC LIMIT " + limit
            );
        }

        if (cursor != null && cursor.moveToFirst()) {
            // Get column indices
            int idIdx = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameIdx = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateIdx = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);

            // Process each playlist
            do {
                long id = cursor.getLong(idIdx);
                String name = cursor.getString(nameIdx);
                if (android.text.TextUtils.isEmpty(name)) name = "Unknown";
                long dateAdded = cursor.getLong(dateIdx);

                // Get song count for playlist
                int size = 0;
                // A failure while counting one playlist's members leaves its size at 0 and still
                // adds the playlist.
                try {
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    Cursor songCursor;
                    String[] proSize = {"count(*)"};

                    if (Build.VERSION.SDK_INT >= 29) {
                        songCursor = resolver.query(uri, null, null, null, null);
                    } else {
                        songCursor = resolver.query(uri, proSize, null, null, null);
                    }

                    if (songCursor != null && songCursor.moveToFirst()) {
                        songCursor.moveToFirst();
                        if (Build.VERSION.SDK_INT >= 29) {
                            size = songCursor.getCount();
                        } else {
                            size = songCursor.getInt(0);
                        }
                    }
                    if (songCursor != null) songCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playlists.add(new Playlist(id, name, size, dateAdded));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return playlists;
    }

    /**
     * Gets songs from MediaStore matching the selection criteria
     * @param context The application context
     * @param selection SQL WHERE clause (excluding WHERE itself)
     * @return List of songs matching criteria
     */
    public static List<Song> getSongs(Context context, String selection) {
        List<Song> songs = new ArrayList<>();
        if (context == null) return songs;

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC"
        );

        if (cursor != null && cursor.moveToFirst()) {
            // Get column indices
            int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int albumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int pathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int durationIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dateIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);

            do {
                long id = cursor.getLong(idIdx);
                String title = cursor.getString(titleIdx);
                String album = cursor.getString(albumIdx);
                String artist = cursor.getString(artistIdx);
                String path = cursor.getString(pathIdx);
                long albumId = cursor.getLong(albumIdIdx);
                long artistId = cursor.getLong(artistIdIdx);
                long duration = cursor.getLong(durationIdx);
                long dateAdded = cursor.getLong(dateIdx);

                if (!android.text.TextUtils.isEmpty(path)) {
                    // Verify file exists before adding
                    File tempFile = new File(path);
                    // Rows whose file is no longer on disk are skipped, so the list can be shorter
                    // than the MediaStore result.
                    if (tempFile.exists()) {
                        if (TextUtils.isEmpty(artist)) artist = "Unknown";

                        // Normalize title
                        title = stripExtension(title);

                        songs.add(new Song(id, title, album, artist, path,
                                albumId, artistId, duration, dateAdded));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // Apply sorting preferences
        SharedPreferences prefs = MediaUtils.getDefaultPreferences(context);
        // The sort settings are stored in static fields that Song's comparison reads, so they must
        // be set before sorting and affect all later sorts too.
        Song.sortField = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);
        // This sort replaces the date-added order used in the query.
        Collections.sort(songs);

        return songs;
    }

    /**
     * Gets songs from a specific playlist
     * @param context The application context
     * @param playlistId ID of the playlist to query
     * @return List of songs in the playlist
     */
    public static List<Song> getPlaylistSongs(Context context, long playlistId) {
        // Ids of 0 or below return an empty list without querying.
        if (context == null || playlistId <= 0) {
            return new ArrayList<>();
        }

        List<Song> songs = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED
        };

        // Query playlist members
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");

        if (cursor != null && cursor.moveToFirst()) {
            // Get column indices
            int idIdx = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int titleIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int albumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int pathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int durationIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dateIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);

            do {
                long id = cursor.getLong(idIdx);
                String title = cursor.getString(titleIdx);
                String album = cursor.getString(albumIdx);
                String artist = cursor.getString(artistIdx);
                String path = cursor.getString(pathIdx);
                long albumId = cursor.getLong(albumIdIdx);
                long artistId = cursor.getLong(artistIdIdx);
                long duration = cursor.getLong(durationIdx);
                long dateAdded = cursor.getLong(dateIdx);

                // Unlike getSongs, playlist members are not checked for a file on disk, only for a
                // non-empty path.
                if (!android.text.TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";
                    title = stripExtension(title);
                    songs.add(new Song(id, title, album, artist, path,
                            albumId, artistId, duration, dateAdded));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return songs;
    }

    /**
     * Removes file extension from a title
     * @param title The filename/title to process
     * @return Title without extension, or "Song Unknown" if empty
     */
    private static String stripExtension(String title) {
        // Null or empty titles become "Song Unknown".
        if (TextUtils.isEmpty(title)) {
            title = "Song Unknown";
        } else {
            int lastDot = title.lastIndexOf(".");
            // A dot at position 0 is kept, so ".mp3" stays as is while "track.mp3" becomes
            // "track".
            if (lastDot > 0) {
                title = title.substring(0, lastDot);
            }
        }
        return title;
    }

    /**
     * Adds songs to play next in the queue
     * @param activity The hosting activity
     * @param songs List of songs to queue next
     */
    public static void playNext(Activity activity, List<Song> songs) {
        int resId;

        // Handle empty song list
        if (songs.isEmpty()) {
            resId = R.string.song_list_empty;
        } else {
            // Process each song
            int added = 0;
            for (Song song : songs) {
                // Skip currently playing song
                if (song.getId() == PlayerState.playingSongId) {
                    continue;
                }
                added++;

                // Remove song if it exists elsewhere in queue
                for (int i = 0; i < PlayerState.queue.size(); i++) {
                    if (PlayerState.queue.get(i).getId() == song.getId()) {
                        // Adjust current index if needed
                        if (i < PlayerState.currentIndex) {
                            PlayerState.currentIndex--;
                        }
                        PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                        PlayerState.queue.remove(i);
                    }
                }

                // Insert song right after current playing song
                PlayerState.queue.add(PlayerState.currentIndex + 1, song);

                // Update shuffle order indices for songs after current position
                for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
                    int sh = PlayerState.shuffleOrder.get(i);
                    if (sh > PlayerState.currentIndex) {
                        PlayerState.shuffleOrder.set(i, sh + 1);
                    }
                }

                // Ensure new song plays next by adding to start of shuffle order
                PlayerState.shuffleOrder.add(0, PlayerState.currentIndex + 1);
            }

            // Randomize remaining shuffle order entries
            List<Integer> temp = new ArrayList<>();
            // The first entries of the shuffle order, one per song put in front above, are taken
            // off the front so they can be reordered among themselves.
            for (int i = 0; i < added; i++) {
                temp.add(PlayerState.shuffleOrder.get(0));
                PlayerState.shuffleOrder.remove(0);
            }

            // Only those front entries are shuffled, so the played-next songs stay ahead of the
            // rest in shuffle order but in random order.
            Collections.shuffle(temp);
            for (int i = 0; i < added; i++) {
                PlayerState.shuffleOrder.add(0, temp.get(i));
            }

            // Update UI
            ((MainActivity) activity).refreshDragView();
            resId = R.string.msg_play_next;
        }

        ToastUtil.showToastResource(activity, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Starts playing songs shuffled, as the given list type
     * @param activity The hosting activity
     * @param songs List of songs to play
     * @param id ID of the song list to play
     * @param listType List type to set
     */
    public static void playSongs(Activity activity, List<Song> songs, long id, int listType) {
        // Set list type
        PlayerState.listType = listType;

        // Enable shuffle and save preference
        PlayerState.isShuffleOn = true;
        MediaUtils.getDefaultPreferences(activity)
                .edit()
                .putBoolean("pref_shuffle", true)
                .apply();

        // Update current queue
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs);

        // Clear shuffle order if switching lists
        if (PlayerState.currentListId != id) {
            PlayerState.shuffleOrder.clear();
        }

        // Start playback
        PlaybackCommands.playShuffled(activity, id);
        ((MainActivity) activity).setPanelState(app.sliding.panel.SlidingPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Renames a playlist
     * @param context The application context
     * @param playlistId ID of playlist to rename
     * @param name New name for the playlist
     * @return Number of rows affected
     */
    public static int renamePlaylist(Context context, long playlistId, String name) {
        if (context == null) return 0;

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists._ID, playlistId);
        values.put(MediaStore.Audio.Playlists.NAME, name);

        // The update is restricted by id, so only that playlist's name changes; the return value
        // is the number of rows updated.
        return resolver.update(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                values,
                MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(playlistId)}
        );
    }

}
