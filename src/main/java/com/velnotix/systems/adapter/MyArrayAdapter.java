/*
 * ArrayAdapter of strings whose rows use a fixed text color and a font size taken from a dimension
 * resource.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnotix.systems.R;

public class MyArrayAdapter extends ArrayAdapter<String> {
    private int font_size;

    /**
     * resource must be a layout that has an android.R.id.text1 TextView, and font_size must be a
     * dimension resource id.
     */
    public MyArrayAdapter(Context context, int resource, int font_size) {
        super(context, resource);
        this.font_size = font_size;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setTextColor(getContext().getResources().getColor(R.color.lang_list_text_color));
        // font_size is a dimension resource id; getDimension returns pixels, so setTextSize is
        // told the unit is pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(font_size));
        // Returns the TextView rather than the row; the two are the same only when the layout's
        // root is the text1 view.
        return textView;
    }
}
