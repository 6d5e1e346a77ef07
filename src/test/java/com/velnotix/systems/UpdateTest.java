/*
 * Checks the update screen against the local server's update info. A newer version is offered, the
 * storage permission is requested, and once it is granted the download is handed to the package
 * installer through a VIEW intent. The second test points the stub server at a temporary data
 * directory through the stubserver.data property and rewrites update.xml to get a same-version
 * reply, an unusable reply and no reply at all. checked builds the screen and waits until the info
 * text is filled, which marks that the check has finished.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.main.settings.UpdateSettingsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Update check and download against the local portal's update info. */
public class UpdateTest extends AppTestBase {
    /**
     * The same array is used to check the request and to build the result passed back to the
     * screen.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static String text(UpdateSettingsActivity update, int id) {
        return ((TextView) update.findViewById(id)).getText().toString();
    }

    private static UpdateSettingsActivity checked() {
        UpdateSettingsActivity update = Robolectric.buildActivity(UpdateSettingsActivity.class).setup().get();
        waitUntil(() -> !text(update, R.id.ID_TEXT_INFO).isEmpty());
        return update;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        login("demo", "demo123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Reaches the update screen the way a user does, through SettingsTest.open from a settings
        // screen built after login.
        UpdateSettingsActivity update = SettingsTest.open(settings, R.id.ID_RL_UPDATE_SETTINGS, UpdateSettingsActivity.class);
        waitUntil(() -> !text(update, R.id.ID_TEXT_INFO).isEmpty());
        assertEquals("Not up to date - Current Version 6.6", text(update, R.id.ID_TEXT_UP_TO_DATE));
        assertEquals(update.getString(R.string.app) + " v6.7 is available", text(update, R.id.ID_TEXT_INFO));

        update.findViewById(R.id.ID_TEXT_BUTTON).performClick();
        assertEquals(STORAGE[0], shadowOf(update).getLastRequestedPermission().requestedPermissions[0]);
        // The denial result is delivered by calling the callback directly; the toast text is the
        // only effect checked.
        update.onRequestPermissionsResult(612, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Write External Storage permission is a must", ShadowToast.getTextOfLatestToast());

        shadowOf((Application) app()).grantPermissions(STORAGE);
        // Drains earlier intents so the wait below sees only what the second press starts.
        while (shadowOf(update).getNextStartedActivity() != null)
            continue;
        update.findViewById(R.id.ID_TEXT_BUTTON).performClick();
        // peek waits without taking the intent; the next line then takes it.
        waitUntil(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through a content URI of the app's provider, and the file written
        // under Download must be 4096 bytes.
        assertEquals("content://com.velnotix.systems.provider/download/update.apk", install.getDataString());
        assertEquals(4096, new File(Environment.getExternalStorageDirectory(), "Download/update.apk").length());
    }

    @Test
    public void sameVersionBrokenInfoOrServerErrorSaySo() throws Exception {
        Path data = Files.createTempDirectory("update");
        // Each step below rewrites or deletes update.xml in this directory to shape the server's
        // reply; the property is cleared in finally.
        System.setProperty("stubserver.data", data.toString());
        try {
            // The same version as the current one, so the screen reports up to date and its button
            // only closes it.
            Files.write(data.resolve("update.xml"), "<update><home><version>6.6</version><URL>x</URL></home></update>".getBytes(StandardCharsets.UTF_8));
            UpdateSettingsActivity update = checked();
            assertEquals("Up to date - Current Version 6.6", text(update, R.id.ID_TEXT_UP_TO_DATE));
            assertEquals(update.getString(R.string.no_version_available), text(update, R.id.ID_TEXT_INFO));
            update.findViewById(R.id.ID_TEXT_BUTTON).performClick();
            assertTrue(update.isFinishing());

            // A version that is not a number and no URL give the warning and response-error texts.
            Files.write(data.resolve("update.xml"), "<update><home><version>new</version></home></update>".getBytes(StandardCharsets.UTF_8));
            update = checked();
            assertEquals(update.getString(R.string.warning) + "|" + update.getString(R.string.response_error),
                    text(update, R.id.ID_TEXT_UP_TO_DATE) + "|" + text(update, R.id.ID_TEXT_INFO));

            // With the file gone the check ends in a server error, and the button offers Back, in
            // upper case.
            Files.delete(data.resolve("update.xml"));
            update = checked();
            assertEquals(update.getString(R.string.server_error), text(update, R.id.ID_TEXT_INFO));
            assertEquals(update.getString(R.string.back).toUpperCase(), text(update, R.id.ID_TEXT_BUTTON));
        } finally {
            System.clearProperty("stubserver.data");
        }
    }
}
