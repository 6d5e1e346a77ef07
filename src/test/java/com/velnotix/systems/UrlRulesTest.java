/*
 * Checks the two URL builders in Utils against the SERVER base and the demo account: a live stream
 * gets .ts by default and .m3u8 once is_hls is "true", and a catch-up URL carries a start to the
 * minute and a duration in minutes.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velnotix.systems.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The stream and catch-up URL rules every player rests on (Utils). */
public class UrlRulesTest extends AppTestBase {
    @Test
    public void liveUrlTakesFormatFromIsHls() {
        Context context = RuntimeEnvironment.getApplication();
        behindLicence(context, "demo", "demo123");
        assertEquals(SERVER + "live/demo/demo123/101.ts", Utils.makeStreamURL(context, "101"));
        Utils.setSharePreferenceValue(context, "is_hls", "true");
        assertEquals(SERVER + "live/demo/demo123/101.m3u8", Utils.makeStreamURL(context, "101"));
    }

    @Test
    public void catchUpUrlHasStartAndWholeMinutesPlusThree() {
        Context context = RuntimeEnvironment.getApplication();
        behindLicence(context, "demo", "demo123");
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.DECEMBER, 1, 20, 0, 30);
        // Stop is 45 min 59 s after a start at 20:00:30; the expected duration 48 is the 45 whole
        // minutes plus three with the 59 seconds dropped, and the start's 30 seconds do not appear
        // in its start field.
        Date stop = new Date(start.getTimeInMillis() + 45 * 60000L + 59000L);
        assertEquals(SERVER + "streaming/timeshift.php?username=demo&password=demo123&stream=101"
                        + "&start=2026-12-01:20-00&duration=48",
                Utils.makeCatchUpTVURL(context, "101", start.getTime(), stop));
    }
}
