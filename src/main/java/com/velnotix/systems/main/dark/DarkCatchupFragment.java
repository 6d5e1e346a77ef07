/*
 * Shows a catch-up TV guide: channels with archive support, the past programmes you can replay,
 * and category tabs that filter them. On the first load, onCreateView runs a chain of calls:
 * getLiveCategory, then getAllEpgData, then getChannelData, then buildCatchUp, updateEpg and
 * buildTap. When categories are already cached it jumps straight to buildCatchUp. Data passes
 * between steps only through static AppConstants collections. EPG_MAP holds guide channels,
 * EPGDATA holds every stream, EPG_CATCH_UP_DATA holds replayable channels and
 * EPG_CATCH_UP_FILTERED_DATA holds what the guide view draws. XML and JSON parsing run on plain
 * threads, and each step posts the next one back to the UI thread. Search, tab selection and
 * favourite toggles rebuild the filtered list in place and ask the view to redraw.
 */
package com.velnotix.systems.main.dark;

import android.annotation.SuppressLint;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.R;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.main.CatchUpVlcPlayerActivity;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CatchUpEPGView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The guide view and the tab strip both index into AppConstants.EPG_CATCH_UP_FILTERED_DATA and
 * CATCH_UP_CHANNEL_CATEGORY_LIST. Any code that changes those lists must call
 * epgView.recalculateAndRedraw afterwards, as the methods here do.
 */
public class DarkCatchupFragment extends Fragment {


    /**
     * Set in onAttach and cleared in onDetach. It is only used to forward event clicks to the
     * host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Position of the selected tab in CATCH_UP_CHANNEL_CATEGORY_LIST. filterChannel sets it and
     * updateEpg resets it to 0. onLostFocus uses it to return focus to that tab.
     */
    private int currentCategoryIndex;

    /**
     * Category id whose parental password was entered most recently. Only one category is unlocked
     * at a time. Playing a channel from an unlocked category clears it.
     */
    private String padUnlockedCategory;

    /**
     * Made visible at the start of each network step and hidden on success, on error and on parse
     * failure, so a failed step never leaves it spinning.
     */
    private LinearLayout llLoadingLayout;

    private LinearLayout llContent;
    private ImageView ivSearch;
    private TabLayout tlCategory;
    private EditText edtSearch;
    private CatchUpEPGView epgView;

    /**
     * onActivityResult acts only on results that carry this request code together with RESULT_OK.
     */
    private final int REQUEST_CODE = 612;

    public DarkCatchupFragment() {
    }


    /**
     * The argument bundle is empty. All the data this fragment needs comes from shared preferences
     * and AppConstants.
     */
    public static DarkCatchupFragment newInstance() {
        DarkCatchupFragment fragment = new DarkCatchupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The views must be looked up before setEventListener, which attaches listeners to them. A
     * non-empty CHANNEL_CATEGORY_LIST means a previous load already filled EPGDATA, so the three
     * network requests are skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catchup_dark, container, false);

        llContent = view.findViewById(R.id.ID_LL_CONTENT);
        ivSearch = view.findViewById(R.id.ID_IMG_SEARCH);
        tlCategory = view.findViewById(R.id.ID_TAB_LAYOUT);
        edtSearch = view.findViewById(R.id.ID_EDIT_SEARCH);
        epgView = view.findViewById(R.id.ID_CATCHUP_GUIDE);
        llLoadingLayout = view.findViewById(R.id.ID_LL_LOADING);

        setEventListener();
        // buildCatchUp reads CHANNEL_CATEGORY_LIST.get(0) and get(1), which are the All and
        // Favorite entries that getLiveCategory inserts. The list must have come from that method.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            buildCatchUp();
        } else {
            getLiveCategory();
        }

        return view;
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        /**
         * position is the channel index in the filtered list. isEvent is always true when called
         * from this fragment.
         */
        void onFragmentInteraction(int position, boolean isEvent);
    }

    /**
     * A host that lacks the listener fails as soon as it attaches, rather than later when an event
     * is clicked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The returned "categoryIndex" extra (default 0) is a tab position. Selecting the tab fires
     * onTabSelected, which refilters the guide.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // requireNonNull throws if the index has no tab, for example after the tabs were
            // rebuilt with fewer categories.
            TabLayout.Tab tab = Objects.requireNonNull(tlCategory.getTabAt(data.getIntExtra("categoryIndex", 0)));
            tab.select();
        }
    }

    /**
     * The search field appears when the icon is tapped and hides when it loses focus. Every text
     * change reruns searchChannel.
     */
    private void setEventListener() {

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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The search runs over all of EPG_CATCH_UP_DATA on every keystroke, not only over
                // the current category, so typing discards any tab filter.
                String keyword = String.valueOf(s);
                searchChannel(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every index the view reports is a position in EPG_CATCH_UP_FILTERED_DATA, because
        // updateEpg handed that list to the view.
        epgView.setEPGClickListener(new CatchUpEPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int channelIndex, ChannelItem channelItem) {
                // The topic is the one currently highlighted in the view, not one chosen by
                // channelIndex alone.
                ItemTopic epgItems = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex());


                // These titles mark gap placeholders created in getChannelData and the
                // still-running programme created in buildCatchUp. Neither is a complete
                // recording, so playback is refused with a toast.
                if (epgItems.m_sTitle.equalsIgnoreCase("Program information not available") || epgItems.m_sTitle.equalsIgnoreCase("Now Catching")) {
                    Toast.makeText(getActivity(), getString(R.string.catup_data_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Locked categories need the password once. Another play in the same category goes
                // straight to the player until the user plays a channel outside any locked
                // category.
                if (AppConstants.LIVE_PARENTAL.values.contains(channelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        playCatchUpInVLCPlayer(channelIndex);
                    } else {
                        // Reuses the set-password dialog layout. It hides the confirm field and
                        // relabels the header and button for confirming.
                        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomDialog);
                        dialog.setContentView(dialogLayout);
                        TextView txtHeader = (TextView) dialogLayout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = (EditText) dialogLayout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = (EditText) dialogLayout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView txtButton = (TextView) dialogLayout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        txtHeader.setText(getString(R.string.confirm_password));
                        txtButton.setText(getString(R.string.confirm_password));
                        txtButton.setOnClickListener(v -> {
                            String password = edtPassword.getText().toString();
                            // The typed text is compared exactly, case-sensitive, with the
                            // "parental_password" preference. The dialog stays open after a wrong
                            // entry.
                            String save_password = Utils.getSharePreferenceValue(getActivity(), "parental_password", "");
                            if (!password.equals(save_password)) {
                                Toast.makeText(getActivity(), "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // The unlock is stored before playing, so a second click in this
                                // category skips the dialog.
                                padUnlockedCategory = channelItem.m_sCategory_ID;
                                dialog.dismiss();
                                playCatchUpInVLCPlayer(channelIndex);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Leaving a locked category this way forgets the unlock, so returning to it
                    // asks for the password again.
                    padUnlockedCategory = null;
                    playCatchUpInVLCPlayer(channelIndex);
                }


            }

            // Builds the archive URL from the stream id and the selected topic's start and end.
            // The player's expected duration is end minus start plus three minutes. For example, a
            // 20:00 to 20:30 programme gives 1,800,000 + 180,000 = 1,980,000 ms. The title comes
            // from the view's selected channel and topic.
            private void playCatchUpInVLCPlayer(int channelIndex) {
                String vodUrl = Utils.makeCatchUpTVURL(getActivity(),
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelIndex).m_sStreamID,
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicStart,
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicEnd
                        );
                String videoName = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_sTitle;
                // open vlc player
                long requestedDuration_ms = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicEnd.getTime()
                        - AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(channelIndex).m_arrItemTopic.get(epgView.getSelectedTopicIndex()).m_dateTopicStart.getTime()
                        + (3 * 60 * 1000);
                Intent intent = new Intent(getActivity(), CatchUpVlcPlayerActivity.class);
                intent.putExtra("requestedDuration_ms", requestedDuration_ms);
                intent.putExtra("hideReplayAndForward", true);
                intent.putExtra("streamUrl", vodUrl);
                intent.putExtra("videoName", videoName);
                intent.putExtra("videoIndex", 0);
                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                startActivityForResult(intent, 0);
            }

            // Favourites are keyed by channel number (m_sTvNum), so every channel sharing that
            // number is favourited or unfavourited together.
            @Override
            public void onFavoriteClicked(int channelIndex, ChannelItem channelItem) {
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL.values.remove(channelItem.m_sTvNum);
                } else {
                    AppConstants.FAVORITE_CHANNEL.values.add(channelItem.m_sTvNum);
                }
                calculateCountForCategory();
                // Index 1 is the Favorite category, because buildCatchUp copies
                // CHANNEL_CATEGORY_LIST's first two entries (All, Favorite) into the catch-up
                // list. That copy shares its objects, so the recount is visible here. Only this
                // tab's label changes. The All tab keeps its old text.
                Objects.requireNonNull(tlCategory.getTabAt(1)).setText(AppConstants.CHANNEL_CATEGORY_LIST.get(1).category_name + " " + AppConstants.CHANNEL_CATEGORY_LIST.get(1).channelCount);
                epgView.invalidate();
            }

            // The topic arguments are ignored. The host only learns the channel position.
            @Override
            public void onEventClicked(int channelIndex, int topicIndex, ItemTopic epgItems) {
                mListener.onFragmentInteraction(channelIndex, true);
            }



            @Override
            public void onSelectedChannelByNumber(int channelNumber) {

            }

            @Override
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw( true);
            }

            // Moves focus from the guide back to the current category tab, so leaving the guide
            // lands on the tab strip. Nothing happens while the tab has no view.
            @Override
            public void onLostFocus() {
                if (Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).view != null) {
                    Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).view.requestFocus();
                }
            }

        });

    }

    /**
     * Matches channel names case-insensitively as substrings, and an empty keyword keeps every
     * channel. For example, "news" matches "City News HD". When the "is_all_channels" preference
     * is false, a channel also needs more than one topic.
     */
    private void searchChannel(String keyword) {
        // The view's selection indexes into the list about to be rebuilt, so it is cleared first.
        epgView.clearSelection();
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        ArrayList<ChannelItem> searchData = AppConstants.EPG_CATCH_UP_DATA;

        for (int i = 0; i < searchData.size(); i++) {

            // The preference is read for every channel. A missing value counts as true.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(searchData.get(i).m_sTvName, keyword) || keyword.isEmpty()) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(searchData.get(i));
                }
            } else {
                if (searchData.get(i).m_arrItemTopic.size() > 1 && (StringUtils.containsIgnoreCase(searchData.get(i).m_sTvName, keyword) || keyword.isEmpty())) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(searchData.get(i));
                }
            }
        }
        epgView.recalculateAndRedraw(true);
    }


    /**
     * Public and reachable before onCreateView. The null check on epgView makes such calls do
     * nothing.
     */
    public void filterChannel(int position) {
        if (epgView == null) {
            return;
        }
        currentCategoryIndex = position;

        // Clearing the search text fires the text watcher, which runs searchChannel with an empty
        // keyword. The category loop below then replaces that result.
        edtSearch.setText("");

        // "-1" and "0" are the Favorite and All entries made in getLiveCategory. They are swapped
        // for their display strings and tested by name below. Any other id is compared
        // case-insensitively with each channel's m_sCategory_ID.
        String categoryId = AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.get(position).category_id;

        if (categoryId.equalsIgnoreCase("-1")) {
            categoryId = getString(R.string.favorite_category);
        } else if (categoryId.equalsIgnoreCase("0")) {
            categoryId = getString(R.string.all_channels);
        }
        epgView.clearSelection();
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        ArrayList<ChannelItem> searchData = AppConstants.EPG_CATCH_UP_DATA;

        // For the Favorite tab, channels are kept by channel number in FAVORITE_CHANNEL. For All,
        // every channel passes. In both cases, with "is_all_channels" false, a channel needs more
        // than one topic.
        for (int i = 0; i < searchData.size(); i++) {
            if (categoryId.equals(getString(R.string.favorite_category))) {

                if (AppConstants.FAVORITE_CHANNEL.values.contains(searchData.get(i).m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(searchData.get(i));
                    } else {
                        if (searchData.get(i).m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(searchData.get(i));
                        }
                    }
                }
            } else if ((searchData.get(i).m_sCategory_ID != null
                    && searchData.get(i).m_sCategory_ID.equalsIgnoreCase(categoryId))
                    || categoryId.equals(getString(R.string.all_channels))) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(searchData.get(i));
                } else {
                    if (searchData.get(i).m_arrItemTopic.size() > 1) {
                        AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(searchData.get(i));
                    }
                }

            }
        }
        epgView.recalculateAndRedraw(true);

    }

    /**
     * Starts the chain that fills every list this fragment draws. It is only called when
     * CHANNEL_CATEGORY_LIST is empty, so appending without clearing leaves a single copy of each
     * category.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
        XtreamAPI.getLiveCategory(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "username", ""),
                Utils.getSharePreferenceValue(getActivity(), "password", ""),
                Utils.getSharePreferenceValue(getActivity(), "server_url", getString(R.string.base_url)), new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The fragment may have been left while the categories were loading.
                        if (getActivity() == null) return;
                        try {
                            JSONArray jsonArray = new JSONArray(result);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject mJsonArrayObject = jsonArray.getJSONObject(i);
                                CategoryItem itemCategory = new CategoryItem();
                                // Missing keys give empty id and name and a parent_id of -1.
                                // Categories listed in LIVE_PARENTAL are flagged locked.
                                itemCategory.category_id = mJsonArrayObject.has("category_id") ? mJsonArrayObject.getString("category_id") : "";
                                itemCategory.category_name = mJsonArrayObject.has("category_name") ? mJsonArrayObject.getString("category_name") : "";
                                itemCategory.parent_id = mJsonArrayObject.has("parent_id") ? mJsonArrayObject.getInt("parent_id") : -1;
                                if(AppConstants.LIVE_PARENTAL.values.contains(itemCategory.category_id)){
                                    itemCategory.locked = true;
                                }
                                AppConstants.CHANNEL_CATEGORY_LIST.add(itemCategory);
                            }

                            // Favorite is inserted at 0 and then All is inserted at 0. The final
                            // order is All, Favorite, then the server's categories, and
                            // buildCatchUp and onFavoriteClicked depend on that order.
                            CategoryItem mFavoriteCat = new CategoryItem();
                            mFavoriteCat.category_id = "-1";
                            mFavoriteCat.category_name = getString(R.string.favorite_category);
                            mFavoriteCat.parent_id = -1;
                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, mFavoriteCat);

                            CategoryItem mAllCat = new CategoryItem();
                            mAllCat.category_id = "0";
                            mAllCat.category_name = getString(R.string.all_channels);
                            mAllCat.parent_id = -1;
                            AppConstants.CHANNEL_CATEGORY_LIST.add(0, mAllCat);

                            // The next step runs only after every category has parsed. A
                            // JSONException stops the chain with the guide empty.
                            llLoadingLayout.setVisibility(View.GONE);
                            getAllEpgData();
                        } catch (JSONException e) {
                            Log.e("Response Error", result);
                            llLoadingLayout.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object result) {
                        Log.e("Server Error", result.toString());
                        llLoadingLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Downloads the XML guide and fills EPG_MAP with channels and their programmes on a background
     * thread. It then calls getChannelData on the UI thread.
     */
    private void getAllEpgData() {

        String userName = Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "username", "");
        String password = Utils.getSharePreferenceValue(getActivity(), "password", "");
        String serverUrl = Utils.getSharePreferenceValue(getActivity(), "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);
        // Cleared before the request so programmes from an earlier load are not merged into new
        // channel objects.
        AppConstants.EPG_MAP.clear();

        XtreamAPI.getAllEpgData(userName, password, serverUrl, getContext(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Parsing a full guide can be slow, so it runs off the UI thread. Views are
                // touched only through runOnUiThread.
                new Thread(() -> {

                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    // do not expand entities declared in the downloaded guide
                    documentBuilderFactory.setExpandEntityReferences(false);
                    Document document;
                    try {
                        DocumentBuilder documentBuilder =
                                documentBuilderFactory.newDocumentBuilder();
                        InputStream inputStream = new ByteArrayInputStream(
                                result.getBytes(StandardCharsets.UTF_8)
                        );

                        document = documentBuilder.parse(inputStream);
                        document.getDocumentElement().normalize();
                        // Channels are read in a first pass because each programme is attached by
                        // looking up its "channel" attribute in EPG_MAP. A channel without child
                        // nodes is never stored, so its programmes are dropped.
                        NodeList nList = document.getElementsByTagName("channel");

                        for (int i = 0; i < nList.getLength(); i++) {

                            Node nNode = nList.item(i);

                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                ChannelItem itemChannel = new ChannelItem();
                                itemChannel.m_sEPGChannelID = eElement.getAttribute("id");
                                if (eElement.hasChildNodes()) {
                                    NodeList nlDisplayName = eElement.getElementsByTagName("display-name");
                                    if (nlDisplayName != null && nlDisplayName.getLength() > 0) {
                                        itemChannel.m_sTvName = nlDisplayName.item(0).getTextContent();
                                    }
                                    NodeList nlLogo = eElement.getElementsByTagName("icon");
                                    if (nlLogo != null && nlLogo.getLength() > 0) {
                                        itemChannel.m_sStreamIcon = ((Element) eElement.getElementsByTagName("icon").item(0)).
                                                getAttribute("src");
                                    }
                                    AppConstants.EPG_MAP.put(itemChannel.m_sEPGChannelID, itemChannel);
                                }
                            }
                        }
                        // Second pass. Title and description are optional, and start and stop are
                        // converted by DateUtil before being parsed with the pattern
                        // "yyyyMMddHHmmss Z".
                        NodeList nList1 = document.getElementsByTagName("programme");

                        for (int i = 0; i < nList1.getLength(); i++) {

                            Node nNode = nList1.item(i);

                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                                Element eElement = (Element) nNode;
                                ItemTopic mTpTopic = new ItemTopic();

                                mTpTopic.m_sChannelID = eElement.getAttribute("channel");
                                if (eElement.getElementsByTagName("title").getLength() > 0)
                                    mTpTopic.m_sTitle = eElement.getElementsByTagName("title").item(0).getTextContent();
                                if (eElement.getElementsByTagName("desc").getLength() > 0)
                                    mTpTopic.m_sDescription = eElement.getElementsByTagName("desc").item(0).getTextContent();
                                // A parse failure leaves the dates null. The topic is then
                                // rejected by the check below rather than stopping the loop.
                                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    mTpTopic.m_dateTopicStart = mSimpleDateFormat.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("start")));
                                    mTpTopic.m_dateTopicEnd = mSimpleDateFormat.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("stop")));
                                    // EARLIEST_DATE and LATEST_DATE are shared Date objects that
                                    // are only widened here, never reset. getChannelData pads
                                    // every channel out to this range.
                                    if (AppConstants.EARLIEST_DATE.after(mTpTopic.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(mTpTopic.m_dateTopicStart.getTime());
                                    }
                                    if (AppConstants.LATEST_DATE.before(mTpTopic.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(mTpTopic.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException mE) {
                                    mE.printStackTrace();
                                }

                                ChannelItem itemChannel = AppConstants.EPG_MAP.get(mTpTopic.m_sChannelID);
                                if(itemChannel != null) {
                                    // Keeps a topic only when its channel is known and its end is
                                    // strictly after its start. Zero-length and reversed
                                    // programmes are dropped.
                                    if (mTpTopic.m_dateTopicStart != null && mTpTopic.m_dateTopicEnd != null && !mTpTopic.m_dateTopicEnd.equals(mTpTopic.m_dateTopicStart) &&
                                            mTpTopic.m_dateTopicEnd.after(mTpTopic.m_dateTopicStart)) {
                                        // A topic whose time range duplicates one already on the
                                        // channel, as decided by duplicatedTimeRange, is skipped.
                                        if (!itemChannel.m_arrItemTopic.duplicatedTimeRange(mTpTopic)) {
                                            itemChannel.m_arrItemTopic.add(mTpTopic);
                                        }
                                    }
                                }

                            }
                        }

                        // Runs only if the fragment still has an activity. If it has none, the
                        // chain silently stops with the loader visible.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return; // left while this was on its way
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    } catch (Exception e) {
                        // Any failure while parsing or building the document hides the loader and
                        // ends the chain. Whatever was already put in EPG_MAP stays there.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
                        e.printStackTrace();
                    }

                }).start();
            }

            @Override
            public void onError(Object result) {
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Fetches every live stream with an empty category filter and merges each one with its guide
     * channel from EPG_MAP. It pads topic lists so every row covers the same time span, then calls
     * buildCatchUp.
     */
    private void getChannelData() {
        String userName = Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "username", "");
        String password = Utils.getSharePreferenceValue(getActivity(), "password", "");
        String serverUrl = Utils.getSharePreferenceValue(getActivity(), "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);


        // Both lists are rebuilt from scratch on each call.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();

        XtreamAPI.getLiveStreams(userName, password, serverUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The current time is captured once, before parsing, so every channel is judged
                // against the same instant.
                Date currentTime = Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject mJsonArrayObject = jsonArray.getJSONObject(i);
                            String epgChannelId = mJsonArrayObject.has("epg_channel_id") ? mJsonArrayObject.getString("epg_channel_id") : "";
                            // A missing, empty or literal "null" EPG id becomes "", which finds no
                            // guide channel unless the guide declared an empty id.
                            if (epgChannelId == null || epgChannelId.isEmpty() || epgChannelId.equalsIgnoreCase("null")) {
                                epgChannelId = "";
                            }

                            ChannelItem itemChannel;


                            // With no guide entry the stream gets a new, empty channel. The first
                            // stream that uses a guide entry takes the map's object itself. Later
                            // streams find m_sTvNum already set and get a copy made by the
                            // ChannelItem copy constructor.
                            if (AppConstants.EPG_MAP.get(epgChannelId) == null) {
                                itemChannel = new ChannelItem();
                            } else {
                                if (AppConstants.EPG_MAP.get(epgChannelId) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epgChannelId)).m_sTvNum != null) {
                                    itemChannel = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epgChannelId)));
                                } else {
                                    itemChannel = AppConstants.EPG_MAP.get(epgChannelId);
                                }
                            }
                            // JSON fields overwrite whatever the guide supplied, including the
                            // name and icon. m_sEPGChannelID takes the raw JSON value, so it may
                            // be "null" here.
                            itemChannel.m_sTvName = mJsonArrayObject.has("name") ? mJsonArrayObject.getString("name") : "";
                            itemChannel.m_sEPGChannelID = mJsonArrayObject.has("epg_channel_id") ? mJsonArrayObject.getString("epg_channel_id") : "";
                            itemChannel.m_sTvNum = mJsonArrayObject.has("num") ? mJsonArrayObject.getString("num") : "";
                            itemChannel.m_sStreamType = mJsonArrayObject.has("stream_type") ? mJsonArrayObject.getString("stream_type") : "";
                            itemChannel.m_sStreamID = mJsonArrayObject.has("stream_id") ? mJsonArrayObject.getString("stream_id") : "";
                            itemChannel.m_sStreamIcon = mJsonArrayObject.has("stream_icon") ? mJsonArrayObject.getString("stream_icon") : "";
                            itemChannel.m_sAdded = mJsonArrayObject.has("added") ? mJsonArrayObject.getString("added") : "";
                            itemChannel.m_sCategory_ID = mJsonArrayObject.has("category_id") ? mJsonArrayObject.getString("category_id") : "";
                            // Streams without a category are left out of EPGDATA. The map object
                            // may already have been given this stream's fields, though.
                            if (itemChannel.m_sCategory_ID.isEmpty() || itemChannel.m_sCategory_ID.equalsIgnoreCase("null")) {
                                continue;
                            }
                            itemChannel.m_sCustomSID = mJsonArrayObject.has("custom_sid") ? mJsonArrayObject.getString("custom_sid") : "";
                            itemChannel.m_sTVArchive = mJsonArrayObject.has("tv_archive") ? mJsonArrayObject.getString("tv_archive") : "";
                            itemChannel.m_sDirectSource = mJsonArrayObject.has("direct_source") ? mJsonArrayObject.getString("direct_source") : "";
                            itemChannel.m_sTVArchiveDuration = mJsonArrayObject.has("tv_archive_duration") ? mJsonArrayObject.getString("tv_archive_duration") : "";

                            AppConstants.EPGDATA.add(itemChannel);

                            // Stamps the channel number on every topic so the topics can be
                            // matched to their channel.
                            for (ItemTopic it : itemChannel.m_arrItemTopic) {
                                it.m_sChannelNumber = itemChannel.m_sTvNum;
                            }

                            // A channel counts as catch-up only when tv_archive is "1", it has
                            // more than one topic and its first topic has started by currentTime.
                            // Topics are not sorted yet at this point.
                            if (itemChannel.m_sTVArchive.equals("1")) {
                                if (itemChannel.m_arrItemTopic.size() > 1) {
                                    if (itemChannel.m_arrItemTopic.get(0).m_dateTopicStart != null) {
                                        if (!itemChannel.m_arrItemTopic.get(0).m_dateTopicStart.after(currentTime)) {
                                            AppConstants.EPG_CATCH_UP_DATA.add(itemChannel);
                                        }
                                    }
                                }
                            }

                            // A channel with no programmes gets one placeholder with null dates.
                            // buildCatchUp recognises that shape and skips the channel.
                            if (itemChannel.m_arrItemTopic.size() == 0) {
                                ItemTopic temp = new ItemTopic();
                                temp.m_sTitle = "Program information not available";
                                temp.m_dateTopicStart = null;
                                temp.m_dateTopicEnd = null;
                                temp.m_sChannelNumber = itemChannel.m_sTvNum;
                                itemChannel.m_arrItemTopic.add(temp);
                            } else {
                                // TopicComparator dereferences start dates. Every topic here came
                                // from getAllEpgData, which stored only topics with both dates
                                // set.
                                Collections.sort(itemChannel.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic topicList = itemChannel.m_arrItemTopic;
                                // Fills gaps between consecutive programmes with placeholders. For
                                // example, 20:00–20:30 followed by 21:00–22:00 gets 20:30–21:00
                                // inserted at j. The j++ steps past the new entry so it is not
                                // compared again. Overlapping programmes are left as they are.
                                for (int j = 1; j < topicList.size(); j++) {
                                    if (!topicList.get(j - 1).m_dateTopicEnd.equals(topicList.get(j).m_dateTopicStart)) {
                                        if (topicList.get(j - 1).m_dateTopicEnd.before(topicList.get(j).m_dateTopicStart)) {
                                            ItemTopic temp = new ItemTopic();
                                            temp.m_sTitle = "Program information not available";
                                            temp.m_dateTopicStart = new Date(topicList.get(j - 1).m_dateTopicEnd.getTime());
                                            temp.m_dateTopicEnd = new Date(topicList.get(j).m_dateTopicStart.getTime());
                                            temp.m_sChannelNumber = itemChannel.m_sTvNum;
                                            // add shifts later items right. The loop bound is
                                            // re-read each pass, so the new size is used.
                                            topicList.add(j++, temp);

                                        }
                                    }
                                }

                                // Pads the front so the row starts at the guide-wide earliest
                                // time. For example, with EARLIEST_DATE at 18:00 and a first
                                // programme at 19:00, an 18:00–19:00 placeholder goes at index 0.
                                Date earlyDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (topicList.get(0).m_dateTopicStart != null) {
                                    if (topicList.get(0).m_dateTopicStart.after(earlyDate)) {
                                        ItemTopic temp = new ItemTopic();
                                        temp.m_sTitle = "Program information not available";
                                        temp.m_dateTopicStart = new Date(earlyDate.getTime());
                                        temp.m_dateTopicEnd = new Date(topicList.get(0).m_dateTopicStart.getTime());
                                        temp.m_sChannelNumber = itemChannel.m_sTvNum;
                                        topicList.add(0, temp);
                                    }
                                }

                                // Pads the back the same way, from the last programme's end up to
                                // LATEST_DATE, so every row ends at the same time.
                                Date lastDate = new Date(AppConstants.LATEST_DATE.getTime());
                                if (topicList.get(0).m_dateTopicEnd != null) {
                                    if (topicList.get(topicList.size() - 1).m_dateTopicEnd.before(lastDate)) {
                                        ItemTopic temp = new ItemTopic();
                                        temp.m_sTitle = "Program information not available";
                                        temp.m_dateTopicStart = new Date((topicList.get(topicList.size() - 1).m_dateTopicEnd.getTime()));
                                        temp.m_dateTopicEnd = new Date(lastDate.getTime());
                                        temp.m_sChannelNumber = itemChannel.m_sTvNum;
                                        topicList.add(temp);
                                    }
                                }
                            }
                        }

                        Collections.sort(AppConstants.EPG_CATCH_UP_DATA, new ChannelComparator());

                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return; // left while this was on its way
                            llLoadingLayout.setVisibility(View.GONE);
                            buildCatchUp();
                        });
                    } catch (JSONException e) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
                        e.printStackTrace();
                    }
                }).start();

            }

            @Override
            public void onError(Object result) {
                llLoadingLayout.setVisibility(View.GONE);
            }

        });

    }

    /**
     * Orders topics by start time, ascending. A null start throws NullPointerException.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        public int compare(ItemTopic left, ItemTopic right) {
            return Long.compare(left.m_dateTopicStart.getTime(), right.m_dateTopicStart.getTime());
        }
    }

    /**
     * Channels with an empty number sort first. The rest sort numerically, so "7" comes before
     * "12". A non-numeric number throws NumberFormatException.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem o1, ChannelItem o2) {
            if (o1.m_sTvNum.isEmpty()) {
                return o2.m_sTvNum.isEmpty() ? 0 : -1;
            }
            if (o2.m_sTvNum.isEmpty()) {
                return 1;
            }
            return Integer.compare(Integer.parseInt(o1.m_sTvNum), Integer.parseInt(o2.m_sTvNum));
        }
    }


    /**
     * Sets channelCount on every catch-up category from EPG_CATCH_UP_DATA. "0" gets the total,
     * "-1" gets the favourites and the rest get their per-category tally. With "is_all_channels"
     * false, only channels with more than one topic count. For example, three channels in one
     * category, one with a single topic, count 2 instead of 3.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> hashMap = new HashMap<>();
        // First pass tallies channels per category id. Each id is entered at 0 before it is
        // incremented, so the get never returns null.
        for (ChannelItem epgChannel : AppConstants.EPG_CATCH_UP_DATA) {

            if (hashMap.get(epgChannel.m_sCategory_ID) == null) {
                hashMap.put(epgChannel.m_sCategory_ID, 0);
            }

            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                hashMap.put(epgChannel.m_sCategory_ID, hashMap.get(epgChannel.m_sCategory_ID) + 1);
            } else {
                if (epgChannel.m_arrItemTopic.size() > 1) {
                    hashMap.put(epgChannel.m_sCategory_ID, hashMap.get(epgChannel.m_sCategory_ID) + 1);
                }
            }
        }


        // The tab labels show these counts, so this must run before buildTap and again before any
        // label is refreshed.
        for (CategoryItem c : AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST) {
            if (c.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                    c.channelCount = AppConstants.EPG_CATCH_UP_DATA.size();
                } else {
                    c.channelCount = 0;
                    for (ChannelItem channel : AppConstants.EPG_CATCH_UP_DATA) {
                        if (channel.m_arrItemTopic.size() > 1) {
                            c.channelCount++;
                        }
                    }
                }
            } else if (c.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
                    c.channelCount = 0;
                    for (ChannelItem epgChannel : AppConstants.EPG_CATCH_UP_DATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(epgChannel.m_sTvNum)) {
                            c.channelCount++;
                        }
                    }

                } else {
                    c.channelCount = 0;
                    for (ChannelItem epgChannel : AppConstants.EPG_CATCH_UP_DATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(epgChannel.m_sTvNum)) {
                            if (epgChannel.m_arrItemTopic.size() > 1) {
                                c.channelCount++;
                            }
                        }

                    }
                }

            } else {
                // A category with no catch-up channels keeps its previous count.
                if (hashMap.get(c.category_id) != null) {
                    c.channelCount = hashMap.get(c.category_id);
                }

            }

        }
    }

    /**
     * Turns EPGDATA into the replayable view of the guide. The result is limited to archive
     * channels, trimmed at the current time, and comes with only the categories that have such
     * channels.
     */
    private void buildCatchUp() {
        Date currentDate = Utils.CurrentTime();

        // All and Favorite always come first. Other categories are added in the order their first
        // qualifying channel appears in EPGDATA.
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(AppConstants.CHANNEL_CATEGORY_LIST.get(0));
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(AppConstants.CHANNEL_CATEGORY_LIST.get(1));
        List<String> ids = new ArrayList<>();

        AppConstants.EPG_CATCH_UP_DATA.clear();
        for (int i = 0; i < AppConstants.EPGDATA.size(); i++) {

            ChannelItem mSelectedChannel = AppConstants.EPGDATA.get(i);
            if (!mSelectedChannel.m_sTVArchive.equalsIgnoreCase("1")) {
                continue;
            }

            // Skips channels holding only the null-dated placeholder, and channels whose first
            // topic starts after now. getChannelData gives every channel at least one topic, so
            // get(0) always has an element.
            if (((mSelectedChannel.m_arrItemTopic.size() == 1 && mSelectedChannel.m_arrItemTopic.get(0).m_dateTopicStart == null)
                    || mSelectedChannel.m_arrItemTopic.get(0).m_dateTopicStart.after(currentDate))) {
                continue;
            }

            // Works on a copy with its own topic list, so EPGDATA keeps the full schedule for
            // later rebuilds.
            ChannelItem epgChannel = new ChannelItem(mSelectedChannel);
            epgChannel.m_arrItemTopic.clear();

            for (ItemTopic t : mSelectedChannel.m_arrItemTopic) {
                if (t.m_dateTopicStart == null || t.m_dateTopicEnd == null) {
                    continue;
                }

                // Finished programmes are kept. The first one still running is cut to end at now,
                // titled "Now Catching", and ends the loop. For example, at 21:15 with topics
                // 20:00–20:30, 20:30–21:00 and 21:00–22:00, the result is the first two plus "Now
                // Catching" from 21:00 to 21:15.
                if (t.m_dateTopicEnd.before(currentDate)) {
                    epgChannel.m_arrItemTopic.add(t);
                } else {
                    ItemTopic temp = new ItemTopic();
                    temp.m_sTitle = "Now Catching";
                    temp.m_dateTopicStart = t.m_dateTopicStart;
                    temp.m_dateTopicEnd = currentDate;
                    epgChannel.m_arrItemTopic.add(temp);
                    break;
                }
            }

            // A channel needs at least two topics, so it has at least one finished programme
            // before the running one.
            if (epgChannel.m_arrItemTopic.size() > 1) {
                AppConstants.EPG_CATCH_UP_DATA.add(epgChannel);

                // ids prevents the same category being added twice. The first
                // CHANNEL_CATEGORY_LIST entry with a case-insensitively equal id is used.
                if (!ids.contains(mSelectedChannel.m_sCategory_ID)) {
                    ids.add(mSelectedChannel.m_sCategory_ID);
                    for (CategoryItem c : AppConstants.CHANNEL_CATEGORY_LIST) {
                        if (c.category_id.equalsIgnoreCase(mSelectedChannel.m_sCategory_ID)) {
                            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.add(c);
                            break;
                        }
                    }
                }
            }
        }

        updateEpg();
    }

    /**
     * Fills the filtered list for the All tab, then recounts, rebuilds the tabs and hands the list
     * to the view.
     */
    private void updateEpg() {
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_CATCH_UP_FILTERED_DATA.addAll(AppConstants.EPG_CATCH_UP_DATA);
        } else {
            for (ChannelItem epgChannel : AppConstants.EPG_CATCH_UP_DATA) {
                if (epgChannel.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_CATCH_UP_FILTERED_DATA.add(epgChannel);
                }
            }
        }
        // Counts must be final before buildTap, because the tab text embeds them and onTabSelected
        // matches on that text.
        calculateCountForCategory();
        buildTap();
        // filterChannel and searchChannel later change this same list in place and only call
        // recalculateAndRedraw, without calling setEPGData again.
        epgView.setEPGData(AppConstants.EPG_CATCH_UP_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);
        llContent.setVisibility(View.VISIBLE);
        currentCategoryIndex = 0;
    }

    /**
     * Rebuilds one tab per catch-up category, each labelled "name count", in list order, so a
     * tab's position equals its category's index.
     */
    private void buildTap() {
        tlCategory.removeAllTabs();
        for (CategoryItem item : AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST) {
            TabLayout.Tab tab = tlCategory.newTab();
            tab.setText(item.category_name + " " + item.channelCount);
            tlCategory.addTab(tab);
        }

        // The listener is attached after the tabs are added, so selecting the first tab while
        // building does not refilter. updateEpg has already filled the list as the All tab would.
        tlCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position is recovered by comparing each category's current "name count" with
                // the tab text. The first match wins, so labels must stay in step with
                // channelCount.
                int position = 0;
                for (CategoryItem c : AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST) {
                    if ((c.category_name + " " + c.channelCount).equalsIgnoreCase(Objects.requireNonNull(tab.getText()).toString())) {
                        break;
                    }
                    position++;
                }
                filterChannel(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }


}
