/*
 * Drives the channel-list live screen through each value of the "is_exo_player" preference. It
 * checks which player the screen builds, the stream URL that player gets, and how it reacts to
 * refused, malformed or unreachable streams. openHomeLive captures the home's Live TV intent once,
 * and playSportOne then reopens a fresh screen per engine so the stored choice is read anew.
 * advance moves the main looper's clock until a condition holds, and field reaches private player
 * objects by reflection. Every controller goes into screens, so closeScreens can tear it down.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.main.LiveDigitalActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.dark.LivePlayerActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

/** Live playback through the engine "is_exo_player" picks, with the URL and errors each one gets. */
public class EngineTest extends AppTestBase {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set by openHomeLive and reused by every playSportOne call, so it must be captured before the
     * first screen is built.
     */
    private Intent liveIntent;

    @After
    public void closeScreens() {
        // Uses the normal leave order pause, stop, destroy; it runs after every test and also from
        // playSportOne before a new screen opens.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /** Players run on the clock, so it is moved on (in small steps) until the condition holds. */
    private static void advance(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one that already holds costs nothing;
        // after 1001 failed checks (i from 0 to 1000, about 100 seconds of looper time) the wait
        // fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Idling only moves the fake clock; the short real sleep gives player and network
            // threads time to post results for the next idle to run.
            Thread.sleep(10);
        }
    }

    /** A field of a screen or stand-in that the user cannot see but the engine was handed. */
    private static Object field(Object owner, String name) {
        // Starts at the runtime class and climbs superclasses until one declares the field, so
        // inherited private fields are found; the loop ends by returning or by the AssertionError
        // once Object has been tried.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException e) {
                if (c.getSuperclass() == null) throw new AssertionError(e);
            }
        }
    }

    /** Logs in with skin 1 and takes the intent the home's Live TV entry starts. */
    private void openHomeLive() throws Exception {
        MainActivity home = openHome("1");
        home.findViewById(R.id.ID_RL_LIVE_TV).performClick();
        // Only the intent is kept, not a started screen, so each playSportOne can build its own
        // screen from it with a different engine.
        liveIntent = shadowOf(home).getNextStartedActivity();
    }

    /**
     * Closes the screen before (with the engine it was opened with), picks the engine, opens the
     * channel-list screen and plays Sport One (select, then play).
     */
    private LiveDigitalActivity playSportOne(String engine) throws Exception {
        closeScreens();
        screens.clear();
        // The tests pair "0" with the Ijk view, "1" with Exo and "2" with the VLC MediaPlayer.
        Utils.setSharePreferenceValue(app(), "is_exo_player", engine);
        ActivityController<LiveDigitalActivity> controller = Robolectric.buildActivity(LiveDigitalActivity.class, liveIntent).setup();
        screens.add(controller);
        ListView list = controller.get().findViewById(R.id.ID_CHANNEL_LIST);
        // the screen goes on loading after its list fills (guide, then streams): wait for the end
        waitUntil(() -> list.getAdapter().getCount() == 7 && controller.get().findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        // Row 2 is Sport One, whose stream number is 201.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 2, 0);
        return controller.get();
    }

    /**
     * Reads the player attached to the Exo view; the tests only call this on screens opened with
     * engine "1".
     */
    private static Player exo(LiveDigitalActivity live) {
        return ((PlayerView) live.findViewById(R.id.ID_EXO_PLAYER_VIEW)).getPlayer();
    }

    @Test
    public void exoPlaysHlsOrProgressiveByFormatAndRetriesAfterASourceError() throws Exception {
        openHomeLive();
        // With is_hls true the stream is asked for as 201.m3u8; it is set false further down,
        // where the same channel gives 201.ts.
        Utils.setSharePreferenceValue(app(), "is_hls", "true");
        Player hls = exo(playSportOne("1"));
        assertEquals(SERVER + "live/demo/demo123/201.m3u8", hls.getCurrentMediaItem().localConfiguration.uri.toString());
        List<PlaybackException> errors = new ArrayList<>();
        // Registered after the source was set, so the list counts each failure from here on; the
        // retry shows up as a second entry.
        hls.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors.add(error);
            }
        });
        // The stub's body is no playlist: the HLS source reads it as one and finds it malformed.
        advance(() -> errors.size() == 1);
        assertEquals(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED, errors.get(0).errorCode);
        // Five seconds on, the screen prepares the stream again.
        advance(() -> errors.size() == 2);

        Utils.setSharePreferenceValue(app(), "is_hls", "false");
        Player progressive = exo(playSportOne("1"));
        assertEquals(SERVER + "live/demo/demo123/201.ts", progressive.getCurrentMediaItem().localConfiguration.uri.toString());
        // No listener is needed here: the progressive source keeps its failure in getPlayerError,
        // and the stub's body matches no container Exo can read.
        advance(() -> progressive.getPlayerError() != null);
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, progressive.getPlayerError().errorCode);
    }

    @Test
    public void ijkAndVlcOpenTheLiveUrlAndPlay() throws Exception {
        openHomeLive();
        LiveDigitalActivity ijkScreen = playSportOne("0");
        IjkVideoView ijk = ijkScreen.findViewById(R.id.ID_VIDEO_VIEW);
        // Both the view's mMediaPlayer and that player's path are private, so field reads them to
        // see the URL the player was opened with.
        assertEquals(SERVER + "live/demo/demo123/201.ts", field(field(ijk, "mMediaPlayer"), "path"));
        // The loading sign stays up while the player starts and is hidden once it plays.
        assertEquals(View.VISIBLE, ijkScreen.findViewById(R.id.ID_LL_LOADING).getVisibility());
        advance(ijk::isPlaying);
        assertEquals(View.GONE, ijkScreen.findViewById(R.id.ID_LL_LOADING).getVisibility());

        // With VLC the screen itself holds the MediaPlayer; the URL is read from the private uri
        // field of its current media.
        MediaPlayer vlc = (MediaPlayer) field(playSportOne("2"), "mMediaPlayer");
        assertEquals(SERVER + "live/demo/demo123/201.ts", field(vlc.getMedia(), "uri").toString());
        advance(vlc::isPlaying);
    }

    @Test
    public void refusedChannelAndServerDownReachTheRetryAndTheMessages() throws Exception {
        openHomeLive();
        // The stored password goes into the stream path, so the URL becomes
        // live/demo/wrong/201.ts, which the server refuses.
        Utils.setSharePreferenceValue(app(), "password", "wrong");

        LiveDigitalActivity vlcScreen = playSportOne("2");
        assertEquals(SERVER + "live/demo/wrong/201.ts", field(((MediaPlayer) field(vlcScreen, "mMediaPlayer")).getMedia(), "uri").toString());
        advance(() -> "There is no found real media.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, vlcScreen.findViewById(R.id.ID_LL_LOADING).getVisibility());

        // Ijk hides the loading sign on the refusal and opens the stream again five seconds on.
        LiveDigitalActivity ijkScreen = playSportOne("0");
        IjkVideoView ijk = ijkScreen.findViewById(R.id.ID_VIDEO_VIEW);
        // Kept so the retry can be seen as the view swapping in a different player object.
        Object refused = field(ijk, "mMediaPlayer");
        advance(() -> ijkScreen.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        advance(() -> field(ijk, "mMediaPlayer") != refused);

        // Server down with no network: Exo stops with the code's message.
        Utils.setSharePreferenceValue(app(), "password", "demo123");
        Utils.setSharePreferenceValue(app(), "server_url", "http://127.0.0.1:9/");
        // Removing the active network info makes the screen find no connection when the stream
        // fails.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LiveDigitalActivity exoScreen = playSportOne("1");
        assertEquals("http://127.0.0.1:9/live/demo/demo123/201.ts", exo(exoScreen).getCurrentMediaItem().localConfiguration.uri.toString());
        advance(() -> "Network Connection Error".equals(ShadowToast.getTextOfLatestToast()));
        // On this failure the Exo view is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, exoScreen.findViewById(R.id.ID_EXO_PLAYER_VIEW).getVisibility());
    }

    @Test
    public void darkVlcPlayerRetriesARefusedChannelThreeTimes() throws Exception {
        // Skin 4 brings up the dark home, and engine "2" gives its player screen a VLC
        // MediaPlayer.
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        Utils.setSharePreferenceValue(app(), "is_exo_player", "2");
        ActivityController<MainDarkActivity> home = Robolectric.buildActivity(MainDarkActivity.class, login("demo", "demo123")).setup();
        screens.add(home);
        // Waits for the guide view and all seven channels, with more than one programme on the
        // first, before anything is pressed.
        waitUntil(() -> home.get().findViewById(R.id.ID_LIVE_GUIDE) != null && AppConstants.EPG_FILTERED_DATA.size() == 7
                && AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.size() > 1);
        // Changed after login, so the session stays valid but the player's stream URL carries the
        // wrong password.
        Utils.setSharePreferenceValue(app(), "password", "wrong");
        View guide = home.get().findViewById(R.id.ID_LIVE_GUIDE);
        guide.requestFocus();
        // A single key-up of DPAD_CENTER on the focused guide starts the player screen, whose
        // intent is taken next.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent play = shadowOf(home.get()).getNextStartedActivity();
        ActivityController<LivePlayerActivity> player = Robolectric.buildActivity(LivePlayerActivity.class, play).setup();
        screens.add(player);
        MediaPlayer vlc = (MediaPlayer) field(player.get(), "mMediaPlayer");
        assertEquals(SERVER + "live/demo/wrong/101.ts", field(vlc.getMedia(), "uri").toString());
        // Each retry hands the player a new media ten seconds after the error; after three it gives up.
        List<Object> opened = new ArrayList<>();
        // 45 one-second steps cover the first media and three retries, each ten seconds after an
        // error; a media object is recorded once however many seconds it stays current.
        for (int second = 0; second < 45; second++) {
            if (!opened.contains(vlc.getMedia())) opened.add(vlc.getMedia());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // 4 is the first media plus three retries, with no fourth retry within the 45 seconds.
        assertEquals(4, opened.size());
        assertFalse(vlc.isPlaying());
    }
}
