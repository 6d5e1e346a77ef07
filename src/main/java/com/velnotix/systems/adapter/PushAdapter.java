/*
 * Shows push messages as rows with a title, an update time and the content text, read by index
 * from a list given at construction.
 */
package com.velnotix.systems.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.PushItem;

import java.util.ArrayList;

public class PushAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<PushItem> pushItemArrayList;

    public PushAdapter(Activity activity, ArrayList<PushItem> pushItemArrayList) {
        this.activity = activity;
        this.pushItemArrayList = pushItemArrayList;
    }

    @Override
    public int getCount() {
        // The list must not be null; its size is the row count.
        return pushItemArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return pushItemArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so they are not stable if the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflated against the parent with attachToRoot false, so the root's layout parameters
        // apply but the adapter's caller adds the view.
        View rowView = activity.getLayoutInflater().inflate(R.layout.push_item, viewGroup, false);

        TextView tvTitle = rowView.findViewById(R.id.ID_TEXT_TITLE);
        TextView tvUpdateTime = rowView.findViewById(R.id.ID_TEXT_UPDATED_TIME);
        TextView tvContent = rowView.findViewById(R.id.ID_TEXT_CONTENT);

        tvTitle.setText(pushItemArrayList.get(i).push_title);
        tvContent.setText(pushItemArrayList.get(i).push_content);
        // push_update is shown as given, with no date formatting here.
        tvUpdateTime.setText(pushItemArrayList.get(i).push_update);

        return rowView;
    }
}
