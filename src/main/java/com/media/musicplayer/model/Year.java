package com.media.musicplayer.model;

/**
 * A release year grouping; getYear exposes the year while albumCount is kept but not read here.
 */
public class Year extends MediaItem {

    private final int albumCount, year;

    public Year(long id, String title, int albumCount, int year, long dateAdded) {
        super(id, title, dateAdded);
        this.year = year;
        this.albumCount = albumCount;
    }

    public int getYear() {
        return year;
    }

}
