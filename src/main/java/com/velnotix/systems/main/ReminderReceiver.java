/*
 * Pops up a reminder dialog over the current activity when a "ReminderAction" broadcast arrives.
 * The dialog describes the topic at the head of AppConstants.REMINDER_TOPIC_ARRAY and the channel
 * it airs on. setActivityContext must be called first, because broadcasts are ignored until a host
 * activity is set. The dialog is inflated on the first broadcast and reused afterwards, with
 * updateCurrentTopicInfo refilling its views each time. Both of its buttons remove the head topic
 * and dismiss the dialog; the remind button first switches to, or starts, a live channel screen
 * for the matched channel number.
 */
package com.velnotix.systems.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Host for inflating and showing the dialog and the target of the channel switch.
     */
    private BaseActivity activityContext;
    private Dialog reminderDlg;
    private ImageView ivChannelThumb;
    private TextView tvChannelName, tvChannelNumber, tvEpgName, tvEpgDuration, tvEpgDescription, tvReminderBtn, tvCurrentTime;
    /**
     * Channel number of the topic last matched by updateCurrentTopicInfo; the remind button reads
     * it at click time.
     */
    private String channelNumber;
    /**
     * Until this has been called, onReceive returns without doing anything.
     */
    public void setActivityContext(BaseActivity activityContext) {
        this.activityContext = activityContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "ReminderAction")) {
            if (activityContext == null) return;
            // The view lookups and click listeners are set up only once; later broadcasts reuse
            // the same dialog and views.
            if (reminderDlg == null) {
                LayoutInflater inflater = (LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.reminder_alert_dialog, null, false);
                ivChannelThumb = layout.findViewById(R.id.ID_CHANNEL_THUMBNAIL);
                tvChannelName = layout.findViewById(R.id.ID_CHANNEL_NAME);
                tvChannelNumber = layout.findViewById(R.id.ID_CHANNEL_NUMBER);
                tvEpgName = layout.findViewById(R.id.ID_TEXT_VIEW_EPG_NAME);
                tvEpgDuration = layout.findViewById(R.id.ID_TEXT_VIEW_TIME);
                tvEpgDescription = layout.findViewById(R.id.ID_TEXT_VIEW_DESCRIPTION);
                tvReminderBtn = layout.findViewById(R.id.ID_BUTTON_REMIND);
                TextView tvRemoveBtn = layout.findViewById(R.id.ID_BUTTON_REMOVE);
                tvCurrentTime = layout.findViewById(R.id.ID_TEXT_VIEW_CURRENT_TIME);

                tvReminderBtn.setOnClickListener(v -> {
                    Intent nextActivityIntent;
                    // When the host is already a live screen, it switches channel in place instead
                    // of starting a new activity.
                    if (activityContext instanceof LiveActivity) {
                        ((LiveActivity) activityContext).goToChannel(channelNumber);
                    } else if (activityContext instanceof LiveRetroActivity) {
                        ((LiveRetroActivity) activityContext).goToChannel(channelNumber);
                    } else if (activityContext instanceof LiveDigitalActivity) {
                        ((LiveDigitalActivity)activityContext).goToChannel(channelNumber);
                    } else if (activityContext instanceof LiveDigitalActivity) {
                        ((LiveDigitalActivity) activityContext).goToChannel(channelNumber);
                    } else if (activityContext instanceof LiveSimpleActivity) {
                        ((LiveSimpleActivity) activityContext).goToChannel(channelNumber);
                    } else {
                        // Otherwise a live screen is picked by skin index: 0 gives LiveActivity, 1
                        // and 5 give LiveDigitalActivity, 2 gives LiveRetroActivity, and any other
                        // value gives LiveSimpleActivity. With no stored preference the default
                        // "5" selects LiveDigitalActivity.
                        if (Integer.parseInt(Utils.getSharePreferenceValue(activityContext, "current_skin_index", "5")) == 0) {
                            nextActivityIntent = new Intent(activityContext, LiveActivity.class);
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(activityContext, "current_skin_index", "5")) == 1) {
                            nextActivityIntent = new Intent(activityContext, LiveDigitalActivity.class);
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(activityContext, "current_skin_index", "5")) == 2) {
                            nextActivityIntent = new Intent(activityContext, LiveRetroActivity.class);
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(activityContext, "current_skin_index", "5")) == 5) {
                            nextActivityIntent = new Intent(activityContext, LiveDigitalActivity.class);
                        } else {
                            nextActivityIntent = new Intent(activityContext, LiveSimpleActivity.class);
                        }
                        nextActivityIntent.putExtra("reminder_channel_number", channelNumber);
                        activityContext.startActivity(nextActivityIntent);
                    }
                    // Drops index 0, the topic that updateCurrentTopicInfo read, so the next
                    // broadcast shows the following reminder.
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(0);
                    reminderDlg.dismiss();
                });
                tvRemoveBtn.setOnClickListener(v -> {
                    AppConstants.REMINDER_TOPIC_ARRAY.remove(0);
                    reminderDlg.dismiss();
                });

                // The listeners above read reminderDlg only when clicked, so they can be set
                // before the dialog exists.
                reminderDlg = new Dialog(activityContext, R.style.Theme_CustomDialog);
                reminderDlg.setContentView(layout);
            }
            // When no channel matches, the dialog is not shown and the head topic stays in the
            // list.
            if (!updateCurrentTopicInfo(activityContext)) {
                return;
            }
            // If the dialog is already open, its views were refreshed in place above; focusing the
            // remind button gives D-pad navigation a starting point.
            if (!reminderDlg.isShowing()) {
                reminderDlg.show();
                tvReminderBtn.requestFocus();
            }


        }
    }

    /**
     * Fills the dialog views from the head of REMINDER_TOPIC_ARRAY and returns false if no channel
     * in EPGDATA matches it. It expects the list to hold at least one topic, since get(0) on an
     * empty list throws.
     */
    private boolean updateCurrentTopicInfo(Context context) {
        ItemTopic currentTopic = AppConstants.REMINDER_TOPIC_ARRAY.get(0);
        ChannelItem currentChannel = null;
        // Reset to "1" before the search; a match overwrites it. With no match it stays "1", and
        // this is what a dialog already on screen would use.
        channelNumber = "1";
        for (ChannelItem channel : AppConstants.EPGDATA) {
            // A channel matches only when both its EPG channel id and its TV number equal the
            // topic's values.
            if (channel.m_sEPGChannelID.equals(currentTopic.m_sChannelID) && channel.m_sTvNum.equals(currentTopic.m_sChannelNumber)) {
                currentChannel = channel;
                channelNumber = channel.m_sTvNum;
                break;
            }
        }
        if (currentChannel == null) return false;
        // A cached bitmap is applied synchronously; otherwise it is fetched through Picasso.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannel.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(currentChannel.m_sStreamIcon);
            BitmapDrawable ob = new BitmapDrawable(context.getResources(), bitmap);
            ivChannelThumb.setBackground(ob);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannel.m_sStreamIcon)) {
                final ChannelItem channelItem = currentChannel;
                // The target is stored in CHANNEL_IMAGE_TARGET_CACHE because Picasso keeps only a
                // weak reference to targets. On success it caches the bitmap, sets the thumbnail
                // and removes itself; on failure it stays in the map.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(currentChannel.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable ob = new BitmapDrawable(context.getResources(), bitmap);
                        ivChannelThumb.setBackground(ob);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
                // The load starts only for a non-null, non-empty icon URL; otherwise the target is
                // registered but never invoked.
                if (currentChannel.m_sStreamIcon != null)
                    if (!currentChannel.m_sStreamIcon.isEmpty()){
                        Utils.loadImageInto(context, currentChannel.m_sStreamIcon, context.getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), context.getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(currentChannel.m_sStreamIcon));
                    }
            }
        }
        tvChannelName.setText(currentChannel.m_sTvName);
        tvChannelNumber.setText(currentChannel.m_sTvNum);
        tvEpgName.setText(currentTopic.m_sTitle);
        // Builds day of month, short month and weekday, followed by the start and end times in
        // 12-hour form, for example "09:00 PM - 10:30 PM".
        String epgDay = (String) DateFormat.format("EEEE", currentTopic.m_dateTopicStart);
        String epgDate = (String) DateFormat.format("dd",   currentTopic.m_dateTopicStart);
        String epgMonth = (String) DateFormat.format("MMM",  currentTopic.m_dateTopicStart);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
        String epgTime = epgDate + " " + epgMonth + ", " + epgDay + " " + formatter.format(currentTopic.m_dateTopicStart) + " - " + formatter.format(currentTopic.m_dateTopicEnd);
        tvEpgDuration.setText(epgTime);
        tvEpgDescription.setText(currentTopic.m_sDescription);
        // The dialog's clock is set each time the topic is refreshed and is not updated while the
        // dialog stays open.
        tvCurrentTime.setText(Utils.getShortTime(activityContext, Utils.CurrentTime().getTime()));
        return true;
    }
}
