/*
 * Shows the parental-control settings screen: a tab strip bound to a pager of fragments from
 * FragmentAdapter, under a header with the section label, the date and a clock. onCreate binds
 * views and applies the background and logo held in Utils before starting the clock.
 * runnableUpdateTime then rewrites the time every AppConstants.UPDATE_TIME_DELAY until onDestroy
 * removes it. The activity is the listener for the category and password-update fragments, and
 * onFragmentInteraction ignores what they send.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.FragmentAdapter;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ParentalSettingsActivity extends AppCompatActivity implements CategoryFragment.OnFragmentInteractionListener, UpdatePasswordFragment.OnFragmentInteractionListener {
    TextView    tvCurrentDate;
    TextView    tvCurrentTime;
    TextView    tvCurrentItem;

    ViewPager viewPager;
    TabLayout tabLayout;
    FragmentAdapter fragmentAdapter;

    /*clock update handler*/
    Handler m_timeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parental);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();

        // Posted rather than called, so the first clock update runs after onCreate returns;
        // initControl must come first because the runnable writes into tvCurrentTime.
        m_timeHandler.post(runnableUpdateTime);

        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.parental_control)));

        // The date is formatted only here and runnableUpdateTime never touches it, so it keeps the
        // day the screen was opened.
        Format formatter = new SimpleDateFormat("E, MMM d, yyyy");
        String strDate = formatter.format(Utils.CurrentTime());
        tvCurrentDate.setText(strDate);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Required by both fragment listener interfaces; the Uri is dropped, so fragments get no
     * reaction from the activity.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        //you can leave it empty
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable ends the self-rescheduling loop; without it the Handler
        // would keep calling setTimeInfo after the activity is destroyed.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    private void initControl() {
        tvCurrentItem = (TextView) findViewById (R.id.ID_TEXT_CURRENT_ITEM);

        tvCurrentTime =  (TextView) findViewById (R.id.ID_TEXT_TIME);
        tvCurrentDate =  (TextView) findViewById (R.id.ID_TEXT_DATE);

        tabLayout = (TabLayout) findViewById(R.id.ID_TAB_LAYOUT);
        viewPager = (ViewPager) findViewById(R.id.ID_VIEW_PAGER);

        // The adapter is attached before setupWithViewPager so the TabLayout can build its tabs
        // from the adapter's pages.
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);

        ImageView ivBackground = (ImageView)findViewById(R.id.ID_IMG_BACKGROUND);
        // Integer.parseInt throws NumberFormatException if the stored skin index isn't numeric,
        // and "5" is passed as the default. Skin 0 sets the stock drawable, but the chain below
        // still runs, so a non-null custom bitmap or GIF background replaces it.
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0)
            ivBackground.setBackgroundResource(R.drawable.background);

        // Skin 4 gets a flat color and skips both custom backgrounds; otherwise a custom bitmap
        // wins over a custom GIF, and each hides the other view.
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
            // The GIF bytes are loaded either way, but the animation starts only when
            // Utils.bIsFireStick is false.
            if(!Utils.bIsFireStick)
                gifWebPortalBg.startAnimation();
        }

        // The logo follows the background's rule: a bitmap logo hides the GIF view, and a GIF logo
        // is used only when no bitmap is set.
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

    private void setTimeInfo ()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // The setting is stored as text; anything other than a case-insensitive "true" means
        // 12-hour. At 14:05 the 24-hour pattern gives "14:05 PM" and the 12-hour one "2:05 PM".
        boolean is24hFM = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        if (is24hFM) df = new SimpleDateFormat("HH:mm a");
        else df = new SimpleDateFormat("h:mm a");
        String formattedDate = df.format(c.getTime());
        tvCurrentTime.setText(formattedDate);
    }

    /**
     * Each run updates the clock and then schedules itself again, so the loop lasts until
     * onDestroy removes it.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed (runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
}
