/*
 * Checks a remote source for a newer app version and, if one exists, downloads the package and
 * hands it to the system installer. onCreate binds the views, starts a self-repeating clock, and
 * calls checkNewVersion. That method parses the XML reply for the first version and URL under the
 * first home element and stores them in versionStr and urlStr. The result sets the single button's
 * label: the upper-case update label when the remote version is greater than 6.6, otherwise the
 * upper-case back label. Clicking that button either closes the screen or, once storage-write
 * permission is held or granted, runs DownloadFile with urlStr; its final step opens the saved
 * file with an install intent.
 */
package com.velnotix.systems.main.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.felipecsl.gifimageview.library.GifImageView;
import com.velnotix.systems.R;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateSettingsActivity extends AppCompatActivity implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Both stay null until checkNewVersion finds matching elements in the reply; urlStr is the
     * address handed to DownloadFile.
     */
    String versionStr;
    String urlStr;

    TextView tvCurrentItem;
    TextView tvCurrentTime;
    TextView tvCurrentDate;

    LinearLayout llMain;
    TextView tvUpToDate;
    TextView tvInfo;
    TextView tvBtn;
    ProgressBar progressBar;
    /**
     * Request code that links the requestPermissions call in onClick to the matching branch in
     * onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION = 612;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_update);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initControl();
        setEventListener();

        m_timeHandler.post(runnableUpdateTime);

        tvCurrentItem.setText(String.format("%s | %s", getString(R.string.settings_lower), getString(R.string.update_settings)));

        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("E, MMM d, yyyy");
        java.util.Date currentTime = Utils.CurrentTime();
        String strTime = dateFormat.format(currentTime);
        tvCurrentDate.setText(strTime);

        // The network check starts last, after the views are bound, because its callbacks write to
        // progressBar, llMain, tvUpToDate, tvInfo and tvBtn.
        checkNewVersion();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    Handler m_timeHandler = new Handler();
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(this, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    protected void onDestroy() {
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if (isFocused) {
            view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        } else {
            view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == tvBtn) {
            // The button's action depends on its current text. If the text equals the upper-cased
            // back string, the screen closes; any other text starts the update path. The labels
            // set in checkNewVersion therefore decide what a click does.
            if (tvBtn.getText().toString().equals(getString(R.string.back).toUpperCase())) {
                finish();
            } else {
                // Downloading needs write access to shared storage. If that access is not held,
                // the system's answer arrives in onRequestPermissionsResult, which continues with
                // processDownload when access is granted.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            EXTERNAL_STORAGE_PERMISSION);
                } else {
                    processDownload();
                }
            }
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION) {
            // Pairs each requested permission with its result by position, so the lookup below
            // works in whatever order the system returns them.
            Map<String, Integer> perms = new HashMap<>();
            int idx = 0;
            for (String permission : permissions) {
                perms.put(permission, grantResults[idx++]);
            }

            // Check for WRITE_EXTERNAL_STORAGE
            Boolean writeExternalStorage = Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));

            // perms.get returns null when the permission is absent from the result, for example
            // when the arrays come back empty. The equals comparison above then yields false, so
            // the toast is shown instead of starting a download.
            if (writeExternalStorage) {
                processDownload();
            } else {
                Toast.makeText(this, "Write External Storage permission is a must", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void processDownload() {
        // AsyncTask runs the download off the UI thread, using the URL stored by the last version
        // check.
        new DownloadFile().execute(this.urlStr);
    }

    private void initControl() {
        tvCurrentItem = findViewById(R.id.ID_TEXT_CURRENT_ITEM);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvCurrentDate = findViewById(R.id.ID_TEXT_DATE);

        llMain = findViewById(R.id.ID_LL_MAIN);
        tvUpToDate = findViewById(R.id.ID_TEXT_UP_TO_DATE);
        tvInfo = findViewById(R.id.ID_TEXT_INFO);
        tvBtn = findViewById(R.id.ID_TEXT_BUTTON);
        progressBar = findViewById(R.id.ID_PROGRESS_BAR);

        // Background & GIF
        ImageView imgBackground = findViewById(R.id.ID_IMG_BACKGROUND);
        // Same background rules as the time-format screen: the default index is "5"; index 0 sets
        // the bundled drawable, but the cached bitmap or GIF branches below can still replace it;
        // index 4 uses a flat colour.
        if (Integer.parseInt(Utils.getSharePreferenceValue(UpdateSettingsActivity.this,"current_skin_index","5"))
        ==0)
        imgBackground.setBackgroundResource(
                R.drawable.background);
        if (Integer.parseInt(Utils.getSharePreferenceValue(UpdateSettingsActivity.this, "current_skin_index", "5"))
                ==4
        ){
            imgBackground.setBackgroundColor(getResources().getColor(R.color.dark_sub_tab_back));
        }
        else if (Utils.bitmapBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setBackground(Utils.bitmapBackground);
            findViewById(R.id.ID_GIF_BACKGROUND).setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            findViewById(R.id.ID_IMG_BACKGROUND).setVisibility(View.GONE);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick) {
                gifImageView.startAnimation();
            }
        }

        // A cached bitmap logo hides the GIF view; otherwise a cached GIF hides the image view and
        // is animated unless Utils.bIsFireStick is set.
        if (Utils.bitmapLogo != null) {
            ImageView imageView = findViewById(R.id.ID_IMG_LOGO);

            findViewById(R.id.ID_GIF_IMG_LOGO).setVisibility(View.GONE);
            if (imageView != null) {
                imageView.setImageDrawable(Utils.bitmapLogo);
            }
        } else {
            if (Utils.gifLogo != null) {
                findViewById(R.id.ID_IMG_LOGO).setVisibility(View.GONE);
                GifImageView gifImageView = findViewById(R.id.ID_GIF_IMG_LOGO);
                gifImageView.setVisibility(View.VISIBLE);
                gifImageView.setBytes(Utils.gifLogo);
                if (!Utils.bIsFireStick) {
                    gifImageView.startAnimation();
                }
            }
        }
    }

    private void setEventListener() {
        // Only the action button is wired, and what it does depends on the label checkNewVersion
        // gives it.
        tvBtn.setOnClickListener(this);
    }

    private void checkNewVersion() {

        // The spinner shows while waiting. Every outcome below hides it and reveals llMain: newer
        // version, no newer version, parse failure, or network error.
        progressBar.setVisibility(View.VISIBLE);
        XtreamAPI.getUpdateInfo(new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded while the reply is parsed.
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder;
                try {
                    dBuilder = dbFactory.newDocumentBuilder();
                    // The reply string is turned into UTF-8 bytes because the parser reads from a
                    // byte stream.
                    Document doc = dBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                    doc.getDocumentElement().normalize();
                    // Only the first home element is read. If there is none, item(0) returns null,
                    // the next line throws, and control moves to the catch.
                    Node homeNode = doc.getElementsByTagName("home").item(0);

                    if (homeNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element homeElement = (Element) homeNode;

                        // getElementsByTagName searches all descendants, so a version element
                        // nested anywhere under home counts and the first one is used; URL is
                        // found the same way below.
                        NodeList versions = homeElement.getElementsByTagName("version");
                        if (versions != null && versions.getLength() > 0) {
                            versionStr = versions.item(0).getTextContent();
                        }

                        NodeList urls = homeElement.getElementsByTagName("URL");
                        if (urls != null && urls.getLength() > 0) {
                            urlStr = urls.item(0).getTextContent();
                        }
                    }

                    Log.e("version", versionStr);
                    progressBar.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                    // Versions are compared as decimal numbers against the built-in 6.6. For
                    // example, "7.0" is newer and shows the update label, while "6.6" is equal and
                    // shows the back label. A missing or non-numeric version throws and falls to
                    // the catch.
                    if (Double.parseDouble(versionStr) > Double.parseDouble("6.6")) {
                        tvUpToDate.setText(getString(R.string.not_up_to_date) + " - Current Version 6.6");
                        tvInfo.setText(String.format("%s v%s %s", getString(R.string.app), versionStr, getString(R.string.newest_version_available)));
                        // onClick later compares this label against the back string to choose
                        // between closing and downloading.
                        tvBtn.setText(getString(R.string.update_settings).toUpperCase());
                    } else {
                        tvUpToDate.setText(getString(R.string.up_to_date) + " - Current Version 6.6");
                        tvInfo.setText(getString(R.string.no_version_available));
                        tvBtn.setText(getString(R.string.back).toUpperCase());
                    }
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                    tvUpToDate.setText(getString(R.string.warning));
                    tvInfo.setText(getString(R.string.response_error));
                    tvBtn.setText(getString(R.string.back).toUpperCase());

                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                progressBar.setVisibility(View.GONE);
                llMain.setVisibility(View.VISIBLE);
                tvUpToDate.setText(getString(R.string.warning));
                tvInfo.setText(getString(R.string.server_error));
                tvBtn.setText(getString(R.string.back).toUpperCase());
            }
        });
    }

    /**
     * Rereads is_time_format_24 on each tick, so a format saved on the time-format screen appears
     * here on the next tick.
     */
    private void setTimeInfo() {
        Calendar cal = Calendar.getInstance();
        boolean bTimeFormat_24 = Boolean.parseBoolean(Utils.getSharePreferenceValue(UpdateSettingsActivity.this, "is_time_format_24", String.valueOf(false)));
        java.text.SimpleDateFormat sdf;
        if (bTimeFormat_24) {
            sdf = new java.text.SimpleDateFormat("HH:mm a");
        } else {
            sdf = new java.text.SimpleDateFormat("h:mm a");
        }
        String strTime = sdf.format(cal.getTime());
        tvCurrentTime.setText(strTime);
    }

    /**
     * Downloads the file at the given URL into the Download folder of external storage while a
     * horizontal progress dialog shows the percentage, then launches the installer; the task's
     * result is the saved file name.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user, so it stays until onPostExecute or
            // onCancelled dismisses it.
            progressDialog = new ProgressDialog(UpdateSettingsActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                URL u = new URL(url[0]);
                URLConnection conn = u.openConnection();
                // This connection is used only to read the reported size; the bytes themselves
                // come from a second stream opened by openStream.
                conn.connect();
                final int contentLength = conn.getContentLength(); //size of the file to download
                InputStream input = new BufferedInputStream(u.openStream(), 8192);
                // The name is everything after the last slash; for example, a URL ending in
                // /files/app.apk is saved as app.apk.
                String filename = url[0].substring(url[0].lastIndexOf('/') + 1); //name of the url file/apk
                String dirPath = Environment.getExternalStorageDirectory() + "/Download/";

                //Create the download folder if it does not exist
                File directory = new File(dirPath);

                // mkdir creates only the last folder level; a failure is only logged, and opening
                // the output file then throws into the catch.
                if (!directory.exists()) {
                    if (!directory.mkdir())
                        Log.e("Make Dir", "create " + dirPath + " failed");
                }

                //if the file is already in the download folder, delete it before downloading the new one
                File file = new File(dirPath + filename);

                // An older copy with the same name is removed first, so the new file is written
                // from scratch.
                if (file.exists()) {
                    file.delete();
                }

                OutputStream output = new FileOutputStream(dirPath + filename);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Reads up to 1024 bytes at a time and publishes total*100/contentLength. For
                // example, 512000 of 1024000 bytes publishes 50. The multiplication is done in
                // long, so it does not overflow for large files before the division.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / contentLength)); //published the progress
                    output.write(data, 0, count); //writing data to file
                }

                // Flushing and closing before returning means the file is complete when
                // onPostExecute hands it to the installer.
                output.flush();
                output.close();
                input.close();


                return filename;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                UpdateSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            return "Something went wrong";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread with the percentage string published by doInBackground.
            progressDialog.setProgress(Integer.parseInt(progress[0])); //show the progress on Progress dialog
        }

        @Override
        protected void onCancelled() {
            // Closes the dialog on the failure path, because onPostExecute is skipped once the
            // task is cancelled.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String filename) {
            progressDialog.dismiss(); //dismiss the dialog after the file was downloaded

            try {
                // Rebuilds the path that doInBackground wrote to and exposes it through the app's
                // FileProvider with authority packageName + ".provider"; the read-grant flag below
                // lets the installer open that content URI.
                String path = Environment.getExternalStorageDirectory() + "/Download/" + filename;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkURI = FileProvider.getUriForFile(
                        UpdateSettingsActivity.this,
                        getApplicationContext()
                                .getPackageName() + ".provider", new File(path));
                // The package-archive MIME type sends the intent to the system installer.
                intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                // If the URI cannot be built or no activity takes the intent, a toast names the
                // file, and the velnotix folder on external storage is emptied and removed.
                Log.e("UpdateSettingsActivity", e.toString());
                Toast.makeText(UpdateSettingsActivity.this, filename + "read error.", Toast.LENGTH_LONG).show();
                File fd = new File(Environment.getExternalStorageDirectory() + "/velnotix");
                if (fd.isDirectory()) {
                    Log.e("dir", "is correct");
                    // Only the folder's direct children are deleted one by one before the folder
                    // itself.
                    String[] children = fd.list();
                    for (String child : children) {
                        new File(fd, child).delete();
                    }
                    fd.delete();
                }

            }

        }
    }
}
