/*
 * Shows a grid of series with a right-hand drawer of categories and a search field, and opens
 * SeasonActivity for the chosen series. On a first visit onCreate chains two server requests:
 * loadCategories fills the shared static AppConstants.SERIES_CATEGORY_LIST, and its success
 * handler calls loadSeries, which fills AppConstants.SERIES_MAP keyed by category id. Later visits
 * reuse both static collections. Category id "0" stands for all series and "-1" for favourites.
 * filterSeries and searchSeries rebuild seriesItemArrayList from those collections. A
 * Handler-driven runnable refreshes the clock label, and series in categories listed in
 * SERIES_PARENTAL need a password before they open.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.adapter.SeriesAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesActivity extends Activity {

    GridView gvSeries;
    LinearLayout llRootLayout, llLoadingLayout;
    EditText editTextSearch;
    ImageView ivMenu, ivSearch;
    DrawerLayout drawerLayout;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the clock runnable can touch views.
     */
    Handler m_timeHandler = new Handler();
    /**
     * Backing list of the grid adapter; filterSeries and searchSeries clear and refill it in
     * place, then notify seriesAdapter.
     */
    ArrayList<SeriesItem> seriesItemArrayList;
    SeriesAdapter seriesAdapter;

    private ListView lvSeriesList;
    /**
     * categoryId "0" selects every category and "-1" the favourites. padUnlockedCategory stays
     * null until a password is accepted, then holds the one locked category id that may open
     * without asking again for the life of this instance.
     */
    private String categoryId = "0", padUnlockedCategory;
    private MenuListAdapter seriesMenuAdapter;
    private TextView tvCurrentTime;

    /**
     * Reschedules itself every UPDATE_TIME_DELAY; the callback is removed in onBackPressed and onDestroy.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every later resource lookup, including the getString calls in this class, goes through
        // the context returned by LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        // Keeps the display awake for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Find Control IDs
        initControl();

        //Set Event Listener
        setEventListener();

        Utils.getSharePreferenceValue(this, AppConstants.SERIES_EPISODE_EVER_SEEN);

        // SERIES_CATEGORY_LIST is shared static state; if a previous visit already filled it and
        // SERIES_MAP, the cached categories and SERIES_MAP are reused and no request is sent.
        if (AppConstants.SERIES_CATEGORY_LIST.size() > 0 && AppConstants.SERIES_MAP.size() > 0) {
            // Cached path: initView recomputes the counts and fills the grid from SERIES_MAP,
            // starting from the default categoryId "0" set in the field initializer.
            initView();
        } else {
            // Entries left by an incomplete load are dropped so the list is filled from scratch.
            AppConstants.SERIES_CATEGORY_LIST.clear();
            //Load Categories from Server API
            loadCategories();
        }

        //Update Time
        m_timeHandler.post(runnableUpdateTime);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A visible loading layout means a request chain is still running and the collections are
        // incomplete, so the refresh is skipped. On the first launch loadCategories has already
        // shown it, so this block only runs on later resumes or on the cached path.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() != View.VISIBLE) {
            // Counts are recomputed on every return to the foreground, so changes to
            // FAVORITE_SERIES made while away show in the "-1" row and the grid.
            calculateCountForCategory();
            // categoryId is taken from the active menu index so that the grid matches the
            // highlighted drawer row.
            categoryId = AppConstants.SERIES_CATEGORY_LIST.get(seriesMenuAdapter.getActiveMenuIndex()).category_id;
            filterSeries(categoryId);

            lvSeriesList.setSelection(seriesMenuAdapter.getActiveMenuIndex());
            // searchSeries runs last and rebuilds the grid from categoryId again, so the text
            // still in the search field narrows the result.
            searchSeries(editTextSearch.getText().toString());
        }

    }

    @Override
    protected void onPause() {

        // The preference write happens before super.onPause, while the activity is still fully
        // valid.
        Utils.setSharePreferenceValue(this, AppConstants.SERIES_EPISODE_EVER_SEEN);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-rescheduling clock runnable; without this the Handler would keep posting
        // to a destroyed activity.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    //Handle on Back press
    @Override
    public void onBackPressed() {

        // An open drawer consumes the back press, so closing it never leaves the screen.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            return;
        }
        Log.e("onbackpressed", "passed");
        // Back during a load cancels both requests by their tags and empties the partial category
        // list, so no half-built static list is left behind for the next visit.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            AppController.getInstance().cancelPendingRequests("GET ALL SERIRES");
            AppController.getInstance().cancelPendingRequests("GET ALL SERIRES CATEGORIES");
            AppConstants.SERIES_CATEGORY_LIST.clear();
        }

        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer on its first down event; repeats are consumed so they do
        // not reach the default handling, and a single press toggles the drawer once.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Only the first down event toggles; a held key would otherwise open and close the
            // drawer on every repeat.
            if (event.getRepeatCount() > 0)
                return true;

            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawers();
                return true;
            }

            drawerLayout.openDrawer(Gravity.END);
            return true;
        }

        Log.e("onKeyDown", "passed");
        return super.onKeyDown(keyCode, event);
    }

    private void initControl() {
        drawerLayout = (DrawerLayout) findViewById(R.id.ID_DRAWER_LAYOUT);
        // The skin preference is parsed as an int with default "5", and only index 0 sets the
        // drawable background. A non-numeric stored value makes Integer.parseInt throw.
        int skin = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));

        if (skin == 0) {
            drawerLayout.setBackgroundResource(R.drawable.background);
        }

        // A bitmap background takes precedence over the GIF. The GIF branch clears the drawer
        // background to transparent so the GIF view behind it shows.
        if(Utils.bitmapBackground != null){

            drawerLayout.setBackground(Utils.bitmapBackground);

            GifImageView gifImageView = (GifImageView) findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.GONE);
        }
        else if(Utils.gifBackground != null) {
            drawerLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            GifImageView gifImageView = (GifImageView) findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);

            gifImageView.setBytes(Utils.gifBackground);
            // The GIF bytes are set either way, but animation starts only when Utils.bIsFireStick
            // is false.
            if(!Utils.bIsFireStick) gifImageView.startAnimation();
        }

        llRootLayout = (LinearLayout) findViewById(R.id.ID_LL_ROOT);
        llLoadingLayout = (LinearLayout) findViewById(R.id.ID_LL_LOADING);
        gvSeries = (GridView) findViewById(R.id.ID_GRID_VIEW);
        seriesItemArrayList = new ArrayList<>();
        seriesAdapter = new SeriesAdapter(this, seriesItemArrayList, "SERIES_GRID");
        gvSeries.setAdapter(seriesAdapter);

        tvCurrentTime = (TextView) findViewById(R.id.ID_TEXT_TIME);

        editTextSearch = (EditText) findViewById(R.id.ID_EDIT_SEARCH);
        ivSearch = (ImageView) findViewById(R.id.ID_IMG_SEARCH);
        ivMenu = (ImageView) findViewById(R.id.ID_IMG_MENU);

        //SERIES LIST VIEW ATTRIBUTES
        lvSeriesList = (ListView) findViewById(R.id.ID_SERIES_LIST);
        // The drawer adapter is built over the shared static category list, which is why later
        // changes to that list are followed by notifyDataSetChanged.
        seriesMenuAdapter = new MenuListAdapter(this, AppConstants.SERIES_CATEGORY_LIST);
        lvSeriesList.setAdapter(seriesMenuAdapter);
    }

    private void setEventListener() {

        //Back or Menu button on Grid View
        gvSeries.setOnKeyListener((view, keyCode, keyEvent) -> {
            // On a TV device a Back or Menu press on the grid moves focus to the menu icon and is
            // consumed. Elsewhere it returns false and reaches onKeyDown or onBackPressed.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Utils.checkIsTelevision(SeriesActivity.this)) {
                        ivMenu.requestFocus();
                        return true;
                    }
                }
            }
            return false;
        });

        //Grid View Item Selected
        gvSeries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Only attached child views are visited, so recycled rows lose any stale focus
                // frame before the newly selected one gets it.
                for (int j = 0; j < gvSeries.getChildCount(); j++) {
                    gvSeries.getChildAt(j).findViewById(R.id.ID_RL_IMG).setBackground(null);
                    gvSeries.getChildAt(j).findViewById(R.id.ID_IMG_TRANSPARENT).setVisibility(View.GONE);
                }

                view.findViewById(R.id.ID_RL_IMG).setBackgroundResource(R.drawable.focus);
                view.findViewById(R.id.ID_IMG_TRANSPARENT).setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Item Grid View Click
        gvSeries.setOnItemClickListener((parent, view, position, id) -> {
            // Categories whose id is in SERIES_PARENTAL.values need a password unless that same id
            // is the one remembered in padUnlockedCategory.
            if (AppConstants.SERIES_PARENTAL.values.contains(seriesItemArrayList.get(position).category_id)) {
                if (padUnlockedCategory != null && padUnlockedCategory.equals(seriesItemArrayList.get(position).category_id)) {
                    Intent intent = new Intent(SeriesActivity.this, SeasonActivity.class);
                    intent.putExtra("series_id", seriesItemArrayList.get(position).series_id);
                    intent.putExtra("series_name", seriesItemArrayList.get(position).name);
                    intent.putExtra("series_genre", seriesItemArrayList.get(position).genre);
                    intent.putExtra("series_plot", seriesItemArrayList.get(position).plot);
                    // The first backdrop path is sent as "series_back" when there is one;
                    // otherwise the cover is sent if not null. If neither exists the extra is
                    // omitted. The same rule repeats in the other two branches.
                    if (seriesItemArrayList.get(position).backDropPath.size() > 0) {
                        intent.putExtra("series_back", seriesItemArrayList.get(position).backDropPath.get(0));
                    } else if (seriesItemArrayList.get(position).cover != null) {
                        intent.putExtra("series_back", seriesItemArrayList.get(position).cover);
                    }
                    startActivity(intent);

                } else {
                    // The dialog is inflated anew for each click on a locked series. The confirm
                    // field is hidden, so only one password field is checked.
                    LayoutInflater inflater = (LayoutInflater) SeriesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                    Dialog dialog = new Dialog(SeriesActivity.this, R.style.Theme_CustomDialog);
                    dialog.setContentView(dialogView);

                    TextView tvDialogTitle;
                    EditText editTextPassword, editTextConfirmPassword;
                    TextView tvSet;

                    tvDialogTitle = (TextView) dialogView.findViewById(R.id.ID_TEXT_HEADER);
                    editTextPassword = (EditText) dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                    editTextConfirmPassword = (EditText) dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                    editTextConfirmPassword.setVisibility(View.GONE);
                    tvSet = (TextView) dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                    tvDialogTitle.setText(getString(R.string.confirm_password));
                    tvSet.setText(getString(R.string.confirm_password));

                    tvSet.setOnClickListener(view1 -> {
                        String password = editTextPassword.getText().toString();
                        // The typed text is compared exactly, case included, with the stored
                        // "parental_password" preference.
                        String parentalPassword = Utils.getSharePreferenceValue(SeriesActivity.this, "parental_password", "");
                        if (!password.equals(parentalPassword)) {
                            Toast.makeText(SeriesActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        } else {
                            // Only one category is remembered. Unlocking a second locked category
                            // replaces the first, which will then ask again.
                            padUnlockedCategory = seriesItemArrayList.get(position).category_id;
                            dialog.dismiss();

                            Intent intent = new Intent(SeriesActivity.this, SeasonActivity.class);
                            intent.putExtra("series_id", seriesItemArrayList.get(position).series_id);
                            intent.putExtra("series_name", seriesItemArrayList.get(position).name);
                            intent.putExtra("series_genre", seriesItemArrayList.get(position).genre);
                            intent.putExtra("series_plot", seriesItemArrayList.get(position).plot);
                            if (seriesItemArrayList.get(position).backDropPath.size() > 0) {
                                intent.putExtra("series_back", seriesItemArrayList.get(position).backDropPath.get(0));
                            } else if (seriesItemArrayList.get(position).cover != null) {
                                intent.putExtra("series_back", seriesItemArrayList.get(position).cover);
                            }
                            startActivity(intent);
                        }
                    });

                    dialog.show();
                }

            } else {
                // Unlocked categories open SeasonActivity at once with the same extras as the
                // password path.
                Intent intent = new Intent(SeriesActivity.this, SeasonActivity.class);
                intent.putExtra("series_id", seriesItemArrayList.get(position).series_id);
                intent.putExtra("series_name", seriesItemArrayList.get(position).name);
                intent.putExtra("series_genre", seriesItemArrayList.get(position).genre);
                intent.putExtra("series_plot", seriesItemArrayList.get(position).plot);
                if (seriesItemArrayList.get(position).backDropPath.size() > 0) {
                    intent.putExtra("series_back", seriesItemArrayList.get(position).backDropPath.get(0));
                } else if (seriesItemArrayList.get(position).cover != null) {
                    intent.putExtra("series_back", seriesItemArrayList.get(position).cover);
                }
                startActivity(intent);
            }
        });

        //Remove Focus of GridView Item if it wasn't focused
        gvSeries.setOnFocusChangeListener((view, hasFocus) -> {
            // On losing focus the focus frame is removed from the selected item. The two null
            // checks cover an empty grid or a view without that child.
            if (!hasFocus) {
                if (gvSeries.getSelectedView() != null && gvSeries.getSelectedView().findViewById(R.id.ID_RL_IMG) != null)
                    gvSeries.getSelectedView().findViewById(R.id.ID_RL_IMG).setBackground(null);
            }
        });

        //Filter Search
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-runs the whole search over the current category.
                searchSeries(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //ON EDITTEXT FOCUS CHANGE
        editTextSearch.setOnFocusChangeListener((v, hasFocus) -> {
            // When the field loses focus it is hidden and the search icon comes back. The text is
            // kept, so the filter stays applied.
            if (!hasFocus) {
                editTextSearch.setVisibility(View.GONE);
                ivSearch.setVisibility(View.VISIBLE);
            }
        });

        //Search icon click Listener
        ivSearch.setOnClickListener(v -> {
            ivSearch.setVisibility(View.GONE);
            editTextSearch.setVisibility(View.VISIBLE);

            // Focus is requested automatically only on TV devices; on other devices the field is
            // shown without being focused.
            if (Utils.checkIsTelevision(SeriesActivity.this)) editTextSearch.requestFocus();
        });

        //To open the right side drawer menu
        ivMenu.setOnClickListener(v -> {
            drawerLayout.openDrawer(Gravity.END);
        });

        lvSeriesList.setOnFocusChangeListener((view, hasFocus) -> {
            // Gaining or losing focus both re-select the active category, so D-pad focus lands on
            // the highlighted row.
            lvSeriesList.setSelection(seriesMenuAdapter.getActiveMenuIndex());
        });

        lvSeriesList.setOnItemClickListener((adapterView, view, i, l) -> {
            // Every visible row is scaled back to normal before the clicked row is enlarged to
            // 1.1, so only one row appears highlighted.
            for (int j = 0; j < lvSeriesList.getChildCount(); j++) {
                lvSeriesList.getChildAt(j).animate().scaleX(1).scaleY(1).setDuration(200);
            }

            // The active index is stored in the adapter and read back by onResume and the focus
            // listener. notifyDataSetChanged redraws the highlight.
            seriesMenuAdapter.setActiveMenuIndex(i);
            seriesMenuAdapter.notifyDataSetChanged();

            lvSeriesList.setSelection(i);

            view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);

            drawerLayout.closeDrawers();

            // The category id is read by position from the shared list, whose order matches the
            // adapter rows: "0" at 0, "-1" at 1, then server categories.
            categoryId = AppConstants.SERIES_CATEGORY_LIST.get(i).category_id;
            filterSeries(categoryId);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // On TV devices focus follows the drawer, into the list when it opens and back to
                // the grid when it closes, so D-pad navigation never ends up in a hidden view.
                if (Utils.checkIsTelevision(SeriesActivity.this))
                    lvSeriesList.requestFocus();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (Utils.checkIsTelevision(SeriesActivity.this)) gvSeries.requestFocus();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    //Set Time label
    private void setTimeInfo() {
        //Setup Current Time
        Calendar calendar = Calendar.getInstance();
        DateFormat df;
        // The format preference is read on every tick, so a change takes effect within one
        // UPDATE_TIME_DELAY. The default string "false" selects the "h:mm a" pattern.
        String bTimeFormat = Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false));
        boolean b24HourFormat = Boolean.parseBoolean(bTimeFormat);

        if (b24HourFormat)
            df = new SimpleDateFormat("HH:mm a");
        else
            df = new SimpleDateFormat("h:mm a");
        String formattedTime = df.format(calendar.getTime());

        tvCurrentTime.setText(formattedTime);
    }

    //Load all Categories from the API
    public void loadCategories() {
        // The loading layout stays visible through both chained requests and is hidden only by
        // loadSeries or by an error path.
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.SERIES_MAP.clear();

        // The two synthetic rows are added first so they always occupy positions 0 and 1, ahead of
        // server categories.
        CategoryItem allChannels = new CategoryItem("0", "ALL SERIES", 0, 0, false);
        AppConstants.SERIES_CATEGORY_LIST.add(allChannels);

        CategoryItem favourite = new CategoryItem("-1", getString(R.string.favorite_category), 0, 0, false);
        AppConstants.SERIES_CATEGORY_LIST.add(favourite);

        // Credentials and server URL come from preferences, with the base_url string resource as
        // the fallback URL.
        XtreamAPI.getAllSeriresCategories(
                Utils.getSharePreferenceValue(this, "username", ""),
                Utils.getSharePreferenceValue(this, "password", ""),
                Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url)),
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        //Categories Loading Successed!

                        try {
                            // Server categories are appended in response order. A missing
                            // "category_id", "category_name" or "parent_id" throws JSONException
                            // and ends the loop, leaving the categories parsed so far in the
                            // shared list.
                            JSONArray categoryArray = new JSONArray(result);
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject json = categoryArray.getJSONObject(i);

                                CategoryItem categoryItem = new CategoryItem();
                                categoryItem.category_id = json.getString("category_id");
                                categoryItem.category_name = json.getString("category_name");
                                categoryItem.parent_id = json.getInt("parent_id");

                                // A category is flagged locked when its id is in
                                // SERIES_PARENTAL.values.
                                if (AppConstants.SERIES_PARENTAL.values.contains(categoryItem.category_id)) {
                                    categoryItem.locked = true;
                                }

                                AppConstants.SERIES_CATEGORY_LIST.add(categoryItem);
                            }

                            //Load Series
                            loadSeries();

                        } catch (JSONException e) {
                            // On a parse error loadSeries is never reached, so SERIES_MAP stays
                            // empty and the next onCreate clears the list and loads again.
                            llLoadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object result) {
                        //Categories Loading Failed!
                        llLoadingLayout.setVisibility(View.GONE);
                        // Network failure leaves the two synthetic rows in the list; the empty
                        // SERIES_MAP makes the next onCreate reload.
                        Toast.makeText(getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //Load all Series from the API
    public void loadSeries() {

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String baseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        // The map is cleared again here because loadSeries rebuilds every category list from
        // scratch.
        AppConstants.SERIES_MAP.clear();

        XtreamAPI.getAllSeries(
                username,
                password,
                baseUrl,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        //Series Loading Successed!
                        try {
                            JSONArray channelsArray = new JSONArray(result);

                            // The response is walked from last to first, so each category list
                            // holds its series in reverse response order. For example, a, b, c in
                            // one category are stored as c, b, a.
                            for (int i = channelsArray.length() - 1; i >= 0; i--) {
                                JSONObject seriesItem = channelsArray.getJSONObject(i);

                                SeriesItem item = new SeriesItem();

                                // Each getString or getInt throws JSONException for a missing key.
                                // That jumps to the outer catch, which drops the whole map and not
                                // just this item.
                                item.num = seriesItem.getInt("num");
                                item.name = seriesItem.getString("name");
                                item.series_id = seriesItem.getString("series_id");
                                item.cover = seriesItem.getString("cover");
                                item.plot = seriesItem.getString("plot");
                                item.cast = seriesItem.getString("cast");
                                item.director = seriesItem.getString("director");
                                item.genre = seriesItem.getString("genre");
                                item.releaseDate = seriesItem.getString("releaseDate");
                                item.lastModified = seriesItem.getString("last_modified");
                                item.rating = seriesItem.getString("rating");
                                item.rating_5based = seriesItem.getString("rating_5based");

                                try {
                                    // Only the backdrop lookup has its own catch. A missing or
                                    // non-array "backdrop_path" adds nothing to backDropPath, and
                                    // parsing continues with the next fields.
                                    JSONArray backdropathJSONArray = seriesItem.getJSONArray("backdrop_path");
                                    for (int j = 0; j < backdropathJSONArray.length(); j++)
                                        item.backDropPath.add(backdropathJSONArray.get(j).toString());

                                } catch (JSONException e) {
                                    // This reads the same key again as a string for logging; a
                                    // missing key logs an empty string.
                                    Log.e("JsonError", seriesItem.optString("backdrop_path"));
                                }

                                item.youtube_trailer = seriesItem.getString("youtube_trailer");
                                item.episode_run_time = seriesItem.getString("episode_run_time");
                                item.category_id = seriesItem.getString("category_id");

                                // The list for a category is created the first time its id
                                // appears; later series with the same id append to it.
                                if (AppConstants.SERIES_MAP.get(item.category_id) == null) {
                                    ArrayList<SeriesItem> seriesItemArrayList = new ArrayList<>();
                                    AppConstants.SERIES_MAP.put(item.category_id, seriesItemArrayList);
                                }
                                AppConstants.SERIES_MAP.get(item.category_id).add(item);
                            }

                            //remove empty category
                            for (int i = 0; i < AppConstants.SERIES_CATEGORY_LIST.size(); i++) {
                                // Categories with no series in the map are removed, except the
                                // synthetic "0" and "-1" rows, which stay even when empty.
                                CategoryItem cat = AppConstants.SERIES_CATEGORY_LIST.get(i);
                                if (!cat.category_id.equalsIgnoreCase("0") && !cat.category_id.equalsIgnoreCase("-1") && AppConstants.SERIES_MAP.get(cat.category_id) == null) {
                                    AppConstants.SERIES_CATEGORY_LIST.remove(cat);
                                    // remove shifts the next element down to index i, so i is
                                    // decremented to check that index again. For example, with
                                    // rows [0, -1, A, B] and A empty, A is removed, B moves to
                                    // index 2, and i-- makes the next pass read index 2.
                                    i--;
                                }
                            }

                            // initView runs before the loading layout is hidden, so the grid is
                            // filled by the time it becomes visible.
                            initView();
                            llLoadingLayout.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            // On a parse error the map is cleared but the category list is kept.
                            // The next onCreate sees an empty map, clears the list and loads
                            // again.
                            AppConstants.SERIES_MAP.clear();
                            Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                            llLoadingLayout.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object result) {
                        //Series Loading Failed!
                        llLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void calculateCountForCategory() {
        // The first pass gives each real category its map size, sums those sizes into countAll and
        // counts favourites per stored item. For example, with A holding 3 series (one favourite)
        // and B holding 2, the result is all = 5 and favourites = 1.
        int countAll = 0;
        int countFavorite = 0;
        for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("0")) item.channelCount = 0;
            else if (item.category_id.equalsIgnoreCase("-1")) item.channelCount = 0;
            else if (AppConstants.SERIES_MAP.get(item.category_id) != null) {
                item.channelCount = AppConstants.SERIES_MAP.get(item.category_id).size();

                countAll += item.channelCount;

                // A series_id stored under two categories is counted once in each, both in
                // countAll and in countFavorite.
                for (SeriesItem seriesItem : AppConstants.SERIES_MAP.get(item.category_id)) {
                    if (AppConstants.FAVORITE_SERIES.values.contains(seriesItem.series_id)) countFavorite++;
                }
            }
        }

        // The synthetic rows are filled only after the totals are known, whatever their position
        // in the list.
        for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("0")) item.channelCount = countAll;
            else if (item.category_id.equalsIgnoreCase("-1")) item.channelCount = countFavorite;
        }
        seriesMenuAdapter.notifyDataSetChanged();
    }

    private void initView() {
        // The drawer adapter is notified first so rows added by the loaders are drawn before the
        // counts are set.
        seriesMenuAdapter.notifyDataSetChanged();
        calculateCountForCategory();

        // filterSeries stores categoryId, then searchSeries rebuilds the list with the current
        // search text. The grid ends up showing the category filtered by that text.
        filterSeries(categoryId);
        searchSeries(editTextSearch.getText().toString());

        llRootLayout.setVisibility(View.VISIBLE);
        if (Utils.checkIsTelevision(this)) gvSeries.requestFocus();
    }

    private void filterSeries(String categoryId) {

        // Stores the id so that a later searchSeries call, with no category argument, works on the
        // same category.
        this.categoryId = categoryId;
        seriesAdapter.setIsRecently(false);
        seriesItemArrayList.clear();

        // Series are added category by category in list order, skipping the two synthetic ids. A
        // category missing from the map contributes nothing.
        if (this.categoryId.equalsIgnoreCase("0")) {

            for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
                if (item.category_id.equalsIgnoreCase("0")) continue;
                if (item.category_id.equalsIgnoreCase("-1")) continue;

                if (AppConstants.SERIES_MAP.get(item.category_id) != null) {
                    seriesItemArrayList.addAll(AppConstants.SERIES_MAP.get(item.category_id));
                }
            }

        } else {
            // Favourites are collected by scanning every real category and keeping series whose
            // series_id is in FAVORITE_SERIES.values.
            if (this.categoryId.equalsIgnoreCase("-1")) {

                for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
                    if (item.category_id.equalsIgnoreCase("0")) continue;
                    if (item.category_id.equalsIgnoreCase("-1")) continue;

                    if (AppConstants.SERIES_MAP.get(item.category_id) != null) {
                        for (SeriesItem seriesItem : AppConstants.SERIES_MAP.get(item.category_id)) {
                            if (AppConstants.FAVORITE_SERIES.values.contains(seriesItem.series_id))
                                seriesItemArrayList.add(seriesItem);
                        }
                    }
                }
            } else {
                // An id with no map entry leaves the grid empty instead of failing.
                if (AppConstants.SERIES_MAP.get(this.categoryId) != null)
                    seriesItemArrayList.addAll(AppConstants.SERIES_MAP.get(this.categoryId));
            }
        }

        // Notifying once after the whole rebuild makes the grid redraw a single time.
        seriesAdapter.notifyDataSetChanged();
    }

    private void searchSeries(String key) {
        // The grid list is cleared first and refilled only with matches. The candidates are
        // gathered in a separate list chosen by the same "0", "-1" or single-category rule as
        // filterSeries.
        seriesItemArrayList.clear();

        ArrayList<SeriesItem> seriesArrayList = new ArrayList<>();

        if (this.categoryId.equalsIgnoreCase("0")) {

            for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
                if (item.category_id.equalsIgnoreCase("0")) continue;
                if (item.category_id.equalsIgnoreCase("-1")) continue;

                if (AppConstants.SERIES_MAP.get(item.category_id) != null) {
                    seriesArrayList.addAll(AppConstants.SERIES_MAP.get(item.category_id));
                }
            }

        } else {
            if (this.categoryId.equalsIgnoreCase("-1")) {
                for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
                    if (item.category_id.equalsIgnoreCase("0")) continue;
                    if (item.category_id.equalsIgnoreCase("-1")) continue;

                    if (AppConstants.SERIES_MAP.get(item.category_id) != null) {
                        for (SeriesItem seriesItem : AppConstants.SERIES_MAP.get(item.category_id)) {
                            if (AppConstants.FAVORITE_SERIES.values.contains(seriesItem.series_id))
                                seriesArrayList.add(seriesItem);
                        }
                    }
                }
            } else {
                if (AppConstants.SERIES_MAP.get(this.categoryId) != null)
                    seriesArrayList.addAll(AppConstants.SERIES_MAP.get(this.categoryId));
            }
        }

        // The grid keeps each candidate whose name contains key, ignoring case. With an empty key,
        // commons-lang3 matches every non-null name; a null name never matches.
        Iterator it = seriesArrayList.iterator();
        while (it.hasNext()) {
            SeriesItem item = (SeriesItem) it.next();
            if (StringUtils.containsIgnoreCase(item.name, key)) {
                seriesItemArrayList.add(item);
            }
        }
        // The adapter is notified after the list is fully rebuilt, so the grid shows only the
        // final match set.
        seriesAdapter.notifyDataSetChanged();

    }
}
