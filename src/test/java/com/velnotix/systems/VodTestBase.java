package com.velnotix.systems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.MovieDetailActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Opens the movie, series and player screens as the home screens do, and reads what they show. */
public abstract class VodTestBase extends AppTestBase {

    /** The next screen the activity starts (the host's own permission requests are skipped). */
    protected static Intent started(Activity activity) {
        // A one-element array carries the result out of the lambda.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            // All queued intents are drained, and the last real one is kept. A later call then
            // sees only newer intents.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                // Implicit intents and Robolectric's own activities, such as permission requests,
                // are skipped.
                if (next.getComponent() != null && !next.getComponent().getPackageName().startsWith("org.robolectric"))
                    found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks a home menu entry and opens the screen it starts. */
    protected static <T extends Activity> T open(MainActivity home, int menuId, Class<T> screen) {
        home.findViewById(menuId).performClick();
        // Robolectric does not launch the started screen, so it is built here from its intent.
        T activity = Robolectric.buildActivity(screen, started(home)).setup().get();
        // 50 ms of looper time let the new screen's first posted tasks run.
        tick(50);
        return activity;
    }

    /** The dark home (skin 4) with its catalogue loaded. */
    protected static MainDarkActivity darkHome() throws Exception {
        // The skin must be stored before the home is built.
        Utils.setSharePreferenceValue(app(), "current_skin_index", "4");
        MainDarkActivity dark = Robolectric.buildActivity(MainDarkActivity.class, login("demo", "demo123")).setup().get();
        waitUntil(() -> !AppConstants.SERIES_MAP.isEmpty() && !AppConstants.EPGDATA.isEmpty());
        waitUntil(() -> true);
        return dark;
    }

    /** The fragment of a dark home tab, once the tab is chosen. */
    protected static <T extends Fragment> T tab(MainDarkActivity dark, int index, Class<T> type) {
        ((ViewPager) dark.findViewById(R.id.ID_VIEW_PAGER)).setCurrentItem(index);
        waitUntil(() -> true);
        // The first fragment of the type wins; if the tab has made none, this fails.
        for (Fragment fragment : dark.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the detail screen has its answer. */
    protected static MovieDetailActivity detail(Intent intent) {
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        waitUntil(() -> detail.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        return detail;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The tiles of a list: titles, "*" after those with the seen mark. */
    protected static String tiles(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        // Only tiles laid out as children are read, not the adapter's whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            // Example: "Night Chase*|Fast Harbour" when only the first tile has the seen mark.
            b.append(i > 0 ? "|" : "").append(text(tile, R.id.ID_TEXT_MOVIE_TITLE))
                    .append(tile.findViewById(R.id.ID_IMG_EYE).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return b.toString();
    }

    protected static RecyclerView row(LinearLayout rows, int index) {
        // The rows' children must be RecyclerViews, or the cast fails.
        return (RecyclerView) rows.getChildAt(index);
    }

    /** Runs the main looper's clock forward (the players' timers and layout passes run on it). */
    protected static void tick(long ms) {
        // The paused looper's clock moves ms forward, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a player: runs the clock while the answers of the local server arrive. */
    protected static void play(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each round moves 100 ms of looper time before checking, so players that wait on
            // timers make progress.
            tick(100);
            return condition.getAsBoolean();
        });
    }

    /** An installed video app the settings list as an external player. */
    protected static void addExternalPlayer() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.player";
        app.activityInfo.name = "org.example.player.Play";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "org.example.player";
        app.nonLocalizedLabel = "Other Player";
        // The query is registered in the same shape the app uses, or the player is not found.
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(new File(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString())), "video/*");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(video, app);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.player"), app);
        // The label goes into a shared static list, where later code in this JVM can see it.
        AppConstants.ADDED_EXTERNAL_PLAYER.values.add("Other Player");
    }
}
