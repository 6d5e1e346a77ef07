/*
 * Plain holder for one series and its details. The text fields start as null, while the
 * constructor gives backDropPath an empty list.
 */
package com.velnotix.systems.model;

import java.util.ArrayList;

public class SeriesItem {
    public String name;
    public String series_id;
    public String cover;
    public int num;
    public String plot;
    public String cast;
    public String director;
    public String genre;
    public String releaseDate;
    public String lastModified;
    public String rating;
    public String rating_5based;
    public String category_id;
    public String episode_run_time;
    public String youtube_trailer;
    /**
     * Never null after construction, so callers can add paths to it directly without checking
     * first.
     */
    public ArrayList<String> backDropPath;


    public SeriesItem() {
        backDropPath = new ArrayList<>();
    }
}
