/*
 * Drives the settings screen and the screens it opens through Robolectric, clicking rows and then
 * Save or Back, and checks the shared-preference values those screens store and the restarts they
 * start. The helper open drains earlier started intents, clicks a row, checks that the intent it
 * produced names the expected screen and builds that screen from the intent, so tests chain open
 * calls from a home or settings screen down to a sub-screen. pref reads a stored value with an
 * empty default, so several values can be joined with "|" and compared in one assertion. The test
 * that changes the language restores the default locale in a finally block.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnotix.systems.main.LeanbackSplashActivity;
import com.velnotix.systems.main.LiveActivity;
import com.velnotix.systems.main.LiveRetroActivity;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.main.settings.EpgTimelineSettingsActivity;
import com.velnotix.systems.main.settings.GeneralSettingsActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.main.settings.SkinControlSettingsActivity;
import com.velnotix.systems.main.settings.TimeFormatSettingsActivity;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the screens it opens: general, about, formats, EPG timeline, skin. */
public class SettingsTest extends AppTestBase {

    /**
     * An unset key reads as "" rather than null, so a joined comparison such as
     * "true|false|true|18" still builds and shows which part is missing.
     */
    static String pref(String key) {
        return Utils.getSharePreferenceValue(app(), key, "");
    }

    /** Clicks a row and opens the screen it started, as the system would (earlier starts are dropped). */
    static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
        // Drains intents left from earlier clicks or screen setup, so the intent read after the
        // click is the one this row started; the empty body just keeps pulling until the queue
        // returns null.
        while (shadowOf(from).getNextStartedActivity() != null)
            continue;
        from.findViewById(row).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // If the click started nothing, next is null and this line throws a NullPointerException
        // instead of an assertion message.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the started intent hands the screen the same extras the caller set, and
        // setup runs the lifecycle through resume so the views exist before any click.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static SettingsActivity settings() {
        // The demo account is prepared before the screen is built; the URL checks below expect
        // demo/demo123 in the stream path.
        behindLicence(app(), "demo", "demo123");
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void generalSettingsAreStoredAndLanguageOrFireStickRestartTheApp() throws Exception {
        // Choosing Spanish changes the default locale, so the old one is kept here and put back in
        // finally for later tests in the same JVM.
        Locale locale = Locale.getDefault();
        try {
            SettingsActivity settings = open(openHome("5"), R.id.ID_LL_SETTINGS, SettingsActivity.class);
            GeneralSettingsActivity general = open(settings, R.id.ID_RL_GENERAL_SETTINGS, GeneralSettingsActivity.class);
            // The assertion after Save expects auto_start_on_boot_up and enable_live_pause to read
            // true and skin_epg to read false after these three clicks; the subtitle row is the
            // one tied to the skin_epg key.
            general.findViewById(R.id.ID_LL_AUTO_START).performClick();
            general.findViewById(R.id.ID_LL_ACTIVE_SUBTITLE).performClick();
            general.findViewById(R.id.ID_LL_ENABLE_LIVE_PAUSE).performClick();
            ((EditText) general.findViewById(R.id.ID_EDIT_TEXT_PREFERRED_FONT_SIZE)).setText("18");
            general.findViewById(R.id.ID_TEXT_SAVE).performClick();
            // Save finishes the screen, which is why the second round opens a fresh
            // GeneralSettingsActivity from the same settings screen.
            assertTrue(general.isFinishing());
            assertEquals("true|false|true|18", pref("auto_start_on_boot_up") + "|" + pref("skin_epg") + "|"
                    + pref("enable_live_pause") + "|" + pref("preferred_font_size"));

            // An emptied font size keeps the stored one; Spanish and Fire Stick mode start the app again.
            general = open(settings, R.id.ID_RL_GENERAL_SETTINGS, GeneralSettingsActivity.class);
            ((EditText) general.findViewById(R.id.ID_EDIT_TEXT_PREFERRED_FONT_SIZE)).setText("");
            ((Spinner) general.findViewById(R.id.ID_SPINNER_PREFERRED_LANGUAGE)).setSelection(1);
            general.findViewById(R.id.ID_LL_IS_FIRE_STICK).performClick();
            general.findViewById(R.id.ID_TEXT_SAVE).performClick();
            // With a language or Fire Stick change, Save starts the splash screen instead of only
            // closing; CLEAR_TASK with NEW_TASK drops the existing screens so the app starts anew.
            Intent restart = shadowOf(general).getNextStartedActivity();
            assertEquals(LeanbackSplashActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
            // Font size stays 18 from the first round although the field was emptied, and spinner
            // position 1 is stored as the index "1", the entry checked as Spanish below.
            assertEquals("18|1|true", pref("preferred_font_size") + "|" + pref("preferred_language") + "|" + pref("is_fire_stick"));
            // bIsFireStick is asserted only after the splash has run from the restart intent.
            Robolectric.buildActivity(LeanbackSplashActivity.class, restart).setup();
            assertTrue(Utils.bIsFireStick);
            // A new settings screen is built so its configuration reflects the stored language;
            // its first locale must be "es".
            SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aboutRefreshMeetsThePortalsRefusalAndKeepsTheSession() {
        SettingsActivity settings = settings();
        // The session present before the refresh; assertSame later requires that the refused
        // refresh leaves this same instance in place, neither replaced nor cleared.
        SecurityInfo passed = Utils.securityInfo;
        Utils.setSharePreferenceValue(app(), "security_code", "12345");
        settings.findViewById(R.id.ID_RL_ABOUT).performClick();
        // The toast is read right after the click, before any reply from the portal has arrived.
        assertEquals(settings.getString(R.string.secure_agent_updated), ShadowToast.getTextOfLatestToast());
        // The reply writes back the code it was asked with: that marks its arrival.
        Utils.setSharePreferenceValue(app(), "security_code", "");
        waitUntil(() -> pref("security_code").equals("12345"));
        assertSame(passed, Utils.securityInfo);
        // The stored server_url must still equal SERVER after the refusal.
        assertEquals(SERVER, pref("server_url"));
    }

    @Test
    public void streamFormatSetsTheLiveUrlAndTimeFormatTheClocks() {
        SettingsActivity settings = settings();
        TimeFormatSettingsActivity format = open(settings, R.id.ID_RL_TIME_FORMAT, TimeFormatSettingsActivity.class);
        format.findViewById(R.id.ID_LL_HLS).performClick();
        format.findViewById(R.id.ID_LL_FORMAT_24).performClick();
        format.findViewById(R.id.ID_TEXT_SAVE).performClick();
        // With HLS saved, the live URL for stream 101 ends in .m3u8 under live/demo/demo123/.
        assertEquals(SERVER + "live/demo/demo123/101.m3u8", Utils.makeStreamURL(app(), "101"));
        // Two readings, one before and one after the clock is read, so the check still passes if
        // the minute changes in between; HH:mm a is the 24-hour pattern expected after FORMAT_24.
        String before = new SimpleDateFormat("HH:mm a").format(new Date());
        // A fresh settings screen is built so its clock is drawn with the format just saved.
        String clock = ((TextView) settings().findViewById(R.id.ID_TEXT_TIME)).getText().toString();
        assertTrue(clock, clock.equals(before) || clock.equals(new SimpleDateFormat("HH:mm a").format(new Date())));

        // Back drops the choice made on the screen.
        format = open(settings, R.id.ID_RL_TIME_FORMAT, TimeFormatSettingsActivity.class);
        format.findViewById(R.id.ID_LL_MPEGTS).performClick();
        format.findViewById(R.id.ID_LL_FORMAT_12).performClick();
        format.findViewById(R.id.ID_TEXT_BACK).performClick();
        assertTrue(format.isFinishing());
        // The MPEGTS and 12-hour clicks were followed by Back, and both flags still read true, so
        // only Save writes them.
        assertEquals("true|true", pref("is_hls") + "|" + pref("is_time_format_24"));
    }

    @Test
    public void epgTimelineOnlyEpgDropsChannelsWithoutGuide() throws Exception {
        MainActivity home = openHome("0");
        SettingsActivity settings = open(home, R.id.ID_RL_SETTINGS, SettingsActivity.class);
        EpgTimelineSettingsActivity timeline = open(settings, R.id.ID_RL_EPG_TIMELINE, EpgTimelineSettingsActivity.class);
        timeline.findViewById(R.id.ID_LL_ONLY_EPG).performClick();
        ((Spinner) timeline.findViewById(R.id.EPG_SEL_DOWNLOAD_NEXT_DAYS)).setSelection(2);
        timeline.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertEquals("false|3", pref("is_all_channels") + "|" + pref("is_epg_download_next_days"));

        // Opening Live TV from home is what produces EPG_FILTERED_DATA, which the wait below
        // polls.
        open(home, R.id.ID_RL_LIVE_TV, LiveActivity.class);
        waitUntil(() -> !AppConstants.EPG_FILTERED_DATA.isEmpty());
        // The test expects exactly one channel to be dropped from EPGDATA by the only-EPG filter.
        assertEquals(AppConstants.EPGDATA.size() - 1, AppConstants.EPG_FILTERED_DATA.size());
        // Every kept channel must carry a non-empty EPG channel id; the channel's name is the
        // failure message.
        for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA)
            assertTrue(channel.m_sTvName, !channel.m_sEPGChannelID.isEmpty());
    }

    @Test
    public void epgDaysOutOfRangeOrUnreadableAreMended() {
        // "12" matches no spinner item; the screen is expected to select "7" instead.
        Utils.setSharePreferenceValue(app(), "is_epg_download_next_days", "12");
        EpgTimelineSettingsActivity timeline = Robolectric.buildActivity(EpgTimelineSettingsActivity.class).setup().get();
        assertEquals("7", ((Spinner) timeline.findViewById(R.id.EPG_SEL_DOWNLOAD_NEXT_DAYS)).getSelectedItem());
        // An unreadable value selects "1", and the check after it shows the repaired "1" is also
        // written back to the preference.
        Utils.setSharePreferenceValue(app(), "is_epg_download_next_days", "two");
        timeline = Robolectric.buildActivity(EpgTimelineSettingsActivity.class).setup().get();
        assertEquals("1", ((Spinner) timeline.findViewById(R.id.EPG_SEL_DOWNLOAD_NEXT_DAYS)).getSelectedItem());
        assertEquals("1", pref("is_epg_download_next_days"));
    }

    @Test
    public void skinChoiceRestartsIntoTheHomeAndLiveScreenOfTheSkin() throws Exception {
        SkinControlSettingsActivity skins = open(settings(), R.id.ID_RL_SKIN_CONTROL, SkinControlSettingsActivity.class);
        skins.findViewById(R.id.ID_LL_SKIN_4).performClick();
        skins.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertEquals("4", pref("current_skin_index"));
        // Changing the skin restarts through the splash screen rather than only closing.
        assertEquals(LeanbackSplashActivity.class.getName(), shadowOf(skins).getNextStartedActivity().getComponent().getClassName());
        // login from the base class returns the intent the login starts; with skin 4 stored it
        // names MainDarkActivity.
        assertEquals(MainDarkActivity.class.getName(), login("demo", "demo123").getComponent().getClassName());

        skins = Robolectric.buildActivity(SkinControlSettingsActivity.class).setup().get();
        skins.findViewById(R.id.ID_LL_SKIN_2).performClick();
        skins.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertEquals(LeanbackSplashActivity.class.getName(), shadowOf(skins).getNextStartedActivity().getComponent().getClassName());
        Intent home = login("demo", "demo123");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Waits for the series catalogue to load, then drains intents started during loading so
        // only the Live TV click's intent is read.
        waitUntil(() -> !AppConstants.SERIES_MAP.isEmpty());
        while (shadowOf(main).getNextStartedActivity() != null)
            continue;
        main.findViewById(R.id.ID_LL_LIVE_TV).performClick();
        // With skin 2, the home screen's Live TV entry starts LiveRetroActivity.
        assertEquals(LiveRetroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Saving the skin in use only closes the screen.
        skins = Robolectric.buildActivity(SkinControlSettingsActivity.class).setup().get();
        // No skin row is clicked, so Save sees the skin already in use (2): the screen finishes
        // and starts nothing.
        skins.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertTrue(skins.isFinishing());
        assertNull(shadowOf(skins).getNextStartedActivity());
    }
}
