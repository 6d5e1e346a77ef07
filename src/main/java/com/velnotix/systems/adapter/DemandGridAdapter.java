/*
 * Fills a grid with demand items, each cell showing a poster, a title, a seen marker and an
 * optional category name. Every cell is inflated anew and filled from seriesItemsList and the
 * shared lists in AppConstants. setbIsRecently decides whether the category label is visible on
 * later redraws.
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
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;

public class DemandGridAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<DemandItem> seriesItemsList;
    private boolean bIsRecently;
    private String tag;

    public DemandGridAdapter(Activity activity, ArrayList<DemandItem> seriesItemsList, String tag) {
        this.activity = activity;
        this.seriesItemsList = seriesItemsList;
        this.tag = tag;
        bIsRecently = false;
    }

    public int getCount() {
        return seriesItemsList.size();
    }

    public Object getItem(int i) {
        return seriesItemsList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int iPosition, View convertView, ViewGroup parent) {

        // A fresh cell is inflated on every call; passing the parent with attachToRoot false gives
        // it the grid's layout params without adding it.
        convertView = activity.getLayoutInflater().inflate(R.layout.movie_item, parent, false);

        ImageView ivMoviePoster = convertView.findViewById(R.id.ID_IMG_MOVIE);
        TextView tvMovieTitle = convertView.findViewById(R.id.ID_TEXT_MOVIE_TITLE);
        TextView tvMovieCategory = convertView.findViewById(R.id.ID_TEXT_MOVIE_CATEGORY);
        ImageView ivMovieEye = convertView.findViewById(R.id.ID_IMG_EYE);

        // A position past the end of the list returns the cell unfilled instead of reading out of
        // range.
        if (seriesItemsList != null && seriesItemsList.size() - 1 >= iPosition) {

            tvMovieTitle.setText(seriesItemsList.get(iPosition).name);

            // With an icon URL, the URL, the no_poster drawable, 3 and the tag go to
            // Utils.setNetworkImage; without one, no_poster is shown stretched with FIT_XY.
            if(!seriesItemsList.get(iPosition).stream_icon.isEmpty()){
                Utils.setNetworkImage(ivMoviePoster, seriesItemsList.get(iPosition).stream_icon, R.drawable.no_poster, 3, tag);
            }else{
                ivMoviePoster.setScaleType(ImageView.ScaleType.FIT_XY);
                ivMoviePoster.setImageDrawable(activity.getDrawable(R.drawable.no_poster));
            }

            // The eye marker shows when this item's stream_id is in the shared seen set.
            if (AppConstants.MOVIE_EVER_SEEN.values.contains(seriesItemsList.get(iPosition).stream_id)) {
                ivMovieEye.setVisibility(View.VISIBLE);
            } else {
                ivMovieEye.setVisibility(View.GONE);
            }

            // The category name is found by a linear search of MOVIE_CATEGORY_LIST; the first
            // matching id wins, and with no match the layout's own text stays.
            for (CategoryItem categoryItem : AppConstants.MOVIE_CATEGORY_LIST) {
                if (categoryItem.category_id.equals(seriesItemsList.get(iPosition).category_id)) {
                    tvMovieCategory.setText(categoryItem.category_name);
                    break;
                }
            }

            // The label is filled in either way; only its visibility depends on the recent-items
            // flag.
            if (bIsRecently) {
                tvMovieCategory.setVisibility(View.VISIBLE);
            } else {
                tvMovieCategory.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Changing the flag does not redraw anything; it applies to cells built by later getView
     * calls.
     */
    public void setbIsRecently(boolean bIsRecently) {
        this.bIsRecently = bIsRecently;
    }
}
