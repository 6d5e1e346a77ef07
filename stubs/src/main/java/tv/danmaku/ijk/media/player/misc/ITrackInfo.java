/*
 * Stand-in for ijkplayer's ITrackInfo: one track of a stream (type, language, format).
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * Unlike ijkplayer's, this stub lacks getInfoInline.
 */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;
    int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    IMediaFormat getFormat();

    String getLanguage();

    int getTrackType();
}
