/*
 * Exercises the dark skin's catch-up tab. openCatchUpTab logs in with skin 4, turns
 * MainDarkActivity's pager to its last page, finds DarkCatchupFragment's view and focuses its
 * CatchUpEPGView, leaving the controller, screen, tab view and guide in fields for the tests. The
 * tests then move through the guide with key events and read the selection back from
 * AppConstants.EPG_CATCH_UP_FILTERED_DATA, which the tab's filters rewrite. They check the player
 * intent a past programme starts, the parental PIN for a locked category, the refusal of the
 * running programme, the tab and search filters, and that leaving while the tab loads crashes no
 * thread.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.main.CatchUpVlcPlayerActivity;
import com.velnotix.systems.main.dark.DarkCatchupFragment;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CatchUpEPGView;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Catch-up on the dark skin: the Catch-up tab of MainDarkActivity (DarkCatchupFragment, CatchUpEPGView). */
public class DarkCatchUpTest extends AppTestBase {
    /**
     * Kept as a field so the leaving test can recreate the same screen after openCatchUpTab.
     */
    private ActivityController<MainDarkActivity> controller;
    private MainDarkActivity dark;
    private View tab;
    private CatchUpEPGView guide;

    /** Logs in with skin 4 and opens the home's last tab, the catch-up guide. */
    private void openCatchUpTab() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        controller = Robolectric.buildActivity(MainDarkActivity.class, login("demo", "demo123")).setup();
        dark = controller.get();
        ViewPager pager = dark.findViewById(R.id.ID_VIEW_PAGER);
        // The pager has no adapter until the home has loaded; SERIES_MAP filling up marks the
        // catalogue as loaded.
        waitUntil(() -> pager.getAdapter() != null && !AppConstants.SERIES_MAP.isEmpty());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Half a second on the looper clock lets the pager attach the last page's fragment and
        // build its view before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Fragment f : dark.getSupportFragmentManager().getFragments())
            if (f instanceof DarkCatchupFragment) tab = f.getView();
        guide = tab.findViewById(R.id.ID_CATCHUP_GUIDE);
        // Key events sent to the guide only act on its selection while it has focus.
        guide.requestFocus();
    }

    /**
     * Sends a single event of the given action; the tests move with ACTION_DOWN of the arrow keys
     * and choose with ACTION_UP of DPAD_CENTER.
     */
    private void key(int action, int code) {
        guide.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** The guide of the archive channels; a past programme opens the catch-up player. */
    @Test
    public void darkGuideOpensPastProgrammeInCatchUpPlayer() throws Exception {
        openCatchUpTab();
        TabLayout categories = tab.findViewById(R.id.ID_TAB_LAYOUT);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        // Each tab's label is the category name followed by its channel count: four archive
        // channels under All, two under tab 4.
        assertEquals("All Channels 4", categories.getTabAt(0).getText().toString());
        assertEquals("Entertainment 2", categories.getTabAt(4).getText().toString());
        // a movie was opened before (its list stays behind): catch-up must not count as watching it
        DemandItem movie = new DemandItem();
        // A movie is left in DEMAND_ITEM_ARRAY_LIST; the checks at the end expect no seen-movie or
        // last-played-movie preference after the catch-up player stops.
        movie.stream_id = "1001";
        AppConstants.DEMAND_ITEM_ARRAY_LIST.add(movie);

        // two programmes on: the first ones may begin before the guide's start (a day back)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Row 0 of the filtered guide, at the topic the two right presses selected, read before
        // the OK press that starts the player.
        ItemTopic programme = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(0).m_arrItemTopic.get(guide.getSelectedTopicIndex());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = shadowOf(dark).getNextStartedActivity();
        assertEquals(CatchUpVlcPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SERVER + "streaming/timeshift.php?username=demo&password=demo123&stream=101&start="
                + new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(programme.m_dateTopicStart) + "&duration=33",
                intent.getStringExtra("streamUrl"));
        assertEquals(programme.m_sTitle, intent.getStringExtra("videoName"));
        // The guide asks the player to hide replay and forward, and the player built from this
        // intent shows btnForward as INVISIBLE.
        assertTrue(intent.getBooleanExtra("hideReplayAndForward", false));

        // Stopped before the checks, so anything the player writes to the preferences on stop has
        // already been written.
        CatchUpVlcPlayerActivity player = Robolectric.buildActivity(CatchUpVlcPlayerActivity.class, intent).setup().pause().stop().get();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btnForward).getVisibility());
        assertEquals("", Utils.getSharePreferenceValue(app(), "movie_ever_seen", ""));
        assertEquals("", Utils.getSharePreferenceValue(app(), "last_played_movies_id", ""));
    }

    /** A locked category asks for the parental password; a wrong one plays nothing. */
    @Test
    public void lockedCategoryNeedsParentalPassword() throws Exception {
        // Marks category 2, which holds Sport One, as locked, with 1234 as the parental password,
        // before the tab loads.
        Utils.setSharePreferenceValue(app(), "live_parental", "2");
        Utils.setSharePreferenceValue(app(), "parental_password", "1234");
        openCatchUpTab();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);   // Sport One, in Sports (2)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A wrong PIN leaves the dialog up with a toast and starts nothing; the same dialog then
        // takes the right one.
        enterPin(dialog, "9999");
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dark).getNextStartedActivity());

        enterPin(dialog, "1234");
        assertTrue(shadowOf(dark).getNextStartedActivity().getStringExtra("streamUrl").contains("&stream=201&"));
        // unlocked for the rest of the visit: the next programme plays without asking
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(dark).getNextStartedActivity().getStringExtra("streamUrl").contains("&stream=201&"));
        // Only one PIN dialog came up in the whole test: the second programme of the unlocked
        // category played without another.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ID_EDIT_PASSWORD) != null).count());
    }

    /** The programme still running can't be played back; tabs and search narrow the guide. */
    @Test
    public void runningProgrammeRefusedAndGuideFilters() throws Exception {
        openCatchUpTab();
        // Sixty right presses bring the focus to the programme still running, which the next
        // assertion names.
        for (int i = 0; i < 60; i++)
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Now Catching", AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(0).m_arrItemTopic.get(guide.getSelectedTopicIndex()).m_sTitle);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // Choosing the running programme only shows the catch-up error toast and starts no player.
        assertEquals(dark.getString(R.string.catup_data_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dark).getNextStartedActivity());

        ((TabLayout) tab.findViewById(R.id.ID_TAB_LAYOUT)).getTabAt(4).select();
        // Tab 4 (Entertainment) narrows the guide to its two channels.
        assertEquals(2, AppConstants.EPG_CATCH_UP_FILTERED_DATA.size());
        EditText search = tab.findViewById(R.id.ID_EDIT_SEARCH);
        // Here the filter follows the text as it is set, with no IME action, and ignores case:
        // "MUSIC" finds Music Hits.
        search.setText("MUSIC");
        assertEquals("Music Hits", AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(0).m_sTvName);
        search.setText("no such channel");
        assertEquals(0, AppConstants.EPG_CATCH_UP_FILTERED_DATA.size());
        // OK on an empty guide must start nothing.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shadowOf(dark).getNextStartedActivity());
    }

    /** Turned on this tab, it loads the guide itself; leaving at once, what is on its way is worked through quietly. */
    @Test
    public void leavingWhileTheTabLoadsCrashesNothing() throws Exception {
        openCatchUpTab();
        // recreate rebuilds the screen, which then loads the guide for the tab it comes back on.
        ActivityController<MainDarkActivity> turned = controller.recreate();
        // Comparing the list's text against "[]" makes a failure print whatever the threads threw;
        // the filter "DarkCatchupFragment" selects the loading threads to join.
        assertEquals("[]", crashesAfterLeaving(() -> turned.pause().stop().destroy(), "DarkCatchupFragment").toString());
    }
}
