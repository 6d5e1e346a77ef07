/*
 * Full-screen video player that plays the stream URL from its launch intent and can step through
 * the episode or movie lists held in AppConstants. initializePlayer creates the ExoPlayer from
 * lifecycle callbacks, and releasePlayer tears it down. Before releasing, releasePlayer stores the
 * position, window and play state through updateStartPosition, so the next initializePlayer
 * resumes there. That position and the current item's id also go to shared preferences, so a later
 * launch on the same item first asks whether to continue. PlayerEventListener reports back: it
 * shows the spinner, collects audio and subtitle languages for the two popup menus, advances when
 * an item ends and schedules a reconnect after errors.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.TransferListener;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import com.velnotix.systems.R;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Runs in two modes. As an intro clip (bIsIntroVideo), it has no controller, ignores the media
 * keys and saves no resume data. Otherwise it is a normal player with seek, track and
 * next/previous controls. Only one of the two static lists is used: the episode list wins whenever
 * it is non-empty, and that same order is kept in onCreate, onPrev, onNext, updateStartPosition
 * and initializePlayer.
 */
public class ExoPlayerActivity extends Activity implements View.OnClickListener {
    protected ImageButton btnPlay, btnReplay, btnForward, btnPrev, btnNext, btnClosedCaption, btnAudioTrack;
    protected TextView tvTitle;
    protected ProgressBar progressBar;
    protected DefaultTimeBar exo_progress;
    protected PlayerView playerView;
    /**
     * Set by a first back press and cleared 2000 ms later by a posted callback, so only a second
     * press inside that window closes the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Index into whichever AppConstants list is active (episodes first, else movies); onPrev and
     * onNext move it, and it picks the id used for resume and seen-tracking.
     */
    protected int currentVideoIndex;
    protected ExoPlayer player;
    protected DefaultTrackSelector trackSelector;

    /**
     * streamUrl empty means nothing is played: onStart, onResume and initializePlayer all skip
     * preparing a source in that case.
     */
    protected String streamUrl, videoTitle, subtitleUrl;
    /**
     * Read from the intent; from-splash only matters when the intro flag is also set, deciding
     * whether leaving opens the main screen or just finishes.
     */
    protected boolean bIsIntroVideo, bIsFromSplash;

    /**
     * Passed to the new player's setPlayWhenReady; releasePlayer copies the old player's play
     * state into it, so a paused video stays paused after the player is rebuilt.
     */
    protected boolean shouldAutoPlay;
    protected BandwidthMeter bandwidthMeter;
    protected DataSource.Factory mediaDataSourceFactory;
    protected Timeline.Window window;

    /**
     * Start state for the next initializePlayer, kept across configuration changes through the
     * bundle keys below; currentWindow of -1 means start at the default position.
     */
    protected boolean playWhenReady;
    protected int currentWindow;
    protected long playbackPosition;

    /**
     * Created with the activity on the main thread, so reconnectRunnable runs on the UI thread;
     * onPause and onStop remove pending runs.
     */
    protected Handler reconnectHandler = new Handler();

    /**
     * Scheduled 5 s after a playback error. It clears the saved window and position so
     * initializePlayer re-prepares the existing player from the stream's default position instead
     * of seeking.
     */
    protected Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            currentWindow = -1;
            playbackPosition = -1;
            initializePlayer();
        }
    };

    /**
     * Language codes of audio tracks found by onTracksChanged; may hold duplicates, and being
     * empty is what lets onTracksChanged fill both lists again.
     */
    private ArrayList<String> audioTrackList = new ArrayList<>();
    /**
     * First entry is always the localized "disable" label, followed by distinct subtitle language
     * codes, so the CC menu only opens once at least one real language exists.
     */
    private ArrayList<String> subTitleTrackList = new ArrayList<>();

    /**
     * Bundle keys for the three saved-state values written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";

    /**
     * Gate for auto-start in onStart/onResume: cleared when a resume prompt is shown, and set
     * again by either dialog button before it starts the player itself.
     */
    private boolean bIsPlayableFromStart;

    /**
     * Order matters here: views must be bound before any intent-driven playback, and the resume
     * check may overwrite playbackPosition and suppress auto-start before onStart runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A fresh launch starts at window 0, position 0 and playing; a recreated activity restores
        // what onSaveInstanceState stored.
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
        // The bandwidth meter is also the transfer listener, so every byte loaded through this
        // factory feeds its bandwidth estimate.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        window = new Timeline.Window();

        bIsPlayableFromStart = true;

        streamUrl = "";
        if (getIntent().hasExtra("streamUrl")) {
            streamUrl = getIntent().getStringExtra("streamUrl");
        }
        Log.i("StreamUrl", streamUrl);

        videoTitle = "";
        if (getIntent().hasExtra("videoName")) {
            videoTitle = getIntent().getStringExtra("videoName");
        }

        // Defaults to 0 when absent; this index is used directly into the static lists below, so
        // it must be valid for whichever list is non-empty.
        currentVideoIndex = 0;
        if (getIntent().hasExtra("videoIndex")) {
            currentVideoIndex = getIntent().getIntExtra("videoIndex", 0);
        }

        bIsIntroVideo = false;
        if (getIntent().hasExtra("bIsIntroVideo")) {
            bIsIntroVideo = getIntent().getBooleanExtra("bIsIntroVideo", false);
        }
        bIsFromSplash = false;
        if (getIntent().hasExtra("bIsFromSplash")) {
            bIsFromSplash = getIntent().getBooleanExtra("bIsFromSplash", false);
        }

        initControl();

        setEventListener();

        // Resume check: only when the stored id equals the current item's id and the stored
        // position is above 0. For example, a stored "last_playback_position" of "125000" sets
        // playbackPosition to 125000 ms and shows the continue dialog instead of starting.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            if (Utils.getSharePreferenceValue(this, "last_played_series_id", "").equals(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
                playbackPosition = Long.parseLong(Utils.getSharePreferenceValue(this, "last_playback_position", "0"));
                if (playbackPosition > 0) {
                    bIsPlayableFromStart = false;
                    checkLastPlayedMovie();
                }
            }
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            if (Utils.getSharePreferenceValue(this, "last_played_movies_id", "").equals(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
                playbackPosition = Long.parseLong(Utils.getSharePreferenceValue(this, "last_playback_position", "0"));
                if (playbackPosition > 0) {
                    bIsPlayableFromStart = false;
                    checkLastPlayedMovie();
                }
            }
        }

        makeSubTitleUrl();
    }

    /**
     * Back handling has three paths: an intro from the splash opens the main screen and clears the
     * task; an intro from elsewhere exits on the first press; any other video needs two presses
     * within 2 s.
     */
    @Override
    public void onBackPressed() {
        if (bIsIntroVideo) {
            if (bIsFromSplash) {
                releasePlayer();

                // Skin index "4" (the default when nothing is stored) picks the dark main screen;
                // any other value opens MainActivity.
                if (Integer.valueOf(Utils.getSharePreferenceValue(this, "current_skin_index", "4")) == 4) {
                    Intent mainIntent = new Intent(this, MainDarkActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
                return;
            } else {
                // Marks the flag so the check just below exits straight away, skipping the toast.
                doubleBackToExitPressedOnce = true;
            }
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

        // Posted on a fresh main-thread handler; it is not cancelled, so it may still run after
        // the activity has finished, which only resets a field.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Start and stop come in pairs by platform level: above API 23 the player lives from onStart
     * to onStop, and at 23 or below from onResume to onPause, so each initialize has a matching
     * release.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            if (streamUrl != null && !streamUrl.isEmpty() && bIsPlayableFromStart) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23) {
            if (streamUrl != null && !streamUrl.isEmpty() && bIsPlayableFromStart) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending reconnect is dropped first so it cannot rebuild the player after release or
        // while paused.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * updateStartPosition must run first so the bundle gets the live player position rather than
     * the last stored one; it also writes the resume data to shared preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        updateStartPosition();
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        outState.putInt(KEY_WINDOW, currentWindow);
        outState.putLong(KEY_POSITION, playbackPosition);

        super.onSaveInstanceState(outState);
    }

    /**
     * One click handler for all seven control buttons, dispatched by view id; setEventListener
     * registers it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ID_BTN_PLAY:
                onPlay();
                break;
            case R.id.ID_BTN_REPLAY:
                onReplay();
                break;
            case R.id.ID_BTN_FORWARD:
                onForward();
                break;
            case R.id.ID_BTN_NEXT:
                onNext();
                break;
            case R.id.ID_BTN_PREV:
                onPrev();
                break;
            case R.id.ID_BTN_CLOSED_CAPTION:
                onCC();
                break;
            case R.id.ID_BTN_AUDIO_TRACK:
                onAudioTrack();
                break;

            default:
                break;
        }
    }

    /**
     * Always leaves subtitleUrl empty, so initializePlayer currently takes the branch without a
     * side-loaded subtitle source.
     */
    private void makeSubTitleUrl() {
        subtitleUrl = "";
    }

    /**
     * Asks whether to continue from the stored position. The dialog cannot be dismissed without a
     * choice, and either choice re-enables auto-start and starts the player itself, since
     * onStart/onResume skipped it.
     */
    private void checkLastPlayedMovie() {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.skin_confirm_dialog, null, false);

        final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(dialogView);

        ((TextView) dialog.findViewById(R.id.tvDescription)).setText(getString(R.string.play_continue));

        ((TextView) dialog.findViewById(R.id.ID_BUTTON_OK)).setText(getString(R.string.yes));
        // "Yes" keeps playbackPosition as loaded in onCreate, so initializePlayer seeks to window
        // currentWindow at that position.
        dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {
            bIsPlayableFromStart = true;
            initializePlayer();
            dialog.dismiss();
        });


        ((TextView) dialog.findViewById(R.id.ID_BUTTON_CANCEL)).setText(getString(R.string.from_beginning));
        // "From beginning" zeroes the position before initializing, so the seek goes to 0.
        dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {
            bIsPlayableFromStart = true;
            playbackPosition = 0;
            initializePlayer();
            dialog.dismiss();
        });

        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Maps remote and keyboard media keys to the same actions as the on-screen buttons and returns
     * true to consume them; unmapped keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intro clips take no player commands from keys; the default handling still lets back and
        // other system keys work.
        if(bIsIntroVideo) {
            return super.onKeyDown(keyCode, event);
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                onPlay();
                break;
            // Stop and pause also go through onPlay, which toggles, so they pause while playing
            // but resume when already paused.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                onPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                onForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                onReplay();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                onNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                onPrev();
                break;
            // Select/enter only reveal the controller; the focused control then gets the next key
            // press.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                playerView.showController();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Binds the layout views; the spinner starts hidden and is shown only by buffering events.
     */
    protected void initControl() {
        exo_progress = findViewById(R.id.exo_progress);
        btnPlay = findViewById(R.id.ID_BTN_PLAY);
        btnReplay = findViewById(R.id.ID_BTN_REPLAY);
        btnForward = findViewById(R.id.ID_BTN_FORWARD);
        btnPrev = findViewById(R.id.ID_BTN_PREV);
        btnNext = findViewById(R.id.ID_BTN_NEXT);
        btnClosedCaption = findViewById(R.id.ID_BTN_CLOSED_CAPTION);
        btnAudioTrack = findViewById(R.id.ID_BTN_AUDIO_TRACK);
        tvTitle = findViewById(R.id.ID_TV_TITLE);
        progressBar = findViewById(R.id.ID_PROGRESS);
        progressBar.setVisibility(View.GONE);
        playerView = findViewById(R.id.ID_PLAYER_VIEW);
    }

    /**
     * Registers this activity as the click handler; initControl must have run first or these
     * fields are null.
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
     * Toggles on the player's own play-when-ready flag, so it needs a live player. After pausing,
     * focus moves to the play button if it is visible, which keeps D-pad navigation on the
     * controls.
     */
    protected void onPlay() {
        if (player.getPlayWhenReady()) {
            onPauseVideo();

            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPlay.requestFocus();
            }
        } else {
            onPlayVideo();
        }
    }

    /**
     * Skips 10 s forward, clamped to the duration: position 55 000 with duration 60 000 gives 65
     * 000, which is cut to 60 000.
     */
    protected void onForward() {
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        long offset = 10 * 1000;
        position += offset;
        if (position > duration) {
            position = duration;
        }
        player.seekTo(position);
    }

    /**
     * Skips 10 s back, clamped at 0: position 4 000 gives -6 000, which becomes 0.
     */
    protected void onReplay() {
        long position = player.getCurrentPosition();
        long offset = 10 * 1000;
        position -= offset;
        if (position < 0) {
            position = 0;
        }
        player.seekTo(position);
    }

    /**
     * Moves to the previous item and rebuilds the player for it. Unlike onNext it does not wrap:
     * at index 0 it stays at 0 and restarts the first item.
     */
    protected void onPrev() {
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverURL = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex--;
            if (currentVideoIndex < 0) {
                currentVideoIndex = 0;
            }

            // Stream URL is built as server URL + "series/" + username + "/" + password + "/" +
            // episode id + "." + container extension, using stored login values.
            streamUrl = serverURL + "series/" + userName + "/" + password + "/" + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + "." + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            makeSubTitleUrl();
            // The old player is released before the position is zeroed, because releasePlayer
            // overwrites playbackPosition from the old player through updateStartPosition.
            releasePlayer();
            playWhenReady = true;
            playbackPosition = 0;
            videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;
            // Emptying both lists lets onTracksChanged collect the languages of the new item.
            audioTrackList.clear();
            subTitleTrackList.clear();
            initializePlayer();
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex--;
            if (currentVideoIndex < 0) {
                currentVideoIndex = 0;
            }

            streamUrl = serverURL + "movie/" + userName + "/" + password + "/" + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + "." + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            makeSubTitleUrl();
            releasePlayer();
            playWhenReady = true;
            playbackPosition = 0;
            videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;
            audioTrackList.clear();
            subTitleTrackList.clear();
            initializePlayer();
        }
    }

    /**
     * Safe to call without a player; the button icon still flips to pause. onPauseVideo does the
     * same with the play icon.
     */
    protected void onPlayVideo() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        btnPlay.setImageResource(R.drawable.player_pause);
    }

    protected void onPauseVideo() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        btnPlay.setImageResource(R.drawable.player_play);
    }

    /**
     * Moves to the next item, wrapping past the end: with 5 episodes, index 4 becomes 0. Also
     * called by the listener when an item ends with auto play on.
     */
    protected void onNext() {
        String userName = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        String serverURL = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex++;
            // The wrap is checked against the size of the same list that is indexed below.
            if (currentVideoIndex >= AppConstants.EPISODE_ITEM_ARRAY_LIST.size()) {
                currentVideoIndex = 0;
            }

            streamUrl = serverURL + "series/" + userName + "/" + password + "/" + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + "." + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            makeSubTitleUrl();
            releasePlayer();
            playWhenReady = true;
            playbackPosition = 0;
            videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;
            audioTrackList.clear();
            subTitleTrackList.clear();
            initializePlayer();
        } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            currentVideoIndex++;
            if (currentVideoIndex >= AppConstants.DEMAND_ITEM_ARRAY_LIST.size()) {
                currentVideoIndex = 0;
            }

            streamUrl = serverURL + "movie/" + userName + "/" + password + "/" + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + "." + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
            makeSubTitleUrl();
            releasePlayer();
            playWhenReady = true;
            playbackPosition = 0;
            videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;
            audioTrackList.clear();
            subTitleTrackList.clear();
            initializePlayer();
        }
    }

    /**
     * Shows a popup of subtitle languages by native name. Picking a language sets it as the
     * preferred text language and shows the subtitle view; picking the disable label only hides
     * the view and leaves track selection as it was.
     */
    protected void onCC() {
        // More than one entry means the disable label plus at least one language.
        if (subTitleTrackList.size() > 1) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
            PopupMenu popup = new PopupMenu(ctw, btnClosedCaption);
            for (String s : subTitleTrackList) {
                if (s != null && !s.isEmpty()) {
                    if (s.equals(getString(R.string.disable))) {
                        popup.getMenu().add(getString(R.string.disable));
                    } else {
                        // Code to display name in its own language with the first letter
                        // upper-cased: "es" becomes "español" and then "Español".
                        Locale loc = new Locale(s);
                        String name = loc.getDisplayLanguage(loc);
                        name = name.substring(0, 1).toUpperCase() + name.substring(1);
                        popup.getMenu().add(name);
                    }
                }
            }

            // The menu keeps only titles, so the language code is found again by rebuilding each
            // name and comparing; the first match wins. The click is reported as handled whether
            // or not a selector exists.
            popup.setOnMenuItemClickListener(menuItem -> {
                if (trackSelector != null) {
                    for (String s : subTitleTrackList) {
                        if (s != null && !s.isEmpty()) {
                            if (s.equals(getString(R.string.disable))) {
                                if (menuItem.getTitle().toString().equals(getString(R.string.disable))) {
                                    playerView.getSubtitleView().setVisibility(View.GONE);
                                    break;
                                }
                            } else {
                                Locale loc = new Locale(s);
                                String name = loc.getDisplayLanguage(loc);
                                name = name.substring(0, 1).toUpperCase() + name.substring(1);

                                if (name.equals(menuItem.getTitle().toString())) {
                                    // Builds on the current selector parameters, so the
                                    // lowest-bitrate setting from initializePlayer stays in force.
                                    trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(s));
                                    playerView.getSubtitleView().setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Audio counterpart of onCC. It needs at least two audio language entries and maps the chosen
     * native language name back to its code the same way.
     */
    protected void onAudioTrack() {
        if (audioTrackList.size() > 1) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
            PopupMenu popup = new PopupMenu(ctw, btnAudioTrack);
            for (String s : audioTrackList) {
                if (s != null && !s.isEmpty()) {
                    Locale loc = new Locale(s);
                    String name = loc.getDisplayLanguage(loc);
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    popup.getMenu().add(name);
                }
            }
            popup.setOnMenuItemClickListener(menuItem -> {
                if (trackSelector != null) {
                    for (String s : audioTrackList) {
                        if (s != null && !s.isEmpty()) {
                            Locale loc = new Locale(s);
                            String name = loc.getDisplayLanguage(loc);
                            name = name.substring(0, 1).toUpperCase() + name.substring(1);
                            if (name.equals(menuItem.getTitle().toString())) {
                                // Builds on the current parameters, so only the audio language
                                // preference changes here.
                                trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(s));
                                break;
                            }
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Copies the live player state into the start fields and writes the current item's id and
     * position to shared preferences for the resume prompt in onCreate. It does nothing without a
     * player or for intro clips, so an intro never overwrites resume data.
     */
    protected void updateStartPosition() {
        if (player != null && !bIsIntroVideo) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();

            // Only one id key is written, chosen by the same episode-first order as the rest of
            // the class; the position key is shared by both.
            if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
                Utils.setSharePreferenceValue(this, "last_played_series_id", AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
            } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
                Utils.setSharePreferenceValue(this, "last_played_movies_id", AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
            }
            if (!bIsIntroVideo) {
                Utils.setSharePreferenceValue(this, "last_playback_position", String.valueOf(playbackPosition));
            }
        }
    }

    /**
     * Two steps. It builds and configures a new player only when none exists, then prepares the
     * current streamUrl on whichever player is present. That second step lets reconnectRunnable
     * re-prepare the existing player without rebuilding it.
     */
    protected void initializePlayer() {
        if (player == null) {
            trackSelector = new DefaultTrackSelector(this);
            // Forces the lowest available bitrate for adaptive streams; the CC and audio menus
            // later build on these parameters.
            DefaultTrackSelector.Parameters trackSelectorParameters = trackSelector.getParameters().buildUpon().setForceLowestBitrate(true).build();
            trackSelector.setParameters(trackSelectorParameters);

            // Buffer settings: at least 60 s and at most 90 s buffered, the library default before
            // first playback, and 5 s before resuming after a rebuffer.
            LoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(60000, 90000, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, 5000).build();

            player = new ExoPlayer.Builder(
                    this,
                    new DefaultRenderersFactory(this))
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl).build();

            player.addListener(new PlayerEventListener());
            playerView.setPlayer(player);
            playerView.hideController();
            // The controller starts hidden and hides again 8 s after it is shown; intro clips get
            // no controller at all.
            playerView.setControllerShowTimeoutMs(8000);
            if (bIsIntroVideo) {
                playerView.setUseController(false);
            }

            player.setPlayWhenReady(shouldAutoPlay);
            // White text with transparent background and window and no edge effect.
            playerView.getSubtitleView().setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
            playerView.getSubtitleView().setVisibility(View.VISIBLE);
        }

        if (streamUrl != null && !streamUrl.isEmpty()) {

            // Marks the item as seen. Episode ids are added only to the in-memory set, while movie
            // ids are also written to preferences right away.
            if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
                if (!AppConstants.SERIES_EPISODE_EVER_SEEN.values.contains(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
                    AppConstants.SERIES_EPISODE_EVER_SEEN.values.add(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
                }
            } else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
                if (!AppConstants.MOVIE_EVER_SEEN.values.contains(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
                    AppConstants.MOVIE_EVER_SEEN.values.add(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
                    Utils.setSharePreferenceValue(this, AppConstants.MOVIE_EVER_SEEN);
                }
            }

            tvTitle.setText(videoTitle);
            playerView.setVisibility(View.VISIBLE);

            MediaSource mediaSource;

            // Only a ".m3u8" suffix selects HLS; every other URL, including one with a query
            // string after ".m3u8", is loaded as a progressive file.
            if (streamUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(Utils.makeAvaiableUrl(streamUrl))));
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(Utils.makeAvaiableUrl(streamUrl))));
            }

            // A window index of -1 means "no saved position": start from the default position
            boolean haveStartPosition = currentWindow != C.INDEX_UNSET;

            // The seek is issued before prepare so the new source starts at that window and
            // position.
            if (haveStartPosition) {
                player.seekTo(currentWindow, playbackPosition);
            }

            // A subtitle URL is merged as a separate WebVTT source tagged "es", played alongside
            // the main stream.
            if (!subtitleUrl.isEmpty()) {
                MediaItem.SubtitleConfiguration subtitleFormat = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl)).setMimeType(MimeTypes.TEXT_VTT).setLanguage("es").build();
                MediaSource subtitleSource = new SingleSampleMediaSource.Factory(mediaDataSourceFactory).createMediaSource(subtitleFormat, C.TIME_UNSET);
                MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, subtitleSource);

                // The second argument resets to the default position only when there was no saved
                // start, so the seek above is kept; the third keeps the player state.
                player.prepare(mergedSource, !haveStartPosition, false);
            } else {
                player.prepare(mediaSource, !haveStartPosition, false);
            }
        }
    }

    /**
     * No-op without a player. State is saved before release because updateStartPosition and
     * getPlayWhenReady read the live player.
     */
    protected void releasePlayer() {
        if (player != null) {
            updateStartPosition();
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            // Nulling both lets initializePlayer rebuild them, and the CC and audio menu handlers
            // check trackSelector for null.
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Maps player events to the UI: spinner visibility, keep-screen-on, what happens at the end of
     * an item, track language collection and error recovery.
     */
    protected class PlayerEventListener implements Player.Listener {
        /**
         * Buffering shows the spinner and ready hides it. Ending an intro opens the main screen
         * (from the splash) or finishes; ending any other video calls onNext only when
         * "enable_auto_play" is true, which is the default when it has never been stored.
         */
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                progressBar.setVisibility(View.GONE);
            } else if (playbackState == Player.STATE_ENDED) {
                if (bIsIntroVideo) {
                    if (bIsFromSplash) {
                        if (Integer.valueOf(Utils.getSharePreferenceValue(ExoPlayerActivity.this, "current_skin_index", "4")) == 4) {
                            Intent mainIntent = new Intent(ExoPlayerActivity.this, MainDarkActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                        } else {
                            Intent mainIntent = new Intent(ExoPlayerActivity.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                        }
                    } else {
                        finish();
                    }
                } else {
                    boolean bEnableAutoPlay = Boolean.valueOf(Utils.getSharePreferenceValue(ExoPlayerActivity.this, "enable_auto_play", String.valueOf(true)));

                    if (bEnableAutoPlay) {
                        onNext();
                    }
                }
            }

            // The screen stays on only while playback is active; idle, ended or paused lets it
            // sleep. Note that onCreate also set the window-wide keep-on flag.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                playerView.setKeepScreenOn(false);
            } else {
                playerView.setKeepScreenOn(true);
            }
        }

        /**
         * Fills the language lists once per item, reading the first format of each track group.
         * Audio groups are those whose MIME type starts with "audio" and subtitle groups those
         * starting with "application". Only non-empty language codes are kept, and subtitle codes
         * are de-duplicated.
         */
        public void onTracksChanged(Tracks tracks) {
            TrackGroupArray trackGroups = player.getCurrentTrackGroups();
            // An empty audio list is the only guard, so after one fill, later track changes for
            // the same item add nothing.
            if (audioTrackList.size() == 0) {
                subTitleTrackList.add(getString(R.string.disable));
                for (int i = 0; i < trackGroups.length; i++) {
                    if (trackGroups.get(i) != null && trackGroups.get(i).length > 0) {
                        if (trackGroups.get(i).getFormat(0).sampleMimeType != null && trackGroups.get(i).getFormat(0).sampleMimeType.startsWith("audio")) {
                            if (trackGroups.get(i).getFormat(0).language != null && !trackGroups.get(i).getFormat(0).language.isEmpty()) {
                                audioTrackList.add(trackGroups.get(i).getFormat(0).language);
                            }
                        }

                        if (trackGroups.get(i).getFormat(0).sampleMimeType != null && trackGroups.get(i).getFormat(0).sampleMimeType.startsWith("application")) {
                            if (!subTitleTrackList.contains(trackGroups.get(i).getFormat(0).language) && trackGroups.get(i).getFormat(0).language != null && !trackGroups.get(i).getFormat(0).language.isEmpty()) {
                                subTitleTrackList.add(trackGroups.get(i).getFormat(0).language);
                            }
                        }
                    }
                }
            }
        }

        /**
         * The connectivity check runs on a worker thread and UI changes are posted back. Without a
         * network it warns, stops the player and hides the view. Either way a reconnect is
         * scheduled 5 s later, and it is cancelled in onPause/onStop.
         */
        public void onPlayerError(PlaybackException error) {
            new Thread(() -> {
                int connection_status = Utils.getConnectivityStatus(ExoPlayerActivity.this);
                if (connection_status == Utils.TYPE_NOT_CONNECTED) {
                    runOnUiThread(() -> {
                        Toast.makeText(ExoPlayerActivity.this, "Network Connection Error", Toast.LENGTH_SHORT).show();
                        if (player != null) {
                            player.stop();
                        }
                        playerView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                    });
                } else {
                    runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                }
            }).start();

            reconnectHandler.postDelayed(reconnectRunnable, 5000);
        }
    }

}
