/*
 * Plain holder for one episode: season and episode numbers, title, rating and media details.
 * Fields start as null or zero.
 */
package com.velnotix.systems.model;

public class EpisodeItem {
    public int season;
    public int episode_num;
    public String title;
    public String added;
    public String custom_sid;
    public String container_extension;
    public double rating;
    public String direct_source;
    public String id;
    public String plot;
    public String name;
    public String movie_image;
    public String releasedate;
}
