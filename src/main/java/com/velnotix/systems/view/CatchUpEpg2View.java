/*
 * Three linked lists for browsing catch-up TV: channels, the days of the chosen channel's
 * schedule, and the programmes of the chosen day. Choosing a channel starts a GetSimpleDataTable
 * request; its onSuccess keeps only archived programmes, sorts them by start and posts setTopics,
 * which groups them by day into the dates list. Choosing a day fills the programme list, and
 * choosing a programme starts CatchUpVlcPlayerActivity with a timeshift URL. The channel list
 * reads the shared AppConstants.EPG_CATCH_UP_FILTERED_DATA, which onCategorySelected and onSearch
 * refresh, so list positions index into that shared list.
 */
package com.velnotix.systems.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.velnotix.systems.R;
import com.velnotix.systems.adapter.ChannelMenuListAdapter2;
import com.velnotix.systems.main.CatchUpVlcPlayerActivity;
import com.velnotix.systems.main.helpers.ChannelCategoryHelper;
import com.velnotix.systems.main.helpers.ChannelHandlingHelper;
import com.velnotix.systems.main.helpers.GetSimpleDataTable;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.epg.EpgTopicItem;
import com.velnotix.systems.model.epg.EpgTopicItemByDate;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.GroupBy;
import com.velnotix.systems.utils.IterableUtils;
import com.velnotix.systems.utils.JSONsArrayObjectsIterable;
import com.velnotix.systems.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CatchUpEpg2View extends LinearLayout {
    /**
     * Filter passed to the channel search; null until onCategorySelected is called.
     */
    private CategoryItem category;
    /**
     * Channel whose schedule is shown; its stream id goes into the playback URL.
     */
    private ChannelItem channel;
    private ListView channelsListView;
    private ListView topicsListView;
    private ChannelMenuListAdapter2 channelsAdapter;
    private ArrayAdapter<EpgTopicItem> topicsAdapter;
    private List<EpgTopicItem> topics;
    private ListView datesListView;
    private ArrayAdapter<EpgTopicItemByDate> datesAdapter;
    private List<EpgTopicItemByDate> topicsByDate;
    private Runnable onFavoritesChanged;
    /**
     * Set when a long press toggles a favourite, cleared when the select key is released.
     */
    private boolean longPressProcessed;
    private GetSimpleDataTable getSimpleDataTable;
    /**
     * Told about the channel before each click-started request, and at once when registered.
     */
    private Consumer<ChannelItem> onChannelSelected;

    public CatchUpEpg2View(Context context) {
        super(context);
        init();
    }

    public CatchUpEpg2View(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CatchUpEpg2View(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CatchUpEpg2View(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Wires the three lists to their adapters and handlers. The final onSearch(null) runs with no
     * category and no text, filling the shared channel list before the first display.
     */
    private void init() {
        inflate(getContext(), R.layout.view_catch_up_epg2, this);
        channelsAdapter = new ChannelMenuListAdapter2(getContext(), AppConstants.EPG_CATCH_UP_FILTERED_DATA, "CHATCHUPTV2CHANNELS");
        channelsListView = findViewById(R.id.ID_LIST_CHANNELS);
        channelsListView.setAdapter(channelsAdapter);
        channelsListView.setOnItemClickListener(this::onChannelClicked);
        channelsListView.setOnKeyListener(this::channelListOnKey);
        channelsAdapter.setOnFavoritesChanged(this::fireFavoritesChanged);
        datesAdapter =
                new ArrayAdapter<>(getContext(), R.layout.textview_topic_name, R.id.ID_TEXT_TOPIC_NAME);
        datesListView = findViewById(R.id.ID_LIST_CHANNEL_DATES);
        datesListView.setAdapter(datesAdapter);
        datesListView.setOnItemClickListener(this::onDateClicked);
        datesListView.setOnKeyListener(this::dateListOnKey);
        topicsAdapter =
                new ArrayAdapter<>(getContext(), R.layout.textview_topic_name, R.id.ID_TEXT_TOPIC_NAME);
        topicsListView = findViewById(R.id.ID_LIST_CHANNEL_DATES_TOPICS);
        topicsListView.setAdapter(topicsAdapter);
        topicsListView.setOnItemClickListener(this::onTopicClicked);
        onSearch(null);
    }

    /**
     * The toast shows on every click, even when selectChannel skips reloading the same channel.
     */
    private void onChannelClicked(AdapterView<?> parent, View view, int position, long id) {
        selectChannel(position);
        Toast.makeText(getContext(), "Loading...", Toast.LENGTH_SHORT).show();
    }

    /**
     * position indexes the shared filtered list that the adapter also shows. Clicking the channel
     * object already chosen does nothing. Otherwise the dates and programmes are cleared first, so
     * the old schedule is not shown while the new one loads.
     */
    private void selectChannel(int position) {
        final ChannelItem clickedChannel = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(position);
        if (channel != null && channel == clickedChannel) return;
        channel = clickedChannel;
        datesAdapter.clear();
        topicsAdapter.clear();
        if (onChannelSelected != null) onChannelSelected.accept(channel);
        getSimpleDataTable = new GetSimpleDataTable(getContext(), channel, this::onSuccess, this::onError);
        getSimpleDataTable.getSimpleDataTable();
    }

    private void onDateClicked(AdapterView<?> parent, View view, int position, long id) {
        selectDate(position);
    }

    /**
     * Shows the chosen day's programmes and moves focus to the programme list at its first entry.
     */
    private void selectDate(int position) {
        final EpgTopicItemByDate byDateItem = datesAdapter.getItem(position);
        topicsAdapter.clear();
        topicsAdapter.addAll(byDateItem.items);
        topicsListView.setSelection(0);
        topicsListView.requestFocus();
    }

    private void onTopicClicked(AdapterView<?> parent, View view, int position, long id) {
        selectTopic(position);
    }

    /**
     * Starts playback of a past programme. The URL asks for the programme length plus 3 minutes,
     * and requestedDuration_ms adds the same 3 minutes: a 30-minute programme gives 33 in the URL
     * and 1,980,000 ms here. The shared on-demand and episode lists are emptied before the player
     * starts at videoIndex 0.
     */
    private void selectTopic(int position) {
        final EpgTopicItem topicItem = topicsAdapter.getItem(position);
        Intent videoIntent = new Intent(getContext(), CatchUpVlcPlayerActivity.class);
        videoIntent.putExtra("streamUrl", Utils.makeCatchUpTVURLminutes(getContext(), channel.m_sStreamID, topicItem.start, topicItem.end));
        videoIntent.putExtra("requestedDuration_ms", topicItem.end.getTime() - topicItem.start.getTime() + 3 * 60 * 1000);
        videoIntent.putExtra("videoName", topicItem.title);
        videoIntent.putExtra("videoIndex", 0);
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
        getContext().startActivity(videoIntent);
    }

    /**
     * Builds a new request for the given channel and loads its schedule.
     */
    public void setData(ChannelItem item) {
        // Unlike selectChannel, this reloads even for the same channel. It keeps the current lists
        // until the response arrives and does not notify onChannelSelected.
        channel = item;
        loadChannelData();
    }

    private void loadChannelData() {
        getSimpleDataTable = new GetSimpleDataTable(getContext(), channel, this::onSuccess, this::onError);
        getSimpleDataTable.getSimpleDataTable();
    }

    /**
     * Groups the already sorted programmes by the day key from dateDay1, one entry per day. It
     * then replaces the dates list and focuses its first entry, leaving the programme list as it
     * was.
     */
    private void setTopics(List<EpgTopicItem> items) {
        topics = items;
        topicsByDate = new IterableUtils<>(GroupBy.groupBy(items, item -> dateDay1(item.start)).entrySet())
                .transform(e -> new EpgTopicItemByDate(e.getKey(), e.getValue()))
                .toList();
        datesAdapter.clear();
        datesAdapter.addAll(topicsByDate);
        datesAdapter.notifyDataSetChanged();
        datesListView.setSelection(0);
        datesListView.requestFocus();
    }

    /**
     * The response is a JSON object whose epg_listings array holds one object per programme, with
     * times parsed as yyyy-MM-dd HH:mm:ss. Entries that fail to parse come back null from
     * newEpgTopicItem and are dropped, as are entries without has_archive. A malformed response is
     * only logged, leaving the lists as they were cleared.
     */
    private void onSuccess(String response) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        try {
            final List<EpgTopicItem> items =
                    new IterableUtils<>
                            (new JSONsArrayObjectsIterable
                                    (new JSONObject(response).getJSONArray("epg_listings")))
                            .transform(e -> newEpgTopicItem(e, dateFormat))
                            .filter(Objects::nonNull)
                            .filter(i -> i.has_archive)
                            .toList();
            Collections.sort(items, new EpgTopicItem.ComparatorByStart());
            // setTopics changes views, so it is posted to the UI thread.
            post(() -> setTopics(items));
            if (items.isEmpty())
                Toast.makeText(getContext(), "No information found for this channel", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            System.err.println(e);
        }
    }

    /**
     * Null marks an unparseable entry for the nonNull filter in onSuccess.
     */
    private EpgTopicItem newEpgTopicItem(JSONObject object, SimpleDateFormat format) {
        try {
            return new EpgTopicItem(object, format);
        } catch (ParseException e) {
            System.err.println(e);
        } catch (JSONException e) {
            System.err.println(e);
        }
        return null;
    }

    /**
     * Stores the filter, returns the channel list to its top and reruns the search with no text.
     */
    public void onCategorySelected(CategoryItem item) {
        category = item;
        channelsListView.setSelection(0);
        channelsListView.requestFocus();
        onSearch(null);
    }

    /**
     * Reruns the channel search for the current category and text, then refreshes the channel
     * adapter. When nothing matches, the dates list is emptied through setTopics, but the
     * programme list is not cleared here.
     */
    public void onSearch(CharSequence text) {
        ChannelHandlingHelper.searchChannel(getContext(), category, text == null ? null : text.toString());
        channelsAdapter.notifyDataSetChanged();
        if (AppConstants.EPG_CATCH_UP_FILTERED_DATA.isEmpty())
            setTopics(Collections.emptyList());
    }

    private void onError(Object data) {
        System.err.println(data);
    }

    /**
     * Key for grouping programmes: a Date built only from the year, month and day of the start, so
     * programmes on the same calendar day give equal keys.
     */
    private Date dateDay1(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Date date1 = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private boolean dateListOnKey(View view, int keyCode, KeyEvent event) {
        // Consume DPAD_DOWN on the last item so focus stays in the list
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && datesListView.getSelectedItemPosition() == datesAdapter.getCount() - 1;
    }

    /**
     * When the select key is released, the flag is cleared and false is returned so the list still
     * handles the click. A long press of select toggles the favourite mark of the highlighted
     * channel, rebuilds the categories, notifies the owner and redraws, consuming the event.
     * DPAD_DOWN on the last channel is consumed so focus stays in the list.
     */
    private boolean channelListOnKey(View view, int keyCode, KeyEvent event) {
        final boolean isSelect = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER;
        final boolean isUp = event.getAction() == KeyEvent.ACTION_UP;
        final boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (isSelect && isUp) {
            longPressProcessed = false;
            return false;
        }
        if (isSelect
                && isDown
                && event.isLongPress()) {
            ChannelHandlingHelper.toggleFavoriteMark(AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelsListView.getSelectedItemPosition()));
            ChannelCategoryHelper.updateCategories();
            fireFavoritesChanged();
            channelsAdapter.notifyDataSetChanged();
            longPressProcessed = true;
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && channelsListView.getSelectedItemPosition() == channelsAdapter.getCount() - 1;
    }

    public void setOnFavoritesChanged(Runnable onFavoritesChanged) {
        this.onFavoritesChanged = onFavoritesChanged;
    }

    private void fireFavoritesChanged() {
        if (this.onFavoritesChanged != null) onFavoritesChanged.run();
    }

    /**
     * Reports the current channel at once, which is null if none has been chosen yet.
     */
    public void setOnChannelSelected(Consumer<ChannelItem> onChannelSelected) {
        this.onChannelSelected = onChannelSelected;
        if (onChannelSelected != null) onChannelSelected.accept(channel);
    }
}
