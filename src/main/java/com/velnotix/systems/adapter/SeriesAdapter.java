/*
 * Builds movie_item tiles for a list of SeriesItem so an AdapterView can show them, filling in
 * each title, cover image and category name. The category label stays hidden unless
 * setIsRecently(true) has been called. getView reads that flag each time, so the change affects
 * only views built after the call.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;

public class SeriesAdapter extends BaseAdapter {
    private Activity activity;
    private String tag;
    private ArrayList<SeriesItem> seriesItemsList;
    private boolean bIsRecently;

    public SeriesAdapter(Activity activity, ArrayList<SeriesItem> seriesItemsList, String tag) {
        this.activity = activity;
        this.seriesItemsList = seriesItemsList;
        this.tag = tag;
        this.bIsRecently = false;
    }

    @Override
    public int getCount() {
        return seriesItemsList.size();
    }

    @Override
    public Object getItem(int i) {
        return seriesItemsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view passed in is ignored: a new tile is inflated on every call.
        View vi = activity.getLayoutInflater().inflate(R.layout.movie_item, viewGroup, false);
        ImageView ivCover = vi.findViewById(R.id.ID_IMG_MOVIE);
        TextView tvTitle = vi.findViewById(R.id.ID_TEXT_MOVIE_TITLE);
        TextView mCategory = vi.findViewById(R.id.ID_TEXT_MOVIE_CATEGORY);
        // An index past the end of the list yields an empty tile instead of an exception.
        if(seriesItemsList != null && (seriesItemsList.size() - 1) >= i) {
            tvTitle.setText(seriesItemsList.get(i).name);
            // cover must not be null, because isEmpty is called on it directly.
            if(!seriesItemsList.get(i).cover.isEmpty())
                Utils.setNetworkImage(ivCover, seriesItemsList.get(i).cover, R.drawable.no_poster, 3, tag);
            else {
                // FIT_XY stretches the placeholder so it fills the whole tile.
                ivCover.setScaleType(ImageView.ScaleType.FIT_XY);
                ivCover.setImageDrawable(activity.getDrawable(R.drawable.no_poster));
            }

            // This is a linear search for the first category whose id matches, using the series
            // category list rather than the movie list.
            for (CategoryItem categoryItem : AppConstants.SERIES_CATEGORY_LIST) {
                if(categoryItem.category_id.equals(seriesItemsList.get(i).category_id)){
                    mCategory.setText(categoryItem.category_name);
                    break;
                }
            }

            if(bIsRecently)
                mCategory.setVisibility(View.VISIBLE);
            else
                mCategory.setVisibility(View.GONE);

        }
        return vi;
    }

    /**
     * Tiles that already exist keep their old visibility until they are built again.
     */
    public void setIsRecently(boolean bIsRecently) {
        this.bIsRecently = bIsRecently;
    }
}
