/*
 * Lets the user pick one of three player options and stores the choice under the "is_exo_player"
 * preference. onCreate binds views, wires listeners, starts the clock and marks the radio icon
 * matching the stored value. onClick then changes only the in-memory isExoPlayer and the icons
 * until Save writes it and finishes, while Back finishes without writing. The background, logo,
 * date and self-rescheduling clock are built the same way as in ParentalSettingsActivity.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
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
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PlayerSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener{
    TextView tvCurrentDate;
    TextView tvCurrentTime;
    TextView tvCurrentItem;

    LinearLayout llPlayer1;
    LinearLayout llPlayer2;
    LinearLayout llPlayer3;

    ImageView   ivPlayer1;
    ImageView   ivPlayer2;
    ImageView   ivPlayer3;

    TextView    tvBtnSave;
    TextView    tvBtnBack;

    /**
     * Pending selection: 0 for the first row, 1 for the second, 2 for the third; it reaches
     * storage only through Save.
     */
    int isExoPlayer;
    /*clock update handler*/
    Handler m_timeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_player_settings);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();
        // Posted, not called, so the first clock tick runs after onCreate returns; by then
        // initControl has bound tvCurrentTime.
        m_timeHandler.post(runnableUpdateTime);
        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.player_settings)));

        // With "1" passed as the default, the second row is marked when the default applies.
        // parseInt throws NumberFormatException on non-numeric stored text.
        isExoPlayer = Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1"));
        if(isExoPlayer == 1){
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }
        else if(isExoPlayer == 0){
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }else{
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }

        // Formatted once; the clock runnable does not refresh the date.
        Format formatter = new SimpleDateFormat("E, MMM d, yyyy");
        String strDate = formatter.format(Utils.CurrentTime());
        tvCurrentDate.setText(strDate);
    }

    @Override
    protected void onDestroy() {
        // Stops the clock loop so no update is posted after the activity is gone.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by whatever LocaleHelper.onAttach returns, so strings such
        // as the header labels are resolved through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only views registered in setEventListener reach this, which happens on television
        // devices; the 200 ms animation grows the focused item by 2% and returns it to full size
        // when focus leaves.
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
        // Views are matched by reference against the bound fields; each row click sets isExoPlayer
        // and redraws all three icons so exactly one shows as on.
        if(v == llPlayer1){
            isExoPlayer = 0;
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }else if (v == llPlayer2){
            isExoPlayer = 1;
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        }else if (v == llPlayer3){
            isExoPlayer = 2;
            ivPlayer1.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer2.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivPlayer3.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }
        else if (v == tvBtnSave){
            // Stores the number as text, the same form onCreate parses, then closes the screen.
            Utils.setSharePreferenceValue(this, "is_exo_player", String.valueOf(isExoPlayer));
            finish();
        }
        else if (v == tvBtnBack){
            // Closes without saving, so any row picked since opening is discarded.
            finish();
        }
    }

    private void initControl() {
        tvCurrentItem = (TextView) findViewById (R.id.ID_TEXT_CURRENT_ITEM);

        tvCurrentTime =  (TextView) findViewById (R.id.ID_TEXT_TIME);
        tvCurrentDate =  (TextView) findViewById (R.id.ID_TEXT_DATE);

        llPlayer1 = (LinearLayout) findViewById(R.id.ID_LL_PLAYER_1);
        llPlayer2 = (LinearLayout) findViewById(R.id.ID_LL_PLAYER_2);
        llPlayer3 = (LinearLayout) findViewById(R.id.ID_LL_PLAYER_3);
        ivPlayer1 = (ImageView) findViewById(R.id.ID_IMG_PLAYER_1);
        ivPlayer2 = (ImageView) findViewById(R.id.ID_IMG_PLAYER_2);
        ivPlayer3 = (ImageView) findViewById(R.id.ID_IMG_PLAYER_3);

        tvBtnSave = (TextView) findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = (TextView) findViewById(R.id.ID_TEXT_BACK);

        ImageView ivBackground = (ImageView)findViewById(R.id.ID_IMG_BACKGROUND);
        // Skin 0 sets the stock drawable, yet the chain below still runs, so a custom bitmap or
        // GIF background overrides it; skin 4 is the only index that skips the custom backgrounds.
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0)
            ivBackground.setBackgroundResource(R.drawable.background);

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4)
            ivBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        else if(Utils.bitmapBackground != null){
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            ((GifImageView)findViewById(R.id.ID_GIF_BACKGROUND)).setVisibility(View.GONE);
        }
        else if(Utils.gifBackground != null){
            // Reached only when no bitmap background is set; the image view is hidden so the GIF
            // shows, and it stays unanimated when Utils.bIsFireStick is true.
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifWebPortalBg = (GifImageView)findViewById(R.id.ID_GIF_BACKGROUND);
            gifWebPortalBg.setVisibility(View.VISIBLE);
            gifWebPortalBg.setBytes(Utils.gifBackground);
            if(!Utils.bIsFireStick)
                gifWebPortalBg.startAnimation();
        }

        // A bitmap logo takes priority over a GIF logo, and each branch hides the other view.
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
        // Focus scaling is attached only when Utils.checkIsTelevision returns true; the click
        // handlers below are attached on every device.
        if(Utils.checkIsTelevision(this)){
            llPlayer1.setOnFocusChangeListener(this);
            llPlayer2.setOnFocusChangeListener(this);
            llPlayer3.setOnFocusChangeListener(this);

            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }
        llPlayer1.setOnClickListener(this);
        llPlayer2.setOnClickListener(this);
        llPlayer3.setOnClickListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    private void setTimeInfo ()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // Missing text or anything other than "true" means 12-hour. At 21:30 the 24-hour pattern
        // prints "21:30 PM" and the 12-hour one "9:30 PM".
        boolean is24hFM = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        if (is24hFM) df = new SimpleDateFormat("HH:mm a");
        else df = new SimpleDateFormat("h:mm a");
        String formattedDate = df.format(c.getTime());
        tvCurrentTime.setText(formattedDate);
    }

    /**
     * Reschedules itself after each update with AppConstants.UPDATE_TIME_DELAY as the delay; the
     * removeCallbacks in onDestroy is the only place the loop ends.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed (runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
}
