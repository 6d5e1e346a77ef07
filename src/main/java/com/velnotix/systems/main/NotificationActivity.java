/*
 * Shows a grid of notifications fetched through XtreamAPI and opens a detail screen for the tapped
 * one, under a header with a live clock and the user's chosen background and logo. onCreate runs
 * initControl first, because it builds the list, adapter and loading view that the fetch callback
 * in loadNotifications fills and hides. setEventListener then wires taps and focus highlighting. A
 * self-reposting runnable on m_timeHandler refreshes the time until onDestroy removes it.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.PushAdapter;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.PushItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationActivity extends AppCompatActivity {
    private TextView tvCurrentDate, tvCurrentTime;
    private GridView gv;
    private LinearLayout llLoading;
    private ArrayList<PushItem> pushItemArrayList;
    private PushAdapter pushAdapter;
    /**
     * Created on the thread that builds the activity, which is the main thread, so the clock
     * runnable and its view updates run there.
     */
    Handler m_timeHandler = new Handler();
    /**
     * Reposts itself after each tick, so the clock keeps updating once started; it is
     * removed in onDestroy.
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
        setContentView(R.layout.activity_notification);
        // Keeps the display awake for as long as this window is in front.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initControl();
        setEventListener();
        // This must follow initControl: the fetch callback writes into pushItemArrayList and
        // llLoading, which are still null before it.
        loadNotifications();

        // The date text is set only once here; the runnable refreshes only the time, so the date
        // stays as it was when the screen opened.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d, yyyy");
        String formattedDate = dateFormat.format(Utils.CurrentTime());
        tvCurrentDate.setText(formattedDate);
        // Runs the first tick at once; each tick then schedules the next one UPDATE_TIME_DELAY
        // later.
        m_timeHandler.post(runnableUpdateTime);
    }

    @Override
    protected void onDestroy() {
        // Breaks the repost chain before teardown, so no tick writes to views of a destroyed
        // activity.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper.onAttach becomes the base context, so strings and
        // resources for this screen are looked up through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private void initControl() {
        gv = findViewById(R.id.ID_GRID_VIEW);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        pushItemArrayList = new ArrayList<>();
        // The adapter gets the same list object that the fetch callback appends to, which is why
        // notifyDataSetChanged is enough to show new items.
        pushAdapter = new PushAdapter(this,pushItemArrayList);
        gv.setAdapter(pushAdapter);
        llLoading = findViewById(R.id.ID_LL_LOADING);

        RelativeLayout rl = findViewById(R.id.ID_RL_ROOT);
        GifImageView gifBackgrond = findViewById(R.id.ID_GIF_BACKGROUND);
        // A missing preference falls back to "5"; a stored value that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        int selectedSkinIdx = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));
        if (selectedSkinIdx == 0) {
            rl.setBackgroundResource(R.drawable.background);
        }
        // Applied after the skin-0 drawable, so a downloaded bitmap background replaces it; a GIF
        // background is used only when no bitmap is set.
        if (Utils.bitmapBackground != null) {
            rl.setBackground(Utils.bitmapBackground);
            gifBackgrond.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null){
            rl.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            gifBackgrond.setVisibility(View.VISIBLE);
            gifBackgrond.setBytes(Utils.gifBackground);
            // On a Fire Stick the GIF bytes are loaded but the animation is not started.
            if (!Utils.bIsFireStick)
                gifBackgrond.startAnimation();
        }

        // A bitmap logo takes precedence over a GIF logo; with neither, both logo views keep their
        // layout defaults.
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
    }

    /**
     * Shows the loading view, then requests the title list; the list is appended to and never
     * cleared, so each call adds the fetched items after any already present.
     */
    public void loadNotifications(){
        llLoading.setVisibility(View.VISIBLE);
        XtreamAPI.getTitleList(new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // Each array element becomes one PushItem; a missing "title" shows as "No
                    // Title", and a missing description or date becomes an empty string.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        PushItem pushItem = new PushItem();
                        pushItem.push_title =  jsonArray.getJSONObject(i).optString("title","No Title");
                        pushItem.push_content =  jsonArray.getJSONObject(i).optString("description","");
                        pushItem.push_update =  jsonArray.getJSONObject(i).optString("date_updated","");

                        pushItemArrayList.add(pushItem);
                    }
                    // The adapter is notified only after the whole array has parsed.
                    llLoading.setVisibility(View.GONE);
                    pushAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // On a parse error the loading view is hidden but the adapter is not notified,
                    // so items added before the failing element stay unseen until a later refresh.
                    llLoading.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                // On a network error the loading view is hidden.
                llLoading.setVisibility(View.GONE);
                Log.i("Error","ERRRRRRR");
            }
        });
    }

    public void setEventListener() {
        // The position indexes pushItemArrayList directly, and the extras use the keys "title",
        // "desc" and "date" that NotificationDetailActivity reads back.
        gv.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
            intent.putExtra("title",pushItemArrayList.get(position).push_title);
            intent.putExtra("desc",pushItemArrayList.get(position).push_content);
            intent.putExtra("date",pushItemArrayList.get(position).push_update);
            startActivity(intent);
        });

        gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears the focus background on every child currently attached to the grid before
                // marking the new selection; getChildCount covers only the attached children.
                for (int idx = 0; idx < gv.getChildCount(); idx++) {
                    View childView = gv.getChildAt(idx);
                    childView.findViewById(R.id.ID_FL_ROOT).setBackground(null);
                }
                if (view != null) {
                    view.findViewById(R.id.ID_FL_ROOT).setBackgroundResource(R.drawable.focus);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setTimeInfo() {
        Calendar c = Calendar.getInstance();
        boolean is24Format = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        // The preference is read on every tick, so a format change shows up on the next refresh;
        // in 12-hour mode 14:05 is rendered as "2:05 PM".
        SimpleDateFormat mdformit = is24Format ? new SimpleDateFormat("HH:mm a") : new SimpleDateFormat("h:mm a");
        String CurTime = mdformit.format(c.getTime());
        tvCurrentTime.setText(CurTime);
    }

}
