/*
 * Picks which player activity to launch from the stored is_exo_player preference.
 */
package com.velnotix.systems.main.helpers;

import android.content.Context;
import android.content.Intent;

import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.IjkPlayerActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.utils.Utils;

public class VideoPlayerIntentCreator {

    private VideoPlayerIntentCreator() {

    }

    public static Intent create(Context context) {
        // Value 1 (the default) opens ExoPlayer, 0 opens IjkPlayer, and any other integer opens
        // VLC. A non-numeric value throws NumberFormatException.
        if (Integer.parseInt(Utils.getSharePreferenceValue(context, "is_exo_player", "1")) == 1) {
            return new Intent(context, ExoPlayerActivity.class);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(context, "is_exo_player", "1")) == 0) {
            return new Intent(context, IjkPlayerActivity.class);
        } else {
            return new Intent(context, VlcPlayerActivity.class);
        }
    }
}
