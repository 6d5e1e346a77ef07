/*
 * Shows the signed-in account's details from the shared Utils.userInfo, plus a clock and the
 * current date, over the background and logo held in static Utils fields. A Handler posts
 * runnableUpdateTime, which redraws the time and then reposts itself every
 * AppConstants.UPDATE_TIME_DELAY until onDestroy removes it. Back closes the screen. Logout clears
 * the shared category lists and restarts the task at SwitchUserActivity.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccountActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    TextView tvCurrentTime, tvCurrentDate, tvUserName, tvAccountStatus, tvExpireDate, tvIsTrial, tvActiveConnections, tvCreatedAt, tvMaxConnections, tvBack, tvLogout;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the posted runnable may touch views directly.
     */
    Handler m_timeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();

        // The first run happens on the next turn of the main loop, so the clock is filled in as
        // soon as onCreate returns; each run then schedules the next.
        m_timeHandler.post(runnableUpdateTime);


        // The date is set only here, as abbreviated weekday, abbreviated month, unpadded day and
        // four-digit year; the runnable refreshes the time alone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, MMM d, yyyy");
        String currentDate = simpleDateFormat.format(Utils.CurrentTime());
        tvCurrentDate.setText(currentDate);
        setAccountData();
    }

    @Override
    protected void onDestroy() {
        // Without this the runnable keeps reposting itself after the activity is gone and keeps a
        // reference to it.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onClick(View view) {
        if (view == tvBack) {
            this.finish();
        }
        else if (view == tvLogout) {
            // Empties the shared static lists so no categories loaded for this account stay in
            // memory for the next one.
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            AppConstants.MOVIE_CATEGORY_LIST.clear();
            AppConstants.SERIES_CATEGORY_LIST.clear();
            AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();

            Intent intent = new Intent(this, SwitchUserActivity.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, this one
            // included, so Back cannot return to the old account's screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b)
            view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200);
        else
            view.animate().scaleX(1f).scaleY(1f).setDuration(200);
    }


    private void initControl() {
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);
        tvUserName = findViewById(R.id.ID_TEXT_USERNAME);
        tvAccountStatus = findViewById(R.id.ID_TEXT_STATUS);
        tvExpireDate = findViewById(R.id.ID_TEXT_EXPIRATION_DATE);
        tvIsTrial = findViewById(R.id.ID_TEXT_IS_TRIAL);
        tvActiveConnections = findViewById(R.id.ID_TEXT_ACTIVE_CONNECTIONS);
        tvCreatedAt = findViewById(R.id.ID_TEXT_CREATED_AT);
        tvMaxConnections = findViewById(R.id.ID_TEXT_MAX_CONNECTIONS);
        tvBack = findViewById(R.id.ID_TEXT_BACK);
        tvLogout = findViewById(R.id.ID_TEXT_LOGOUT);


        ImageView ivBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        // The skin index is stored as a string with default "5"; a non-numeric value makes
        // parseInt throw. Only index 0 sets the bundled background drawable.
        int index = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));

        if (index == 0) {
            ivBackground.setBackgroundResource(R.drawable.background);
        }

        // A bitmap background wins over a GIF one; if both are null, neither branch runs and the
        // layout's own visibility stays.
        if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            ((GifImageView)findViewById(R.id.ID_GIF_BACKGROUND)).setVisibility(View.GONE);
        }
        else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gfvBackGround = findViewById(R.id.ID_GIF_BACKGROUND);
            gfvBackGround.setVisibility(View.VISIBLE);
            gfvBackGround.setBytes(Utils.gifBackground);
            // The GIF bytes are set in either case, but the animation starts only when
            // Utils.bIsFireStick is false.
            if (!Utils.bIsFireStick)
                gfvBackGround.startAnimation();
        }

        if (Utils.bitmapLogo != null) {
            ImageView imgLogo = (ImageView) findViewById(R.id.ID_IMG_LOGO);
            ((GifImageView)findViewById(R.id.ID_GIF_IMG_LOGO)).setVisibility(View.GONE);

            if (imgLogo != null) {
                imgLogo.setImageDrawable(Utils.bitmapLogo);
            }
        }
        else if (Utils.gifLogo != null) {
            ImageView imgLogo = findViewById(R.id.ID_IMG_LOGO);
            imgLogo.setVisibility(View.GONE);
            GifImageView gfvLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gfvLogo.setVisibility(View.VISIBLE);
            gfvLogo.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick)
                gfvLogo.startAnimation();
        }
    }

    private void setEventListener() {
        // Focus scaling is wired only on devices Utils.checkIsTelevision reports as TVs; click
        // handling is set on every device.
        if (Utils.checkIsTelevision(this)) {
            tvBack.setOnFocusChangeListener(this);
            tvLogout.setOnFocusChangeListener(this);
        }

        tvBack.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
    }

    private void setAccountData() {
        tvUserName.setText(Utils.userInfo.username);
        tvAccountStatus.setText(Utils.userInfo.status);
        // exp_date must not be a null reference, because equals is called on it first. The text
        // "null" or an empty string means no expiry. Any other value is parsed as a long, so
        // non-numeric text throws NumberFormatException.
        if (Utils.userInfo.exp_date.equals("null") || Utils.userInfo.exp_date.isEmpty())
            tvExpireDate.setText(getString(R.string.unlimited));
        else {
            tvExpireDate.setText(Utils.convertTime(this, Long.parseLong(Utils.userInfo.exp_date)));
        }
        tvIsTrial.setText(Utils.userInfo.is_trial);
        tvActiveConnections.setText(Utils.userInfo.active_cons);
        tvCreatedAt.setText(Utils.userInfo.created_at);
        tvMaxConnections.setText(Utils.userInfo.max_connections);
    }

    private void setTimeInfo() {
        Calendar cal = Calendar.getInstance();
        // The flag is kept as a string, and parseBoolean gives true only for "true" in any case.
        // At 14:05 the 24-hour pattern gives "14:05" and the 12-hour one gives "2:05" plus the
        // default locale's PM marker.
        boolean bIs24Format = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        SimpleDateFormat sdf;
        if (bIs24Format)
            sdf = new SimpleDateFormat("HH:mm");
        else
            sdf = new SimpleDateFormat("h:mm a");

        String currentTime = sdf.format(cal.getTime());

        tvCurrentTime.setText(currentTime);
    }

    // Refreshes the clock and reschedules itself
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(this, AppConstants.UPDATE_TIME_DELAY);
        }
    };
}
