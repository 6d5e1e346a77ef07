/*
 * Base for activities that react to "ReminderAction" broadcasts and keep state for choosing audio
 * and subtitle tracks. onCreate builds a ReminderReceiver tied to this activity. It is registered
 * in onResume and unregistered in onPause, so reminders arrive only while the screen is in the
 * foreground. Both track indices start at -1, a position no list holds.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.LocaleHelper;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    protected ReminderReceiver reminderReceiver;
    protected IntentFilter intentFilter;
    protected ImageButton btnCloseCaption, btnAudioTrack;
    protected ArrayList<String> audioTrackList = new ArrayList<>();
    protected ArrayList<String> subTitleTrackList = new ArrayList<>();
    protected int currentSubTitleIndex = -1;
    protected int currentAudioTrackIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reminderReceiver = new ReminderReceiver();
        reminderReceiver.setActivityContext(this);
        intentFilter = new IntentFilter("ReminderAction");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(this, reminderReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(reminderReceiver);
    }

    protected void initControl() {
        btnCloseCaption = findViewById(R.id.ID_IMG_BTN_CLOSED_CAPTION);
        btnAudioTrack = findViewById(R.id.ID_IMG_BTN_AUDIO_TRACK);

        // The null checks let subclasses whose layouts lack these buttons still call this method.
        if (btnCloseCaption != null)
            btnCloseCaption.setVisibility(View.GONE);

        if (btnAudioTrack != null)
            btnAudioTrack.setVisibility(View.GONE);
    }
}
