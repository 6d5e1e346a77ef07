/*
 * Lists the saved accounts from AppConstants.OPTIMIZED_USER_INFOS_LIST as a grid of two cards per
 * row, rebuilt on every onResume. Each card carries its OptimizedUserInfo object as the view tag.
 * A tap, or Login in the long-press menu, empties the shared category lists and starts
 * LeanbackSplashActivity in a new task, passing that account's credentials as extras. The
 * long-press menu can also edit the account in place through a dialog or delete it. After either
 * change, the whole list is stored as Gson JSON under "optimized_user_infos" and the grid is
 * rebuilt. The background and logo come from static images held in Utils, chosen by the stored
 * skin index, and back must be pressed twice within two seconds to leave.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

public class SwitchUserActivity extends AppCompatActivity implements View.OnClickListener
        , View.OnFocusChangeListener, View.OnLongClickListener {

    // class members
    ImageView ivAddUser;
    LinearLayout llMain;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later. For example,
     * presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only show the toast twice.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_user);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initControl must run first because it assigns ivAddUser, which setEventListener
        // dereferences.
        initControl();
        setEventListener();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper.onAttach becomes this activity's base context, so
        // string and layout lookups here go through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

        // Posted to the main looper, so the flag is reset on the UI thread with no
        // synchronization.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on each resume so changes made to the shared list while this screen was
        // hidden show up on return.
        setAccountData();
    }

    /**
     * Initialize components
     */
    private void initControl() {
        ivAddUser = findViewById(R.id.ID_IMG_ADD_USER);
        llMain = findViewById(R.id.ID_LL_MAIN);
        ImageView ivBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        // The skin index is stored as a string and defaults to "5" when unset; a non-numeric value
        // makes parseInt throw. Index 0 sets a drawable here, but the check below still runs: for
        // index 0 the else branch can replace that drawable with Utils.bitmapBackground.
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0)
            ivBackground.setBackgroundResource(R.drawable.background);

        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4)
            ivBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        else
            if(Utils.bitmapBackground != null) {
                // A static bitmap takes precedence over a GIF, so the GIF view is hidden.
                findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
                GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
                gifBackground.setVisibility(View.GONE);
            } else {
                // If neither static image is set, the background from the layout is left
                // unchanged.
                if (Utils.gifBackground != null) {
                    findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
                    GifImageView gifBackground = findViewById(R.id.ID_GIF_BACKGROUND);
                    gifBackground.setVisibility(View.VISIBLE);
                    gifBackground.setBytes(Utils.gifBackground);
                    // When Utils.bIsFireStick is set, the GIF bytes are loaded but the animation
                    // is not started.
                    if(!Utils.bIsFireStick)
                        gifBackground.startAnimation();
                }
            }

        // The logo follows the same precedence as the background: a bitmap first, then a GIF,
        // otherwise the layout default.
        if(Utils.bitmapLogo != null) {
            ImageView ivLogo = findViewById(R.id.ID_IMG_LOGO);
            GifImageView imageView2 = findViewById(R.id.ID_GIF_IMG_LOGO);
            imageView2.setVisibility(View.GONE);
            if(ivLogo != null)
                ivLogo.setImageDrawable(Utils.bitmapLogo);
        } else {
            if(Utils.gifLogo != null)
            {
                findViewById(R.id.ID_IMG_LOGO).setVisibility(View.GONE);
                GifImageView imageView2 = findViewById(R.id.ID_GIF_IMG_LOGO);
                imageView2.setVisibility(View.VISIBLE);
                imageView2.setBytes(Utils.gifLogo);
                if(!Utils.bIsFireStick)
                    imageView2.startAnimation();
            }
        }
    }

    /**
     * Set event listener
     */
    private void setEventListener() {
        // Only the add button is wired here; account cards get their listeners in setAccountData
        // because they are recreated each time.
        ivAddUser.setOnClickListener(this);
        ivAddUser.setOnFocusChangeListener(this);
    }

    /**
     * Set account data
     */
    private void setAccountData() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        llMain.removeAllViews();
        // Each pass builds one row from entries i and i+1. For example, 3 accounts give rows (0,1)
        // and (2, blank), and an empty list adds no rows.
        for(int i = 0; i < AppConstants.OPTIMIZED_USER_INFOS_LIST.size(); i += 2) {
            View view1 = View.inflate(this, R.layout.account_item, null);
            TextView tvName1 = view1.findViewById(R.id.ID_TEXT_NAME);
            tvName1.setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).name);
            TextView tvUserName1 = view1.findViewById(R.id.ID_TEXT_USER_NAME);
            tvUserName1.setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).username);
            TextView tvServerUrl1 = view1.findViewById(R.id.ID_TEXT_SERVER_URL);
            tvServerUrl1.setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i).serverUrl);
            // Zero width with weight 1 makes the two cells share the row width equally.
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.weight = 1;
            view1.setLayoutParams(params1);
            // The tag is the list entry itself, so the click handlers read it back and edits to it
            // change the list directly.
            view1.setTag(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i));
            view1.setOnFocusChangeListener(this);
            view1.setOnClickListener(this);
            view1.setOnLongClickListener(this);

            View view2;
            if(i + 1 < AppConstants.OPTIMIZED_USER_INFOS_LIST.size()) {
                view2 = View.inflate(this, R.layout.account_item, null);
                TextView tvName2 = view2.findViewById(R.id.ID_TEXT_NAME);
                tvName2.setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i + 1).name);
                TextView tvUserName2 = view2.findViewById(R.id.ID_TEXT_USER_NAME);
                tvUserName2.setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i + 1).username);
                TextView tvServerUrl2 = view2.findViewById(R.id.ID_TEXT_SERVER_URL);
                tvServerUrl2.setText(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i + 1).serverUrl);
                view2.setTag(AppConstants.OPTIMIZED_USER_INFOS_LIST.get(i + 1));
                view2.setOnFocusChangeListener(this);
                view2.setOnClickListener(this);
                view2.setOnLongClickListener(this);
            } else
                view2 = new View(this);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.weight = 1;
            // The start margin of twice margin_20dp forms the gap between the two cells and is
            // applied to the placeholder as well.
            params2.setMarginStart(2 * getResources().getDimensionPixelOffset(R.dimen.margin_20dp));
            view2.setLayoutParams(params2);

            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params3.setMargins(getResources().getDimensionPixelOffset(R.dimen.margin_20dp),
                    getResources().getDimensionPixelOffset(R.dimen.margin_7dp),
                    getResources().getDimensionPixelOffset(R.dimen.margin_20dp),
                    getResources().getDimensionPixelOffset(R.dimen.margin_7dp));
            // Clipping is turned off so cards scaled to 1.05 on focus can draw past the row
            // bounds.
            linearLayout.setClipChildren(false);
            linearLayout.setClipToPadding(false);
            linearLayout.setLayoutParams(params3);
            linearLayout.addView(view1);
            linearLayout.addView(view2);
            llMain.addView(linearLayout);
        }
    }

    @Override
    public void onClick(View v) {
        // AddUserActivity is started without finishing this one, so returning triggers onResume
        // and a rebuild.
        if(v == ivAddUser) {
            Intent intent = new Intent(this, AddUserActivity.class);
            startActivity(intent);
        } else {
            // Untagged views, such as the row placeholder, are ignored.
            if (v.getTag() != null && v.getTag() instanceof OptimizedUserInfo) {
                OptimizedUserInfo optimizedUserInfo = (OptimizedUserInfo) v.getTag();
                Intent intent;

                if (Utils.checkIsTelevision(this))
                    intent = new Intent(this, LeanbackSplashActivity.class);
                else
                    intent = new Intent(this, LeanbackSplashActivity.class);
                // The shared category lists are emptied so nothing loaded for the current account
                // is left when the selected account's session starts.
                AppConstants.CHANNEL_CATEGORY_LIST.clear();
                AppConstants.MOVIE_CATEGORY_LIST.clear();
                AppConstants.SERIES_CATEGORY_LIST.clear();
                AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
                // NEW_TASK together with CLEAR_TASK finishes every activity in the task, including
                // this one, so back from the splash does not come here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // These extra keys are the ones the splash screen receives for the chosen account.
                intent.putExtra("username", optimizedUserInfo.username);
                intent.putExtra("password", optimizedUserInfo.password);
                intent.putExtra("security_code", optimizedUserInfo.code);
                intent.putExtra("server_url", optimizedUserInfo.serverUrl);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Focused views grow over 200 ms (1.2x for the add button, 1.05x for cards) and return to
        // 1.0 when focus is lost.
        if(b) {
            if(view == ivAddUser)
                view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200);
            else
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200);
        } else
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the event unconsumed for views that carry no account.
        if(v.getTag() == null || !(v.getTag() instanceof OptimizedUserInfo))
            return false;

        OptimizedUserInfo optimizedUserInfo = (OptimizedUserInfo) v.getTag();
        // The theme wrapper applies PopupMenuStyle to the popup without changing the activity
        // theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            // Login repeats the tap path: clear the categories, start a new task, and pass the
            // same four extras.
            if(item.getItemId() == R.id.ID_MENU_LOGIN) {
                Intent intent;
                if (Utils.checkIsTelevision(this))
                    intent = new Intent(this, LeanbackSplashActivity.class);
                else
                    intent = new Intent(this, LeanbackSplashActivity.class);
                AppConstants.CHANNEL_CATEGORY_LIST.clear();
                AppConstants.MOVIE_CATEGORY_LIST.clear();
                AppConstants.SERIES_CATEGORY_LIST.clear();
                AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("username", optimizedUserInfo.username);
                intent.putExtra("password", optimizedUserInfo.password);
                intent.putExtra("security_code", optimizedUserInfo.code);
                intent.putExtra("server_url", optimizedUserInfo.serverUrl);
                startActivity(intent);
            } else {
                if (item.getItemId() == R.id.ID_MENU_EDIT) {
                    String service = Context.LAYOUT_INFLATER_SERVICE;
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(service);
                    View viewPopupLayout = layoutInflater.inflate(R.layout.account_edit_dialog,
                            null, false);
                    // The edit dialog is prefilled from the tagged entry.
                    final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
                    dialog.setContentView(viewPopupLayout);
                    EditText etName = viewPopupLayout.findViewById(R.id.ID_EDIT_NAME);
                    EditText etUserName = viewPopupLayout.findViewById(R.id.ID_EDIT_USERNAME);
                    EditText etPassword = viewPopupLayout.findViewById(R.id.ID_EDIT_PASSWORD);
                    EditText etCode = viewPopupLayout.findViewById(R.id.ID_EDIT_CODE);
                    EditText etServerUrl = viewPopupLayout.findViewById(R.id.ID_EDIT_SERVER_URL);
                    etName.setText(optimizedUserInfo.name);
                    etUserName.setText(optimizedUserInfo.username);
                    etPassword.setText(optimizedUserInfo.password);
                    etCode.setText(optimizedUserInfo.code);
                    etServerUrl.setText(optimizedUserInfo.serverUrl);
                    TextView tvSave = viewPopupLayout.findViewById(R.id.ID_BTN_SAVE);
                    TextView tvClose = viewPopupLayout.findViewById(R.id.ID_BTN_CLOSE);
                    // Save copies all five fields back into the same object held in the list,
                    // stores the whole list as JSON, rebuilds the rows, then closes the dialog.
                    tvSave.setOnClickListener(view -> {
                        optimizedUserInfo.name = etName.getText().toString();
                        optimizedUserInfo.username = etUserName.getText().toString();
                        optimizedUserInfo.password = etPassword.getText().toString();
                        optimizedUserInfo.code = etCode.getText().toString();
                        optimizedUserInfo.serverUrl = etServerUrl.getText().toString();
                        Utils.setSharePreferenceValue(this, "optimized_user_infos",
                                new Gson().toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST));
                        setAccountData();
                        setAccountData();

                        dialog.dismiss();
                    });
                    // Close discards the typed values, because nothing is copied before Save.
                    tvClose.setOnClickListener(view -> {
                        dialog.dismiss();
                    });
                    dialog.show();
                } else {
                    if(item.getItemId() == R.id.ID_MENU_DELETE) {
                        // Only the first entry equal to the tagged one is removed. The immediate
                        // break also stops the for-each loop before it continues over the modified
                        // list, which would throw ConcurrentModificationException.
                        for(OptimizedUserInfo tempInfo : AppConstants.OPTIMIZED_USER_INFOS_LIST)
                            if(tempInfo.equals(optimizedUserInfo)) {
                                AppConstants.OPTIMIZED_USER_INFOS_LIST.remove(tempInfo);
                                break;
                            }
                        // The list is saved and redrawn after removal even if no entry matched.
                        Utils.setSharePreferenceValue(this, "optimized_user_infos",
                                new Gson().toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST));
                        setAccountData();
                        return true;
                    }
                }
            }
            // Any other menu item is consumed without action.
            return true;
        });
        popup.show();
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }
}
