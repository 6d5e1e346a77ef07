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
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Base64;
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
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.velnotix.systems.adapter.ChannelMenuListAdapter;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.http.AppController;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.ijkmedia.TableLayoutBinder;
import com.velnotix.systems.model.ArrayItemTopic;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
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
 * The activity registers itself with LibVLC as video-output callback, new-layout listener and
 * player event listener, so these overrides fire only while the VLC engine is in use. Most state
 * lives in fields shared by the Runnables and listeners below, which run on the main thread except
 * for the parsing workers.
 */
public class LiveDigitalActivity extends BaseActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

    // *************************  PROTECTED VARIABLES
    protected BandwidthMeter bandwidthMeter;
    /**
     * Built in onCreate only when the ExoPlayer engine is chosen. initializePlayer wraps it in an
     * HLS or progressive source factory for each stream, so the user agent and bandwidth listener
     * it carries apply to every request the player makes.
     */
    protected DataSource.Factory mediaDataSourceFactory;
    /**
     * Created lazily by initializePlayer and set back to null by releasePlayer; many key, click
     * and back handlers treat a null player as not playing.
     */
    protected ExoPlayer player;
    /**
     * Passed to setPlayWhenReady when a player is built. releasePlayer copies the old player's
     * play-when-ready flag into it, so a player recreated after onStop or a channel change resumes
     * or stays paused as the last one did.
     */
    protected boolean shouldAutoPlay;
    protected PlayerView playerView;
    /**
     * Bundle keys for the ExoPlayer resume state written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    protected Timeline.Window window;
    /**
     * Resume state copied from the player by updateStartPosition. initializePlayer seeks to
     * currentWindow and playbackPosition unless currentWindow holds the -1 sentinel set by
     * reconnectRunnable.
     */
    protected boolean playWhenReady;
    protected int currentWindow;
    protected long playbackPosition;
    /**
     * Posted 5 s after an ExoPlayer error, end or pause and after an IjkVideoView error.
     * releasePlayer removes any pending reconnect, so a manual channel change is not followed by a
     * stale restart.
     */
    protected Handler reconnectHandler = new Handler();
    /**
     * Restarts the current streamUrl without seeking to a saved position, because the -1 sentinel
     * makes initializePlayer skip its seekTo call.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // initialize player from first
            currentWindow = -1;
            // Only currentWindow is tested for -1; the position is reset alongside it so no stale
            // offset survives into a later save.
            playbackPosition = -1;
            // Play Content
            initializePlayer();
        }
    };
    //***************************  PRIVATE VARIABLES
    private AlertDialog dialog;
    /**
     * The category list lives in this layout's END drawer. Back closes it first, and the drawer
     * callbacks move focus between the two lists.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout llContent;
    private LinearLayout llProgressBar;
    private LinearLayout llSideBar;

    private TextView tvCurrentTime;
    /**
     * Shows the digits typed so far, or the number of the row reached with up/down, until
     * selectChannelRunnable clears it.
     */
    private TextView tvSelectedChannelNumber;
    /**
     * Digit buffer built by selectChannelByNumber; empty means no number entry is pending, which
     * makes selectChannelRunnable return at once.
     */
    private String selectedChannelNumber = "";
    /**
     * Channel waiting to be tuned when selectChannelRunnable fires. Every key press sets it back
     * to null before looking up again, so only the last match survives.
     */
    private ChannelItem selectedChannelItem;
    /**
     * Debounce for channel entry: each key press removes the pending run and reposts it 2 s later,
     * so the channel is tuned 2 s after the last key.
     */
    private Handler selectChannelHandler = new Handler();
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // Delete can empty the buffer; then nothing is tuned and the detail-panel timer is not
            // restarted.
            if (selectedChannelNumber.isEmpty()) {
                return;
            }
            if (selectedChannelItem != null) {
                // Channels in a LIVE_PARENTAL category need the parental password unless that same
                // category was unlocked earlier.
                if (AppConstants.LIVE_PARENTAL.values.contains(selectedChannelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        // The stream URL is built by Utils.makeStreamURL from the channel's stream
                        // id and compared with the loaded one below.
                        String currentStreamURL = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannelItem.m_sStreamID);
                        // No stream has been loaded yet, so there is nothing to release before
                        // starting.
                        if (streamUrl == null) {
                            currentChannelItem = selectedChannelItem;
                            streamUrl = currentStreamURL;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                            currentChannelItem = selectedChannelItem;
                            streamUrl = currentStreamURL;
                            releasePlayer();
                            initializePlayer();
                        }
                        // Cleared once handled, so the pending target is consumed exactly once.
                        selectedChannelItem = null;
                    } else {
                        // Reuses the parental-password layout as a one-field prompt: the confirm
                        // field is hidden and both header and button read confirm_password.
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = layoutInflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog pinProtectDialog = new Dialog(LiveDigitalActivity.this, R.style.Theme_CustomDialog);
                        pinProtectDialog.setContentView(layout);
                        TextView tvTitle = layout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = layout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = layout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView tvBtnOK = layout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvTitle.setText(getString(R.string.confirm_password));
                        tvBtnOK.setText(getString(R.string.confirm_password));

                        // The click handler reads selectedChannelItem, which stays set while the
                        // dialog is open and is cleared only by the dismiss listener below.
                        tvBtnOK.setOnClickListener(v -> {
                            // verify password
                            String parentalPassword = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "parental_password", "");
                            // The entry must equal the stored parental_password preference
                            // exactly; a mismatch shows a toast and keeps the dialog open for
                            // another try.
                            if (!edtPassword.getText().toString().equals(parentalPassword)) {
                                Toast.makeText(LiveDigitalActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // Unlocking is per category: later channels of this category play
                                // without asking until a channel outside LIVE_PARENTAL is tuned,
                                // which resets this field to null.
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;

                                String currentStreamURL = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannelItem.m_sStreamID);
                                // In the ExoPlayer engine the test is whether a player exists, so
                                // after releasePlayer has nulled it the stream is rebuilt even
                                // when the URL is unchanged; the other engines compare streamUrl
                                // instead.
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                                    if (player == null) {
                                        currentChannelItem = selectedChannelItem;
                                        streamUrl = currentStreamURL;
                                        initializePlayer();
                                    } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                                        currentChannelItem = selectedChannelItem;
                                        streamUrl = currentStreamURL;
                                        releasePlayer();
                                        initializePlayer();
                                    }
                                } else if (streamUrl == null) {
                                    currentChannelItem = selectedChannelItem;
                                    streamUrl = currentStreamURL;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                                    currentChannelItem = selectedChannelItem;
                                    streamUrl = currentStreamURL;
                                    releasePlayer();
                                    initializePlayer();
                                }
                                // Dismissing fires the listener below, which clears
                                // selectedChannelItem only after the tune above has used it.
                                pinProtectDialog.dismiss();
                            }
                        });
                        // Covers cancel and back as well as success, so an abandoned prompt leaves
                        // no pending channel behind.
                        pinProtectDialog.setOnDismissListener(dialog -> selectedChannelItem = null);
                        pinProtectDialog.show();
                    }
                } else {
                    // Tuning any channel outside LIVE_PARENTAL re-locks the unlocked category, so
                    // returning to it asks for the password again.
                    padUnlockedCategory = null;
                    String currentStreamURL = Utils.makeStreamURL(LiveDigitalActivity.this, selectedChannelItem.m_sStreamID);
                    if (streamUrl == null) {
                        currentChannelItem = selectedChannelItem;
                        streamUrl = currentStreamURL;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                        currentChannelItem = selectedChannelItem;
                        streamUrl = currentStreamURL;
                        releasePlayer();
                        initializePlayer();
                    }
                    selectedChannelItem = null;
                }
            }
            // Runs for matched and unmatched numbers alike, ending the entry and clearing the
            // on-screen digits.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // A detail panel opened by number entry or up/down hides itself 5 s after the tune
            // unless the user keeps navigating.
            if (llDetails.getVisibility() == View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000);
            }
        }
    };

    /**
     * Bottom panel with the selected channel's logo, number, name and topic. It is shown with the
     * guide, or alone by the left, up/down and number keys.
     */
    private LinearLayout llDetails;
    private Handler detailHandler = new Handler();
    /**
     * Hides the detail panel and the caption and audio buttons, then returns focus to
     * mVideoSurfaceFrame so D-pad keys reach the key listener set in setEventListener.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llDetails.setVisibility(View.GONE);
            if (btnCloseCaption != null) {
                btnCloseCaption.setVisibility(View.GONE);
            }
            if (btnAudioTrack != null) {
                btnAudioTrack.setVisibility(View.GONE);
            }
            mVideoSurfaceFrame.requestFocus();
        }
    };
    /**
     * Rows come from AppConstants.EPG_FILTERED_DATA through liveMenuAdapter; its visibility is the
     * test many handlers use to tell whether the guide is open.
     */
    private ListView lvChannelList;

    /**
     * Loading spinner shown during network fetches and buffering; onBackPressed treats it being
     * visible as still loading.
     */
    private LinearLayout llLoadingLayout;
    /**
     * Toggled opposite to llLoadingLayout by the player callbacks: hidden while buffering, shown
     * once ready or after an error.
     */
    private TextView tvLoading;
    private ProgressBar videoProgressBar;
    private ImageView ivChannel;
    private ImageView ivChannelLock;
    private TextView tvTopicName;
    private TextView tvTopicDescription;
    private TextView tvTopicPlayTime;
    private TextView tvChannelNumber;
    private TextView tvChannelName;
    private View vDivider;
    private TextView tvStartTime;
    private TextView tvEpgName;
    private TextView tvChannelGenre;
    private TextView tvDuration;
    private RatingBar ratingBar;
    /**
     * Drives runnableUpdateTime for the clock; onBackPressed removes it before leaving.
     */
    private Handler m_timeHandler = new Handler();
    private VerticalTextView vtvCategory;
    private ImageView ivFullScreenMode;
    private EditText edtSearch;
    private ListView lvLiveCategoryList;
    /**
     * Both adapters hold an active index that handlers use as the current selection; -1 means no
     * row is active.
     */
    private ChannelMenuListAdapter liveMenuAdapter;
    private MenuListAdapter liveCategoryMenuAdapter;
    private ImageView ivChannelLogoCenter;
    /**
     * The channel whose stream is loaded. initializePlayer hands it to liveMenuAdapter as the
     * playing channel, and searchChannel and filterChannel use it to keep the playing row active.
     */
    private ChannelItem currentChannelItem;
    private ImageView ivPlayBtn;
    /**
     * Category id unlocked by the last correct parental password, or null when none is unlocked.
     */
    private String padUnlockedCategory;
    /**
     * Set only in the VLC engine, since initControl looks it up just for that mode; several layout
     * checks use mVideoSurface != null to mean VLC is in use.
     */
    private SurfaceView mVideoSurface = null;
    private RelativeLayout rlVideo;
    /**
     * A new LibVLC instance is built on every VLC initializePlayer call and released with its
     * player in releasePlayer.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Handler for VLC surface work: mRunnable refits the video after layout changes and
     * positionCheckRunnable retries a stalled stream.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = this::updateVideoSurfaces;
    // Restarts a stream whose time still stands at 0 two seconds after a position event.
    private final Runnable positionCheckRunnable = () -> {
        if (mMediaPlayer != null && mMediaPlayer.getTime() == 0) {
            mMediaPlayer.stop();
            mMediaPlayer.play();
        }
    };
    /**
     * Created once and attached to rlVideo on each VLC start; releasePlayer detaches and nulls it,
     * so a new one is made on the next start.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private FrameLayout mVideoSurfaceFrame = null;
    /**
     * URL of the loaded stream built by Utils.makeStreamURL. It stays null until the first tune,
     * and onStart or onResume restart playback only when it is set.
     */
    private String streamUrl;
    private IjkVideoView mVideoView;
    /**
     * Channel whose short guide shortEpgRunnable fetches; set just before that Runnable is posted.
     */
    private ChannelItem shortEpgChannel;
    /**
     * True during the 2 s window after a first back press while watching full screen; a second
     * press inside that window exits.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    /**
     * Idle watchdog: onUserInteraction reposts userInteractionRunnable 4 hours ahead while
     * something plays, so it fires only after 4 hours without any touch or key.
     */
    private Handler userInteractionHandler = new Handler();
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            // Warns that playback will stop unless the user responds; OK or cancel dismisses the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(LiveDigitalActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCancelable(true);
            builder.setTitle("Warning");
            builder.setMessage(getString(R.string.user_interaction_check_play));
            builder.setPositiveButton(R.string.ok, (dialogInterface, which) -> dialogInterface.dismiss());
            dialog = builder.create();
            // Any dismissal counts as an answer and cancels the pending stop.
            dialog.setOnDismissListener(dialogInterface -> continuePlayHandler.removeCallbacks(continuePlayRunnable));
            dialog.show();
            // The positive button exists only after show(), so the styling has to follow that
            // call.
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            params.gravity = Gravity.CENTER;
            btnPositive.setLayoutParams(params);
            // Stop playback if the warning is not answered within 2 minutes
            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };
    /**
     * Fires 2 minutes after the idle warning if it is still unanswered: stops the active engine
     * and asks whether to continue.
     */
    private Handler continuePlayHandler = new Handler();
    private Runnable continuePlayRunnable = () -> {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Stopping rather than releasing keeps the ExoPlayer object, so continuing only
        // re-prepares streamUrl in initializePlayer; for VLC, initializePlayer rebuilds the player
        // anyway.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                player.stop();
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        }
        // Yes restarts the stream and re-arms the 4 hour watchdog; No finishes the activity.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.skin_confirm_dialog, null, false);
        Dialog confirmDialog = new Dialog(LiveDigitalActivity.this, R.style.Theme_CustomDialog);
        confirmDialog.setContentView(layout);
        ((TextView) confirmDialog.findViewById(R.id.tvDescription)).setText(getString(R.string.user_interaction_check_play_continue));
        ((TextView) confirmDialog.findViewById(R.id.ID_BUTTON_OK)).setText(getString(R.string.yes));
        confirmDialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            initializePlayer();
            // 4 * 3600000 is 14,400,000 ms, four hours, well inside int range.
            userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 3600000);
            confirmDialog.dismiss();
        });
        ((TextView) confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL)).setText(getString(R.string.no));
        confirmDialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            finish();
            confirmDialog.dismiss();
        });
        confirmDialog.show();
    };
    protected Handler progressHandler = new Handler();
    /**
     * Runs every 500 ms while a row is active, refreshing genre, guide title, start time, duration
     * and progress of the playing channel. It stops rescheduling once no row is active, and the
     * ready and prepared callbacks restart it.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The repost at the end sits inside this test, so clearing the active index, for
            // instance by a search that hides the playing row, ends the loop.
            if (lvChannelList != null && liveMenuAdapter.getActiveMenuIndex() >= 0) {
                boolean isPlaying;
                // Each engine reports playing differently: ExoPlayer by STATE_READY, the other two
                // by isPlaying().
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                    isPlaying = player != null && player.getPlaybackState() == Player.STATE_READY;
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                    isPlaying = mVideoView != null && mVideoView.isPlaying();
                } else {
                    isPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
                }
                if (isPlaying) {
                    if (currentChannelItem != null) {
                        // The guide title comes from the topic at getCurrentTopicIndex of the
                        // playing channel; the rating is fixed at 5.
                        ItemTopic currentTopic = currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex());
                        tvEpgName.setText(currentTopic.m_sTitle);
                        tvChannelGenre.setText(currentChannelItem.m_sStreamType);
                        ratingBar.setRating(5.0f);
                    }
                    int topicDuration;
                    int elapsedTime;
                    ItemTopic playingTopic = currentChannelItem != null
                            ? currentChannelItem.m_arrItemTopic.get(currentChannelItem.getCurrentTopicIndex()) : null;
                    // Placeholder topics built without dates show no start time and count as zero
                    // length.
                    if (playingTopic != null && playingTopic.m_dateTopicEnd != null && playingTopic.m_dateTopicStart != null) {
                        // Millisecond spans are cast to int, which holds spans up to about 24
                        // days.
                        topicDuration = (int) (playingTopic.m_dateTopicEnd.getTime() - playingTopic.m_dateTopicStart.getTime());
                        elapsedTime = (int) (Utils.CurrentTime().getTime() - playingTopic.m_dateTopicStart.getTime());
                        tvStartTime.setText(Utils.getShortTime(LiveDigitalActivity.this, playingTopic.m_dateTopicStart.getTime()));
                    } else {
                        tvStartTime.setText("");
                        topicDuration = 0;
                        elapsedTime = 0;
                    }
                    // Show the next topic when the current one is about to end
                    if (topicDuration - elapsedTime < 30000) {
                        updateSelectedTopicInfo(true);
                    }
                    // Example: 5,430,000 ms gives hours 1, minutes (5,430,000 - 3,600,000) /
                    // 60,000 = 30 and seconds 5,430 % 60 = 30, shown as 01:30:30; under an hour
                    // the hours field is dropped, as in 45:00.
                    int hours = topicDuration / 3600000;
                    int minutes = (topicDuration - 3600000 * hours) / 60000;
                    int seconds = topicDuration / 1000 % 60;
                    String duration = hours > 0
                            ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                            : String.format("%02d:%02d", minutes, seconds);
                    tvDuration.setText(duration);
                    // Progress is a whole percent: 1,800,000 ms into a 3,600,000 ms topic gives
                    // 50. Zero-length topics leave the bar as it was.
                    if (videoProgressBar != null && topicDuration > 0) {
                        videoProgressBar.setProgress(elapsedTime * 100 / topicDuration);
                    }
                }
                // Reposted whether or not playback is ready, so the loop keeps polling through
                // buffering.
                progressHandler.postDelayed(progressRunnable, 500);
            }
        }
    };
    private Handler shortEpgHandler = new Handler();
    /**
     * Used only when Utils.bIsFireStick is set. Fetches a short guide for shortEpgChannel,
     * rewrites its topic list to the first kept topic plus up to two upcoming ones, then shows the
     * current topic.
     */
    private Runnable shortEpgRunnable = new Runnable() {
        @Override
        public void run() {
            // Requests share this tag, so an older short-guide request still in flight is
            // cancelled before a new one starts.
            AppController.getInstance().cancelPendingRequests("GET SIMPLE DATA TABLE");
            String userName = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "username", "");
            String userPassword = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "password", "");
            String serverUrl = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "server_url", getString(R.string.base_url));
            XtreamAPI.getSimpleDataTable(userName, userPassword, serverUrl, shortEpgChannel.m_sStreamID, new VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    // Parsing and list edits run on a worker thread; only the view updates go back
                    // through runOnUiThread.
                    new Thread(() -> {
                        Date currentDate = Utils.CurrentTime();
                        // Keep only the first topic before adding the upcoming ones
                        while (shortEpgChannel.m_arrItemTopic.size() > 1) {
                            shortEpgChannel.m_arrItemTopic.remove(shortEpgChannel.m_arrItemTopic.size() - 1);
                        }
                        try {
                            // Any JSON error abandons the rest of the listing, leaving the topics
                            // added so far in place and skipping the view update.
                            JSONArray epgListings = new JSONObject(result).getJSONArray("epg_listings");
                            for (int i = 0; i < epgListings.length(); i++) {
                                ItemTopic itemTopic = new ItemTopic();
                                JSONObject object = epgListings.getJSONObject(i);
                                // Title and description arrive Base64-encoded in this response and
                                // are decoded as UTF-8 text.
                                itemTopic.m_sTitle = object.optString("title");
                                if (itemTopic.m_sTitle != null) {
                                    itemTopic.m_sTitle = new String(Base64.decode(itemTopic.m_sTitle, Base64.DEFAULT), StandardCharsets.UTF_8);
                                }
                                itemTopic.m_sDescription = object.optString("description");
                                if (itemTopic.m_sDescription != null) {
                                    itemTopic.m_sDescription = new String(Base64.decode(itemTopic.m_sDescription, Base64.DEFAULT), StandardCharsets.UTF_8);
                                }
                                itemTopic.m_sChannelID = object.optString("channel_id");
                                // The pattern reads 14 digits, a space and a zone offset, the same
                                // form getAllEpgData parses.
                                SimpleDateFormat formatStart = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    // Dashes, spaces and colons are stripped so a value shaped
                                    // like YYYY-MM-DD HH:MM:SS becomes 14 digits, and the fixed
                                    // offset -0500 is appended for the Z pattern letter to read.
                                    String start = object.optString("start").replace("-", "").replace(" ", "").replace(":", "") + " -0500";
                                    String end = object.optString("end").replace("-", "").replace(" ", "").replace(":", "") + " -0500";
                                    // Both times pass through DateUtil.UTCStringToLocalString
                                    // before parsing.
                                    itemTopic.m_dateTopicStart = formatStart.parse(DateUtil.UTCStringToLocalString(start));
                                    itemTopic.m_dateTopicEnd = formatStart.parse(DateUtil.UTCStringToLocalString(end));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // An entry whose times do not parse is skipped rather than
                                    // added with null dates.
                                    continue;
                                }
                                // Only topics that have not yet ended are kept.
                                if (!itemTopic.m_dateTopicEnd.before(currentDate)) {
                                    // Checked before adding: with one kept topic the list grows to
                                    // 2, then 3, and the next qualifying entry breaks out, so at
                                    // most two upcoming topics are added.
                                    if (shortEpgChannel.m_arrItemTopic.size() > 2) {
                                        break;
                                    }
                                    shortEpgChannel.m_arrItemTopic.add(itemTopic);
                                }
                            }
                            runOnUiThread(() -> {
                                // Shows the topic at getCurrentTopicIndex of the refreshed list,
                                // with unlimited play time when it has no dates.
                                ItemTopic itemTopic = shortEpgChannel.m_arrItemTopic.get(shortEpgChannel.getCurrentTopicIndex());
                                tvTopicName.setText(itemTopic.m_sTitle);
                                if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
                                    String playTime = Utils.getShortTime(LiveDigitalActivity.this, itemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(LiveDigitalActivity.this, itemTopic.m_dateTopicEnd.getTime());
                                    tvTopicPlayTime.setText(playTime);
                                } else tvTopicPlayTime.setText(R.string.unlimited);
                                tvTopicDescription.setText(itemTopic.m_sDescription);
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }

                @Override
                public void onError(Object result) {
                    // Failures are only logged; the panel keeps whatever it showed before.
                    Log.e("error", result.toString());
                }
            });
        }
    };

    /**
     * Sets up the ExoPlayer prerequisites, binds views and listeners, then either refreshes from
     * category data already in AppConstants or starts the network chain, and finally starts the
     * clock loop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_digital);
        // Keeps the display on for the whole activity, apart from the per-view setKeepScreenOn
        // calls made by the ExoPlayer listener.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resume state and the data source factory exist only for the ExoPlayer engine; the other
        // engines leave these fields unset.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            // A fresh start plays from window 0 at position 0; a recreated activity restores what
            // onSaveInstanceState stored.
            if (savedInstanceState == null) {
                playWhenReady = true;
                currentWindow = 0;
                playbackPosition = 0;
            } else {
                playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
                currentWindow = savedInstanceState.getInt(KEY_WINDOW);
                playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            }
            shouldAutoPlay = true;
            // The bandwidth meter is handed to the data source factory as its transfer listener,
            // so it sees the bytes the player downloads.
            bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            // A user agent from Utils.securityInfo is used when present; otherwise Media3's
            // Util.getUserAgent builds one from the given name and the app version.
            if (Utils.securityInfo.userAgent == null || Utils.securityInfo.userAgent.isEmpty()) {
                mediaDataSourceFactory = new DefaultDataSourceFactory(
                        this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            } else {
                mediaDataSourceFactory = new DefaultDataSourceFactory(
                        this, Utils.securityInfo.userAgent, (TransferListener) bandwidthMeter);
            }
            window = new Timeline.Window();
        }
        // initControl must run first, because setEventListener attaches listeners to the views it
        // looks up.
        initControl();
        setEventListener();

        // With no categories yet, getLiveCategory fetches the guide itself once they arrive.
        if (AppConstants.EPG_MAP.size() <= 0 && AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            getAllEpgData();
        }
        // The content area stays hidden until updateEpg has filled the list.
        llContent.setVisibility(View.GONE);
        // Categories already in memory skip the fetch chain and refresh the list from the data on
        // hand; otherwise the chain starts with getLiveCategory.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            updateEpg();
        } else {
            getLiveCategory();
        }

        // Starts the clock loop, which reposts itself every AppConstants.UPDATE_TIME_DELAY ms
        // until onBackPressed removes it.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }

    /**
     * Decides whether back leaves at once, needs a second press within 2 s, or only closes the
     * drawer. Before leaving it stops the clock, idle and short-guide timers.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            return;
        }
        boolean exitNow = false;
        // Back during loading with no stream playing cancels the three fetch requests and clears
        // the categories, so the next visit refetches everything.
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            boolean loadingStopped;
            // For ExoPlayer, no player at all means nothing is playing; the other engines must
            // exist and not be playing.
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                loadingStopped = player == null;
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                loadingStopped = mVideoView != null && !mVideoView.isPlaying();
            } else {
                loadingStopped = mMediaPlayer != null && !mMediaPlayer.isPlaying();
            }
            if (loadingStopped) {
                AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                AppConstants.CHANNEL_CATEGORY_LIST.clear();
                doubleBackToExitPressedOnce = true;
                exitNow = true;
            }
        }
        // Watching in an engine that counts as playing leaves at once: ExoPlayer when its view is
        // visible, IjkVideoView when playing, VLC only when playing with the guide open.
        if (!exitNow) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                if (player != null && playerView != null && playerView.getVisibility() == View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    exitNow = true;
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                if (mVideoView != null && mVideoView.isPlaying()) {
                    doubleBackToExitPressedOnce = true;
                    exitNow = true;
                }
            } else {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying() && lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    exitNow = true;
                }
            }
        }
        // Otherwise a playing engine with the guide hidden gets a double press: the first press
        // shows a toast and opens a 2 s window, and a second press inside it exits.
        if (!exitNow) {
            if (!doubleBackToExitPressedOnce) {
                boolean isPlaying;
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                    isPlaying = player != null && playerView != null && playerView.getVisibility() == View.VISIBLE;
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                    isPlaying = mVideoView != null && mVideoView.isPlaying();
                } else {
                    isPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
                }
                if (isPlaying && lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
                    // A fresh Handler clears the flag after 2,000 ms, ending the window.
                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                    return;
                }
            }
            // Any other case, including nothing playing, exits on this press.
            doubleBackToExitPressedOnce = true;
        }
        // Timers are removed before super finishes the activity, so none fires afterwards.
        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        shortEpgHandler.removeCallbacks(shortEpgRunnable);
        super.onBackPressed();
    }

    /**
     * From API 24 the player lives between onStart and onStop, since a paused activity can still
     * be visible in multi-window; on older versions it lives between onResume and onPause.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            // Only a previously tuned stream is restarted; on first start nothing plays until a
            // channel is chosen.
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

    /**
     * Besides the release on API 23 and below, every pause saves AppConstants.REMINDER_TOPIC_ARRAY
     * as JSON under ReminderArray.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
        Utils.setSharePreferenceValue(LiveDigitalActivity.this, "ReminderArray", new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Saves the ExoPlayer resume state before super so it goes into the same bundle onCreate
     * reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Every touch or key cancels the idle warning and re-arms it 4 hours ahead, but only while the
     * active engine is playing; while stopped no warning is pending.
     */
    @Override
    public void onUserInteraction() {
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null && player.getPlayWhenReady()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 3600000);
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 3600000);
            }
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 4 * 3600000);
            }
        }
        super.onUserInteraction();
    }

    /**
     * Copies position, window and play-when-ready from the ExoPlayer; with no player, as in the
     * other engines, the saved values stay unchanged.
     */
    protected void updateStartPosition() {
        if (player == null) {
            return;
        }
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    /**
     * Looks up the views, applies the skin background, binds both list adapters to the shared
     * AppConstants lists and shows only the video view of the chosen engine.
     */
    @Override
    protected void initControl() {
        super.initControl();

        drawerLayout = findViewById(R.id.ID_DRAWER_LAYOUT);
        FrameLayout flContent = findViewById(R.id.ID_FL_ROOT);
        // Skin indices 0 to 3 use the bundled background drawable; the preference defaults to 5,
        // and other indices keep the layout's own unless Utils supplies a background below.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", "5")) == 0 || Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", "5")) == 1 ||
                Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", "5")) == 2 || Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "current_skin_index", "5")) == 3)
            flContent.setBackgroundResource(R.drawable.background);
        // A background bitmap in Utils replaces it and hides the GIF view; otherwise a GIF
        // background shows through a transparent root.
        if (Utils.bitmapBackground != null) {
            flContent.setBackground(Utils.bitmapBackground);
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.GONE);
        } else if (Utils.gifBackground != null) {
            flContent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            GifImageView gifImageView = findViewById(R.id.ID_GIF_BACKGROUND);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setBytes(Utils.gifBackground);
            // The GIF stays still when Utils.bIsFireStick is set.
            if (!Utils.bIsFireStick) gifImageView.startAnimation();
        }
        llContent = findViewById(R.id.ID_LL_CONTENT);
        llProgressBar = findViewById(R.id.ID_LL_PROGRESS_BAR);
        llSideBar = findViewById(R.id.ID_LL_SIDE_BAR);

        llDetails = findViewById(R.id.ID_LL_DETAILS);
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);

        lvChannelList = findViewById(R.id.ID_CHANNEL_LIST);
        lvChannelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter holds the shared EPG_FILTERED_DATA list, so the filter methods clear and
        // refill that list in place and then call notifyDataSetChanged.
        liveMenuAdapter = new ChannelMenuListAdapter(this, AppConstants.EPG_FILTERED_DATA, "CHANNEL_ARRAY");
        lvChannelList.setAdapter(liveMenuAdapter);

        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        ivChannelLock = findViewById(R.id.ID_IMG_LOCK);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        vDivider = findViewById(R.id.ID_DIVIDER);
        // The detail fields start blank and hidden until a channel becomes active.
        vDivider.setVisibility(View.INVISIBLE);
        tvStartTime = findViewById(R.id.ID_TEXT_START_TIME);
        tvStartTime.setText("");
        tvEpgName = findViewById(R.id.ID_TEXT_EPG_NAME);
        tvEpgName.setText("");
        tvChannelGenre = findViewById(R.id.ID_TEXT_GENRE);
        tvChannelGenre.setText("");
        tvDuration = findViewById(R.id.ID_TEXT_VIDEO_LENGTH);
        tvDuration.setText("");
        ratingBar = findViewById(R.id.ID_RATING);
        ratingBar.setRating(0);
        vtvCategory = findViewById(R.id.ID_TEXT_CATEGORIES);
        ivFullScreenMode = findViewById(R.id.ID_IMG_FULL_SCREEN);
        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        lvLiveCategoryList = findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // Reads CHANNEL_CATEGORY_LIST, whose first two entries after getLiveCategory are All
        // Channels and Favorites.
        liveCategoryMenuAdapter = new MenuListAdapter(this, AppConstants.CHANNEL_CATEGORY_LIST);
        lvLiveCategoryList.setAdapter(liveCategoryMenuAdapter);
        videoProgressBar = findViewById(R.id.ID_PROGRESS_BAR);

        ivChannelLogoCenter = findViewById(R.id.ID_IMG_CHANNEL_LOGO_CENTER);

        // Only one video view is looked up; the others stay null, and later null checks rely on
        // that to tell the engines apart.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
            playerView.setVisibility(View.VISIBLE);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
            mVideoView.setVisibility(View.VISIBLE);
        } else {
            mVideoSurface = findViewById(R.id.video_surface);
            mVideoSurface.setVisibility(View.VISIBLE);
        }
        rlVideo = findViewById(R.id.ID_RL_VIDEO);
        // Tapping the video toggles the guide, but only while the active engine is playing.
        rlVideo.setOnClickListener(v -> {
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && player != null && player.getPlayWhenReady()) {
                    showGuide();
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mVideoView.isPlaying()) {
                    showGuide();
                }
            } else {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    showGuide();
                }
            }
        });
        // The frame that takes focus in full screen; setEventListener puts the remote key handling
        // on it.
        mVideoSurfaceFrame = findViewById(R.id.ID_FL_VIDEO_SURFACE);
        // Play button shown after a live pause; clicking it restarts the stream.
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    /**
     * Installs remote-key handling on the video frame plus list, search, drawer, category, play
     * and track-menu listeners; each handler re-reads the engine preference.
     */
    private void setEventListener() {
        // Returning true consumes a key. Most keys act on key-up and return false on key-down,
        // while forward-delete acts on key-down instead.
        mVideoSurfaceFrame.setOnKeyListener((v, keyCode, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Center or Enter opens the guide only while it is hidden and the engine
                        // is playing.
                        if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                            if (((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null && player.getPlayWhenReady() ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                    (mMediaPlayer != null && mMediaPlayer.isPlaying()))))
                                showGuide();
                        }
                        // The key-up is consumed even when nothing opened.
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                // Up/down and digit keys all go to selectChannelByNumber, which browses or tunes
                // without opening the guide.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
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
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(keyCode);
                        return true;
                    }
                    return false;
                // Left shows the detail panel over the video for 5 s, with the caption button
                // focused.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                            if (((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null && player.getPlayWhenReady() ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                    (mMediaPlayer != null && mMediaPlayer.isPlaying())))) {

                                llDetails.setVisibility(View.VISIBLE);
                                llContent.setVisibility(View.VISIBLE);
                                if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null) ||
                                        (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null) || mVideoSurface != null) {
                                    // Anchors the video's bottom to the detail panel's bottom
                                    // instead of the progress bar's top that showGuide sets.
                                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                                    params.bottomToBottom = llDetails.getId();
                                    rlVideo.setLayoutParams(params);
                                }

                                // Shows the playing channel, not the highlighted row.
                                if (liveMenuAdapter != null && liveMenuAdapter.getCurrentPlayingChannel() != null) {
                                    showSelectedTopicInfo(liveMenuAdapter.getCurrentPlayingChannel());
                                }
                                if (btnCloseCaption != null) {
                                    btnCloseCaption.setVisibility(View.VISIBLE);
                                    btnCloseCaption.requestFocus();
                                }
                                if (btnAudioTrack != null) {
                                    btnAudioTrack.setVisibility(View.VISIBLE);
                                }
                                // Restarting the timer means repeated presses keep the panel up.
                                detailHandler.removeCallbacks(detailRunnable);
                                detailHandler.postDelayed(detailRunnable, 5000);
                            }
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                            if (((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null && player.getPlayWhenReady() ||
                                    (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null && mVideoView.isPlaying()) ||
                                    (mMediaPlayer != null && mMediaPlayer.isPlaying())))) {

                                // With enable_live_pause on, right stops the active engine and
                                // focuses the play button; otherwise it opens the media and
                                // network info dialog.
                                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "enable_live_pause", String.valueOf(false)))) {
                                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null && player.getPlayWhenReady()) {
                                        player.stop();
                                    } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                                        mVideoView.stopPlayback();
                                    } else {
                                        mMediaPlayer.stop();
                                    }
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
            }
            return false;
        });
        // Each keystroke refilters the whole channel list across all categories.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchChannel(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Focusing the list jumps to the active row, if there is one.
        lvChannelList.setOnFocusChangeListener((v, hasFocus) -> {
            if (liveMenuAdapter.getActiveMenuIndex() > -1)
                lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex());
        });
        // Moving the highlight with the D-pad makes that row active and refreshes the detail panel
        // without tuning.
        lvChannelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != liveMenuAdapter.getActiveMenuIndex()) {
                    liveMenuAdapter.setActiveMenuIndex(position);
                    liveMenuAdapter.notifyDataSetChanged();
                    updateSelectedTopicInfo(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A click on a new row only selects it; a click on the already active row tunes that
        // channel, or toggles the guide when it is the one already playing.
        lvChannelList.setOnItemClickListener((parent, view, position, id) -> {
            if (position != liveMenuAdapter.getActiveMenuIndex()) {
                liveMenuAdapter.setActiveMenuIndex(position);
                liveMenuAdapter.notifyDataSetChanged();
                updateSelectedTopicInfo(false);
            } else {
                // The position indexes EPG_FILTERED_DATA, the list the adapter shows.
                ChannelItem channelItem = AppConstants.EPG_FILTERED_DATA.get(position);
                if (AppConstants.LIVE_PARENTAL.values.contains(channelItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(channelItem.m_sCategory_ID)) {
                        String currentStreamURL = Utils.makeStreamURL(LiveDigitalActivity.this, channelItem.m_sStreamID);
                        if (streamUrl == null) {
                            currentChannelItem = channelItem;
                            streamUrl = currentStreamURL;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                            currentChannelItem = channelItem;
                            streamUrl = currentStreamURL;
                            releasePlayer();
                            initializePlayer();
                        }
                    } else {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = layoutInflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog pinProtectDialog = new Dialog(LiveDigitalActivity.this, R.style.Theme_CustomDialog);
                        pinProtectDialog.setContentView(layout);
                        TextView tvTitle = layout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtPassword = layout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtConfirmPassword = layout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtConfirmPassword.setVisibility(View.GONE);
                        TextView tvBtnOK = layout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
                        tvTitle.setText(getString(R.string.confirm_password));
                        tvBtnOK.setText(getString(R.string.confirm_password));

                        // Unlike the number-entry prompt, this one compares streamUrl for every
                        // engine and sets no dismiss listener.
                        tvBtnOK.setOnClickListener(v -> {
                            // verify password
                            String parentalPassword = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "parental_password", "");
                            if (!edtPassword.getText().toString().equals(parentalPassword)) {
                                Toast.makeText(LiveDigitalActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = channelItem.m_sCategory_ID;

                                String currentStreamURL = Utils.makeStreamURL(LiveDigitalActivity.this, channelItem.m_sStreamID);
                                if (streamUrl == null) {
                                    currentChannelItem = channelItem;
                                    streamUrl = currentStreamURL;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                                    currentChannelItem = channelItem;
                                    streamUrl = currentStreamURL;
                                    releasePlayer();
                                    initializePlayer();
                                }
                                pinProtectDialog.dismiss();
                            }
                        });
                        pinProtectDialog.show();
                    }
                } else {
                    padUnlockedCategory = null;
                    String currentStreamURL = Utils.makeStreamURL(LiveDigitalActivity.this, channelItem.m_sStreamID);
                    if (streamUrl == null) {
                        currentChannelItem = channelItem;
                        streamUrl = currentStreamURL;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(currentStreamURL)) {
                        currentChannelItem = channelItem;
                        streamUrl = currentStreamURL;
                        releasePlayer();
                        initializePlayer();
                    } else if (streamUrl.equalsIgnoreCase(currentStreamURL)) {
                        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                            if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE) {
                                if (player != null && player.getPlayWhenReady()) {
                                    hideGuide();
                                }
                            } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                                if (player != null && player.getPlayWhenReady()) {
                                    showGuide();
                                }
                            }
                        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                            if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
                                hideGuide();
                            } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mVideoView.isPlaying()) {
                                showGuide();
                            }
                        } else {
                            if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mMediaPlayer.isPlaying()) {
                                hideGuide();
                            } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mMediaPlayer.isPlaying()) {
                                showGuide();
                            }
                        }
                    }
                }
            }
        });
        // A long press toggles the favourite and is consumed, so no click follows it.
        lvChannelList.setOnItemLongClickListener((parent, view, position, id) -> {
            // The position indexes EPG_FILTERED_DATA, so the pressed row is toggled, not the
            // active one.
            ChannelItem channelItem = AppConstants.EPG_FILTERED_DATA.get(position);
            onFavoriteClicked(channelItem);
            return true;
        });
        vtvCategory.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.END));
        // Highlights the vertical category label in the accent colour while it has focus.
        vtvCategory.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                vtvCategory.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                vtvCategory.setTextColor(getResources().getColor(android.R.color.white));
            }
        });
        // The full-screen icon toggles the guide under the same playing checks as a tap on the
        // video.
        ivFullScreenMode.setOnClickListener(v -> {
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE) {
                    if (player != null && player.getPlayWhenReady()) {
                        hideGuide();
                    }
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE) {
                    if (player != null && player.getPlayWhenReady()) {
                        showGuide();
                    }
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mVideoView.isPlaying()) {
                    showGuide();
                }
            } else {
                if (lvChannelList != null && lvChannelList.getVisibility() == View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    hideGuide();
                } else if (lvChannelList != null && lvChannelList.getVisibility() != View.VISIBLE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    showGuide();
                }
            }
        });
        // Focusing the category list jumps to the active category.
        lvLiveCategoryList.setOnFocusChangeListener((v, hasFocus) -> lvLiveCategoryList.setSelection(liveCategoryMenuAdapter.getActiveMenuIndex()));
        lvLiveCategoryList.setOnItemClickListener((parent, view, position, id) -> {
            // Resets the scale of all visible rows so only the clicked row stays enlarged at 1.1.
            for (int i = 0; i < lvLiveCategoryList.getChildCount(); i++) {
                View child = lvLiveCategoryList.getChildAt(i);
                child.animate().scaleX(1).scaleY(1).setDuration(200);
            }
            liveCategoryMenuAdapter.setActiveMenuIndex(position);
            liveCategoryMenuAdapter.notifyDataSetChanged();
            lvLiveCategoryList.setSelection(position);
            view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            drawerLayout.closeDrawers();
            // Filters after closing the drawer; filterChannel also clears the search box.
            filterChannel(position);
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Focus follows the drawer: into the categories when it opens, back to the
                // channels when it closes, or to the category label when the filtered list is
                // empty.
                lvLiveCategoryList.requestFocus();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
                    lvChannelList.requestFocus();
                } else {
                    vtvCategory.requestFocus();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Restarts the stream stopped by a live pause and hands focus back to the video frame for
        // the key listener.
        ivPlayBtn.setOnClickListener(v -> {
            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });

        // Caption menu per engine: ExoPlayer languages from subTitleTrackList, IjkVideoView tracks
        // of type 3, VLC subtitle tracks by name.
        if (btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(v -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                    // onTracksChanged puts the disable entry in first, so the menu appears only
                    // once the list holds more than that one entry.
                    if (subTitleTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnCloseCaption);
                        for (String subtitle : subTitleTrackList) {
                            if (subtitle != null && !subtitle.isEmpty()) {
                                if (subtitle.equals(getString(R.string.disable))) {
                                    popup.getMenu().add(getString(R.string.disable));
                                } else {
                                    // Language codes are shown as their own language's name with a
                                    // capital first letter; for example fr becomes Français.
                                    Locale loc = new Locale(subtitle);
                                    String langName = loc.getDisplayLanguage(loc);
                                    langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                    popup.getMenu().add(langName);
                                }
                            }
                        }
                        // The clicked title is mapped back to a code by rebuilding the same
                        // display name for each entry.
                        popup.setOnMenuItemClickListener(item -> {
                            /**
                             * Get track selector and skip if not yet available
                             */
                            if (null == getTrackSelector()) {
                                return true;
                            }
                            for (String subtitle : subTitleTrackList) {
                                if (subtitle != null && !subtitle.isEmpty()) {
                                    if (subtitle.equals(getString(R.string.disable))) {
                                        if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                            // Hide subtitles when disabled
                                            playerView.getSubtitleView().setVisibility(View.GONE);
                                            return true;
                                        }
                                    } else {
                                        Locale loc = new Locale(subtitle);
                                        String langName = loc.getDisplayLanguage(loc);
                                        langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                        if (langName.equals(item.getTitle().toString())) {
                                            // Sets a preferred text language, and the player picks
                                            // the matching caption track.
                                            player.setTrackSelectionParameters(
                                                    player.getTrackSelectionParameters()
                                                            .buildUpon()
                                                            .setPreferredTextLanguage(subtitle)
                                                            .build()
                                            );
                                            playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                            return true;
                                        }
                                    }
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                    // IjkVideoView lists tracks of all types; entries of type 3 become menu items
                    // after a disable item.
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnCloseCaption);
                        popup.getMenu().add(R.string.disable);
                        int index = 0;
                        for (ITrackInfo trackInfo : trackInfos) {
                            if (trackInfo != null && trackInfo.getTrackType() == 3) {
                                Locale loc = new Locale(trackInfo.getLanguage());
                                String langName = loc.getDisplayLanguage(loc);
                                langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                popup.getMenu().add(langName);
                                index++;
                            }
                        }
                        // With no such track no menu is shown.
                        if (index != 0) {
                            popup.setOnMenuItemClickListener(item -> {
                                // trackIndex counts every entry of the full track array, matching
                                // or not, so it is the array position that selectTrack receives.
                                int trackIndex = 0;
                                if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                    // Disable deselects the current track if one was chosen and
                                    // resets the index to -1.
                                    if (currentSubTitleIndex > -1)
                                        mVideoView.deselectTrack(currentSubTitleIndex);
                                    currentSubTitleIndex = -1;
                                    return true;
                                } else {
                                    for (ITrackInfo trackInfo : trackInfos) {
                                        if (trackInfo != null && trackInfo.getTrackType() == 3) {
                                            Locale loc = new Locale(trackInfo.getLanguage());
                                            String langName = loc.getDisplayLanguage(loc);
                                            langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                            if (langName.equals(item.getTitle().toString())) {
                                                // A track already selected is not selected again.
                                                if (currentSubTitleIndex != trackIndex) {
                                                    currentSubTitleIndex = trackIndex;
                                                    mVideoView.selectTrack(currentSubTitleIndex);
                                                }
                                                return true;
                                            }
                                        }
                                        trackIndex++;
                                    }
                                }
                                return true;
                            });
                            popup.show();
                        }
                    }
                } else {
                    // VLC lists subtitle tracks by name; the menu needs more than one.
                    if (mMediaPlayer != null && mMediaPlayer.getSpuTracksCount() > 1) {
                        MediaPlayer.TrackDescription[] spuTrackDescription = mMediaPlayer.getSpuTracks();
                        PopupMenu popup = new PopupMenu(this, btnCloseCaption);
                        for (MediaPlayer.TrackDescription trackDescription : spuTrackDescription) {
                            popup.getMenu().add(trackDescription.name);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            int index = 0;
                            for (MediaPlayer.TrackDescription spuTrack : spuTrackDescription) {
                                // Names are matched ignoring case and the first match's id is
                                // applied, so tracks sharing a name resolve to the first.
                                if (spuTrack.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    mMediaPlayer.setSpuTrack(spuTrackDescription[index].id);
                                    break;
                                }
                                index++;
                            }
                            return true;
                        });
                        popup.show();
                    }
                }
            });
        }
        if (btnAudioTrack != null) {
            // The audio menu mirrors the caption menu: ExoPlayer languages from audioTrackList,
            // IjkVideoView tracks of type 2, VLC audio tracks by name; each needs at least two
            // choices.
            btnAudioTrack.setOnClickListener(v -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
                    if (audioTrackList.size() > 1) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);
                        for (String audioTrack : audioTrackList) {
                            if (audioTrack != null && !audioTrack.isEmpty()) {
                                Locale loc = new Locale(audioTrack);
                                String langName = loc.getDisplayLanguage(loc);
                                langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                popup.getMenu().add(langName);
                            }
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            /**
                             * Get track selector and skip if not yet available
                             */
                            if (null == getTrackSelector()) {
                                return true;
                            }
                            for (String audioTrack : audioTrackList) {
                                if (audioTrack != null && !audioTrack.isEmpty()) {
                                    Locale loc = new Locale(audioTrack);
                                    String langName = loc.getDisplayLanguage(loc);
                                    langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                    if (langName.equals(item.getTitle().toString())) {
                                        // Sets a preferred audio language rather than a fixed
                                        // track.
                                        player.setTrackSelectionParameters(
                                                player.getTrackSelectionParameters()
                                                        .buildUpon()
                                                        .setPreferredAudioLanguage(audioTrack)
                                                        .build()
                                        );
                                        return true;
                                    }
                                }
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
                        PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);
                        int index = 0;
                        for (ITrackInfo trackInfo : trackInfos) {
                            if (trackInfo != null && trackInfo.getTrackType() == 2) {
                                Locale loc = new Locale(trackInfo.getLanguage());
                                String langName = loc.getDisplayLanguage(loc);
                                langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                popup.getMenu().add(langName);
                                index++;
                            }
                        }
                        // Fewer than two matching tracks leaves nothing to choose.
                        if (index < 2) return;

                        popup.setOnMenuItemClickListener(item -> {
                            // As in the caption menu, trackIndex is the position in the full
                            // array.
                            int trackIndex = 0;
                            for (ITrackInfo trackInfo : trackInfos) {
                                if (trackInfo != null && trackInfo.getTrackType() == 2) {
                                    Locale loc = new Locale(trackInfo.getLanguage());
                                    String langName = loc.getDisplayLanguage(loc);
                                    langName = langName.substring(0, 1).toUpperCase() + langName.substring(1);
                                    if (langName.equals(item.getTitle().toString())) {
                                        if (currentAudioTrackIndex != trackIndex) {
                                            currentAudioTrackIndex = trackIndex;
                                            mVideoView.selectTrack(currentAudioTrackIndex);
                                        }
                                        return true;
                                    }
                                }
                                trackIndex++;
                            }
                            return true;
                        });
                        popup.show();
                    }
                } else {
                    if (mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 1) {
                        MediaPlayer.TrackDescription[] audioTrackDescriptionArray = mMediaPlayer.getAudioTracks();
                        PopupMenu popup = new PopupMenu(this, btnAudioTrack);
                        for (MediaPlayer.TrackDescription audioTrackDescription : audioTrackDescriptionArray) {
                            popup.getMenu().add(audioTrackDescription.name);
                        }
                        popup.setOnMenuItemClickListener(item -> {
                            int index = 0;
                            for (MediaPlayer.TrackDescription audioTrack : audioTrackDescriptionArray) {
                                if (audioTrack.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    mMediaPlayer.setAudioTrack(audioTrackDescriptionArray[index].id);
                                    break;
                                }
                                index++;
                            }
                            return true;
                        });
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Favourites are stored by channel number, so channels sharing a number share the star; counts
     * are recomputed and the list redrawn.
     */
    private void onFavoriteClicked(ChannelItem channelItem) {
        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum))
            AppConstants.FAVORITE_CHANNEL.values.remove(channelItem.m_sTvNum);
        else
            AppConstants.FAVORITE_CHANNEL.values.add(channelItem.m_sTvNum);
        calculateCountForCategory();
        liveMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the detail panel for a given channel, which may differ from the active row. The logo
     * loads through the shared caches, and the topic comes from the loaded guide or the
     * short-guide fetch.
     */
    private void showSelectedTopicInfo(ChannelItem selectedChannel) {
        vDivider.setVisibility(View.VISIBLE);
        // Logos are cached by icon URL in CHANNEL_IMAGE_CACHE, which is shared across activities.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(d);
        } else {
            if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                // Picasso holds targets weakly, so the Target is kept in
                // CHANNEL_IMAGE_TARGET_CACHE until its load ends.
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                        Drawable d = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(d);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                    }

                    // On failure the app logo is cached under this URL so later lookups stop
                    // retrying it; when Utils.bitmapLogo is set, that bitmap is cached instead.
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        /* Create new bitmap and put it into cache */
                        if (Utils.bitmapLogo == null) {
                            Bitmap bitmap11 = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            // calculate the scale
                            float scaleWidth = ((float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / bitmap11.getWidth();
                            // Scales the logo to the 170dp by 45dp slot; a 340 by 90 px logo with
                            // a 170 by 45 px slot gives 0.5 on both axes.
                            float scaleHeight = ((float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / bitmap11.getHeight();

                            // create a matrix for the manipulation
                            Matrix matrix = new Matrix();
                            // resize the bit map
                            matrix.postScale(scaleWidth, scaleHeight);
                            // recreate the new Bitmap
                            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap11, 0, 0, bitmap11.getWidth(), bitmap11.getHeight(), matrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, resizedBitmap);
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                        } else {
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
                // Only a non-empty URL starts a load; the Target is registered either way.
                if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                    Utils.loadImageInto(this,
                            selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                }
            }
        }
        tvChannelNumber.setText(selectedChannel.m_sTvNum);
        tvChannelName.setText(selectedChannel.m_sTvName);
        // With Utils.bIsFireStick the topic comes from a short-guide request 1 s later, and an
        // earlier pending request is dropped, so quick browsing fetches only the last channel.
        if (Utils.bIsFireStick) {
            shortEpgChannel = selectedChannel;
            shortEpgHandler.removeCallbacks(shortEpgRunnable);
            shortEpgHandler.postDelayed(shortEpgRunnable, 1000);
        } else {
            // Otherwise the topic comes from the guide already loaded, with unlimited play time
            // for undated placeholders.
            ItemTopic itemTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex());
            tvTopicName.setText(itemTopic.m_sTitle);
            if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
                String playTime = Utils.getShortTime(LiveDigitalActivity.this, itemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(LiveDigitalActivity.this, itemTopic.m_dateTopicEnd.getTime());
                tvTopicPlayTime.setText(playTime);
            } else tvTopicPlayTime.setText(R.string.unlimited);
            tvTopicDescription.setText(itemTopic.m_sDescription);
        }
    }

    /**
     * Fills the detail panel from the active row of EPG_FILTERED_DATA; with isNext true, as
     * progressRunnable passes near a topic's end, it shows the following topic when there is one.
     * With no active row it blanks the panel.
     */
    private void updateSelectedTopicInfo(boolean isNext) {
        if (liveMenuAdapter == null || AppConstants.EPG_FILTERED_DATA.size() == 0 || liveMenuAdapter.getActiveMenuIndex() < 0) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
        } else {
            ChannelItem selectedChannel = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex());
            if (liveMenuAdapter.getActiveMenuIndex() < 0) {
                ivChannel.setBackground(null);
                tvTopicName.setText("");
                tvTopicDescription.setText("");
                tvTopicPlayTime.setText("");
                tvChannelNumber.setText("");
                tvChannelName.setText("");
                ivChannelLock.setVisibility(View.GONE);
                vDivider.setVisibility(View.GONE);
            } else {
                vDivider.setVisibility(View.VISIBLE);
                if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                    Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    ivChannel.setBackground(d);
                } else {
                    if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                                Drawable d = new BitmapDrawable(getResources(), bitmap);
                                ivChannel.setBackground(d);
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                /* Create new bitmap and put it into cache */
                                if (Utils.bitmapLogo == null) {
                                    Bitmap bitmap11 = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                                    // calculate the scale
                                    float scaleWidth = ((float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / bitmap11.getWidth();
                                    float scaleHeight = ((float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / bitmap11.getHeight();

                                    // create a matrix for the manipulation
                                    Matrix matrix = new Matrix();
                                    // resize the bit map
                                    matrix.postScale(scaleWidth, scaleHeight);
                                    // recreate the new Bitmap
                                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap11, 0, 0, bitmap11.getWidth(), bitmap11.getHeight(), matrix, true);
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, resizedBitmap);
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                                } else {
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
                        if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                            Utils.loadImageInto(this,
                                    selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                        }
                    }
                }
                tvChannelNumber.setText(selectedChannel.m_sTvNum);
                tvChannelName.setText(selectedChannel.m_sTvName);
                // Shows the lock icon on channels of any LIVE_PARENTAL category, unlocked or not.
                if (AppConstants.LIVE_PARENTAL.values.contains(selectedChannel.m_sCategory_ID)) {
                    ivChannelLock.setVisibility(View.VISIBLE);
                } else {
                    ivChannelLock.setVisibility(View.GONE);
                }
                if (Utils.bIsFireStick) {
                    shortEpgChannel = selectedChannel;
                    shortEpgHandler.removeCallbacks(shortEpgRunnable);
                    shortEpgHandler.postDelayed(shortEpgRunnable, 1000);
                } else {
                    ItemTopic itemTopic;
                    // Example: with three topics and current index 2, isNext still shows topic 2
                    // since there is no next one; with index 1 it shows topic 2.
                    if (!isNext || selectedChannel.getCurrentTopicIndex() >= selectedChannel.m_arrItemTopic.size() - 1)
                        itemTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex());
                    else
                        itemTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex() + 1);
                    tvTopicName.setText(itemTopic.m_sTitle);
                    tvTopicDescription.setText(itemTopic.m_sDescription);
                    if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null) {
                        String playTime = Utils.getShortTime(LiveDigitalActivity.this, itemTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(LiveDigitalActivity.this, itemTopic.m_dateTopicEnd.getTime());
                        tvTopicPlayTime.setText(playTime);
                    } else tvTopicPlayTime.setText(R.string.unlimited);
                }
            }
        }
    }

    /**
     * Rebuilds EPG_FILTERED_DATA from all of EPGDATA by case-insensitive name match, ignoring the
     * chosen category; an empty query matches every channel.
     */
    private void searchChannel(String strSearch) {
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // With is_all_channels false, only channels holding more than one topic are kept; a
            // channel with no guide carries just the one placeholder topic from getChannelData.
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, strSearch) || strSearch.isEmpty()) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            } else if (channelItem.m_arrItemTopic.size() > 1) {
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, strSearch) || strSearch.isEmpty())
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
            }
        }
        liveMenuAdapter.notifyDataSetChanged();
        // Keeps the playing channel active if it is among the results, matched by
        // ChannelItem.IsSameWith.
        boolean isCurrentFound = false;
        if (currentChannelItem != null) {
            int index = 0;
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                if (channelItem.IsSameWith(currentChannelItem)) {
                    lvChannelList.setSelection(index);
                    liveMenuAdapter.setActiveMenuIndex(index);
                    isCurrentFound = true;
                    break;
                }
                index++;
            }
        }
        // Otherwise the list scrolls to the top with no active row, which also stops
        // progressRunnable.
        if (!isCurrentFound && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            lvChannelList.setSelection(0);
            liveMenuAdapter.setActiveMenuIndex(-1);
            return;
        }
        if (AppConstants.EPG_FILTERED_DATA.size() == 0) {
            liveMenuAdapter.setActiveMenuIndex(-1);
        }
    }

    /**
     * Fills EPG_FILTERED_DATA with the channels of the category at index in CHANNEL_CATEGORY_LIST;
     * id -1 means favourites and id 0 all channels, the two entries getLiveCategory puts first.
     */
    public void filterChannel(int index) {
        if (lvChannelList == null) return;
        // Clearing the search fires the TextWatcher, so searchChannel rebuilds the full list first
        // and the loop below then replaces it.
        edtSearch.setText("");
        String strSearch = AppConstants.CHANNEL_CATEGORY_LIST.get(index).category_id;
        // The two special ids are swapped for their display strings, which the loop compares
        // against.
        if (strSearch.equalsIgnoreCase("-1")) strSearch = getString(R.string.favorite_category);
        else if (strSearch.equalsIgnoreCase("0")) strSearch = getString(R.string.all_channels);
        AppConstants.EPG_FILTERED_DATA.clear();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // Favourites are matched by channel number against FAVORITE_CHANNEL.
            if (strSearch.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    } else {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            } else {
                // Other categories match by id ignoring case, and All Channels matches everything;
                // either way is_all_channels false drops channels with one topic or fewer.
                if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(strSearch)) || strSearch.equals(getString(R.string.all_channels))) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true))))
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    else {
                        if (channelItem.m_arrItemTopic.size() > 1)
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    }
                }
            }
        }
        liveMenuAdapter.notifyDataSetChanged();
        boolean isCurrentFound = false;
        if (currentChannelItem != null) {
            int index1 = 0;
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                if (channelItem.IsSameWith(currentChannelItem)) {
                    lvChannelList.setSelection(index1);
                    liveMenuAdapter.setActiveMenuIndex(index1);
                    isCurrentFound = true;
                    break;
                }
                index1++;
            }
        }
        if (!isCurrentFound && AppConstants.EPG_FILTERED_DATA.size() > 0) {
            lvChannelList.setSelection(0);
            liveMenuAdapter.setActiveMenuIndex(-1);
            return;
        }
        if (AppConstants.EPG_FILTERED_DATA.size() == 0) {
            liveMenuAdapter.setActiveMenuIndex(-1);
            // An empty category moves focus to the category label so the drawer can be reopened.
            vtvCategory.requestFocus();
        }
    }

    /**
     * Refreshes the clock and reposts itself every AppConstants.UPDATE_TIME_DELAY ms.
     */
    private Runnable runnableUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeInfo();
            m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
        }
    };

    private void setTimeInfo() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        // is_time_format_24 picks the pattern HH:mm a over h:mm a; at 15:05 in an English locale
        // the 12-hour pattern shows 3:05 PM.
        boolean bIs24H = Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)));
        if (bIs24H)
            df = new SimpleDateFormat("HH:mm a");
        else df = new SimpleDateFormat("h:mm a");
        String time = df.format(c.getTime());
        tvCurrentTime.setText(time);
    }

    /**
     * Opens the guide: shows list, progress bar, side bar, detail panel and category label, and
     * shrinks the video into 20dp margins with its bottom above the progress bar.
     */
    public void showGuide() {
        // Cancelled so a pending auto-hide from the detail panel cannot hide it inside the open
        // guide.
        detailHandler.removeCallbacks(detailRunnable);
        if (llContent != null) {
            llContent.setVisibility(View.VISIBLE);

            lvChannelList.setVisibility(View.VISIBLE);
            llProgressBar.setVisibility(View.VISIBLE);
            llSideBar.setVisibility(View.VISIBLE);
            llDetails.setVisibility(View.VISIBLE);
            vtvCategory.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
            int margin = getResources().getDimensionPixelOffset(R.dimen.margin_20dp);
            params.setMargins(margin, margin, margin, margin);
            // Undoes the bottom anchoring that the left key and number entry set on the detail
            // panel.
            params.bottomToTop = llProgressBar.getId();
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            rlVideo.setLayoutParams(params);
        }
        ivChannelLogoCenter.setVisibility(View.GONE);

        lvChannelList.requestFocus();
    }

    /**
     * Closes the guide and returns the video to zero margins, then flashes the playing channel's
     * logo in the centre for 3 s.
     */
    public void hideGuide() {
        if (llContent != null) {
            lvChannelList.setVisibility(View.GONE);
            llProgressBar.setVisibility(View.GONE);
            llSideBar.setVisibility(View.GONE);
            llDetails.setVisibility(View.GONE);
            vtvCategory.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            rlVideo.setLayoutParams(params);
            if (liveMenuAdapter.getCurrentPlayingChannel() != null) {
                ivChannelLogoCenter.setVisibility(View.VISIBLE);
                // Each call posts its own 3 s hide on a fresh Handler, and none is cancelled.
                new Handler().postDelayed(() -> {
                    ivChannelLogoCenter.setVisibility(View.GONE);
                }, 3000);
                ChannelItem selectedChannel = liveMenuAdapter.getCurrentPlayingChannel();
                if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                    Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    ivChannelLogoCenter.setBackground(d);
                } else {
                    if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                                Drawable d = new BitmapDrawable(getResources(), bitmap);
                                ivChannelLogoCenter.setBackground(d);
                                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                /* Create new bitmap and put it into cache */
                                if (Utils.bitmapLogo == null) {
                                    Bitmap bitmap11 = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                                    // calculate the scale
                                    float scaleWidth = ((float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp)) / bitmap11.getWidth();
                                    float scaleHeight = ((float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp)) / bitmap11.getHeight();

                                    // create a matrix for the manipulation
                                    Matrix matrix = new Matrix();
                                    // resize the bit map
                                    matrix.postScale(scaleWidth, scaleHeight);
                                    // recreate the new Bitmap
                                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap11, 0, 0, bitmap11.getWidth(), bitmap11.getHeight(), matrix, true);
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, resizedBitmap);
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                                } else {
                                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
                        if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                            Utils.loadImageInto(this,
                                    selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp),
                                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                        }
                    }
                }
            }
        }
    }


    /**
     * First fetch of the chain: reads live categories, marks those in LIVE_PARENTAL as locked,
     * prepends All Channels (id 0) and Favorites (id -1), then starts getAllEpgData.
     */
    private void getLiveCategory() {
        String serverUrl = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "server_url", getString(R.string.base_url));
        String userName = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "username", "");
        String userPassword = Utils.getSharePreferenceValue(LiveDigitalActivity.this, "password", "");
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.CHANNEL_CATEGORY_LIST.clear();

        XtreamAPI.getLiveCategory(userName, userPassword, serverUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CategoryItem category = new CategoryItem();
                        // Missing fields default to an empty id or name and a parent id of -1.
                        category.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        category.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        // getInt throws for a non-numeric parent_id, which sends the whole parse
                        // to the catch with the list partly filled and the fixed entries not
                        // added.
                        category.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;
                        if (AppConstants.LIVE_PARENTAL.values.contains(category.category_id)) {
                            category.locked = true;
                        }
                        AppConstants.CHANNEL_CATEGORY_LIST.add(category);
                    }
                    // Add Favorite category
                    CategoryItem category = new CategoryItem();
                    category.category_id = "-1";
                    category.category_name = getString(R.string.favorite_category);
                    category.parent_id = -1;
                    // Inserting Favorites at 0 and then All Channels at 0 leaves All Channels
                    // first and Favorites second; number lookup relies on this when it treats
                    // category index 0 as not found.
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, category);
                    // Add All Channels category
                    CategoryItem allCategory = new CategoryItem();
                    allCategory.category_id = "0";
                    allCategory.category_name = getString(R.string.all_channels);
                    allCategory.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, allCategory);
                    llLoadingLayout.setVisibility(View.GONE);
                    getAllEpgData();
                } catch (final JSONException e) {
                    // A malformed response logs the body and stops the chain without fetching the
                    // guide.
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
     * Second fetch: downloads the XMLTV-style guide, builds one ChannelItem per channel element
     * into EPG_MAP keyed by its id, then attaches each programme to its channel while widening the
     * global EARLIEST_DATE and LATEST_DATE. On success it starts getChannelData.
     */
    private void getAllEpgData() {
        String strUserName = Utils.getSharePreferenceValue(this, "username", "");
        String strUserPassword = Utils.getSharePreferenceValue(this, "password", "");
        String strServerUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.EPG_MAP.clear();

        XtreamAPI.getAllEpgData(strUserName, strUserPassword, strServerUrl, this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                new Thread(() -> {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    Document document;
                    try {
                        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                        // The whole response is parsed in memory as UTF-8 bytes on a worker
                        // thread.
                        document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        // normalize merges adjacent text nodes so getTextContent returns whole
                        // strings.
                        document.getDocumentElement().normalize();
                        // Process to get channels
                        NodeList channelList = document.getElementsByTagName("channel");
                        for (int i = 0; i < channelList.getLength(); i++) {
                            Node node = channelList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                ChannelItem channelItem = new ChannelItem();
                                // get channel id
                                channelItem.m_sEPGChannelID = element.getAttribute("id");
                                // process sub nodes
                                if (element.hasChildNodes()) {
                                    // process display-name
                                    NodeList displayNameList = element.getElementsByTagName("display-name");
                                    // Only the first display-name and the first icon's src are
                                    // used.
                                    if (displayNameList != null && displayNameList.getLength() > 0) {
                                        channelItem.m_sTvName = displayNameList.item(0).getTextContent();
                                    }
                                    NodeList chIconList = element.getElementsByTagName("icon");
                                    if (chIconList != null && chIconList.getLength() > 0) {
                                        channelItem.m_sStreamIcon = ((Element) element.getElementsByTagName("icon").item(0)).getAttribute("src");
                                    }
                                    // Put only inside the has-children branch: a channel element
                                    // with no children never enters EPG_MAP, and its programmes
                                    // find no channel below.
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }
                        // Process to get topics
                        NodeList topicList = document.getElementsByTagName("programme");
                        for (int i = 0; i < topicList.getLength(); i++) {
                            Node node = topicList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element element = (Element) node;
                                ItemTopic itemTopic = new ItemTopic();
                                // get channel id of topic
                                itemTopic.m_sChannelID = element.getAttribute("channel");
                                // process sub children
                                if (element.getElementsByTagName("title").getLength() > 0)
                                    itemTopic.m_sTitle = element.getElementsByTagName("title").item(0).getTextContent();
                                if (element.getElementsByTagName("desc").getLength() > 0)
                                    itemTopic.m_sDescription = element.getElementsByTagName("desc").item(0).getTextContent();
                                // Guide times are 14 digits, a space and a zone offset, matching
                                // this pattern after DateUtil.UTCStringToLocalString.
                                SimpleDateFormat formatStart = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    itemTopic.m_dateTopicStart = formatStart.parse(DateUtil.UTCStringToLocalString(element.getAttribute("start")));
                                    itemTopic.m_dateTopicEnd = formatStart.parse(DateUtil.UTCStringToLocalString(element.getAttribute("stop")));
                                    // EARLIEST_DATE and LATEST_DATE span every programme of every
                                    // channel and are not reset here; getChannelData pads each
                                    // channel out to them.
                                    if (AppConstants.EARLIEST_DATE.after(itemTopic.m_dateTopicStart))
                                        AppConstants.EARLIEST_DATE.setTime(itemTopic.m_dateTopicStart.getTime());
                                    if (AppConstants.LATEST_DATE.before(itemTopic.m_dateTopicEnd))
                                        AppConstants.LATEST_DATE.setTime(itemTopic.m_dateTopicEnd.getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                ChannelItem channelItem = AppConstants.EPG_MAP.get(itemTopic.m_sChannelID);
                                if (channelItem != null) {
                                    // A topic is kept only with both dates, end strictly after
                                    // start, and no clash with the channel's existing topics as
                                    // judged by ArrayItemTopic.duplicatedTimeRange; programmes for
                                    // unknown channel ids are dropped.
                                    if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null && !itemTopic.m_dateTopicEnd.equals(itemTopic.m_dateTopicStart) && itemTopic.m_dateTopicEnd.after(itemTopic.m_dateTopicStart) && !channelItem.m_arrItemTopic.duplicatedTimeRange(itemTopic)) {
                                        channelItem.m_arrItemTopic.add(itemTopic);
                                    }
                                }
                            }
                        }
                        // getChannelData is called on the UI thread because it touches views.
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            getChannelData();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                        });
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onError(Object result) {
                // A network error ends the chain with the spinner hidden.
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Last fetch: lists every live stream, joins each to its guide channel by epg_channel_id,
     * fills in stream fields, pads its topics into a gap-free timeline, builds EPGDATA and
     * EPG_CATCH_UP_DATA, then sorts by number and calls updateEpg.
     */
    private void getChannelData() {
        String serverUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String userPassword = Utils.getSharePreferenceValue(this, "password", "");
        llLoadingLayout.setVisibility(View.VISIBLE);
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(userName, userPassword, serverUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(final String result) {
                // One current time is taken for the whole batch and used by the catch-up test.
                final Date currentDate = Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String strEPGChannelID = object.has("epg_channel_id") ? object.getString("epg_channel_id") : "";
                            // Blank ids and the literal string null are folded into an empty key.
                            if (strEPGChannelID == null || strEPGChannelID.isEmpty() || strEPGChannelID.equalsIgnoreCase("null"))
                                strEPGChannelID = "";
                            ChannelItem channelItem;
                            // A stream whose id has no guide channel gets a fresh ChannelItem.
                            if (AppConstants.EPG_MAP.get(strEPGChannelID) == null) {
                                channelItem = new ChannelItem();
                            } else {
                                // The first stream with a guide id takes the map's item itself and
                                // sets its m_sTvNum below; a later stream sharing that id finds
                                // m_sTvNum set and gets its own copy, so two streams do not
                                // overwrite one item.
                                if (AppConstants.EPG_MAP.get(strEPGChannelID) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(strEPGChannelID)).m_sTvNum != null) {
                                    channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(strEPGChannelID)));
                                } else {
                                    channelItem = AppConstants.EPG_MAP.get(strEPGChannelID);
                                }
                            }
                            channelItem.m_sTvName = object.has("name") ? object.getString("name") : "";
                            channelItem.m_sEPGChannelID = object.has("epg_channel_id") ? object.getString("epg_channel_id") : "";

                            channelItem.m_sTvNum = object.has("num") ? object.getString("num") : "";
                            channelItem.m_sStreamType = object.has("stream_type") ? object.getString("stream_type") : "";

                            channelItem.m_sStreamID = object.has("stream_id") ? object.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = object.has("stream_icon") ? object.getString("stream_icon") : "";

                            channelItem.m_sAdded = object.has("added") ? object.getString("added") : "";
                            channelItem.m_sCategory_ID = object.has("category_id") ? object.getString("category_id") : "";

                            // Streams without a category are skipped, after their fields were
                            // already written onto the item.
                            if (channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null"))
                                continue;

                            channelItem.m_sCustomSID = object.has("custom_sid") ? object.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = object.has("tv_archive") ? object.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = object.has("direct_source") ? object.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = object.has("tv_archive_duration") ? object.getString("tv_archive_duration") : "";
                            AppConstants.EPGDATA.add(channelItem);
                            // Topics from the guide are stamped with this channel's number; the
                            // placeholders added below set it themselves.
                            for (ItemTopic itemTopic : channelItem.m_arrItemTopic) {
                                itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                            }
                            // Catch-up channels have tv_archive 1, more than one topic and a first
                            // topic that had started by currentDate.
                            if (channelItem.m_sTVArchive.equals("1")) {
                                if (channelItem.m_arrItemTopic.size() > 1 && channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null && !channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(currentDate))
                                    AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                            }
                            // A channel with no guide gets one undated placeholder topic, which
                            // later code shows as unlimited and counts as having no guide.
                            if (channelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic itemTopic = new ItemTopic();
                                itemTopic.m_sTitle = "Program information not available";
                                itemTopic.m_dateTopicStart = null;
                                itemTopic.m_dateTopicEnd = null;
                                itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(itemTopic);
                            } else {
                                // Topics are sorted by start time; every guide topic has a start,
                                // since getAllEpgData rejects undated ones.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                ArrayItemTopic itemTopics = channelItem.m_arrItemTopic;
                                // Gaps between consecutive topics get placeholders. For A
                                // 10:00-11:00 then B 11:30-12:00, an 11:00-11:30 placeholder goes
                                // in at j = 1; add(j++) and the loop's own increment then step
                                // past it and B, whose pair has no gap by construction.
                                for (int j = 1; j < itemTopics.size(); j++) {
                                    if (!itemTopics.get(j - 1).m_dateTopicEnd.equals(itemTopics.get(j).m_dateTopicStart) && itemTopics.get(j - 1).m_dateTopicEnd.before(itemTopics.get(j).m_dateTopicStart)) {
                                        ItemTopic itemTopic = new ItemTopic();
                                        itemTopic.m_sTitle = "Program information not available";
                                        itemTopic.m_dateTopicStart = new Date(itemTopics.get(j - 1).m_dateTopicEnd.getTime());
                                        itemTopic.m_dateTopicEnd = new Date(itemTopics.get(j).m_dateTopicStart.getTime());
                                        itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                        itemTopics.add(j++, itemTopic);
                                    }
                                }
                                // A leading placeholder runs from EARLIEST_DATE to the first topic
                                // when that topic starts later.
                                Date start = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (itemTopics.get(0).m_dateTopicStart != null && itemTopics.get(0).m_dateTopicStart.after(start)) {
                                    // Fill the gap before the first topic
                                    ItemTopic itemTopic = new ItemTopic();
                                    itemTopic.m_sTitle = "Program information not available";
                                    itemTopic.m_dateTopicStart = new Date(start.getTime());
                                    itemTopic.m_dateTopicEnd = new Date(itemTopics.get(0).m_dateTopicStart.getTime());
                                    itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                    itemTopics.add(0, itemTopic);
                                }
                                // A trailing placeholder runs from the last topic's end to
                                // LATEST_DATE when it ends earlier; the first topic's end is
                                // always set here, so only the second test decides.
                                Date end = new Date(AppConstants.LATEST_DATE.getTime());
                                if (itemTopics.get(0).m_dateTopicEnd != null && itemTopics.get(itemTopics.size() - 1).m_dateTopicEnd.before(end)) {
                                    // Fill the gap after the last topic
                                    ItemTopic itemTopic = new ItemTopic();
                                    itemTopic.m_sTitle = "Program information not available";
                                    itemTopic.m_dateTopicStart = new Date(itemTopics.get(itemTopics.size() - 1).m_dateTopicEnd.getTime());
                                    itemTopic.m_dateTopicEnd = new Date(end.getTime());
                                    itemTopic.m_sChannelNumber = channelItem.m_sTvNum;
                                    itemTopics.add(itemTopic);
                                }
                            }
                        }
                        // Channels are ordered by ChannelComparator before the list is shown.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    } catch (final JSONException e) {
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

    /**
     * Recomputes channelCount on every category: per-id counts from EPGDATA, the total for id 0
     * and favourites for id -1, each honouring is_all_channels. A category with no channel in
     * EPGDATA keeps the count it had.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> categoryCount = new HashMap<>();
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // Ids seen for the first time get a zero entry so the increment below always finds a
            // value.
            if (categoryCount.get(channelItem.m_sCategory_ID) == null) {
                categoryCount.put(channelItem.m_sCategory_ID, 0);
            }
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true))))
                categoryCount.put(channelItem.m_sCategory_ID, Objects.requireNonNull(categoryCount.get(channelItem.m_sCategory_ID)) + 1);
            else {
                if (channelItem.m_arrItemTopic.size() > 1)
                    categoryCount.put(channelItem.m_sCategory_ID, Objects.requireNonNull(categoryCount.get(channelItem.m_sCategory_ID)) + 1);
            }
        }
        for (CategoryItem categoryItem : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (categoryItem.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true))))
                    categoryItem.channelCount = AppConstants.EPGDATA.size();
                else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (channelItem.m_arrItemTopic.size() > 1)
                            categoryItem.channelCount++;
                    }
                }
            } else if (categoryItem.category_id.equalsIgnoreCase("-1")) {
                // The favourites count matches filterChannel: starred numbers, and with
                // is_all_channels false only those with more than one topic.
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true)))) {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum))
                            categoryItem.channelCount++;
                    }
                } else {
                    categoryItem.channelCount = 0;
                    for (ChannelItem channelItem : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum) && channelItem.m_arrItemTopic.size() > 1)
                            categoryItem.channelCount++;
                    }
                }
            } else {
                if (categoryCount.get(categoryItem.category_id) != null)
                    categoryItem.channelCount = Objects.requireNonNull(categoryCount.get(categoryItem.category_id));
            }
        }
    }

    /**
     * Rebuilds EPG_FILTERED_DATA as all channels, or those with guide data, recounts categories,
     * activates the first row, shows the content and, when the intent carries
     * reminder_channel_number, jumps to that channel.
     */
    private void updateEpg() {
        liveCategoryMenuAdapter.notifyDataSetChanged();
        liveMenuAdapter.notifyDataSetChanged();
        AppConstants.EPG_FILTERED_DATA.clear();
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_all_channels", String.valueOf(true))))
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        else {
            for (ChannelItem channelItem : AppConstants.EPGDATA) {
                if (channelItem.m_arrItemTopic.size() > 1)
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
            }
        }
        calculateCountForCategory();
        liveMenuAdapter.notifyDataSetChanged();
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            lvChannelList.setSelection(0);
            // Activating row 0 fills the detail panel and gives progressRunnable a row to follow.
            liveMenuAdapter.setActiveMenuIndex(0);
            updateSelectedTopicInfo(false);
        }
        llContent.setVisibility(View.VISIBLE);
        lvChannelList.requestFocus();
        // A reminder launch goes through goToChannel, which tunes the channel 2 s later.
        if (getIntent().getStringExtra("reminder_channel_number") != null && !getIntent().getStringExtra("reminder_channel_number").isEmpty()) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }
    }

    /**
     * Handles browsing keys without opening the guide. Up/down move the active row by one and
     * queue that channel; digits and forward-delete edit the number buffer, look the channel up in
     * EPGDATA, switch to its category and queue it. Tuning happens in selectChannelRunnable 2 s
     * after the last key.
     */
    private void selectChannelByNumber(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Row 0 is the top; up there does nothing and leaves no channel queued.
                if (liveMenuAdapter.getActiveMenuIndex() > 0) {
                    lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex() - 1);
                    liveMenuAdapter.setActiveMenuIndex(liveMenuAdapter.getActiveMenuIndex() - 1);
                    // With the guide hidden the detail panel is shown over the video, anchored as
                    // for the left key.
                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null) ||
                                (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null) || mVideoSurface != null) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    updateSelectedTopicInfo(false);
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex());

                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    // Each press restarts the 2 s countdown, so repeated presses browse without
                    // tuning until 2 s pass.
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // Bounded by the last row of EPG_FILTERED_DATA.
                if (liveMenuAdapter.getActiveMenuIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex() + 1);
                    liveMenuAdapter.setActiveMenuIndex(liveMenuAdapter.getActiveMenuIndex() + 1);
                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null) ||
                                (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null) || mVideoSurface != null) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    updateSelectedTopicInfo(false);
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(liveMenuAdapter.getActiveMenuIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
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
                // KEYCODE_0 to KEYCODE_9 are consecutive, so the offset is the digit; pressing 1
                // then 2 builds 12.
                selectedChannelNumber += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
                if (selectedChannelNumber.isEmpty()) return;
                // Index 0 is also the position of All Channels, so a match found there would not
                // stop the outer loop. For each channel with this exact number, the first category
                // with its id is taken, and the outer loop stops at the first channel whose
                // category sits at a later index.
                int selectCategoryId = 0;
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    // Numbers are compared as exact strings, so 012 does not match 12.
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelItem = channelItem;
                                selectCategoryId = i;
                                break;
                            }
                        }
                        if (selectCategoryId != 0) break;
                    }
                }
                if (selectedChannelItem != null) {
                    liveCategoryMenuAdapter.setActiveMenuIndex(selectCategoryId);
                    liveCategoryMenuAdapter.notifyDataSetChanged();
                    // Switches the list to the channel's category, then finds its row there.
                    filterChannel(selectCategoryId);
                    int index = 0;
                    for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                        if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            if (lvChannelList != null) lvChannelList.setSelection(index);
                            liveMenuAdapter.setActiveMenuIndex(index);
                            break;
                        }
                        index++;
                    }
                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null) ||
                                (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null) || mVideoSurface != null) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    showSelectedTopicInfo(selectedChannelItem);
                } else {
                    // No match: the panel is hidden but the digits stay on screen, and the
                    // runnable later just clears them.
                    llDetails.setVisibility(View.GONE);
                }
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                // A number that begins a longer one, like 1 before 12, is shown but never tuned if
                // the next digit arrives within 2 s.
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            // Forward-delete drops the last digit and looks up the shorter number; deleting the
            // only digit returns without reposting, so nothing is tuned.
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (selectedChannelNumber.isEmpty()) return;
                if (selectedChannelNumber.length() == 1) selectedChannelNumber = "";
                else selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                if (selectedChannelNumber.isEmpty()) return;
                selectedChannelItem = null;
                int selectCategoryId1 = 0;
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelItem = channelItem;
                                selectCategoryId1 = i;
                                break;
                            }
                        }
                        if (selectCategoryId1 != 0) break;
                    }
                }
                if (selectedChannelItem != null) {
                    liveCategoryMenuAdapter.setActiveMenuIndex(selectCategoryId1);
                    liveCategoryMenuAdapter.notifyDataSetChanged();
                    filterChannel(selectCategoryId1);
                    int index = 0;
                    for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                        if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            if (lvChannelList != null) lvChannelList.setSelection(index);
                            liveMenuAdapter.setActiveMenuIndex(index);
                            break;
                        }
                        index++;
                    }
                    if (lvChannelList.getVisibility() != View.VISIBLE) {
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                        if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null) ||
                                (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null) || mVideoSurface != null) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                            params.bottomToBottom = llDetails.getId();
                            rlVideo.setLayoutParams(params);
                        }
                    }
                    showSelectedTopicInfo(selectedChannelItem);
                } else {
                    llDetails.setVisibility(View.GONE);
                }
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
        }
    }

    /**
     * Initialize the selected player and start the current stream.
     */
    private void initializePlayer() {
        // Marks the playing row before starting, so the list shows it even while buffering.
        liveMenuAdapter.setCurrentPlayingChannel(currentChannelItem);
        liveMenuAdapter.notifyDataSetChanged();
        Log.e("Stream URL : ", streamUrl);

        // The ExoPlayer is built once and reused; each call prepares a new media source for
        // streamUrl on it.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            playerView.setVisibility(View.VISIBLE);
            if (player == null) {
                // Buffers at least 60 s and at most 90 s of media, keeping the library defaults
                // for how much is needed to start and to resume after a rebuffer.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                        60000, 90000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build();
                player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setLoadControl(loadControl).build();
                // Forces the lowest-bitrate variant when a stream offers several.
                player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters()
                                .buildUpon()
                                .setForceLowestBitrate(true)
                                .build());
                // PlayerEventListener drives the spinner, progress loop, reconnects and track
                // lists.
                player.addListener(new PlayerEventListener());
                playerView.setPlayer(player);
                // The controller is hidden and, when shown, disappears after 1 s.
                playerView.hideController();
                playerView.setControllerShowTimeoutMs(1000);
                // Plays as soon as ready unless the last player was paused when released.
                player.setPlayWhenReady(shouldAutoPlay);

                SubtitleView subtitleView = playerView.getSubtitleView();
                if (null != subtitleView) {
                    // Captions are white text with no background or edge, sized from
                    // preferred_font_size in sp with a default of 12.
                    int preferredFontSize = Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(Dimension.SP, preferredFontSize);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }
            // With no URL the player is created but nothing is prepared.
            if (streamUrl == null || streamUrl.isEmpty()) return;
            MediaItem mediaItem;
            // The URL passes through Utils.makeAvaiableUrl before use.
            mediaItem = new MediaItem.Builder().setUri(Uri.parse(Utils.makeAvaiableUrl(streamUrl))).build();
            BaseMediaSource mediaSource;
            // The .m3u8 suffix test uses the raw streamUrl; anything else goes through a
            // progressive source.
            if (streamUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            } else
                mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            // Skipped after reconnectRunnable set the -1 sentinel, so a reconnect does not seek.
            if (currentWindow != -1)
                player.seekTo(currentWindow, playbackPosition);
            // The two false flags keep the seek above instead of resetting position and state.
            player.prepare(mediaSource, false, false);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
            mVideoView.setVisibility(View.VISIBLE);
            // Errors hide the spinner, show the label and retry after 5 s through
            // reconnectRunnable.
            mVideoView.setOnErrorListener((mp, what, extra) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return true;
            });
            // Once prepared, the spinner hides and the 500 ms progress loop starts.
            mVideoView.setOnPreparedListener(mp -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500);
            });
            // Loads the IJK native libraries, once per process, before the path is opened.
            IjkMediaPlayer.loadLibrariesOnce(null);
            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                // The spinner stays up until the prepared callback hides it.
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mVideoSurface.setVisibility(View.VISIBLE);
            final ArrayList<String> args = new ArrayList<>();
            // Subtitle size for VLC is in pixels: 12 sp at a density of 2 with font scale 1 gives
            // 24 px.
            int preferredFontSize = Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "preferred_font_size", String.valueOf(12)));
            int fontSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, preferredFontSize, getResources().getDisplayMetrics());
            // Options for the LibVLC instance: verbose logging, 5,000 ms network and 2,000 ms live
            // caching, dropping and skipping late frames, HTTP reconnect, network clock sync, a
            // hardware decoder choice and the font size.
            args.add("-vvv");
            args.add("--network-caching=5000");
            args.add("--live-caching=2000");
            args.add("--drop-late-frames");
            args.add("--skip-frames");
            args.add("--http-reconnect");
            args.add("--network-synchronisation");
            args.add("--avcodec-hw=dxva2");
            args.add(String.format("--freetype-fontsize=%d", fontSizePx));
            // Each call builds a new LibVLC and player, so an existing one is released first.
            if (mMediaPlayer != null) releasePlayer();
            mLibVLC = new LibVLC(this, args);
            // With no stored user agent, the HTTP agent comes from Media3's Util.getUserAgent;
            // otherwise the stored one is used for both arguments.
            if (Utils.securityInfo.userAgent == null || Utils.securityInfo.userAgent.isEmpty()) {
                mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Util.getUserAgent(this, "mediaPlayerSample"));
            } else {
                mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
            }
            mMediaPlayer = new MediaPlayer(mLibVLC);
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            // Output goes to mVideoSurface, and this activity receives the surface and new-layout
            // callbacks.
            vout.setVideoView(mVideoSurface);
            vout.attachViews(this);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.setEventListener(this);

            // Per-media options fill the screen and set 2,000 ms network and live caching.
            Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            media.addOption(":fill-screen");
            media.addOption(":network-caching=" + 2000);
            media.addOption(":live-caching=" + 2000);
            mMediaPlayer.setMedia(media);
            // The player keeps its own reference after setMedia, so the local one is released at
            // once.
            media.release();
            // Before the first layout both sizes are 0; the layout listener and onNewVideoLayout
            // refit the video once real sizes exist.
            int widthDevice = rlVideo.getWidth();
            int heightDevice = rlVideo.getHeight();
            mMediaPlayer.setAspectRatio(widthDevice + ":" + heightDevice);
            mMediaPlayer.play();
            if (mOnLayoutChangeListener == null) {
                // Any change of rlVideo's bounds posts one refit, dropping any not yet run.
                mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            rlVideo.addOnLayoutChangeListener(mOnLayoutChangeListener);

            // VLC has no prepared callback in this class, so the 500 ms progress loop starts at
            // once.
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.postDelayed(progressRunnable, 500);
        }
    }

    /**
     * Combines two Player callbacks into one state check: each stores its value, then the last
     * known playback state and play-when-ready are evaluated together.
     */
    protected class PlayerEventListener implements Player.Listener {
        /**
         * Both start at their defaults, 0 and false, until the first callback sets them.
         */
        int playbackState_;
        boolean playWhenReady_;

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            playbackState_ = playbackState;
            onPlayerStateChanged();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            playWhenReady_ = playWhenReady;
            onPlayerStateChanged();
        }

        void onPlayerStateChanged() {
            boolean playWhenReady = playWhenReady_;
            int state = playbackState_;
            // Buffering shows the spinner; ready hides it and restarts the progress loop.
            if (state == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (state == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler.postDelayed(progressRunnable, 500);
            } else if (state == Player.STATE_ENDED || !playWhenReady) {
                playerView.setKeepScreenOn(false);
                runOnUiThread(() -> {
                    llLoadingLayout.setVisibility(View.GONE);
                    tvLoading.setVisibility(View.VISIBLE);
                });
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
            } else {
                playerView.setKeepScreenOn(true);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Once an audio language has been collected, later track changes add nothing to either
            // list.
            if (audioTrackList.size() != 0)
                return;
            // The disable entry goes first, which is why the caption menu needs more than one
            // entry.
            subTitleTrackList.add(getString(R.string.disable));
            for (Tracks.Group trackGroup : tracks.getGroups()) {
                TrackGroup trackGroupInfo = trackGroup.getMediaTrackGroup();
                if (trackGroupInfo != null && trackGroupInfo.length > 0 &&
                        trackGroupInfo.getFormat(0).sampleMimeType != null) {
                    // Each group is judged by its first format: audio groups with a non-empty
                    // language feed the audio menu, and application groups feed the caption menu
                    // without duplicates.
                    if (Objects.requireNonNull(trackGroupInfo.getFormat(0).sampleMimeType).startsWith("audio")) {
                        if (trackGroupInfo.getFormat(0).language != null) {
                            if (!Objects.requireNonNull(trackGroupInfo.getFormat(0).language).isEmpty())
                                audioTrackList.add(trackGroupInfo.getFormat(0).language);
                        }
                    }
                    if (Objects.requireNonNull(trackGroupInfo.getFormat(0).sampleMimeType).startsWith("application")) {
                        if (!subTitleTrackList.contains(trackGroupInfo.getFormat(0).language)) {
                            if (trackGroupInfo.getFormat(0).language != null) {
                                if (!Objects.requireNonNull(trackGroupInfo.getFormat(0).language).isEmpty())
                                    subTitleTrackList.add(trackGroupInfo.getFormat(0).language);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Checks connectivity on a worker thread: when connected, only the label shows; when
         * offline, the player stops, its view hides and a toast appears. In both cases a reconnect
         * runs 5 s later, and initializePlayer makes the view visible again.
         */
        @Override
        public void onPlayerError(PlaybackException playbackError) {
            new Thread(() -> {
                String msg = "Network Connection Error";
                if (Utils.getConnectivityStatus(LiveDigitalActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveDigitalActivity.this, msg, Toast.LENGTH_SHORT).show();
                        if (player != null) player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }
    }

    /**
     * Stops the progress and reconnect loops and tears down the active engine. ExoPlayer saves its
     * position and play-when-ready before release; VLC detaches its layout listener, pending
     * surface posts and views before releasing player and LibVLC.
     */
    private void releasePlayer() {
        progressHandler.removeCallbacks(progressRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null) {
                // Saved first so onSaveInstanceState and the next initializePlayer can restore
                // them.
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
            // IjkVideoView is stopped and released, and its object stays for the next start.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            updateStartPosition();
            if (mOnLayoutChangeListener != null) {
                rlVideo.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }
            mHandler.removeCallbacks(mRunnable);
            mHandler.removeCallbacks(positionCheckRunnable);
            if (mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mLibVLC.release();
                // Only mMediaPlayer is nulled; mLibVLC is replaced on the next start.
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Fits the VLC video into displayW by displayH keeping its shape: rotated tracks swap width
     * and height, a non-square sample aspect widens the width, then the scale that fits both sides
     * is chosen. Example: 1920x1080 into 1280x720 gives equal ratios of about 1.78 and scale 1280
     * / 1920, about 0.667, and 0.667 x 1080 = 720 fits.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        // Before a video track exists there is nothing to fit.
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
        // Example: 720 wide with a sample aspect of 16:15 becomes 720 x 16 / 15 = 768.
        if (vtrack.sarNum != vtrack.sarDen)
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;
        float ar = videoW / (float) videoH;
        float dar = displayW / (float) displayH;
        float scale;
        // When the display is relatively wider, the width scale is tried first and replaced by the
        // height scale if the height would overflow; otherwise the reverse. Example: 720x576 into
        // 1280x720 tries 1280 / 720, about 1.78, but 1.78 x 576 is about 1024, over 720, so the
        // scale becomes 720 / 576 = 1.25.
        if (dar >= ar) {
            scale = displayW / (float) videoW; /* horizontal */
            if (scale * videoH > displayH)
                scale = displayH / (float) videoH;
        } else {
            scale = displayH / (float) videoH; /* vertical */
            if (scale * videoW > displayW)
                scale = displayW / (float) videoW;
        }
        // A zero width or height skips setScale, but the aspect ratio is still set to the display
        // size.
        if (videoW != 0 && videoH != 0)
            mMediaPlayer.setScale(scale);
        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
        mVideoSurface.invalidate();
    }

    /**
     * Required by IVLCVout.Callback; surface creation and loss need no action here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    /**
     * Pushes rlVideo's size to VLC and refits; a zero width or height, as before layout, makes it
     * return without doing anything.
     */
    private void updateVideoSurfaces() {
        int playerWidth = rlVideo.getWidth();
        int playerHeight = rlVideo.getHeight();
        if (playerWidth * playerHeight == 0)
            return;
        mMediaPlayer.getVLCVout().setWindowSize(playerWidth, playerHeight);
        changeMediaPlayerLayout(playerWidth, playerHeight);
    }

    /**
     * VLC reports a new video geometry; the refit reads the current track rather than these
     * arguments.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateVideoSurfaces();
    }

    /**
     * Only buffering, error, time and position events are handled; all others are ignored.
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
     * On error the spinner hides and a toast appears; this handler schedules no reconnect.
     */
    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Position events hide the spinner; if the time still reads 0, a restart check is queued.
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
     * Time events mean playback is advancing, so the spinner hides.
     */
    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the ExoPlayer's selector; the menus call it only in the ExoPlayer engine.
     */
    public TrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    /**
     * Jumps to a channel by number as if it were typed: looks it up in EPGDATA, switches to its
     * category, activates its row and shows details, and selectChannelRunnable tunes it 2 s later.
     * updateEpg uses it for reminder launches.
     */
    public void goToChannel(String strNumber) {
        selectedChannelItem = null;
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        selectedChannelNumber = strNumber;
        if (selectedChannelNumber.isEmpty()) return;
        int selectCategoryId2 = 0;
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                    if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                        selectedChannelItem = channelItem;
                        selectCategoryId2 = i;
                        break;
                    }
                }
                if (selectCategoryId2 != 0) break;
            }
        }
        if (selectedChannelItem != null) {
            liveCategoryMenuAdapter.setActiveMenuIndex(selectCategoryId2);
            liveCategoryMenuAdapter.notifyDataSetChanged();
            filterChannel(selectCategoryId2);
            int index = 0;
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                    if (lvChannelList != null) lvChannelList.setSelection(index);
                    liveMenuAdapter.setActiveMenuIndex(index);
                    break;
                }
                index++;
            }
            if (lvChannelList.getVisibility() != View.VISIBLE) {
                llDetails.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.VISIBLE);
                if ((Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1 && playerView != null) ||
                        (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0 && mVideoView != null) || mVideoSurface != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rlVideo.getLayoutParams();
                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.bottomToBottom = llDetails.getId();
                    rlVideo.setLayoutParams(params);
                }
            }
            showSelectedTopicInfo(selectedChannelItem);
        } else {
            llDetails.setVisibility(View.GONE);
        }
        tvSelectedChannelNumber.setText(selectedChannelNumber);
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds a table of player, media, per-track and network details for the active engine and
     * shows it in a dialog with a close button.
     */
    public void showMediaInfo() {
        TableLayoutBinder builder = new TableLayoutBinder(this);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 1) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            // Resolution shows as width*height, or N_A before a video format is known; length is
            // fixed at --:-- for live streams.
            builder.appendRow2(R.string.mi_resolution, player.getVideoFormat() == null ? getString(R.string.N_A) : player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            builder.appendRow2(R.string.mi_length, "--:--");
            // Each track group is described by its first format, as an audio or a video section.
            TrackGroupArray groupArray = player.getCurrentTrackGroups();
            for (int index = 0; index < groupArray.length; index++) {
                if (groupArray.get(index) != null && groupArray.get(index).length > 0 && groupArray.get(index).getFormat(0).sampleMimeType != null) {
                    if (Objects.requireNonNull(groupArray.get(index).getFormat(0).sampleMimeType).startsWith("audio")) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                        builder.appendRow2(R.string.mi_type, groupArray.get(index).getFormat(0).sampleMimeType);
                        builder.appendRow2(R.string.mi_language, groupArray.get(index).getFormat(0).language);
                        builder.appendRow2(R.string.mi_codec, groupArray.get(index).getFormat(0).codecs);
                        builder.appendRow2(R.string.mi_profile_level, groupArray.get(index).getFormat(0).containerMimeType);
                        builder.appendRow2(R.string.mi_sample_rate, groupArray.get(index).getFormat(0).sampleRate + "Hz");
                        builder.appendRow2(R.string.mi_channels, String.valueOf(groupArray.get(index).getFormat(0).channelCount));
                        builder.appendRow2(R.string.mi_bit_rate, groupArray.get(index).getFormat(0).bitrate + "kb/s");
                    }
                    if (Objects.requireNonNull(groupArray.get(index).getFormat(0).sampleMimeType).startsWith("video")) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                        builder.appendRow2(R.string.mi_type, groupArray.get(index).getFormat(0).sampleMimeType);
                        builder.appendRow2(R.string.mi_language, groupArray.get(index).getFormat(0).language);
                        builder.appendRow2(R.string.mi_codec, groupArray.get(index).getFormat(0).codecs);
                        builder.appendRow2(R.string.mi_profile_level, groupArray.get(index).getFormat(0).containerMimeType);
                        builder.appendRow2(R.string.mi_sample_rate, groupArray.get(index).getFormat(0).sampleRate + "Hz");
                        builder.appendRow2(R.string.mi_channels, String.valueOf(groupArray.get(index).getFormat(0).channelCount));
                        builder.appendRow2(R.string.mi_bit_rate, groupArray.get(index).getFormat(0).bitrate + "kb/s");
                    }
                }
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveDigitalActivity.this, "is_exo_player", "1")) == 0) {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());

            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
            if (trackInfos != null) {
                IjkMediaFormat mediaFormat;
                String format;
                int trackType;
                int index = -1;
                String language;
                for (ITrackInfo info : trackInfos) {
                    ++index;
                    trackType = info.getTrackType();
                    // Section labels depend only on the track's position: 1 video, 2 audio, 4
                    // subtitle, and no label for the rest.
                    if (index == 1)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                    else if (index == 2)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                    else if (index == 4)
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                    else builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(trackType));

                    language = info.getLanguage();
                    language = mVideoView.buildLanguage(language);
                    builder.appendRow2(R.string.mi_language, language);

                    IMediaFormat mediaBuildFormat = info.getFormat();
                    // Codec details come only from IjkMediaFormat, and only for video and audio
                    // tracks.
                    if (mediaBuildFormat instanceof IjkMediaFormat) {
                        mediaFormat = (IjkMediaFormat) mediaBuildFormat;
                        switch (trackType) {
                            case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI);
                                builder.appendRow2(R.string.mi_codec, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI);
                                builder.appendRow2(R.string.mi_profile_level, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_PIXEL_FORMAT_UI);
                                builder.appendRow2(R.string.mi_pixel_format, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_RESOLUTION_UI);
                                builder.appendRow2(R.string.mi_resolution, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_FRAME_RATE_UI);
                                builder.appendRow2(R.string.mi_frame_rate, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI);
                                builder.appendRow2(R.string.mi_bit_rate, format);
                                break;
                            case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI);
                                builder.appendRow2(R.string.mi_codec, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI);
                                builder.appendRow2(R.string.mi_profile_level, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_SAMPLE_RATE_UI);
                                builder.appendRow2(R.string.mi_sample_rate, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_CHANNEL_UI);
                                builder.appendRow2(R.string.mi_channels, format);

                                format = mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI);
                                builder.appendRow2(R.string.mi_bit_rate, format);
                                break;
                        }
                    }
                }
            }
        } else {
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));

            builder.appendSection(R.string.mi_media);
            // Resolution comes from the current video track and length from getLength.
            builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));
            for (int index = 0; index < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); index++) {
                // Track type -1 is skipped, 0 is read as audio, 1 as video and anything else as a
                // subtitle track.
                if (mMediaPlayer.getMedia().getTrack(index).type == -1)
                    continue;
                if (mMediaPlayer.getMedia().getTrack(index).type == 0) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                    IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) mMediaPlayer.getMedia().getTrack(index);
                    if (null != audioTrack) {
                        builder.appendRow2(R.string.mi_type, audioTrack.codec != null ? audioTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, audioTrack.language != null ? audioTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, audioTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, "" + audioTrack.level);
                        builder.appendRow2(R.string.mi_bit_rate, "" + audioTrack.bitrate);
                    }
                } else if (mMediaPlayer.getMedia().getTrack(index).type == 1) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                    IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) mMediaPlayer.getMedia().getTrack(index);
                    if (null != videoTrack) {
                        builder.appendRow2(R.string.mi_type, videoTrack.codec != null ? videoTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, videoTrack.language != null ? videoTrack.language : "");
                        builder.appendRow2(R.string.mi_codec, videoTrack.codec);
                        builder.appendRow2(R.string.mi_profile_level, "" + videoTrack.level);
                        builder.appendRow2(R.string.mi_resolution, videoTrack.width + " * " + videoTrack.height);
                        // Only the frame rate numerator is shown.
                        builder.appendRow2(R.string.mi_frame_rate, "" + videoTrack.frameRateNum);
                        builder.appendRow2(R.string.mi_bit_rate, "" + videoTrack.bitrate);
                    }
                } else {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                    IMedia.Track subTitleTrack = mMediaPlayer.getMedia().getTrack(index);
                    if (null != subTitleTrack) {
                        builder.appendRow2(R.string.mi_type, subTitleTrack.codec != null ? subTitleTrack.codec : "");
                        builder.appendRow2(R.string.mi_language, subTitleTrack.language != null ? subTitleTrack.language : "");
                    }
                }
            }
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network rows come from the active NetworkInfo; with none there is no network section.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            Log.e("netInfo", netInfo.toString());
            builder.appendSection(R.string.network_information);
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());
            // Wi-Fi reads the IPv4 address from WifiManager; Ethernet takes the first non-loopback
            // interface address from getLocalIpAddress.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                builder.appendRow2(R.string.network_ip, Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ipAddress = getLocalIpAddress();
                if (ipAddress != null) {
                    builder.appendRow2(R.string.network_ip, ipAddress);
                }
            }
            // From API 24 the estimated downstream bandwidth of the active network is added in
            // kb/s.
            if (Build.VERSION.SDK_INT > 23) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                builder.appendRow2(R.string.network_speed, networkCapabilities.getLinkDownstreamBandwidthKbps() + " kb/s");
            }
        }
        AlertDialog.Builder adBuilder = builder.buildAlertDialogBuilder();
        adBuilder.setTitle(R.string.media_network_status);
        adBuilder.setNegativeButton(R.string.close, null);
        adBuilder.show();
    }

    /**
     * Returns the first non-loopback address of any interface in enumeration order, which may be
     * IPv4 or IPv6; null when none exists or the lookup fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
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

    /**
     * Orders topics by start time ascending; every start must be non-null.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {

        @Override
        public int compare(ItemTopic topic1, ItemTopic topic2) {
            return Long.compare(topic1.m_dateTopicStart.getTime(), topic2.m_dateTopicStart.getTime());
        }

    }

    /**
     * Orders channels by number as integers, so 9 comes before 10; empty numbers sort first and
     * compare equal to each other. A non-empty number that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {

        @Override
        public int compare(ChannelItem channel1, ChannelItem channel2) {
            if (channel1.m_sTvNum.isEmpty()) return channel2.m_sTvNum.isEmpty() ? 0 : -1;
            if (channel2.m_sTvNum.isEmpty()) return 1;
            return Integer.compare(Integer.parseInt(channel1.m_sTvNum), Integer.parseInt(channel2.m_sTvNum));
        }

    }

}
