/*
 * Checks the home screen of skins 0 to 3 and 5 against the stub server's catalogue. Tests log in
 * through AppTestBase, build MainActivity from the intent the splash started, and wait until the
 * static series map and guide data are filled. The catalogue lands in AppConstants lists and maps,
 * which most asserts read directly. open() clicks a section and reads the next started activity,
 * and shownMessages() collects the texts of alert dialogs so that the order and count of warnings
 * can be checked.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velnotix.systems.main.AccountActivity;
import com.velnotix.systems.main.CatchUpTvActivity2;
import com.velnotix.systems.main.LiveActivity;
import com.velnotix.systems.main.LiveDigitalActivity;
import com.velnotix.systems.main.LiveRetroActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.MoviesActivity;
import com.velnotix.systems.main.SeriesActivity;
import com.velnotix.systems.main.SwitchUserActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The home screen of skins 0, 1, 2, 3, 5 and the catalogue it preloads. */
public class HomeTest extends AppTestBase {

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the class of the screen it started (or null). */
    private static String open(MainActivity home, int id) {
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The loop above drains intents left by earlier clicks, so the intent read next can only
        // come from this click.
        home.findViewById(id).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Null when the click started no activity.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Messages of the alert dialogs shown so far. */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        // Dialogs without an android.R.id.message view are skipped, so only alert dialogs count.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(android.R.id.message) != null)
                messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return messages;
    }

    /**
     * Package-private because DarkHomeTest reuses it to compare category ids in order.
     */
    static List<String> ids(List<CategoryItem> categories) {
        List<String> ids = new ArrayList<>();
        for (CategoryItem category : categories)
            ids.add(category.category_id);
        return ids;
    }

    @Test
    public void homeShowsAccountWarnsOfExpiryAndOpensEverySection() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "5");
        Intent intent = login("trial", "trial123");
        // Set after login but before the home is built, so the home finds this message when it is
        // created.
        Utils.securityInfo.message = "Server maintenance on Sunday";
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> !AppConstants.SERIES_MAP.isEmpty() && !AppConstants.EPGDATA.isEmpty());
        waitUntil(() -> true);

        String expiry = Utils.convertTime(home, Long.parseLong(Utils.userInfo.exp_date));
        // Only the shape is checked because the clock text changes with the minute.
        assertTrue(text(home, R.id.ID_TEXT_TIME).matches("\\d{1,2}:\\d\\d [AP]M"));
        assertEquals(new SimpleDateFormat("d MMMM yyyy").format(Utils.CurrentTime()), text(home, R.id.ID_TEXT_DATE));
        assertEquals(new SimpleDateFormat("EEEE").format(Utils.CurrentTime()), text(home, R.id.ID_TEXT_DAY));
        assertEquals(expiry, text(home, R.id.ID_TEXT_EXPIRATION_DATE));
        assertEquals("0", text(home, R.id.ID_TEXT_EXISTING_CONNECTIONS));
        // three days left: the expiry warning; then the portal's message, stored so it shows once
        assertEquals(List.of(home.getString(R.string.expire_warning) + expiry, "Server maintenance on Sunday"), shownMessages());
        // The message is kept in preferences; the home rebuilt at the end finds it stored and
        // shows only the expiry warning.
        assertEquals("Server maintenance on Sunday", Utils.getSharePreferenceValue(app(), "message", ""));

        assertEquals(LiveDigitalActivity.class.getName(), open(home, R.id.ID_LL_LIVE_TV));
        assertEquals(MoviesActivity.class.getName(), open(home, R.id.ID_LL_MOVIES));
        assertEquals(SeriesActivity.class.getName(), open(home, R.id.ID_LL_SERIES));
        assertEquals(CatchUpTvActivity2.class.getName(), open(home, R.id.ID_LL_CATCH_UP));
        assertEquals(SettingsActivity.class.getName(), open(home, R.id.ID_LL_SETTINGS));
        // Logout also finishes the home.
        assertEquals(SwitchUserActivity.class.getName(), open(home, R.id.ID_LL_LOGOUT));
        assertTrue(home.isFinishing());

        // Clears the list of shown dialogs so that only the second home's dialogs are counted.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(List.of(home.getString(R.string.expire_warning) + expiry), shownMessages());
    }

    @Test
    public void liveAndCatchUpOpenTheScreenOfEachSkin() throws Exception {
        String[][] skins = {{"0", LiveActivity.class.getName()}, {"1", LiveDigitalActivity.class.getName()},
                {"2", LiveRetroActivity.class.getName()}, {"3", LiveRetroActivity.class.getName()}};
        for (String[] skin : skins) {
            // Each skin starts from a reset session, because the @Before method otherwise runs
            // only once per test method.
            resetSession();
            MainActivity home = openHome(skin[0]);
            // Skin 3's sections are reached through text views and the other skins' through
            // relative layouts; skins 2 and 3 share LiveRetroActivity.
            boolean simple = skin[0].equals("3");
            // The skin index is the assert message, so a failure names the skin.
            assertEquals(skin[0], skin[1], open(home, simple ? R.id.ID_TEXT_LIVE_TV : R.id.ID_RL_LIVE_TV));
            assertEquals(skin[0], CatchUpTvActivity2.class.getName(), open(home, simple ? R.id.ID_TEXT_CATCH_UP : R.id.ID_RL_CATCH_UP));
            assertEquals(skin[0], SwitchUserActivity.class.getName(), open(home, simple ? R.id.ID_TEXT_LOGOUT : R.id.ID_RL_LOG_OUT));
        }
    }

    @Test
    public void catalogueIsPreloadedAndClearReloadsItOnce() throws Exception {
        // skin 3 also loads the whole guide before the streams
        MainActivity home = openHome("3");
        // Ids 0 and -1 come before the server's ids in all three category lists, and the movie
        // list also has -2.
        assertEquals(List.of("0", "-1", "1", "2", "3"), ids(AppConstants.CHANNEL_CATEGORY_LIST));
        // Category 0 of the channel list takes its name from the all_channels string.
        assertEquals(home.getString(R.string.all_channels), AppConstants.CHANNEL_CATEGORY_LIST.get(0).category_name);
        assertEquals(List.of("0", "-1", "-2", "10", "11"), ids(AppConstants.MOVIE_CATEGORY_LIST));
        assertEquals(List.of("0", "-1", "20", "21"), ids(AppConstants.SERIES_CATEGORY_LIST));
        assertEquals(7, AppConstants.EPGDATA.size());
        List<String> numbers = new ArrayList<>();
        for (ChannelItem channel : AppConstants.EPGDATA)
            numbers.add(channel.m_sTvNum);
        // Seven guide channels, numbered 1 to 7 in order.
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), numbers);
        // only the channels with tv_archive "1" are in catch-up
        List<String> archive = new ArrayList<>();
        for (ChannelItem channel : AppConstants.EPG_CATCH_UP_DATA)
            archive.add(channel.m_sStreamID);
        assertEquals(List.of("101", "201", "301", "303"), archive);
        // the guide's programmes are in the channels, in time order
        ChannelItem world = AppConstants.EPGDATA.get(1);
        List<String> titles = new ArrayList<>();
        for (ItemTopic topic : world.m_arrItemTopic) {
            titles.add(topic.m_sTitle);
            assertEquals("2", topic.m_sChannelNumber);
        }
        assertTrue(titles.containsAll(List.of("World Report", "Global Debate", "Correspondents")));
        // Each programme must not start before the one before it; equal start times pass.
        for (int i = 1; i < world.m_arrItemTopic.size(); i++)
            assertFalse(world.m_arrItemTopic.get(i).m_dateTopicStart.before(world.m_arrItemTopic.get(i - 1).m_dateTopicStart));
        assertEquals(2, AppConstants.MOVIE_MAP.get("10").size());
        assertEquals(2, AppConstants.MOVIE_MAP.get("11").size());
        // Keys -1 and -2 must exist in the movie map, but their sizes are not checked.
        assertTrue(AppConstants.MOVIE_MAP.containsKey("-1") && AppConstants.MOVIE_MAP.containsKey("-2"));
        assertEquals(2, AppConstants.SERIES_MAP.size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ID_TEXT_MOVIES).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ID_TEXT_SERIES).getVisibility());

        home.findViewById(R.id.ID_TEXT_CLEAR).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ID_LL_LOADING).getVisibility());
        // Waits for the reload to end with exactly four series categories and two series, which
        // fails if the reload adds to the lists instead of refilling them.
        waitUntil(() -> AppConstants.SERIES_CATEGORY_LIST.size() == 4 && AppConstants.SERIES_MAP.size() == 2
                && home.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        // The channel and movie category lists also keep exactly five entries after the reload.
        assertEquals(5, AppConstants.CHANNEL_CATEGORY_LIST.size());
        assertEquals(5, AppConstants.MOVIE_CATEGORY_LIST.size());
        assertEquals(List.of("0", "-1", "20", "21"), ids(AppConstants.SERIES_CATEGORY_LIST));
    }

    @Test
    public void farOrMissingExpiryGivesNoWarning() throws Exception {
        MainActivity home = openHome("1");
        // Demo's expiry is far off, so no dialog begins with the expiry warning.
        assertEquals("Fri, Jan 1, 2100", text(home, R.id.ID_TEXT_EXPIRATION_DATE));
        assertFalse(shownMessages().stream().anyMatch(m -> m.startsWith(home.getString(R.string.expire_warning))));

        ShadowDialog.reset();
        // With the literal string "null" as exp_date, both the home and the account screen show
        // the unlimited text instead of a date.
        Utils.userInfo.exp_date = "null";
        // Built without an intent, so it relies on the static session left by the earlier login.
        MainActivity unlimited = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(unlimited.getString(R.string.unlimited), text(unlimited, R.id.ID_TEXT_EXPIRATION_DATE));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(account.getString(R.string.unlimited), ((TextView) account.findViewById(R.id.ID_TEXT_EXPIRATION_DATE)).getText().toString());
        assertFalse(shownMessages().stream().anyMatch(m -> m.startsWith(home.getString(R.string.expire_warning))));
    }

    @Test
    public void serverDownLeavesHomeUsableWithSectionsOff() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "5");
        Intent intent = login("demo", "demo123");
        int closedPort;
        // Binding port 0 picks a free port; once the socket is closed nothing listens there, so
        // requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Changed after the login, so only the home's own loads go to the closed port.
        Utils.setSharePreferenceValue(app(), "server_url", "http://127.0.0.1:" + closedPort + "/");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The loading view goes away even though every request failed, and the catalogue stays
        // empty.
        waitUntil(() -> home.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ID_LL_MAIN).getVisibility());
        // skin 5 keeps the sections without data in place, dimmed and off
        for (int id : new int[]{R.id.ID_LL_MOVIES, R.id.ID_LL_SERIES, R.id.ID_LL_CATCH_UP}) {
            assertFalse(home.findViewById(id).isEnabled());
            // Each section is dimmed to 0.6 alpha and disabled, within a tolerance of 0.001.
            assertEquals(0.6f, home.findViewById(id).getAlpha(), 0.001f);
        }
        // Live TV stays enabled and still opens its screen even without data.
        assertEquals(LiveDigitalActivity.class.getName(), open(home, R.id.ID_LL_LIVE_TV));
    }
}
