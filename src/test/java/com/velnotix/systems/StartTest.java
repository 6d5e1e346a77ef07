package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The Fire Stick question of the first start, and the security code check. */
public class StartTest extends AppTestBase {

    /**
     * Each call builds a new splash and runs it from create to resume.
     */
    private static LeanbackSplashActivity start() {
        return Robolectric.buildActivity(LeanbackSplashActivity.class).setup().get();
    }

    /**
     * A missing key reads as "", which equals neither "true" nor "false".
     */
    private static String pref(String key) {
        return Utils.getSharePreferenceValue(app(), key, "");
    }

    @Test
    public void firstStartAsksOnceAndFireStickKeepsSkin5() {
        LeanbackSplashActivity splash = start();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // the back key does not close the question, so the start is not left without an answer
        question.onBackPressed();
        assertTrue(question.isShowing());
        // OK stores "true" and sets skin 5.
        question.findViewById(R.id.ID_BUTTON_OK).performClick();
        assertFalse(question.isShowing());
        assertEquals("true", pref("is_fire_stick"));
        assertEquals("5", pref("current_skin_index"));
        assertTrue(Utils.bIsFireStick);
        // no stored code yet: the check stops at once and shows the login form
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ID_LL_LOGIN).getVisibility());
        assertEquals(splash.getString(R.string.code_empty_error), ((TextView) splash.findViewById(R.id.ID_TEXT_ERROR)).getText().toString());

        // a later start asks nothing, and a Fire Stick is held to skin 5
        Utils.bIsFireStick = false;
        Utils.setSharePreferenceValue(app(), "current_skin_index", "2");
        start();
        // The same dialog object means no new question was created on the second start.
        assertSame(question, ShadowDialog.getLatestDialog());
        assertTrue(Utils.bIsFireStick);
        assertEquals("5", pref("current_skin_index"));
    }

    @Test
    public void cancelStoresNoFireStickAndLeavesTheSkin() {
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.ID_BUTTON_CANCEL).performClick();
        // Cancel stores "false" and leaves the skin alone.
        assertEquals("false", pref("is_fire_stick"));
        assertFalse(Utils.bIsFireStick);
        Utils.setSharePreferenceValue(app(), "current_skin_index", "2");
        // The dialog is taken before the second start, so assertSame shows that start added none.
        Dialog question = ShadowDialog.getLatestDialog();
        start();
        assertSame(question, ShadowDialog.getLatestDialog());
        assertEquals("2", pref("current_skin_index"));
    }

    /** Types a code and an account and presses Login; returns the error the splash then shows. */
    private static String pressLogin(LeanbackSplashActivity splash, String code, String user, String pass) {
        ((EditText) splash.findViewById(R.id.ID_TEXT_CODE)).setText(code);
        ((EditText) splash.findViewById(R.id.ID_TEXT_USERNAME)).setText(user);
        ((EditText) splash.findViewById(R.id.ID_TEXT_PASSWORD)).setText(pass);
        TextView error = splash.findViewById(R.id.ID_TEXT_ERROR);
        splash.findViewById(R.id.ID_BTN_LOGIN).performClick(); // clears the error, or sets its own
        // This waits for text set by this press, not by the one before.
        waitUntil(() -> error.getText().length() > 0);
        return error.getText().toString();
    }

    @Test
    public void securityCodeIsRefused() {
        // With the first start marked done, no question covers the login form.
        Utils.setSharePreferenceValue(app(), "is_first_start_up", "false");
        LeanbackSplashActivity splash = start();
        assertEquals(splash.getString(R.string.code_empty_error), ((TextView) splash.findViewById(R.id.ID_TEXT_ERROR)).getText().toString());
        // A missing password is reported even when a code is given.
        assertEquals(splash.getString(R.string.username_password_empty), pressLogin(splash, "12345", "demo", ""));
        // An empty code is reported even when the account is complete.
        assertEquals(splash.getString(R.string.code_empty_error), pressLogin(splash, "", "demo", "demo123"));
        // With every field filled, the refused code stores nothing and starts no next screen.
        assertEquals(splash.getString(R.string.bad_code_error), pressLogin(splash, "12345", "demo", "demo123"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ID_LL_LOGIN).getVisibility());
        assertNull(Utils.securityInfo);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The portal's address is a resource the test cannot change, so the route to it is cut: the
     * JVM's proxy selector sends the portal's requests to a closed port (the host's network, not
     * the program, changes).
     */
    @Test
    public void portalDownShowsServerError() throws IOException {
        // The port comes from a socket that is closed again at once, so connections to it are
        // refused, unless another process takes it first.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
        ProxySelector host = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only /portal/ paths go to the dead port. Everything else uses the host's
                // selector, so the local server stays reachable.
                return uri.getPath().startsWith("/portal/") ? Collections.singletonList(dead) : host.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Utils.setSharePreferenceValue(app(), "is_first_start_up", "false");
            LeanbackSplashActivity splash = start();
            assertEquals(splash.getString(R.string.server_error), pressLogin(splash, "12345", "demo", "demo123"));
            assertNull(Utils.securityInfo);
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Restored in finally, so later tests in this JVM are not sent to the dead port.
            ProxySelector.setDefault(host);
        }
    }
}
