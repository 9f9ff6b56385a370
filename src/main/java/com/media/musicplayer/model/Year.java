package com.media.musicplayer.model;

/**
 * An artist entry; getSongCount exposes its track count while albumCount is kept but not read
 * here.
 */
public class Year extends MediaItem {

    private final int albumCount, songCount;

    public Year(long id, String title, int albumCount, int songCount, long dateAdded) {
        super(id, title, dateAdded);
        this.songCount = songCount;
        this.albumCount = albumCount;
    }

    public int getSongCount() {
        return songCount;
    }

}
