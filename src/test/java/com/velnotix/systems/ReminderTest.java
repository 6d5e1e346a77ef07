/*
 * Robolectric tests of programme reminders in a landscape TV layout. A guide long press adds a
 * reminder; pausing saves the reminder list as JSON in preferences, and login loads it into
 * `AppConstants.REMINDER_TOPIC_ARRAY`. The home screen's 30-second check shows a dialog for a due
 * reminder, where Remind switches the live player to that channel and Remove drops the reminder.
 * `openLive` and `topic` build the scene, and key, focus and playback helpers come from
 * `LiveGuideTest`.
 */
package com.velnotix.systems;

import static com.velnotix.systems.LiveGuideTest.clickItem;
import static com.velnotix.systems.LiveGuideTest.idle;
import static com.velnotix.systems.LiveGuideTest.loaded;
import static com.velnotix.systems.LiveGuideTest.playing;
import static com.velnotix.systems.LiveGuideTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnotix.systems.main.LiveActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Reminders set in the guide, saved, fired by the home screen's check every 30 s. */
@Config(qualifiers = "w1280dp-h720dp-land")
public class ReminderTest extends AppTestBase {

    static ActivityController<LiveActivity> openLive() throws Exception {
        MainActivity home = openHome("0");
        home.findViewById(R.id.ID_RL_LIVE_TV).performClick();
        Intent live;
        // Started intents without a component are skipped, so the loop stops at the first one
        // naming an activity, which the test takes to be the live screen.
        do live = shadowOf(home).getNextStartedActivity(); while (live.getComponent() == null);
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, live).setup();
        // The live screen is returned only after its channels and guide have loaded, which the key
        // and long-press steps need.
        loaded(controller.get());
        return controller;
    }

    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void reminderFromTheGuideFiresAndSwitchesToItsChannel() throws Exception {
        ActivityController<LiveActivity> controller = openLive();
        LiveActivity live = controller.get();
        live.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        // The programme's title is read after the move and before the long press, so it names the
        // programme the reminder is set on.
        LiveGuideTest.key(live, KeyEvent.KEYCODE_DPAD_RIGHT); // the next programme of channel 1
        String title = text(live, R.id.ID_TEXT_TOPIC_NAME);
        LiveGuideTest.longPress(live);
        clickItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ID_CONTEXT_MENU), live.getString(R.string.add_to_reminder));
        // The list is saved as JSON on pause, so the saved text must hold the programme's title in
        // its "m_sTitle" field.
        controller.pause();
        assertTrue(Utils.getSharePreferenceValue(live, AppConstants.REMINDER_ARRAY, "").contains("\"m_sTitle\":\"" + title + "\""));
        controller.resume();

        // Thirty idle seconds cover one run of the home screen's check, which finds the new
        // reminder due and shows its dialog.
        idle(30);
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        assertEquals("Harbour News", dialogText(reminder, R.id.ID_CHANNEL_NAME));
        assertEquals(title, dialogText(reminder, R.id.ID_TEXT_VIEW_EPG_NAME));
        reminder.findViewById(R.id.ID_BUTTON_REMIND).performClick();
        assertFalse(reminder.isShowing());
        // Remind removes the reminder from memory as it closes the dialog.
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        idle(2);
        // Two more seconds let the switch finish, so channel "1" ends up playing.
        assertEquals("1", playing(live));
    }

    static ItemTopic topic(String channelId, String number, String title, long startMinutes, long minutes) {
        ItemTopic topic = new ItemTopic();
        topic.m_sChannelID = channelId;
        topic.m_sChannelNumber = number;
        topic.m_sTitle = title;
        // Times are relative to now at a minute scale: start -120 and length 60 give a programme
        // that began two hours ago and ended one hour ago.
        topic.m_dateTopicStart = new Date(System.currentTimeMillis() + startMinutes * 60000L);
        topic.m_dateTopicEnd = new Date(topic.m_dateTopicStart.getTime() + minutes * 60000L);
        return topic;
    }

    @Test
    public void savedRemindersComeBackAtLoginAndFireOnlyWhenDue() throws Exception {
        // Three reminders are saved before login: one already over, one 20 minutes ahead and one 3
        // hours ahead.
        Utils.setSharePreferenceValue(app(), AppConstants.REMINDER_ARRAY, new Gson().toJson(Arrays.asList(
                topic("news.vx", "1", "Ended", -120, 60),
                topic("world.vx", "2", "Soon", 20, 60),
                topic("sport1.vx", "3", "Later", 180, 60))));
        LiveActivity live = openLive().get();
        // All three are loaded, including the one that has ended.
        assertEquals(3, AppConstants.REMINDER_TOPIC_ARRAY.size());

        idle(30);
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        assertEquals("World Report", dialogText(reminder, R.id.ID_CHANNEL_NAME));
        // The dialog is for "Soon", the programme 20 minutes ahead, which shows that a reminder
        // fires before its programme starts.
        assertEquals("Soon", dialogText(reminder, R.id.ID_TEXT_VIEW_EPG_NAME));
        reminder.findViewById(R.id.ID_BUTTON_REMOVE).performClick();
        assertFalse(reminder.isShowing());
        // Remove switches no channel, so nothing plays.
        assertNull(playing(live));
        assertEquals(1, AppConstants.REMINDER_TOPIC_ARRAY.size());
        // After this check only "Later" is left; the ended reminder and the removed one are gone.
        assertEquals("Later", AppConstants.REMINDER_TOPIC_ARRAY.get(0).m_sTitle);

        idle(30); // "Later" starts in three hours: no dialog yet
        // The latest dialog is still the closed one, so the check created no new dialog.
        assertSame(reminder, ShadowDialog.getLatestDialog());
        assertFalse(reminder.isShowing());
    }
}
