/*
 * Runs a full-screen live TV player with an overlay programme guide, choosing a playback engine
 * from the preference is_exo_player: 1 means ExoPlayer, 0 means IjkVideoView, and any other value
 * means LibVLC. Guide clicks, digit keys and D-pad up or down pick a channel, pass a parental-lock
 * check and set streamUrl, and the player is restarted when that URL changes. Category tabs,
 * search and the guide all rebuild the shared list AppConstants.EPG_FILTERED_DATA from
 * AppConstants.EPGDATA. Handler timers on the main looper drive channel commits, detail hiding,
 * reconnects and a four-hour inactivity check. Playback starts in onStart or onResume and is
 * released in onStop or onPause, split at API 23.
 */
package com.velnotix.systems.main.dark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.ContextMenuAdapter;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.ijkmedia.TableLayoutBinder;
import com.velnotix.systems.main.BaseActivity;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.DarkEPGView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

/**
 * The VLC callbacks it implements are wired in initializePlayer: attachViews(this) delivers
 * onNewVideoLayout and addCallback(this) delivers the surface callbacks, while onEvent serves the
 * MediaPlayer.EventListener role.
 */
public class LivePlayerActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    private LinearLayout llContent, llDetails;
    private FrameLayout flRoot;
    private TextView tvSelectedChannelNumber;
    private EditText edtSearch;
    private ImageView ivPlayBtn, ivSearch;
    private IjkVideoView mVideoView;
    /**
     * Bundle keys are used only when ExoPlayer is the engine. onSaveInstanceState writes them and
     * onCreate reads them back, so a recreated activity resumes at the same window and position.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    /**
     * Log tag for the download speed test in DownloadSpeedTask; the other logs in this class use
     * their own literal tags.
     */
    private static final String TAG = "DownloadSpeedTest";
    private TabLayout tlCategory;
    private DarkEPGView epgView;
    private ProgressBar progressBar;
    /**
     * ExoPlayer state is set up only when is_exo_player is 1. currentWindow, playbackPosition and
     * playWhenReady form the resume point that updateStartPosition captures and initializePlayer
     * applies. shouldAutoPlay is given to each new player and refreshed from the old one in
     * releasePlayer.
     */
    protected ExoPlayer player;
    protected DataSource.Factory mediaDataSourceFactory;
    protected BandwidthMeter bandwidthMeter;
    protected Timeline.Window window;
    protected boolean shouldAutoPlay;
    protected PlayerView playerView;
    protected int currentWindow;
    protected long playbackPosition;
    protected boolean playWhenReady;
    /**
     * URL of the channel that should be playing, built by Utils.makeStreamURL. It is compared
     * ignoring case to decide whether a new selection needs a restart. While it is null or empty,
     * onStart and onResume start nothing.
     */
    private String streamUrl;
    /**
     * URL that ExoPlayer was last prepared with. updateStartPosition compares it to streamUrl so
     * that a saved position is not reused for a different channel.
     */
    private String playingStreamUrl;
    /**
     * Channel picked by number or D-pad that is waiting for selectChannelRunnable to commit it. It
     * is null while the typed number matches no channel.
     */
    private ChannelItem selectedChannelItem;
    // ImageView For Selected Channel's Logo
    private ImageView ivChannel;

    // TextView For Selected Channel's Info.
    private TextView tvTopicName, tvTopicDescription, tvTopicPlayTime, tvChannelNumber, tvChannelName;

    // Divider for Detail Panel
    private View vDivider;
    /**
     * Tab index of the category on screen. It is returned to the caller as categoryIndex in the
     * result intent and used to refocus that tab when the guide loses focus.
     */
    private int currentCategoryIndex;
    /**
     * Category ID whose parental password was entered most recently. Only one category stays
     * unlocked: choosing a channel outside the parental list sets it back to null, so the password
     * is asked again next time.
     */
    private String padUnlockedCategory;
    /**
     * Shared by the delayed restarts: reconnectRunnable for ExoPlayer, Ijk and the activity's VLC
     * event handlers, and manualReconnectRunnable for the VLC listener set in initializePlayer.
     * releasePlayer removes reconnectRunnable from it first.
     */
    protected Handler reconnectHandler = new Handler();
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Both values become -1, the value of C.INDEX_UNSET, so initializePlayer skips its
            // seek and the stream restarts at its default live position rather than an old offset.
            currentWindow = -1;
            playbackPosition = -1;
            initializePlayer();
        }
    };

    /**
     * Digits typed so far on the remote. They are shown in tvSelectedChannelNumber and cleared
     * when selectChannelRunnable fires.
     */
    private String selectedChannelNumber = "";
    private Handler selectChannelHandler = new Handler();
    /**
     * Commits a channel chosen by number or D-pad two seconds after the last key, so several
     * digits can be typed before anything plays. Channels in parental categories need the
     * currently unlocked category or the password; other channels play at once. In every path, a
     * channel whose URL equals streamUrl keeps playing without a restart.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // If the typed number was erased in the meantime, nothing is committed, and the label
            // and the details timer are left as they are.
            if(selectedChannelNumber.isEmpty())return;
            if(selectedChannelItem != null){
                // A channel is gated when its category ID is in the parental list; the check
                // compares category IDs only.
                if(AppConstants.LIVE_PARENTAL.values.contains(selectedChannelItem.m_sCategory_ID)){
                    if(null != padUnlockedCategory && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)){
                        String streamURL = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(selectedChannelItem);
                        // On first play there is nothing to release. A different URL releases the
                        // old engine before the new one is built. An equal URL, compared ignoring
                        // case, does nothing.
                        if(null == streamUrl){
                            streamUrl = streamURL;
                            initializePlayer();
                        }
                        else if(!streamUrl.equalsIgnoreCase(streamURL)){
                            streamUrl = streamURL;
                            releasePlayer();
                            initializePlayer();
                        }
                    }
                    else{
                        // The password dialog reuses the parental layout with the confirmation
                        // field hidden. The entered text must equal the stored preference
                        // parental_password.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View wrapper = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog confirmDlg = new Dialog(LivePlayerActivity.this,R.style.Theme_CustomDialog);
                        confirmDlg.setContentView(wrapper);
                        TextView text = wrapper.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = wrapper.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = wrapper.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView btnSetPassword = wrapper.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        text.setText(getString(R.string.confirm_password));
                        btnSetPassword.setText(getString(R.string.confirm_password));
                        btnSetPassword.setOnClickListener(view -> {
                            String password = edtPassword.getText().toString();
                            // A wrong entry only shows a toast and leaves the dialog open for
                            // another try.
                            if(!password.equals(Utils.getSharePreferenceValue(LivePlayerActivity.this, "parental_password", ""))){
                                Toast.makeText(LivePlayerActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // A correct password unlocks the whole category, so later channels
                                // in it skip the dialog until a channel from another category is
                                // chosen.
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String streamURL = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(selectedChannelItem);
                                // This branch differs from the ones above: it starts playback
                                // directly when ExoPlayer is selected and has no player yet.
                                // Otherwise it restarts only when the URL differs.
                                if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1 && player == null){
                                    streamUrl = streamURL;
                                    initializePlayer();
                                }
                                else if(!streamUrl.equalsIgnoreCase(streamURL)){
                                    streamUrl = streamURL;
                                    releasePlayer();
                                    initializePlayer();
                                }
                                confirmDlg.dismiss();
                            }
                        });
                        confirmDlg.show();
                    }
                }
                else{
                    // Moving to a channel outside the parental categories locks them again.
                    padUnlockedCategory = null;
                    String streamURL = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if(null == streamUrl){
                        streamUrl = streamURL;
                        initializePlayer();
                    }
                    else if(!streamUrl.equalsIgnoreCase(streamURL)){
                        streamUrl = streamURL;
                        releasePlayer();
                        initializePlayer();
                    }
                }
            }
            // The typed number is cleared whether or not a channel was found, so an unknown number
            // simply disappears after the delay.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // Details opened by this selection are hidden five seconds later by detailRunnable.
            if(llDetails.getVisibility() == View.VISIBLE)
            detailHandler.postDelayed(detailRunnable, 5000);
        }
    };

    private Handler detailHandler = new Handler();
    /**
     * Hides the details panel and the caption and audio-track buttons, then gives focus back to
     * flRoot so key presses reach its key listener again.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            // The panel is hidden only when skin_epg is true, which is its default. When it is
            // false the panel stays up and only the buttons go.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "skin_epg",String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
            if(null!=btnCloseCaption){
                btnCloseCaption.setVisibility(View.GONE);
            }
            if(null!=btnAudioTrack) {
                btnAudioTrack.setVisibility(View.GONE);
            }
            flRoot.requestFocus();
        }
    };

    /**
     * LibVLC objects and the views they draw into. All stay null unless the VLC engine is chosen.
     * mLibVLC and mMediaPlayer are created together in initializePlayer and released together in
     * releasePlayer.
     */
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private final Handler mHandler = new Handler();
    /**
     * Posted from the layout-change listener. Removing it before each post merges several layout
     * passes into one updateVideoSurfaces call.
     */
    private final Runnable mRunnable = this::updateVideoSurfaces;

    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * True for two seconds after the first back press while playing. A second press inside that
     * window leaves the activity.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    private Handler userInteractionHandler = new Handler();
    /**
     * Fires after four hours without user input while something is playing. It shows a warning,
     * and unless the user dismisses it, continuePlayRunnable stops playback two minutes later.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LivePlayerActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
            dialog = builder.create();
            // Any dismissal, by the OK button or by cancelling, removes the pending stop, so
            // answering the warning keeps the stream running.
            dialog.setOnDismissListener(dialog -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();
            // Set the layout gravity for the button to the center.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            positiveButton.setLayoutParams(layoutParams);

            // 1000 * 120 is 120,000 ms, which is two minutes.
            continuePlayHandler.postDelayed(continuePlayRunnable, 1000 * 120);
        }
    };

    /**
     * Warning dialog created by userInteractionRunnable; continuePlayRunnable closes it if it is
     * still showing.
     */
    private AlertDialog dialog;
    private Handler continuePlayHandler = new Handler();
    /**
     * Stops whichever engine the preference selects, then asks whether to keep watching. The
     * players are stopped, not released, so Yes hands them back to initializePlayer, which reuses
     * the ExoPlayer instance and rebuilds the VLC one.
     */
    private Runnable continuePlayRunnable = () -> {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }

        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
            if(null != player) player.stop();
        }
        else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0) {
            if(null != mVideoView) mVideoView.stopPlayback();
        }
        else {
            // The VLC event listener is removed before stop so that the Stopped event does not
            // schedule a manual reconnect.
            if(null != mMediaPlayer) { mMediaPlayer.setEventListener(null); mMediaPlayer.stop(); }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View wrapper = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
        final Dialog confirmDlg = new Dialog(LivePlayerActivity.this,R.style.Theme_CustomDialog);
        confirmDlg.setContentView(wrapper);
        TextView text = confirmDlg.findViewById(R.id.tvDescription);
        text.setText(getString(R.string.user_interaction_check_play_continue));
        TextView btnOk = confirmDlg.findViewById(R.id.ID_BUTTON_OK);
        btnOk.setText(getString(R.string.yes));
        // Yes restarts streamUrl and re-arms the four-hour check, because the stop left no pending
        // inactivity timer.
        confirmDlg.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            //  Re-Play the current channel
            initializePlayer();

            // Reset the the handler for 4 hours.
            userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
            confirmDlg.dismiss();
        });

        TextView btnCancel = confirmDlg.findViewById(R.id.ID_BUTTON_CANCEL);
        btnCancel.setText(getString(R.string.no));
        // Choosing No closes the player without the categoryIndex result that onBackPressed sets.
        confirmDlg.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            //  Back To the EPG Page.
            finish();
            confirmDlg.dismiss();
        });
        confirmDlg.show();
    };

    /**
     * Budget for manual VLC reconnects: up to three attempts, each ten seconds after a Stopped,
     * EndReached or EncounteredError event, with only one pending at a time. The count returns to
     * zero when VLC reports Playing.
     */
    private int reconnectionAttempts = 0;
    private final int MAX_RECONNECTION_ATTEMPTS = 3;
    private final long RECONNECTION_DELAY = 10000;
    private boolean isManualReconnectScheduled = false;
    /**
     * Replays streamUrl on the existing VLC player with a fresh Media. If the player was released
     * in the meantime, it only clears the pending flag, which lets a later failure schedule again.
     */
    private final Runnable manualReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (null == mMediaPlayer) {
                isManualReconnectScheduled = false;
                return;
            }
            // makeAvaiableUrl is applied here and in the ExoPlayer and VLC paths of
            // initializePlayer, while the Ijk path passes streamUrl unchanged.
            IMedia media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            media.addOption(":fill-screen");
            mMediaPlayer.setMedia(media);
            mMediaPlayer.play();
            isManualReconnectScheduled = false; // Restablecer después del delay
        }
    };

    public LivePlayerActivity() { }

    /**
     * Only the ExoPlayer engine needs setup here. Its data source factory sends the configured
     * user agent when one exists, or otherwise a default from Util.getUserAgent, and reports
     * transfers to the bandwidth meter. initControl must run before setEventListener and updateEpg
     * because both use the bound views. updateEpg sets streamUrl so that onStart or onResume can
     * begin playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_dark);
        // Keeps the display on for the whole life of the window, in addition to the keepScreenOn
        // changes that the ExoPlayer listener makes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1){
            // On a fresh start, no start position is set, so playback begins at the default
            // position. After recreation, the values saved in onSaveInstanceState are restored.
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = C.INDEX_UNSET;
                playbackPosition = 0;
            } else {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }
            shouldAutoPlay = true;
            bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            if(null != Utils.securityInfo.userAgent && !Utils.securityInfo.userAgent.isEmpty()) mediaDataSourceFactory = new DefaultDataSourceFactory(this, Utils.securityInfo.userAgent, (TransferListener) bandwidthMeter);
            else mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            window = new Timeline.Window();
        }

        initControl();
        setEventListener();
        updateEpg();
    }

    /**
     * Closes the guide first if it is open. Otherwise, when the chosen engine is not playing, one
     * press leaves at once. While playing, the first press shows a hint and a second press within
     * two seconds leaves. Each exit cancels the inactivity timer and returns categoryIndex so the
     * caller can show the same category.
     */
    @Override
    public void onBackPressed() {
        if(llContent.getVisibility() == View.VISIBLE){
            hideGuide();
            return;
        }
        if(!doubleBackToExitPressedOnce){
            if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
                // For ExoPlayer, a hidden playerView counts as not playing, which is the state
                // left after a network error.
                if (null == player || null == playerView || playerView.getVisibility() != View.VISIBLE)
                {
                    doubleBackToExitPressedOnce = true;
                    userInteractionHandler.removeCallbacks(userInteractionRunnable);
                    Intent i = new Intent();
                    i.putExtra("categoryIndex", currentCategoryIndex);
                    setResult(RESULT_OK, i);
                    finish();
                    return;
                }
            }
            else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0) {
                if (null == mVideoView || !mVideoView.isPlaying())
                {
                    doubleBackToExitPressedOnce = true;
                    userInteractionHandler.removeCallbacks(userInteractionRunnable);
                    Intent i = new Intent();
                    i.putExtra("categoryIndex", currentCategoryIndex);
                    setResult(RESULT_OK, i);
                    finish();
                    return;
                }
            }
            else {
                if (null == mMediaPlayer || !mMediaPlayer.isPlaying())
                {
                    doubleBackToExitPressedOnce = true;
                    userInteractionHandler.removeCallbacks(userInteractionRunnable);
                    Intent i = new Intent();
                    i.putExtra("categoryIndex", currentCategoryIndex);
                    setResult(RESULT_OK, i);
                    finish();
                    return;
                }
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(LivePlayerActivity.this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
            // Clears the flag after 2,000 ms, which closes the double-press window.
            new Handler().postDelayed(()-> doubleBackToExitPressedOnce = false,2000);
        }
        else {
            doubleBackToExitPressedOnce = true;
            userInteractionHandler.removeCallbacks(userInteractionRunnable);
            Intent i = new Intent();
            i.putExtra("categoryIndex", currentCategoryIndex);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * From API 24 the activity can be visible while paused, for example in multi-window mode, so
     * playback follows onStart and onStop there; older versions use onResume and onPause. Nothing
     * starts until updateEpg has set streamUrl.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            if (null != streamUrl && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= 23) {
           if(null != streamUrl && !streamUrl.isEmpty()) {
               initializePlayer();
           }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }

        // Reminders are saved as JSON on every pause, so changes made from the long-press menu
        // survive leaving the screen.
        String reminderArray = new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY);
        Utils.setSharePreferenceValue(LivePlayerActivity.this, "ReminderArray", reminderArray);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Only ExoPlayer has a resume point to store, and the position is refreshed from the live
     * player before it is written.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Every key or touch cancels the pending inactivity warning. It re-arms it for four hours
     * (14,400,000 ms) only while the chosen engine is playing, so a stopped screen never triggers
     * the warning.
     */
    @Override
    public void onUserInteraction() {
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
            if (null != player && player.getPlayWhenReady()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
            }
        }else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0){
            if (null != mVideoView && mVideoView.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
            }
        }
        else {
            if (null != mMediaPlayer && mMediaPlayer.isPlaying()){
                userInteractionHandler.postDelayed(userInteractionRunnable, 1000 * 60 * 60 * 4);
            }
        }
        super.onUserInteraction();
    }

    /**
     * Takes a snapshot of the ExoPlayer position for a later restart. If streamUrl has changed
     * since the last prepare, the window is set to C.INDEX_UNSET so initializePlayer does not seek
     * the new channel. For example, switching from channel A to B records A's position in
     * releasePlayer, but B starts at its default.
     */
    protected void updateStartPosition() {
        if (player == null) {
            return;
        }

        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        if (!Objects.equals(streamUrl, playingStreamUrl)) currentWindow = C.INDEX_UNSET;
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * Binds the views. Only the fields of the selected engine are assigned, so the other engines'
     * view fields stay null, and every engine branch below tests the same preference.
     */
    @Override
    protected void initControl() {
        super.initControl();
        flRoot = findViewById(R.id.ID_FL_ROOT);
        // Skin index 0, read with a default of 5, uses the drawable background; other skins keep
        // the layout's own background.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0) {
            flRoot.setBackgroundResource(R.drawable.background);
        }
        llContent = findViewById(R.id.ID_LL_CONTENT);
        ivSearch = findViewById(R.id.ID_IMG_SEARCH);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        tlCategory = findViewById(R.id.ID_TAB_LAYOUT);
        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        // Details start hidden; the number keys, the D-pad and the left key reveal them.
        llDetails.setVisibility(View.GONE);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);
        progressBar = findViewById(R.id.ID_PROGRESS);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        vDivider = findViewById(R.id.ID_DIVIDER);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        }
        else {
            mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
            mVideoSurface = findViewById(R.id.video_surface);
        }
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Wires all input. Keys reach flRoot only while it has focus, which showGuide, hideGuide and
     * detailRunnable move on purpose. A click on flRoot opens the guide. Guide callbacks pick
     * channels, favourites and reminders, and the caption and audio buttons open track menus for
     * each engine.
     */
    private void setEventListener() {
        flRoot.setOnClickListener(view -> showGuide());

        flRoot.setOnKeyListener((view, i, keyEvent) -> {
            int keyCode = keyEvent.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // Digits and D-pad up or down act on key release, so holding a key does not
                    // repeat the channel step.
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyEvent.getKeyCode());
                        return true;
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        // Left opens the details and the caption and audio buttons only when
                        // neither the details nor the guide is showing. The long test below
                        // consumes the key and does nothing when the chosen engine is not playing.
                        if (null != llDetails && llDetails.getVisibility() != View.VISIBLE && llContent.getVisibility() != View.VISIBLE) {
                                // Each bracket is true when its engine is not the chosen one or is
                                // not playing, so all three being true means nothing is playing.
                                // For example, with is_exo_player at 0 and mVideoView playing, the
                                // second bracket is false and the details open.
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) != 1 || null == playerView || !player.getPlayWhenReady()) && (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) != 0 || null == mVideoView || !mVideoView.isPlaying()) && (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) != 2 || null == mMediaPlayer || !mMediaPlayer.isPlaying())) {
                                    return true;
                                }
                                if(null!=btnCloseCaption){
                                    btnCloseCaption.setVisibility(View.VISIBLE);
                                    btnCloseCaption.requestFocus();
                                }
                                if(null!=btnAudioTrack){
                                    btnAudioTrack.setVisibility(View.VISIBLE);
                                }
                                llDetails.setVisibility(View.VISIBLE);
                                detailHandler.removeCallbacks(detailRunnable);
                                // Restarting the timer keeps the panel up for a full five seconds
                                // from this press.
                                detailHandler.postDelayed(detailRunnable, 5 * 1000);
                        }
                        return true;
                    }
                    else {
                        return false;
                    }
                }

                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Right acts on the press rather than the release, unlike left. Returning
                    // false for the release lets that event pass on.
                    if(keyEvent.getAction() != KeyEvent.ACTION_UP) {
                        if (null != llDetails && llDetails.getVisibility() != View.VISIBLE && llContent.getVisibility() != View.VISIBLE) {
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) != 1 || null == playerView || !player.getPlayWhenReady()) && (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) != 0 || null == mVideoView || !mVideoView.isPlaying()) && (Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) != 2 || null == mMediaPlayer || !mMediaPlayer.isPlaying())) {
                                    return true;
                                }
                            // With enable_live_pause, which is off by default, right stops the
                            // stream and shows a play button that restarts it. Otherwise right
                            // opens the media and network info dialog.
                            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "enable_live_pause", String.valueOf(false)))) {
                                if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
                                    if (null != playerView && player.getPlayWhenReady()) {
                                        player.stop();
                                    }
                                }
                                else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0){
                                    mVideoView.stopPlayback();
                                }
                                else {
                                    // For VLC, the listener is removed and any pending manual
                                    // reconnect is cancelled first, so the stop is not followed by
                                    // an automatic replay.
                                    mMediaPlayer.setEventListener(null);
                                    reconnectHandler.removeCallbacks(manualReconnectRunnable);
                                    mMediaPlayer.stop();
                                }
                                ivPlayBtn.setVisibility(View.VISIBLE);
                                ivPlayBtn.requestFocus();
                            } else {
                                showMediaInfo();
                            }
                        }
                        return true;
                    }
                    else {
                        return false;
                    }
                }

                case KeyEvent.KEYCODE_FORWARD_DEL: {
                    // Forward-delete works on key down and erases the last typed digit.
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(keyEvent.getKeyCode());
                        return true;
                    }
                    break;
                }
                default:
                    return false;
            }

            return false;
        });

        // After a live pause, the play button restarts the current streamUrl through
        // initializePlayer and then hides itself.
        ivPlayBtn.setOnClickListener(view -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
        });

        ivSearch.setOnClickListener(view -> {
            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
        });

        // The search box is visible only while it has focus.
        edtSearch.setOnFocusChangeListener((view, b) -> {
            if(!b)edtSearch.setVisibility(View.GONE);
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
               // Each keystroke rebuilds the filtered list from all channels through
               // searchChannel.
               searchChannel(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        epgView.setEPGClickListener(new DarkEPGView.EPGClickListener() {
            // Follows the same parental and restart rules as selectChannelRunnable. A click,
            // however, closes the guide first and updates the details panel at once instead of
            // after a delay.
            @Override
            public void onChannelClicked(int channelIndex, ChannelItem channelItem){
                if(AppConstants.LIVE_PARENTAL.values.contains(channelItem.m_sCategory_ID)){
                    if(null != padUnlockedCategory && padUnlockedCategory.equals(channelItem.m_sCategory_ID)){
                        String streamURL = Utils.makeStreamURL(LivePlayerActivity.this, channelItem.m_sStreamID);
                        hideGuide();
                        epgView.setPlayingChannelItem(channelItem);
                        showSelectedTopicInfo(channelItem);
                        if(null == streamUrl){
                            streamUrl = streamURL;
                            initializePlayer();
                        }
                        else if(!streamUrl.equalsIgnoreCase(streamURL)){
                            streamUrl = streamURL;
                            releasePlayer();
                            initializePlayer();
                        }
                    }
                    else{
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        final View wrapper = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog confirmDlg = new Dialog(LivePlayerActivity.this,R.style.Theme_CustomDialog);
                        confirmDlg.setContentView(wrapper);
                        TextView text = wrapper.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = wrapper.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = wrapper.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView btnSetPassword = wrapper.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        text.setText(getString(R.string.confirm_password));
                        btnSetPassword.setText(getString(R.string.confirm_password));
                        btnSetPassword.setOnClickListener(view -> {
                            String password = edtPassword.getText().toString();
                            if(!password.equals(Utils.getSharePreferenceValue(LivePlayerActivity.this, "parental_password", ""))){
                                Toast.makeText(LivePlayerActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                padUnlockedCategory = channelItem.m_sCategory_ID;
                                String streamURL = Utils.makeStreamURL(LivePlayerActivity.this, channelItem.m_sStreamID);
                                hideGuide();
                                epgView.setPlayingChannelItem(channelItem);
                                showSelectedTopicInfo(channelItem);
                                if(null == streamUrl){
                                    streamUrl = streamURL;
                                    initializePlayer();
                                }
                                else if(!streamUrl.equalsIgnoreCase(streamURL)){
                                    streamUrl = streamURL;
                                    releasePlayer();
                                    initializePlayer();
                                }
                                confirmDlg.dismiss();
                            }
                        });
                        confirmDlg.show();
                    }
                }
                else{
                    padUnlockedCategory = null;
                    String streamURL = Utils.makeStreamURL(LivePlayerActivity.this, channelItem.m_sStreamID);
                    hideGuide();
                    epgView.setPlayingChannelItem(channelItem);
                    showSelectedTopicInfo(channelItem);
                    if(null == streamUrl){
                        streamUrl = streamURL;
                        initializePlayer();
                    }
                    else if(!streamUrl.equalsIgnoreCase(streamURL)){
                        streamUrl = streamURL;
                        releasePlayer();
                        initializePlayer();
                    }
                }
            }

            // when user click the event in EPG Page
            @Override
            public void onEventClicked(int channelIndex, int topicIndex, ItemTopic topic) {
            }

            // Toggles the channel number in the favourite set, recounts every category and
            // relabels the tab at position 1, which this code treats as the favourites tab. Only
            // the favourites count can change here. Relabelling keeps the tab text equal to name
            // plus count, which onTabSelected relies on to find the category.
            public void onFavoriteClicked(int position, ChannelItem item) {
                if(AppConstants.FAVORITE_CHANNEL.values.contains(item.m_sTvNum))AppConstants.FAVORITE_CHANNEL.values.remove(item.m_sTvNum);
                else AppConstants.FAVORITE_CHANNEL.values.add(item.m_sTvNum);
                calculateCountForCategory();
                Objects.requireNonNull(tlCategory.getTabAt(1)).setText(AppConstants.CHANNEL_CATEGORY_LIST.get(1).category_name+" "+AppConstants.CHANNEL_CATEGORY_LIST.get(1).channelCount);
            }

            public void onSelectedChannelByNumber(int newEvent) {
            }

            // Shows a context menu for the long-pressed programme. It holds one favourite entry
            // for the channel at position in EPG_FILTERED_DATA, then either a remove-reminder
            // entry when an equal topic is already stored, or an add-reminder entry when the topic
            // starts in the future. A running or past topic without a reminder gets no reminder
            // entry.
            public void onLongClicked(int position, ItemTopic topic) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View wrapper = inflater.inflate(R.layout.context_menu_dialog, null, false);
                final Dialog confirmDlg = new Dialog(LivePlayerActivity.this,R.style.Theme_CustomDialog);
                confirmDlg.setContentView(wrapper);
                final ListView menuList = wrapper.findViewById(R.id.ID_CONTEXT_MENU);
                ArrayList<String> items = new ArrayList<>();
                if(AppConstants.FAVORITE_CHANNEL.values.contains(AppConstants.EPG_FILTERED_DATA.get(position).m_sTvNum)){
                    items.add(getString(R.string.remove_from_favorite));
                }
                else{
                    items.add(getString(R.string.add_to_favorite));
                }

                int index = -1;
                // A linear search with IsSameWith; the index of the first equal reminder is kept
                // for removal.
                for(int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++){
                    if(AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(topic)){
                        index = i;
                        break;
                    }
                }
                if(index != -1){
                    items.add(getString(R.string.remove_from_reminder));
                }
                else{
                    if(topic.m_dateTopicStart != null && topic.m_dateTopicStart.after(Utils.CurrentTime())){
                        items.add(getString(R.string.add_to_reminder));
                    }
                }

                // Create the menuList
                ContextMenuAdapter adapter = new ContextMenuAdapter(LivePlayerActivity.this, items);
                menuList.setAdapter(adapter);
                final int finalIndex = index;

                // Rows are told apart by their displayed text. Any row that is neither a favourite
                // label nor the add-reminder label is the remove-reminder row, which deletes
                // finalIndex.
                menuList.setOnItemClickListener((adapterView, view, i, l) -> {
                    TextView txtChannel = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    if(txtChannel.getText().toString().equals(getString(R.string.remove_from_favorite)) || txtChannel.getText().toString().equals(getString(R.string.add_to_favorite))){
                        onFavoriteClicked(position, AppConstants.EPG_FILTERED_DATA.get(position));
                    }
                    else if(txtChannel.getText().toString().equals(getString(R.string.add_to_reminder))){
                        AppConstants.REMINDER_TOPIC_ARRAY.add(topic);
                    }
                    else{
                        AppConstants.REMINDER_TOPIC_ARRAY.remove(finalIndex);
                    }
                    confirmDlg.dismiss();
                });

                confirmDlg.show();
            }

            // Redraws the guide from the current filtered data.
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw(true);
            }

            // When focus leaves the guide, it goes to the tab of the current category.
            @Override
            public void onLostFocus() {
                if(null!= Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).view){
                    Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).view.requestFocus();
                }
            }
        });

        if(null!=btnCloseCaption){
            btnCloseCaption.setOnClickListener(v -> {
                // Builds a subtitle menu for the chosen engine. ExoPlayer uses subTitleTrackList,
                // gathered in onTracksChanged; Ijk and VLC read their tracks from the player at
                // click time.
                if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
                    // The list starts with the disable entry, so more than one entry means at
                    // least one subtitle language is known.
                    if(subTitleTrackList.size() > 1){
                        PopupMenu popupMenu;
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        popupMenu = new PopupMenu(contextThemeWrapper, btnCloseCaption);
                        for (String track : subTitleTrackList) {
                            if(null != track && !track.isEmpty()){
                                if(track.equals(getString(R.string.disable))){
                                    popupMenu.getMenu().add(getString(R.string.disable));
                                } else {
                                    // Language codes are shown in their own language with the
                                    // first letter in capitals; for example, es becomes español
                                    // and then Español. The click handler builds the same label
                                    // again to find the matching code.
                                    Locale locale = new Locale(track);
                                    String language = locale.getDisplayLanguage(locale);
                                    language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                    popupMenu.getMenu().add(language);
                                }
                            }
                        }

                        popupMenu.setOnMenuItemClickListener(item -> {
                            if(getTrackSelector()!=null) {
                                for (String track : subTitleTrackList) {
                                    if(null != track && !track.isEmpty()){
                                        if(track.equals(getString(R.string.disable))){
                                            // Disable only hides the subtitle view; the preferred
                                            // text language stays as it was.
                                            if(item.getTitle().toString().equals(getString(R.string.disable))){
                                                playerView.getSubtitleView().setVisibility(View.GONE);
                                                return true;
                                            }
                                        }
                                        else{
                                            Locale locale = new Locale(track);
                                            String language = locale.getDisplayLanguage(locale);
                                            language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                            if (language.equals(item.getTitle().toString())) {
                                                // The choice is applied as the preferred text
                                                // language, leaving ExoPlayer to pick the track. The
                                                // subtitle view is shown again in case disable had
                                                // hidden it.
                                                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage(track).build());
                                                playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                return true;
                            }
                            return true;
                        });
                        popupMenu.show();
                    }
                }
                else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0){
                    if(null != mVideoView){
                        // The Ijk menu starts with disable, followed by every timed-text track,
                        // and is not shown when the stream has none.
                        ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        if(trackInfos.length > 0){
                            PopupMenu popupMenu;
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                            popupMenu = new PopupMenu(contextThemeWrapper, btnCloseCaption);
                            int nAudio = 0;
                            popupMenu.getMenu().add(R.string.disable);
                            for (ITrackInfo info : trackInfos) {
                                if(null != info){
                                    if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale locale = new Locale(info.getLanguage());
                                        String language = locale.getDisplayLanguage(locale);
                                        language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                        popupMenu.getMenu().add(language);
                                        nAudio++;
                                    }
                                }
                            }

                            // Here nAudio counts the subtitle tracks.
                            if(nAudio == 0) return;
                            popupMenu.setOnMenuItemClickListener(item -> {
                                if(item.getTitle().toString().equals(getString(R.string.disable))){
                                    // A currentSubTitleIndex of -1 means no subtitle track is
                                    // selected.
                                    if(currentSubTitleIndex > -1){
                                        mVideoView.deselectTrack(currentSubTitleIndex);
                                    }
                                    currentSubTitleIndex = -1;
                                }
                                else{
                                    // index counts every entry of trackInfos, including other
                                    // track types and nulls, so it equals the position that
                                    // selectTrack and deselectTrack expect. For example, with
                                    // tracks video, audio and text(en), the English item gives
                                    // index 2.
                                    int index = 0;
                                    for (ITrackInfo info : trackInfos) {
                                        if(null != info){
                                            if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                                Locale locale = new Locale(info.getLanguage());
                                                String language = locale.getDisplayLanguage(locale);
                                                language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                                if (language.equals(item.getTitle().toString())) {
                                                    if(currentSubTitleIndex != index){
                                                        currentSubTitleIndex = index;
                                                        mVideoView.selectTrack(currentSubTitleIndex);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        index++;
                                    }
                                }
                                return true;
                            });
                            popupMenu.show();
                        }
                    }
                }
                else{
                    if(null != mMediaPlayer){
                        // The VLC menu lists every subtitle track by name. A choice is mapped back
                        // by the first case-insensitive name match and applied by that track's id.
                        if(mMediaPlayer.getSpuTracksCount() > 1){
                            MediaPlayer.TrackDescription[] trackInfos = mMediaPlayer.getSpuTracks();
                            PopupMenu   popupMenu = new PopupMenu(this, btnCloseCaption);
                            for (MediaPlayer.TrackDescription info : trackInfos) {
                                popupMenu.getMenu().add(info.name);
                            }

                            popupMenu.setOnMenuItemClickListener(item -> {
                                int i = 0;
                                for (MediaPlayer.TrackDescription track : trackInfos) {
                                    if(track.name.equalsIgnoreCase(item.getTitle().toString())){
                                        break;
                                    }
                                    i++;
                                }

                                mMediaPlayer.setSpuTrack(trackInfos[i].id);
                                return true;
                            });

                            popupMenu.show();
                        }
                    }
                }
            });
        }

        if(null!=btnAudioTrack){
            btnAudioTrack.setOnClickListener(v -> {
                // Audio menus follow the same pattern as subtitles; for ExoPlayer the choice
                // becomes the preferred audio language.
                if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
                    // A menu appears only when more than one audio language was collected.
                    if(audioTrackList.size() > 1){
                        PopupMenu popupMenu;
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        popupMenu = new PopupMenu(contextThemeWrapper, btnAudioTrack);
                        for (String track : audioTrackList) {
                            if(null != track && !track.isEmpty()){
                                Locale locale = new Locale(track);
                                String language = locale.getDisplayLanguage(locale);
                                language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                popupMenu.getMenu().add(language);
                            }
                        }

                        popupMenu.setOnMenuItemClickListener(item -> {
                            if(getTrackSelector()!=null) {
                                for (String track : audioTrackList) {
                                    if(null != track && !track.isEmpty()){
                                        Locale locale = new Locale(track);
                                        String language = locale.getDisplayLanguage(locale);
                                        language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                        if (language.equals(item.getTitle().toString())) {
                                            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(track).build());
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            }
                            return true;
                        });
                        popupMenu.show();
                    }
                }
                else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0){
                    if(null != mVideoView){
                        ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        if(trackInfos.length > 0){
                            PopupMenu popupMenu;
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                            popupMenu = new PopupMenu(contextThemeWrapper, btnAudioTrack);
                            int nAudio = 0;
                            for (ITrackInfo info : trackInfos) {
                                if(null != info){
                                    if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                        Locale locale = new Locale(info.getLanguage());
                                        String language = locale.getDisplayLanguage(locale);
                                        language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                        popupMenu.getMenu().add(language);
                                        nAudio++;
                                    }
                                }
                            }

                            // Ijk shows the audio menu only when there are two or more audio
                            // tracks.
                            if(nAudio < 2) return;
                            popupMenu.setOnMenuItemClickListener(item -> {
                                int index = 0;
                                for (ITrackInfo info : trackInfos) {
                                    if(null != info){
                                        if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                            Locale locale = new Locale(info.getLanguage());
                                            String language = locale.getDisplayLanguage(locale);
                                            language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                            if (language.equals(item.getTitle().toString())) {
                                                // As in the subtitle menu, index is the track's
                                                // position in trackInfos, and choosing the track
                                                // that is already current does nothing.
                                                if(currentAudioTrackIndex != index){
                                                    currentAudioTrackIndex = index;
                                                    mVideoView.selectTrack(currentAudioTrackIndex);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    index++;
                                }
                                return true;
                            });
                            popupMenu.show();
                        }
                    }
                }
                else{
                    if(null != mMediaPlayer){
                        // The VLC audio choice is mapped back by the first case-insensitive name
                        // match and applied by the track id.
                        if(mMediaPlayer.getAudioTracksCount() > 1){
                            MediaPlayer.TrackDescription[] trackInfos = mMediaPlayer.getAudioTracks();
                            PopupMenu popupMenu = new PopupMenu(this, btnAudioTrack);
                            for (MediaPlayer.TrackDescription info : trackInfos) {
                                popupMenu.getMenu().add(info.name);
                            }

                            popupMenu.setOnMenuItemClickListener(item -> {
                                int i = 0;
                                for (MediaPlayer.TrackDescription track : trackInfos) {
                                    if(track.name.equalsIgnoreCase(item.getTitle().toString())){
                                        break;
                                    }
                                    i++;
                                }

                                mMediaPlayer.setAudioTrack(trackInfos[i].id);
                                return true;
                            });

                            popupMenu.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Opening the guide hides the details panel and moves focus into the guide, so D-pad keys move
     * through it instead of changing channels through flRoot.
     */
    private void showGuide() {
        llDetails.setVisibility(View.GONE);
        llContent.setVisibility(View.VISIBLE);
        epgView.requestFocus();
    }

    /**
     * Giving focus back to flRoot turns the number, D-pad, left and right shortcuts back on.
     */
    private void hideGuide() {
        llContent.setVisibility(View.GONE);
        flRoot.requestFocus();
    }

    /**
     * Recomputes channelCount for every category from all channels. With is_all_channels true, the
     * default, every channel counts; with false, only channels with more than one topic count.
     * Category 0 counts all channels and -1 counts favourites. For example, A (category 5, three
     * topics), B (category 5, one topic) and C (category 7, two topics) give 5→2, 7→1, 0→3 with
     * the setting on, and 5→1, 7→1, 0→2 with it off.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> temp = new HashMap<>();
        for (ChannelItem channelItem: AppConstants.EPGDATA) {
            // Every category that is seen gets an entry, even at zero. Categories with no channels
            // at all keep their earlier count below.
            if(null == temp.get(channelItem.m_sCategory_ID)){
                temp.put(channelItem.m_sCategory_ID, 0);
            }
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                temp.put(channelItem.m_sCategory_ID, Objects.requireNonNull(temp.get(channelItem.m_sCategory_ID)) + 1);
            }
            else{
                if(channelItem.m_arrItemTopic.size() > 1){
                    temp.put(channelItem.m_sCategory_ID, Objects.requireNonNull(temp.get(channelItem.m_sCategory_ID)) + 1);
                }
            }
        }

        for (CategoryItem category: AppConstants.CHANNEL_CATEGORY_LIST) {
            if(category.category_id.equalsIgnoreCase("0")){
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                    category.channelCount = AppConstants.EPGDATA.size();
                }
                else{
                    category.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if(channelItem.m_arrItemTopic.size() > 1){
                            category.channelCount++;
                        }
                    }
                }
            }
            else if(category.category_id.equalsIgnoreCase("-1")){
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                    category.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if(AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)){
                            category.channelCount++;
                        }
                    }
                }
                else{
                    category.channelCount = 0;
                    for (ChannelItem channelItem: AppConstants.EPGDATA) {
                        if(AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum) && channelItem.m_arrItemTopic.size() > 1){
                            category.channelCount++;
                        }
                    }
                }
            }
            else{
                if(null != temp.get(category.category_id)){
                    category.channelCount = Objects.requireNonNull(temp.get(category.category_id));
                }
            }
        }
    }

    /**
     * Sets up the guide and tabs from the intent. streamIndex picks the starting channel in
     * EPG_FILTERED_DATA as it stands on entry, and categoryIndex picks the tab. It sets streamUrl
     * but does not start playback; onStart or onResume does that afterwards. Counts are computed
     * before buildTap because the tab labels contain them.
     */
    private void updateEpg() {
        calculateCountForCategory();
        buildTap();
        epgView.setTransparent();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(getIntent().getIntExtra("streamIndex", 0));
        streamUrl = Utils.makeStreamURL(LivePlayerActivity.this, selectedChannelItem.m_sStreamID);
        currentCategoryIndex = getIntent().getIntExtra("categoryIndex", 0);
        // The starting channel was read before this selection, which may rebuild the list through
        // filterChannel.
        Objects.requireNonNull(tlCategory.getTabAt(currentCategoryIndex)).select();
        epgView.recalculateAndRedraw(true);
        epgView.setCurrentChannel(getIntent().getIntExtra("streamIndex", 0));
        epgView.setPlayingChannelItem(selectedChannelItem);
        showSelectedTopicInfo(selectedChannelItem);
        flRoot.requestFocus();
    }

    /**
     * Recreates one tab per category, labelled with the name, a space and the count, and marked
     * with a lock icon when the category is locked. The listener maps a selected tab back to its
     * category by comparing that label ignoring case, and takes the first match.
     */
    private void buildTap(){
        tlCategory.removeAllTabs();
        TabLayout.Tab tab;
        for (CategoryItem category: AppConstants.CHANNEL_CATEGORY_LIST) {
            tab = tlCategory.newTab();
            if(category.locked){
                tab.setIcon(R.drawable.lock);
            }
            tab.setText(category.category_name+" "+category.channelCount);
            tlCategory.addTab(tab);
        }

        // Each call adds another listener; in this class, buildTap is called only from updateEpg.
        tlCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int i = 0;
                for (CategoryItem category: AppConstants.CHANNEL_CATEGORY_LIST) {
                    if((category.category_name+" "+category.channelCount).equalsIgnoreCase(Objects.requireNonNull(tab.getText()).toString())){
                        break;
                    }
                    i++;
                }
                filterChannel(i);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Reworks EPG_FILTERED_DATA for live viewing. Each channel is copied and keeps its topics from
     * the current one onward, or all of them when the current one is the last. For example, with
     * five topics and current index 2 it keeps topics 2 to 4, and with index 4 it keeps all five.
     * EARLIEST_DATE then becomes now minus 30 minutes, and each first topic is aligned to it.
     * Every channel needs at least one topic, since get(0) is read.
     */
    private void buildLive() {
        if(AppConstants.EPG_FILTERED_DATA.size() > 0){
            // 1000 * 1800 ms is 30 minutes.
            Date lastTime_topic = new Date(System.currentTimeMillis() - (1000 * 1800));
            ArrayChannelItem childrenTemp = new ArrayChannelItem();
            int nIndex;
            ArrayItemTopic arrayitemtemp;
            ItemTopic topic;
            for (ChannelItem channel: AppConstants.EPG_FILTERED_DATA) {
                // The trimming works on copies made by the ChannelItem and ItemTopic copy
                // constructors.
                ChannelItem newChannel_topic = new ChannelItem(channel);
                nIndex = newChannel_topic.getCurrentTopicIndex();
                newChannel_topic.m_arrItemTopic.clear();
                if(nIndex < channel.m_arrItemTopic.size() - 1){
                    for(int i = nIndex; i < channel.m_arrItemTopic.size(); i++){
                        ItemTopic topictemp = new ItemTopic(channel.m_arrItemTopic.get(i));
                        newChannel_topic.m_arrItemTopic.add(topictemp);
                    }
                }
                else{
                    for(int i = 0; i < channel.m_arrItemTopic.size(); i++){
                        ItemTopic topictemp = new ItemTopic(channel.m_arrItemTopic.get(i));
                        newChannel_topic.m_arrItemTopic.add(topictemp);
                    }
                }
                childrenTemp.add(newChannel_topic);
            }
            AppConstants.EPG_FILTERED_DATA.clear();
            AppConstants.EARLIEST_DATE.setTime(lastTime_topic.getTime());
            for (ChannelItem item: childrenTemp) {
                arrayitemtemp = item.m_arrItemTopic;
                // If the first topic starts after the window start, a filler topic covers the gap;
                // if it started earlier, its start is moved to the window start. For example, at
                // 20:00 the window starts at 19:30: a first topic at 19:45 gets a 19:30 to 19:45
                // filler, and one at 19:00 is shown from 19:30. A null start is left unchanged.
                if(arrayitemtemp.get(0).m_dateTopicStart != null && arrayitemtemp.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                    topic = new ItemTopic();
                    topic.m_sTitle = "Program information not available";
                    topic.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                    topic.m_dateTopicEnd = new Date(arrayitemtemp.get(0).m_dateTopicStart.getTime());
                    topic.m_sChannelNumber = item.m_sTvNum;
                    arrayitemtemp.add(0, topic);
                }
                else if(arrayitemtemp.get(0).m_dateTopicStart != null && arrayitemtemp.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                    arrayitemtemp.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                }
            }
            // The list is refilled with the copies in their original order.
            AppConstants.EPG_FILTERED_DATA.addAll(childrenTemp);
        }
    }

    /**
     * Filters across all channels, not just the current category, and keeps those whose name
     * contains the query ignoring case; an empty query keeps them all. When is_all_channels is
     * false, the same more-than-one-topic rule as the counts applies. buildLive and a guide redraw
     * follow.
     */
    private void searchChannel(String query) {
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem: AppConstants.EPGDATA) {
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, query)||query.isEmpty()) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
            else{
                if(channelItem.m_arrItemTopic.size() > 1){
                    if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, query)||query.isEmpty()) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            }
        }

        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Rebuilds the guide list for the tab at index. IDs -1 and 0 are first replaced with the
     * favourites and all-channels strings so the loop can test them as markers. Any other ID is
     * matched against each channel's category ID ignoring case.
     */
    private void filterChannel(int index) {
        // Ignores tab events that arrive before the guide view is bound.
        if(epgView == null) return;
        currentCategoryIndex = index;
        // The search text is cleared first, so any search the text watcher runs for it finishes
        // before the category filter below replaces the list.
        edtSearch.setText("");
        String category_id = AppConstants.CHANNEL_CATEGORY_LIST.get(index).category_id;
        if(category_id.equalsIgnoreCase("-1")){
            category_id = getString(R.string.favorite_category);
        }
        else if(category_id.equalsIgnoreCase("0")){
            category_id = getString(R.string.all_channels);
        }

        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem: AppConstants.EPGDATA) {
            if(category_id.equals(getString(R.string.favorite_category))){
                if(AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)){
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                    else{
                        if(channelItem.m_arrItemTopic.size() > 1){
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            }
            else if((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(category_id))||
                    category_id.equals(getString(R.string.all_channels))){
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_all_channels", String.valueOf(true)))) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
                else{
                    if(channelItem.m_arrItemTopic.size() > 1){
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            }
        }

        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Fills the details panel with the logo, number, name and current programme. Logos come from
     * the shared bitmap cache. On a miss, a Picasso Target is stored in
     * CHANNEL_IMAGE_TARGET_CACHE, keyed by icon URL, which keeps it referenced until the load
     * ends, since Picasso holds targets only weakly.
     */
    private void showSelectedTopicInfo(ChannelItem channel){
        vDivider.setVisibility(View.VISIBLE);
        if(AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channel.m_sStreamIcon)){
            Bitmap bitmapLogo = AppConstants.CHANNEL_IMAGE_CACHE.get(channel.m_sStreamIcon);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapLogo);
            ivChannel.setBackground(drawable);
        }
        else{
            if(!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channel.m_sStreamIcon)) {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channel.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channel.m_sStreamIcon, bitmap);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(drawable);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channel.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure, a default logo is cached for this icon URL, so later calls
                        // skip the network. The built-in logo is scaled to the 170dp and 45dp
                        // sizes in pixels; for example, a 340×90 px image with those sizes at
                        // 170×45 px is halved both ways.
                        if(null == Utils.bitmapLogo){
                            Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.logo);
                            float widthScale = (float)getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / icon.getWidth();
                            float heightScale = (float)getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / icon.getHeight();
                            Matrix matrix = new Matrix();
                            matrix.postScale(widthScale, heightScale);
                            Bitmap resizedIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channel.m_sStreamIcon, resizedIcon);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channel.m_sStreamIcon);
                        }
                        else{
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
                // A null or empty icon URL skips loading, which leaves the previous logo in place.
                if (null != channel.m_sStreamIcon && !channel.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(this, channel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channel.m_sStreamIcon));
                }
            }
        }

        tvChannelNumber.setText(channel.m_sTvNum);
        tvChannelName.setText(channel.m_sTvName);
        // The index from getCurrentTopicIndex selects the programme that is on now.
        ItemTopic topic = channel.m_arrItemTopic.get(channel.getCurrentTopicIndex());
        tvTopicName.setText(topic.m_sTitle);

        // A topic that lacks either time is shown as unlimited.
        if((topic.m_dateTopicStart != null) && (topic.m_dateTopicEnd != null)){
            String topicTime = Utils.getShortTime(this, topic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, topic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(topicTime);
        }
        else{
            tvTopicPlayTime.setText(R.string.unlimited);
        }

        tvTopicDescription.setText(topic.m_sDescription);
    }

    /**
     * Turns a remote key into a pending channel choice, which selectChannelRunnable commits two
     * seconds after the last key. The D-pad moves through the filtered guide list; digits and
     * forward-delete edit a typed number that is looked up in all channels by exact match.
     */
    private void selectChannelByNumber(int keyCode){
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_DOWN:{
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Moves only within the list bounds. At the last entry nothing is scheduled, and
                // the pending commit cancelled above stays cancelled.
                if(epgView.getSelectedChannelIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1){
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);
                    // The details panel is shown only over the video, not while the guide is open.
                    if(llContent.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    showSelectedTopicInfo(selectedChannelItem);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP:{
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if(epgView.getSelectedChannelIndex() > 0){
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);
                    if(llContent.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    showSelectedTopicInfo(selectedChannelItem);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            }

            case KeyEvent.KEYCODE_FORWARD_DEL: {
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Both branches remove the last digit, so "123" becomes "12". Deleting the only
                // digit leaves the number empty and returns without scheduling a commit.
                if(selectedChannelNumber.isEmpty())return;
                if(selectedChannelNumber.length() == 1){
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }
                else{
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }
                if(selectedChannelNumber.isEmpty())return;
                selectedChannelItem = null;
                // The lookup is an exact string comparison, so "07" does not match a channel
                // numbered 7.
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if(channelItem.m_sTvNum.equals(selectedChannelNumber)){
                        selectedChannelItem = channelItem;
                        break;
                    }
                }

                if(null != selectedChannelItem){
                    showSelectedTopicInfo(selectedChannelItem);
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    llDetails.setVisibility(View.GONE);
                }
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            }

            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // keyCode minus KEYCODE_0 gives the digit, so pressing 1 then 2 builds "12".
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                if(selectedChannelNumber.isEmpty())return;
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if(channelItem.m_sTvNum.equals(selectedChannelNumber)){
                        selectedChannelItem = channelItem;
                        break;
                    }
                }

                if(null != selectedChannelItem){
                    showSelectedTopicInfo(selectedChannelItem);
                    if(llDetails.getVisibility() != View.VISIBLE){
                        llDetails.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    // An unmatched number hides the details but stays on screen until the commit
                    // timer clears it.
                    llDetails.setVisibility(View.GONE);
                }
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            }
        }
    }

    /**
     * Starts streamUrl on the selected engine. An existing ExoPlayer is reused, the VLC branch
     * always tears down and rebuilds LibVLC and its player, and the Ijk view is given the path
     * again on each call.
     */
    private void initializePlayer() {
        Log.e("Stream URL : ", streamUrl);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {
                // Load control buffers: at least 60,000 ms, at most 90,000 ms, 2,500 ms before
                // playback starts and 5,000 ms after a rebuffer.
                DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(1000 * 60,
                                1000 * 60 + 1000 * 30,
                                1000 * 5 / 2,
                                1000 * 5)
                        .build();

                player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                        .setLoadControl(defaultLoadControl)
                        .build();

                // Track selection is told to force the lowest-bitrate variant.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setForceLowestBitrate(true).build());
                player.addListener(new PlayerEventListener());
                playerView.setPlayer(player);
                playerView.hideController();
                // The controller hides itself after 1,000 ms.
                playerView.setControllerShowTimeoutMs(1000);
                player.setPlayWhenReady(shouldAutoPlay);
                SubtitleView subTitleView = playerView.getSubtitleView();
                if(subTitleView != null){
                    // Subtitle size comes from preferred_font_size in sp, default 12, drawn as
                    // white text with no background or edge.
                    int fontSize = Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "preferred_font_size", String.valueOf(12)));
                    subTitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subTitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    subTitleView.setVisibility(View.VISIBLE);
                }
            }

            // The player object is created even without a URL; only the media preparation is
            // skipped.
            if(null == streamUrl || streamUrl.isEmpty()) return;
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(Utils.makeAvaiableUrl(streamUrl))).build();
            BaseMediaSource mediaSource;
            // A .m3u8 suffix, checked case-sensitively on streamUrl, selects HLS; anything else is
            // loaded as a progressive stream.
            if (streamUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            }

            // Seeks only when a resume window was kept. Reconnects and channel changes leave it
            // unset, so live streams start at their default position.
            if (currentWindow != C.INDEX_UNSET) {
                player.seekTo(currentWindow, playbackPosition);
            }
            // Passing false for both reset flags keeps the seek position set above.
            player.prepare(mediaSource, false, false);
            playingStreamUrl = streamUrl;
        }
        else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0) {
            mVideoView.setVisibility(View.VISIBLE);
            // Ijk errors hide the spinner and schedule reconnectRunnable after 5,000 ms. Returning
            // true marks the error as handled.
            mVideoView.setOnErrorListener((iMediaPlayer, arg1, arg2) -> {
                progressBar.setVisibility(View.GONE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return true;
            });

            mVideoView.setOnPreparedListener(iMediaPlayer -> progressBar.setVisibility(View.GONE));
            // The native Ijk libraries are loaded on the first call, and later calls do nothing.
            IjkMediaPlayer.loadLibrariesOnce(null);
            if (null != streamUrl) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                progressBar.setVisibility(View.GONE);
            }
        }
        else {
            mVideoSurface.setVisibility(View.VISIBLE);
            ArrayList<String> args = new ArrayList<>();
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "preferred_font_size", String.valueOf(12))),
                    getResources().getDisplayMetrics()
            );

            // Options passed to LibVLC: verbose logging, 5,000 ms network and file caching, 3,000
            // ms live caching, dropping of late frames and skipping of frames, HTTP reconnect, and
            // MediaCodec hardware decoding.
            args.add("-vvv");
            args.add("--network-caching=5000");
            args.add("--live-caching=3000");
            args.add("--clock-jitter=0");
            args.add("--drop-late-frames");
            args.add("--skip-frames");
            args.add("--http-reconnect");
            args.add("--file-caching=5000");
            args.add("--avcodec-hw=mediacodec");
            args.add("--ts-seek-percent");
            args.add("--sout-keep");

            // Any exception from here on is caught and ignored, so a failed VLC setup leaves the
            // screen without playback.
            try {
                // An existing VLC player is released first, so each call builds a fresh LibVLC
                // instance.
                if (mMediaPlayer != null) releasePlayer();
                mLibVLC = new LibVLC(this, args);
                if(null != Utils.securityInfo.userAgent && !Utils.securityInfo.userAgent.isEmpty()){
                    mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
                }
                else{
                    mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Util.getUserAgent(LivePlayerActivity.this, "mediaPlayerSample"));
                }

                mMediaPlayer = new MediaPlayer(mLibVLC);

                final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                vlcVout.setVideoView(mVideoSurface);
                vlcVout.attachViews(this);
                mMediaPlayer.getVLCVout().addCallback(this);
                // This listener drives the manual reconnect. Playing hides the spinner, resets the
                // attempt count and calls setAudioTrack(0). Stopped, EndReached and
                // EncounteredError lead to retryConnectionWithDelay.
                mMediaPlayer.setEventListener(event -> {
                    switch (event.type) {
                        case MediaPlayer.Event.MediaChanged:
                            Log.d("VLC_Event", "MediaChanged...");
                            break;
                        case MediaPlayer.Event.Opening:
                            Log.d("VLC_Event", "Opening...");
                            break;
                        case MediaPlayer.Event.Buffering:
                            Log.d("VLC_Event", "Buffering...");
                            break;
                        case MediaPlayer.Event.Playing:
                            progressBar.setVisibility(View.GONE);
                            reconnectionAttempts = 0;
                            Log.d("VLC_Event", "Playing...");
                            try {
                                if (mMediaPlayer.getAudioTracksCount() > 0) {
                                    Log.d("VLC_Event", "Intentando seleccionar la pista de audio...");
                                    mMediaPlayer.setAudioTrack(0);
                                }
                            } catch (Exception e) {
                                Log.e("VLC_Event", "Error al cambiar la pista de audio: " + e.getMessage());
                            }
                            break;
                        case MediaPlayer.Event.Paused:
                            Log.d("VLC_Event", "Paused...");
                            break;
                        // There is no break between these three cases, so each one reaches
                        // retryConnectionWithDelay.
                        case MediaPlayer.Event.Stopped:
                            Log.d("VLC_Event", "Intentando reconexión manual...");
                        case MediaPlayer.Event.EndReached:
                            Log.d("VLC_Event", "Intentando reconexión manual...");
                        case MediaPlayer.Event.EncounteredError:
                            Log.d("VLC_Event", "Intentando reconexión manual...");
                            retryConnectionWithDelay();
                            break;
                        case MediaPlayer.Event.TimeChanged:
                            Log.d("VLC_Event", "TimeChanged...");
                            break;
                        case MediaPlayer.Event.PositionChanged:
                            Log.d("VLC_Event", "PositionChanged...");
                            break;
                        case MediaPlayer.Event.SeekableChanged:
                            Log.d("VLC_Event", "SeekableChanged...");
                            break;
                        case MediaPlayer.Event.LengthChanged:
                            Log.d("VLC_Event", "LengthChanged...");
                            break;
                        case MediaPlayer.Event.Vout:
                            Log.d("VLC_Event", "Vout...");
                            break;
                        case MediaPlayer.Event.ESAdded:
                            Log.d("VLC_Event", "ESAdded...");
                            break;
                        case MediaPlayer.Event.ESDeleted:
                            Log.d("VLC_Event", "ESDeleted...");
                            break;
                        case MediaPlayer.Event.ESSelected:
                            Log.d("VLC_Event", "ESSelected...");
                            break;
                        default:
                            break;
                    }
                });

                IMedia media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                media.addOption(":fill-screen");
                mMediaPlayer.setMedia(media);
                // Drops this code's own reference once the player has been given the media.
                media.release();
                // The window size and aspect ratio start from the frame's current size. Before the
                // first layout these are 0, and the layout listener below sets them once the frame
                // is measured.
                int width = mVideoSurfaceFrame.getWidth();
                int height = mVideoSurfaceFrame.getHeight();
                mMediaPlayer.getVLCVout().setWindowSize(width, height);
                mMediaPlayer.setAspectRatio(width + ":" + height);

                // The listener is created once and cleared in releasePlayer. It reacts only to
                // real changes of the frame bounds and merges them into one posted
                // updateVideoSurfaces.
                if (mOnLayoutChangeListener == null) {
                    mOnLayoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    };
                }
                mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
                mMediaPlayer.play();
            }
            catch (Exception ignored){
            }
        }
    }

    /**
     * Schedules at most one manual replay at a time, and at most three since the last Playing
     * event. For example, three failures in a row schedule replays 10 s apart; a fourth only logs
     * until a successful Playing resets the count.
     */
    private void retryConnectionWithDelay() {
        if (reconnectionAttempts < MAX_RECONNECTION_ATTEMPTS && !isManualReconnectScheduled) {
            isManualReconnectScheduled = true;
            reconnectionAttempts++;
            Log.d("Reconnect_VLC", "Intentando reconexión manual #" + reconnectionAttempts);
            reconnectHandler.postDelayed(manualReconnectRunnable, RECONNECTION_DELAY);
        } else if (reconnectionAttempts >= MAX_RECONNECTION_ATTEMPTS) {
            Log.d("Reconnect_VLC", "Máximo de intentos de reconexión manual alcanzado.");
        }
    }

    /**
     * Tears down the selected engine and cancels any pending reconnectRunnable, so a released
     * player is not restarted. For ExoPlayer it keeps the resume point, and keeps the
     * play-when-ready state in shouldAutoPlay for the next initializePlayer.
     */
    private void releasePlayer() {
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
            }
        }
        else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        else{
            // In the VLC branch, the listener, the layout runnable and the manual reconnect are
            // removed before the player stops. That way the stop does not queue a replay, and the
            // cleared flag lets later failures schedule again.
            updateStartPosition();
            if (mOnLayoutChangeListener != null) {
                mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }

            mHandler.removeCallbacks(mRunnable);
            reconnectHandler.removeCallbacks(manualReconnectRunnable);
            isManualReconnectScheduled = false;
            if (mMediaPlayer != null) {
                mMediaPlayer.setEventListener(null);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mLibVLC.release();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer = null;
                mLibVLC = null;
            }
        }
    }

    /**
     * Fits the video inside the display area. Dimensions are swapped for rotated tracks and the
     * width is corrected by the sample aspect ratio, then the largest scale that fits both sides
     * is chosen. For example, 1920×1080 in 1280×720 gives 1280/1920 ≈ 0.667, which fits. 1920×1080
     * in 1000×1000 first tries 1000/1080 ≈ 0.926, but 0.926×1920 exceeds 1000, so 1000/1920 ≈
     * 0.521 is used.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        final IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null)
            return;

        final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom ||
                vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;
        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        // Example with a non-square sample ratio: 720×576 at a 16:11 sample ratio becomes
        // 720×16/11 = 1047 wide in integer arithmetic.
        if (vtrack.sarNum != vtrack.sarDen) {
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;
        }
        float ar = (float) videoW / (float) videoH;
        float dar = (float) displayW / (float) displayH;
        float scale;
        if (dar >= ar) {
            scale = displayW / (float) videoW; /* horizontal */
            if (scale * videoH > displayH) {
                scale = displayH / (float) videoH; /* vertical */
            }
        } else {
            scale = displayH / (float) videoH; /* vertical */
            if (scale * videoW > displayW) {
                scale = displayW / (float) videoW; /* horizontal */
            }
        }
        // The scale is applied only when both video sides are non-zero, but the aspect ratio is
        // always set.
        if (videoW != 0 && videoH != 0) {
            mMediaPlayer.setScale(scale);
        }
        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
        mVideoSurface.invalidate();
    }

    /**
     * Runs on layout changes and on new VLC video layouts. It tells VLC the frame size, makes the
     * surface and frame fill their parent, then rescales the video. A zero width or height, as
     * before the first layout, skips all of this.
     */
    private void updateVideoSurfaces() {
        int sw = mVideoSurfaceFrame.getWidth();
        int sh = mVideoSurfaceFrame.getHeight();

        // sanity check
        if (sw * sh == 0) {
            return;
        }

        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurface.setLayoutParams(lp);

        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mVideoSurfaceFrame.setLayoutParams(lp);

        changeMediaPlayerLayout(sw, sh);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        Log.e("onSurfacesCreated", "passed");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        Log.e("onSurfacesDestroyed", "passed");
    }

    /**
     * VLC reports a new video size, and the layout is redone from the frame's current size; the
     * reported values are not used.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {
        Log.e("onNewVideoLayout", "passed");
        updateVideoSurfaces();
    }

    /**
     * Handles VLC events sent to the activity as its MediaPlayer.EventListener. Buffering shows
     * the spinner, time and position updates hide it, and Stopped or EncounteredError schedule
     * reconnectRunnable.
     */
    @Override
    public void onEvent(final MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.Stopped:
                onEncounteredtopped();
                break;

            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;

            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;

            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
        }
    }

    private void onBuffering() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onEncounteredError() {
        progressBar.setVisibility(View.GONE);
        reconnectHandler.postDelayed(reconnectRunnable, 5000);
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Waits 5,000 ms, then schedules reconnectRunnable 5,000 ms later, so the restart follows
     * about ten seconds after the stop.
     */
    private void onEncounteredtopped() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                Toast.makeText(LivePlayerActivity.this, "Reconnecting.", Toast.LENGTH_SHORT).show();
            }
        }, 5000);
    }

    /**
     * If the playback time is still 0 after a position update, it waits two seconds and checks
     * again. If it is still 0, the player is released and, after another two seconds, initialized
     * again.
     */
    private void onPositionChanged() {
        progressBar.setVisibility(View.GONE);
        if(mMediaPlayer.getTime() == 0){
            try {
                TimeUnit.SECONDS.sleep(2);
                if(mMediaPlayer.getTime() == 0){
                    releasePlayer();
                    TimeUnit.SECONDS.sleep(2);
                    super.onStart();
                    initializePlayer();
                }
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void onTimeChanged() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Keeps the latest playback state and play-when-ready flag, since each arrives through its own
     * callback, and reacts to the pair.
     */
    protected class PlayerEventListener implements Player.Listener {
        private int playbackState;
        private boolean playWhenReady;

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            this.playbackState = playbackState;
            this.onPlayerStateChanged();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            this.playWhenReady = playWhenReady;
            this.onPlayerStateChanged();
        }

        /**
         * Buffering shows the spinner and ready hides it. In the other states the screen stays on
         * while playback is wanted and not ended. An ended stream, or one not meant to play, turns
         * keep-screen-on off and schedules reconnectRunnable after 5,000 ms.
         */
        void onPlayerStateChanged() {
            boolean playWhenReady = this.playWhenReady;
            int playbackState = this.playbackState;
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            }
            else if(playbackState == Player.STATE_READY){
                progressBar.setVisibility(View.GONE);
            }
            else if (!(playbackState == Player.STATE_ENDED) && playWhenReady) {
                playerView.setKeepScreenOn(true);
            } else {
                playerView.setKeepScreenOn(false);
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                });
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
            }
        }

        @Override
        public void onTracksChanged(Tracks trackGroups) {
            // Track lists are filled only while no audio language has been collected, and the
            // subtitle list starts with the disable entry that the caption menu uses. Only the
            // first format of each group is inspected, and each subtitle language is added once.
            if(0 == audioTrackList.size()){
                subTitleTrackList.add(getString(R.string.disable));
                for (Tracks.Group group : trackGroups.getGroups()) {
                    TrackGroup trackGroup = group.getMediaTrackGroup();
                    if (trackGroup != null) {
                        if (trackGroup.length > 0) {
                            if (null != trackGroup.getFormat(0).sampleMimeType) {
                                if (Objects.requireNonNull(trackGroup.getFormat(0).sampleMimeType).startsWith("audio")) {
                                    if(null != trackGroup.getFormat(0).language && !Objects.requireNonNull(trackGroup.getFormat(0).language).isEmpty()){
                                        audioTrackList.add(trackGroup.getFormat(0).language);
                                    }
                                }
                                // MIME types starting with application are treated as subtitle
                                // tracks here.
                                if (Objects.requireNonNull(trackGroup.getFormat(0).sampleMimeType).startsWith("application")) {
                                    if (!subTitleTrackList.contains(trackGroup.getFormat(0).language)) {
                                        if(null != trackGroup.getFormat(0).language && !Objects.requireNonNull(trackGroup.getFormat(0).language).isEmpty()){
                                            subTitleTrackList.add(trackGroup.getFormat(0).language);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The connectivity check runs on a worker thread and posts UI changes back with
            // runOnUiThread. Without a network, the player stops and its view is hidden, which
            // onBackPressed then treats as not playing. The reconnect is scheduled in both cases.
            new Thread(() -> {
                if (Utils.getConnectivityStatus(LivePlayerActivity.this) != (Utils.TYPE_NOT_CONNECTED)) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                    });
                }
                else{
                    runOnUiThread(() -> {
                        Toast.makeText(LivePlayerActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null) player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }).start();
            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }
    }

    /**
     * Reads the track selector from the current ExoPlayer, so player must be non-null.
     */
    public TrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    /**
     * Builds a table of engine, media and network details. From API 24, with an active network, it
     * first shows a loading dialog and runs a download of streamUrl lasting about ten seconds. It
     * then adds the result and shows the table. Otherwise the table is shown at once.
     */
    public void showMediaInfo() {
        TableLayoutBinder builder = new TableLayoutBinder(LivePlayerActivity.this);
        if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 1){
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, player.getVideoFormat() == null ? getString(R.string.N_A) : player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            builder.appendRow2(R.string.mi_length, "--:--");

            // For ExoPlayer, each track group is described by its first format, and only audio and
            // video groups get a section.
            TrackGroupArray groups = player.getCurrentTrackGroups();
            for (int i = 0; i < groups.length; i++) {
                if(null != groups.get(i)){
                    if (groups.get(i).length > 0) {
                        if(null != groups.get(i).getFormat(0).sampleMimeType){
                            if (Objects.requireNonNull(groups.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                                builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                                builder.appendRow2(R.string.mi_type, groups.get(i).getFormat(0).sampleMimeType);
                                builder.appendRow2(R.string.mi_language, groups.get(i).getFormat(0).language);
                                builder.appendRow2(R.string.mi_codec, groups.get(i).getFormat(0).codecs);
                                builder.appendRow2(R.string.mi_profile_level, groups.get(i).getFormat(0).containerMimeType);
                                builder.appendRow2(R.string.mi_sample_rate, groups.get(i).getFormat(0).sampleRate+"Hz");
                                builder.appendRow2(R.string.mi_channels, String.valueOf(groups.get(i).getFormat(0).channelCount));
                                builder.appendRow2(R.string.mi_bit_rate, groups.get(i).getFormat(0).bitrate+"kb/s");
                            }

                            if (Objects.requireNonNull(groups.get(i).getFormat(0).sampleMimeType).startsWith("video")) {
                                builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                                builder.appendRow2(R.string.mi_type, groups.get(i).getFormat(0).sampleMimeType);
                                builder.appendRow2(R.string.mi_language, groups.get(i).getFormat(0).language);
                                builder.appendRow2(R.string.mi_codec, groups.get(i).getFormat(0).codecs);
                                builder.appendRow2(R.string.mi_profile_level, groups.get(i).getFormat(0).containerMimeType);
                                builder.appendRow2(R.string.mi_sample_rate, groups.get(i).getFormat(0).sampleRate+"Hz");
                                builder.appendRow2(R.string.mi_channels, String.valueOf(groups.get(i).getFormat(0).channelCount));
                                builder.appendRow2(R.string.mi_bit_rate, groups.get(i).getFormat(0).bitrate+"kb/s");
                            }
                        }

                    }
                }
            }
        }
        else if(Integer.parseInt(Utils.getSharePreferenceValue(LivePlayerActivity.this, "is_exo_player", "1")) == 0){
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());
            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
            int i = -1;
            if(null != trackInfos){
                for (ITrackInfo info : trackInfos) {
                    i++;
                    int type = info.getTrackType();
                    // Ijk sections are labelled by track position: 1 as video, 2 as audio, 4 as
                    // subtitle, and others plainly. Type-specific rows follow only for
                    // IjkMediaFormat formats.
                    if(i == 1){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    }
                    else if(i == 2){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    }
                    else if(i == 4){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                    }
                    else{
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i));
                    }

                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(type));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(info.getLanguage()));
                    IMediaFormat format = info.getFormat();
                    if(format instanceof IjkMediaFormat){
                        switch (type) {
                            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                                builder.appendRow2(R.string.mi_codec, format.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                                builder.appendRow2(R.string.mi_profile_level, format.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI));
                                builder.appendRow2(R.string.mi_pixel_format, format.getString(IjkMediaFormat.KEY_IJK_PIXEL_FORMAT_UI));
                                builder.appendRow2(R.string.mi_resolution, format.getString(IjkMediaFormat.KEY_IJK_RESOLUTION_UI));
                                builder.appendRow2(R.string.mi_frame_rate, format.getString(IjkMediaFormat.KEY_IJK_FRAME_RATE_UI));
                                builder.appendRow2(R.string.mi_bit_rate, format.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                                break;
                            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                                builder.appendRow2(R.string.mi_codec, format.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                                builder.appendRow2(R.string.mi_profile_level, format.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI));
                                builder.appendRow2(R.string.mi_sample_rate, format.getString(IjkMediaFormat.KEY_IJK_SAMPLE_RATE_UI));
                                builder.appendRow2(R.string.mi_channels, format.getString(IjkMediaFormat.KEY_IJK_CHANNEL_UI));
                                builder.appendRow2(R.string.mi_bit_rate, format.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                                break;
                        }
                    }
                }
            }
        }
        else{
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
            builder.appendSection(R.string.mi_media);
            // VLC resolution comes from the current video track, and the length is the player's
            // getLength value in milliseconds.
            builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width+" * "+mMediaPlayer.getCurrentVideoTrack().height);
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));
            for(int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++){
                // VLC track types: -1 is skipped, 0 is shown as audio, 1 as video, and anything
                // else as subtitle.
                if(mMediaPlayer.getMedia().getTrack(i).type != -1){
                    if(mMediaPlayer.getMedia().getTrack(i).type == 0){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                        IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) mMediaPlayer.getMedia().getTrack(i);
                        if(null != audioTrack){
                            builder.appendRow2(R.string.mi_type, null != audioTrack.codec ? audioTrack.codec : "");
                            builder.appendRow2(R.string.mi_language, null != audioTrack.language ? audioTrack.language : "");
                            builder.appendRow2(R.string.mi_codec, audioTrack.codec);
                            builder.appendRow2(R.string.mi_profile_level, audioTrack.level+"");
                            builder.appendRow2(R.string.mi_bit_rate, audioTrack.bitrate+"");
                        }
                    }
                    else if(mMediaPlayer.getMedia().getTrack(i).type == 1){
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                        IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) mMediaPlayer.getMedia().getTrack(i);
                        if(null != videoTrack){
                            builder.appendRow2(R.string.mi_type, null != videoTrack.codec ? videoTrack.codec : "");
                            builder.appendRow2(R.string.mi_language, null != videoTrack.language ? videoTrack.language : "");
                            builder.appendRow2(R.string.mi_codec, videoTrack.codec);
                            builder.appendRow2(R.string.mi_profile_level, videoTrack.level+"");
                            builder.appendRow2(R.string.mi_resolution, videoTrack.width+" * "+videoTrack.height);
                            builder.appendRow2(R.string.mi_frame_rate, videoTrack.frameRateNum+"");
                            builder.appendRow2(R.string.mi_bit_rate, videoTrack.bitrate+"");
                        }
                    }
                    else{
                        builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                        IMedia.Track track = mMediaPlayer.getMedia().getTrack(i);
                        if(null != track){
                            builder.appendRow2(R.string.mi_type, null != track.codec ? track.codec : "");
                            builder.appendRow2(R.string.mi_language, null != track.language ? track.language : "");
                        }
                    }
                }
            }
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            Log.e("netInfo", netInfo.toString());
            // Network information
            builder.appendSection(R.string.network_information);
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());
            // The Wi-Fi IP comes from WifiManager as an int and is formatted in dotted form;
            // Ethernet uses getLocalIpAddress.
            if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiInfo wifiInfo = wm.getConnectionInfo();
                String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                builder.appendRow2(R.string.network_ip, ip);
            } else if(netInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
                String ip = getLocalIpAddress();
                if (ip != null) {
                    builder.appendRow2(R.string.network_ip, ip);
                }
            }

            // The link bandwidth is the system's downstream estimate in kbps, read only above API
            // 23.
            if(android.os.Build.VERSION.SDK_INT > 23){
                builder.appendRow2(R.string.network_speed, connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()).getLinkDownstreamBandwidthKbps()+" kb/s");
            }
        }

        TableLayoutBinder builderLoading = new TableLayoutBinder(LivePlayerActivity.this);
        builderLoading.appendSection(R.string.speed_test_loading);
        AlertDialog dialog = builderLoading.buildAlertDialogBuilder().create();
        if(android.os.Build.VERSION.SDK_INT > 23 && netInfo != null){
            dialog.show();
            int linkDownstreamBandwidthKbps = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()).getLinkDownstreamBandwidthKbps();
            testDownloadSpeed(streamUrl, new DownloadSpeedCallback() {
                @Override
                public void onDownloadSpeedTestCompleted(int downloadedBytes) {
                    // The result row uses the figure from DownloadSpeedTask, which counts the
                    // whole megabytes received during a read of about ten seconds.
                    builder.appendRow2(R.string.network_speed, downloadedBytes+" MB/s");
                    Log.d("DownloadSpeedTest", "Downloaded " + downloadedBytes + " MB in one minute");
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    AlertDialog.Builder builder1 = builder.buildAlertDialogBuilder();
                    builder1.setTitle(R.string.media_network_status);
                    builder1.setNegativeButton(R.string.close, null);
                    builder1.show();
                }
            });
        }
        else {
            AlertDialog.Builder builder1 = builder.buildAlertDialogBuilder();
            builder1.setTitle(R.string.media_network_status);
            builder1.setNegativeButton(R.string.close, null);
            builder1.show();
        }
    }

    /**
     * Called on the main thread from onPostExecute with the whole megabytes counted.
     */
    public interface DownloadSpeedCallback {
        void onDownloadSpeedTestCompleted(int downloadedBytes);
    }

    /**
     * Static, so it keeps no reference to the activity except through the callback.
     */
    private static class DownloadSpeedTask extends AsyncTask<Void, Void, Integer> {
        private String urlString;
        private DownloadSpeedCallback callback;

        public DownloadSpeedTask(String urlString, DownloadSpeedCallback callback) {
            this.urlString = urlString;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // An int counts the bytes read. Reading stops at the end of the stream or when a read
            // returns after the ten-second deadline.
            int downloadedBytes = 0;
            long startTime = System.currentTimeMillis();
            long endTime = startTime + (10 * 1000); // End after 10 seconds
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(urlString);
                Log.d(TAG, "Opening connection to " + urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Timeouts of 10,000 ms bound the connect and each read, so a stalled read can
                // push the total past the ten-second window by up to another ten seconds.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                // Attempt to get response code with a separate try-catch
                try {
                    Log.d(TAG, "Getting response code");
                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "Response code: " + responseCode);
                    // Only HTTP 200 is read. Other codes and I/O errors are logged, and the bytes
                    // counted so far are returned, normally 0.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        // Read for 10 seconds
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            downloadedBytes += bytesRead;
                            if (System.currentTimeMillis() >= endTime) {
                                break; // Stop reading after 10 seconds
                            }
                        }
                    } else {
                        Log.e(TAG, "Server returned HTTP response code: " + responseCode);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error getting response code: " + e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error during connection: " + e.toString(), e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Error closing InputStream: " + e.getMessage(), e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Integer division rounds down to whole megabytes: 5,500,000 bytes is 5,500,000 /
            // 1,048,576 ≈ 5.2, returned as 5.
            return downloadedBytes / (1024 * 1024); // Convert to MB
        }

        @Override
        protected void onPostExecute(Integer downloadedBytes) {
            super.onPostExecute(downloadedBytes);
            if (callback != null) {
                callback.onDownloadSpeedTestCompleted(downloadedBytes);
            }
        }
    }

    /**
     * Runs the task on AsyncTask's default executor; the callback fires on the main thread after
     * the task ends.
     */
    public static void testDownloadSpeed(String urlString, DownloadSpeedCallback callback) {
        new DownloadSpeedTask(urlString, callback).execute();
    }

    /**
     * Returns the first non-loopback address of the first interface that has one, in enumeration
     * order, which may be IPv4 or IPv6. Returns null when no such address exists or enumeration
     * fails.
     */
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
                while (enumIpAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }
}
