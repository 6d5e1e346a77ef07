/*
 * Fills a list of category rows, each showing the category name, a lock or open-lock icon chosen
 * by its locked flag, and an underline only on the row at the active index. The active index
 * starts at 0 and changes only through setActiveMenuIndex, which does not refresh the list, so the
 * caller has to redraw it for the underline to move.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<CategoryItem> {
    private Activity activity;
    /**
     * Position of the underlined row; it is not bounds-checked, so a value outside 0..count-1
     * underlines no row.
     */
    private int m_activeMenuindex;

    private static class MenuItemViewHolder {
        View menuItemUnderLineView;
        TextView menuItemTextView;
        ImageView menuItemImageView;
    }

    private ArrayList<CategoryItem> categoryList;
    /**
     * The superclass gets no items, so the row count comes from categoryList through getCount; the
     * list is kept by reference, not copied.
     */
    public CategoryListAdapter(Activity activity, ArrayList<CategoryItem> list) {
        super(activity, R.layout.menu_item);

        this.activity = activity;
        m_activeMenuindex = 0;
        categoryList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItemViewHolder viewHolder;

        // A new row is inflated once and its child views are stored in a holder set as the view's
        // tag; recycled rows take that holder back instead of searching for the views again.
        if(convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();

            convertView = inflater.inflate(R.layout.parental_item, null);
            viewHolder = new MenuItemViewHolder();
            viewHolder.menuItemTextView = (TextView) convertView.findViewById(R.id.ID_TEXT_CHANNEL_TITLE);
            viewHolder.menuItemImageView = (ImageView) convertView.findViewById(R.id.ID_IMG_LOCK);
            viewHolder.menuItemUnderLineView = (View)convertView.findViewById(R.id.ID_UNDERLINE_VIEW);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (MenuItemViewHolder)convertView.getTag();
        }

        if(m_activeMenuindex == position) {
            viewHolder.menuItemUnderLineView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the underline's space in the layout, unlike GONE.
            viewHolder.menuItemUnderLineView.setVisibility(View.INVISIBLE);
        }

        viewHolder.menuItemTextView.setText(categoryList.get(position).category_name);
        if (categoryList.get(position).locked) {
            viewHolder.menuItemImageView.setBackgroundResource(R.drawable.lock);
        } else {
            viewHolder.menuItemImageView.setBackgroundResource(R.drawable.lock_open);
        }
        return  convertView;
    }


    public void setActiveMenuIndex(int index) {
        m_activeMenuindex = index;
    }


    public int getActiveMenuIndex() {
        return m_activeMenuindex;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return categoryList == null ? 0 : categoryList.size();
    }
}
