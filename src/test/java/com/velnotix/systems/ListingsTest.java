/*
 * Tests, under Robolectric, how a channel's programme guide is fetched and parsed, and how
 * catch-up channels are grouped and searched. GetSimpleDataTable is driven by the main looper's
 * fake clock plus real waits until its callback hands over a JSON body. Each entry in that body's
 * "epg_listings" array is parsed into an EpgTopicItem with the shared LISTING pattern. Parsing is
 * also checked on one hand-built entry, including a Base64 title and the two ways parsing fails.
 * The last test fills static lists in AppConstants, calls ChannelCategoryHelper.buildCatchUp and
 * ChannelHandlingHelper.searchChannel, and reads back the lists they rewrite, so it both depends
 * on and alters static state.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.velnotix.systems.main.helpers.ChannelCategoryHelper;
import com.velnotix.systems.main.helpers.ChannelHandlingHelper;
import com.velnotix.systems.main.helpers.GetSimpleDataTable;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.epg.EpgTopicItem;
import com.velnotix.systems.model.epg.EpgTopicItemByDate;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** A channel's listings (GetSimpleDataTable, model.epg) and the catch-up categories and search. */
public class ListingsTest extends AppTestBase {
    /**
     * Pattern passed to every EpgTopicItem here for its start and end. "2026-03-05 20:15:00"
     * parses with it, while "2026-03-05T20:15" throws ParseException.
     */
    private static final SimpleDateFormat LISTING = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

    /**
     * Builds a bare channel for the helpers. The topics argument sets how many empty ItemTopic
     * entries it carries, which the catch-up search counts: with "is_all_channels" off, harbour (1
     * entry) is dropped while cartoons (3) and music (2) stay.
     */
    private static ChannelItem channel(String num, String name, String streamId, String categoryId, int topics) {
        ChannelItem channel = new ChannelItem();
        channel.m_sTvNum = num;
        channel.m_sTvName = name;
        channel.m_sStreamID = streamId;
        channel.m_sCategory_ID = categoryId;
        for (int i = 0; i < topics; i++)
            channel.m_arrItemTopic.add(new ItemTopic());
        return channel;
    }

    @Test
    public void simpleDataTableWaitsForTheLastCallAndGivesTheChannelsListings() throws Exception {
        behindLicence(app(), "demo", "demo123");
        List<String> answers = new ArrayList<>();
        GetSimpleDataTable table = new GetSimpleDataTable(app(), channel("1", "Harbour News", "101", "1", 0),
                answers::add, error -> fail(String.valueOf(error)));
        table.getSimpleDataTable();
        // The fake clock now stands 600 ms after the first call, and the second call below
        // restarts the wait from this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        table.getSimpleDataTable();   // a second call within the second starts the wait again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The clock is now 1200 ms after the first call but only 600 ms after the second. The real
        // sleep gives time to any request already sent, and the idle then runs whatever it posted,
        // so the empty check below proves that nothing was sent yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        // 400 ms more puts the clock 1000 ms after the second call. The answer is therefore due
        // more than 600 ms and no later than 1000 ms after the last call; waitUntil covers the
        // real network time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitUntil(() -> !answers.isEmpty());

        // The body is a JSON object whose "epg_listings" array holds one object per programme.
        JSONArray listings = new JSONObject(answers.get(0)).getJSONArray("epg_listings");
        Date now = new Date();
        int playing = 0;
        boolean archived = false;
        // Every programme must start before it ends. An archived one must have ended by now, and a
        // future one may be neither archived nor playing. Across all of them, at least one must be
        // archived and exactly one playing.
        for (int i = 0; i < listings.length(); i++) {
            EpgTopicItem item = new EpgTopicItem(listings.getJSONObject(i), LISTING);
            // A known programme's description must come through as readable text.
            if (item.title.equals("Business Today"))
                assertEquals("Markets, trade & companies.", item.description);
            assertTrue(item.start.before(item.end));
            if (item.has_archive) {
                archived = true;
                assertFalse(item.end.after(now));
            }
            if (item.start.after(now))
                assertFalse(item.has_archive || item.now_playing);
            playing += item.now_playing ? 1 : 0;
        }
        assertTrue(archived);
        assertEquals(1, playing);
    }

    @Test
    public void serverDownReachesOnError() throws Exception {
        behindLicence(app(), "demo", "demo123");
        int port;
        // Port 0 asks the system for a free port. Closing the socket right away leaves nothing
        // listening there, so the request below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Utils.setSharePreferenceValue(app(), "server_url", "http://127.0.0.1:" + port + "/");
        List<Object> errors = new ArrayList<>();
        new GetSimpleDataTable(app(), channel("1", "Harbour News", "101", "1", 0),
                response -> fail(response), errors::add).getSimpleDataTable();
        // One second of fake clock covers the wait before sending that the first test measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> !errors.isEmpty());
        assertNotNull(errors.get(0));
    }

    @Test
    public void epgTopicParsing() throws Exception {
        // The title is sent as Base64 of its UTF-8 bytes and must come back as "Café crème", so
        // the accented letters survive decoding.
        JSONObject json = new JSONObject().put("id", "7").put("epg_id", "101").put("lang", "fr")
                .put("title", Base64.encodeToString("Café crème".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
                .put("description", "").put("start", "2026-03-05 20:15:00").put("end", "2026-03-05 21:00:00")
                .put("channel_id", "news.vx").put("now_playing", 2).put("has_archive", 0);
        EpgTopicItem item = new EpgTopicItem(json, LISTING);
        assertEquals("Café crème", item.title);
        assertEquals("", item.description);
        // A now_playing of 2 reads as true, and a has_archive of 0 as false.
        assertTrue(item.now_playing);
        assertFalse(item.has_archive);
        // toString gives the start's hours and minutes, then the title.
        assertEquals("20:15 Café crème", item.toString());

        Locale locale = Locale.getDefault();
        // Even with French as the default locale, the label reads "March 05", so the date label
        // does not follow the default locale. The old default is restored in finally so later
        // tests keep it.
        Locale.setDefault(Locale.FRENCH);
        try {
            assertEquals("March 05", new EpgTopicItemByDate(item.start, Collections.singletonList(item)).toString());
        } finally {
            Locale.setDefault(locale);
        }

        try {
            // put returns the same json object, so start is changed in place and must be reset
            // before the next case.
            new EpgTopicItem(json.put("start", "2026-03-05T20:15"), LISTING);
            fail("a start in another format must not parse");
        } catch (ParseException expected) {
        }
        // With start valid again, only the missing "lang" key can fail, and it surfaces as
        // JSONException.
        json.put("start", "2026-03-05 20:15:00").remove("lang");
        try {
            new EpgTopicItem(json, LISTING);
            fail("a listing without lang must not parse");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void catchUpCategoriesAndChannelSearch() {
        AppConstants.FAVORITE_CHANNEL.values.clear();
        // FAVORITE_CHANNEL holds channel numbers, and "7" makes music the only favourite.
        AppConstants.FAVORITE_CHANNEL.values.add("7");
        try {
            CategoryItem all = new CategoryItem("0", app().getString(R.string.all_channels), -1, 0, false);
            CategoryItem favorites = new CategoryItem("-1", app().getString(R.string.favorite_category), -1, 0, false);
            CategoryItem news = new CategoryItem("1", "News", 0, 0, false);
            CategoryItem sports = new CategoryItem("2", "Sports", 0, 0, false);
            CategoryItem kids = new CategoryItem("3", "Kids", 0, 0, false);
            // Categories go in as all, favourites, news, sports, kids. No channel below belongs to
            // sports.
            Collections.addAll(AppConstants.CHANNEL_CATEGORY_LIST, all, favorites, news, sports, kids);
            ChannelItem cartoons = channel("5", "Cartoon Club", "301", "3", 3);
            ChannelItem harbour = channel("1", "Harbour News", "101", "1", 1);
            ChannelItem music = channel("7", "Music Kids", "303", "3", 2);
            Collections.addAll(AppConstants.EPG_CATCH_UP_DATA, cartoons, harbour, music);

            // Worked case: cartoons (category 3) comes first, so kids is placed before news
            // (harbour, category 1), and sports is dropped. Counts: all 3, favourites 1 (music),
            // kids 2 (cartoons and music), news 1.
            ChannelCategoryHelper.buildCatchUp(app());
            // all and favourites first, then the categories with archive channels as first met
            assertEquals(List.of(all, favorites, kids, news), AppConstants.CATCH_UP_CHANNEL_CATEGORY_LIST);
            assertEquals(3, all.channelCount);
            assertEquals(1, favorites.channelCount);
            assertEquals(2, kids.channelCount);
            assertEquals(1, news.channelCount);
            // Building also fills the filtered list with every catch-up channel, in the order they
            // were given.
            assertEquals(List.of(cartoons, harbour, music), AppConstants.EPG_CATCH_UP_FILTERED_DATA);

            // Favourites with an empty query keeps only music.
            ChannelHandlingHelper.searchChannel(app(), favorites, "");
            assertEquals(List.of(music), AppConstants.EPG_CATCH_UP_FILTERED_DATA);
            // The query is matched against channel names regardless of case. "KIDS" finds "Music
            // Kids" but not "Cartoon Club", even though both are in the kids category.
            ChannelHandlingHelper.searchChannel(app(), kids, "KIDS");
            assertEquals(List.of(music), AppConstants.EPG_CATCH_UP_FILTERED_DATA);
            // "news" in all channels finds only "Harbour News".
            ChannelHandlingHelper.searchChannel(app(), all, "news");
            assertEquals(List.of(harbour), AppConstants.EPG_CATCH_UP_FILTERED_DATA);
            // without "all channels", a channel with one programme (no guide) is left out
            Utils.setSharePreferenceValue(app(), "is_all_channels", "false");
            ChannelHandlingHelper.searchChannel(app(), null, null);
            assertEquals(List.of(cartoons, music), AppConstants.EPG_CATCH_UP_FILTERED_DATA);
        } finally {
            // Only the favourites set is reset here; the category and catch-up lists keep what
            // this test put in.
            AppConstants.FAVORITE_CHANNEL.values.clear();
        }
    }
}
