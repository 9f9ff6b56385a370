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

    private final String artist, album;
    private final long artistId, duration, albumId;
    private String path;

    public Song(long id, String title, String album, String artist, String path,
                long albumId, long artistId, long duration, long dateAdded) {
        super(id, title, dateAdded);
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.album = album;
        this.artistId = artistId;
        this.duration = duration;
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

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
