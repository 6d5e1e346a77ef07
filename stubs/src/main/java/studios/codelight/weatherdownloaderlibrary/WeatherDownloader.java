/*
 * Stand-in for the weather downloader library's WeatherDownloader: asks the weather service for a
 * city's current weather, off the main thread, and answers the listener on the main looper.
 * The service's address is the app's string resource "weather_url" (a setting that points at
 * this machine), read through the listener, which is the calling Context. Request:
 * <weather_url>weather?q=<city>&appid=<key>; answer: JSON with "weather": [{"main",
 * "description"}] and "main": {"temp"} (Kelvin).
 */
package studios.codelight.weatherdownloaderlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import studios.codelight.weatherdownloaderlibrary.model.WeatherData;

public class WeatherDownloader {

    public enum Mode {
        CITYNAME
    }

    public interface WeatherDataDownloadListener {
        void onWeatherDownloadComplete(WeatherData data, Mode mode);

        void onWeatherDownloadFailed(Exception e);
    }

    private final WeatherDataDownloadListener listener;
    private final Mode mode;
    private final String baseUrl;

    public WeatherDownloader(WeatherDataDownloadListener listener, Mode mode) {
        this.listener = listener;
        this.mode = mode;
        Context context = (Context) listener;
        baseUrl = context.getString(context.getResources().getIdentifier("weather_url", "string", context.getPackageName()));
    }

    public void getCurrentWeatherData(String apiKey, String city) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                WeatherData data = parse(read(baseUrl + "weather?q=" + URLEncoder.encode(city, "UTF-8")
                        + "&appid=" + URLEncoder.encode(apiKey, "UTF-8")));
                mainHandler.post(() -> listener.onWeatherDownloadComplete(data, mode));
            } catch (Exception e) {
                mainHandler.post(() -> listener.onWeatherDownloadFailed(e));
            }
        }).start();
    }

    private static String read(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static WeatherData parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONArray list = root.getJSONArray("weather");
        WeatherData.Weather[] weather = new WeatherData.Weather[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            weather[i] = new WeatherData.Weather(item.getString("main"), item.getString("description"));
        }
        return new WeatherData(weather, new WeatherData.Main(root.getJSONObject("main").getString("temp")));
    }
}
