package com.velnotix.systems;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velnotix.stubserver.StubServer;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.utils.Utils;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Runs the main looper until the condition holds (answers from the server arrive there). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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
}
