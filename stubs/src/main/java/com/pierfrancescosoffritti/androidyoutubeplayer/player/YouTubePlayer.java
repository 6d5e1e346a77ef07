/*
 * Stand-in for the old android-youtube-player's YouTubePlayer: there is no web player here, so it
 * keeps the video id and start second it is given and plays a video of no content: loadVideo
 * reports PLAYING, and ENDED follows PLAYED_MS of playing time later (pause holds the rest back,
 * play resumes it). Listeners hear onReady and onStateChange on the main looper.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {

    static final long PLAYED_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private final Runnable end = () -> {
        playing = false;
        left = 0;
        report(PlayerConstants.PlayerState.ENDED);
    };
    String videoId;
    float startSeconds;
    private boolean playing;
    private long left;        // ms still to play
    private long startedAt;   // uptime when playing last started

    YouTubePlayer() {
    }

    public void addListener(YouTubePlayerListener listener) {
        listeners.add(listener);
        handler.post(listener::onReady);
    }

    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        this.startSeconds = startSeconds;
        handler.removeCallbacks(end);
        playing = false;
        left = PLAYED_MS;
        play();
    }

    public void play() {
        if (playing || left <= 0) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(end, left);
        report(PlayerConstants.PlayerState.PLAYING);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        left -= SystemClock.uptimeMillis() - startedAt;
        handler.removeCallbacks(end);
        report(PlayerConstants.PlayerState.PAUSED);
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void report(PlayerConstants.PlayerState state) {
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
            handler.post(() -> listener.onStateChange(state));
        }
    }
}
