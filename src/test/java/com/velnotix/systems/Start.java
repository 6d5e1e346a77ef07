/*
 * Runs the app's launcher screen end to end in Robolectric for a person to read rather than to
 * assert on. It starts the local stub server, resolves the package's MAIN/LAUNCHER activity
 * through the package manager, registers the Picasso content provider, builds that activity and
 * prints its visible text. settle pumps the main looper while background replies arrive, and print
 * walks the view tree of the activity and of any showing dialog. Only when the code property is
 * set does it press Cancel on the dialog, fill the login fields, press Login and print the screen
 * again.
 */
package com.velnotix.systems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velnotix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as its host does. Starts the local server, launches the manifest's
 * MAIN/LAUNCHER activity and prints what the first screen shows. With -Dcode=... it answers the
 * first-run question with No, types the code (and -Duser, -Dpass) and presses Login, then prints
 * the screen again. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The server is started before the activity so the app's first requests have somewhere to
        // go.
        StubServer.start(StubServer.DEFAULT_PORT);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The started class is whichever activity the manifest marks as launcher, not a fixed
        // name.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // the host creates the providers the manifest names
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.velnotix.systems.com.squareup.picasso");
        // The name is loaded by reflection and narrowed to Activity; the same MAIN intent is
        // passed, as a launcher would send it.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        settle();
        print(activity);
        String code = System.getProperty("code");
        if (code == null)
            return;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel answers the first-run question with No; the check skips this when no dialog is
        // showing.
        if (dialog != null && dialog.isShowing())
            dialog.findViewById(R.id.ID_BUTTON_CANCEL).performClick();
        ((EditText) activity.findViewById(R.id.ID_TEXT_CODE)).setText(code);
        ((EditText) activity.findViewById(R.id.ID_TEXT_USERNAME)).setText(System.getProperty("user", ""));
        ((EditText) activity.findViewById(R.id.ID_TEXT_PASSWORD)).setText(System.getProperty("pass", ""));
        activity.findViewById(R.id.ID_BTN_LOGIN).performClick();
        settle();
        print(activity);
    }

    private static void settle() throws InterruptedException {
        // Fifty rounds of idling the main looper and sleeping 20 ms give work on other threads
        // about one second to post its results; idling alone would not wait for them.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), activity);
        }
    }

    private static void print(View view, Activity activity) {
        // A hidden view's whole subtree is skipped, so only what a user could see is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without a positive id print an empty name instead of a resource-name lookup.
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
            // Editable fields get a "[field] " prefix, and an empty field with a hint shows that
            // hint in parentheses after the colon.
            System.out.println((view instanceof EditText ? "[field] " : "") + name + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        }
        // Descends into every child, so text nested at any depth is printed in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), activity);
    }
}
