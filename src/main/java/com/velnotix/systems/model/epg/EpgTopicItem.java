/*
 * Builds one programme-guide entry from a JSON object, decoding its Base64 text fields and parsing
 * its start and end times with a format the caller supplies, and provides a comparator that orders
 * entries by start time. Every field is final and set in the constructor, so an entry whose fields
 * cannot all be read is never created.
 */
package com.velnotix.systems.model.epg;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgTopicItem {
    public final String id;
    public final String epg_id;
    public final String title;
    public final String lang;
    public final Date start;
    public final Date end;
    public final String description;
    public final String channel_id;
    public final boolean now_playing;
    public final boolean has_archive;

    /**
     * Throws JSONException if any key is missing or an int field is not numeric, and
     * ParseException if a time does not match sdf's pattern.
     */
    public EpgTopicItem(final JSONObject jo, final SimpleDateFormat sdf) throws ParseException, JSONException {

        id = jo.getString("id");
        epg_id = jo.getString("epg_id");
        // Flag 0 is Base64.DEFAULT, and the decoded bytes are read as UTF-8, the same as for
        // description below.
        title = new String(Base64.decode(jo.getString("title"), 0), StandardCharsets.UTF_8);
        lang = jo.getString("lang");
        start =  sdf.parse (jo.getString("start"));
        end =  sdf.parse (jo.getString("end"));
        description = new String(Base64.decode(jo.getString("description"), 0), StandardCharsets.UTF_8);
        channel_id = jo.getString("channel_id");
        // Any nonzero integer counts as true, so 2 is true as well as 1.
        now_playing = jo.getInt("now_playing") != 0;
        has_archive = jo.getInt("has_archive") != 0;
    }

    /**
     * Hours and minutes come from the default time zone and are zero-padded, so a start at 9:05
     * gives "09:05 " followed by the title.
     */
    @SuppressWarnings("deprecation")
    public String toString() {
        return String.format("%02d:%02d %s", start.getHours(), start.getMinutes(), title);
    }

    public static class ComparatorByStart implements Comparator<EpgTopicItem> {
        @Override
        public int compare(EpgTopicItem item1, EpgTopicItem item2) {
            return item1.start.compareTo(item2.start);
        }
    }
}
