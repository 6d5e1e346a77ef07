/*
 * Drives the account and notification screens against the stub server that AppTestBase starts. The
 * account test logs in first, and its expected values come from the static Utils.userInfo that
 * this login fills. The notification test has no login step and waits until the grid's adapter is
 * filled from the server. Dates are compared with a formatter applied to Utils.CurrentTime(), so
 * the checks hold on any day.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velnotix.systems.main.AccountActivity;
import com.velnotix.systems.main.NotificationActivity;
import com.velnotix.systems.main.NotificationDetailActivity;
import com.velnotix.systems.main.SwitchUserActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Account details, and the portal's notifications and their detail screen. */
public class AccountNotificationTest extends AppTestBase {

    /**
     * The cast throws ClassCastException when the id names a view that is not a TextView, which
     * fails the test.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void accountShowsTheSessionAndLogsOut() throws Exception {
        login("trial", "trial123");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Only the shape is checked because the clock changes every minute; "9:05 PM", for
        // example, matches.
        assertTrue(text(account, R.id.ID_TEXT_TIME).matches("\\d{1,2}:\\d\\d [AP]M"));
        assertEquals(new SimpleDateFormat("E, MMM d, yyyy").format(Utils.CurrentTime()), text(account, R.id.ID_TEXT_DATE));
        assertEquals("trial", text(account, R.id.ID_TEXT_USERNAME));
        assertEquals("Active", text(account, R.id.ID_TEXT_STATUS));
        // The expected text is built by the same Utils.convertTime from the exp_date the login
        // stored, so it follows whatever the server returned.
        assertEquals(Utils.convertTime(account, Long.parseLong(Utils.userInfo.exp_date)), text(account, R.id.ID_TEXT_EXPIRATION_DATE));
        assertEquals("1", text(account, R.id.ID_TEXT_IS_TRIAL));
        assertEquals("0", text(account, R.id.ID_TEXT_ACTIVE_CONNECTIONS));
        assertEquals(Utils.convertTime(account, 1704067200L), text(account, R.id.ID_TEXT_CREATED_AT));
        assertEquals("1", text(account, R.id.ID_TEXT_MAX_CONNECTIONS));

        account.findViewById(R.id.ID_TEXT_BACK).performClick();
        assertTrue(account.isFinishing());

        // a loaded catalogue is dropped, so the next account starts without it
        AppConstants.CHANNEL_CATEGORY_LIST.add(new CategoryItem("1", "News", 0, 0, false));
        // A new screen is built so that the logout runs while the category list holds an item.
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.ID_TEXT_LOGOUT).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(SwitchUserActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags: the account list becomes the root of a new task, with no screen
        // behind it to go back to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty());
    }

    @Test
    public void notificationsListThePortalsMessagesAndOpenOne() throws Exception {
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.ID_GRID_VIEW);
        // The messages arrive asynchronously, and waitUntil idles the main looper, where they are
        // delivered, for up to 30 seconds.
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, list.findViewById(R.id.ID_LL_LOADING).getVisibility());
        // Builds row 1, the second message, with no recycled view, so a fresh row is inflated and
        // its texts can be read.
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Maintenance", text(row, R.id.ID_TEXT_TITLE));
        assertEquals("2024-02-11 18:30:00", text(row, R.id.ID_TEXT_UPDATED_TIME));
        assertEquals("The servers will be updated on Sunday night between 02:00 and 03:00.", text(row, R.id.ID_TEXT_CONTENT));

        // The click's intent is passed to the detail screen, which must show the same message as
        // row 1.
        grid.performItemClick(row, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), intent.getComponent().getClassName());
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
        assertEquals("Maintenance", text(detail, R.id.ID_TEXT_TITLE));
        assertEquals("The servers will be updated on Sunday night between 02:00 and 03:00.", text(detail, R.id.ID_TEXT_CONTENT));
        // The detail date is the current day, not the updated time shown in the row.
        assertEquals(new SimpleDateFormat("E, MMM d, yyyy").format(Utils.CurrentTime()), text(detail, R.id.ID_TEXT_DATE));
    }
}
