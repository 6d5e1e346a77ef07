/*
 * Plays a YouTube video in a YouTubePlayerView with most controls hidden. The video id comes from
 * the "streamUrl" extra and may carry a start offset after "&". The player is loaded only once it
 * reports ready. The latest player state is kept so the play/pause media key can toggle it. When
 * the video ends or back is pressed, an intro opened from the splash starts the main screen in a
 * new task: MainDarkActivity for skin index 4, otherwise MainActivity. In every other case the
 * activity finishes or uses default back handling.
 */
package com.velnotix.systems.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotix.systems.R;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.utils.Utils;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YoutubeActivity extends AppCompatActivity implements View.OnClickListener {

    private String streamUrl;
    /**
     * Assigned on both paths in onCreate, so unboxing it later never meets null.
     */
    private Boolean bIsIntroVideo;
    private boolean bIsFromSplash;

    private YouTubePlayer youTubePlayer;
    /**
     * Null until the first state callback; the play/pause key reads it.
     */
    private PlayerConstants.PlayerState playerState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);

        // A built-in default id is used when no "streamUrl" extra is given.
        streamUrl = "aWDg3gjUH2U";
        if (getIntent().hasExtra("streamUrl"))
            streamUrl = getIntent().getStringExtra("streamUrl");

        if (getIntent().hasExtra("bIsIntroVideo"))
            bIsIntroVideo = getIntent().getBooleanExtra("bIsIntroVideo", false);
        else
            bIsIntroVideo = false;

        bIsFromSplash = false;
        if (getIntent().hasExtra("bIsFromSplash"))
            bIsFromSplash = getIntent().getBooleanExtra("bIsFromSplash", false);

        // Registering the view as an observer passes the activity's lifecycle events to the player
        // view.
        getLifecycle().addObserver(youTubePlayerView);

        youTubePlayerView.getPlayerUIController().showCurrentTime(false);
        youTubePlayerView.getPlayerUIController().showSeekBar(false);
        youTubePlayerView.getPlayerUIController().showDuration(false);
        youTubePlayerView.getPlayerUIController().showYouTubeButton(false);
        youTubePlayerView.getPlayerUIController().showFullscreenButton(false);


        youTubePlayerView.getPlayerUIController().showPlayPauseButton(true);
        youTubePlayerView.getPlayerUIController().showYouTubeButton(false);
        youTubePlayerView.getPlayerUIController().showVideoTitle(false);
        youTubePlayerView.getPlayerUIController().showMenuButton(false);
        youTubePlayerView.getPlayerUIController().showCustomAction1(false);
        youTubePlayerView.getPlayerUIController().showCustomAction2(false);

        youTubePlayerView.initialize(initializedYouTubePlayer -> initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady() {
                // The field is set only here, so key and click handlers do nothing until the
                // player is ready.
                youTubePlayer = initializedYouTubePlayer;

                // For "abc&t=90s", the split gives id "abc" and "t=90s", which is stripped to "90"
                // and loads at 90 seconds. Only the first two parts are used. The part after "&"
                // must exist and be numeric once stripped, or indexing or parseInt throws.
                if (streamUrl.contains("&")) {
                    String[] urlSplit = streamUrl.split("&");
                    String videoId = urlSplit[0];
                    String startTime = urlSplit[1].replace("t=", "");
                    startTime = startTime.replace("s", "");
                    youTubePlayer.loadVideo(videoId, Integer.parseInt(startTime));
                } else
                    youTubePlayer.loadVideo(streamUrl, 0f);
            }

            @Override
            public void onStateChange(PlayerConstants.PlayerState state) {
                super.onStateChange(state);

                // Every state is recorded so the play/pause key knows whether to pause or play.
                playerState = state;
                if (state == PlayerConstants.PlayerState.ENDED) {
                    // The end of the video is handled the same way as back: only an intro opened
                    // from the splash goes on to the main screen, and anything else just closes.
                    if (bIsIntroVideo) {
                        if (bIsFromSplash) {
                            if(Integer.parseInt(Utils.getSharePreferenceValue(YoutubeActivity.this, "current_skin_index", "5")) == 4) {
                                Intent intent = new Intent(YoutubeActivity.this, MainDarkActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(YoutubeActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } else
                            finish();
                    } else
                        finish();
                }
            }
        }), true);
    }

    @Override
    public void onBackPressed() {
        // Back uses the same routing as the end of the video, clearing the task when it moves on
        // to the main screen.
        if (bIsIntroVideo) {
            if (bIsFromSplash) {
                if(Integer.parseInt(Utils.getSharePreferenceValue(this, "current_skin_index", "5")) == 4) {
                    Intent intent = new Intent(YoutubeActivity.this, MainDarkActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                Intent intent = new Intent(YoutubeActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else
            super.onBackPressed();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events other than key-down are consumed with no action.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return true;

        switch (keyCode) {
            // These keys are consumed and ignored, so they never reach the default key handling.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (youTubePlayer == null)
                    return true;
                // Any state other than PLAYING, including a null state, leads to play.
                if (PlayerConstants.PlayerState.PLAYING == playerState)
                    youTubePlayer.pause();
                else
                    youTubePlayer.play();
                return true;
            default:
                // All other keys, back among them, go to the default handling.
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping anywhere on this view pauses the video once the player is ready.
        if (youTubePlayer != null)
            youTubePlayer.pause();
    }
}
