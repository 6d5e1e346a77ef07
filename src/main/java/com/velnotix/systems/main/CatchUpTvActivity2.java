/*
 * Hosts the catch-up TV screen: it prepares catch-up category data through ChannelCategoryHelper,
 * inflates the layout, then wires a category list and a CatchUpEpg2View to each other. Category
 * clicks and searches go to the EPG view, and favorite changes flow back to refresh the category
 * list. Channel selection updates a header label. The lifecycle overrides only call super.
 */
package com.velnotix.systems.main;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.main.helpers.BackgroundHelper;
import com.velnotix.systems.main.helpers.ChannelCategoryHelper;
import com.velnotix.systems.view.CatchUpEpg2View;
import com.velnotix.systems.view.ChannelCategoryVerticalView;

public class CatchUpTvActivity2 extends AppCompatActivity {

    private FrameLayout rootView;
    private TextView channelInfo;
    private GifImageView gifBackView;
    private ChannelCategoryVerticalView categoryView;
    private CatchUpEpg2View catchUpEpg2View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // buildCatchUp runs before the layout is inflated, so whatever it prepares is in place
        // before the views in the layout are constructed.
        ChannelCategoryHelper.buildCatchUp(this);

        View contentView = getLayoutInflater().inflate(R.layout.activity_catchup_tv_2, null);
        setContentView(contentView);

        rootView = findViewById(R.id.ID_FL_ROOT);
        gifBackView = findViewById(R.id.ID_GIF_BACKGROUND);
        categoryView = findViewById(R.id.ID_CHANNEL_CATEGORY_VIEW);
        catchUpEpg2View = findViewById(R.id.ID_CATCHUPTV2);
        channelInfo = findViewById(R.id.ID_TEXT_CHANNEL_INFO);

        channelInfo.setText("");

        categoryView.setOnCategoryClicked(catchUpEpg2View::onCategorySelected);
        categoryView.setOnSearch(catchUpEpg2View::onSearch);
        catchUpEpg2View.setOnFavoritesChanged(categoryView::notifyDataSetChanged);
        // A null channel clears the label; otherwise it shows number and name, e.g. number 101 and
        // name News become "101 | News".
        catchUpEpg2View.setOnChannelSelected(channelItem -> {
            channelInfo.setText(channelItem == null ? "" : String.format("%s | %s", channelItem.m_sTvNum, channelItem.m_sTvName));
        });

        BackgroundHelper.setBackground(rootView, gifBackView, getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
