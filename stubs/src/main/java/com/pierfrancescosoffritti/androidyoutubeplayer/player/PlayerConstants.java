/*
 * Stand-in for the old android-youtube-player's PlayerConstants: the player states it reports.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState {
        /**
         * The library also has UNKNOWN, UNSTARTED, BUFFERING and VIDEO_CUED.
         */
        PLAYING, PAUSED, ENDED
    }
}
