/*
 * Holds a playlist's numeric id and title in public fields set by the constructor.
 */
package com.telletor;

public class Playlist {
    public String title;
    public Integer id;

    public Playlist(Integer id, String title)
    {
        this.title = title;
        this.id = id;
    }
}
