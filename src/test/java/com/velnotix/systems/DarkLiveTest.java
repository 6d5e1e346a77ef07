/*
 * Exercises the dark skin's live tab and the player it opens. openLiveTab logs in with skin 4,
 * builds MainDarkActivity and waits until DarkLiveFragment is attached and
 * AppConstants.EPG_FILTERED_DATA holds seven channels with listings. The tests read the focused
 * programme through DarkEPGView's selected indices, send full key presses, and follow the started
 * intent into LivePlayerActivity. closeScreens shuts the player and the home after every test, so
 * no screen outlives it.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.main.dark.DarkLiveFragment;
import com.velnotix.systems.main.dark.LivePlayerActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.DarkEPGView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dark skin's live tab (DarkLiveFragment with DarkEPGView) and its player. */
public class DarkLiveTest extends AppTestBase {
    /**
     * Both controllers may stay null: a test that opens no player leaves player unset, and the
     * leaving test clears home.
     */
    private ActivityController<MainDarkActivity> home;
    private ActivityController<LivePlayerActivity> player;

    @After
    public void closeScreens() {
        // The player is closed before the home it was started from.
        if (player != null) player.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
    }

    /** Logs in with the dark skin and waits for the live tab's guide. */
    private View openLiveTab() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        Intent intent = login("demo", "demo123");
        assertEquals(MainDarkActivity.class.getName(), intent.getComponent().getClassName());
        home = Robolectric.buildActivity(MainDarkActivity.class, intent).setup();
        // Seven channels, the first with more than one topic, mark the guide as loaded and not
        // only its channel rows.
        waitUntil(() -> liveTab() != null && AppConstants.EPG_FILTERED_DATA.size() == 7
                && AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.size() > 1);
        return liveTab();
    }

    /**
     * Null until the pager has attached DarkLiveFragment, which is why openLiveTab polls it.
     */
    private View liveTab() {
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments())
            if (fragment instanceof DarkLiveFragment) return fragment.getView();
        return null;
    }

    /**
     * The selected channel index picks a row of the filtered data, and the selected topic index a
     * programme within it.
     */
    private static ItemTopic focused(DarkEPGView guide) {
        return AppConstants.EPG_FILTERED_DATA.get(guide.getSelectedChannelIndex()).m_arrItemTopic.get(guide.getSelectedTopicIndex());
    }

    /**
     * A full press, down then up, unlike the single events DarkCatchUpTest sends.
     */
    private static void key(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void guideHighlightsTheFocusedProgrammeAndOpensThePlayerOnTheChosenChannel() throws Exception {
        View tab = openLiveTab();
        DarkEPGView guide = tab.findViewById(R.id.ID_LIVE_GUIDE);
        assertEquals(0, guide.getSelectedChannelIndex());
        ItemTopic first = focused(guide);
        // On load the focus sits on channel 0, and its focused programme carries the selected
        // flag.
        assertTrue(first.m_bIsSelected);

        guide.requestFocus();
        key(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, guide.getSelectedChannelIndex());
        assertFalse(first.m_bIsSelected);
        // Moving down passes the flag from the old programme to the new one.
        assertTrue(focused(guide).m_bIsSelected);

        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), play.getComponent().getClassName());
        // streamIndex is the chosen row, 1, which the player maps to stream 102 in the live URL it
        // plays.
        assertEquals(1, play.getIntExtra("streamIndex", -1));
        player = Robolectric.buildActivity(LivePlayerActivity.class, play).setup();
        PlayerView view = player.get().findViewById(R.id.ID_EXO_PLAYER_VIEW);
        assertEquals(SERVER + "live/demo/demo123/102.ts", view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        player.get().onBackPressed(); // closes the guide
        key(player.get().findViewById(R.id.ID_FL_ROOT), KeyEvent.KEYCODE_DPAD_RIGHT); // media information before any video format is known: then its speed test
        assertTrue(LiveGuideTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app().getString(R.string.speed_test_loading)));
    }

    @Test
    public void tabsAndSearchFilterTheGuideAndALockedCategoryAsksThePin() throws Exception {
        View tab = openLiveTab();
        DarkEPGView guide = tab.findViewById(R.id.ID_LIVE_GUIDE);
        TabLayout categories = tab.findViewById(R.id.ID_TAB_LAYOUT);
        // Tab 3 is Sports with two channels; the search then narrows the shown channels to Music
        // Hits alone.
        assertEquals("Sports 2", categories.getTabAt(3).getText().toString());
        categories.getTabAt(3).select();
        assertEquals(2, AppConstants.EPG_FILTERED_DATA.size());
        tab.findViewById(R.id.ID_IMG_SEARCH).performClick();
        ((EditText) tab.findViewById(R.id.ID_EDIT_SEARCH)).setText("music");
        assertEquals(1, AppConstants.EPG_FILTERED_DATA.size());
        assertEquals("Music Hits", AppConstants.EPG_FILTERED_DATA.get(0).m_sTvName);

        // Locks category "3" in memory, without the live_parental preference, and sets the PIN;
        // the first channel of tab 4 then asks for it.
        AppConstants.LIVE_PARENTAL.values.add("3");
        Utils.setSharePreferenceValue(app(), "parental_password", "2468");
        categories.getTabAt(4).select();
        assertEquals(3, AppConstants.EPG_FILTERED_DATA.size());
        guide.requestFocus();
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog pin = ShadowDialog.getLatestDialog();
        enterPin(pin, "1357");
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        enterPin(pin, "2468");
        // The right PIN closes the dialog and starts the player on row 0 of category tab 4.
        assertFalse(pin.isShowing());
        Intent play = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(0, play.getIntExtra("streamIndex", -1));
        assertEquals(4, play.getIntExtra("categoryIndex", -1));
    }

    /**
     * Turned, the dark home comes back with its live tab, which loads the categories and guide
     * itself; leaving at once, what is still on its way is worked through quietly.
     */
    @Test
    public void leavingWhileTheLiveTabLoadsCrashesNothing() throws Exception {
        openLiveTab();
        // recreate turns the screen; the lambda closes it, and clearing home keeps closeScreens
        // from closing it a second time.
        ActivityController<MainDarkActivity> turned = home.recreate();
        home = null;
        assertEquals("[]", crashesAfterLeaving(() -> turned.pause().stop().destroy(), "DarkLiveFragment").toString());
    }
}
