/*
 * Drives the skin 4 home through login, its tab list and its drop-down menu. tabs() reads the
 * TabLayout's titles, and waitForTabs() idles the looper until the loading view is gone and at
 * least one tab exists, so each check on the tabs follows a finished load. Series categories are
 * compared by id through HomeTest.ids, which catches a reload that adds to the static list instead
 * of refilling it.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.main.SwitchUserActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The dark home of skin 4. */
public class DarkHomeTest extends AppTestBase {

    private static List<String> tabs(MainDarkActivity home) {
        TabLayout tabLayout = home.findViewById(R.id.ID_TAB_LAYOUT);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++)
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        return titles;
    }

    private static void waitForTabs(MainDarkActivity home) {
        // Both conditions are needed: after Clear the tabs are empty while loading shows, and a
        // reopened home has tabs while loading still shows.
        waitUntil(() -> home.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE && !tabs(home).isEmpty());
    }

    /** Opens the drop-down menu and picks the entry with this title. */
    private static void pick(MainDarkActivity home, int title) {
        home.findViewById(R.id.ID_IMG_DROP_DOWN_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Items are matched by their localized title rather than by id, and every item with that
        // title gets clicked.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(home.getString(title)))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    @Test
    public void darkHomeShowsTabsAndRunsItsMenu() throws Exception {
        // The skin index is stored before the login because the test expects the screen the login
        // starts to be MainDarkActivity.
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        Intent intent = login("trial", "trial123");
        assertEquals(MainDarkActivity.class.getName(), intent.getComponent().getClassName());
        MainDarkActivity home = Robolectric.buildActivity(MainDarkActivity.class, intent).setup().get();
        waitForTabs(home);
        List<String> all = List.of(home.getString(R.string.live_tv), home.getString(R.string.movies),
                home.getString(R.string.series), home.getString(R.string.catchup_tv));
        assertEquals(all, tabs(home));
        // For trial the first dialog shown is the expiry warning, and its message begins with the
        // warning string.
        Dialog warning = ShadowDialog.getShownDialogs().get(0);
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith(home.getString(R.string.expire_warning)));

        pick(home, R.string.clear_secure);
        assertEquals(home.getString(R.string.secure_agent_updated), ShadowToast.getTextOfLatestToast());
        pick(home, R.string.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Clear empties the tabs and shows loading at once; after the wait, the same four tabs are
        // back.
        pick(home, R.string.clear);
        assertTrue(tabs(home).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ID_LL_LOADING).getVisibility());
        waitForTabs(home);
        assertEquals(all, tabs(home));
        // After the reload the series categories are still these four ids, not doubled.
        assertEquals(List.of("0", "-1", "20", "21"), HomeTest.ids(AppConstants.SERIES_CATEGORY_LIST));

        pick(home, R.string.logout);
        assertEquals(SwitchUserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logout opens the account list and also finishes the home.
        assertTrue(home.isFinishing());
    }

    @Test
    public void reopenedDarkHomeReloadsWithoutDoublingSeriesCategories() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        Intent intent = login("demo", "demo123");
        ActivityController<MainDarkActivity> first = Robolectric.buildActivity(MainDarkActivity.class, intent).setup();
        waitForTabs(first.get());
        // Destroying the first home leaves the static catalogue filled, and the second home below
        // finds it there.
        first.pause().stop().destroy();

        // the catalogue is still loaded: the new home shows it at once and reloads it
        MainDarkActivity home = Robolectric.buildActivity(MainDarkActivity.class, intent).setup().get();
        // Four tabs show with no wait, built from the catalogue still in memory, while loading is
        // visible for the reload.
        assertEquals(4, tabs(home).size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ID_LL_LOADING).getVisibility());
        waitForTabs(home);
        assertEquals(List.of("0", "-1", "20", "21"), HomeTest.ids(AppConstants.SERIES_CATEGORY_LIST));
    }
}
