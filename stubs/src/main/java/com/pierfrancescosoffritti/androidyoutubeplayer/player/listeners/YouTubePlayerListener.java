/*
 * Stand-in for the old android-youtube-player's YouTubePlayerListener: what a player reports.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public interface YouTubePlayerListener {
    /**
     * The library's interface also declares onError, onCurrentSecond and others.
     */
    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);
}
