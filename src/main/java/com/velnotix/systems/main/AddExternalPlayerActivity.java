package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.ContextMenuAdapter;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddExternalPlayerActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {
    ImageView ivAddPlayer;
    LinearLayout llMain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_external_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();
        // Runs before onResume, so the stored entries are in place when the rows are first built.
        loadExternalPlayerList();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume makes the rows follow any apps installed or removed while the
        // screen was away.
        setAccountData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves on every pause, so changes made on this screen are stored even without an explicit
        // save step.
        Utils.setSharePreferenceValue(this, AppConstants.ADDED_EXTERNAL_PLAYER);
    }

    private void initControl() {
        ivAddPlayer = findViewById(R.id.ID_IMG_ADD_PLAYER);
        llMain = findViewById(R.id.ID_LL_MAIN);

        ImageView ivBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        int index = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));

        if (index == 0) {
            ivBackground.setBackgroundResource(R.drawable.background);
        }

        if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            ((GifImageView)findViewById(R.id.ID_GIF_BACKGROUND)).setVisibility(View.GONE);
        }
        else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gfvBackGround = findViewById(R.id.ID_GIF_BACKGROUND);
            gfvBackGround.setVisibility(View.VISIBLE);
            gfvBackGround.setBytes(Utils.gifBackground);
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
        ivAddPlayer.setOnClickListener(this);
        ivAddPlayer.setOnFocusChangeListener(this);
    }

    private void setAccountData() {
        // Clears the old rows first; without this each call would append duplicate rows.
        llMain.removeAllViews();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

        for (int i = 0; i < resInfos.size(); i++) {
            // Apps are matched by their visible label text, not by package, so two apps with the
            // same label both match one saved entry.
            if (AppConstants.ADDED_EXTERNAL_PLAYER.values.contains(resInfos.get(i).loadLabel(pm).toString())) {
                // Reuses the account row layout and blanks its user-name and URL fields, which
                // have no meaning for a player.
                View view = LayoutInflater.from(this).inflate(R.layout.account_item, null);

                ImageView ivAvatar = view.findViewById(R.id.ID_IMG_AVATAR);
                ivAvatar.setImageDrawable(resInfos.get(i).loadIcon(pm));

                TextView tvName = view.findViewById(R.id.ID_TEXT_NAME);
                tvName.setText(resInfos.get(i).loadLabel(pm));

                TextView tvUserName = view.findViewById(R.id.ID_TEXT_USER_NAME);
                tvUserName.setText("");

                TextView textServerUrl = view.findViewById(R.id.ID_TEXT_SERVER_URL);
                textServerUrl.setText("");

                // Zero width with weight 1 makes the row take the full width of its wrapper.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                view.setLayoutParams(params);

                // The label is kept as the tag so the long-click delete can find which entry to
                // remove.
                view.setTag(resInfos.get(i).loadLabel(pm));

                view.setOnFocusChangeListener(this);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // Each row sits in its own wrapper with horizontal and vertical margins; turning
                // off child and padding clipping lets the 1.05 focus scale draw past the row's
                // bounds.
                LinearLayout layout = new LinearLayout(this);
                LinearLayout.LayoutParams parentParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parentParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.margin_20dp), getResources().getDimensionPixelOffset(R.dimen.margin_7dp), getResources().getDimensionPixelOffset(R.dimen.margin_20dp), getResources().getDimensionPixelOffset(R.dimen.margin_7dp));
                layout.setClipChildren(false);
                layout.setClipToPadding(false);
                layout.setLayoutParams(parentParams);
                layout.addView(view);

                llMain.addView(layout);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == ivAddPlayer) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.context_menu_dialog, null,false);
            Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
            dialog.setContentView(rootView);
            ListView lvContextMenu = rootView.findViewById(R.id.ID_CONTEXT_MENU);

            ArrayList<String> listItems = new ArrayList<>();
            PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
            List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

            for (int i = 0; i < resInfos.size(); i++) {
                // The dialog offers only labels not already added, so an app cannot be added twice
                // from here.
                if (!AppConstants.ADDED_EXTERNAL_PLAYER.values.contains(resInfos.get(i).loadLabel(pm).toString())) {
                    listItems.add(resInfos.get(i).loadLabel(pm).toString());
                }
            }

            ContextMenuAdapter adapter = new ContextMenuAdapter(this, listItems);
            lvContextMenu.setAdapter(adapter);
            lvContextMenu.setOnItemClickListener((adapterView, view1, i, l) -> {
                // The adapter is built from listItems, so position i indexes that same list. The
                // new entry is stored on the next onPause.
                AppConstants.ADDED_EXTERNAL_PLAYER.values.add(listItems.get(i));
                setAccountData();
                dialog.dismiss();
            });

            // If no handler is left to add, including when none is installed, a warning is shown
            // instead of an empty menu.
            if (listItems.size() > 0)
                dialog.show();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                builder.setCancelable(true);
                builder.setTitle("Warning");
                builder.setMessage(getString(R.string.no_external_player));
                builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The positive button is fetched only after show(), when the dialog has built its
                // buttons. The cast works because that button's parent uses LinearLayout
                // parameters.
                Button btnOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOK.setBackground(getDrawable(R.drawable.button_back));

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnOK.getLayoutParams();
                params.gravity = Gravity.CENTER;
                btnOK.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b)
        {
            // The add icon grows more on focus (1.2) than player rows (1.05).
            if (view == ivAddPlayer)
                view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200);
            else
                view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200);
        }
        else
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
    }

    @Override
    public boolean onLongClick(View view) {
        // The theme wrapper is what makes the popup use PopupMenuStyle.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, view);
        popupMenu.getMenu().add(R.string.delete);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            // The menu holds a single item, so a match on the delete title is enough to identify
            // it.
            if (menuItem.getTitle().toString().equals(getString(R.string.delete))) {
                AppConstants.ADDED_EXTERNAL_PLAYER.values.remove(view.getTag().toString());
                setAccountData();
            }

            return false;
        });

        popupMenu.show();

        // Returning true consumes the long press, so onClick does not also fire for the same
        // touch.
        return true;
    }

    private void loadExternalPlayerList() {
        // Passes the same shared ADDED_EXTERNAL_PLAYER object that onPause saves; the return value
        // is not used.
        Utils.getSharePreferenceValue(this, AppConstants.ADDED_EXTERNAL_PLAYER);
    }
}
