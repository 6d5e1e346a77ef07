package com.velnotix.systems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.squareup.picasso.PicassoProvider;
import com.velnotix.systems.http.AppController;
import com.velnotix.stubserver.StubServer;
import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the local stub server (on the port the app's settings name) and helps tests wait for it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = "http://127.0.0.1:8089/";

    @BeforeClass
    public static void startServer() throws IOException {
        try {
            StubServer.start(StubServer.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class of this run
        }
    }

    /**
     * What the host does at start (Android creates the providers its manifest names; Robolectric
     * does not), and the session state the program keeps in statics, which outlives a test here.
     */
    @Before
    public void resetSession() throws IOException {
        startServer(); // again: under parallel runs the JVM that held the port may have ended
        Robolectric.setupContentProvider(PicassoProvider.class, "com.velnotix.systems.com.squareup.picasso");
        Utils.bIsFireStick = false;
        Utils.userInfo = null;
        Utils.serverInfo = null;
        Utils.securityInfo = null;
        Utils.bitmapBackground = Utils.bitmapLogo = null;
        Utils.gifBackground = Utils.gifLogo = null;
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.EPG_MAP.clear();
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_FILTERED_DATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.clear();
        AppConstants.REMINDER_TOPIC_ARRAY.clear();
        AppConstants.MOVIE_MAP.clear();
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.SERIES_MAP.clear();
        AppConstants.SERIES_CATEGORY_LIST.clear();
        AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
        AppConstants.RECYCLER_VIDEO_ADAPTER_HASH_MAP.clear();
        for (AppConstants.StringArrayList list : new AppConstants.StringArrayList[]{AppConstants.FAVORITE_CHANNEL,
                AppConstants.FAVORITE_MOVIE, AppConstants.FAVORITE_SERIES, AppConstants.LIVE_PARENTAL,
                AppConstants.MOVIE_PARENTAL, AppConstants.SERIES_PARENTAL, AppConstants.ADDED_EXTERNAL_PLAYER,
                AppConstants.MOVIE_EVER_SEEN, AppConstants.SERIES_EPISODE_EVER_SEEN})
            list.values.clear();
    }

    /** The program's one Volley queue, or null before its first request. */
    protected static RequestQueue requestQueue() throws Exception {
        Field field = AppController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        return (RequestQueue) field.get(AppController.getInstance());
    }

    /** Answers still on their way belong to this test's screens: they must not reach the next test's. */
    @After
    public void cancelRequests() throws Exception {
        RequestQueue queue = requestQueue();
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in through the splash screen's own login step, which runs once the security check has
     * passed (its autoLogin), and waits for the screen the splash then starts. Returns that
     * intent, or null when the login is refused (the splash then shows its error).
     */
    protected static Intent login(String username, String password) throws Exception {
        behindLicence(app(), username, password);
        Utils.setSharePreferenceValue(app(), "is_first_start_up", "false");
        Utils.setSharePreferenceValue(app(), "security_code", "12345");
        LeanbackSplashActivity splash = Robolectric.buildActivity(LeanbackSplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.ID_TEXT_CODE)).setText("12345");
        ((EditText) splash.findViewById(R.id.ID_TEXT_USERNAME)).setText(username);
        ((EditText) splash.findViewById(R.id.ID_TEXT_PASSWORD)).setText(password);
        android.widget.TextView error = splash.findViewById(R.id.ID_TEXT_ERROR);
        waitUntil(() -> error.getText().length() > 0); // the splash's own check answered (it always refuses)
        behindLicence(app(), username, password);
        Method autoLogin = LeanbackSplashActivity.class.getDeclaredMethod("autoLogin");
        autoLogin.setAccessible(true);
        autoLogin.invoke(splash);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || error.getText().length() > 0);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Logs in as demo with the given skin and opens the home screen once its catalogue is loaded. */
    protected static MainActivity openHome(String skin) throws Exception {
        Utils.setSharePreferenceValue(app(), "current_skin_index", skin);
        Intent home = login("demo", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        waitUntil(() -> !AppConstants.SERIES_MAP.isEmpty() && !AppConstants.EPGDATA.isEmpty());
        waitUntil(() -> true);
        return main;
    }

    /** The state a passed security check leaves (the check itself always refuses here). */
    protected static void behindLicence(Context context, String username, String password) {
        Utils.securityInfo = new SecurityInfo();
        Utils.securityInfo.token = "OK";
        Utils.securityInfo.servers = "http://127.0.0.1:8089";
        Utils.securityInfo.introYoutubeUrl = "";
        Utils.securityInfo.logoUrl = "";
        Utils.securityInfo.backgroundUrl = "";
        Utils.setSharePreferenceValue(context, "server_url", SERVER);
        Utils.setSharePreferenceValue(context, "username", username);
        Utils.setSharePreferenceValue(context, "password", password);
    }

    /** Types the password into a parental PIN dialog and presses its button. */
    protected static void enterPin(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.ID_EDIT_PASSWORD)).setText(password);
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
    }

    /** Runs the main looper until the condition holds (answers from the server arrive there). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Leaves a screen, then for 5 seconds lets what it still had on its way arrive and waits for
     * its loading threads (those running code of the named class); returns what any thread threw.
     */
    protected static List<Throwable> crashesAfterLeaving(Runnable leave, String loader) throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            leave.run();
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && crashes.isEmpty(); Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                    if (Arrays.toString(thread.getValue()).contains(loader)) thread.getKey().join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }
}
