package com.media.musicplayer.model;

/**
 * A playlist entry that keeps a separate int songCount next to the long id inherited from
 * MediaItem.
 */
public class Playlist extends MediaItem {

    private final int songCount;

    public Playlist(long id, String title, int songCount, long dateAdded) {
        super(id, title, dateAdded);
        this.songCount = songCount;
    }

    public int getSongCount() {
        return songCount;
    }

}
