/*
 * On create, it binds the views, wires click and focus listeners, starts a self-repeating clock,
 * and reads and marks the stored skin index. Row clicks only move the on-screen mark held in
 * skinIndex. Save writes the choice and restarts the app at the splash when it differs from the
 * stored value; otherwise Save and Back both just close. Background and logo come from shared
 * Utils fields. The clock runnable reposts itself through m_timeHandler until onDestroy removes
 * it.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Lets the user pick one of the six skins, shown as a radio-style group of rows. The choice is
 * kept under "current_skin_index" as "0" to "5"; row i is skin i.
 */
public class SkinControlSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener{
    /**
     * Row ids and radio image ids are parallel: index i in both arrays is skin i. initControl
     * reads both with the same index, so the arrays must keep equal length and order.
     */
    private static final int[] ROW_IDS = {R.id.ID_LL_SKIN_0, R.id.ID_LL_SKIN_1, R.id.ID_LL_SKIN_2, R.id.ID_LL_SKIN_3, R.id.ID_LL_SKIN_4, R.id.ID_LL_SKIN_5};
    private static final int[] IMG_IDS = {R.id.ID_IMG_SKIN_0, R.id.ID_IMG_SKIN_1, R.id.ID_IMG_SKIN_2, R.id.ID_IMG_SKIN_3, R.id.ID_IMG_SKIN_4, R.id.ID_IMG_SKIN_5};

    TextView tvCurrentDate;
    TextView tvCurrentTime;
    TextView tvCurrentItem;

    LinearLayout[] llSkins = new LinearLayout[ROW_IDS.length];
    ImageView[]    ivSkins = new ImageView[IMG_IDS.length];

    TextView    tvBtnSave;
    TextView    tvBtnBack;

    /**
     * The selected skin, as stored.
     */
    int skinIndex;
    /*clock update handler*/
    Handler m_timeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_skin);

        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();
        // The first run happens at once, filling in the clock before the first delay.
        m_timeHandler.post(runnableUpdateTime);
        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), "Skin"));

        // With no stored value, the default "5" is used. The stored string is parsed, so a
        // non-numeric value would throw here.
        skinIndex = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));
        checkSkin(skinIndex);

        // The date is written once here, not by the clock loop.
        Format formatter = new SimpleDateFormat("E, MMM d, yyyy");
        String strDate = formatter.format(Utils.CurrentTime());
        tvCurrentDate.setText(strDate);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LocaleHelper before any resource is read.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        // Stops the clock loop, which would otherwise keep reposting and hold on to this activity.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focused views grow 2% over 200 ms and shrink back when they lose focus.
        if (hasFocus) {
            //Up scale when view get the focus
            v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        } else {
            //Down scale when view lose the focus
            v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
    }

    @Override
    public void onClick(View v){
        // A row click only records and marks the choice; returning skips the button checks.
        for (int i = 0; i < llSkins.length; i++) {
            if (v == llSkins[i]) {
                skinIndex = i;
                checkSkin(skinIndex);
                return;
            }
        }
        if (v == tvBtnSave){
            // A new skin shapes every screen, so the app starts again from the splash, which
            // routes to the home of the stored skin (as GeneralSettingsActivity does).
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) != skinIndex) {
                // The new index is stored before the splash starts, so the splash reads the new
                // skin.
                Utils.setSharePreferenceValue(this, "current_skin_index", String.valueOf(skinIndex));
                Intent intent = new Intent(this, LeanbackSplashActivity.class);
                // CLEAR_TASK, which takes effect only with NEW_TASK, removes the old screens so
                // Back cannot reach a screen drawn with the former skin.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else finish();
        }
        else if (v == tvBtnBack){
            // Back discards the pending choice, since only Save writes it.
            finish();
        }
    }

    /**
     * Exactly one image shows the on state for an index from 0 to 5; any other index leaves all of
     * them off.
     */
    private void checkSkin(int index) {
        for (int i = 0; i < ivSkins.length; i++) {
            ivSkins[i].setBackgroundResource(i == index ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background);
        }
    }

    private void initControl() {
        tvCurrentItem = (TextView) findViewById (R.id.ID_TEXT_CURRENT_ITEM);

        tvCurrentTime =  (TextView) findViewById (R.id.ID_TEXT_TIME);
        tvCurrentDate =  (TextView) findViewById (R.id.ID_TEXT_DATE);

        for (int i = 0; i < ROW_IDS.length; i++) {
            llSkins[i] = (LinearLayout) findViewById(ROW_IDS[i]);
            ivSkins[i] = (ImageView) findViewById(IMG_IDS[i]);
        }

        tvBtnSave = (TextView) findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = (TextView) findViewById(R.id.ID_TEXT_BACK);

        // Skin 0 first gets the bundled background drawable; a portal bitmap handled below
        // replaces it.
        ImageView ivBackground = (ImageView)findViewById(R.id.ID_IMG_BACKGROUND);
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0)
            ivBackground.setBackgroundResource(R.drawable.background);

        // Skin 4 uses a plain colour and ignores the portal images. Other skins prefer the portal
        // bitmap, then the portal GIF, and otherwise keep the layout's background.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4)
            ivBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        else if(Utils.bitmapBackground != null){
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            ((GifImageView)findViewById(R.id.ID_GIF_BACKGROUND)).setVisibility(View.GONE);
        }
        else if(Utils.gifBackground != null){
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifWebPortalBg = (GifImageView)findViewById(R.id.ID_GIF_BACKGROUND);
            gifWebPortalBg.setVisibility(View.VISIBLE);
            gifWebPortalBg.setBytes(Utils.gifBackground);
            // The GIF is shown but not animated when Utils.bIsFireStick is set.
            if(!Utils.bIsFireStick)
                gifWebPortalBg.startAnimation();
        }

        // The logo follows the same order: a portal bitmap first, then the GIF bytes, and
        // otherwise the layout's own logo.
        if(Utils.bitmapLogo != null) {
            ImageView imgLogo = (ImageView) findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogo = (GifImageView) findViewById(R.id.ID_GIF_IMG_LOGO);

            gifLogo.setVisibility(View.GONE);
            if (imgLogo != null)
                imgLogo.setImageDrawable(Utils.bitmapLogo);
        }
        else if (Utils.gifLogo != null){
            ImageView imgLogo = (ImageView) findViewById(R.id.ID_IMG_LOGO);
            imgLogo.setVisibility(View.GONE);
            GifImageView gifLogo = (GifImageView) findViewById(R.id.ID_GIF_IMG_LOGO);

            gifLogo.setVisibility(View.VISIBLE);
            gifLogo.setBytes(Utils.gifLogo);
            if(!Utils.bIsFireStick)
                gifLogo.startAnimation();
        }
    }

    private void setEventListener(){
        // Focus scaling is wired only on TV devices, where focus moves by remote.
        for (LinearLayout llSkin : llSkins) {
            if (Utils.checkIsTelevision(this))
                llSkin.setOnFocusChangeListener(this);
            llSkin.setOnClickListener(this);
        }
        if(Utils.checkIsTelevision(this)){
            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    private void setTimeInfo ()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // The 24-hour flag is stored as a string and parsed; a missing value reads as false, which
        // selects the "h:mm a" pattern.
        boolean is24hFM = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        if (is24hFM) df = new SimpleDateFormat("HH:mm a");
        else df = new SimpleDateFormat("h:mm a");
        String formattedDate = df.format(c.getTime());
        tvCurrentTime.setText(formattedDate);
    }

    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            // Each run schedules the next one after AppConstants.UPDATE_TIME_DELAY ms.
            m_timeHandler.postDelayed (runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
}
