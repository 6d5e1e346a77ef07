/*
 * Plays one stream through LibVLC in a full-screen activity with a small on-screen controller, and
 * steps through the shared episode list or, when that is empty, the shared movie list. onCreate
 * reads the stream URL, subtitle URL, title and index from the intent, and may ask through a
 * dialog whether to resume a stored position. initializePlayer and releasePlayer build and tear
 * down the LibVLC instance, the media player and the surface wiring around the lifecycle
 * callbacks. Player events arrive at onEvent and drive the spinner, the play icon, the seek bar
 * and the time text, while layout changes and onNewVideoLayout both lead to updateVideoSurfaces to
 * size the video. The resume position is shared state: updateStartPosition writes it to
 * preferences whenever a player is torn down or state is saved, and initializePlayer applies it
 * right after play().
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.util.Util;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class VlcPlayerActivity extends Activity implements View.OnClickListener,
        IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Log tag used only for the invalid-surface-size message in updateVideoSurfaces.
     */
    private static final String VIDEO_PLAYER_TAG = "VideoPlayerActivity";
    private SurfaceView mVideoSurface = null;
    private FrameLayout mVideoSurfaceFrame = null;
    /**
     * Bundle key for playbackPosition, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_POSITION = "position";
    /**
     * Index into whichever shared list is in use, episodes first and movies otherwise; onPrev
     * clamps it at 0 and onNext wraps it back to 0 past the end.
     */
    protected int currentVideoIndex = 0;

    // VLC player state
    private LibVLC mLibVLC = null;
    /**
     * Non-null only between initializePlayer and releasePlayer. onPlay, onForward, onReplay,
     * onStopped and the media pause key call it without a null check, so they need a live player.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * Created with the activity on the UI thread, so surface updates, controller hiding and
     * spinner hiding posted here run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created in initializePlayer only while null, and removed and nulled in releasePlayer, so at
     * most one instance is attached to the frame at a time.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Decoded video size from onNewVideoLayout; while width times height is 0, updateVideoSurfaces
     * leaves placement to the player's scale instead of sizing the view.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    /**
     * Sample aspect ratio numerator and denominator from onNewVideoLayout; equal values are
     * treated as square pixels.
     */
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;
    String videoTitle;
    protected String streamUrl;
    protected String subTitleUrl;
    /**
     * Resume point in milliseconds. It is loaded from the bundle or from preferences, applied
     * right after play(), and reset to 0 when switching items or when the user chooses to start
     * from the beginning.
     */
    protected long playbackPosition;
    /**
     * Gates the automatic start in onStart and onResume. It is cleared when a stored resume
     * position is found, so playback waits for the dialog, and either dialog button sets it again.
     */
    private boolean bIsPlayableFromStart;

    // player controls
    private static final int SEEK_OFFSET = (int) (10 * 1000); // in ms
    private SeekBar vlcSeekbar;
    private TextView tvDuration;
    private TextView tvTitle;
    private ImageButton btnPlay;
    private ImageButton btnReplay;
    private ImageButton btnForward;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnClosedCaption;
    private ImageButton btnAudioTrack;
    private LinearLayout llController;
    protected ProgressBar progressBar;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * performs the normal back action.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Retry path after a playback error: onEncounteredError posts reconnectRunnable with a 5000 ms
     * delay, and releasePlayer removes any pending post so a retry cannot rebuild a player after
     * teardown.
     */
    protected Handler reconnectHandler = new Handler();
    /**
     * Rebuilds the whole player from the current streamUrl. releasePlayer first stores the live
     * position in playbackPosition, so the retry resumes near the failure point.
     */
    protected Runnable reconnectRunnable = () -> {
        releasePlayer();
        initializePlayer();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_player);

        // A restored instance resumes from the bundled position; a fresh start begins at 0 unless
        // the preference check below finds a stored position.
        if (savedInstanceState == null) {
            playbackPosition = 0;
        } else {
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
        }

        // Defaults to an automatic start; only the resume check at the end of onCreate turns this
        // off.
        bIsPlayableFromStart = true;
        // Missing extras leave empty strings, and an empty streamUrl keeps onStart and onResume
        // from starting playback.
        streamUrl = "";
        if (getIntent().hasExtra("streamUrl"))
            streamUrl = getIntent().getStringExtra("streamUrl");

        subTitleUrl = "";
        if (getIntent().hasExtra("subTitleUrl"))
            subTitleUrl = getIntent().getStringExtra("subTitleUrl");
        Log.e("subTitleUrl", subTitleUrl);

        videoTitle = "";
        if (getIntent().hasExtra("videoName"))
            videoTitle = getIntent().getStringExtra("videoName");

        // The index must be valid for the list used below, because get(currentVideoIndex) is
        // called without a bounds check.
        currentVideoIndex = 0;
        if (getIntent().hasExtra("videoIndex"))
            currentVideoIndex = getIntent().getIntExtra("videoIndex", 0);

        // Views are looked up first because setEventListener and the focus request below
        // dereference the buttons.
        initControls();
        setEventListener();

        btnPlay.requestFocus();

        // Episodes take priority over movies, and a stored position is used only when the stored
        // id matches the item at currentVideoIndex. For example, a matching episode id with a
        // stored 95000 gives a resume prompt at 95000 ms, while a stored 0 starts from the
        // beginning without asking.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            String lastEpisodeId = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "last_played_series_id", "");
            if (lastEpisodeId.equals(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
                // When the ids match, this overrides any position restored from the bundle.
                playbackPosition = Long.parseLong(Utils.getSharePreferenceValue(VlcPlayerActivity.this, "last_playback_position", "0"));
                if (playbackPosition > 0) {
                    bIsPlayableFromStart = false;
                    // With bIsPlayableFromStart now false, the dialog's buttons are the only thing
                    // that starts playback.
                    checkLastPlayedMovie();
                }
            }
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            String lastMoviesId = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "last_played_movies_id", "");
            if (lastMoviesId.equals(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
                playbackPosition = Long.parseLong(Utils.getSharePreferenceValue(VlcPlayerActivity.this, "last_playback_position", "0"));
                if (playbackPosition > 0) {
                    bIsPlayableFromStart = false;
                    checkLastPlayedMovie();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

        // The handler belongs to the UI thread, so the flag is reset there 2000 ms later.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting happens in onStart above API 23 and in onResume below it, matching the release
        // in onStop and onPause. At exactly 23 starting happens in onResume, matching the release
        // in onPause.
        if (Build.VERSION.SDK_INT > 23) {
            // Playback needs a non-empty URL and no pending resume prompt.
            if (streamUrl != null && !streamUrl.isEmpty() && bIsPlayableFromStart) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= 23) {
            if (streamUrl != null && !streamUrl.isEmpty() && bIsPlayableFromStart) {
                initializePlayer();
            }
        }
    }

    /**
     * On API 23 and below, teardown happens here; releasePlayer stores the position first through
     * updateStartPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Converts the player's fractional position into milliseconds and persists the current item's
     * id and resume point. releasePlayer and onSaveInstanceState call it, so the stored value
     * reflects where playback stood at teardown; without a player it changes nothing.
     */
    protected void updateStartPosition() {
        if (mMediaPlayer == null) return;
        // getPosition is a 0 to 1 fraction of getLength, so 0.25 of a 3600000 ms item gives 900000
        // ms.
        playbackPosition = (long) (mMediaPlayer.getPosition() * mMediaPlayer.getLength());

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            Utils.setSharePreferenceValue(VlcPlayerActivity.this, "last_played_series_id",
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            Utils.setSharePreferenceValue(VlcPlayerActivity.this, "last_played_movies_id",
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
        }
        // The position is kept only if more than 60000 ms remain. With a length of 3600000 and a
        // position of 3570000, only 30000 remain, so 0 is stored and the next open starts from the
        // beginning without a prompt.
        if ((mMediaPlayer.getLength() - playbackPosition) > 1 * 60 * 1000) {
            Utils.setSharePreferenceValue(VlcPlayerActivity.this, "last_playback_position", String.valueOf(playbackPosition));
        } else {
            Utils.setSharePreferenceValue(VlcPlayerActivity.this, "last_playback_position", String.valueOf(0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Refreshes playbackPosition from the live player before it is bundled; with no player the
        // last known value is saved.
        updateStartPosition();
        outState.putLong(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a prompt that cannot be cancelled and whose two buttons start playback when a resume
     * position was found. "Yes" keeps playbackPosition and the other button resets it to 0. Both
     * buttons re-enable the automatic start, so later onStart or onResume calls build the player
     * again.
     */
    private void checkLastPlayedMovie() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewCustom = inflater.inflate(R.layout.skin_confirm_dialog, null, false);

        final Dialog dialog = new Dialog(VlcPlayerActivity.this, R.style.Theme_CustomDialog);
        dialog.setContentView(viewCustom);

        final TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(getString(R.string.play_continue));

        //button yes
        final TextView yes = (TextView) dialog.findViewById(R.id.ID_BUTTON_OK);
        yes.setText(getString(R.string.yes));
        dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v1 -> {
            // Re-enabled so that returning to the activity later starts playback automatically.
            bIsPlayableFromStart = true;
            initializePlayer();
            dialog.dismiss();
        });

        //button no
        final TextView no = (TextView) dialog.findViewById(R.id.ID_BUTTON_CANCEL);
        no.setText(getString(R.string.from_beginning));
        dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            bIsPlayableFromStart = true;
            playbackPosition = 0;
            initializePlayer();
            dialog.dismiss();
        });
        // Back presses and outside taps cannot dismiss it, because closing it any other way would
        // leave no player started.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Looks up the views and binds the seek bar to this activity's callbacks; tvTitle gets
     * videoTitle, which onCreate sets before calling this.
     */
    private void initControls() {
        mVideoSurface = (SurfaceView) findViewById(R.id.video_surface);
        mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.video_surface_frame);
        vlcSeekbar = (SeekBar) findViewById(R.id.vlc_seekbar);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        llController = (LinearLayout) findViewById(R.id.llController);

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnReplay = (ImageButton) findViewById(R.id.btnReplay);
        btnForward = (ImageButton) findViewById(R.id.btnForward);
        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnClosedCaption = (ImageButton) findViewById(R.id.btnClosedCaption);
        btnAudioTrack = (ImageButton) findViewById(R.id.btnAudioTrack);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(videoTitle);

        progressBar = findViewById(R.id.progress_bar);
        vlcSeekbar.setOnSeekBarChangeListener(this);
    }

    /**
     * Sends the clicks of every control button to onClick.
     */
    protected void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }

    /**
     * Builds a new LibVLC and MediaPlayer for streamUrl, attaches them to the surface, starts
     * playback at playbackPosition and hooks layout changes. onPrev, onNext and the reconnect task
     * call releasePlayer before this, so the old player is gone first.
     */
    protected void initializePlayer() {
        // A tap on the video area toggles play and pause; returning false leaves the touch
        // unconsumed.
        mVideoSurfaceFrame.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (btnPlay.isEnabled()) onPlay();
            }
            return false;
        });

        // Adds the current item's id to the shared seen set once and persists the set, with
        // episodes taking priority over movies as in onCreate.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            if (!AppConstants.SERIES_EPISODE_EVER_SEEN.values.contains(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
                AppConstants.SERIES_EPISODE_EVER_SEEN.values.add(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
                Utils.setSharePreferenceValue(VlcPlayerActivity.this, AppConstants.SERIES_EPISODE_EVER_SEEN);
            }
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            if (!AppConstants.MOVIE_EVER_SEEN.values.contains(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
                AppConstants.MOVIE_EVER_SEEN.values.add(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
                Utils.setSharePreferenceValue(VlcPlayerActivity.this, AppConstants.MOVIE_EVER_SEEN);
            }
        }

        tvTitle.setText(videoTitle);

        final ArrayList<String> args = new ArrayList<>();
        // The stored subtitle size is in sp (default 12) and is turned into pixels for the
        // renderer option; for example, 12 sp at a scaled density of 2.0 gives 24 px.
        String str_font_size = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "preferred_font_size", String.valueOf(12));
        int iFontSize = Integer.parseInt(str_font_size);
        iFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, iFontSize, this.getResources().getDisplayMetrics());

        // "-vvv" raises LibVLC's log verbosity, and "--http-reconnect" lets HTTP input reconnect
        // after a dropped connection.
        args.add("-vvv");
        args.add("--http-reconnect");
        args.add(String.format("--freetype-fontsize=%d", iFontSize));

        mLibVLC = new LibVLC(VlcPlayerActivity.this, args);
        // With no configured agent, the second argument falls back to an agent string built by
        // Media3's Util.getUserAgent; otherwise the configured value fills both arguments.
        if (Utils.securityInfo.userAgent == null || Utils.securityInfo.userAgent.isEmpty()) {
            mLibVLC.setUserAgent(Utils.securityInfo.userAgent, String.format("--http-user-agent=%s",
                    Util.getUserAgent(this, "mediaPlayerSample")));
        } else {
            mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
        }

        mMediaPlayer = new MediaPlayer(mLibVLC);

        // Video output is bound to the SurfaceView, and attachViews(this) registers this activity
        // as the listener that receives onNewVideoLayout.
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.setVideoView(mVideoSurface);
        vlcVout.attachViews(VlcPlayerActivity.this);
        mMediaPlayer.getVLCVout().addCallback(VlcPlayerActivity.this);
        mMediaPlayer.setEventListener(VlcPlayerActivity.this);

        Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
        media.addOption(":fill-screen");
        media.addOption(":rtsp-tcp"); // Force RTSP stream over TCP
        media.addOption(":rfb-quality-level=9");
        media.addOption(":avcodec-fast");
        media.addOption(":avcodec-hw=dxva2");
        mMediaPlayer.setMedia(media);
        // A non-empty subtitle URL is added as a slave of type 0, which is LibVLC's subtitle type,
        // with select false. It is then available in the caption menu but not switched on by
        // default.
        if (!subTitleUrl.isEmpty())
            mMediaPlayer.addSlave(0, subTitleUrl, false);

        mMediaPlayer.play();
        // Right after play() the length is often still 0; the resume position is then set as a
        // time. The check also keeps the division from being by zero.
        if (mMediaPlayer.getLength() > 0) {
            // For example, a playbackPosition of 900000 with a length of 3600000 gives
            // setPosition(0.25).
            mMediaPlayer.setPosition((float) playbackPosition / mMediaPlayer.getLength());
        } else {
            mMediaPlayer.setTime(playbackPosition);
        }

        // The listener survives repeated calls while it is non-null; releasePlayer nulls it, so
        // each new player gets a new one.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                // Keeping one runnable reference lets pending updates be removed before a new
                // post, so a burst of layout changes collapses into a single updateVideoSurfaces
                // call.
                private final Runnable mRunnable = VlcPlayerActivity.this::updateVideoSurfaces;

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        // Post updates to avoid reentrant.
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        // Added on each build and removed in releasePlayer, which keeps additions and removals
        // paired.
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    /**
     * IVLCVout.Callback requires this and onSurfacesDestroyed; neither has work to do here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }

    /**
     * Tears down what initializePlayer built. Without a player it still cancels pending reconnects
     * and detaches the layout listener before returning.
     */
    protected void releasePlayer() {
        // Must run before the player is stopped, because it reads the live position and length.
        updateStartPosition();
        // Cancels a pending reconnect so that it cannot build a new player after teardown.
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        if (mMediaPlayer == null) return;
        // Views are detached and the callback removed before stop and release, so no surface
        // callbacks reach this activity during teardown.
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.getVLCVout().removeCallback(this);
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mLibVLC.release();
        // Null means that no player exists, which is what every null check in this class tests.
        mMediaPlayer = null;
    }

    @Override
    public void onClick(View v) {
        // Chooses the action by the id of the clicked button; unknown ids do nothing.
        switch (v.getId()) {
            case R.id.btnReplay:
                onReplay();
                break;
            case R.id.btnForward:
                onForward();
                break;

            case R.id.btnPlay:
                onPlay();
                break;

            case R.id.btnPrev:
                onPrev();
                break;

            case R.id.btnNext:
                onNext();
                break;

            case R.id.btnClosedCaption:
                onCC();
                break;

            case  R.id.btnAudioTrack:
                onAudioTrack();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses pause or play from the player's current state.
     */
    protected void onPlay() {
        if (mMediaPlayer.isPlaying()) {
            onPauseVideo();
        } else {
            onPlayVideo();
        }
    }

    /**
     * Clamped to the length: at 3595000 of 3600000, adding 10000 gives 3605000, which becomes
     * 3600000. Calling onPositionChanged refreshes the time text and seek bar at once instead of
     * waiting for the next player event.
     */
    protected void onForward() {
        long trickForward = mMediaPlayer.getTime() + SEEK_OFFSET;
        trickForward = Math.min(trickForward, mMediaPlayer.getLength());
        mMediaPlayer.setTime(trickForward);
        onPositionChanged();
    }

    /**
     * Clamped at 0: at 4000 ms, subtracting 10000 gives -6000, so the seek goes to 0.
     */
    protected void onReplay() {
        long trickBackward = mMediaPlayer.getTime() - SEEK_OFFSET;
        if (trickBackward < 0) {
            trickBackward = 0;
        }
        mMediaPlayer.setTime(trickBackward);
        onPositionChanged();
    }

    /**
     * Steps back one item and stops at index 0 without wrapping. It builds the new stream URL,
     * works out a subtitle URL on a background thread, then rebuilds the player on the UI thread.
     */
    protected void onPrev() {
        String username = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "username", "");
        String password = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "password", "");
        String baseUrl = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "server_url", getString(R.string.base_url));
        // Episode URLs are always built from the server URL and stored credentials, never from
        // direct_source.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex--;
            if (currentVideoIndex < 0) {
                currentVideoIndex = 0;
            }
            // The layout is baseUrl + "series/" + username + "/" + password + "/" + id + "." +
            // extension; no slash is added after baseUrl, so it must already end with one.
            streamUrl = baseUrl + "series" + '/' +
                    username + '/' +
                    password + '/' +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + '.' +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            // Network access is not allowed on the Android UI thread, so the redirect lookup runs
            // on its own thread.
            new Thread(() -> {
                String string = "";
                // A non-empty direct_source is used as is. Otherwise the request does not follow
                // redirects and the Location header gives the final address. On any failure,
                // including a missing header, the exception is printed, the string stays empty and
                // subTitleUrl ends up empty.
                string = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
                if (string.isEmpty()) {
                    try {
                        final URL url = new URL(streamUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setInstanceFollowRedirects(false);
                        string = new URL(con.getHeaderField("Location")).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The subtitle address replaces the container extension with "srt", so
                // ".../123.mkv" becomes ".../123.srt". String.replace changes every occurrence of
                // that text, not only the suffix.
                subTitleUrl = string.replace(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");
                // Release and rebuild touch views, so they return to the UI thread. The position
                // is reset so the new item starts at 0.
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;
                    initializePlayer();
                });
            }).start();
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            // Same steps for the movie list.
            currentVideoIndex--;
            if (currentVideoIndex < 0) {
                currentVideoIndex = 0;
            }
            // For movies, a non-empty direct_source is the stream URL itself; only when it is
            // empty is the URL built from baseUrl + "movie/" plus the credentials, stream_id and
            // extension.
            streamUrl = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
            if ("".equals(streamUrl)) {
                streamUrl = baseUrl + "movie" + '/' +
                        username + '/' +
                        password + '/' +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + '.' +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            }
            new Thread(() -> {
                String string = "";
                string = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source; // use direct source
                if (string.isEmpty()) {
                    try {
                        final URL url = new URL(streamUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setInstanceFollowRedirects(false);
                        string = new URL(con.getHeaderField("Location")).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                subTitleUrl = string.replace(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;
                    initializePlayer();
                });
            }).start();
        }
    }

    /**
     * Mirrors onPrev but moves forward and wraps: with 5 items, index 4 becomes 5, which is not
     * less than the size, so it goes to 0. onEndReached calls this too, so playback runs through
     * the list and loops back to the first item.
     */
    protected void onNext() {
        String username = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "username", "");
        String password = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "password", "");
        String baseUrl = Utils.getSharePreferenceValue(VlcPlayerActivity.this, "server_url", getString(R.string.base_url));
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex++;
            if (currentVideoIndex >= AppConstants.EPISODE_ITEM_ARRAY_LIST.size()) {
                currentVideoIndex = 0;
            }
            streamUrl = baseUrl + "series" + '/' +
                    username + '/' +
                    password + '/' +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + '.' +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            // Same redirect lookup and subtitle derivation as in onPrev.
            new Thread(() -> {
                String string = "";
                string = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
                if (string.isEmpty()) {
                    try {
                        final URL url = new URL(streamUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setInstanceFollowRedirects(false);
                        string = new URL(con.getHeaderField("Location")).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                subTitleUrl = string.replace(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;
                    initializePlayer();
                });
            }).start();
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex++;
            if (currentVideoIndex >= AppConstants.DEMAND_ITEM_ARRAY_LIST.size()) {
                currentVideoIndex = 0;
            }
            // As in onPrev, direct_source is preferred for movies, and the URL is built only when
            // it is empty.
            streamUrl = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
            if ("".equals(streamUrl)) {
                streamUrl = baseUrl + "movie" + '/' +
                        username + '/' +
                        password + '/' +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + '.' +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            }
            new Thread(() -> {
                String string = "";
                string = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source; // use direct source
                if (string.isEmpty()) {
                    try {
                        final URL url = new URL(streamUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setInstanceFollowRedirects(false);
                        string = new URL(con.getHeaderField("Location")).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                subTitleUrl = string.replace(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;
                    initializePlayer();
                });
            }).start();
        }
    }

    /**
     * The menu appears only when there is more than one subtitle track; with zero or one, the
     * button does nothing.
     */
    protected void onCC() {
        if ((mMediaPlayer != null) && (mMediaPlayer.getSpuTracksCount() > 1)) {
            MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();
            PopupMenu popup = new PopupMenu(this, btnClosedCaption);
            // Menu items keep only their titles, so the click handler maps a title back to a track
            // by comparing names without regard to case; the first match wins, so duplicate names
            // always choose the earlier track.
            for (MediaPlayer.TrackDescription spuTrack : spuTracks) {
                popup.getMenu().add(spuTrack.name);
            }
            popup.setOnMenuItemClickListener(item -> {
                int int_index = 0;
                for (MediaPlayer.TrackDescription spuTrack : spuTracks) {
                    if (spuTrack.name.equalsIgnoreCase(item.getTitle().toString()))
                        break;
                    int_index++;
                }
                mMediaPlayer.setSpuTrack(spuTracks[int_index].id);
                return true;
            });
            popup.show();
        }
    }

    /**
     * Same menu and name lookup as onCC, applied to audio tracks.
     */
    protected void onAudioTrack() {
        if ((mMediaPlayer != null) && (mMediaPlayer.getAudioTracksCount() > 1)) {
            MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
            PopupMenu popup = new PopupMenu(this, btnAudioTrack);
            for (MediaPlayer.TrackDescription audioTrack : audioTracks) {
                popup.getMenu().add(audioTrack.name);
            }
            popup.setOnMenuItemClickListener(item -> {
                int int_index = 0;
                for (MediaPlayer.TrackDescription audioTrack : audioTracks) {
                    if (audioTrack.name.equalsIgnoreCase(item.getTitle().toString()))
                        break;
                    int_index++;
                }
                mMediaPlayer.setAudioTrack(audioTracks[int_index].id);
                return true;
            });
            popup.show();
        }
    }

    /**
     * Null-checked wrappers used by onPlay and onProgressChanged.
     */
    protected void onPlayVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    protected void onPauseVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Used while the video size is unknown: instead of resizing the view, it gives the player a
     * scale so the video fills the display.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        final IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null)
            return;
        // Rotated orientations swap width and height so the ratio matches how the video is shown.
        final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
        int videoW = vtrack.width;
        int videoH = vtrack.height;

        if (videoSwapped) {
            int swap = videoW;
            videoW = videoH;
            videoH = swap;
        }
        // Non-square pixels stretch the width; for example, a width of 720 with a sample ratio of
        // 4:3 becomes 720 * 4 / 3 = 960.
        if (vtrack.sarNum != vtrack.sarDen)
            videoW = videoW * vtrack.sarNum / vtrack.sarDen;

        float ar = videoW / (float) videoH;
        float dar = displayW / (float) displayH;

        float scale;
        // The scale fits the side on which the display is relatively wider, so the other side
        // overflows. For example, a 1920x1080 display (1.78) with a 640x480 video (1.33) takes the
        // first branch with scale 1920 / 640 = 3.0, which makes the video 1440 high.
        if (dar >= ar)
            scale = displayW / (float) videoW; /* horizontal */
        else
            scale = displayH / (float) videoH; /* vertical */
        mMediaPlayer.setScale(scale);
        // A null ratio makes the player use the video's own aspect ratio together with the scale.
        mMediaPlayer.setAspectRatio(null);
    }

    /**
     * Sizes the video surface from the window and the last reported video layout. It is reached
     * through the layout listener and onNewVideoLayout, and it calls getVLCVout without a null
     * check.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void updateVideoSurfaces() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            Log.e(VIDEO_PLAYER_TAG, "Invalid surface size");
            return;
        }

        // The player's output window is set to the whole decor view size.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        // With an unknown video size, both views fill their parent and placement goes through
        // changeMediaPlayerLayout's scale.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurface.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }

        // A surface still at MATCH_PARENT means the previous pass gave placement to the player, so
        // the scale and ratio are cleared; scale 0 makes LibVLC fit the video to the window.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        // always lay out as landscape
        double dw = sw, dh = sh;
        // Portrait windows are handled as landscape by swapping the sides, so 1080x1920 is treated
        // as 1920x1080.
        if (sw < sh) {
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar;
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            ar = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // For example, a 1920x1080 window (1.78) and a visible 1440x1080 video with square pixels
        // (1.33) take the first branch: the width becomes 1080 * 1.33 = 1440 and the height stays
        // 1080.
        if (dar >= ar)
            dw = dh * ar; /* horizontal */
        else
            dh = dw / ar; /* vertical */

        // set display size
        lp.width = (int) dw;
        lp.height = (int) dh;
        mVideoSurface.setLayoutParams(lp);

        mVideoSurface.invalidate();
    }

    /**
     * LibVLC reports the decoded size, the visible size and the sample ratio here; they are stored
     * for updateVideoSurfaces and applied at once.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    /**
     * Focus moves to the play button so that D-pad presses land on the controls.
     */
    private void showController() {
        llController.setVisibility(View.VISIBLE);
        btnPlay.requestFocus();
    }

    private void hideController() {
        llController.setVisibility(View.GONE);
    }

    /*************
     * Events
     *************/

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Passes player events to the handlers below; types not listed here are ignored.
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                onMediaChanged();
                break;
            case MediaPlayer.Event.Opening:
                onOpening();
                break;
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.Playing:
                onPlaying();
                break;
            case MediaPlayer.Event.Paused:
                onPaused();
                break;
            case MediaPlayer.Event.Stopped:
                onStopped();
                break;
            case MediaPlayer.Event.Vout:
                onVout();
                break;
            case MediaPlayer.Event.ESAdded:
                onESAdded();
                break;
            case MediaPlayer.Event.ESDeleted:
                onESDeleted();
                break;
            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;
            case MediaPlayer.Event.EndReached:
                onEndReached();
                break;
            case MediaPlayer.Event.PausableChanged:
                onPausableChanged();
                break;
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
        }
    }

    private void onMediaChanged() {
    }

    private void onOpening() {
    }

    /**
     * Buffering shows the spinner; TimeChanged, PositionChanged, seek bar changes and errors hide
     * it.
     */
    private void onBuffering() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner and schedules a full rebuild through reconnectRunnable after 5000 ms; each
     * error event schedules another attempt.
     */
    private void onEncounteredError() {
        progressBar.setVisibility(View.GONE);
        reconnectHandler.postDelayed(reconnectRunnable, 5000);
        Toast.makeText(VlcPlayerActivity.this, "There is no found real media.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets a final time text and a full seek bar, then moves on with onNext, which goes to the
     * first item after the last. Minutes are not wrapped at 60, so 125000 ms shows as "02:05" and
     * 5400000 ms as "90:00".
     */
    private void onEndReached() {
        if (mMediaPlayer != null && mMediaPlayer.getTime() != -1 && mMediaPlayer.getPosition() != -1) {
            long time = mMediaPlayer.getLength();
            long length = mMediaPlayer.getLength();
            int minutesTime = (int) (time / 60000);
            int secondsTime = (int) ((time / 1000) % 60);
            int minutesLength = (int) (length / 60000);
            int secondsLength = (int) ((length / 1000) % 60);
            String strDuration = String.format("%02d:%02d / %02d:%02d", minutesTime, secondsTime, minutesLength, secondsLength);

            vlcSeekbar.setProgress(100);
            tvDuration.setText(strDuration);
        }
        onNext();
    }

    /**
     * Pausing swaps the icon to play and brings the controller back.
     */
    private void onPaused() {
        btnPlay.setImageResource(R.drawable.player_play);
        showController();
    }

    /**
     * Playing swaps the icon to pause and hides the controller 1000 ms later.
     */
    private void onPlaying() {
        btnPlay.setImageResource(R.drawable.player_pause);
        mHandler.postDelayed(VlcPlayerActivity.this::hideController, 1 * 1000);
    }

    /**
     * Updates the spinner, seek bar and time text; the forward and rewind buttons also call it
     * directly. Elapsed time shows minutes and seconds and the total shows hours, minutes and
     * seconds, so a time of 3725000 with a length of 5400000 gives "62:05 / 01:30:00".
     */
    private void onPositionChanged() {
        progressBar.setVisibility(View.GONE);

        if (mMediaPlayer != null && mMediaPlayer.getTime() != -1 && mMediaPlayer.getPosition() != -1) {
            long time = mMediaPlayer.getTime();
            long length = mMediaPlayer.getLength();
            String strDuration;
            int minutesTime = (int) (time / 60000);
            int secondsTime = (int) ((time / 1000) % 60);
            int hours = (int) (length / (1000 * 60 * 60));
            int minutes = (int) ((length - (1000 * 60 * 60 * hours)) / (1000 * 60));
            int seconds = (int) ((length / 1000) % 60);
            strDuration = String.format("%02d:%02d / %02d:%02d:%02d", minutesTime, secondsTime, hours, minutes, seconds);

            // The seek bar runs from 0 to 100, so a position of 0.375 becomes 37.
            vlcSeekbar.setProgress((int) (mMediaPlayer.getPosition() * 100));
            tvDuration.setText(strDuration);
        }
    }

    private void onVout() {
    }

    private void onESAdded() {
    }

    private void onESDeleted() {
    }

    private void onPausableChanged() {
    }

    /**
     * Stops the player and resets the icon; both the Stopped event and the media stop key reach
     * this, and it needs a live player.
     */
    private void onStopped() {
        mMediaPlayer.stop();
        btnPlay.setImageResource(R.drawable.player_play);
    }

    private void onTimeChanged() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A user drag seeks by fraction, so progress 40 becomes setPosition(0.4); progress set by
     * onPositionChanged arrives with fromUser false and does not seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mMediaPlayer != null) {
            mMediaPlayer.setPosition((float) progress / 100);
        }

        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            onPauseVideo();
        }

        mHandler.post(() -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only ACTION_DOWN events are handled; any other action is reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        Log.e("Keycode", String.valueOf(keyCode));
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and Enter show the controller and post a hide 10000 ms later on a new
                // handler; each press posts another hide.
                showController();
                final Handler handler = new Handler();
                handler.postDelayed(VlcPlayerActivity.this::hideController, 10*1000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                onPlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                onReplay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                onForward();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                onStopped();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            // Next and previous media keys are consumed here and do not call onNext or onPrev.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // consumed without action
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                onPlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // This key only pauses a playing player, while the play key toggles through
                // onPlay, so pressing play on a playing item pauses it.
                if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                return true;
        }
        // Other keys, including D-pad navigation, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
