/*
 * Shows a grid of series taken from the shared AppConstants category list and series map, with a
 * tab per category, a live text search, a clock and a password gate for parental categories.
 * onCreateView wires views and listeners, and when categories are already loaded initView fills
 * the list, counts entries through calculateMovieCount and builds tabs through buildTap, whose
 * selection listener calls filterSeries. The single seriesItemArrayList is shared with
 * SeriesAdapter: searchSeries and filterSeries clear and refill it in place, then notify the
 * adapter, and item clicks index into it by position. Category ids "0" (all) and "-1" (favourites)
 * are pseudo-categories skipped whenever real series are gathered.
 */
package com.velnotix.systems.main.dark;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.SeriesAdapter;
import com.velnotix.systems.main.SeasonActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DarkSeriesFragment extends Fragment {

    private LinearLayout llContent;
    private ImageView ivSearch;
    private RelativeLayout rlSearch;
    private EditText edtSearch;
    private TabLayout tlCategory;
    private GridView gridView;
    private SeriesAdapter gridAdapter;
    /**
     * Backing list handed to SeriesAdapter; it is refilled in place rather than replaced so the
     * adapter keeps seeing the same instance.
     */
    private ArrayList<SeriesItem> seriesItemArrayList;
    private TextView tvCurrentTime;
    /**
     * Id of the one parental category unlocked by password in this fragment instance; null until
     * the first correct password, and replaced when another category is unlocked.
     */
    private String padUnlockedCategory;
    private OnFragmentInteractionListener mListener;

    /**
     * Created with no looper argument, so it runs the clock runnable on the thread that built the
     * fragment.
     */
    Handler m_timeHandler = new Handler();

    public DarkSeriesFragment() {
        // required empty constructor
    }

    /**
     * Arguments bundle is empty; nothing is read from it elsewhere in this class.
     */
    public static DarkSeriesFragment newInstance() {
        DarkSeriesFragment fragment = new DarkSeriesFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up once here; every listener and refresh method below relies on these
        // fields being set.
        View view = inflater.inflate(R.layout.fragment_series_dark, container, false);

        llContent = view.findViewById(R.id.ID_LL_CONTENT);
        ivSearch = view.findViewById(R.id.ID_IMG_SEARCH);
        rlSearch = view.findViewById(R.id.ID_RL_SEARCH);
        tlCategory = view.findViewById(R.id.ID_TAB_LAYOUT);
        edtSearch = view.findViewById(R.id.ID_EDIT_SEARCH);
        tvCurrentTime = view.findViewById(R.id.ID_TEXT_TIME);
        gridView = view.findViewById(R.id.ID_GRID_VIEW);

        seriesItemArrayList = new ArrayList<>();
        gridAdapter = new SeriesAdapter(getActivity(), seriesItemArrayList, "SeriesGrid");
        gridView.setAdapter(gridAdapter);

        setEventListener();

        // Categories may not be loaded yet; in that case the grid stays empty and no tabs are
        // built.
        if (AppConstants.SERIES_CATEGORY_LIST.size() > 0) {
            initView();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback interface, otherwise attaching fails with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the clock immediately; the runnable then reschedules itself until onStop removes
        // it.
        m_timeHandler.post(runnableUpdateTime);
        ArrayList<SeriesItem> favoriteList = new ArrayList<>();
        int catIndex = 0;
        // Walks categories and tabs in parallel, so tab i must correspond to list entry i as built
        // by buildTap; catIndex tracks that position.
        for (CategoryItem categoryItem : AppConstants.SERIES_CATEGORY_LIST) {
            // Lock state is recomputed on every resume so changes to the parental set made
            // elsewhere appear here, and buildTap reads the same locked flag.
            if (AppConstants.SERIES_PARENTAL.values.contains(categoryItem.category_id)) {
                Objects.requireNonNull(tlCategory.getTabAt(catIndex)).setIcon(R.drawable.lock);
                categoryItem.locked = true;
            } else {
                Objects.requireNonNull(tlCategory.getTabAt(catIndex)).setIcon(null);
                categoryItem.locked = false;
            }
            // Favourites are recounted from series actually present in the map, whereas
            // calculateMovieCount uses the size of the favourite id set.
            if (!categoryItem.category_id.equalsIgnoreCase("-1") && !categoryItem.category_id.equalsIgnoreCase("0")) {
                if (AppConstants.SERIES_MAP.get(categoryItem.category_id) != null) {
                    for (SeriesItem item : Objects.requireNonNull(AppConstants.SERIES_MAP.get(categoryItem.category_id))) {
                        if (AppConstants.FAVORITE_SERIES.values.contains(item.series_id)) {
                            favoriteList.add(item);
                        }
                    }
                }
            }
            catIndex++;
        }
        // The code treats position 1 as the favourites entry; its channelCount is updated together
        // with the tab text because onTabSelected finds a tab's position by rebuilding the same
        // "name count" text.
        if (AppConstants.SERIES_CATEGORY_LIST.size() > 1) {
            AppConstants.SERIES_CATEGORY_LIST.get(1).channelCount = favoriteList.size();
            Objects.requireNonNull(tlCategory.getTabAt(1)).setText(getString(R.string.favorite_category) + " " + favoriteList.size());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
    }

    private void setEventListener() {

        // Tapping the search icon reveals the search bar and focuses the field; losing focus hides
        // it again.
        ivSearch.setOnClickListener(view -> {
            rlSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
        });

        edtSearch.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                rlSearch.setVisibility(View.GONE);
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke, including the programmatic clear in filterSeries, and
                // rebuilds the grid from all series regardless of the selected tab.
                searchSeries(String.valueOf(s));
            }
        });

        gridView.setOnKeyListener((v, keyCode, event) -> {

            // BACK or MENU on key down moves focus from the grid to the selected tab and consumes
            // the event; key up events fall through as unhandled.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_MENU)
                    && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (Objects.requireNonNull(tlCategory.getTabAt(tlCategory.getSelectedTabPosition())).view != null) {
                    Objects.requireNonNull(tlCategory.getTabAt(tlCategory.getSelectedTabPosition())).view
                            .requestFocus();
                }
                return true;
            }

            return false;
        });

        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only the currently attached child views are cleared, since the grid recycles
                // item views, before the newly selected one gets the focus frame.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View v = gridView.getChildAt(i);
                    v.findViewById(R.id.ID_RL_IMG).setBackground(null);
                }

                view.findViewById(R.id.ID_RL_IMG).setBackgroundResource(R.drawable.focus);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        gridView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Items in a parental category open directly only if that exact category was unlocked
            // earlier; otherwise a password dialog is shown.
            if (AppConstants.SERIES_PARENTAL.values.contains(seriesItemArrayList.get(position).category_id)) {
                if (padUnlockedCategory != null && padUnlockedCategory.equals(seriesItemArrayList.get(position).category_id)) {
                    Intent intent = new Intent(getActivity(), SeasonActivity.class);
                    intent.putExtra("series_id", seriesItemArrayList.get(position).series_id);
                    intent.putExtra("series_name", seriesItemArrayList.get(position).name);
                    intent.putExtra("series_genre", seriesItemArrayList.get(position).genre);
                    intent.putExtra("series_plot", seriesItemArrayList.get(position).plot);
                    // Backdrop choice: first backdrop path if any, else the cover, else no
                    // "series_back" extra at all.
                    if (seriesItemArrayList.get(position).backDropPath.size() > 0) {
                        intent.putExtra("series_back", seriesItemArrayList.get(position).backDropPath.get(0));
                    } else if (seriesItemArrayList.get(position).cover != null) {
                        intent.putExtra("series_back", seriesItemArrayList.get(position).cover);
                    }
                    startActivity(intent);
                } else {
                    LayoutInflater layoutInflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = layoutInflater.inflate(R.layout.parental_dialog, null, false);
                    Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomDialog);
                    dialog.setContentView(dialogView);
                    TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                    EditText edtPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText edtConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                    // The shared parental dialog layout is reused for confirmation only, so the
                    // confirm field is hidden.
                    edtConfirmPassword.setVisibility(View.GONE);
                    TextView btnSetPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                    tvHeader.setText(getString(R.string.confirm_password));
                    btnSetPassword.setText(getString(R.string.confirm_password));
                    btnSetPassword.setOnClickListener(view1 -> {
                        // Compares with the stored "parental_password" preference, defaulting to
                        // an empty string when none is saved.
                        if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(getActivity(), "parental_password", ""))) {
                            Toast.makeText(getActivity(), "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        } else {
                            // Remembering the category lets later clicks in the same category skip
                            // the dialog.
                            padUnlockedCategory = seriesItemArrayList.get(position).category_id;
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), SeasonActivity.class);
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
                Intent intent = new Intent(getActivity(), SeasonActivity.class);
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

        gridView.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                // When the grid loses focus the frame is removed from the selected item so no
                // highlight lingers.
                if (gridView.getSelectedView() != null) {
                    if (gridView.getSelectedView().findViewById(R.id.ID_RL_IMG) != null) {
                        gridView.getSelectedView().findViewById(R.id.ID_RL_IMG).setBackground(null);
                    }
                }
            }
        });
    }

    // runnable for update time
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            // Self-rescheduling loop: each run updates the text and posts itself again after
            // UPDATE_TIME_DELAY.
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    // set time in textView
    private void setTimeInfo() {
        final Calendar calendar = Calendar.getInstance();
        String currentTime;
        SimpleDateFormat formatter;
        // The preference is stored as text and parsed, defaulting to "false", so a missing value
        // gives 12-hour display.
        boolean is24Hour = Boolean.parseBoolean(Utils.getSharePreferenceValue(Objects.requireNonNull(getActivity()), "is_time_format_24", String.valueOf(false)));
        if (is24Hour) {
            // Both patterns end with the am/pm marker; at 14:05 this gives "14:05 PM", while the
            // other pattern gives "2:05 PM".
            formatter = new SimpleDateFormat("HH:mm a");
        } else {
            formatter = new SimpleDateFormat("h:mm a");
        }
        currentTime = formatter.format(calendar.getTime());
        tvCurrentTime.setText(currentTime);
    }

    private void initView() {
        // Builds the unfiltered "all series" view; every real category must have a map entry or
        // requireNonNull throws.
        this.seriesItemArrayList.clear();

        for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
            if (!category.category_id.equalsIgnoreCase("-1") && !category.category_id.equalsIgnoreCase("0")) {
                this.seriesItemArrayList.addAll(Objects.requireNonNull(AppConstants.SERIES_MAP.get(category.category_id)));
            }
        }

        // Counts must be computed before buildTap because the tab labels embed channelCount.
        calculateMovieCount();
        buildTap();
        llContent.setVisibility(View.VISIBLE);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Counts per category: the favourites entry gets the favourite id set size, each real category
     * its map list size, and the total of real categories goes to index 0. Example: favourites
     * with 3 ids, A with 5 and B with 7 gives tabs labelled with 3, 5, 7 and 12 for entry 0.
     */
    private void calculateMovieCount() {
        int totalMovies = 0;
        for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
            if (category.category_id.equalsIgnoreCase("0")) { // all series
                continue;
            }
            if (category.category_id.equalsIgnoreCase("-1")) { // favorite
                category.channelCount = AppConstants.FAVORITE_SERIES.values.size();
                continue;
            }
            category.channelCount = Objects.requireNonNull(AppConstants.SERIES_MAP.get(category.category_id)).size();
            totalMovies += category.channelCount;
        }
        // Set total count in the first category.
        AppConstants.SERIES_CATEGORY_LIST.get(0).channelCount = totalMovies;
    }

    private void searchSeries(String text) {
        // Searches by name substring, ignoring case, across every real category; an empty query
        // matches each item with a non-null name.
        seriesItemArrayList.clear();

        for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
            if (!category.category_id.equalsIgnoreCase("-1") && !category.category_id.equalsIgnoreCase("0")) {
                for (SeriesItem seriesItem : Objects.requireNonNull(AppConstants.SERIES_MAP.get(category.category_id))) {
                    if (StringUtils.containsIgnoreCase(seriesItem.name, text)) {
                        seriesItemArrayList.add(seriesItem);
                    }
                }
            }
        }

        gridAdapter.notifyDataSetChanged();
    }

    public void filterSeries(int tab) {
        // Clearing the search first matters: setText triggers searchSeries synchronously, and
        // running it here, before the list is rebuilt, keeps it from overwriting the tab's result.
        edtSearch.setText("");
        // Pseudo ids are swapped for the localized labels so the branches below can dispatch on
        // them; any other id is used as a map key.
        String category_id = AppConstants.SERIES_CATEGORY_LIST.get(tab).category_id;

        if (category_id.equalsIgnoreCase("-1")) {
            category_id = getString(R.string.favorite_category);
        } else if (category_id.equalsIgnoreCase("0")) {
            category_id = getString(R.string.all_series);
        }

        seriesItemArrayList.clear();
        // Favourites are collected from real categories in list order, so a series stored under
        // two categories appears twice.
        if (category_id.equals(getString(R.string.favorite_category))) {
            for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
                if (!category.category_id.equalsIgnoreCase("0") && !category.category_id.equalsIgnoreCase("-1")) {
                    if (AppConstants.SERIES_MAP.get(category.category_id) != null) {
                        for (SeriesItem item : Objects.requireNonNull(AppConstants.SERIES_MAP.get(category.category_id))) {
                            if (AppConstants.FAVORITE_SERIES.values.contains(item.series_id)) {
                                seriesItemArrayList.add(item);
                            }
                        }
                    }
                }
            }
        } else if (category_id.equals(getString(R.string.all_series))) {
            for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
                if (!category.category_id.equalsIgnoreCase("0") && !category.category_id.equalsIgnoreCase("-1")) {
                    if (AppConstants.SERIES_MAP.get(category.category_id) != null) {
                        seriesItemArrayList.addAll(Objects.requireNonNull(AppConstants.SERIES_MAP.get(category.category_id)));
                    }
                }
            }
        } else {
            // A real category with no map entry makes requireNonNull throw here.
            seriesItemArrayList.addAll(Objects.requireNonNull(AppConstants.SERIES_MAP.get(category_id)));
        }

        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds all tabs from the category list, labelling each "name count" and adding a lock icon
     * where onResume has marked the category.
     */
    private void buildTap() {
        tlCategory.removeAllTabs();
        for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
            TabLayout.Tab tab = tlCategory.newTab();
            if (category.locked) {
                tab.setIcon(R.drawable.lock);
            }
            tab.setText(category.category_name + " " + category.channelCount);
            tlCategory.addTab(tab);
        }

        // The listener is registered after the tabs are added, so the automatic selection of the
        // first added tab does not call filterSeries and the grid keeps initView's list.
        tlCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab1) {
                // Position is recovered by matching the tab text against "name count" for each
                // category; for example, text "Drama 12" matching the third entry gives position
                // 2. Entries with identical name and count resolve to the first match.
                int tabPosition = 0;
                for (CategoryItem category : AppConstants.SERIES_CATEGORY_LIST) {
                    if ((category.category_name + " " + category.channelCount).equalsIgnoreCase(Objects.requireNonNull(tab1.getText()).toString())) {
                        break;
                    }
                    tabPosition++;
                }

                filterSeries(tabPosition);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab1) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab1) {

            }
        });
    }

    /**
     * Callback the host activity must implement; onAttach enforces it, and mListener holds the
     * host until detach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
