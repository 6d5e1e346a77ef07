/*
 * Holds preference key names, default values and timing limits, plus process-wide collections that
 * act as shared in-memory stores for channels, guide data, movies, series, favourites and parental
 * lists. The collection references are final, but their contents can be changed anywhere, so every
 * reader sees the same instance for the life of the process. StringArrayList pairs a fixed name
 * with a list of strings that skips duplicates through addIfNotContains.
 */
package com.velnotix.systems.utils;

import android.graphics.Bitmap;

import com.velnotix.systems.adapter.RecyclerVideoAdapter;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.model.SeriesItem;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppConstants {

    public static final String IS_FIRE_STICK = "is_fire_stick";
    public static final String MESSAGE = "message";
    public static final String AUTO_START_ON_BOOT_UP = "auto_start_on_boot_up";

    public static final String ENABLE_LIVE_PAUSE = "enable_live_pause";
    public static final String PARENTAL_PASSWORD = "parental_password";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SERVERURL = "server_url";
    public static final String SECURITY_CODE = "security_code";

    public static final String IS_EXO_PLAYER = "is_exo_player";
    /**
     * Defaults such as this one are strings like "1", so they are stored and compared as text
     * rather than as booleans or numbers.
     */
    public static final String IS_EXO_PLAYER_DEFAULT = "1";

    public static final int REQUEST_LIVE_CODE = 1;
    public static final int RECONNECT_NEXT_TIME_OUT = 5000;
    public static final String REMINDER_CHANNEL_NUMBER = "reminder_channel_number";
    public static final String ACTIVE_SUB_TITLE = "skin_epg";
    public static final String IS_ALL_CHANNELS = "is_all_channels";
    public static final int CHECK_USER_INTERACTION_TIMEOUT = 14400000; // 4 hours.
    public static final int CHECK_USER_INTERACTION_TIMEOUT_CONTINUE_PLAY = 120000; // 2 minutes.
    public static final String IS_EPG_DOWNLOAD_NEXT_DAYS = "is_epg_download_next_days";
    public static final String IS_EPG_DOWNLOAD_NEXT_DAYS_DEFAULT = "1";

    /**
     * Each list keeps the name given here beside its values, and the values start empty when the
     * class loads.
     */
    public static final StringArrayList FAVORITE_CHANNEL = new StringArrayList("FavoriteChannelArray");
    public static final StringArrayList FAVORITE_MOVIE = new StringArrayList("FavoriteMoiveArray");
    public static final StringArrayList FAVORITE_SERIES = new StringArrayList("FavoriteSeriesArray");

    public static final String LAST_PLAYED_MOVIES_ID = "last_played_movies_id";
    public static final String LAST_PLAYED_SERIES_ID = "last_played_series_id";
    public static final String LAST_PLAYBACK_POSITION = "last_playback_position";
    public static final String IS_HLS = "is_hls";
    public static final String PREFERRED_FONT_SIZE = "preferred_font_size";
    public static final String REMINDER_ARRAY = "ReminderArray";
    public static final String OPTIMIZED_USER_INFOS = "optimized_user_infos";
    /**
     * These two are not final, so any code can reassign them at run time.
     */
    public static int CATEGORY_INDEX = 0;
    public static int UPDATE_TIME_DELAY = 500;
    public static final String PREFERRED_LANGUAGE = "preferred_language";
    public static final String IS_FIRST_START_UP = "is_first_start_up";
    public static final String IS_SKIN_SHACK_TV_DEFAULT = "5";
    public static final String IS_TIME_FORMAT_24 = "is_time_format_24";
    private static final int MAX_HEAP_SIZE = (int) Runtime.getRuntime().maxMemory();
    /**
     * A quarter of the heap limit, so a 256 MiB limit gives 64 MiB, or 67108864 bytes.
     */
    public static final int MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 4;
    public static final int MAX_DISK_CACHE_SIZE = 40 * 1024 * 1024;  // 40 MiB

    /**
     * Because these references are static, their contents outlive any single screen and stay until
     * the process ends or other code clears them.
     */
    public static final HashMap<String, ChannelItem> EPG_MAP = new HashMap<>();
    public static final ArrayList<CategoryItem> CHANNEL_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayChannelItem EPGDATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_FILTERED_DATA = new ArrayChannelItem();
    /**
     * Decoded channel images are kept by string key, with a separate map holding a Picasso Target
     * for each key.
     */
    public static final Map<String, Bitmap> CHANNEL_IMAGE_CACHE = new HashMap<>();
    public static final Map<String, Target> CHANNEL_IMAGE_TARGET_CACHE = new HashMap<>();

    public static final ArrayChannelItem EPG_CATCH_UP_DATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_CATCH_UP_FILTERED_DATA = new ArrayChannelItem();
    /**
     * The stored key text is current_skin_index, whatever the constant's name says.
     */
    public static final String IS_SKIN_SHACK_TV = "current_skin_index";
    public static final ArrayList<ItemTopic> REMINDER_TOPIC_ARRAY = new ArrayList<>();
    public static final ArrayList<CategoryItem> CATCH_UP_CHANNEL_CATEGORY_LIST = new ArrayList<>();
    /**
     * Both start at the moment the class loads, so until other code sets them they mark an empty
     * range.
     */
    public static Date EARLIEST_DATE = new Date();
    public static Date LATEST_DATE = new Date();

    //Movie Repository
    public static final HashMap<String, ArrayList<DemandItem>> MOVIE_MAP = new HashMap<>();
    public static final ArrayList<CategoryItem> MOVIE_CATEGORY_LIST = new ArrayList<>();
    public static final HashMap<String, RecyclerVideoAdapter> RECYCLER_VIDEO_ADAPTER_HASH_MAP = new HashMap<>();
    //Series Repository
    public static final HashMap<String, ArrayList<SeriesItem>> SERIES_MAP = new HashMap<>();
    public static final ArrayList<CategoryItem> SERIES_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayList<OptimizedUserInfo> OPTIMIZED_USER_INFOS_LIST = new ArrayList<>();

    public static final ArrayList<DemandItem> DEMAND_ITEM_ARRAY_LIST = new ArrayList<>();
    public static final ArrayList<EpisodeItem> EPISODE_ITEM_ARRAY_LIST = new ArrayList<>();
    /**
     * Both values are milliseconds, and the minimum is 30 seconds below the maximum.
     */
    public static final int MAX_BUFFER_MS = 90000; // 90 seconds.
    public static final int MIN_BUFFER_MS = 60000; // 60 seconds.
    public static final int SEEK_OFFSET = 1 * 60 * 1000; // 1 minutes

    /**
     * Parental lists for live, movie and series content, each empty at start.
     */
    public static final StringArrayList LIVE_PARENTAL = new StringArrayList("live_parental");
    public static final StringArrayList MOVIE_PARENTAL = new StringArrayList("movie_parental");
    public static final StringArrayList SERIES_PARENTAL = new StringArrayList("series_parental");

    public static final StringArrayList ADDED_EXTERNAL_PLAYER = new StringArrayList("added_external_player_list");

    public static final StringArrayList MOVIE_EVER_SEEN = new StringArrayList("movie_ever_seen");

    public static final StringArrayList SERIES_EPISODE_EVER_SEEN = new StringArrayList("series_episode_ever_seen");

    /**
     * A named string list that keeps insertion order; its constructor is package-private, so only
     * classes in this package can create one.
     */
    public static class StringArrayList {
        public final String name;
        public final ArrayList<String> values = new ArrayList<>();

        StringArrayList(final String name) {
            this.name = name;
        }

        /**
         * Appends the value only if no equal string is already present, found by a linear equals
         * scan, and reports whether it added it. Adding "7" to ["3","7"] leaves the list unchanged
         * and returns false, and a null is accepted once because contains matches null.
         */
        public boolean addIfNotContains(final String value) {
            if (!values.contains(value)) {
                values.add(value);
                return true;
            }

            return false;
        }
    }
}
