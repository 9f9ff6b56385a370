package com.media.musicplayer.model;

/**
 * Ordering depends on the static sortField and sortOrder, so changing either changes how every
 * Song compares, across all lists at once.
 */
public class Song extends MediaItem implements Comparable<Song> {

    /**
     * Thứ tự sắp xếp hiện tại trong danh sách phát.
     * - 0: Theo Tên bài hát (Title).
     * - 1: Theo Ngày thêm (DateAdded).
     */
    public static int sortField;

    /**
     * Hướng sắp xếp hiện tại.
     * - 0: Tăng dần (Ascending) - Từ A đến Z hoặc từ cũ đến mới.
     * - 1: Giảm dần (Descending) - Từ Z đến A hoặc từ mới đến cũ.
     */
    public static int sortOrder;

    private final String album, path;
    private final long size, trackNumber, duration;
    private String artist;

    public Song(long id, String title, String path, String album, String artist,
                long duration, long size, long trackNumber, long dateAdded) {
        super(id, title, dateAdded);
        this.album = album;
        this.artist = artist;
        this.duration = duration;
        this.path = path;
        this.size = size;
        this.trackNumber = trackNumber;
    }

    /**
     * So sánh hai bài hát dựa trên tiêu chí đang chọn.
     *
     * @param other bài hát cần so sánh với đối tượng hiện tại (this).
     * @return giá trị số nguyên để xác định thứ tự:
     * - Số âm (-1): đối tượng 'this' đứng trước 'other'.
     * - 0: 2 bài hát có vị trí tương đương.
     * - Số dương (1): đối tượng 'this' đứng sau 'other'.
     */
    @Override
    public int compareTo(Song other) {
        switch (sortField) {

            // Trường hợp 0: Sắp xếp theo Tên (Title)
            case 0:
                // Title compare lowercases both sides, so "abc" and "ABC" compare equal; a null
                // title throws NullPointerException.
                return sortOrder == 0 ?
                        getTitle().toLowerCase().compareTo(other.getTitle().toLowerCase()) :
                        other.getTitle().toLowerCase().compareTo(getTitle().toLowerCase());

            // Trường hợp 1: Sắp xếp theo Ngày thêm (DateAdded)
            case 1:
                // Equal dates compare equal, so songs added at the same time keep their order.
                return sortOrder == 0 ?
                        Long.compare(getDateAdded(), other.getDateAdded()) :
                        Long.compare(other.getDateAdded(), getDateAdded());
            // Any sortField other than 0 or 1 makes every pair equal, leaving the list in its
            // current order.
            default:
                return 0;
        }
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

}
