/*
 * A stand-in for the host's media provider (authority "media"), which Robolectric doesn't have.
 * It is the host's part, not the app's: the app never registers it; the start and the tests do,
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), and then insert audio
 * rows into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.
 *
 * A plain SQLite-backed ContentProvider answering what MediaLibrary and MediaUtils ask, with
 * MediaStore's column names: audio media (table), albums and artists (views grouped from the audio
 * rows), playlists and their members, album art (the file named in an audio row's album_art), and
 * the delete request of MediaStore.createDeleteRequest. Selections, arguments and sort orders are
 * passed to SQLite as the callers give them.
 */
package com.media.musicplayer.host;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 0;
    private static final int AUDIO_ID = 1;
    private static final int ALBUMS = 2;
    private static final int ARTISTS = 3;
    private static final int PLAYLISTS = 4;
    private static final int PLAYLIST_ID = 5;
    private static final int MEMBERS = 6;
    private static final int ALBUM_ART = 7;

    // Per URI kind: the table or view read, the table written, and the column the id in the path
    // (always the fourth segment, e.g. external/audio/playlists/<id>/members) selects on.
    private static final String[] READ_TABLES = {"audio", "audio", "albums", "artists",
            "playlists", "playlists", "playlist_members", null};
    private static final String[] WRITE_TABLES = {"audio", "audio", null, null,
            "playlists", "playlists", "audio_playlists_map", null};
    private static final String[] ID_COLUMNS = {null, "_id", null, null,
            null, "_id", "playlist_id", null};

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        return helper.getReadableDatabase().query(table(READ_TABLES, match, uri), projection,
                where(match, selection), whereArgs(uri, match, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (match == AUDIO) {
            // The host numbers albums and artists itself: rows sharing a name share its id.
            if (!row.containsKey(MediaStore.Audio.Media.ALBUM_ID)) {
                row.put(MediaStore.Audio.Media.ALBUM_ID, groupId(db, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM, row.getAsString(MediaStore.Audio.Media.ALBUM)));
            }
            if (!row.containsKey(MediaStore.Audio.Media.ARTIST_ID)) {
                row.put(MediaStore.Audio.Media.ARTIST_ID, groupId(db, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ARTIST, row.getAsString(MediaStore.Audio.Media.ARTIST)));
            }
        } else if (match == MEMBERS) {
            row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, uri.getPathSegments().get(3));
        }
        long id = db.insertOrThrow(table(WRITE_TABLES, match, uri), null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        return helper.getWritableDatabase().update(table(WRITE_TABLES, match, uri), values,
                where(match, selection), whereArgs(uri, match, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(table(WRITE_TABLES, match, uri), where(match, selection),
                whereArgs(uri, match, selectionArgs));
        if (match == PLAYLISTS || match == PLAYLIST_ID) {
            // A deleted playlist takes its members with it.
            db.delete("audio_playlists_map", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike the platform's media provider, which gives a MIME type for the
        // audio, album, artist and playlist URIs it knows.
        return null;
    }

    /** Album art: the file named by an audio row of that album, else FileNotFoundException. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art URIs open here; the platform's media provider also opens the file behind
        // an audio item URI, which throws FileNotFoundException in this stub.
        if (match(uri) != ALBUM_ART) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path;
        try (Cursor cursor = helper.getReadableDatabase().query("audio",
                new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                "album_id=? AND album_art IS NOT NULL",
                new String[]{uri.getPathSegments().get(3)}, null, null, null)) {
            path = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        if (path == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * MediaStore.createDeleteRequest asks the host for a PendingIntent to its confirmation screen.
     * This one carries the request's extras (the items in "clip_data"); the host (start or test)
     * plays the user: it deletes the rows and files and returns RESULT_OK, or RESULT_CANCELED.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        Intent confirm = new Intent(method).putExtras(extras);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, confirm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(String[] tables, int match, Uri uri) {
        if (tables[match] == null) {
            throw new UnsupportedOperationException("Unsupported URI " + uri);
        }
        return tables[match];
    }

    private static String where(int match, String selection) {
        if (ID_COLUMNS[match] == null) {
            return selection;
        }
        return ID_COLUMNS[match] + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (ID_COLUMNS[match] == null) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(3);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    // The id already given to that album or artist name, or the next free one.
    private static long groupId(SQLiteDatabase db, String idColumn, String nameColumn, String name) {
        return DatabaseUtils.longForQuery(db,
                "SELECT IFNULL((SELECT " + idColumn + " FROM audio WHERE IFNULL(" + nameColumn + ", '') = ?),"
                        + " (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio))",
                new String[]{name == null ? "" : name});
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "media_store_stand_in.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE audio ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_data TEXT, "
                    + "_display_name TEXT, "
                    + "_size INTEGER, "
                    + "mime_type TEXT, "
                    + "title TEXT, "
                    + "album TEXT, "
                    + "artist TEXT, "
                    + "album_id INTEGER, "
                    + "artist_id INTEGER, "
                    + "album_art TEXT, "
                    + "duration INTEGER, "
                    + "track INTEGER, "
                    + "is_music INTEGER DEFAULT 1, "
                    + "is_ringtone INTEGER DEFAULT 0, "
                    + "date_added INTEGER DEFAULT (strftime('%s', 'now')), "
                    + "date_modified INTEGER DEFAULT (strftime('%s', 'now')))");
            db.execSQL("CREATE VIEW albums AS SELECT "
                    + "album_id AS _id, album_id, album, artist, artist_id, "
                    + "MAX(album_art) AS album_art, COUNT(*) AS numsongs "
                    + "FROM audio GROUP BY album_id");
            db.execSQL("CREATE VIEW artists AS SELECT "
                    + "artist_id AS _id, artist, "
                    + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                    + "FROM audio GROUP BY artist_id");
            db.execSQL("CREATE TABLE playlists ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_data TEXT, "
                    + "name TEXT, "
                    + "date_added INTEGER DEFAULT (strftime('%s', 'now')), "
                    + "date_modified INTEGER DEFAULT (strftime('%s', 'now')))");
            db.execSQL("CREATE TABLE audio_playlists_map ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "playlist_id INTEGER, "
                    + "audio_id INTEGER, "
                    + "play_order INTEGER)");
            // Members read as the host gives them: the member row with its song's columns; rows
            // whose song is gone drop out.
            db.execSQL("CREATE VIEW playlist_members AS SELECT "
                    + "m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id, "
                    + "m.play_order AS play_order, "
                    + "a._data AS _data, a._display_name AS _display_name, a._size AS _size, "
                    + "a.mime_type AS mime_type, a.title AS title, a.album AS album, "
                    + "a.artist AS artist, a.album_id AS album_id, a.artist_id AS artist_id, "
                    + "a.duration AS duration, a.track AS track, a.is_music AS is_music, "
                    + "a.date_added AS date_added, a.date_modified AS date_modified "
                    + "FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
