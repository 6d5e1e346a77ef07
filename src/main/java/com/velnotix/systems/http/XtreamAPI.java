/*
 * Builds GET URLs for the IPTV server and the portal, and queues each on the shared Volley queue
 * under a fixed tag so a screen can cancel all requests of one kind. Server calls start from
 * serverUrl plus a script name, add the encoded username and password, then append an action and
 * its encoded id. Portal calls append a path to the portal_url resource. Results and failures go
 * straight to the caller's VolleyCallback.
 */
package com.velnotix.systems.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.velnotix.systems.R;

/**
 * GET requests to the IPTV server (player_api.php and xmltv.php under the server_url the caller
 * passes, which ends with "/") and to the portal, whose address is the portal_url string resource.
 * Each request is queued under the tag the screens cancel it by.
 */
public class XtreamAPI {

    /**
     * Both the response body and the VolleyError go to the callback through method references; no
     * parsing or retry happens here.
     */
    private static void get(String url, String tag, final VolleyCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, callback::onSuccess, callback::onError);
        // The tag is set on the request before it is queued. Cancelling by the same string cancels
        // every queued request that shares it, including other calls to the same method.
        AppController.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * The action text must begin with "&" or be empty, since it is appended directly after the
     * password. For example, user "a b", password "p" and action "&action=get_vod_streams" give
     * serverUrl + "player_api.php?username=a%20b&password=p&action=get_vod_streams".
     */
    private static String playerApi(String username, String password, String serverUrl, String action) {
        return account(serverUrl + "player_api.php", username, password) + action;
    }

    /**
     * Uri.encode percent-encodes reserved characters, so an "&" or a space in a credential stays
     * inside its own query value.
     */
    private static String account(String script, String username, String password) {
        return script + "?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    /**
     * The path is joined to the resource string with no separator added, so the resource must
     * supply the trailing "/".
     */
    private static String portal(String path) {
        return AppController.getInstance().getString(R.string.portal_url) + path;
    }

    /**
     * The code is encoded the same way as the credentials before it goes into the query.
     */
    public static void getSecurityOption(String code, VolleyCallback callback) {
        get(portal("security.php?code=" + Uri.encode(code)), "GET SECURITY OPTION", callback);
    }

    public static void getTitleList(VolleyCallback callback) {
        get(portal("notifications.php"), "GET TITLE LIST", callback);
    }

    public static void getUpdateInfo(VolleyCallback callback) {
        get(portal("update.xml"), "GET UPDATE INFO", callback);
    }

    /**
     * With an empty action, the request is the bare account query on player_api.php.
     */
    public static void loginUser(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, ""), "LOGIN USER", callback);
    }

    public static void getLiveCategory(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_live_categories"), "GET LIVE CATEGORY", callback);
    }

    /**
     * Uses xmltv.php instead of player_api.php and adds no action; only the credentials go in the
     * query.
     */
    public static void getAllEpgData(String username, String password, String serverUrl, Context context, VolleyCallback callback) {
        get(account(serverUrl + "xmltv.php", username, password), "GET ALL EPG", callback);
    }

    /**
     * The category id is encoded like the credentials and placed after the action.
     */
    public static void getLiveStreams(String username, String password, String serverUrl, String categoryId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_live_streams&category_id=" + Uri.encode(categoryId)), "GET LIVE STREAMS", callback);
    }

    public static void getSimpleDataTable(String username, String password, String serverUrl, String streamId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_simple_data_table&stream_id=" + Uri.encode(streamId)), "GET SIMPLE DATA TABLE", callback);
    }

    public static void getAllDemandCategories(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_vod_categories"), "GET ALL DEMAND CATEGORIES", callback);
    }

    public static void getAllDemands(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_vod_streams"), "GET ALL DEMANDS", callback);
    }

    public static void getDemandById(String username, String password, String serverUrl, String vodId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_vod_info&vod_id=" + Uri.encode(vodId)), "GET DEMANDS BY ID", callback);
    }

    public static void getAllSeriresCategories(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_series_categories"), "GET ALL SERIRES CATEGORIES", callback);
    }

    public static void getAllSeries(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_series"), "GET ALL SERIRES", callback);
    }

    public static void getSeriesById(String username, String password, String serverUrl, String seriesId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "&action=get_series_info&series_id=" + Uri.encode(seriesId)), "GET SERIES BY ID", callback);
    }
}
