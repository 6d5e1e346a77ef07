/*
 * Shows category rows with the same binding as MenuListAdapter: name, channel count, a lock for
 * locked entries, and a check mark with an underline on the active index. It takes any Context
 * rather than an Activity and inflates rows through LayoutInflater.from.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;

import java.util.ArrayList;

public class MenuListAdapter2 extends ArrayAdapter<CategoryItem> {
    private Context context;
    /**
     * Rows and the count come from this list, not from the ArrayAdapter base, which receives no
     * items.
     */
    private ArrayList<CategoryItem> categoryList;
    /**
     * Index of the marked row; 0 by default, so the first entry is marked at the start.
     */
    private int m_activeMenuindex;

    /**
     * Holds one row's child views and is attached with setTag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class MenuItemViewHolder {
        View menuItemUnderLineView;
        ImageView menuItemCheckView;
        TextView menuItemTextView;
        TextView menuItemCountTextView;
        ImageView menuItemLockView;
    }

    public MenuListAdapter2(Context context, ArrayList<CategoryItem> categoryList) {
        super(context, R.layout.menu_item);
        this.context = context;
        this.m_activeMenuindex = 0;
        this.categoryList = categoryList;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        MenuItemViewHolder viewHolder = null;

        // A null convertView means no row to reuse, so one is inflated and its holder built once.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.menu_item, null);
            viewHolder = new MenuItemViewHolder();

            viewHolder.menuItemCheckView = (ImageView) rowView.findViewById(R.id.ID_IMG_CHECK_SELECT);
            viewHolder.menuItemTextView = (TextView) rowView.findViewById(R.id.ID_TEXT_CHANNEL_TITLE);
            viewHolder.menuItemCountTextView = (TextView) rowView.findViewById(R.id.ID_TEXT_CHANNEL_COUNT);
            viewHolder.menuItemLockView = (ImageView) rowView.findViewById(R.id.ID_IMG_LOCK);
            viewHolder.menuItemUnderLineView = (View) rowView.findViewById(R.id.ID_UNDERLINE_VIEW);

            rowView.setTag(viewHolder);
        }

        viewHolder = (MenuItemViewHolder) rowView.getTag();

        // Only the row equal to the active index gets the check mark and underline; all other rows
        // hide them without removing their space.
        if (m_activeMenuindex == position) {
            viewHolder.menuItemCheckView.setVisibility(View.VISIBLE);
            viewHolder.menuItemUnderLineView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.menuItemCheckView.setVisibility(View.INVISIBLE);
            viewHolder.menuItemUnderLineView.setVisibility(View.INVISIBLE);
        }
        // The lock icon is removed from layout, not just hidden, for unlocked categories.
        if(categoryList.get(position).locked) {
            viewHolder.menuItemLockView.setVisibility(View.VISIBLE);
        } else{
            viewHolder.menuItemLockView.setVisibility(View.GONE);
        }
        viewHolder.menuItemTextView.setText(categoryList.get(position).category_name);
        viewHolder.menuItemCountTextView.setText(String.valueOf(categoryList.get(position).channelCount));
        return rowView;
    }

    /**
     * Does not redraw by itself; callers must refresh the list to move the marker.
     */
    public void setActiveMenuIndex(int index) {
        m_activeMenuindex = index;
    }

    public int getActiveMenuIndex() {
        return m_activeMenuindex;
    }

    /**
     * Counts the external list, giving 0 when it is null.
     */
    public int getCount() {
        if (categoryList == null)
            return 0;
        return categoryList.size();
    }
}
