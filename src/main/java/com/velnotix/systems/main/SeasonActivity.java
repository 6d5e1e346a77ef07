/*
 * Shows one series' seasons and episodes. The series id and display text come from the launching
 * intent. Favorite status is read from and toggled in AppConstants.FAVORITE_SERIES. The season
 * list is fetched through XtreamAPI.getSeriesById, and its JSON is parsed into seasonItemArrayList
 * and episodeMap, keyed by integer season number. buildSeason then adds one button per season to
 * llSeason. filterSeason copies the chosen season's episodes into episodeItemArrayList, which
 * backs the horizontal episode list. seasonSelected stays -1 until a season is chosen, and
 * onResume uses it to reapply that season's filter.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotix.systems.R;
import com.velnotix.systems.adapter.EpisodeAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.model.SeasonItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.CustomLinearLayoutManager;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CustomRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonActivity extends Activity {

    /**
     * Filled in initControl; every view field is null until onCreate has called it.
     */
    private ImageView ivBackView;
    private LinearLayout llSeason;
    private TextView tvSeriesName, tvSeriesGenre, tvSeriesPlot, tvFavorite;
    private ImageButton btnFavorite;
    private ProgressBar progressBar;
    CustomRecyclerView episodeView;
    private EpisodeAdapter episodeAdapter;

    private String seriesId;
    /**
     * Filled only by the loadSeasons success callback, in the order of the response's "seasons"
     * array, followed by any season that only appears under "episodes".
     */
    private ArrayList<SeasonItem> seasonItemArrayList = new ArrayList<>();
    /**
     * Maps a season number to its parsed episodes. A season with no entry here is removed from
     * seasonItemArrayList before any buttons are built.
     */
    private HashMap<Integer, ArrayList<EpisodeItem>> episodeMap = new HashMap<>();
    /**
     * Given to the adapter in initControl. filterSeason clears and refills this list in place and
     * never replaces it.
     */
    private ArrayList<EpisodeItem> episodeItemArrayList = new ArrayList<>();
    /**
     * -1 means no season has been chosen yet. onResume skips filtering in that case.
     */
    private int seasonSelected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A missing extra leaves each value as an empty string instead of null, so the later
        // isEmpty and setText calls get a string.
        seriesId = "";
        if (getIntent().hasExtra("series_id")) {
            seriesId = getIntent().getStringExtra("series_id");
        }

        String seriesName = "";
        if (getIntent().hasExtra("series_name")) {
            seriesName = getIntent().getStringExtra("series_name");
        }

        String seriesGenre = "";
        if (getIntent().hasExtra("series_genre")) {
            seriesGenre = getIntent().getStringExtra("series_genre");
        }

        String seriesPlot = "";
        if (getIntent().hasExtra("series_plot")) {
            seriesPlot = getIntent().getStringExtra("series_plot");
        }

        String seriesBackImg = "";
        if (getIntent().hasExtra("series_back")) {
            seriesBackImg = getIntent().getStringExtra("series_back");
        }

        Log.e("seriesID", seriesId);

        // initControl must run before setEventListener and the setText calls below, because both
        // use the view fields it assigns.
        initControl();
        setEventListener();

        if (!seriesBackImg.isEmpty()) {
            Utils.setNetworkImage(ivBackView, seriesBackImg, R.drawable.single_transparent, 3, "SEASON_TAG");
        }

        tvSeriesName.setText(seriesName);
        tvSeriesGenre.setText(seriesGenre);
        tvSeriesPlot.setText(seriesPlot);
        episodeAdapter.setSeriesName(seriesName);

        // The button's first state comes from whether seriesId is already in the shared favorites
        // collection. The click listener later flips that state.
        if (AppConstants.FAVORITE_SERIES.values.contains(seriesId)) {
            btnFavorite.setBackground(getResources().getDrawable(R.drawable.remove_bookmark_button));
            tvFavorite.setText(getString(R.string.remove_from_favorite));
        } else {
            btnFavorite.setBackground(getResources().getDrawable(R.drawable.add_bookmark_button));
            tvFavorite.setText(getString(R.string.add_to_favorite));
        }
        loadSeasons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (seasonSelected != -1) {
            // Re-running the filter on resume rebuilds the episode list for the season already
            // shown, so the adapter is notified again.
            filterSeason(seasonSelected);
        }
    }

    @Override
    protected void onPause() {
        // Saves the SERIES_EPISODE_EVER_SEEN constant through Utils on every pause.
        Utils.setSharePreferenceValue(this, AppConstants.SERIES_EPISODE_EVER_SEEN);
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // The progress bar is visible only while loadSeasons is waiting for a response. Only then
        // are requests under the "GET SERIES BY ID" tag cancelled.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            AppController.getInstance().cancelPendingRequests("GET SERIES BY ID");
        super.onBackPressed();
    }

    private void initControl() {

        ivBackView = findViewById(R.id.ID_IMG_BACK);
        llSeason = findViewById(R.id.ID_LL_SEASON);
        tvSeriesName = findViewById(R.id.ID_SERIES_NAME);
        tvSeriesGenre = findViewById(R.id.ID_SERIES_GENRE);
        tvSeriesPlot = findViewById(R.id.ID_SERIES_PLOT);
        btnFavorite = findViewById(R.id.ID_BTN_REMOVE_FBK);
        tvFavorite = findViewById(R.id.ID_TEXT_FAVOURITE);
        progressBar = findViewById(R.id.ID_PROGRESS);

        episodeView = findViewById(R.id.ID_EPISODE_VIEW);
        episodeView.setHasFixedSize(true);
        episodeView.setLayoutManager(new CustomLinearLayoutManager(this, LinearLayout.HORIZONTAL,false));

        // Built before onCreate calls setSeriesName on it, so the adapter must exist by then.
        episodeAdapter = new EpisodeAdapter(this, episodeItemArrayList, "SEASON_TAG");
        episodeView.setAdapter(episodeAdapter);
    }

    private void setEventListener() {

        btnFavorite.setOnClickListener(v -> {
            // Toggles membership: an id that is present is removed, otherwise it is added. The
            // button and label are switched to match, and the whole collection is saved after
            // either branch.
            if (AppConstants.FAVORITE_SERIES.values.contains(seriesId)) {
                AppConstants.FAVORITE_SERIES.values.remove(seriesId);
                btnFavorite.setBackground(getResources().getDrawable(R.drawable.add_bookmark_button));
                tvFavorite.setText(getString(R.string.add_to_favorite));
            } else {
                AppConstants.FAVORITE_SERIES.values.add(seriesId);
                btnFavorite.setBackground(getResources().getDrawable(R.drawable.remove_bookmark_button));
                tvFavorite.setText(getString(R.string.remove_from_favorite));
            }
            Utils.setSharePreferenceValue(this,AppConstants.FAVORITE_SERIES);
        });
    }


    private void loadSeasons() {
        // Credentials default to empty strings. The server URL falls back to the base_url resource
        // when nothing is stored.
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(
                R.string.base_url));
        progressBar.setVisibility(View.VISIBLE);

        XtreamAPI.getSeriesById(username, password, server_url, seriesId, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // A response without a "seasons" array still goes on to the "episodes"
                    // parsing. Seasons are then created only from the episode keys.
                    JSONArray seasons = jsonObject.optJSONArray("seasons");
                    if(seasons!=null){
                        for (int i = 0; i < seasons.length(); i++) {
                            JSONObject objSeason = seasons.getJSONObject(i);
                            SeasonItem seasonItem = new SeasonItem();
                            // optString defaults make every parsed field an empty string when
                            // absent. A season with no "season_number" makes Integer.valueOf throw
                            // in the drop loop below.
                            seasonItem.air_date = objSeason.optString("air_date","");
                            seasonItem.episode_count = objSeason.optString("episode_count","");
                            seasonItem.id = objSeason.optString("id","");
                            seasonItem.name = objSeason.optString("name","");
                            seasonItem.overview = objSeason.optString("overview","");
                            seasonItem.season_number = objSeason.optString("season_number","");
                            seasonItem.cover = objSeason.optString("cover","");
                            seasonItem.cover_big = objSeason.optString("cover_big","");
                            seasonItemArrayList.add(seasonItem);
                        }
                    }

                    JSONObject objEpisodes = jsonObject.optJSONObject("episodes");
                    // "episodes" is an object whose keys are season numbers as strings, such as
                    // "1", each mapped to an array of episodes.
                    if (objEpisodes!=null && objEpisodes.names()!=null) {
                        JSONArray seasonList = objEpisodes.names();
                        for (int i = 0; i < seasonList.length(); i++) {
                            String season_number = seasonList.get(i).toString();
                            ArrayList<EpisodeItem> list = new ArrayList<>();
                            JSONArray episodeJSONArray;
                            try {
                                // A key whose value is not an array is logged and skipped, so it
                                // gets no episodeMap entry.
                                episodeJSONArray = objEpisodes.getJSONArray(season_number);
                            }
                            catch (Exception ex){
                                Log.e("season_number",season_number);
                                continue;
                            }

                            SeasonItem seasonItem = null;
                            // Matches the key to a parsed season by exact string equality, so "01"
                            // does not match "1".
                            for (SeasonItem item: seasonItemArrayList) {
                                if(item.season_number.equals(season_number)){
                                    seasonItem = item;
                                    break;
                                }
                            }
                            // A season that appears only under "episodes" gets a bare SeasonItem
                            // holding just its number. Its other fields, including cover, keep
                            // SeasonItem's defaults.
                            if(seasonItem==null) {
                                seasonItem = new SeasonItem();
                                seasonItem.season_number = season_number;
                                seasonItemArrayList.add(seasonItem);
                            }

                            for (int k = 0; k < episodeJSONArray.length(); k++) {
                                JSONObject obj = episodeJSONArray.getJSONObject(k);
                                EpisodeItem episodeItem = new EpisodeItem();

                                episodeItem.id = obj.optString("id","");
                                // optInt without a fallback yields 0 when "episode_num" is missing
                                // or not numeric.
                                episodeItem.episode_num = obj.optInt("episode_num");
                                episodeItem.title = obj.optString("title","");
                                episodeItem.container_extension = obj.optString("container_extension","");

                                JSONObject episodeInfoObj = obj.optJSONObject("info");
                                if(episodeInfoObj!=null){
                                    episodeItem.movie_image = episodeInfoObj.optString("movie_image","");
                                    episodeItem.plot = episodeInfoObj.optString("plot","");
                                    episodeItem.releasedate = episodeInfoObj.optString("releasedate","");
                                    episodeItem.rating = episodeInfoObj.optDouble("rating",0);
                                    episodeItem.name = episodeInfoObj.optString("name","");
                                }
                                else{
                                    // Without an "info" object, the episode image falls back to
                                    // the season's cover.
                                    episodeItem.movie_image =  seasonItem.cover;
                                }
                                episodeItem.custom_sid = obj.optString("custom_sid","");
                                episodeItem.added = obj.optString("added","");
                                episodeItem.season = obj.optInt("season",0);
                                episodeItem.direct_source = obj.optString("direct_source","");
                                list.add(episodeItem);
                            }

                            // A non-numeric key throws NumberFormatException here. The outer catch
                            // then ends parsing, and no season buttons are built.
                            episodeMap.put(Integer.valueOf(season_number), list);
                        }
                    }

                    // drop seasons that have no episodes
                    for (int i = seasonItemArrayList.size()-1; i>-1; i--){
                        // Walking from the end keeps the indexes still to be visited valid after
                        // each remove. For example, seasons "1","2","3" with episodes only under
                        // "1" and "3" leave "1","3".
                        if(episodeMap.get(Integer.valueOf(seasonItemArrayList.get(i).season_number))==null){
                            seasonItemArrayList.remove(i);
                        }
                    }

                    buildSeason();

                    if (seasonItemArrayList.size() > 0) {
                        // The last list entry is chosen. For a list of 1, 2, 3, that selects
                        // season 3, which matches the first button buildSeason creates and marks
                        // selected.
                        seasonSelected = Integer.parseInt(seasonItemArrayList.get(seasonItemArrayList.size()-1).season_number);
                        filterSeason(seasonSelected);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                } catch (JSONException | NumberFormatException e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                // The progress bar is hidden here too, so onBackPressed stops trying to cancel the
                // request.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void buildSeason() {
        // Iterates in reverse, so buttons appear from the last season to the first. For a list of
        // 1, 2, 3, the buttons read 3, 2, 1.
        for (int i = seasonItemArrayList.size()-1; i>-1;  i--) {
            TextView seasonButton = new Button(this);
            seasonButton.setBackgroundResource(R.drawable.round_button);
            seasonButton.setText(seasonItemArrayList.get(i).season_number);
            seasonButton.setTextColor(getResources().getColor(android.R.color.white));
            seasonButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            seasonButton.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_10sp));
            seasonButton.setFocusable(true);
            seasonButton.setOnClickListener(v -> {
                // All sibling buttons are deselected first, so at most one season button is marked
                // selected.
                for (int j = 0; j < llSeason.getChildCount(); j++)
                    llSeason.getChildAt(j).setSelected(false);

                v.setSelected(true);
                // The season number is read back from the button text. This works because each
                // button's text was set from season_number, which already passed Integer.valueOf
                // during the drop loop.
                seasonSelected = Integer.parseInt(seasonButton.getText().toString());
                filterSeason(seasonSelected);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().
                    getDimensionPixelOffset(R.dimen.img_size_45dp),
                    getResources().getDimensionPixelOffset(R.dimen.img_size_45dp));
            lp.setMargins(getResources().getDimensionPixelOffset(R.dimen.margin_5dp), 0, 0, 0);
            seasonButton.setLayoutParams(lp);
            llSeason.addView(seasonButton);
        }
        // Marks the first button selected to match the seasonSelected value chosen right after
        // this call in loadSeasons.
        if(llSeason.getChildCount()>0)
            llSeason.getChildAt(0).setSelected(true);
    }

    /**
     * Public and safe to call with any number. An unknown season empties the list and shows the
     * "No Episode Data" toast.
     */
    public void filterSeason(int seasonNumber) {
        episodeItemArrayList.clear();
        if(episodeMap.get(seasonNumber)!=null)
            episodeItemArrayList.addAll(Objects.requireNonNull(episodeMap.get(seasonNumber)));
        if(episodeItemArrayList.size()==0){
            Toast.makeText(this, "No Episode Data", Toast.LENGTH_SHORT).show();
        }
        // Runs even when the list is empty, so an earlier season's episodes are cleared from the
        // view.
        episodeAdapter.notifyDataSetChanged();
    }
}
