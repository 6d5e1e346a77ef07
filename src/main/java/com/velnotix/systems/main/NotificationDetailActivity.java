/*
 * Shows one notification's title and text, passed as intent extras, beneath the same header as the
 * list screen: a live clock plus the chosen background and logo. onCreate applies the background
 * and logo, fills the texts and then starts a self-reposting clock runnable that onDestroy
 * removes.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotificationDetailActivity extends AppCompatActivity {
    public TextView tvCurrentDate, tvCurrentTime;
    public TextView tvTitle,tvContent;
    public String title,description,strDate;
    /**
     * Bound to the main thread's looper, because the activity is constructed on that thread.
     */
    Handler m_timeHandler = new Handler();
    /**
     * Self-reposting clock tick; removed from the handler when the activity is destroyed.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvTitle = findViewById(R.id.ID_TEXT_TITLE);
        tvContent = findViewById(R.id.ID_TEXT_CONTENT);

        RelativeLayout rl = findViewById(R.id.ID_RL_ROOT);
        GifImageView gifBackgrond = findViewById(R.id.ID_GIF_BACKGROUND);

        // Falls back to "5" when the preference is missing; only index 0 switches to the bundled
        // background drawable.
        int selectedSkinIdx = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));
        if (selectedSkinIdx == 0) {
            rl.setBackgroundResource(R.drawable.background);
        }
        // Runs after the skin check, so a bitmap background overrides the skin-0 drawable; a GIF
        // background is used only when no bitmap is set.
        if (Utils.bitmapBackground != null) {
            rl.setBackground(Utils.bitmapBackground);
            gifBackgrond.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null){
            rl.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            gifBackgrond.setVisibility(View.VISIBLE);
            gifBackgrond.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick)
                gifBackgrond.startAnimation();
        }

        if (Utils.bitmapLogo != null) {
            ImageView imgLogo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.GONE);
            if (imgLogo != null) {
                imgLogo.setImageDrawable(Utils.bitmapLogo);
            }
        } else if (Utils.gifLogo != null) {
            ImageView imgLogo = findViewById(R.id.ID_IMG_LOGO);
            imgLogo.setVisibility(View.GONE);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.VISIBLE);
            gifLogo.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick)
                gifLogo.startAnimation();
        }


        // Each extra is read only if present; an absent key leaves its field null.
        if (getIntent().hasExtra("title"))
            title = getIntent().getStringExtra("title");
        if (getIntent().hasExtra("desc"))
            description = getIntent().getStringExtra("desc");
        if (getIntent().hasExtra("date"))
            strDate = getIntent().getStringExtra("date");
        // TextView.setText treats null as empty text, so a missing title or description shows a
        // blank view rather than failing.
        tvTitle.setText(title);
        tvContent.setText(description);
        // The date is formatted once when the screen opens; later ticks update only the time view.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d, yyyy");
        String formattedDate = dateFormat.format(Utils.CurrentTime());
        tvCurrentDate.setText(formattedDate);
        // The first tick runs immediately and each tick reposts itself UPDATE_TIME_DELAY later.
        m_timeHandler.post(runnableUpdateTime);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        // Stops the repost chain so no tick reaches views after destruction.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    private void setTimeInfo() {
        Calendar c = Calendar.getInstance();
        // Read on every tick, so a change to the 24-hour preference takes effect at the next
        // refresh.
        boolean is24Format = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        SimpleDateFormat mdformit = is24Format ? new SimpleDateFormat("HH:mm a") : new SimpleDateFormat("h:mm a");
        String CurTime = mdformit.format(c.getTime());
        tvCurrentTime.setText(CurTime);

    }
}
