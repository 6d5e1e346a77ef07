/*
 * Covers the saved-accounts list and the add-account form. Two logins give two cards, which sit
 * two to a row inside ID_LL_MAIN; card() turns a flat index into a row and a column. Actions come
 * from a click on a card or from its long-press popup menu. The tests check both the visible cards
 * and the JSON stored under the optimized_user_infos preference.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnotix.systems.main.AddUserActivity;
import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.main.SwitchUserActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The saved accounts (SwitchUserActivity, AddUserActivity). */
public class AccountsTest extends AppTestBase {

    /** Logs in as demo and as trial (each login saves its account) and opens the account list. */
    private static ActivityController<SwitchUserActivity> twoSavedAccounts() throws Exception {
        // The order matters: demo is saved first and becomes card 0, and trial becomes card 1.
        login("demo", "demo123");
        login("trial", "trial123");
        return Robolectric.buildActivity(SwitchUserActivity.class).setup();
    }

    /** The account card at this index of the list (two cards a row). */
    private static View card(SwitchUserActivity screen, int index) {
        // Index 3, for example, is row 1 (3 / 2) and column 1 (3 % 2).
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.ID_LL_MAIN)).getChildAt(index / 2);
        return row.getChildAt(index % 2);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The popup that the long press opened is fetched from the shadow, and its listener is called
     * directly with the item, as a tap on that item would do.
     */
    private static void menu(View card, int item) {
        card.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void listsAccountsAndLogsInWithOne() throws Exception {
        SwitchUserActivity screen = twoSavedAccounts().get();
        assertEquals("demo", text(card(screen, 0), R.id.ID_TEXT_USER_NAME));
        assertEquals("trial", text(card(screen, 1), R.id.ID_TEXT_NAME));
        assertEquals(SERVER, text(card(screen, 1), R.id.ID_TEXT_SERVER_URL));

        // A plain click logs in with that card's account: the splash is restarted as a new,
        // cleared task.
        card(screen, 1).performClick();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(LeanbackSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // the splash starts over with the account's fields, and meets the security check again
        LeanbackSplashActivity splash = Robolectric.buildActivity(LeanbackSplashActivity.class, restart).setup().get();
        assertEquals("trial", text(splash, R.id.ID_TEXT_USERNAME));
        assertEquals("trial123", text(splash, R.id.ID_TEXT_PASSWORD));
        assertEquals("12345", text(splash, R.id.ID_TEXT_CODE));
        TextView error = splash.findViewById(R.id.ID_TEXT_ERROR);
        // The test waits for any error text and then requires exactly the bad-code string, so a
        // different failure is not accepted.
        waitUntil(() -> error.getText().length() > 0);
        assertEquals(splash.getString(R.string.bad_code_error), error.getText().toString());
    }

    @Test
    public void logInFromThePopupMenuDropsThePreviousAccountsCategories() throws Exception {
        // Demo's home fills the static catalogue lists, and the trial login that follows leaves
        // them filled, as the assert below checks.
        openHome("5"); // demo's home loads the category lists
        login("trial", "trial123");
        SwitchUserActivity screen = Robolectric.buildActivity(SwitchUserActivity.class).setup().get();
        assertFalse(AppConstants.MOVIE_CATEGORY_LIST.isEmpty());
        // Card 0 is demo, the account that was logged in before trial.
        menu(card(screen, 0), R.id.ID_MENU_LOGIN);
        assertEquals(LeanbackSplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // the next home finds them empty and loads the new account's
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty() && AppConstants.MOVIE_CATEGORY_LIST.isEmpty()
                && AppConstants.SERIES_CATEGORY_LIST.isEmpty() && AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST.isEmpty());
    }

    @Test
    public void editAndDeleteFromThePopupMenu() throws Exception {
        SwitchUserActivity screen = twoSavedAccounts().get();
        menu(card(screen, 0), R.id.ID_MENU_EDIT);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog opens already filled with the card's saved password.
        assertEquals("demo123", ((EditText) edit.findViewById(R.id.ID_EDIT_PASSWORD)).getText().toString());
        ((EditText) edit.findViewById(R.id.ID_EDIT_NAME)).setText("Living room");
        edit.findViewById(R.id.ID_BTN_SAVE).performClick();
        assertFalse(edit.isShowing());
        assertEquals("Living room", text(card(screen, 0), R.id.ID_TEXT_NAME));
        // Still one row, so the edit replaced the card in place instead of adding a new one.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.ID_LL_MAIN)).getChildCount());
        // The new name is written into the saved JSON as well as onto the card.
        assertTrue(Utils.getSharePreferenceValue(app(), "optimized_user_infos", "").contains("\"name\":\"Living room\""));

        menu(card(screen, 1), R.id.ID_MENU_DELETE);
        String saved = Utils.getSharePreferenceValue(app(), "optimized_user_infos", "");
        // The stored string is the failure message, so a failure prints what remained.
        assertFalse(saved, saved.contains("trial"));
        assertNull(card(screen, 1).getTag()); // the second card's place is empty
        // The remaining card keeps its edited name after the delete.
        assertEquals("Living room", text(card(screen, 0), R.id.ID_TEXT_NAME));
    }

    @Test
    public void addUserRefusesMissingFieldsAndRepeats() throws Exception {
        ActivityController<SwitchUserActivity> list = twoSavedAccounts();
        list.get().findViewById(R.id.ID_IMG_ADD_USER).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused while the form is open, so that the resume call below acts as a
        // return from the form.
        list.pause();
        AddUserActivity form = Robolectric.buildActivity(AddUserActivity.class, open).setup().get();
        String[] fields = {"Kitchen", "demo", "pw", "12345"};
        int[] ids = {R.id.ID_TEXT_NAME, R.id.ID_TEXT_USERNAME, R.id.ID_TEXT_PASSWORD, R.id.ID_TEXT_CODE};
        String[] missing = {"Name is not exist!", "Username is not exist!", "Password is not exist!", "Code is not exist!"};
        // Each pass clicks Add while field i and the fields after it are still empty, expects the
        // toast for field i, and then fills it; this shows the form checks name, username,
        // password and code in that order.
        for (int i = 0; i < ids.length; i++) {
            form.findViewById(R.id.ID_BTN_ADD).performClick();
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
            ((EditText) form.findViewById(ids[i])).setText(fields[i]);
        }
        form.findViewById(R.id.ID_BTN_ADD).performClick();
        // Demo with code 12345 is already saved by the logins, so this pair is refused and the
        // form stays open.
        assertEquals("This Username and Code is already used!", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // the same username with another code is a new account, shown on return to the list
        ((EditText) form.findViewById(R.id.ID_TEXT_CODE)).setText("67890");
        form.findViewById(R.id.ID_BTN_ADD).performClick();
        assertTrue(form.isFinishing());
        // After the resume, the new account is the third card, index 2, which is the first card of
        // the second row.
        list.resume();
        assertEquals("Kitchen", text(card(list.get(), 2), R.id.ID_TEXT_NAME));
        assertTrue(Utils.getSharePreferenceValue(app(), "optimized_user_infos", "").contains("\"code\":\"67890\""));
    }
}
