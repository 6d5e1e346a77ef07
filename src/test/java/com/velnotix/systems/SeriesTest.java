/*
 * Robolectric tests of browsing series and their seasons. The light series screen has a category
 * drawer with counts, favourites, search and parental locks, and the dark home has a tab version;
 * both open a season screen by intent. The season screen builds one button per season, lists
 * episode tiles, and plays an episode through the chosen player or an external one. Preferences
 * are seeded before the screens are built so the screens read them at start. Helpers flatten grids
 * and season buttons into strings, and `season` opens a series as a tap would.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.SeasonActivity;
import com.velnotix.systems.main.SeriesActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.main.dark.DarkSeriesFragment;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Series (light and dark), their seasons and episodes. */
public class SeriesTest extends VodTestBase {

    /**
     * Names are joined with "|" in adapter order, so an empty grid gives "".
     */
    private static String names(GridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            b.append(i > 0 ? "|" : "").append(((SeriesItem) grid.getAdapter().getItem(i)).name);
        return b.toString();
    }

    /**
     * The position comes from the series id, not the name, and an unknown id fails the test.
     */
    private static int position(GridView grid, String seriesId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((SeriesItem) grid.getAdapter().getItem(i)).series_id.equals(seriesId))
                return i;
        }
        throw new AssertionError(seriesId);
    }

    /** Opens a series of the light series screen as a tap does. */
    private static ActivityController<SeasonActivity> season(String seriesId) throws Exception {
        SeriesActivity series = open(openHome("5"), R.id.ID_LL_SERIES, SeriesActivity.class);
        GridView grid = series.findViewById(R.id.ID_GRID_VIEW);
        shadowOf(grid).performItemClick(position(grid, seriesId));
        // The season screen is built from the intent the tap started, which carries the series id.
        ActivityController<SeasonActivity> season = Robolectric.buildActivity(SeasonActivity.class, started(series)).setup();
        // The screen is used only after its progress view is hidden, meaning the seasons have
        // loaded. The extra tick lets the button and tile views be drawn.
        waitUntil(() -> season.get().findViewById(R.id.ID_PROGRESS).getVisibility() != View.VISIBLE);
        tick(50);
        return season;
    }

    private static String seasons(SeasonActivity season) {
        LinearLayout buttons = season.findViewById(R.id.ID_LL_SEASON);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++)
            b.append(i > 0 ? "|" : "").append(((TextView) buttons.getChildAt(i)).getText()).append(buttons.getChildAt(i).isSelected() ? "*" : "");
        return b.toString();
    }

    /** Lets the drawer's slide end, as the frames drawn meanwhile would. */
    private static void slide(DrawerLayout drawer) {
        tick(500);
        // Scrolling is stepped by hand so the drawer reaches its final open or closed state.
        drawer.computeScroll();
        tick(50);
    }

    @Test
    public void seriesShowCategoryCountsSearchAndRefuseAWrongParentalPassword() throws Exception {
        // The seeded values lock series category 21, mark series 2003 as a favourite and set the
        // parental password, before the screen reads them.
        Utils.setSharePreferenceValue(app(), "series_parental", "21");
        Utils.setSharePreferenceValue(app(), "FavoriteSeriesArray", "2003");
        Utils.setSharePreferenceValue(app(), "parental_password", "4321");
        SeriesActivity series = open(openHome("5"), R.id.ID_LL_SERIES, SeriesActivity.class);
        // the remote's menu key opens and closes the category drawer
        DrawerLayout drawer = series.findViewById(R.id.ID_DRAWER_LAYOUT);
        // The same key opens and then closes the drawer at the right edge.
        series.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        series.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        series.findViewById(R.id.ID_IMG_MENU).performClick();
        tick(50);
        ListView menu = series.findViewById(R.id.ID_SERIES_LIST);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // Each row becomes its title and count, with "#" added when its lock icon is visible.
            // Only Comedy Series shows the lock.
            rows.append(i > 0 ? "|" : "").append(text(row, R.id.ID_TEXT_CHANNEL_TITLE)).append(" ").append(text(row, R.id.ID_TEXT_CHANNEL_COUNT))
                    .append(row.findViewById(R.id.ID_IMG_LOCK).getVisibility() == View.VISIBLE ? "#" : "");
        }
        assertEquals("ALL SERIES 3|Favorites 1|Drama Series 2|Comedy Series 1#", rows.toString());

        GridView grid = series.findViewById(R.id.ID_GRID_VIEW);
        assertEquals("Night Shift|Harbour Lights|Office Hours", names(grid));
        // The Favorites row narrows the grid to Night Shift, the seeded favourite.
        shadowOf(menu).performItemClick(1);
        assertEquals("Night Shift", names(grid));
        shadowOf(menu).performItemClick(2);
        EditText search = series.findViewById(R.id.ID_EDIT_SEARCH);
        // Search is case-insensitive and only covers the selected Drama category, so "office"
        // finds nothing even though Office Hours exists.
        search.setText("harbour");
        assertEquals("Harbour Lights", names(grid));
        search.setText("office");
        assertEquals("", names(grid));
        // Clearing the search before switching category keeps the later grid unfiltered.
        search.setText("");

        shadowOf(menu).performItemClick(3);
        // A series in a locked category asks for the PIN before opening.
        shadowOf(grid).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        enterPin(dialog, "1111");
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the dialog open, so the right PIN can be tried on the same dialog.
        assertTrue(dialog.isShowing());
        enterPin(dialog, "4321");
        Intent season = started(series);
        assertEquals(SeasonActivity.class.getName(), season.getComponent().getClassName());
        // The season intent carries the series id and name.
        assertEquals("2002", season.getStringExtra("series_id"));
        assertEquals("Office Hours", season.getStringExtra("series_name"));
    }

    @Test
    public void darkSeriesTabsOpenTheSeason() throws Exception {
        DarkSeriesFragment fragment = tab(darkHome(), 2, DarkSeriesFragment.class);
        TabLayout tabs = fragment.getView().findViewById(R.id.ID_TAB_LAYOUT);
        // Tab 3 reads "Comedy Series 1", the same name and count the light drawer shows.
        assertEquals("Comedy Series 1", tabs.getTabAt(3).getText().toString());
        GridView grid = fragment.getView().findViewById(R.id.ID_GRID_VIEW);
        assertEquals("Night Shift|Harbour Lights|Office Hours", names(grid));
        tabs.getTabAt(3).select();
        assertEquals("Office Hours", names(grid));
        shadowOf(grid).performItemClick(0);
        Intent season = started(fragment.getActivity());
        assertEquals(SeasonActivity.class.getName(), season.getComponent().getClassName());
        assertEquals("2002", season.getStringExtra("series_id"));
    }

    @Test
    public void seasonShowsOneButtonPerSeasonAndPlaysTheChosenEpisode() throws Exception {
        SeasonActivity season = season("2001").get();
        assertEquals("Harbour Lights", text(season, R.id.ID_SERIES_NAME));
        // Series 2001 opens on season 2, which is listed first and selected.
        assertEquals("2*|1", seasons(season));
        RecyclerView episodes = season.findViewById(R.id.ID_EPISODE_VIEW);
        // Tiles are titled "series - SxxEyy - episode".
        assertEquals("Harbour Lights - S02E01 - Return|Harbour Lights - S02E02 - Low Tide", tiles(episodes));
        ((LinearLayout) season.findViewById(R.id.ID_LL_SEASON)).getChildAt(1).performClick();
        tick(50);
        // Tapping the second button moves the selection to season 1 and reloads the tiles.
        assertEquals("2|1*", seasons(season));
        assertEquals("Harbour Lights - S01E01 - Arrival|Harbour Lights - S01E02 - The Storm", tiles(episodes));

        episodes.getChildAt(1).performClick();
        Intent play = started(season);
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(SERVER + "series/demo/demo123/30002.mp4", play.getStringExtra("streamUrl"));
        // The index of the tapped tile goes along as "videoIndex". The static episode list holds
        // that season's two episodes, and the movie list stays empty.
        assertEquals(1, play.getIntExtra("videoIndex", -1));
        assertEquals(2, AppConstants.EPISODE_ITEM_ARRAY_LIST.size());
        assertEquals(0, AppConstants.DEMAND_ITEM_ARRAY_LIST.size());

        season.findViewById(R.id.ID_BTN_REMOVE_FBK).performClick();
        // After the tap the label offers removal, and the series id is stored in preferences.
        assertEquals(season.getString(R.string.remove_from_favorite), text(season, R.id.ID_TEXT_FAVOURITE));
        assertEquals("2001", Utils.getSharePreferenceValue(app(), "FavoriteSeriesArray", ""));
    }

    @Test
    public void longPressOffersExternalPlayersAndTheSeenMarkIsKept() throws Exception {
        ActivityController<SeasonActivity> controller = season("2002");
        SeasonActivity season = controller.get();
        RecyclerView episodes = season.findViewById(R.id.ID_EPISODE_VIEW);
        Utils.setSharePreferenceValue(app(), "is_exo_player", "2");
        // With "is_exo_player" set to "2", a long press plays in `VlcPlayerActivity` while no
        // external player exists.
        episodes.getChildAt(0).performLongClick();
        assertEquals(VlcPlayerActivity.class.getName(), started(season).getComponent().getClassName());

        addExternalPlayer();
        episodes.getChildAt(1).performLongClick();
        // Once an external player is added, a long press shows a popup instead. The popup may
        // appear later, hence the wait.
        waitUntil(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Play with Other Player", menu.getMenu().getItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent external = shadowOf(season).getNextStartedActivity();
        assertEquals("org.example.player", external.getComponent().getPackageName());
        // The external app gets the episode's URL as the intent's data.
        assertEquals(SERVER + "series/demo/demo123/30006.mp4", external.getDataString());

        // A pause and resume redraw the tiles. The "*" now marks the second episode, and its id is
        // stored as seen.
        controller.pause().resume();
        tick(50);
        assertEquals("Office Hours - S01E01 - Monday|Office Hours - S01E02 - Deadline*", tiles(episodes));
        assertEquals("30006", Utils.getSharePreferenceValue(app(), "series_episode_ever_seen", ""));
    }

    @Test
    public void seasonOfAnUnknownSeriesOrAClosedServerShowsNoEpisodes() throws Exception {
        openHome("5");
        Intent unknown = new Intent(app(), SeasonActivity.class).putExtra("series_id", "9999");
        SeasonActivity none = Robolectric.buildActivity(SeasonActivity.class, unknown).setup().get();
        waitUntil(() -> none.findViewById(R.id.ID_PROGRESS).getVisibility() != View.VISIBLE);
        // An unknown series id loads no seasons and makes no buttons.
        assertEquals("", seasons(none));

        Utils.setSharePreferenceValue(app(), "server_url", "http://127.0.0.1:1/");
        SeasonActivity closed = Robolectric.buildActivity(SeasonActivity.class, new Intent(unknown).putExtra("series_id", "2001")).setup().get();
        waitUntil(() -> closed.findViewById(R.id.ID_PROGRESS).getVisibility() != View.VISIBLE);
        // When the server cannot be reached, the screen shows "Response Error!" and builds no
        // season buttons.
        assertEquals("Response Error!", ShadowToast.getTextOfLatestToast());
        assertEquals("", seasons(closed));
    }
}
