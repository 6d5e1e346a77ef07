/*
 * Robolectric tests of how a movie's Play button picks a player. The choice saved in player
 * settings decides which built-in player activity starts, and external players change Play into a
 * menu. `movie` opens a loaded detail screen, `play` taps Play and returns the intent started,
 * `choosePlayer` saves or abandons a choice in player settings, and `install` registers a fake app
 * with the package manager. External players are picked from the apps the package manager returns,
 * saved by name in shared preferences when their screen pauses, and kept in `AppConstants`, so the
 * order of screens and lifecycle calls matters.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnotix.systems.main.AddExternalPlayerActivity;
import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.IjkPlayerActivity;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.main.settings.PlayerSettingsActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Player choice and external players, as a movie's Play button uses them. */
public class PlayerChoiceTest extends AppTestBase {
    /**
     * The stream URL expected for vod 1001 is built from the server and the demo login.
     */
    private static final String MOVIE_URL = SERVER + "movie/demo/demo123/1001.mp4";

    private static MovieDetailActivity movie() {
        Intent intent = new Intent(app(), MovieDetailActivity.class).putExtra("vod_id", "1001").putExtra("vod_name", "Movie");
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        // A filled-in movie name marks that the details have loaded, which Play needs before it
        // can build a stream URL.
        waitUntil(() -> ((TextView) detail.findViewById(R.id.ID_MOVIE_NAME)).getText().length() > 0);
        return detail;
    }

    private static Intent play(MovieDetailActivity detail) {
        // Old started intents are drained first, so the result comes from this click alone. It is
        // null when the click starts nothing, as when a player menu is shown instead.
        while (shadowOf(detail).getNextStartedActivity() != null)
            continue;
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    private static void choosePlayer(SettingsActivity settings, int row, boolean save) {
        PlayerSettingsActivity players = SettingsTest.open(settings, R.id.ID_RL_PLAYER_SETTINGS, PlayerSettingsActivity.class);
        players.findViewById(row).performClick();
        // Save and Back both finish the screen; only Save is meant to store the choice.
        players.findViewById(save ? R.id.ID_TEXT_SAVE : R.id.ID_TEXT_BACK).performClick();
        assertTrue(players.isFinishing());
    }

    /** Plays the part of a video player app installed on the device. */
    private static void install(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".PlayActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        // Two matching entries are registered, one for viewing video and one for the app's
        // launcher. Queries for either kind of intent then return this app.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, info);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
    }

    @Test
    public void playerChoicePicksTheMoviesPlayer() throws Exception {
        login("demo", "demo123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MovieDetailActivity detail = movie();
        // With no choice saved yet, Play opens `ExoPlayerActivity` and passes the URL in
        // "streamUrl".
        Intent exo = play(detail);
        assertEquals(ExoPlayerActivity.class.getName(), exo.getComponent().getClassName());
        assertEquals(MOVIE_URL, exo.getStringExtra("streamUrl"));
        // Row 1 leads to `IjkPlayerActivity` and row 3 to `VlcPlayerActivity`, each checked
        // through a fresh Play.
        choosePlayer(settings, R.id.ID_LL_PLAYER_1, true);
        assertEquals(IjkPlayerActivity.class.getName(), play(detail).getComponent().getClassName());
        choosePlayer(settings, R.id.ID_LL_PLAYER_3, true);
        assertEquals(VlcPlayerActivity.class.getName(), play(detail).getComponent().getClassName());
        choosePlayer(settings, R.id.ID_LL_PLAYER_2, false);
        // After picking row 2 and leaving with Back, the stored choice reads "2".
        assertEquals("2", Utils.getSharePreferenceValue(app(), "is_exo_player", ""));
    }

    @Test
    public void externalPlayersAreAddedOfferedAtPlayAndRemoved() throws Exception {
        login("demo", "demo123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.ID_RL_EXTERNAL_PLAYER_SETTINGS).performClick();
        ActivityController<AddExternalPlayerActivity> screen = Robolectric.buildActivity(AddExternalPlayerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        AddExternalPlayerActivity external = screen.get();
        // With no video apps installed, the add button shows a message dialog instead of a list.
        external.findViewById(R.id.ID_IMG_ADD_PLAYER).performClick();
        assertEquals(external.getString(R.string.no_external_player),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        install("org.example.vplay", "VPlay");
        install("org.example.mx", "MX");
        external.findViewById(R.id.ID_IMG_ADD_PLAYER).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ListView choices = add.findViewById(R.id.ID_CONTEXT_MENU);
        // Both registered apps are offered, and position 1 is MX, the second one registered.
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1);
        LinearLayout rows = external.findViewById(R.id.ID_LL_MAIN);
        assertEquals(1, rows.getChildCount());
        assertEquals("MX", ((TextView) rows.findViewById(R.id.ID_TEXT_NAME)).getText().toString());
        screen.pause();
        // The chosen player is written to preferences only when the screen pauses, and it is saved
        // by name.
        assertEquals("MX", Utils.getSharePreferenceValue(app(), "added_external_player_list", ""));

        MovieDetailActivity detail = movie();
        // Once an external player exists, Play starts nothing directly and shows a popup with two
        // entries.
        assertEquals(null, play(detail));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        // The second entry launches the external app, passing the movie URL as the intent's data.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent outside = shadowOf(detail).getNextStartedActivity();
        assertEquals("org.example.mx", outside.getComponent().getPackageName());
        assertEquals(MOVIE_URL, outside.getDataString());

        // The external player screen resumes before the long press, which opens a popup whose
        // first entry removes the row.
        screen.resume();
        ((LinearLayout) rows.getChildAt(0)).getChildAt(0).performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(0, rows.getChildCount());
        // Removal clears the in-memory list as well as the row.
        assertTrue(AppConstants.ADDED_EXTERNAL_PLAYER.values.isEmpty());
    }
}
