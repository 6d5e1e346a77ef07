/*
 * Shows details for one on-demand movie, identified by the vod_id intent extra, and starts its
 * playback. onCreate binds views, and initControl starts loadDemandDetails, which fetches the item
 * through XtreamAPI and parses it on a worker thread into the activity's fields. It then calls
 * initView on the UI thread to fill the views. The stream and subtitle URLs derived there are
 * later read by onClick, which opens a built-in player, an external video app or the trailer
 * screen, or toggles the movie in the shared favorites list, saving favorites and watched entries
 * to preferences after each change.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.velnotix.systems.R;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailActivity extends Activity implements View.OnClickListener {
    private String movieName;
    private String streamUrl;
    private RatingBar ratingBar;
    private Button btnPlay;
    public String vod_id;
    private Button btnWatchTrailer;
    private Button btnAddFavorite;
    private ImageView ivBack;
    private ImageView ivMovie;
    private ProgressBar progressBar;
    private TextView tvMovieName, tvDirector, tvReleasedDate, tvDuration, tvGenre, tvCast, tvDescription;
    private String director, releasedDate, duration, genre, cast, description, youtubetrailer;
    private double rating;
    /**
     * Collects backdrop URLs from the response in order; initView shows only the first one and
     * falls back to the cover when the list is empty.
     */
    private ArrayList<String> backDropPathList = new ArrayList<>();
    private String subTitleUrl, cover;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_detail);
        // Keeps the display on while this window is shown, so the screen does not sleep while the
        // details are open or loading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Defaults to an empty id when the extra is absent; the id is sent in the detail request
        // and is also the key used in the favorites and watched lists.
        vod_id = "";
        if (getIntent().hasExtra("vod_id")) {
            vod_id = getIntent().getStringExtra("vod_id");
        }
        initControl();
        setEventListener();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // The progress bar is visible only from the start of the request in loadDemandDetails
        // until its success or error handling hides it, so requests queued under this tag are
        // cancelled only while the detail load may still be pending.
        if(progressBar!= null && progressBar.getVisibility() == View.VISIBLE){
            AppController.getInstance().cancelPendingRequests("GET DEMANDS BY ID");
        }
        super.onBackPressed();
    }

    private void initControl() {
        ivBack = findViewById(R.id.ID_IMG_BACK);
        ivMovie = findViewById(R.id.ID_IMG_MOVIE);
        progressBar = findViewById(R.id.ID_PROGRESS);
        tvMovieName = findViewById(R.id.ID_MOVIE_NAME);
        tvDirector = findViewById(R.id.ID_TEXT_DIRECTOR);
        tvReleasedDate = findViewById(R.id.ID_TEXT_RELEASE_DATE);
        tvDuration = findViewById(R.id.ID_TEXT_DURATION);
        tvGenre = findViewById(R.id.ID_TEXT_GENRE);
        tvCast = findViewById(R.id.ID_TEXT_CAST);
        btnPlay = findViewById(R.id.ID_BTN_PLAY);
        btnWatchTrailer = findViewById(R.id.ID_BTN_WATCH_TRAILER);
        btnAddFavorite = findViewById(R.id.ID_BTN_ADD_TO_FAVORITE);
        ratingBar = findViewById(R.id.ID_RATING);
        tvDescription = findViewById(R.id.ID_TEXT_MOVIE_DESCRIPTION);
        // streamUrl stays empty until the detail response is parsed, and loadDemandDetails runs
        // only after all views above are bound because its callbacks touch progressBar and the
        // views filled by initView.
        streamUrl = "";
        loadDemandDetails();
    }

    private void loadDemandDetails() {
        final String userName = Utils.getSharePreferenceValue(MovieDetailActivity.this,"username","");
        final String password = Utils.getSharePreferenceValue(MovieDetailActivity.this,"password","");
        // Credentials and server come from shared preferences; the server falls back to the
        // base_url string resource and is later used as a plain prefix, with "movie/" appended
        // directly to it.
        final String serverName = Utils.getSharePreferenceValue(MovieDetailActivity.this,"server_url",getString(R.string.base_url));
        progressBar.setVisibility(View.VISIBLE);
        XtreamAPI.getDemandById(userName, password, serverName, vod_id, new VolleyCallback() {
            @Override
            public void onSuccess(final String result) {
                final String finalServerName = serverName;
                // Parsing runs on a new thread because the subtitle lookup below opens an HTTP
                // connection, which Android does not allow on the main thread; every view update
                // is posted back with runOnUiThread.
                new Thread(()-> {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject movie_info_obj = jsonObject.optJSONObject("info");
                            JSONObject movie_data_obj = jsonObject.optJSONObject("movie_data");
                            if (movie_info_obj != null) {
                                movieName = movie_info_obj.optString("name", "");
                                if(movieName.isEmpty() && movie_data_obj != null){
                                    movieName = movie_data_obj.optString("name", "");
                                }
                                // The name falls back in order: the info name, then the movie_data
                                // name, then the vod_name intent extra when the result is empty,
                                // the literal "null" or the N_A string.
                                if (movieName == null || movieName.isEmpty() || movieName.equalsIgnoreCase("null") || movieName.equalsIgnoreCase(getString(R.string.N_A)))
                                    movieName = getIntent().getStringExtra("vod_name");

                                description = movie_info_obj.optString("description", "");
                                if(description.isEmpty()){
                                    description = movie_info_obj.optString("plot", "");
                                }
                                releasedDate = movie_info_obj.optString("releasedate", "");
                                director = movie_info_obj.optString("director", "");
                                duration = movie_info_obj.optString("duration", "");
                                genre = movie_info_obj.optString("genre", "");
                                cast = movie_info_obj.optString("cast", "");
                                youtubetrailer = movie_info_obj.optString("youtube_trailer", "");
                                // optDouble returns 0 for a missing or non-numeric rating, and 0
                                // is also treated as absent, so rating_kinopoisk is used in that
                                // case.
                                rating = movie_info_obj.optDouble("rating", 0);
                                if(rating == 0){
                                    rating = movie_info_obj.optDouble("rating_kinopoisk", 0);
                                }
                                cover = movie_info_obj.optString("movie_image", "");
                                JSONArray backdropArray = movie_info_obj.optJSONArray("backdrop_path");
                                if (backdropArray != null) {
                                    for (int j = 0; j < backdropArray.length(); j++) {
                                        backDropPathList.add(backdropArray.get(j).toString());
                                    }
                                }
                            }else{
                                // Without an info object movieName is still null here, so the
                                // vod_name extra is used; the other detail fields stay null, which
                                // initView shows as N_A.
                                if (movieName == null || movieName.isEmpty() || movieName.equalsIgnoreCase("null") || movieName.equalsIgnoreCase(getString(R.string.N_A)))
                                    movieName = getIntent().getStringExtra("vod_name");
                            }

                            if (movie_data_obj != null) {
                                String streamId = movie_data_obj.optString("stream_id", "");
                                String containerExtension = movie_data_obj.optString("container_extension", "");
                                streamUrl = movie_data_obj.optString("direct_source");
                                if (streamUrl.toString() == "" || streamUrl.isEmpty())
                                    streamUrl = finalServerName + "movie/" + userName + "/" + password + "/" + streamId + "." + containerExtension;

                                // For subtitle url
                                subTitleUrl = movie_data_obj.optString("direct_source", "");
                                // Without a direct source, the built stream URL is requested with
                                // redirects disabled, and its Location header, if present, becomes
                                // the subtitle base; reading the header performs the request. Any
                                // failure leaves subTitleUrl empty.
                                if (subTitleUrl.isEmpty()) {
                                    try {
                                        URL url = new URL(streamUrl);
                                        HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                                        ucon.setInstanceFollowRedirects(false);
                                        String strLocation = ucon.getHeaderField("Location");
                                        if (strLocation == null)
                                            subTitleUrl = "";
                                        else {
                                            URL secondURL = new URL(ucon.getHeaderField("Location"));
                                            subTitleUrl = secondURL.toString();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Swap the file extension for .srt
                                int str_len = subTitleUrl.length();
                                if (subTitleUrl != "") {
                                    // If the last four characters start with a dot, that suffix is
                                    // replaced with ".srt", e.g. ".../42.mkv" becomes
                                    // ".../42.srt"; otherwise the container extension text is
                                    // replaced with "srt", e.g. ".../42.webm" becomes
                                    // ".../42.srt". String.replace swaps every occurrence of the
                                    // text, not only the ending.
                                    if (subTitleUrl.substring(str_len - 4).startsWith(".")) {
                                        String strTmp = subTitleUrl.substring(subTitleUrl.length() - 4);
                                        subTitleUrl = subTitleUrl.replace(strTmp, ".srt");
                                    } else {
                                        subTitleUrl = subTitleUrl.replace(containerExtension, "srt");
                                    }
                                    Log.e("subTitleUrl", subTitleUrl);
                                }
                            }
                            // On success the progress bar is hidden and the views are filled on
                            // the UI thread; a JSON parse failure instead shows the response_error
                            // toast and leaves the views at their layout defaults.
                            runOnUiThread(()-> {
                                    progressBar.setVisibility(View.GONE);
                                    initView();
                                }
                            );
                        } catch (JSONException e) {
                            runOnUiThread(()-> {
                                Toast.makeText(getBaseContext(), getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                                e.printStackTrace();
                            });
                        }
                }).start();
            }

            @Override
            public void onError(Object error) {
                // A failed request shows the server_error toast and hides the progress bar,
                // leaving the views unfilled and streamUrl empty.
                Toast.makeText(getBaseContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void initView() {
        // With no cover, the placeholder poster is set as the background and stretched; otherwise
        // the cover is loaded over the network with no_poster as its fallback.
        if (cover == null || cover.isEmpty()) {
            ivMovie.setScaleType(ImageView.ScaleType.FIT_XY);
            ivMovie.setBackgroundResource(R.drawable.no_poster);
        } else {
            Utils.setNetworkImage(ivMovie, cover, R.drawable.no_poster, 3, "MOVIE_DETAIL");
        }

        // The backdrop image uses the first backdrop URL, else the cover, and is left unchanged
        // when neither exists.
        if(backDropPathList != null && backDropPathList.size() > 0){
            Utils.setNetworkImage(ivBack, backDropPathList.get(0), R.drawable.single_transparent, 3, "MOVIE_DETAIL");
        }else{
            if(cover != null && !cover.isEmpty())
                Utils.setNetworkImage(ivBack, cover, R.drawable.single_transparent, 3, "MOVIE_DETAIL");
        }
        // Each text field shows N_A when its value is null, empty, the literal "null" or already
        // N_A; only the description falls back to an empty string instead.
        tvMovieName.setText(movieName != null && !movieName.isEmpty() && !movieName.equalsIgnoreCase("null") && !movieName.equalsIgnoreCase(getString(R.string.N_A)) ? movieName : getString(R.string.N_A));
        tvDirector.setText(director != null && !director.isEmpty() && !director.equalsIgnoreCase("null") && !director.equalsIgnoreCase(getString(R.string.N_A)) ? director : getString(R.string.N_A));
        tvReleasedDate.setText(releasedDate != null && !releasedDate.isEmpty() && !releasedDate.equalsIgnoreCase("null") && !releasedDate.equalsIgnoreCase(getString(R.string.N_A)) ? releasedDate : getString(R.string.N_A));
        tvDuration.setText(duration != null && !duration.isEmpty() && !duration.equalsIgnoreCase("null") && !duration.equalsIgnoreCase(getString(R.string.N_A)) ? duration : getString(R.string.N_A));
        tvGenre.setText(genre != null && !genre.isEmpty() && !genre.equalsIgnoreCase("null") && !genre.equalsIgnoreCase(getString(R.string.N_A)) ? genre : getString(R.string.N_A));
        tvCast.setText(cast != null && !cast.isEmpty() && !cast.equalsIgnoreCase("null") && !cast.equalsIgnoreCase(getString(R.string.N_A)) ? cast : getString(R.string.N_A));
        // The rating is halved before it is given to the rating bar, so a rating of 7.4 becomes
        // 3.7.
        ratingBar.setRating((float) (rating / 2));
        // The button only switches to the remove label here; otherwise it keeps the text from the
        // layout.
        if (AppConstants.FAVORITE_MOVIE.values.contains(vod_id)) {
            btnAddFavorite.setText(getString(R.string.remove_from_favorite));
        }
        tvDescription.setText(description != null && !description.equalsIgnoreCase("null") && !description.equalsIgnoreCase(getString(R.string.N_A)) ? description : "");
    }

    private void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnWatchTrailer.setOnClickListener(this);
        btnAddFavorite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ID_BTN_PLAY) {
            // With no external players registered, Play goes straight to the built-in player;
            // otherwise a popup lists the built-in player followed by each registered entry.
            if (AppConstants.ADDED_EXTERNAL_PLAYER.values.size() == 0) {
                Intent intent;
                // The is_exo_player preference picks the built-in player: "1" (the default) opens
                // ExoPlayerActivity, "0" opens IjkPlayerActivity, and any other number opens
                // VlcPlayerActivity.
                if ( Integer.parseInt(Utils.getSharePreferenceValue(MovieDetailActivity.this,"is_exo_player","1")) == 1)
                            intent = new Intent(v.getContext(), ExoPlayerActivity.class);
                else if( Integer.parseInt(Utils.getSharePreferenceValue(MovieDetailActivity.this,"is_exo_player","1")) == 0)
                            intent = new Intent(v.getContext(), IjkPlayerActivity.class);
                else
                            intent = new Intent(v.getContext(), VlcPlayerActivity.class);

                intent.putExtra("streamUrl", streamUrl);
                intent.putExtra("subTitleUrl", subTitleUrl);
                intent.putExtra("videoName", movieName);
                intent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex",0));
                startActivity(intent);
            } else {
                //Creating the instance of PopupMenu
                Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);;
                PopupMenu popup = new PopupMenu(wrapper, v);

                popup.getMenu().add(getString(R.string.play_with) + " " + getString(R.string.built_in_player));
                for (String package_name : AppConstants.ADDED_EXTERNAL_PLAYER.values) {
                    popup.getMenu().add(getString(R.string.play_with) + " " + package_name);
                }
                popup.setOnMenuItemClickListener(item -> {
                    // The choice is recovered by stripping the "play with " prefix from the menu
                    // title, so an entry whose remaining text equals the built-in label is treated
                    // as the built-in player.
                    if (item.getTitle().toString().replace(getString(R.string.play_with) + " ", "").equals(getString(R.string.built_in_player))) {
                        Intent intent;
                        if ( Integer.parseInt(Utils.getSharePreferenceValue(MovieDetailActivity.this,"is_exo_player","1")) == 1)
                            intent = new Intent(v.getContext(), ExoPlayerActivity.class);
                        else if( Integer.parseInt(Utils.getSharePreferenceValue(MovieDetailActivity.this,"is_exo_player","1")) == 0)
                            intent = new Intent(v.getContext(), IjkPlayerActivity.class);
                        else
                            intent = new Intent(v.getContext(), VlcPlayerActivity.class);

                        intent.putExtra("streamUrl", streamUrl);
                        intent.putExtra("subTitleUrl", subTitleUrl);
                        intent.putExtra("videoName", movieName);
                        intent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex",0));
                        startActivity(intent);
                    } else {
                        String strName = item.getTitle().toString().replace(getString(R.string.play_with) + " ", "");
                        final PackageManager packageManager = getPackageManager();
                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                        mediaIntent.setDataAndType(Uri.fromFile(new File(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString())), "video/*");
                        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(mediaIntent, 0);
                        for (int i = 0; i < resInfos.size(); i++) {
                            ResolveInfo resInfo = resInfos.get(i);
                            String appName = resInfo.loadLabel(packageManager).toString();
                            if (appName.equals(strName)) {
                                // The movie is added to the watched list only once, but the list
                                // is saved even when it already contained the id.
                                if (!AppConstants.MOVIE_EVER_SEEN.values.contains(vod_id))
                                    AppConstants.MOVIE_EVER_SEEN.values.add(vod_id);
                                Utils.setSharePreferenceValue(this, AppConstants.MOVIE_EVER_SEEN);
                                Intent videoIntent;
                                // The launch intent is redirected to the matched activity, with
                                // the stream URL passed through Utils.makeAvaiableUrl as its data.
                                videoIntent = packageManager.getLaunchIntentForPackage(resInfos.get(i).activityInfo.packageName);
                                videoIntent.setAction(Intent.ACTION_VIEW);
                                videoIntent.setComponent(new ComponentName(resInfos.get(i).activityInfo.packageName, resInfos.get(i).activityInfo.name));
                                videoIntent.setData(Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                                startActivity(videoIntent);
                                break;
                            }
                        }

                    }
                    return true;
                });

                popup.show();//showing popup menu
            }
        } else if (v.getId() == R.id.ID_BTN_WATCH_TRAILER) {
            Intent intent = new Intent(this, YoutubeActivity.class);

            // The trailer value is handed to YoutubeActivity unchanged; it is null or empty when
            // the detail load did not supply one.
            intent.putExtra("streamUrl", youtubetrailer);
            Log.e("youtubeTrailer=", youtubetrailer);
            startActivity(intent);
        }else if (v.getId() == R.id.ID_BTN_ADD_TO_FAVORITE) {
            // Toggles vod_id in the shared favorites list, flips the button label to match, and
            // saves the whole list after either branch.
            if (!AppConstants.FAVORITE_MOVIE.values.contains(vod_id)) {
                AppConstants.FAVORITE_MOVIE.values.add(vod_id);
                btnAddFavorite.setText(getString(R.string.remove_from_favorite));
            } else {
                AppConstants.FAVORITE_MOVIE.values.remove(vod_id);
                btnAddFavorite.setText(getString(R.string.add_to_favorite));
            }
            Utils.setSharePreferenceValue(this, AppConstants.FAVORITE_MOVIE);
        }
    }
}
