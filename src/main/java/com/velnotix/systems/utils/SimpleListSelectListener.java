/*
 * Adapts an AdapterView selection listener to a Consumer that receives only the selected position,
 * and a null consumer makes selections do nothing.
 */
package com.velnotix.systems.utils;

import android.view.View;
import android.widget.AdapterView;

import androidx.core.util.Consumer;

public class SimpleListSelectListener implements AdapterView.OnItemSelectedListener {
    private final Consumer<Integer> onSelected;

    public SimpleListSelectListener(final Consumer<Integer> onSelected) {
        this.onSelected = onSelected;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (onSelected != null) {
            onSelected.accept(position);
        }
    }

    /**
     * Clearing the selection is not passed on to the consumer.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
