/*
 * RecyclerView subclass that adds no behaviour; its three constructors forward to RecyclerView so
 * it can be created in code or inflated from XML.
 */
package com.velnotix.systems.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class RecycleChannelAdapter extends RecyclerView {

    public RecycleChannelAdapter(Context context) {
        super(context);
    }

    public RecycleChannelAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleChannelAdapter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
