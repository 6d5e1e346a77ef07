/*
 * Applies the chosen background to a screen's root view and its companion GIF view. It reads the
 * skin index from preferences and the loaded images from shared Utils fields.
 */
package com.velnotix.systems.main.helpers;

import android.view.View;

import androidx.annotation.ColorInt;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.utils.Utils;

public class BackgroundHelper {

    private BackgroundHelper() {

    }

    public static void setBackground(View view, GifImageView gifImageView, @ColorInt int activityColor) {
        // Skin index 0 selects the bundled drawable. The stored value defaults to "5", and a
        // non-numeric value throws NumberFormatException.
        if (Integer.parseInt(Utils.getSharePreferenceValue(view.getContext(), "current_skin_index", "5")) == 0) {
            view.setBackgroundResource(R.drawable.background);
        }

        // A loaded bitmap wins over a GIF. If neither is loaded, the view keeps whatever
        // background it had before this call.
        if (Utils.bitmapBackground != null) {
            view.setBackground(Utils.bitmapBackground);
            gifImageView.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            view.setBackgroundColor(activityColor);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifBackground);

            // On a Fire Stick the GIF is shown as a still frame.
            if (!Utils.bIsFireStick) {
                gifImageView.startAnimation();
            }
        }
    }
}
