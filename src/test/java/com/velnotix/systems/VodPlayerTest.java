/*
 * Robolectric tests for the three VOD player activities. Each test reaches the player the same
 * way: it picks a player through the "is_exo_player" preference, opens the first Action movie's
 * detail screen, clicks Play, and builds the player activity from the intent that click started.
 * Between steps, shared preferences carry the seen list, the last played id and the playback
 * position. The tests read these back through pref.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.IjkPlayerActivity;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.main.MoviesActivity;
import com.velnotix.systems.main.VlcPlayerActivity;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The VOD players, opened with "Night Chase", the first of the Action row (1002, then 1001). */
public class VodPlayerTest extends VodTestBase {

    /** Play on the detail screen of the first Action movie, with the player the setting picks. */
    private static Intent playFromDetail(String isExoPlayer) throws Exception {
        // Set before any navigation so that the Play click below launches the player this value
        // selects. The tests pair "2" with VLC, "0" with IJK and "1" with Exo.
        Utils.setSharePreferenceValue(app(), "is_exo_player", isExoPlayer);
        MoviesActivity movies = open(openHome("5"), R.id.ID_LL_MOVIES, MoviesActivity.class);
        // Index 3 is the Action row, and child 0 is its first tile, "Night Chase" (1002).
        row(movies.findViewById(R.id.ID_LL_CONTAINER), 3).getChildAt(0).performClick();
        MovieDetailActivity detail = detail(started(movies));
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        // Returns the started intent without launching it, so each test can build and drive the
        // player's lifecycle itself.
        return started(detail);
    }

    /** Seconds played, read from a "MM:SS / ..." duration text. */
    private static int secondsShown(String duration) {
        // Reads only the first five characters, as two-digit minutes and seconds. For example,
        // "01:05 / 01:51:00" gives 1*60 + 5 = 65.
        return Integer.parseInt(duration.substring(0, 2)) * 60 + Integer.parseInt(duration.substring(3, 5));
    }

    private static String pref(String key) {
        // Unset keys read as "", which is why the waits below can test isEmpty().
        return Utils.getSharePreferenceValue(app(), key, "");
    }

    @Test
    public void vlcPlaysTheMovieStepsThroughTheListAndResumesWhenAsked() throws Exception {
        Intent intent = playFromDetail("2");
        ActivityController<VlcPlayerActivity> controller = Robolectric.buildActivity(VlcPlayerActivity.class, intent).setup();
        VlcPlayerActivity vlc = controller.get();
        // The total length appearing after the slash means the stream has loaded.
        play(() -> text(vlc, R.id.tvDuration).endsWith("/ 01:51:00"));
        assertEquals("Night Chase", text(vlc, R.id.tvTitle));
        // The movie is marked seen as soon as the player opens, before any navigation.
        assertEquals("1002", pref("movie_ever_seen"));

        // Prev on the first movie stays on it, but still records it as the last played movie.
        vlc.findViewById(R.id.btnPrev).performClick();
        play(() -> !pref("last_played_movies_id").isEmpty());
        assertEquals("1002", pref("last_played_movies_id"));
        assertEquals("Night Chase", text(vlc, R.id.tvTitle));
        vlc.findViewById(R.id.btnNext).performClick();
        play(() -> text(vlc, R.id.tvTitle).equals("Fast Harbour"));
        // Seen ids are appended in play order and joined by commas.
        assertEquals("1002,1001", pref("movie_ever_seen"));
        vlc.findViewById(R.id.btnNext).performClick();
        // Next from the last movie wraps around to the first.
        play(() -> text(vlc, R.id.tvTitle).equals("Night Chase"));

        play(() -> secondsShown(text(vlc, R.id.tvDuration)) >= 3);
        tick(70000); // past 1% of the length: the seek bar moves
        // the remote's pause key stops the time
        vlc.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        String paused = text(vlc, R.id.tvDuration);
        tick(3000);
        assertEquals(paused, text(vlc, R.id.tvDuration));
        // The saved Bundle is reused below to rebuild the activity as after a configuration
        // change.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        assertEquals("1002", pref("last_played_movies_id"));
        long saved = Long.parseLong(pref("last_playback_position"));
        // The saved position is in milliseconds, so it shows at least two seconds were played.
        assertTrue(saved >= 2000);

        // brought back with its saved state (the seek bar's too), as after turning
        ActivityController<VlcPlayerActivity> asking = Robolectric.buildActivity(VlcPlayerActivity.class, intent).setup(state);
        VlcPlayerActivity again = asking.get();
        Dialog resume = ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.play_continue), ((TextView) resume.findViewById(R.id.tvDescription)).getText().toString());
        // leaving and coming back while the question is open, before any player exists
        asking.pause().stop().restart().start().resume();
        resume.findViewById(R.id.ID_BUTTON_OK).performClick();
        play(() -> text(again, R.id.tvDuration).endsWith("/ 01:51:00"));
        // Divides by 1000 because the duration text counts seconds and the preference holds
        // milliseconds.
        assertTrue(secondsShown(text(again, R.id.tvDuration)) >= saved / 1000);
    }

    @Test
    public void ijkStartsFromTheBeginningWhenAskedAndStopsOnAnUnreadableStream() throws Exception {
        Intent intent = playFromDetail("0");
        Utils.setSharePreferenceValue(app(), "last_played_movies_id", "1002");
        // 600000 ms (ten minutes) for movie 1002 makes the player ask whether to resume.
        Utils.setSharePreferenceValue(app(), "last_playback_position", "600000");
        IjkPlayerActivity ijk = Robolectric.buildActivity(IjkPlayerActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.ID_BUTTON_CANCEL).performClick();
        play(() -> text(ijk, R.id.ID_TV_DURATION).endsWith("/ 01:51:00"));
        // After Cancel, playback starts near zero instead of the ten-minute mark.
        assertTrue(secondsShown(text(ijk, R.id.ID_TV_DURATION)) < 60);
        ijk.findViewById(R.id.ID_BTN_AUDIO_TRACK).performClick();
        ijk.findViewById(R.id.ID_BTN_CLOSED_CAPTION).performClick();
        // Neither track button is expected to open a popup menu in this state.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        // Port 1 on loopback serves nothing, so the stream cannot be read.
        Intent closed = new Intent(intent).putExtra("streamUrl", "http://127.0.0.1:1/movie/demo/demo123/1002.mkv");
        IjkPlayerActivity failing = Robolectric.buildActivity(IjkPlayerActivity.class, closed).setup().get();
        play(() -> failing.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Playback never got a length, so the duration text stays empty once the spinner hides.
        assertEquals("", text(failing, R.id.ID_TV_DURATION));
    }

    @Test
    public void exoGetsTheMovieUrlKeepsTheSeenMarkAndRetriesAfterASourceError() throws Exception {
        Intent intent = playFromDetail("1");
        ActivityController<ExoPlayerActivity> controller = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        ExoPlayerActivity exo = controller.get();
        PlayerView view = exo.findViewById(R.id.ID_PLAYER_VIEW);
        Player player = view.getPlayer();
        // A one-element array lets the anonymous listener change a count that the lambdas below
        // capture.
        int[] errors = new int[1];
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors[0]++;
            }
        });
        assertEquals(SERVER + "movie/demo/demo123/1002.mkv", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Night Chase", text(exo, R.id.ID_TV_TITLE));
        assertEquals("1002", pref("movie_ever_seen"));

        // The first source error appears. The second error after the progress indicator hides
        // shows the activity tried the same source again.
        play(() -> errors[0] == 1);
        waitUntil(() -> exo.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        play(() -> errors[0] == 2);

        exo.findViewById(R.id.ID_BTN_PREV).performClick();
        assertEquals("Night Chase", text(exo, R.id.ID_TV_TITLE));
        // Next loads the second movie's own URL, which has a different file extension.
        exo.findViewById(R.id.ID_BTN_NEXT).performClick();
        assertEquals(SERVER + "movie/demo/demo123/1001.mp4", view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        exo.findViewById(R.id.ID_BTN_NEXT).performClick();
        assertEquals("Night Chase", text(exo, R.id.ID_TV_TITLE));

        controller.pause().stop();
        assertEquals("1002", pref("last_played_movies_id"));
        // Overwrites the position saved on stop with an exact value, so the resume check can
        // compare equality.
        Utils.setSharePreferenceValue(app(), "last_playback_position", "60000");
        ExoPlayerActivity again = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.ID_BUTTON_OK).performClick();
        // OK on the resume dialog seeks the new player to exactly the stored 60000 ms.
        assertEquals(60000, ((PlayerView) again.findViewById(R.id.ID_PLAYER_VIEW)).getPlayer().getCurrentPosition());
    }
}
