/*
 * Plain holder for one season. Every field, counts and numbers included, is kept as a string.
 */
package com.velnotix.systems.model;

public class SeasonItem {
    public String air_date;
    public String episode_count;
    public String id;
    public String name;
    public String overview;
    public String season_number;
    public String cover;
    public String cover_big;
}
