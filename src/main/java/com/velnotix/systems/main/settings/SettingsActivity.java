/*
 * Shows a settings menu whose rows open the individual settings screens. The parental row opens a
 * password dialog, and the about row re-fetches the security info from the server. onCreate binds
 * the views and applies the skin background and logo from static Utils state, attaches the
 * listeners, and then starts a self-repeating handler runnable that refreshes the clock until
 * onDestroy removes it. All settings are read and written through Utils shared-preference string
 * keys such as parental_password, current_skin_index, is_time_format_24, security_code and
 * server_url.
 */
package com.velnotix.systems.main.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.main.AddExternalPlayerActivity;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Menu rows; onClick identifies the clicked row by comparing references against these fields,
     * so each must be bound before listeners are set.
     */
    RelativeLayout rlGeneralSettings, rlAbout, rlTimeFormat, rlParentalControl, rlEpgTimeline, rlSkinControl, rlPlayerSettings, rlExternalPlayer, rlUpdate;
    TextView tvCurrentTime, tvCurrentDate;

    /**
     * Created with the activity on the main thread, so posted runnables run on that looper and may
     * update views directly.
     */
    Handler m_timeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Order matters: setEventListener dereferences the fields that initControl assigns, so
        // swapping these calls would throw a NullPointerException.
        initControl();
        setEventListener();

        // The first tick runs as soon as the looper is free, and the runnable then reschedules
        // itself.
        m_timeHandler.post(runnableUpdateTime);

        // The date text is set only here, while runnableUpdateTime updates only the time view.
        String current_date = new SimpleDateFormat("E, MMM d, yyyy").format(Utils.CurrentTime());
        tvCurrentDate.setText(current_date);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-rescheduling loop; without this the runnable keeps firing against a
        // destroyed activity and keeps it referenced.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }


    //Language Controller
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources resolve in the chosen language before any layout or
        // string is loaded.
        Context context = LocaleHelper.onAttach(base);
        super.attachBaseContext(context);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Only attached on television devices; a focused row grows 5% over 200 ms and gets the
        // focus drawable, and losing focus restores scale 1 and clears the background.
        if (hasFocus) {
            view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            view.setBackgroundResource(R.drawable.focus);

        } else {
            view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
            view.setBackground(null);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == rlGeneralSettings){
            this.startActivity(new Intent(this, GeneralSettingsActivity.class));
        }else if(view == rlAbout){
            // The request is asynchronous, so the toast appears immediately, before any response
            // arrives or even if it fails.
            clearuseragent();
            Toast.makeText(this, R.string.secure_agent_updated, Toast.LENGTH_LONG).show();
        }else if(view == rlTimeFormat){
            this.startActivity(new Intent(this,TimeFormatSettingsActivity.class));
        }else if(view == rlParentalControl){
            // A fresh dialog is inflated on every click, so the fields always start empty.
            LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = li.inflate(R.layout.parental_dialog, null, false);
            Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            dialog.setContentView(dialogView);

            TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
            EditText etNewPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
            EditText etConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
            TextView tvSetPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

            // An empty stored password means setup mode, otherwise verify mode; only the header
            // and button labels differ here.
            if(Utils.getSharePreferenceValue(this, "parental_password","").isEmpty()){
                tvHeader.setText(this.getString(R.string.set_password));
                tvSetPassword.setText(this.getString(R.string.set_password));
            }else{
                tvHeader.setText(this.getString(R.string.confirm_password));
                tvSetPassword.setText(this.getString(R.string.confirm_password));
            }

            tvSetPassword.setOnClickListener(v -> {
                // The mode is re-read at click time rather than taken from when the dialog was
                // built.
                if(Utils.getSharePreferenceValue(this, "parental_password","").isEmpty()){

                    // Setup requires a non-empty password that matches the confirmation, then
                    // saves it, opens parental settings and closes the dialog.
                    if (etNewPassword.getText().toString().isEmpty()) {
                        Toast.makeText(this, "New password is unset!", Toast.LENGTH_SHORT).show();
                    } else if (!etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                        Toast.makeText(this, "Please confirm password!", Toast.LENGTH_SHORT).show();
                    } else {
                        Utils.setSharePreferenceValue(this, "parental_password", etNewPassword.getText().toString());
                        this.startActivity(new Intent(this, ParentalSettingsActivity.class));
                        dialog.dismiss();
                    }
                }else {
                    // Verify mode needs both fields equal and equal to the stored value; with
                    // "1234" stored, "1234"/"1234" passes, "1234"/"123" gives the confirm toast,
                    // and "9999"/"9999" gives the incorrect toast.
                    if(!etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString())){
                        Toast.makeText(this, "Please confirm password!", Toast.LENGTH_SHORT).show();
                    }else {
                        if(!etNewPassword.getText().toString().equals(Utils.getSharePreferenceValue(this, "parental_password",""))){
                            Toast.makeText(this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                        }else {
                            // Writes back the same value that was just matched, so the stored
                            // password stays unchanged.
                            Utils.setSharePreferenceValue(this, "parental_password", etNewPassword.getText().toString());
                            this.startActivity(new Intent(this, ParentalSettingsActivity.class));
                            dialog.dismiss();
                        }
                    }
                }
            });

            dialog.show();

        }else if(view == rlEpgTimeline){
            this.startActivity(new Intent(this,EpgTimelineSettingsActivity.class));
        }else if(view == rlSkinControl){
            this.startActivity(new Intent(this,SkinControlSettingsActivity.class));
        }else if(view == rlPlayerSettings){
            this.startActivity(new Intent(this,PlayerSettingsActivity.class));
        }else if(view == rlExternalPlayer){
            this.startActivity(new Intent(this, AddExternalPlayerActivity.class));
        }
        else if(view == rlUpdate){
            this.startActivity(new Intent(this,UpdateSettingsActivity.class));
        }
    }


    private void initControl(){
        rlGeneralSettings = findViewById(R.id.ID_RL_GENERAL_SETTINGS);
        rlAbout = findViewById(R.id.ID_RL_ABOUT);
        rlTimeFormat = findViewById(R.id.ID_RL_TIME_FORMAT);
        rlParentalControl = findViewById(R.id.ID_RL_PARENTAL_CONTROL);
        rlEpgTimeline = findViewById(R.id.ID_RL_EPG_TIMELINE);
        rlSkinControl = findViewById(R.id.ID_RL_SKIN_CONTROL);
        rlPlayerSettings = findViewById(R.id.ID_RL_PLAYER_SETTINGS);
        rlExternalPlayer = findViewById(R.id.ID_RL_EXTERNAL_PLAYER_SETTINGS);
        rlUpdate = findViewById(R.id.ID_RL_UPDATE_SETTINGS);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);

        ImageView appBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        // The index is stored as text with default "5" and parsed; a non-numeric value throws
        // NumberFormatException. Index 0 first sets the drawable, but since 0 is not 4 it also
        // enters the else branch, where a downloaded bitmap or gif can replace it.
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0){
            appBackground.setBackgroundResource(R.drawable.background);
        }
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4){
            appBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        }else {

            // A downloaded bitmap takes precedence over a gif, and the gif view is hidden so only
            // one background shows.
            if(Utils.bitmapBackground != null){
                findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
                GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
                gifBackground.setVisibility(View.GONE);
            }
            else if (Utils.gifBackground != null){
                findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
                GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
                gifBackground.setVisibility(View.VISIBLE);
                gifBackground.setBytes(Utils.gifBackground);
                // On Fire Stick the gif bytes are loaded but the animation is not started.
                if (!Utils.bIsFireStick){
                    gifBackground.startAnimation();
                }
            }
        }

        // Same precedence as the background: the bitmap logo wins, and the gif logo is used only
        // when no bitmap exists.
        if(Utils.bitmapLogo != null){
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.GONE);
            if(ivLogo != null){
                ivLogo.setImageDrawable(Utils.bitmapLogo);
            }
        }
        else if (Utils.gifLogo != null){
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            ivLogo.setVisibility(View.GONE);
            GifImageView gifLogo = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifLogo.setVisibility(View.VISIBLE);
            gifLogo.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick){
                gifLogo.startAnimation();
            }
        }
    }

    private void setEventListener(){
        // Focus effects matter only for D-pad navigation on television; click listeners below are
        // attached on every device.
        if(Utils.checkIsTelevision(this)){

            rlGeneralSettings.setOnFocusChangeListener(this);
            rlAbout.setOnFocusChangeListener(this);
            rlTimeFormat.setOnFocusChangeListener(this);
            rlParentalControl.setOnFocusChangeListener(this);
            rlEpgTimeline.setOnFocusChangeListener(this);
            rlSkinControl.setOnFocusChangeListener(this);
            rlPlayerSettings.setOnFocusChangeListener(this);
            rlExternalPlayer.setOnFocusChangeListener(this);
            rlUpdate.setOnFocusChangeListener(this);

        }

        rlGeneralSettings.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        rlTimeFormat.setOnClickListener(this);
        rlParentalControl.setOnClickListener(this);
        rlEpgTimeline.setOnClickListener(this);
        rlSkinControl.setOnClickListener(this);
        rlPlayerSettings.setOnClickListener(this);
        rlExternalPlayer.setOnClickListener(this);
        rlUpdate.setOnClickListener(this);
    }

    /**
     * Each run updates the time and posts itself again after AppConstants.UPDATE_TIME_DELAY,
     * looping until removeCallbacks in onDestroy.
     */
    private Runnable runnableUpdateTime =  new Runnable() {
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };


    private void setTimeInfo(){
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat;

        // The preference is a string; parseBoolean yields true only for "true" (any case), so a
        // missing or other value selects the 12-hour pattern.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false) )))
            dateFormat = new SimpleDateFormat("HH:mm a");
        else
            dateFormat = new SimpleDateFormat("h:mm a");

        // Uses the default time zone and locale; with the 12-hour pattern, 14:05 formats as "2:05
        // PM".
        String time = dateFormat.format(calendar.getTime());
        tvCurrentTime.setText(time);
    }


    private void clearuseragent() {
        // Resends the stored security code, or an empty string when none was saved.
        String securityCode = Utils.getSharePreferenceValue(this, "security_code", "");
        XtreamAPI.getSecurityOption(securityCode, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Saves back the same code that was sent, before the response is parsed.
                Utils.setSharePreferenceValue(SettingsActivity.this, "security_code", securityCode);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.optString("token") != null)
                    {
                        // Only a token of "OK" (any case) replaces Utils.securityInfo with a new
                        // object; optString gives "" for absent keys. server_url becomes the
                        // servers value plus a slash, so servers "abc" stores "abc/". Any other
                        // token leaves both unchanged.
                        if (jsonObject.optString("token").equalsIgnoreCase("OK"))
                        {
                            Utils.securityInfo = new SecurityInfo();
                            Utils.securityInfo.token = jsonObject.optString("token");
                            Utils.securityInfo.servers = jsonObject.optString("servers");
                            Utils.securityInfo.message = jsonObject.optString("message");
                            Utils.securityInfo.packageName = jsonObject.optString("package");
                            Utils.securityInfo.backgroundUrl = jsonObject.optString("background");
                            Utils.securityInfo.logoUrl = jsonObject.optString("logo");
                            Utils.securityInfo.introYoutubeUrl = jsonObject.optString("intro");
                            Utils.securityInfo.helpYoutubeUrl = jsonObject.optString("help");
                            Utils.securityInfo.userAgent = jsonObject.optString("agent");
                            Utils.securityInfo.estate = jsonObject.optString("estate");
                            Utils.setSharePreferenceValue(SettingsActivity.this, "server_url", Utils.securityInfo.servers + "/");
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // Network errors are ignored, leaving the previous security info and server URL in
            // place.
            @Override
            public void onError(Object errorMsg) {

            }
        });

    }


}
