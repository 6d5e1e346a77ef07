/*
 * Drives the light-skin catch-up flow against the stub server. From the home screen opened with
 * skin 5, the first test walks the catch-up screen's four lists (categories, channels, days,
 * programmes) and checks the intent a programme starts. The two player tests build
 * CatchUpVlcPlayerActivity straight from hand-made intents to check its time display, its pause
 * keys, the saved position and the message for a channel without archive. Server answers arrive on
 * the main looper, so each step waits there through waitUntil, and idleFor moves the looper clock
 * wherever the screens act on delayed posts.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnotix.systems.main.CatchUpTvActivity2;
import com.velnotix.systems.main.CatchUpVlcPlayerActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.model.epg.EpgTopicItem;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Catch-up on the light skins (CatchUpTvActivity2) and its player (CatchUpVlcPlayerActivity). */
public class CatchUpTest extends AppTestBase {
    /**
     * Formats a programme start the way the timeshift URL carries it, year-month-day, a colon,
     * then hour-minute, so the expected URL can be rebuilt from the chosen topic's start.
     */
    private static final SimpleDateFormat URL_START = new SimpleDateFormat("yyyy-MM-dd:HH-mm");

    /** Categories, search, a channel's archived programmes by day, a programme to the player. */
    @Test
    public void catchUpScreenListsArchiveByDayAndPlaysAProgramme() throws Exception {
        MainActivity home = openHome("5");
        // Clicking the catch-up entry only records the started intent; the next line builds the
        // screen from it, since Robolectric does not launch it.
        home.findViewById(R.id.ID_LL_CATCH_UP).performClick();
        CatchUpTvActivity2 screen = Robolectric.buildActivity(CatchUpTvActivity2.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView categories = screen.findViewById(R.id.ID_CHANNEL_LIST2);
        ListView channels = screen.findViewById(R.id.ID_LIST_CHANNELS);
        ListView dates = screen.findViewById(R.id.ID_LIST_CHANNEL_DATES);
        ListView topics = screen.findViewById(R.id.ID_LIST_CHANNEL_DATES_TOPICS);
        // All, Favorites, then the three categories that have archive channels (101, 201, 301, 303)
        assertEquals(5, categories.getAdapter().getCount());
        assertEquals(4, channels.getAdapter().getCount());

        // Row 3 is a category with a single archive channel; row 0 is clicked again before the
        // search so that the search starts from all channels.
        shadowOf(categories).performItemClick(3);
        assertEquals(1, channels.getAdapter().getCount());
        shadowOf(categories).performItemClick(0);
        EditText search = screen.findViewById(R.id.ID_EDIT_SEARCH);
        search.setText("no such channel");
        // The list is filtered when the IME search action fires, not as the text changes, so each
        // setText is followed by onEditorAction.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, channels.getAdapter().getCount());
        // Lower-case "harbour" still finds "Harbour News", so the match ignores case.
        search.setText("harbour");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, channels.getAdapter().getCount());

        shadowOf(channels).performItemClick(0);
        assertEquals("1 | Harbour News", ((TextView) screen.findViewById(R.id.ID_TEXT_CHANNEL_INFO)).getText().toString());
        // Moves the looper clock on by one second so work the channel click posted with a delay
        // can run; waitUntil then waits for the server's listings to fill the day list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> dates.getAdapter().getCount() > 0);
        // the listings start a day back: the first day is yesterday, its programmes in start order
        SimpleDateFormat day = new SimpleDateFormat("MMMM dd", Locale.ENGLISH);
        // Yesterday is now minus 86400000 ms, exactly 24 hours, formatted like the day rows, as a
        // month name and day number in English.
        String yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(yesterday, dates.getAdapter().getItem(0).toString());
        shadowOf(dates).performItemClick(0);
        assertTrue(topics.getAdapter().getCount() > 0);
        // Each programme under the first day must fall on that day, and each must start strictly
        // after the one before it.
        for (int i = 0; i < topics.getAdapter().getCount(); i++) {
            EpgTopicItem topic = (EpgTopicItem) topics.getAdapter().getItem(i);
            assertEquals(yesterday, day.format(topic.start));
            assertTrue(i == 0 || topic.start.after(((EpgTopicItem) topics.getAdapter().getItem(i - 1)).start));
        }

        // The topic is read before the click so that its start and title can be compared with what
        // the click puts in the player intent.
        EpgTopicItem topic = (EpgTopicItem) topics.getAdapter().getItem(0);
        shadowOf(topics).performItemClick(0);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(CatchUpVlcPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Stream 101 is the channel found by the search, and the duration in the URL is in
        // minutes: 33 here, so the next line expects 33 × 60000 = 1980000 ms in
        // requestedDuration_ms.
        assertEquals(SERVER + "streaming/timeshift.php?username=demo&password=demo123&stream=101&start="
                + URL_START.format(topic.start) + "&duration=33", player.getStringExtra("streamUrl"));
        assertEquals(33 * 60000L, player.getLongExtra("requestedDuration_ms", 0));
        assertEquals(topic.title, player.getStringExtra("videoName"));
    }

    /** The player opens the timeshift URL and shows the length the server gives for it. */
    @Test
    public void playerPlaysTimeshiftWithProgrammeLength() throws Exception {
        behindLicence(app(), "demo", "demo123");
        Date start = new Date(System.currentTimeMillis() - 3 * 3600000L);
        // The URL spans 45 minutes, starting three hours back, while the intent asks for 48
        // minutes; the display must read 00:48:00.
        String url = Utils.makeCatchUpTVURL(app(), "201", start, new Date(start.getTime() + 45 * 60000L));
        ActivityController<CatchUpVlcPlayerActivity> controller = Robolectric.buildActivity(CatchUpVlcPlayerActivity.class,
                new Intent(app(), CatchUpVlcPlayerActivity.class).putExtra("streamUrl", url)
                        .putExtra("requestedDuration_ms", 48 * 60000L).putExtra("videoName", "Tennis Open")).setup();
        CatchUpVlcPlayerActivity player = controller.get();
        TextView duration = player.findViewById(R.id.tvDuration);
        waitUntil(() -> {
            // waitUntil only runs what is already due, so the condition itself moves the clock 500
            // ms per round, letting the player's delayed updates of the time text run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return duration.getText().length() > 0;
        });
        assertTrue(duration.getText().toString().endsWith(" / 00:48:00"));
        assertEquals("Tennis Open", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.llController).getVisibility());

        // OK pauses and brings up the controls; the time stands still
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // One second for the pause to take effect; the text read then must not change over the
        // next three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String paused = duration.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, player.findViewById(R.id.llController).getVisibility());
        assertEquals(paused, duration.getText().toString());

        // OK plays on; the remote's pause key stops the time again
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds played since the second OK, so the position saved later is expected to be at
        // least 2000 ms.
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        paused = duration.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(paused, duration.getText().toString());
        // the state is saved after stop, as on newer Android, and keeps the position stop saved
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        assertTrue(Long.parseLong(Utils.getSharePreferenceValue(app(), "last_playback_position", "0")) >= 2000);
    }

    /**
     * With no length from the server the requested duration scales the display; a channel
     * without archive gives no media and the player says so.
     */
    @Test
    public void playerFallsBackToRequestedLengthAndReportsMissingArchive() throws Exception {
        behindLicence(app(), "demo", "demo123");
        // A live stream URL instead of a timeshift one: the display then takes its total from
        // requestedDuration_ms, here 63 × 60000 ms, shown as 01:03:00.
        ActivityController<CatchUpVlcPlayerActivity> live = Robolectric.buildActivity(CatchUpVlcPlayerActivity.class,
                new Intent(app(), CatchUpVlcPlayerActivity.class).putExtra("streamUrl", Utils.makeStreamURL(app(), "101"))
                        .putExtra("requestedDuration_ms", 63 * 60000L)).setup();
        TextView duration = live.get().findViewById(R.id.tvDuration);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return duration.getText().length() > 0;
        });
        assertTrue(duration.getText().toString().endsWith(" / 01:03:00"));
        // The first player is closed before the second is built, so that its posts don't change
        // the time text or toasts the next part reads.
        live.pause().stop().destroy();

        Date start = new Date(System.currentTimeMillis() - 3 * 3600000L);
        // Channel 102 has no archive, so this timeshift URL yields no media, and the player must
        // show its toast and hide the progress bar.
        String url = Utils.makeCatchUpTVURL(app(), "102", start, new Date(start.getTime() + 60 * 60000L));
        ActivityController<CatchUpVlcPlayerActivity> none = Robolectric.buildActivity(CatchUpVlcPlayerActivity.class,
                new Intent(app(), CatchUpVlcPlayerActivity.class).putExtra("streamUrl", url)).setup();
        waitUntil(() -> "There is no found real media.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, none.get().findViewById(R.id.progress_bar).getVisibility());
        none.pause().stop().destroy();
    }
}
