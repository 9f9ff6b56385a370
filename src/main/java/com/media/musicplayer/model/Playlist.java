package com.media.musicplayer.model;

/**
 * A playlist entry that keeps a separate int playlistId next to the long id inherited from
 * MediaItem.
 */
public class Playlist extends MediaItem {

    private final int playlistId;

    public Playlist(long id, String title, int playlistId, long dateAdded) {
        super(id, title, dateAdded);
        this.playlistId = playlistId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

}
