/*
 * A searchable category list backed by the shared AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST. A
 * click reports the category at that position and highlights it, and any editor action on the
 * search field reports its text. The owner supplies both handlers through the setters and must
 * call notifyDataSetChanged after changing the shared list.
 */
package com.velnotix.systems.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.velnotix.systems.R;
import com.velnotix.systems.adapter.MenuListAdapter2;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.utils.AppConstants;

public class ChannelCategoryVerticalView extends LinearLayout {

    private TextView editSerch;
    private MenuListAdapter2 channelAdapter;
    private ListView channelList;
    private Consumer<CategoryItem> onCategoryClicked;
    private Consumer<String> onSearch;

    public ChannelCategoryVerticalView(Context context) {
        super(context);
        init();
    }

    public ChannelCategoryVerticalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Single-choice mode with focusable items; the list, not the search field, takes the first
     * focus at its first entry.
     */
    private void init() {
        inflate(getContext(), R.layout.view_channel_search_vertical, this);
        editSerch = findViewById(R.id.ID_EDIT_SEARCH);
        channelList = findViewById(R.id.ID_CHANNEL_LIST2);
        channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        channelList.setItemsCanFocus(true);
        channelAdapter = new MenuListAdapter2(getContext(), AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST);
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(this::onChannelListItemClicked);
        editSerch.setOnEditorActionListener(this::onEditorAction);
        channelList.setSelection(0);
        channelList.requestFocus();
    }

    /**
     * The highlight moves only when a handler is set, so without one a click changes nothing.
     */
    private void onChannelListItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (onCategoryClicked != null) {
            onCategoryClicked.accept(AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.get(position));
            channelAdapter.setActiveMenuIndex(position);
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returning true consumes every editor action, so the key's default action does not run. The
     * text is passed as it is, including an empty string.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (onSearch != null)
            onSearch.accept(v.getText() == null ? null : v.getText().toString());
        return true;
    }

    public void notifyDataSetChanged() {
        channelAdapter.notifyDataSetChanged();
    }

    public void setOnCategoryClicked(Consumer<CategoryItem> onCategoryClicked) {
        this.onCategoryClicked = onCategoryClicked;
    }

    public void setOnSearch(Consumer<String> onSearch) {
        this.onSearch = onSearch;
    }

}
