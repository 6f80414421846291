/*
 * Holds the fields of one list row as public mutable values. The adapter reads id to choose the
 * row kind, and folder rows store a file count in duration.
 */
package com.telletor;

public class Audio {
    public String title;
    public Integer duration;
    public String artist;
    public String url;
    public Integer id;

    public Audio (String title, Integer duration, String artist, String url, Integer id){
        this.title = title;
        this.duration = duration;
        this.artist = artist;
        this.url = url;
        this.id = id;
    }
}
