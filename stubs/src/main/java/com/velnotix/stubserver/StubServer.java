/*
 * Local StubServer (not part of the app): plays, on this machine, the IPTV server (player_api.php,
 * xmltv.php, stream, timeshift and image URLs), the product's portal (security option, which
 * always refuses; notifications; update info and file) and the weather service. It answers from
 * the files of its data folder, laying out programme times around the current time.
 *
 * Run alone:  java -cp target/classes com.velnotix.stubserver.StubServer [port]   (default 8089)
 * In tests:   HttpServer server = StubServer.start(8089); ... server.stop(0);
 * Data folder: system property stubserver.data, else stubs/data (or data) under the working dir.
 * "{base}" in a data file stands for this server's address as the client called it.
 */
package com.velnotix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    public static final int DEFAULT_PORT = 8089;
    private static final long DAY = 24 * 3600 * 1000L;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StubServer on http://localhost:" + server.getAddress().getPort() + "/, data " + dataDir().getAbsolutePath());
    }

    /** Starts the server on the loopback interface (port 0 = a free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    static File dataDir() {
        String dir = System.getProperty("stubserver.data");
        if (dir != null)
            return new File(dir);
        File data = new File("stubs/data");
        return data.isDirectory() ? data : new File("data");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/";
            String[] parts = path.split("/");
            if (path.equals("/player_api.php"))
                playerApi(ex, q, base);
            else if (path.equals("/xmltv.php"))
                xmltv(ex, q, base);
            else if (path.matches("/(live|movie|series)/[^/]+/[^/]+/[^/]+"))
                stream(ex, parts, base);
            else if (path.equals("/streaming/timeshift.php"))
                timeshift(ex, q, base);
            else if (path.startsWith("/files/")) {
                // The players read a file's length from this header: a movie's info duration, an
                // episode's series episode_run_time.
                if (!path.endsWith(".srt"))
                    ex.getResponseHeaders().set("X-Content-Duration", String.valueOf(mediaSeconds(parts, base)));
                // The body is one line of text for media, and a single fixed cue whose text is the
                // file name for .srt files, not a real video or subtitle track.
                send(ex, 200, path.endsWith(".srt") ? "application/x-subrip" : "application/octet-stream",
                        path.endsWith(".srt") ? ("1\n00:00:01,000 --> 00:00:05,000\n" + parts[parts.length - 1] + "\n").getBytes(StandardCharsets.UTF_8)
                                : ("media " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
            else if (path.startsWith("/images/"))
                send(ex, 200, "image/png", png(path));
            else if (path.equals("/portal/security.php"))
                // The security code is the product's activation check: this portal passes none.
                json(ex, map("token", "FAILED", "message", "Invalid security code"));
            else if (path.equals("/portal/notifications.php"))
                json(ex, Json.parse(read("notifications.json", base)));
            else if (path.equals("/portal/update.xml"))
                send(ex, 200, "application/xml; charset=utf-8", read("update.xml", base).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/portal/update.apk"))
                send(ex, 200, "application/vnd.android.package-archive", new byte[4096]);
            else if (path.startsWith("/weather/"))
                weather(ex, q, base);
            else
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- IPTV server ----

    private static void playerApi(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> account = account(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (account == null || (!action.isEmpty() && !active(account))) {
            json(ex, map("user_info", map("auth", 0)));
            return;
        }
        switch (action) {
            case "":
                Map<String, Object> userInfo = new LinkedHashMap<>(account);
                userInfo.remove("exp_days");
                userInfo.put("exp_date", expDate(account));
                userInfo.put("auth", 1);
                userInfo.put("status", active(account) ? "Active" : "Expired");
                // Fixed at "0" here, where a real server counts the account's open connections.
                userInfo.put("active_cons", "0");
                json(ex, map("user_info", userInfo, "server_info", map("url", base.substring(7, base.length() - 1).replaceAll(":\\d+$", ""),
                        "port", String.valueOf(ex.getLocalAddress().getPort()), "https_port", "", "server_protocol", "http",
                        "rtmp_port", "", "timezone", TimeZone.getDefault().getID(),
                        "timestamp_now", System.currentTimeMillis() / 1000,
                        "time_now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()))));
                break;
            case "get_live_categories":
                json(ex, load("live.json", base).get("categories"));
                break;
            case "get_live_streams":
                json(ex, inCategory(load("live.json", base).get("streams"), q.get("category_id")));
                break;
            case "get_vod_categories":
                json(ex, load("vod.json", base).get("categories"));
                break;
            case "get_vod_streams":
                json(ex, inCategory(load("vod.json", base).get("streams"), q.get("category_id")));
                break;
            case "get_vod_info":
                Map<String, Object> vod = load("vod.json", base);
                Map<String, Object> movie = find(vod.get("streams"), "stream_id", q.get("vod_id"));
                json(ex, movie == null ? map("info", new ArrayList<>(), "movie_data", new ArrayList<>())
                        : map("info", ((Map<?, ?>) vod.get("info")).get(q.get("vod_id")), "movie_data", movie));
                break;
            case "get_series_categories":
                json(ex, load("series.json", base).get("categories"));
                break;
            case "get_series":
                json(ex, inCategory(load("series.json", base).get("series"), q.get("category_id")));
                break;
            case "get_series_info":
                Map<String, Object> series = load("series.json", base);
                Map<String, Object> show = find(series.get("series"), "series_id", q.get("series_id"));
                Map<String, Object> answer = map("seasons", new ArrayList<>(), "info", new ArrayList<>(), "episodes", new ArrayList<>());
                if (show != null) {
                    answer.putAll(obj(((Map<?, ?>) series.get("info")).get(q.get("series_id"))));
                    answer.put("info", show);
                }
                json(ex, answer);
                break;
            case "get_simple_data_table":
                json(ex, map("epg_listings", listings(q.get("stream_id"), base)));
                break;
            default:
                json(ex, new ArrayList<>());
        }
    }

    /** The account with this username and password, or null. */
    private static Map<String, Object> account(String username, String password) throws IOException {
        for (Object o : (List<?>) Json.parse(read("accounts.json", ""))) {
            Map<String, Object> account = obj(o);
            if (account.get("username").equals(username) && account.get("password").equals(password))
                return account;
        }
        return null;
    }

    /** Epoch seconds as a string, or "null" (no end); "exp_days" counts days from now. */
    private static String expDate(Map<String, Object> account) {
        if (account.containsKey("exp_days"))
            return String.valueOf(System.currentTimeMillis() / 1000 + ((Number) account.get("exp_days")).longValue() * 86400);
        return String.valueOf(account.get("exp_date"));
    }

    private static boolean active(Map<String, Object> account) {
        String exp = expDate(account);
        return exp.equals("null") || exp.isEmpty() || Long.parseLong(exp) * 1000 > System.currentTimeMillis();
    }

    private static List<Object> inCategory(Object items, String categoryId) {
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) items) {
            if (categoryId == null || categoryId.isEmpty() || categoryId.equals(String.valueOf(obj(o).get("category_id"))))
                list.add(o);
        }
        return list;
    }

    private static Map<String, Object> find(Object items, String key, String value) {
        for (Object o : (List<?>) items) {
            if (String.valueOf(obj(o).get(key)).equals(value))
                return obj(o);
        }
        return null;
    }

    /**
     * The programme slots of one channel's guide: from a day ago to two days ahead, each
     * slot_minutes long, titles taken in turn from the data by the slot's time: {start, end, programme}.
     */
    private static List<Object[]> slots(Map<String, Object> guide, long now) {
        long step = ((Number) guide.get("slot_minutes")).longValue() * 60000;
        List<?> programmes = (List<?>) guide.get("programmes");
        List<Object[]> slots = new ArrayList<>();
        // The guide is made up, not stored: the same titles repeat in a fixed cycle from a day
        // before now to two days after, and slot bounds are multiples of the step since the epoch,
        // so 30-minute slots fall on :00 and :30 UTC.
        for (long t = (now - DAY) / step * step; t < now + 2 * DAY; t += step)
            slots.add(new Object[]{t, t + step, obj(programmes.get((int) (t / step % programmes.size())))});
        return slots;
    }

    private static List<Object> listings(String streamId, String base) throws IOException {
        List<Object> listings = new ArrayList<>();
        Map<String, Object> channel = find(load("live.json", base).get("streams"), "stream_id", streamId);
        Map<String, Object> guide = channel == null ? null : obj(load("epg.json", base).get(String.valueOf(channel.get("epg_channel_id"))));
        if (guide == null)
            return listings;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean archive = "1".equals(String.valueOf(channel.get("tv_archive")));
        long now = System.currentTimeMillis();
        for (Object[] slot : slots(guide, now)) {
            long start = (Long) slot[0], end = (Long) slot[1];
            Map<?, ?> programme = (Map<?, ?>) slot[2];
            listings.add(map("id", String.valueOf(start / 60000), "epg_id", streamId,
                    "title", base64(programme.get("title")), "lang", "en",
                    "start", format.format(start), "end", format.format(end),
                    "description", base64(programme.containsKey("desc") ? programme.get("desc") : ""), "channel_id", channel.get("epg_channel_id"),
                    "now_playing", start <= now && now < end ? 1 : 0, "has_archive", archive && end <= now ? 1 : 0));
        }
        return listings;
    }

    private static void xmltv(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> account = account(q.get("username"), q.get("password"));
        if (account == null || !active(account)) {
            send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> guides = load("epg.json", base);
        List<Map<String, Object>> channels = new ArrayList<>();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"StubServer\">\n");
        for (Object o : (List<?>) load("live.json", base).get("streams")) {
            Map<String, Object> channel = obj(o);
            String id = String.valueOf(channel.get("epg_channel_id"));
            if (guides.containsKey(id) && find(channels, "epg_channel_id", id) == null) {
                channels.add(channel);
                x.append("<channel id=\"").append(xml(id)).append("\"><display-name>").append(xml(channel.get("name")))
                        .append("</display-name><icon src=\"").append(xml(channel.get("stream_icon"))).append("\"/></channel>\n");
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        for (Map<String, Object> channel : channels) {
            String id = String.valueOf(channel.get("epg_channel_id"));
            for (Object[] slot : slots(obj(guides.get(id)), now)) {
                Map<?, ?> programme = (Map<?, ?>) slot[2];
                x.append("<programme start=\"").append(format.format(slot[0])).append("\" stop=\"").append(format.format(slot[1]))
                        .append("\" channel=\"").append(xml(id)).append("\"><title>").append(xml(programme.get("title"))).append("</title>")
                        .append(programme.containsKey("desc") ? "<desc>" + xml(programme.get("desc")) + "</desc>" : "").append("</programme>\n");
            }
        }
        send(ex, 200, "application/xml; charset=utf-8", x.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** live/U/P/ID.ext answers a small body; movie/ and series/ redirect to the file under files/. */
    private static void stream(HttpExchange ex, String[] parts, String base) throws IOException {
        Map<String, Object> account = account(parts[2], parts[3]);
        if (account == null || !active(account)) {
            send(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        } else if (parts[1].equals("live")) {
            // The body is one line of text, not MPEG-TS video or an HLS playlist as the content
            // type claims, so a player can fetch it but not decode it.
            send(ex, 200, parts[4].endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t",
                    ("live " + parts[4] + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            ex.getResponseHeaders().set("Location", base + "files/" + parts[1] + "/" + parts[4]);
            send(ex, 302, "text/plain", new byte[0]);
        }
    }

    private static void timeshift(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> account = account(q.get("username"), q.get("password"));
        Map<String, Object> channel = find(load("live.json", base).get("streams"), "stream_id", q.get("stream"));
        if (account == null || !active(account))
            send(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        else if (channel == null || !"1".equals(String.valueOf(channel.get("tv_archive"))) || q.get("start") == null)
            send(ex, 404, "text/plain", "No archive".getBytes(StandardCharsets.UTF_8));
        else
        {
            ex.getResponseHeaders().set("X-Content-Duration", String.valueOf(Integer.parseInt(q.get("duration")) * 60));
            // As with live streams, the answer is a line of text, not video; only the
            // X-Content-Duration header carries a length, the duration in minutes times 60, so 30
            // gives 1800.
            send(ex, 200, "video/mp2t", ("timeshift " + q.get("stream") + " " + q.get("start") + " " + q.get("duration") + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** files/movie|series/ID.ext: the length in seconds its data gives that movie or episode. */
    private static long mediaSeconds(String[] parts, String base) throws IOException {
        String id = parts[3].replaceAll("\\..*", "");
        if (parts[2].equals("movie")) {
            Map<String, Object> info = obj(load("vod.json", base).get("info")).containsKey(id)
                    ? obj(obj(load("vod.json", base).get("info")).get(id)) : null;
            String[] hms = info == null ? new String[]{"0"} : String.valueOf(info.get("duration")).split(":");
            long seconds = 0;
            for (String part : hms)
                seconds = seconds * 60 + Long.parseLong(part);
            return seconds;
        }
        Map<String, Object> series = load("series.json", base);
        for (Map.Entry<String, Object> show : obj(series.get("info")).entrySet())
            if (Json.write(obj(show.getValue()).get("episodes")).contains("\"" + id + "\""))
                return 60L * Long.parseLong(String.valueOf(find(series.get("series"), "series_id", show.getKey()).get("episode_run_time")));
        return 0;
    }

    // ---- weather ----

    /** weather?q=CITY&appid=KEY: the city's entry of weather.json (keyed by lower-case name). */
    private static void weather(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        // Only an exact, case-insensitive match of the trimmed name is found. Forms the public
        // weather API also accepts, such as a name followed by a comma and a country code, or a
        // lookup by coordinates without q, give 404 here.
        Object city = load("weather.json", base).get(q.getOrDefault("q", "").trim().toLowerCase());
        // Any non-empty appid is accepted here, while the public weather API rejects a key it does
        // not know with this same 401 answer.
        if (q.getOrDefault("appid", "").isEmpty())
            send(ex, 401, "application/json; charset=utf-8", Json.write(map("cod", 401, "message", "Invalid API key")).getBytes(StandardCharsets.UTF_8));
        else if (city == null)
            send(ex, 404, "application/json; charset=utf-8", Json.write(map("cod", "404", "message", "city not found")).getBytes(StandardCharsets.UTF_8));
        else
            json(ex, city);
    }

    // ---- helpers ----

    /** A data file with "{base}" and "{daysAgo:N}" (epoch seconds N days before now) filled in. */
    private static String read(String name, String base) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        return java.util.regex.Pattern.compile("\\{daysAgo:(\\d+)}")
                .matcher(new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8).replace("{base}", base))
                .replaceAll(m -> String.valueOf(now - Long.parseLong(m.group(1)) * 86400));
    }

    private static Map<String, Object> load(String name, String base) throws IOException {
        return obj(Json.parse(read(name, base)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2)
            map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        return map;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String base64(Object text) {
        return Base64.getEncoder().encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An 8x8 PNG of one colour picked from the name. */
    private static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            pixels.write(0); // no filter
            for (int x = 0; x < 8; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(pixels.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
