/*
 * Edits two shared-preference values, the boolean is_all_channels (shown as a pair of radio-style
 * images) and is_epg_download_next_days (a spinner of 1 to 7). It also fills a header with a
 * ticking clock, the date, the skin background and the logo. onCreate loads the stored values into
 * bIsAll and the spinner. Clicks only change those in memory; Save writes both and finishes, and
 * Back finishes without writing. A self-reposting Runnable on m_timeHandler refreshes the clock
 * until onDestroy removes it.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.MyArrayAdapter;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EpgTimelineSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Created with the activity on the main thread; it carries the clock Runnable both to post and
     * to remove.
     */
    Handler m_timeHandler = new Handler();
    TextView tvCurrentItem;
    TextView tvCurrentDate;
    TextView tvCurrentTime;
    LinearLayout llOnlyEpg;
    LinearLayout llAllEpg;
    ImageView ivOnlyEpg;
    ImageView ivAllEpg;
    Spinner spSelDownloadNDays;
    TextView tvBtnSave;
    TextView tvBtnBack;

    /**
     * In-memory copy of is_all_channels; true marks the "all" row. It is written only when Save is
     * clicked.
     */
    boolean bIsAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_epg_timeline);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();

        setEventListener();

        // The first tick runs as soon as the main thread is free, and each tick then schedules the
        // next one.
        m_timeHandler.post(runnableUpdateTime);

        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.epg_timeline)));

        // An unset preference defaults to "true", so the all option is marked on first open;
        // Boolean.parseBoolean gives false for any text other than "true" in any case.
        bIsAll = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)));

        if (bIsAll) {
            ivOnlyEpg.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivAllEpg.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        } else {
            ivOnlyEpg.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivAllEpg.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }

        // The date is set once at creation; only the time label is refreshed by the Runnable.
        String CurrentDate  = new SimpleDateFormat("E, MMM d, yyyy").format(Utils.CurrentTime());
        tvCurrentDate.setText(CurrentDate);

        ArrayAdapter<String> adapter = new MyArrayAdapter(this, android.R.layout.simple_spinner_item, R.dimen.font_20sp);

        // Position i holds the text of i + 1, so position = days - 1, which both the load below
        // and Save rely on.
        adapter.addAll("1", "2", "3", "4", "5", "6", "7");

        spSelDownloadNDays.setAdapter(adapter);

        try {
            int isEpgDownloadNextDays = Integer.parseInt(Utils.getSharePreferenceValue(this, "is_epg_download_next_days", "1"));
            // Clamps out-of-range values, e.g. stored "9" becomes 7 and selects position 6, stored
            // "0" becomes 1 and selects position 0.
            isEpgDownloadNextDays = Math.max(1, Math.min(7, isEpgDownloadNextDays));
            spSelDownloadNDays.setSelection(isEpgDownloadNextDays - 1);
        } catch (NumberFormatException e){
            Utils.setSharePreferenceValue(this, "is_epg_download_next_days", "1");
            spSelDownloadNDays.setSelection(0);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes the base, so getString calls in
        // this activity resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick so the Handler stops calling setTimeInfo after the activity is
        // destroyed.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Grows the focused view by 2% over 200 ms and restores it on blur; registered only on
        // television devices.
        if(hasFocus){
            v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        }
        else{
            v.animate().scaleX(1.00f).scaleY(1.00f).setDuration(200).start();
        }
    }

    @Override
    public void onClick(View view) {
        // Identity comparison against the views found in initControl decides which control was
        // clicked.
        if(view == llOnlyEpg){
            bIsAll = false;
            ivOnlyEpg.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivAllEpg.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }
        else if(view == llAllEpg){
            bIsAll = true;
            ivOnlyEpg.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivAllEpg.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }
        else if(view == tvBtnSave){
            Utils.setSharePreferenceValue(this, "is_all_channels", String.valueOf(bIsAll));
            // Stores the selected text "1" to "7" directly, the same form that onCreate parses
            // back.
            Utils.setSharePreferenceValue(this, "is_epg_download_next_days", spSelDownloadNDays.getSelectedItem().toString());
            finish();
        }
        else if(view == tvBtnBack){
            finish();
        }
    }

    /**
     * Must run before setEventListener and before onCreate uses any view field, since it assigns
     * them all.
     */
    private void initControl(){
        spSelDownloadNDays = findViewById(R.id.EPG_SEL_DOWNLOAD_NEXT_DAYS);
        tvCurrentItem = findViewById(R.id.ID_TEXT_CURRENT_ITEM);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);
        llOnlyEpg = findViewById(R.id.ID_LL_ONLY_EPG);
        llAllEpg = findViewById(R.id.ID_LL_ALL);
        ivOnlyEpg = findViewById(R.id.ID_IMG_ONLY_EPG);
        ivAllEpg = findViewById(R.id.ID_IMG_ALL);
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        ImageView ivBackground = findViewById(R.id.ID_IMG_BACKGROUND);

        // A separate if from the chain below, so with skin 0 a loaded bitmap or GIF background
        // still replaces this drawable.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0)
            ivBackground.setBackgroundResource(R.drawable.background);

        // Skin 4 uses a solid colour and ignores loaded images; otherwise a bitmap background is
        // preferred over a GIF, and the GIF path hides the static image view.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4)
            ivBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        else if (Utils.bitmapBackground != null){
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            ((GifImageView)findViewById(R.id.ID_GIF_BACKGROUND)).setVisibility(View.GONE);
        }
        else if (Utils.gifBackground != null){
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifSplashImageView = (GifImageView)findViewById(R.id.ID_GIF_BACKGROUND);
            gifSplashImageView.setVisibility(View.VISIBLE);
            gifSplashImageView.setBytes(Utils.gifBackground);
            // The GIF bytes are loaded but animation is not started when Utils.bIsFireStick is
            // set.
            if (!Utils.bIsFireStick)
                gifSplashImageView.startAnimation();
        }

        // A bitmap logo takes precedence over a GIF logo; the other view of the pair is hidden.
        if (Utils.bitmapLogo != null){
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogoImageView = findViewById(R.id.ID_GIF_IMG_LOGO); gifLogoImageView.setVisibility(View.GONE);
            if (ivLogo != null)
                ivLogo.setImageDrawable(Utils.bitmapLogo);
        }
        else if (Utils.gifLogo != null){
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO); ivLogo.setVisibility(View.GONE);
            GifImageView gifLogoImageView = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogoImageView.setVisibility(View.VISIBLE);
            gifLogoImageView.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick)
                gifLogoImageView.startAnimation();
        }
    }

    private void setEventListener(){
        // Focus scaling is added only on television devices; click handling is registered on every
        // device.
        if(Utils.checkIsTelevision(this)){
            llOnlyEpg.setOnFocusChangeListener(this);
            llAllEpg.setOnFocusChangeListener(this);
            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }

        llOnlyEpg.setOnClickListener(this);
        llAllEpg.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    private void setTimeInfo(){
        final Calendar c = Calendar.getInstance();

        SimpleDateFormat df;
        String formattedDate;

        // The pattern is chosen on every tick, so a change to is_time_format_24 shows on the next
        // refresh; "HH" is the 24-hour hour and "h" the 12-hour one.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false))))
            df = new SimpleDateFormat("HH:mm a");
        else df = new SimpleDateFormat("h:mm a");

        formattedDate = df.format(c.getTime());

        tvCurrentTime.setText(formattedDate);
    }

    private Runnable runnableUpdateTime = new Runnable() {
        public void run() {
            setTimeInfo();
            // Reposts itself after AppConstants.UPDATE_TIME_DELAY, keeping the loop going until
            // onDestroy removes it.
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
}
