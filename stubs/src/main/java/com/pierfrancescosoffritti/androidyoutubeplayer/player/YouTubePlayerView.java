/*
 * Stand-in for the old android-youtube-player's YouTubePlayerView: a view that makes a stand-in
 * YouTubePlayer (see there) and follows its activity's lifecycle, dropping the player when the
 * activity is destroyed. It shows no picture and no controls.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout implements LifecycleEventObserver {

    private final PlayerUIController playerUIController = new PlayerUIController();
    private YouTubePlayer youTubePlayer;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerUIController getPlayerUIController() {
        return playerUIController;
    }

    /** handleNetworkEvents: a player on this machine needs no network, so it is not used. */
    public void initialize(YouTubePlayerInitListener listener, boolean handleNetworkEvents) {
        youTubePlayer = new YouTubePlayer();
        final YouTubePlayer player = youTubePlayer;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitSuccess(player));
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY && youTubePlayer != null) {
            youTubePlayer.release();
            youTubePlayer = null;
        }
    }
}
