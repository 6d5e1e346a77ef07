/*
 * Shows a browsable grid of movies for a dark-themed screen, with category tabs, a live clock, a
 * text search and an optional horizontal "recently" row. All data comes from shared lists and maps
 * in AppConstants, keyed by category id: "-1" holds favorites, "0" stands for all movies and "-2"
 * feeds the recently row when that row is enabled. onCreateView wires the views and, if categories
 * are loaded, calls initView, which fills the grid, computes per-category counts and builds the
 * tabs. onResume then rebuilds the favorites list and lock icons, and the tabs, the search box and
 * the parental password gate each refill or open items from the single demandItemArrayList backing
 * the grid.
 */
package com.velnotix.systems.main.dark;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.DemandGridAdapter;
import com.velnotix.systems.adapter.RecyclerVideoAdapter;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.CustomLinearLayoutManager;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CustomRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DarkMovieFragment extends Fragment {
    
    /**
     * Host activity cast in onAttach; cleared in onDetach so the fragment holds no reference after
     * detaching.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Drives the once-per-interval clock refresh on the thread that created the fragment.
     */
    Handler m_timeHandler = new Handler();
    /**
     * Id of the only parental-locked category unlocked in this fragment's lifetime; unlocking a
     * different category replaces it.
     */
    private String padUnlockedCategory;
    private TextView tvCurrentTime, tvRecently;
    private GridView gridView;
    private DemandGridAdapter gridAdapter;
    private CustomRecyclerView rvRecently;
    private RecyclerVideoAdapter rvAdapter;
    private LinearLayout llContent;
    /**
     * Backs the horizontal recently row; filled from MOVIE_MAP "-2" only when bIsRecently is true.
     */
    private ArrayList<DemandItem> recentlyArrayList;
    /**
     * Backs the grid. It is the one list that filterMovies, searchMovies and initView clear and
     * refill, and clicks index into it by grid position.
     */
    private ArrayList<DemandItem> demandItemArrayList;
    private ImageView ivSearch;
    private EditText edtSearch;
    private RelativeLayout rlSearch;
    private TabLayout tlCategory;
    /**
     * When true, category "-2" gets no tab and shows in the recently row instead. When false, it
     * is an ordinary tab that filterMovies displays in recently mode.
     */
    private boolean bIsRecently = false;
    /**
     * Re-posts itself after each clock update, so the clock keeps ticking until onStop or onDetach
     * removes the callback.
     */
    private final Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
    
    public DarkMovieFragment() {
    }
    
    /**
     * Attaches an empty argument bundle, so getArguments() is non-null even though no values are
     * passed.
     */
    public static DarkMovieFragment newInstance() {
        DarkMovieFragment fragment = new DarkMovieFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUserVisibleHint(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapters share their backing lists with this fragment, so later changes to those
        // lists only appear after notifyDataSetChanged.
        View view = inflater.inflate(R.layout.fragment_movies_dark, container, false);
        llContent = view.findViewById(R.id.ID_LL_CONTENT);
        ivSearch = view.findViewById(R.id.ID_IMG_SEARCH);
        rlSearch = view.findViewById(R.id.ID_RL_SEARCH);
        tlCategory = view.findViewById(R.id.ID_TAB_LAYOUT);
        tvRecently = view.findViewById(R.id.ID_TEXT_RECENTLY);
        rvRecently = view.findViewById(R.id.ID_RV_RECENT);
        // Forces zero horizontal spacing between recently items, overriding whatever the default
        // offsets are.
        rvRecently.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = 0;
                outRect.right = 0;
            }
        });
        rvRecently.setLayoutManager(new CustomLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        recentlyArrayList = new ArrayList<>();
        rvAdapter = new RecyclerVideoAdapter(getActivity(), recentlyArrayList, true, "RecentlyMovies");
        rvRecently.setAdapter(rvAdapter);
        edtSearch = view.findViewById(R.id.ID_EDIT_SEARCH);
        tvCurrentTime = view.findViewById(R.id.ID_TEXT_TIME);
        gridView = view.findViewById(R.id.ID_GRID_VIEW);
        demandItemArrayList = new ArrayList<>();
        gridAdapter = new DemandGridAdapter(getActivity(), demandItemArrayList, "DemandGrid");
        gridView.setAdapter(gridAdapter);
        setEventListener();
        
        // Skips filling the grid and building tabs when categories are not loaded yet; the views
        // stay as the layout defines them.
        if (AppConstants.MOVIE_CATEGORY_LIST.size() > 0) {
            initView();
        }
        
        return view;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails fast with a
        // RuntimeException.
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
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        mListener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Starts the clock loop immediately; onStop removes it, so leaving and returning to the
        // screen restarts it rather than stacking copies.
        m_timeHandler.post(runnableUpdateTime);
        
        // Rebuilds the shared favorites list in place, so anything holding a reference to
        // MOVIE_MAP "-1" sees the new contents.
        ArrayList<DemandItem> list = AppConstants.MOVIE_MAP.get("-1");
        list.clear();
        int index = 0;
        // Each tab index tracks a category; "-2" is skipped, but its tab (built when the recently
        // row is off) still takes an index.
        for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("-2")) {
                if (!bIsRecently) index++;
                continue;
            }
            
            // Sets the lock icon and the locked flag together, so buildTap and the tab row agree
            // on which categories need the parental password.
            if (AppConstants.MOVIE_PARENTAL.values.contains(item.category_id)) {
                Objects.requireNonNull(tlCategory.getTabAt(index)).setIcon(R.drawable.lock);
                item.locked = true;
            } else {
                Objects.requireNonNull(tlCategory.getTabAt(index)).setIcon(null);
                item.locked = false;
            }
            // Collects favorites only from real categories, skipping the favorites and all
            // pseudo-categories. A movie listed in two favorite categories is added once per
            // category.
            if (!item.category_id.equalsIgnoreCase("-1") && !item.category_id.equalsIgnoreCase("0") && !item.category_id.equalsIgnoreCase("-2")
                    && AppConstants.MOVIE_MAP.get(item.category_id) != null) {
                for (DemandItem i : Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id))) {
                    if (AppConstants.FAVORITE_MOVIE.values.contains(i.stream_id)) {
                        list.add(i);
                    }
                }
            }
            index++;
        }
        // Category index 1 and tab 1 are treated as favorites. Its count and tab text are updated
        // together because the tab listener finds a category by matching "name count" against the
        // tab text. Example: 4 favorites gives the text "Favorite 4" and channelCount 4.
        if (AppConstants.MOVIE_CATEGORY_LIST.size() > 1) {
            AppConstants.MOVIE_CATEGORY_LIST.get(1).channelCount = list.size();
            Objects.requireNonNull(tlCategory.getTabAt(1)).setText(getString(R.string.favorite_category) + " " + list.size());
        }
        gridAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
    }
    
    private void setEventListener() {
        // Tapping the search icon reveals the search bar and moves focus into it; losing focus
        // hides the bar again.
        ivSearch.setOnClickListener(view -> {
            rlSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
        });
        
        edtSearch.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                rlSearch.setVisibility(View.GONE);
            }
        });
        
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches on every keystroke. Setting the text to "" in filterMovies also fires
                // this, briefly filling the grid with every movie before filterMovies refills it.
                searchMovies(String.valueOf(s));
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            
            }
        });
        
        gridView.setOnKeyListener((view, i, keyEvent) -> {
            // Back or Menu on key-down returns focus from the grid to the selected tab and
            // consumes the event; the matching key-up is not consumed.
            if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (Objects.requireNonNull(tlCategory.getTabAt(tlCategory.getSelectedTabPosition())).view != null) {
                    Objects.requireNonNull(tlCategory.getTabAt(tlCategory.getSelectedTabPosition())).view.requestFocus();
                }
                return true;
            }
            return false;
        });
        
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the grid's current child views are visible, so clearing the highlight on
                // them is enough before marking the newly selected one.
                for (int n = 0; n < gridView.getChildCount(); n++) {
                    gridView.getChildAt(n).findViewById(R.id.ID_RL_IMG).setBackground(null);
                    gridView.getChildAt(n).findViewById(R.id.ID_IMG_TRANSPARENT).setVisibility(View.GONE);
                }
                view.findViewById(R.id.ID_RL_IMG).setBackgroundResource(R.drawable.focus);
                view.findViewById(R.id.ID_IMG_TRANSPARENT).setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            
            }
        });
        
        gridView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Items in a parental-locked category open directly only if their category is the one
            // already unlocked; otherwise a password dialog is shown first.
            if (AppConstants.MOVIE_PARENTAL.values.contains(demandItemArrayList.get(i).category_id)) {
                if (padUnlockedCategory != null && padUnlockedCategory.equals(demandItemArrayList.get(i).category_id)) {
                    Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
                    intent.putExtra("vod_id", demandItemArrayList.get(i).stream_id);
                    intent.putExtra("videoIndex", i);
                    intent.putExtra("vod_name", demandItemArrayList.get(i).name);
                    // Before launching, the detail screen's shared lists are reset and loaded with
                    // the current grid contents, so the "videoIndex" extra i points at the same
                    // item in DEMAND_ITEM_ARRAY_LIST.
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(demandItemArrayList);
                    Objects.requireNonNull(getActivity()).startActivity(intent);
                } else {
                    LayoutInflater layoutInflater
                            = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A Dialog has no parent at inflate time, so the layout is inflated with a
                    // null root.
                    @SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.parental_dialog, null, false);
                    final Dialog confirmDialog = new Dialog(getActivity(), R.style.Theme_CustomDialog);
                    confirmDialog.setContentView(popupView);
                    
                    TextView tvHeader = popupView.findViewById(R.id.ID_TEXT_HEADER);
                    EditText edtPassword = popupView.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText edtConfirmPassword = popupView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                    // The shared parental layout also serves for setting a password; here only one
                    // field is needed, so the confirm field is hidden.
                    edtConfirmPassword.setVisibility(View.GONE);
                    TextView tvBtnSetPassword = popupView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                    
                    tvHeader.setText(getString(R.string.confirm_password));
                    tvBtnSetPassword.setText(getString(R.string.confirm_password));
                    tvBtnSetPassword.setOnClickListener(view1 -> {
                        // Compares against the stored "parental_password" preference, read with ""
                        // as the default.
                        if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(getActivity(), "parental_password", ""))) {
                            Toast.makeText(getActivity(), "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        } else {
                            // Records the unlock before launching, so later clicks in the same
                            // category skip the dialog.
                            padUnlockedCategory = demandItemArrayList.get(i).category_id;
                            confirmDialog.dismiss();
                            Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
                            intent.putExtra("vod_id", demandItemArrayList.get(i).stream_id);
                            intent.putExtra("videoIndex", i);
                            intent.putExtra("vod_name", demandItemArrayList.get(i).name);
                            AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                            AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                            AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(demandItemArrayList);
                            getActivity().startActivity(intent);
                        }
                    });
                    confirmDialog.show();
                }
            } else {
                Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
                intent.putExtra("vod_id", demandItemArrayList.get(i).stream_id);
                intent.putExtra("videoIndex", i);
                intent.putExtra("vod_name", demandItemArrayList.get(i).name);
                AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
                AppConstants.DEMAND_ITEM_ARRAY_LIST.addAll(demandItemArrayList);
                Objects.requireNonNull(getActivity()).startActivity(intent);
            }
        });
        
        // When the grid loses focus, the focus frame is removed from the selected cell, while its
        // transparent overlay stays visible.
        gridView.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                if (gridView.getSelectedView() != null) {
                    if (gridView.getSelectedView().findViewById(R.id.ID_RL_IMG) != null) {
                        gridView.getSelectedView().findViewById(R.id.ID_RL_IMG).setBackground(null);
                    }
                }
            }
        });
    }
    
    private void setTimeInfo() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter;
        // The preference is stored as a string. Boolean.parseBoolean returns true only for "true"
        // (any case), so a missing or other value selects the 12-hour pattern.
        boolean isTimeFormat24Hour = Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_time_format_24", String.valueOf(false)));
        if (isTimeFormat24Hour) {
            formatter = new SimpleDateFormat("HH:mm a");
        } else {
            formatter = new SimpleDateFormat("h:mm a");
        }
        String formatTime = formatter.format(calendar.getTime());
        tvCurrentTime.setText(formatTime);
    }
    
    private void initView() {
        // Starts the grid from scratch with every movie of the real categories, matching the
        // all-movies view.
        demandItemArrayList.clear();
        
        if (bIsRecently) {
            // A missing "-2" entry throws here via requireNonNull; the same happens in the loop
            // below for any real category absent from MOVIE_MAP.
            recentlyArrayList.addAll(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")));
        }
        
        for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
            if (!item.category_id.equalsIgnoreCase("-1") && !item.category_id.equalsIgnoreCase("0") && !item.category_id.equalsIgnoreCase("-2")) {
                demandItemArrayList.addAll(Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id)));
            }
        }
        
        // Hides the recently header and row when the row is disabled or has nothing to show.
        if (recentlyArrayList.size() == 0 || !bIsRecently) {
            tvRecently.setVisibility(View.GONE);
            rvRecently.setVisibility(View.GONE);
        }
        
        // Counts must be computed before buildTap, because each tab's text embeds its category's
        // channelCount.
        calculateMovieCount();
        buildTap();
        llContent.setVisibility(View.VISIBLE);
        rvAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }
    
    /**
     * Fills channelCount for every category and stores the total of the real categories in
     * category index 0, which is treated as the all-movies entry. Example: categories of 10 and 5
     * movies plus 3 in "-2" give index 0 a count of 15.
     */
    private void calculateMovieCount() {
        int normalCnt = 0;
        for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("0")) {
                continue;
            }
            if (item.category_id.equalsIgnoreCase("-1")) {
                // The favorites count is the number of favorite ids, not the number of matched
                // items that onResume later collects.
                item.channelCount = AppConstants.FAVORITE_MOVIE.values.size();
            } else {
                item.channelCount = Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id)).size();
                if (!item.category_id.equalsIgnoreCase("-2")) {
                    normalCnt += item.channelCount;
                }
            }
        }
        AppConstants.MOVIE_CATEGORY_LIST.get(0).channelCount = normalCnt;
    }
    
    private void searchMovies(String s) {
        demandItemArrayList.clear();
        for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
            // Unlike the tab filters, search also scans "-2". Matching is a case-insensitive
            // substring test, so "man" matches "Batman" and an empty query matches every item with
            // a non-null name.
            if (!item.category_id.equalsIgnoreCase("-1") && !item.category_id.equalsIgnoreCase("0")) {
                for (DemandItem i : Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id))) {
                    if (StringUtils.containsIgnoreCase(i.name, s)) {
                        demandItemArrayList.add(i);
                    }
                }
            }
        }
        // Search results always render in normal mode, even if a recently view was showing.
        gridAdapter.setbIsRecently(false);
        gridAdapter.notifyDataSetChanged();
    }
    
    /**
     * Called from the tab listener with a category id. It clears the search box first, then
     * replaces the grid contents with that category's movies.
     */
    public void filterMovies(String category_id) {
        edtSearch.setText("");
        // Recently rendering applies only to category "-2", and only when it is a tab rather than
        // the separate row.
        if (!category_id.equalsIgnoreCase("-2") || bIsRecently) {
            gridAdapter.setbIsRecently(false);
        } else {
            gridAdapter.setbIsRecently(true);
        }
        // "-1" is the favorites category, "0" the one holding all movies
        if (category_id.equalsIgnoreCase("-1")) {
            category_id = getString(R.string.favorite_category);
        } else if (category_id.equalsIgnoreCase("0")) {
            category_id = getString(R.string.all_series);
        }
        demandItemArrayList.clear();
        if (category_id.equals(getString(R.string.favorite_category))) {
            demandItemArrayList.addAll(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-1")));
        } else if (category_id.equals(getString(R.string.all_series))) {
            for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
                if (!item.category_id.equalsIgnoreCase("-1") && !item.category_id.equalsIgnoreCase("0") && !item.category_id.equalsIgnoreCase("-2")) {
                    demandItemArrayList.addAll(Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id)));
                }
            }
        } else {
            // Any other id must exist in MOVIE_MAP, or requireNonNull throws.
            demandItemArrayList.addAll(Objects.requireNonNull(AppConstants.MOVIE_MAP.get(category_id)));
        }
        
        gridAdapter.notifyDataSetChanged();
    }
    
    private void buildTap() {
        // Tabs are rebuilt in category order, so tab positions line up with MOVIE_CATEGORY_LIST
        // except where "-2" is skipped, which is the offset onResume accounts for.
        tlCategory.removeAllTabs();
        for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
            if (bIsRecently && item.category_id.equalsIgnoreCase("-2")) {
                continue;
            }
            TabLayout.Tab tab = tlCategory.newTab();
            if (item.locked) {
                tab.setIcon(R.drawable.lock);
            }
            // The "name count" text is also the key the listener uses to find the category, so it
            // must match channelCount exactly.
            tab.setText(item.category_name + " " + item.channelCount);
            tlCategory.addTab(tab);
        }
        tlCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String id = "";
                for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
                    // Takes the first category whose "name count" matches the tab text
                    // case-insensitively; two categories with the same name and count resolve to
                    // the first.
                    if ((item.category_name + " " + item.channelCount).equalsIgnoreCase(Objects.requireNonNull(tab.getText()).toString())) {
                        id = item.category_id;
                        break;
                    }
                }
                
                filterMovies(id);
            }
            
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            
            }
            
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            
            }
        });
    }
    
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
