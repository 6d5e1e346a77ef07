/*
 * Stand-in for ijkplayer's IjkMediaFormat: a track format as ijkplayer reports it, display
 * strings under the keys below. The stand-in player knows no tracks, so it makes none of these.
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * Abstract here, unlike ijkplayer's concrete class, so no instance can be made.
 */
public abstract class IjkMediaFormat implements IMediaFormat {
    public static final String KEY_IJK_CODEC_LONG_NAME_UI = "ijk-codec-long-name-ui";
    public static final String KEY_IJK_PROFILE_LEVEL_UI = "ijk-profile-level-ui";
    public static final String KEY_IJK_PIXEL_FORMAT_UI = "ijk-pixel-format-ui";
    public static final String KEY_IJK_RESOLUTION_UI = "ijk-resolution-ui";
    public static final String KEY_IJK_FRAME_RATE_UI = "ijk-frame-rate-ui";
    public static final String KEY_IJK_BIT_RATE_UI = "ijk-bit-rate-ui";
    public static final String KEY_IJK_SAMPLE_RATE_UI = "ijk-sample-rate-ui";
    public static final String KEY_IJK_CHANNEL_UI = "ijk-channel-ui";
}
