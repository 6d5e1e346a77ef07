/*
 * Lets the user pick a stream type (HLS or MPEG-TS) and a 24-hour or 12-hour clock, then stores
 * both choices as preferences. onCreate binds the views, wires the listeners, starts a
 * self-repeating clock tick, and loads the stored flags into bIsHls and bIsFormat24 to draw the
 * radio images. Clicking an option row changes only those in-memory flags and images. Save writes
 * both flags under the keys is_hls and is_time_format_24 and closes the screen, while Back closes
 * without writing. The clock tick rereads the stored format each time, so it shows the saved
 * format rather than an unsaved choice.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormatSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * In-memory selection, loaded from preferences in onCreate and written back only by Save; true
     * means the HLS row is chosen.
     */
    boolean bIsHls;
    /**
     * True selects the 24-hour format; it is loaded and saved the same way as bIsHls.
     */
    boolean bIsFormat24;
    LinearLayout llHls;
    LinearLayout llMpegts;
    ImageView ivHls;
    ImageView ivMpegts;

    LinearLayout llFormat24;
    LinearLayout llFormat12;
    ImageView ivFormat24;
    ImageView ivFormat12;

    TextView tvBtnSave;
    TextView tvBtnBack;

    TextView tvCurrentItem;
    TextView tvCurrentTime;
    TextView tvCurrentDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_time_format);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initControl must run before setEventListener and before the clock is posted, because
        // both use the view fields it fills.
        initControl();
        setEventListener();

        // A single post starts the clock; the runnable then re-posts itself, keeping the time
        // label updating until onDestroy.
        m_timeHandler.post(runnableUpdateTime);

        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.stream_time_format)));
        // Preferences are stored as strings, and a missing key falls back to "false", so a fresh
        // install shows MPEG-TS selected. Boolean.parseBoolean returns false for anything except a
        // case-insensitive "true".
        bIsHls = Boolean.parseBoolean(Utils.getSharePreferenceValue(TimeFormatSettingsActivity.this, "is_hls", String.valueOf(false)));
        if (bIsHls) {
            ivHls.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivMpegts.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        } else {
            ivHls.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivMpegts.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }

        bIsFormat24 = Boolean.parseBoolean(Utils.getSharePreferenceValue(TimeFormatSettingsActivity.this, "is_time_format_24", String.valueOf(false)));
        if (bIsFormat24) {
            ivFormat24.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivFormat12.setBackgroundResource(android.R.drawable.radiobutton_off_background);
        } else {
            ivFormat24.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivFormat12.setBackgroundResource(android.R.drawable.radiobutton_on_background);
        }

        // The date is formatted once here as weekday, short month, day and four-digit year, and
        // the clock tick does not refresh it.
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("E, MMM d, yyyy");
        java.util.Date currentTime = Utils.CurrentTime();
        String strTime = dateFormat.format(currentTime);
        tvCurrentDate.setText(strTime);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper so that getString calls on this screen resolve
        // in the app's chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick; otherwise the runnable would keep re-posting itself and
        // writing to views of a destroyed activity.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    Handler m_timeHandler = new Handler();
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            // Re-posting from inside run makes the tick repeat every
            // AppConstants.UPDATE_TIME_DELAY milliseconds.
            m_timeHandler.postDelayed(this, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        // Enlarges the focused view by 2% over 200 ms and shrinks it back when focus leaves; it is
        // registered only on television devices.
        if (isFocused) {
            view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        } else {
            view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
    }

    @Override
    public void onClick(View view) {
        // Each pair of rows acts as a radio group: choosing one sets the flag and swaps both
        // images, and the early return skips the remaining checks.
        if (view == llHls) {
            bIsHls = true;
            ivHls.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivMpegts.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            return;
        }
        if (view == llMpegts) {
            bIsHls = false;
            ivHls.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivMpegts.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            return;
        }
        if (view == llFormat24) {
            bIsFormat24 = true;
            ivFormat24.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            ivFormat12.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            return;
        }
        if (view == llFormat12) {
            bIsFormat24 = false;
            ivFormat24.setBackgroundResource(android.R.drawable.radiobutton_off_background);
            ivFormat12.setBackgroundResource(android.R.drawable.radiobutton_on_background);
            return;
        }

        // Both flags are written together as "true" or "false" strings, so one Save persists the
        // current state of both groups even if only one changed.
        if (view == tvBtnSave) {
            Utils.setSharePreferenceValue(TimeFormatSettingsActivity.this, "is_hls", String.valueOf(bIsHls));
            Utils.setSharePreferenceValue(TimeFormatSettingsActivity.this, "is_time_format_24", String.valueOf(bIsFormat24));
            finish();
            return;
        }

        // Closes without saving, which discards any selection made since onCreate.
        if (view == tvBtnBack) {
            finish();
            return;
        }
    }

    /**
     * Looks up every view from the layout, then chooses the background and logo from the skin
     * index and the images cached in Utils.
     */
    private void initControl() {
        tvCurrentItem = findViewById(R.id.ID_TEXT_CURRENT_ITEM);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);

        llHls = findViewById(R.id.ID_LL_HLS);
        llMpegts = findViewById(R.id.ID_LL_MPEGTS);
        ivHls = findViewById(R.id.ID_IMG_HLS);
        ivMpegts = findViewById(R.id.ID_IMG_MPEGTS);

        llFormat24 = findViewById(R.id.ID_LL_FORMAT_24);
        llFormat12 = findViewById(R.id.ID_LL_FORMAT_12);
        ivFormat24 = findViewById(R.id.ID_IMG_FORMAT_24);
        ivFormat12 = findViewById(R.id.ID_IMG_FORMAT_12);

        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        // Background & GIF
        ImageView imgBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        // The skin index defaults to "5" when unset. Index 0 applies the bundled background, but
        // the following if/else still runs, so with Utils.bitmapBackground set the bitmap replaces
        // it. Index 4 uses a flat colour and skips the cached images. Integer.parseInt throws if
        // the stored value is not a number.
        if (Integer.parseInt(Utils.getSharePreferenceValue(TimeFormatSettingsActivity.this, "current_skin_index", "5"))
                ==0
        )
        {
            imgBackground.setBackgroundResource(
                    R.drawable.background);
        }
        if (Integer.parseInt(Utils.getSharePreferenceValue(TimeFormatSettingsActivity.this, "current_skin_index", "5"))
                ==4
        ){
            imgBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        }
        else if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            findViewById(R.id.ID_GIF_BACKGROUND).setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifBackground);
            // When Utils.bIsFireStick is set, the GIF bytes are loaded but the animation is not
            // started.
            if (!Utils.bIsFireStick) {
                gifImageView.startAnimation();
            }
        }

        // The logo follows the same precedence: a cached bitmap hides the GIF view, otherwise a
        // cached GIF hides the image view. With neither cached, both views stay as the layout
        // defines them.
        if (Utils.bitmapLogo != null) {
            ImageView imageView = findViewById(R.id.ID_IMG_LOGO);

            findViewById(R.id.ID_GIF_IMG_LOGO).setVisibility(View.GONE);
            if (imageView != null) {
                imageView.setImageDrawable(Utils.bitmapLogo);
            }
        } else {
            if (Utils.gifLogo != null) {
                findViewById(R.id.ID_IMG_LOGO).setVisibility(View.GONE);
                GifImageView gifImageView = findViewById(R.id.ID_GIF_IMG_LOGO);
                gifImageView.setVisibility(View.VISIBLE);
                gifImageView.setBytes(Utils.gifLogo);
                if (!Utils.bIsFireStick) {
                    gifImageView.startAnimation();
                }
            }
        }
    }

    private void setEventListener() {
        // Focus scaling is attached only on television devices, where rows are reached by focus
        // navigation; the click listeners below are registered on every device.
        if (Utils.checkIsTelevision(this)) {
            llHls.setOnFocusChangeListener(this);
            llMpegts.setOnFocusChangeListener(this);
            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }
        llHls.setOnClickListener(this);
        llMpegts.setOnClickListener(this);

        if (Utils.checkIsTelevision(this)) {
            llFormat24.setOnFocusChangeListener(this);
            llFormat12.setOnFocusChangeListener(this);
            tvBtnSave.setOnFocusChangeListener(this);
            tvBtnBack.setOnFocusChangeListener(this);
        }
        llFormat24.setOnClickListener(this);
        llFormat12.setOnClickListener(this);

        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    /**
     * Reads the saved format on every tick. For example, with is_time_format_24 unset, the pattern
     * is "h:mm a", which gives text such as 3:07 PM.
     */
    private void setTimeInfo() {
        Calendar cal = Calendar.getInstance();
        boolean bTimeFormat_24 = Boolean.parseBoolean(Utils.getSharePreferenceValue(TimeFormatSettingsActivity.this, "is_time_format_24", String.valueOf(false)));
        java.text.SimpleDateFormat sdf;
        if (bTimeFormat_24) {
            sdf = new java.text.SimpleDateFormat("HH:mm a");
        } else {
            sdf = new java.text.SimpleDateFormat("h:mm a");
        }
        String strTime = sdf.format(cal.getTime());
        tvCurrentTime.setText(strTime);
    }
}
