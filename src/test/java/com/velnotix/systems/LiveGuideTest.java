/*
 * Exercises the live screens that draw an EPGView guide, at a 1280x720 landscape size. These are
 * LiveActivity for skin 0, LiveRetroActivity for skins 2 and 3, and LiveSimpleActivity opened
 * directly or by a reminder intent. openLive starts whatever screen the home's Live TV entry asks
 * for, and loaded blocks until the loading sign is off and the shared
 * AppConstants.EPG_FILTERED_DATA holds a parsed guide. Assertions read state through small
 * helpers: guide() lists the filtered channel numbers, playing() the guide's playing channel, and
 * texts() every text of a view tree. The helpers are static; texts is also used by LiveListTest.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.main.LiveActivity;
import com.velnotix.systems.main.LiveDigitalActivity;
import com.velnotix.systems.main.LiveRetroActivity;
import com.velnotix.systems.main.LiveSimpleActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The live screens with the guide (skins 0, 2, 3, and the one a reminder opens). */
@Config(qualifiers = "w1280dp-h720dp-land")
public class LiveGuideTest extends AppTestBase {

    /** Logs in with the skin, presses Live TV on the home and starts the screen it asks for. */
    static Activity openLive(String skin, int liveButton) throws Exception {
        MainActivity home = openHome(skin);
        home.findViewById(liveButton).performClick();
        Intent live;
        // Skips started intents without a component until the one naming the live screen's class.
        do live = shadowOf(home).getNextStartedActivity(); while (live.getComponent() == null);
        // The activity class is resolved from the intent's component name, so whichever screen the
        // skin chooses is built and set up with that same intent.
        Activity activity = Robolectric.buildActivity(Class.forName(live.getComponent().getClassName()).asSubclass(Activity.class), live).setup().get();
        return loaded(activity);
    }

    static <A extends Activity> A loaded(A activity) {
        View loading = activity.findViewById(R.id.ID_LL_LOADING);
        // EPG_FILTERED_DATA is shared static state, so a non-empty list is not enough: the first
        // channel must also have more than one programme.
        BooleanSupplier guideLoaded = () -> loading.getVisibility() != View.VISIBLE
                && !AppConstants.EPG_FILTERED_DATA.isEmpty() && AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.size() > 1;
        try {
            // If the first wait times out it is tried once more, doubling the allowance for a slow
            // host; a second timeout fails the test.
            waitUntil(guideLoaded);
        } catch (AssertionError slowHost) { // the whole XMLTV guide is parsed here
            waitUntil(guideLoaded);
        }
        return activity;
    }

    static void key(Activity activity, int code) {
        // A down and an up, as one remote press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void longPress(Activity activity) {
        // The down carries FLAG_LONG_PRESS with repeat count 1, followed by a plain up; on the
        // focused guide this opens the context menu.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    static void idle(int seconds) {
        // Moves only the looper clock, here mostly past the two-second delay after which a typed
        // or stepped channel starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Clicks the row of a list that shows the text, and returns that row's texts. */
    static String clickItem(ListView list, String text) {
        // Each row is built fresh from the adapter with no recycled view, so rows off screen are
        // found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Adding "|" makes the wanted text match only where a text ends, so "Sport" does not
            // match a row reading "Sport One|".
            if (texts(row).contains(text + "|")) {
                // The position doubles as the row id.
                list.performItemClick(row, i, i);
                return texts(row);
            }
        }
        // The message lists the texts of the list's current children to show what was there.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    static String texts(View view) {
        // Each TextView gives its text and a "|", groups add their children in order, and other
        // views add nothing; a Favorites row with count 1 gives "Favorites|1|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static String guide() {
        StringBuilder numbers = new StringBuilder();
        // Numbers are space-separated and trimmed, so an empty filter gives "".
        for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA) numbers.append(channel.m_sTvNum).append(' ');
        return numbers.toString().trim();
    }

    static String playing(Activity activity) {
        ChannelItem item = ((EPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getPlayingChannelItem();
        // Null while the guide has no playing channel, as before a locked channel's PIN is given.
        return item == null ? null : item.m_sTvNum;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveTvShowsNowAndZapsByNumberAndUpDown() throws Exception {
        Activity live = openLive("0", R.id.ID_RL_LIVE_TV);
        assertTrue(live instanceof LiveActivity);
        // All seven channels, 1 to 7, are listed before any category or search is applied.
        assertEquals("1 2 3 4 5 6 7", guide());
        // the first row's programme on air now is the one selected and described
        Date now = new Date();
        String onAir = null;
        // Picks a topic with start <= now < end, keeping the last such topic if several match.
        for (ItemTopic topic : AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic)
            if (!topic.m_dateTopicStart.after(now) && topic.m_dateTopicEnd.after(now)) onAir = topic.m_sTitle;
        assertEquals(onAir, text(live, R.id.ID_TEXT_TOPIC_NAME));
        // The first programme kept must not start more than 31 minutes before now.
        assertFalse(AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.get(0).m_dateTopicStart.before(new Date(now.getTime() - 31 * 60000L)));

        live.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        // Centre on the focused guide plays the selected channel, the first, and hides
        // ID_LL_CONTENT.
        assertEquals("1", playing(live));
        assertEquals(View.GONE, live.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT); // media information before any video format is known
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Resolution|N/A|"));
        ShadowDialog.getLatestDialog().dismiss();

        // A typed digit shows at once, but the channel only changes after two seconds, when the
        // number field is cleared.
        key(live, KeyEvent.KEYCODE_3);
        assertEquals("3", text(live, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        assertEquals("1", playing(live));
        idle(2);
        assertEquals("3", playing(live));
        assertEquals("", text(live, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));

        key(live, KeyEvent.KEYCODE_9); // no channel 9
        assertEquals("9", text(live, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        idle(2);
        // An unknown number leaves channel 3 playing.
        assertEquals("3", playing(live));

        key(live, KeyEvent.KEYCODE_DPAD_DOWN); // Sports: 3, 4
        assertEquals("4", text(live, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        assertEquals("3", playing(live));
        idle(2);
        assertEquals("4", playing(live));
        // UP steps back within the same category, to 3.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        idle(2);
        assertEquals("3", playing(live));
    }

    @Test
    public void categoriesSearchAndFavouritesFromTheMenu() throws Exception {
        Activity live = openLive("0", R.id.ID_RL_LIVE_TV);
        ListView categories = live.findViewById(R.id.ID_CHANNEL_LIST);
        EditText search = live.findViewById(R.id.ID_EDIT_SEARCH);
        // Entertainment holds channels 5, 6 and 7.
        clickItem(categories, "Entertainment");
        assertEquals("5 6 7", guide());
        // The search covers every channel, not just the chosen category: "o" gives 1 2 3 after
        // Entertainment gave 5 6 7, and clearing it shows all seven.
        search.setText("o");
        assertEquals("1 2 3", guide());
        search.setText("xyz");
        assertEquals("", guide());
        search.setText("");
        assertEquals("1 2 3 4 5 6 7", guide());

        live.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        // The long press acts on the guide's selected channel, 1, which then fills the Favorites
        // category alone.
        longPress(live);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.ID_CONTEXT_MENU);
        clickItem(menu, live.getString(R.string.add_to_favorite));
        assertEquals("Favorites|1|", clickItem(categories, "Favorites"));
        assertEquals("1", guide());
        longPress(live);
        menu = ShadowDialog.getLatestDialog().findViewById(R.id.ID_CONTEXT_MENU);
        clickItem(menu, live.getString(R.string.remove_from_favorite));
        clickItem(categories, "Favorites");
        assertEquals("", guide());
    }

    @Test
    public void lockedCategoryNeedsTheParentalPin() throws Exception {
        // Stores "2" in the parental lock list; channel 3 falls under it, as the PIN dialog after
        // typing 3 shows.
        Utils.setSharePreferenceValue(app(), "live_parental", "2");
        Utils.setSharePreferenceValue(app(), "parental_password", "1234");
        Activity live = openLive("0", R.id.ID_RL_LIVE_TV);
        live.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        key(live, KeyEvent.KEYCODE_3);
        idle(2);
        Dialog pin = ShadowDialog.getLatestDialog();
        enterPin(pin, "0000");
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        // A wrong PIN only shows a toast: the dialog stays open and nothing plays.
        assertTrue(pin.isShowing());
        assertNull(playing(live));
        enterPin(pin, "1234");
        assertFalse(pin.isShowing());
        assertEquals("3", playing(live));
    }

    @Test
    public void mediaInformationAndInactivityPromptOnIjk() throws Exception {
        Utils.setSharePreferenceValue(app(), "is_exo_player", "0");
        Activity live = openLive("0", R.id.ID_RL_LIVE_TV);
        IjkVideoView video = live.findViewById(R.id.ID_VIDEO_VIEW);
        live.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        waitUntil(video::isPlaying);
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        String info = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog's texts are the failure message, so a mismatch shows what was shown.
        assertTrue(info, info.contains("Player|IjkPlayer|") && info.contains("Resolution|N/A|") && info.contains("Length|--:--|"));
        ShadowDialog.getLatestDialog().dismiss();

        // Marks the start of the inactivity period; 240 minutes and one second later the
        // check-play prompt is up.
        live.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(240).plusSeconds(1));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(live.getString(R.string.user_interaction_check_play)));
        // Two more minutes without an answer close the prompt, stop playback and leave a further
        // dialog whose OK starts it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Dialog still = ShadowDialog.getLatestDialog();
        assertFalse(prompt.isShowing());
        assertFalse(video.isPlaying());
        still.findViewById(R.id.ID_BUTTON_OK).performClick();
        waitUntil(video::isPlaying);
    }

    @Test
    public void retroScreenForSkinsTwoAndThree() throws Exception {
        Utils.setSharePreferenceValue(app(), "is_exo_player", "0");
        // Skin 2's home has its Live TV entry under ID_LL_LIVE_TV, and it opens the retro screen.
        Activity retro = openLive("2", R.id.ID_LL_LIVE_TV);
        assertTrue(retro instanceof LiveRetroActivity);
        retro.findViewById(R.id.ID_LL_CATEGORIES).performClick();
        // News holds channels 1 and 2.
        clickItem(retro.findViewById(R.id.ID_LIVE_CATEGORY_LIST), "News");
        assertEquals("1 2", guide());
        retro.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        key(retro, KeyEvent.KEYCODE_DPAD_CENTER);
        waitUntil(((IjkVideoView) retro.findViewById(R.id.ID_VIDEO_VIEW))::isPlaying);
        // A tap on the video hides the header.
        retro.findViewById(R.id.ID_RL_VIDEO).performClick();
        assertEquals(View.GONE, retro.findViewById(R.id.ID_LL_HEADER).getVisibility());
        retro.findViewById(R.id.ID_LL_VIDEO_SURFACE).requestFocus();
        // Typing 5 while News is shown moves the guide to 5's category, so it lists 5 6 7 and DOWN
        // then gives 6.
        key(retro, KeyEvent.KEYCODE_5);
        idle(2);
        assertEquals("5", playing(retro));
        assertEquals("5 6 7", guide());
        key(retro, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("6", text(retro, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        idle(2);
        assertEquals("6", playing(retro));

        // Skin 3 uses ID_TEXT_LIVE_TV and also starts LiveRetroActivity.
        MainActivity simpleHome = openHome("3");
        simpleHome.findViewById(R.id.ID_TEXT_LIVE_TV).performClick();
        Intent started;
        do started = shadowOf(simpleHome).getNextStartedActivity(); while (started.getComponent() == null);
        assertEquals(LiveRetroActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void simpleScreenOpenedByAReminderGoesToItsChannel() throws Exception {
        MainActivity home = openHome("3");
        // The reminder extra carries the channel number as a string.
        Intent reminder = new Intent(home, LiveSimpleActivity.class).putExtra("reminder_channel_number", "5");
        LiveSimpleActivity simple = loaded(Robolectric.buildActivity(LiveSimpleActivity.class, reminder).setup().get());
        // The reminder filters the guide to channel 5's category and preselects 5, which starts
        // two seconds later.
        assertEquals("5 6 7", guide());
        assertEquals("5", text(simple, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        idle(2);
        assertEquals("5", playing(simple));
        simple.findViewById(R.id.ID_LL_CATEGORIES).performClick();
        clickItem(simple.findViewById(R.id.ID_LIVE_CATEGORY_LIST), "All Channels");
        assertEquals("1 2 3 4 5 6 7", guide());
        simple.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        key(simple, KeyEvent.KEYCODE_DPAD_CENTER);
        key(simple, KeyEvent.KEYCODE_DPAD_RIGHT); // media information before any video format is known
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Resolution|N/A|"));

        // on ijk, a locked channel asked for before anything plays starts once its PIN is given
        Utils.setSharePreferenceValue(app(), "is_exo_player", "0");
        Utils.setSharePreferenceValue(app(), "parental_password", "1234");
        AppConstants.LIVE_PARENTAL.values.add("3");
        // Built from the same reminder intent, now with a lock in place, so the PIN dialog comes
        // before channel 5 plays.
        LiveSimpleActivity locked = loaded(Robolectric.buildActivity(LiveSimpleActivity.class, reminder).setup().get());
        idle(2);
        enterPin(ShadowDialog.getLatestDialog(), "1234");
        assertEquals("5", playing(locked));
    }

    /** Opened before anything is loaded (the home's categories and guide), the simple screen asks for the guide once. */
    @Test
    public void simpleScreenOpenedFirstFetchesTheGuideOnce() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "3");
        login("demo", "demo123");
        AtomicInteger guides = new AtomicInteger();
        // Registered before the screen is built, so every xmltv.php request it queues is counted.
        requestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("xmltv.php")) guides.incrementAndGet();
        });
        loaded(Robolectric.buildActivity(LiveSimpleActivity.class).setup().get());
        assertEquals("1 2 3 4 5 6 7", guide());
        // Exactly one guide request, even though nothing had loaded the guide before this screen.
        assertEquals(1, guides.get());
    }

    /** Left with Back while its channels load, before anything plays, a live screen opened again shows its guide. */
    @Test
    public void screensLeftWhileLoadingShowTheirGuideWhenOpenedAgain() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(LiveActivity.class, LiveDigitalActivity.class, LiveRetroActivity.class)) {
            // Session and login are reset for each screen, so none starts with another's loaded
            // data.
            resetSession();
            login("demo", "demo123");
            AtomicReference<Activity> loading = new AtomicReference<>();
            RequestQueue.RequestEventListener back = (request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("get_live_streams"))
                    new Handler(Looper.getMainLooper()).post(() -> loading.get().onBackPressed());
            };
            requestQueue().addRequestEventListener(back);
            loading.set(Robolectric.buildActivity(screen).setup().get());
            waitUntil(loading.get()::isFinishing);
            // Removed before the second open, which must load fully rather than be sent back
            // again.
            requestQueue().removeRequestEventListener(back);
            loaded(Robolectric.buildActivity(screen).setup().get());
            // The screen's name is the failure message, telling which of the three failed.
            assertEquals(screen.getSimpleName(), "1 2 3 4 5 6 7", guide());
        }
    }

    @Test
    public void tapPastTheLastProgrammeIsIgnored() throws Exception {
        Activity live = openLive("0", R.id.ID_RL_LIVE_TV);
        EPGView guide = live.findViewById(R.id.ID_LIVE_GUIDE);
        // the guide's window ends an hour after the last programme, so its last pixels hold none
        guide.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime() + 3600000L);
        guide.recalculateAndRedraw(false);
        // x is the guide's last pixel column and y a row inside the grid; the selection is kept to
        // compare after the tap.
        int x = guide.getWidth() - 1, y = 100, selected = guide.getSelectedTopicIndex();
        long t = SystemClock.uptimeMillis();
        guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 40 moves of 1000 px each drag the guide 40000 px left.
        for (int i = 1; i <= 40; i++) // drag to the end of the guide
            guide.onTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x - i * 1000, y, 0));
        guide.onTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x - 40000, y, 0));
        // The next tap starts 6 seconds on, apart from the drag.
        t += 6000;
        guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)); // past the last programme
        guide.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap found no programme, so the selection stays as it was.
        assertEquals(selected, guide.getSelectedTopicIndex());
    }
}
