/*
 * Holds one list entry: the title that is cut into the shown name, the path handed on to start
 * playback, and the drawable resource drawn in its row, each behind a getter and setter pair.
 */
package model;

/**
 * One audio file of the list: its asset name, its asset path and its image.
 */
public class SongItem {
    private String title;
    private String path;
    private int imageRes;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }
}
