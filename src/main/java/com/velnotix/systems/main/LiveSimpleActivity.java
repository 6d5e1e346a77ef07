/*
 * Shows a live TV guide and plays the chosen channel with one of three engines picked by the
 * "is_exo_player" preference: 1 is Media3 ExoPlayer, 0 is the Ijk video view, and any other value
 * is LibVLC. Data loads as a chain, getLiveCategory then getAllEpgData then getChannelData. The
 * parsing runs off the main thread into the static lists in AppConstants and ends in updateEpg.
 * Guide clicks play at once. Number and D-pad keys fill selectedChannelNumber and
 * selectedChannelItem, and selectChannelRunnable plays them two seconds later, asking for the
 * stored password when a parental category is not unlocked. Handlers drive the clock, detail panel
 * hiding, five-second reconnects and a four-hour inactivity check.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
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
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.adapter.ContextMenuAdapter;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.ijkmedia.TableLayoutBinder;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;
import com.velnotix.systems.view.VerticalTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

/**
 * The LibVLC vout and event interfaces are used only by the VLC branch. Surface layout changes
 * come back through onNewVideoLayout, and buffering, error, time and position events come back
 * through onEvent. The ExoPlayer branch reports through the inner PlayerEventListener instead, and
 * the Ijk branch through listeners set on mVideoView inside initializePlayer.
 */
public class LiveSimpleActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

    private TextView tvCurrentTime, tvChannelNumber, tvChannelNameBottom, tvTopicPlayTimeBottom, tvSelectedChannelNumber;
    private AlertDialog dialog;
    private EditText edtSearch;
    /**
     * Holds the pending reconnectRunnable. Error and end-of-stream paths post it 5000 ms ahead,
     * and releasePlayer removes it before tearing the player down.
     */
    protected Handler reconnectHandler = new Handler();
    protected ExoPlayer player;
    protected PlayerView playerView;
    /**
     * Resets the ExoPlayer resume point before rebuilding the player. With currentWindow set to
     * C.INDEX_UNSET, initializePlayer skips seekTo, so a reconnect restarts the live stream
     * instead of seeking back to a stale position.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;
            initializePlayer();
        }
    };
    /**
     * These are the Bundle keys for the ExoPlayer resume state. They are written in
     * onSaveInstanceState and read in onCreate, and only when the ExoPlayer engine is selected.
     */
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";

    /**
     * Holds the URL of the stream being played, or null before any channel is chosen. Every
     * channel change compares a new URL against it case-insensitively, so choosing the channel
     * already playing does not restart the player. onStart and onResume rebuild the player only
     * when it is non-empty.
     */
    private String streamUrl;
    protected DataSource.Factory mediaDataSourceFactory;
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    protected Timeline.Window window;
    private IjkVideoView mVideoView;
    /**
     * Holds the digits typed so far for direct channel entry. selectChannelByNumber appends to it
     * or trims it, and selectChannelRunnable resets it to "" after it fires.
     */
    private String selectedChannelNumber = "";
    /**
     * Holds the channel that selectChannelRunnable will play when it fires. It is null when the
     * typed number matched no channel, and it is cleared after playback starts or when the
     * password dialog is dismissed, so a later firing does not replay it.
     */
    private ChannelItem selectedChannelItem;
    /**
     * Holds the category id whose parental password was last accepted. Channels in that category
     * play without a prompt until a channel outside any parental category is played, which sets it
     * back to null and locks the category again.
     */
    private String padUnlockedCategory;
    private Handler selectChannelHandler = new Handler();
    /**
     * Runs two seconds after the last number, delete or D-pad key, so typing "1" then "2" inside
     * that window selects channel 12 instead of 1. It plays selectedChannelItem through the same
     * locked or unlocked logic as a guide click, then clears the typed number.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {

            // The buffer is empty when delete removed the last digit, so there is nothing to play
            // or clear.
            if (selectedChannelNumber.isEmpty()) {
                return;
            }

            if (selectedChannelItem != null) {
                // Channels whose category id is in the LIVE_PARENTAL set need the stored password
                // unless that category is the one already unlocked.
                if (AppConstants.LIVE_PARENTAL.values.contains(selectedChannelItem.m_sCategory_ID)) {
                    // check pin value for this category
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        // This case has the category already unlocked, so playback starts without
                        // asking. A different URL releases the old player first. The same URL
                        // leaves the running stream alone.
                        String streamPath = Utils.makeStreamURL(LiveSimpleActivity.this, selectedChannelItem.m_sStreamID);

                        epgView.setPlayingChannelItem(selectedChannelItem);
                        if (streamUrl == null) {
                            streamUrl = streamPath;

                            initializePlayer();
                        }
                        else if (!streamUrl.equalsIgnoreCase(streamPath)) {
                            streamUrl = streamPath;

                            releasePlayer();
                            initializePlayer();
                        }
                        // Cleared only on this path. On the dialog path, the dismiss listener
                        // clears the item instead, because the password click handler still needs
                        // it.
                        selectedChannelItem = null;
                    }
                    else {
                        // This dialog reuses the parental layout with the confirm field hidden.
                        // The runnable does not wait for it: playback starts later in the click
                        // handler, while the code below resets the typed number at once.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);

                        dialog.setContentView(dialogView);

                        TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        TextView tvBtnSetPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        edtConfirmPassword.setVisibility(View.GONE);
                        tvHeader.setText(getString(R.string.confirm_password));
                        tvBtnSetPassword.setText(getString(R.string.confirm_password));

                        tvBtnSetPassword.setOnClickListener(v -> {

                            // check if password is correct
                            String typedPassword = edtPassword.getText().toString();
                            // The typed text must match the saved preference exactly, including
                            // case. A mismatch only shows a toast and leaves the dialog open for
                            // another try.
                            String savedPassword = Utils.getSharePreferenceValue(LiveSimpleActivity.this, "parental_password", "");

                            if (!typedPassword.equals(savedPassword)) {
                                Toast.makeText(LiveSimpleActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // pin is ok
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;

                                String streamPath = Utils.makeStreamURL(LiveSimpleActivity.this, selectedChannelItem.m_sStreamID);

                                epgView.setPlayingChannelItem(selectedChannelItem);
                                // Unlike the other branches, the ExoPlayer branch decides by
                                // whether the player object exists. A null player is built fresh,
                                // while an existing player is rebuilt only when the URL changes.
                                // The Ijk and VLC engines rebuild whenever the URL is null or
                                // different.
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
                                    if (player == null) {
                                        streamUrl = streamPath;

                                        initializePlayer();
                                    }
                                    else {
                                        if (!streamUrl.equalsIgnoreCase(streamPath)) {
                                            streamUrl = streamPath;

                                            releasePlayer();
                                            initializePlayer();
                                        }
                                    }
                                }
                                else {
                                    if (streamUrl == null || !streamUrl.equalsIgnoreCase(streamPath)) {
                                        streamUrl = streamPath;

                                        releasePlayer();
                                        initializePlayer();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
                        // Dismissing the dialog, after a correct password or by backing out, drops
                        // the pending channel, so a cancelled prompt plays nothing.
                        dialog.setOnDismissListener(dialog1 -> {
                            selectedChannelItem = null;
                        });
                        dialog.show();
                    }
                }
                else {
                    // Playing a channel outside any parental category locks the previously
                    // unlocked category again.
                    padUnlockedCategory = null;

                    String streamPath = Utils.makeStreamURL(LiveSimpleActivity.this, selectedChannelItem.m_sStreamID);

                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if (streamUrl == null) {
                        streamUrl = streamPath;

                        initializePlayer();
                    }
                    else if (!streamUrl.equalsIgnoreCase(streamPath)) {

                        streamUrl = streamPath;

                        releasePlayer();
                        initializePlayer();
                    }
                    selectedChannelItem = null;
                }
            }

            // The number is reset even when nothing matched, so the on-screen digits always vanish
            // when the two-second timer ends.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // When the guide is hidden, the bottom detail panel shown while choosing is scheduled
            // to hide 5000 ms later through detailRunnable.
            if (llContent.getVisibility() != View.VISIBLE)
                detailHandler.postDelayed(detailRunnable, 5000);
        }
    };

    private Handler detailHandler = new Handler();
    /**
     * Hides the bottom detail panel and its caption and audio buttons, then gives focus back to
     * the video frame. Focus must return there because its key listener handles channel keys and
     * opens the guide.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llDetailsBottom.setVisibility(View.GONE);
            if (btnCloseCaption != null)
                btnCloseCaption.setVisibility(View.GONE);

            if (btnAudioTrack != null)
                btnAudioTrack.setVisibility(View.GONE);

            mVideoSurfaceFrame.requestFocus();
        }
    };
    private TextView tvTopicNameBottom;
    private TextView tvTopicDescriptionBottom;
    private TextView tvChannelNumberBottom;
    /**
     * currentWindow, playbackPosition and playWhenReady form the ExoPlayer resume point.
     * updateStartPosition fills them from the live player, onSaveInstanceState stores them, and
     * initializePlayer seeks to them unless currentWindow is C.INDEX_UNSET.
     */
    protected int currentWindow;
    protected long playbackPosition;
    protected boolean playWhenReady;
    private LinearLayout llLoadingLayout;
    private MenuListAdapter liveMenuAdapter;
    private DrawerLayout drawerLayout;
    private ListView lvChannelList;
    private EPGView epgView;
    private TextView tvLoading;
    private TextView tvChannelName;
    private LinearLayout llDetailsBottom;
    private LinearLayout llCategories;
    private ImageView ivChannelBottom;
    private Handler m_timeHandler = new Handler();
    private LinearLayout llContent;
    /**
     * mVideoSurface, mLibVLC and mMediaPlayer are set only in the VLC branch of initControl and
     * initializePlayer, and stay null in the other modes.
     */
    private SurfaceView mVideoSurface = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private final Handler mHandler = new Handler();
    /**
     * Recomputes the VLC video scale. The layout-change listener reposts it whenever the root
     * frame's bounds change.
     */
    private final Runnable mRunnable = this::updateVideoSurfaces;
    // Restarts a stream whose time still stands at 0 two seconds after a position event.
    private final Runnable positionCheckRunnable = () -> {
        if (mMediaPlayer != null && mMediaPlayer.getTime() == 0) {
            mMediaPlayer.stop();
            mMediaPlayer.play();
        }
    };
    /**
     * Created once on the first VLC start and added to flRoot. releasePlayer removes it and nulls
     * it, so the next start adds a fresh listener exactly once.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private LinearLayout mVideoSurfaceFrame = null;
    private ImageView ivPlayBtn;
    /**
     * Uses a boxed Boolean. It is set true on the first back press and reset 2000 ms later, so
     * only a second press inside that window falls through to finishing the activity.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    private Handler userInteractionHandler = new Handler();
    /**
     * Posted 4 hours after the last user interaction while something is playing. It shows a
     * warning and starts a 120000 ms (two-minute) countdown to continuePlayRunnable. Dismissing
     * the warning, by OK or by cancelling, removes that countdown.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(LiveSimpleActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

            mBuilder.setCancelable(true);
            mBuilder.setTitle("Warning");
            mBuilder.setMessage(getString(R.string.user_interaction_check_play));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });

            // Kept in the field so that continuePlayRunnable can close this warning if it is still
            // open when the countdown ends.
            dialog = mBuilder.create();
            dialog.setOnDismissListener(dialog -> {
               continuePlayHandler.removeCallbacks(continuePlayRunnable);
            });
            dialog.show();

            // Dialog buttons are created when the dialog is shown, so getButton only returns the
            // button after show(). That is why the styling follows show().
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) button.getLayoutParams();
            parms.gravity = Gravity.CENTER;
            button.setLayoutParams(parms);
            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };
    private Handler continuePlayHandler = new Handler();
    /**
     * Runs when the inactivity warning was ignored for two minutes. It closes the warning, stops
     * whichever engine the preference selects, and asks whether to continue. Yes rebuilds the
     * player and re-arms the 4-hour timer, which is 60*60*4*1000 = 14,400,000 ms. No finishes the
     * activity.
     */
    private Runnable continuePlayRunnable = () -> {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                player.stop();
            }
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }
        else {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final Dialog confirmDialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);
        View dialogView = inflater.inflate(R.layout.skin_confirm_dialog, null, false);

        confirmDialog.setContentView(dialogView);

        TextView tvDescription = confirmDialog.findViewById(R.id.tvDescription);
        tvDescription.setText(getString(R.string.user_interaction_check_play_continue));

        TextView tvOK = confirmDialog.findViewById(R.id.ID_BUTTON_OK);
        tvOK.setText(getString(R.string.yes));
        confirmDialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            initializePlayer();
            userInteractionHandler.postDelayed(userInteractionRunnable, 60*60*4*1000);
            confirmDialog.dismiss();

        });

        TextView tvCancel = confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL);
        tvCancel.setText(getString(R.string.no));
        confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            finish();
            confirmDialog.dismiss();
        });


        confirmDialog.show();
    };
    /**
     * Refreshes the clock, then reposts itself every UPDATE_TIME_DELAY ms. It stops only when
     * onBackPressed removes it.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();

            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };
    /**
     * Serves as the root frame. It carries the skin background and its size drives the VLC window
     * size and aspect ratio.
     */
    FrameLayout flRoot;

    /**
     * Keeps the screen on, prepares ExoPlayer state when that engine is chosen, wires the views,
     * then either shows the already-loaded channel data or starts the category fetch chain. The
     * clock timer is started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_simple);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {

            // A fresh launch starts from window 0 at position 0. A recreated activity restores the
            // values saved by onSaveInstanceState.
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = 0;
                playbackPosition = 0;
            }
            else {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }

            shouldAutoPlay = true;
            bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

            if (Utils.securityInfo.userAgent != null && !Utils.securityInfo.userAgent.isEmpty()) {
                // DefaultBandwidthMeter also implements TransferListener, so passing it lets the
                // meter see every byte the data source moves. The stored user agent is sent when
                // one is set. Otherwise a default agent is built from the app and the sample name.
                mediaDataSourceFactory = new DefaultDataSourceFactory(this, Utils.securityInfo.userAgent, (TransferListener) bandwidthMeter);
            }
            else {
                mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            }
            window = new Timeline.Window();
        }

        initControl();
        setEventListener();

        // With no categories yet, getLiveCategory fetches the guide itself once they arrive.
        if (AppConstants.EPG_MAP.size() <= 0 && AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            getAllEpgData();
        }

        // A non-empty category list means data from an earlier visit is still in AppConstants, so
        // the guide is rebuilt from it without any network call.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0)
            updateEpg();
        else
            getLiveCategory();

        // Starts the clock refresh loop.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }


    /**
     * Handles back in a fixed order. An open drawer only closes. While loading, pending requests
     * are cancelled and the next step is armed to exit. A visible guide over a playing stream only
     * hides. A first press while playing full screen shows "press again". Any other case falls
     * through to finishing.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        /*
         * cancel pending requests while still loading
         */
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            // "Loading with nothing playing" is judged per engine. In that state, the three
            // request tags are cancelled and the category list is cleared, so the next launch
            // refetches everything instead of showing half-loaded data. The flag is also set, so
            // this same press exits.
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
                if (player == null) {
                    AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                    AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                    AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");

                    AppConstants.CHANNEL_CATEGORY_LIST.clear();
                    doubleBackToExitPressedOnce = true;
                }
            }
            else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                if (mVideoView != null && !mVideoView.isPlaying()) {
                    AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                    AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                    AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");

                    AppConstants.CHANNEL_CATEGORY_LIST.clear();
                    doubleBackToExitPressedOnce = true;
                }
            }
            else {
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                    AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                    AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");

                    AppConstants.CHANNEL_CATEGORY_LIST.clear();
                    doubleBackToExitPressedOnce = true;
                }
            }
        }

        /*
         * hide guide when back is pressed
         */
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            // The outer if has no braces and guards only the inner if. The guide is hidden only
            // when this engine is actually showing or playing.
            if (player != null && playerView != null && playerView.getVisibility() == View.VISIBLE)
                if (llContent != null && llContent.getVisibility() == View.VISIBLE) {
                    hideGuide();
                    return;
                }
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying())
                if (llContent != null && llContent.getVisibility() == View.VISIBLE) {
                    hideGuide();
                    return;
                }
        }
        else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                if (llContent != null && llContent.getVisibility() == View.VISIBLE) {
                    hideGuide();
                    return;
                }
        }

        /*
         * show 'Press back again to exit' message
         */
        if (!doubleBackToExitPressedOnce) {
            // Runs only while the guide is hidden and a stream is playing. The first press shows
            // the exit hint and returns, and the flag expires 2000 ms later.
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
                if (player != null && playerView != null && playerView.getVisibility() == View.VISIBLE && llContent != null && llContent.getVisibility() != View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                    return;
                }
            }
            else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                if (mVideoView != null && mVideoView.isPlaying() && llContent != null && llContent.getVisibility() != View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                    return;
                }
            }
            else {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying() && llContent != null && llContent.getVisibility() != View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                    return;
                }
            }
        }

        // This cleanup runs before super finishes. Selection is cleared, and the clock and
        // inactivity callbacks are removed so their handlers do not fire after the activity
        // closes.
        doubleBackToExitPressedOnce = true;
        epgView.clearSelection();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);

        super.onBackPressed();
    }

    /**
     * From API 24 on, the player is built in onStart and released in onStop. Up to API 23,
     * onResume and onPause do it instead. The split matches the Media3 lifecycle pattern, and only
     * one pair acts on any device.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= 23) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        // Releases the player here only up to API 23, as the counterpart of onResume.
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }

        // Reminders are saved as JSON on every pause, so additions and removals from the
        // long-press menu survive the activity.
        Utils.setSharePreferenceValue(this, "ReminderArray", new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only ExoPlayer has a resume point to save. The Ijk and VLC engines restart from the
        // stream URL.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Each touch or key cancels the pending inactivity warning. It is re-armed for 4 hours only
     * when the selected engine is currently playing, so an idle, stopped screen never raises the
     * prompt.
     */
    @Override
    public void onUserInteraction(){
        userInteractionHandler.removeCallbacks(userInteractionRunnable);

        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            if (player!= null && player.getPlayWhenReady())
                userInteractionHandler.postDelayed(userInteractionRunnable, 60*60*4*1000);
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying())
                userInteractionHandler.postDelayed(userInteractionRunnable, 60*60*4*1000);
        }
        else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                userInteractionHandler.postDelayed(userInteractionRunnable, 60*60*4*1000);
        }

        super.onUserInteraction();
    }

    /**
     * Copies the ExoPlayer position, window and play flag into the fields, or does nothing when no
     * ExoPlayer exists. player is created only in the ExoPlayer branch of initializePlayer.
     */
    protected void updateStartPosition() {
        if (player == null)
            return;

        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * Finds all views and applies the skin background. Skin index 0 uses the bundled drawable. A
     * cached bitmap background then overrides it and hides the GIF view. Without a bitmap, a
     * cached GIF is shown over a transparent root and is animated unless Utils.bIsFireStick is
     * set.
     */
    @Override
    protected void initControl() {
        super.initControl();

        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);
        flRoot = findViewById(R.id.ID_FL_ROOT);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "current_skin_index", "5")) == 0)
            flRoot.setBackgroundResource(R.drawable.background);

        if (Utils.bitmapBackground != null) {
            flRoot.setBackground(Utils.bitmapBackground);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.GONE);
        }
        else {
            if (Utils.gifBackground != null) {
                flRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                GifImageView iv = findViewById(R.id.ID_GIF_BACKGROUND);

                iv.setVisibility(View.VISIBLE);
                iv.setBytes(Utils.gifBackground);

                if (!Utils.bIsFireStick)
                    iv.startAnimation();
            }
        }

        llContent = findViewById(R.id.ID_LL_CONTENT);
        tvCurrentTime = (TextView) findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);

        /*
         * init epg view
         */
        edtSearch = (EditText)findViewById(R.id.ID_EDIT_SEARCH);
        llCategories = (LinearLayout)findViewById(R.id.ID_LL_CATEGORIES);
        lvChannelList = (ListView) findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        lvChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The adapter reads AppConstants.CHANNEL_CATEGORY_LIST directly, so notifyDataSetChanged
        // is enough after the fetch chain refills that list.
        liveMenuAdapter = new MenuListAdapter(this, AppConstants.CHANNEL_CATEGORY_LIST);
        lvChannelList.setAdapter(liveMenuAdapter);

        epgView = (EPGView) findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = (LinearLayout) findViewById(R.id.ID_LL_LOADING);
        tvLoading = (TextView) findViewById(R.id.ID_TEXT_LOADING);
        tvChannelName = (TextView) findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        tvChannelNumber = (TextView) findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);

        /*
         * init bottom detailed view
         */
        llDetailsBottom = (LinearLayout) findViewById(R.id.ID_LL_DETAILS_BOTTOM);
        ivChannelBottom = (ImageView) findViewById(R.id.ID_IMG_CHANNEL_BOTTOM);

        tvTopicNameBottom = (TextView) findViewById(R.id.ID_TEXT_TOPIC_NAME_BOTTOM);
        tvTopicDescriptionBottom = (TextView) findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM);
        tvChannelNumberBottom = (TextView) findViewById(R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM);
        tvChannelNameBottom = (TextView) findViewById(R.id.ID_TEXT_CHANNEL_NAME_BOTTOM);
        tvTopicPlayTimeBottom = (TextView) findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME_BOTTOM);

        // Only the view for the selected engine is looked up, and the other two fields stay null.
        // This is why the later methods repeat the same preference check before touching any of
        // them.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            playerView = (PlayerView) findViewById(R.id.ID_EXO_PLAYER_VIEW);
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            mVideoView = (IjkVideoView) findViewById(R.id.ID_VIDEO_VIEW);
        }
        else {
            mVideoSurface = (SurfaceView) findViewById(R.id.video_surface);
        }

        mVideoSurfaceFrame = (LinearLayout) findViewById(R.id.ID_LL_VIDEO_SURFACE);
        // The video frame stays hidden until updateEpg shows it once the channel data is ready.
        mVideoSurfaceFrame.setVisibility(View.GONE);

        ivPlayBtn = (ImageView) findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Wires every input. The video frame gets click and key handling for the guide, channel
     * numbers, details and pause. The search box, category drawer, guide callbacks, play button,
     * and caption and audio pickers are wired here too.
     */
    private void setEventListener() {
        mVideoSurfaceFrame.setOnClickListener(v -> {
            Log.e("onClickEvent", "passed");
            showGuide();
        });

        // Most keys act on ACTION_UP and return false for other actions, so the matching DOWN
        // events are not consumed. Delete acts on ACTION_DOWN instead. A true return marks the key
        // handled.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;

                    // With the guide open, these keys are swallowed here and handled by the guide.
                    // Without a playing stream they are swallowed as well.
                    if (llContent == null || llContent.getVisibility() == View.VISIBLE)
                        return true;

                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
                        if (player == null || !player.getPlayWhenReady())
                            return true;
                    }
                    else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
                        if (mVideoView == null || !mVideoView.isPlaying())
                            return true;
                    }
                    else {
                        if (mMediaPlayer == null || !mMediaPlayer.isPlaying())
                            return true;
                    }

                    showGuide();
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;

                    if (llContent == null || llContent.getVisibility() == View.VISIBLE)
                        return true;

                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
                        if (player == null || !player.getPlayWhenReady())
                            return true;
                    }
                    else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
                        if (mVideoView == null || !mVideoView.isPlaying())
                            return true;
                    }
                    else {
                        if (mMediaPlayer == null || !mMediaPlayer.isPlaying())
                            return true;
                    }

                    // Left shows the bottom panel with the playing channel's info, plus the
                    // caption and audio buttons. Caption gets focus so the pickers can be reached
                    // with the D-pad.
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    if (epgView != null && epgView.getPlayingChannelItem() != null)
                        showSelectedTopicInfo(epgView.getPlayingChannelItem());

                    if (btnCloseCaption != null) {
                        btnCloseCaption.setVisibility(View.VISIBLE);
                        btnCloseCaption.requestFocus();
                    }

                    if (btnAudioTrack != null) {
                        btnAudioTrack.setVisibility(View.VISIBLE);
                    }

                    // Removing before posting makes repeated presses extend the five-second
                    // display instead of stacking several hide callbacks.
                    detailHandler.removeCallbacks(detailRunnable);
                    detailHandler.postDelayed(detailRunnable, 5000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;

                    // Up and down step through the filtered guide rows. selectChannelByNumber
                    // queues the change through the same two-second timer as typed digits.
                    selectChannelByNumber(keyCode);
                    return true;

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
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;

                    selectChannelByNumber(keyCode);
                    return true;

                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    selectChannelByNumber(keyCode);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;

                    if (llContent == null || llContent.getVisibility() == View.VISIBLE)
                        return true;

                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
                        if (player == null || !player.getPlayWhenReady())
                            return true;
                    }
                    else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
                        if (mVideoView == null || !mVideoView.isPlaying())
                            return true;
                    }
                    else {
                        if (mMediaPlayer == null || !mMediaPlayer.isPlaying())
                            return true;
                    }

                    // When the "enable_live_pause" preference is true, right stops the selected
                    // engine and shows the play button, which rebuilds the player on click. When
                    // it is false, which is the default, right opens the media and network info
                    // dialog.
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "enable_live_pause", String.valueOf(false)))) {
                        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1 && playerView != null && player.getPlayWhenReady()) {
                            player.stop();
                        }
                        else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
                            mVideoView.stopPlayback();
                        }
                        else {
                            mMediaPlayer.stop();
                        }
                        ivPlayBtn.setVisibility(View.VISIBLE);
                        ivPlayBtn.requestFocus();
                    }
                    else {
                        showMediaInfo();
                    }

                    return true;

            }
            return false;
        });

        // The search runs on every text change across all categories, and an empty string matches
        // every channel.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filter = String.valueOf(s);
                searchChannel(filter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        llCategories.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));

        // The vertical "categories" label is tinted with the accent colour while the tab has focus
        // and white otherwise.
        llCategories.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus){
                VerticalTextView tvCategory = v.findViewById(R.id.ID_TEXT_CATEGORIES);
                tvCategory.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                VerticalTextView tvCategory = v.findViewById(R.id.ID_TEXT_CATEGORIES);
                tvCategory.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        lvChannelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // All visible rows are reset to normal size before the selected row grows to 1.1x
                // over 200 ms, so only one row is enlarged at a time.
                for (int i = 0; i < lvChannelList.getChildCount(); i ++){
                    lvChannelList.getChildAt(i).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
                }

                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // On focus, the list jumps to the active category instead of the row last touched.
        lvChannelList.setOnFocusChangeListener((v, hasFocus) -> lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex()));

        // Clicking a category marks it active, closes the drawer and rebuilds the guide rows for
        // that category.
        lvChannelList.setOnItemClickListener((parent, view, position, id) -> {
            liveMenuAdapter.setActiveMenuIndex(position);
            liveMenuAdapter.notifyDataSetChanged();

            drawerLayout.closeDrawers();

            filterChannel(position);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                lvChannelList.requestFocus();
            }

            // Focus goes to the guide if the filter left any channels. Otherwise it goes to the
            // categories tab, so the D-pad never lands on an empty guide.
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (AppConstants.EPG_FILTERED_DATA.size() == 0)
                    llCategories.requestFocus();
                else
                    epgView.requestFocus();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int nChannelIndex, ChannelItem channelItem) {
                // Mirrors selectChannelRunnable, with one difference: a guide click also hides the
                // guide before playing. The password dialog here sets no dismiss listener, since
                // nothing pending needs clearing.
                if (AppConstants.LIVE_PARENTAL.values.contains(channelItem.m_sCategory_ID)) {
                    /*
                     * check pin value for this category
                     *
                     * If pin is correct, continue
                     */
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        String streamPath = Utils.makeStreamURL(LiveSimpleActivity.this, channelItem.m_sStreamID);

                        epgView.setPlayingChannelItem(channelItem);
                        hideGuide();
                        if (streamUrl == null) {
                            streamUrl = streamPath;

                            initializePlayer();
                        }
                        else if (!streamUrl.equalsIgnoreCase(streamPath)) {
                            streamUrl = streamPath;

                            releasePlayer();
                            initializePlayer();
                        }
                    }
                    else {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        final Dialog dialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);

                        dialog.setContentView(dialogView);

                        TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        TextView tvBtnSetPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        edtConfirmPassword.setVisibility(View.GONE);
                        tvHeader.setText(getString(R.string.confirm_password));
                        tvBtnSetPassword.setText(getString(R.string.confirm_password));

                        tvBtnSetPassword.setOnClickListener(v -> {

                            // check if password is correct
                            String typedPassword = edtPassword.getText().toString();
                            String savedPassword = Utils.getSharePreferenceValue(LiveSimpleActivity.this, "parental_password", "");

                            if (!typedPassword.equals(savedPassword)) {
                                Toast.makeText(LiveSimpleActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // pin is ok
                                padUnlockedCategory = channelItem.m_sCategory_ID;

                                String streamPath = Utils.makeStreamURL(LiveSimpleActivity.this, channelItem.m_sStreamID);

                                epgView.setPlayingChannelItem(channelItem);
                                hideGuide();
                                if (streamUrl == null) {
                                    streamUrl = streamPath;

                                    initializePlayer();
                                }
                                else if (!streamUrl.equalsIgnoreCase(streamPath)) {
                                    streamUrl = streamPath;

                                    releasePlayer();
                                    initializePlayer();
                                }

                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
                else {
                    padUnlockedCategory = null;

                    String streamPath = Utils.makeStreamURL(LiveSimpleActivity.this, channelItem.m_sStreamID);

                    epgView.setPlayingChannelItem(channelItem);
                    hideGuide();
                    if (streamUrl == null) {
                        streamUrl = streamPath;

                        initializePlayer();
                    }
                    else if (!streamUrl.equalsIgnoreCase(streamPath)) {
                        streamUrl = streamPath;

                        releasePlayer();
                        initializePlayer();
                    }
                }
            }

            // Favorites are keyed by channel number (m_sTvNum), not stream id. Toggling updates
            // the category counts and the drawer list at once.
            @Override
            public void onFavoriteClicked(int nChannelIndex, ChannelItem channelItem) {
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL.values.remove(channelItem.m_sTvNum);
                }
                else {
                    AppConstants.FAVORITE_CHANNEL.values.add(channelItem.m_sTvNum);
                }

                calculateCountForCategory();
                liveMenuAdapter.notifyDataSetChanged();
            }

            // Builds a context menu for a long-pressed programme. It always has a favorite toggle
            // for the row's channel. It offers "remove from reminder" when an equal topic is
            // stored, or "add to reminder" only for topics whose start is still in the future.
            @Override
            public void onLongClicked(int nChannelIndex, ItemTopic itemTopic) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.context_menu_dialog, null, false);
                final Dialog dialog = new Dialog(LiveSimpleActivity.this, R.style.Theme_CustomDialog);
                dialog.setContentView(dialogView);
                ListView lvContextMenu = (ListView) dialogView.findViewById(R.id.ID_CONTEXT_MENU);
                ArrayList<String> arrContextItems = new ArrayList<>();

                if (AppConstants.FAVORITE_CHANNEL.values.contains(AppConstants.EPG_FILTERED_DATA.get(nChannelIndex).m_sTvNum)) {
                    arrContextItems.add(getString(R.string.remove_from_favorite));
                }
                else {
                    arrContextItems.add(getString(R.string.add_to_favorite));
                }

                // Stays -1 when no stored reminder IsSameWith this topic. Otherwise it holds the
                // position to remove if the user picks "remove".
                int index = -1;
                for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                    if (AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(itemTopic)) {
                        index = i;
                        break;
                    }
                }

                if(index != -1) {
                    arrContextItems.add(getString(R.string.remove_from_reminder));
                }
                else {
                    if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicStart.after(Utils.CurrentTime()))
                        arrContextItems.add(getString(R.string.add_to_reminder));
                }

                ContextMenuAdapter contextMenuAdapter = new ContextMenuAdapter(LiveSimpleActivity.this, arrContextItems);
                lvContextMenu.setAdapter(contextMenuAdapter);
                // The lambda can only capture an effectively final copy of index.
                int finalIndex = index;
                // The chosen action is recognised by comparing the row's text with the same
                // resource strings used to build the menu.
                lvContextMenu.setOnItemClickListener((parent, view, position, id) -> {
                    TextView tvItem = (TextView) view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    if (tvItem.getText().toString().equals(getString(R.string.remove_from_favorite)) || tvItem.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(nChannelIndex, AppConstants.EPG_FILTERED_DATA.get(nChannelIndex));
                    }
                    else {
                        if (tvItem.getText().toString().equals(getString(R.string.add_to_reminder))) {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(itemTopic);
                        }
                        else {
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(finalIndex);
                        }
                    }
                    dialog.dismiss();
                });

                dialog.show();
            }

            @Override
            public void onEventClicked(int nSelectedChannelIndex, int nSelectedTopicIndex, ItemTopic topicItem) {
                updateSelectedTopicInfo();
            }

            @Override
            public void onSelectedChannelByNumber(int keyCode) {
                selectChannelByNumber(keyCode);
            }

            @Override
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw(true);
            }
        });

        // Resumes after a live pause. The player is rebuilt from streamUrl, the button hides, and
        // focus returns to the video frame.
        ivPlayBtn.setOnClickListener(v -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        if (btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(v -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
                    // A picker needs more than one entry, because onTracksChanged appends the
                    // "disable" entry before any languages.
                    if (subTitleTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(LiveSimpleActivity.this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnCloseCaption);

                        for (String tmp : subTitleTrackList) {
                            if (tmp == null || tmp.isEmpty())
                                continue;

                            if (tmp.equals(getString(R.string.disable))) {
                                popup.getMenu().add(getString(R.string.disable));
                            }
                            else {
                                // Codes are shown as the language's name in that language with a
                                // capitalised first letter. For example, "fr" gives "français",
                                // shown as "Français".
                                Locale locale = new Locale(tmp);
                                String language = locale.getDisplayLanguage(locale);
                                language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                popup.getMenu().add(language);
                            }
                        }
                        // The menu gives back only the title, so each code is turned into a
                        // display name again and compared with it to find the chosen code.
                        popup.setOnMenuItemClickListener(item -> {
                            if (getTrackSelector() == null)
                                return true;

                            for (String tmp : subTitleTrackList) {
                                if (tmp == null || tmp.isEmpty())
                                    continue;

                                if (!tmp.equals(getString(R.string.disable))) {
                                    Locale locale = new Locale(tmp);
                                    String language = locale.getDisplayLanguage(locale);
                                    language = language.substring(0, 1).toUpperCase() + language.substring(1);

                                    if (language.equals(item.getTitle().toString())) {
                                        // A preferred text language is set on the track selection
                                        // parameters instead of picking a track directly, and the
                                        // subtitle view is shown again in case "disable" hid it.
                                        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                                        .buildUpon()
                                                        .setPreferredTextLanguage(tmp)
                                                        .build());

                                        playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }
                                else {
                                    if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                        playerView.getSubtitleView().setVisibility(View.GONE);
                                        break;
                                    }
                                }
                            }

                            return true;
                        });

                        popup.show();
                    }
                }
                else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
                    // The Ijk engine lists only timed-text tracks, after a fixed "disable" item.
                    // The menu is not shown when the stream has none.
                    if (mVideoView == null || mVideoView.getTrackInfo().length == 0)
                        return;

                    ITrackInfo[] trackInfos = mVideoView.getTrackInfo();

                    ContextThemeWrapper ctw = new ContextThemeWrapper(LiveSimpleActivity.this, R.style.PopupMenuStyle);
                    PopupMenu popup = new PopupMenu(ctw, btnCloseCaption);

                    popup.getMenu().add(R.string.disable);

                    int nSubtitleCount = 0;

                    for (ITrackInfo trackInfo : trackInfos) {
                        if (trackInfo == null)
                            continue;

                        int type = trackInfo.getTrackType();
                        if (type == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                            Locale locale = new Locale(trackInfo.getLanguage());
                            String language = locale.getDisplayLanguage(locale);
                            language = language.substring(0, 1).toUpperCase() + language.substring(1);
                            popup.getMenu().add(language);
                            nSubtitleCount++;
                        }
                    }

                    if (nSubtitleCount == 0)
                        return;

                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getTitle().toString().equals(getString(R.string.disable))) {
                            if (currentSubTitleIndex > -1) {
                                mVideoView.deselectTrack(currentSubTitleIndex);
                            }
                            currentSubTitleIndex = -1;
                        }
                        else {
                            // Index counts every entry of the full track array, including null and
                            // non-text ones, so it matches the position selectTrack and
                            // deselectTrack expect. currentSubTitleIndex avoids reselecting the
                            // current track.
                            int index = 0;
                            for (ITrackInfo trackInfo : trackInfos) {
                                if (trackInfo != null && trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                    Locale locale = new Locale(trackInfo.getLanguage());
                                    String language = locale.getDisplayLanguage(locale);
                                    language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                    if (language.equals(item.getTitle().toString())) {
                                        if (currentSubTitleIndex != index) {
                                            currentSubTitleIndex = index;
                                            mVideoView.selectTrack(index);
                                        }
                                        break;
                                    }
                                }
                                index++;
                            }
                        }
                        return true;
                    });

                    popup.show();

                }
                else {
                    // LibVLC reports subtitle tracks as descriptions with a name and an id. The
                    // picker appears only when there is more than one entry.
                    if (mMediaPlayer == null ||  mMediaPlayer.getSpuTracksCount() <= 1)
                        return;

                    MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();

                    PopupMenu popup = new PopupMenu(LiveSimpleActivity.this, btnCloseCaption);
                    for (MediaPlayer.TrackDescription item : spuTracks) {
                        popup.getMenu().add(item.name);
                    }

                    popup.setOnMenuItemClickListener(item -> {
                        // Finds the first description whose name equals the chosen title, ignoring
                        // case, and passes its id, not its position, to setSpuTrack.
                        int index = 0;
                        for (MediaPlayer.TrackDescription trackDescription : spuTracks) {
                            if (trackDescription.name.equalsIgnoreCase(item.getTitle().toString()))
                                break;
                            index++;
                        }

                        mMediaPlayer.setSpuTrack(spuTracks[index].id);
                        return true;
                    });

                    popup.show();
                }
            });
        }

        if (btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(v -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
                    // Builds the audio picker from language codes gathered in onTracksChanged.
                    // Choosing one sets the preferred audio language and lets track selection pick
                    // the matching track.
                    if (audioTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(LiveSimpleActivity.this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);

                        for (String tmp : audioTrackList) {
                            if (tmp == null || tmp.isEmpty())
                                continue;

                            Locale locale = new Locale(tmp);
                            String language = locale.getDisplayLanguage(locale);
                            language = language.substring(0, 1).toUpperCase() + language.substring(1);
                            popup.getMenu().add(language);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            if (getTrackSelector() == null)
                                return true;

                            for (String tmp : audioTrackList) {
                                if (tmp == null || tmp.isEmpty())
                                    continue;

                                Locale locale = new Locale(tmp);
                                String language = locale.getDisplayLanguage(locale);
                                language = language.substring(0, 1).toUpperCase() + language.substring(1);

                                if (language.equals(item.getTitle().toString())) {
                                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                                    .buildUpon()
                                                    .setPreferredAudioLanguage(tmp)
                                                    .build());
                                    break;
                                }
                            }

                            return true;
                        });

                        popup.show();
                    }
                }
                else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
                    if (mVideoView == null || mVideoView.getTrackInfo().length == 0)
                        return;

                    ITrackInfo[] trackInfos = mVideoView.getTrackInfo();

                    ContextThemeWrapper ctw = new ContextThemeWrapper(LiveSimpleActivity.this, R.style.PopupMenuStyle);
                    PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);

                    int nAudioCount = 0;
                    for (ITrackInfo trackInfo : trackInfos) {
                        if (trackInfo == null)
                            continue;

                        int type = trackInfo.getTrackType();
                        if (type == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            Locale locale = new Locale(trackInfo.getLanguage());
                            String language = locale.getDisplayLanguage(locale);
                            language = language.substring(0, 1).toUpperCase() + language.substring(1);
                            popup.getMenu().add(language);
                            nAudioCount++;
                        }
                    }

                    // Two audio tracks are needed before there is anything to switch between.
                    if (nAudioCount < 2)
                        return;

                    // As with subtitles, index follows positions in the full track array, so
                    // selectTrack receives the right slot. currentAudioTrackIndex stops a reselect
                    // of the current track.
                    popup.setOnMenuItemClickListener(item -> {
                        int index = 0;
                        for (ITrackInfo trackInfo : trackInfos) {
                            if (trackInfo != null && trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale locale = new Locale(trackInfo.getLanguage());
                                String language = locale.getDisplayLanguage(locale);
                                language = language.substring(0, 1).toUpperCase() + language.substring(1);
                                if (language.equals(item.getTitle().toString())) {
                                    if (currentAudioTrackIndex != index) {
                                        currentAudioTrackIndex = index;
                                        mVideoView.selectTrack(index);
                                    }
                                    break;
                                }
                            }
                            index++;
                        }

                        return true;
                    });

                    popup.show();
                }
                else {
                    if (mMediaPlayer == null ||  mMediaPlayer.getAudioTracksCount() <= 1)
                        return;

                    MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();

                    PopupMenu popup = new PopupMenu(LiveSimpleActivity.this, btnAudioTrack);
                    for (MediaPlayer.TrackDescription item : audioTracks) {
                        popup.getMenu().add(item.name);
                    }

                    // Maps the chosen name back to its LibVLC track id, ignoring case, before
                    // switching.
                    popup.setOnMenuItemClickListener(item -> {
                        int index = 0;
                        for (MediaPlayer.TrackDescription trackDescription : audioTracks) {
                            if (trackDescription.name.equalsIgnoreCase(item.getTitle().toString()))
                                break;
                            index++;
                        }

                        mMediaPlayer.setAudioTrack(audioTracks[index].id);
                        return true;
                    });

                    popup.show();
                }
            });
        }
    }

    /**
     * Fills the bottom panel for a channel. It shows the logo, the name and number, and the
     * programme at getCurrentTopicIndex with its time range and description.
     */
    private void showSelectedTopicInfo(ChannelItem channelItem) {
        /*
         * set channel image
         */
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
            // Logos are cached in a static map keyed by icon URL, so a channel seen before shows
            // its logo without another load.
            Bitmap bmp = AppConstants.CHANNEL_IMAGE_CACHE.get(channelItem.m_sStreamIcon);

            Drawable drawable = new BitmapDrawable(getResources(), bmp);
            ivChannelBottom.setBackground(drawable);
        }
        else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(channelItem.m_sStreamIcon)) {
                // Picasso holds load targets weakly. The Target is kept in
                // CHANNEL_IMAGE_TARGET_CACHE until the load ends, so it is not collected early.
                // Both outcomes remove it.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(channelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, bitmap);

                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        ivChannelBottom.setBackground(drawable);

                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A failed load caches a fallback under the channel's icon URL, so the
                        // next call uses the fallback without loading again. Without a prepared
                        // logo, the bundled logo is scaled to 170dp by 45dp. For example, a 340x90
                        // px logo and a 510x135 px slot give a scale of 1.5.
                        if (Utils.bitmapLogo == null) {
                            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            float xScale = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / logo.getWidth();
                            float yScale = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / logo.getHeight();

                            Matrix matrix = new Matrix();
                            matrix.postScale(xScale, yScale);

                            Bitmap scaledBitmap = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), matrix, true);

                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, scaledBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(channelItem.m_sStreamIcon);
                        }
                        else {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(channelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                if (channelItem.m_sStreamIcon != null && !channelItem.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(LiveSimpleActivity.this,
                            channelItem.m_sStreamIcon,
                            getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                            getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(channelItem.m_sStreamIcon));
                }
            }
        }

        tvChannelNameBottom.setText(channelItem.m_sTvName);
        tvChannelNumberBottom.setText(channelItem.m_sTvNum);

        // After getChannelData, every channel in EPGDATA has at least one topic, because channels
        // with no guide data get a placeholder topic.
        ItemTopic itemTopic = (ItemTopic) channelItem.m_arrItemTopic.get(channelItem.getCurrentTopicIndex());

        tvTopicNameBottom.setText(itemTopic.m_sTitle);
        if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
            // The placeholder topics have null dates and show the "unlimited" text instead of a
            // time range.
            String strTime = Utils.getShortTime(this, itemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(this, itemTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTimeBottom.setText(strTime);
        }
        else {
            tvTopicPlayTimeBottom.setText(R.string.unlimited);
        }
        tvTopicDescriptionBottom.setText(itemTopic.m_sDescription);
    }

    /**
     * Updates the header with the channel under the guide's selection. Both fields are blanked
     * when no channel row or no programme cell is selected.
     */
    private void updateSelectedTopicInfo() {
        if (epgView == null || AppConstants.EPG_FILTERED_DATA.size() == 0 || epgView.getSelectedChannelIndex() < 0) {
            tvChannelName.setText("");
            tvChannelNumber.setText("");

            return;
        }

        ChannelItem channelItem = (ChannelItem) AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
        if (epgView.getSelectedTopicIndex() < 0) {
            tvChannelName.setText("");
            tvChannelNumber.setText("");
            return;
        }

        tvChannelName.setText(channelItem.m_sTvName);
        tvChannelNumber.setText(channelItem.m_sTvNum);
    }

    /*
     * Search channel name from all categories;
     * channels without programs are excluded unless all channels are shown
     */
    private void searchChannel(String strTag) {

        // Clears the guide selection first, because the filtered row indices are about to change
        // under it.
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // With "is_all_channels" false, a channel is kept only with more than one topic. A
            // channel with a single real programme is hidden along with placeholder-only channels.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (!StringUtils.containsIgnoreCase(channelItem.m_sTvName, strTag) && !strTag.isEmpty())
                    continue;

                AppConstants.EPG_FILTERED_DATA.add(channelItem);
            }

            else {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    if (!StringUtils.containsIgnoreCase(channelItem.m_sTvName, strTag) && !strTag.isEmpty())
                        continue;

                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }

        // buildLive trims each row to the current programme and resets EARLIEST_DATE. The guide's
        // time range is set from those dates afterwards.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Rebuilds the guide rows for the category at nPosition of the drawer list. Ids "-1" and "0"
     * are the synthetic Favorites and All Channels entries that getLiveCategory puts at the top.
     */
    public void filterChannel(int nPosition) {
        if (epgView == null)
            return;

        // Clearing the search box fires the TextWatcher, so searchChannel("") rebuilds the full
        // list first. That result is then replaced by the category filter below.
        edtSearch.setText("");

        String category_id = (AppConstants.CHANNEL_CATEGORY_LIST.get(nPosition)).category_id;
        // The synthetic ids are turned into their localised names and compared against those names
        // in the loop.
        if (category_id.equalsIgnoreCase("-1")) {
            category_id = getString(R.string.favorite_category);
        }
        else if (category_id.equalsIgnoreCase("0")) {
            category_id = getString(R.string.all_channels);
        }

        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (category_id.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            }
            else {
                // Channels with a null category id never match a real category, but still appear
                // under All Channels.
                if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(category_id)) || category_id.equals(getString(R.string.all_channels))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            }
        }

        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    private void setTimeInfo() {
        Calendar c = Calendar.getInstance();

        SimpleDateFormat df;
        // The "is_time_format_24" preference picks the pattern. With "h:mm a", 15:05 shows as
        // "3:05 PM".
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            df = new SimpleDateFormat("HH:mm a");
        }
        else {
            df = new SimpleDateFormat("h:mm a");
        }

        String formattedDate = df.format(c.getTime());
        tvCurrentTime.setText(formattedDate);
    }

    /**
     * Cancels the detail-panel timer and shows the guide and category tab. It makes the video
     * frame unclickable so taps land on the guide, and moves focus to the guide.
     */
    public void showGuide() {
        detailHandler.removeCallbacks(detailRunnable);
        if (llContent != null) {
            llContent.setVisibility(View.VISIBLE);
            llCategories.setVisibility(View.VISIBLE);

            llDetailsBottom.setVisibility(View.GONE);
        }

        if (mVideoSurfaceFrame != null)
            mVideoSurfaceFrame.setClickable(false);
        epgView.requestFocus();
    }

    /**
     * Hides the guide and tab and makes the video frame clickable and focused again, so its key
     * listener receives the remote keys.
     */
    public void hideGuide() {
        if (llContent != null) {
            llContent.setVisibility(View.GONE);
            llCategories.setVisibility(View.GONE);
        }

        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(true);
            mVideoSurfaceFrame.requestFocus();
        }
    }

    /**
     * First link of the load chain. It fetches the categories with the stored credentials and
     * server URL and fills CHANNEL_CATEGORY_LIST. On success it calls getAllEpgData. On a JSON or
     * server error it only hides the loading view, and the chain stops.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);
        
        AppConstants.CHANNEL_CATEGORY_LIST.clear();

        String strUserName = Utils.getSharePreferenceValue(this, "username", "");
        String strPassword = Utils.getSharePreferenceValue(this, "password", "");
        String strUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        XtreamAPI.getLiveCategory(strUserName, strPassword, strUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();

                        // Missing fields default to "" for the id and name and to -1 for the
                        // parent.
                        categoryItem.category_id = object.has("category_id") ? object.getString("category_id") : "";
                        categoryItem.category_name = object.has("category_name") ? object.getString("category_name") : "";
                        categoryItem.parent_id = object.has("parent_id") ? object.getInt("parent_id") : -1;

                        // Categories in the parental set are marked locked.
                        if (AppConstants.LIVE_PARENTAL.values.contains(categoryItem.category_id)) {
                            categoryItem.locked = true;
                        }

                        AppConstants.CHANNEL_CATEGORY_LIST.add(categoryItem);
                    }

                    /*
                     * make 'Favorite Channels' Category
                     */
                    CategoryItem favoriteCategory = new CategoryItem();
                    favoriteCategory.category_id = "-1";
                    favoriteCategory.category_name = getString(R.string.favorite_category);
                    favoriteCategory.parent_id = -1;

                    // Both synthetic entries are inserted at index 0 in turn, so the final order
                    // is All Channels, Favorites, then the server categories. filterChannel and
                    // calculateCountForCategory find them by their ids "0" and "-1".
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, favoriteCategory);

                    /*
                     * make 'All channels' Category
                     */
                    CategoryItem allCategory = new CategoryItem();
                    allCategory.category_id = "0";
                    allCategory.category_name = getString(R.string.all_channels);
                    allCategory.parent_id = -1;

                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, allCategory);

                    llLoadingLayout.setVisibility(View.GONE);

                    getAllEpgData();

                } catch (JSONException e) {
                    Log.e("Response Error", result);
                    llLoadingLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Object result) {
                Log.e("Server Error", result.toString());

                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Second link of the load chain. It fetches the whole XMLTV guide and parses it on a worker
     * thread. Channels go into EPG_MAP by id, and each programme is attached to its channel while
     * the global EARLIEST_DATE and LATEST_DATE widen to cover it. Success hands over to
     * getChannelData on the main thread.
     */
    private void getAllEpgData() {
        String strUserName = Utils.getSharePreferenceValue(this, "username", "");
        String strPassword = Utils.getSharePreferenceValue(this, "password", "");
        String strUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        // The map is emptied before the request, so a failed fetch leaves no guide data behind.
        AppConstants.EPG_MAP.clear();
        XtreamAPI.getAllEpgData(strUserName, strPassword, strUrl, this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                new Thread(() -> {
                    // Parse the XML string
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The response string is turned back into UTF-8 bytes for the DOM parser.
                        Document doc = db.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        doc.getDocumentElement().normalize();

                        // Get all 'channel' nodes
                        NodeList channelNodes = doc.getElementsByTagName("channel");
                        for (int i = 0; i < channelNodes.getLength(); i++) {
                            Node node = channelNodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element channel = (Element) node;
                                ChannelItem channelItem = new ChannelItem();

                                // Extract attribute
                                String id = channel.getAttribute("id");
                                channelItem.m_sEPGChannelID = id;

                                // Only channel elements that have child nodes are stored in the
                                // map. Programmes for any other channel find no map entry and are
                                // dropped.
                                if (channel.hasChildNodes()) {
                                    NodeList displayNames = channel.getElementsByTagName("display-name");
                                    if (displayNames != null && displayNames.getLength() > 0) {
                                        String name = displayNames.item(0).getTextContent();
                                        channelItem.m_sTvName = name;
                                    }

                                    // Extract icon source
                                    NodeList icons = channel.getElementsByTagName("icon");
                                    if (icons != null && icons.getLength() > 0) {
                                        Element icon = (Element) channel.getElementsByTagName("icon").item(0);
                                        String src = icon.getAttribute("src");
                                        channelItem.m_sStreamIcon = src;
                                    }

                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }

                        // Get all 'programme' nodes
                        NodeList programmeNodes = doc.getElementsByTagName("programme");
                        for (int i = 0; i < programmeNodes.getLength(); i++) {
                            Node node = programmeNodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element programme = (Element) node;
                                ItemTopic itemTopic = new ItemTopic();

                                // Extract attributes
                                String channel = programme.getAttribute("channel");
                                itemTopic.m_sChannelID = channel;
                                if (programme.getElementsByTagName("title").getLength() > 0)
                                    itemTopic.m_sTitle = programme.getElementsByTagName("title").item(0).getTextContent();
                                if (programme.getElementsByTagName("desc").getLength() > 0)
                                    itemTopic.m_sDescription = programme.getElementsByTagName("desc").item(0).getTextContent();

                                // A new formatter is made for each programme. The start and stop
                                // attributes are converted by DateUtil before parsing with a
                                // numeric zone offset.
                                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    itemTopic.m_dateTopicStart = df.parse(DateUtil.UTCStringToLocalString(programme.getAttribute("start")));
                                    itemTopic.m_dateTopicEnd = df.parse(DateUtil.UTCStringToLocalString(programme.getAttribute("stop")));

                                    // The shared range only ever grows here. buildLive later moves
                                    // EARLIEST_DATE to half an hour before now.
                                    if (AppConstants.EARLIEST_DATE.after(itemTopic.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(itemTopic.m_dateTopicStart.getTime());
                                    }

                                    if (AppConstants.LATEST_DATE.before(itemTopic.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(itemTopic.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException e) {
                                    // A bad date is only logged. The topic keeps whatever dates
                                    // were set, and the check below decides whether it is kept.
                                    e.printStackTrace();
                                }

                                ChannelItem channelItem = AppConstants.EPG_MAP.get(itemTopic.m_sChannelID);
                                if (channelItem != null) {
                                    // Keeps a programme only when both dates exist, its end is
                                    // after its start, and its time range does not duplicate one
                                    // already on that channel.
                                    if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null && !itemTopic.m_dateTopicEnd.equals(itemTopic.m_dateTopicStart) && itemTopic.m_dateTopicEnd.after(itemTopic.m_dateTopicStart))
                                        if (!channelItem.m_arrItemTopic.duplicatedTimeRange(itemTopic))
                                            channelItem.m_arrItemTopic.add(itemTopic);
                                }
                            }
                        }

                        // Views may only be touched on the main thread, so the result goes back
                        // through runOnUiThread.
                        LiveSimpleActivity.this.runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    } catch (Exception e) {
                        LiveSimpleActivity.this.runOnUiThread(()->{ llLoadingLayout.setVisibility(View.GONE); });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Orders topics by start time, earliest first. Both topics must have a start date.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        @Override
        public int compare(ItemTopic t1, ItemTopic t2) {
            return Long.compare(t1.m_dateTopicStart.getTime(), t2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders channels by number. Empty numbers sort first, and others compare numerically, so "9"
     * comes before "10", which a plain string comparison would reverse. A non-numeric, non-empty
     * number throws NumberFormatException.
     */
    public static class ChannelComparator implements Comparator<ChannelItem>
    {
        @Override
        public int compare(ChannelItem o1, ChannelItem o2) {
            if (o1.m_sTvNum.isEmpty())
                return o2.m_sTvNum.isEmpty() ? 0 : -1;

            if (o2.m_sTvNum.isEmpty())
                return 1;

            return Integer.compare(Integer.parseInt(o1.m_sTvNum), Integer.parseInt(o2.m_sTvNum));
        }
    }

    /**
     * Last link of the load chain. It fetches all live streams, merges each with its guide entry
     * into EPGDATA, fills gaps in every channel's programme list, sorts channels by number, and
     * calls updateEpg on the main thread.
     */
    private void getChannelData() {
        String strUserName = Utils.getSharePreferenceValue(this, "username", "");
        String strPassword = Utils.getSharePreferenceValue(this, "password", "");
        String strUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(strUserName, strPassword, strUrl, "", new VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    // "Now" is read once, before the worker starts, so every channel's catch-up
                    // check uses the same instant.
                    Date current = Utils.CurrentTime();
                    new Thread(() -> {
                        try {
                            JSONArray array = new JSONArray(result);

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                ChannelItem channelItem;

                                String strEPGChannelID = object.has("epg_channel_id") ? object.getString("epg_channel_id") : "";
                                // A missing or empty id, or the literal text "null", maps to "",
                                // which looks up the map entry stored under "" if there is one.
                                if (strEPGChannelID == null || strEPGChannelID.isEmpty() || strEPGChannelID.equalsIgnoreCase("null"))
                                    strEPGChannelID = "";

                                // A guide entry whose m_sTvNum is already set was claimed by an
                                // earlier stream with the same EPG id, so a copy is made and each
                                // stream gets its own ChannelItem. Otherwise the map's entry is
                                // used directly.
                                if (AppConstants.EPG_MAP.get(strEPGChannelID) == null) {
                                    channelItem = new ChannelItem();
                                }
                                else {
                                    if (AppConstants.EPG_MAP.get(strEPGChannelID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(strEPGChannelID)).m_sTvNum != null)
                                        channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(strEPGChannelID)));
                                    else
                                        channelItem = AppConstants.EPG_MAP.get(strEPGChannelID);
                                }

                                channelItem.m_sTvName = object.has("name") ? object.getString("name") : "";
                                channelItem.m_sEPGChannelID = object.has("epg_channel_id") ? object.getString("epg_channel_id") : "";
                                channelItem.m_sTvNum = object.has("num") ? object.getString("num") : "";
                                channelItem.m_sStreamType = object.has("stream_type") ? object.getString("stream_type") : "";
                                channelItem.m_sStreamID = object.has("stream_id") ? object.getString("stream_id") : "";
                                channelItem.m_sStreamIcon = object.has("stream_icon") ? object.getString("stream_icon") : "";
                                channelItem.m_sAdded = object.has("added") ? object.getString("added") : "";
                                channelItem.m_sCategory_ID = object.has("category_id") ? object.getString("category_id") : "";

                                // Streams without a category id, or with "null", are skipped and
                                // never appear in EPGDATA.
                                if (!channelItem.m_sCategory_ID.isEmpty() && !channelItem.m_sCategory_ID.equalsIgnoreCase("null")) {
                                    channelItem.m_sCustomSID = object.has("custom_sid") ? object.getString("custom_sid") : "";
                                    channelItem.m_sTVArchive = object.has("tv_archive") ? object.getString("tv_archive") : "";
                                    channelItem.m_sDirectSource = object.has("direct_source") ? object.getString("direct_source") : "";
                                    channelItem.m_sTVArchiveDuration = object.has("tv_archive_duration") ? object.getString("tv_archive_duration") : "";

                                    AppConstants.EPGDATA.add(channelItem);
                                    // Every topic is stamped with the channel number so that
                                    // reminders and guide cells can find their channel later.
                                    for (ItemTopic itemTopic : channelItem.m_arrItemTopic)
                                        itemTopic.m_sChannelNumber = channelItem.m_sTvNum;

                                    // A channel counts as catch-up when the archive flag is "1",
                                    // it has more than one topic, and its first topic starts no
                                    // later than now.
                                    if (channelItem.m_sTVArchive.equals("1")) {
                                        if (channelItem.m_arrItemTopic.size() > 1 && channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null && !channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(current))
                                            AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                                    }

                                    // With no guide data, a single placeholder topic with null
                                    // dates is added, which is why other code checks for null
                                    // dates.
                                    if (channelItem.m_arrItemTopic.size() == 0) {
                                        ItemTopic itemTopic = new ItemTopic();

                                        itemTopic.m_sTitle = "Program information not available";
                                        itemTopic.m_dateTopicStart = null;
                                        itemTopic.m_dateTopicEnd = null;

                                        itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                        channelItem.m_arrItemTopic.add(itemTopic);
                                    }
                                    else {
                                        Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                        ArrayItemTopic itemTopics = channelItem.m_arrItemTopic;

                                        // Fills gaps between programmes after sorting. Topics
                                        // 10:00–11:00 and 11:30–12:00 get a filler from 11:00 to
                                        // 11:30 inserted at idx. idx is then advanced past the
                                        // filler, and the loop's own idx++ moves to the next real
                                        // pair. Overlapping topics are left as they are.
                                        for (int idx = 1; idx < itemTopics.size(); idx++) {

                                            // The loop assumes each sorted topic after the first
                                            // has non-null dates, which holds for topics kept by
                                            // the date check in getAllEpgData.
                                            if (!itemTopics.get(idx - 1).m_dateTopicEnd.equals(itemTopics.get(idx).m_dateTopicStart)) {
                                                if (itemTopics.get(idx -1).m_dateTopicEnd.before(itemTopics.get(idx).m_dateTopicStart)) {
                                                    ItemTopic itemTopic = new ItemTopic();
                                                    itemTopic.m_sTitle = "Program information not available";
                                                    itemTopic.m_dateTopicStart = new Date(itemTopics.get(idx - 1).m_dateTopicEnd.getTime());
                                                    itemTopic.m_dateTopicEnd = new Date(itemTopics.get(idx).m_dateTopicStart.getTime());
                                                    itemTopic.m_sChannelNumber = channelItem.m_sTvNum;

                                                    itemTopics.add(idx, itemTopic);
                                                    idx ++;
                                                }
                                            }
                                        }

                                        // Pads the row's front to EARLIEST_DATE and its end to
                                        // LATEST_DATE, so every row spans the same range in the
                                        // guide.
                                        Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                        if (itemTopics.get(0).m_dateTopicStart != null && itemTopics.get(0).m_dateTopicStart.after(earliestDate)) {
                                            ItemTopic itemTopic = new ItemTopic();

                                            itemTopic.m_sTitle = "Program information not available";
                                            itemTopic.m_dateTopicStart = new Date(earliestDate.getTime());
                                            itemTopic.m_dateTopicEnd = new Date(itemTopics.get(0).m_dateTopicStart.getTime());
                                            itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                            itemTopics.add(0, itemTopic);
                                        }

                                        Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                        if (itemTopics.get(0).m_dateTopicEnd != null && itemTopics.get(itemTopics.size()- 1).m_dateTopicEnd.before(latestDate)) {
                                            ItemTopic itemTopic = new ItemTopic();

                                            itemTopic.m_sTitle = "Program information not available";
                                            itemTopic.m_dateTopicStart = new Date(itemTopics.get(itemTopics.size() - 1).m_dateTopicEnd.getTime());
                                            itemTopic.m_dateTopicEnd = new Date(latestDate.getTime());
                                            itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                            itemTopics.add(itemTopic);
                                        }
                                    }
                                }
                            }

                            // Sorts by channel number before the guide is built, so guide rows and
                            // number search follow that order.
                            Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                            LiveSimpleActivity.this.runOnUiThread(() -> {
                                llLoadingLayout.setVisibility(View.GONE);
                                updateEpg();
                            });
                        } catch (JSONException e) {
                            LiveSimpleActivity.this.runOnUiThread(()->{ llLoadingLayout.setVisibility(View.GONE); });
                            e.printStackTrace();
                        }
                    }).start();
                }

                @Override
                public void onError(Object result) {

                    llLoadingLayout.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Recomputes channelCount for every drawer entry. Real categories are counted by channel
     * category id. "0" counts all channels, and "-1" counts channels whose number is a favorite.
     * With "is_all_channels" false, only channels with more than one topic count. A real category
     * with no channels keeps its old count.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> categoryCountMap = new HashMap<>();

        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (categoryCountMap.get(channelItem.m_sCategory_ID) == null)
                categoryCountMap.put(channelItem.m_sCategory_ID, 0);

            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                categoryCountMap.put(channelItem.m_sCategory_ID, categoryCountMap.get(channelItem.m_sCategory_ID) + 1);
            }
            else {
                if (channelItem.m_arrItemTopic.size() > 1)  {
                    categoryCountMap.put(channelItem.m_sCategory_ID, categoryCountMap.get(channelItem.m_sCategory_ID) + 1);
                }
            }
        }

        for (CategoryItem category : AppConstants.CHANNEL_CATEGORY_LIST){
            if (category.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    category.channelCount = AppConstants.EPGDATA.size();
                }
                else {
                    category.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (channelItem.m_arrItemTopic.size() > 1)
                            category.channelCount ++;
                    }
                }
            }
            else if (category.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    category.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                            category.channelCount ++;
                        }
                    }
                }
                else {
                    category.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                            if (channelItem.m_arrItemTopic.size() > 1)
                                category.channelCount ++;
                        }
                    }
                }
            }
            else {
                if (categoryCountMap.get(category.category_id) != null)
                    category.channelCount = categoryCountMap.get(category.category_id);
            }
        }
    }

    /**
     * Turns loaded data into the visible guide. It refreshes the drawer, filters EPGDATA by the
     * "is_all_channels" rule, trims rows with buildLive, updates counts, sets the time range and
     * data on the EPGView, shows the video frame, and focuses the category tab.
     */
    private void updateEpg() {

        liveMenuAdapter.notifyDataSetChanged();

        AppConstants.EPG_FILTERED_DATA.clear();
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        }
        else {
            for (ChannelItem channelItem : AppConstants.EPGDATA) {
                if (channelItem.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }

        buildLive();

        calculateCountForCategory();

        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);

        mVideoSurfaceFrame.setVisibility(View.VISIBLE);
        llCategories.requestFocus();

        // When opened from a reminder, the intent's channel number is selected as if typed, and it
        // plays two seconds later through selectChannelRunnable.
        if (getIntent().getStringExtra("reminder_channel_number") != null && !getIntent().getStringExtra("reminder_channel_number").isEmpty())
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
    }

    /**
     * Trims each filtered channel so its row starts at its current programme, then resets
     * EARLIEST_DATE to 30 minutes before now (30*60*1000 = 1,800,000 ms). Each row's first cell is
     * then aligned to that time. It works on copies, and the source lists in EPGDATA keep their
     * full history.
     */
    private void buildLive() {
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            long nInterval = 30*60*1000;
            Date earliest = new Date(System.currentTimeMillis() - nInterval);
            ArrayChannelItem arraySrc = new ArrayChannelItem();

            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                ChannelItem newChannelItem = new ChannelItem(channelItem);
                int nCurrentIndex = newChannelItem.getCurrentTopicIndex();

                newChannelItem.m_arrItemTopic.clear();
                // When the current index is the last one, or past it, the whole list is kept
                // instead of a one-item tail.
                if (nCurrentIndex < channelItem.m_arrItemTopic.size() - 1) {
                    for (int i = nCurrentIndex; i < channelItem.m_arrItemTopic.size(); i++) {
                        newChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                }
                else {
                    for (int i = 0; i < channelItem.m_arrItemTopic.size(); i++) {
                        newChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                }
                arraySrc.add(newChannelItem);
            }

            AppConstants.EPG_FILTERED_DATA.clear();
            AppConstants.EARLIEST_DATE.setTime(earliest.getTime());

            for (ChannelItem channelItem : arraySrc) {
                ArrayItemTopic itemTopics = channelItem.m_arrItemTopic;

                // With now at 20:00 the start is 19:30. A first topic starting at 19:45 gets a
                // filler cell from 19:30 to 19:45. A first topic starting at 19:00 has its start
                // Date moved to 19:30 in place.
                if (itemTopics.get(0).m_dateTopicStart != null && itemTopics.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                    ItemTopic itemTopic = new ItemTopic();

                    itemTopic.m_sTitle = "Program information not available";
                    itemTopic.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                    itemTopic.m_dateTopicEnd = new Date(itemTopics.get(0).m_dateTopicStart.getTime());
                    itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                    itemTopics.add(0, itemTopic);
                }
                else {
                    if (itemTopics.get(0).m_dateTopicStart != null && itemTopics.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                        itemTopics.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                    }
                }
            }
            // The rebuilt copies replace the filtered list, which was cleared above while the
            // copies were made.
            AppConstants.EPG_FILTERED_DATA.addAll(arraySrc);
        }
    }

    /*
     * Select channel with channel key number
     */
    private void selectChannelByNumber(int keyCode) {
        // Handles a channel key on the video frame or the guide. Digits and delete edit the typed
        // number and look it up in EPGDATA. Up and down move the guide selection. Every path that
        // finds a channel stores it in selectedChannelItem and restarts the two-second
        // selectChannelRunnable timer.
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
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // The digit keycodes are consecutive, so KEYCODE_7 - KEYCODE_0 gives 7.
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                int i = 0;
                boolean bChannelExists = false;
                // Finds a channel with the typed number and the drawer index of its category. The
                // outer loop stops at the first match whose category is at an index other than 0.
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int j = 0; j < AppConstants.CHANNEL_CATEGORY_LIST.size(); j ++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(j).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                bChannelExists = true;
                                selectedChannelItem = channelItem;
                                i = j;
                                break;
                            }
                        }

                        if (i != 0)
                            break;
                    }
                }

                boolean bChannelExistsInCategory = true;
                if (bChannelExists) {
                    liveMenuAdapter.setActiveMenuIndex(i);
                    liveMenuAdapter.notifyDataSetChanged();
                    // Switches the drawer to that category and rebuilds the rows, then finds the
                    // channel's row in the filtered list to highlight it.
                    filterChannel(i);

                    i = 0;
                    bChannelExistsInCategory = false;
                    for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                        if (!channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            i++;
                            continue;
                        }

                        bChannelExistsInCategory = true;
                        if (epgView != null) {
                            epgView.setCurrentChannel(i);
                        }
                        break;
                    }

                    llDetailsBottom.setVisibility(View.VISIBLE);
                    // If the channel was filtered out of its category view, for example with one
                    // topic while "is_all_channels" is false, its info is shown directly from the
                    // stored item.
                    if (!bChannelExistsInCategory)
                        showSelectedTopicInfo(selectedChannelItem);
                }
                else
                    llDetailsBottom.setVisibility(View.GONE);

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                // Restarting the timer on every key means playback waits until two seconds pass
                // with no further key.
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;

            // Delete drops the last digit. If the number becomes empty, the method returns with
            // the timer already removed, so nothing plays.
            case KeyEvent.KEYCODE_FORWARD_DEL:  // delete button
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (selectedChannelNumber.isEmpty())
                    return;
                if (selectedChannelNumber.length() == 1)
                    selectedChannelNumber = "";
                else
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                selectedChannelItem = null;

                // i, bChannelExists and bChannelExistsInCategory were declared in the digit case.
                // Java switch cases share one scope, so they are in scope here but must be
                // assigned again.
                i = 0;
                bChannelExists = false;
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int j = 0; j < AppConstants.CHANNEL_CATEGORY_LIST.size(); j ++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(j).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                bChannelExists = true;
                                selectedChannelItem = channelItem;
                                i = j;
                                break;
                            }
                        }

                        if (i != 0)
                            break;
                    }
                }

                if (bChannelExists) {
                    liveMenuAdapter.setActiveMenuIndex(i);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(i);

                    i = 0;
                    bChannelExistsInCategory = false;
                    for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                        if (!channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            i++;
                            continue;
                        }

                        bChannelExistsInCategory = true;
                        if (epgView != null) {
                            epgView.setCurrentChannel(i);
                        }
                        break;
                    }

                    llDetailsBottom.setVisibility(View.VISIBLE);
                    if (!bChannelExistsInCategory)
                        showSelectedTopicInfo(selectedChannelItem);
                }
                else
                    llDetailsBottom.setVisibility(View.GONE);

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Up at row 0 does nothing. Otherwise the selection moves one row up, its info is
                // shown, and it is queued to play after two seconds.
                if (epgView.getSelectedChannelIndex() > 0) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()));

                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Down on the last row does nothing, which mirrors the up case.
                if (epgView.getSelectedChannelIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    showSelectedTopicInfo(AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()));

                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
        }
    }

    public void setFocusOnCategory() {
        if (llCategories != null)
            llCategories.requestFocus();
    }

    /**
     * Starts the stream in streamUrl with the engine the preference selects. ExoPlayer is built
     * once and reused, and each call prepares a new media source. The Ijk view gets new listeners
     * and the path. VLC always gets a new LibVLC and player, with the previous one released first.
     */
    private void initializePlayer() {
        Log.e("Stream URL : ", streamUrl);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {

                // The arguments are the minimum and maximum buffer (60 s and 90 s), the buffer
                // needed to start playing (2.5 s), and the buffer needed after a rebuffer (5 s).
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(60000,
                                90000,
                                2500,
                                5000)
                        .build();
                player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setLoadControl(loadControl).build();
                // Forces the lowest bitrate among adaptive variants.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setForceLowestBitrate(true).build());
                player.addListener(new PlayerEventListener());

                playerView.setPlayer(player);
                playerView.hideController();
                playerView.setControllerShowTimeoutMs(1000);
                player.setPlayWhenReady(shouldAutoPlay);

                SubtitleView subtitleView = playerView.getSubtitleView();

                if (subtitleView != null) {

                    // Subtitles are white on a transparent background with no edge, sized from the
                    // "preferred_font_size" preference in sp, which defaults to 12.
                    int font_size = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }

            // The player is still built when no URL is set, so a later call only needs to prepare
            // a source.
            if (streamUrl == null || streamUrl.isEmpty())
                return;

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(Utils.makeAvaiableUrl(streamUrl)))
                    .build();

            MediaSource mediaSource;

            // The source type is judged by the URL ending. Only a URL that ends in ".m3u8" is
            // played as HLS, and anything else is played as a progressive stream.
            if (streamUrl.endsWith(".m3u8"))
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            else
                mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);

            // After reconnectRunnable the window is C.INDEX_UNSET and no seek happens. After a
            // lifecycle release, the saved window and position are restored.
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;

            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }

            // Both flags are false, so the seek above is kept and not reset by prepare.
            player.prepare(mediaSource, false, false);
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {

            mVideoView.setVisibility(View.VISIBLE);

            // Ijk errors hide the spinner and retry the whole start after 5000 ms. Returning true
            // marks the error handled.
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);

                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return true;
            });

            mVideoView.setOnPreparedListener(mp -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            });

            IjkMediaPlayer.loadLibrariesOnce(null);

            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();

                // The spinner is shown until the prepared listener hides it.
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            mVideoSurface.setVisibility(View.VISIBLE);
            ArrayList<String> args = new ArrayList<>();

            // The font size preference is in sp and is converted to pixels for the VLC font
            // option. For example, 12 sp at a scaled density of 2.0 gives 24 px.
            int dimensionInDp = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
            int dimensionInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dimensionInDp, getResources().getDisplayMetrics());

            args.add("-vvv");
            args.add("--network-caching=5000");
            args.add("--live-caching=2000");
            args.add("--drop-late-frames");
            args.add("--skip-frames");
            args.add("--http-reconnect");
            args.add("--network-synchronisation");
            args.add("--avcodec-hw=dxva2");
            args.add(String.format("--freetype-fontsize=%d", dimensionInPixels));

            // A running player is torn down first, including its LibVLC instance, before a new one
            // is made.
            if (mMediaPlayer != null) releasePlayer();
            mLibVLC = new LibVLC(this, args);

            if (Utils.securityInfo.userAgent != null && !Utils.securityInfo.userAgent.isEmpty()) {
                mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
            }
            else {
                // With no stored user agent, a default HTTP agent is built from the app and the
                // sample name.
                mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Util.getUserAgent(this, "mediaPlayerSample"));
            }

            mMediaPlayer = new MediaPlayer(mLibVLC);

            // Attaches the surface view and registers this activity for surface and player events,
            // before the media is set and played.
            IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mVideoSurface);
            vlcVout.attachViews(this);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.setEventListener(this);

            Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            media.addOption(":fill-screen");
            media.addOption(":network-caching=2000");
            media.addOption(":live-caching=2000");
            mMediaPlayer.setMedia(media);

            // The player has taken the media in setMedia, so the local handle is released here.
            media.release();

            // Layout changes that move any edge of the root frame cancel a pending rescale and
            // post a new one, so a burst of changes produces a single recalculation.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = (v, l, t, r, b, oldl, oldt, oldr, oldb) -> {
                    if (l != oldl || t != oldt || r != oldr || b != oldb) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            flRoot.addOnLayoutChangeListener(mOnLayoutChangeListener);

            int w = flRoot.getWidth();
            int h = flRoot.getHeight();

            // The first aspect ratio comes from the root frame's current size. updateVideoSurfaces
            // corrects it on layout changes.
            mMediaPlayer.setAspectRatio(w + ":" + h);
            mMediaPlayer.play();
        }
    }

    /**
     * Combines the two Media3 callbacks into one decision. Each callback stores its latest value
     * and then runs onPlayerStateChanged with both values.
     */
    protected class PlayerEventListener implements Player.Listener {

        int playbackState;
        boolean playWhenReady;

        @Override
        public void onPlaybackStateChanged(int state) {
            playbackState = state;
            onPlayerStateChanged();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean when, int reason) {
            playWhenReady = when;
            onPlayerStateChanged();
        }

        void onPlayerStateChanged() {
            boolean bplay = playWhenReady;
            int state = playbackState;
            // Buffering shows the spinner. Ready hides it. Neither case touches the screen-on flag
            // or the reconnect timer.
            if (state == Player.STATE_BUFFERING) {

                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
                return;
            }

            if (state == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                return;
            }

            // An ended stream, or one not set to play, releases the screen-on flag and schedules a
            // full rebuild in 5000 ms, which keeps a live stream running after it ends.
            if (state == Player.STATE_ENDED || !bplay) {
                playerView.setKeepScreenOn(false);

                LiveSimpleActivity.this.runOnUiThread(() ->{
                    llLoadingLayout.setVisibility(View.GONE);
                    tvLoading.setVisibility(View.VISIBLE);
                });

                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return;
            }

            playerView.setKeepScreenOn(true);
        }

        /**
         * A connectivity check runs on a worker thread. With no network the player is stopped and
         * hidden with a toast. Otherwise only the spinner hides. Either way, a rebuild is
         * scheduled 5000 ms later from the listener's thread.
         */
        @Override
        public void onPlayerError(PlaybackException error) {

            new Thread(() -> {
                boolean bIsNetworkError = Utils.getConnectivityStatus(LiveSimpleActivity.this) == Utils.TYPE_NOT_CONNECTED;
                if (!bIsNetworkError)
                    LiveSimpleActivity.this.runOnUiThread(() ->{
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                else {
                    LiveSimpleActivity.this.runOnUiThread(()->{
                        Toast.makeText(LiveSimpleActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null)
                            player.stop();
                        playerView.setVisibility(View.INVISIBLE);

                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                }
            }).start();

            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }

        @Override
        public void onTracksChanged(@NonNull Tracks tracks) {

            // The lists are filled only while the audio list is empty. Each group's first format
            // is classed by MIME prefix: "audio" for audio languages, "application" for subtitle
            // languages. Empty or missing languages are skipped, and repeated subtitle languages
            // are added only once.
            if (audioTrackList.size() == 0) {
                subTitleTrackList.add(getString(R.string.disable));

                for(Tracks.Group group: tracks.getGroups()) {
                    TrackGroup trackGroup = group.getMediaTrackGroup();

                    if (trackGroup == null || trackGroup.length <= 0 || trackGroup.getFormat(0).sampleMimeType == null)
                        continue;

                    if (Objects.requireNonNull(trackGroup.getFormat(0).sampleMimeType).startsWith("audio") && trackGroup.getFormat(0).language != null) {
                        if (!Objects.requireNonNull(trackGroup.getFormat(0).language).isEmpty())
                            audioTrackList.add(trackGroup.getFormat(0).language);
                    }

                    if (Objects.requireNonNull(trackGroup.getFormat(0).sampleMimeType).startsWith("application")) {
                        if (!subTitleTrackList.contains(trackGroup.getFormat(0).language) && trackGroup.getFormat(0).language != null) {
                            if (!trackGroup.getFormat(0).language.isEmpty())
                                subTitleTrackList.add(trackGroup.getFormat(0).language);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a live ExoPlayer. The picker callbacks call it only after an ExoPlayer stream has
     * reported tracks.
     */
    public TrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    /**
     * Selects a channel by a complete number, as the reminder intent does. The lookup, category
     * switch and row highlight follow the digit path of selectChannelByNumber. Playback starts two
     * seconds later through selectChannelRunnable.
     */
    public void goToChannel(String strNum) {
        selectedChannelItem = null;
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        selectedChannelNumber = strNum;
        if (selectedChannelNumber.isEmpty()) {
            return;
        }

        int i = 0;
        boolean bChannelExists = false;
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                for (int j = 0; j < AppConstants.CHANNEL_CATEGORY_LIST.size(); j ++) {
                    if (AppConstants.CHANNEL_CATEGORY_LIST.get(j).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                        bChannelExists = true;
                        selectedChannelItem = channelItem;
                        i = j;
                        break;
                    }
                }

                if (i != 0)
                    break;
            }
        }

        if (bChannelExists) {
            liveMenuAdapter.setActiveMenuIndex(i);
            liveMenuAdapter.notifyDataSetChanged();
            filterChannel(i);

            i = 0;
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                if (!channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                    i++;
                    continue;
                }

                if (epgView != null) {
                    epgView.setCurrentChannel(i);
                }
                break;
            }

            // Info is always shown here, and the bottom panel only appears when the guide is
            // hidden.
            showSelectedTopicInfo(selectedChannelItem);

            if (llContent.getVisibility() != View.VISIBLE)
                llDetailsBottom.setVisibility(View.VISIBLE);
        }
        else
            llDetailsBottom.setVisibility(View.GONE);

        tvSelectedChannelNumber.setText(selectedChannelNumber);
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds a table dialog of engine, resolution, length and per-track details for the selected
     * engine, followed by a network section. It expects the engine's player to exist, which the
     * right-key path checks first.
     */
    public void showMediaInfo() {
        TableLayoutBinder builder = new TableLayoutBinder(LiveSimpleActivity.this);

        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            // When no video format is known yet, the resolution shows the N/A text. Otherwise it
            // shows width*height.
            builder.appendRow2(R.string.mi_resolution, player.getVideoFormat() == null ? getString(R.string.N_A) : player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            builder.appendRow2(R.string.mi_length, "--:--");

            // Only the first format of each track group is shown, under an audio or a video
            // heading by MIME prefix. Other groups are skipped.
            TrackGroupArray trackInfos = player.getCurrentTrackGroups();
            for (int i = 0; i < trackInfos.length; i++) {
                if (trackInfos.get(i) == null || trackInfos.get(i).length <= 0 || trackInfos.get(i).getFormat(0).sampleMimeType == null)
                    continue;

                if (Objects.requireNonNull(trackInfos.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    builder.appendRow2(R.string.mi_type, trackInfos.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackInfos.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackInfos.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackInfos.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackInfos.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackInfos.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackInfos.get(i).getFormat(0).bitrate + "kb/s");
                }

                if (Objects.requireNonNull(trackInfos.get(i).getFormat(0).sampleMimeType).startsWith("video")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    builder.appendRow2(R.string.mi_type, trackInfos.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackInfos.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackInfos.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackInfos.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackInfos.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackInfos.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackInfos.get(i).getFormat(0).bitrate + "kb/s");
                }
            }
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveSimpleActivity.this, "is_exo_player", "1")) == 0) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
            if (trackInfos != null) {
                // Section headings are chosen by position in the track array: index 1 is labelled
                // video, 2 audio, 4 subtitle, and all others are plain.
                int index = -1;
                for (ITrackInfo trackInfo : trackInfos) {
                    int type = trackInfo.getTrackType();
                    index++;

                    if (index == 1)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                    else if (index == 2)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                    else if (index == 4)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                    else
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index));

                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(type));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(trackInfo.getLanguage()));

                    // Codec, profile and rate details are read from the Ijk format's UI string
                    // keys, for video and audio tracks only.
                    IMediaFormat mediaFormat = trackInfo.getFormat();
                    if (mediaFormat instanceof IjkMediaFormat) {
                        switch (type) {
                            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                                builder.appendRow2(R.string.mi_codec, mediaFormat.getString("ijk-codec-long-name-ui"));
                                builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString("ijk-profile-level-ui"));
                                builder.appendRow2(R.string.mi_pixel_format, mediaFormat.getString("ijk-pixel-format-ui"));
                                builder.appendRow2(R.string.mi_resolution, mediaFormat.getString("ijk-resolution-ui"));
                                builder.appendRow2(R.string.mi_frame_rate, mediaFormat.getString("ijk-frame-rate-ui"));
                                builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString("ijk-bit-rate-ui"));
                                break;
                            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                                builder.appendRow2(R.string.mi_codec, mediaFormat.getString("ijk-codec-long-name-ui"));
                                builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString("ijk-profile-level-ui"));
                                builder.appendRow2(R.string.mi_sample_rate, mediaFormat.getString("ijk-sample-rate-ui"));
                                builder.appendRow2(R.string.mi_channels, mediaFormat.getString("ijk-channel-ui"));
                                builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString("ijk-bit-rate-ui"));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        else {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));

            // Reads tracks from the player's current media and skips unknown types. Audio and
            // video get full rows, and any other type is listed as a subtitle.
            for (int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++) {
                if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Unknown)
                    continue;

                if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Audio) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) mMediaPlayer.getMedia().getTrack(i);
                    if (audioTrack != null) {
                        builder.appendRow2(R.string.mi_type, audioTrack.codec != null ? audioTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, audioTrack.language != null ? audioTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, audioTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, "" + audioTrack.level);
                        builder.appendRow2(R.string.mi_bit_rate, "" + audioTrack.bitrate);
                    }
                }
                else if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Video) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) mMediaPlayer.getMedia().getTrack(i);
                    if (videoTrack != null) {
                        builder.appendRow2(R.string.mi_type, videoTrack.codec != null ? videoTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, videoTrack.language != null ? videoTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, videoTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, "" + videoTrack.level);
                        builder.appendRow2(R.string.mi_resolution, videoTrack.width + " * " + videoTrack.height);
                        builder.appendRow2(R.string.mi_frame_rate, "" + videoTrack.frameRateNum);
                        builder.appendRow2(R.string.mi_bit_rate, "" + videoTrack.bitrate);
                    }
                }
                else {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                    IMedia.Track spuTrack = mMediaPlayer.getMedia().getTrack(i);
                    if (spuTrack != null) {
                        builder.appendRow2(R.string.mi_type, spuTrack.codec != null ? spuTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, spuTrack.language != null ? spuTrack.language : "");
                    }
                }
            }
        }

        // The network section appears only when an active network exists. It shows type, state and
        // extra info, an IP address for Wi-Fi or Ethernet, and from API 24 the link's downstream
        // bandwidth.
        ConnectivityManager ni = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = ni.getActiveNetworkInfo();
        if (netInfo != null) {
            Log.e("netInfo", netInfo.toString());
            builder.appendSection(R.string.network_information);
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The Wi-Fi address integer is formatted as dotted text by Formatter.
                String wifiIPAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                builder.appendRow2(R.string.network_ip, wifiIPAddress);
            }
            else if (netInfo.getType() ==  ConnectivityManager.TYPE_ETHERNET) {
                String ipAddress = getLocalIpAddress();

                if (ipAddress != null) {
                    builder.appendRow2(R.string.network_ip, ipAddress);
                }
            }
            if (Build.VERSION.SDK_INT > 23)
                builder.appendRow2(R.string.network_speed, ni.getNetworkCapabilities(ni.getActiveNetwork()).getLinkDownstreamBandwidthKbps() + " kb/s");
        }

        AlertDialog.Builder dlgBuilder = builder.buildAlertDialogBuilder();

        dlgBuilder.setTitle(R.string.media_network_status);
        dlgBuilder.setNegativeButton(R.string.close, null);
        dlgBuilder.show();
    }

    /**
     * Returns the first non-loopback address found across the interfaces, IPv4 or IPv6 in
     * enumeration order. It returns null when none is found or when the enumeration throws.
     */
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }
        return null;
    }

    private void releasePlayer() {
        // The pending reconnect is removed first, so a retry cannot rebuild the player right after
        // it is released.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                // The position and the play flag are saved before release, so the next
                // initializePlayer resumes in the same state.
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();

                player.release();
                player = null;
            }
        }
        else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            // The Ijk branch stops playback, releases the player and ends background play. It
            // keeps no resume point.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        else {
            updateStartPosition();

            // Detaches the layout listener and cancels both VLC handler tasks, so neither a
            // rescale nor the position check runs against a released player.
            if (mOnLayoutChangeListener != null) {
                flRoot.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }

            mHandler.removeCallbacks(mRunnable);
            mHandler.removeCallbacks(positionCheckRunnable);

            // Views are detached and callbacks removed before stop and release. The LibVLC
            // instance is released along with the player.
            if (mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mLibVLC.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Fits the VLC video into a displayW by displayH area. It swaps width and height for rotated
     * video, widens by the sample aspect ratio, then picks the largest scale that keeps the whole
     * frame visible.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */

        IMedia.VideoTrack vtrack;
        vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null)
            return;

        final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;

        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        // Non-square pixels widen the width. For example, 720x576 with SAR 16/15 becomes 768 wide.
        if (vtrack.sarNum != vtrack.sarDen)
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;

        float ar = videoW / (float) videoH;
        float dar = displayW / (float) displayH;
        float scale;
        // Continuing that example on 1920x1080: ar = 1.333 and dar = 1.778, so the horizontal
        // scale is 1920/768 = 2.5. That would make the height 1440, which is over 1080, so the
        // scale becomes 1080/576 = 1.875.
        if (dar >= ar) {
            scale = displayW / (float) videoW; /* horizontal */
            if (scale * videoH > displayH)
                scale = displayH / (float) videoH;
        }
        else {
            scale = displayH / (float) videoH; /* vertical */
            if (scale * videoW > displayW)
                scale = displayW / (float) videoW;
        }

        /* Change the video scale to fit */
        if (videoW != 0 && videoH != 0) {
            // The scale is applied only when both video dimensions are known.
            mMediaPlayer.setScale(scale);
        }

        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
    }

    private void updateVideoSurfaces() {
        // Reads the root frame's size. A zero width or height means no layout has happened yet,
        // and the rescale is skipped.
        int w = flRoot.getWidth();
        int h = flRoot.getHeight();


        // sanity check
        if (w * h == 0)
            return;

        // Set display size
        mMediaPlayer.getVLCVout().setWindowSize(w, h);

        // Stretch the surface and the root layout to fill their parents
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();

        // The surface and the root frame are stretched to fill their parents before the video
        // scale is computed.
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        mVideoSurface.setLayoutParams(lp);

        lp = flRoot.getLayoutParams();

        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        flRoot.setLayoutParams(lp);

        changeMediaPlayerLayout(w, h);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // VLC reports a new video size, so the surface and scale are recalculated.
        updateVideoSurfaces();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Only buffering, error, time and position events are handled. All other event types are
        // ignored.
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                onBuffering();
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

            default:
                break;
        }
    }

    private void onBuffering() {
        tvLoading.setVisibility(View.GONE);
        llLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * This shows only a toast, and no reconnect is scheduled for the VLC engine here.
     */
    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);

        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each position event hides the spinner. A reported time of 0 arms positionCheckRunnable,
     * replacing any check already pending.
     */
    private void onPositionChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);

        if (mMediaPlayer.getTime() == 0) {
            // Checked again 2 seconds later on the handler, so the main thread does not sleep.
            mHandler.removeCallbacks(positionCheckRunnable);
            mHandler.postDelayed(positionCheckRunnable, 2000);
        }
    }

    /**
     * Each time update hides the spinner.
     */
    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }
}
