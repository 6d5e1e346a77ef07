/*
 * Tests the movie screens of the light and dark skins, and the movie detail, against the test
 * server's catalogue, using VodTestBase's helpers to open screens and read rows and tiles. Each
 * test sets state through shared preferences (favourites, seen movies, parental lock, player
 * choice) before opening a screen. Results are read back from views, started intents, dialogs,
 * toasts and the same preferences. In the light screen, the container alternates a title row and a
 * tile row for each category, which rowTitles walks. The detail tests reach MovieDetailActivity
 * from a tile click or a hand-built intent, then press its play, trailer and favourite buttons.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.IjkPlayerActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.main.MoviesActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.main.YoutubeActivity;
import com.velnotix.systems.main.dark.DarkMovieFragment;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Movies (light and dark) and the movie detail. */
public class MoviesTest extends VodTestBase {

    /** The row titles of the light movies screen, "#" after those with the lock shown. */
    private static String rowTitles(LinearLayout rows) {
        // Title rows sit at even indices with their tile row after them, so stepping by 2 reads
        // titles only. Child 0 holds the text, and the view tagged "ImgLock" is the lock. Example:
        // a locked Action between two open rows gives "Recently Added|Action#|Drama".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            LinearLayout title = (LinearLayout) rows.getChildAt(i);
            b.append(i > 0 ? "|" : "").append(((TextView) title.getChildAt(0)).getText())
                    .append(title.findViewWithTag("ImgLock").getVisibility() == View.VISIBLE ? "#" : "");
        }
        return b.toString();
    }

    private static MovieDetailActivity detailOf(String vodId, String name) {
        // The detail reads the movie from "vod_id". When the server knows no such id, it displays
        // the "vod_name" extra instead.
        return detail(new Intent(app(), MovieDetailActivity.class).putExtra("vod_id", vodId).putExtra("vod_name", name));
    }

    @Test
    public void moviesShowFavouritesCategoriesSeenMarksAndSearch() throws Exception {
        // Preference values are movie ids: 1003 becomes a favourite and 1002 is marked seen.
        Utils.setSharePreferenceValue(app(), "FavoriteMoiveArray", "1003");
        Utils.setSharePreferenceValue(app(), "movie_ever_seen", "1002");
        MoviesActivity movies = open(openHome("5"), R.id.ID_LL_MOVIES, MoviesActivity.class);
        LinearLayout rows = movies.findViewById(R.id.ID_LL_CONTAINER);
        // Favorites comes first when a favourite is stored. It is absent in the tests below that
        // store none.
        assertEquals("Favorites|Recently Added|Action|Drama", rowTitles(rows));
        // Tile rows sit at odd indices: 1 for favourites, 3 for recently added, 5 for Action.
        assertEquals("Quiet Valley", tiles(row(rows, 1)));
        assertEquals("Letters Home", tiles(row(rows, 3))); // the only one added in the last 30 days
        // The star follows Night Chase, which is movie 1002, the id stored as seen.
        assertEquals("Night Chase*|Fast Harbour", tiles(row(rows, 5)));

        EditText search = movies.findViewById(R.id.ID_EDIT_SEARCH);
        // The search ignores case, so "CHASE" leaves only the Action row, holding Night Chase.
        search.setText("CHASE");
        tick(50);
        assertEquals("Action", rowTitles(rows));
        assertEquals("Night Chase*", tiles(row(rows, 1)));
        // Text with no match removes every row, and an empty query brings all four back.
        search.setText("no such film");
        assertEquals(0, rows.getChildCount());
        search.setText("");
        assertEquals("Favorites|Recently Added|Action|Drama", rowTitles(rows));
    }

    @Test
    public void moviesLoadedAfterAFreshStartShowTheirRows() throws Exception {
        MainActivity home = openHome("5");
        // Clearing the cached categories makes the screen load them again, with the loading view
        // shown until it is done.
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        MoviesActivity movies = open(home, R.id.ID_LL_MOVIES, MoviesActivity.class);
        waitUntil(() -> movies.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        // No favourite is stored here, so there is no Favorites row.
        assertEquals("Recently Added|Action|Drama", rowTitles(movies.findViewById(R.id.ID_LL_CONTAINER)));
    }

    @Test
    public void lockedCategoryAsksTheParentalPasswordOnce() throws Exception {
        // With level "10" and password "1234" stored, the Action row shows the lock.
        Utils.setSharePreferenceValue(app(), "movie_parental", "10");
        Utils.setSharePreferenceValue(app(), "parental_password", "1234");
        MoviesActivity movies = open(openHome("5"), R.id.ID_LL_MOVIES, MoviesActivity.class);
        LinearLayout rows = movies.findViewById(R.id.ID_LL_CONTAINER);
        assertEquals("Recently Added|Action#|Drama", rowTitles(rows));

        // Tile 1 of the Action row is Fast Harbour, id 1001.
        row(rows, 3).getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong PIN shows a toast and keeps the dialog open; the right PIN opens the detail.
        enterPin(dialog, "0000");
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        enterPin(dialog, "1234");
        assertEquals("1001", started(movies).getStringExtra("vod_id"));

        // A second tile in the locked row opens at once: the latest dialog is still the first one,
        // so the password is asked only once on this screen.
        row(rows, 3).getChildAt(0).performClick();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("1002", started(movies).getStringExtra("vod_id"));
    }

    @Test
    public void darkMoviesShowTabsGridSearchAndTheLockOnItsOwnTab() throws Exception {
        // With "11" stored, the lock moves to Drama.
        Utils.setSharePreferenceValue(app(), "movie_parental", "11");
        DarkMovieFragment fragment = tab(darkHome(), 1, DarkMovieFragment.class);
        TabLayout tabs = fragment.getView().findViewById(R.id.ID_TAB_LAYOUT);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            labels.append(i > 0 ? "|" : "").append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).getIcon() != null ? "#" : "");
        assertEquals("All 4|Favorites 0|Recently Added 1|Action 2|Drama 2#", labels.toString());

        GridView grid = fragment.getView().findViewById(R.id.ID_GRID_VIEW);
        // All shows 4 movies; selecting Action shows 2.
        assertEquals(4, grid.getAdapter().getCount());
        tabs.getTabAt(3).select();
        assertEquals(2, grid.getAdapter().getCount());
        EditText search = fragment.getView().findViewById(R.id.ID_EDIT_SEARCH);
        // The search narrows the grid: "valley" leaves one movie, and unmatched text leaves none.
        search.setText("valley");
        assertEquals(1, grid.getAdapter().getCount());
        search.setText("no such film");
        assertEquals(0, grid.getAdapter().getCount());

        tabs.getTabAt(4).select();
        // A movie in the locked tab opens the password dialog instead of the detail.
        shadowOf(grid).performItemClick(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void detailShowsTheMoviePlaysItTrailerAndKeepsTheFavourite() throws Exception {
        MoviesActivity movies = open(openHome("5"), R.id.ID_LL_MOVIES, MoviesActivity.class);
        // Tile 0 of the Action row is Night Chase, id 1002.
        row(movies.findViewById(R.id.ID_LL_CONTAINER), 3).getChildAt(0).performClick();
        MovieDetailActivity detail = detail(started(movies));
        assertEquals("Night Chase", text(detail, R.id.ID_MOVIE_NAME));
        assertEquals("L. Stone", text(detail, R.id.ID_TEXT_DIRECTOR));
        assertEquals("01:51:00", text(detail, R.id.ID_TEXT_DURATION));
        assertEquals("Two detectives follow a trail through the city at night.", text(detail, R.id.ID_TEXT_MOVIE_DESCRIPTION));
        // The rating is compared with a 0.01 tolerance.
        assertEquals(3.2f, ((RatingBar) detail.findViewById(R.id.ID_RATING)).getRating(), 0.01f);

        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        Intent play = started(detail);
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The stream URL is the server, then "movie", the username and password, then the id with
        // its container extension. The subtitle comes from files/movie, and videoIndex is 0.
        assertEquals(SERVER + "movie/demo/demo123/1002.mkv", play.getStringExtra("streamUrl"));
        assertEquals(SERVER + "files/movie/1002.srt", play.getStringExtra("subTitleUrl"));
        assertEquals(0, play.getIntExtra("videoIndex", -1));
        // "is_exo_player" picks the player: ExoPlayer as first set up here, "0" IjkPlayer, "2"
        // VLC.
        Utils.setSharePreferenceValue(app(), "is_exo_player", "0");
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        assertEquals(IjkPlayerActivity.class.getName(), started(detail).getComponent().getClassName());
        Utils.setSharePreferenceValue(app(), "is_exo_player", "2");
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        assertEquals(VlcPlayerActivity.class.getName(), started(detail).getComponent().getClassName());

        detail.findViewById(R.id.ID_BTN_WATCH_TRAILER).performClick();
        // The trailer button opens YoutubeActivity.
        assertEquals(YoutubeActivity.class.getName(), started(detail).getComponent().getClassName());

        detail.findViewById(R.id.ID_BTN_ADD_TO_FAVORITE).performClick();
        // The favourite button toggles. The first click stores "1002" and shows the remove label;
        // the second clears the preference and shows the add label again.
        assertEquals(detail.getString(R.string.remove_from_favorite), text(detail, R.id.ID_BTN_ADD_TO_FAVORITE));
        assertEquals("1002", Utils.getSharePreferenceValue(app(), "FavoriteMoiveArray", ""));
        detail.findViewById(R.id.ID_BTN_ADD_TO_FAVORITE).performClick();
        assertEquals(detail.getString(R.string.add_to_favorite), text(detail, R.id.ID_BTN_ADD_TO_FAVORITE));
        assertEquals("", Utils.getSharePreferenceValue(app(), "FavoriteMoiveArray", ""));
    }

    @Test
    public void detailOfAnUnknownMovieOrAClosedServer() throws Exception {
        openHome("5");
        MovieDetailActivity unknown = detailOf("9999", "Ghost");
        assertEquals("Ghost", text(unknown, R.id.ID_MOVIE_NAME));
        // For an id the server does not know, the name comes from the "vod_name" extra and the
        // director shows N_A.
        assertEquals(unknown.getString(R.string.N_A), text(unknown, R.id.ID_TEXT_DIRECTOR));

        Utils.setSharePreferenceValue(app(), "server_url", "http://127.0.0.1:1/");
        MovieDetailActivity closed = detailOf("1001", "Fast Harbour");
        // With server_url on local port 1, the detail shows the server_error toast and leaves the
        // name empty.
        assertEquals(closed.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(closed, R.id.ID_MOVIE_NAME));
    }

    @Test
    public void externalPlayerGetsTheMovieAndMarksItSeen() throws Exception {
        openHome("5");
        // Once an external player has been added through VodTestBase, Play asks which player to
        // use through a PopupMenu.
        addExternalPlayer();
        MovieDetailActivity detail = detailOf("1003", "Quiet Valley");
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Play with Built-in Player", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("Play with Other Player", menu.getMenu().getItem(1).getTitle().toString());

        // Choosing the other player sends ACTION_VIEW with the stream URL to package
        // org.example.player and records 1003 in movie_ever_seen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent external = shadowOf(detail).getNextStartedActivity();
        assertEquals("org.example.player", external.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(SERVER + "movie/demo/demo123/1003.mp4", external.getDataString());
        assertEquals("1003", Utils.getSharePreferenceValue(app(), "movie_ever_seen", ""));

        // The built-in choice opens ExoPlayerActivity, just as without an external player.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(ExoPlayerActivity.class.getName(), started(detail).getComponent().getClassName());
    }
}
