/*
 * Plain holder for one on-demand stream entry. All fields are public and stay null or zero until a
 * caller fills them.
 */
package com.velnotix.systems.model;

public class DemandItem {
    public String stream_id;
    public String name;
    public String added;
    public String category_id;
    public String custom_sid;
    public String direct_source;
    public String stream_icon;
    public String stream_type;
    public String rating;
    public String rating_5based;
    public String container_extension;

    public String item;
    public int num;
}
