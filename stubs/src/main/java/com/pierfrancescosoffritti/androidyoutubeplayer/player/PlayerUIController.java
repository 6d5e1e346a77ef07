/*
 * Stand-in for the old android-youtube-player's PlayerUIController: switches for the player's
 * own controls. The stand-in view draws no controls, so the switches change nothing.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerUIController {
    public void showCurrentTime(boolean show) { }
    public void showSeekBar(boolean show) { }
    public void showDuration(boolean show) { }
    public void showYouTubeButton(boolean show) { }
    public void showFullscreenButton(boolean show) { }
    public void showPlayPauseButton(boolean show) { }
    public void showVideoTitle(boolean show) { }
    public void showMenuButton(boolean show) { }
    public void showCustomAction1(boolean show) { }
    public void showCustomAction2(boolean show) { }
}
