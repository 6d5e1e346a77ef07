/*
 * Runs the launch and login screen. It checks a security code with a remote service, applies the
 * branding that comes back (background and logo, as bitmaps or GIF bytes), then signs in the saved
 * or typed user and opens the main screen or an intro video. Control runs from onCreate through
 * initControl, setEventListener and getSecurityOption(false). That request's logo callback calls
 * autoLogin, which either shows the form or calls processLogin. Results go into static fields of
 * Utils and AppConstants and into shared preferences, where later screens read them. initControl
 * must run before the other two, because both use the view fields it assigns.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnotix.systems.R;
import com.velnotix.systems.giflib.GifDataDownloader;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.ServerInfo;
import com.velnotix.systems.model.UserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeanbackSplashActivity extends AppCompatActivity {
    private EditText edtTextUsername;
    private EditText edtTextPass;
    private EditText edtTextCode;
    private TextView btnLogin;
    private TextView btnSwitchUser;
    private LinearLayout llLogin;
    private ImageView ivBack;
    private TextView tvError;
    /**
     * Base address for the login request. getSecurityOption(false) sets it from the launch intent
     * or from preferences, and processLogin sets it again from the server_url preference, which a
     * successful security response has just rewritten.
     */
    private String serverUrl;
    /**
     * Every use of this field is null-checked before its visibility is changed.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Preferences hold strings, so the flag is parsed here. A missing value defaults to
        // "true", so the very first launch takes this branch. The flag is cleared before the
        // dialog appears. If the app stops before the user answers, the dialog is never shown
        // again, and is_fire_stick stays unset, which the else branch reads as false.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "is_first_start_up", "true"))){
            Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "is_first_start_up", "false");
            LayoutInflater inflater  = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(
                    R.layout.fire_stick_confirm_dialog,
                    null,
                    false);
            // Startup is held back until a button is pressed, so views are not bound and no
            // request is made while this dialog is open. Making it non-cancelable keeps the user
            // from leaving it with the startup step never run.
            Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            // OK stores is_fire_stick as true, forces skin index 5, then runs the same startup
            // sequence as a later launch. Cancel below stores false and leaves the skin index
            // untouched.
            dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener((view)->{
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "is_fire_stick", "true");
                Utils.bIsFireStick = true;
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "current_skin_index", "5");
                initControl();
                setEventListener();
                edtTextCode.setText(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "security_code", ""));
                getSecurityOption(false);
                dialog.dismiss();
            });
            dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener((view)->{
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "is_fire_stick", "false");
                Utils.bIsFireStick = false;
                initControl();
                setEventListener();
                edtTextCode.setText(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "security_code", ""));
                getSecurityOption(false);
                dialog.dismiss();
            });
            dialog.show();
        }
        else {
            // On later launches the flag is restored from preferences. When it is true, skin index
            // 5 is written again each time, so any other skin saved earlier is replaced at every
            // start.
            Utils.bIsFireStick = Boolean.parseBoolean(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "is_fire_stick", "false"));
            if (Utils.bIsFireStick) {
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "current_skin_index", "5");
            }
            initControl();
            setEventListener();
            // The code field is filled before getSecurityOption(false) runs, and that method may
            // clear the stored security_code. The field still keeps the old code for this attempt
            // unless an intent extra replaces it.
            edtTextCode.setText(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "security_code", ""));
            getSecurityOption(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs the base context through LocaleHelper.onAttach before attaching it, so resources
        // resolved by this activity, such as getString, come from the context that call returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
    /**
     * Binds every view field that the listeners, autoLogin, processLogin and getSecurityOption
     * use. It must run before any of them, or they dereference null fields.
     */
    private void initControl(){
        llLogin = (LinearLayout) findViewById(R.id.ID_LL_LOGIN);
        edtTextUsername = (EditText) findViewById(R.id.ID_TEXT_USERNAME);
        edtTextPass = (EditText) findViewById(R.id.ID_TEXT_PASSWORD);
        edtTextCode = (EditText) findViewById(R.id.ID_TEXT_CODE);
        btnLogin = (TextView) findViewById(R.id.ID_BTN_LOGIN);
        btnSwitchUser = (TextView) findViewById(R.id.ID_BTN_SWITCH_USER);
        this.progressBar = findViewById(R.id.ID_PROGRESS);
        ivBack = (ImageView) findViewById(R.id.ID_IMG_BACKGROUND);
        // The skin index is re-read and parsed for each comparison. The test is true for any value
        // from 0 through 5, and an unset value counts as 5. Any other number leaves the background
        // as the layout defines it. A stored value that is not a number makes parseInt throw
        // NumberFormatException here.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0 ||
                Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 1 ||
                Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 2 ||
                Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 3 ||
                Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4 ||
                Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 5) {
            ivBack.setBackgroundResource(R.drawable.background);
        }
        tvError = (TextView) findViewById(R.id.ID_TEXT_ERROR);
    }
    /**
     * The login button checks only that username and password are filled in; the empty-code check
     * happens inside getSecurityOption. A login press reruns the security request with fromLogin
     * set to true, so saved credentials are not reloaded over what the user typed. Branding is
     * refreshed for the current code, and the login itself starts from the logo callback through
     * autoLogin. For example, an empty password shows the error text and sends no request.
     */
    private void setEventListener(){
        btnLogin.setOnClickListener((view)->{
            if (edtTextUsername.getText().toString().isEmpty() || edtTextPass.getText().toString().isEmpty()) {
                tvError.setText(getString(R.string.username_password_empty));
            } else {
                tvError.setText("");
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                getSecurityOption(true);
            }
        });
        // finish() takes this screen off the back stack, so Back from SwitchUserActivity does not
        // come back to it.
        btnSwitchUser.setOnClickListener((view)->{
            Intent intent   =   new Intent(this, SwitchUserActivity.class);
            startActivity(intent);
            finish();
        });
    }
    /**
     * Reached only from the logo-loading callbacks in getSecurityOption. When username or password
     * is empty, it shows the form and stops there. Otherwise it hides the form and starts the
     * login request.
     */
    private void autoLogin() {
        if (edtTextUsername.getText().toString().isEmpty() || edtTextPass.getText().toString().isEmpty()) {
            llLogin.setVisibility(View.VISIBLE);
        }
        else {
            llLogin.setVisibility(View.GONE);
            processLogin();
        }
    }
    /**
     * Sends the typed credentials to the server address stored in preferences. On success it fills
     * Utils.userInfo and Utils.serverInfo, saves the credentials and the saved-users list,
     * restores reminders, and then opens the next screen. Each failure path shows the form again,
     * hides progress and sets an error text.
     */
    private void processLogin() {
        String username = edtTextUsername.getText().toString();
        String password = edtTextPass.getText().toString();
        serverUrl = Utils.getSharePreferenceValue(this, "server_url", "");
        tvError.setText("");
        XtreamAPI.loginUser(username, password, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Utils.userInfo and Utils.serverInfo are replaced before the auth check. A
                    // rejected login therefore leaves new objects holding only auth. getJSONObject
                    // throws JSONException when user_info or any needed key is missing, and the
                    // catch below turns that into login_failed.
                    JSONObject jsonObject = new JSONObject(response);
                    Utils.userInfo = new UserInfo();
                    Utils.serverInfo = new ServerInfo();
                    Utils.userInfo.auth = jsonObject.getJSONObject("user_info").getString("auth");
                    // An auth value of "0", ignoring case, means the credentials were rejected.
                    // The screen returns to the form with no data saved.
                    if (Utils.userInfo.auth.equalsIgnoreCase("0")) {
                        llLogin.setVisibility(View.VISIBLE);
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        tvError.setText(getString(R.string.user_auth_error));
                        return;
                    }
                    Utils.userInfo.username = jsonObject.getJSONObject("user_info").getString("username");
                    Utils.userInfo.password = jsonObject.getJSONObject("user_info").getString("password");
                    Utils.userInfo.message = jsonObject.getJSONObject("user_info").getString("message");
                    Utils.userInfo.status = jsonObject.getJSONObject("user_info").getString("status");
                    // The match is case-sensitive, so a status of "Expired" stops the login here,
                    // shows the warning dialog and the form, and saves nothing.
                    if (Utils.userInfo.status.contains("Expired")) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(LeanbackSplashActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                        builder.setCancelable(true);
                        builder.setTitle("Warning");
                        builder.setMessage(getString(R.string.user_expired));
                        builder.setPositiveButton(
                                "OK",
                                (dialog, id) -> dialog.dismiss());
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                        // The positive button is styled after show(), once the dialog has built
                        // its button views. Its layout params are cast to
                        // LinearLayout.LayoutParams so they can be centred.
                        Button positiveButton = alert11.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setBackground(getDrawable(R.drawable.button_back));
                        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                        positiveButtonLL.gravity = Gravity.CENTER;
                        positiveButton.setLayoutParams(positiveButtonLL);
                        tvError.setText(getString(R.string.user_expired));
                        llLogin.setVisibility(View.VISIBLE);
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        return;
                    }
                    Utils.userInfo.exp_date = jsonObject.getJSONObject("user_info").getString("exp_date");
                    Utils.userInfo.is_trial = jsonObject.getJSONObject("user_info").getString("is_trial");
                    Utils.userInfo.active_cons = jsonObject.getJSONObject("user_info").getString("active_cons");
                    Utils.userInfo.created_at = jsonObject.getJSONObject("user_info").getString("created_at");
                    // A created_at value longer than five characters is treated as a numeric
                    // timestamp and formatted by Utils.convertTime. For example, "1600000000" (10
                    // characters) is parsed to a long and converted, while a short value such as
                    // "0" is kept as received.
                    if (Utils.userInfo.created_at.length() > 5)
                        Utils.userInfo.created_at = Utils.convertTime(LeanbackSplashActivity.this,
                                Long.parseLong(Utils.userInfo.created_at));
                    Utils.userInfo.max_connections = jsonObject.getJSONObject("user_info").getString("max_connections");
                    Utils.serverInfo.url = jsonObject.getJSONObject("server_info").getString("url");
                    Utils.serverInfo.port = jsonObject.getJSONObject("server_info").getString("port");
                    Utils.serverInfo.https_port = jsonObject.getJSONObject("server_info").getString("https_port");
                    Utils.serverInfo.server_protocol = jsonObject.getJSONObject("server_info").getString("server_protocol");
                    Utils.serverInfo.rtmp_port = jsonObject.getJSONObject("server_info").getString("rtmp_port");
                    Utils.serverInfo.timezone = jsonObject.getJSONObject("server_info").getString("timezone");
                    Utils.serverInfo.timestamp_now = jsonObject.getJSONObject("server_info").getString("timestamp_now");
                    Utils.serverInfo.time_now = jsonObject.getJSONObject("server_info").getString("time_now");
                    // Credentials and the server address are written only after every required
                    // field has been read, so a failed or rejected login never overwrites the
                    // values saved earlier.
                    Utils.UserName = edtTextUsername.getText().toString();
                    Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "username", edtTextUsername.getText().toString());
                    Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "password", edtTextPass.getText().toString());
                    Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "server_url", serverUrl);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this, AppConstants.FAVORITE_CHANNEL);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this, AppConstants.FAVORITE_MOVIE);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this, AppConstants.FAVORITE_SERIES);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this, AppConstants.LIVE_PARENTAL);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this, AppConstants.MOVIE_PARENTAL);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this, AppConstants.SERIES_PARENTAL);
                    // Reminders saved as JSON are restored into the shared list. When nothing has
                    // been saved, Gson returns null for the empty string, which the null check
                    // handles. The list is cleared first, so entries already in memory are
                    // dropped.
                    String ReminderArray = Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "ReminderArray", "");
                    Type token = new TypeToken<List<ItemTopic>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<ItemTopic> reminderTopics = gson.fromJson(ReminderArray, token);
                    AppConstants.REMINDER_TOPIC_ARRAY.clear();
                    if (reminderTopics != null)
                        AppConstants.REMINDER_TOPIC_ARRAY.addAll(reminderTopics);
                    Utils.getSharePreferenceValue(LeanbackSplashActivity.this,
                            AppConstants.ADDED_EXTERNAL_PLAYER);
                    // Records this login in the saved-users list. An entry matches when the
                    // username is equal ignoring case and the code is equal exactly. A match only
                    // has its serverUrl updated, and the loop does not break, so every matching
                    // entry is updated. With no match, a new entry is added, with name set to the
                    // username.
                    OptimizedUserInfo temp = new OptimizedUserInfo();
                    temp.name = Utils.userInfo.username;
                    temp.username = Utils.userInfo.username;
                    temp.password = Utils.userInfo.password;
                    temp.code = edtTextCode.getText().toString();
                    temp.serverUrl = serverUrl;
                    boolean existed = false;
                    for (OptimizedUserInfo optimizedUserInfo : AppConstants.OPTIMIZED_USER_INFOS_LIST) {
                        if (temp.username.equalsIgnoreCase(optimizedUserInfo.username) && temp.code.equals(optimizedUserInfo.code)) {
                            existed = true;
                            optimizedUserInfo.serverUrl = temp.serverUrl;
                        }
                    }
                    if (!existed) AppConstants.OPTIMIZED_USER_INFOS_LIST.add(temp);
                    // The whole list is written back as JSON under optimized_user_infos, which
                    // getSecurityOption(false) reads on the next launch to decide whether the
                    // saved credentials still count.
                    String user_info = gson.toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST);
                    Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "optimized_user_infos",
                            user_info);
                    if (Utils.securityInfo.introYoutubeUrl != null && !Utils.securityInfo.introYoutubeUrl.isEmpty()) {
                        if (Utils.securityInfo.introYoutubeUrl.contains("www.youtube.com")) {
                            String youtubeId = Utils.securityInfo.introYoutubeUrl.replace("https://www.youtube.com/watch?v=", "");
                            if (!youtubeId.isEmpty()) {
                                Intent intent = new Intent(LeanbackSplashActivity.this, YoutubeActivity.class);
                                // CLEAR_TASK together with NEW_TASK ends the current task, so Back
                                // from the next screen does not return to this splash.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("streamUrl", youtubeId);
                                intent.putExtra("bIsIntroVideo", true);
                                intent.putExtra("bIsFromSplash", true);
                                startActivity(intent);
                            } else {
                                // Skin index 4 opens MainDarkActivity, and any other value opens
                                // MainActivity. The same choice is repeated in each branch that
                                // skips the intro.
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "current_skin_index", "5")) == 4) {
                                    Intent intent = new Intent(LeanbackSplashActivity.this, MainDarkActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Intent newIntent = new Intent(LeanbackSplashActivity.this, MainActivity.class);
                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(newIntent);
                                }
                            }
                        } else if (Utils.securityInfo.introYoutubeUrl.endsWith("mp4")) {
                            Intent intent = new Intent(LeanbackSplashActivity.this, ExoPlayerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("streamUrl", Utils.securityInfo.introYoutubeUrl);
                            intent.putExtra("bIsIntroVideo", true);
                            intent.putExtra("bIsFromSplash", true);
                            intent.putExtra("videoName", "Intro Video");
                            intent.putExtra("videoIndex", getIntent().getIntExtra("videoIndex", 0));
                            startActivity(intent);
                        } else {
                            if (Integer.parseInt(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "current_skin_index", "5")) == 4) {
                                Intent intent = new Intent(LeanbackSplashActivity.this, MainDarkActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Intent newIntent = new Intent(LeanbackSplashActivity.this, MainActivity.class);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(newIntent);
                            }
                        }
                    } else {
                        if (Integer.parseInt(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "current_skin_index", "5")) == 4) {
                            Intent intent = new Intent(LeanbackSplashActivity.this, MainDarkActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Intent newIntent = new Intent(LeanbackSplashActivity.this, MainActivity.class);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(newIntent);
                        }
                    }
                } catch (JSONException e) {
                    llLogin.setVisibility(View.VISIBLE);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    tvError.setText(getString(R.string.login_failed));
                }
            }

            @Override
            public void onError(Object object) {
                llLogin.setVisibility(View.VISIBLE);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                tvError.setText(getString(R.string.server_error));
            }
        });
    }
    /**
     * Fetches the branding and server settings for the code in the code field. With fromLogin
     * false it first restores saved state: it reloads the saved-users list and fills the fields
     * only when the saved username and code match an entry. Here the username comparison is
     * case-sensitive, while processLogin ignores case. Without a match it clears the stored
     * credentials. Intent extras then override the fields and serverUrl. With fromLogin true it
     * uses the fields as typed.
     */
    private void getSecurityOption(boolean fromLogin) {
        if (!fromLogin) {
            Gson gson = new Gson();
            String user_infos = Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "optimized_user_infos", "");
            // An empty preference leaves the static list as it is instead of clearing it, so
            // entries already in memory from an earlier instance in the same process are kept.
            if (!user_infos.isEmpty()) {
                AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
                Type token = new TypeToken<ArrayList<OptimizedUserInfo>>(){}.getType();
                List<OptimizedUserInfo> oldTempArray = gson.fromJson(user_infos, token);
                AppConstants.OPTIMIZED_USER_INFOS_LIST.addAll(oldTempArray);
            }
            String saved_username = Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "username", "");
            String saved_security_code = Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "security_code", "");
            boolean existed = false;
            for (OptimizedUserInfo optimizedUserInfo : AppConstants.OPTIMIZED_USER_INFOS_LIST) {
                if (optimizedUserInfo.username.equals(saved_username) && optimizedUserInfo.code.equals(saved_security_code)) {
                    existed = true;
                    edtTextUsername.setText(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "username", ""));
                    edtTextPass.setText(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "password", ""));
                    edtTextCode.setText(Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "security_code", ""));
                    break;
                }
            }
            // When no saved entry matches, the stored username, password and code are blanked. The
            // next launch then starts with an empty form, and autoLogin will show the form instead
            // of logging in.
            if (!existed) {
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "username", "");
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "password", "");
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "security_code", "");
            }
            // Extras from the launching intent take priority over saved values. Each field is set
            // only when its extra is present. When there is no server_url extra, the stored
            // address is used, falling back to the base_url string resource.
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getStringExtra("username") != null) {
                    edtTextUsername.setText(intent.getStringExtra("username"));
                }
                if (intent.getStringExtra("password") != null) {
                    edtTextPass.setText(intent.getStringExtra("password"));
                }
                if (intent.getStringExtra("security_code") != null) {
                    edtTextCode.setText(intent.getStringExtra("security_code"));
                }
                if (intent.getStringExtra("server_url") != null) {
                    serverUrl = intent.getStringExtra("server_url");
                } else {
                    serverUrl = Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "server_url", getString(R.string.base_url));
                }
            } else {
                serverUrl = Utils.getSharePreferenceValue(LeanbackSplashActivity.this, "server_url", getString(R.string.base_url));
            }
        }
        // An empty code stops here with the form visible and no request sent. This covers both the
        // launch path and the login button.
        final String securityCode = edtTextCode.getText().toString();
        if (securityCode.isEmpty()) {
            llLogin.setVisibility(View.VISIBLE);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            tvError.setText(getString(R.string.code_empty_error));
            return;
        }
        // Cached branding is dropped before the request, so later screens do not show the previous
        // code's images while the new ones load or if loading fails.
        Utils.bitmapBackground = null;
        Utils.bitmapLogo = null;
        XtreamAPI.getSecurityOption(securityCode, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                // The code is saved as soon as any success response arrives, before the token is
                // checked. A rejected code or an unreadable body still replaces the stored code.
                Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "security_code", securityCode);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString returns an empty string for a missing key, so a response with no
                    // token falls to the bad_code branch. Only a token equal to "OK", ignoring
                    // case, is accepted. Each other field is read the same way, so missing fields
                    // become empty strings rather than exceptions.
                    if (jsonObject.optString("token") != null && jsonObject.optString("token").equalsIgnoreCase("OK")) {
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
                        // The servers value with a trailing slash becomes the stored server_url,
                        // and processLogin reads it back as its request address.
                        Utils.setSharePreferenceValue(LeanbackSplashActivity.this, "server_url", Utils.securityInfo.servers + "/");
                        // A GIF background is downloaded as raw bytes and shown in the GIF view,
                        // which replaces the static image. The animation starts only when
                        // bIsFireStick is false. Background loading never triggers the login; only
                        // the logo does.
                        if (Utils.securityInfo.backgroundUrl.endsWith("gif")) {
                            GifDataDownloader gifDataDownloader = new GifDataDownloader() {
                                @Override
                                protected void onPostExecute(byte[] bytes) {
                                    Utils.gifBackground = bytes;
                                    GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
                                    gifImageView.setVisibility(View.VISIBLE);
                                    gifImageView.setBytes(Utils.gifBackground);
                                    if (!Utils.bIsFireStick) {
                                        gifImageView.startAnimation();
                                    }
                                    ivBack.setVisibility(View.GONE);
                                }
                            };
                            gifDataDownloader.execute(Utils.securityInfo.backgroundUrl);
                        } else {
                            // Picasso holds targets only weakly, so the target is kept in
                            // CHANNEL_IMAGE_TARGET_CACHE under the URL until the bitmap arrives.
                            // On success the bitmap is cached, shown and kept in
                            // Utils.bitmapBackground, and the target entry is removed. On failure
                            // nothing changes and the entry stays.
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(Utils.securityInfo.backgroundUrl, new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(Utils.securityInfo.backgroundUrl, bitmap);
                                    Utils.bitmapBackground = new BitmapDrawable(getResources(), bitmap);
                                    ivBack.setVisibility(View.VISIBLE);
                                    ivBack.setBackground(Utils.bitmapBackground);
                                    GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
                                    gifImageView.setVisibility(View.GONE);
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.backgroundUrl);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                            // An empty background URL registers the target but starts no load, so
                            // the layout background stays. An empty URL never reaches the GIF
                            // branch, because "" does not end with "gif".
                            if (Utils.securityInfo.backgroundUrl != null && !Utils.securityInfo.backgroundUrl.isEmpty())
                                Utils.loadImageNoResizeInto(LeanbackSplashActivity.this,
                                        Utils.securityInfo.backgroundUrl,
                                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(Utils.securityInfo.backgroundUrl));
                        }
                        // The logo load gates the login. The GIF download, a loaded bitmap, a
                        // failed bitmap and an empty logo URL each lead to autoLogin, so the login
                        // continues even when the logo cannot be fetched. For example, a failed
                        // logo download still reaches autoLogin through onBitmapFailed.
                        if (Utils.securityInfo.logoUrl.endsWith("gif")) {
                            GifDataDownloader gifDataDownloader = new GifDataDownloader() {
                                @Override
                                protected void onPostExecute(byte[] bytes) {
                                    Utils.gifLogo = bytes;
                                    autoLogin();
                                }
                            };
                            gifDataDownloader.execute(Utils.securityInfo.logoUrl);
                        }
                        else {
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(Utils.securityInfo.logoUrl, new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(Utils.securityInfo.logoUrl, bitmap);
                                    Utils.bitmapLogo = new BitmapDrawable(getResources(), bitmap);
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(Utils.securityInfo.logoUrl);
                                    autoLogin();
                                }
                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    autoLogin();
                                }
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            });
                            if (Utils.securityInfo.logoUrl != null && !Utils.securityInfo.logoUrl.isEmpty())
                                Utils.loadImageNoResizeInto(LeanbackSplashActivity.this,
                                        Utils.securityInfo.logoUrl,
                                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(Utils.securityInfo.logoUrl));
                            else
                                autoLogin();
                        }
                    } else {
                        // A token other than "OK" keeps the user on the form with bad_code_error.
                        // No branding or server address is applied, though the code itself was
                        // already saved above.
                        llLogin.setVisibility(View.VISIBLE);
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        tvError.setText(getString(R.string.bad_code_error));
                    }
                } catch (JSONException jsonException) {
                    // The response body was not valid JSON. The form is shown with response_error.
                    llLogin.setVisibility(View.VISIBLE);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    tvError.setText(getString(R.string.response_error));
                }
            }

            @Override
            public void onError(Object object) {
                // The request itself failed. Nothing beyond the earlier cache reset changes, and
                // the form is shown with server_error.
                llLogin.setVisibility(View.VISIBLE);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                tvError.setText(getString(R.string.server_error));
            }
        });
    }
}
