/*
 * Shows a searchable screen of on-demand movies grouped into horizontal rows, one row per
 * category. On first entry it fetches the category list and then all movies through XtreamAPI,
 * filling the shared AppConstants.MOVIE_CATEGORY_LIST and AppConstants.MOVIE_MAP; when both are
 * already filled, it reuses them. initView then builds a title row, a recycler view and a working
 * list for each category except All. searchMovies rebuilds the visible rows whenever the search
 * text changes or the screen resumes, copying only matching movies into the working lists the
 * adapters display. A handler-driven runnable refreshes the clock text until the screen is left.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.RecyclerVideoAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.CustomLinearLayoutManager;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CustomRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviesActivity extends Activity {

    RelativeLayout rlRoot;
    LinearLayout llContainerLayout;
    LinearLayout llLoadingLayout;
    EditText editTextSearch;
    ImageView ivSearch;

    private TextView tvCurrentTime;

    /**
     * Per-category lists handed to each RecyclerVideoAdapter, keyed by category_id with "-1" for
     * Favorite and "-2" for Recently; searchMovies clears and refills them in place, so the
     * adapters show filtered results without being replaced.
     */
    HashMap<String, ArrayList<DemandItem>> workMovieMap = new HashMap<>();
    /**
     * Title row for each category (name plus a hidden lock icon tagged ImgLock), built once in
     * initView and re-attached to llContainerLayout on each search.
     */
    HashMap<String, LinearLayout> workTitleViewMap = new HashMap<>();
    /**
     * Horizontal list for each category, built in initView and attached under its title row only
     * while the category has matches.
     */
    HashMap<String, CustomRecyclerView> workRecyclerViewMap = new HashMap<>();

    /**
     * Orders movies by the added field parsed as a number, oldest first; a non-numeric added makes
     * Long.parseLong throw NumberFormatException out of the sort. Example: added "200" against
     * "100" compares positive, so the "100" item sorts first.
     */
    public static class DemandItemComparator implements Comparator<DemandItem> {
        @Override
        public int compare(DemandItem o1, DemandItem o2) {
            return Long.compare(Long.parseLong(o1.added), Long.parseLong(o2.added));
        }
    }

    /**
     * Created with the looper of the thread that constructs the activity, so the clock runnable is
     * queued and run on that thread.
     */
    Handler m_timeHandler = new Handler();

    /**
     * Updates the clock and then re-posts itself, so it keeps running every UPDATE_TIME_DELAY
     * until onBackPressed or onDestroy removes it.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_movies);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    // keep screen on

        initControl();
        setEventListener();

        Utils.getSharePreferenceValue(MoviesActivity.this, AppConstants.MOVIE_EVER_SEEN);

        // Reuses data already held in the shared AppConstants collections; the Recently ("-2")
        // entry of MOVIE_MAP is put there by the success path of loadMovies, so its presence shows
        // a movie load has finished. Otherwise both lists are fetched again.
        if (AppConstants.MOVIE_CATEGORY_LIST.size() > 0 && AppConstants.MOVIE_MAP.get("-2") != null) {
            // No search here: onResume runs after onCreate with the loading layout hidden, and its
            // searchMovies call fills the rows.
            initView();
        } else {
            loadMoviesCategories();
        }

        // Starts the clock at once; each run re-posts itself after the delay.
        m_timeHandler.post(runnableUpdateTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a fetch is in progress, because workMovieMap is still empty then and
        // loadMovies runs its own search when it finishes. On return to this screen the search
        // rebuilds the rows, picking up changed favorites and parental locks.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() != View.VISIBLE) {
            searchMovies(editTextSearch.getText().toString());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // Leaving during a load cancels both requests by their tags and empties the category list,
        // so the size check in the next onCreate fails and the data is fetched again.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            AppController.getInstance().cancelPendingRequests("GET ALL DEMANDS");
            AppController.getInstance().cancelPendingRequests("GET ALL DEMAND CATEGORIES");
            AppConstants.MOVIE_CATEGORY_LIST.clear();
        }
        // Stops the self-reposting clock runnable; onDestroy removes it again, which has no effect
        // once it is gone.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    private void initControl() {
        rlRoot = findViewById(R.id.ID_RL_ROOT);
        // Skin index is stored as text with "5" as default; only index 0 sets the built-in
        // background here, and a stored bitmap or GIF below replaces it.
        int currentSkin = Integer.parseInt(Utils.getSharePreferenceValue(MoviesActivity.this, "current_skin_index", "5"));
        if (currentSkin == 0)
            rlRoot.setBackgroundResource(R.drawable.background);

        // A stored bitmap takes priority over a GIF; the GIF view is shown only when no bitmap
        // exists, and its animation is not started when Utils.bIsFireStick is set.
        if (Utils.bitmapBackground != null) {
            rlRoot.setBackground(Utils.bitmapBackground);
            GifImageView gifView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifView.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            // Transparent root so the GIF view behind the content is visible.
            rlRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView gifView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifView.setVisibility(View.VISIBLE);
            gifView.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick)
                gifView.startAnimation();
        }

        llContainerLayout = findViewById(R.id.ID_LL_CONTAINER);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        editTextSearch = findViewById(R.id.ID_EDIT_SEARCH);
        ivSearch = findViewById(R.id.ID_IMG_SEARCH);

        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
    }

    private void setEventListener() {
        // Each edit re-runs searchMovies with the field's full current text, so rows update as the
        // user types.
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchMovies(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // On losing focus the field hides and the search icon returns; the text stays, so the
        // filter it set remains applied.
        editTextSearch.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                editTextSearch.setVisibility(View.GONE);
                ivSearch.setVisibility(View.VISIBLE);
            }
        });

        // Swaps the icon for the field and focuses it so typing starts at once.
        ivSearch.setOnClickListener(view -> {
            ivSearch.setVisibility(View.GONE);
            editTextSearch.setVisibility(View.VISIBLE);
            editTextSearch.requestFocus();
        });
    }

    /**
     * Reads the 24-hour preference on every tick, so a changed setting shows within one delay. The
     * value is stored as text; anything other than "true" (any case) selects the 12-hour pattern.
     */
    private void setTimeInfo() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat;
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(MoviesActivity.this, "is_time_format_24", String.valueOf(false)))) {
            simpleDateFormat = new SimpleDateFormat("HH:mm a");
        } else {
            simpleDateFormat = new SimpleDateFormat("h:mm a");
        }

        String currentTime = simpleDateFormat.format(calendar.getTime());
        tvCurrentTime.setText(currentTime);
    }

    /**
     * Fetches the category list and, on success, chains into loadMovies. Credentials and server
     * come from preferences, with the base_url string resource as the default server. The shared
     * list is cleared first so the response replaces any earlier categories.
     */
    private void loadMoviesCategories() {
        AppConstants.MOVIE_CATEGORY_LIST.clear();

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url",
                getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);

        XtreamAPI.getAllDemandCategories(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray data = new JSONArray(result);

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject sc = data.getJSONObject(i);

                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.category_id = sc.getString("category_id");
                        categoryItem.category_name = sc.getString("category_name");
                        categoryItem.parent_id = sc.getInt("parent_id");

                        // Categories whose id is in the parental set start locked; searchMovies
                        // recomputes this flag on every run.
                        if (AppConstants.MOVIE_PARENTAL.values.contains(categoryItem.category_id))
                            categoryItem.locked = true;

                        AppConstants.MOVIE_CATEGORY_LIST.add(categoryItem);
                    }

                    // Add Recently movie item
                    CategoryItem recentlyMovie = new CategoryItem();
                    recentlyMovie.category_id = "-2"; // Recently
                    recentlyMovie.category_name = getString(R.string.recently_category);
                    recentlyMovie.parent_id = -1;
                    // Inserting at index 0 three times leaves the head as All ("0"), Favorite
                    // ("-1"), Recently ("-2"), followed by the server categories in response
                    // order.
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, recentlyMovie);

                    // Add Favorite movie item
                    CategoryItem favoriteMovie = new CategoryItem();
                    favoriteMovie.category_id = "-1"; // Favorite
                    favoriteMovie.category_name = getString(R.string.favorite_category);
                    favoriteMovie.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, favoriteMovie);

                    // Add All movie item
                    CategoryItem allMovie = new CategoryItem();
                    allMovie.category_id = "0"; // All
                    allMovie.category_name = getString(R.string.all_series);
                    allMovie.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, allMovie);

                    // loadMovies shows the loading layout again straight away, so it stays up
                    // until the movies arrive.
                    llLoadingLayout.setVisibility(View.GONE);

                    // Load the movies of all categories
                    loadMovies();
                } catch (JSONException e) {
                    // A missing key or malformed response ends the loop; categories added before
                    // the failure stay in MOVIE_CATEGORY_LIST, and loadMovies is not called.
                    llLoadingLayout.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object error) {
                llLoadingLayout.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches every movie in one request and groups them into AppConstants.MOVIE_MAP by
     * category_id, plus Favorite ("-1") and Recently ("-2") buckets. Expects MOVIE_CATEGORY_LIST
     * to be filled already, because it prunes that list against the result. The map is cleared
     * before the request, so it holds nothing until the response is parsed.
     */
    private void loadMovies() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url",
                getString(R.string.base_url));

        // Show loading progress bar
        llLoadingLayout.setVisibility(View.VISIBLE);

        AppConstants.MOVIE_MAP.clear();

        XtreamAPI.getAllDemands(username, password, server_url,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {

                            // Add Favorite movie
                            if (AppConstants.MOVIE_MAP.get("-1") == null) { // Favorite movie items
                                // Favorite starts empty and is not filled from the response;
                                // searchMovies gathers favorites into the working list instead.
                                ArrayList<DemandItem> newArrayList = new ArrayList<>();
                                AppConstants.MOVIE_MAP.put("-1", newArrayList);
                            }

                            // Add Recently movie
                            if (AppConstants.MOVIE_MAP.get("-2") == null) { // Recently movie items
                                ArrayList<DemandItem> newArrayList = new ArrayList<>();
                                AppConstants.MOVIE_MAP.put("-2", newArrayList);
                            }

                            JSONArray data = new JSONArray(result);
                            // Taken once so every item's age is measured against the same instant.
                            final long currentTimeStamp = Utils.CurrentTime().getTime();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject sc = data.getJSONObject(i);

                                DemandItem demandItem = new DemandItem();
                                // getString and getInt throw JSONException on a missing key, which
                                // abandons the whole response rather than just this item.
                                demandItem.num = sc.getInt("num");
                                demandItem.name = sc.getString("name");
                                demandItem.stream_type = sc.getString("stream_type");
                                demandItem.stream_icon = sc.getString("stream_icon");
                                demandItem.stream_id = sc.getString("stream_id");
                                demandItem.rating = sc.getString("rating");
                                demandItem.rating_5based = sc.getString("rating_5based");
                                demandItem.added = sc.getString("added");
                                demandItem.category_id = sc.getString("category_id");
                                demandItem.container_extension = sc.getString("container_extension");
                                demandItem.custom_sid = sc.getString("custom_sid");
                                demandItem.direct_source = sc.getString("direct_source");

                                // add movie item to category
                                if (AppConstants.MOVIE_MAP.get(demandItem.category_id) == null) {
                                    ArrayList<DemandItem> newArrayList = new ArrayList<>();
                                    AppConstants.MOVIE_MAP.put(demandItem.category_id, newArrayList);
                                }
                                // A bucket is created on the first movie of a category id, so only
                                // ids with at least one movie get an entry.
                                Objects.requireNonNull(AppConstants.MOVIE_MAP.get(demandItem.category_id)).add(demandItem);

                                // Get the movies added within the last 30 days
                                try {
                                    // added is in seconds and the clock in milliseconds, hence the
                                    // * 1000L; the difference is the item's age, and 2592000000 ms
                                    // is 30 × 86,400,000. Example: an item added 10 days ago has
                                    // age 864000000, under the limit, so it also joins Recently. A
                                    // non-numeric added is logged and the item stays only in its
                                    // own category.
                                    long addedTimeStamp = currentTimeStamp - Long.parseLong(demandItem.added) * 1000L;
                                    if (addedTimeStamp < 2592000000L) {
                                        Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")).add(demandItem);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Ascending sort then reverse leaves Recently newest first.
                            Collections.sort(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")), new DemandItemComparator());
                            Collections.reverse(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")));  // reverse the list

                            // Drops server categories with no movies so no empty rows are built,
                            // while the three built-in ids are kept. After a removal the next item
                            // shifts into the current slot, so i steps back: removing at i=4 moves
                            // the old item 5 to 4, and i-- then i++ checks index 4 again.
                            for (int i = 0; i < AppConstants.MOVIE_CATEGORY_LIST.size(); i++) {
                                CategoryItem categoryItem = AppConstants.MOVIE_CATEGORY_LIST.get(i);
                                if (categoryItem.category_id.equalsIgnoreCase("0")
                                        || categoryItem.category_id.equalsIgnoreCase("-1")
                                        || categoryItem.category_id.equalsIgnoreCase("-2")) {
                                    continue;
                                }
                                if (AppConstants.MOVIE_MAP.get(categoryItem.category_id) == null) {
                                    AppConstants.MOVIE_CATEGORY_LIST.remove(categoryItem);
                                    i--;
                                }
                            }

                            llLoadingLayout.setVisibility(View.GONE);
                            // initView builds the rows, and the search attaches those that match
                            // the current text.
                            initView();
                            searchMovies(editTextSearch.getText().toString());
                        } catch (JSONException e) {
                            llLoadingLayout.setVisibility(View.GONE);
                            Toast.makeText(getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Object error) {

                        llLoadingLayout.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds, for each category except All, a title row, a horizontal CustomRecyclerView and a
     * working list, and registers the adapter in AppConstants.RECYCLER_VIDEO_ADAPTER_HASH_MAP
     * under the category id. Nothing is attached to the screen here; searchMovies attaches rows
     * with matches. MOVIE_MAP must hold "-2", since the closing sort dereferences it.
     */
    private void initView() {
        workMovieMap.clear();
        for (CategoryItem categoryItem : AppConstants.MOVIE_CATEGORY_LIST) {
            if (categoryItem.category_id.equalsIgnoreCase("0")) { // skip the All movie category
                continue;
            }

            LinearLayout titleLayout = new LinearLayout(this);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.setMargins(
                    getResources().getDimensionPixelOffset(R.dimen.margin_20dp),
                    getResources().getDimensionPixelOffset(R.dimen.margin_15dp), 0, getResources().getDimensionPixelOffset(R.dimen.margin_5dp));
            titleLayout.setLayoutParams(titleLayoutParams);

            TextView textView = new TextView(this);
            textView.setText(categoryItem.category_name);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(getResources().getColor(android.R.color.white));
            textView.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_15sp));
            LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.margin_20dp), 0);
            textView.setLayoutParams(linearParams1);
            titleLayout.addView(textView);

            ImageView imgLock = new ImageView(this);
            imgLock.setImageResource(R.drawable.lock);
            imgLock.setVisibility(View.GONE);
            // The tag lets searchMovies find this icon with findViewWithTag to show or hide it.
            imgLock.setTag("ImgLock");
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.img_size_30dp), getResources().getDimensionPixelOffset(R.dimen.img_size_30dp));
            imgParams.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.margin_20dp));
            imgLock.setLayoutParams(imgParams);
            titleLayout.addView(imgLock);
            workTitleViewMap.put(categoryItem.category_id, titleLayout);

            int textMarginLeft = getResources().getDimensionPixelOffset(R.dimen.margin_20dp);
            int textMarginRight = getResources().getDimensionPixelOffset(R.dimen.margin_20dp);
            int textPaddingLeft = getResources().getDimensionPixelOffset(R.dimen.pad_5dp);
            int textPaddingRight = getResources().getDimensionPixelOffset(R.dimen.pad_5dp);

            CustomRecyclerView recyclerView = new CustomRecyclerView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.setMargins(textMarginLeft, 0, textMarginRight, 0);
            recyclerView.setLayoutParams(params);
            recyclerView.setPadding(textPaddingLeft, 0, textPaddingRight, 0);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setScrollContainer(false);
            recyclerView.setFocusable(true);

            // Forces zero left and right gaps, so items in a row sit edge to edge.
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.left = 0;
                    outRect.right = 0;
                }
            });
            LinearLayoutManager layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            workRecyclerViewMap.put(categoryItem.category_id, recyclerView);

            // A separate list, not the MOVIE_MAP one, so searches can clear and refill it without
            // losing the full catalogue.
            ArrayList<DemandItem> movieList = new ArrayList<>();
            if (AppConstants.MOVIE_MAP.get(categoryItem.category_id) != null &&
                    Objects.requireNonNull(AppConstants.MOVIE_MAP.get(categoryItem.category_id)).size() > 0) {
                movieList.addAll(Objects.requireNonNull(AppConstants.MOVIE_MAP.get(categoryItem.category_id)));
            }

            workMovieMap.put(categoryItem.category_id, movieList);

            // The third argument is true only for the Recently row.
            RecyclerVideoAdapter adapter = new RecyclerVideoAdapter(this, movieList, categoryItem.category_id.equals("-2"), categoryItem.category_name);
            recyclerView.setAdapter(adapter);
            AppConstants.RECYCLER_VIDEO_ADAPTER_HASH_MAP.put(categoryItem.category_id, adapter);
        }

        // Sorts Recently newest first here too, which covers the onCreate path that reuses cached
        // data.
        Collections.sort(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")), new DemandItemComparator());
        Collections.reverse(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")));  // reverse the list
    }

    /**
     * Rebuilds the container from scratch: each category other than All and Favorite has its
     * working list refilled with the movies whose name contains key, ignoring case, and only
     * categories with matches get their title and row attached, in category order. Matching
     * favorites from regular categories are gathered into the Favorite list, which goes on top. An
     * empty key matches every non-null name.
     */
    private void searchMovies(String key) {

        llContainerLayout.removeAllViews();
        ArrayList<DemandItem> favoriteMovieList = workMovieMap.get("-1");
        // No Favorite list means initView has not run yet, so the cleared container stays empty.
        if (favoriteMovieList == null)
            return;
        if (!favoriteMovieList.isEmpty())
            favoriteMovieList.clear();

        for (CategoryItem categoryItem : AppConstants.MOVIE_CATEGORY_LIST) {
            if (categoryItem.category_id.equalsIgnoreCase("0") || categoryItem.category_id.equalsIgnoreCase("-1"))
                continue;   // skip the All and Favorite categories

            // Recomputed on each search so parental changes made elsewhere take effect when the
            // screen resumes.
            categoryItem.locked = AppConstants.MOVIE_PARENTAL.values.contains(categoryItem.category_id);

            ArrayList<DemandItem> movieList = workMovieMap.get(categoryItem.category_id);
            movieList.clear();
            for (DemandItem demandItem : Objects.requireNonNull(AppConstants.MOVIE_MAP.get(categoryItem.category_id))) {
                if (StringUtils.containsIgnoreCase(demandItem.name, key)) {
                    movieList.add(demandItem);
                    // Recently is excluded because its movies also sit in their own category;
                    // without this a recent favorite would appear twice in Favorite.
                    if (AppConstants.FAVORITE_MOVIE.values.contains(demandItem.stream_id) && !categoryItem.category_id.equalsIgnoreCase("-2"))
                        favoriteMovieList.add(demandItem);
                }
            }

            if (!movieList.isEmpty()) {
                llContainerLayout.addView(workTitleViewMap.get(categoryItem.category_id));

                // The lock icon follows the parental set on every search, as the title view is
                // reused between searches.
                if (AppConstants.MOVIE_PARENTAL.values.contains(categoryItem.category_id))
                    Objects.requireNonNull(workTitleViewMap.get(categoryItem.category_id)).findViewWithTag("ImgLock").setVisibility(View.VISIBLE);
                else Objects.requireNonNull(workTitleViewMap.get(categoryItem.category_id)).findViewWithTag("ImgLock").setVisibility(View.GONE);

                llContainerLayout.addView(workRecyclerViewMap.get(categoryItem.category_id));
            }

            // Notified even when the list is empty, since the adapter holds this same list and it
            // changed in place.
            Objects.requireNonNull(AppConstants.RECYCLER_VIDEO_ADAPTER_HASH_MAP.get(categoryItem.category_id)).notifyDataSetChanged();
        }

        // Add Favorite movie
        if (!favoriteMovieList.isEmpty()) {
            // Indexes 0 and 1 place Favorite's title and row above every other category.
            llContainerLayout.addView(workTitleViewMap.get("-1"), 0);
            llContainerLayout.addView(workRecyclerViewMap.get("-1"), 1);
        }

        // Favorite's list was cleared and possibly refilled above, so its adapter is told to
        // redraw either way.
        Objects.requireNonNull(AppConstants.RECYCLER_VIDEO_ADAPTER_HASH_MAP.get("-1")).notifyDataSetChanged();
    }
}
