/*
 * Robolectric tests of parental control: a Settings tap opens a password dialog that either sets a
 * first password or asks for the stored one, and only a correct entry starts the parental screen.
 * That screen's pager shows category lists whose rows toggle locks, plus a password-change page.
 * The helpers chain in that order: `parentalDialog` opens the dialog, `submit` fills any password
 * form, `page` finds a pager page's view, and `positionOf` and `shownLocked` read rows built fresh
 * from a list's adapter. Locks live in `AppConstants` statics and the password in shared
 * preferences, so one test's writes are seen by later steps and may be seen by later tests.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.SeasonActivity;
import com.velnotix.systems.main.SeriesActivity;
import com.velnotix.systems.main.settings.CategoryFragment;
import com.velnotix.systems.main.settings.ParentalSettingsActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.main.settings.UpdatePasswordFragment;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Parental control: the password dialog, category locks, password change, and a lock at work. */
public class ParentalTest extends AppTestBase {

    /** Types into a password dialog (or fragment) and presses its button; returns the toast shown, if any. */
    private static String submit(android.view.View form, String password, String confirm) {
        // Clearing toasts first means a click that shows no toast returns null, not the text of an
        // earlier toast.
        ShadowToast.reset();
        ((EditText) form.findViewById(R.id.ID_EDIT_PASSWORD)).setText(password);
        ((EditText) form.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD)).setText(confirm);
        // The same three ids serve the set, confirm and ask dialogs and the change-password
        // fragment. Each view is looked up and used directly, so a form missing any of them fails
        // here.
        form.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog parentalDialog(SettingsActivity settings) {
        // The dialog is taken as the latest one shown, so this click must be what opens it.
        settings.findViewById(R.id.ID_RL_PARENTAL_CONTROL).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Shows a page of the parental screen and returns the view of its fragment. */
    private static android.view.View page(ParentalSettingsActivity parental, int index) {
        ViewPager pager = parental.findViewById(R.id.ID_VIEW_PAGER);
        pager.setCurrentItem(index);
        waitUntil(() -> true);
        // Pages 0 to 2 are all `CategoryFragment`s, so they are told apart by matching the page
        // title against each fragment's "param1" argument. Page 3 is matched by its type alone.
        String title = pager.getAdapter().getPageTitle(index).toString();
        for (Fragment fragment : parental.getSupportFragmentManager().getFragments()) {
            boolean match = index == 3 ? fragment instanceof UpdatePasswordFragment
                    : fragment instanceof CategoryFragment && title.equals(fragment.getArguments().getString("param1"));
            // Fragments whose view is not yet built are skipped, so a match counts only once the
            // pager has created its page.
            if (match && fragment.getView() != null)
                return fragment.getView();
        }
        throw new AssertionError("no page " + index);
    }

    /** The row the list shows at a position. */
    private static android.view.View row(ListView list, int position) {
        // Passing no recycled view makes the adapter build a new row, so rows are read even when
        // the list has not laid them out.
        return list.getAdapter().getView(position, null, list);
    }

    private static int positionOf(ListView list, String name) {
        // Rows are compared by their title text, and the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) row(list, i).findViewById(R.id.ID_TEXT_CHANNEL_TITLE)).getText().toString().equals(name))
                return i;
        throw new AssertionError("no category " + name);
    }

    private static boolean shownLocked(ListView list, String name) {
        android.view.View lock = row(list, positionOf(list, name)).findViewById(R.id.ID_IMG_LOCK);
        // A row counts as locked only when its lock image's background was created from
        // `R.drawable.lock`; any other drawable reads as unlocked.
        return shadowOf(lock.getBackground()).getCreatedFromResId() == R.drawable.lock;
    }

    /** The locks live in statics that outlive a test here. */
    @Test
    public void lockedSeriesCategoryAsksTheChangedPassword() throws Exception {
        MainActivity home = openHome("5");
        SettingsActivity settings = SettingsTest.open(home, R.id.ID_LL_SETTINGS, SettingsActivity.class);
        Dialog dialog = parentalDialog(settings);
        assertEquals(settings.getString(R.string.set_password), ((TextView) dialog.findViewById(R.id.ID_TEXT_HEADER)).getText());
        // An empty password is refused before the confirmation is compared.
        assertEquals("New password is unset!", submit(dialog.getWindow().getDecorView(), "", ""));
        assertEquals("Please confirm password!", submit(dialog.getWindow().getDecorView(), "1234", "1235"));
        submit(dialog.getWindow().getDecorView(), "1234", "1234");
        // Matching entries close the dialog, and the next line checks that they stored the
        // password.
        assertFalse(dialog.isShowing());
        assertEquals("1234", Utils.getSharePreferenceValue(app(), "parental_password", ""));
        // The parental screen is built from the intent Settings started, so it sees what the
        // dialog put in that intent.
        ParentalSettingsActivity parental = Robolectric.buildActivity(ParentalSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        ListView live = page(parental, 0).findViewById(R.id.ID_LIST_VIEW_CATEGORY);
        assertEquals(3, live.getAdapter().getCount());
        // A click on a category row toggles its lock. Sports is clicked on the live page and Drama
        // Series on the series page.
        live.performItemClick(null, positionOf(live, "Sports"), 0);
        ListView series = page(parental, 2).findViewById(R.id.ID_LIST_VIEW_CATEGORY);
        series.performItemClick(null, positionOf(series, "Drama Series"), 0);
        assertTrue(shownLocked(series, "Drama Series"));
        // Each static holds exactly one id after the two clicks: "2" for the live list and "20"
        // for the series list. The later search in the series grid relies on "20".
        assertEquals("[2]|[20]", AppConstants.LIVE_PARENTAL.values + "|" + AppConstants.SERIES_PARENTAL.values);
        // The change-password page uses the same form ids as the dialog, so `submit` drives it
        // too.
        assertEquals("Password changed!", submit(page(parental, 3), "5678", "5678"));
        assertEquals("5678", Utils.getSharePreferenceValue(app(), "parental_password", ""));

        SeriesActivity seriesScreen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        GridView grid = seriesScreen.findViewById(R.id.ID_GRID_VIEW);
        int locked = 0;
        // The first series in the grid whose category is the locked "20" is the one tapped.
        while (!((SeriesItem) grid.getAdapter().getItem(locked)).category_id.equals("20"))
            locked++;
        grid.performItemClick(null, locked, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The password replaced at the previous step is now refused.
        assertEquals("Password is incorrect!", submit(ask.getWindow().getDecorView(), "1234", ""));
        // Only the password field is checked here, so an empty confirmation still opens the season
        // screen.
        submit(ask.getWindow().getDecorView(), "5678", "");
        assertEquals(SeasonActivity.class.getName(), shadowOf(seriesScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedPasswordMustBeConfirmed() {
        behindLicence(app(), "demo", "demo123");
        // With a password already stored, the dialog switches to confirm mode, and the header
        // checked below shows that.
        Utils.setSharePreferenceValue(app(), "parental_password", "1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog dialog = parentalDialog(settings);
        android.view.View form = dialog.getWindow().getDecorView();
        assertEquals(settings.getString(R.string.confirm_password), ((TextView) form.findViewById(R.id.ID_TEXT_HEADER)).getText());
        // Unequal entries are refused before the password is compared, so the wrong pair on the
        // next line gets a different message.
        assertEquals("Please confirm password!", submit(form, "1234", "4321"));
        assertEquals("Password is incorrect!", submit(form, "9999", "9999"));
        // A wrong password keeps the dialog open so it can be retried.
        assertTrue(dialog.isShowing());
        submit(form, "1234", "1234");
        assertEquals(ParentalSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoriesComeFromTheServerWithStoredLocksOrShowItsError() {
        behindLicence(app(), "demo", "demo123");
        // The movie lock set is seeded before the screen is built, so the Drama row should come up
        // already locked.
        AppConstants.MOVIE_PARENTAL.values.clear();
        AppConstants.MOVIE_PARENTAL.values.add("11");
        ParentalSettingsActivity parental = Robolectric.buildActivity(ParentalSettingsActivity.class).setup().get();
        ListView movies = page(parental, 1).findViewById(R.id.ID_LIST_VIEW_CATEGORY);
        // Movie categories come from the server asynchronously, so the test waits for both rows.
        waitUntil(() -> movies.getAdapter().getCount() == 2);
        assertTrue(shownLocked(movies, "Drama"));
        // Clicking a locked row unlocks it and removes its id, leaving the set empty.
        movies.performItemClick(null, positionOf(movies, "Drama"), 0);
        assertFalse(shownLocked(movies, "Drama"));
        assertTrue(AppConstants.MOVIE_PARENTAL.values.isEmpty());

        // The server URL now points at a local address the test expects to refuse the connection.
        // Loading a page must then end in the connect-error toast.
        Utils.setSharePreferenceValue(app(), "server_url", "http://127.0.0.1:1/");
        ShadowToast.reset();
        page(Robolectric.buildActivity(ParentalSettingsActivity.class).setup().get(), 1);
        waitUntil(() -> "Can not connect to Server!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
