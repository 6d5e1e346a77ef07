/*
 * Plays one stream full screen in an IjkVideoView and lets the user step through the shared
 * episode or movie lists held in AppConstants, using on-screen buttons, a seek bar and remote
 * keys. onCreate reads the URL, title and list index from the intent. It then either lets the
 * lifecycle callbacks start playback, or, when a saved position exists for the same item, holds
 * playback until a resume dialog is answered. initializePlayer wires the listeners, marks the item
 * as seen and starts the stream; releasePlayer cancels every pending runnable, saves the position
 * to shared preferences and tears the view down. The episode list is checked first everywhere, so
 * whenever it is non-empty currentVideoIndex indexes it rather than the movie list.
 */
package com.velnotix.systems.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotix.systems.R;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkPlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String KEY_POSITION = "position";
    /**
     * Found in initControls and never replaced afterwards; initializePlayer and releasePlayer
     * reuse this same view for every item played.
     */
    private IjkVideoView mVideoView = null;
    private FrameLayout mVideoSurfaceFrame = null;
    /**
     * Gate checked by onStart and onResume: false means a resume dialog is pending and only its
     * buttons may start playback.
     */
    private boolean bIsPlayableFromStart;
    /**
     * Position in milliseconds to seek to on the next initializePlayer; refreshed from the view by
     * updateStartPosition and reset to 0 when switching items.
     */
    protected int playbackPosition;
    protected String streamUrl;
    String videoTitle;
    private TextView tvTitle;
    /**
     * Index into EPISODE_ITEM_ARRAY_LIST when that list is non-empty, otherwise into
     * DEMAND_ITEM_ARRAY_LIST.
     */
    protected int currentVideoIndex;
    protected ProgressBar progressBar;

    private SeekBar ijkSeekBar;
    private TextView tvDuration;
    private LinearLayout llController;
    private ImageButton btnPlay;
    private ImageButton btnReplay;
    private ImageButton btnForward;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnClosedCaption;
    private ImageButton btnAudioTrack;
    /**
     * Index of the selected timed-text track within the full getTrackInfo array, or -1 when none
     * is selected; reset on every initializePlayer.
     */
    private int currentSubTitleIndex = -1;
    private int currentAudioTrackIndex = -1;
    /**
     * Used only by SeekRunnable to hide the progress bar after a seek.
     */
    private final Handler mHandler = new Handler();
    protected Handler reconnectHandler = new Handler();
    /**
     * Retries the whole player setup; the error listener posts it 5 seconds after a failure, and
     * onPause, onStop and releasePlayer cancel it.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        public void run() {
            initializePlayer();
        }
    };
    protected Handler progressHandler = new Handler();
    /**
     * Refreshes the time label and seek bar every 500 ms. It reposts itself even while paused, so
     * it stops only when removeCallbacks is called in releasePlayer, onProgressChanged or the
     * prepared listener.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVideoView != null && mVideoView.isPlaying()) {
                int duration = mVideoView.getDuration();
                long current = mVideoView.getCurrentPosition();

                // Example: current 3,725,000 ms gives currentH 1, currentM (3,725,000 - 3,600,000)
                // / 60,000 = 2 and currentS 3,725 % 60 = 5, shown as "01:02:05 / ".
                int currentH = (int)(current / (1000 * 60 * 60));
                int currentM = (int)((current - (currentH * (1000 * 60 * 60))) / (1000 * 60));
                int currentS = (int)((current / 1000) % 60);

                int totalH = (duration / (1000 * 60 * 60));
                int totalM = (int)((duration - (totalH * (1000 * 60 * 60))) / (1000 * 60));
                int totalS = (int)((duration / 1000) % 60);

                String strDuration;
                if (currentH > 0) {
                    strDuration = String.format("%02d:%02d:%02d / ", currentH, currentM, currentS);
                } else {
                    strDuration = String.format("%02d:%02d / ", currentM, currentS);
                }
                // The hours field appears only when the total is at least an hour; a 5,400,000 ms
                // duration prints "01:30:00", while a 1,500,000 ms one prints "25:00".
                if (totalH > 0) {
                    strDuration += String.format("%02d:%02d:%02d", totalH, totalM, totalS);
                } else {
                    strDuration += String.format("%02d:%02d", totalM, totalS);
                }

                tvDuration.setText(strDuration);
                // The bar is scaled 0 to 100; with 3,725,000 ms played of 5,400,000 the integer
                // division yields 68. A zero duration, as on a stream whose length is not known,
                // leaves the bar untouched.
                if (ijkSeekBar != null && duration > 0) {
                    ijkSeekBar.setProgress((int) (mVideoView.getCurrentPosition() * 100 / duration));
                }
            }
            progressHandler.postDelayed(progressRunnable, 500);
        }
    };
    private Handler seekHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel the pending seek before a new one is
     * posted.
     */
    private SeekRunnable seekRunnable = new SeekRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijk_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A restored bundle holds the position written by onSaveInstanceState, but the
        // shared-preference position below can still override it.
        if (savedInstanceState == null) {
            playbackPosition = 0;
        }
        else {
            playbackPosition = savedInstanceState.getInt(KEY_POSITION);
        }

        bIsPlayableFromStart = true;

        streamUrl = "";
        if (getIntent().hasExtra("streamUrl")) {
            streamUrl = getIntent().getStringExtra("streamUrl");
        }

        videoTitle = "";
        if (getIntent().hasExtra("videoName")) {
            videoTitle = getIntent().getStringExtra("videoName");
        }

        currentVideoIndex = 0;
        if (getIntent().hasExtra("videoIndex")) {
            currentVideoIndex = getIntent().getIntExtra("videoIndex", 0);
        }

        initControls();
        setEventListener();

        btnPlay.requestFocus();

        // A stored position is offered only when the saved item id matches the item at
        // currentVideoIndex; in that case, and if the stored position is above zero, autostart is
        // disabled and the resume dialog decides.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            if (Utils.getSharePreferenceValue(this,
                            "last_played_series_id", "")
                    .equals(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {

                playbackPosition = Integer.parseInt(Utils.getSharePreferenceValue(this,
                        "last_playback_position", "0"));
                if (playbackPosition > 0) {
                    bIsPlayableFromStart = false;
                    checkLastPlayedMovie();
                }
            }
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            if (Utils.getSharePreferenceValue(this,
                            "last_played_movies_id", "")
                    .equals(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {

                playbackPosition = Integer.parseInt(Utils.getSharePreferenceValue(this,
                        "last_playback_position", "0"));
                if (playbackPosition > 0) {
                    bIsPlayableFromStart = false;
                    checkLastPlayedMovie();
                }
            }
        }
    }

    /**
     * Set by the first back press and cleared 2 seconds later; a second press inside that window
     * exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(()->doubleBackToExitPressedOnce = false, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API M the player runs between onStart and onStop, so it keeps playing while the
        // activity is visible but not focused.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                if (bIsPlayableFromStart) {
                    initializePlayer();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start path for API levels up to and including M, paired with the release in onPause.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)) {
            if (streamUrl != null && !streamUrl.isEmpty()) {
                if (bIsPlayableFromStart) {
                    initializePlayer();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending retry so it cannot reinitialise the player after the activity has left
        // the foreground.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Saves the current item's id and playback position to shared preferences; onCreate compares
     * against these values to decide whether to offer resuming.
     */
    protected void updateStartPosition() {
        if (mVideoView == null) {
            return;
        }

        // Read before releasePlayer stops the view, since the position is needed after the stream
        // is gone.
        playbackPosition = (int) mVideoView.getCurrentPosition();

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            Utils.setSharePreferenceValue(this, "last_played_series_id",
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            Utils.setSharePreferenceValue(this, "last_played_movies_id",
                    AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
        }

        // Only remember the position when more than a minute is left
        int duration = (int) mVideoView.getDuration();
        // Example: duration 3,000,000 ms and position 2,950,000 ms leave 50,000 ms, so 0 is stored
        // and the next launch of this item starts without the resume dialog.
        if (duration - playbackPosition > 60 * 1000) {
            Utils.setSharePreferenceValue(this, "last_playback_position",
                    String.valueOf(playbackPosition));
        } else {
            Utils.setSharePreferenceValue(this, "last_playback_position",
                    String.valueOf(0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the preferences as well, so the bundle and the stored position agree.
        updateStartPosition();
        outState.putInt(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Resume prompt with no cancel path: both buttons set the gate to true and start the player,
     * "Yes" keeping playbackPosition and "from beginning" zeroing it first.
     */
    private void checkLastPlayedMovie() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View confirmSkinView = inflater.inflate(R.layout.skin_confirm_dialog, null, false);

        Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(confirmSkinView);

        TextView tvDescription = dialog.findViewById(R.id.tvDescription);
        tvDescription.setText(getString(R.string.play_continue));

        TextView tvOk = dialog.findViewById(R.id.ID_BUTTON_OK);
        tvOk.setText(getString(R.string.yes));

        dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            bIsPlayableFromStart = true;
            initializePlayer();
            dialog.dismiss();
        });

        TextView tvCancel = dialog.findViewById(R.id.ID_BUTTON_CANCEL);
        tvCancel.setText(getString(R.string.from_beginning));

        dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            bIsPlayableFromStart = true;
            playbackPosition = 0;
            initializePlayer();
            dialog.dismiss();
        });
        // Not cancelable, because dismissing it any other way would leave the gate false and
        // nothing would ever start playback.
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Must run before setEventListener and before any player call, as every other method assumes
     * these views are already set.
     */
    private void initControls() {
        mVideoView = findViewById(R.id.ID_VIDEO_VIEW);
        mVideoSurfaceFrame = findViewById(R.id.ID_FL_VIDEO_SURFACE);
        ijkSeekBar = findViewById(R.id.ID_SEEKBAR);
        tvDuration = findViewById(R.id.ID_TV_DURATION);

        llController = findViewById(R.id.ID_LL_CONTROLLER);
        btnPlay = findViewById(R.id.ID_BTN_PLAY);
        btnReplay = findViewById(R.id.ID_BTN_REPLAY);
        btnForward = findViewById(R.id.ID_BTN_FORWARD);
        btnPrev = findViewById(R.id.ID_BTN_PREV);
        btnNext = findViewById(R.id.ID_BTN_NEXT);
        btnClosedCaption = findViewById(R.id.ID_BTN_CLOSED_CAPTION);
        btnAudioTrack = findViewById(R.id.ID_BTN_AUDIO_TRACK);
        tvTitle = findViewById(R.id.ID_TV_TITLE);

        progressBar = findViewById(R.id.progress_bar);
        // Hidden until initializePlayer starts loading; the prepared and error listeners and
        // SeekRunnable hide it again.
        progressBar.setVisibility(View.GONE);

        ijkSeekBar.setOnSeekBarChangeListener(this);
    }

    protected void setEventListener() {
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }

    protected void initializePlayer() {
        // A tap on the video only shows the controller if it is hidden, and each show schedules
        // its own hide 10 seconds later.
        mVideoSurfaceFrame.setOnClickListener(view -> {
            if (llController.getVisibility() == View.GONE) {
                showController();
                new Handler().postDelayed(()->hideController(), 10 * 1000);
            }
        });

        // On any playback error, hides the spinner and controller and schedules a full retry in 5
        // seconds; returning true marks the error as handled.
        mVideoView.setOnErrorListener((iMediaPlayer, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            if (llController.getVisibility() == View.VISIBLE) {
                hideController();
            }

            reconnectHandler.postDelayed(reconnectRunnable, 5 * 1000);
            return true;
        });

        // Once the stream is ready, restarts the time-label loop, first removing any pending copy
        // so only one loop runs.
        mVideoView.setOnPreparedListener(iMediaPlayer -> {
            progressBar.setVisibility(View.GONE);
            if (llController.getVisibility() == View.VISIBLE) {
                hideController();
            }
            
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.postDelayed(progressRunnable, 500);
        });

        // Playback reaching the end closes the activity rather than advancing to the next item.
        mVideoView.setOnCompletionListener(mp -> finish());

        if (tvTitle != null) {
            tvTitle.setText(videoTitle);
        }

        // Native libraries must be loaded before the view creates its media player.
        IjkMediaPlayer.loadLibrariesOnce(null);
        if (streamUrl != null) {
            if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
                // Adds the item id to the in-memory seen set only if it is absent, and persists
                // the set right after so it survives restarts.
                if (!AppConstants.SERIES_EPISODE_EVER_SEEN.values.contains(
                        AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
                    AppConstants.SERIES_EPISODE_EVER_SEEN.values.add(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
                    Utils.setSharePreferenceValue(this, AppConstants.SERIES_EPISODE_EVER_SEEN);
                }
            } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
                if (!AppConstants.MOVIE_EVER_SEEN.values.contains(
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
                    AppConstants.MOVIE_EVER_SEEN.values.add(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
                    Utils.setSharePreferenceValue(this, AppConstants.MOVIE_EVER_SEEN);
                }
            }

            mVideoView.setVideoPath(streamUrl);

            // A zero position starts from the beginning; any positive value is applied before
            // start.
            if (playbackPosition > 0) {
                mVideoView.seekTo(playbackPosition);
            }

            mVideoView.start();
            progressBar.setVisibility(View.VISIBLE);
        }
        // A new stream has its own track list, so earlier subtitle and audio selections no longer
        // apply.
        currentSubTitleIndex = -1;
        currentAudioTrackIndex = -1;

    }

    /**
     * Cancels every pending runnable first so none touches the view after release, then saves the
     * position while the view still reports it.
     */
    protected void releasePlayer() {
        progressHandler.removeCallbacks(progressRunnable);
        reconnectHandler.removeCallbacks(reconnectRunnable);
        seekHandler.removeCallbacks(seekRunnable);

        updateStartPosition();

        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ID_BTN_PLAY:
                onPlay();
                break;
            case R.id.ID_BTN_FORWARD:
                onForward();
                break;
            case R.id.ID_BTN_REPLAY:
                onReplay();
                break;
            case R.id.ID_BTN_PREV:
                onPrev();
                break;
            case R.id.ID_BTN_NEXT:
                onNext();
                break;
            case R.id.ID_BTN_CLOSED_CAPTION:
                onCC();
                break;
            case R.id.ID_BTN_AUDIO_TRACK:
                onAudioTrack();
                break;
        }
    }

    /**
     * Toggles on the view's current state and updates the play button icon to match.
     */
    protected void onPlay() {
        if (mVideoView.isPlaying()) {
            onPauseVideo();
        } else {
            onPlayVideo();
        }
    }

    protected void onForward() {
        // Skips 60 seconds ahead, capped at the duration; at 1,750,000 ms of 1,780,000 ms the
        // target 1,810,000 becomes 1,780,000.
        int position = mVideoView.getCurrentPosition() + 60 * 1000;
        int duration = mVideoView.getDuration();
        position = Math.min(position, duration);
        mVideoView.seekTo(position);
    }

    protected void onReplay() {
        // Steps 60 seconds back, floored at 0; from 30,000 ms the target -30,000 becomes 0.
        int position = mVideoView.getCurrentPosition() - 60 * 1000;
        position = Math.max(position, 0);
        mVideoView.seekTo(position);
    }

    /**
     * Reads the stored login and server address, defaulting the server to the base_url string
     * resource, to build the previous item's URL.
     */
    protected void onPrev() {
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            // Previous stops at the first item instead of wrapping, so at index 0 it replays that
            // item from the start.
            currentVideoIndex--;
            if (currentVideoIndex < 0) {
                currentVideoIndex = 0;
            }
            // Episode URL layout: server_url + "series/" + user + "/" + password + "/" + id + "."
            // + extension.
            streamUrl = server_url +
                    "series/" + userName + "/" + password + "/" +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + "." +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;

            releasePlayer();

            // Reset after releasePlayer, which has just filled playbackPosition from the old
            // stream, so the new item starts from the beginning.
            playbackPosition = 0;
            videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;

            initializePlayer();

        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex--;
            if (currentVideoIndex < 0) {
                currentVideoIndex = 0;
            }

            // Movies use their direct source when one is given, and build the server URL only when
            // that field is an empty string.
            streamUrl = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
            if ("".equals(streamUrl)) {
                streamUrl = server_url +
                        "movie/" + userName + "/"  + password + "/" +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + "." +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            }

            releasePlayer();

            playbackPosition = 0;
            videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;

            initializePlayer();
        }
    }

    protected void onNext() {
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            // Next wraps around: with 5 items, index 4 goes to 5 and then back to 0.
            currentVideoIndex++;
            if (currentVideoIndex >= AppConstants.EPISODE_ITEM_ARRAY_LIST.size()) {
                currentVideoIndex = 0;
            }
            streamUrl = server_url +
                    "series/" + userName + "/" + password + "/" +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + "." +
                    AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;

            releasePlayer();

            playbackPosition = 0;
            videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;

            initializePlayer();

        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex++;
            if (currentVideoIndex >= AppConstants.DEMAND_ITEM_ARRAY_LIST.size()) {
                currentVideoIndex = 0;
            }

            streamUrl = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
            if ("".equals(streamUrl)) {
                streamUrl = server_url +
                        "movie/" + userName + "/"  + password + "/" +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + "." +
                        AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            }

            releasePlayer();

            playbackPosition = 0;
            videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;

            initializePlayer();
        }
    }

    protected void onCC() {
        // Returns silently when the stream reports no tracks, so the menu does not appear.
        if (mVideoView == null || mVideoView.getTrackInfo().length <= 0) {
            return;
        }

        ITrackInfo[] trackInfo = mVideoView.getTrackInfo();

        ContextThemeWrapper confirmSkinWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
        PopupMenu onPopupMenu = new PopupMenu(confirmSkinWrapper, btnClosedCaption);
        // The "disable" entry is always first; the click handler recognises it by comparing titles
        // with the same string resource.
        onPopupMenu.getMenu().add(R.string.disable);

        int trackCount = 0;
        for (ITrackInfo info: trackInfo) {
            // track type 3: timed text
            if (info != null && info.getTrackType() == 3) {
                // Each entry is titled with the language's name in that language, first letter
                // capitalised, and the same rule is applied again in the click handler so the
                // titles match.
                Locale locale = new Locale(info.getLanguage());
                String title = locale.getDisplayLanguage(locale);
                title = title.substring(0, 1).toUpperCase() + title.substring(1);
                onPopupMenu.getMenu().add(title);
                trackCount++;
            }
        }

        // With no timed-text track the menu is built but never shown.
        if (trackCount == 0) {
            return;
        }

        onPopupMenu.setOnMenuItemClickListener(item -> {
            if (item.getTitle().toString().equals(getString(R.string.disable))) {
                if (currentSubTitleIndex > -1) {
                    mVideoView.deselectTrack(currentSubTitleIndex);
                }
                currentSubTitleIndex = -1;
            } else {
                // trackIndex counts every entry in trackInfo, including nulls and other track
                // types, so the value given to selectTrack is the track's position in the full
                // array. If two tracks share a language, the first one wins.
                int trackIndex = 0;
                for (ITrackInfo info: trackInfo) {
                    if (info != null && info.getTrackType() == 3) {
                        Locale locale = new Locale(info.getLanguage());
                        String title = locale.getDisplayLanguage(locale);
                        title = title.substring(0, 1).toUpperCase() + title.substring(1);
                        if (title.equals(item.getTitle().toString())) {
                            // Choosing the track already selected does nothing.
                            if (currentSubTitleIndex != trackIndex) {
                                currentSubTitleIndex = trackIndex;
                                mVideoView.selectTrack(trackIndex);
                            }
                            return true;
                        }
                    }
                    trackIndex++;
                }
            }
            return true;
        });

        onPopupMenu.show();
    }

    protected void onAudioTrack() {
        if (mVideoView == null || mVideoView.getTrackInfo().length <= 0) {
            return;
        }

        ITrackInfo[] trackInfo = mVideoView.getTrackInfo();

        ContextThemeWrapper confirmSkinWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
        PopupMenu onPopupMenu = new PopupMenu(confirmSkinWrapper, btnAudioTrack);

        int trackCount = 0;
        for (ITrackInfo info: trackInfo) {
            if (info != null && info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                Locale locale = new Locale(info.getLanguage());
                String title = locale.getDisplayLanguage(locale);
                title = title.substring(0, 1).toUpperCase() + title.substring(1);
                onPopupMenu.getMenu().add(title);
                trackCount++;
            }
        }

        // The audio menu has no disable entry and is shown only when there are at least two audio
        // tracks to choose between.
        if (trackCount < 2) {
            return;
        }

        onPopupMenu.setOnMenuItemClickListener(item -> {
            // Same matching as for subtitles: a title match selects the track's position in the
            // full trackInfo array, and picking the current track again changes nothing.
            int trackIndex = 0;
            for (ITrackInfo info: trackInfo) {
                if (info != null && info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    Locale locale = new Locale(info.getLanguage());
                    String title = locale.getDisplayLanguage(locale);
                    title = title.substring(0, 1).toUpperCase() + title.substring(1);
                    if (title.equals(item.getTitle().toString())) {
                        if (currentAudioTrackIndex != trackIndex) {
                            currentAudioTrackIndex = trackIndex;
                            mVideoView.selectTrack(trackIndex);
                        }
                        return true;
                    }
                }
                trackIndex++;
            }

            return true;
        });

        onPopupMenu.show();
    }

    protected void onPlayVideo() {
        if (mVideoView != null) {
            mVideoView.start();
        }
        // The icon is updated even when the view is null, so it reflects the requested state
        // rather than a confirmed one.
        btnPlay.setImageResource(R.drawable.player_pause);
    }

    protected void onPauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
        btnPlay.setImageResource(R.drawable.player_play);
    }

    private void showController() {
        // Slides up from a point one controller height below, over 300 ms; the view becomes
        // visible and the play button takes focus only when the animation ends.
        Animation controlAnim = new TranslateAnimation(0, 0, llController.getHeight(), 0);
        controlAnim.setDuration(300);
        controlAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llController.setVisibility(View.VISIBLE);
                btnPlay.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llController.startAnimation(controlAnim);
    }

    private void hideController() {
        // Mirror of showController: slides down by its own height, and the view is set to GONE
        // only after the 300 ms animation, which is the state the tap handler checks.
        Animation controlAnim = new TranslateAnimation(0, 0, 0, llController.getHeight());
        controlAnim.setDuration(300);
        controlAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llController.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llController.startAnimation(controlAnim);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. Each change cancels the pending seek and pauses the label loop so
        // the thumb isn't overwritten, then seeks 2 seconds after the last change.
        if (fromUser) {
            seekHandler.removeCallbacks(seekRunnable);
            progressHandler.removeCallbacks(progressRunnable);
            seekRunnable.setProgress(progress);
            seekHandler.postDelayed(seekRunnable, 2000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any event other than a key-down is consumed here and never reaches the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showController();
                new Handler().postDelayed(()->hideController(), 10 * 1000);
                return true;
            // Stop, play, pause and play-pause all toggle through onPlay, so play can also pause a
            // stream that is already running.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                onPlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            // Consumed with no action, so the hardware next and previous keys never switch items;
            // only the on-screen buttons do.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                onReplay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                onForward();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Deferred seek posted by onProgressChanged; progress holds the 0 to 100 bar value that was
     * last set.
     */
    public class SeekRunnable implements Runnable {
        private int progress = 0;

        @Override
        public void run() {
            if (mVideoView != null && mVideoView.getDuration() > 0) {
                // Maps the bar value onto the duration, so 25 on a 7,200,000 ms stream seeks to
                // 1,800,000 ms; it skips the seek while the duration is not positive.
                mVideoView.seekTo((int)(mVideoView.getDuration() * progress / 100));
            }
            // Restarts the label loop stopped in onProgressChanged, and hides the spinner whether
            // or not the seek was made.
            progressHandler.post(progressRunnable);
            mHandler.post(()->progressBar.setVisibility(View.GONE));
        }

        void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
