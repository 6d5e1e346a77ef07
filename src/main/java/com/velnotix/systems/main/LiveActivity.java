/*
 * Live TV screen that downloads channel categories, an XMLTV-style programme guide and the live
 * stream list through XtreamAPI, merges them into the shared AppConstants lists, and plays the
 * chosen channel on one of three engines picked by the "is_exo_player" preference (1 ExoPlayer, 0
 * IjkVideoView, anything else LibVLC). Loading is a chain: getLiveCategory calls getAllEpgData,
 * which calls getChannelData, which ends in updateEpg; each network step hands off to the next
 * only on success. updateEpg and the filter and search paths rebuild EPG_FILTERED_DATA through
 * buildLive and redraw the EPGView. Channel changes come from guide clicks, or from digit and
 * up/down keys that are held back for 2 seconds by selectChannelRunnable. Both paths compare a
 * freshly built URL with streamUrl, gate locked categories behind the parental password, and pair
 * releasePlayer with initializePlayer. Handlers run timed work on the main thread: the clock, the
 * banner timeout, reconnects, and a 4-hour inactivity check.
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
import android.net.Network;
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
import android.widget.AbsListView;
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
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.DateUtil;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;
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
 * Implementing the LibVLC vout callback, the layout listener and the event listener lets the VLC
 * branch of initializePlayer register this activity directly, so surface layout changes and
 * playback events come back to onNewVideoLayout and onEvent.
 */
public class LiveActivity extends BaseActivity
        implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both read and write them only when
     * the ExoPlayer engine is selected, so the other engines never restore a position.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    /**
     * llContent holds the full guide, while llRoot, rlHeader and llDetails switch between the
     * normal header layout and a compact channel banner over the video; llLoadingLayout is the
     * buffering overlay that the player callbacks show and hide.
     */
    private LinearLayout llRoot, llContent, llDetails, llLoadingLayout;
    private RelativeLayout rlHeader;
    private TextView tvCurrentTime, tvTopicDescription, tvTopicName, tvTopicPlayTime, tvLoading, tvChannelNumber, tvChannelName, tvChannelInfo;
    private TextView tvSelectedChannelNumber;
    private EditText edtSearch;
    private ListView lvChannelList;
    private ImageView ivChannel, ivChannelLock, ivPlayBtn;
    private MenuListAdapter liveMenuAdapter;
    /**
     * URL of the channel chosen for playback, null until the first channel is picked. Every
     * channel-change path compares it case-insensitively with a newly built URL, so choosing the
     * channel that is already playing does not restart the player. onStart and onResume re-create
     * the player only when it is non-empty.
     */
    private String streamUrl;
    /**
     * Runs the delayed restart queued after an error or end of stream; releasePlayer removes any
     * pending run so a player that has just been torn down is not re-created by it.
     */
    protected Handler reconnectHandler = new Handler();
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 equals C.INDEX_UNSET, so initializePlayer skips its seek and the reconnect starts
            // the live stream at its default position instead of a stale saved offset.
            currentWindow = -1;
            playbackPosition = -1;

            // For ExoPlayer the existing player object is re-prepared with the same streamUrl, for
            // VLC a new player is built, and for Ijk the same path is set again.
            initializePlayer();
        }
    };
    private EPGView epgView;
    /**
     * Digits typed on the remote, or the number of the row reached with up/down.
     * selectChannelRunnable clears it and its on-screen copy when the 2-second wait ends.
     */
    private String selectedChannelNumber = "";
    /**
     * Channel waiting to be played when selectChannelRunnable fires; null means the typed number
     * matched nothing, and the runnable then only clears the typed number.
     */
    private ChannelItem selectedChannelItem;
    private Handler selectChannelHandler = new Handler();
    /**
     * Fires 2 seconds after the last digit or up/down key. Its playback steps match
     * onChannelClicked except that the guide is not hidden. The pending item is cleared on each
     * path, so a second firing cannot replay it.
     */
    private Runnable selectChannelRunnable = new Runnable() {
        @Override
        public void run() {
            // With no pending number the runnable returns before touching the display or the
            // banner timer.
            if (selectedChannelNumber.isEmpty()) {
                return;
            }
            if (selectedChannelItem != null) {
                // LIVE_PARENTAL.values holds the IDs of locked categories; a channel in one of
                // them goes through the password check unless its category is already unlocked.
                if (AppConstants.LIVE_PARENTAL.values.contains(selectedChannelItem.m_sCategory_ID)) {
                    // padUnlockedCategory is the one category whose password was last accepted, so
                    // zapping inside it does not prompt again; opening an unlocked channel sets it
                    // back to null further down.
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(selectedChannelItem.m_sCategory_ID)) {
                        String streamURL = Utils.makeStreamURL(LiveActivity.this, selectedChannelItem.m_sStreamID);
                        epgView.setPlayingChannelItem(selectedChannelItem);
                        // Three cases: no URL yet means there is no player to release; a different
                        // URL releases the old player first; the same URL leaves playback as it
                        // is.
                        if (streamUrl == null) {
                            streamUrl = streamURL;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(streamURL)) {
                            streamUrl = streamURL;

                            releasePlayer();
                            initializePlayer();
                        }
                        // Clearing the pending item here is what keeps a later pass of this
                        // runnable from starting the channel again.
                        selectedChannelItem = null;
                    } else {

                        // Builds the password prompt from the shared parental dialog layout; the
                        // second password field is hidden because only the stored password is
                        // checked here, not a new one set.
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogLayout = layoutInflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog parentalDialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
                        parentalDialog.setContentView(dialogLayout);
                        TextView headerText = dialogLayout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtConfirm = dialogLayout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtNewPassword = dialogLayout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtNewPassword.setVisibility(View.GONE);
                        TextView confirmButton = dialogLayout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        headerText.setText(getString(R.string.confirm_password));
                        confirmButton.setText(getString(R.string.confirm_password));

                        // The confirm handler reads selectedChannelItem before calling dismiss,
                        // and the dismiss listener below nulls that field, so swapping these two
                        // steps would leave the handler with a null item.
                        confirmButton.setOnClickListener(v -> {
                            // The typed text must equal the stored "parental_password" preference
                            // exactly; on a mismatch the dialog stays open so the user can retry.
                            if (!edtConfirm.getText().toString().equals(Utils.getSharePreferenceValue(LiveActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                // Accepting the password unlocks the whole category, not just this
                                // channel.
                                padUnlockedCategory = selectedChannelItem.m_sCategory_ID;
                                String streamURL = Utils.makeStreamURL(LiveActivity.this, selectedChannelItem.m_sStreamID);
                                epgView.setPlayingChannelItem(selectedChannelItem);
                                // With ExoPlayer selected and no player yet, playback just starts.
                                // Otherwise the old player is released and a new one built only
                                // when the URL changed or none was set.
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1 && player == null) {
                                    streamUrl = streamURL;
                                    initializePlayer();
                                } else {
                                    if (streamUrl == null || !streamUrl.equalsIgnoreCase(streamURL)) {
                                        streamUrl = streamURL;

                                        releasePlayer();
                                        initializePlayer();
                                    }
                                }
                                parentalDialog.dismiss();
                            }
                        });
                        // Any dismissal, whether by back, by touching outside or after a correct
                        // password, drops the pending channel, so a cancelled prompt plays
                        // nothing.
                        parentalDialog.setOnDismissListener(dialogInterface -> {
                            selectedChannelItem = null;
                        });
                        parentalDialog.show();
                    }
                } else {
                    // Opening a channel from an unlocked category locks the category that was
                    // unlocked before.
                    padUnlockedCategory = null;
                    String streamURL = Utils.makeStreamURL(LiveActivity.this, selectedChannelItem.m_sStreamID);
                    epgView.setPlayingChannelItem(selectedChannelItem);
                    if (streamUrl == null) {
                        streamUrl = streamURL;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(streamURL)) {
                        streamUrl = streamURL;

                        releasePlayer();
                        initializePlayer();
                    }
                    selectedChannelItem = null;
                }
            }
            // Runs on every path that had a pending number, matched or not, including after the
            // password dialog was only shown, so the typed digits vanish while the prompt is still
            // open.
            selectedChannelNumber = "";
            tvSelectedChannelNumber.setText(selectedChannelNumber);
            // llRoot invisible with llDetails visible is the compact banner state set by the key
            // handlers; the banner is folded away 5 seconds later by detailRunnable.
            if (llRoot.getVisibility() == View.INVISIBLE && llDetails.getVisibility() == View.VISIBLE) {
                detailHandler.postDelayed(detailRunnable, 5000);
            }

        }
    };
    private Handler detailHandler = new Handler();
    /**
     * Returns from the compact banner to the normal layout: guide hidden, header and root shown,
     * details hidden again when "skin_epg" is true, and the caption and audio buttons hidden.
     */
    private Runnable detailRunnable = new Runnable() {
        @Override
        public void run() {
            llContent.setVisibility(View.GONE);
            llRoot.setVisibility(View.VISIBLE);
            rlHeader.setVisibility(View.VISIBLE);
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(LiveActivity.this, "skin_epg", String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
            if (btnCloseCaption != null) {
                btnCloseCaption.setVisibility(View.GONE);
            }
            if (btnAudioTrack != null) {
                btnAudioTrack.setVisibility(View.GONE);
            }
        }
    };
    // ExoPlayer Attributes
    protected PlayerView playerView;
    // VLC Player Attributes
    private SurfaceView mVideoSurface = null;
    /**
     * LibVLC instance and its player; initializePlayer builds both together and releasePlayer
     * frees both, player first.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * One handler carries both the surface re-layout and the stalled-stream check; releasePlayer
     * removes both callbacks so neither touches a released player.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = this::updateVideoSurfaces;
    // Restarts a stream whose time still stands at 0 two seconds after a position event.
    private final Runnable positionCheckRunnable = () -> {
        // The null check covers a player released during the 2-second wait; stop then play reopens
        // the same media set in initializePlayer.
        if (mMediaPlayer != null && mMediaPlayer.getTime() == 0) {
            mMediaPlayer.stop();
            mMediaPlayer.play();
        }
    };
    /**
     * Created once and added to the frame on each VLC start; releasePlayer removes it and sets it
     * to null, so the next start registers exactly one listener.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    // IjkPlayer Attributes
    private IjkVideoView mVideoView;
    /**
     * Drives the clock: runnableUpdateTime posts itself here until onBackPressed removes it.
     */
    private Handler m_timeHandler = new Handler();
    /**
     * Frame around the video views of all three engines; it takes clicks and remote keys and is
     * measured for VLC sizing.
     */
    private FrameLayout mVideoSurfaceFrame = null;
    private View vDivider;
    /**
     * Armed by the first Back press during full-screen playback and cleared again 2 seconds later;
     * it is also set directly when Back should exit at once.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    private Handler userInteractionHandler = new Handler();
    /**
     * Posted by onUserInteraction 240 minutes after the last input while playing. It shows a
     * warning with an OK button; unless that dialog is dismissed within 2 minutes,
     * continuePlayRunnable stops playback.
     */
    private Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LiveActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Warning");
            alertDialogBuilder
                    .setMessage(getString(R.string.user_interaction_check_play));
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            // Stored in the field so continuePlayRunnable can close this warning if it is still
            // showing when the 2 minutes run out.
            dialog = alertDialogBuilder.create();
            // Dismissing the warning in any way, including OK, cancels the pending stop and counts
            // as the user being present.
            dialog.setOnDismissListener(dialogInterface -> {
                continuePlayHandler.removeCallbacks(continuePlayRunnable);
            });
            dialog.show();
            Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            yesButton.setBackground(getDrawable(R.drawable.button_back));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) yesButton.getLayoutParams();
            params.gravity = Gravity.CENTER;
            yesButton.setLayoutParams(params);
            // 120000 ms gives 2 minutes to answer before playback is stopped.
            continuePlayHandler.postDelayed(continuePlayRunnable, 120000);
        }
    };
    private AlertDialog dialog;
    private Handler continuePlayHandler = new Handler();
    /**
     * Stops whichever engine is active, then asks whether to go on: Yes re-creates playback with
     * the unchanged streamUrl and re-arms the 4-hour timer, No finishes the activity.
     */
    private Runnable continuePlayRunnable = () -> {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Engine choice follows the same "is_exo_player" values as everywhere else: 1 ExoPlayer, 0
        // IjkVideoView, any other value VLC.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
            if (this.player != null) {
                this.player.stop();
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.skin_confirm_dialog, null, false);
        // This local Dialog hides the field of the same name inside the lambda, so the field still
        // refers to the warning dialog closed above.
        Dialog dialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
        dialog.setContentView(dialogLayout);

        TextView tvTitle = dialog.findViewById(R.id.tvDescription);
        tvTitle.setText(getString(R.string.user_interaction_check_play_continue));
        TextView okButton = dialog.findViewById(R.id.ID_BUTTON_OK);
        okButton.setText(getString(R.string.yes));
        dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            // ExoPlayer's stop leaves the player object in place, so initializePlayer only
            // re-prepares it with the current URL.
            initializePlayer();
            // 240 * 60 * 1000 = 14,400,000 ms, the same 4-hour span onUserInteraction uses.
            userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            dialog.dismiss();
        });
        TextView cancelButton = dialog.findViewById(R.id.ID_BUTTON_CANCEL);
        cancelButton.setText(getString(R.string.no));
        dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            finish();
            dialog.dismiss();
        });
        dialog.show();
    };

    // ExoPlayer Attributes
    protected DataSource.Factory mediaDataSourceFactory;
    protected ExoPlayer player;
    /**
     * Play-when-ready value given to a newly built player; releasePlayer copies it from the old
     * player, so a re-created player keeps the playing or paused state.
     */
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    /**
     * Resume window and position filled by updateStartPosition or a restored Bundle; a window of
     * -1 (C.INDEX_UNSET) makes initializePlayer skip the seek.
     */
    protected int currentWindow;
    protected long playbackPosition;
    protected boolean playWhenReady;
    protected Timeline.Window window;
    /**
     * Updates the clock and then posts itself again after AppConstants.UPDATE_TIME_DELAY ms; only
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
     * Category ID whose parental password was accepted last, or null; one category at most is
     * unlocked at a time.
     */
    private String padUnlockedCategory;

    // Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // Keeps the display awake for the whole activity, independent of the per-state
        // setKeepScreenOn calls on the ExoPlayer view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A fresh start resumes at window 0, position 0 with autoplay; a re-creation restores what
        // onSaveInstanceState stored under the three keys.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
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
            bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
            // A missing or empty securityInfo.userAgent falls back to the string built by
            // Util.getUserAgent; passing the meter as TransferListener lets it see every byte
            // transferred and estimate bandwidth.
            if (Utils.securityInfo.userAgent == null || Utils.securityInfo.userAgent.isEmpty()) {
                mediaDataSourceFactory = new DefaultDataSourceFactory(
                        this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
            } else {
                mediaDataSourceFactory = new DefaultDataSourceFactory(
                        this, Utils.securityInfo.userAgent, (TransferListener) bandwidthMeter);
            }
            window = new Timeline.Window();
        }

        // initControl must run before setEventListener, which attaches listeners to the views that
        // initControl looks up.
        initControl();

        setEventListener();

        // With no categories yet, getLiveCategory fetches the guide itself once they arrive.
        if (AppConstants.EPG_MAP.size() <= 0 && AppConstants.CHANNEL_CATEGORY_LIST.size() > 0)
            getAllEpgData();
        // Cached categories mean the data was already loaded earlier, so the guide is built
        // straight away; otherwise the category, guide, streams chain starts over from the
        // network.
        if (AppConstants.CHANNEL_CATEGORY_LIST.size() > 0) {
            updateEpg();
        } else {
            getLiveCategory();
        }
        // Starts the clock one delay period after creation; tvCurrentTime stays as laid out until
        // then.
        m_timeHandler.postDelayed(runnableUpdateTime, AppConstants.UPDATE_TIME_DELAY);
    }

    @Override
    public void onBackPressed() {
        // passEnable marks Back pressed while the loading overlay is showing and nothing is
        // playing: the pending requests are cancelled by tag, the cached categories cleared so the
        // next visit reloads, and exit is armed.
        Boolean passEnable = false;
        if (llLoadingLayout != null && llLoadingLayout.getVisibility() == View.VISIBLE) {
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
                if (player == null) {
                    passEnable = true;
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                if (mVideoView != null && !mVideoView.isPlaying()) {
                    passEnable = true;
                }
            } else {
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    passEnable = true;
                }
            }
            if (passEnable) {
                AppController.getInstance().cancelPendingRequests("GET LIVE STREAMS");
                AppController.getInstance().cancelPendingRequests("GET ALL EPG");
                AppController.getInstance().cancelPendingRequests("GET LIVE CATEGORY");
                AppConstants.CHANNEL_CATEGORY_LIST.clear();
                doubleBackToExitPressedOnce = true;
            }
        }
        // With the selected engine playing and the guide open, Back only closes the guide and
        // hides the overlay, even if exit was armed above.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null && playerView != null && playerView.getVisibility() == View.VISIBLE && llContent != null && llContent.getVisibility() == View.VISIBLE) {
                hideGuide();
                llLoadingLayout.setVisibility(View.GONE);
                return;
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying() && llContent != null && llContent.getVisibility() == View.VISIBLE) {
                hideGuide();
                llLoadingLayout.setVisibility(View.GONE);
                return;
            }
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() && llContent != null && llContent.getVisibility() == View.VISIBLE) {
                hideGuide();
                llLoadingLayout.setVisibility(View.GONE);
                return;
            }
        }

        // Exit path: the guide selection is cleared and the clock and inactivity timers removed
        // before the activity finishes, so they cannot fire on a finished screen.
        if (doubleBackToExitPressedOnce) {
            epgView.clearSelection();
            m_timeHandler.removeCallbacks(runnableUpdateTime);
            userInteractionHandler.removeCallbacks(userInteractionRunnable);
            super.onBackPressed();
            return;
        }
        // During full-screen playback with the guide hidden, the first press shows a toast and
        // arms exit for 2 seconds; a second press inside that window takes the exit branch above.
        if (!doubleBackToExitPressedOnce) {
            Boolean pressEnable = false;
            if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
                if (player != null && playerView != null && playerView.getVisibility() == View.VISIBLE) {
                    if (llContent != null && llContent.getVisibility() != View.VISIBLE) {
                        pressEnable = true;
                    }
                }
            } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                if (mVideoView != null && mVideoView.isPlaying() && llContent != null && llContent.getVisibility() != View.VISIBLE) {
                    pressEnable = true;
                }
            } else {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying() && llContent != null && llContent.getVisibility() != View.VISIBLE) {
                    pressEnable = true;
                }
            }
            if (pressEnable) {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                return;
            }
        }


        // In the remaining cases, such as the guide open with nothing playing, one press exits.
        doubleBackToExitPressedOnce = true;
        epgView.clearSelection();

        m_timeHandler.removeCallbacks(runnableUpdateTime);
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        super.onBackPressed();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player follows onStart and onStop, at 23 and below it follows onResume
        // and onPause; the release calls in onPause and onStop use the same split, so each engine
        // is built and released once per cycle.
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
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
        // Reminders are written as JSON under "ReminderArray" on every pause, so entries added
        // from the context menu are kept if the process is later killed.
        String json = new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY);
        Utils.setSharePreferenceValue(this, "ReminderArray", json);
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
        // updateStartPosition refreshes the fields from a live player before they are written;
        // with no player, the values saved by the last releasePlayer are written instead.
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
            updateStartPosition();
            outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
            outState.putInt(KEY_WINDOW, currentWindow);
            outState.putLong(KEY_POSITION, playbackPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserInteraction() {
        // Each key press or touch restarts the 4-hour countdown (240 * 60 * 1000 = 14,400,000 ms),
        // but only while the selected engine is playing, so a paused or stopped screen never shows
        // the warning.
        userInteractionHandler.removeCallbacks(userInteractionRunnable);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
            if (player != null && player.getPlayWhenReady()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
            if (mVideoView != null && mVideoView.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            }
        } else {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                userInteractionHandler.postDelayed(userInteractionRunnable, 240 * 60 * 1000);
            }
        }
        super.onUserInteraction();
    }

    // player control
    protected void updateStartPosition() {
        // Does nothing without an ExoPlayer, which is the case whenever another engine is
        // selected.
        if (player == null) {
            return;
        }
        // Captures position, window and play-when-ready together so a later initializePlayer can
        // seek back to this exact point.
        playbackPosition = player.getCurrentPosition();
        currentWindow = player.getCurrentWindowIndex();
        playWhenReady = player.getPlayWhenReady();
    }

    // Children Functions
    @Override
    protected void initControl() {
        // Background choice: skin index 0 uses the bundled drawable; a decoded bitmap in Utils
        // then overrides it and hides the GIF view; failing that, a GIF byte array, if present, is
        // shown on a transparent root.
        super.initControl();
        FrameLayout flRoot = findViewById(R.id.ID_FL_ROOT);
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 0)
            flRoot.setBackgroundResource(R.drawable.background);

        if (Utils.bitmapBackground != null) {
            flRoot.setBackground(Utils.bitmapBackground);
            findViewById(R.id.ID_GIF_BACKGROUND).setVisibility(View.GONE);
        } else {
            if (Utils.gifBackground != null) {
                flRoot.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                GifImageView imageView = findViewById(R.id.ID_GIF_BACKGROUND);
                imageView.setVisibility(View.VISIBLE);
                imageView.setBytes(Utils.gifBackground);

                // Only the animation is skipped when Utils.bIsFireStick is set; the GIF view
                // itself stays visible.
                if (!Utils.bIsFireStick) imageView.startAnimation();
            }
        }

        llContent = findViewById(R.id.ID_LL_CONTENT);
        rlHeader = findViewById(R.id.ID_RL_HEADER);
        llRoot = findViewById(R.id.ID_LL_ROOT);
        llDetails = (LinearLayout) findViewById(R.id.ID_LL_DETAILS);
        // "skin_epg" defaults to true, which hides the details pane; detailRunnable and showGuide
        // apply the same rule when they restore the layout.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
            llDetails.setVisibility(View.GONE);
        }
        tvCurrentTime = findViewById(R.id.ID_TEXT_TIME);
        tvSelectedChannelNumber = findViewById(R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER);

        edtSearch = findViewById(R.id.ID_EDIT_SEARCH);
        lvChannelList = findViewById(R.id.ID_CHANNEL_LIST);
        lvChannelList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The adapter is given the shared CHANNEL_CATEGORY_LIST itself, so filling that list later
        // and calling notifyDataSetChanged is enough to refresh the menu.
        liveMenuAdapter = new MenuListAdapter(this, AppConstants.CHANNEL_CATEGORY_LIST);

        lvChannelList.setAdapter(liveMenuAdapter);

        epgView = findViewById(R.id.ID_LIVE_GUIDE);
        llLoadingLayout = findViewById(R.id.ID_LL_LOADING);
        tvLoading = findViewById(R.id.ID_TEXT_LOADING);
        ivChannel = findViewById(R.id.ID_IMG_CHANNEL);
        ivChannelLock = findViewById(R.id.ID_IMG_LOCK);
        tvTopicName = findViewById(R.id.ID_TEXT_TOPIC_NAME);
        tvTopicDescription = findViewById(R.id.ID_TEXT_TOPIC_DESCRIPTION);
        tvTopicPlayTime = findViewById(R.id.ID_TEXT_TOPIC_PLAY_TIME);
        tvChannelNumber = findViewById(R.id.ID_TEXT_CHANNEL_NUMBER);
        tvChannelName = findViewById(R.id.ID_TEXT_CHANNEL_NAME);
        tvChannelInfo = findViewById(R.id.ID_TEXT_CHANNEL_INFO);
        vDivider = findViewById(R.id.ID_DIVIDER);

        // Only the view for the selected engine is looked up; the other two fields stay null,
        // which is why every player call elsewhere first reads the same preference.
        if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 1) {
            playerView = findViewById(R.id.ID_EXO_PLAYER_VIEW);
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(this, "is_exo_player", "1")) == 0) {
            mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        } else {
            mVideoSurface = (SurfaceView) findViewById(R.id.video_surface);
        }
        // This frame is used in all three modes for clicks, remote keys and, with VLC, size
        // measurement.
        mVideoSurfaceFrame = findViewById(R.id.ID_FL_VIDEO_SURFACE);
        ivPlayBtn = findViewById(R.id.ID_IMG_PLAY);
    }

    private void setEventListener() {
        // A click on the video opens the full guide; showGuide then makes the frame unclickable
        // until hideGuide restores it.
        mVideoSurfaceFrame.setOnClickListener(view -> {
            Log.e("onClickEvent", "passed");
            showGuide();
        });

        // Remote keys while the video frame has focus. Each case consumes the key on the action it
        // acts on and returns false for the other action, so normal handling still sees that half
        // of the key press.
        mVideoSurfaceFrame.setOnKeyListener((view, i, keyEvent) -> {
            switch (keyEvent.getKeyCode()) {
                // Left with the guide hidden and the engine playing shows the compact banner with
                // the playing channel's current programme and the caption and audio buttons, then
                // schedules them to fold away.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (llContent != null) {
                            if (llContent.getVisibility() != View.VISIBLE) {
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
                                    // When nothing is playing the key is still consumed, but no
                                    // banner appears.
                                    if (!(playerView != null && player.getPlayWhenReady())) {
                                        return true;
                                    }
                                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                                    if (!(mVideoView != null && mVideoView.isPlaying())) {
                                        return true;
                                    }
                                } else {
                                    if (!(mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                        return true;
                                    }
                                }

                                rlHeader.setVisibility(View.INVISIBLE);
                                llRoot.setVisibility(View.INVISIBLE);
                                llDetails.setVisibility(View.VISIBLE);

                                llContent.setVisibility(View.VISIBLE);

                                if (epgView != null && epgView.getPlayingChannelItem() != null) {
                                    showSelectedTopicInfo(epgView.getPlayingChannelItem());
                                }
                                if (btnCloseCaption != null) {
                                    btnCloseCaption.setVisibility(View.VISIBLE);
                                    // Focus goes to the caption button so the remote can reach the
                                    // track menus while the banner is up.
                                    btnCloseCaption.requestFocus();
                                }
                                if (btnAudioTrack != null) {
                                    btnAudioTrack.setVisibility(View.VISIBLE);
                                }

                                // Removing before posting makes repeated presses extend the 5
                                // seconds instead of stacking several timers.
                                detailHandler.removeCallbacks(detailRunnable);
                                detailHandler.postDelayed(detailRunnable, 5000);
                            }
                        }
                        return true;
                    } else return false;
                // Right with the guide hidden and the engine playing either pauses live playback
                // or opens the media and network info dialog, depending on "enable_live_pause".
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (llContent != null) {
                            if (llContent.getVisibility() != View.VISIBLE) {
                                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
                                    if (!(playerView != null && player.getPlayWhenReady())) {
                                        return true;
                                    }
                                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                                    if (!(mVideoView != null && mVideoView.isPlaying())) {
                                        return true;
                                    }
                                } else {
                                    if (!(mMediaPlayer != null && mMediaPlayer.isPlaying())) {
                                        return true;
                                    }
                                }

                                // Live pause stops the engine and shows the play button, whose
                                // click calls initializePlayer to rejoin the stream at the live
                                // point.
                                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "enable_live_pause", String.valueOf(false)))) {
                                    if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) { // ExoPlayer
                                        if (playerView != null && player.getPlayWhenReady()) {
                                            player.stop();
                                        }
                                    } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                                        mVideoView.stopPlayback();
                                    } else { // VLCPlayer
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
                    } else return false;
                // Digits act on key release, so one press adds one digit; selectChannelByNumber
                // turns the key code into the digit.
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
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(i);
                        return true;
                    } else return false;
                // Forward delete acts on key press rather than release and removes the last typed
                // digit.
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        selectChannelByNumber(i);
                        return true;
                    } else return false;
                // Up and down move the guide selection one row and queue that channel to start
                // after the 2-second wait.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        selectChannelByNumber(i);
                        return true;
                    } else return false;
            }
            return false;
        });
        // Every edit of the search box re-filters the guide, including the clear that
        // filterChannel performs.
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

        // Smoothly grows the selected category row to 110% and returns every other visible row to
        // full size, over 200 ms.
        lvChannelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                for (int j = 0; j < lvChannelList.getChildCount(); j++) {
                    lvChannelList.getChildAt(j).animate().scaleX(1f).scaleY(1f).setDuration(200);
                }

                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Whenever the list gains or loses focus, selection snaps back to the active category row
        // so focus does not land on a different category.
        lvChannelList.setOnFocusChangeListener((view, b) -> {
            lvChannelList.setSelection(liveMenuAdapter.getActiveMenuIndex());
        });

        // A click marks the category as active and rebuilds the guide with only its channels.
        lvChannelList.setOnItemClickListener((adapterView, view, i, l) -> {
            liveMenuAdapter.setActiveMenuIndex(i);
            liveMenuAdapter.notifyDataSetChanged();
            filterChannel(i);
        });

        epgView.setEPGClickListener(new EPGView.EPGClickListener() {
            @Override
            public void onChannelClicked(int channelIndex, ChannelItem programmeItem) {
                if (AppConstants.LIVE_PARENTAL.values.contains(programmeItem.m_sCategory_ID)) {
                    if (padUnlockedCategory != null && padUnlockedCategory.equals(programmeItem.m_sCategory_ID)) {
                        String streamURL = Utils.makeStreamURL(LiveActivity.this, programmeItem.m_sStreamID);
                        hideGuide();
                        epgView.setPlayingChannelItem(programmeItem);
                        // Same three-way choice as the key path: first start, different URL
                        // (release, then build) or same URL (no change).
                        if (streamUrl == null) {
                            streamUrl = streamURL;
                            initializePlayer();
                        } else if (!streamUrl.equalsIgnoreCase(streamURL)) {
                            streamUrl = streamURL;

                            releasePlayer();
                            initializePlayer();
                        }
                    } else {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogLayout = layoutInflater.inflate(R.layout.parental_dialog, null, false);
                        Dialog parentalDialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
                        parentalDialog.setContentView(dialogLayout);
                        TextView headerText = dialogLayout.findViewById(R.id.ID_TEXT_HEADER);
                        EditText edtConfirm = dialogLayout.findViewById(R.id.ID_EDIT_PASSWORD);
                        EditText edtNewPassword = dialogLayout.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
                        edtNewPassword.setVisibility(View.GONE);
                        TextView confirmButton = dialogLayout.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);

                        headerText.setText(getString(R.string.confirm_password));
                        confirmButton.setText(getString(R.string.confirm_password));

                        confirmButton.setOnClickListener(v -> {
                            if (!edtConfirm.getText().toString().equals(Utils.getSharePreferenceValue(LiveActivity.this, "parental_password", ""))) {
                                Toast.makeText(LiveActivity.this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
                            } else {
                                padUnlockedCategory = programmeItem.m_sCategory_ID;
                                String streamURL = Utils.makeStreamURL(LiveActivity.this, programmeItem.m_sStreamID);
                                hideGuide();
                                epgView.setPlayingChannelItem(programmeItem);
                                if (streamUrl == null) {
                                    streamUrl = streamURL;
                                    initializePlayer();
                                } else if (!streamUrl.equalsIgnoreCase(streamURL)) {
                                    streamUrl = streamURL;

                                    releasePlayer();
                                    initializePlayer();
                                }
                                parentalDialog.dismiss();
                            }
                        });
                        // Unlike the prompt in selectChannelRunnable there is no dismiss listener
                        // here; cancelling just leaves the current channel playing.
                        parentalDialog.show();
                    }
                } else {
                    padUnlockedCategory = null;
                    String streamURL = Utils.makeStreamURL(LiveActivity.this, programmeItem.m_sStreamID);
                    hideGuide();
                    epgView.setPlayingChannelItem(programmeItem);
                    if (streamUrl == null) {
                        streamUrl = streamURL;
                        initializePlayer();
                    } else if (!streamUrl.equalsIgnoreCase(streamURL)) {
                        streamUrl = streamURL;

                        releasePlayer();
                        initializePlayer();
                    }
                }
            }

            @Override
            public void onFavoriteClicked(int channelIndex, ChannelItem programmeItem) {
                // Favorites are keyed by channel number m_sTvNum, so channels sharing a number
                // share favorite state; the counts are recomputed so the Favorites row shows the
                // new total.
                if (AppConstants.FAVORITE_CHANNEL.values.contains(programmeItem.m_sTvNum)) {
                    AppConstants.FAVORITE_CHANNEL.values.remove(programmeItem.m_sTvNum);
                } else {
                    AppConstants.FAVORITE_CHANNEL.values.add(programmeItem.m_sTvNum);
                }
                calculateCountForCategory();
                liveMenuAdapter.notifyDataSetChanged();
            }

            @Override
            public void onEventClicked(int channelIndex, int topicIndex, ItemTopic topicItem) {
                // A programme click only refreshes the info panel from the guide's selected
                // channel and topic; it does not change playback.
                updateSelectedTopicInfo();
            }

            @Override
            public void onSelectedChannelByNumber(int number) {
                selectChannelByNumber(number);
            }

            @Override
            public void onResetButtonClicked() {
                epgView.recalculateAndRedraw(true);
            }

            // Context menu for a guide row: a favorite add or remove entry, plus a reminder remove
            // entry for a topic already saved or an add entry for a future one. pos indexes
            // EPG_FILTERED_DATA.
            @Override
            public void onLongClicked(int pos, ItemTopic topic) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = layoutInflater.inflate(R.layout.context_menu_dialog, null, false);
                Dialog contextMenuDialog = new Dialog(LiveActivity.this, R.style.Theme_CustomDialog);
                contextMenuDialog.setContentView(dialogLayout);
                ListView lvMenu = dialogLayout.findViewById(R.id.ID_CONTEXT_MENU);
                ArrayList<String> stringArrayList = new ArrayList<>();
                if (AppConstants.FAVORITE_CHANNEL.values.contains(AppConstants.EPG_FILTERED_DATA.get(pos).m_sTvNum))
                    stringArrayList.add(getString(R.string.remove_from_favorite));
                else
                    stringArrayList.add(getString(R.string.add_to_favorite));

                // Searches REMINDER_TOPIC_ARRAY with IsSameWith; -1 means this topic has no
                // reminder yet.
                int index = -1;
                for (int i = 0; i < AppConstants.REMINDER_TOPIC_ARRAY.size(); i++) {
                    if (AppConstants.REMINDER_TOPIC_ARRAY.get(i).IsSameWith(topic)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                    stringArrayList.add(getString(R.string.remove_from_reminder));
                else {
                    // Add is offered only for programmes that start after Utils.CurrentTime();
                    // programmes already running or over, and placeholders with no start date, get
                    // no reminder entry.
                    if (topic.m_dateTopicStart != null && topic.m_dateTopicStart.after(Utils.CurrentTime())) {
                        stringArrayList.add(getString(R.string.add_to_reminder));
                    }
                }

                ContextMenuAdapter contextMenuAdapter = new ContextMenuAdapter(LiveActivity.this, stringArrayList);
                lvMenu.setAdapter(contextMenuAdapter);
                // Copied into a local that does not change so the click lambda can capture the
                // index found above.
                int topicIndex = index;
                lvMenu.setOnItemClickListener((adapterView, view, i, l) -> {
                    TextView tvName = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
                    // Actions are picked by comparing the row text with the localized strings, so
                    // the menu labels and these checks must stay in step.
                    if (tvName.getText().toString().equals(getString(R.string.remove_from_favorite)) || tvName.getText().toString().equals(getString(R.string.add_to_favorite))) {
                        onFavoriteClicked(pos, AppConstants.EPG_FILTERED_DATA.get(pos));
                    } else {
                        if (tvName.getText().toString().equals(getString(R.string.add_to_reminder))) {
                            AppConstants.REMINDER_TOPIC_ARRAY.add(topic);
                        } else {
                            // The index was found when the menu opened; removing by position
                            // relies on the reminder list not changing while the menu is shown.
                            AppConstants.REMINDER_TOPIC_ARRAY.remove(topicIndex);
                        }
                    }
                    contextMenuDialog.dismiss();
                });
                contextMenuDialog.show();
            }
        });

        // Rejoins the stream after a live pause, hides the play button and returns focus to the
        // frame so the remote keys work again.
        ivPlayBtn.setOnClickListener(view -> {

            initializePlayer();
            ivPlayBtn.setVisibility(View.GONE);
            mVideoSurfaceFrame.requestFocus();
        });
        // CC Button Click
        if (btnCloseCaption != null) {
            btnCloseCaption.setOnClickListener(view -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
                    // onTracksChanged puts the "disable" entry first in subTitleTrackList, so a
                    // size above 1 means at least one real subtitle language was found.
                    if (subTitleTrackList.size() > 1) {
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                        PopupMenu popupMenuBtnSubTitle = new PopupMenu(wrapper, btnCloseCaption);
                        for (String audio : subTitleTrackList) {
                            if (audio == null || audio.isEmpty()) continue;
                            if (audio.equals(getString(R.string.disable))) {
                                popupMenuBtnSubTitle.getMenu().add(getString(R.string.disable));
                            } else {
                                // A language code is shown as its name in that language with the
                                // first letter upper-case, e.g. "fr" becomes "Français"; the click
                                // handler rebuilds the same string to map the picked title back to
                                // its code.
                                Locale obj = new Locale(audio);
                                String thisLanguage = obj.getDisplayLanguage(obj);
                                thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                popupMenuBtnSubTitle.getMenu().add(thisLanguage);
                            }
                        }
                        popupMenuBtnSubTitle.setOnMenuItemClickListener(item -> {
                            if (getTrackSelector() == null) {
                                return true;
                            }
                            for (String audio : subTitleTrackList) {
                                if (audio == null || audio.isEmpty()) continue;
                                if (!audio.equals(getString(R.string.disable))) {
                                    Locale obj = new Locale(audio);
                                    String thisLanguage = obj.getDisplayLanguage(obj);
                                    thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                    if (thisLanguage.equals(item.getTitle().toString())) {
                                        // Sets only the preferred text language; ExoPlayer's track
                                        // selector then picks a matching text track.
                                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage(audio).build());
                                        playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                        return true;
                                    }
                                } else if (item.getTitle().toString().equals(getString(R.string.disable))) {

                                    // "Disable" hides the subtitle view instead of changing track
                                    // selection; choosing a language makes the view visible again.
                                    playerView.getSubtitleView().setVisibility(View.GONE);
                                    return true;
                                }

                            }
                            return true;
                        });
                        popupMenuBtnSubTitle.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                    // IjkVideoView branch: the menu is built from the full track list.
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo trackInfo[] = mVideoView.getTrackInfo();
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                        PopupMenu popupMenuBtnSubTitle = new PopupMenu(wrapper, btnCloseCaption);
                        // "Disable" is always the first entry; nCount counts timed-text tracks
                        // and, with none, the popup is not shown.
                        popupMenuBtnSubTitle.getMenu().add(R.string.disable);
                        int nCount = 0;
                        for (ITrackInfo info : trackInfo) {
                            if (info == null) continue;
                            if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                Locale obj = new Locale(info.getLanguage());
                                String thisLanguage = obj.getDisplayLanguage(obj);
                                thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                popupMenuBtnSubTitle.getMenu().add(thisLanguage);
                                ++nCount;
                            }
                        }

                        if (nCount == 0) {
                            return;
                        }
                        popupMenuBtnSubTitle.setOnMenuItemClickListener(item -> {
                            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                                // Deselects the track remembered in currentSubTitleIndex, if any,
                                // and then marks that no subtitle track is selected.
                                if (currentSubTitleIndex > -1) mVideoView.deselectTrack(currentSubTitleIndex);
                                currentSubTitleIndex = -1;
                            } else {
                                // index counts every entry of trackInfo, not only subtitle tracks,
                                // and that array position is what selectTrack receives; choosing
                                // the track already selected does nothing.
                                int index = 0;
                                for (ITrackInfo info : trackInfo) {
                                    if (info != null && info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                        Locale obj = new Locale(info.getLanguage());
                                        String thisLanguage = obj.getDisplayLanguage(obj);
                                        thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                        if (thisLanguage.equals(item.getTitle().toString())) {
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

                        popupMenuBtnSubTitle.show();
                    }
                } else {        // VLCPlayer
                    // VLC branch: every subtitle track description is listed by name, and the
                    // chosen title is matched back to the first description with the same name,
                    // ignoring case, to get its id.
                    if (mMediaPlayer != null && mMediaPlayer.getSpuTracksCount() > 1) {
                        MediaPlayer.TrackDescription trackInfo[] = mMediaPlayer.getSpuTracks();
                        PopupMenu popupMenu = new PopupMenu(this, btnCloseCaption);
                        for (MediaPlayer.TrackDescription trackDescription : trackInfo) {
                            popupMenu.getMenu().add(trackDescription.name);
                        }
                        popupMenu.setOnMenuItemClickListener(item -> {
                            int requestIndex = 0;
                            for (MediaPlayer.TrackDescription trackDescription : trackInfo) {
                                if (trackDescription.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    break;
                                }
                                requestIndex++;
                            }
                            mMediaPlayer.setSpuTrack(trackInfo[requestIndex].id);
                            return true;
                        });

                        popupMenu.show();
                    }
                }
            });
        }
        // Audio Track Button Click
        if (btnAudioTrack != null) {
            btnAudioTrack.setOnClickListener(view -> {
                if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
                    // Needs at least two known audio languages; empty or null codes are skipped in
                    // both the menu and the lookup.
                    if (audioTrackList.size() > 1) {
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                        PopupMenu popupMenuBtnAudio = new PopupMenu(wrapper, btnAudioTrack);
                        for (String audio : audioTrackList) {
                            if (audio == null || audio.isEmpty()) continue;
                            Locale obj = new Locale(audio);
                            String thisLanguage = obj.getDisplayLanguage(obj);
                            thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                            popupMenuBtnAudio.getMenu().add(thisLanguage);
                        }
                        popupMenuBtnAudio.setOnMenuItemClickListener(item -> {
                            if (getTrackSelector() == null) {
                                return true;
                            }
                            for (String audio : audioTrackList) {
                                if (audio == null || audio.isEmpty()) continue;
                                Locale obj = new Locale(audio);
                                String thisLanguage = obj.getDisplayLanguage(obj);
                                thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                if (thisLanguage.equals(item.getTitle().toString())) {
                                    // Sets the preferred audio language and lets ExoPlayer's track
                                    // selector choose the matching audio track.
                                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(audio).build());
                                    return true;
                                }

                            }
                            return true;
                        });
                        popupMenuBtnAudio.show();
                    }
                } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) {
                    if (mVideoView != null && mVideoView.getTrackInfo().length > 0) {
                        ITrackInfo trackInfo[] = mVideoView.getTrackInfo();
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(LiveActivity.this, R.style.PopupMenuStyle);
                        PopupMenu popupMenuBtnAudio = new PopupMenu(wrapper, btnAudioTrack);
                        int nCount = 0;
                        for (ITrackInfo info : trackInfo) {
                            if (info == null) continue;
                            if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                Locale obj = new Locale(info.getLanguage());
                                String thisLanguage = obj.getDisplayLanguage(obj);
                                thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                popupMenuBtnAudio.getMenu().add(thisLanguage);
                                ++nCount;
                            }
                        }
                        // With fewer than two audio tracks there is nothing to switch to, so no
                        // menu is shown.
                        if (nCount < 2) {
                            return;
                        }
                        popupMenuBtnAudio.setOnMenuItemClickListener(item -> {
                            // As with subtitles, index is the position in the whole track array
                            // and is passed to selectTrack; the remembered index prevents
                            // reselecting the current track.
                            int index = 0;
                            for (ITrackInfo info : trackInfo) {
                                if (info != null && info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                    Locale obj = new Locale(info.getLanguage());
                                    String thisLanguage = obj.getDisplayLanguage(obj);
                                    thisLanguage = thisLanguage.substring(0, 1).toUpperCase() + thisLanguage.substring(1);
                                    if (thisLanguage.equals(item.getTitle().toString())) {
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

                        popupMenuBtnAudio.show();
                    }
                } else {
                    // VLC branch: audio track descriptions are listed by name and the chosen title
                    // is mapped back to its id by first case-insensitive match.
                    if (mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 1) {
                        MediaPlayer.TrackDescription audioTracks[] = mMediaPlayer.getAudioTracks();
                        PopupMenu popupMenu = new PopupMenu(this, btnAudioTrack);
                        for (MediaPlayer.TrackDescription trackDescription : audioTracks) {
                            popupMenu.getMenu().add(trackDescription.name);
                        }
                        popupMenu.setOnMenuItemClickListener(item -> {
                            int requestIndex = 0;
                            for (MediaPlayer.TrackDescription trackDescription : audioTracks) {
                                if (trackDescription.name.equalsIgnoreCase(item.getTitle().toString())) {
                                    break;
                                }
                                requestIndex++;
                            }
                            mMediaPlayer.setAudioTrack(audioTracks[requestIndex].id);
                            return true;
                        });

                        popupMenu.show();
                    }
                }

            });
        }
    }

    /**
     * Fills the banner for a given channel from its current programme (getCurrentTopicIndex), not
     * from the guide's selected programme; the compact banner and number selection use this.
     */
    private void showSelectedTopicInfo(ChannelItem selectedChannel) {
        vDivider.setVisibility(View.VISIBLE);
        // Logos are cached as bitmaps in CHANNEL_IMAGE_CACHE keyed by icon URL. On a miss, a
        // Picasso Target is stored in CHANNEL_IMAGE_TARGET_CACHE, because Picasso keeps only a
        // weak reference to targets and the load could otherwise be dropped.
        if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
            Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            ivChannel.setBackground(background);
        } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
            AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // On success the bitmap is cached, shown, and its target removed from the
                    // holding map.
                    AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                    BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                    ivChannel.setBackground(background);
                    AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On failure the bundled logo is scaled into the icon box and cached, but not
                    // shown now; the next call for this icon finds it in the cache. For example,
                    // if the two dimensions resolve to 340 and 90 px and the logo is 680x180, both
                    // scale factors are 0.5.
                    if (Utils.bitmapLogo == null) {
                        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                        float scale_x = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / logoBitmap.getWidth();
                        float scale_y = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / logoBitmap.getHeight();
                        Matrix scaleMatrix = new Matrix();
                        scaleMatrix.postScale(scale_x, scale_y);
                        Bitmap scaledLogoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), scaleMatrix, true);
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, scaledLogoBitmap);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                    } else {
                        // With an app-supplied logo its bitmap is cached instead of the scaled
                        // bundled one.
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, Utils.bitmapLogo.getBitmap());
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // A null or empty icon URL starts no load; the target remains registered under that
            // key.
            if (selectedChannel.m_sStreamIcon != null && !selectedChannel.m_sStreamIcon.isEmpty()) {
                Utils.loadImageInto(this, selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
            }
        }

        tvChannelNumber.setText(selectedChannel.m_sTvNum);

        tvChannelName.setText(selectedChannel.m_sTvName);

        // Index comes from the channel; channels without guide data hold a single placeholder
        // topic, so this list is not empty for channels built by getChannelData.
        ItemTopic selectedTopic = selectedChannel.m_arrItemTopic.get(selectedChannel.getCurrentTopicIndex());

        tvTopicName.setText(selectedTopic.m_sTitle);
        // Placeholders without dates show the "unlimited" text instead of a time range; real
        // programmes show start and end in the short time format.
        if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
            String content = Utils.getShortTime(LiveActivity.this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(LiveActivity.this, selectedTopic.m_dateTopicEnd.getTime());
            tvTopicPlayTime.setText(content);
        } else {
            tvTopicPlayTime.setText(R.string.unlimited);
        }
        tvTopicDescription.setText(selectedTopic.m_sDescription);
    }

    /**
     * Info panel for the guide's selection: EPGView's selected channel and topic indexes point
     * into EPG_FILTERED_DATA. An empty list, a missing guide, no selected channel or no selected
     * topic each blank every field and hide the lock and divider.
     */
    private void updateSelectedTopicInfo() {
        if (!(epgView != null && AppConstants.EPG_FILTERED_DATA.size() != 0)) {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            tvChannelInfo.setText("");
            ivChannelLock.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
            return;
        }
        if (epgView.getSelectedChannelIndex() >= 0) {
            ChannelItem selectedChannel = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());

            if (epgView.getSelectedTopicIndex() < 0) {
                ivChannel.setBackground(null);
                tvTopicName.setText("");
                tvTopicDescription.setText("");
                tvTopicPlayTime.setText("");
                tvChannelNumber.setText("");
                tvChannelName.setText("");
                tvChannelInfo.setText("");
                vDivider.setVisibility(View.GONE);
                ivChannelLock.setVisibility(View.GONE);
                return;
            }
            vDivider.setVisibility(View.VISIBLE);
            // Same logo cache and Picasso target handling as showSelectedTopicInfo.
            if (AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                Bitmap bitmap = AppConstants.CHANNEL_IMAGE_CACHE.get(selectedChannel.m_sStreamIcon);
                BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                ivChannel.setBackground(background);
            } else if (!AppConstants.CHANNEL_IMAGE_CACHE.containsKey(selectedChannel.m_sStreamIcon)) {
                AppConstants.CHANNEL_IMAGE_TARGET_CACHE.put(selectedChannel.m_sStreamIcon, new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, bitmap);
                        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                        ivChannel.setBackground(background);
                        AppConstants.CHANNEL_IMAGE_TARGET_CACHE.remove(selectedChannel.m_sStreamIcon);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (Utils.bitmapLogo == null) {
                            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                            float scale_x = (float) getResources().getDimensionPixelOffset(R.dimen.img_size_170dp) / logoBitmap.getWidth();
                            float scale_y = (float) getResources().getDimensionPixelSize(R.dimen.img_size_45dp) / logoBitmap.getHeight();
                            Matrix scaleMatrix = new Matrix();
                            scaleMatrix.postScale(scale_x, scale_y);
                            Bitmap scaledLogoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), scaleMatrix, true);
                            AppConstants.CHANNEL_IMAGE_CACHE.put(selectedChannel.m_sStreamIcon, scaledLogoBitmap);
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
                    Utils.loadImageInto(this, selectedChannel.m_sStreamIcon, getResources().getDimensionPixelOffset(R.dimen.img_size_170dp), getResources().getDimensionPixelSize(R.dimen.img_size_45dp), AppConstants.CHANNEL_IMAGE_TARGET_CACHE.get(selectedChannel.m_sStreamIcon));
                }
            }
            tvChannelNumber.setText(selectedChannel.m_sTvNum);

            tvChannelName.setText(selectedChannel.m_sTvName);
            // Combined line, e.g. number "101" and name "News" give "101 | News".
            tvChannelInfo.setText(selectedChannel.m_sTvNum + " | " + selectedChannel.m_sTvName);
            // Shows the lock icon for channels in a parental category, whether or not that
            // category is unlocked right now.
            if (AppConstants.LIVE_PARENTAL.values.contains(selectedChannel.m_sCategory_ID))
                ivChannelLock.setVisibility(View.VISIBLE);
            else ivChannelLock.setVisibility(View.GONE);

            // Uses the guide's selected topic index, so any programme on the row can be inspected,
            // not only the current one.
            ItemTopic selectedTopic = selectedChannel.m_arrItemTopic.get(epgView.getSelectedTopicIndex());

            tvTopicName.setText(selectedTopic.m_sTitle);
            if (selectedTopic.m_dateTopicStart != null && selectedTopic.m_dateTopicEnd != null) {
                String content = Utils.getShortTime(LiveActivity.this, selectedTopic.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(LiveActivity.this, selectedTopic.m_dateTopicEnd.getTime());
                tvTopicPlayTime.setText(content);
            } else {
                tvTopicPlayTime.setText(R.string.unlimited);
            }
            tvTopicDescription.setText(selectedTopic.m_sDescription);
        } else {
            ivChannel.setBackground(null);
            tvTopicName.setText("");
            tvTopicDescription.setText("");
            tvTopicPlayTime.setText("");
            tvChannelNumber.setText("");
            tvChannelName.setText("");
            tvChannelInfo.setText("");
            vDivider.setVisibility(View.GONE);
            ivChannelLock.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds EPG_FILTERED_DATA from all of EPGDATA by case-insensitive substring match on the
     * channel name; an empty query matches every channel. With "is_all_channels" false, channels
     * whose topic list has only one entry, such as the placeholder given to channels without guide
     * data, are left out.
     */
    private void searchChannel(String channelName) {
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();

        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                if (StringUtils.containsIgnoreCase(channelItem.m_sTvName, channelName) || channelName.isEmpty()) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            } else {
                if (channelItem.m_arrItemTopic.size() > 1 && (StringUtils.containsIgnoreCase(channelItem.m_sTvName, channelName) || channelName.isEmpty())) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                }
            }
        }

        // buildLive trims each channel to its current programme and moves EARLIEST_DATE, so the
        // guide's back limit is set only after it runs.
        buildLive();

        epgView.setBackForwardMills(AppConstants.EARLIEST_DATE.getTime(), AppConstants.LATEST_DATE.getTime());
        // Only a recalculation is requested; the list object is the same one passed to setEPGData
        // in updateEpg.
        epgView.recalculateAndRedraw(true);
    }

    /**
     * The row index selects a category; the synthetic IDs "-1" and "0" are swapped for the
     * Favorites and All channels labels, and those labels are the keys compared in the loop.
     */
    public void filterChannel(int channelIndex) {
        if (epgView == null) {
            return;
        }
        // Clearing the search box fires onTextChanged and so runs searchChannel with an empty
        // query first; the loop below then replaces that result with the category filter.
        edtSearch.setText("");
        String categoryID = AppConstants.CHANNEL_CATEGORY_LIST.get(channelIndex).category_id;
        if (categoryID.equalsIgnoreCase("-1")) {
            categoryID = getString(R.string.favorite_category);
        } else if (categoryID.equalsIgnoreCase("0")) {
            categoryID = getString(R.string.all_channels);
        }
        epgView.clearSelection();
        AppConstants.EPG_FILTERED_DATA.clear();

        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            // Favorites match by channel number, so the Favorites category can list channels from
            // several real categories.
            if (categoryID.equals(getString(R.string.favorite_category))) {
                if (AppConstants.FAVORITE_CHANNEL.values.contains(channelItem.m_sTvNum)) {
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                        AppConstants.EPG_FILTERED_DATA.add(channelItem);
                    } else {
                        if (channelItem.m_arrItemTopic.size() > 1) {
                            AppConstants.EPG_FILTERED_DATA.add(channelItem);
                        }
                    }
                }
            } else if ((channelItem.m_sCategory_ID != null && channelItem.m_sCategory_ID.equalsIgnoreCase(categoryID)) || categoryID.equals(getString(R.string.all_channels))) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    AppConstants.EPG_FILTERED_DATA.add(channelItem);
                } else {
                    if (channelItem.m_arrItemTopic.size() > 1) {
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
     * Clock text refreshed by runnableUpdateTime; the default pattern shows 14:05 as "2:05 PM",
     * and "is_time_format_24" set to true switches to the HH pattern. A new formatter is built on
     * every tick.
     */
    private void setTimeInfo() {
        Calendar calendar = Calendar.getInstance();
        String strTime = "";
        SimpleDateFormat sdf;
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_time_format_24", String.valueOf(false)))) {
            sdf = new SimpleDateFormat("HH:mm a");
        } else {
            sdf = new SimpleDateFormat("h:mm a");
        }
        strTime = sdf.format(calendar.getTime());
        tvCurrentTime.setText(strTime);
    }

    public void setFocusOnMenu() {
        lvChannelList.requestFocus();
    }

    /**
     * Cancels a pending banner timeout, shows the full guide and header, makes the video frame
     * unclickable so a click does not reopen the guide underneath, and moves focus into the guide.
     */
    public void showGuide() {
        detailHandler.removeCallbacks(detailRunnable);
        if (llContent != null) {
            llContent.setVisibility(View.VISIBLE);
            llRoot.setVisibility(View.VISIBLE);
            rlHeader.setVisibility(View.VISIBLE);
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
        }
        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(false);
        }
        epgView.requestFocus();
    }

    /**
     * Hides the guide and returns click handling and focus to the video frame so remote keys reach
     * its key listener again.
     */
    public void hideGuide() {
        if (llContent != null) {
            llContent.setVisibility(View.GONE);
        }

        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.setClickable(true);
            mVideoSurfaceFrame.requestFocus();
        }
    }

    /**
     * First step of the load chain. After parsing, the synthetic Favorites entry ("-1") and All
     * channels entry ("0") are inserted at the front, which puts All channels at row 0 and
     * Favorites at row 1, and then getAllEpgData is called.
     */
    private void getLiveCategory() {
        llLoadingLayout.setVisibility(View.VISIBLE);
        // The list is cleared before the request, so the category menu is empty until the response
        // has been parsed.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String baseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        XtreamAPI.getLiveCategory(username, password, baseUrl, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CategoryItem categoryItem = new CategoryItem();
                        // Missing keys fall back to an empty ID and name and a parent_id of -1.
                        categoryItem.category_id = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                        categoryItem.category_name = jsonObject.has("category_name") ? jsonObject.getString("category_name") : "";
                        categoryItem.parent_id = jsonObject.has("parent_id") ? jsonObject.getInt("parent_id") : -1;
                        // Categories already in the parental set are flagged as locked for the
                        // menu adapter.
                        if (AppConstants.LIVE_PARENTAL.values.contains(categoryItem.category_id))
                            categoryItem.locked = true;
                        AppConstants.CHANNEL_CATEGORY_LIST.add(categoryItem);
                    }
                    CategoryItem favoriteCategory = new CategoryItem();
                    favoriteCategory.category_id = "-1";
                    favoriteCategory.category_name = getString(R.string.favorite_category);
                    favoriteCategory.parent_id = -1;
                    // Inserted at index 0 first, then pushed to index 1 when All channels is
                    // inserted in front of it.
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, favoriteCategory);

                    CategoryItem allChannels = new CategoryItem();
                    allChannels.category_id = "0";
                    allChannels.category_name = getString(R.string.all_channels);
                    allChannels.parent_id = -1;
                    AppConstants.CHANNEL_CATEGORY_LIST.add(0, allChannels);

                    llLoadingLayout.setVisibility(View.GONE);
                    // Only a parsed category response continues the chain; a JSON error or server
                    // error stops loading here with the overlay hidden.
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
     * Second step: fetches the guide and parses it with DOM on a plain thread. Channel elements
     * become ChannelItem entries in EPG_MAP keyed by their id attribute; programme elements become
     * ItemTopic entries attached to their channel. The step then continues with getChannelData on
     * the UI thread.
     */
    private void getAllEpgData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String baseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        llLoadingLayout.setVisibility(View.VISIBLE);
        // EPG_MAP is cleared before the request, so it stays empty if the request or the parse
        // fails.
        AppConstants.EPG_MAP.clear();
        XtreamAPI.getAllEpgData(username, password, baseUrl, this, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The worker writes the shared EPG_MAP and the static EARLIEST_DATE and
                // LATEST_DATE, and returns to the UI thread only to hide the overlay and continue.
                new Thread(() -> {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

                    try {
                        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                        Document document = documentBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));

                        document.getDocumentElement().normalize();

                        NodeList channelList = document.getElementsByTagName("channel");

                        for (int i = 0; i < channelList.getLength(); ++i) {
                            Node node = channelList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {

                                Element element = (Element) node;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.m_sEPGChannelID = element.getAttribute("id");
                                // Only channel elements with child nodes are registered; a
                                // childless element is never added to the map.
                                if (element.hasChildNodes()) {
                                    NodeList nodeList = element.getElementsByTagName("display-name");
                                    if (nodeList != null && nodeList.getLength() > 0) {
                                        Node nameNode = nodeList.item(0);
                                        channelItem.m_sTvName = nameNode.getTextContent();
                                    }
                                    NodeList iconList = element.getElementsByTagName("icon");
                                    if (iconList != null && iconList.getLength() > 0) {
                                        // The icon URL is read from the first icon element's src
                                        // attribute.
                                        Element iconElement = (Element) element.getElementsByTagName("icon").item(0);
                                        channelItem.m_sStreamIcon = iconElement.getAttribute("src");
                                    }
                                    AppConstants.EPG_MAP.put(channelItem.m_sEPGChannelID, channelItem);
                                }
                            }
                        }


                        NodeList programmeList = document.getElementsByTagName("programme");

                        for (int i = 0; i < programmeList.getLength(); ++i) {
                            Node node = programmeList.item(i);

                            if (node.getNodeType() == Node.ELEMENT_NODE) {

                                Element element = (Element) node;

                                ItemTopic topicItem = new ItemTopic();

                                topicItem.m_sChannelID = element.getAttribute("channel");

                                if (element.getElementsByTagName("title").getLength() > 0)
                                    topicItem.m_sTitle = element.getElementsByTagName("title").item(0).getTextContent();
                                if (element.getElementsByTagName("desc").getLength() > 0)
                                    topicItem.m_sDescription = element.getElementsByTagName("desc").item(0).getTextContent();
                                // Start and stop go through DateUtil.UTCStringToLocalString and
                                // are parsed with the pattern of a 14-digit timestamp, a space and
                                // a numeric zone offset.
                                SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
                                try {
                                    topicItem.m_dateTopicStart = sourceDateFormat.parse(DateUtil.UTCStringToLocalString(element.getAttribute("start")));
                                    topicItem.m_dateTopicEnd = sourceDateFormat.parse(DateUtil.UTCStringToLocalString(element.getAttribute("stop")));

                                    // EARLIEST_DATE and LATEST_DATE widen to cover every parsed
                                    // programme; a programme whose start or stop does not parse is
                                    // skipped entirely.
                                    if (AppConstants.EARLIEST_DATE.after(topicItem.m_dateTopicStart)) {
                                        AppConstants.EARLIEST_DATE.setTime(topicItem.m_dateTopicStart.getTime());
                                    }
                                    if (AppConstants.LATEST_DATE.before(topicItem.m_dateTopicEnd)) {
                                        AppConstants.LATEST_DATE.setTime(topicItem.m_dateTopicEnd.getTime());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                // Programmes whose channel attribute has no entry in EPG_MAP are
                                // dropped.
                                ChannelItem epgChannelItem = AppConstants.EPG_MAP.get(topicItem.m_sChannelID);
                                if (epgChannelItem != null) {
                                    // Zero-length and reversed programmes are dropped, as are any
                                    // that duplicatedTimeRange reports as clashing with a
                                    // programme already stored for the channel.
                                    if (topicItem.m_dateTopicStart != null && topicItem.m_dateTopicEnd != null && !topicItem.m_dateTopicEnd.equals(topicItem.m_dateTopicStart)) {
                                        if (topicItem.m_dateTopicEnd.after(topicItem.m_dateTopicStart) && !epgChannelItem.m_arrItemTopic.duplicatedTimeRange(topicItem)) {
                                            epgChannelItem.m_arrItemTopic.add(topicItem);
                                        }
                                    }
                                }
                            }
                        }
                        // Only a complete parse continues the chain; any exception above only
                        // hides the overlay.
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
                llLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Third step: fetches all live streams (empty category argument) and joins each to its guide
     * channel through epg_channel_id. Each channel's programmes are then turned into a sorted,
     * gap-free timeline running from EARLIEST_DATE to LATEST_DATE. Finally updateEpg runs on the
     * UI thread.
     */
    private void getChannelData() {
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String baseUrl = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        llLoadingLayout.setVisibility(View.VISIBLE);
        // Both lists are cleared before the request, so they stay empty if it fails.
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        XtreamAPI.getLiveStreams(username, password, baseUrl, "", new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The current time is taken once on the UI thread before the worker starts and is
                // used for every catch-up check.
                Date curTime = Utils.CurrentTime();
                new Thread(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String EPG_channel_id = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            // Missing, empty or literal "null" guide IDs become empty, which finds
                            // no guide channel unless one was parsed with an empty id.
                            if (EPG_channel_id == null || EPG_channel_id.isEmpty() || EPG_channel_id.equalsIgnoreCase("null"))
                                EPG_channel_id = "";
                            ChannelItem channelItem;
                            // Three cases: no guide entry gives a blank new channel; an entry
                            // already claimed by an earlier stream (m_sTvNum set) is copied with
                            // the copy constructor, so the two streams do not overwrite each
                            // other's fields; an unclaimed entry is used directly along with its
                            // parsed topics.
                            if (AppConstants.EPG_MAP.get(EPG_channel_id) == null) {
                                channelItem = new ChannelItem();
                            } else if (AppConstants.EPG_MAP.get(EPG_channel_id) != null && Objects.requireNonNull(AppConstants.EPG_MAP.get(EPG_channel_id)).m_sTvNum != null) {
                                channelItem = new ChannelItem(Objects.requireNonNull(AppConstants.EPG_MAP.get(EPG_channel_id)));
                            } else {
                                channelItem = AppConstants.EPG_MAP.get(EPG_channel_id);
                            }

                            channelItem.m_sTvName = jsonObject.has("name") ? jsonObject.getString("name") : "";
                            channelItem.m_sEPGChannelID = jsonObject.has("epg_channel_id") ? jsonObject.getString("epg_channel_id") : "";
                            channelItem.m_sTvNum = jsonObject.has("num") ? jsonObject.getString("num") : "";
                            channelItem.m_sStreamType = jsonObject.has("stream_type") ? jsonObject.getString("stream_type") : "";
                            channelItem.m_sStreamID = jsonObject.has("stream_id") ? jsonObject.getString("stream_id") : "";
                            channelItem.m_sStreamIcon = jsonObject.has("stream_icon") ? jsonObject.getString("stream_icon") : "";
                            channelItem.m_sAdded = jsonObject.has("added") ? jsonObject.getString("added") : "";
                            channelItem.m_sCategory_ID = jsonObject.has("category_id") ? jsonObject.getString("category_id") : "";
                            // Streams with no category, or the literal "null", are skipped and
                            // never reach EPGDATA.
                            if (channelItem.m_sCategory_ID.isEmpty() || channelItem.m_sCategory_ID.equalsIgnoreCase("null"))
                                continue;
                            channelItem.m_sCustomSID = jsonObject.has("custom_sid") ? jsonObject.getString("custom_sid") : "";
                            channelItem.m_sTVArchive = jsonObject.has("tv_archive") ? jsonObject.getString("tv_archive") : "";
                            channelItem.m_sDirectSource = jsonObject.has("direct_source") ? jsonObject.getString("direct_source") : "";
                            channelItem.m_sTVArchiveDuration = jsonObject.has("tv_archive_duration") ? jsonObject.getString("tv_archive_duration") : "";

                            AppConstants.EPGDATA.add(channelItem);

                            // Stamps the channel number on each topic so a topic can be traced
                            // back to its channel.
                            for (int j = 0; j < channelItem.m_arrItemTopic.size(); ++j) {
                                channelItem.m_arrItemTopic.get(j).m_sChannelNumber = channelItem.m_sTvNum;
                            }

                            // Catch-up needs "tv_archive" equal to "1", more than one topic, and a
                            // first topic that started no later than curTime. This runs before the
                            // sort below, so get(0) is the first programme in guide order.
                            if (channelItem.m_sTVArchive.equals("1") && (channelItem.m_arrItemTopic.size() > 1) && (channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null && !channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(curTime))) {
                                AppConstants.EPG_CATCH_UP_DATA.add(channelItem);
                            }

                            // Channels with no guide data get one placeholder with no dates, which
                            // the layout and banner code treat as untimed.
                            if (channelItem.m_arrItemTopic.size() == 0) {
                                ItemTopic topicItem = new ItemTopic();
                                topicItem.m_sTitle = "Program information not available";
                                topicItem.m_dateTopicStart = null;
                                topicItem.m_dateTopicEnd = null;
                                topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                channelItem.m_arrItemTopic.add(topicItem);
                            } else {
                                // Sort by start time so each programme can be compared with the
                                // one after it.
                                Collections.sort(channelItem.m_arrItemTopic, new TopicComparator());
                                // Where one programme ends before the next begins, a placeholder
                                // covering exactly the gap is inserted at j and j is moved past
                                // it. For example, 10:00 to 11:00 followed by 11:30 to 12:00 gains
                                // an 11:00 to 11:30 placeholder. Overlaps are left unchanged.
                                for (int j = 1; j < channelItem.m_arrItemTopic.size(); ++j) {
                                    if (!(channelItem.m_arrItemTopic.get(j - 1).m_dateTopicEnd.equals(channelItem.m_arrItemTopic.get(j).m_dateTopicStart))) {
                                        if (channelItem.m_arrItemTopic.get(j - 1).m_dateTopicEnd.before(channelItem.m_arrItemTopic.get(j).m_dateTopicStart)) {
                                            ItemTopic topicItem = new ItemTopic();
                                            topicItem.m_sTitle = "Program information not available";
                                            topicItem.m_dateTopicStart = new Date(channelItem.m_arrItemTopic.get(j - 1).m_dateTopicEnd.getTime());
                                            topicItem.m_dateTopicEnd = new Date(channelItem.m_arrItemTopic.get(j).m_dateTopicStart.getTime());
                                            topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                            channelItem.m_arrItemTopic.add(j, topicItem);
                                            ++j;
                                        }
                                    }
                                }

                                // The front is padded back to EARLIEST_DATE and the end forward to
                                // LATEST_DATE, so every channel with guide data covers the same
                                // time window.
                                Date earliestDate = new Date(AppConstants.EARLIEST_DATE.getTime());
                                if (channelItem.m_arrItemTopic.get(0).m_dateTopicStart != null && channelItem.m_arrItemTopic.get(0).m_dateTopicStart.after(earliestDate)) {
                                    ItemTopic topicItem = new ItemTopic();
                                    topicItem.m_sTitle = "Program information not available";
                                    topicItem.m_dateTopicStart = new Date(earliestDate.getTime());
                                    topicItem.m_dateTopicEnd = new Date(channelItem.m_arrItemTopic.get(0).m_dateTopicStart.getTime());
                                    topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                    channelItem.m_arrItemTopic.add(0, topicItem);
                                }
                                Date latestDate = new Date(AppConstants.LATEST_DATE.getTime());
                                if (channelItem.m_arrItemTopic.get(0).m_dateTopicEnd != null && channelItem.m_arrItemTopic.get(channelItem.m_arrItemTopic.size() - 1).m_dateTopicEnd.before(latestDate)) {
                                    ItemTopic topicItem = new ItemTopic();
                                    topicItem.m_sTitle = "Program information not available";
                                    topicItem.m_dateTopicStart = new Date(channelItem.m_arrItemTopic.get(channelItem.m_arrItemTopic.size() - 1).m_dateTopicEnd.getTime());
                                    topicItem.m_dateTopicEnd = new Date(latestDate.getTime());
                                    topicItem.m_sChannelNumber = channelItem.m_sTvNum;
                                    channelItem.m_arrItemTopic.add(topicItem);
                                }
                            }
                        }
                        // Channels are ordered by number before the guide is built; see
                        // ChannelComparator for how empty numbers sort.
                        Collections.sort(AppConstants.EPGDATA, new ChannelComparator());
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                            updateEpg();
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            llLoadingLayout.setVisibility(View.GONE);
                        });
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
     * Recomputes channelCount on every category row: per-ID totals for real categories, all
     * channels for "0" and favorites for "-1". With "is_all_channels" false, only channels with
     * more than one topic count. For example, three channels in one category, one of them holding
     * only a placeholder, count 3 normally and 2 with the setting off.
     */
    private void calculateCountForCategory() {
        HashMap<String, Integer> hashMap = new HashMap<>();

        for (ChannelItem item : AppConstants.EPGDATA) {
            if (hashMap.get(item.m_sCategory_ID) == null) {
                hashMap.put(item.m_sCategory_ID, 0);
            }
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                hashMap.put(item.m_sCategory_ID, hashMap.get(item.m_sCategory_ID) + 1);
            } else {
                if (item.m_arrItemTopic.size() > 1) {
                    hashMap.put(item.m_sCategory_ID, hashMap.get(item.m_sCategory_ID) + 1);
                }
            }

        }

        for (CategoryItem item : AppConstants.CHANNEL_CATEGORY_LIST) {
            if (item.category_id.equalsIgnoreCase("0")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    item.channelCount = AppConstants.EPGDATA.size();
                } else {
                    item.channelCount = 0;
                    for (ChannelItem inner : AppConstants.EPGDATA) {
                        if (inner.m_arrItemTopic.size() > 1) {
                            ++item.channelCount;
                        }
                    }
                }
            } else if (item.category_id.equalsIgnoreCase("-1")) {
                if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
                    item.channelCount = 0;
                    for (ChannelItem inner : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(inner.m_sTvNum)) {
                            ++item.channelCount;
                        }
                    }
                } else {
                    item.channelCount = 0;
                    for (ChannelItem inner : AppConstants.EPGDATA) {
                        if (AppConstants.FAVORITE_CHANNEL.values.contains(inner.m_sTvNum) && inner.m_arrItemTopic.size() > 1) {
                            ++item.channelCount;
                        }
                    }
                }
            } else {
                // Categories with no channels in EPGDATA have no map entry and keep whatever count
                // they had before.
                if (hashMap.get(item.category_id) != null) {
                    item.channelCount = hashMap.get(item.category_id);
                }
            }
        }
    }

    /**
     * Last step of the load chain and also the path used when data is already cached: refreshes
     * the menu, seeds EPG_FILTERED_DATA, trims it with buildLive, recounts categories, hands the
     * list and time limits to EPGView, and shows the guide.
     */
    private void updateEpg() {
        liveMenuAdapter.notifyDataSetChanged();

        AppConstants.EPG_FILTERED_DATA.clear();
        // With "is_all_channels" false, channels holding only one topic are left out, as in the
        // filter and search paths.
        if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "is_all_channels", String.valueOf(true)))) {
            AppConstants.EPG_FILTERED_DATA.addAll(AppConstants.EPGDATA);
        } else {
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
        llContent.setVisibility(View.VISIBLE);
        lvChannelList.requestFocus();

        // When started from a reminder, jumps to the channel number passed as
        // "reminder_channel_number"; goToChannel also schedules the 2-second runnable that starts
        // playback.
        if (getIntent().getStringExtra("reminder_channel_number") != null && !getIntent().getStringExtra("reminder_channel_number").isEmpty()) {
            goToChannel(getIntent().getStringExtra("reminder_channel_number"));
        }

    }

    /**
     * Replaces EPG_FILTERED_DATA with copies whose topic lists begin at each channel's current
     * programme. It then moves the shared EARLIEST_DATE to 30 minutes before now (60 * 30 * 1000 =
     * 1,800,000 ms) and lines up every first topic with that instant. Does nothing on an empty
     * list.
     */
    private void buildLive() {
        ArrayChannelItem arrChannelItem;
        if (AppConstants.EPG_FILTERED_DATA.size() > 0) {
            Date newEarliestDate = new Date(System.currentTimeMillis() - 60 * 30 * 1000);
            arrChannelItem = new ArrayChannelItem();

            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                // Works on copies so the channels in EPGDATA keep their full topic history for
                // later filters and searches.
                ChannelItem tempChannelItem = new ChannelItem(channelItem);
                int nCurrentTopicIndex = tempChannelItem.getCurrentTopicIndex();
                tempChannelItem.m_arrItemTopic.clear();
                // When the current topic is the last one, the whole list is copied instead of
                // trimming it to a single entry.
                if (nCurrentTopicIndex < channelItem.m_arrItemTopic.size() - 1) {
                    for (int i = nCurrentTopicIndex; i < channelItem.m_arrItemTopic.size(); i++) {
                        tempChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                } else {
                    for (int i = 0; i < channelItem.m_arrItemTopic.size(); i++) {
                        tempChannelItem.m_arrItemTopic.add(new ItemTopic(channelItem.m_arrItemTopic.get(i)));
                    }
                }
                arrChannelItem.add(tempChannelItem);

            }

            AppConstants.EPG_FILTERED_DATA.clear();

            // EARLIEST_DATE is shared, so this also changes the start point used by later guide
            // windows and by getChannelData's front padding.
            AppConstants.EARLIEST_DATE.setTime(newEarliestDate.getTime());
            // Pad each channel with a placeholder topic back to EARLIEST_DATE, or clip its first topic to it
            for (ChannelItem lstChannel : arrChannelItem) {
                // For example, at 20:00 the window starts at 19:30: a channel whose first topic
                // starts at 19:45 gains a 19:30 to 19:45 placeholder, while one running from 19:00
                // has its start moved to 19:30. Untimed placeholders are left as they are.
                if (lstChannel.m_arrItemTopic.get(0).m_dateTopicStart != null && lstChannel.m_arrItemTopic.get(0).m_dateTopicStart.after(AppConstants.EARLIEST_DATE)) {
                    ItemTopic topiItem = new ItemTopic();
                    topiItem.m_sTitle = "Program information not available";
                    topiItem.m_dateTopicStart = new Date(AppConstants.EARLIEST_DATE.getTime());
                    topiItem.m_dateTopicEnd = new Date(lstChannel.m_arrItemTopic.get(0).m_dateTopicStart.getTime());
                    topiItem.m_sChannelNumber = lstChannel.m_sTvNum;
                    lstChannel.m_arrItemTopic.add(0, topiItem);
                } else if (lstChannel.m_arrItemTopic.get(0).m_dateTopicStart != null && lstChannel.m_arrItemTopic.get(0).m_dateTopicStart.before(AppConstants.EARLIEST_DATE)) {
                    lstChannel.m_arrItemTopic.get(0).m_dateTopicStart.setTime(AppConstants.EARLIEST_DATE.getTime());
                }
            }
            AppConstants.EPG_FILTERED_DATA.addAll(arrChannelItem);
        }
    }

    /**
     * Shared handler for remote keys: up and down move the guide selection one row, digits add to
     * the typed number, and forward delete removes the last digit. Each path cancels and re-posts
     * selectChannelRunnable, so the channel starts 2 seconds after the last key.
     */
    private void selectChannelByNumber(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                // At the first row up does nothing and no timer is posted; down stops at the last
                // row in the same way.
                if (epgView.getSelectedChannelIndex() > 0) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() - 1);
                    // If the guide is hidden, the compact banner layout is shown so the new row is
                    // visible while waiting.
                    if (llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
                    tvSelectedChannelNumber.setText(selectedChannelNumber);
                    selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedChannelItem = null;
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (epgView.getSelectedChannelIndex() < AppConstants.EPG_FILTERED_DATA.size() - 1) {
                    epgView.setCurrentChannel(epgView.getSelectedChannelIndex() + 1);
                    if (llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);

                        llContent.setVisibility(View.VISIBLE);
                    }
                    selectedChannelNumber = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex()).m_sTvNum;
                    selectedChannelItem = AppConstants.EPG_FILTERED_DATA.get(epgView.getSelectedChannelIndex());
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
                // Android key codes for 0 to 9 follow one another starting at KEYCODE_0 = 7, so
                // key - 7 is the digit; for example KEYCODE_5 (12) appends "5", and typing 1 then
                // 2 searches for "12".
                selectedChannelNumber += String.valueOf(key - 7);
                if (selectedChannelNumber.isEmpty()) {
                    return;
                }
                // Looks for a channel with exactly this number and the category row holding its
                // category; the outer loop stops at the first such channel whose row is not 0,
                // otherwise it keeps the last match found.
                int selectedChannelIndex = 0;
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelIndex = i;
                                selectedChannelItem = channelItem;
                                break;
                            }
                        }
                        if (selectedChannelIndex != 0) {
                            break;
                        }
                    }
                }
                // Switches the menu and guide to that channel's category, then selects its row; if
                // the row was filtered out (for example by "is_all_channels"), the banner is
                // filled straight from the channel.
                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(selectedChannelIndex);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(selectedChannelIndex);
                    boolean find = false;
                    int index = 0;
                    for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                        if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            find = true;
                            if (epgView != null)
                                epgView.setCurrentChannel(index);

                            break;
                        }
                        ++index;
                    }
                    if (llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    if (!find) {

                        showSelectedTopicInfo(selectedChannelItem);
                    }
                } else {

                    // No channel with this number: the compact banner is replaced by the normal
                    // layout, but the typed digits stay on screen until the runnable fires.
                    llContent.setVisibility(View.GONE);
                    llRoot.setVisibility(View.VISIBLE);
                    rlHeader.setVisibility(View.VISIBLE);
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                        llDetails.setVisibility(View.GONE);
                    }
                }
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
            // Removes the last typed digit, e.g. "123" becomes "12". Removing the only digit
            // returns without re-posting the runnable, so nothing is played and the previous
            // number text is left as it was.
            case KeyEvent.KEYCODE_FORWARD_DEL:
                selectChannelHandler.removeCallbacks(selectChannelRunnable);
                if (selectedChannelNumber.isEmpty()) {
                    return;
                }
                if (selectedChannelNumber.length() == 1) {
                    selectedChannelNumber = "";
                } else {
                    selectedChannelNumber = selectedChannelNumber.substring(0, selectedChannelNumber.length() - 1);
                }

                if (selectedChannelNumber.isEmpty()) {
                    return;
                }
                boolean find = false;
                selectedChannelItem = null;
                int selectedChannelIndex1 = 0;
                // Same search as for digits, run again on the shortened number.
                for (ChannelItem channelItem : AppConstants.EPGDATA) {
                    if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                        for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                            if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                                selectedChannelIndex1 = i;
                                selectedChannelItem = channelItem;
                                break;
                            }
                        }
                        if (selectedChannelIndex1 != 0) {
                            break;
                        }
                    }
                }
                if (selectedChannelItem != null) {
                    liveMenuAdapter.setActiveMenuIndex(selectedChannelIndex1);
                    liveMenuAdapter.notifyDataSetChanged();
                    filterChannel(selectedChannelIndex1);
                    int index = 0;
                    for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                        if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                            find = true;
                            if (epgView != null)
                                epgView.setCurrentChannel(index);

                            break;
                        }
                        ++index;
                    }
                    if (llContent.getVisibility() != View.VISIBLE) {
                        rlHeader.setVisibility(View.INVISIBLE);
                        llRoot.setVisibility(View.INVISIBLE);
                        llDetails.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.VISIBLE);
                    }
                    if (!find) {
                        showSelectedTopicInfo(selectedChannelItem);
                    }
                } else {

                    llContent.setVisibility(View.GONE);
                    llRoot.setVisibility(View.VISIBLE);
                    rlHeader.setVisibility(View.VISIBLE);
                    if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                        llDetails.setVisibility(View.GONE);
                    }
                }
                tvSelectedChannelNumber.setText(selectedChannelNumber);
                selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
                break;
        }
    }

    /**
     * Starts streamUrl on the engine chosen by "is_exo_player". ExoPlayer is built once and
     * re-prepared for each URL; IjkVideoView gets a new path; VLC is torn down and a new LibVLC
     * and player are built on every call.
     */
    private void initializePlayer() {
        Log.e("Stream URL : ", streamUrl);
        // ExoPlayer
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {
            playerView.setVisibility(View.VISIBLE);

            if (player == null) {
                // Buffer settings: aim for at least 60 s and at most 90 s buffered, start playback
                // once 2.5 s is buffered, and resume after a stall once 5 s is buffered.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(60 * 1000,
                                90 * 1000,
                                2500,
                                5000)
                        .build();
                player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setLoadControl(loadControl).build();
                // Forces the lowest-bitrate variant, favouring a quick start and steady playback
                // over picture quality on adaptive streams.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setForceLowestBitrate(true).build());

                player.addListener(new PlayerEventListener());

                playerView.setPlayer(player);
                playerView.hideController();
                playerView.setControllerShowTimeoutMs(1000);
                player.setPlayWhenReady(shouldAutoPlay);

                SubtitleView subtitleView = playerView.getSubtitleView();
                if (subtitleView != null) {
                    // Caption size is "preferred_font_size" in sp, 12 by default, drawn as white
                    // text with a transparent background and window and no edge effect.
                    int captionSize = Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "preferred_font_size", String.valueOf(12)));
                    subtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, (float) captionSize);
                    subtitleView.setVisibility(View.VISIBLE);
                }
            }
            if (streamUrl != null && !streamUrl.isEmpty()) {
                Uri uri = Uri.parse(Utils.makeAvaiableUrl(streamUrl));
                MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
                MediaSource mediaSource;
                // A URL ending in ".m3u8" uses the HLS source; anything else is read as a
                // progressive stream. The suffix is checked on the raw streamUrl, not on the
                // converted one.
                if (streamUrl.endsWith(".m3u8")) {
                    mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                } else {
                    mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                }
                // After a reconnect currentWindow is -1 (C.INDEX_UNSET) and the seek is skipped;
                // otherwise playback resumes at the saved window and position.
                boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
                if (haveStartPosition) {
                    player.seekTo(currentWindow, playbackPosition);
                }
                // Both flags are false, so the seek just made and the player state are kept
                // through prepare.
                player.prepare(mediaSource, false, false);
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) { // IjkPlayer
            mVideoView.setVisibility(View.VISIBLE);

            // On error the overlay is hidden, tvLoading shown and a restart scheduled 5 seconds
            // later; returning true marks the error as handled.
            mVideoView.setOnErrorListener((iMediaPlayer, i, i1) -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
                reconnectHandler.postDelayed(reconnectRunnable, 5000);
                return true;
            });

            mVideoView.setOnPreparedListener(iMediaPlayer -> {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            });

            // Loads the IJK native libraries with the default loader; repeat calls do not load
            // them again.
            IjkMediaPlayer.loadLibrariesOnce(null);
            if (streamUrl != null) {
                mVideoView.setVideoPath(streamUrl);
                mVideoView.start();
                tvLoading.setVisibility(View.GONE);
                // The overlay stays up until the prepared listener hides it.
                llLoadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mVideoSurface.setVisibility(View.VISIBLE);

            ArrayList<String> options = new ArrayList<String>();
            // Converts "preferred_font_size" from sp to pixels for VLC's subtitle renderer; for
            // example, 12 sp at a scaled density of 2.0 gives 24 px.
            int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "preferred_font_size", String.valueOf(12))), getResources().getDisplayMetrics());


            options.add("-vvv");
            // Global LibVLC options: verbose logging, a 5-second network cache and 2-second live
            // cache, dropping and skipping late frames, reconnecting HTTP, and the subtitle font
            // size computed above.
            options.add("--network-caching=5000");
            options.add("--live-caching=2000");
            options.add("--drop-late-frames");
            options.add("--skip-frames");
            options.add("--http-reconnect");
            options.add("--network-synchronisation");
            options.add("--avcodec-hw=dxva2");
            options.add(String.format("--freetype-fontsize=%d", fontSize));

            // Frees the previous player and LibVLC before building new ones, so a channel change
            // does not leave two instances running.
            if (mMediaPlayer != null) releasePlayer();
            mLibVLC = new LibVLC(this, options);
            // The first argument is the application name and the second the HTTP user agent;
            // without a configured agent the Media3 user agent string is used for HTTP.
            if (Utils.securityInfo.userAgent != null && !Utils.securityInfo.userAgent.isEmpty()) {
                mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
            } else {
                mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Util.getUserAgent(this, "mediaPlayerSample"));
            }

            mMediaPlayer = new MediaPlayer(mLibVLC);
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            vlcVout.setVideoView(mVideoSurface);
            // Attaching with this activity as the layout listener routes video size changes to
            // onNewVideoLayout.
            vlcVout.attachViews(this);

            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.setEventListener(this);

            Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
            // Per-media options apply only to this stream; the player keeps its own reference to
            // the media, so the local one is released right after setMedia.
            media.addOption(":fill-screen");
            media.addOption(":network-caching=2000");
            media.addOption(":live-caching=2000");
            mMediaPlayer.setMedia(media);
            media.release();

            if (mOnLayoutChangeListener == null) {
                // Any change in the frame's bounds replaces a pending mRunnable with a fresh one,
                // so a burst of layout passes causes only one surface update.
                mOnLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                };
            }
            mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
            // Before the first layout the frame can measure 0x0, giving an aspect of "0:0";
            // updateVideoSurfaces sets the real values once the layout listener fires.
            int screenWidth = mVideoSurfaceFrame.getWidth();
            int screenHeight = mVideoSurfaceFrame.getHeight();

            mMediaPlayer.setAspectRatio(screenWidth + ":" + screenHeight);
            mMediaPlayer.play();
        }
    }

    /**
     * Tears down only the engine chosen by "is_exo_player" and first cancels a pending reconnect,
     * so a player just released is not re-created by it.
     */
    private void releasePlayer() {
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) { // ExoPlayer
            if (player != null) {
                // Saves position and play state before release so the next initializePlayer
                // resumes the same way.
                updateStartPosition();
                shouldAutoPlay = player.getPlayWhenReady();
                player.release();
                player = null;
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) { // IjkPlayer
            // IjkVideoView is stopped and released but kept as a view, so initializePlayer can set
            // a new path on it.
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else { // VLCPlayer
            updateStartPosition();

            // The layout listener is removed before the player goes, so a later layout pass cannot
            // post work for a released player.
            if (mOnLayoutChangeListener != null) {
                mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }

            mHandler.removeCallbacks(mRunnable);
            mHandler.removeCallbacks(positionCheckRunnable);

            if (mMediaPlayer != null) {
                // Order matters: views and callbacks are detached before stop and release, and the
                // player is released before the LibVLC instance it was built from.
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
     * Scales the VLC picture to fit inside displayW x displayH while keeping the video's shape,
     * then sets the aspect ratio to the display size. Returns early while no video track is known.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        IMedia.VideoTrack videoTrack = mMediaPlayer.getCurrentVideoTrack();

        if (videoTrack == null)
            return;

        // orientations 5 and 6 are rotated by 90 degrees, so width and height swap
        boolean rotated = (videoTrack.orientation == 5 || videoTrack.orientation == 6);
        int videoWidth = rotated ? videoTrack.height : videoTrack.width;
        int videoHeight = rotated ? videoTrack.width : videoTrack.height;
        // Non-square pixels stretch the width by sarNum/sarDen; for example, a width of 720 with a
        // ratio of 16:15 becomes 768.
        if (videoTrack.sarNum != videoTrack.sarDen) {
            videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;
        }

        float scaleFactor;
        // Fit rule: for a 1920x1080 display (1.78) and 1440x1080 video (1.33) the display is
        // wider, so width scale 1920/1440 = 1.33 is tried first; it would make the height 1440,
        // more than 1080, so the scale falls back to 1080/1080 = 1.0.
        if ((float) displayW / (float) displayH >= (float) videoWidth / (float) videoHeight) {
            scaleFactor = (float) displayW / (float) videoWidth;
            if (scaleFactor * videoHeight > displayH) {
                scaleFactor = (float) displayH / (float) videoHeight;
            }
        } else {
            scaleFactor = (float) displayH / (float) videoHeight;
            if (scaleFactor * videoWidth > displayW) {
                scaleFactor = (float) displayW / (float) videoWidth;
            }
        }
        // The scale is applied only when the track reports both dimensions.
        if (videoWidth != 0 && videoHeight != 0) {
            mMediaPlayer.setScale(scaleFactor);
        }

        mMediaPlayer.setAspectRatio(displayW + ":" + displayH);
    }

    /**
     * Passes the frame size to VLC's output window, sets both the surface and the frame to
     * MATCH_PARENT (-1), then recomputes the scale. Skipped while either side measures 0, which
     * happens before the first layout.
     */
    private void updateVideoSurfaces() {
        int sw = mVideoSurfaceFrame.getWidth();
        int sh = mVideoSurfaceFrame.getHeight();

        if (sw * sh == 0)
            return;

        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        lp.width = -1;
        lp.height = -1;
        mVideoSurface.setLayoutParams(lp);
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = -1;
        lp.height = -1;
        mVideoSurfaceFrame.setLayoutParams(lp);
        changeMediaPlayerLayout(sw, sh);
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * VLC reports a new video size; the surface is re-measured using the frame, not the reported
     * values.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        updateVideoSurfaces();
    }

    /**
     * Only buffering, time, position and error events update the UI; all other VLC events are
     * ignored.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:

                onPositionChanged();
                break;

            case MediaPlayer.Event.EncounteredError:

                onEncounteredError();
                break;
        }
    }

    /**
     * Buffering shows the loading overlay and hides tvLoading, the same pairing used by the other
     * engines.
     */
    private void onBuffering() {
        tvLoading.setVisibility(View.GONE);
        llLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An error shows a toast and hides the overlay but, unlike the ExoPlayer and IJK paths,
     * schedules no reconnect.
     */
    private void onEncounteredError() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
        Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Position events mean the stream is moving, so the overlay is hidden; a playback time still
     * at 0 schedules positionCheckRunnable to restart the stream if it stays stuck.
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

    private void onTimeChanged() {
        tvLoading.setVisibility(View.VISIBLE);
        llLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Valid only for the ExoPlayer engine with a live player; the track menus call it only after
     * that engine has been checked.
     */
    public TrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    /**
     * Same search as the digit path but with a whole number at once; used for reminder launches.
     * An empty number returns before any UI change, and a match starts 2 seconds later through
     * selectChannelRunnable.
     */
    public void goToChannel(String number) {
        selectedChannelItem = null;
        selectChannelHandler.removeCallbacks(selectChannelRunnable);
        selectedChannelNumber = number;
        if (selectedChannelNumber.isEmpty()) {
            return;
        }
        boolean find = false;
        int selectedChannelIndex = 0;
        for (ChannelItem channelItem : AppConstants.EPGDATA) {
            if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                for (int i = 0; i < AppConstants.CHANNEL_CATEGORY_LIST.size(); i++) {
                    if (AppConstants.CHANNEL_CATEGORY_LIST.get(i).category_id.equalsIgnoreCase(channelItem.m_sCategory_ID)) {
                        selectedChannelIndex = i;
                        selectedChannelItem = channelItem;
                        break;
                    }
                }
                if (selectedChannelIndex != 0) {
                    break;
                }
            }
        }
        if (selectedChannelItem != null) {
            liveMenuAdapter.setActiveMenuIndex(selectedChannelIndex);
            liveMenuAdapter.notifyDataSetChanged();
            filterChannel(selectedChannelIndex);
            find = false;
            int index = 0;
            for (ChannelItem channelItem : AppConstants.EPG_FILTERED_DATA) {
                if (channelItem.m_sTvNum.equals(selectedChannelNumber)) {
                    find = true;
                    if (epgView != null)
                        epgView.setCurrentChannel(index);

                    break;
                }
                ++index;
            }

            if (llContent.getVisibility() != View.VISIBLE) {
                rlHeader.setVisibility(View.INVISIBLE);
                llRoot.setVisibility(View.INVISIBLE);
                llDetails.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.VISIBLE);
            }
            if (!find) {

                showSelectedTopicInfo(selectedChannelItem);
            }
        } else {
            llContent.setVisibility(View.GONE);
            llRoot.setVisibility(View.VISIBLE);
            rlHeader.setVisibility(View.VISIBLE);
            if (Boolean.parseBoolean(Utils.getSharePreferenceValue(this, "skin_epg", String.valueOf(true)))) {
                llDetails.setVisibility(View.GONE);
            }
        }
        tvSelectedChannelNumber.setText(selectedChannelNumber);
        selectChannelHandler.postDelayed(selectChannelRunnable, 2000);
    }

    /**
     * Builds a table dialog with player, media and per-track details for the selected engine,
     * followed by a network section when a network is active.
     */
    public void showMediaInfo() {

        TableLayoutBinder builder = new TableLayoutBinder(this);
        if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 1) {

            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, getString(R.string.exo_player_name));
            builder.appendSection(R.string.mi_media);
            // Resolution is shown as width*height, or the N/A string when ExoPlayer has no video
            // format yet; length is fixed to "--:--" for live streams.
            builder.appendRow2(R.string.mi_resolution, player.getVideoFormat() == null ? getString(R.string.N_A) : player.getVideoFormat().width + "*" + player.getVideoFormat().height);
            builder.appendRow2(R.string.mi_length, "--:--");
            TrackGroupArray trackGroupArray = player.getCurrentTrackGroups();
            // Only groups whose first format has a MIME type are listed; that first format decides
            // whether the group gets an audio or a video section, labelled with the group index.
            for (int i = 0; i < trackGroupArray.length; i++) {
                if (!(trackGroupArray.get(i) != null && trackGroupArray.get(i).length > 0 && trackGroupArray.get(i).getFormat(0).sampleMimeType != null)) {
                    continue;
                }
                if (Objects.requireNonNull(trackGroupArray.get(i).getFormat(0).sampleMimeType).startsWith("audio")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    builder.appendRow2(R.string.mi_type, trackGroupArray.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroupArray.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroupArray.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroupArray.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroupArray.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroupArray.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroupArray.get(i).getFormat(0).bitrate + "kb/s");
                }
                if (Objects.requireNonNull(trackGroupArray.get(i).getFormat(0).sampleMimeType).startsWith("video")) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    builder.appendRow2(R.string.mi_type, trackGroupArray.get(i).getFormat(0).sampleMimeType);
                    builder.appendRow2(R.string.mi_language, trackGroupArray.get(i).getFormat(0).language);
                    builder.appendRow2(R.string.mi_codec, trackGroupArray.get(i).getFormat(0).codecs);
                    builder.appendRow2(R.string.mi_profile_level, trackGroupArray.get(i).getFormat(0).containerMimeType);
                    builder.appendRow2(R.string.mi_sample_rate, trackGroupArray.get(i).getFormat(0).sampleRate + "Hz");
                    builder.appendRow2(R.string.mi_channels, String.valueOf(trackGroupArray.get(i).getFormat(0).channelCount));
                    builder.appendRow2(R.string.mi_bit_rate, trackGroupArray.get(i).getFormat(0).bitrate + "kb/s");
                }
            }
        } else if (Integer.parseInt(Utils.getSharePreferenceValue(LiveActivity.this, "is_exo_player", "1")) == 0) { // IjkPlayer
            builder.appendSection(R.string.mi_player);
            builder.appendRow2(R.string.mi_player, mVideoView.getPlayerName());
            builder.appendSection(R.string.mi_media);
            builder.appendRow2(R.string.mi_resolution, mVideoView.getResolution());
            builder.appendRow2(R.string.mi_length, mVideoView.getDurationWithString());

            ITrackInfo[] trackInfos = mVideoView.getTrackInfo();
            if (trackInfos != null) {
                // Section titles depend on position in the track array (positions 1, 2 and 4 get
                // video, audio and subtitle labels), while the detail rows below follow each
                // track's reported type.
                int index = -1;
                for (ITrackInfo info : trackInfos) {
                    ++index;
                    int trackType = info.getTrackType();
                    if (index == 1) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_video_track));
                    } else if (index == 2) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_audio_track));
                    } else if (index == 4) {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index) + " " + getString(R.string.mi__selected_subtitle_track));
                    } else {
                        builder.appendSection(getString(R.string.mi_stream_fmt1, index));
                    }
                    builder.appendRow2(R.string.mi_type, mVideoView.buildTrackType(trackType));
                    builder.appendRow2(R.string.mi_language, mVideoView.buildLanguage(info.getLanguage()));
                    IMediaFormat mediaFormat = info.getFormat();
                    if (mediaFormat instanceof IjkMediaFormat) {
                        if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                            builder.appendRow2(R.string.mi_codec, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                            builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI));
                            builder.appendRow2(R.string.mi_pixel_format, mediaFormat.getString(IjkMediaFormat.KEY_IJK_PIXEL_FORMAT_UI));
                            builder.appendRow2(R.string.mi_resolution, mediaFormat.getString(IjkMediaFormat.KEY_IJK_RESOLUTION_UI));
                            builder.appendRow2(R.string.mi_frame_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_FRAME_RATE_UI));
                            builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                        } else if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            builder.appendRow2(R.string.mi_codec, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CODEC_LONG_NAME_UI));
                            builder.appendRow2(R.string.mi_profile_level, mediaFormat.getString(IjkMediaFormat.KEY_IJK_PROFILE_LEVEL_UI));
                            builder.appendRow2(R.string.mi_sample_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_SAMPLE_RATE_UI));
                            builder.appendRow2(R.string.mi_channels, mediaFormat.getString(IjkMediaFormat.KEY_IJK_CHANNEL_UI));
                            builder.appendRow2(R.string.mi_bit_rate, mediaFormat.getString(IjkMediaFormat.KEY_IJK_BIT_RATE_UI));
                        }
                    }
                }
            }
        } else { // VLCPlayer
            builder.appendSection(R.string.mi_player);

            builder.appendRow2(R.string.mi_player, getString(R.string.vlc_player_name));
            builder.appendSection(R.string.mi_media);
            // VLC branch: resolution comes from the current video track, length from the player,
            // and per-track rows from the media's track list.
            builder.appendRow2(R.string.mi_resolution, mMediaPlayer.getCurrentVideoTrack().width + " * " + mMediaPlayer.getCurrentVideoTrack().height);
            builder.appendRow2(R.string.mi_length, String.valueOf(mMediaPlayer.getLength()));
            for (int i = 0; i < Objects.requireNonNull(mMediaPlayer.getMedia()).getTrackCount(); i++) {
                // Tracks of unknown type are skipped; anything that is neither audio nor video is
                // labelled as a subtitle track.
                if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Unknown) continue;
                if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Audio) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_audio_track));
                    IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) mMediaPlayer.getMedia().getTrack(i);
                    if (audioTrack == null) continue;
                    builder.appendRow2(R.string.mi_type, audioTrack.codec != null ? audioTrack.codec : "");
                    builder.appendRow2(R.string.mi_language, audioTrack.language != null ? audioTrack.language : "");
                    builder.appendRow2(R.string.mi_codec, audioTrack.codec);
                    builder.appendRow2(R.string.mi_profile_level, audioTrack.level + "");
                    builder.appendRow2(R.string.mi_bit_rate, audioTrack.bitrate + "");
                } else if (mMediaPlayer.getMedia().getTrack(i).type == IMedia.Track.Type.Video) {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_video_track));
                    IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) mMediaPlayer.getMedia().getTrack(i);
                    if (videoTrack == null) continue;
                    builder.appendRow2(R.string.mi_type, videoTrack.codec != null ? videoTrack.codec : "");
                    builder.appendRow2(R.string.mi_language, videoTrack.language != null ? videoTrack.language : "");
                    builder.appendRow2(R.string.mi_codec, videoTrack.codec);
                    builder.appendRow2(R.string.mi_profile_level, videoTrack.level + "");
                    builder.appendRow2(R.string.mi_resolution, videoTrack.width + " * " + videoTrack.height);
                    builder.appendRow2(R.string.mi_frame_rate, videoTrack.frameRateNum + "");
                    builder.appendRow2(R.string.mi_bit_rate, videoTrack.bitrate + "");
                } else {
                    builder.appendSection(getString(R.string.mi_stream_fmt1, i) + " " + getString(R.string.mi__selected_subtitle_track));
                    IMedia.Track track = mMediaPlayer.getMedia().getTrack(i);
                    if (track == null) continue;
                    builder.appendRow2(R.string.mi_type, track.codec != null ? track.codec : "");
                    builder.appendRow2(R.string.mi_language, track.language != null ? track.language : "");
                }
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the whole network section is left out.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        Log.e("netInfo", String.valueOf(netInfo));
        // build network section, when a network is active
        if (netInfo != null) {
            builder.appendSection(R.string.network_information);
            builder.appendRow2(R.string.network_type, netInfo.getTypeName());
            builder.appendRow2(R.string.network_state, netInfo.getDetailedState().toString());
            builder.appendRow2(R.string.network_extra, netInfo.getExtraInfo());
            // Wi-Fi reads the IPv4 address from WifiManager and formats it as dotted text;
            // Ethernet scans the interfaces instead, and other network types show no IP row.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // for wifi
                Context appContext = getApplicationContext();
                WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                builder.appendRow2(R.string.network_ip, ip);
            } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                String ip = getLocalIpAddress();
                if (ip != null) {
                    builder.appendRow2(R.string.network_ip, ip);
                }
            }

            // Above API 23 the link's estimated downstream bandwidth is added in kb/s.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Network nw = connectivityManager.getActiveNetwork();
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(nw);
                builder.appendRow2(R.string.network_speed, nc.getLinkDownstreamBandwidthKbps() + " kb/s");
            }
        }
        AlertDialog.Builder builder1 = builder.buildAlertDialogBuilder();
        builder1.setTitle(R.string.media_network_status);
        builder1.setNegativeButton(R.string.close, null);
        builder1.show();
    }

    /**
     * Returns the first non-loopback address found across all interfaces in the order they are
     * listed, which can be IPv4 or IPv6; returns null when there is none or when listing the
     * interfaces fails.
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
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Merges two Media3 callbacks into one state check; each callback supplies only one value, so
     * both latest values are kept in fields and onPlayerStateChanged reads the pair.
     */
    protected class PlayerEventListener implements Player.Listener {

        /**
         * False until the first onPlayWhenReadyChanged; initializePlayer sets play-when-ready on a
         * new player before preparing it, which delivers that callback.
         */
        boolean playWhenReadyNow;
        int currentState;

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            currentState = playbackState;
            onPlayerStateChanged();
        }

        /**
         * Called when the value returned from {@link Player#getPlayWhenReady()} changes.
         *
         * @param playWhenReady Whether playback should proceed when ready.
         * @param reason        The {@link Player.PlayWhenReadyChangeReason} responsible for the change.
         */
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            playWhenReadyNow = playWhenReady;
            onPlayerStateChanged();
        }

        void onPlayerStateChanged() {
            boolean playWhenReady = playWhenReadyNow;
            int playbackState = currentState;
            // Buffering shows the overlay; ready hides it. Ended, or not playing when ready,
            // schedules a reconnect in 5 s. Any other case, such as the idle state reached after
            // player.stop(), only keeps the screen on. Because of this, live pause and the
            // inactivity stop do not trigger a reconnect.
            if (playbackState == Player.STATE_BUFFERING) {
                tvLoading.setVisibility(View.GONE);
                llLoadingLayout.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                llLoadingLayout.setVisibility(View.GONE);
                tvLoading.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_ENDED || !playWhenReady) {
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
        public void onTracksChanged(@NonNull Tracks trackGroupArray) {
            // The lists are filled only while audioTrackList is empty; "disable" goes first into
            // the subtitle list so the caption menu can offer it.
            if (audioTrackList.size() == 0) {
                subTitleTrackList.add(getString(R.string.disable));
                for (Tracks.Group group : trackGroupArray.getGroups()) {
                    TrackGroup trackGroup = group.getMediaTrackGroup();
                    if (!(trackGroup != null && trackGroup.length > 0 && trackGroup.getFormat(0).sampleMimeType != null)) {
                        continue;
                    }
                    if (Objects.requireNonNull(trackGroup.getFormat(0).sampleMimeType).startsWith("audio") && trackGroup.getFormat(0).language != null && !Objects.requireNonNull(trackGroup.getFormat(0).language).isEmpty()) {
                        audioTrackList.add(trackGroup.getFormat(0).language);
                    }
                    // Text tracks are recognized by an "application" MIME prefix and de-duplicated
                    // by language, while audio languages are added for every audio group.
                    if (Objects.requireNonNull(trackGroup.getFormat(0).sampleMimeType).startsWith("application") && !subTitleTrackList.contains(trackGroup.getFormat(0).language) && trackGroup.getFormat(0).language != null && !trackGroup.getFormat(0).language.isEmpty()) {
                        subTitleTrackList.add(trackGroup.getFormat(0).language);
                    }
                }
            }

        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // Connectivity is checked on a worker thread and UI changes go back through
            // runOnUiThread; with no connection the player is stopped and its view hidden. In both
            // cases a reconnect is scheduled 5 seconds later.
            new Thread(() -> {
                if (Utils.getConnectivityStatus(LiveActivity.this) != Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        llLoadingLayout.setVisibility(View.GONE);
                        tvLoading.setVisibility(View.VISIBLE);
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(LiveActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null) {
                            player.stop();
                        }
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
     * Orders one channel's programmes in getChannelData before the gap filling that relies on
     * neighbouring entries.
     */
    public static class TopicComparator implements Comparator<ItemTopic> {
        // Sorts topics in ascending order of start time
        @Override
        public int compare(ItemTopic topic1, ItemTopic topic2) {
            // Reads m_dateTopicStart, so it is only used on lists whose topics all have a start
            // date; getChannelData sorts only channels with parsed programmes, and each of those
            // has both dates.
            return Long.compare(topic1.m_dateTopicStart.getTime(), topic2.m_dateTopicStart.getTime());
        }
    }

    /**
     * Orders EPGDATA once all streams are loaded, which also sets the order of the guide rows.
     */
    public static class ChannelComparator implements Comparator<ChannelItem> {
        // Sorts channels in ascending order of channel number, empty numbers first
        @Override
        public int compare(ChannelItem channel1, ChannelItem channel2) {
            if (channel1.m_sTvNum.isEmpty()) return channel2.m_sTvNum.isEmpty() ? 0 : -1;
            if (channel2.m_sTvNum.isEmpty()) return 1;
            // Numbers compare as integers, so "9" sorts before "10" unlike string order; a
            // non-numeric number makes Integer.parseInt throw NumberFormatException.
            return Integer.compare(Integer.parseInt(channel1.m_sTvNum), Integer.parseInt(channel2.m_sTvNum));
        }
    }

}
