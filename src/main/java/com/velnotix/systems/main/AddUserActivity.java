/*
 * A form that adds a saved account entry holding a name, username, password, code and optional
 * server URL. On Add, the first four fields must be non-empty. An entry whose username and code
 * both match an existing one in AppConstants.OPTIMIZED_USER_INFOS_LIST is rejected. Otherwise a
 * new OptimizedUserInfo is appended, the whole list is written as JSON to the
 * "optimized_user_infos" preference, and the screen closes.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class AddUserActivity extends AppCompatActivity {
    LinearLayout llLogin;
    EditText edtTextName, edtTextUsername, edtTextPass, edtTextCode, edtTextServerUrl;
    Button btnAdd;
    TextView tvError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_user);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    private void initControl() {
        llLogin = findViewById(R.id.ID_LL_LOGIN);

        edtTextName = findViewById(R.id.ID_TEXT_NAME);
        edtTextUsername = findViewById(R.id.ID_TEXT_USERNAME);
        edtTextPass = findViewById(R.id.ID_TEXT_PASSWORD);
        edtTextCode = findViewById(R.id.ID_TEXT_CODE);
        edtTextServerUrl = findViewById(R.id.ID_TEXT_SERVER_URL);

        btnAdd = findViewById(R.id.ID_BTN_ADD);

        tvError = findViewById(R.id.ID_TEXT_ERROR);

        ImageView ivBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        // Same skin rule as the other screens: the preference is parsed as an int, and index 0
        // selects the bundled background.
        int index = Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5"));

        if (index == 0) {
            ivBackground.setBackgroundResource(R.drawable.background);
        }

        // A bitmap background takes priority over a GIF; with neither set, the layout defaults
        // stay.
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
    }

    private void setEventListener() {
        btnAdd.setOnClickListener(view -> {
            // Fields are checked in order, and the first empty one shows a toast and leaves the
            // form open. The server URL is never checked, so it may be empty.
            if (edtTextName.getText().toString().isEmpty()) {
                Toast.makeText(this, "Name is not exist!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (edtTextUsername.getText().toString().isEmpty()) {
                Toast.makeText(this, "Username is not exist!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (edtTextPass.getText().toString().isEmpty()) {
                Toast.makeText(this, "Password is not exist!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (edtTextCode.getText().toString().isEmpty()) {
                Toast.makeText(this, "Code is not exist!", Toast.LENGTH_SHORT).show();
                return;
            }

            // An entry counts as a duplicate only when both username and code match exactly,
            // case-sensitive and untrimmed. The same username with a different code is accepted.
            for (OptimizedUserInfo info: AppConstants.OPTIMIZED_USER_INFOS_LIST) {
                if (info.username.equals(edtTextUsername.getText().toString())) {
                    if (info.code.equals(edtTextCode.getText().toString())) {
                        Toast.makeText(this, "This Username and Code is already used!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            OptimizedUserInfo optimizedUserInfo = new OptimizedUserInfo();
            optimizedUserInfo.name = edtTextName.getText().toString();
            optimizedUserInfo.username = edtTextUsername.getText().toString();
            optimizedUserInfo.password = edtTextPass.getText().toString();
            optimizedUserInfo.code = edtTextCode.getText().toString();
            optimizedUserInfo.serverUrl = edtTextServerUrl.getText().toString();

            AppConstants.OPTIMIZED_USER_INFOS_LIST.add(optimizedUserInfo);

            // The whole list is serialized each time, so the stored JSON mirrors the in-memory
            // list, including this new entry.
            Utils.setSharePreferenceValue(this,"optimized_user_infos", new Gson().toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST));
            finish();
        });
    }
}
