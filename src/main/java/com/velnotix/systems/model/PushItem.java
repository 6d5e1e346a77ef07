/*
 * Holds one push message's title, content and update text. The three-argument constructor fills
 * them in that order, and the empty constructor leaves them null.
 */
package com.velnotix.systems.model;

public class PushItem {
    public String push_title;
    public String push_content;

    public String push_update;

    public PushItem(){}
    public PushItem(String title, String content, String update) {
        push_title = title;
        push_content = content;
        push_update = update;
    }
}
