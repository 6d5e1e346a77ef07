/*
 * Static helpers shared across the app: image loading through Picasso, string storage in the app's
 * private SharedPreferences file, Base64 and date formatting, and building playback URLs. The URL
 * builders and time formatters read their settings back out of the same preferences file that
 * setSharePreferenceValue writes. These settings are the credentials, the server address, the HLS
 * and 24-hour flags and the skin index, so a key written there changes their output. Two Picasso
 * instances are used: the global Picasso.get() for ImageView loads and a lazily built instance
 * with custom caches for Target loads.
 */
package com.velnotix.systems.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Patterns;
import android.widget.ImageView;

import com.velnotix.systems.R;
import com.velnotix.systems.image.CircleTransform;
import com.velnotix.systems.image.RoundRectTransform;
import com.velnotix.systems.image.SquareTransform;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.ServerInfo;
import com.velnotix.systems.model.UserInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class Utils {

    /**
     * Values for the type argument of setNetworkImage. FIT and FILL both create a SquareTransform,
     * and the load branches tell them apart by type, not by the transformation.
     */
    public static final int IMG_TRANSFORM_CIRCLE = 0;
    public static final int IMG_TRANSFORM_FIT = 1;
    public static final int IMG_TRANSFORM_ROUND = 2;
    public static final int IMG_TRANSFORM_FILL = 3;

    /**
     * Built once by initPicasso and used only by the Target loaders; setNetworkImage uses the
     * global Picasso.get() instead.
     */
    private static Picasso picasso;
    /**
     * Process-wide values kept as statics so any screen can read them; nothing in this class reads
     * or writes them.
     */
    public static boolean bIsFireStick = false;
    public static ServerInfo serverInfo;
    public static UserInfo userInfo;
    public static SecurityInfo securityInfo;

    public static byte[] gifBackground = null;
    public static byte[] gifLogo;

    public static BitmapDrawable bitmapBackground = null;
    public static BitmapDrawable bitmapLogo;
    public static String UserName = "";


    /**
     * Loads imageURL into imageView, showing the loading_progress drawable meanwhile and
     * defaultImage on failure. The tag lets callers pause or cancel a group of requests through
     * Picasso. Any type other than the four constants leaves transformation null and takes the fit
     * branch.
     */
    public static void setNetworkImage(ImageView imageView, String imageURL,
                                       int defaultImage, int type,
                                       String imageTag) {
        Transformation transformation = null;
        switch (type) {
            case IMG_TRANSFORM_CIRCLE:
                transformation = new CircleTransform();
                break;
            case IMG_TRANSFORM_FIT:
                transformation = new SquareTransform();
                break;
            case IMG_TRANSFORM_ROUND:
                transformation = new RoundRectTransform();
                break;
            case IMG_TRANSFORM_FILL:
                transformation = new SquareTransform();
            default:
                break;
        }
        // FIT and unknown types scale the image to the view bounds with centerInside. The
        // SquareTransform created for FIT is not applied in this branch.
        if (transformation == null || type == IMG_TRANSFORM_FIT) {
            Picasso.get().load(imageURL).placeholder(R.drawable.loading_progress).
                    error(defaultImage).fit().tag(imageTag).centerInside().into(imageView);
        } else if (type == IMG_TRANSFORM_FILL) {
            // FILL loads like FIT. On success it switches the view to FIT_XY and sets the loaded
            // bitmap again so it stretches to fill the view. On error the default image is
            // stretched the same way.
            Picasso.get().load(imageURL).placeholder(R.drawable.loading_progress).
                    error(defaultImage).fit().tag(imageTag).centerInside()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Bitmap ip = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageBitmap(ip);
                        }

                        @Override
                        public void onError(Exception e) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageResource(defaultImage);
                        }
                    });
        } else {
            // CIRCLE and ROUND pass the image through the transformation. Without fit(), the image
            // is loaded at its own size rather than the view's.
            Picasso.get().load(imageURL).transform(transformation).placeholder(R.drawable.loading_progress).
                    error(defaultImage).tag(imageTag).into(imageView);
        }
    }

    public static String makeAvaiableUrl(String url)
    {
        String strParsedURL = url.replaceAll(" ", "%20");
        if (!strParsedURL.contains("https://"))
            strParsedURL = strParsedURL.replaceAll("https:/", "https://");

        if (!strParsedURL.contains("http://"))
            strParsedURL = strParsedURL.replaceAll("http:/", "http://");

        return strParsedURL;
    }

    /**
     * True when the device reports the leanback feature, which Android TV devices declare.
     */
    public static boolean checkIsTelevision(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // This checks if "Android TV Mode" is enabled.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }

        return false;
    }

    /**
     * Every preference helper here uses one private file named after the app_name string resource,
     * reached through the application context. apply() updates memory at once and writes to disk
     * in the background, so a following read already sees the value.
     */
    public static void setSharePreferenceValue(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getApplicationContext().
                getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Appends a comma after each value, so [a, b] is stored as "a,b," and an empty iterable as "".
     * The list form of getSharePreferenceValue drops the trailing empty piece when it splits.
     */
    public static void setSharePreferenceValue(Context context, String key, Iterable<String> list) {
        StringBuilder strBuilder = new StringBuilder();
        for (String v : list) {
            strBuilder.append(v);
            strBuilder.append(",");
        }

        setSharePreferenceValue(context, key, strBuilder.toString());
    }

    /**
     * Stores under the list's own name, skipping empty strings and putting commas only between
     * values, so [a, "", b] is stored as "a,b". A value that contains a comma reads back as
     * several entries.
     */
    public static void setSharePreferenceValue(Context context, AppConstants.StringArrayList stringArrayList) {
        StringBuilder strBuilder = new StringBuilder();
        String sLineTerm = "";

        for (String v : stringArrayList.values) {
            if (v.length() > 0) {
                strBuilder.append(sLineTerm);
                strBuilder.append(v);
                sLineTerm = ",";
            }
        }

        setSharePreferenceValue(context, stringArrayList.name, strBuilder.toString());
    }

    /**
     * Refills the given list in place and returns the same object. Its values are cleared, the
     * stored string is split on commas and empty pieces are skipped. So a missing key, "" and
     * "a,b," give [], [] and [a, b].
     */
    public static AppConstants.StringArrayList getSharePreferenceValue(Context context, AppConstants.StringArrayList stringArrayList) {
        stringArrayList.values.clear();
        String s = getSharePreferenceValue(context, stringArrayList.name, "");
        String[] values = s.split(",");
        for (String v : values) {
            if (v.length() > 0) stringArrayList.values.add(v);
        }

        return stringArrayList;
    }

    public static String getSharePreferenceValue(Context context, String key, String defaultValue) {
        SharedPreferences sharedPref = context.getApplicationContext().
                getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedPref.getString(key, defaultValue);
    }

    public static Date CurrentTime()
    {
        Calendar currentTime = Calendar.getInstance();
        return currentTime.getTime();
    }

    /**
     * Reverse of convertToBase64: Base64-decodes, reads the bytes as UTF-8, then undoes Java
     * escapes. Input that is not valid Base64 is logged and yields an empty string.
     */
    public static String convertFromBase64(String encoded)
    {
        String decoded = "";
        try {
            byte[] decodedString = Base64.decode(encoded, Base64.DEFAULT);
            decoded = new String(decodedString, StandardCharsets.UTF_8);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return StringEscapeUtils.unescapeJava(decoded);
    }
    /**
     * Escapes the string Java-style before encoding its UTF-8 bytes, so convertFromBase64 must
     * unescape after decoding. Base64.DEFAULT wraps long output into lines and ends it with a
     * newline.
     */
    public static String convertToBase64(String str)
    {
        String encoded = "";
        String escaped = StringEscapeUtils.escapeJava(str);
        try {
            encoded = Base64.encodeToString(escaped.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return  encoded;
    }
    /**
     * Formats an epoch-millisecond time with the default locale and time zone. The
     * is_time_format_24 preference picks the pattern. A missing key, or any stored value other
     * than "true" (ignoring case), gives the 12-hour pattern.
     */
    public static String getShortTime(Context context, long in) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(in);
        String timeFormat24 = Utils.getSharePreferenceValue(context, "is_time_format_24", String.valueOf(false));
        boolean isTimeFormat24 = Boolean.parseBoolean(timeFormat24);
        SimpleDateFormat simpleDateFormat;
        if (isTimeFormat24)
            simpleDateFormat = new SimpleDateFormat("HH:mm a");
        else
            simpleDateFormat = new SimpleDateFormat("h:mm a");

        return simpleDateFormat.format(calendar.getTime());
    }
    /**
     * Full weekday name of an epoch-millisecond time in the default locale.
     */
    public static String getWeekdayName(long in)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(in);
        String weekday = (String) DateFormat.format("EEEE", calendar.getTime());
        return weekday;
    }
    /**
     * Loads through the custom Picasso, scaled to exactly width by height pixels and then rounded.
     * The bitmap goes to the Target instead of a view.
     */
    public static void loadImageInto(Context context, String url, int width, int height, Target into) {
        initPicasso(context);
        picasso.load(url)
                .resize(width, height)
                .transform(new RoundRectTransform())
                .into(into);
    }

    /**
     * Same as loadImageInto but keeps the decoded size before rounding.
     */
    public static void loadImageNoResizeInto(Context context, String url, Target into) {
        initPicasso(context);
        picasso.load(url)
                .transform(new RoundRectTransform())
                .into(into);
    }

    /**
     * One-time lazy setup: the first caller's context builds the instance and later calls reuse
     * it. 41943040 bytes is 40 × 1024 × 1024, a 40 MiB disk cache for the OkHttp downloader. The
     * memory cache size comes from AppConstants.
     */
    private static void initPicasso(Context context)
    {
        if(picasso == null) {
            picasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(context, 41943040L))
                    .memoryCache(new LruCache(AppConstants.MAX_MEMORY_CACHE_SIZE))
                    .build();
        }
    }

    /**
     * Builds a live stream URL from the stored credentials and server address, falling back to the
     * base_url resource when no server_url is stored. No slash is inserted after server_url, so it
     * must end with one. With server S, user u, password p and id 42, the result is S +
     * "live/u/p/42.m3u8" when is_hls is "true", and otherwise ends in ".ts".
     */
    public static String makeStreamURL(Context context, String id) {
        String username = Utils.getSharePreferenceValue(context, "username", "");
        String password = Utils.getSharePreferenceValue(context, "password", "");
        String server_url = Utils.getSharePreferenceValue(context, "server_url", context.getString(R.string.base_url));
        String is_hls = Utils.getSharePreferenceValue(context, "is_hls", String.valueOf(false));
        boolean isHLS = Boolean.parseBoolean(is_hls);
        if (isHLS) {
            return server_url + "live/" + username + "/" + password + "/"
                    + id + ".m3u8";
        } else {
            return server_url + "live/" + username + "/" + password + "/"
                    + id + ".ts";
        }
    }
    /**
     * Builds a timeshift URL. The start is formatted in the default time zone as yyyy-MM-dd:HH-mm.
     * The duration is the whole minutes between start and stop plus a 3-minute pad: 18:00 to 19:30
     * gives 90 + 3 = 93. A gap of 59 min 40 s gives 59 + 3 = 62, because the division truncates.
     */
    public static String makeCatchUpTVURL(Context context, String streamId, Date startTime, Date stopTime){

        String username = Utils.getSharePreferenceValue(context, "username", "");
        String password = Utils.getSharePreferenceValue(context, "password", "");
        String server_url = Utils.getSharePreferenceValue(context, "server_url", context.getString(R.string.base_url));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        String strStartTime = sdf.format(startTime);
        long diffMinutes =(stopTime.getTime() - startTime.getTime())/(60*1000) + 3;
        String duration = String.valueOf(diffMinutes);
        return  server_url + "streaming/timeshift.php?username=" + username +"&password=" + password + "&stream="
                +streamId+"&start="+strStartTime+"&duration="+duration;
    }
    /**
     * Produces the same URL as makeCatchUpTVURL. CatchUpEpg2View calls this one and adds the
     * matching 3 minutes to the duration it passes to the player.
     */
    public static String makeCatchUpTVURLminutes(Context context, String streamId, Date startTime, Date stopTime){

        String username = Utils.getSharePreferenceValue(context, "username", "");
        String password = Utils.getSharePreferenceValue(context, "password", "");
        String server_url = Utils.getSharePreferenceValue(context, "server_url", context.getString(R.string.base_url));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        String strStartTime = sdf.format(startTime);
        long diffMinutes =(stopTime.getTime() - startTime.getTime())/(60*1000) + 3;
        String duration = String.valueOf(diffMinutes);
        return  server_url + "streaming/timeshift.php?username=" + username +"&password=" + password + "&stream="
                +streamId+"&start="+strStartTime+"&duration="+duration;
    }

    /**
     * Return codes of getConnectivityStatus.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_ETHERNET = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Only Wi-Fi and Ethernet count as connected. No active network, mobile data or any other
     * network type returns TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                return TYPE_ETHERNET;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Null or empty input is rejected before matching, and the whole sequence must match
     * Patterns.WEB_URL, not just part of it.
     */
    static public boolean isValidUrl(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }

        return Patterns.WEB_URL.matcher(target).matches();
    }

    /**
     * time is in seconds, hence the factor of 1000. The current_skin_index preference, defaulting
     * to 5, picks the format. Skin 0 gets the day, full month name and year; every other skin gets
     * an abbreviated weekday and month. A non-numeric stored index makes parseInt throw
     * NumberFormatException.
     */
    public static String convertTime(Context context, long time) {
        Timestamp stamp = new Timestamp(time * 1000);
        Date date = new Date(stamp.getTime());
        int nSkinIndex = Integer.parseInt(Utils.getSharePreferenceValue(context, "current_skin_index", "5"));

        SimpleDateFormat sdf;
        if (nSkinIndex == 0)
            sdf = new SimpleDateFormat("d MMMM yyyy");
        else
            sdf = new SimpleDateFormat("E, MMM d, yyyy");

        return sdf.format(date);
    }

}
