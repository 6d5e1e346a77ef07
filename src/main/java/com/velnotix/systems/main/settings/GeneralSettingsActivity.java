/*
 * Copies each stored setting into a boolean field, the font-size text box or the language spinner
 * when the activity is created. Row clicks flip a boolean and redraw its checkbox image, and Save
 * writes everything back through Utils.setSharePreferenceValue. Before writing, Save compares the
 * stored is_fire_stick and preferred_language with the new choices, and those comparisons decide
 * between finish() and a task-clearing restart. The header clock, date, skin background and logo
 * are set up the same way as in EpgTimelineSettingsActivity.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * General settings: auto-start on boot, the "skin_epg" toggle, the is_fire_stick flag, live pause,
 * font size and language. Nothing is stored until Save; changing language or the is_fire_stick
 * flag restarts from LeanbackSplashActivity instead of just closing.
 */
public class GeneralSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Main-thread handler that carries the clock Runnable; the same instance is used to post it
     * and to remove it.
     */
    Handler m_timeHandler = new Handler();
    TextView tvCurrentItem;
    TextView tvCurrentDate;
    TextView tvCurrentTime;
    LinearLayout llAutoStart;
    LinearLayout llActiveSubtitle;
    LinearLayout llStick;
    LinearLayout llEnableLivePause;
    ImageView ivAutoStart;
    ImageView ivActiveSubtitle;
    ImageView ivStick;
    ImageView ivEnableLivePause;
    Spinner spinner;
    EditText editText;
    TextView tvBtnSave;
    TextView tvBtnBack;

    /**
     * In-memory copies of the four checkbox preferences; only Save writes them, and Back discards
     * them.
     */
    boolean bIsAutoStart;
    boolean bIsActiveSubtitle;
    boolean bIsStick;
    boolean bIsEnableLivePause;
    /**
     * Holds the stored preferred_font_size (default 12) only for the initial text; Save reads
     * editText instead of this field.
     */
    int fontSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_general);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();

        setEventListener();

        m_timeHandler.post(runnableUpdateTime);

        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.general_settings)));

        bIsAutoStart =  Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "auto_start_on_boot_up", String.valueOf(false)));
        // skin_epg defaults to true when unset, while the other three flags default to false.
        bIsActiveSubtitle = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)));
        bIsStick = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_fire_stick", String.valueOf(false)));
        bIsEnableLivePause = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "enable_live_pause", String.valueOf(false)));

        fontSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));

        if (bIsAutoStart)
            ivAutoStart.setBackgroundResource(android.R.drawable.checkbox_on_background);
        else ivAutoStart.setBackgroundResource(android.R.drawable.checkbox_off_background);

        if (bIsActiveSubtitle)
            ivActiveSubtitle.setBackgroundResource(android.R.drawable.checkbox_on_background);
        else ivActiveSubtitle.setBackgroundResource(android.R.drawable.checkbox_off_background);

        if (bIsStick)
            ivStick.setBackgroundResource(android.R.drawable.checkbox_on_background);
        else ivStick.setBackgroundResource(android.R.drawable.checkbox_off_background);

        // Shows the stored size as text; edits are taken from editText at Save and do not update
        // fontSize.
        editText.setText(String.valueOf(fontSize));

        if (bIsEnableLivePause)
            ivEnableLivePause.setBackgroundResource(android.R.drawable.checkbox_on_background);
        else ivEnableLivePause.setBackgroundResource(android.R.drawable.checkbox_off_background);

        // The date is set once at creation; only the time label is refreshed by the Runnable.
        String CurrentDate  = new SimpleDateFormat("E, MMM d, yyyy").format(Utils.CurrentTime());
        tvCurrentDate.setText(CurrentDate);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes the base, so getString calls in
        // this activity resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onDestroy() {
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    /**
     * Grows the focused row or button by 2% over 200 ms and restores it on blur; registered only
     * on television devices.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        }
        else{
            v.animate().scaleX(1.00f).scaleY(1.00f).setDuration(200).start();
        }
    }

    @Override
    public void onClick(View view) {
        if(view == llAutoStart){
            // Each row toggles its own flag and redraws the matching checkbox; nothing is stored
            // yet.
            bIsAutoStart = !bIsAutoStart;

            if (bIsAutoStart)
                ivAutoStart.setBackgroundResource(android.R.drawable.checkbox_on_background);
            else ivAutoStart.setBackgroundResource(android.R.drawable.checkbox_off_background);
        }
        else if(view == llActiveSubtitle){
            bIsActiveSubtitle = !bIsActiveSubtitle;

            if (bIsActiveSubtitle)
                ivActiveSubtitle.setBackgroundResource(android.R.drawable.checkbox_on_background);
            else ivActiveSubtitle.setBackgroundResource(android.R.drawable.checkbox_off_background);
        }
        else if(view == llStick){
            bIsStick = !bIsStick;

            if (bIsStick)
                ivStick.setBackgroundResource(android.R.drawable.checkbox_on_background);
            else ivStick.setBackgroundResource(android.R.drawable.checkbox_off_background);
        }
        else if(view == llEnableLivePause){
            bIsEnableLivePause = !bIsEnableLivePause;

            if (bIsEnableLivePause)
                ivEnableLivePause.setBackgroundResource(android.R.drawable.checkbox_on_background);
            else ivEnableLivePause.setBackgroundResource(android.R.drawable.checkbox_off_background);
        }
        else if(view == tvBtnSave){
            boolean bNeedReInitApp = false;

            // This read must happen before is_fire_stick is overwritten below. For example, stored
            // false with the box now checked sets bNeedReInitApp.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_fire_stick", "false")) != bIsStick){
                bNeedReInitApp = true;
            }

            Utils.setSharePreferenceValue(this, "auto_start_on_boot_up", String.valueOf(bIsAutoStart));
            Utils.setSharePreferenceValue(this, "skin_epg", String.valueOf(bIsActiveSubtitle));
            Utils.setSharePreferenceValue(this, "is_fire_stick", String.valueOf(bIsStick));
            Utils.setSharePreferenceValue(this, "enable_live_pause", String.valueOf(bIsEnableLivePause));

            // Empty text leaves the stored size unchanged; any other text is stored as typed.
            if (!editText.getText().toString().isEmpty())
                Utils.setSharePreferenceValue(this, "preferred_font_size", editText.getText().toString());

            // The language is stored as the spinner position in string form. It is compared before
            // being overwritten, so the restart happens only on an actual change.
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_language", "0")) != spinner.getSelectedItemPosition()){

                Utils.setSharePreferenceValue(this, "preferred_language", String.valueOf(spinner.getSelectedItemPosition()));

                // Position 0 selects "en" and any other position selects "es".
                if (spinner.getSelectedItemPosition() == 0)
                    LocaleHelper.setLocale(this, "en");
                else LocaleHelper.setLocale(this, "es");

                // FLAG_ACTIVITY_CLEAR_TASK combined with FLAG_ACTIVITY_NEW_TASK removes the
                // activities already in the task and starts LeanbackSplashActivity as its new
                // root.
                Intent intent = new Intent(this, LeanbackSplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Returning here skips the is_fire_stick restart, so the splash is launched only
                // once even when both settings changed; every other preference is already written
                // above.
                return;
            }

            if (bNeedReInitApp) {
                Intent intent = new Intent(this, LeanbackSplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else finish();
        }
        else if(view == tvBtnBack){
            finish();
        }
    }

    private void initControl(){
        tvCurrentItem = findViewById(R.id.ID_TEXT_CURRENT_ITEM);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);
        llAutoStart = findViewById(R.id.ID_LL_AUTO_START);
        llActiveSubtitle = findViewById(R.id.ID_LL_ACTIVE_SUBTITLE);
        llStick = findViewById(R.id.ID_LL_IS_FIRE_STICK);
        llEnableLivePause = findViewById(R.id.ID_LL_ENABLE_LIVE_PAUSE);
        ivAutoStart = findViewById(R.id.ID_IMG_AUTO_START);
        ivActiveSubtitle = findViewById(R.id.ID_IMG_ACTIVE_SUBTITLE);
        ivStick = findViewById(R.id.ID_IMG_ID_LL_IS_FIRE_STICK);
        ivEnableLivePause = findViewById(R.id.ID_IMG_ENABLE_LIVE_PAUSE);
        editText = findViewById(R.id.ID_EDIT_TEXT_PREFERRED_FONT_SIZE);
        spinner = findViewById(R.id.ID_SPINNER_PREFERRED_LANGUAGE);

        // An empty stored value would make the parseInt below throw, so it is replaced with "0"
        // first.
        if (Utils.getSharePreferenceValue(this, "preferred_language", "0").isEmpty())
            Utils.setSharePreferenceValue(this, "preferred_language", "0");

        // The spinner selection is set from the stored index here so that Save can compare it with
        // the stored value.
        spinner.setSelection(Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_language", "0")));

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
        // Focus scaling is added only on television devices; click handling below is registered on
        // every device.
        if(Utils.checkIsTelevision(this)){
            llAutoStart.setOnFocusChangeListener(this);
            llActiveSubtitle.setOnFocusChangeListener(this);
            llStick.setOnFocusChangeListener(this);
            llEnableLivePause.setOnFocusChangeListener(this);
            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }

        llAutoStart.setOnClickListener(this);
        llActiveSubtitle.setOnClickListener(this);
        llStick.setOnClickListener(this);
        llEnableLivePause.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    private void setTimeInfo(){
        final Calendar c = Calendar.getInstance();

        SimpleDateFormat df;
        String formattedDate;

        // The pattern is chosen on every tick, so a saved change to is_time_format_24 shows on the
        // next refresh; "HH" is the 24-hour hour and "h" the 12-hour one.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false))))
            df = new SimpleDateFormat("HH:mm a");
        else df = new SimpleDateFormat("h:mm a");

        formattedDate = df.format(c.getTime());

        tvCurrentTime.setText(formattedDate);
    }

    /**
     * Self-rescheduling clock tick every AppConstants.UPDATE_TIME_DELAY; removed in onDestroy.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
}
