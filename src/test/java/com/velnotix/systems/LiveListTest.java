/*
 * Tests LiveDigitalActivity, the channel-list live screen, at 960x540, opened from the home of
 * skin 1 or 5. openLive clicks Live TV, checks the intent names LiveDigitalActivity, builds it
 * through controller and waits until seven channels are loaded and the loading sign is gone.
 * closeLive destroys that controller after each test. On the list, a first click on a row selects
 * it and a second plays it. Results are read from the details panel (detail), the Exo player's
 * current URI (playing) and the shared AppConstants lists.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.velnotix.systems.main.LiveDigitalActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The channel-list live screen (skins 1 and 5, every Fire Stick), opened from the home menu. */
@Config(qualifiers = "w960dp-h540dp")
public class LiveListTest extends AppTestBase {
    /**
     * One screen per test, set by openLive and torn down by closeLive.
     */
    private ActivityController<LiveDigitalActivity> controller;

    @After
    public void closeLive() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Logs in with the skin, clicks Live TV on the home screen and waits for the list with its guide. */
    private LiveDigitalActivity openLive(String skin) throws Exception {
        MainActivity home = openHome(skin);
        home.findViewById(R.id.ID_RL_LIVE_TV).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveDigitalActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(LiveDigitalActivity.class, intent).setup();
        LiveDigitalActivity live = controller.get();
        // Seven channels, more than one programme on the first and a hidden loading sign together
        // mean both lists and guide are in.
        waitUntil(() -> AppConstants.EPG_FILTERED_DATA.size() == 7 && AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.size() > 1
                && live.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        return live;
    }

    private static String detail(LiveDigitalActivity live, int id) {
        // The lookup is scoped to ID_LL_DETAILS, so only the details panel's view with that id is
        // read.
        return ((TextView) live.findViewById(R.id.ID_LL_DETAILS).findViewById(id)).getText().toString();
    }

    private static String playing(LiveDigitalActivity live) {
        Player player = ((PlayerView) live.findViewById(R.id.ID_EXO_PLAYER_VIEW)).getPlayer();
        // Null until a player is attached, which the tests read as nothing played yet.
        return player == null ? null : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** A remote key to the video. The local stream is no real video: the player's error brings up its controls, which take the focus. */
    private static void key(View view, int keyCode) {
        // Focus is taken back before each key because the player's controls take it after an
        // error.
        view.requestFocus();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void listPlaysTheChosenChannelMarksFavouritesAndGoesFullScreen() throws Exception {
        LiveDigitalActivity live = openLive("1");
        ListView list = live.findViewById(R.id.ID_CHANNEL_LIST);
        assertEquals(7, list.getAdapter().getCount());
        // Before any click, the details show the first row and a programme title rather than text
        // starting "Program information".
        assertEquals("Harbour News", detail(live, R.id.ID_TEXT_CHANNEL_NAME));
        assertFalse(detail(live, R.id.ID_TEXT_TOPIC_NAME).isEmpty());
        assertFalse(detail(live, R.id.ID_TEXT_TOPIC_NAME).startsWith("Program information"));

        // The first click selects the row and shows its programme, the second plays it.
        list.performItemClick(null, 2, 0);
        assertEquals("Sport One", detail(live, R.id.ID_TEXT_CHANNEL_NAME));
        assertNull(playing(live));
        // A tap on the video before anything plays must leave the next click able to play.
        live.findViewById(R.id.ID_RL_VIDEO).performClick(); // a tap on the video before anything plays
        list.performItemClick(null, 2, 0);
        assertEquals(SERVER + "live/demo/demo123/201.ts", playing(live));
        int accent = live.getResources().getColor(R.color.colorAccent);
        // The playing row's background is the accent colour.
        assertEquals(accent, ((ColorDrawable) list.getAdapter().getView(2, null, list).getBackground()).getColor());

        // A long click on row 3 adds channel "4" to the favourites, and row 1 of the categories,
        // Favorites, then counts one channel.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        assertTrue(AppConstants.FAVORITE_CHANNEL.values.contains("4"));
        ListView categories = live.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        View favourites = categories.getAdapter().getView(1, null, categories);
        assertEquals("1", ((TextView) favourites.findViewById(R.id.ID_TEXT_CHANNEL_COUNT)).getText().toString());

        // Full screen hides the list and details; the second click on the same button shows the
        // list again.
        live.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.ID_LL_DETAILS).getVisibility());
        key(live.findViewById(R.id.ID_FL_VIDEO_SURFACE), KeyEvent.KEYCODE_DPAD_RIGHT); // media information before any video format is known
        assertTrue(LiveGuideTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Resolution|N/A|"));
        ShadowDialog.getLatestDialog().dismiss();
        live.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void fireStickShowsTheShortGuideOfTheSelectedChannel() throws Exception {
        // The preference, read when the screen opens, makes Utils.bIsFireStick true.
        Utils.setSharePreferenceValue(app(), "is_fire_stick", "true");
        LiveDigitalActivity live = openLive("5");
        assertTrue(Utils.bIsFireStick);
        ListView list = live.findViewById(R.id.ID_CHANNEL_LIST);
        // Row 4 is Kids Club.
        list.performItemClick(null, 4, 0);
        assertEquals("Kids Club", detail(live, R.id.ID_TEXT_CHANNEL_NAME));
        // The short guide is asked for a second later; it keeps the first topic and adds the next two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> !detail(live, R.id.ID_TEXT_TOPIC_NAME).isEmpty());
        // 3 topics: the first programme kept and the next two added.
        assertEquals(3, AppConstants.EPG_FILTERED_DATA.get(4).m_arrItemTopic.size());
        assertTrue(detail(live, R.id.ID_TEXT_TOPIC_PLAY_TIME).contains(" - "));
    }

    @Test
    public void channelNumberZapsIntoItsCategoryDownGoesOnFromItAndAnUnknownNumberIsDropped() throws Exception {
        LiveDigitalActivity live = openLive("1");
        ListView list = live.findViewById(R.id.ID_CHANNEL_LIST);
        // Channel 1 (stream 101) is selected and played before full screen.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        live.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
        View surface = live.findViewById(R.id.ID_FL_VIDEO_SURFACE);
        // A short idle lets the full-screen layout settle before the surface takes focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(surface.requestFocus());

        // "6" then "9" is no channel: the details close and, two seconds on, nothing else plays.
        key(surface, KeyEvent.KEYCODE_6);
        key(surface, KeyEvent.KEYCODE_9);
        // Typed digits accumulate into one number, "69", and the details close.
        assertEquals("69", ((TextView) live.findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER)).getText().toString());
        assertEquals(View.GONE, live.findViewById(R.id.ID_LL_DETAILS).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", ((TextView) live.findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER)).getText().toString());
        // Nothing new plays: channel 1 stays on 101.
        assertEquals(SERVER + "live/demo/demo123/101.ts", playing(live));

        // 6 alone is Classic Cinema; the list narrows to its category's three channels, and two
        // seconds later stream 302 plays.
        key(surface, KeyEvent.KEYCODE_6);
        assertEquals("Classic Cinema", detail(live, R.id.ID_TEXT_CHANNEL_NAME));
        assertEquals(3, list.getAdapter().getCount());
        // The category drawer marks the channel's category (Entertainment), not "All Channels".
        ListView categories = live.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        assertEquals(View.VISIBLE, categories.getAdapter().getView(4, null, categories).findViewById(R.id.ID_IMG_CHECK_SELECT).getVisibility());
        assertEquals(View.INVISIBLE, categories.getAdapter().getView(0, null, categories).findViewById(R.id.ID_IMG_CHECK_SELECT).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SERVER + "live/demo/demo123/302.ts", playing(live));

        // DOWN zaps on from the typed channel, to the next of its category
        key(surface, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SERVER + "live/demo/demo123/303.ts", playing(live));
    }

    @Test
    public void categoriesAndSearchFilterTheListAndALockedCategoryAsksThePin() throws Exception {
        LiveDigitalActivity live = openLive("1");
        // Locks entry "2" and sets the PIN to 4321 after the screen has loaded.
        AppConstants.LIVE_PARENTAL.values.add("2");
        Utils.setSharePreferenceValue(app(), "parental_password", "4321");
        ListView list = live.findViewById(R.id.ID_CHANNEL_LIST);
        ListView categories = live.findViewById(R.id.ID_LIVE_CATEGORY_LIST);

        // Category row 3 lists two channels, with Sport One first.
        categories.performItemClick(new View(live), 3, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sport One", AppConstants.EPG_FILTERED_DATA.get(0).m_sTvName);
        ((EditText) live.findViewById(R.id.ID_EDIT_SEARCH)).setText("NEWS");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Harbour News", AppConstants.EPG_FILTERED_DATA.get(0).m_sTvName);
        ((EditText) live.findViewById(R.id.ID_EDIT_SEARCH)).setText("");
        assertEquals(7, list.getAdapter().getCount());

        // Row 2 is Sport One in the locked entry, so the second click asks for the PIN instead of
        // playing.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 2, 0);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // A wrong PIN only shows a toast: the dialog stays open and no player is attached.
        enterPin(pin, "1234");
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing());
        assertNull(playing(live));
        enterPin(pin, "4321");
        assertFalse(pin.isShowing());
        // The right PIN closes the dialog and Sport One's stream 201 plays.
        assertEquals(SERVER + "live/demo/demo123/201.ts", playing(live));
    }
}
