/*
 * Runs the home screen of a streaming client. It picks a layout from the stored
 * "current_skin_index" preference (default "5"), binds the views that layout has, and routes menu
 * clicks to the other screens. On first show it runs an ordered chain of asynchronous XtreamAPI
 * requests: live categories, then the full EPG on one skin, then live streams, movie categories,
 * movies, series categories and series. Each success handler starts the next step, and any failure
 * hides the loading panel and ends the chain. Results go into static AppConstants collections that
 * outlive this activity. A clock, a reminder check and a location-to-weather lookup run alongside.
 */
package com.velnotix.systems.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import studios.codelight.weatherdownloaderlibrary.WeatherDownloader;
import studios.codelight.weatherdownloaderlibrary.model.WeatherData;

/**
 * Implements focus, click, weather-download and location callbacks itself, so every registration
 * below passes this. Many view fields are bound only for certain skin values in initControl and
 * stay null for the others. Most code that touches them checks the skin index first, so changing
 * which skins use a view means updating initControl, setEventListener, setVisibleLoading and
 * checkMainMenu together.
 */
public class MainActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener, WeatherDownloader.WeatherDataDownloadListener, LocationListener{

    TextView tvExistingConnection, tvExpireDate, tvCurrentDate, tvCurrentDay;
    TextView tvLive, tvMovies, tvSeries, tvCatchup, tvClear, tvSettings, tvLogout, tvUserName, tvCurrentTime;
    RelativeLayout rlLive, rlMovies, rlSeries, rlRadios, rlCatchup, rlClear, rlLogout, rlSettings;
    LinearLayout llLive, llMovies, llSeries, llCatchup, llClear, llSettings, llLogout, llMain, llTopBar;
    LinearLayout llLoadingLayout;
    ImageView ivNotification, ivAccount, ivSettings, ivSwitchUser;

    TextView tvCity, tvTemperature, tvWeather;
    ImageView ivWeather;

    /**
     * Runs runnableUpdateTime on the main thread. The runnable re-posts itself every
     * AppConstants.UPDATE_TIME_DELAY until onDestroy removes it.
     */
    Handler m_timeHandler = new Handler();
    /**
     * Set by the first back press and cleared by a delayed task 2 seconds later. A second press
     * while it is true sends the task to the background instead of showing the toast again.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Holds the downloader from the latest loadWeatherData call; each location result replaces it
     * with a new one.
     */
    WeatherDownloader mWeatherDownloader = null;

    /**
     * Created by getLocation once location permission is held. onPause uses it to stop updates.
     */
    private LocationManager locationManager;
    /**
     * Name of the enabled non-passive provider that getLocation registered with. onCreate
     * re-registers with it when a manager already exists.
     */
    private String provider;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer to the location request.
     */
    public static final int NETWORK_PERMISSION = 612;

    /**
     * Runs runnableReminder every 30 seconds on the main thread, starting 30 seconds after
     * onCreate.
     */
    Handler handlerReminder = new Handler();
    /**
     * Scans AppConstants.REMINDER_TOPIC_ARRAY once per run. Ended reminders are removed. The first
     * remaining reminder that starts within 3000 seconds, or has already started, triggers a
     * single package-scoped "ReminderAction" broadcast. The break allows at most one broadcast per
     * run, so later reminders wait for following runs.
     */
    Runnable runnableReminder = new Runnable() {
        @Override
        public void run() {
            Date dateCurrentTime = Utils.CurrentTime();
            for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                ItemTopic item = AppConstants.REMINDER_TOPIC_ARRAY.get(i);
                // Removing shifts later items down one slot, so i is decremented to examine the
                // item that moved into this index. Example: with three items and item 0 ended, the
                // old item 1 becomes item 0 and is checked next.
                if (item.m_dateTopicEnd.before(dateCurrentTime)) {
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(i);
                    i--;
                } else if ((item.m_dateTopicStart.getTime() - dateCurrentTime.getTime()) / 1000 < 3000) {
                    Intent intent = new Intent();
                    intent.setAction("ReminderAction");
                    // Restricting the intent to this package limits delivery to receivers inside
                    // the app.
                    intent.setPackage(getPackageName());
                    // Nothing is sent while the loading panel is showing. The break still ends
                    // this run, so the same reminder is tried again 30 seconds later.
                    if (llLoadingLayout.getVisibility() != View.VISIBLE){
                        sendBroadcast(intent);
                    }
                    break;
                }
            }
            // Re-posting here keeps the check going until onDestroy removes the callback.
            handlerReminder.postDelayed(runnableReminder, 30000L);
        }
    };

    /**
     * Refreshes the clock label and re-posts itself. It is first posted from onCreate, right after
     * initControl binds tvCurrentTime.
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
        // Passes the base context through LocaleHelper.onAttach before the activity uses it.
        // Resources and getString calls then go through whatever context that returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Utils.bIsFireStick forces the accessible layout. Otherwise the skin index decides: 0 and
        // 1 use the nora layout, 2 retro, 3 simple, 5 accessible, and any other value the default
        // activity_main. The preference is read with Integer.parseInt, so a non-numeric stored
        // value throws here.
        if (Utils.bIsFireStick){
            setContentView(R.layout.activity_main_accessible);
        }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0){
            setContentView(R.layout.activity_main_nora);
        }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1){
            setContentView(R.layout.activity_main_nora);
        }else if(Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2){
            setContentView(R.layout.activity_main_retro);
        }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3){
            setContentView(R.layout.activity_main_simple);
        }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5){
            setContentView(R.layout.activity_main_accessible);
        }else {
            setContentView(R.layout.activity_main);
        }
        // A static bitmap background takes precedence over a GIF one. When neither is set, the
        // layout's own background views are left as inflated.
        if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            ((GifImageView)findViewById(R.id.ID_GIF_BACKGROUND)).setVisibility(View.GONE);
        }else if (Utils.gifBackground != null){
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifImageView = (GifImageView)findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifBackground);
            // The GIF bytes are loaded, but the animation is not started when Utils.bIsFireStick
            // is set.
            if (!Utils.bIsFireStick) {
                gifImageView.startAnimation();
            }
        }
        // The logo follows the same order: a bitmap first, then a GIF, and neither view is touched
        // when both are absent.
        if (Utils.bitmapLogo != null){
            findViewById(R.id.ID_IMG_LOGO).setVisibility(View.VISIBLE);
            findViewById(R.id.ID_GIF_IMG_LOGO).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.ID_IMG_LOGO)).setImageDrawable(Utils.bitmapLogo);
        }else if (Utils.gifLogo != null){
            findViewById(R.id.ID_IMG_LOGO).setVisibility(View.GONE);
            GifImageView gifImageView = (GifImageView)findViewById(R.id.ID_GIF_IMG_LOGO);
            gifImageView.setVisibility(View.VISIBLE);
            // The frame callback hands each decoded frame back unchanged.
            gifImageView.setOnFrameAvailable(bitmap -> {
                return bitmap;
            });
            gifImageView.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick) {
                gifImageView.startAnimation();
            }
        }
        // initControl must run before setEventListener and the clock runnable, because both use
        // the view fields it binds.
        initControl();
        setEventListener();
        m_timeHandler.post(runnableUpdateTime);
        // Skins other than 0, 1, 2, 3 and 5 show the short weekday-month-day-year form only. The
        // listed skins show day-month-year plus a separate weekday label and the active-connection
        // count.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 1 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 2 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5){
            SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d, yyyy");
            String currentDate = dateFormat.format(Utils.CurrentTime());
            tvCurrentDate.setText(currentDate);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
            String currentDate = dateFormat.format(Utils.CurrentTime());
            tvCurrentDate.setText(currentDate);
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
            String currentDay = dayFormat.format(Utils.CurrentTime());
            tvCurrentDay.setText(currentDay);
            try {
                // active_cons can arrive as the literal text "null" from the JSON. That value and
                // an empty value display as 0, and the catch also covers a null Utils.userInfo.
                if (Utils.userInfo.active_cons != null && !Utils.userInfo.active_cons.isEmpty() && !Utils.userInfo.active_cons.equals("null")) {
                    tvExistingConnection.setText(Utils.userInfo.active_cons);
                } else {
                    tvExistingConnection.setText("0");
                }
            } catch (Exception ex) {
                Log.e("error", ex.toString());
                tvExistingConnection.setText("0");
            }
        }
        // set expire date
        if (Utils.userInfo == null || Utils.userInfo.exp_date == null || Utils.userInfo.exp_date.equals("null") || Utils.userInfo.exp_date.isEmpty()) {
            tvExpireDate.setText(R.string.unlimited);
        } else {
            tvExpireDate.setText(Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));
        }
        // Only skins outside 0, 1, 2, 3 and 5 bind tvUserName in initControl, so only they get the
        // username.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 0 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 1 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 2 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3 && Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5){
            tvUserName.setText(Utils.userInfo.username);
        }
        if (!Utils.userInfo.exp_date.equals("null") && !Utils.userInfo.exp_date.isEmpty()) {
            // Converts seconds to milliseconds and compares with the current time; 432,000,000 ms
            // is 5 days. Example: an expiry 3 days away leaves 259,200,000 ms and shows the
            // warning. An expiry already past gives a negative difference and also warns.
            long tsLong = Long.parseLong(Utils.userInfo.exp_date) * 1000;
            if (tsLong - Utils.CurrentTime().getTime() < 432000000) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                builder.setCancelable(true);
                builder.setTitle("Warning");
                builder.setMessage(getString(R.string.expire_warning) + Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // AlertDialog creates its buttons only when shown, so the positive button is
                // fetched and restyled after show().
                Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setBackground(getDrawable(R.drawable.button_back));
                // The cast expects the dialog's button to sit in a LinearLayout; centring is
                // applied through those layout params.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pbutton.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER ;
                pbutton.setLayoutParams(layoutParams);
            }
        }

        // The first reminder check runs 30 seconds after creation.
        handlerReminder.postDelayed(runnableReminder, 30000L);
        // tvCity and the other weather views are bound only on skins 0, 1, 2, 3 and 5. They start
        // blank until a weather result arrives.
        if (tvCity != null) {
            tvCity.setText("");
            tvTemperature.setText("");
            tvWeather.setText("");
            ivWeather.setImageBitmap(null);
        }
        // get Location;
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
            // A newly created activity has no LocationManager yet. This branch asks for permission
            // when neither fine nor coarse location is held, and otherwise goes straight to
            // getLocation. The permission answer arrives in onRequestPermissionsResult.
            if (locationManager == null) {
                // ask for location permission first
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, NETWORK_PERMISSION);
                } else {
                    // getLocation
                    getLocation();
                }
            } else {
                if (provider != null) {
                    // Re-registers with the stored provider at a 4000 ms interval and a 1000 m
                    // minimum distance.
                    locationManager.requestLocationUpdates(provider, 4000, 1000, this);
                }
            }
        }

        // The category lists are static and survive this activity. When the live list already has
        // entries, only menu availability is refreshed and no network load starts. An empty list
        // starts the full chain, and clearuseragent runs both here and again inside
        // getLiveCategory.
        if (AppConstants.CHANNEL_CATEGORY_LIST.isEmpty()) {
            clearuseragent();
            getLiveCategory();
        } else {
            checkMainMenu();
        }
    }

    // back button click interface
    @Override
    public void onBackPressed() {
        // A second press within the 2-second window moves the task to the background without
        // finishing the activity.
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(false);
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(MainActivity.this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
        // A new Handler on the main looper clears the flag after 2000 ms, which closes the window
        // for the second press.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the answer to this screen's location request is handled. Results are paired with
        // permissions by array position. A permission absent from the map yields null, which the
        // Integer.equals tests treat as denied, and both fine and coarse must be granted before
        // getLocation runs.
        if (requestCode == NETWORK_PERMISSION) {
            Map<String, Integer> perms = new HashMap<>();
            int i = 0;
            for (String permission: permissions) {
                perms.put(permission, grantResults[i]);
                i++;
            }
            // Check for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION
            if (Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(perms.get(Manifest.permission.ACCESS_FINE_LOCATION))
                    && Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(perms.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                // All Permissions Granted
                getLocation();
            } else {
                // Permission Denied
                Toast.makeText(this, "Location permission is a must", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On skins 0, 1, 2, 3 and 5 the active-connection count is refreshed from the server on
        // every resume.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5){
            updateUserConnections();
        }

        // The last event message shown is kept in the "message" preference. A dialog appears only
        // when Utils.securityInfo.message differs from it. The new text is stored before the
        // dialog opens, so each distinct message is shown once.
        if (!Utils.getSharePreferenceValue(MainActivity.this, "message", "").equals(Utils.securityInfo.message)){
            Utils.setSharePreferenceValue(MainActivity.this, "message", Utils.securityInfo.message);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Event");
            builder.setMessage(Utils.securityInfo.message);
            builder.setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pbutton.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER ;
            pbutton.setLayoutParams(layoutParams);
        }
    }

    // get focus interface
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus enlarges the control in a way that depends on its type, and losing focus
        // undoes it. Skin 5 keeps LinearLayout tiles at normal size by resetting their scale to 1
        // and leaving their weight alone.
        if(hasFocus) {
            if (view instanceof ImageView) {
                // Icons grow to 150% over 200 ms.
                view.animate().scaleX(1.5f).scaleY(1.5f).setDuration(200).start();
            } else if (view instanceof LinearLayout) {
                // Tile rows stretch vertically at once. Except on skin 5 they also take weight 1.3
                // against the others' 1.0, so the focused tile gets a larger share of its parent.
                // Example: among five tiles it gets 1.3/5.3, about 24.5%, instead of 20%.
                view.animate().scaleY(1.3f).setDuration(0).start();
                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5){
                    l.weight = 1.3f;
                }
                view.setLayoutParams(l);
                // Each tile's inner RelativeLayout and label are widened along with it. llLive and
                // the other tile rows are bound only on skins 0, 1, 2 and 5, so these comparisons
                // match nothing on other skins.
                if (view == llLive) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlLive.animate().scaleX(1.3f).setDuration(0).start();
                        tvLive.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlLive.animate().scaleX(1f).setDuration(0).start();
                        tvLive.animate().scaleX(1f).setDuration(0).start();
                    }
                }
                if (view == llMovies) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlMovies.animate().scaleX(1.3f).setDuration(0).start();
                        tvMovies.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlMovies.animate().scaleX(1f).setDuration(0).start();
                        tvMovies.animate().scaleX(1f).setDuration(0).start();
                    }
                }
                if (view == llSeries) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlSeries.animate().scaleX(1.3f).setDuration(0).start();
                        tvSeries.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlSeries.animate().scaleX(1f).setDuration(0).start();
                        tvSeries.animate().scaleX(1f).setDuration(0).start();
                    }
                }
                if (view == llCatchup) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlCatchup.animate().scaleX(1.3f).setDuration(0).start();
                        tvCatchup.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlCatchup.animate().scaleX(1f).setDuration(0).start();
                        tvCatchup.animate().scaleX(1f).setDuration(0).start();
                    }
                }
                if (view == llClear) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlClear.animate().scaleX(1.3f).setDuration(0).start();
                        tvClear.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlClear.animate().scaleX(1f).setDuration(0).start();
                        tvClear.animate().scaleX(1f).setDuration(0).start();
                    }
                }
                if (view == llSettings) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlSettings.animate().scaleX(1.3f).setDuration(0).start();
                        tvSettings.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlSettings.animate().scaleX(1f).setDuration(0).start();
                        tvSettings.animate().scaleX(1f).setDuration(0).start();
                    }
                }
                if (view == llLogout) {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                        rlLogout.animate().scaleX(1.3f).setDuration(0).start();
                        tvLogout.animate().scaleX(1.3f).setDuration(0).start();
                    }else {
                        view.animate().scaleY(1f).setDuration(0).start();
                        rlLogout.animate().scaleX(1f).setDuration(0).start();
                        tvLogout.animate().scaleX(1f).setDuration(0).start();
                    }
                }
            }else if(view instanceof TextView) {
                // Text menu items get focus listeners only on skin 3. There they switch to the
                // font_40sp dimension and the accent colour.
                if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                    ((TextView) view).setTextSize(getResources().getDimensionPixelSize(R.dimen.font_40sp));
                    ((TextView) view).setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }else {
                // Other focusable views, such as the RelativeLayout tiles, grow by 3% over 200 ms,
                // except on skin 5.
                if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5){
                    view.animate().scaleX(1.03f).scaleY(1.03f).setDuration(200).start();
                }
            }
        }else {
            if (view instanceof LinearLayout) {
                // Scale is reset for every skin. The weight goes back to 1.0 only where the focus
                // branch raised it.
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0).start();
                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)view.getLayoutParams();
                if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 5) {
                    l.weight = 1.0f;
                }
                view.setLayoutParams(l);
                if (view == llLive) {
                    rlLive.animate().scaleX(1.0f).setDuration(0).start();
                    tvLive.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llMovies) {
                    rlMovies.animate().scaleX(1.0f).setDuration(0).start();
                    tvMovies.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llSeries) {
                    rlSeries.animate().scaleX(1.0f).setDuration(0).start();
                    tvSeries.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llCatchup) {
                    rlCatchup.animate().scaleX(1.0f).setDuration(0).start();
                    tvCatchup.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llClear) {
                    rlClear.animate().scaleX(1.0f).setDuration(0).start();
                    tvClear.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llSettings) {
                    rlSettings.animate().scaleX(1.0f).setDuration(0).start();
                    tvSettings.animate().scaleX(1.0f).setDuration(0).start();
                }
                if (view == llLogout) {
                    rlLogout.animate().scaleX(1.0f).setDuration(0).start();
                    tvLogout.animate().scaleX(1.0f).setDuration(0).start();
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTextSize(getResources().getDimensionPixelSize(R.dimen.font_20sp));
                ((TextView) view).setTextColor(getResources().getColor(android.R.color.white));
            } else {
                // Remaining views shrink back to normal size over the same 200 ms used when they
                // grew.
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        }
    }

    // click interface
    @Override
    public void onClick(View view) {
        // Live TV opens a screen chosen by skin: 5 and 1 open LiveDigitalActivity, 2 and 3 open
        // LiveRetroActivity, and 0 or any other value opens LiveActivity. The tile, its inner
        // layout and its label all lead to the same screen.
        if (view == rlLive || view == llLive || view == tvLive) {
            startActivity(Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5 ? new Intent(MainActivity.this, LiveDigitalActivity.class) : Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3 ? new Intent(MainActivity.this, LiveRetroActivity.class) : Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 ? new Intent(MainActivity.this, LiveRetroActivity.class) : Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 ? new Intent(MainActivity.this, LiveDigitalActivity.class) : Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 ? new Intent(MainActivity.this, LiveDigitalActivity.class): new Intent(MainActivity.this, LiveActivity.class));
        } else if (view == rlMovies || view == llMovies || view == tvMovies) {
            startActivity(new Intent(MainActivity.this, MoviesActivity.class));
        } else if (view == rlSeries || view == llSeries || view == tvSeries) {
            startActivity(new Intent(MainActivity.this, SeriesActivity.class));
        } else if (view == rlRadios) {
            // radios have no screen
        } else if (view == rlCatchup || view == llCatchup || view == tvCatchup) {
            // Catch-up opens CatchUpTvActivity2 whatever the skin.
            startActivity(Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3?new Intent(MainActivity.this, CatchUpTvActivity2.class):new Intent(MainActivity.this, CatchUpTvActivity2.class));
        } else if (view == rlClear || view == llClear || view == tvClear) {
            // Clear empties the four cached category lists and restarts the whole chain from live
            // categories. The movie map, series map and channel data are cleared by the later
            // steps of that chain as each one starts.
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            AppConstants.MOVIE_CATEGORY_LIST.clear();
            AppConstants.SERIES_CATEGORY_LIST.clear();
            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
            clearuseragent();
            getLiveCategory();
        } else if (view == ivNotification) {
            startActivity(new Intent(MainActivity.this, NotificationActivity.class));
        } else if (view == ivAccount) {
            startActivity(new Intent(MainActivity.this, AccountActivity.class));
        } else if (view == ivSettings || view == rlSettings || view == llSettings || view == tvSettings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (view == ivSwitchUser || view == rlLogout || view == llLogout || view == tvLogout) {
            // Finishing this activity means Back from the user-switch screen does not return to
            // the previous account's home screen.
            Intent intent = new Intent(MainActivity.this, SwitchUserActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // save favorites and parental lists, stop location updates
    @Override
    protected void onPause() {
        // The three favourite lists and three parental lists are written to preferences on every
        // pause. Changes made while this screen was in use are therefore persisted whenever it
        // leaves the foreground.
        super.onPause();
        Utils.setSharePreferenceValue(MainActivity.this, AppConstants.FAVORITE_CHANNEL);
        Utils.setSharePreferenceValue(MainActivity.this, AppConstants.FAVORITE_MOVIE);
        Utils.setSharePreferenceValue(MainActivity.this, AppConstants.FAVORITE_SERIES);

        Utils.setSharePreferenceValue(MainActivity.this, AppConstants.LIVE_PARENTAL);
        Utils.setSharePreferenceValue(MainActivity.this, AppConstants.MOVIE_PARENTAL);
        Utils.setSharePreferenceValue(MainActivity.this, AppConstants.SERIES_PARENTAL);

        // Location updates stop while the screen is paused.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both runnables re-post themselves, so removing them here is what stops the periodic work
        // and releases their references to this activity.
        handlerReminder.removeCallbacks(runnableReminder);
        m_timeHandler.removeCallbacks(runnableUpdateTime);
    }

    // define interface
    private void initControl() {
        // Skin 3 binds the text menu items plus the loading, weather and info views. Every other
        // skin binds the RelativeLayout tiles. Fields not bound for the current skin remain null.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3) {
            rlLive = (RelativeLayout) findViewById(R.id.ID_RL_LIVE_TV);
            rlMovies = (RelativeLayout) findViewById(R.id.ID_RL_MOVIES);
            rlSeries = (RelativeLayout) findViewById(R.id.ID_RL_SERIES);
            rlCatchup = (RelativeLayout) findViewById(R.id.ID_RL_CATCH_UP);
            rlClear = (RelativeLayout) findViewById(R.id.ID_RL_CLEAR);
        }else {
            llTopBar = (LinearLayout)findViewById(R.id.ID_LL_TOP_BAR);
            llMain = (LinearLayout)findViewById(R.id.ID_LL_MAIN);
            llLoadingLayout = (LinearLayout)findViewById(R.id.ID_LL_LOADING);
            tvCurrentDay = (TextView)findViewById(R.id.ID_TEXT_DAY);
            tvCity = (TextView) findViewById(R.id.ID_TEXT_CITY);
            tvTemperature = (TextView) findViewById(R.id.ID_TEXT_TEMPERATURE);
            tvWeather = (TextView) findViewById(R.id.ID_TEXT_WEATHER);
            ivWeather = (ImageView) findViewById(R.id.ID_IMG_WEATHER);
            tvExistingConnection = (TextView)findViewById(R.id.ID_TEXT_EXISTING_CONNECTIONS);
            tvLive = (TextView) findViewById(R.id.ID_TEXT_LIVE_TV);
            tvMovies = (TextView) findViewById(R.id.ID_TEXT_MOVIES);
            tvSeries = (TextView) findViewById(R.id.ID_TEXT_SERIES);
            tvCatchup = (TextView) findViewById(R.id.ID_TEXT_CATCH_UP);
            tvClear = (TextView) findViewById(R.id.ID_TEXT_CLEAR);
            tvSettings = (TextView) findViewById(R.id.ID_TEXT_SETTINGS);
            tvLogout = (TextView) findViewById(R.id.ID_TEXT_LOGOUT);
        }
        // Skins 0, 1, 2 and 5 also bind the top bar, loading panel, weather and connection views,
        // and the LinearLayout tile rows. The remaining skins other than 3 bind the radio tile,
        // the icon row and the username label instead.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5){
            llTopBar = (LinearLayout)findViewById(R.id.ID_LL_TOP_BAR);
            llMain = (LinearLayout)findViewById(R.id.ID_LL_MAIN);
            llLoadingLayout = (LinearLayout)findViewById(R.id.ID_LL_LOADING);
            rlSettings = (RelativeLayout) findViewById(R.id.ID_RL_SETTINGS);
            rlLogout = (RelativeLayout) findViewById(R.id.ID_RL_LOG_OUT);
            tvCurrentDay = (TextView)findViewById(R.id.ID_TEXT_DAY);
            tvCity = (TextView) findViewById(R.id.ID_TEXT_CITY);
            tvTemperature = (TextView) findViewById(R.id.ID_TEXT_TEMPERATURE);
            tvWeather = (TextView) findViewById(R.id.ID_TEXT_WEATHER);
            ivWeather = (ImageView) findViewById(R.id.ID_IMG_WEATHER);
            tvExistingConnection = (TextView)findViewById(R.id.ID_TEXT_EXISTING_CONNECTIONS);
            llLive = (LinearLayout)findViewById(R.id.ID_LL_LIVE_TV);
            llMovies = (LinearLayout)findViewById(R.id.ID_LL_MOVIES);
            llSeries = (LinearLayout)findViewById(R.id.ID_LL_SERIES);
            llCatchup = (LinearLayout)findViewById(R.id.ID_LL_CATCH_UP);
            llClear = (LinearLayout)findViewById(R.id.ID_LL_CLEAR);
            llSettings = (LinearLayout)findViewById(R.id.ID_LL_SETTINGS);
            llLogout = (LinearLayout)findViewById(R.id.ID_LL_LOGOUT);
            tvLive = (TextView) findViewById(R.id.ID_TEXT_LIVE_TV);
            tvMovies = (TextView) findViewById(R.id.ID_TEXT_MOVIES);
            tvSeries = (TextView) findViewById(R.id.ID_TEXT_SERIES);
            tvCatchup = (TextView) findViewById(R.id.ID_TEXT_CATCH_UP);
            tvClear = (TextView) findViewById(R.id.ID_TEXT_CLEAR);
            tvSettings = (TextView) findViewById(R.id.ID_TEXT_SETTINGS);
            tvLogout = (TextView) findViewById(R.id.ID_TEXT_LOGOUT);

        }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3) {
            rlRadios = (RelativeLayout) findViewById(R.id.ID_RL_RADIOS);
            ivNotification = (ImageView) findViewById(R.id.ID_IMG_NOTIFICATION);
            ivAccount = (ImageView) findViewById(R.id.ID_IMG_ACCOUNT);
            ivSettings = (ImageView) findViewById(R.id.ID_IMG_SETTINGS);
            ivSwitchUser = (ImageView) findViewById(R.id.ID_IMG_SWITCH_USER);
            tvUserName = (TextView) findViewById(R.id.ID_TEXT_USER);
        }

        // These three views are bound for every skin and used without null checks in onCreate and
        // setTimeInfo. Every layout must therefore contain these ids.
        tvCurrentTime = (TextView) findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = (TextView) findViewById(R.id.ID_TEXT_DATE);
        tvExpireDate = (TextView)findViewById(R.id.ID_TEXT_EXPIRATION_DATE);
    }

    // get current location interface
    private void getLocation() {
        // Registers this activity with the first enabled provider other than the passive one, at a
        // 400 ms interval and 1 m distance, and stores its name. The starting position comes from
        // the network provider's last known fix, whichever provider was registered.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        Location location = null;
        for (String name: providers) {
            if (name.equals(LocationManager.PASSIVE_PROVIDER))
                continue;
            if (locationManager.isProviderEnabled(name)) {
                locationManager.requestLocationUpdates(name, 400, 1, this);
                provider = name;
                if (locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    break;
                }
            }
        }
        // With a cached fix, weather loads at once through onLocationChanged. Without one the
        // weather panel is hidden. Later fixes from the registered provider still arrive through
        // onLocationChanged.
        if (location != null) {
            Log.e("Location", location.toString());
            onLocationChanged(location);
        } else {
            Log.e("Location", "Get Location failed.");
            LinearLayout weatherLayout = (LinearLayout) findViewById(R.id.ID_LL_WEATHER);
            if (weatherLayout != null) {
                weatherLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    // match event listener interface
    private void setEventListener() {
        // Focus listeners are attached only when Utils.checkIsTelevision returns true. The click
        // listeners further down are attached on every device.
        if (Utils.checkIsTelevision(this)) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3){
                rlLive.setOnFocusChangeListener(this);
                rlMovies.setOnFocusChangeListener(this);
                rlSeries.setOnFocusChangeListener(this);
                rlCatchup.setOnFocusChangeListener(this);
                rlClear.setOnFocusChangeListener(this);
            }else {
                tvLive.setOnFocusChangeListener(this);
                tvMovies.setOnFocusChangeListener(this);
                tvSeries.setOnFocusChangeListener(this);
                tvCatchup.setOnFocusChangeListener(this);
                tvClear.setOnFocusChangeListener(this);
                tvSettings.setOnFocusChangeListener(this);
                tvLogout.setOnFocusChangeListener(this);
            }
            // The groups here mirror initControl: only fields bound for the current skin get
            // listeners, because the others are null.
            if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
                rlSettings.setOnFocusChangeListener(this);
                rlLogout.setOnFocusChangeListener(this);
                // Only skins 2 and 5 register the LinearLayout tile rows. On skins 0 and 1 the
                // RelativeLayout tiles alone take focus and clicks.
                if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
                    llLive.setOnFocusChangeListener(this);
                    llMovies.setOnFocusChangeListener(this);
                    llSeries.setOnFocusChangeListener(this);
                    llCatchup.setOnFocusChangeListener(this);
                    llClear.setOnFocusChangeListener(this);
                    llSettings.setOnFocusChangeListener(this);
                    llLogout.setOnFocusChangeListener(this);
                }
            }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3){
                rlRadios.setOnFocusChangeListener(this);
                ivNotification.setOnFocusChangeListener(this);
                ivAccount.setOnFocusChangeListener(this);
                ivSettings.setOnFocusChangeListener(this);
                ivSwitchUser.setOnFocusChangeListener(this);
            }
        }
        // Click wiring follows the same skin split as the focus wiring above: RelativeLayout tiles
        // for all skins but 3, and text items for skin 3.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3) {
            rlLive.setOnClickListener(this);
            rlMovies.setOnClickListener(this);
            rlSeries.setOnClickListener(this);
            rlCatchup.setOnClickListener(this);
            rlClear.setOnClickListener(this);
        }else {
            tvLive.setOnClickListener(this);
            tvMovies.setOnClickListener(this);
            tvSeries.setOnClickListener(this);
            tvCatchup.setOnClickListener(this);
            tvClear.setOnClickListener(this);
            tvSettings.setOnClickListener(this);
            tvLogout.setOnClickListener(this);
        }
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
            rlSettings.setOnClickListener(this);
            rlLogout.setOnClickListener(this);
            if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
                llLive.setOnClickListener(this);
                llMovies.setOnClickListener(this);
                llSeries.setOnClickListener(this);
                llCatchup.setOnClickListener(this);
                llClear.setOnClickListener(this);
                llSettings.setOnClickListener(this);
                llLogout.setOnClickListener(this);
            }
        }else if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) != 3){
            rlRadios.setOnClickListener(this);
            ivNotification.setOnClickListener(this);
            ivAccount.setOnClickListener(this);
            ivSettings.setOnClickListener(this);
            ivSwitchUser.setOnClickListener(this);
        }
    }

    // set time info interface
    private void setTimeInfo() {
        // Chooses the pattern from the "is_time_format_24" preference, stored as text and
        // defaulting to "false". Boolean.parseBoolean treats anything other than "true" in any
        // case as false. Example: 14:05 shows as 2:05 PM in 12-hour mode.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        boolean is24 = Boolean.parseBoolean(Utils.getSharePreferenceValue(MainActivity.this, "is_time_format_24", String.valueOf(false)));
        if (is24) {
            df = new SimpleDateFormat("HH:mm a");
        } else {
            df = new SimpleDateFormat("h:mm a");
        }
        String formattedDate = df.format(c.getTime());
        tvCurrentTime.setText(formattedDate);
    }

    // weather download interface
    @Override
    public void onWeatherDownloadComplete(WeatherData data, WeatherDownloader.Mode mode) {
        // Results without at least one weather entry are ignored, and the first entry alone drives
        // the icon and description.
        if (data != null && data.getWeather() != null && data.getWeather().length != 0) {
            String cloud = data.getWeather()[0].getMain();
            String description = data.getWeather()[0].getDescription();
            double kel = Double.parseDouble(data.getMain().getTemp());
            // Convert Kelvin to Fahrenheit
            double far = (9 * (kel - 273.15) / 5 + 32);
            // Rounds to two decimals by scaling by 100. Example: 293.15 K gives 9 × 20 / 5 + 32 =
            // 68.0 °F, and 300 K gives 80.33 °F.
            far = Math.round(far * 100) / 100.0;
            Log.e("main", cloud);
            // The cloud icon is the default for any condition not listed below. The comparisons
            // are exact and case-sensitive.
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud);
            if (cloud.compareTo("Sun") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sunny);
            } else if (cloud.compareTo("Clear") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.clear);
            } else if (cloud.compareTo("Rain") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.rain);
            } else if (cloud.compareTo("Drizzle") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.drizzle);
            } else if (cloud.compareTo("Snow") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.snow_squalls);
            } else if (cloud.compareTo("Wind") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.windy);
            } else if (cloud.compareTo("Thunderstorm") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.thunderstorms_isolated_showers);
            } else if (cloud.compareTo("Clouds") == 0 || cloud.compareTo("Mist") == 0 || cloud.compareTo("Haze") == 0 || cloud.compareTo("Smoke") == 0 || cloud.compareTo("Fog") == 0) {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud);
            }
            // The double prints with at least one decimal, so the label reads like "68.0°F".
            tvTemperature.setText(far + "\u00B0F");
            tvWeather.setText(description);
            ivWeather.setImageBitmap(bitmap);
        }
    }

    /**
     * A failed download leaves the labels blank, as loadWeatherData set them.
     */
    @Override
    public void onWeatherDownloadFailed(Exception e) {
    }

    // update weather info interface
    private void loadWeatherData(String cityName) {
        // The label shows the locality as received; only the copy sent to the weather service is
        // cleaned.
        tvCity.setText(cityName);
        tvTemperature.setText("");
        tvWeather.setText("");

        // Strips the "_City" and " Shi" suffixes and turns underscores into spaces. Example:
        // "Port_Town_City" becomes "Port_Town", then "Port Town".
        cityName = cityName.replace("_City", "").replace(" Shi", "").replace("_", " ");
        // This activity is passed as the download listener, so the result comes back through
        // onWeatherDownloadComplete or onWeatherDownloadFailed.
        mWeatherDownloader = new WeatherDownloader(this, WeatherDownloader.Mode.CITYNAME);
        mWeatherDownloader.getCurrentWeatherData(getResources().getString(R.string.weather_api_key), cityName);
    }

    // update user connections interface
    private void updateUserConnections() {
        // Logs in again with the stored username, password and server URL to read the current
        // connection count. An auth of "0" keeps the previous count, and parse or network errors
        // are ignored.
        XtreamAPI.loginUser(Utils.getSharePreferenceValue(MainActivity.this, "username", ""), Utils.getSharePreferenceValue(MainActivity.this, "password", ""), Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url)), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Utils.userInfo.auth = jsonObject.getJSONObject("user_info").getString("auth");
                    if (!Utils.userInfo.auth.equalsIgnoreCase("0")) {
                        Utils.userInfo.active_cons = jsonObject.getJSONObject("user_info").getString("active_cons");
                        // tvExistingConnection is bound on skins 0, 1, 2, 3 and 5, which are the
                        // skins that call this from onResume.
                        tvExistingConnection.setText(Utils.userInfo.active_cons);
                    }
                } catch (JSONException ex) {
                    Log.e("error", ex.toString());
                }
            }
            @Override
            public void onError(Object result) {
            }
        });
    }

    /**
     * Swaps the top bar and main menu for the loading panel and back, on skins 0, 1, 2, 3 and 5
     * where those panels are bound; on other skins the call does nothing. Hiding the panel also
     * runs checkMainMenu, so each finished step of the load chain updates which menu entries are
     * offered.
     */
    private void setVisibleLoading(boolean visible) {
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
            if (visible) {
                llTopBar.setVisibility(View.GONE);
                llMain.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                llTopBar.setVisibility(View.VISIBLE);
                llMain.setVisibility(View.VISIBLE);
                llLoadingLayout.setVisibility(View.GONE);
            }
            if (!visible){
                checkMainMenu();
            }
        }
    }

    /**
     * Offers Movies, Series and Catch-up only when the cached data supports them. Movies needs at
     * least 4 categories and 3 map entries; the chain always adds three synthetic categories and
     * the "-1" and "-2" lists, so both tests mean at least one real category with movies. Series
     * needs 3 categories, two of them synthetic, and a non-empty map.
     */
    private void checkMainMenu() {
        // On skin 3 unavailable text entries are set to GONE, so the remaining entries close up.
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3) {
            if (AppConstants.MOVIE_CATEGORY_LIST.size() >= 4 && AppConstants.MOVIE_MAP.size() >= 3) {
                tvMovies.setVisibility(View.VISIBLE);
            } else {
                tvMovies.setVisibility(View.GONE);
            }
            if (AppConstants.SERIES_CATEGORY_LIST.size() >= 3 && !AppConstants.SERIES_MAP.isEmpty()) {
                tvSeries.setVisibility(View.VISIBLE);
            } else {
                tvSeries.setVisibility(View.GONE);
            }
            // Catch-up is offered only when at least one channel had tv_archive "1" in the last
            // stream load.
            if (AppConstants.EPG_CATCH_UP_DATA.isEmpty()) {
                tvCatchup.setVisibility(View.GONE);
            } else {
                tvCatchup.setVisibility(View.VISIBLE);
            }
        }
        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 1 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5) {
            // Skin 5 keeps the tiles in place but disables them and dims them to 60% opacity.
            // Skins 0, 1 and 2 remove unavailable tiles from the layout.
            if ((Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 5)) {
                if (AppConstants.MOVIE_CATEGORY_LIST.size() >= 4 && AppConstants.MOVIE_MAP.size() >= 3) {
                    llMovies.setEnabled(true);
                    llMovies.setAlpha(1f);
                } else {
                    llMovies.setEnabled(false);
                    llMovies.setAlpha(0.6f);
                }
                if (AppConstants.SERIES_CATEGORY_LIST.size() >= 3 && !AppConstants.SERIES_MAP.isEmpty()) {
                    llSeries.setEnabled(true);
                    llSeries.setAlpha(1f);
                } else {
                    llSeries.setEnabled(false);
                    llSeries.setAlpha(0.6f);
                }
                if (AppConstants.EPG_CATCH_UP_DATA.isEmpty()) {
                    llCatchup.setEnabled(false);
                    llCatchup.setAlpha(0.6f);
                } else {
                    llCatchup.setEnabled(true);
                    llCatchup.setAlpha(1f);
                }
            }else {
                if (AppConstants.MOVIE_CATEGORY_LIST.size() >= 4 && AppConstants.MOVIE_MAP.size() >= 3) {
                    llMovies.setVisibility(View.VISIBLE);
                } else {
                    llMovies.setVisibility(View.GONE);
                }
                if (AppConstants.SERIES_CATEGORY_LIST.size() >= 3 && !AppConstants.SERIES_MAP.isEmpty()) {
                    llSeries.setVisibility(View.VISIBLE);
                } else {
                    llSeries.setVisibility(View.GONE);
                }
                if (AppConstants.EPG_CATCH_UP_DATA.isEmpty()) {
                    llCatchup.setVisibility(View.GONE);
                } else {
                    llCatchup.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // load live category from api interface
    private void getLiveCategory() {
        // Starts the load chain. clearuseragent runs asynchronously, so the server_url read below
        // is whatever is stored now, not a value its response may write later.
        clearuseragent();

        setVisibleLoading(true);

        // Clearing before the request leaves other screens with an empty live category list until
        // the response is parsed.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        XtreamAPI.getLiveCategory(Utils.getSharePreferenceValue(MainActivity.this, "username", ""), Utils.getSharePreferenceValue(MainActivity.this, "password", ""), Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url)), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray arr = new JSONArray(result);
                    for(int i = 0 ; i < arr.length() ; i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();
                        // Missing fields fall back to empty text and parent -1 instead of failing
                        // the list. The movie and series parsers use getString and fail on any
                        // missing field.
                        categoryItem.category_id = obj.has("category_id") ? obj.getString("category_id") : "";
                        categoryItem.category_name = obj.has("category_name") ? obj.getString("category_name") : "";
                        categoryItem.parent_id = obj.has("parent_id") ? obj.getInt("parent_id") : -1;
                        // Categories whose id is in the live parental list are marked locked.
                        if (AppConstants.LIVE_PARENTAL.values.contains(categoryItem.category_id)) {
                            categoryItem.locked = true;
                        }
                        AppConstants.CHANNEL_CATEGORY_LIST.add(categoryItem);
                    }

                    CategoryItem favoriteCategory = new CategoryItem();
                    favoriteCategory.category_id = "-1";
                    favoriteCategory.category_name = MainActivity.this.getString(R.string.favorite_category);
                    favoriteCategory.parent_id = -1;
                    // Both synthetic entries are inserted at index 0. The final order is All
                    // channels ("0"), Favourites ("-1"), then the server's categories in response
                    // order.
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, favoriteCategory);

                    CategoryItem category = new CategoryItem();
                    category.category_id = "0";
                    category.category_name = MainActivity.this.getString(R.string.all_channels);
                    category.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, category);

                    // Hiding the panel here also refreshes the menu through checkMainMenu before
                    // the next step shows the panel again.
                    setVisibleLoading(false);

                    // Only skin 3 without Utils.bIsFireStick loads the full guide first. Every
                    // other case goes straight to the stream list, and EPG_MAP keeps whatever it
                    // already held.
                    if (Utils.bIsFireStick){
                        getChannelData();
                    }else{
                        if (Integer.parseInt(Utils.getSharePreferenceValue(MainActivity.this, "current_skin_index", "5")) == 3) {
                            getAllEpgData();
                        }else{
                            getChannelData();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response ends the chain here, and no later step runs.
                    Log.e("Response Error", result);
                    setVisibleLoading(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                // A network failure also ends the chain, with the menu shown again.
                Log.e("Server Error", result.toString());
                setVisibleLoading(false);
            }
        });
    }

    // load every channels Epg info from api interface
    private void getAllEpgData() {
        // Downloads the guide document, builds AppConstants.EPG_MAP from it, then hands over to
        // getChannelData. Parsing runs on a plain background thread, and only UI changes are
        // posted back with runOnUiThread.
        final String username = Utils.getSharePreferenceValue(MainActivity.this, "username", "");
        final String password = Utils.getSharePreferenceValue(MainActivity.this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);
        // The map is emptied before the request, so stream merging never sees entries from an
        // earlier guide once this step starts.
        AppConstants.EPG_MAP.clear();
        XtreamAPI.getAllEpgData(username, password, server_url, MainActivity.this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Parsing runs on a new thread so the main thread is not blocked. EPG_MAP and the
                // shared date bounds are written from this thread.
                new Thread(() -> {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        try {
                            // keep the parser from resolving external entities
                            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException ignored) {
                            // parser does not support these features
                        }
                        DocumentBuilder dBuilder;
                        Document doc = null;

                        try {
                            dBuilder = dbFactory.newDocumentBuilder();
                            doc = dBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));

                            // normalize merges adjacent text nodes, so getTextContent returns
                            // whole names and titles.
                            doc.getDocumentElement().normalize();

                            // First pass: each channel element becomes a ChannelItem keyed by its
                            // id attribute. Only elements with child nodes are stored, so a bare
                            // channel element is dropped and its programmes are skipped later.
                            NodeList nList = doc.getElementsByTagName("channel");

                            for (int temp = 0; temp < nList.getLength(); temp++) {

                                Node nNode = nList.item(temp);


                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                                    Element eElement = (Element) nNode;
                                    ChannelItem channelItem = new ChannelItem();
                                    channelItem.m_sEPGChannelID = eElement.getAttribute("id");

                                    if (eElement.hasChildNodes()) {
                                        NodeList nodeNameList = eElement.getElementsByTagName("display-name");
                                        if (nodeNameList != null && nodeNameList.getLength() > 0) {
                                            channelItem.m_sTvName = nodeNameList.item(0).getTextContent();
                                        }
                                        NodeList nodeIcoList = eElement.getElementsByTagName("icon");
                                        if (nodeIcoList != null && nodeIcoList.getLength() > 0) {
                                            // getElementsByTagName searches all descendants, and
                                            // the first icon element's src attribute becomes the
                                            // stream icon.
                                            channelItem.m_sStreamIcon = ((Element) eElement.getElementsByTagName("icon").item(0)).getAttribute("src");
                                        }
                                        // A repeated channel id replaces the earlier ChannelItem
                                        // in the map.
                                        AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                    }
                                }
                            }

                            // Second pass: each programme is attached to its channel after its
                            // times are parsed.
                            nList = doc.getElementsByTagName("programme");

                            for (int temp = 0; temp < nList.getLength(); temp++) {
                                Node nNode = nList.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    ItemTopic programInfo = new ItemTopic();
                                    programInfo.m_sChannelID = eElement.getAttribute("channel");
                                    // Reads the title and description elements; a missing one
                                    // leaves that field unset.
                                    NodeList titleList = eElement.getElementsByTagName("title");
                                    if (titleList.getLength() > 0) {
                                        programInfo.m_sTitle = titleList.item(0).getTextContent();
                                    }
                                    NodeList descList = eElement.getElementsByTagName("desc");
                                    if (descList.getLength() > 0) {
                                        programInfo.m_sDescription = descList.item(0).getTextContent();
                                    }
                                    // Each start and stop attribute goes through
                                    // DateUtil.UTCStringToLocalString, and the result is parsed
                                    // with this pattern. A parse failure leaves the dates null,
                                    // which excludes the programme below.
                                    String pattern = "yyyyMMddHHmmss Z";
                                    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                                    try {
                                        programInfo.m_dateTopicStart = simpleDateFormat.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("start")));
                                        programInfo.m_dateTopicEnd = simpleDateFormat.parse(DateUtil.UTCStringToLocalString(eElement.getAttribute("stop")));
                                        // EARLIEST_DATE and LATEST_DATE only widen here, to the
                                        // earliest start and latest stop across all channels.
                                        // getChannelData pads every channel's schedule out to this
                                        // span.
                                        if (AppConstants.EARLIEST_DATE.after(programInfo.m_dateTopicStart)) {
                                            AppConstants.EARLIEST_DATE.setTime(programInfo.m_dateTopicStart.getTime());
                                        }
                                        if (AppConstants.LATEST_DATE.before(programInfo.m_dateTopicEnd)) {
                                            AppConstants.LATEST_DATE.setTime(programInfo.m_dateTopicEnd.getTime());
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    ChannelItem selected_channel = AppConstants.EPG_MAP.get(programInfo.m_sChannelID);
                                    // A programme is kept only when its channel exists, both times
                                    // parsed, stop falls after start, and
                                    // m_arrItemTopic.duplicatedTimeRange reports no clash with
                                    // topics already added.
                                    if (selected_channel != null && programInfo.m_dateTopicStart != null && programInfo.m_dateTopicEnd != null && !programInfo.m_dateTopicEnd.equals(programInfo.m_dateTopicStart) && programInfo.m_dateTopicEnd.after(programInfo.m_dateTopicStart) && !selected_channel.m_arrItemTopic.duplicatedTimeRange(programInfo)) {
                                        selected_channel.m_arrItemTopic.add(programInfo);
                                    }
                                }
                            }
                            // On success the panel is hidden and getChannelData continues on the
                            // main thread.
                            MainActivity.this.runOnUiThread(() -> {
                                setVisibleLoading(false);
                                getChannelData();
                            });
                        } catch (Exception e) {
                            // Any failure, including malformed XML, hides the panel and ends the
                            // chain without loading channels.
                            MainActivity.this.runOnUiThread(() -> setVisibleLoading(false));
                            e.printStackTrace();
                        }
                }).start();
            }

            @Override
            public void onError(Object result) {
                setVisibleLoading(false);
            }
        });
    }

    // load channels from api interface
    private void getChannelData() {
        // Fetches every live stream, merges each one with its guide entry from EPG_MAP, and fills
        // schedule gaps with placeholder topics. It then sorts the channels by number and
        // continues with loadMoviesCategories. EPGDATA and EPG_CATCH_UP_DATA are cleared first, so
        // both stay empty until this step succeeds.
        final String username = Utils.getSharePreferenceValue(MainActivity.this, "username", "");
        final String password = Utils.getSharePreferenceValue(MainActivity.this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);

        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(username, password, server_url, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            String epg_channel_id = obj.has("epg_channel_id") ? obj.getString("epg_channel_id") : "";
                            // A missing, empty or "null" guide id becomes "" for the lookup. Such
                            // a stream gets a fresh ChannelItem unless EPG_MAP holds an entry
                            // under "".
                            if (epg_channel_id == null || epg_channel_id.isEmpty() || epg_channel_id.equalsIgnoreCase("null")) {
                                epg_channel_id = "";
                            }
                            ChannelItem channelItem = null;
                            // Three cases. With no guide entry, a fresh item is made. If the guide
                            // entry already has m_sTvNum set, which this method does to every
                            // entry it reuses, a copy is built with the copy constructor.
                            // Otherwise the guide entry itself is reused, carrying its parsed
                            // programmes into the channel list.
                            if (AppConstants.EPG_MAP.get(epg_channel_id) == null) {
                                channelItem = new ChannelItem();
                            } else if (AppConstants.EPG_MAP.get(epg_channel_id) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_channel_id)).m_sTvNum != null) {
                                channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epg_channel_id)));
                            } else {
                                channelItem = AppConstants.EPG_MAP.get(epg_channel_id);
                            }
                            channelItem.m_sTvName = obj.has("name") ? obj.getString("name") : "";
                            // The raw epg_channel_id is stored here, not the normalised lookup
                            // key.
                            channelItem.m_sEPGChannelID = obj.has("epg_channel_id") ? obj.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = obj.has("num") ? obj.getString("num") : "";
                            channelItem.m_sStreamType = obj.has("stream_type") ? obj.getString("stream_type") : "";
                            channelItem.m_sStreamID = obj.has("stream_id") ? obj.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = obj.has("stream_icon") ? obj.getString("stream_icon") : "";
                            channelItem.m_sAdded = obj.has("added") ? obj.getString("added") : "";
                            channelItem.m_sCategory_ID = obj.has("category_id") ? obj.getString("category_id") : "";
                            // Streams without a category are skipped: they are neither listed nor
                            // eligible for catch-up.
                            if (channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null")) {
                                continue;
                            }
                            channelItem.m_sCustomSID = obj.has("custom_sid") ? obj.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = obj.has("tv_archive") ? obj.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = obj.has("direct_source") ? obj.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = obj.has("tv_archive_duration") ? obj.getString("tv_archive_duration") : "";
                            AppConstants.EPGDATA.add(channelItem);

                            // Each programme receives this channel's number.
                            for (ItemTopic item : channelItem.m_arrItemTopic) {
                                item.m_sChannelNumber = channelItem.m_sTvNum;
                            }
                            // Only a tv_archive of exactly "1" puts the channel in the catch-up
                            // list that checkMainMenu tests.
                            if (channelItem.m_sTVArchive.equals("1")) {
                                AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                            }

                            // A channel with no programmes gets one placeholder with null start
                            // and end.
                            if (channelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "Program information not available";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(topic);
                            } else {
                                // Sorting by start time lets gaps be found between neighbours;
                                // TopicComparator reads m_dateTopicStart directly.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic topics = channelItem.m_arrItemTopic;
                                int index = 1;
                                // Wherever one topic ends before the next starts, a placeholder
                                // covering the gap is inserted and index skips past it. Example:
                                // 10:00–11:00 followed by 11:30–12:00 gains an 11:00–11:30
                                // placeholder. Touching or overlapping neighbours get none.
                                while (index < topics.size()) {
                                    if (!topics.get(index - 1).m_dateTopicEnd.equals(topics.get(index).m_dateTopicStart) && topics.get(index - 1).m_dateTopicEnd.before(topics.get(index).m_dateTopicStart)) {
                                        ItemTopic topic = new ItemTopic();
                                        topic.m_sTitle = "Program information not available";
                                        topic.m_dateTopicStart = new Date(topics.get(index - 1).m_dateTopicEnd.getTime());
                                        topic.m_dateTopicEnd = new Date(topics.get(index).m_dateTopicStart.getTime());
                                        topic.m_sChannelNumber = channelItem.m_sTvNum;
                                        topics.add(index, topic);
                                        index++;
                                    }
                                    index++;
                                }

                                // The front is padded from the shared EARLIEST_DATE up to the
                                // first start, so every channel's guide begins at the same time.
                                // Example: earliest 06:00 and first programme 08:00 give a
                                // 06:00–08:00 placeholder.
                                Date earliestStartTime = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (topics.get(0).m_dateTopicStart != null && topics.get(0).m_dateTopicStart.after(earliestStartTime)) {
                                    ItemTopic topic = new ItemTopic();
                                    topic.m_sTitle = "Program information not available";
                                    topic.m_dateTopicStart = new Date(earliestStartTime.getTime());
                                    topic.m_dateTopicEnd = new Date(topics.get(0).m_dateTopicStart.getTime());
                                    topic.m_sChannelNumber = channelItem.m_sTvNum;
                                    topics.add(0, topic);
                                }

                                // In the same way, the end is padded from the last stop up to
                                // LATEST_DATE.
                                Date latestEndTime = new Date(AppConstants.LATEST_DATE.getTime());
                                if (topics.get(0).m_dateTopicEnd != null && topics.get(topics.size() - 1).m_dateTopicEnd.before(latestEndTime)) {
                                    ItemTopic topic = new ItemTopic();
                                    topic.m_sTitle = "Program information not available";
                                    topic.m_dateTopicStart = new Date(topics.get(topics.size() - 1).m_dateTopicEnd.getTime());
                                    topic.m_dateTopicEnd = new Date(latestEndTime.getTime());
                                    topic.m_sChannelNumber = channelItem.m_sTvNum;
                                    topics.add(topic);
                                }
                            }
                        }
                        // ChannelComparator puts streams without a number first, then orders the
                        // rest numerically.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());

                        // Movie loading is handed back to the UI thread.
                        MainActivity.this.runOnUiThread(() -> MainActivity.this.loadMoviesCategories());
                    } catch (JSONException e) {
                        // Only JSON errors are caught here; they hide the panel and end the chain.
                        MainActivity.this.runOnUiThread(() -> setVisibleLoading(false));
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                setVisibleLoading(false);
            }
        });
    }

    // load movie category from api interface
    private void loadMoviesCategories() {
        // Rebuilds MOVIE_CATEGORY_LIST from the server. Each category must carry category_id,
        // category_name and parent_id. A single missing field throws JSONException, which discards
        // the response with a toast and ends the chain.
        AppConstants.MOVIE_CATEGORY_LIST.clear();

        final String username = Utils.getSharePreferenceValue(MainActivity.this, "username", "");
        final String password = Utils.getSharePreferenceValue(MainActivity.this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);

        XtreamAPI.getAllDemandCategories(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray arr = new JSONArray(result);
                    for(int i = 0 ; i < arr.length() ; i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.category_id = obj.getString("category_id");
                        categoryItem.category_name = obj.getString("category_name");
                        categoryItem.parent_id = obj.getInt("parent_id");
                        // Ids in the movie parental list are marked locked.
                        if (AppConstants.MOVIE_PARENTAL.values.contains(categoryItem.category_id)) {
                            categoryItem.locked = true;
                        }
                        AppConstants.MOVIE_CATEGORY_LIST.add(categoryItem);
                    }

                    // After three inserts at index 0 the order is all ("0"), favourites ("-1"),
                    // recent ("-2"), then the server categories.
                    CategoryItem recentMovie = new CategoryItem();
                    recentMovie.category_id = "-2";
                    recentMovie.category_name = MainActivity.this.getString(R.string.recently_category);
                    recentMovie.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, recentMovie);

                    CategoryItem favoriteMovie = new CategoryItem();
                    favoriteMovie.category_id = "-1";
                    favoriteMovie.category_name = MainActivity.this.getString(R.string.favorite_category);
                    favoriteMovie.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, favoriteMovie);

                    CategoryItem all_movie_category = new CategoryItem();
                    all_movie_category.category_id = "0";
                    all_movie_category.category_name = MainActivity.this.getString(R.string.all_series);
                    all_movie_category.parent_id = -1;
                    AppConstants.MOVIE_CATEGORY_LIST.add(0, all_movie_category);

                    setVisibleLoading(false);
                    // loadMovies runs only after the categories parsed successfully.
                    loadMovies();
                }catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(MainActivity.this.getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Object result) {
                setVisibleLoading(false);
                Toast.makeText(MainActivity.this.getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // load movies from api interface
    private void loadMovies() {
        final String username = Utils.getSharePreferenceValue(MainActivity.this, "username", "");
        final String password = Utils.getSharePreferenceValue(MainActivity.this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);

        // Groups movies by category id in MOVIE_MAP and fills the synthetic lists. The "-1" and
        // "-2" lists are created first, so both exist even for an empty response, and
        // checkMainMenu's threshold of 3 entries counts them.
        AppConstants.MOVIE_MAP.clear();
        XtreamAPI.getAllDemands(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (AppConstants.MOVIE_MAP.get("-1") == null) {
                        ArrayList<DemandItem> itemList = new ArrayList<DemandItem>();
                        AppConstants.MOVIE_MAP.put("-1", itemList);
                    }
                    if (AppConstants.MOVIE_MAP.get("-2") == null) {
                        ArrayList<DemandItem> itemList = new ArrayList<DemandItem>();
                        AppConstants.MOVIE_MAP.put("-2", itemList);
                    }
                    JSONArray arr = new JSONArray(result);
                    long current = Utils.CurrentTime().getTime();
                    // The response is walked from last to first, so each category's list holds its
                    // movies in reverse server order. Every field is required, and one missing
                    // field fails the whole response.
                    for (int i = arr.length() - 1; i >= 0; i--) {
                        JSONObject obj = arr.getJSONObject(i);
                        DemandItem item = new DemandItem();
                        item.num = obj.getInt("num");
                        item.name = obj.getString("name");
                        item.stream_type = obj.getString("stream_type");
                        item.stream_icon = obj.getString("stream_icon");
                        item.stream_id = obj.getString("stream_id");
                        item.rating = obj.getString("rating");
                        item.rating_5based = obj.getString("rating_5based");
                        item.added = obj.getString("added");
                        item.category_id = obj.getString("category_id");
                        item.container_extension = obj.getString("container_extension");
                        item.custom_sid = obj.getString("custom_sid");
                        item.direct_source = obj.getString("direct_source");
                        // The first movie seen for a category creates that category's list.
                        if (AppConstants.MOVIE_MAP.get(item.category_id) == null) {
                            ArrayList<DemandItem> itemList = new ArrayList<DemandItem>();
                            AppConstants.MOVIE_MAP.put(item.category_id, itemList);
                        }
                        Objects.requireNonNull(AppConstants.MOVIE_MAP.get(item.category_id)).add(item);
                        // added holds epoch seconds, and the age is compared with 2,592,000,000
                        // ms. Example: a movie added 10 days ago has an age of 864,000,000 and
                        // joins "-2"; at 45 days, 3,888,000,000, it does not. A non-numeric added
                        // value is logged, and the movie stays only in its own category.
                        try{
                            // added within the last 30 days
                            if(current - Long.parseLong(item.added) * 1000 < 2592000000L)
                                Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")).add(item);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Sorting by added ascending and then reversing puts the newest movie first.
                    // Every item in "-2" passed Long.parseLong(added) above, so the comparator's
                    // own parse succeeds.
                    Collections.sort(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")), new DemandItemComparator());
                    Collections.reverse(Objects.requireNonNull(AppConstants.MOVIE_MAP.get("-2")));

                    // Server categories with no movies are removed, while "0", "-1" and "-2" are
                    // kept. i is decremented after each removal because later entries shift down.
                    for (int i = 0; i < AppConstants.MOVIE_CATEGORY_LIST.size(); i++) {
                        CategoryItem item = AppConstants.MOVIE_CATEGORY_LIST.get(i);
                        if (!item.category_id.equalsIgnoreCase("0") && !item.category_id.equalsIgnoreCase("-1") && !item.category_id.equalsIgnoreCase("-2")) {
                            if (AppConstants.MOVIE_MAP.get(item.category_id) == null) {
                                AppConstants.MOVIE_CATEGORY_LIST.remove(item);
                                i--;
                            }
                        }
                    }

                    setVisibleLoading(false);

                    // The chain continues with the series categories.
                    loadSeriesCategory();
                }catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(MainActivity.this.getBaseContext(), "Response Data Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                setVisibleLoading(false);
                Toast.makeText(MainActivity.this.getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // load series category from api interface
    private void loadSeriesCategory() {
        // Adds the synthetic "ALL SERIES" ("0") and favourites ("-1") entries before the request,
        // then appends the server categories in response order. The list is not cleared here; the
        // Clear action in onClick empties it.
        setVisibleLoading(true);

        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("0", "ALL SERIES", 0, 0, false));
        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("-1", getString(R.string.favorite_category), 0, 0, false));
        XtreamAPI.getAllSeriresCategories(Utils.getSharePreferenceValue(MainActivity.this, "username", ""),
                Utils.getSharePreferenceValue(MainActivity.this, "password", ""),
                Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url)), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray arr = new JSONArray(result);
                    for(int i = 0 ; i < arr.length() ; i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.category_id = obj.getString("category_id");
                        categoryItem.category_name = obj.getString("category_name");
                        categoryItem.parent_id = obj.getInt("parent_id");
                        // Ids in the series parental list are marked locked.
                        if(AppConstants.SERIES_PARENTAL.values.contains(categoryItem.category_id)) {
                            categoryItem.locked = true;
                        }
                        AppConstants.SERIES_CATEGORY_LIST.add(categoryItem);
                    }

                    // The panel stays visible and the chain goes straight into loadSeries.
                    loadSeries();
                }catch (JSONException e) {
                    setVisibleLoading(false);
                    Toast.makeText(MainActivity.this.getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                setVisibleLoading(false);
                Toast.makeText(MainActivity.this.getBaseContext(), "Can not connect to Server!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // load series from api interface
    private void loadSeries() {
        final String username = Utils.getSharePreferenceValue(MainActivity.this, "username", "");
        final String password = Utils.getSharePreferenceValue(MainActivity.this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(MainActivity.this, "server_url", getString(R.string.base_url));

        setVisibleLoading(true);
        // SERIES_MAP is cleared before the request. Each series is grouped under its category id,
        // walking the response backwards so every list is in reverse server order.
        AppConstants.SERIES_MAP.clear();
        XtreamAPI.getAllSeries(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray arr = new JSONArray(result);
                    for(int i = arr.length() - 1 ; i >= 0 ; i--) {
                        JSONObject obj = arr.getJSONObject(i);
                        SeriesItem item = new SeriesItem();
                        item.num = obj.getInt("num");
                        item.name = obj.getString("name");
                        item.series_id = obj.getString("series_id");
                        item.cover = obj.getString("cover");
                        item.plot = obj.getString("plot");
                        item.cast = obj.getString("cast");
                        item.director = obj.getString("director");
                        item.genre = obj.getString("genre");
                        item.releaseDate = obj.getString("releaseDate");
                        item.lastModified = obj.getString("last_modified");
                        item.rating = obj.getString("rating");
                        item.rating_5based = obj.getString("rating_5based");
                        // backdrop_path may not be an array. In that case the error is logged and
                        // the series is kept with no backdrops, while any other missing field
                        // fails the whole response.
                        try {
                            JSONArray backDropArray = obj.getJSONArray("backdrop_path");
                            for (int j = 0; j < backDropArray.length(); j++) {
                                item.backDropPath.add(backDropArray.get(j).toString());
                            }
                        } catch(JSONException ex) {
                            Log.e("JsonError", obj.optString("backdrop_path"));
                        }
                        item.youtube_trailer = obj.getString("youtube_trailer");
                        item.episode_run_time = obj.getString("episode_run_time");
                        item.category_id = obj.getString("category_id");
                        if (AppConstants.SERIES_MAP.get(item.category_id) == null) {
                            ArrayList<SeriesItem> itemList = new ArrayList<SeriesItem>();
                            AppConstants.SERIES_MAP.put(item.category_id, itemList);
                        }
                        Objects.requireNonNull(AppConstants.SERIES_MAP.get(item.category_id)).add(item);
                    }
                    // Drops server categories that received no series, keeping "0" and "-1". i is
                    // decremented after each removal.
                    for (int i = 0; i < AppConstants.SERIES_CATEGORY_LIST.size(); i++) {
                        CategoryItem item = AppConstants.SERIES_CATEGORY_LIST.get(i);
                        if (!item.category_id.equalsIgnoreCase("0") && !item.category_id.equalsIgnoreCase("-1")) {
                            if (AppConstants.SERIES_MAP.get(item.category_id) == null) {
                                AppConstants.SERIES_CATEGORY_LIST.remove(item);
                                i--;
                            }
                        }
                    }

                    // This is the last step of the chain. Hiding the panel runs checkMainMenu with
                    // all data in place.
                    setVisibleLoading(false);
                }catch (JSONException e) {
                    Toast.makeText(MainActivity.this.getBaseContext(), "Response Error!", Toast.LENGTH_SHORT).show();
                    setVisibleLoading(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                setVisibleLoading(false);
                Toast.makeText(MainActivity.this.getBaseContext(), "Can not connect to Server", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // onLocationChangedListener
    @Override
    public void onLocationChanged(Location location) {

        Log.e("onLocationChanged", "Passed");
        // Reverse-geocodes the fix to at most one address and loads weather for its locality.
        // Geocoder throws IOException when the lookup fails. A null locality makes loadWeatherData
        // throw NullPointerException at replace. Both are logged, and the weather is not
        // requested.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                loadWeatherData(addresses.get(0).getLocality());
            }
        } catch (IOException ioException) {
            Log.e("error", ioException.toString());
        } catch (NullPointerException nullException) {
            Log.e("null error", nullException.toString());
        }

    }

    /**
     * Provider status changes do not affect this screen.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Orders movies by added timestamp, oldest first. Long.parseLong throws on non-numeric text,
     * so every item in the sorted list must have a numeric added value.
     */
    public static class DemandItemComparator implements Comparator<DemandItem> {
        @Override
        public int compare(DemandItem a, DemandItem b) {
            return Long.compare(Long.parseLong(a.added), Long.parseLong(b.added));
        }
    }

    /**
     * Orders topics by start time, earliest first. A topic with a null start throws
     * NullPointerException, so placeholders with null dates must not be sorted with it.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic a, ItemTopic b) {
            return Long.compare(a.m_dateTopicStart.getTime(), b.m_dateTopicStart.getTime());
        }
    }

    /**
     * Channels with an empty number sort before numbered ones. Numbers compare as integers, so "3"
     * comes before "12". Non-numeric text throws NumberFormatException.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        @Override
        public int compare(ChannelItem a, ChannelItem b) {
            if (a.m_sTvNum.isEmpty())
                return b.m_sTvNum.isEmpty() ? 0 : -1;
            if (b.m_sTvNum.isEmpty())
                return 1;
            return Integer.compare(Integer.parseInt(a.m_sTvNum), Integer.parseInt(b.m_sTvNum));
        }
    }

    /**
     * Fetches security options for the stored "security_code". When the token is "OK" in any case,
     * it replaces Utils.securityInfo and stores servers plus a trailing slash as the new
     * "server_url". Any other token keeps the previous info, and JSON or network errors are
     * ignored. The request is asynchronous, so code that runs right after the call still reads the
     * old server_url.
     */
    private void clearuseragent() {
        String securityCode = Utils.getSharePreferenceValue(MainActivity.this, "security_code", "");
        XtreamAPI.getSecurityOption(securityCode, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The code that was sent is written back on every successful response, whatever
                // the response contains.
                Utils.setSharePreferenceValue(MainActivity.this, "security_code", securityCode);
                try {
                    JSONObject obj = new JSONObject(result);
                    // optString returns an empty string for a missing key, so a response without a
                    // token fails the "OK" comparison.
                    if (obj.optString("token") != null && obj.optString("token").equalsIgnoreCase("OK")){
                        Utils.securityInfo = new SecurityInfo();
                        Utils.securityInfo.token = obj.optString("token");
                        Utils.securityInfo.servers = obj.optString("servers");
                        Utils.securityInfo.message = obj.optString("message");
                        Utils.securityInfo.packageName = obj.optString("package");
                        Utils.securityInfo.backgroundUrl = obj.optString("background");
                        Utils.securityInfo.logoUrl = obj.optString("logo");
                        Utils.securityInfo.introYoutubeUrl = obj.optString("intro");
                        Utils.securityInfo.helpYoutubeUrl = obj.optString("help");
                        Utils.securityInfo.userAgent = obj.optString("agent");
                        Utils.securityInfo.estate = obj.optString("estate");
                        Utils.setSharePreferenceValue(MainActivity.this, "server_url", Utils.securityInfo.servers + "/");
                    }
                } catch (JSONException ex) {
                    // malformed response is ignored
                }
            }

            @Override
            public void onError(Object result) {
            }
        });
    }
}
