/*
 * Holds one category: its id, name, parent id, channel count and locked flag.
 */
package com.velnotix.systems.model;

public class CategoryItem {
    public String category_name;
    public String category_id;
    public int    parent_id;
    public int    channelCount;
    public boolean locked;

    /**
     * The default has empty strings, a parent id of -1, zero channels and is unlocked.
     */
    public CategoryItem() {
        category_id = "";
        category_name = "";
        parent_id = -1;
        channelCount = 0;
        locked = false;
    }

    public CategoryItem(String id, String name, int parentId, int count, boolean locked) {
        category_name = name;
        category_id = id;
        parent_id = parentId;
        channelCount = count;
        this.locked = locked;
    }
}
