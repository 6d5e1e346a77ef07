package com.velnotix.systems.giflib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bytes of a GIF (the portal's logo or background) off the main thread. Callers
 * override onPostExecute to use them; the bytes are null when the download fails.
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
    private static final String TAG = "GifDataDownloader";

    /**
     * params[0] is the URL. Any IOException yields null, never a partial array. This includes an
     * HTTP error status, which getInputStream raises.
     */
    @Override
    protected byte[] doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is copied in 8 KB chunks. read may return fewer bytes than the buffer
            // holds, and it returns -1 only at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "GIF download failed: " + params[0], e);
            return null;
        } finally {
            // This runs on success and on failure, so the connection is released whichever way the
            // method leaves.
            if (connection != null)
                connection.disconnect();
        }
    }
}
