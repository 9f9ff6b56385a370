/*
 * Base model holding the id, title and date-added value shared by its subclasses; only the title
 * can change after construction.
 */
package com.media.musicplayer.model;

public class MediaItem {

    private long id;
    private String title;
    private long dateAdded;

    public MediaItem(long id, String title, long dateAdded) {
        this.id = id;
        this.title = title;
        this.dateAdded = dateAdded;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }
}
