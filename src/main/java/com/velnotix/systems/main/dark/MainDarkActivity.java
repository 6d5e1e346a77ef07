/*
 * Loads a full IPTV catalogue from a server into shared static collections in AppConstants and
 * shows it as a tabbed screen for live channels, movies, series and catch-up. onCreate applies the
 * cached background and logo and warns when the account is close to expiry. It then starts a load
 * chain that runs strictly in order, each step started from the previous step's success callback:
 * live categories, the XML programme guide, live streams merged with guide data, movie categories,
 * movies, series categories, series, and finally the pager adapter. The guide and stream steps
 * parse on worker threads and return to the UI thread through runOnUiThread before the next call.
 * A separate security request refreshes Utils.securityInfo and the saved server URL alongside
 * these loads.
 */
package com.velnotix.systems.main.dark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.DarkFragmentAdapter;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.main.SwitchUserActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CustomViewPager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the four fragment listener interfaces so that the tab fragments can report the
 * selected channel back through onFragmentInteraction.
 */
public class MainDarkActivity extends FragmentActivity
        implements DarkLiveFragment.OnFragmentInteractionListener,
        DarkMovieFragment.OnFragmentInteractionListener,
        DarkSeriesFragment.OnFragmentInteractionListener,
        DarkCatchupFragment.OnFragmentInteractionListener {
    /**
     * tvChannelInfo shows the "number | name" of the channel a fragment last reported, and is
     * visible only while page 0 or page 3 is selected.
     */
    TextView tvUserName, tvChannelInfo;
    ImageView ivDropDownMenu;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later, so only a second
     * press inside that window leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * llMain and llLoadingLayout are swapped by setVisibleLoading so that exactly one of them is
     * visible at a time.
     */
    LinearLayout llMain;
    LinearLayout llLoadingLayout;
    /**
     * Created once in initControl, attached to the pager only by setDataToFragement, and detached
     * again by the "clear" menu action.
     */
    DarkFragmentAdapter fragmentAdapter;
    TabLayout tabLayout;
    /**
     * Custom pager whose swiping is turned off in setEventListener, so pages change only through
     * the tabs.
     */
    CustomViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_dark);

        // A cached bitmap background wins over a GIF one; if neither is cached, both views keep
        // their layout defaults.
        if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_GIF_BACKGROUND).setVisibility(View.GONE);
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
        } else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);

            GifImageView gifBackgound = findViewById(R.id.ID_GIF_BACKGROUND);
            gifBackgound.setVisibility(View.VISIBLE);
            // The GIF bytes must be set before startAnimation, which plays whatever bytes the view
            // currently holds.
            gifBackgound.setBytes(Utils.gifBackground);
            gifBackgound.startAnimation();
        }

        if (Utils.bitmapLogo != null) {
            findViewById(R.id.ID_GIF_IMG_LOGO).setVisibility(View.GONE);
            findViewById(R.id.ID_IMG_LOGO).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.ID_IMG_LOGO)).setImageDrawable(Utils.bitmapLogo);
        } else if (Utils.gifLogo != null) {
            findViewById(R.id.ID_IMG_LOGO).setVisibility(View.GONE);

            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.VISIBLE);
            // The frame callback hands each decoded frame back unchanged.
            gifLogo.setOnFrameAvailable(bitmap -> bitmap);
            gifLogo.setBytes(Utils.gifLogo);
            gifLogo.startAnimation();
        }

        initControl();
        setEventListener();

        // check expire date
        if (!Utils.userInfo.exp_date.equals("null") && !Utils.userInfo.exp_date.isEmpty()) {
            // Both sides are in milliseconds. Example: an account expiring in 3 days gives diff =
            // 259,200,000, below the 5-day limit of 432,000,000, so the dialog shows; an already
            // expired account gives a negative diff and also shows it.
            long diff = Long.parseLong(Utils.userInfo.exp_date) * 1000 - Utils.CurrentTime().getTime();
            if (diff < 1000l * 60 * 60 * 24 * 5) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                alert.setCancelable(true);
                alert.setTitle("Warning");
                alert.setMessage(getString(R.string.expire_warning) + Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));

                alert.setPositiveButton("OK", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                AlertDialog alert_dialog = alert.create();
                alert_dialog.show();

                // The positive button exists only after show(), so it is looked up after the
                // dialog is displayed; the styling below is applied to the live button.
                Button btn_ok = alert_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn_ok.setBackground(getDrawable(R.drawable.button_back));

                // The cast relies on the button sitting inside a LinearLayout in the dialog's
                // button bar; centring it there replaces the default alignment.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
                params.gravity = android.view.Gravity.CENTER;
                btn_ok.setLayoutParams(params);
            }
        }

        // With no cached channel categories only the load chain runs, and the tabs appear when it
        // ends. Otherwise the tabs are attached at once over the cached data while the chain
        // reloads; getLiveCategory clears the channel category list immediately, so the cached
        // list is rebuilt as the chain progresses.
        if (AppConstants.CHANNEL_CATEGORY_LIST.isEmpty()){
            clearuseragent();
            getLiveCategory();
        } else {
            getLiveCategory();
            setDataToFragement();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper before the activity uses it, so every
        // getString call in this class resolves through the wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // moveTaskToBack(false) sends the task to the background instead of finishing, so this
            // activity and the static catalogues it filled stay in memory.
            moveTaskToBack(false);
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
        // The Handler is created on the main thread and therefore runs the reset there, 2000 ms
        // after the first press.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The last shown event message is stored in preferences; a message that differs from the
        // stored one is saved first and then shown, so each new message appears once, until the
        // server sends a different text.
        String message = Utils.getSharePreferenceValue(this, "message", "");
        if (!message.equals(Utils.securityInfo.message)) {
            Utils.setSharePreferenceValue(this, "message", Utils.securityInfo.message);

            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            alert.setCancelable(true);
            alert.setTitle("Event");
            alert.setMessage(Utils.securityInfo.message);

            alert.setPositiveButton("OK", (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            AlertDialog alert_dialog = alert.create();
            alert_dialog.show();

            Button btn_ok = alert_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn_ok.setBackground(getDrawable(R.drawable.button_back));

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
            params.gravity = android.view.Gravity.CENTER;
            btn_ok.setLayoutParams(params);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each time the screen leaves the foreground, the favourite and parental-lock collections
        // for channels, movies and series are written back through Utils, so changes made in the
        // fragments are kept.
        Utils.setSharePreferenceValue(this, AppConstants.FAVORITE_CHANNEL);
        Utils.setSharePreferenceValue(this, AppConstants.FAVORITE_MOVIE);
        Utils.setSharePreferenceValue(this, AppConstants.FAVORITE_SERIES);
        Utils.setSharePreferenceValue(this, AppConstants.LIVE_PARENTAL);
        Utils.setSharePreferenceValue(this, AppConstants.MOVIE_PARENTAL);
        Utils.setSharePreferenceValue(this, AppConstants.SERIES_PARENTAL);
    }

    /**
     * Must run before setEventListener and before any load step, because both use the fields bound
     * here.
     */
    private void initControl() {
        tvChannelInfo = findViewById(R.id.ID_TEXT_CHANNEL_INFO);
        tvUserName = findViewById(R.id.ID_TEXT_USER_NAME);
        llMain = findViewById(R.id.ID_LL_MAIN);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tabLayout = findViewById(R.id.ID_TAB_LAYOUT);
        viewPager = findViewById(R.id.ID_VIEW_PAGER);
        fragmentAdapter = new DarkFragmentAdapter(getSupportFragmentManager(), this);
        ivDropDownMenu = findViewById(R.id.ID_IMG_DROP_DOWN_MENU);
    }

    private void setEventListener() {
        // Disables swiping, so the only way to switch pages is through the tab strip.
        viewPager.setPagingEnabled(false);
        // When the pager itself has focus, left and right D-pad keys are consumed so that they do
        // not move between pages; every other key passes on by returning false.
        viewPager.setOnKeyListener((v, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // view pager stop on move left and right keys
                return true;
            }
            return false;
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // Only pages 0 and 3 keep the channel info line; selecting any other page hides
                // it.
                if (i == 0 || i == 3) {
                    tvChannelInfo.setVisibility(View.VISIBLE);
                } else {
                    tvChannelInfo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The dropdown icon has no visible focus state of its own, so the user name changes colour
        // while the icon holds focus and returns to white when focus leaves.
        ivDropDownMenu.setOnFocusChangeListener((view, b) -> {
            if (b) {
                tvUserName.setTextColor(getResources().getColor(R.color.dark_item_back_selected_color));
            } else {
                tvUserName.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        // The menu is rebuilt on each click and its items are told apart by title text rather than
        // ids, so the four titles must differ; a title matching none of the first three checks
        // falls through to the logout branch.
        ivDropDownMenu.setOnClickListener(v -> {
            Context wrapper = new ContextThemeWrapper(MainDarkActivity.this, R.style.PopupMenuStyle);
            PopupMenu popupMenu = new PopupMenu(wrapper, ivDropDownMenu);
            popupMenu.getMenu().add(getString(R.string.clear));
            popupMenu.getMenu().add(getString(R.string.clear_secure));
            popupMenu.getMenu().add(getString(R.string.settings));
            popupMenu.getMenu().add(getString(R.string.logout));
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                        // "Clear" refreshes the security info, empties all four category lists,
                        // detaches the adapter and removes the tabs, then restarts the chain from
                        // step 0; the tabs come back only when loadSeries finishes.
                        if (menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.clear))) {
                            clearuseragent();

                            AppConstants.CHANNEL_CATEGORY_LIST.clear();
                            AppConstants.MOVIE_CATEGORY_LIST.clear();
                            AppConstants.SERIES_CATEGORY_LIST.clear();
                            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();

                            viewPager.setAdapter(null);
                            tabLayout.removeAllTabs();

                            getLiveCategory();
                        } else if (menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.settings))) {
                            Intent intent = new Intent(MainDarkActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        } else if (menuItem.getTitle().toString().equalsIgnoreCase(getString(R.string.clear_secure))) {
                            // Only refreshes the security info; the toast appears at once, before
                            // the security request has answered.
                            clearuseragent();
                            Toast.makeText(this, R.string.secure_agent_updated, Toast.LENGTH_LONG).show();
                        } else {
                            // Logout opens the user switch screen and finishes this activity, so
                            // back does not return here.
                            Intent intent = new Intent(MainDarkActivity.this, SwitchUserActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        return true;
                    }
            );
            popupMenu.show();
        });
    }

    /**
     * Each load step sets this to true when it starts and to false on success or failure; between
     * steps it goes false and then true again inside the same callback.
     */
    private void setVisibleLoading(boolean b) {
        if (b) {
            // show loading layout
            llMain.setVisibility(View.GONE);
            llLoadingLayout.setVisibility(View.VISIBLE);
        } else {
            // show content layout
            llMain.setVisibility(View.VISIBLE);
            llLoadingLayout.setVisibility(View.GONE);
        }
    }

    // 0. Load Live Categories
    private void getLiveCategory() {
        setVisibleLoading(true);
        // The list is emptied before the request, so a failed request leaves no channel categories
        // at all.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();

        clearuseragent();

        // Credentials and server URL are read again by every step; because clearuseragent may
        // rewrite server_url asynchronously, a later step can use a newer URL than an earlier one.
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        XtreamAPI.getLiveCategory(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray response_array = new JSONArray(result);
                    int i = 0;
                    while (i < response_array.length()) {
                        JSONObject cachedObject = response_array.getJSONObject(i);

                        CategoryItem item = new CategoryItem();
                        // Missing keys default to "" or -1, so a sparse entry still yields a
                        // category instead of failing the whole step.
                        item.category_id = cachedObject.has("category_id") ? cachedObject.getString("category_id") : "";
                        item.category_name = cachedObject.has("category_name") ? cachedObject.getString("category_name") : "";
                        item.parent_id = cachedObject.has("parent_id") ? cachedObject.getInt("parent_id") : -1;

                        // A category whose id appears in the live parental set is marked locked.
                        if (AppConstants.LIVE_PARENTAL.values.contains(item.category_id))
                            item.locked = true;

                        AppConstants.CHANNEL_CATEGORY_LIST.add(item);
                        i++;
                    }

                    // Favourites is inserted at index 0 and then "all" at index 0, giving the
                    // order "0" (all channels), "-1" (favourites), then the server categories in
                    // response order.
                    CategoryItem favoriteCategoryItem = new CategoryItem();
                    favoriteCategoryItem.category_id = "-1";
                    favoriteCategoryItem.category_name = getString(R.string.favorite_category);
                    favoriteCategoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, favoriteCategoryItem);

                    CategoryItem allCategoryItem = new CategoryItem();
                    allCategoryItem.category_id = "0";
                    allCategoryItem.category_name = getString(R.string.all_channels);
                    allCategoryItem.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, allCategoryItem);

                    setVisibleLoading(false);

                    // Only a parsed response continues to the guide step; a server error or bad
                    // JSON ends the chain with the loading layout hidden.
                    getAllEpgData();
                } catch (JSONException e) {
                    Log.e("Response Error", result);
                    setVisibleLoading(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                Log.e("Server Error", error.toString());
                setVisibleLoading(false);
            }
        });
    }

    // 1. Load EPG data
    private void getAllEpgData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);

        // The guide map is emptied before the request, so a failed load leaves no guide data.
        AppConstants.EPG_MAP.clear();

        XtreamAPI.getAllEpgData(username, password, server_url, this,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The XML is parsed on a new thread to keep the UI thread free; every view
                        // change from here goes through runOnUiThread.
                        Thread t = new Thread(() -> {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder docBuilder;
                            try {
                                docBuilder = dbf.newDocumentBuilder();
                                // The response string is encoded back to UTF-8 bytes because the
                                // DOM parser reads a stream.
                                Document doc = docBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                                // Normalising merges adjacent text nodes so getTextContent returns
                                // whole titles and names.
                                doc.getDocumentElement().normalize();

                                // First pass: each channel element is keyed by its id attribute. A
                                // channel element with no child nodes is never put in the map, so
                                // programmes pointing at it are dropped in the second pass.
                                NodeList nList = doc.getElementsByTagName("channel");
                                for (int temp = 0; temp < nList.getLength(); temp++) {
                                    Node node = nList.item(temp);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element ele = (Element) node;
                                        ChannelItem ci = new ChannelItem();
                                        ci.m_sEPGChannelID = ele.getAttribute("id");

                                        if (ele.hasChildNodes()) {
                                            NodeList nl;
                                            nl = ele.getElementsByTagName("display-name");
                                            if (nl != null && nl.getLength() > 0)
                                                ci.m_sTvName = nl.item(0).getTextContent();

                                            // The icon URL is read from the src attribute of the
                                            // first icon element.
                                            nl = ele.getElementsByTagName("icon");
                                            if (nl != null && nl.getLength() > 0)
                                                ci.m_sStreamIcon = ((Element) ele.getElementsByTagName("icon").item(0)).getAttribute("src");

                                            // A repeated channel id replaces the earlier entry.
                                            AppConstants.EPG_MAP.put(ci.m_sEPGChannelID, ci);
                                        }
                                    }
                                }

                                // Second pass: programmes are attached to channels already in the
                                // map; programmes for unknown channels are discarded.
                                nList = doc.getElementsByTagName("programme");

                                for (int temp = 0; temp < nList.getLength(); temp++) {
                                    Node node = nList.item(temp);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element ele = (Element) node;
                                        ItemTopic it = new ItemTopic();
                                        it.m_sChannelID = ele.getAttribute("channel");
                                        NodeList nl = ele.getElementsByTagName("title");
                                        if (nl.getLength() > 0)
                                            it.m_sTitle = nl.item(0).getTextContent();
                                        nl = ele.getElementsByTagName("desc");
                                        if (nl.getLength() > 0)
                                            it.m_sDescription = nl.item(0).getTextContent();
                                        @SuppressLint("SimpleDateFormat")
                                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                        try {
                                            it.m_dateTopicStart = format.parse(DateUtil.UTCStringToLocalString(ele.getAttribute("start")));
                                            it.m_dateTopicEnd = format.parse(DateUtil.UTCStringToLocalString(ele.getAttribute("stop")));

                                            // EARLIEST_DATE and LATEST_DATE are widened in place
                                            // with setTime and never reset in this activity, so
                                            // they hold the outermost times seen over every load
                                            // so far.
                                            if (AppConstants.EARLIEST_DATE.after(it.m_dateTopicStart)) {
                                                AppConstants.EARLIEST_DATE.setTime(it.m_dateTopicStart.getTime());
                                            }

                                            if (AppConstants.LATEST_DATE.before(it.m_dateTopicEnd)) {
                                                AppConstants.LATEST_DATE.setTime(it.m_dateTopicEnd.getTime());
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        ChannelItem currentChannel = AppConstants.EPG_MAP.get(it.m_sChannelID);
                                        if (currentChannel != null) {
                                            // A programme is kept only when its end is strictly
                                            // after its start and duplicatedTimeRange does not
                                            // reject it against the channel's existing list.
                                            if (!it.m_dateTopicEnd.equals(it.m_dateTopicStart) && it.m_dateTopicEnd.after(it.m_dateTopicStart) && !currentChannel.m_arrItemTopic.duplicatedTimeRange(it))
                                                currentChannel.m_arrItemTopic.add(it);
                                        }
                                    }
                                }
                                // Hides the loading layout and starts the stream step on the UI
                                // thread, since it touches views and reads preferences.
                                runOnUiThread(() -> {
                                    setVisibleLoading(false);
                                    getChannelData();
                                });
                            } catch (Exception e) {
                                // Any parse failure hides the loading layout and ends the chain
                                // there.
                                runOnUiThread(() -> setVisibleLoading(false));
                                e.printStackTrace();
                            }
                        });
                        t.start();
                    }

                    @Override
                    public void onError(Object error) {
                        // A network error ends the chain here with the loading layout hidden.
                        setVisibleLoading(false);
                    }
                });
    }

    private void getChannelData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);
        // Both channel lists are emptied before the request and refilled only from a successful
        // response.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();

        XtreamAPI.getLiveStreams(username, password, server_url, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // now is taken once on the UI thread and shared by every channel's catch-up check
                // on the worker thread.
                final Date now = Utils.CurrentTime();
                Thread t = new Thread(() -> {
                    try {
                        JSONArray respsonse_array = new JSONArray(result);

                        int i = 0;
                        while (i < respsonse_array.length()) {
                            JSONObject cachedObject = respsonse_array.getJSONObject(i);
                            // A missing, empty or literal "null" guide id becomes "", which is
                            // then looked up in the guide map like any other id.
                            String epgChannelID = cachedObject.has("epg_channel_id") ? cachedObject.getString("epg_channel_id") : "";
                            if (epgChannelID == null || epgChannelID.isEmpty() || epgChannelID.equalsIgnoreCase("null")) {
                                epgChannelID = "";
                            }

                            // Three cases: no guide entry gives a fresh item; a guide entry whose
                            // m_sTvNum is already set was claimed by an earlier stream, so a copy
                            // is built from it; otherwise the guide entry itself is filled in.
                            // Setting m_sTvNum below claims it, and even an empty number counts,
                            // since only null is tested.
                            ChannelItem stream_item;
                            if (AppConstants.EPG_MAP.get(epgChannelID) == null) {
                                stream_item = new ChannelItem();
                            } else if (AppConstants.EPG_MAP.get(epgChannelID) != null &&
                                    Objects.requireNonNull(AppConstants.EPG_MAP.get(epgChannelID)).m_sTvNum != null) {
                                stream_item = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epgChannelID)));
                            } else {
                                stream_item = AppConstants.EPG_MAP.get(epgChannelID);
                            }

                            stream_item.m_sTvName = cachedObject.has("name") ? cachedObject.getString("name") : "";
                            // The raw epg_channel_id is stored, so an item can hold "null" even
                            // though the lookup above used "".
                            stream_item.m_sEPGChannelID = cachedObject.has("epg_channel_id") ? cachedObject.getString("epg_channel_id") : "";
                            stream_item.m_sTvNum = cachedObject.has("num") ? cachedObject.getString("num") : "";
                            stream_item.m_sStreamType = cachedObject.has("stream_type") ? cachedObject.getString("stream_type") : "";
                            stream_item.m_sStreamID = cachedObject.has("stream_id") ? cachedObject.getString("stream_id") : "";
                            stream_item.m_sStreamIcon = cachedObject.has("stream_icon") ? cachedObject.getString("stream_icon") : "";
                            stream_item.m_sAdded = cachedObject.has("added") ? cachedObject.getString("added") : "";
                            stream_item.m_sCategory_ID = cachedObject.has("category_id") ? cachedObject.getString("category_id") : "";
                            // Streams without a category are skipped; i must be advanced before
                            // continue or the loop would never end. A reused guide entry has
                            // already been claimed by this point.
                            if (stream_item.m_sCategory_ID.isEmpty() || stream_item.m_sCategory_ID.equalsIgnoreCase("null")) {
                                i++;
                                continue;
                            }

                            stream_item.m_sCustomSID = cachedObject.has("custom_sid") ? cachedObject.getString("custom_sid") : "";
                            stream_item.m_sTVArchive = cachedObject.has("tv_archive") ? cachedObject.getString("tv_archive") : "";
                            stream_item.m_sDirectSource = cachedObject.has("direct_source") ? cachedObject.getString("direct_source") : "";
                            stream_item.m_sTVArchiveDuration = cachedObject.has("tv_archive_duration") ? cachedObject.getString("tv_archive_duration") : "";
                            AppConstants.EPGDATA.add(stream_item);

                            // Every topic gets the channel number so list rows can show it without
                            // the channel item.
                            for (ItemTopic topic : stream_item.m_arrItemTopic) {
                                topic.m_sChannelNumber = stream_item.m_sTvNum;
                            }

                            // Catch-up needs tv_archive "1", more than one topic, and a first
                            // topic starting at or before now; the first topic is taken in
                            // insertion order, since sorting happens below.
                            if (stream_item.m_sTVArchive.equals("1")) {
                                if (stream_item.m_arrItemTopic.size() > 1) {
                                    if (stream_item.m_arrItemTopic.get(0).m_dateTopicStart != null && !stream_item.m_arrItemTopic.get(0).m_dateTopicStart.after(now)) {
                                        AppConstants.EPG_CATCH_UP_DATA.add(stream_item);
                                    }
                                }
                            }

                            // A channel with no guide data gets one placeholder topic with null
                            // times.
                            if (stream_item.m_arrItemTopic.size() == 0) {
                                ItemTopic item = new ItemTopic();
                                item.m_sTitle = "Program information not available";
                                item.m_dateTopicStart = null;
                                item.m_dateTopicEnd = null;
                                item.m_sChannelNumber = stream_item.m_sTvNum;
                                stream_item.m_arrItemTopic.add(item);
                            } else {
                                // After sorting by start, any gap between neighbours gets a
                                // placeholder. Example: one show ends at 10:00 and the next starts
                                // at 10:30, so a 10:00 to 10:30 placeholder is inserted at j, and
                                // j++ steps past it; overlapping neighbours are left as they are.
                                Collections.sort(stream_item.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic arrTopic = stream_item.m_arrItemTopic;
                                for (int j = 1; j < arrTopic.size(); j++) {
                                    if (!arrTopic.get(j - 1).m_dateTopicEnd.equals(arrTopic.get(j).m_dateTopicStart)) {
                                        if (arrTopic.get(j - 1).m_dateTopicEnd.before(arrTopic.get(j).m_dateTopicStart)) {
                                            ItemTopic item = new ItemTopic();
                                            item.m_sTitle = "Program information not available";
                                            item.m_dateTopicStart = new Date(arrTopic.get(j - 1).m_dateTopicEnd.getTime());
                                            item.m_dateTopicEnd = new Date(arrTopic.get(j).m_dateTopicStart.getTime());
                                            item.m_sChannelNumber = stream_item.m_sTvNum;
                                            arrTopic.add(j, item);
                                            j++;
                                        }
                                    }
                                }

                                // Placeholders are added from the global earliest time to the
                                // first start and from the last end to the global latest time.
                                // Example: a guide window of 06:00 to 23:00 and a channel covering
                                // 08:00 to 20:00 gains 06:00 to 08:00 and 20:00 to 23:00, so every
                                // channel spans the same window.
                                Date earliest = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (arrTopic.get(0).m_dateTopicStart != null && arrTopic.get(0).m_dateTopicStart.after(earliest)) {
                                    ItemTopic earliestItem = new ItemTopic();
                                    earliestItem.m_sTitle = "Program information not available";
                                    earliestItem.m_dateTopicStart = new Date(earliest.getTime());
                                    earliestItem.m_dateTopicEnd = new Date(arrTopic.get(0).m_dateTopicStart.getTime());
                                    earliestItem.m_sChannelNumber = stream_item.m_sTvNum;
                                    arrTopic.add(0, earliestItem);
                                }

                                Date latest = new Date(AppConstants.LATEST_DATE.getTime());
                                if (arrTopic.get(0).m_dateTopicEnd != null && arrTopic.get(arrTopic.size() - 1).m_dateTopicEnd.before(latest)) {
                                    ItemTopic latestItem = new ItemTopic();
                                    latestItem.m_sTitle = "Program information not available";
                                    latestItem.m_dateTopicStart = new Date(arrTopic.get(arrTopic.size() - 1).m_dateTopicEnd.getTime());
                                    latestItem.m_dateTopicEnd = new Date(latest.getTime());
                                    latestItem.m_sChannelNumber = stream_item.m_sTvNum;
                                    arrTopic.add(latestItem);
                                }
                            }

                            i++;
                        }
                        // Channels are ordered by number once all are built, then the movie step
                        // starts on the UI thread.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        runOnUiThread(() -> loadMoviesCategories());
                    } catch (JSONException e) {
                        // Only JSON errors are caught here; the loading layout is hidden and the
                        // chain ends.
                        runOnUiThread(() -> setVisibleLoading(false));
                        e.printStackTrace();
                    }
                });

                t.start();
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
            }
        });
    }

    // 2. Load Movies
    private void loadMoviesCategories() {
        // Cleared before the request, so a failure leaves the movie category list empty.
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);

        XtreamAPI.getAllDemandCategories(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray response_array = new JSONArray(result);

                    for (int i = 0; i < response_array.length(); i++) {
                        JSONObject cachedObject = response_array.getJSONObject(i);

                        CategoryItem item = new CategoryItem();
                        // Unlike the live step these reads are strict: a missing key throws
                        // JSONException and fails the whole step with a toast.
                        item.category_id = cachedObject.getString("category_id");
                        item.category_name = cachedObject.getString("category_name");
                        item.parent_id = cachedObject.getInt("parent_id");

                        if (AppConstants.MOVIE_PARENTAL.values.contains(item.category_id))
                            item.locked = true;

                        AppConstants.MOVIE_CATEGORY_LIST.add(item);
                    }

                    // Inserting "-2", then "-1", then "0" at index 0 gives the order "0", "-1"
                    // (favourites), "-2" (recent), then the server categories.
                    CategoryItem recentlyCategoryItem = new CategoryItem();
                    recentlyCategoryItem.category_id = "-2";
                    recentlyCategoryItem.category_name = getString(R.string.recently_category);
                    recentlyCategoryItem.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, recentlyCategoryItem);

                    CategoryItem favoriteCategoryItem = new CategoryItem();
                    favoriteCategoryItem.category_id = "-1";
                    favoriteCategoryItem.category_name = getString(R.string.favorite_category);
                    favoriteCategoryItem.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, favoriteCategoryItem);

                    CategoryItem allCategoryItem = new CategoryItem();
                    allCategoryItem.category_id = "0";
                    allCategoryItem.category_name = getString(R.string.all_series);
                    allCategoryItem.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, allCategoryItem);

                    setVisibleLoading(false);
                    // Only a parsed response moves on to loading the movies themselves.
                    loadMovies();

                } catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
                Toast.makeText(getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void loadMovies() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);
        AppConstants.MOVIE_MAP.clear();

        XtreamAPI.getAllDemands(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Buckets "-1" and "-2" are created up front so that later code can read them
                    // without null checks; "-2" collects recently added movies.
                    if (AppConstants.MOVIE_MAP.get("-1") == null) {
                        ArrayList<DemandItem> arrDemandItem = new ArrayList<>();
                        AppConstants.MOVIE_MAP.put("-1", arrDemandItem);
                    }
                    if (AppConstants.MOVIE_MAP.get("-2") == null) {
                        ArrayList<DemandItem> arrDemandItem = new ArrayList<>();
                        AppConstants.MOVIE_MAP.put("-2", arrDemandItem);
                    }
                    JSONArray response_array = new JSONArray(result);
                    long currentTime = Utils.CurrentTime().getTime();

                    // Walking the array backwards leaves each category's list in reverse response
                    // order.
                    for (int i = response_array.length() - 1; i >= 0; i--) {
                        JSONObject cachedObject = response_array.getJSONObject(i);
                        DemandItem item = new DemandItem();
                        item.num = cachedObject.getInt("num");
                        item.name = cachedObject.getString("name");
                        item.stream_type = cachedObject.getString("stream_type");
                        item.stream_icon = cachedObject.getString("stream_icon");
                        item.stream_id = cachedObject.getString("stream_id");
                        item.rating = cachedObject.getString("rating");
                        item.rating_5based = cachedObject.getString("rating_5based");
                        item.added = cachedObject.getString("added");
                        item.category_id = cachedObject.getString("category_id");
                        item.container_extension = cachedObject.getString("container_extension");
                        item.custom_sid = cachedObject.getString("custom_sid");
                        item.direct_source = cachedObject.getString("direct_source");

                        if (AppConstants.MOVIE_MAP.get(item.category_id) == null) {
                            ArrayList<DemandItem> arrDemandItem = new ArrayList<>();
                            AppConstants.MOVIE_MAP.put(item.category_id, arrDemandItem);
                        }
                        // Each movie is added to the list of its category id, creating the list
                        // the first time that id is seen.
                        Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id)).add(item);
                        try {
                            // added holds Unix seconds. Example: a movie added 10 days ago gives
                            // 864,000,000 ms, below the 30-day limit of 2,592,000,000, so it also
                            // joins "-2"; a non-numeric value is logged and the movie stays only
                            // in its own category.
                            if (currentTime - Long.parseLong(item.added) * 1000L < 1000L * 60 * 60 * 24 * 30) {
                                Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")).add(item);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sorting by added and then reversing puts the newest movies first; only
                    // movies whose added value parsed reach "-2", so the comparator's parse
                    // succeeds here.
                    Collections.sort(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")), new DemandItemComparator());
                    Collections.reverse(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")));
                    // Server categories with no movies are removed, and i-- compensates for the
                    // shift after each removal; the three pseudo categories are always kept, even
                    // when empty.
                    for (int i = 0; i < AppConstants.MOVIE_CATEGORY_LIST.size(); i++) {
                        CategoryItem categoryItem = AppConstants.MOVIE_CATEGORY_LIST.get(i);
                        if (!categoryItem.category_id.equalsIgnoreCase("0") && !categoryItem.category_id.equalsIgnoreCase("-1") && !categoryItem.category_id.equalsIgnoreCase("-2"))
                            if (AppConstants.MOVIE_MAP.get(categoryItem.category_id) == null) {
                                AppConstants.MOVIE_CATEGORY_LIST.remove(categoryItem);
                                i--;
                            }
                    }
                    setVisibleLoading(false);

                    // The series step starts only after both movie maps and the pruned category
                    // list are ready.
                    loadSeriesCategory();
                } catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
                Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();

            }
        });

    }

    // 3. Load Series Categories
    private void loadSeriesCategory() {
        setVisibleLoading(true);

        AppConstants.SERIES_CATEGORY_LIST.clear();
        // Both pseudo categories are added before the request, so they exist even when the server
        // call fails.
        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("0", "ALL SERIES", 0, 0, false));
        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("-1", getString(R.string.favorite_category), 0, 0, false));

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        XtreamAPI.getAllSeriresCategories(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A null or empty response skips parsing but still goes on to loadSeries.
                    if (result != null && !result.isEmpty()) {
                        JSONArray response_array = new JSONArray(result);

                        for (int i = 0; i < response_array.length(); i++) {
                            JSONObject cachedObject = response_array.getJSONObject(i);

                            CategoryItem item = new CategoryItem();
                            item.category_id = cachedObject.getString("category_id");
                            item.category_name = cachedObject.getString("category_name");
                            item.parent_id = cachedObject.getInt("parent_id");

                            if (AppConstants.SERIES_PARENTAL.values.contains(item.category_id))
                                item.locked = true;

                            AppConstants.SERIES_CATEGORY_LIST.add(item);
                        }
                    }
                    loadSeries();
                } catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                    // A parse error still continues to loadSeries; only a network error ends the
                    // chain at this step.
                    loadSeries();
                }
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
                Toast.makeText(getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 4. Load Series
    private void loadSeries() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);
        // Cleared before the request, so the series map is refilled only from this response.
        AppConstants.SERIES_MAP.clear();

        XtreamAPI.getAllSeries(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (result != null && !result.isEmpty()) {
                        JSONArray response_array = new JSONArray(result);

                        // Walking the array backwards leaves each category's series list in
                        // reverse response order.
                        for (int i = response_array.length() - 1; i >= 0; i--) {
                            JSONObject cachedObject = response_array.getJSONObject(i);

                            SeriesItem item = new SeriesItem();
                            item.num = cachedObject.getInt("num");
                            item.name = cachedObject.getString("name");
                            item.series_id = cachedObject.getString("series_id");
                            item.cover = cachedObject.getString("cover");
                            item.plot = cachedObject.getString("plot");
                            item.cast = cachedObject.getString("cast");
                            item.director = cachedObject.getString("director");
                            item.genre = cachedObject.getString("genre");
                            item.releaseDate = cachedObject.getString("releaseDate");
                            item.lastModified = cachedObject.getString("last_modified");
                            item.rating = cachedObject.getString("rating");
                            item.rating_5based = cachedObject.getString("rating_5based");
                            try {
                                // backdrop_path is expected to be an array; any other value is
                                // logged and the series keeps an empty backdrop list while the
                                // rest of its fields are still read.
                                JSONArray array = cachedObject.getJSONArray("backdrop_path");
                                for (int indexArray = 0; indexArray < array.length(); indexArray++) {
                                    item.backDropPath.add(array.get(indexArray).toString());
                                }
                            } catch (JSONException e) {
                                Log.e("JsonError", cachedObject.optString("backdrop_path"));
                            }
                            item.youtube_trailer = cachedObject.getString("youtube_trailer");
                            item.episode_run_time = cachedObject.getString("episode_run_time");
                            item.category_id = cachedObject.getString("category_id");

                            // Each series is added to the list of its category id, creating the
                            // list the first time that id is seen.
                            if (AppConstants.SERIES_MAP.get(item.category_id) == null) {
                                ArrayList<SeriesItem> arrSeriesItem = new ArrayList<>();
                                AppConstants.SERIES_MAP.put(item.category_id, arrSeriesItem);
                            }
                            Objects.requireNonNull(AppConstants.SERIES_MAP.get(item.category_id)).add(item);
                        }
                        // Categories with no series are removed, keeping "0" and "-1"; this
                        // pruning happens only for a non-empty response, so an empty one keeps
                        // every category.
                        for (int i = 0; i < AppConstants.SERIES_CATEGORY_LIST.size(); i++) {
                            CategoryItem categoryItem = AppConstants.SERIES_CATEGORY_LIST.get(i);
                            if (!categoryItem.category_id.equalsIgnoreCase("0") && !categoryItem.category_id.equalsIgnoreCase("-1"))
                                if (AppConstants.SERIES_MAP.get(categoryItem.category_id) == null) {
                                    AppConstants.SERIES_CATEGORY_LIST.remove(categoryItem);
                                    i--;
                                }
                        }
                    }
                    setVisibleLoading(false);
                    // The last step of the chain attaches the adapter and builds the tabs.
                    setDataToFragement();
                } catch (JSONException e) {
                    Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                    setVisibleLoading(false);
                    e.printStackTrace();

                    setVisibleLoading(false);
                    setDataToFragement();

                }
            }

            @Override
            public void onError(Object error) {
                setVisibleLoading(false);
                Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Can run twice per launch, once over cached data in onCreate and again at the end of the
     * chain; each call rebuilds the tabs from the adapter.
     */
    private void setDataToFragement() {
        viewPager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Pressing D-pad right on the last tab moves focus to the dropdown icon.
        if (Objects.requireNonNull(tabLayout.getTabAt(fragmentAdapter.getCount() - 1)).view != null) {
            Objects.requireNonNull(tabLayout.getTabAt(fragmentAdapter.getCount() - 1)).view.setNextFocusRightId(R.id.ID_IMG_DROP_DOWN_MENU);
        }

        // Initial focus goes to the tab strip so a remote can start navigating there.
        tabLayout.requestFocus();
    }

    @Override
    public void onFragmentInteraction(int position, boolean isCatchUp) {
        ChannelItem channel_item;
        if (isCatchUp) {
            channel_item = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(position);
        } else {
            channel_item = AppConstants.EPG_FILTERED_DATA.get(position);
        }
        tvChannelInfo.setText(channel_item.m_sTvNum + " | " + channel_item.m_sTvName);
    }

    /**
     * Required by the listener interfaces; this overload does nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Requests the security options for the saved code and returns at once; the reply arrives
     * later. Network errors and bad JSON are ignored, leaving the previous security info in place.
     */
    private void clearuseragent() {


        String security_code = Utils.getSharePreferenceValue(this, "security_code", "");

        XtreamAPI.getSecurityOption(security_code, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The code is saved back unchanged on any reply before the response is parsed.
                Utils.setSharePreferenceValue(MainDarkActivity.this, "security_code", security_code);
                // get Security information
                try {
                    JSONObject cachedObject = new JSONObject(result);
                    String success = cachedObject.optString("token");

                    if (success != null) {
                        // Only a token equal to "OK" (any case) replaces Utils.securityInfo, with
                        // every field read from the reply; optString gives "" for a missing field.
                        if (success.equalsIgnoreCase("OK")) {
                            Utils.securityInfo = new SecurityInfo();
                            Utils.securityInfo.token = cachedObject.optString("token");
                            Utils.securityInfo.servers = cachedObject.optString("servers");
                            Utils.securityInfo.message = cachedObject.optString("message");
                            Utils.securityInfo.packageName = cachedObject.optString("package");
                            Utils.securityInfo.backgroundUrl = cachedObject.optString("background");
                            Utils.securityInfo.logoUrl = cachedObject.optString("logo");
                            Utils.securityInfo.introYoutubeUrl = cachedObject.optString("intro");
                            Utils.securityInfo.helpYoutubeUrl = cachedObject.optString("help");
                            Utils.securityInfo.userAgent = cachedObject.optString("agent");
                            Utils.securityInfo.estate = cachedObject.optString("estate");

                            // The server URL is saved with a trailing slash, so a servers value S
                            // becomes S/ and later steps read it from preferences.
                            Utils.setSharePreferenceValue(MainDarkActivity.this, "server_url", Utils.securityInfo.servers + "/");
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(Object error) {
            }
        });

    }

    /**
     * Orders topics by start time, earliest first; it reads m_dateTopicStart without a null check.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic lhs, ItemTopic rhs) {
            return Long.compare(lhs.m_dateTopicStart.getTime(), rhs.m_dateTopicStart.getTime());
        }
    }

    /**
     * Channels with an empty number sort first, the rest numerically. Example: "", "12", "3" sorts
     * to "", "3", "12"; a non-numeric number makes Integer.parseInt throw during the sort.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem item1, ChannelItem item2) {
            if (item1.m_sTvNum.isEmpty())
                return item2.m_sTvNum.isEmpty() ? 0 : -1;
            if (item2.m_sTvNum.isEmpty())
                return 1;

            return Integer.compare(Integer.parseInt(item1.m_sTvNum), Integer.parseInt(item2.m_sTvNum));
        }
    }

    /**
     * Orders movies by added seconds, oldest first; loadMovies reverses the result to put the
     * newest first.
     */
    public static class DemandItemComparator implements Comparator<DemandItem> {
        @Override
        public int compare(DemandItem item1, DemandItem item2) {
            return Long.compare(Long.parseLong(item1.added), Long.parseLong(item2.added));
        }
    }
}
