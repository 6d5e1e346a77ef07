package com.velnotix.systems.main;

import android.app.Dialog;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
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
import androidx.media3.exoplayer.source.BaseMediaSource;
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

public class LiveRetroActivity extends BaseActivity implements IVLCVout.Callback,
        IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back to carry ExoPlayer's
     * play flag, window index and position across activity recreation; both sides touch them only
     * when is_exo_player is 1, so the other players restart from scratch after recreation.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private LinearLayout llHeader;
    private LinearLayout llDetailsContent;
    private LinearLayout llDetails;
    private TextView tvCurrentTime;
    private TextView tvSelectedChannelNumber;
    private LinearLayout llCategories;
    private ListView lvChannelList;
    private EPGView epgView;
    private LinearLayout llLoadingLayout;
    private TextView tvLoading;
    private ImageView ivChannel;
    private TextView tvChannelName;
    private TextView tvTopicName;
    private TextView tvTopicDescription;
    private TextView tvChannelNumber;
    private TextView tvTopicPlayTime;
    private LinearLayout llDetailsBottom;
    private ImageView ivChannelBottom;
    private TextView tvTopicNameBottom;
    private TextView tvTopicDescriptionBottom;
    private TextView tvChannelNumberBottom;
    private TextView tvChannelNameBottom;
    private TextView tvTopicPlayTimeBottom;
    private IjkVideoView mVideoView;
    private EditText edtSearch;
    private MenuListAdapter liveMenuAdapter;
    protected PlayerView playerView;
    protected ExoPlayer player;
    private DrawerLayout drawerLayout;
    /**
     * Built once in onCreate and reused by every HLS or progressive media source that
     * initializePlayer creates, so the user agent and bandwidth listener chosen there apply to all
     * later channel switches.
     */
    protected DataSource.Factory mediaDataSourceFactory;
    protected BandwidthMeter bandwidthMeter;
    /**
     * Handed to setPlayWhenReady only when a new ExoPlayer is built; releasePlayer copies the live
     * player's flag into it first, so a rebuild after a lifecycle stop keeps the previous paused
     * or playing state.
     */
    protected boolean shouldAutoPlay;
    /**
     * currentWindow and playbackPosition are where initializePlayer seeks before preparing; a
     * value of C.INDEX_UNSET for the window skips the seek entirely, which is how
     * reconnectRunnable asks for the stream's default start point.
     */
    protected int currentWindow;
    protected long playbackPosition;
    protected boolean playWhenReady;
    /**
     * Shared by the ExoPlayer listener, the Ijk error listener and releasePlayer; releasePlayer
     * removes reconnectRunnable first so a reconnect queued by an error does not rebuild a player
     * that was just torn down.
     */
    protected Handler reconnectHandler = new Handler();
    protected Timeline.Window window;
    private String streamUrl;
    /**
     * Posted 5 s after an ExoPlayer error, ExoPlayer reaching ended or idle without play, or an
     * Ijk error. It calls initializePlayer without releasing, so an existing ExoPlayer instance is
     * kept and only re-prepared with the current streamUrl.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Unsetting the window makes the haveStartPosition test in initializePlayer false, so
            // no seekTo is issued and the live stream restarts at its default position rather than
            // at the stale saved offset.
            currentWindow = C.INDEX_UNSET;
            playbackPosition = -1L;
            initializePlayer();
        }
    };
    /**
     * Channel matched by number entry, D-pad stepping or goToChannel and waiting for
     * selectChannelRunnable; null means nothing matched, and the runnable or the parental dialog's
     * dismiss listener clears it after use so a later timer tick does not replay it.
     */
    private ChannelItem selectedChannelItem;
    /**
     * Category id whose parental password was entered most recently; further channels in that same
     * locked category play without asking again, while choosing any channel outside LIVE_PARENTAL
     * resets it to null so the lock comes back.
     */
    private String padUnlockedCategory;
    private ImageView ivPlayBtn;
    /**
     * Digits typed so far on the remote; number keys append, FORWARD_DEL trims the last digit,
     * D-pad stepping and goToChannel overwrite it, and selectChannelRunnable empties it once it
     * has acted.
     */
    private String selectedChannelNumber = "";
    /**
     * Debounces channel entry: each key removes the pending selectChannelRunnable and posts it
     * again 2 s later, so only the last key in a burst triggers playback.
     */
    private Handler selectChannelHandler = new Handler();
    /**
     * Runs 2 s after the last number key, delete key or D-pad step. An empty digit string means
     * the entry was cleared, so nothing happens; otherwise it plays selectedChannelItem directly,
     * or through the password dialog when its category is in LIVE_PARENTAL and differs from
     * padUnlockedCategory.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            if (selectedChannelNumber.isEmpty()) {
                return;
            }
            //Channel number got, then play.
            if (selectedChannelItem != null) {
                if (AppConstants.LIVE_PARENTAL.values.contains(selectedChannelItem.m_sCategory_ID)) {
                    // Same locked category as the last correct password, so the channel plays
                    // without prompting again.
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        String url = Utils.makeStreamURL(LiveRetroActivity.this, selectedChannelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(selectedChannelItem);
                        // A first play only needs initializePlayer; a different URL (compared
                        // ignoring case) needs the old player released before rebuilding; the same
                        // URL leaves the running stream untouched.
                        if (streamUrl == null) {
                            streamUrl = url;
                            initializePlayer();
                        } else {
                            if (!streamUrl.equalsIgnoreCase(url)) {
                                streamUrl = url;
                                releasePlayer();
                                initializePlayer();
                            }
                        }
                        // Cleared here so the dialog path below is the only one that keeps the
                        // channel alive past this run.
                        selectedChannelItem = null;
                    } else {
                        // Locked category not yet unlocked: the shared parental layout is reused
                        // as a single-field password prompt by hiding the confirm field and
                        // relabelling the header and button.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog dialog = new Dialog(LiveRetroActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(dialogView);
                        TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView tvConfirmPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvHeader.setText(getString(R.string.confirm_password));
                        tvConfirmPassword.setText(getString(R.string.confirm_password));

                        tvConfirmPassword.setOnClickListener(v -> {
                            // Compares the typed text with the stored parental_password
                            // preference, whose default is the empty string; a wrong entry keeps
                            // the dialog open and only shows a toast.
                            if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(LiveRetroActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveRetroActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // Remembering the category here is what lets the branch above skip
                                // the prompt for the next channel in the same category.
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String url = Utils.makeStreamURL(LiveRetroActivity.this, selectedChannelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(selectedChannelItem);
                                // Unlike the other play paths, this one checks the player
                                // preference: with ExoPlayer a null player is simply built;
                                // otherwise, and when a player exists, the URL must differ before
                                // the release-and-rebuild happens.
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 1) {
                                    if (player == null) {
                                        streamUrl = url;
                                        initializePlayer();
                                    } else if (streamUrl == null || !streamUrl.equalsIgnoreCase(url)) {
                                        streamUrl = url;
                                        releasePlayer();
                                        initializePlayer();
                                    }
                                } else {
                                    if (streamUrl == null || !streamUrl.equalsIgnoreCase(url)) {
                                        streamUrl = url;
                                        releasePlayer();
                                        initializePlayer();
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

                        // Any dismissal, including the one after a correct password, drops the
                        // pending channel, so this dialog's lambdas must read selectedChannelItem
                        // before calling dismiss.
                        dialog.setOnDismissListener(dialog1 -> selectedChannelItem = null);
                        dialog.show();
                    }
                } else {
                    // Picking a channel outside the parental list re-locks every parental
                    // category.
                    padUnlockedCategory = null;
                    String url = Utils.makeStreamURL(LiveRetroActivity.this, selectedChannelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if (streamUrl == null) {
                        streamUrl = url;
                        initializePlayer();
                    } else {
                        if (!streamUrl.equalsIgnoreCase(url)) {
                            streamUrl = url;
                            releasePlayer();
                            initializePlayer();
                        }
                    }

                    selectedChannelItem = null;
                }
            }
            // Resets the digit display; when the guide is hidden, the bottom info bar shown during
            // entry is closed 5 s later by detailRunnable.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            if (llHeader.getVisibility() != View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000);
            }
        }
    };
    private Handler detailHandler = new Handler();
    /**
     * Timeout for the bottom info bar opened by the left key or channel entry: hides it together
     * with the caption and audio buttons, then moves focus back to the video frame whose key
     * listener handles remote input.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llDetailsBottom.setVisibility(View.GONE);
            if (btnCloseCaption != null) {
                btnCloseCaption.setVisibility(View.GONE);
            }
            if (btnAudioTrack != null) {
                btnAudioTrack.setVisibility(View.GONE);
            }
            mVideoSurfaceFrame.requestFocus();
        }
    };
    private Handler m_timeHandler = new Handler();
    RelativeLayout rlVideo;
    private SurfaceView mVideoSurface = null;
    /**
     * LibVLC instance and player used only when is_exo_player is neither 0 nor 1; initializePlayer
     * creates a fresh pair for every stream and releasePlayer releases both together.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private final Handler mHandler = new Handler();
    /**
     * Re-fits the VLC picture to rlVideo; posted by the layout-change listener and also run
     * directly from onNewVideoLayout.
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
     * Created once and reused; releasePlayer detaches it from rlVideo and nulls it, and
     * initializePlayer creates and attaches it again.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private LinearLayout mVideoSurfaceFrame = null;
    /**
     * True during the 2 s window after a first back press while video plays full screen, so the
     * next press within that window leaves the activity.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    private Handler userInteractionHandler = new Handler();
    /**
     * Scheduled four hours after the last user input while something is playing. It shows a
     * warning with OK and starts a 120 s countdown to continuePlayRunnable; dismissing the warning
     * cancels that countdown, so only an unanswered warning stops playback.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LiveRetroActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setTitle("Warning");
            dialogBuilder.setMessage(getString(R.string.user_interaction_check_play));
            dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
            // Kept in the field rather than a local so continuePlayRunnable can close it if it is
            // still on screen when the countdown ends.
            dialog = dialogBuilder.create();
            // The lambda parameter shadows the field; removing the callback here is what makes
            // pressing OK count as an answer.
            dialog.setOnDismissListener(dialog -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.gravity = Gravity.CENTER;
            button.setLayoutParams(params);
            // 120000 ms gives the viewer two minutes to react before playback is stopped.
            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };
    private AlertDialog dialog;
    private Handler continuePlayHandler = new Handler();
    /**
     * Fires when the inactivity warning went unanswered: closes it, stops whichever player the
     * preference selects, then asks whether to continue. Yes rebuilds the player from streamUrl
     * and re-arms the four-hour check; No finishes the activity.
     */
    private Runnable continuePlayRunnable = () -> {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Same three-way player choice used throughout: 1 is ExoPlayer, 0 is the Ijk view,
        // anything else is LibVLC.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                player.stop();
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.skin_confirm_dialog, null, false);
        Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(dialogView);
        TextView tvDescription = dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(getString(R.string.user_interaction_check_play_continue));
        TextView tvYes = dialog.findViewById(R.id.ID_BUTTON_OK);
        tvYes.setText(getString(R.string.yes));
        // Continuing relies on streamUrl still holding the last channel, since initializePlayer
        // rebuilds from it.
        dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            initializePlayer();
            // 4 * 60 * 60 * 1000 = 14,400,000 ms, four hours until the next check.
            userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
            dialog.dismiss();
        });
        TextView tvNo = dialog.findViewById(R.id.ID_BUTTON_CANCEL);
        tvNo.setText(getString(R.string.no));
        dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            finish();
            dialog.dismiss();
        });
        dialog.show();
    };

    /**
     * Refreshes the clock label and re-posts itself every UPDATE_TIME_DELAY; onBackPressed removes
     * it so it stops ticking after the activity is left.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(this, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_retro);

        // Keeps the display awake for the whole activity, independent of the player view's own
        // keep-screen-on handling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Player state and data sources are set up only for ExoPlayer. A fresh start plays from
        // window 0, position 0; a recreated activity restores the values saved in
        // onSaveInstanceState.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = 0;
                playbackPosition = 0L;
            } else {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }

            // Forced to true on every creation, so a new ExoPlayer starts playing as soon as it is
            // prepared.
            shouldAutoPlay = true;

            // The bandwidth meter doubles as the data source's TransferListener so it observes
            // every transfer; the user agent comes from Utils.securityInfo when it is non-empty,
            // otherwise a generated one is used.
            bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

            if (Utils.securityInfo.userAgent != null && !Utils.securityInfo.userAgent.isEmpty()) {
                mediaDataSourceFactory = new DefaultDataSourceFactory(this, Utils.securityInfo.userAgent,
                        (TransferListener) bandwidthMeter);
            } else {
                mediaDataSourceFactory =
                        new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            }
            window = new Timeline.Window();
        }

        // initControl must run first: setEventListener attaches listeners to the views that
        // initControl looks up.
        initControl();

        setEventListener();

        // With no categories yet, getLiveCategory fetches the guide itself once they arrive.
        if (AppConstants.EPG_MAP.size() <= 0 && AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            getAllEpgData();
        }

        // A static bitmap logo takes precedence over a GIF logo; the GIF animates only when
        // Utils.bIsFireStick is false.
        if (Utils.bitmapLogo != null) {
            ImageView headerImg = findViewById(R.id.ID_IMG_LOGO);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifImageView.setVisibility(View.GONE);
            if (headerImg != null)
                headerImg.setImageDrawable(Utils.bitmapLogo);
        } else if (Utils.gifLogo != null) {
            ImageView headerImg = findViewById(R.id.ID_IMG_LOGO);
            headerImg.setVisibility(View.GONE);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_IMG_LOGO);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifLogo);
            if (!Utils.bIsFireStick)
                gifImageView.startAnimation();
        }

        // With categories already in memory, the guide is rebuilt from the cached EPGDATA without
        // any network call; otherwise the load chain starts at getLiveCategory, which itself
        // continues to the guide and stream list.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            updateEpg();
        } else {
            getLiveCategory();
        }

        // First clock tick after one UPDATE_TIME_DELAY; runnableUpdateTime keeps re-posting itself
        // from then on.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }

    @Override
    public void onBackPressed() {

        // An open category drawer absorbs the back press.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        // Loading is shown but nothing is playing yet.
        boolean loadingStopped = false;
        // Each player has its own test for "spinner visible but nothing playing": ExoPlayer counts
        // as stopped only when no player exists yet.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
                loadingStopped = player == null;
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                loadingStopped = mVideoView != null && !mVideoView.isPlaying();
            } else {
                loadingStopped = mMediaPlayer != null && !mMediaPlayer.isPlaying();
            }
        }

        // Back during the initial load cancels the three pending request tags and empties the
        // category list, so the next visit reloads from the network instead of reusing partial
        // data.
        if (loadingStopped) {
            AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
            AppController.getInstance().cancelPendingRequests("GET ALL EPG");
            AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            doubleBackToExitPressedOnce = true;
        } else {
            // Playing here means the active player is running (for ExoPlayer: a player exists and
            // its view is visible).
            boolean playing;
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
                playing = player != null && playerView != null && playerView.getVisibility() == View.VISIBLE;
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                playing = mVideoView != null && mVideoView.isPlaying();
            } else {
                playing = mMediaPlayer != null && mMediaPlayer.isPlaying();
            }

            // Only full-screen playback with the guide hidden asks for a second press; with the
            // guide open, or nothing playing, the first press leaves.
            if (!doubleBackToExitPressedOnce && playing
                    && llHeader != null && llHeader.getVisibility() != View.VISIBLE) {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

                // Clears the flag after 2000 ms so a later single press warns again instead of
                // exiting.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                return;
            }
            // Any path reaching this point leaves the activity.
            doubleBackToExitPressedOnce = true;
        }

        // Stops the clock and inactivity timers before finishing so neither fires on a finishing
        // activity.
        epgView.clearSelection();
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop; at 23 and below from onResume to
        // onPause, matching the release calls below. Nothing starts until a channel has set
        // streamUrl.
        if (Build.VERSION.SDK_INT > 23) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pre-API-24 counterpart of onStart: the player is created on resume.
        if (Build.VERSION.SDK_INT <= 23) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pre-API-24 release point; the reminder list below is saved on every pause regardless of
        // API level.
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
        // Stores the reminder list as JSON under ReminderArray so reminders outlive the activity.
        Utils.setSharePreferenceValue(this, "ReminderArray",
                new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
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
        // Snapshots the live ExoPlayer first so the bundle holds the current position rather than
        // the last saved one.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserInteraction() {
        // Every input cancels the pending inactivity prompt; it is re-armed for four hours only
        // while the active player is playing (ExoPlayer: while playWhenReady is set).
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            if (player != null && player.getPlayWhenReady()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
            }
        } else {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
                }
            } else {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 60 * 60 * 1000);
                }
            }
        }
        super.onUserInteraction();
    }

    /**
     * Keeps the last playWhenReady and playback state from ExoPlayer's two separate callbacks and
     * evaluates them together, so a change in one is judged against the latest value of the other.
     */
    protected class PlayerEventListener implements Player.Listener {

        /**
         * Field defaults (false and 0) stand until the first callback of each kind arrives.
         */
        boolean playWhenReady;
        int playbackState;

        @Override
        public void onPlaybackStateChanged(int state) {
            playbackState = state;
            onPlayerStateChanged();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            this.playWhenReady = playWhenReady;
            onPlayerStateChanged();
        }

        /**
         * Maps the combined state to the UI: buffering shows the loading layout, ready hides it,
         * idle with play requested keeps the screen on, and any remaining case (ended, or idle
         * without play) hides the loading layout, lets the screen sleep and schedules a reconnect
         * 5 s later.
         */
        void onPlayerStateChanged() {
            boolean playWhenReady = this.playWhenReady;
            int playbackState = this.playbackState;

            if (playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            } else if (playbackState != Player.STATE_ENDED && playWhenReady) {
                playerView.setKeepScreenOn(true);
            } else {
                playerView.setKeepScreenOn(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    }
                });
                // A stream that ends or stalls idle is retried through reconnectRunnable.
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Track lists are filled only while audioTrackList is still empty; the Disable entry
            // always goes first in the subtitle list so the caption menu can offer it.
            if (audioTrackList.size() == 0) {
                // The caption button later requires more than this one entry before it opens a
                // menu.
                subTitleTrackList.add(getString(R.string.disable));
                for (Tracks.Group trackGroup : tracks.getGroups()) {
                    TrackGroup group = trackGroup.getMediaTrackGroup();

                    if (group != null && group.length > 0) {
                        if (group.getFormat(0).sampleMimeType != null) {
                            // Only the first format of each group is inspected; audio groups
                            // contribute their non-empty language code.
                            if (Objects.requireNonNull(group.getFormat(0).sampleMimeType).startsWith("audio")) {
                                if (group.getFormat(0).language != null && !Objects.requireNonNull(group.getFormat(0).language).isEmpty()) {
                                    audioTrackList.add(group.getFormat(0).language);
                                }
                            }

                            // Text tracks arrive with application mime types; each language is
                            // added once, checked against the list before adding.
                            if (Objects.requireNonNull(group.getFormat(0).sampleMimeType).startsWith("application")) {
                                if (!subTitleTrackList.contains(group.getFormat(0).language)) {
                                    if (group.getFormat(0).language != null && !group.getFormat(0).language.isEmpty()) {
                                        subTitleTrackList.add(group.getFormat(0).language);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // Connectivity is checked off the main thread and the UI changes are posted back.
            // Offline stops the player, hides its view and shows a toast; otherwise only the
            // loading layout is hidden.
            new Thread(() -> {
                if (Utils.getConnectivityStatus(LiveRetroActivity.this) == Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveRetroActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null) {
                            player.stop();
                        }
                        playerView.setVisibility(View.INVISIBLE);
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                }

            }).start();
            // Scheduled for every error, online or not, so playback keeps retrying every 5 s while
            // errors continue.
            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }
    }

    /**
     * Copies position, window and play flag from ExoPlayer; with no player it returns without
     * touching them, so the last snapshot stays in place.
     */
    protected void updateStartPosition() {
        if (player == null) {
            return;
        }

        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }


    @Override
    protected void initControl() {

        super.initControl();

        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);

        FrameLayout fl_root = findViewById(R.id.ID_FL_ROOT);
        // Skin index 0 uses the bundled background (default index is 5); a downloaded bitmap or
        // GIF background then overrides it when present.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0) {
            fl_root.setBackgroundResource(R.drawable.background);
        }
        // A downloaded bitmap background wins over a GIF one; the GIF branch clears the root
        // background to transparent so the animated view behind it shows.
        if (Utils.bitmapBackground != null) {
            fl_root.setBackground(Utils.bitmapBackground);
            GifImageView mGifImageBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            mGifImageBackground.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            fl_root.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView mGifImageBackground = findViewById(R.id.ID_GIF_BACKGROUND);
            mGifImageBackground.setVisibility(View.VISIBLE);
            mGifImageBackground.setBytes(Utils.gifBackground);
            if (!Utils.bIsFireStick)
                mGifImageBackground.startAnimation();
        }

        llDetailsContent = findViewById(R.id.ID_LL_DETAIL_CONTENT);
        llHeader = findViewById(R.id.ID_LL_HEADER);
        llDetails = findViewById(R.id.ID_LL_DETAILS);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);

        llCategories = findViewById(R.id.ID_LL_CATEGORIES);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        lvChannelList = findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // The adapter wraps the shared CHANNEL_CATEGORY_LIST itself, so clear and add calls
        // elsewhere show up after notifyDataSetChanged without replacing the adapter.
        lvChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        liveMenuAdapter = new MenuListAdapter(this, AppConstants.CHANNEL_CATEGORY_LIST);
        lvChannelList.setAdapter(liveMenuAdapter);

        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);

        llDetailsBottom = findViewById(R.id.ID_LL_DETAILS_BOTTOM);
        ivChannelBottom = findViewById(R.id.ID_IMG_CHANNEL_BOTTOM);
        tvTopicNameBottom = findViewById(R.id.ID_TEXT_TOPIC_NAME_BOTTOM);
        tvTopicDescriptionBottom = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM);
        tvChannelNumberBottom = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM);
        tvChannelNameBottom = findViewById(R.id.ID_TEXT_CHANNEL_NAME_BOTTOM);
        tvTopicPlayTimeBottom = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME_BOTTOM);

        // Only the view of the selected player is made visible; the other two stay in their layout
        // state and their fields stay null.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
            playerView.setVisibility(View.VISIBLE);
        } else {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
                mVideoView.setVisibility(View.VISIBLE);
            } else {
                mVideoSurface = findViewById(R.id.video_surface);
                mVideoSurface.setVisibility(View.VISIBLE);
            }
        }
        rlVideo = findViewById(R.id.ID_RL_VIDEO);

        // A tap on the video toggles the guide, but only while the active player is playing: a
        // visible guide is hidden, a hidden one is shown.
        rlVideo.setOnClickListener(v -> {
            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
                if (llHeader != null && llHeader.getVisibility() == View.VISIBLE
                        && player != null && player.getPlayWhenReady()) {
                    hideGuide();
                    return;
                }
                if (llHeader != null && llHeader.getVisibility() != View.VISIBLE
                        && player != null && player.getPlayWhenReady()) {
                    showGuide();
                }
            } else {
                if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                    if (llHeader != null && llHeader.getVisibility() == View.VISIBLE
                            && mVideoView != null && mVideoView.isPlaying()) {
                        hideGuide();
                        return;
                    }
                    if (llHeader != null && llHeader.getVisibility() != View.VISIBLE
                            && mVideoView != null && mVideoView.isPlaying()) {
                        showGuide();
                    }
                } else {
                    if (llHeader != null && llHeader.getVisibility() == View.VISIBLE
                            && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        hideGuide();
                        return;
                    }
                    if (llHeader != null && llHeader.getVisibility() != View.VISIBLE
                            && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        showGuide();
                    }
                }
            }
        });

        // The video frame stays hidden, and so unreachable for key input, until updateEpg has
        // guide data to show.
        mVideoSurfaceFrame = findViewById(R.id.ID_LL_VIDEO_SURFACE);
        mVideoSurfaceFrame.setVisibility(View.GONE);
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    private void setEventListener() {

        // Remote keys while the video frame has focus. Actions fire on ACTION_UP, except
        // FORWARD_DEL which fires on ACTION_DOWN; returning false for the other action lets the
        // system see it.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (llHeader != null && llHeader.getVisibility() != View.VISIBLE) {
                            // Counts as playing if the active player runs; the last clause tests
                            // the VLC player without checking the preference, since its field is
                            // null unless that player is in use.
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1
                                    && playerView != null && player.getPlayWhenReady())
                                    || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0
                                    && mVideoView != null && mVideoView.isPlaying())
                                    || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                showGuide();
                            }
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (llHeader != null && llHeader.getVisibility() != View.VISIBLE) {
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1
                                    && playerView != null && player.getPlayWhenReady())
                                    || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0
                                    && mVideoView != null && mVideoView.isPlaying())
                                    || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                // Left opens the bottom info bar for the channel that is playing,
                                // shows the caption and audio buttons with focus on captions, and
                                // restarts the 5 s hide timer.
                                llDetailsBottom.setVisibility(View.VISIBLE);
                                if (epgView != null && epgView.getPlayingChannelItem() != null) {
                                    showSelectedTopicInfo(epgView.getPlayingChannelItem());
                                }
                                if (btnCloseCaption != null) {
                                    btnCloseCaption.setVisibility(View.VISIBLE);
                                    btnCloseCaption.requestFocus();
                                }
                                if (btnAudioTrack != null) {
                                    btnAudioTrack.setVisibility(View.VISIBLE);
                                }
                                detailHandler.removeCallbacks(detailRunnable);
                                detailHandler.postDelayed(detailRunnable, 5000);
                            }
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (llHeader != null && llHeader.getVisibility() != View.VISIBLE) {
                            if ((Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1
                                    && playerView != null && player.getPlayWhenReady())
                                    || (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0
                                    && mVideoView != null && mVideoView.isPlaying())
                                    || (mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                // With enable_live_pause on (default off), right stops the stream
                                // and shows a play button that rebuilds it; otherwise right opens
                                // the media and network information dialog.
                                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "enable_live_pause", String.valueOf(false)))) {
                                    if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1 && playerView != null && player.getPlayWhenReady()) {
                                        player.stop();
                                    } else {
                                        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
                                            mVideoView.stopPlayback();
                                        } else {
                                            mMediaPlayer.stop();
                                        }
                                    }
                                    // Focus moves to the play button so the next centre press
                                    // restarts the stream.
                                    ivPlayBtn.setVisibility(View.VISIBLE);
                                    ivPlayBtn.requestFocus();
                                } else {
                                    showMediaInfo();
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Up and down step through the guide rows and queue playback after 2 s,
                        // like typed numbers.
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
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
                    // Digit keys build a channel number; the actual switch waits for the 2 s
                    // debounce in selectChannelRunnable.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    // Delete removes the last typed digit.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        });

        // search channel by text
        edtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every keystroke rebuilds the filtered guide, including the empty string, which
            // restores all channels.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchChannel(String.valueOf(s));
            }
        });

        // The vertical categories strip opens the drawer holding the category list.
        llCategories.setOnClickListener(v -> {
            drawerLayout.openDrawer(Gravity.START);
        });

        // Focus is shown only by recolouring the vertical label: accent colour while focused,
        // white otherwise.
        llCategories.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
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
                // Resets every visible row to normal size, then enlarges the selected row by 10%
                // over 200 ms.
                for (int i = 0; i < lvChannelList.getChildCount(); i++) {
                    lvChannelList.getChildAt(i).animate().scaleX(1).scaleY(1).setDuration(200);
                }
                view.animate().scaleX((float) 1.1).scaleY((float) 1.1).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // On focus the list jumps to the active category so D-pad navigation starts from the
        // current filter.
        lvChannelList.setOnFocusChangeListener((v, hasFocus) ->
                lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex()));

        // Choosing a category marks it active, closes the drawer and rebuilds the guide for it.
        lvChannelList.setOnItemClickListener((parent, view, position, id) -> {
            liveMenuAdapter.setActiveMenuIndex(position);
            liveMenuAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawers();
            filterChannel(position);
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            // Opening the drawer hands focus to the category list for remote navigation.
            public void onDrawerOpened(@NonNull View drawerView) {
                lvChannelList.requestFocus();
            }

            public void onDrawerClosed(@NonNull View drawerView) {
                // After closing, focus returns to the guide, or to the categories strip when the
                // filter produced no rows.
                if (AppConstants.EPG_FILTERED_DATA.size() == 0)
                    llCategories.requestFocus();
                else
                    epgView.requestFocus();
            }

            public void onDrawerStateChanged(int newState) {

            }
        });

        epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int channelIndex, ChannelItem channel) {
                // Same parental and URL logic as selectChannelRunnable, except that choosing the
                // channel already playing hides the guide instead of doing nothing.
                if (AppConstants.LIVE_PARENTAL.values.contains(channel.m_sCategory_ID)) {
                    // Category unlocked earlier in this session: play without prompting.
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channel.m_sCategory_ID)) {
                        String url = Utils.makeStreamURL(LiveRetroActivity.this, channel.m_sStreamID);
                        epgView.setPlayingChannelItem(channel);
                        if (streamUrl == null) {
                            streamUrl = url;
                            initializePlayer();
                        } else {
                            if (!streamUrl.equalsIgnoreCase(url)) {
                                streamUrl = url;
                                releasePlayer();
                                initializePlayer();
                            } else {
                                // Same stream: return to full-screen video.
                                hideGuide();
                            }
                        }
                    } else {
                        // Password prompt for a locked category, built from the same parental
                        // layout; this one sets no dismiss listener, so nothing is cleared on
                        // cancel.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog dialog = new Dialog(LiveRetroActivity.this, R.style.Theme_CustomDialog);
                        dialog.setContentView(dialogView);
                        TextView tvHeader = dialogView.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView tvConfirmPassword = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvHeader.setText(getString(R.string.confirm_password));
                        tvConfirmPassword.setText(getString(R.string.confirm_password));

                        tvConfirmPassword.setOnClickListener(v -> {
                            if (!edtPassword.getText().toString().equals(Utils.getSharePreferenceValue(LiveRetroActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveRetroActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = channel.m_sCategory_ID;
                                String url = Utils.makeStreamURL(LiveRetroActivity.this, channel.m_sStreamID);
                                epgView.setPlayingChannelItem(channel);
                                if (streamUrl == null) {
                                    streamUrl = url;
                                    initializePlayer();
                                } else {
                                    if (!streamUrl.equalsIgnoreCase(url)) {
                                        streamUrl = url;
                                        releasePlayer();
                                        initializePlayer();
                                    } else {
                                        hideGuide();
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                } else {
                    // Any unlocked channel re-locks parental categories.
                    padUnlockedCategory = null;
                    String url = Utils.makeStreamURL(LiveRetroActivity.this, channel.m_sStreamID);
                    epgView.setPlayingChannelItem(channel);
                    if (streamUrl == null) {
                        streamUrl = url;
                        initializePlayer();
                    } else {
                        if (!streamUrl.equalsIgnoreCase(url)) {
                            streamUrl = url;
                            releasePlayer();
                            initializePlayer();
                        } else {
                            hideGuide();
                        }
                    }
                }
            }

            @Override
            public void onFavoriteClicked(int channelIndex, ChannelItem channel) {
                // Favourites are keyed by channel number (m_sTvNum), so channels sharing a number
                // toggle together; counts are recomputed and the menu redrawn to show the new
                // Favorites total.
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channel.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL.values.remove(channel.m_sTvNum);
                } else {
                    AppConstants.FAVORITE_CHANNEL.values.add(channel.m_sTvNum);
                }
                calculateCountForCategory();
                liveMenuAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClicked(int channelIndex, ItemTopic topic) {
                // Long press on a programme opens a context menu whose entries depend on state:
                // add or remove favourite, then remove reminder if the topic is already listed, or
                // add reminder only for a topic that starts in the future.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.context_menu_dialog, null, false);
                Dialog dialog = new Dialog(LiveRetroActivity.this, R.style.Theme_CustomDialog);
                dialog.setContentView(dialogView);
                ListView contextMenuList = dialogView.findViewById(R.id.ID_CONTEXT_MENU);
                ArrayList<String> listMenu = new ArrayList<>();
                // channelIndex indexes the filtered rows, so it refers to the row as currently
                // displayed.
                if (AppConstants.FAVORITE_CHANNEL.values.contains(AppConstants.EPG_FILTERED_DATA.get(channelIndex).m_sTvNum)) {
                    listMenu.add(getString(R.string.remove_from_favorite));
                } else {
                    listMenu.add(getString(R.string.add_to_favorite));
                }
                // index stays -1 unless a stored reminder IsSameWith this topic.
                int index = -1;
                for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                    if (AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(topic)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    listMenu.add(getString(R.string.remove_from_reminder));
                } else {
                    // Placeholder topics without a start time, and programmes already started,
                    // never get an add option.
                    if (topic.m_dateTopicStart != null && topic.m_dateTopicStart.after(Utils.CurrentTime())) {
                        listMenu.add(getString(R.string.add_to_reminder));
                    }
                }
                contextMenuList.setAdapter(new ContextMenuAdapter(LiveRetroActivity.this, listMenu));

                // Copied to an effectively final local so the click lambda can remove the reminder
                // found when the menu opened.
                int finalIndex = index;
                contextMenuList.setOnItemClickListener((parent, view, position, id) -> {
                    TextView tvMenu = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    // Entries are told apart by their displayed text, compared with the same
                    // string resources used to build the menu.
                    if (tvMenu.getText().toString().equals(getString(R.string.remove_from_favorite))
                            || tvMenu.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(channelIndex, AppConstants.EPG_FILTERED_DATA.get(channelIndex));
                    } else {
                        if (tvMenu.getText().toString().equals(getString(R.string.add_to_reminder))) {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(topic);
                        } else {
                            // Removes by position, using the index found when the menu was built.
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(finalIndex);
                        }
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }

            @Override
            public void onEventClicked(int channelIndex, int topicIndex, ItemTopic topic) {
                updateSelectedTopicInfo();
            }

            @Override
            public void onSelectedChannelByNumber(int channelNumber) {
                selectChannelByNumber(channelNumber);
            }

            @Override
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw(true);
            }
        });

        // Play button shown after a live pause: rebuilds the player from streamUrl, hides itself
        // and returns focus to the video frame.
        ivPlayBtn.setOnClickListener(v -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        if (btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(v -> {
                // Captions for ExoPlayer use the language lists from onTracksChanged; for Ijk and
                // VLC the tracks are read from the player each time the button is pressed.
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 1) {
                    // More than one entry means at least one real subtitle language besides
                    // Disable.
                    if (subTitleTrackList.size() > 1) {
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(contextThemeWrapper, btnCloseCaption);
                        for (String track : subTitleTrackList) {
                            if (track != null && !track.isEmpty()) {
                                if (track.equals(getString(R.string.disable))) {
                                    popup.getMenu().add(getString(R.string.disable));
                                } else {
                                    // A language code becomes its own-language display name with a
                                    // capital first letter; for example fr gives français, shown
                                    // as Français.
                                    Locale locale = new Locale(track);
                                    String subTitleChannel = locale.getDisplayLanguage(locale);
                                    subTitleChannel = subTitleChannel.substring(0, 1).toUpperCase() + subTitleChannel.substring(1);
                                    popup.getMenu().add(subTitleChannel);
                                }
                            }
                        }

                        // The chosen title is matched by recomputing each display name the same
                        // way as the menu was built, so the two loops must stay in step.
                        popup.setOnMenuItemClickListener(item -> {
                            if (getTrackSelector() != null) {
                                for (String track : subTitleTrackList) {
                                    if (track != null && !track.isEmpty()) {
                                        if (track.equals(getString(R.string.disable))) {
                                            // Disable only hides the subtitle view; the text track
                                            // stays selected.
                                            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                                playerView.getSubtitleView().setVisibility(View.GONE);
                                                return true;
                                            }
                                        } else {
                                            Locale locale = new Locale(track);
                                            String subTitleChannel = locale.getDisplayLanguage(locale);
                                            subTitleChannel = subTitleChannel.substring(0, 1).toUpperCase() + subTitleChannel.substring(1);
                                            if (subTitleChannel.equals(item.getTitle().toString())) {
                                                // Selects captions by language preference rather
                                                // than a track index, then makes the subtitle view
                                                // visible again.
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

                        popup.show();

                    }
                } else {
                    // Ijk captions: Disable first, then one entry per timed-text track; the menu
                    // is not shown when no timed-text track exists.
                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 0) {
                        if (mVideoView == null || mVideoView.getTrackInfo().length <= 0) {
                            return;
                        }

                        ITrackInfo[] trackInfo = mVideoView.getTrackInfo();

                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(contextThemeWrapper, btnCloseCaption);
                        popup.getMenu().add(R.string.disable);
                        int subTitleCount = 0;
                        for (ITrackInfo ti : trackInfo) {
                            if (ti != null && ti.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                Locale locale = new Locale(ti.getLanguage());
                                String subTitleChannel = locale.getDisplayLanguage(locale);
                                subTitleChannel = subTitleChannel.substring(0, 1).toUpperCase() + subTitleChannel.substring(1);
                                popup.getMenu().add(subTitleChannel);
                                subTitleCount++;
                            }
                        }

                        // Only the Disable entry was added, so there is nothing to choose.
                        if (subTitleCount == 0) {
                            return;
                        }

                        // currentSubTitleIndex remembers the selected track so Disable can
                        // deselect it and choosing the same track again does nothing.
                        popup.setOnMenuItemClickListener(item -> {
                            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                if (currentSubTitleIndex > -1) {
                                    mVideoView.deselectTrack(currentSubTitleIndex);
                                }
                                currentSubTitleIndex = -1;
                            } else {
                                // index counts every track, not only subtitles, so it is the
                                // position in the full trackInfo array that selectTrack expects;
                                // with tracks [video, audio, text], picking the text track selects
                                // 2.
                                int index = 0;
                                for (ITrackInfo ti : trackInfo) {
                                    if (ti != null && ti.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale locale = new Locale(ti.getLanguage());
                                        String subTitleChannel = locale.getDisplayLanguage(locale);
                                        subTitleChannel = subTitleChannel.substring(0, 1).toUpperCase() + subTitleChannel.substring(1);
                                        if (subTitleChannel.equals(item.getTitle().toString())) {
                                            if (currentSubTitleIndex != index) {
                                                currentSubTitleIndex = index;
                                                mVideoView.selectTrack(currentSubTitleIndex);
                                            }
                                            return true;
                                        }
                                    }
                                    index++;
                                }
                            }
                            return true;
                        });

                        popup.show();
                    } else {
                        // VLC captions need more than one SPU track; the menu lists VLC's own
                        // track names.
                        if (mMediaPlayer != null && mMediaPlayer.getSpuTracksCount() > 1) {
                            MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();
                            PopupMenu popup = new PopupMenu(this, btnCloseCaption);
                            for (MediaPlayer.TrackDescription track :
                                    spuTracks) {
                                popup.getMenu().add(track.name);
                            }

                            popup.setOnMenuItemClickListener(item -> {
                                int index = 0;
                                for (MediaPlayer.TrackDescription track :
                                        spuTracks) {
                                    if (track.name.equalsIgnoreCase(item.getTitle().toString())) {
                                        break;
                                    }
                                    index++;
                                }
                                // The id from the track description, not the array position, is
                                // what VLC uses to switch tracks.
                                mMediaPlayer.setSpuTrack(spuTracks[index].id);
                                return true;
                            });

                            popup.show();
                        }
                    }
                }
            });
        }

        if (btnAudioTrack != null) {

            // Audio track menu, built per player the same way as the caption menu but without a
            // Disable entry.
            btnAudioTrack.setOnClickListener(v -> {

                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 1) {
                    // ExoPlayer needs at least two audio languages for a menu to be worth showing.
                    if (audioTrackList.size() > 1) {
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(contextThemeWrapper, btnAudioTrack);
                        for (String track : audioTrackList) {
                            if (track != null && !track.isEmpty()) {
                                Locale locale = new Locale(track);
                                String audioChannel = locale.getDisplayLanguage(locale);
                                audioChannel = audioChannel.substring(0, 1).toUpperCase() + audioChannel.substring(1);
                                popup.getMenu().add(audioChannel);
                            }
                        }

                        popup.setOnMenuItemClickListener(item -> {
                            if (getTrackSelector() != null) {
                                for (String track : audioTrackList) {
                                    if (track != null && !track.isEmpty()) {
                                        Locale locale = new Locale(track);
                                        String audioChannel = locale.getDisplayLanguage(locale);
                                        audioChannel = audioChannel.substring(0, 1).toUpperCase() + audioChannel.substring(1);
                                        if (audioChannel.equals(item.getTitle().toString())) {
                                            // Switches audio by preferred language, letting
                                            // ExoPlayer pick the matching track.
                                            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(track).build());
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            }
                            return true;
                        });

                        popup.show();
                    }
                } else {
                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 0) {
                        // Ijk audio: one entry per audio track, and the menu appears only when
                        // there are at least two.
                        if (mVideoView == null || mVideoView.getTrackInfo().length <= 0) {
                            return;
                        }

                        ITrackInfo[] trackInfo = mVideoView.getTrackInfo();

                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(contextThemeWrapper, btnAudioTrack);
                        int audioCount = 0;
                        for (ITrackInfo ti : trackInfo) {
                            if (ti != null && ti.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale locale = new Locale(ti.getLanguage());
                                String subTitleChannel = locale.getDisplayLanguage(locale);
                                subTitleChannel = subTitleChannel.substring(0, 1).toUpperCase() + subTitleChannel.substring(1);
                                popup.getMenu().add(subTitleChannel);
                                audioCount++;
                            }
                        }

                        if (audioCount < 2) {
                            return;
                        }

                        popup.setOnMenuItemClickListener(item -> {

                            // As with captions, index is the position across all tracks, which
                            // selectTrack takes directly.
                            int index = 0;
                            for (ITrackInfo ti : trackInfo) {
                                if (ti != null && ti.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                    Locale locale = new Locale(ti.getLanguage());
                                    String subTitleChannel = locale.getDisplayLanguage(locale);
                                    subTitleChannel = subTitleChannel.substring(0, 1).toUpperCase() + subTitleChannel.substring(1);
                                    if (subTitleChannel.equals(item.getTitle().toString())) {
                                        if (currentAudioTrackIndex != index) {
                                            currentAudioTrackIndex = index;
                                            mVideoView.selectTrack(currentAudioTrackIndex);
                                        }
                                        return true;
                                    }
                                }
                                index++;
                            }

                            return true;
                        });

                        popup.show();
                    } else {
                        // VLC audio: the menu appears when the player reports more than one audio
                        // track; selection uses VLC's track id.
                        if (mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 1) {
                            MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
                            PopupMenu popup = new PopupMenu(this, btnAudioTrack);
                            for (MediaPlayer.TrackDescription track :
                                    audioTracks) {
                                popup.getMenu().add(track.name);
                            }

                            popup.setOnMenuItemClickListener(item -> {

                                int index = 0;
                                for (MediaPlayer.TrackDescription track :
                                        audioTracks) {
                                    if (track.name.equalsIgnoreCase(item.getTitle().toString())) {
                                        break;
                                    }
                                    index++;
                                }
                                mMediaPlayer.setAudioTrack(audioTracks[index].id);

                                return true;
                            });

                            popup.show();
                        }
                    }
                }
            });
        }
    }

    private void showSelectedTopicInfo(ChannelItem currentChannelItem) {

        // Channel logos are cached by icon URL in CHANNEL_IMAGE_CACHE; a hit is shown at once
        // without any load.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(currentChannelItem.m_sStreamIcon);
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            ivChannelBottom.setBackground(d);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannelItem.m_sStreamIcon)) {
                // On a miss a Picasso Target is stored in CHANNEL_IMAGE_TARGET_CACHE, which keeps
                // it strongly referenced while the load runs, since Picasso holds targets weakly.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(currentChannelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The loaded bitmap is cached for later calls, shown in the bottom bar,
                        // and the target entry dropped.
                        AppConstants.CHANNEL_IMAGE_CACHE.put(currentChannelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                        ivChannelBottom.setBackground(d);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentChannelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // On failure the icon URL is cached with a fallback: the bundled logo
                        // scaled to the 170 by 45 dp slot, or the app's bitmap logo when one
                        // exists, so the next call finds a hit instead of retrying the load.
                        if (Utils.bitmapLogo == null) {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            // Scale factors fit the bundled logo exactly to the slot; a 510 px
                            // wide logo and a 255 px wide slot give scaleX 0.5.
                            float scaleX = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / icon.getWidth();
                            float scaleY = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / icon.getHeight();

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleX, scaleY);
                            Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(currentChannelItem.m_sStreamIcon, resizedBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentChannelItem.m_sStreamIcon);
                        } else {
                            // In this branch the target entry is left in
                            // CHANNEL_IMAGE_TARGET_CACHE.
                            AppConstants.CHANNEL_IMAGE_CACHE.put(currentChannelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
                // The target is registered even for an empty icon URL, but a load starts only for
                // a non-empty one.
                if (currentChannelItem.m_sStreamIcon != null && !currentChannelItem.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(this, currentChannelItem.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                            getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(currentChannelItem.m_sStreamIcon));
                }
            }
        }

        // Text fields are filled right away, independent of whether the logo load has finished.
        tvChannelNameBottom.setText(currentChannelItem.m_sTvName);

        tvChannelNumberBottom.setText(currentChannelItem.m_sTvNum);

        // Shows the programme at getCurrentTopicIndex; dated topics read as start - end in short
        // time format, and undated placeholders show the unlimited text.
        ItemTopic topic = currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex());
        tvTopicNameBottom.setText(topic.m_sTitle);
        if (topic.m_dateTopicStart != null && topic.m_dateTopicEnd != null) {
            String timeText = Utils.getShortTime(this, topic.m_dateTopicStart.getTime());
            timeText += " - " + Utils.getShortTime(this, topic.m_dateTopicEnd.getTime());
            tvTopicPlayTimeBottom.setText(timeText);
        } else {
            tvTopicPlayTimeBottom.setText(R.string.unlimited);
        }
        tvTopicDescriptionBottom.setText(topic.m_sDescription);
    }

    private void updateSelectedTopicInfo() {
        // Top detail panel for the guide's highlighted cell: with no rows or no selected row, all
        // fields are blanked.
        if (epgView == null || AppConstants.EPG_FILTERED_DATA.size() == 0 || epgView.getSelectedChannelIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelName.setText("");
            tvChannelNumber.setText("");
            return;
        }

        // The selected index refers to EPG_FILTERED_DATA, the same list the guide draws.
        ChannelItem currentChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
        // A row selected without a programme cell also blanks the panel.
        if (epgView.getSelectedTopicIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelName.setText("");
            tvChannelNumber.setText("");
            return;
        }

        // Same logo cache and fallback scheme as showSelectedTopicInfo, but filling the top
        // panel's image.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannelItem.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(currentChannelItem.m_sStreamIcon);
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(d);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(currentChannelItem.m_sStreamIcon)) {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(currentChannelItem.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(currentChannelItem.m_sStreamIcon, bitmap);
                        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(d);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentChannelItem.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (Utils.bitmapLogo == null) {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            float scaleX = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / icon.getWidth();
                            float scaleY = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / icon.getHeight();

                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleX, scaleY);
                            Bitmap resizedBitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(currentChannelItem.m_sStreamIcon, resizedBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(currentChannelItem.m_sStreamIcon);
                        } else {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(currentChannelItem.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
                if (currentChannelItem.m_sStreamIcon != null && !currentChannelItem.m_sStreamIcon.isEmpty())
                    Utils.loadImageInto(this, currentChannelItem.m_sStreamIcon,
                            getResources().getDimensionPixelOffset(R.dimen.img_size_170dp),
                            getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(currentChannelItem.m_sStreamIcon));
            }
        }

        tvChannelName.setText(currentChannelItem.m_sTvName);
        tvChannelNumber.setText(currentChannelItem.m_sTvNum);

        // Unlike the bottom bar, this shows the topic under the guide cursor rather than the one
        // currently airing.
        ItemTopic topic = currentChannelItem.m_arrItemTopic.get(epgView.getSelectedTopicIndex());
        tvTopicName.setText(topic.m_sTitle);
        if (topic.m_dateTopicStart != null && topic.m_dateTopicEnd != null) {
            String timeText = Utils.getShortTime(this, topic.m_dateTopicStart.getTime());
            timeText += " - " + Utils.getShortTime(this, topic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(timeText);
        } else {
            tvTopicPlayTime.setText(R.string.unlimited);
        }

        tvTopicDescription.setText(topic.m_sDescription);
    }

    private void searchChannel(String keyword) {

        // Clears the guide selection and the filtered list before rebuilding, since EPGView draws
        // from that same list.
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();

        for (ChannelItem ci : AppConstants.EPGDATA) {
            // With is_all_channels on (default), every name containing the keyword, ignoring case,
            // matches; an empty keyword matches all.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(ci.m_sTvName, keyword) || keyword.isEmpty())
                    AppConstants.EPG_FILTERED_DATA.add(ci);
            } else {
                // With is_all_channels off a channel also needs more than one topic, which leaves
                // out, among others, channels that got only the single placeholder in
                // getChannelData.
                if (ci.m_arrItemTopic.size() > 1 && (org.apache.commons.lang3.StringUtils.containsIgnoreCase(ci.m_sTvName, keyword) || keyword.isEmpty()))
                    AppConstants.EPG_FILTERED_DATA.add(ci);
            }
        }

        // buildLive trims each row to begin near now and moves EARLIEST_DATE, so the guide's time
        // range is read after it runs.
        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    public void filterChannel(int index) {

        // No guide view, nothing to filter.
        if (epgView == null) {
            return;
        }

        // setText fires the search watcher, which runs searchChannel with an empty keyword once
        // before this method rebuilds the list for the category.
        edtSearch.setText("");

        // index is a position in CHANNEL_CATEGORY_LIST, where getLiveCategory placed All Channels
        // (0) and Favorites (-1) first.
        String search = AppConstants.CHANNEL_CATEGORY_LIST.get(index).category_id;

        // The two special ids are turned into their display strings and compared as strings in the
        // loop below.
        if (search.equalsIgnoreCase("-1")) { // Favorite Category
            search = getString(R.string.favorite_category);
        } else if (search.equalsIgnoreCase("0")) {
            search = getString(R.string.all_channels); // All Channel
        }

        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();

        // Favourites match by channel number; other categories by id ignoring case, while All
        // Channels keeps every row; the is_all_channels rule then applies to each match.
        for (ChannelItem ci : AppConstants.EPGDATA) {
            if (search.equals(getString(R.string.favorite_category))) { // Favorite Category
                if (AppConstants.FAVORITE_CHANNEL.values.contains(ci.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(ci);
                    } else {
                        if (ci.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(ci);
                        }
                    }
                }
            } else {
                if ((ci.m_sCategory_ID != null && ci.m_sCategory_ID.equalsIgnoreCase(search))
                        || search.equals(getString(R.string.all_channels))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(ci);
                    } else {
                        if (ci.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(ci);
                        }
                    }
                }
            }
        }

        buildLive();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.recalculateAndRedraw(true);
    }

    /**
     * Formats the current time for the header clock with a pattern chosen by is_time_format_24
     * (default off); the 12-hour form reads like 9:05 PM.
     */
    private void setTimeInfo() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf;
        String timeText;
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            sdf = new SimpleDateFormat("HH:mm a");
        } else {
            sdf = new SimpleDateFormat("h:mm a");
        }
        timeText = sdf.format(cal.getTime());
        tvCurrentTime.setText(timeText);
    }

    public void showGuide() {

        // Opening the guide cancels the pending bottom-bar timeout so it cannot change focus while
        // the guide is in use.
        detailHandler.removeCallbacks(detailRunnable);

        if (llHeader != null) {
            llHeader.setVisibility(View.VISIBLE);
            epgView.setVisibility(View.VISIBLE);
            llDetailsContent.setVisibility(View.VISIBLE);
            llCategories.setVisibility(View.VISIBLE);
            // The details block gets a 15 dp start margin while the guide is open; hideGuide sets
            // it back to 0.
            LinearLayout.LayoutParams llLayoutParamsDetails = (LinearLayout.LayoutParams) llDetails.getLayoutParams();
            llLayoutParamsDetails.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.margin_15dp));
            llDetails.setLayoutParams(llLayoutParamsDetails);
            llDetailsBottom.setVisibility(View.GONE);
        }

        // A non-clickable frame lets the guide take clicks while it is shown.
        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(false);
        }

        epgView.requestFocus();
    }

    public void hideGuide() {

        // Reverses showGuide's layout changes; it neither hides the bottom bar nor moves focus.
        if (llHeader != null) {
            llHeader.setVisibility(View.GONE);
            epgView.setVisibility(View.GONE);
            llDetailsContent.setVisibility(View.GONE);
            llCategories.setVisibility(View.GONE);
            LinearLayout.LayoutParams llLayoutParamsDetails = (LinearLayout.LayoutParams) llDetails.getLayoutParams();
            llLayoutParamsDetails.setMarginStart(0);
            llDetails.setLayoutParams(llLayoutParamsDetails);
        }

        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(true);
        }
    }

    private void getLiveCategory() {

        // Credentials and server come from preferences; the server falls back to the base_url
        // resource.
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);

        // Cleared before the request, so the menu is empty while loading and a failed request
        // leaves it empty.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();

        // First link of the load chain; success continues with getAllEpgData, while errors only
        // hide the loading layout and end the chain.
        XtreamAPI.getLiveCategory(username, password, server_url, new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                try {

                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        CategoryItem channelItem = new CategoryItem();

                        // Missing keys fall back to empty strings, and parent_id to -1.
                        channelItem.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        channelItem.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        channelItem.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;

                        // Check parental category.
                        if (AppConstants.LIVE_PARENTAL.values.contains(channelItem.category_id)) {
                            // Categories in LIVE_PARENTAL are flagged locked for the menu adapter.
                            channelItem.locked = true;
                        }
                        AppConstants.CHANNEL_CATEGORY_LIST.add(channelItem);
                    }

                    // Add Favorite Category.
                    CategoryItem channelItemFavorite = new CategoryItem();
                    channelItemFavorite.category_id = "-1";
                    channelItemFavorite.category_name = getString(R.string.favorite_category);
                    channelItemFavorite.parent_id = -1;
                    // Favorites is inserted at index 0 first and then pushed to index 1 when All
                    // Channels is inserted, giving All, Favorites, then server order.
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, channelItemFavorite);

                    // Add All Channels Category.
                    CategoryItem channelItemAll = new CategoryItem();
                    channelItemAll.category_id = "0";
                    channelItemAll.category_name = getString(R.string.all_channels);
                    channelItemAll.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, channelItemAll);

                    llLoadingLayout.setVisibility(View.GONE);
                    // The guide is loaded only after the category list is complete.
                    getAllEpgData();

                } catch (JSONException e) {
                    // A JSON error logs the raw response and ends the chain.
                    Log.e("Response Error", response);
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

    private void getAllEpgData() {

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        // Shows the loading layout for the guide download.
        llLoadingLayout.setVisibility(View.VISIBLE);

        // EPG_MAP is emptied before the request so stale guide entries are not merged into the new
        // stream list.
        AppConstants.EPG_MAP.clear();

        XtreamAPI.getAllEpgData(username, password, server_url, this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // XML parsing runs on a worker thread; the UI is touched only inside
                // runOnUiThread.
                new Thread(() -> {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                    try {
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        // The response string is re-encoded as UTF-8 bytes for the DOM parser.
                        Document doc = builder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        doc.getDocumentElement().normalize();

                        // Channel elements with at least one child become EPG_MAP entries keyed by
                        // their id attribute, taking the first display-name and the src of the
                        // first icon.
                        NodeList xmlChannelList = doc.getElementsByTagName("channel");
                        for (int i = 0; i < xmlChannelList.getLength(); i++) {
                            Node node = xmlChannelList.item(i);

                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = element.getAttribute("id");
                                if (element.hasChildNodes()) {

                                    NodeList channelName = element.getElementsByTagName("display-name");
                                    if (channelName != null && channelName.getLength() > 0) {
                                        channelItem.m_sTvName = channelName.item(0).getTextContent();
                                    }

                                    NodeList channelIcon = element.getElementsByTagName("icon");
                                    if (channelIcon != null && channelIcon.getLength() > 0) {
                                        // The icon element is looked up again by tag; the cast to
                                        // Element works because getElementsByTagName returns only
                                        // elements.
                                        channelItem.m_sStreamIcon = ((Element) (element.getElementsByTagName("icon")).item(0)).getAttribute("src");
                                    }
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }

                        // Programme elements become topics attached to the channel named in their
                        // channel attribute.
                        NodeList xmlProgrammeList = doc.getElementsByTagName("programme");
                        for (int i = 0; i < xmlProgrammeList.getLength(); i++) {
                            Node node = xmlProgrammeList.item(i);

                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sChannelID = element.getAttribute("channel");
                                if (element.getElementsByTagName("title").getLength() > 0)
                                    itemTopic.m_sTitle = element.getElementsByTagName("title").item(0).getTextContent();
                                if (element.getElementsByTagName("desc").getLength() > 0)
                                    itemTopic.m_sDescription = element.getElementsByTagName("desc").item(0).getTextContent();

                                // Each programme's start and stop go through
                                // DateUtil.UTCStringToLocalString and are then parsed with the
                                // yyyyMMddHHmmss Z pattern; a ParseException leaves the dates
                                // null, and the check below then drops that topic.
                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    itemTopic.m_dateTopicStart = inputFormat.parse(DateUtil.UTCStringToLocalString(element.getAttribute("start")));
                                    itemTopic.m_dateTopicEnd = inputFormat.parse(DateUtil.UTCStringToLocalString(element.getAttribute("stop")));

                                    // EARLIEST_DATE and LATEST_DATE only widen here, covering
                                    // every parsed programme; getChannelData pads rows out to
                                    // them.
                                    if (AppConstants.EARLIEST_DATE.after(itemTopic.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(itemTopic.m_dateTopicStart.getTime());
                                    }
                                    if (AppConstants.LATEST_DATE.before(itemTopic.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(itemTopic.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                ChannelItem channelItem = AppConstants.EPG_MAP.get(itemTopic.m_sChannelID);
                                // A topic is kept only for a known channel, with both dates, end
                                // strictly after start, and no duplicated time range already on
                                // that channel.
                                if (channelItem != null && itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null && !itemTopic.m_dateTopicEnd.equals(itemTopic.m_dateTopicStart) &&
                                        itemTopic.m_dateTopicEnd.after(itemTopic.m_dateTopicStart) && !channelItem.m_arrItemTopic.duplicatedTimeRange(itemTopic)) {
                                    channelItem.m_arrItemTopic.add(itemTopic);
                                }
                            }
                        }
                        // Hands over to the stream list on the main thread once the guide is fully
                        // parsed.
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    } catch (Exception e) {
                        // Any parse error ends the chain with the loading layout hidden.
                        runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                // A failed guide request also ends the chain, so no stream list is fetched.
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    private void getChannelData() {

        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);

        // Both lists are rebuilt from scratch by this request.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();

        // Third link: the live stream list is merged with the parsed guide.
        XtreamAPI.getLiveStreams(username, password, server_url, "", new VolleyCallback() {
            @Override
            public void onSuccess(String response) {

                // Read once, before the worker starts, so every catch-up decision uses the same
                // now.
                Date currentDate = Utils.CurrentTime();

                // JSON parsing, sorting and gap filling run off the main thread; updateEpg is
                // posted back when done.
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String epgid = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            // Missing or literal null epg ids become empty, which makes the map
                            // lookup below miss and gives the stream a fresh ChannelItem with no
                            // guide data.
                            if (epgid == null || epgid.isEmpty() || epgid.equalsIgnoreCase("null")) {
                                epgid = "";
                            }
                            ChannelItem channelItem;

                            // The first stream with a given epg id uses the map entry itself,
                            // which carries the guide topics; once that entry has a channel number
                            // set, a later stream with the same id gets a copy through the
                            // ChannelItem copy constructor, so the numbers stay separate.
                            if (AppConstants.EPG_MAP.get(epgid) == null) {
                                channelItem = new ChannelItem();
                            } else {
                                if (AppConstants.EPG_MAP.get(epgid) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(epgid)).m_sTvNum != null) {
                                    channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(epgid)));
                                } else {
                                    channelItem = AppConstants.EPG_MAP.get(epgid);
                                }
                            }

                            // Stream fields overwrite whatever the guide entry held, including the
                            // name taken from display-name.
                            channelItem.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            channelItem.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            channelItem.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            channelItem.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            channelItem.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            channelItem.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";

                            // Streams without a usable category id are skipped and never reach
                            // EPGDATA.
                            if (channelItem.m_sCategory_ID == null || channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null")) {
                                continue;
                            }

                            channelItem.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";

                            AppConstants.EPGDATA.add(channelItem);

                            // Every topic is stamped with its channel number, which reminders use
                            // to find the channel later.
                            for (ItemTopic topic : channelItem.m_arrItemTopic) {
                                topic.m_sChannelNumber = channelItem.m_sTvNum;
                            }

                            //This is catch up program
                            if (channelItem.m_sTVArchive.equals("1") && channelItem.m_arrItemTopic.size() > 1
                                    && channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null) {
                                // Catch-up needs tv_archive 1, more than one topic, and a first
                                // topic that has already started.
                                if (!channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currentDate)) {
                                    AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                                }
                            }

                            //Set channel topic info while there is no any topic info.
                            if (channelItem.m_arrItemTopic.size() == 0) {
                                // A channel with no guide data gets one undated placeholder, so it
                                // is never empty and shows the unlimited time text.
                                ItemTopic topic = new ItemTopic();
                                topic.m_sTitle = "Program information not available";
                                topic.m_dateTopicStart = null;
                                topic.m_dateTopicEnd = null;
                                topic.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(topic);
                            } else {
                                //Sorting Topic via start time.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                // After sorting by start, each gap between consecutive topics is
                                // filled with a placeholder; for 10:00-11:00 followed by
                                // 11:30-12:00 the loop inserts 11:00-11:30 at k and the extra k++
                                // steps over the real topic that moved to k+1.
                                ArrayList<ItemTopic> itemTopics = channelItem.m_arrItemTopic;
                                for (int k = 1; k < itemTopics.size(); k++) {
                                    if (!itemTopics.get(k - 1).m_dateTopicEnd.equals(itemTopics.get(k).m_dateTopicStart)) {
                                        if (itemTopics.get(k - 1).m_dateTopicEnd.before(itemTopics.get(k).m_dateTopicStart)) {
                                            ItemTopic topic = new ItemTopic();
                                            topic.m_sTitle = "Program information not available";
                                            topic.m_dateTopicStart = new Date(itemTopics.get(k - 1).m_dateTopicEnd.getTime());
                                            topic.m_dateTopicEnd = new Date(itemTopics.get(k).m_dateTopicStart.getTime());
                                            topic.m_sChannelNumber = channelItem.m_sTvNum;
                                            itemTopics.add(k, topic);
                                            k++;
                                        }
                                    }
                                }

                                //Set topic info while start time is not equal with earliest time.
                                Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                // A row starting after EARLIEST_DATE gets a leading placeholder
                                // reaching back to it, so all rows begin at the same instant.
                                if (itemTopics.get(0).m_dateTopicStart != null) {
                                    if (itemTopics.get(0).m_dateTopicStart.after(earliestDate)) {
                                        ItemTopic topic = new ItemTopic();
                                        topic.m_sTitle = "Program information not available";
                                        topic.m_dateTopicStart = new Date(earliestDate.getTime());
                                        topic.m_dateTopicEnd = new Date(itemTopics.get(0).m_dateTopicStart.getTime());
                                        topic.m_sChannelNumber = channelItem.m_sTvNum;
                                        itemTopics.add(0, topic);
                                    }
                                }

                                //Set topic info while end time is not equal with latest time.
                                Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                // A row ending before LATEST_DATE gets a trailing placeholder up
                                // to it, giving every row the same right edge.
                                if (itemTopics.get(0).m_dateTopicEnd != null) {
                                    if (itemTopics.get(itemTopics.size() - 1).m_dateTopicEnd.before(latestDate)) {
                                        ItemTopic topic = new ItemTopic();
                                        topic.m_sTitle = "Program information not available";
                                        topic.m_dateTopicStart = new Date(itemTopics.get(itemTopics.size() - 1).m_dateTopicEnd.getTime());
                                        topic.m_dateTopicEnd = new Date(latestDate.getTime());
                                        topic.m_sChannelNumber = channelItem.m_sTvNum;
                                        itemTopics.add(topic);
                                    }
                                }
                            }
                        }
                        // Channels are ordered by number via ChannelComparator before the guide is
                        // built.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        // updateEpg must run on the main thread since it touches views.
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    } catch (JSONException e) {
                        // A JSON error stops the worker and only hides the loading layout;
                        // updateEpg is not called.
                        runOnUiThread(() -> llLoadingLayout.setVisibility(View.GONE));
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

    private void calculateCountForCategory() {

        // Counts channels per category id across EPGDATA, applying the same is_all_channels rule
        // as the filters so menu counts match what each category will show.
        HashMap<String, Integer> topicCountInCategory = new HashMap<>();

        for (ChannelItem ci : AppConstants.EPGDATA) {
            // The first channel seen for a category starts its counter at zero, so a category can
            // end up with 0 when none of its channels passes the rule.
            if (topicCountInCategory.get(ci.m_sCategory_ID) == null) {
                topicCountInCategory.put(ci.m_sCategory_ID, 0);
            }
            // Counting all channels when is_all_channels is on (default); otherwise only those
            // with more than one topic.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                topicCountInCategory.put(ci.m_sCategory_ID, topicCountInCategory.get(ci.m_sCategory_ID) + 1);
            } else {
                if (ci.m_arrItemTopic.size() > 1) {
                    topicCountInCategory.put(ci.m_sCategory_ID, topicCountInCategory.get(ci.m_sCategory_ID) + 1);
                }
            }
        }

        // The categories' counts are then set: All Channels gets the total, Favorites counts
        // channels whose number is a favourite, and server categories take the tally from the map.
        for (CategoryItem ci : AppConstants.CHANNEL_CATEGORY_LIST) {
            // All Channels counts every channel, or only those with more than one topic when
            // is_all_channels is off.
            if (ci.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    ci.channelCount = AppConstants.EPGDATA.size();
                } else {
                    ci.channelCount = 0;
                    for (ChannelItem chennelItem : AppConstants.EPGDATA) {
                        if (chennelItem.m_arrItemTopic.size() > 1) {
                            ci.channelCount++;
                        }
                    }
                }
            } else if (ci.category_id.equalsIgnoreCase("-1")) {
                // Favorites counts by number membership, with the topic rule added when
                // is_all_channels is off.
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    ci.channelCount = 0;
                    for (ChannelItem chennelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(chennelItem.m_sTvNum))
                            ci.channelCount++;
                    }
                } else {
                    ci.channelCount = 0;
                    for (ChannelItem chennelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(chennelItem.m_sTvNum) && chennelItem.m_arrItemTopic.size() > 1)
                            ci.channelCount++;
                    }
                }
            } else {
                // A category with no channels in EPGDATA keeps whatever count it already had.
                if (topicCountInCategory.get(ci.category_id) != null) {
                    //Calculate channel count for this category.
                    ci.channelCount = topicCountInCategory.get(ci.category_id);
                }
            }
        }
    }

    private void updateEpg() {

        // Refreshes the menu for the newly loaded category list before the guide is rebuilt.
        liveMenuAdapter.notifyDataSetChanged();
        AppConstants.EPG_FILTERED_DATA.clear();

        // Starting view equals the All Channels filter: every channel, or those with more than one
        // topic when is_all_channels is off.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        } else {
            for (ChannelItem ci : AppConstants.EPGDATA) {
                if (ci.m_arrItemTopic.size() > 1) {
                    AppConstants.EPG_FILTERED_DATA.add(ci);
                }
            }
        }

        // buildLive reshapes the rows and moves EARLIEST_DATE before the guide reads its time
        // range; counts follow from the full EPGDATA.
        buildLive();
        calculateCountForCategory();
        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        epgView.setEPGData(AppConstants.EPG_FILTERED_DATA);
        epgView.recalculateAndRedraw(true);
        // The video frame becomes visible, and able to take key input, only once guide data
        // exists.
        mVideoSurfaceFrame.setVisibility(View.VISIBLE);

        // Initial focus goes to the categories strip.
        llCategories.requestFocus();

        // Opened from a reminder: the extra's channel number is selected and played through
        // goToChannel.
        if (getIntent().getStringExtra("reminder_channel_number") != null
                && !getIntent().getStringExtra("reminder_channel_number").isEmpty()) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }
    }

    /**
     * Orders channels by number: empty numbers first, then numeric order, so 9 comes before 10
     * rather than after it as in string order.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {

        @Override
        public int compare(ChannelItem c1, ChannelItem c2) {

            // Two empty numbers compare equal; an empty one sorts before a non-empty one.
            if (c1.m_sTvNum.isEmpty()) {
                return c2.m_sTvNum.isEmpty() ? 0 : -1;
            }

            if (c2.m_sTvNum.isEmpty()) {
                return 1;
            }

            // Non-empty numbers must parse as int; parseInt throws NumberFormatException
            // otherwise, which ends the worker's sort.
            return Integer.compare(Integer.parseInt(c1.m_sTvNum), Integer.parseInt(c2.m_sTvNum));
        }
    }

    /**
     * Orders topics by start time; every topic compared must have a non-null start, which holds
     * for guide topics kept by getAllEpgData.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {

        @Override
        public int compare(ItemTopic t1, ItemTopic t2) {
            return Long.compare(t1.m_dateTopicStart.getTime(), t2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Rebuilds every filtered row as a copy starting at the programme airing now, then aligns all
     * rows to a common left edge 30 minutes in the past, which becomes the new EARLIEST_DATE.
     */
    private void buildLive() {
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            // 30 * 60 * 1000 = 1,800,000 ms; at 20:00 the guide's left edge becomes 19:30.
            Date earliestDate = new Date(System.currentTimeMillis() - 30 * 60 * 1000);
            ArrayChannelItem resultArray = new ArrayChannelItem();
            for (ChannelItem ci : AppConstants.EPG_FILTERED_DATA) {
                // Works on copies of the channel and of each topic so the rows in EPGDATA keep
                // their full history.
                ChannelItem channelItem = new ChannelItem(ci);
                int topicIndex = channelItem.getCurrentTopicIndex();
                channelItem.m_arrItemTopic.clear();
                // Topics before the current one are dropped; when the current topic is the last
                // one, the whole list is kept.
                if (topicIndex < ci.m_arrItemTopic.size() - 1) {
                    for (int i = topicIndex; i < ci.m_arrItemTopic.size(); i++) {
                        channelItem.m_arrItemTopic.add(new ItemTopic(ci.m_arrItemTopic.get(i)));
                    }
                } else {
                    for (int i = 0; i < ci.m_arrItemTopic.size(); i++) {
                        channelItem.m_arrItemTopic.add(new ItemTopic(ci.m_arrItemTopic.get(i)));
                    }
                }
                resultArray.add(channelItem);
            }

            // The filtered list is refilled from the copies once the loop is done.
            AppConstants.EPG_FILTERED_DATA.clear();

            // EARLIEST_DATE is moved to the new left edge, overwriting the value widened while
            // parsing.
            AppConstants.EARLIEST_DATE.setTime(earliestDate.getTime());
            for (ChannelItem item : resultArray) {
                ArrayItemTopic itemTopic = item.m_arrItemTopic;
                // Undated placeholders are left alone; a dated first topic is padded or clipped to
                // the new edge.
                if (itemTopic.get(0).m_dateTopicStart != null) {
                    if (itemTopic.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                        ItemTopic topic = new ItemTopic();
                        topic.m_sTitle = "Program information not available";
                        topic.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                        topic.m_dateTopicEnd = new Date(itemTopic.get(0).m_dateTopicStart.getTime());
                        topic.m_sChannelNumber = item.m_sTvNum;
                        itemTopic.add(0, topic);
                    } else if (itemTopic.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                        itemTopic.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                    }
                }
            }
            // The copies replace the original rows that EPGView had been drawing.
            AppConstants.EPG_FILTERED_DATA.addAll(resultArray);
        }
    }

    /**
     * Handles digit, delete and D-pad channel entry; each path resets the 2 s timer that
     * selectChannelRunnable uses to play the result.
     */
    private void selectChannelByNumber(int keyCode) {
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

                // Each digit starts a fresh lookup for the longer number.
                selectedChannelItem = null;

                selectChannelHandler.removeCallbacks(selectChannelRunnable);

                // keyCode - KEYCODE_0 yields the digit because digit key codes are consecutive;
                // typing 1 then 2 builds "12".
                selectedChannelNumber += (keyCode - KeyEvent.KEYCODE_0);

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                // Finds the first channel with this exact number whose category is in the list;
                // index 0 (All Channels) doubles as not found, so scanning continues past a match
                // there.
                int categoryIndex = 0;
                for (ChannelItem channel : AppConstants.EPGDATA) {
                    if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channel.m_sCategory_ID)) {
                                categoryIndex = i;
                                selectedChannelItem = channel;
                                break;
                            }
                        }
                        if (categoryIndex != 0)
                            break;
                    }
                }

                // A match switches the menu and guide to the channel's category and moves the
                // guide cursor to the channel; a number that matches nothing hides the bottom bar.
                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(categoryIndex);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(categoryIndex);
                    boolean visible = false;
                    for (int i = 0; i < AppConstants.EPG_FILTERED_DATA.size(); i++) {
                        if (AppConstants.EPG_FILTERED_DATA.get(i).m_sTvNum.equals(selectedChannelNumber)) {
                            visible = true;
                            if (epgView != null) {
                                epgView.setCurrentChannel(i);
                            }
                            break;
                        }
                    }
                    // The bar opens either way; showSelectedTopicInfo runs only when the number is
                    // absent from the filtered rows.
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    if (!visible) {
                        showSelectedTopicInfo(selectedChannelItem);
                    }
                } else {
                    llDetailsBottom.setVisibility(View.GONE);
                }

                // The typed number stays on screen until selectChannelRunnable clears it.
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:

                // Delete cancels the pending play before trimming.
                selectChannelHandler.removeCallbacks(selectChannelRunnable);

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                // Removes the last digit; when nothing remains, entry ends with no play pending.
                if (selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else {
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }

                // The remaining digits are looked up exactly as for a new digit.
                selectedChannelItem = null;

                categoryIndex = 0;

                for (ChannelItem channel : AppConstants.EPGDATA) {
                    if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channel.m_sCategory_ID)) {
                                selectedChannelItem = channel;
                                categoryIndex = i;
                                break;
                            }
                        }
                        if (categoryIndex != 0)
                            break;
                    }
                }

                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(categoryIndex);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(categoryIndex);
                    boolean visible = false;
                    for (int i = 0; i < AppConstants.EPG_FILTERED_DATA.size(); i++) {
                        if (AppConstants.EPG_FILTERED_DATA.get(i).m_sTvNum.equals(selectedChannelNumber)) {
                            visible = true;
                            if (epgView != null) {
                                epgView.setCurrentChannel(i);
                            }
                            break;
                        }
                    }
                    llDetailsBottom.setVisibility(View.VISIBLE);
                    if (!visible) {
                        showSelectedTopicInfo(selectedChannelItem);
                    }
                } else {
                    llDetailsBottom.setVisibility(View.GONE);
                }

                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            // Down moves the guide cursor one row and queues that channel to play in 2 s; on the
            // last row nothing happens and any pending play stays cancelled.
            case KeyEvent.KEYCODE_DPAD_DOWN:

                selectedChannelItem = null;

                selectChannelHandler.removeCallbacks(selectChannelRunnable);

                // Bounded by the filtered list so the next index stays valid.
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
            // Up is the mirror of down: no step above the first row.
            case KeyEvent.KEYCODE_DPAD_UP:

                selectedChannelItem = null;

                selectChannelHandler.removeCallbacks(selectChannelRunnable);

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
        }
    }

    /**
     * Lets other code return focus to the categories strip.
     */
    public void setFocusOnCategory() {
        if (llCategories != null)
            llCategories.requestFocus();
    }

    /**
     * Builds or reuses the player chosen by is_exo_player and starts streamUrl. ExoPlayer is
     * created once and re-prepared per stream, the Ijk view is re-pointed at the path, and VLC
     * gets a new LibVLC instance and player each time.
     */
    private void initializePlayer() {
        // Callers set streamUrl before calling; the log call expects a non-null value.
        Log.e("Stream URL : ", streamUrl);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {

                // Buffer sizes in ms: at least 60 s and at most 90 s buffered, playback starts
                // after 2.5 s and resumes after a rebuffer once 5 s are loaded.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(60000,
                        90000, 2500, 5000).build();
                player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)
                ).setLoadControl(loadControl).build();

                // The track selector is told to pick the lowest bitrate available.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setForceLowestBitrate(true).build());

                // A new listener per player instance; its cached state starts empty each time.
                player.addListener(new LiveRetroActivity.PlayerEventListener());
                playerView.setPlayer(player);
                playerView.hideController();
                playerView.setControllerShowTimeoutMs(1000);
                // shouldAutoPlay carries the play flag across release and rebuild.
                player.setPlayWhenReady(shouldAutoPlay);

                // Captions: white text, no background or window, no edge, size from
                // preferred_font_size in sp (default 12).
                SubtitleView subtitleView = playerView.getSubtitleView();
                if (subtitleView != null) {
                    int preferredFontSize = Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, preferredFontSize);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }

            // The media source type follows the URL: a .m3u8 suffix selects HLS, anything else the
            // progressive loader; the URI passes through Utils.makeAvaiableUrl first.
            if (streamUrl != null && !streamUrl.isEmpty()) {
                final MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(Utils.makeAvaiableUrl(streamUrl))).build();
                BaseMediaSource mediaSource;
                if (streamUrl.endsWith(".m3u8")) {
                    mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                } else {
                    mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                }
                // Seeks only when a start window was saved; reconnects unset it so the live
                // default is used.
                boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
                if (haveStartPosition) {
                    player.seekTo(currentWindow, playbackPosition);
                }
                // Both flags false keep the position and state set just above instead of resetting
                // them during prepare.
                player.prepare(mediaSource, false, false);
            }
        } else {
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 0) {
                mVideoView.setVisibility(View.VISIBLE);
                // Listeners are set on every call: an error hides the loading layout and retries
                // in 5 s, being prepared hides it.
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

                // The native Ijk libraries are loaded before the first playback.
                IjkMediaPlayer.loadLibrariesOnce(null);

                // Starting shows the loading layout until the prepared listener hides it.
                if (streamUrl != null) {

                    mVideoView.setVideoPath(streamUrl);
                    mVideoView.start();
                    tvLoading.setVisibility(View.GONE);
                    llLoadingLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // VLC: a new library instance is created for every call, configured with caching
                // and frame-dropping options and the caption font size.
                mVideoSurface.setVisibility(View.VISIBLE);
                final ArrayList<String> args = new ArrayList<>();
                int preferredFontSize = Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "preferred_font_size", String.valueOf(12)));

                // The preferred size in sp is turned into pixels; 12 sp with a combined scale of
                // 2.0 gives 24.
                int fontSize_sp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, preferredFontSize, this.getResources().getDisplayMetrics());
                // Options: verbose log, 5 s network and 2 s live caching, late-frame dropping,
                // frame skipping, HTTP reconnect, network clock sync, a hardware decoder option
                // and the caption font size.
                args.add("-vvv");
                args.add("--network-caching=5000");
                args.add("--live-caching=2000");
                args.add("--drop-late-frames");
                args.add("--skip-frames");
                args.add("--http-reconnect");
                args.add("--network-synchronisation");
                args.add("--avcodec-hw=dxva2");
                args.add(String.format("--freetype-fontsize=%d", fontSize_sp));
                // Any previous VLC player is released first, together with its library instance,
                // before the new one replaces it.
                if (mMediaPlayer != null) releasePlayer();
                mLibVLC = new LibVLC(this, args);
                // The configured user agent is used for both name and HTTP agent when set;
                // otherwise a generated agent fills the HTTP field.
                if (Utils.securityInfo.userAgent != null && !Utils.securityInfo.userAgent.isEmpty()) {
                    mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
                } else {
                    mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Util.getUserAgent(this, "mediaPlayerSample"));
                }
                mMediaPlayer = new MediaPlayer(mLibVLC);
                // The output is bound to the surface view and callbacks to this activity, which
                // implements the VLC output interfaces.
                IVLCVout vout = mMediaPlayer.getVLCVout();
                vout.setVideoView(mVideoSurface);
                vout.attachViews(this);

                mMediaPlayer.getVLCVout().addCallback(this);
                mMediaPlayer.setEventListener(this);

                // Media options ask for fill-screen output and 2 s network and live caching for
                // this stream.
                Media m = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
                m.addOption(":fill-screen");
                m.addOption(":network-caching=2000");
                m.addOption(":live-caching=2000");
                mMediaPlayer.setMedia(m);
                // setMedia keeps its own reference, so the local handle is released right away.
                m.release();

                // On any change to rlVideo's bounds the surface update is reposted; removing the
                // pending one first collapses a burst of layout passes into a single update.
                if (mOnLayoutChangeListener == null) {
                    mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    };
                }
                // Attached on every call; releasePlayer detaches it.
                rlVideo.addOnLayoutChangeListener(mOnLayoutChangeListener);
                int width = rlVideo.getWidth();
                int height = rlVideo.getHeight();
                // Aspect ratio set from the container size, for example 1920:1080; it is 0:0 if
                // rlVideo has not been laid out yet, and updateVideoSurfaces corrects it later.
                mMediaPlayer.setAspectRatio(width + ":" + height);
                mMediaPlayer.play();
            }
        }
    }

    /**
     * Tears down the active player and cancels its timers; callers follow with initializePlayer to
     * switch streams.
     */
    private void releasePlayer() {

        // Cancelled first so a reconnect queued by an error does not rebuild the player just
        // released.
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                // Position and play flag are saved before release so a later rebuild resumes as it
                // was.
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
            }
        } else {
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveRetroActivity.this, "is_exo_player", "1")) == 0) {
                // Ijk: playback stopped and the player released; the view itself stays for the
                // next initializePlayer.
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            } else {
                updateStartPosition();

                // VLC: the layout listener and pending surface and position checks are removed
                // before the player goes away, so none of them runs on a released player.
                if (mOnLayoutChangeListener != null) {
                    rlVideo.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                    mOnLayoutChangeListener = null;
                }

                mHandler.removeCallbacks(mRunnable);
                mHandler.removeCallbacks(positionCheckRunnable);

                // Views are detached and the callback removed before stop and release; the library
                // instance is released with its player.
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
    }

    /**
     * Computes a fit-inside scale for the VLC video: the track's size is swapped for rotated
     * orientations and its width corrected by the sample aspect ratio, then the scale fills one
     * side of the display without exceeding the other.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null)
            return;

        // Orientations LeftBottom and RightTop are quarter turns, so width and height trade
        // places.
        final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;

        int videoWidth = vtrack.width;
        int videoHeight = vtrack.height;

        if (videoSwapped) {
            int swap = videoWidth;
            videoWidth = videoHeight;
            videoHeight = swap;
        }
        // Non-square pixels: 720 wide with SAR 16:15 becomes 720 * 16 / 15 = 768 in integer
        // arithmetic.
        if (vtrack.sarNum != vtrack.sarDen) {
            videoWidth = videoWidth * vtrack.sarNum / vtrack.sarDen;
        }

        float dw = displayW, dh = displayH;
        final float dar = dw / dh;
        float scale;
        float vw;
        float vh;

        vw = videoWidth;
        vh = videoHeight;
        // For a 1920x1080 display (ratio 1.78) and 768x576 video (1.33), the first branch gives
        // 1920 / 768 = 2.5, but 2.5 * 576 = 1440 exceeds 1080, so the scale becomes 1080 / 576 =
        // 1.875.
        if (dar >= vw / vh) {
            /* horizontal */
            scale = dw / vw;
            if (scale * vh > dh) {
                scale = dh / vh;
            }
        } else {
            /* vertical */
            scale = dh / vh;
            if (scale * vw > dw) {
                scale = dw / vw;
            }
        }

        // A zero-sized track would give an infinite or NaN scale, so it is skipped.
        if (videoWidth != 0 && videoHeight != 0)
            mMediaPlayer.setScale(scale);
        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
    }

    /**
     * Resizes VLC's output window to rlVideo and recomputes scale and aspect ratio; it expects a
     * VLC player to exist.
     */
    private void updateVideoSurfaces() {

        final int sw = rlVideo.getWidth();
        final int sh = rlVideo.getHeight();

        // Before layout either side can be zero; the update then waits for the next layout change.
        if (sw * sh == 0) {
            return;
        }
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
        changeMediaPlayerLayout(sw, sh);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    /**
     * VLC reports a new video layout; the surface is re-fitted with rlVideo's size instead of the
     * values passed in.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateVideoSurfaces();
    }

    /**
     * Only buffering, errors, time and position changes update the UI; other VLC events are
     * ignored.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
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
        }
    }


    private void onBuffering() {
        tvLoading.setVisibility(View.GONE);
        llLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Errors hide the loading layout and show a toast; unlike the other players, no reconnect is
     * scheduled here.
     */
    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each position event hides the loading layout; while getTime still reads 0 the check is
     * re-posted, so a steady stream of such events keeps pushing it back, and only 2 s after the
     * last one is the stall handled.
     */
    private void onPositionChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
        long time = 0;
        if (mMediaPlayer.getTime() == time) {
            // Checked again 2 seconds later on the handler, so the main thread does not sleep.
            mHandler.removeCallbacks(positionCheckRunnable);
            mHandler.postDelayed(positionCheckRunnable, 2000);
        }
    }

    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Expects an ExoPlayer to exist; callers use it only on the ExoPlayer path.
     */
    public TrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    /**
     * Selects a channel by its full number at once (used for reminders): same lookup and category
     * switch as typed digits, then the bottom bar, and playback after the usual 2 s delay.
     */
    public void goToChannel(String channelNumber) {

        selectedChannelItem = null;

        selectChannelHandler.removeCallbacks(selectChannelRunnable);

        // A whole number replaces any digits typed earlier.
        selectedChannelNumber = channelNumber;

        if (selectedChannelNumber.isEmpty()) {
            return;
        }

        // Index 0 doubles as not found, as in selectChannelByNumber.
        int categoryIndex = 0;

        for (ChannelItem channel : AppConstants.EPGDATA) {
            if (channel.m_sTvNum.equals(selectedChannelNumber)) {
                for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                    if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channel.m_sCategory_ID)) {
                        categoryIndex = i;
                        selectedChannelItem = channel;
                        break;
                    }
                }
                if (categoryIndex != 0)
                    break;
            }
        }

        if (selectedChannelItem != null) {
            liveMenuAdapter.setActiveMenuIndex(categoryIndex);
            liveMenuAdapter.notifyDataSetChanged();
            filterChannel(categoryIndex);

            // Moves the guide cursor to the channel when it is present in the filtered rows.
            for (int i = 0; i < AppConstants.EPG_FILTERED_DATA.size(); i++) {
                if (AppConstants.EPG_FILTERED_DATA.get(i).m_sTvNum.equals(selectedChannelNumber)) {
                    if (epgView != null) {
                        epgView.setCurrentChannel(i);
                    }
                    break;
                }
            }

            if (selectedChannelItem != null) {
                showSelectedTopicInfo(selectedChannelItem);
            }

            // The bottom bar opens only when the guide is hidden; its content is filled either
            // way.
            if (llHeader.getVisibility() != View.VISIBLE)
                llDetailsBottom.setVisibility(View.VISIBLE);
        } else {
            llDetailsBottom.setVisibility(View.GONE);
        }

        tvSelectedChannelNumber.setText(selectedChannelNumber);
        // Playback still goes through selectChannelRunnable, with its parental check.
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds a table of player, media, track and network details for the active player and shows
     * it in a dialog with a Close button.
     */
    public void showMediaInfo() {

        TableLayoutBinder builder = new TableLayoutBinder(this);

        // ExoPlayer reports resolution from the current video format; length shows --:-- as a
        // fixed text.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {

            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, player.getVideoFormat() == null ? getString(R.string.N_A) : player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            builder.appendRow2(R.string.mi_length, "--:--");

            // Each track group is described by its first format; audio and video groups get the
            // same rows, labelled by group index.
            TrackGroupArray trackGroups = player.getCurrentTrackGroups();

            for (int i = 0; i < trackGroups.length; i++) {
                if (trackGroups.get(i) != null && trackGroups.get(i).length > 0) {
                    if (trackGroups.get(i).getFormat(0).sampleMimeType != null) {

                        if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                            builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                            builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                            builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                            builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                            builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                            builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                            builder.appendRow2(R.string.mi_bit_rate, trackGroups.get(i).getFormat(0).bitrate + "kb/s");
                        }

                        if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).startsWith("video")) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                            builder.appendRow2(R.string.mi_type, trackGroups.get(i).getFormat(0).sampleMimeType);
                            builder.appendRow2(R.string.mi_language, trackGroups.get(i).getFormat(0).language);
                            builder.appendRow2(R.string.mi_codec, trackGroups.get(i).getFormat(0).codecs);
                            builder.appendRow2(R.string.mi_profile_level, trackGroups.get(i).getFormat(0).containerMimeType);
                            builder.appendRow2(R.string.mi_sample_rate, trackGroups.get(i).getFormat(0).sampleRate + "Hz");
                            builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroups.get(i).getFormat(0).channelCount));
                            builder.appendRow2(R.string.mi_bit_rate, trackGroups.get(i).getFormat(0).bitrate + "kb/s");
                        }
                    }
                }
            }
        } else {

            if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {

                // Ijk provides player name, resolution and duration strings itself.
                builder.appendSection(R.string.mi_player);
                builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
                builder.appendSection(R.string.mi_media);
                builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
                builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

                ITrackInfo[] trackInfo = mVideoView.getTrackInfo();
                if (trackInfo != null) {
                    // Sections are numbered by position in the track array.
                    int index = -1;
                    for (ITrackInfo ti : trackInfo) {
                        index++;

                        int type = ti.getTrackType();
                        // Labels are chosen by position (1 video, 2 audio, 4 subtitle) while the
                        // rows below use each track's reported type.
                        if (index == 1) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                        } else if (index == 2) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                        } else if (index == 4) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                        } else {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                        }

                        builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(type));
                        builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(ti.getLanguage()));

                        IMediaFormat format = ti.getFormat();
                        // Codec details are added only for Ijk formats of video or audio tracks.
                        if (format instanceof IjkMediaFormat) {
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
            } else {
                // VLC: resolution from the current video track, length as the raw number from
                // getLength, then one section per known track type.
                builder.appendSection(R.string.mi_player);
                builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
                builder.appendSection(R.string.mi_media);
                builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
                builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));
                // Tracks of unknown type are skipped; any type other than audio or video is listed
                // as subtitle.
                for (int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++) {
                    if (mMediaPlayer.getMedia().getTrack(i).type != IMedia.Track.Type.Unknown) {
                        if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Audio) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));

                            IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) mMediaPlayer.getMedia().getTrack(i);

                            if (audioTrack != null) {
                                builder.appendRow2(R.string.mi_type, audioTrack.codec != null ? audioTrack.codec : "");
                                builder.appendRow2(R.string.mi_language, audioTrack.language != null ? audioTrack.language : "");
                                builder.appendRow2(R.string.mi_codec, audioTrack.codec);
                                builder.appendRow2(R.string.mi_profile_level, audioTrack.level + "");
                                builder.appendRow2(R.string.mi_bit_rate, audioTrack.bitrate + "");
                            }
                        } else if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Video) {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));

                            IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) mMediaPlayer.getMedia().getTrack(i);

                            if (videoTrack != null) {
                                builder.appendRow2(R.string.mi_type, videoTrack.codec != null ? videoTrack.codec : "");
                                builder.appendRow2(R.string.mi_language, videoTrack.language != null ? videoTrack.language : "");
                                builder.appendRow2(R.string.mi_codec, videoTrack.codec);
                                builder.appendRow2(R.string.mi_profile_level, videoTrack.level + "");
                                builder.appendRow2(R.string.mi_resolution, videoTrack.width + " * " + videoTrack.height);
                                builder.appendRow2(R.string.mi_frame_rate, videoTrack.frameRateNum + "");
                                builder.appendRow2(R.string.mi_bit_rate, videoTrack.bitrate + "");
                            }
                        } else {
                            builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));

                            IMedia.Track track = mMediaPlayer.getMedia().getTrack(i);

                            if (track != null) {
                                builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                                builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                            }
                        }
                    }
                }
            }
        }

        // Network Status
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Network section appears only when an active network is reported: type, detailed state
        // and extra info.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            Log.e("netInfo", netInfo.toString());

            builder.appendSection(R.string.network_information);
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());

            // On Wi-Fi the IP comes from the Wi-Fi connection info, formatted as a dotted address.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                builder.appendRow2(R.string.network_ip, ip);
            } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ip = getLocalIpAddress();
                if (ip != null) {
                    builder.appendRow2(R.string.network_ip, ip);
                }
            }

            // Above API 23 the estimated downstream bandwidth of the active network is added, in
            // kb/s.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                int downMbps = cm.getNetworkCapabilities(cm.getActiveNetwork()).getLinkDownstreamBandwidthKbps();
                builder.appendRow2(R.string.network_speed, downMbps + " kb/s");
            }
        }

        // The collected rows become an alert dialog titled with the media and network status
        // string.
        AlertDialog.Builder adBuilder = builder.buildAlertDialogBuilder();
        adBuilder.setTitle(R.string.media_network_status);
        adBuilder.setNegativeButton(R.string.close, null);
        adBuilder.show();
    }

    /**
     * Returns the host address of the first non-loopback address found by walking all interfaces
     * in enumeration order, which may be an IPv6 address.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    // Loopback addresses are skipped so the device's own interface address is
                    // reported.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }
        // null when no non-loopback address exists or enumeration throws; the caller then adds no
        // IP row.
        return null;
    }
}
