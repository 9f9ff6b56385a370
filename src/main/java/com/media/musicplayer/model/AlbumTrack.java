/*
 * Adds artist, album and track number to the MediaItem base fields; only the artist has a getter
 * here.
 */
package com.media.musicplayer.model;

public class AlbumTrack extends MediaItem {

    private final int trackNumber;
    private final String album, artist;

    public AlbumTrack(long id, String title, String artist, String album, int trackNumber, long dateAdded) {
        super(id, title, dateAdded);
        this.artist = artist;
        this.album = album;
        this.trackNumber = trackNumber;
    }

    public String getArtist(){
        return artist;
    }
}
