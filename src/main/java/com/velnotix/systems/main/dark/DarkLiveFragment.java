/*
 * Loads a live TV guide and shows it as a row of category tabs above an EPG grid, with search,
 * favourites, reminders and a parental lock. On first show it runs three server calls, each
 * started from the previous one's success: categories from XtreamAPI.getLiveCategory, then an XML
 * guide parsed into EPG_MAP, then live streams merged with that guide into EPGDATA, after which
 * updateEpg builds the tabs and the grid. All lists and the guide's time bounds are static
 * AppConstants fields, so the data outlives this fragment and a later onCreateView reuses it. Tab
 * and search filters rebuild EPG_FILTERED_DATA from EPGDATA and pass it through buildLive before
 * the grid redraws.
 */
package com.velnotix.systems.main.dark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.ContextMenuAdapter;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.DarkEPGView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DarkLiveFragment extends Fragment {

    /**
     * Request code used when starting LivePlayerActivity; onActivityResult acts only on results
     * that carry this code together with RESULT_OK.
     */
    private final int RESULT_CODE = 612;
    /**
     * Implemented by the host activity, which onAttach enforces; the grid reports program clicks
     * through it with isVod set to false.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int fragmentNum, boolean isVod);
    }

    private DarkEPGView epgView;
    private EditText edtSearch;
    private OnFragmentInteractionListener mListener;
    private LinearLayout llContent, llLoadingLayout;
    private ImageView ivSearch;
    private TabLayout tlCategory;
    /**
     * Position of the selected category in CHANNEL_CATEGORY_LIST; it is sent to the player as
     * categoryIndex and is reset to 0 by updateEpg.
     */
    private int currentCategoryIndex;
    /**
     * Category id whose parental password was accepted in this fragment. Channels of that category
     * then play without a prompt until a channel outside every locked category is opened, which
     * clears it.
     */
    private String padUnlockedCategory;

    /**
     * Orders topics by start time, earliest first. It dereferences m_dateTopicStart, so it is only
     * applied to lists built from parsed guide programmes, which all have start dates;
     * placeholders with null dates are added only when no programme exists.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic itemTopic, ItemTopic itemTopic2) {
            return Long.compare(itemTopic.m_dateTopicStart.getTime(), itemTopic2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders channels by their number string. Channels with an empty number come first and two
     * empty numbers count as equal; the rest compare as integers, so "9" precedes "10", where
     * plain string order would put "10" first.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem channelItem, ChannelItem channelItem2) {
            if (channelItem.m_sTvNum.isEmpty()) {
                return channelItem2.m_sTvNum.isEmpty() ? 0 : -1;
            }
            if (channelItem2.m_sTvNum.isEmpty()) {
                return 1;
            }
            return Integer.compare(Integer.parseInt(channelItem.m_sTvNum), Integer.parseInt(channelItem2.m_sTvNum));
        }
    }

    /**
     * Filters by name across every channel in EPGDATA, not only the selected category. A match is
     * a case-insensitive substring of m_sTvName, and an empty keyword matches everything. When the
     * is_all_channels preference (default true) is false, only channels with more than one topic
     * qualify, which excludes channels holding just the single no-data placeholder.
     */
    private void searchChannel(String strKeyword) {
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, strKeyword) || strKeyword.isEmpty()) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            } else {
                if (channelItem.m_arrItemTopic.size() > 1 && (StringUtils.containsIgnoreCase(channelItem.m_sTvName, strKeyword) || strKeyword.isEmpty())) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }
        // buildLive trims the list and moves EARLIEST_DATE, so the grid's scroll bounds are set
        // only after it returns.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    public DarkLiveFragment() {
    }

    /**
     * The arguments bundle is empty; no state is passed in.
     */
    public static DarkLiveFragment newInstance() {
        DarkLiveFragment fragment = new DarkLiveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_dark, container, false);
        llContent = view.findViewById(R.id.ID_LL_CONTENT);
        ivSearch = view.findViewById(R.id.ID_IMG_SEARCH);
        tlCategory = view.findViewById(R.id.ID_TAB_LAYOUT);
        edtSearch = view.findViewById(R.id.ID_EDIT_SEARCH);
        epgView = view.findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = view.findViewById(R.id.ID_LL_LOADING);

        // Listeners are attached before any data arrives, so the search box and the grid react
        // once updateEpg fills them.
        setEventListener();

        // The category list is static, so once it is loaded it survives this view, and the grid is
        // rebuilt from the cached data without repeating the three network loads.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            updateEpg();
        }
        else {
            // Starts the load chain: getLiveCategory, then getAllEpgData, then getChannelData,
            // which ends in updateEpg.
            getLiveCategory();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the parental list on every resume, setting each tab's lock icon and each
        // category's locked flag. Tab i is paired with list entry i, which holds because buildTap
        // adds one tab per entry in list order.
        int iCategoryIndex = 0;
        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (AppConstants.LIVE_PARENTAL.values.contains(categoryItem.category_id)) {
                Objects.requireNonNull(tlCategory.getTabAt(iCategoryIndex)).setIcon(R.drawable.lock);
                categoryItem.locked = true;
            }
            else {
                Objects.requireNonNull(tlCategory.getTabAt(iCategoryIndex)).setIcon(null);
                categoryItem.locked = false;
            }

            iCategoryIndex++;
        }

        // buildLive runs again so each row is trimmed to its current program as of now, and then
        // the grid bounds are reset.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement the listener fails at once with a RuntimeException
        // that names it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The player returns the category index it ended on. Selecting a different tab fires the
        // tab listener from buildTap, which re-filters the grid through filterChannel.
        if (requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK) {
            Objects.requireNonNull(tlCategory.getTabAt(data.getIntExtra("categoryIndex", 0))).select();
        }
    }

    private void setEventListener() {
        // The search box stays hidden until the icon is tapped, and it hides again as soon as it
        // loses focus.
        ivSearch.setOnClickListener(v -> {
            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
        });

        edtSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                edtSearch.setVisibility(View.GONE);
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
                // Each text change reruns searchChannel on the full current text, so the grid
                // follows the box as the user types.
                searchChannel(String.valueOf(cs));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        epgView.setEPGClickListener(new DarkEPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int position, ChannelItem channelItem) {
                // Channels in a locked category need the parental password unless their category
                // is the one already unlocked in this fragment.
                if (AppConstants.LIVE_PARENTAL.values.contains(channelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        epgView.setPlayingChannelItem(channelItem);
                        // streamIndex is the row position in EPG_FILTERED_DATA and categoryIndex
                        // is the selected tab; the result returns through onActivityResult under
                        // RESULT_CODE.
                        Intent intent = new Intent(getActivity(), LivePlayerActivity.class);
                        intent.putExtra("streamIndex", position);
                        intent.putExtra("categoryIndex", currentCategoryIndex);
                        startActivityForResult(intent, RESULT_CODE);
                    }
                    else {
                        // Reuses the parental dialog layout in confirm mode: the second password
                        // field is hidden, and both the header and the button read
                        // confirm_password.
                        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomDialog);
                        dialog.setContentView(dialogView);
                        TextView txtHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView txtSetPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        txtHeader.setText(getString(R.string.confirm_password));
                        txtSetPassword.setText(getString(R.string.confirm_password));

                        txtSetPassword.setOnClickListener(v -> {
                            // Compares the typed text with the stored parental_password
                            // preference. On a match the category is remembered as unlocked, the
                            // dialog closes and playback starts with the same extras as the
                            // unlocked path above.
                            if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(getActivity(), "parental_password", ""))) {
                                Toast.makeText(getActivity(), "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                padUnlockedCategory = channelItem.m_sCategory_ID;
                                epgView.setPlayingChannelItem(channelItem);
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), LivePlayerActivity.class);
                                intent.putExtra("streamIndex", position);
                                intent.putExtra("categoryIndex", currentCategoryIndex);
                                startActivityForResult(intent, RESULT_CODE);
                            }
                        });
                        dialog.show();
                    }
                }
                else {
                    // Opening a channel from an unlocked category forgets any unlocked category,
                    // so going back to a locked one asks for the password again.
                    padUnlockedCategory = null;
                    epgView.setPlayingChannelItem(channelItem);
                    Intent intent = new Intent(getActivity(), LivePlayerActivity.class);
                    intent.putExtra("streamIndex", position);
                    intent.putExtra("categoryIndex", currentCategoryIndex);
                    startActivityForResult(intent, RESULT_CODE);
                }
            }

            @Override
            public void onFavoriteClicked(int position, ChannelItem channelItem) {
                // Favourites are keyed by channel number m_sTvNum, so the click toggles that
                // number in the shared favourites set.
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL.values.remove(channelItem.m_sTvNum);
                }
                else {
                    AppConstants.FAVORITE_CHANNEL.values.add(channelItem.m_sTvNum);
                }
                // Only the Favourites tab label is refreshed. getLiveCategory inserts Favourites
                // at 0 and then All channels at 0 in front of it, which leaves Favourites at index
                // 1; its count comes from calculateCountForCategory just above.
                calculateCountForCategory();
                Objects.requireNonNull(tlCategory.getTabAt(1)).setText(AppConstants.CHANNEL_CATEGORY_LIST.get(1).category_name + " " + AppConstants.CHANNEL_CATEGORY_LIST.get(1).channelCount);
            }

            @Override
            public void onEventClicked(int channelId, int programId, ItemTopic which) {
                // The channel id is passed as the fragment number with isVod false, and the host
                // decides what to show.
                mListener.onFragmentInteraction(channelId, false);
            }

            @Override
            public void onSelectedChannelByNumber(int selectedChannelNumber) {
            }

            @Override
            public void onResetButtonClicked() {
                // Reset only redraws the grid with its current data and bounds.
                epgView.recalculateAndRedraw(true);
            }

            @Override
            public void onLostFocus() {
                // Hands focus back to the current category tab when the grid gives it up, provided
                // that tab's view exists.
                if (Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).view != null) {
                    Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).view.requestFocus();
                }
            }

            @Override
            public void onLongClicked(int position, ItemTopic itemTopic) {
                // Builds a context menu whose entries depend on state: one favourite entry (add or
                // remove) and at most one reminder entry.
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.context_menu_dialog, null, false);
                Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomDialog);
                dialog.setContentView(dialogView);
                ListView lvContextMenu = dialogView.findViewById(R.id.ID_CONTEXT_MENU);

                ArrayList<String> listContextItem = new ArrayList<>();
                // position indexes EPG_FILTERED_DATA, the list the grid shows.
                if (AppConstants.FAVORITE_CHANNEL.values.contains(AppConstants.EPG_FILTERED_DATA.get(position).m_sTvNum)) {
                    listContextItem.add(getString(R.string.remove_from_favorite));
                }
                else {
                    listContextItem.add(getString(R.string.add_to_favorite));
                }

                // Linear search of the reminder list using IsSameWith; -1 means this topic has no
                // reminder.
                int iSearchIndex = -1;
                for (int i=0; i<AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                    if (AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(itemTopic)) {
                        iSearchIndex = i;
                        break;
                    }
                }

                if (iSearchIndex != -1) {
                    listContextItem.add(getString(R.string.remove_from_reminder));
                }
                else {
                    // A reminder can be added only to a topic that starts after
                    // Utils.CurrentTime(). Past or running topics, and placeholders with a null
                    // start, get no reminder entry.
                    if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime())) {
                        listContextItem.add(getString(R.string.add_to_reminder));
                    }
                }

                ContextMenuAdapter contextMenuAdapter = new ContextMenuAdapter(getActivity(), listContextItem);
                lvContextMenu.setAdapter(contextMenuAdapter);
                // Copied into an effectively final local so the click lambda can capture it.
                int finalISearchIndex = iSearchIndex;
                lvContextMenu.setOnItemClickListener((adapterView, view, i, l) -> {
                    TextView txtChannelName = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    // The chosen row is identified by comparing its displayed text with the same
                    // string resources used to build the list. The favourite case goes through
                    // onFavoriteClicked, so the count and the Favourites tab label update too.
                    if (txtChannelName.getText().toString().equals(getString(R.string.remove_from_favorite)) || txtChannelName.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(position, AppConstants.EPG_FILTERED_DATA.get(position));
                    }
                    else {
                        if (txtChannelName.getText().toString().equals(getString(R.string.add_to_reminder))) {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(itemTopic);
                        }
                        else {
                            // The only other entry is remove_from_reminder, which is added only
                            // when the search found the topic, so finalISearchIndex holds a valid
                            // index here.
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(finalISearchIndex);
                        }
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }
        });
    }

    /**
     * Public entry that shows one category by its index in CHANNEL_CATEGORY_LIST, and does nothing
     * before onCreateView, while epgView is still null. Id "0" shows all channels and id "-1"
     * shows favourites; any other id is matched against m_sCategory_ID ignoring case.
     */
    public void filterChannel(int categoryIndex) {
        if (epgView == null) {
            return;
        }
        currentCategoryIndex = categoryIndex;
        // Clearing the box fires the TextWatcher, which runs searchChannel with an empty keyword;
        // the category loop below then replaces that result.
        edtSearch.setText("");
        String strCategoryId = AppConstants.CHANNEL_CATEGORY_LIST.get(categoryIndex).category_id;
        // The two synthetic ids are replaced by their label strings, and the loop below tests for
        // those labels.
        if (strCategoryId.equalsIgnoreCase("-1")) {
            strCategoryId = getString(R.string.favorite_category);
        }
        else if (strCategoryId.equalsIgnoreCase("0")) {
            strCategoryId = getString(R.string.all_channels);
        }

        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (strCategoryId.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    // The is_all_channels rule applies inside every category: when it is false,
                    // only channels with more than one topic are kept.
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            }
            else {
                if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(strCategoryId)) || strCategoryId.equals(getString(R.string.all_channels))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            }
        }
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * First step of the load chain. It shows the loading overlay, empties the shared category list
     * and queries the server with the stored credentials, using base_url when no server_url is
     * saved.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        XtreamAPI.getLiveCategory(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "username", ""), Utils.getSharePreferenceValue(getActivity(), "password", ""), Utils.getSharePreferenceValue(getActivity(), "server_url", getString(R.string.base_url)), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The fragment may have been left while the categories were loading.
                if (getActivity() == null) return;
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();
                        // Missing keys fall back to an empty id or name and a parent of -1 instead
                        // of failing the parse.
                        categoryItem.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        categoryItem.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        categoryItem.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;

                        // Categories in the parental list start locked, which buildTap shows as a
                        // lock icon.
                        if (AppConstants.LIVE_PARENTAL.values.contains(categoryItem.category_id)) {
                            categoryItem.locked = true;
                        }

                        AppConstants.CHANNEL_CATEGORY_LIST.add(categoryItem);
                    }

                    // Two synthetic categories are put in front: Favourites (id "-1") is inserted
                    // at 0 first, then All channels (id "0") is inserted at 0 before it, giving
                    // All channels, Favourites, then server categories. filterChannel,
                    // calculateCountForCategory and onFavoriteClicked depend on these ids and on
                    // Favourites sitting at index 1.
                    CategoryItem favoriteCategoryItem = new CategoryItem();
                    favoriteCategoryItem.category_id = "-1";
                    favoriteCategoryItem.category_name = getString(R.string.favorite_category);
                    favoriteCategoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, favoriteCategoryItem);

                    CategoryItem allChannelsCategoryItem = new CategoryItem();
                    allChannelsCategoryItem.category_id = "0";
                    allChannelsCategoryItem.category_name = getString(R.string.all_channels);
                    allChannelsCategoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, allChannelsCategoryItem);

                    llLoadingLayout.setVisibility(View.GONE);
                    // Next step of the chain; it shows the overlay again while the guide
                    // downloads.
                    getAllEpgData();
                }
                catch (JSONException e) {
                    // A body that is not a JSON array ends the chain here: the overlay is hidden
                    // and no guide is loaded.
                    Log.e("Response Error", result);
                    llLoadingLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                // A server error also ends the chain, with only the overlay hidden.
                Log.e("Server Error", result.toString());
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Second step. It downloads the guide as XML and parses it on a new thread, filling EPG_MAP
     * with channels keyed by EPG id and attaching programmes to them, while widening EARLIEST_DATE
     * and LATEST_DATE to cover every parsed programme.
     */
    private void getAllEpgData() {
        String strUsername = Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "username", "");
        String strPassword = Utils.getSharePreferenceValue(getActivity(), "password", "");
        String strServerUrl = Utils.getSharePreferenceValue(getActivity(), "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        // Cleared before the request so channels from an earlier load do not remain in the map.
        AppConstants.EPG_MAP.clear();
        XtreamAPI.getAllEpgData(strUsername, strPassword, strServerUrl, getContext(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The whole guide is parsed off the main thread, and view changes are posted back
                // through runOnUiThread.
                new Thread(() -> {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Block external entities where the parser supports it
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                    }
                    try {
                        DocumentBuilder builder = dbf.newDocumentBuilder();
                        Document doc = builder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        // normalize merges adjacent text nodes, so getTextContent returns whole
                        // titles and descriptions.
                        doc.getDocumentElement().normalize();
                        NodeList channelList = doc.getElementsByTagName("channel");
                        for (int i = 0; i < channelList.getLength(); i++) {
                            Node channelNode = channelList.item(i);
                            if (channelNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element channelElement = (Element) channelNode;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = channelElement.getAttribute("id");
                                // Only channel elements with child nodes enter EPG_MAP; programmes
                                // whose channel id is missing from the map are dropped later,
                                // because the lookup returns null.
                                if (channelElement.hasChildNodes()) {
                                    NodeList nlName = channelElement.getElementsByTagName("display-name");
                                    if (nlName != null && nlName.getLength() > 0) {
                                        // The first display-name and the src of the first icon
                                        // element are used.
                                        channelItem.m_sTvName = nlName.item(0).getTextContent();
                                    }

                                    NodeList nlIcon = channelElement.getElementsByTagName("icon");
                                    if (nlIcon != null && nlIcon.getLength() > 0) {
                                        channelItem.m_sStreamIcon = ((Element) channelElement.getElementsByTagName("icon").item(0)).getAttribute("src");
                                    }
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }

                        NodeList programmeList = doc.getElementsByTagName("programme");
                        for (int i = 0; i < programmeList.getLength(); i++) {
                            Node programmeNode = programmeList.item(i);
                            if (programmeNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) programmeNode;
                                ItemTopic topic = new ItemTopic();
                                topic.m_sChannelID = element.getAttribute("channel");
                                if (element.getElementsByTagName("title").getLength() > 0)
                                    topic.m_sTitle = element.getElementsByTagName("title").item(0).getTextContent();
                                if (element.getElementsByTagName("desc").getLength() > 0)
                                    topic.m_sDescription = element.getElementsByTagName("desc").item(0).getTextContent();

                                // DateUtil converts the start and stop attributes into a local
                                // string in this pattern (date and time digits, then a zone
                                // offset) before parsing.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    topic.m_dateTopicStart = sdf.parse(DateUtil.UTCStringToLocalString(element.getAttribute("start")));
                                    topic.m_dateTopicEnd = sdf.parse(DateUtil.UTCStringToLocalString(element.getAttribute("stop")));
                                    // The bounds only grow here; getChannelData uses them to pad
                                    // every row to one common window.
                                    if (AppConstants.EARLIEST_DATE.after(topic.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(topic.m_dateTopicStart.getTime());
                                    }

                                    if (AppConstants.LATEST_DATE.before(topic.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(topic.m_dateTopicEnd.getTime());
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // A programme whose start or stop fails to parse is skipped
                                    // entirely.
                                    continue;
                                }

                                ChannelItem channelItem = AppConstants.EPG_MAP.get(topic.m_sChannelID);

                                // A programme is kept only if its channel is in the map, its end
                                // is strictly after its start, and the channel's topic list
                                // reports no duplicated time range for it.
                                if (channelItem != null && (topic.m_dateTopicStart != null && topic.m_dateTopicEnd != null && !topic.m_dateTopicEnd.equals(topic.m_dateTopicStart) && topic.m_dateTopicEnd.after(topic.m_dateTopicStart) && !channelItem.m_arrItemTopic.duplicatedTimeRange(topic))) {
                                    channelItem.m_arrItemTopic.add(topic);
                                }
                            }
                        }
                        // getChannelData reads preferences and changes views, so it is started on
                        // the main thread.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return; // left while this was on its way
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    }
                    catch (Exception e) {
                        // Any parse failure ends the chain with the overlay hidden.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Last network step. It downloads all live streams, turns each one into a ChannelItem merged
     * with its guide entry from EPG_MAP, and fills EPGDATA and EPG_CATCH_UP_DATA on a worker
     * thread before updateEpg draws them.
     */
    private void getChannelData() {
        String strUsername = Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "username", "");
        String strPassword = Utils.getSharePreferenceValue(getActivity(), "password", "");
        String strServerUrl = Utils.getSharePreferenceValue(getActivity(), "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(strUsername, strPassword, strServerUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The current time is taken once, before the worker starts, so every catch-up test
                // compares against the same instant.
                Date currentTime = Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ChannelItem channelItem;
                            String strEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            // A missing epg_channel_id, or the text "null" that getString yields
                            // for a JSON null, becomes an empty key.
                            if (strEPGChannelID == null || strEPGChannelID.isEmpty() || strEPGChannelID.equalsIgnoreCase("null")) {
                                strEPGChannelID = "";
                            }

                            // Streams without guide data get a fresh item. The first stream for a
                            // guide channel takes the map entry itself while its m_sTvNum is null;
                            // once a stream has set m_sTvNum on that entry, later streams sharing
                            // the EPG id get a copy from the copy constructor, so each has its own
                            // number and name fields.
                            if (AppConstants.EPG_MAP.get(strEPGChannelID) == null) {
                                channelItem = new ChannelItem();
                            }
                            else {
                                if (AppConstants.EPG_MAP.get(strEPGChannelID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(strEPGChannelID)).m_sTvNum != null) {
                                    channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(strEPGChannelID)));
                                }
                                else {
                                    channelItem = AppConstants.EPG_MAP.get(strEPGChannelID);
                                }
                            }

                            // Stream fields overwrite what the guide put into the item, and a
                            // missing key becomes an empty string. m_sEPGChannelID takes the raw
                            // JSON value, not the normalized key.
                            channelItem.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            channelItem.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            channelItem.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            channelItem.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            channelItem.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            channelItem.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";

                            // Streams whose category id is empty or the text "null" are left out
                            // of EPGDATA.
                            if (channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null")) {
                                continue;
                            }

                            channelItem.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";

                            AppConstants.EPGDATA.add(channelItem);
                            // Each topic is stamped with the channel number it belongs to.
                            for (ItemTopic itemTopic : channelItem.m_arrItemTopic) {
                                itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                            }

                            // A channel counts as catch-up when tv_archive is "1", it has more
                            // than one topic, and its first topic starts no later than now. That
                            // first topic is in guide order, since sorting happens below.
                            if (channelItem.m_sTVArchive.equals("1")) {
                                if ((channelItem.m_arrItemTopic.size() > 1) && channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null){
                                    if (!channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currentTime)) {
                                        AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                                    }
                                }

                            }

                            // A channel with no guide programmes gets one placeholder with null
                            // dates. It then has exactly one topic, so every more-than-one-topic
                            // test treats it as having no guide.
                            if (channelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic empty = new ItemTopic();
                                empty.m_sTitle = "Program information not available";
                                empty.m_dateTopicStart = null;
                                empty.m_dateTopicEnd = null;
                                empty.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(empty);
                            }
                            else {
                                // Topics are sorted by start, then each gap between one topic's
                                // end and the next one's start is filled with a placeholder; exact
                                // joins and overlaps are left alone. Example: 10:00–11:00 and
                                // 11:30–12:00 get 11:00–11:30 inserted at index 1, and index steps
                                // past it, so the next comparison pairs 11:30–12:00 with the topic
                                // after it.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic topicArray = channelItem.m_arrItemTopic;
                                for (int index = 1; index < topicArray.size(); index++) {
                                    if (!topicArray.get(index - 1).m_dateTopicEnd.equals(topicArray.get(index).m_dateTopicStart)) {
                                        if (topicArray.get(index - 1).m_dateTopicEnd.before(topicArray.get(index).m_dateTopicStart)) {
                                            ItemTopic empty = new ItemTopic();
                                            empty.m_sTitle = "Program information not available";
                                            empty.m_dateTopicStart = new Date(topicArray.get(index - 1).m_dateTopicEnd.getTime());
                                            empty.m_dateTopicEnd = new Date(topicArray.get(index).m_dateTopicStart.getTime());
                                            empty.m_sChannelNumber = channelItem.m_sTvNum;
                                            topicArray.add(index, empty);
                                            index++;
                                        }
                                    }
                                }

                                // Each row is padded at the front back to EARLIEST_DATE and at the
                                // end out to LATEST_DATE, so all rows span the same window. New
                                // Date objects are made from the bounds so the shared Dates never
                                // become topic fields.
                                Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (topicArray.get(0).m_dateTopicStart != null && topicArray.get(0).m_dateTopicStart.after(earliestDate)) {
                                    ItemTopic empty = new ItemTopic();
                                    empty.m_sTitle = "Program information not available";
                                    empty.m_dateTopicStart = new Date(earliestDate.getTime());
                                    empty.m_dateTopicEnd = new Date(topicArray.get(0).m_dateTopicStart.getTime());
                                    empty.m_sChannelNumber = channelItem.m_sTvNum;
                                    topicArray.add(0, empty);
                                }

                                Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                if (topicArray.get(0).m_dateTopicEnd != null && (topicArray.get(topicArray.size() - 1).m_dateTopicEnd.before(latestDate))) {
                                    ItemTopic empty = new ItemTopic();
                                    empty.m_sTitle = "Program information not available";
                                    empty.m_dateTopicStart = new Date(topicArray.get(topicArray.size() - 1).m_dateTopicEnd.getTime());
                                    empty.m_dateTopicEnd = new Date(latestDate.getTime());
                                    empty.m_sChannelNumber = channelItem.m_sTvNum;
                                    topicArray.add(empty);
                                }
                            }
                        }

                        // Channels are sorted by number once all of them are added; see
                        // ChannelComparator.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return; // left while this was on its way
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    }
                    catch (JSONException e) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Sets channelCount on every category for the tab labels. Server categories get the number of
     * EPGDATA channels with their m_sCategory_ID, All channels gets the total, and Favourites gets
     * the channels whose number is in FAVORITE_CHANNEL. When is_all_channels is false, each count
     * includes only channels with more than one topic. Example: category 5 with three channels,
     * one of them holding only the placeholder, counts 3 with the preference true and 2 with it
     * false.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> mapCount = new HashMap<>();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // Every category that appears starts at 0, so one whose channels are all filtered out
            // still gets a count of 0.
            if (mapCount.get(channelItem.m_sCategory_ID) == null) {
                mapCount.put(channelItem.m_sCategory_ID, 0);
            }
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                mapCount.put(channelItem.m_sCategory_ID, mapCount.get(channelItem.m_sCategory_ID) + 1);
            }
            else {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    mapCount.put(channelItem.m_sCategory_ID, mapCount.get(channelItem.m_sCategory_ID) + 1);
                }
            }
        }

        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (categoryItem.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = AppConstants.EPGDATA.size();
                }
                else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            categoryItem.channelCount++;
                        }
                    }
                }
            }
            else if (categoryItem.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                            categoryItem.channelCount++;
                        }
                    }
                }
                else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum) && channelItem.m_arrItemTopic.size() > 1) {
                            categoryItem.channelCount++;
                        }
                    }
                }
            }
            else {
                // A server category with no channel in EPGDATA keeps whatever count it already
                // had.
                if (mapCount.get(categoryItem.category_id) != null) {
                    categoryItem.channelCount = mapCount.get(categoryItem.category_id);
                }
            }
        }
    }

    /**
     * Final step of the load chain, and the path taken when data is cached. It fills
     * EPG_FILTERED_DATA with all channels, or only those with more than one topic when
     * is_all_channels is false, then runs buildLive, recounts the categories and rebuilds the tabs
     * before handing the list to the grid.
     */
    private void updateEpg() {
        AppConstants.EPG_FILTERED_DATA.clear();
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        }
        else {
            for (ChannelItem channelItem: AppConstants.EPGDATA) {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }

        // buildLive comes before setBackForwardMills because it resets EARLIEST_DATE, and the
        // counts must be ready before buildTap writes them into the tab labels.
        buildLive();
        calculateCountForCategory();
        buildTap();

        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);
        llContent.setVisibility(View.VISIBLE);
        // The grid now shows the All channels list, so the tracked category is index 0.
        currentCategoryIndex = 0;
    }

    /**
     * Replaces all tabs with one per category, labelled with the name and count and given the lock
     * icon when the category is locked. Each call also registers one more selection listener.
     */
    private void buildTap() {
        tlCategory.removeAllTabs();
        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            TabLayout.Tab tab = tlCategory.newTab();
            if (categoryItem.locked) {
                tab.setIcon(R.drawable.lock);
            }
            tab.setText(categoryItem.category_name + " " + categoryItem.channelCount);
            tlCategory.addTab(tab);
        }

        tlCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab is mapped back to its category by comparing its label with name
                // + " " + channelCount; when labels repeat, the first matching category wins.
                int iCurrentCategory = 0;
                for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
                    if ((categoryItem.category_name + " " + categoryItem.channelCount).equalsIgnoreCase(Objects.requireNonNull(tab.getText()).toString())) {
                        break;
                    }
                    iCurrentCategory++;
                }
                filterChannel(iCurrentCategory);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Replaces each filtered channel with a copy whose topic list starts at the channel's current
     * topic. It then moves EARLIEST_DATE to 30 minutes ago (1800000 ms) and aligns the start of
     * each row with that time. An empty list is left untouched.
     */
    private void buildLive() {
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            Date criticalTime = new Date(System.currentTimeMillis() - 1800000);
            ArrayChannelItem newChannelArray = new ArrayChannelItem();
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                ChannelItem newChannelItem = new ChannelItem(channelItem);
                // The current index is read before the copy's topic list is cleared.
                int iCurrentTopicIndex = newChannelItem.getCurrentTopicIndex();
                newChannelItem.m_arrItemTopic.clear();
                // Topics from the current one onward are kept; when the current index is the last
                // one or beyond it, every topic is kept. Example: with 10 topics, index 3 keeps
                // indices 3 to 9, while index 9 keeps all 10.
                if (iCurrentTopicIndex < (channelItem.m_arrItemTopic.size() - 1)) {
                    for(int i=iCurrentTopicIndex; i<channelItem.m_arrItemTopic.size(); i++) {
                        newChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                }
                else {
                    for(int i=0; i<channelItem.m_arrItemTopic.size(); i++) {
                        newChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                }
                newChannelArray.add(newChannelItem);
            }
            AppConstants.EPG_FILTERED_DATA.clear();
            // EARLIEST_DATE is overwritten here, so the guide window opens 30 minutes before the
            // last run of buildLive, whatever the guide itself covered.
            AppConstants.EARLIEST_DATE.setTime(criticalTime.getTime());
            for (ChannelItem channelItem: newChannelArray) {
                ArrayItemTopic topicArray = channelItem.m_arrItemTopic;

                // Each row's first topic is made to begin at that time: a later start gets a
                // placeholder in front, and an earlier start is moved forward. Example: run at
                // 12:00, the window opens at 11:30; a first topic at 11:45 gets a 11:30–11:45
                // placeholder, and one at 11:00 has its start set to 11:30. get(0) exists because
                // getChannelData leaves at least one topic per channel and the trimming above
                // keeps at least one.
                if (topicArray.get(0).m_dateTopicStart != null && topicArray.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                    ItemTopic empty = new ItemTopic();
                    empty.m_sTitle = "Program information not available";
                    empty.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                    empty.m_dateTopicEnd = new Date(topicArray.get(0).m_dateTopicStart.getTime());
                    empty.m_sChannelNumber = channelItem.m_sTvNum;
                    topicArray.add(0, empty);
                }
                else {
                    if (topicArray.get(0).m_dateTopicStart != null && topicArray.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                        topicArray.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                    }
                }
            }
            AppConstants.EPG_FILTERED_DATA.addAll(newChannelArray);
        }
    }
}
