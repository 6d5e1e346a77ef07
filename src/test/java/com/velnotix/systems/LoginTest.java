/*
 * Tests the splash screen's login under Robolectric: a good account, refused and expired accounts,
 * an unreachable server, and the two kinds of intro that play before home. loginStep fills the
 * splash's code, user and password fields and sets server_url and the intro URL. It then calls the
 * private autoLogin through reflection and polls until the splash has either started an activity
 * or written an error. Outcomes are read from the started intent, the error TextView, dialogs and
 * the preferences a good login writes. The intro tests build the started player activity from that
 * intent and move the main looper's clock to see when it leaves for home.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.PlaybackException;
import androidx.media3.ui.PlayerView;

import com.velnotix.systems.main.ExoPlayerActivity;
import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.YoutubeActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The splash's login step after the security check, and the intro video. */
public class LoginTest extends AppTestBase {

    /**
     * The splash's login step as AppTestBase.login runs it, with the given server_url and intro;
     * returns the splash once it has started a screen or shown an error.
     */
    private static LeanbackSplashActivity loginStep(String user, String pass, String serverUrl, String intro) throws Exception {
        // Written before the splash is built, so its setup already sees the value.
        Utils.setSharePreferenceValue(app(), "is_first_start_up", "false");
        LeanbackSplashActivity splash = Robolectric.buildActivity(LeanbackSplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.ID_TEXT_CODE)).setText("12345");
        ((EditText) splash.findViewById(R.id.ID_TEXT_USERNAME)).setText(user);
        ((EditText) splash.findViewById(R.id.ID_TEXT_PASSWORD)).setText(pass);
        // The licence step is passed for the same user and password that were typed.
        behindLicence(app(), user, pass);
        Utils.setSharePreferenceValue(app(), "server_url", serverUrl);
        Utils.securityInfo.introYoutubeUrl = intro;
        // autoLogin is private, so it is looked up and opened through reflection; invoke runs it
        // on the test thread.
        Method autoLogin = LeanbackSplashActivity.class.getDeclaredMethod("autoLogin");
        autoLogin.setAccessible(true);
        autoLogin.invoke(splash);
        TextView error = splash.findViewById(R.id.ID_TEXT_ERROR);
        // Either outcome ends the wait, and the caller tells them apart. peekNextStartedActivity
        // leaves the intent in place so the caller can still take it.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || error.getText().length() > 0);
        return splash;
    }

    /**
     * Returns the splash's current error text, which is empty when no error was shown.
     */
    private static String error(LeanbackSplashActivity splash) {
        return ((TextView) splash.findViewById(R.id.ID_TEXT_ERROR)).getText().toString();
    }

    @Test
    public void goodAccountStoresSessionAndOpensHomeOfSkin() throws Exception {
        // login comes from AppTestBase and returns the intent of the screen opened after login.
        Intent home = login("demo", "demo123");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // With both flags, home starts a new task and clears the old one, so Back cannot return to
        // the splash.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        // After login, the user and server info sit in Utils' static fields, and the credentials
        // and server URL are stored in preferences.
        assertEquals("demo", Utils.userInfo.username);
        assertEquals("Active", Utils.userInfo.status);
        assertEquals("http", Utils.serverInfo.server_protocol);
        assertEquals("demo", Utils.getSharePreferenceValue(app(), "username", ""));
        assertEquals("demo123", Utils.getSharePreferenceValue(app(), "password", ""));
        assertEquals(SERVER, Utils.getSharePreferenceValue(app(), "server_url", ""));

        // the dark skin's home; the same account again is not saved twice
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        // Skin index "4" makes MainDarkActivity the home screen.
        assertEquals(MainDarkActivity.class.getName(), login("demo", "demo123").getComponent().getClassName());
        // Logging in twice with the same username still leaves one entry.
        assertEquals(1, AppConstants.OPTIMIZED_USER_INFOS_LIST.size());
        String saved = Utils.getSharePreferenceValue(app(), "optimized_user_infos", "");
        // The saved preference is JSON text holding the username, the code "12345" typed on the
        // splash and the server URL. On failure, the whole text is shown as the message.
        assertTrue(saved, saved.contains("\"username\":\"demo\"") && saved.contains("\"code\":\"12345\"")
                && saved.contains("\"serverUrl\":\"" + SERVER + "\""));
    }

    @Test
    public void refusedAccountsAndUnreachableServer() throws Exception {
        // A wrong password shows the auth error, keeps the login form visible and starts nothing.
        LeanbackSplashActivity splash = loginStep("demo", "wrong", SERVER, "");
        assertEquals(splash.getString(R.string.user_auth_error), error(splash));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ID_LL_LOGIN).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // An expired account shows the same text twice: in the error view and in an AlertDialog.
        splash = loginStep("expired", "expired123", SERVER, "");
        assertEquals(splash.getString(R.string.user_expired), error(splash));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(splash.getString(R.string.user_expired), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        int closedPort;
        // Takes a free port and closes it, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        splash = loginStep("demo", "demo123", "http://127.0.0.1:" + closedPort + "/", "");
        assertEquals(splash.getString(R.string.server_error), error(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A failed login saves no account.
        assertEquals("", Utils.getSharePreferenceValue(app(), "optimized_user_infos", ""));
    }

    @Test
    public void youtubeIntroPlaysThenGoesHome() throws Exception {
        // Skin index "1" still leads to MainActivity once the intro ends.
        Utils.setSharePreferenceValue(app(), "current_skin_index", "1");
        LeanbackSplashActivity splash = loginStep("demo", "demo123", SERVER, "https://www.youtube.com/watch?v=intro01");
        Intent intro = shadowOf(splash).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), intro.getComponent().getClassName());
        // Only the video id after "v=" is passed to YoutubeActivity as streamUrl.
        assertEquals("intro01", intro.getStringExtra("streamUrl"));

        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, intro).setup().get();
        // At 2900 ms the player has not left yet. 200 ms later (3100 ms) it has started
        // MainActivity, so the switch to home falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(player).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An mp4 intro plays in ExoPlayerActivity (media3) from the local server, whose file is no real
     * video: the player reports an error, the code hides the spinner and keeps retrying, and Back
     * takes the user home (the end of the intro is never reached).
     */
    @Test
    public void mp4IntroThatFailsGoesHomeOnBack() throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", "5");
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network through the ConnectivityManager the app gets from its
        // context.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LeanbackSplashActivity splash = loginStep("demo", "demo123", SERVER, SERVER + "files/movie/1001.mp4");
        Intent intro = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), intro.getComponent().getClassName());
        // A URL that is not from YouTube is passed whole as streamUrl.
        assertEquals(SERVER + "files/movie/1001.mp4", intro.getStringExtra("streamUrl"));

        ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, intro).setup().get();
        PlayerView view = player.findViewById(R.id.ID_PLAYER_VIEW);
        // the player's thread runs on the device clock, moved here in steps (4 s, short of the 5 s retry)
        for (int i = 0; i < 400 && view.getPlayer().getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Each step also sleeps 10 ms of real time, giving the player's thread time to load
            // between clock moves. The loop stops as soon as an error is reported.
            Thread.sleep(10);
        }
        // it reached the local server and could not read the body as a video
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, view.getPlayer().getPlayerError().errorCode);
        // After the error, the progress view goes GONE while the player view stays visible, and no
        // other screen has started yet.
        waitUntil(() -> player.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(shadowOf(player).getNextStartedActivity());

        // Back is the only way out here, and it opens MainActivity.
        player.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
