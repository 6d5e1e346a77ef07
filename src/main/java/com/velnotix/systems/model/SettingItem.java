/*
 * Pairs a setting's image view with its label; visible starts true.
 */
package com.velnotix.systems.model;

import android.widget.ImageView;

public class SettingItem {
    public ImageView img_title;
    public String label;
    public boolean visible = true;
    int index;
    int flag;
}
